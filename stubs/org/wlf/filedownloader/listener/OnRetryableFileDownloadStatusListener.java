// Stand-in for org.wlf:FileDownloader (not served by any registry): written from this app's callers only.
package org.wlf.filedownloader.listener;

import org.wlf.filedownloader.DownloadFileInfo;

/** A status listener that also accepts retry events; this stand-in never retries by itself. */
public interface OnRetryableFileDownloadStatusListener extends OnFileDownloadStatusListener {

    void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo, int retryTimes);
}
