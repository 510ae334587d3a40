/*
 * Opens a TCP client connection to the given host on a fixed port with Netty and keeps the calling
 * thread blocked until that connection closes. Each channel's pipeline splits the stream into
 * length-prefixed frames and passes them to a new MessageHandler. The static socketChannel holds
 * the last connected channel, which the static close methods act on. The two close methods differ
 * only in whether they clear GlobalConfig.IS_RECONNECT.
 */
package com.dalmelia.apdemo.control;

import android.os.Bundle;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.net.InetSocketAddress;

public class MessageThread {

    private static final int PORT = 10086;  //指定访问的端口号
    /**
     * Static, so the close methods can only reach the most recently connected channel.
     */
    private static SocketChannel socketChannel;
    private String host; 	  //定义服务器的IP地址
    /**
     * When true, a failed connect shows the failure dialog and reports the error to
     * ScanQRAsyncTask instead of only logging it.
     */
    public static boolean isScanConnectByUser = false;

    public MessageThread(String host) {
        this.host = host;
    }

    public void buildConnect() {
        LogMgr.e("\u5bee\ufffd\u6fee\u5b2d\u7e5b\u93ba\ufffd");
        LogMgr.d(">>>> IS_CANCEL_CONNECT : "+GlobalConfig.IS_CANCEL_CONNECT);
        // Returns before any event loop is created, so a cancelled call allocates nothing.
        if(GlobalConfig.IS_CANCEL_CONNECT){
            LogMgr.d(">>>> \u7f01\u581f\ue11b\u6769\u70b4\u5e34");
            return;
        }
        // Each call owns its own event loop group, and the finally block shuts it down.
        EventLoopGroup group = new NioEventLoopGroup();
        Bootstrap boot = new Bootstrap();
        boot.channel(NioSocketChannel.class);
        boot.option(ChannelOption.SO_KEEPALIVE, true);
        boot.group(group);
        boot.remoteAddress(host, PORT);
        LogMgr.d("#### buildConnect host = "+host+":"+ PORT);
        boot.handler(new ChannelInitializer<SocketChannel>() {

            @Override
            protected void initChannel(SocketChannel chanel) throws Exception {
                ChannelPipeline pipeline = chanel.pipeline();
                // The decoder reads a 16-bit length at bytes 2–3 and emits whole frames, header
                // kept; with adjustment 0 a length of 16 gives a 4 + 16 = 20-byte frame. The
                // largest possible frame is 65539 bytes, below the 1 MiB cap.
                pipeline.addFirst("framedecoder",new LengthFieldBasedFrameDecoder(1048576, 2, 2, 0, 0));
            /* Handler 业务*/
                chanel.pipeline().addLast(new MessageHandler());
            }
        });
        // 连接服务端
        try {
            // sync() blocks until the connect attempt ends and throws if it fails, which leads
            // into the catch block.
            ChannelFuture future = boot.connect(new InetSocketAddress(host, PORT)).sync();
            if(future.isSuccess()) {
                socketChannel = (SocketChannel) future.channel();
                LogMgr.d("connect server  \u93b4\u612c\u59db---------");
            } else {
                LogMgr.e("connect server  \u6fb6\u8fab\u89e6---------");
            }
            // 监听关闭channel
            future.channel().closeFuture().sync();
        } catch (Exception e) {
            LogMgr.e(">>>> buildConnect \u93c3\u72b3\u7876\u6769\u70b4\u5e34:"+e);
            LogMgr.e(">>>> buildConnect isScanConnectByUser:"+isScanConnectByUser);
            // Failures of connects that the user did not start from a scan are only logged.
            if(isScanConnectByUser){
                showConnFailedDialog();
                LogMgr.d(">>>> QRCallBack buildConnect:onFailure ");
                ScanQRAsyncTask.getAsyncTask().onFailure(1, "\u93c3\u72b3\u7876\u6769\u70b4\u5e34");
                UDPAsyncTask.getAsyncTask().closeAllSocket();
            }

        } finally {
            //最终关闭服务
            group.shutdownGracefully();
        }
    }
    private void showConnFailedDialog(){
        // Turns off ScanQRAsyncTask's automatic reconnect before the failure broadcast carries the
        // host IP to listeners.
        ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false);
        Bundle analysisBundle = new Bundle();
        analysisBundle.putString(ActivityConfigs.BUNDLE_KEY_ROBOT_IP, host);
        ActivityUtils.sendBroadCast(ScanQRAsyncTask.getAsyncTask().mContext, ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED, analysisBundle);
    }
    public static synchronized void closeChannel() {
        try {
            if (socketChannel != null && socketChannel.isOpen()) {
                LogMgr.e("\u6d93\u8bf2\u59e9\u93c2\ue15e\u7d11");
                // Clearing IS_RECONNECT is the only difference from closeChannelAndReconnect;
                // channelActive sets it true again.
                GlobalConfig.IS_RECONNECT = false;
                socketChannel.close();
                socketChannel = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //使用一个新的方法关闭链接，是为了避免影响自动重连机制
    public static synchronized void closeChannelAndReconnect() {
        // IS_RECONNECT stays as channelActive left it.
        try {
            if (socketChannel != null && socketChannel.isOpen()) {
                LogMgr.e("\u6d93\u8bf2\u59e9\u93c2\ue15e\u7d11");
                socketChannel.close();
                socketChannel = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static synchronized boolean isOpen() {
        // Reports the handler's flag, not the channel: true from channelActive until
        // channelInactive or exceptionCaught.
        return MessageHandler.isConnect;
    }
}
