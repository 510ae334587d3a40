package com.dalmelia.apdemo.util;

/**
 * Robot type numbers (frame byte 4, GlobalConfig.BRAIN_TYPE) and their families.
 */
public class RobotClass {
    /** The 201 robot of this app; it joins by QR code. */
    public static final int TYPE_201 = 80;
    /** BrainD family; apart from the file types 10 and 14 to 22 that SendFileAsyncTask treats as firmware. */
    public static final int TYPE_C0 = 30;
    public static final int TYPE_M0 = 31;
    public static final int TYPE_M1_1 = 32;
    public static final int TYPE_M2_1 = 33;
    public static final int TYPE_S0 = 34;
    public static final int TYPE_COMM = 35;
    /** F1 and F2 robots. */
    public static final int TYPE_F1 = 40;
    public static final int TYPE_F2 = 41;

    public static boolean isBranB201Robot(int type) {
        return type == TYPE_201;
    }

    public static boolean isBranDRobot(int type) {
        return isCBranDRobot(type) || isMBranDRobot(type) || isSBranDRobot(type) || isCOMMBranDRobot(type);
    }

    public static boolean isCBranDRobot(int type) {
        return type == TYPE_C0;
    }

    public static boolean isMBranDRobot(int type) {
        return type == TYPE_M0 || type == TYPE_M1_1 || type == TYPE_M2_1;
    }

    public static boolean isSBranDRobot(int type) {
        return type == TYPE_S0;
    }

    public static boolean isCOMMBranDRobot(int type) {
        return type == TYPE_COMM;
    }

    public static boolean isFRobot(int type) {
        return type == TYPE_F1 || type == TYPE_F2;
    }

    /**
     * Whether the type read from a QR code is the robot type the app expects.
     */
    public static boolean matchRobotByScanQRCode(int qrType) {
        return qrType == GlobalConfig.BRAIN_TYPE;
    }

    /**
     * Whether a robot answering with frameType may be connected when configuredType is expected; 0 expects any.
     */
    public static boolean matchRobotType(int frameType, int configuredType) {
        return configuredType == 0 || frameType == configuredType
                || (isBranDRobot(frameType) && isBranDRobot(configuredType));
    }
}
