// Stand-in for org.wlf:FileDownloader (not served by any registry): written from this app's callers only.
package org.wlf.filedownloader.listener;

public interface OnDetectBigUrlFileListener {

    /** The url is not known yet; fileSize is -1 when the server does not tell it. */
    void onDetectNewDownloadFile(String url, String fileName, String saveDir, long fileSize);

    void onDetectUrlFileExist(String url);

    void onDetectUrlFileFailed(String url, DetectBigUrlFileFailReason failReason);

    class DetectBigUrlFileFailReason extends Exception {
        public DetectBigUrlFileFailReason(String message) {
            super(message);
        }
    }
}
