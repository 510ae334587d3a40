/*
 * Handles the byte stream of one client TCP connection on the Netty event loop and reports its
 * state to the rest of the app through static fields. When the connection becomes active, it gives
 * the channel context to ClientDataProcess, sets the connected flags and notifies the registered
 * TCPConnectState listener. Each decoded frame is copied into an array and passed to
 * ClientDataProcess. The first reply after each connect that matches a heartbeat pattern also
 * saves the brain version and starts or stops the timer. When the connection goes inactive or
 * fails, it clears the context, marks the link down and resets the scan programme state.
 */
package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.data.DataBuffer;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class MessageHandler extends ChannelHandlerAdapter {

    /**
     * Static listener shared by every handler instance and set through setTCPConnectState; while
     * it is null no callbacks fire.
     */
    private static TCPConnectState connectState;
    /**
     * Set true in channelActive and false in channelInactive or exceptionCaught;
     * MessageThread.isOpen returns this flag.
     */
    public static boolean isConnect = false;
    public static boolean isReceive = false;
    private SocketAddress address;
    private InetSocketAddress inetSocket;
    public interface TCPConnectState {
        void channelInactiveTCP(int inetSocketPort);
        void channelActiveTCP(int inetSocketPort);
    }
    public MessageHandler() {
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Each msg is one whole frame cut by the length-field decoder that MessageThread puts
        // before this handler.
        byte[] receiveByte;
        address = ctx.channel().remoteAddress();
        inetSocket = (InetSocketAddress) address;
        ByteBuf m = null;
        try {
            m = (ByteBuf) msg;
            // The readable bytes are copied into a heap array so that the data outlives the
            // release of the ByteBuf in finally.
            receiveByte = new byte[m.readableBytes()];
            m.readBytes(receiveByte);
            ClientDataProcess.getDataProcess().messageData(receiveByte);
            connetSuccess(receiveByte);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This handler consumes the message, so it must drop the reference count itself or the
            // buffer is never freed.
            ReferenceCountUtil.release(msg);
            m.clear();
            m=null;
        }
    }
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        isConnect = false;
        LogMgr.e("channelInactive");
        address = ctx.channel().remoteAddress();
        inetSocket = (InetSocketAddress) address;
        ctx.channel().close();
        ClientDataProcess.getDataProcess().setMessageCtx(null);
        DataBuffer.showtext = "\u6d93\ue15f\u67c7\u6d5c\ufffd";
        // showtext0 builds a history of link events: channelActive appends "1" and each teardown
        // appends "0", so connect, drop and reconnect add "101".
        DataBuffer.showtext0 += "0";
        LogMgr.e("\u7ed4\ue21a\u5f5b\u9359\ufffd " + inetSocket.getPort() + " \u6d93\ue15f\u67c7\u6769\u70b4\u5e34\u6d5c\ufffd");
        ClientDataProcess.getDataProcess().closeTimer();
        ScanQRAsyncTask.getAsyncTask().setProgrammeRun(-1);
        LogMgr.e("\u6d93\ue15f\u67c7\u6769\u70b4\u5e34\u6d5c\ufffd:"+TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
        // The listener hears about the drop only when one is registered and isReceive is true.
        if(connectState!=null){
            if(isReceive) {
                connectState.channelInactiveTCP(inetSocket.getPort());
            }
        }

    }
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        super.exceptionCaught(ctx, cause);
        isConnect = false;
        LogMgr.e("exceptionCaught:" + cause.getMessage());
        cause.printStackTrace();
        address = ctx.channel().remoteAddress();
        inetSocket = (InetSocketAddress) address;
        // Closing an active channel makes Netty fire channelInactive next, so one failure can run
        // both teardown paths and append two "0"s.
        ctx.channel().close();
        ClientDataProcess.getDataProcess().setMessageCtx(null);
        DataBuffer.showtext = "\u5bee\u509a\u7236\u6d5c\ufffd";
        DataBuffer.showtext0 += "0";
        LogMgr.e("\u7ed4\ue21a\u5f5b\u9359\ufffd " + inetSocket.getPort() + " \u6769\u70b4\u5e34\u5bee\u509a\u7236");
        ScanQRAsyncTask.getAsyncTask().setProgrammeRun(-1);
        LogMgr.e("\u6769\u70b4\u5e34\u5bee\u509a\u7236\u6d5c\ufffd:" + TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LogMgr.d("channelActive");
        isConnect = true;
        // Resetting this on every connect lets the version check in connetSuccess run once per
        // connection.
        isFirstConnect = true;
        address = ctx.channel().remoteAddress();
        inetSocket = (InetSocketAddress) address;
        ClientDataProcess.getDataProcess().setMessageCtx(ctx);
        DataBuffer.showtext = "\u6769\u70b4\u5e34\u6d5c\ufffd";
        DataBuffer.showtext0 += "1";
        LogMgr.d("\u7ed4\ue21a\u5f5b\u9359\ufffd " + inetSocket.getPort() + " \u6769\u70b4\u5e34\u6d93\u5a41\u7c21");
        LogMgr.d("channelActive connectState:"+connectState);
        // closeChannel in MessageThread sets this back to false.
        GlobalConfig.IS_RECONNECT = true;
        if(connectState!=null){
            connectState.channelActiveTCP(inetSocket.getPort());
        }
    }

    public static void setTCPConnectState(TCPConnectState connectState) {
        MessageHandler.connectState = connectState;
    }

    /**
     * Per-instance state; MessageThread builds a new MessageHandler for each channel, so this
     * tracks one connection.
     */
    private boolean isFirstConnect = false;
    private void connetSuccess(byte[] receiveByte) {
        // isHeartBearResp reads indexes 5 and 6, so frames that reach it are expected to be at
        // least 7 bytes long.
        if (isFirstConnect && receiveByte != null) {
            if(isHeartBearResp(receiveByte)) {
                // Cleared before the version work so that later frames on this connection skip the
                // check.
                isFirstConnect = false;
                DalmeliaService.service.saveBrainVersion();
                // The timer runs only for a supported version; otherwise any running timer is
                // stopped.
                if(ClientDataProcess.getDataProcess().isBrainVersionSupported()) {
                    ClientDataProcess.getDataProcess().startTimer();
                } else {
                    LogMgr.e("\u9470\u4f7a\u5897\u93c8\ue100\u7e3e\u74ba\u5145\u7b09\u7481\u2103\u6902");
                    ClientDataProcess.getDataProcess().closeTimer();
                }
            }
        }
    }

    // Responses to several common commands count as heartbeat replies
    private boolean isHeartBearResp(byte[] receiveByte) {
        // The cast is needed because 0xA0 is out of byte range (as a signed byte it is -96). A
        // frame with byte 5 = 0xA0 and byte 6 = 0x12 matches; byte 6 = 0x05 does not.
        return ((receiveByte[5] == (byte) 0xA0 && receiveByte[6] == 0x04)
                || (receiveByte[5] == (byte) 0xA0 && receiveByte[6] == 0x06)
                || (receiveByte[5] == (byte) 0xA0 && receiveByte[6] == 0x12)
                || (receiveByte[5] == (byte) 0xA0 && receiveByte[6] == 0x22)
                || (receiveByte[5] == (byte) 0xA0 && receiveByte[6] == 0x52));
    }
}
