/*
 * The int overload puts the action code in a new bundle and hands it to the Bundle overload. That
 * overload builds the intent and starts the activity. startActivityToSyncFile makes the same call
 * under another name.
 */
package com.dalmelia.apdemo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;

/**
 * Opens FragmentDialogActivity with "dialog_fragment_action" (DialogFragmentConstants) and
 * optional String "dialog_fragment_data".
 */
public class DialogFragmentUtils {

    public static void startActivity(Bundle bundle, Context context) {
        Intent intent = new Intent(context, FragmentDialogActivity.class);
        intent.putExtras(bundle);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an Activity, such as the application context or a service.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startActivity(int fragmentAction, Context context) {
        Bundle bundle = new Bundle();
        bundle.putInt("dialog_fragment_action", fragmentAction);
        startActivity(bundle, context);
    }

    /** The bundle holds FRAGMENT_SYNC_VOICE and the JSON list of file urls. */
    public static void startActivityToSyncFile(Bundle bundle, Context context) {
        startActivity(bundle, context);
    }
}
