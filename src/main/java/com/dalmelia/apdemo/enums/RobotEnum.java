/*
 * Maps a numeric robot type to one of four known models and its name. Any other type falls back to
 * UNKNOWN, whose name is empty.
 */
package com.dalmelia.apdemo.enums;

import com.dalmelia.apdemo.util.RobotClass;

/**
 * BrainD models known to the voice-file server; UNKNOWN stands for every other robot type.
 */
public enum RobotEnum {
    M0(RobotClass.TYPE_M0, "M0"),
    M1_1(RobotClass.TYPE_M1_1, "M1_1"),
    M2_1(RobotClass.TYPE_M2_1, "M2_1"),
    C0(RobotClass.TYPE_C0, "C0"),
    UNKNOWN(-1, "");

    private final int type;
    private final String name;

    RobotEnum(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Searches values() in order. Because UNKNOWN holds -1, a type of -1 also gives UNKNOWN, the
     * same as any type that matches nothing.
     */
    public static RobotEnum getRobotType(int type) {
        for (RobotEnum robot : values()) {
            if (robot.type == type) {
                return robot;
            }
        }
        return UNKNOWN;
    }
}
