package com.dalmelia.apdemo.util;

/**
 * Connection state shared by the whole SDK.
 */
public class GlobalConfig {
    public static String APP_PACKAGE_NAME;
    public static int APP_TYPE = 0;
    public static int APP_OPS_STATE = 0;
    public static int APP_U_FUNC_TYPE = 0;
    public static String APP_VERSION = "";

    /** Robot type expected by the app, 0 = not set. */
    public static int BRAIN_TYPE = 0;
    /** Brain firmware version from the heartbeat, -1 before the first one. */
    public static int BRAIN_VERSION = -1;
    public static String STM32_VERSION = "";
    public static String BRAIN_D_STM32_VERSION = "";
    public static int BRAIND_HEARDBEAT_INDEX = 0;
    public static int PROGRAMME_RUN = -1;

    public static String ROBOT_IP = "";
    public static String ROBOT_SN = null;
    /** Host name that SendBroadcastThread replaces by QUADS. */
    public static String BROADCAST_IP = "255.255.255.255";
    public static byte[] QUADS = {(byte) 255, (byte) 255, (byte) 255, (byte) 255};

    public static boolean IS_CANCEL_CONNECT = false;
    public static boolean IS_CANCEL_KEEP_LIVE = false;
    public static boolean IS_CARRY_OUT_OFF = false;
    public static boolean IS_CONNECT_AGAIN = true;
    public static boolean IS_OPEN_FILE_SYNC = true;
    public static boolean IS_RECONNECT = false;
    public static boolean IS_SET_ROBOT_TYPE = false;
    /** True while the screen is on. */
    public static boolean IS_SCREEN_ON = true;
}
