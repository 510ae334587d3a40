package com.example.mylibrary.DownLoadUtils;

import android.content.Context;

import com.example.mylibrary.utils.FileUtils;

import org.wlf.filedownloader.FileDownloader;

/**
 * Sets up the file downloader once: basePath is the default download folder, n how many files
 * download at the same time.
 */
public class DownloadUtil {
    private static DownloadUtil instance;

    private DownloadUtil(String basePath, int n) {
        FileUtils.mkdirs(basePath);
        FileDownloader.init(basePath, n);
    }

    public static synchronized DownloadUtil getInstance(Context context, String basePath, int n) {
        if (instance == null) {
            instance = new DownloadUtil(basePath, n);
        }
        return instance;
    }
}
