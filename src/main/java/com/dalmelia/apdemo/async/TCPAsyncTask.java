package com.dalmelia.apdemo.async;

import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.FileThread;
import com.dalmelia.apdemo.control.MessageThread;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.control.SendMessageAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.sri.util.ServiceUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Timer;

/**
 * The TCP link to the robot at GlobalConfig.ROBOT_IP: the message channel (MessageThread, port
 * 10086) with its heartbeat, and the file channel (FileThread, port 8890) through
 * SendFileAsyncTask.
 * <p>
 * Heartbeat request: cmd 00 04, or for BrainD robots 00 06 (C), 00 12 (M), 00 22 (S), 00 52
 * (COMM), robot type GlobalConfig.BRAIN_TYPE, empty payload. The robot answers A0 with the same
 * cmd2 and this payload:
 * <pre>
 * byte 0      programme run state, 0 or 1
 * byte 1-4    brain version, int4 big-endian
 * byte 5-8    STM32 version a.b.c.d, one byte each
 * byte 9      motor protection state
 * byte 10..   BrainD only: media/JSON version, UTF-8 text such as "3" or "3_4"
 * </pre>
 */
public class TCPAsyncTask {
    private static TCPAsyncTask asyncTask;

    /** BrainD heartbeat timer, managed by ClientDataProcess. */
    public Timer brainDHeartBeatTimer;
    /** Told about connect steps when set; nothing in this app sets it. */
    public ConnectStateListener connectState;

    public interface ConnectStateListener {
        void updateData(String data);
    }

    private TCPAsyncTask() {
        SendFileAsyncTask.getAsyncTask().init();
    }

    public static synchronized TCPAsyncTask getAsyncTask() {
        if (asyncTask == null) {
            asyncTask = new TCPAsyncTask();
        }
        return asyncTask;
    }

    /**
     * Closes both channels. The message channel closes without the automatic reconnect.
     */
    public void close() {
        MessageThread.closeChannel();
        FileThread.closeChannel();
    }

    /**
     * Closes the message channel and keeps the automatic reconnect.
     */
    public void closeAndReconnect() {
        MessageThread.closeChannelAndReconnect();
    }

    public boolean getKeepLiveConnetState() {
        return MessageThread.isOpen();
    }

    /**
     * The keep-alive timer idles (no heartbeat, no timeout) until recoverKeepLiveListening.
     */
    public void cancelKeepLiveListening() {
        GlobalConfig.IS_CANCEL_KEEP_LIVE = true;
    }

    /**
     * Restarts the keep-alive check counting from now, so a long file transfer is not taken for
     * silence.
     */
    public void recoverKeepLiveListening() {
        GlobalConfig.IS_CANCEL_KEEP_LIVE = false;
        ClientDataProcess.getDataProcess().setLastReceiveHeartTime(System.currentTimeMillis());
    }

    /**
     * Opens the message channel to GlobalConfig.ROBOT_IP when it is closed, on a thread of its
     * own since MessageThread blocks while connected; otherwise sends a heartbeat.
     */
    public void sendKeepLiveConfirmMessage() {
        if (getKeepLiveConnetState()) {
            sendKeepLiveMessage();
            return;
        }
        final String host = GlobalConfig.ROBOT_IP;
        LogMgr.d(">>>> sendKeepLiveConfirmMessage connect " + host);
        new Thread(new Runnable() {
            @Override
            public void run() {
                new MessageThread(host).buildConnect();
            }
        }, "MessageThread").start();
    }

    public void sendKeepLiveMessage() {
        int type = GlobalConfig.BRAIN_TYPE;
        int cmd2 = 0x04;
        if (RobotClass.isCBranDRobot(type)) {
            cmd2 = 0x06;
        } else if (RobotClass.isMBranDRobot(type)) {
            cmd2 = 0x12;
        } else if (RobotClass.isSBranDRobot(type)) {
            cmd2 = 0x22;
        } else if (RobotClass.isCOMMBranDRobot(type)) {
            cmd2 = 0x52;
        }
        byte[] frame = DataProcess.buildProtocol((byte) type, (byte) 0, (byte) cmd2, new byte[0]);
        ClientDataProcess.getDataProcess().sendMsg(frame, null);
    }

    public int getProgrammeRun(byte[] data) {
        GlobalConfig.PROGRAMME_RUN = data[0];
        return GlobalConfig.PROGRAMME_RUN;
    }

    public int getBrainVersion() {
        return GlobalConfig.BRAIN_VERSION;
    }

    public int getBrainVersion(byte[] data) {
        GlobalConfig.BRAIN_VERSION = DataProcess.bytesToInt4(data, 1);
        return GlobalConfig.BRAIN_VERSION;
    }

    public String getSTM32Version() {
        return GlobalConfig.STM32_VERSION;
    }

    public String getSTM32Version(byte[] data) {
        GlobalConfig.STM32_VERSION = (data[5] & 0xFF) + "." + (data[6] & 0xFF) + "."
                + (data[7] & 0xFF) + "." + (data[8] & 0xFF);
        return GlobalConfig.STM32_VERSION;
    }

    public int getMotorProtectionState(byte[] data) {
        return data[9];
    }

    /**
     * Counts the BrainD heartbeats of this connection (the service resets the count on disconnect).
     */
    public void processHeartBeat(byte[] data) {
        GlobalConfig.BRAIND_HEARDBEAT_INDEX++;
    }

    /**
     * Keeps the BrainD media/JSON version; the first heartbeat of a connection starts the voice
     * file sync.
     */
    public String getBrainJsonVersion(byte[] data) {
        String version = new String(data, 10, data.length - 10, StandardCharsets.UTF_8);
        ScanQRAsyncTask.getAsyncTask().setBrainDMediaVersion(version);
        if (GlobalConfig.BRAIND_HEARDBEAT_INDEX == 1) {
            ServiceUtils.getServiceJsonInfo(ScanQRAsyncTask.getAsyncTask().mContext);
        }
        return version;
    }

    public void sendFileMessage(int type, int form, String path,
            SendFileAsyncTask.SendFileCallBack callBack) {
        SendFileAsyncTask.getAsyncTask().sendFile(type, form, path, new File(path).getName(),
                false, callBack);
    }

    public void checkBrianDFileExsit(int type, int form, String path, String name,
            SendFileAsyncTask.SendFileCallBack callBack) {
        SendFileAsyncTask.getAsyncTask().checkBrainDFileExist(type, form, path, name, callBack);
    }

    /**
     * Sends data as message type/code over the message channel; the robot answers A0 with the
     * code.
     */
    public void sendMessage(byte[] data, int messageCode, int messageType,
            SendMessageAsyncTask.SendMessageCallBack callBack) {
        byte[] frame = DataProcess.buildProtocol((byte) GlobalConfig.BRAIN_TYPE, (byte) messageType,
                (byte) messageCode, data);
        SendMessageAsyncTask.send(frame, messageCode, callBack);
    }
}
