package com.dalmelia.apdemo.enums;

/**
 * What a scan is for; 0 hides the lesson views of the 201 dialogs.
 */
public enum FuncTypeEnum {
    APP_U_FUNC_CONNECT_ROBOT(0),
    APP_U_FUNC_LESSON_STUDY(1);

    private final int value;

    FuncTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
