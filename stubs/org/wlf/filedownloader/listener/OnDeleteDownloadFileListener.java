// Stand-in for org.wlf:FileDownloader (not served by any registry): written from this app's callers only.
package org.wlf.filedownloader.listener;

import org.wlf.filedownloader.DownloadFileInfo;

public interface OnDeleteDownloadFileListener {

    void onDeleteDownloadFilePrepared(DownloadFileInfo downloadFileNeedDelete);

    void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileDeleted);

    void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo, DeleteDownloadFileFailReason failReason);

    class DeleteDownloadFileFailReason extends Exception {
        public DeleteDownloadFileFailReason(String message) {
            super(message);
        }
    }
}
