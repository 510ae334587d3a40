/*
 * Netty inbound handler for the file connection. It copies each received frame into a byte array
 * for ClientDataProcess.fileData and keeps connection status in static fields. Connecting
 * publishes the context to ClientDataProcess and starts SendFileAsyncTask, while disconnecting or
 * an exception clears that context. Each connection event also updates the DataBuffer display text
 * and reports the remote port to the optional static TCPConnectState listener.
 */
package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.data.DataBuffer;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class FileHandler extends ChannelHandlerAdapter {

    private SocketAddress address;
    private InetSocketAddress inetSocket;

    /**
     * Static, so one listener serves every FileHandler instance; each event checks it for null.
     */
    public static TCPConnectState connectState;
    public static void setTCPConnectState(TCPConnectState connectState) {
        FileHandler.connectState = connectState;
    }

    /**
     * volatile so FileThread.isOpen, called from other threads, sees the value written on Netty's
     * event loop.
     */
    public static volatile boolean isConnect = false;

    public FileHandler() {

    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg)
            throws Exception {
        address = ctx.channel().remoteAddress();
        inetSocket = (InetSocketAddress) address;
        ByteBuf m = null;
        try {
            m = (ByteBuf) msg;
            // Frames arrive already split by FileThread's LengthFieldBasedFrameDecoder, so each
            // array holds one whole frame.
            byte[] data = new byte[m.readableBytes()];
            m.readBytes(data);
            ClientDataProcess.getDataProcess().fileData(data);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            // Released in finally whether or not fileData throws; exceptions are printed and the
            // message is not passed further down the pipeline.
            ReferenceCountUtil.release(msg);
            m.clear();
        }

    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        LogMgr.e("channelInactive");
        isConnect = false;

        address = ctx.channel().remoteAddress();
        inetSocket = (InetSocketAddress) address;
        ctx.channel().close();
        // Clearing fileCtx makes sendFileMsg drop further sends instead of writing to the closed
        // channel.
        ClientDataProcess.getDataProcess().setFileCtx(null);
        DataBuffer.showtext = "\u6d93\ue15f\u67c7\u6d5c\ufffd";
        // showtext0 gains one character per event: 1 on connect, 0 on disconnect or exception.
        DataBuffer.showtext0 = DataBuffer.showtext0 + "0";

        LogMgr.e("\u7ed4\ue21a\u5f5b\u9359\ufffd " + inetSocket.getPort() + " \u6d93\ue15f\u67c7\u6769\u70b4\u5e34\u6d5c\ufffd");
        //开启断开通知
        if (connectState != null) {
            connectState.channelInactiveTCP(inetSocket.getPort());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
            throws Exception {
        super.exceptionCaught(ctx, cause);
        LogMgr.e("exceptionCaught:" + cause.getMessage());
        isConnect = false;

        cause.printStackTrace();

        address = ctx.channel().remoteAddress();
        inetSocket = (InetSocketAddress) address;
        ctx.channel().close();
        ClientDataProcess.getDataProcess().setFileCtx(null);

        DataBuffer.showtext = "\u5bee\u509a\u7236\u6d5c\ufffd";
        DataBuffer.showtext0 = DataBuffer.showtext0 + "0";

        LogMgr.e("\u7ed4\ue21a\u5f5b\u9359\ufffd " + inetSocket.getPort() + " \u6769\u70b4\u5e34\u5bee\u509a\u7236");
        //开启断开通知
        if (connectState != null) {
            connectState.exceptionCaughtTCP(inetSocket.getPort());
        }

        // Only when APP_TYPE is 8 does a file-channel exception also close the main TCPAsyncTask
        // connection.
        if (GlobalConfig.APP_TYPE == 8) {
            TCPAsyncTask.getAsyncTask().close();
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LogMgr.d("channelActive");
        isConnect = true;

        address = ctx.channel().remoteAddress();
        inetSocket = (InetSocketAddress) address;

        // fileCtx is set before SendFileAsyncTask is started; sendFileMsg sends nothing while it is
        // null.
        ClientDataProcess.getDataProcess().setFileCtx(ctx);// 将已连接通道赋值给ClientDataProcess

        DataBuffer.showtext = "\u6769\u70b4\u5e34\u6d5c\ufffd";
        DataBuffer.showtext0 = DataBuffer.showtext0 + "1";

        LogMgr.d("\u7ed4\ue21a\u5f5b\u9359\ufffd " + inetSocket.getPort() + " \u6769\u70b4\u5e34\u6d93\u5a41\u7c21");

        // The file send starts here, so it begins only once fileCtx holds a live channel.
        SendFileAsyncTask.getAsyncTask().sendFileMessage();
        //开启连接通知
        if (connectState != null) {
            connectState.channelActiveTCP(inetSocket.getPort());
        }
    }

    /**
     * Each method receives the port of the channel's remote address.
     */
    public interface TCPConnectState {
        void channelActiveTCP(int port);
        void channelInactiveTCP(int port);
        void exceptionCaughtTCP(int port);
    }
}
