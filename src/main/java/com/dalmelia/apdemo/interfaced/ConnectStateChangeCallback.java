package com.dalmelia.apdemo.interfaced;

/**
 * Connection events of a scan. onFailure codes: 1 TCP connect failed, 2 no UDP answer, 4 Wi-Fi timeout,
 * 5 hotspot not found, 6 bad QR code, 7 cancelled by the user, 8 already connected, 9 robot type mismatch,
 * 11 reconnect failed.
 */
public interface ConnectStateChangeCallback {
    void onStartConnect();

    void onSuccess(int robotId, String robotSn);

    void onFailure(int type, String errText);

    void onDiscontinue(int port);

    void onKeepLive(byte[] data);
}
