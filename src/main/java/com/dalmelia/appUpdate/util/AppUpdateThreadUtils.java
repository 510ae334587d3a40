/*
 * Downloads the APK named by an UpdateInfo on its own thread through FileDownloader, shows
 * progress in an ongoing notification and installs the file when done. The constructor registers
 * one status listener and derives the file name. run then checks the downloader's record for the
 * URL and either installs at once, clears the record and downloads again, or detects and starts a
 * download. From there the listener drives the rest: preparation builds the notification, progress
 * updates it, and completion or failure cancels it and unregisters the listener. The notification
 * manager and id are static, so cancelNotification removes the latest download's notification.
 */
package com.dalmelia.appUpdate.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.PathUtils;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.appUpdate.domain.UpdateInfo;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.simple.OnSimpleFileDownloadStatusListener;

public class AppUpdateThreadUtils extends Thread {

    Context context = null;
    UpdateInfo updateInfo ;
    /**
     * Static so cancelNotification can run without an instance; each initNotification call
     * overwrites both.
     */
    static NotificationManager mNotificationManager;
    static int notifyCode;
    Notification.Builder mBuilder;
    String appName;

    String appfilename;
    /**
     * Runs on the main looper; message 1 installs the finished file and closes the Activity, which
     * is why context must be an Activity.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                FileDownloader.unregisterDownloadStatusListener(mOnFileDownloadStatusListener);
                UpdateAppDownLoadUtils.installApk(context, appfilename);
                ((Activity) context).finish();
            }
        }
    };


    public AppUpdateThreadUtils(Context context,UpdateInfo updateInfo) {
        // Field initializers run before this body, so the listener already exists here; it hears
        // every download until it is unregistered.
        FileDownloader.registerDownloadStatusListener(mOnFileDownloadStatusListener);

            this.updateInfo=updateInfo;
            this.context = context;
        try {
            String packageName =context.getPackageName();
            PackageManager pm=context.getPackageManager();
            PackageInfo pi=pm.getPackageInfo(packageName,0);
            appName=context.getResources().getString(pi.applicationInfo.labelRes);

            String apk_url=updateInfo.getApk_url();
            // The name keeps the leading slash, e.g. .../files/app.apk gives /app.apk; a URL
            // without '/' makes substring(-1) throw, which the catch below does not take.
            appfilename= apk_url.substring(apk_url.lastIndexOf("/"));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void run() {
        super.run();
        update();
    }

    private void update(){
        final String mSavePath = PathUtils.APP_UPGRADE;
        LogMgr.d("----\u6d93\u5b2d\u6d47\u74ba\ue21a\u7dde---" + updateInfo.getApk_url());
        final String apkUrl = updateInfo.getApk_url();
        DownloadFileInfo downloadFileInfo = FileDownloader.getDownloadFile(apkUrl);
        // The two status values pick the path: 8 clears the stored record and downloads again, 5
        // installs the existing file, and anything else, including no record, starts a fresh
        // detection.
        if (
                    (downloadFileInfo != null && downloadFileInfo.getStatus() == 8))
        {
                LogMgr.d("----\u6d93\u5b2d\u6d47\u74ba\ue21a\u7dde--1-" + downloadFileInfo.toString());
            // Success and failure of the delete both continue to startDownLoad, so a failed delete
            // still attempts the download.
            FileDownloader.delete(apkUrl, false, new OnDeleteDownloadFileListener() {
                @Override
                public void onDeleteDownloadFilePrepared(DownloadFileInfo downloadFileNeedDelete) {

                }

                @Override
                public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileDeleted) {
                    startDownLoad(apkUrl, mSavePath);
                }

                @Override
                public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo, DeleteDownloadFileFailReason failReason) {
                    startDownLoad(apkUrl, mSavePath);
                }
            });

        }
        else if (downloadFileInfo != null && downloadFileInfo.getStatus() == 5) {
            // Handed to the handler because update runs on this worker thread while the handler
            // runs on the main looper.
            handler.sendEmptyMessage(1);
            LogMgr.d("----\u6d93\u5b2d\u6d47\u74ba\ue21a\u7dde--2-" + downloadFileInfo.getStatus());
        } else {
            startDownLoad(apkUrl, mSavePath);
        }
    }

    private void startDownLoad(final String apkUrl,final String mSavePath) {
        // A URL new to the downloader is created and started into the upgrade folder, a known one
        // is restarted by URL, and a detection failure ends as a failed download.
        FileDownloader.detect(apkUrl, new OnDetectBigUrlFileListener() {
            @Override
            public void onDetectNewDownloadFile(String url, String fileName, String saveDir, long fileSize) {
                FileDownloader.createAndStart(apkUrl, mSavePath, null);
            }

            @Override
            public void onDetectUrlFileExist(String url) {
                FileDownloader.start(url);
            }

            @Override
            public void onDetectUrlFileFailed(String url, DetectBigUrlFileFailReason failReason) {
                downLoadFailed();
            }
        });


    }

    private void initNotification() {
        // Casting the millisecond time to int keeps only its low 32 bits, so the id may be
        // negative; it only has to be stored for notify and cancel.
        notifyCode = (int) System.currentTimeMillis();

        // Dismissing the notification broadcasts del_action with this id to NotificationReceiver.
        Intent delIntent = new Intent();
        delIntent.setClass(context, NotificationReceiver.class);
        delIntent.putExtra("id", notifyCode);
        delIntent.setAction("del_action");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, delIntent, 0);
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(context);
        // The builder is only configured here, and the notification first shows when setProgress
        // posts it. The Activity is then closed while the download continues.
        mBuilder.setContentTitle(appName)
                .setContentText(context.getResources().getString(Utils.getResourceIdByName("R.string.text_update_lib_down_ing")))
                .setWhen(System.currentTimeMillis()).setOngoing(true).setProgress(100, 0, false)
                .setDeleteIntent(pendingIntent)
                .setSmallIcon(Utils.getResourceIdByName("R.drawable.update_lib_ic_launcher"));
        ((Activity) context).finish();

    }

    /**
     * Clearing the manager makes a second call do nothing.
     */
    public static void cancelNotification() {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(notifyCode);
            mNotificationManager = null;
        }
    }

    /** The progress notification goes, this download stops listening and the user is told. */
    private void downLoadFailed() {
        cancelNotification();
        FileDownloader.unregisterDownloadStatusListener(mOnFileDownloadStatusListener);
        Toast.makeText(context, Utils.getResourceIdByName("R.string.text_update_lib_down_failed"), Toast.LENGTH_SHORT).show();
    }

    private void setProgress(int progress) {
        // Until the prepared callback has built the notification, progress is only logged.
        if (mBuilder != null) {
            mBuilder.setProgress(100, progress, false);
            mBuilder.setContentText(context.getResources().getString(Utils.getResourceIdByName
                    ("R.string.text_update_lib_down_ing")) + progress + "%");
            mNotificationManager.notify(notifyCode, mBuilder.build());
        } else {
            LogMgr.d("app \u9357\u56e9\u9a87\u9351\u8679\u5e47\u5bee\u509a\u7236->");
        }
    }

    private OnFileDownloadStatusListener mOnFileDownloadStatusListener = new OnSimpleFileDownloadStatusListener() {

        @Override
        public void onFileDownloadStatusWaiting(DownloadFileInfo downloadFileInfo) {
            LogMgr.d("down-Url-0->" + downloadFileInfo.getUrl() + "-->" + downloadFileInfo.getStatus());

        }

        @Override
        public void onFileDownloadStatusPreparing(DownloadFileInfo downloadFileInfo) {
            LogMgr.d("down-Url-1->" + downloadFileInfo.getUrl() + "-->" + downloadFileInfo.getStatus());
        }

        @Override
        public void onFileDownloadStatusPrepared(DownloadFileInfo downloadFileInfo) {
            initNotification();
            LogMgr.d("down-Url-2->" + downloadFileInfo.getUrl() + "-->" + downloadFileInfo.getStatus());

        }

        @Override
        public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, float downloadSpeed, long remainingTime) {
            // 正在下载
            int progress = getDownLoadProgress(downloadFileInfo);
            setProgress(progress);
            LogMgr.d("down-Url-3->" + progress + "-->" + downloadFileInfo.getStatus());

        }

        @Override
        public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
            // 下载完成
            cancelNotification();
            // Unregistered so that later events of other downloads no longer reach this finished
            // instance.
            FileDownloader.unregisterDownloadStatusListener(mOnFileDownloadStatusListener);
            UpdateAppDownLoadUtils.installApk(context, appfilename);
        }

        @Override
        public void onFileDownloadStatusFailed(String url, DownloadFileInfo downloadFileInfo, FileDownloadStatusFailReason failReason) {
            super.onFileDownloadStatusFailed(url, downloadFileInfo, failReason);
            // Every download reaches this listener; only the update's own ends it.
            if (updateInfo.getApk_url().equals(url)) {
                downLoadFailed();
            }
        }

    };


    /**
     * 获取下载进度
     */
    public static int getDownLoadProgress(DownloadFileInfo downloadFileInfo) {
        // Both sizes are scaled the same way, so the ratio is unchanged: 3 MB of 12 MB gives 25.
        // With a zero file size the result is 0 when nothing is downloaded (NaN) and
        // Integer.MAX_VALUE otherwise (infinity).
        double downloadSize = downloadFileInfo.getDownloadedSizeLong() / 1024.0F / 1024.0F;
        double fileSize = downloadFileInfo.getFileSizeLong() / 1024.0F / 1024.0F;
        return (int) (downloadSize / fileSize * 100);
    }


}
