package com.dalmelia.apdemo.interfaced;

/**
 * Buttons of the 201 robot's dialogs.
 */
public interface Listening201Callback {
    void onSeting();

    void onConnectStateFinish();
}
