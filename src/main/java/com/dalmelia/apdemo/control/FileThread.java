/*
 * Opens the file connection. buildConnect connects a Netty client to the given host on port 8890
 * and blocks the calling thread until that channel closes. Each connection gets a length-field
 * frame decoder followed by a new FileHandler. The static socketChannel lets closeChannel close
 * the connection from another thread, which ends buildConnect's wait.
 */
package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.util.LogMgr;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.net.InetSocketAddress;

public class FileThread {

    private static final int PORT = 8890;
    private String host;

    private static SocketChannel socketChannel;

    /**
     * 初始化，设置IP
     */
    public FileThread(String host) {
        this.host = host;
    }

    /**
     * 连接服务器
     */
    public void buildConnect() {
        LogMgr.d(">>>> FileThread buildConnect");

        // A new event loop group per call; the finally block shuts it down once the channel closes
        // or connecting fails.
        EventLoopGroup group = new NioEventLoopGroup();

        Bootstrap bootstrap = new Bootstrap();
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        bootstrap.group(group);
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {

            @Override
            protected void initChannel(SocketChannel socketChannel) throws Exception {
                // Frames up to 1048576 bytes; the length is the 2 bytes at offset 2, with no
                // adjustment and nothing stripped, so handlers get whole frames with header.
                // Example: length bytes 0x00 0x05 give a frame of 2+2+5 = 9 bytes.
                socketChannel.pipeline().addFirst("framedecoder", new LengthFieldBasedFrameDecoder(1048576, 2, 2, 0, 0));
                socketChannel.pipeline().addLast(new FileHandler());
            }

        });
        try {

            // sync() waits for the connect attempt and throws on failure, which lands in the catch
            // block.
            ChannelFuture f = bootstrap.connect(new InetSocketAddress(host, PORT)).sync();
            if (f.isSuccess()) {
                socketChannel = (SocketChannel) f.channel();
                LogMgr.d("connect server  \u93b4\u612c\u59db---------");
            } else {
                LogMgr.e("connect server  \u6fb6\u8fab\u89e6---------");
            }
            // Blocks until the channel closes, so the calling thread stays busy for the
            // connection's whole life.
            f.channel().closeFuture().sync();
        } catch (Exception e) {
            e.printStackTrace();
            LogMgr.e("\u93c3\u72b3\u7876\u6769\u70b4\u5e34:" + e);
            // A failed connect also closes the main TCP connection and reports this port as
            // inactive.
            TCPAsyncTask.getAsyncTask().close();
            if (FileHandler.connectState != null) {
                FileHandler.connectState.channelInactiveTCP(PORT);
            }
        } finally {
            group.shutdownGracefully();
        }
    }

    /**
     * synchronized so concurrent callers do not both close and clear the same reference; once
     * nulled, later calls do nothing.
     */
    public static synchronized void closeChannel() {
        if (socketChannel != null) {
            LogMgr.e("\u93c2\u56e6\u6b22\u6d7c\u72ba\u7ded\u6d93\u8bf2\u59e9\u93c2\ue15e\u7d11");
            socketChannel.close();
            socketChannel = null;
        }
    }

    /**
     * 判断链接是否打开
     */
    public static boolean isOpen() {
        // Reads FileHandler's flag rather than socketChannel, so it turns false on channelInactive
        // or exceptionCaught.
        return FileHandler.isConnect;
    }
}
