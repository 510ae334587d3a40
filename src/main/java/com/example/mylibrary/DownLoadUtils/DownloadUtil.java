package com.example.mylibrary.DownLoadUtils;

import android.content.Context;

import com.example.mylibrary.utils.FileUtils;

import org.wlf.filedownloader.FileDownloader;

/**
 * Sets up the file downloader once: basePath is the default download folder, maxDownloadingCount how many files
 * download at the same time.
 */
public class DownloadUtil {
    private static DownloadUtil instance;

    private DownloadUtil(String basePath, int maxDownloadingCount) {
        FileUtils.mkdirs(basePath);
        FileDownloader.init(basePath, maxDownloadingCount);
    }

    public static synchronized DownloadUtil getInstance(Context context, String basePath, int maxDownloadingCount) {
        if (instance == null) {
            instance = new DownloadUtil(basePath, maxDownloadingCount);
        }
        return instance;
    }
}
