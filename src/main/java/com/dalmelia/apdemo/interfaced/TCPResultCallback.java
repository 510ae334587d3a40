/*
 * Listener of the TCP channel: a received frame on success, a text on failure.
 */
package com.dalmelia.apdemo.interfaced;

public interface TCPResultCallback {
    void onSuccess(byte[] frame);

    void onFailure(String failureResult);
}
