package com.dalmelia.apdemo.async;

import com.dalmelia.apdemo.control.SendBroadcastThread;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.util.GlobalConfig;

import java.net.InetAddress;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * UDP commands to the robot. Frames are built here and sent by SendBroadcastThread; every
 * datagram it receives goes to all registered callbacks.
 */
public class UDPAsyncTask {
    /** Sends of sendOnceBroadcast (2 s apart) before it gives up. */
    public static int MAX_TIME = 5;
    /** Set by SendBroadcastThread; only logged. */
    public static boolean receivedResponse = false;

    private static final int TIMEOUT = 1000;
    /** Port the robot takes connect commands on; the app always receives on 9999. */
    private static final int CONNECT_PORT = 7777;
    private static final int RECEIVE_PORT = 9999;

    private static UDPAsyncTask asyncTask;
    private CopyOnWriteArrayList<UDPResultCallback> callbacks = new CopyOnWriteArrayList<UDPResultCallback>();

    private UDPAsyncTask() {
    }

    public static synchronized UDPAsyncTask getAsyncTask() {
        if (asyncTask == null) {
            asyncTask = new UDPAsyncTask();
        }
        return asyncTask;
    }

    public interface UDPResultCallback {
        void onSuccess(InetAddress fromIp, int fromPort, byte[] data);

        void onFailure(String failureMsg);
    }

    /**
     * A callback already registered is not added again.
     */
    public void addUDPResultCallback(UDPResultCallback callback) {
        if (callback != null) {
            callbacks.addIfAbsent(callback);
        }
    }

    /**
     * Resends the frame until the robot answers or MAX_TIME sends have gone unanswered.
     */
    public void sendOnceBroadcast(String ip, int sendPort, int receivePort, byte[] payload,
            int robotType, int cmd1, int cmd2) {
        SendBroadcastThread.getBroadcastThread().sendOnce(ip, sendPort, receivePort,
                buildFrame(payload, robotType, cmd1, cmd2), TIMEOUT);
    }

    /**
     * QR connect: to GlobalConfig.BROADCAST_IP (sent to GlobalConfig.QUADS), port 7777.
     */
    public void sendOnceBroadcast(byte[] payload, int robotType, int cmd1, int cmd2) {
        sendOnceBroadcast(GlobalConfig.BROADCAST_IP, CONNECT_PORT, RECEIVE_PORT, payload,
                robotType, cmd1, cmd2);
    }

    public void sendOnceReceiveMore(String ip, int sendPort, int receivePort, byte[] payload,
            int robotType, int cmd1, int cmd2) {
        sendOnceReceiveMore(ip, sendPort, receivePort, buildFrame(payload, robotType, cmd1, cmd2));
    }

    /**
     * Sends the bytes as they are, one packet.
     */
    public void sendOnceReceiveMore(String ip, int sendPort, int receivePort, byte[] data) {
        SendBroadcastThread.getBroadcastThread().receiveMore(ip, sendPort, receivePort, data, TIMEOUT);
    }

    public void sendMore(String ip, int sendPort, int receivePort, byte[] payload,
            int robotType, int cmd1, int cmd2) {
        SendBroadcastThread.getBroadcastThread().sendMore(ip, sendPort, receivePort,
                buildFrame(payload, robotType, cmd1, cmd2), TIMEOUT);
    }

    public void closeSocket(int port) {
        SendBroadcastThread.getBroadcastThread().closeSocket(port);
    }

    public void closeAllSocket() {
        SendBroadcastThread.getBroadcastThread().closeAllSocket();
    }

    public void notifyOnSuccess(InetAddress fromIp, int fromPort, byte[] data) {
        for (UDPResultCallback callback : callbacks) {
            callback.onSuccess(fromIp, fromPort, data);
        }
    }

    public void notifyOnFailure(String failureMsg) {
        for (UDPResultCallback callback : callbacks) {
            callback.onFailure(failureMsg);
        }
    }

    private byte[] buildFrame(byte[] payload, int robotType, int cmd1, int cmd2) {
        return DataProcess.buildProtocol((byte) robotType, (byte) cmd1, (byte) cmd2, payload);
    }
}
