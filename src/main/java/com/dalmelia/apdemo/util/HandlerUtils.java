/*
 * Delivers messages on the given looper's thread to whichever IHandler is installed. The receiver
 * can be swapped or cleared without creating a new Handler.
 */
package com.dalmelia.apdemo.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler that forwards its messages to the IHandler set later.
 */
public class HandlerUtils extends Handler {

    private IHandler mHandler;

    public interface IHandler {
        void handleMessage(Message msg);
    }

    public HandlerUtils(Looper looper) {
        super(looper);
    }

    public void setHandler(IHandler handler) {
        mHandler = handler;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive before setHandler is called, or after it is set to null, are
        // dropped without notice.
        if (mHandler != null) {
            mHandler.handleMessage(msg);
        }
    }
}
