/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer). It renders nothing and runs
 * no scripts: it is a plain FrameLayout, and UnitySendMessage logs each message that the app sends to a Unity
 * object as one line with tag "Unity": "<object> <method> <message>", line breaks in the message written as \n.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + " " + method + " " + message.replace("\n", "\\n"));
    }
}
