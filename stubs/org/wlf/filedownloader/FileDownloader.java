// Stand-in for org.wlf:FileDownloader (not served by any registry): written from this app's callers only.
// Downloads for real through okhttp; records live in memory, keyed by url; listeners run on the main looper.
package org.wlf.filedownloader;

import android.os.Handler;
import android.os.Looper;

import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener.DeleteDownloadFileFailReason;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener;
import org.wlf.filedownloader.listener.OnDetectBigUrlFileListener.DetectBigUrlFileFailReason;
import org.wlf.filedownloader.listener.OnDownloadFileChangeListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener.FileDownloadStatusFailReason;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FileDownloader {
    static final int STATUS_WAITING = 1;
    static final int STATUS_PREPARING = 2;
    static final int STATUS_PREPARED = 3;
    static final int STATUS_DOWNLOADING = 4;
    static final int STATUS_COMPLETED = 5;
    static final int STATUS_PAUSED = 6;
    static final int STATUS_ERROR = 7;
    static final int STATUS_FILE_NOT_EXIST = 8;

    private static final Map<String, DownloadFileInfo> files = new ConcurrentHashMap<>();
    private static final CopyOnWriteArrayList<OnFileDownloadStatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<OnDownloadFileChangeListener> changeListeners = new CopyOnWriteArrayList<>();
    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r, "FileDownloader");
        t.setDaemon(true);
        return t;
    };
    /** One detect at a time, so downloads are queued in the order they were asked for. */
    private static final ExecutorService detectPool = Executors.newSingleThreadExecutor(DAEMON);
    private static final OkHttpClient client = new OkHttpClient();
    private static ExecutorService downloadPool;
    private static String defaultSaveDir;

    /** saveDir: where files go when the caller names no folder; maxDownloadingCount: downloads run at once. */
    public static synchronized void init(String saveDir, int maxDownloadingCount) {
        defaultSaveDir = saveDir;
        if (downloadPool == null) {
            downloadPool = Executors.newFixedThreadPool(Math.max(1, maxDownloadingCount), DAEMON);
        }
    }

    private static synchronized ExecutorService pool() {
        if (downloadPool == null) {
            init(defaultSaveDir, 1);
        }
        return downloadPool;
    }

    /** The record of url, or null; a completed record whose file is gone turns into status 8. */
    public static DownloadFileInfo getDownloadFile(String url) {
        DownloadFileInfo info = files.get(url);
        if (info != null && info.status == STATUS_COMPLETED && !new File(info.getFilePath()).exists()) {
            setStatus(info, STATUS_FILE_NOT_EXIST);
        }
        return info;
    }

    public static void detect(final String url, final OnDetectBigUrlFileListener listener) {
        if (files.containsKey(url)) {
            post(() -> listener.onDetectUrlFileExist(url));
            return;
        }
        if (url == null || HttpUrl.parse(url) == null) {
            post(() -> listener.onDetectUrlFileFailed(url, new DetectBigUrlFileFailReason("illegal url: " + url)));
            return;
        }
        detectPool.execute(() -> {
            long size = -1;
            // Only the size is asked here; a server or network error shows up when the download runs.
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful()) {
                    size = response.body().contentLength();
                }
            } catch (IOException ignored) {
            }
            final long fileSize = size;
            post(() -> listener.onDetectNewDownloadFile(url, fileNameOf(url), defaultSaveDir, fileSize));
        });
    }

    /** saveDir null: the folder given to init; fileName null: the last part of the url's path. */
    public static void createAndStart(String url, String saveDir, String fileName) {
        DownloadFileInfo info = new DownloadFileInfo(url, saveDir != null ? saveDir : defaultSaveDir,
                fileName != null ? fileName : fileNameOf(url));
        if (files.putIfAbsent(url, info) != null) {
            start(url);
            return;
        }
        final DownloadFileInfo created = info.copy();
        post(() -> {
            for (OnDownloadFileChangeListener l : changeListeners) {
                l.onDownloadFileCreated(created);
            }
        });
        enqueue(info);
    }

    /** (Re)starts a known url; a running one is left alone, a completed one reports completed again. */
    public static void start(String url) {
        DownloadFileInfo info = files.get(url);
        if (info == null) {
            return;
        }
        synchronized (info) {
            int s = info.status;
            if (s >= STATUS_WAITING && s <= STATUS_DOWNLOADING) {
                return;
            }
            if (s == STATUS_COMPLETED && new File(info.getFilePath()).exists()) {
                final DownloadFileInfo done = info.copy();
                fireStatus(l -> l.onFileDownloadStatusCompleted(done));
                return;
            }
            enqueue(info);
        }
    }

    public static void pauseAll() {
        for (DownloadFileInfo info : files.values()) {
            if (info.status >= STATUS_WAITING && info.status <= STATUS_DOWNLOADING) {
                info.stopRequested = true;
            }
        }
    }

    public static void delete(String url, boolean deleteDownloadedFile, final OnDeleteDownloadFileListener listener) {
        DownloadFileInfo info = url == null ? null : files.remove(url);
        if (info == null) {
            post(() -> listener.onDeleteDownloadFileFailed(null,
                    new DeleteDownloadFileFailReason("no download record for " + url)));
            return;
        }
        info.stopRequested = true;
        if (deleteDownloadedFile) {
            new File(info.getFilePath()).delete();
        }
        final DownloadFileInfo deleted = info.copy();
        post(() -> {
            listener.onDeleteDownloadFilePrepared(deleted);
            for (OnDownloadFileChangeListener l : changeListeners) {
                l.onDownloadFileDeleted(deleted);
            }
            listener.onDeleteDownloadFileSuccess(deleted);
        });
    }

    public static void registerDownloadStatusListener(OnFileDownloadStatusListener listener) {
        if (listener != null) {
            statusListeners.addIfAbsent(listener);
        }
    }

    public static void unregisterDownloadStatusListener(OnFileDownloadStatusListener listener) {
        statusListeners.remove(listener);
    }

    public static void registerDownloadFileChangeListener(OnDownloadFileChangeListener listener) {
        if (listener != null) {
            changeListeners.addIfAbsent(listener);
        }
    }

    public static void unregisterDownloadFileChangeListener(OnDownloadFileChangeListener listener) {
        changeListeners.remove(listener);
    }

    private static void enqueue(final DownloadFileInfo info) {
        info.stopRequested = false;
        setStatus(info, STATUS_WAITING);
        final DownloadFileInfo waiting = info.copy();
        fireStatus(l -> l.onFileDownloadStatusWaiting(waiting));
        pool().execute(() -> download(info));
    }

    private static void download(DownloadFileInfo info) {
        if (stopped(info)) {
            return;
        }
        setStatus(info, STATUS_PREPARING);
        final DownloadFileInfo preparing = info.copy();
        fireStatus(l -> l.onFileDownloadStatusPreparing(preparing));
        if (HttpUrl.parse(info.url) == null) {
            fail(info, FileDownloadStatusFailReason.TYPE_URL_ILLEGAL, "illegal url", null);
            return;
        }
        try (Response response = client.newCall(new Request.Builder().url(info.url).build()).execute()) {
            if (!response.isSuccessful()) {
                int code = response.code();
                fail(info, code >= 400 && code < 500 ? FileDownloadStatusFailReason.TYPE_URL_ILLEGAL
                        : FileDownloadStatusFailReason.TYPE_UNKNOWN, "HTTP " + code, null);
                return;
            }
            ResponseBody body = response.body();
            File dir = new File(info.saveDir == null ? "" : info.saveDir);
            dir.mkdirs();
            info.fileSize = body.contentLength();
            info.downloadedSize = 0;
            if (info.saveDir == null || !dir.isDirectory()) {
                fail(info, FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST, "no save folder " + info.saveDir, null);
                return;
            }
            if (info.fileSize > dir.getUsableSpace()) {
                fail(info, FileDownloadStatusFailReason.TYPE_STORAGE_SPACE_IS_FULL, "storage space is full", null);
                return;
            }
            // Written under a temporary name: the file shows up by its own name only once complete.
            File file = new File(dir, info.fileName);
            File temp = new File(dir, info.fileName + ".temp");
            OutputStream out;
            try {
                out = new FileOutputStream(temp);
            } catch (IOException e) {
                fail(info, FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST, e.toString(), e);
                return;
            }
            setStatus(info, STATUS_PREPARED);
            final DownloadFileInfo prepared = info.copy();
            fireStatus(l -> l.onFileDownloadStatusPrepared(prepared));
            setStatus(info, STATUS_DOWNLOADING);
            long start = System.currentTimeMillis();
            long lastReport = 0;
            try (InputStream in = body.byteStream(); OutputStream o = out) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (stopped(info)) {
                        // A pause deletes the partial .temp file, so a later start fetches the
                        // whole file again from byte zero; the org.wlf FileDownloader library
                        // instead keeps the partial file and resumes from where it stopped.
                        temp.delete();
                        return;
                    }
                    o.write(buf, 0, n);
                    info.downloadedSize += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 200) {
                        lastReport = now;
                        reportProgress(info, now - start);
                    }
                }
            }
            if (!temp.renameTo(file)) {
                fail(info, FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST, "cannot save " + file, null);
                return;
            }
            if (info.fileSize < 0) {
                info.fileSize = info.downloadedSize;
            }
            reportProgress(info, System.currentTimeMillis() - start);
            setStatus(info, STATUS_COMPLETED);
            final DownloadFileInfo completed = info.copy();
            fireStatus(l -> l.onFileDownloadStatusCompleted(completed));
        } catch (SocketTimeoutException e) {
            fail(info, FileDownloadStatusFailReason.TYPE_NETWORK_TIMEOUT, e.toString(), e);
        } catch (ConnectException | UnknownHostException e) {
            fail(info, FileDownloadStatusFailReason.TYPE_NETWORK_DENIED, e.toString(), e);
        } catch (IOException e) {
            fail(info, FileDownloadStatusFailReason.TYPE_UNKNOWN, e.toString(), e);
        }
    }

    /** True when pause or delete asked the transfer to stop; a paused (not deleted) record says so. */
    private static boolean stopped(DownloadFileInfo info) {
        if (!info.stopRequested) {
            return false;
        }
        if (files.get(info.url) == info) {
            setStatus(info, STATUS_PAUSED);
            final DownloadFileInfo paused = info.copy();
            fireStatus(l -> l.onFileDownloadStatusPaused(paused));
        }
        return true;
    }

    private static void reportProgress(DownloadFileInfo info, long elapsedMs) {
        final float speed = info.downloadedSize / 1024f / Math.max(elapsedMs, 1) * 1000f;
        final long remaining = info.fileSize > 0 && speed > 0
                ? (long) ((info.fileSize - info.downloadedSize) / 1024f / speed) : -1;
        final DownloadFileInfo downloading = info.copy();
        fireStatus(l -> l.onFileDownloadStatusDownloading(downloading, speed, remaining));
    }

    private static void fail(DownloadFileInfo info, String type, String message, Throwable cause) {
        setStatus(info, STATUS_ERROR);
        final DownloadFileInfo failed = info.copy();
        final FileDownloadStatusFailReason reason = new FileDownloadStatusFailReason(info.url, message, type, cause);
        fireStatus(l -> l.onFileDownloadStatusFailed(failed.url, failed, reason));
    }

    private static void setStatus(DownloadFileInfo info, int status) {
        info.status = status;
        final DownloadFileInfo updated = info.copy();
        post(() -> {
            for (OnDownloadFileChangeListener l : changeListeners) {
                l.onDownloadFileUpdated(updated, OnDownloadFileChangeListener.Type.DOWNLOAD_STATUS);
            }
        });
    }

    private static String fileNameOf(String url) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
        }
        List<String> segments = httpUrl.pathSegments();
        return segments.get(segments.size() - 1);
    }

    private interface StatusEvent {
        void fire(OnFileDownloadStatusListener listener);
    }

    /** Runs on the main looper, for the listeners registered at that moment. */
    private static void fireStatus(final StatusEvent event) {
        post(() -> {
            for (OnFileDownloadStatusListener l : statusListeners) {
                event.fire(l);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
