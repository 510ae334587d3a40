/*
 * Stand-in for the Adobe AIR extension context, whose host this app does not contain: it logs each
 * notification it is handed.
 */
package com.dalmelia.ane;

import android.util.Log;

public class threeExtensionContext {
    private static final threeExtensionContext instance = new threeExtensionContext();

    public static threeExtensionContext Instance() {
        return instance;
    }

    public void NotifyFlash(String key, String value) {
        Log.d("threeExtensionContext", key + " " + value);
    }
}
