// Stand-in for org.wlf:FileDownloader (not served by any registry): written from this app's callers only.
package org.wlf.filedownloader;

import java.io.File;

/** One download record, kept by FileDownloader per url. Listeners get copies taken at the event. */
public class DownloadFileInfo {
    final String url;
    final String saveDir;
    final String fileName;
    volatile int status;
    volatile long downloadedSize;
    volatile long fileSize = -1;
    /** Set by pause/delete; the running transfer stops at its next chunk. */
    volatile boolean stopRequested;

    DownloadFileInfo(String url, String saveDir, String fileName) {
        this.url = url;
        this.saveDir = saveDir;
        this.fileName = fileName;
    }

    DownloadFileInfo copy() {
        DownloadFileInfo c = new DownloadFileInfo(url, saveDir, fileName);
        c.status = status;
        c.downloadedSize = downloadedSize;
        c.fileSize = fileSize;
        return c;
    }

    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return new File(saveDir, fileName).getPath();
    }

    public long getDownloadedSizeLong() {
        return downloadedSize;
    }

    public long getFileSizeLong() {
        return fileSize;
    }
}
