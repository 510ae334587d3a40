/*
 * Sends broadcasts that stay inside the app, through LocalBroadcastManager.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class ActivityUtils {

    /**
     * Sends a local broadcast; the extras may be null.
     */
    public static void sendBroadCast(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        // The null check lets callers broadcast a bare action with no extras.
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
