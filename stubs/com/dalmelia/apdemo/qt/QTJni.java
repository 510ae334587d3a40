/*
 * Stand-in for the Qt host's JNI bridge, which this app does not contain: it logs each signal it is handed.
 */
package com.dalmelia.apdemo.qt;

import android.util.Log;

public class QTJni {
    public static void SendSignal(String key, String value) {
        Log.d("QTJni", key + " " + value);
    }
}
