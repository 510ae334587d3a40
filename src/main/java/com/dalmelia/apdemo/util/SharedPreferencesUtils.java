/*
 * Reads and writes single int, String and boolean values in the app-private preferences file
 * dalmelia_sdk. Each put opens its own editor and commits it, and each get returns defValue when
 * the key is absent.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private static final String NAME = "dalmelia_sdk";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putInt(Context context, String key, int value) {
        // commit writes synchronously on the calling thread, and its boolean result is dropped
        // here.
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }
}
