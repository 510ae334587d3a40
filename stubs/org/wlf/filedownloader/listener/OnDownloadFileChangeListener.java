// Stand-in for org.wlf:FileDownloader (not served by any registry): written from this app's callers only.
package org.wlf.filedownloader.listener;

import org.wlf.filedownloader.DownloadFileInfo;

public interface OnDownloadFileChangeListener {

    void onDownloadFileCreated(DownloadFileInfo downloadFileInfo);

    void onDownloadFileUpdated(DownloadFileInfo downloadFileInfo, Type type);

    void onDownloadFileDeleted(DownloadFileInfo downloadFileInfo);

    enum Type {
        DOWNLOAD_STATUS
    }
}
