package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.interfaced.TCPResultCallback;

/**
 * Holds the callback of the last message sent over the message channel until the robot answers
 * A0 with that message code, or until close() drops it.
 */
public class SendMessageAsyncTask {
    private static SendMessageCallBack pendingCallBack;
    private static int pendingCode;

    private static final TCPResultCallback listener = new TCPResultCallback() {
        @Override
        public void onSuccess(byte[] frame) {
            SendMessageCallBack callBack = pendingCallBack;
            if (callBack != null && frame[5] == (byte) 0xA0 && frame[6] == (byte) pendingCode) {
                pendingCallBack = null;
                callBack.onSuccess(frame);
            }
        }

        @Override
        public void onFailure(String failureResult) {
            SendMessageCallBack callBack = pendingCallBack;
            if (callBack != null) {
                pendingCallBack = null;
                callBack.onFailure(failureResult);
            }
        }
    };

    public static void send(byte[] frame, int code, SendMessageCallBack callBack) {
        if (!MessageThread.isOpen()) {
            if (callBack != null) {
                callBack.onFailure("not connected");
            }
            return;
        }
        ClientDataProcess.getDataProcess().addCommonTcpListener(listener);
        pendingCode = code;
        pendingCallBack = callBack;
        ClientDataProcess.getDataProcess().sendMsg(frame, null);
    }

    /**
     * Drops the pending callback; called before each new connection.
     */
    public static void close() {
        pendingCallBack = null;
    }

    public interface SendMessageCallBack {
        void onSuccess(byte[] frame);

        void onFailure(String failureResult);

        void channelInactive(int port);
    }
}
