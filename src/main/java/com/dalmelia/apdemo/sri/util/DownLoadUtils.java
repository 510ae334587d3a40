/*
 * Starts FileDownloader downloads by url. statrLoad creates the save directory if it is missing.
 * If the library already holds a record for the url with status 8, it deletes that record and
 * starts from the delete callback; otherwise it starts at once. startDownLoad asks the library to
 * detect the url. A new url is created and started with the given directory and name, a url the
 * library already knows is started by url alone, and a failed detection only logs.
 */
package com.dalmelia.apdemo.sri.util;

import com.dalmelia.apdemo.util.LogMgr;
import com.example.mylibrary.utils.FileUtils;

import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener;

public class DownLoadUtils {


    public static void statrLoad(String downloadUrl, String saveDirPath, String newFileName) {


        if (!FileUtils.isExists(saveDirPath)) {
            FileUtils.mkdirs(saveDirPath);
        }

        DownloadFileInfo downfile = FileDownloader.getDownloadFile(downloadUrl);
        // 状态为8时先删除旧记录再重新下载
        if (downfile != null && downfile.getStatus() == 8) {


            LogMgr.d("" + saveDirPath + "" + downloadUrl);
            // The download starts only inside these callbacks, so statrLoad returns before it
            // begins. Both the success and the failure callback start it, so a failed delete does
            // not block the new download.
            FileDownloader.delete(downloadUrl, true, new OnDeleteDownloadFileListener() {
                @Override
                public void onDeleteDownloadFilePrepared(DownloadFileInfo downloadFileInfo) {

                }

                @Override
                public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileDeleted) {
                    LogMgr.d("" + saveDirPath + "" + newFileName);
                    startDownLoad(downloadUrl, saveDirPath, newFileName);
                }

                @Override
                public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo, DeleteDownloadFileFailReason failReason) {
                    startDownLoad(downloadUrl, saveDirPath, newFileName);
                }
            });
        } else {
            LogMgr.d("" + saveDirPath + "" + downloadUrl);
            startDownLoad(downloadUrl, saveDirPath, newFileName);
        }
    }

    private static void startDownLoad(String url, final String finalSaveDirPath, final String name) {

        // The save directory and name are used only for a url the library does not know yet; a
        // known url is restarted with its stored settings.
        FileDownloader.detect(url, new OnDetectBigUrlFileListener() {


            @Override
            public void onDetectNewDownloadFile(String url, String fileName, String saveDir, long fileSize) {

                LogMgr.d("");
                FileDownloader.createAndStart(url, finalSaveDirPath, name);
            }

            @Override
            public void onDetectUrlFileExist(String url) {
                LogMgr.d("");

                FileDownloader.start(url);
            }

            @Override
            public void onDetectUrlFileFailed(String url, DetectBigUrlFileFailReason failReason) {

                LogMgr.d("" + failReason.getMessage());
            }
        });
    }


    /**
     * Casting to int truncates: 1.5 MiB of 2 MiB gives 75, and 0.999 of 1 gives 99. A size of 0
     * gives NaN, which casts to 0, or Infinity, which casts to Integer.MAX_VALUE.
     */
    public static int getDownLoadProgress(DownloadFileInfo downloadFileInfo) {
        double downloadedSize = (double) ((float) downloadFileInfo.getDownloadedSizeLong() / 1024 / 1024);
        double fileSize = (double) ((float) (downloadFileInfo.getFileSizeLong()) / 1024 / 1024);
        return (int) (((downloadedSize / fileSize) * 100));
    }
}
