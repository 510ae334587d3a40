package com.dalmelia.apdemo.enums;

/**
 * Media the robot plays; the value is sent as the media type byte.
 */
public enum MediaTypeEnum {
    MEDIA_IMAGE(1);

    private final int value;

    MediaTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
