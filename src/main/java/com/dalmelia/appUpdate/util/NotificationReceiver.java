/*
 * Cancels the APK download notification through AppUpdateThreadUtils when the del_action broadcast
 * arrives; other actions are ignored.
 */
package com.dalmelia.appUpdate.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The user swiped away the APK download notification. */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("del_action".equals(intent.getAction())) {
            AppUpdateThreadUtils.cancelNotification();
        }
    }
}
