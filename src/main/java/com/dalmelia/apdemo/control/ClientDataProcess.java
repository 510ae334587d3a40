/*
 * Singleton that sends bytes over two Netty channel contexts, dispatches incoming frames to
 * callbacks and runs a keep-alive watchdog. Outgoing data goes through messageCtx or fileCtx.
 * Incoming bytes enter through messageData or fileData and are checked by DataProcess.dataVerify.
 * Checked frames go to the stored per-kind callbacks, and message frames also go to the common
 * listeners. Heartbeat replies, recognised by bytes 5 and 6, update the robot type, the versions
 * and lastReceiveHeartTime. startTimer checks every two seconds whether a heartbeat arrived within
 * keepLiveTimeout seconds, and either sends a keep-alive or tears the connection down.
 */
package com.dalmelia.apdemo.control;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.interfaced.TCPResultCallback;
import com.dalmelia.apdemo.qt.QTJni;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ClientDataProcess {
    /**
     * Copied into keepLiveTimeout by startTimer; the watchdog multiplies it by 1000 to compare
     * with millisecond timestamps, so 8 means 8000 ms.
     */
    public static final int KEEP_LIVE_TIMEOUT = 8;//保活超时时间 单位:秒

    /**
     * Milliseconds from System.currentTimeMillis(), stamped by startTimer and by accepted
     * heartbeat replies, and read by the timer task on its own thread.
     */
    private long lastReceiveHeartTime;//最后一次接受心跳时间
    /**
     * 获取最后一次接受心跳时间
     */
    public long getLastReceiveHeartTime() {
        return lastReceiveHeartTime;
    }

    /**
     * 设置最后一次接受心跳时间
     */
    public void setLastReceiveHeartTime(long lastReceiveHeartTime) {
        this.lastReceiveHeartTime = lastReceiveHeartTime;
    }

    /**
     * Zero until startTimer stores KEEP_LIVE_TIMEOUT in it.
     */
    private int keepLiveTimeout;//保活超时时间 单位:秒
    /**
     * 获取保活超时时间
     */
    public int getKeepLiveTimeout() {
        return keepLiveTimeout;
    }

    /**
     * 设置保活超时时间
     */
    public void setKeepLiveTimeout(int keepLiveTimeout) {
        this.keepLiveTimeout = keepLiveTimeout;
    }

    /**
     * Static, set from outside through setMessageCtx and used by sendMsg and sendFileByHeartBeat;
     * while it is null those sends return without writing or storing a callback.
     */
    public static ChannelHandlerContext messageCtx;
    /**
     * Set by FileHandler.channelActive and reset to null by its channelInactive and
     * exceptionCaught.
     */
    public static ChannelHandlerContext fileCtx;

    /**
     * Created together in startTimer and both cancelled and nulled by closeTimer.
     */
    private Timer timer;
    private TimerTask timerTask;


    public void setMessageCtx(ChannelHandlerContext ctx) {// 将已连接通道赋值给本类ctx
        messageCtx = ctx;
    }

    public void setFileCtx(ChannelHandlerContext ctx) {// 将已连接通道赋值给本类ctx
        fileCtx = ctx;
    }

    /**
     * Receives the outcome of each write made through sendFileCtx, that is by sendFileMsg and
     * sendFileByHeartBeat; sendMsg writes are not reported here.
     */
    public interface SendMessageSuccess {
        void onSendMessageSuccess();

        void onSendMessageFailure();
    }

    /**
     * Created eagerly; the private constructor makes getDataProcess the only way to reach it.
     */
    private static ClientDataProcess dataProcess = new ClientDataProcess();

    private ClientDataProcess() {
        commonCallBackList = new ArrayList<TCPResultCallback>();
    }


    public static ClientDataProcess getDataProcess() {
        return dataProcess;
    }

    /**
     * One listener for write outcomes, replaced by setOnSendMessageSuccess; while null, outcomes
     * are only logged.
     */
    private SendMessageSuccess messageSuccess;

    /**
     * Copies the array into a buffer sized exactly to it, then writes and flushes; write alone
     * only queues the buffer in Netty, so without the flush nothing would reach the socket.
     */
    private void sendMsgCtx(final byte[] send, ChannelHandlerContext context) {// 给已连接的服务端发送一个通知
        Channel channel = context.channel(); // 获取通道
        ByteBuf sendBuffer = channel.alloc().buffer(send.length);
        sendBuffer.writeBytes(send);
        channel.write(sendBuffer);
        channel.flush(); // 将消息刷出去
    }


    private void sendFileCtx(final byte[] send, ChannelHandlerContext context) {// 给已连接的服务端发送一个通知
        Channel channel = context.channel(); // 获取通道
        ByteBuf sendBuffer = channel.alloc().buffer(send.length);
        sendBuffer.writeBytes(send);
        ChannelFuture future = channel.write(sendBuffer);
        // Runs once Netty completes the write and turns its result into onSendMessageSuccess or
        // onSendMessageFailure.
        future.addListener(new GenericFutureListener<Future<? super Void>>() {
            @Override
            public void operationComplete(Future<? super Void> arg0)
                    throws Exception {
                if (arg0.isSuccess()) {
                    LogMgr.d(">>>> sendFileMsg operationComplete success");
                    if (messageSuccess != null) {
                        messageSuccess.onSendMessageSuccess();
                    }
                }else {
                    LogMgr.d(">>>> sendFileMsg operationComplete failure");
                    if (messageSuccess != null) {
                        messageSuccess.onSendMessageFailure();
                    }
                }
            }
        });
        channel.flush(); // 将消息刷出去
    }

    /**
     * 添加公共监听
     */
    public void addCommonTcpListener(TCPResultCallback callback) {
        // Null callbacks are ignored and an equal callback is not added twice, so each listener
        // gets each message frame once.
        if (callback != null) {
            if (commonCallBackList == null) {
                commonCallBackList = new ArrayList<TCPResultCallback>();
            }
            if (!commonCallBackList.contains(callback)) {
                commonCallBackList.add(callback);
            }
        }
    }

    /**
     * 移除公共监听
     */
    public void removeCommonListener(TCPResultCallback callback) {
        if (commonCallBackList != null) {
            commonCallBackList.remove(callback);
        }
    }

    /**
     * Notified of every checked message frame and every message verification failure, after
     * callbackMessage.
     */
    private List<TCPResultCallback> commonCallBackList;

    /**
     * One slot per kind; each send replaces the earlier callback of its kind, so only the latest
     * caller of that kind hears replies, and slots are not cleared after a reply.
     */
    private TCPResultCallback callbackMessage;
    private TCPResultCallback callbackCancelFile;
    private TCPResultCallback callbackPauseFile;
    private TCPResultCallback callbackFile;

    /**
     * Stores callback as callbackMessage even when it is null, then writes to messageCtx;
     * exceptions from the write are only logged, so the caller gets no failure callback.
     */
    public void sendMsg(final byte[] send, final TCPResultCallback callback) {
        if (messageCtx == null || messageCtx.channel() == null) {
            return;
        }

        try {
            callbackMessage = callback;
            sendMsgCtx(send, messageCtx);
        } catch (Exception ex) {
            LogMgr.e("sendMsg 40001\u9351\u6d2a\u654a\u6d5c\ufffd"+ ex);
        }
    }

    public void sendFileMsg(final byte[] send, final TCPResultCallback callback) {
        // Sends go to fileCtx, the channel FileHandler registers; while it is null nothing is sent.
        if (fileCtx == null || fileCtx.channel() == null) {
            return;
        }

        try {
            // The callback is stored before writing, so a reply that arrives at once still finds
            // it.
            setCallback(send,callback);

            sendFileCtx(send, fileCtx);
        } catch (Exception ex) {
            LogMgr.e("sendMsg 40001\u9351\u6d2a\u654a\u6d5c\ufffd"+ ex);
        }
    }

    /**
     * 发送文件
     */
    public void sendFileByHeartBeat(final byte[] send, final TCPResultCallback callback) {
        // Same as sendFileMsg, including slot choice and write-outcome reporting, but the bytes go
        // out on messageCtx.
        if (messageCtx == null || messageCtx.channel() == null) {
            return;
        }

        try {
            setCallback(send,callback);

            sendFileCtx(send, messageCtx);
        } catch (Exception ex) {
            LogMgr.e("sendMsg 40001\u9351\u6d2a\u654a\u6d5c\ufffd"+ ex);
        }
    }

    /**
     * Chooses the slot from bytes 5 and 6 of the outgoing frame: 1,2 selects callbackCancelFile,
     * 1,7 selects callbackPauseFile, anything else (a null send too) selects callbackFile. For
     * example, send[5]=1 and send[6]=7 replaces only callbackPauseFile. A null callback leaves
     * every slot unchanged, and a non-null send needs at least 7 bytes.
     */
    private void setCallback(byte[] send,TCPResultCallback callback){
        //保存一下
        if (send != null && (send[5] == 1 && send[6] == 2)) {
            if (callback != null) {
                callbackCancelFile = callback;
            }
        } else if (send != null && (send[5] == 1 && send[6] == 7)) {
            if (callback != null) {
                callbackPauseFile = callback;
            }
        } else {
            if (callback != null) {
                callbackFile = callback;
            }
        }
    }

    /**
     * 判断是否是掌控板心跳响应指令
     */
    private boolean isBrainDHeartBeatRes(byte cmd1,byte cmd2){
        // True only when byte 5 is -96 and byte 6 is 6, 18, 34 or 82, the same pairs
        // getProgrammeStyle hands to processBrainDHeartBeatResp; the pair -96,4 is not included.
        return (cmd1 == -96 && cmd2 == 6)
                || (cmd1 == -96 && cmd2 == 18)
                || (cmd1 == -96 && cmd2 == 34)
                || (cmd1 == -96 && cmd2 == 82);
    }

    /**
     * Reads raw bytes 4 to 6 before verification, so data needs at least 7 bytes. When
     * isBranDRobot accepts byte 4, only isBrainDHeartBeatRes frames take the message path and all
     * others go to analyzeFileData; for any other byte 4, every frame takes the message path.
     */
    public void messageData(final byte[] data) {
        if (RobotClass.isBranDRobot(data[4])) {
            if (isBrainDHeartBeatRes(data[5], data[6])) {//如果是掌控板心跳响应指令
                analyzeMessageData(data);
            } else {
                analyzeFileData(data);
            }
        } else {
            analyzeMessageData(data);
        }
    }

    public void analyzeMessageData(final byte[] buff) {
        LogMgr.d("message data:" + Utils.bytesToString(buff,buff.length));
        // Returns the checked frame or null; on null callbackMessage and every common listener get
        // onFailure and nothing else runs.
        byte[] data = DataProcess.dataVerify(buff, buff.length);

        if (data == null) {
            if (callbackMessage != null) {
                callbackMessage.onFailure("data is null");
            }
            for(TCPResultCallback callback:commonCallBackList){
                callback.onFailure("data is null");
            }
            return;
        }

        // A type mismatch is only logged and the frame is still processed; BRAIN_TYPE 0 skips the
        // comparison.
        if ((GlobalConfig.BRAIN_TYPE != 0) && (data[4] != GlobalConfig.BRAIN_TYPE)) {
            LogMgr.d("analyzeFrame cmd \u9422\u3126\u57db\u7481\u5267\u7586\u93c8\u54c4\u6ad2\u6d5c\u54c4\u7037\u9359\ufffd:" + GlobalConfig.BRAIN_TYPE);
            LogMgr.d("analyzeFrame cmd \u8930\u64b3\u58a0\u6769\u70b4\u5e34\u93c8\u54c4\u6ad2\u6d5c\u54c4\u7037\u9359\ufffd:" + data[4]);
        }

        // Heartbeat handling runs before any callback is notified.
        getProgrammeStyle(data);

        // callbackMessage first, then each common listener in the order added.
        if (callbackMessage != null) {
            callbackMessage.onSuccess(data);
        }

        for(TCPResultCallback item:commonCallBackList){
            item.onSuccess(data);
        }
    }

    public void fileData(final byte[] data){
        analyzeFileData(data);
    }

    /**
     * Failures and successes go to all three file slots, not to the common listeners, and no
     * heartbeat handling is done, so each slot receives every frame whichever command it answers.
     */
    public void analyzeFileData(final byte[] buff) {
        LogMgr.d("file data:" + Utils.bytesToString(buff,buff.length));
        byte[] data = DataProcess.dataVerify(buff, buff.length);

        if (data == null) {
            if (callbackFile != null) {
                callbackFile.onFailure("data is null");
            }
            if (callbackCancelFile != null) {
                callbackCancelFile.onFailure("data is null");
            }
            if (callbackPauseFile != null) {
                callbackPauseFile.onFailure("data is null");
            }
            return;
        }

        // Only logged, as in analyzeMessageData.
        if ((GlobalConfig.BRAIN_TYPE != 0) && (data[4] != GlobalConfig.BRAIN_TYPE)) {
            LogMgr.e("analyzeFrame cmd \u9357\u5fda\ue185\u7eef\u8bf2\u57aa\u935a\u5d87\u041e\u6d93\u5d85\ue1ee\u6434\ufffd");
        }

        if (callbackFile != null) {
            callbackFile.onSuccess(data);
        }
        if (callbackCancelFile != null) {
            callbackCancelFile.onSuccess(data);
        }
        if (callbackPauseFile != null) {
            callbackPauseFile.onSuccess(data);
        }
    }

    /**
     * Bytes 5 and 6 of -96,4 go to processHeartBeatResp; -96 with 6, 18, 34 or 82 goes to
     * processBrainDHeartBeatResp; any other frame is left alone here.
     */
    private void getProgrammeStyle(byte[] data) {
        LogMgr.d("\u93ba\u30e6\u6579\u8e47\u51ad\u70e6\u951b\ufffd"+ Utils.bytesToString(data,data.length));

        //心跳响应指令
        if (data[5] == -96 && data[6] == 4) {
            processHeartBeatResp(data);
        } else if (data[5] == -96 && data[6] == 6) {
            processBrainDHeartBeatResp(data);
        }
        else if (data[5] == -96 && data[6] == 18) {
            processBrainDHeartBeatResp(data);
        }
        else if (data[5] == -96 && data[6] == 34) {
            processBrainDHeartBeatResp(data);
        }
        else if (data[5] == -96 && data[6] == 82) {
            processBrainDHeartBeatResp(data);
        }
    }

    /**
     * Payload from DataProcess.getData is fed to the TCPAsyncTask parsers, then to
     * ScanQRAsyncTask.onKeepLive, then two signals go to the Qt side.
     */
    private void processHeartBeatResp(byte[] data) {
        LogMgr.d(">>>> processHeartBeatResp");

        //获取连接的主板类型
        if (GlobalConfig.BRAIN_TYPE != data[4]) {
            LogMgr.d("\u701b\u612e\u88ab\u9368\u5b36\u7d30" + data[4]);
            LogMgr.d(">>>> resetRobotType setType = " + data[4]);
            ScanQRAsyncTask.getAsyncTask().setConnectedRobotType(data[4]);
        }

        byte[] bytes = DataProcess.getData(data);
        TCPAsyncTask.getAsyncTask().getProgrammeRun(bytes);
        // The version must be parsed from this reply before isBrainVersionSupported() reads it below. That
        // check decides whether this reply refreshes the heartbeat time. Below the per-type limits
        // it does not, and the keep-alive check keeps counting from the last time set.
        TCPAsyncTask.getAsyncTask().getBrainVersion(bytes);
        TCPAsyncTask.getAsyncTask().getSTM32Version(bytes);
        TCPAsyncTask.getAsyncTask().getMotorProtectionState(bytes);

        //根据连接的主板版本号判断是否记录心跳时间
        if(isBrainVersionSupported()){
            //记录最后一次心跳，用于对主板接收超时的判断
            getDataProcess().setLastReceiveHeartTime(System.currentTimeMillis());
        }

        // The second signal below embeds GlobalConfig.STM32_VERSION as it stands after the parsing
        // above.
        ScanQRAsyncTask.getAsyncTask().onKeepLive(bytes);
        //加入信号传递机制
        QTJni.SendSignal("result", "getPrograme");
        //加入信号传递机制，STM32 版本号
        QTJni.SendSignal("result", "getSTM32Version:"+GlobalConfig.STM32_VERSION);
    }

    /**
     * Unlike processHeartBeatResp, this sets the robot type and refreshes lastReceiveHeartTime on
     * every reply with no version check, and also calls processHeartBeat and getBrainJsonVersion.
     */
    private void processBrainDHeartBeatResp(byte[] data) {
        LogMgr.d(">>>> processBrainDHeartBeatResp data = " +Utils.bytesToString(data));
        byte[] bytes = DataProcess.getData(data);

        //获取连接的主板类型
        ScanQRAsyncTask.getAsyncTask().setConnectedRobotType(data[4]);

        TCPAsyncTask.getAsyncTask().getProgrammeRun(bytes);
        TCPAsyncTask.getAsyncTask().getBrainVersion(bytes);
        TCPAsyncTask.getAsyncTask().getSTM32Version(bytes);
        TCPAsyncTask.getAsyncTask().getMotorProtectionState(bytes);
        TCPAsyncTask.getAsyncTask().processHeartBeat(bytes);

        //记录最后一次心跳，用于对主板接收超时的判断
        setLastReceiveHeartTime(System.currentTimeMillis());

        TCPAsyncTask.getAsyncTask().getBrainJsonVersion(bytes);

        ScanQRAsyncTask.getAsyncTask().onKeepLive(bytes);

        //加入信号传递机制
        QTJni.SendSignal("result", "getPrograme");
        //加入信号传递机制，STM32 版本号
        QTJni.SendSignal("result", "getSTM32Version:"+GlobalConfig.STM32_VERSION);
    }

    /**
     * False only for BRAIN_TYPE 1 below 40, type 2 below 30 or type 3 below 12; any other type, 0
     * included, counts as supported. Example: type 2 with version 29 gives false, with 30 gives
     * true.
     */
    public boolean isBrainVersionSupported(){
        int iBrainVersion = TCPAsyncTask.getAsyncTask().getBrainVersion();
        if ((GlobalConfig.BRAIN_TYPE == 1 && iBrainVersion < 40 )
                || (GlobalConfig.BRAIN_TYPE == 2 && iBrainVersion < 30 )
                || (GlobalConfig.BRAIN_TYPE == 3 && iBrainVersion < 12 )) {
            return false;
        }
        return true;
    }

    /**
     * Replaces any running watchdog and stamps the heartbeat time as now, so the first check does
     * not measure from an old stamp and disconnect at once.
     */
    public void startTimer() {
        if (GlobalConfig.IS_CANCEL_KEEP_LIVE) {
            return;
        }

        LogMgr.e("\u935a\ue21a\u59e9\u7039\u6c2d\u6902\u9363\ufffd");

        //关闭保活定时器
        closeTimer();

        //设置管理器超时时间
        ClientDataProcess.getDataProcess().setKeepLiveTimeout(KEEP_LIVE_TIMEOUT);
        //记录最后一次心跳，用于对主板接收超时的判断
        getDataProcess().setLastReceiveHeartTime(System.currentTimeMillis());

        timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                if (GlobalConfig.IS_CANCEL_KEEP_LIVE) {
                    LogMgr.e("\u8e47\u51ad\u70e6\u74d2\u546e\u6902\u93c3\u5815\u68ff\u5bb8\u63d2\u5f47\u5a11\ufffd");
                    return;
                }

                LogMgr.e("\u8e47\u51ad\u70e6\u74d2\u546e\u6902\u93c3\u5815\u68ff:"+ ClientDataProcess.getDataProcess().getKeepLiveTimeout());

                // With a timeout of 8, a gap of 8001 ms or more disconnects and exactly 8000 ms
                // does not; since checks run every 2 s, a lost heartbeat is noticed roughly 8 to
                // 10 s after the last stamp.
                if (System.currentTimeMillis() - ClientDataProcess.getDataProcess().getLastReceiveHeartTime() > ClientDataProcess.getDataProcess().getKeepLiveTimeout()*1000) {
                    LogMgr.e(ClientDataProcess.getDataProcess().getKeepLiveTimeout()+"\u7ec9\u6393\u75c5\u93c8\u590b\u5e34\u93c0\u8dfa\u57cc\u8e47\u51ad\u70e6\u951b\u5c83\u79f4\u93c3\u8235\u67c7\u5bee\ufffd");
                    // Calling closeTimer from inside the task cancels its own Timer, so this run
                    // is the last one.
                    TCPAsyncTask.getAsyncTask().close();
                    QTJni.SendSignal("result", "disconnect");
                    GlobalConfig.IS_RECONNECT = true;

                    closeTimer();//关闭计时器
                    closeBrainDTimer(false);//关闭掌控板自动心跳
                } else {
                    // Each tick within the timeout sends a keep-alive request, whose reply
                    // refreshes the stamp through the heartbeat handlers.
                    TCPAsyncTask.getAsyncTask().sendKeepLiveMessage();
                }
            }
        };
        // First run after 80 ms, then every 2000 ms; java.util.Timer runs every tick on one
        // background thread.
        timer.schedule(timerTask, 80, 2 * 1000);
    }

    /**
     * 关闭定时器
     */
    public void closeTimer() {
        // Both fields end up null, so a second call does nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask!= null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Cancels brainDHeartBeatTimer if present; with isReInit a new empty Timer replaces it,
     * because a cancelled Timer takes no new tasks, otherwise the field becomes null. A null field
     * is left untouched.
     */
    public void closeBrainDTimer(boolean isReInit) {
        if (TCPAsyncTask.getAsyncTask().brainDHeartBeatTimer != null) {
            TCPAsyncTask.getAsyncTask().brainDHeartBeatTimer.cancel();
            if (isReInit) {
                TCPAsyncTask.getAsyncTask().brainDHeartBeatTimer = new Timer();
            }
            else {
                TCPAsyncTask.getAsyncTask().brainDHeartBeatTimer = null;
            }
        }
    }

    /**
     * Pass null to stop outcome notifications.
     */
    public void setOnSendMessageSuccess(SendMessageSuccess messageSuccess) {
        this.messageSuccess = messageSuccess;
    }
}
