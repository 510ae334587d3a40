/*
 * Callback a dialog raises when the user cancels a reconnect.
 */
package com.dalmelia.apdemo.interfaced;

public interface DialogEventCallback {
    void onCancelReconnect();
}
