/*
 * Writes SDK messages to the Android log under one tag. Between startExportLog and stopExportLog,
 * each message is also appended to sdk_log.txt as "level message". All three synchronized methods
 * share exportWriter, so no line is written while the file is being opened or closed. With no
 * writer open, export does nothing.
 */
package com.dalmelia.apdemo.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * SDK log. While exporting, every line is also appended to PathUtils.PATH/log/sdk_log.txt.
 */
public class LogMgr {
    private static final String TAG = "DalmeliaSDK";
    private static Writer exportWriter;

    public static void d(String msg) {
        Log.d(TAG, msg);
        export("D", msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
        export("E", msg);
    }

    public static synchronized void startExportLog() {
        if (exportWriter != null) {
            return;
        }
        try {
            File dir = new File(PathUtils.PATH, "log");
            dir.mkdirs();
            // Append mode keeps lines from earlier exports. If opening fails, the writer stays
            // null and exporting stays off.
            exportWriter = new FileWriter(new File(dir, "sdk_log.txt"), true);
        } catch (IOException e) {
            Log.e(TAG, "startExportLog " + e);
        }
    }

    public static synchronized void stopExportLog() {
        if (exportWriter != null) {
            try {
                exportWriter.close();
            } catch (IOException e) {
                Log.e(TAG, "stopExportLog " + e);
            }
            exportWriter = null;
        }
    }

    private static synchronized void export(String level, String msg) {
        if (exportWriter != null) {
            try {
                exportWriter.write(level + " " + msg + "\n");
                // Flushing each line puts it in the file before the call returns.
                exportWriter.flush();
            } catch (IOException e) {
                Log.e(TAG, "export " + e);
            }
        }
    }
}
