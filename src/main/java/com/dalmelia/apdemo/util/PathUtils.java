package com.dalmelia.apdemo.util;

import android.os.Environment;

public class PathUtils {
    public static String PATH = Environment.getExternalStorageDirectory().getPath() + "/dalmelia";
    /** Where downloaded app updates are saved. */
    public static String APP_UPGRADE = PATH + "/upgrade";
}
