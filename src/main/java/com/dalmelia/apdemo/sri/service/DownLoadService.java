/*
 * Background service that listens to FileDownloader's status and file-change events for as long as
 * it exists. It registers both listeners in onCreate, and in onDestroy it unregisters them and
 * pauses every download. Most callbacks only log. A completed download with status 8 is handed
 * back to DownLoadUtils.statrLoad, and any other completion runs SetFileAsync. A failure of an
 * unlisted type is restarted through statrLoad, and the restarts map limits this to MAX_RESTARTS
 * per url until that url completes.
 */
package com.dalmelia.apdemo.sri.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.View;

import com.dalmelia.apdemo.sri.util.DownLoadUtils;
import com.dalmelia.apdemo.util.LogMgr;

import java.util.HashMap;
import java.util.Map;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnDownloadFileChangeListener;
import org.wlf.filedownloader.listener.OnRetryableFileDownloadStatusListener;

public class DownLoadService extends Service implements
        OnRetryableFileDownloadStatusListener,
        OnDownloadFileChangeListener {

    /** Restarts in a row of a failed download, by url. */
    private static final int MAX_RESTARTS = 3;
    /**
     * Maps each url to the number of restartable failures since its last completion. An entry is
     * removed only on completion, so a url that never completes keeps its count.
     */
    private final Map<String, Integer> restarts = new HashMap<String, Integer>();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // Each service instance registers itself here and unregisters in onDestroy, so the two
        // callbacks must stay paired.
        FileDownloader.registerDownloadStatusListener(this);
        FileDownloader.registerDownloadFileChangeListener(this);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // The status listener is removed before pauseAll, so pause events caused by the shutdown
        // no longer reach this service.
        FileDownloader.unregisterDownloadStatusListener(this);

//        停止所有的下载任务
        FileDownloader.pauseAll();

        FileDownloader.unregisterDownloadFileChangeListener(this);
    }


    @Override
    public void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo, int retryTimes) {
        LogMgr.d("---service-->" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName() + "");
    }

    @Override
    public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) {
        LogMgr.d("" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
    }

    @Override
    public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) {
        LogMgr.d("" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
    }

    @Override
    public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) {
        LogMgr.d("---service-\u5bb8\u63d2\u566f\u6fb6\u56e7\u30bd->" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
    }

    @Override
    public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed,
                                                long remainingTime) {
        // Both sizes are divided by 1024 twice, which cancels in the ratio. For example, 5 MiB
        // downloaded of 20 MiB gives 25.0. With a file size of 0, the float division gives NaN or
        // Infinity rather than throwing.
        double downloadedSize = (double) ((float) downloadFileInfo.getDownloadedSizeLong() / 1024 / 1024);
        double fileSize = (double) ((float) (downloadFileInfo.getFileSizeLong()) / 1024 / 1024);
        double downProgress = downloadedSize / fileSize * 100;
        LogMgr.d("-6-max--->-11--Progress" + downProgress + "---filename" + downloadFileInfo.getFileName());
    }

    @Override
    public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
        LogMgr.d("");
    }

    @Override
    public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
        LogMgr.d("---service-鎴愬姛->" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
        // Removing the count on success gives the url a full budget of MAX_RESTARTS if it fails
        // again later.
        restarts.remove(downloadFileInfo.getUrl());
        // Status 8 sends the url back to statrLoad, which then takes its delete-and-download-again
        // branch.
        if (downloadFileInfo.getStatus() == 8) {
            DownLoadUtils.statrLoad(downloadFileInfo.getUrl(), null, null);
        } else {
            // Running on THREAD_POOL_EXECUTOR lets several completion tasks run in parallel
            // instead of queueing on the serial executor.
            new SetFileAsync(downloadFileInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }


    }

    @Override
    public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo,
                                           FileDownloadStatusFailReason failReason) {
        // Without file info there is no url to count or restart, so this case only logs.
        if (downloadFileInfo == null) {
            LogMgr.d("");
        } else {
            LogMgr.d("" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
            String failType = failReason.getType();
            failReason.getUrl();
            // Illegal url, full storage, denied network, timeout and a missing save file are only
            // logged or ignored; none of these is restarted.
            if (FileDownloadStatusFailReason.TYPE_URL_ILLEGAL.equals(failType)) {
                // 资源链接非法
                LogMgr.d("" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
            } else if (FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL.equals(failType)) {
                // 存储空间已满，不做处理
            } else if (FileDownloadStatusFailReason.TYPE_NETWORK_DENIED.equals(failType)) {
                // 网络被禁止
                LogMgr.d("" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
            } else if (FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT.equals(failType)) {
                // 网络超时
                LogMgr.d("" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
            } else if (FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST.equals(failType)) {
                LogMgr.d("" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
            } else {
                // Another failure, such as a server error, is restarted MAX_RESTARTS times at most;
                // the record keeps the save path and name.
                Integer count = restarts.get(downloadFileInfo.getUrl());
                // Trace for one url: the first three failures give counts 1, 2 and 3 and each
                // restarts. The fourth gives 4, which is over MAX_RESTARTS, so it only logs. The
                // count keeps rising with each later failure.
                count = count == null ? 1 : count + 1;
                restarts.put(downloadFileInfo.getUrl(), count);
                if (count <= MAX_RESTARTS) {
                    DownLoadUtils.statrLoad(downloadFileInfo.getUrl(), null, null);
                }
                LogMgr.d("" + downloadFileInfo.getStatus() + "---filename" + downloadFileInfo.getFileName());
            }

            failReason.getCause();
            failReason.getMessage();
        }
    }

    class SetFileAsync extends AsyncTask<Void, View, Boolean> {

        DownloadFileInfo downloadFileInfo;

        public SetFileAsync(DownloadFileInfo downloadFileInfo) {
            this.downloadFileInfo = downloadFileInfo;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Boolean booleanresult) {
            super.onPostExecute(booleanresult);


            // Boolean.TRUE.equals avoids unboxing a null result, so both null and false take this
            // branch without throwing.
            if (!Boolean.TRUE.equals(booleanresult)) {
                System.out.println("");
            }
        }
    }

    @Override
    public void onDownloadFileCreated(DownloadFileInfo downloadFileInfo) {
        LogMgr.d("");
    }

    @Override
    public void onDownloadFileUpdated(DownloadFileInfo downloadFileInfo,
                                      org.wlf.filedownloader.listener.OnDownloadFileChangeListener.Type type) {
        LogMgr.d("");
    }

    @Override
    public void onDownloadFileDeleted(DownloadFileInfo downloadFileInfo) {
        LogMgr.d("" + downloadFileInfo.toString());
    }

}
