/*
 * Nothing here is final, so any code can reassign these strings and flags at run time, and every
 * reader in the process sees the change.
 */
package com.dalmelia.apdemo.util;

/**
 * Local broadcast actions, bundle keys and dialog flags shared by the SDK screens.
 */
public class ActivityConfigs {
    public static String BROADCAST_EVENT_KILL_DIALOGACTIVITY = "broadcast_event_kill_dialogactivity";
    public static String BROADCAST_EVENT_KILL_SCANC0ACTIVITY = "broadcast_event_kill_scanc0activity";
    public static String BROADCAST_EVENT_SHOW_CONNECT_FAILED = "broadcast_event_show_connect_failed";
    public static String BROADCAST_EVENT_SHOW_CONNECT_SUCCESS = "broadcast_event_show_connect_success";

    public static String BUNDLE_KEY_APP_TYPE = "bundle_key_app_type";
    public static String BUNDLE_KEY_APP_VERSION = "bundle_key_app_version";
    public static String BUNDLE_KEY_MESSAGE = "bundle_key_message";
    public static String BUNDLE_KEY_ROBOT_IP = "bundle_key_robot_ip";

    /**
     * These three flags are global switches shared across the process. They start at these
     * defaults each time the class is loaded.
     */
    public static boolean isCancel = true;
    public static boolean isNext = false;
    public static boolean isUpdateSyncFile = true;
}
