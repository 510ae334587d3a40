/*
 * Drives media playback on a robot over UDP. play builds a command packet naming the file's remote
 * path and sends it, and the robot's replies reach udpListener, which updates playerState and
 * forwards events to the registered RobotPlayerListener. When the robot reports the file missing,
 * the local file is uploaded through SendFileAsyncTask, and a successful transfer calls play again
 * with the stored arguments. pause, stop and continuePlay send empty payloads that differ only in
 * their last argument. The missing-file path reads the fields play stores, so play must have run
 * before such a reply arrives.
 */
package com.dalmelia.apdemo.api;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.enums.MediaTypeEnum;
import com.dalmelia.apdemo.enums.RobotPlayerStateEnum;
import com.dalmelia.apdemo.interfaced.RobotPlayerListener;
import com.dalmelia.apdemo.util.FileUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.Utils;

import java.io.File;
import java.net.InetAddress;

/**
 * 
 *  @Title:  RobotMediaPlayer
 *  @Description: 机器人播放器 （ 多媒体播放， 媒体指 ：图片， 动作 ， 音频， 视频 ）
 *
 */
public class RobotMediaPlayer {
    /**
     * Shared instance, created on the first getPlayer call and returned on every later call.
     */
    private static RobotMediaPlayer player;
    /**
     * Written into byte 0 of the play packet and passed to sendFile as the app type.
     */
    private int mAppType = 11;
    /**
     * play stores its arguments in this and the following fields so the upload-and-replay path can
     * reuse them after an asynchronous reply.
     */
    private MediaTypeEnum mMediaType;
    private String mTargetDir;
    private String mTargetPath;

    private String mFilePath;
    public static final String MEDIA_DIR_DEFAULT = "default";
    public static final String MEDIA_DIR_UPLOAD = "upload";
    /**
     * Set only from robot replies in udpListener and null until the first one; continuePlay checks
     * it.
     */
    private RobotPlayerStateEnum playerState;

    private RobotPlayerListener mRobotPlayerListener;

    private RobotMediaPlayer() {
        // Instance field initializers run before the constructor body, so mUdpTask, though
        // declared at the end of the class, already holds the shared task here.
        if (mUdpTask != null) {
            mUdpTask.addUDPResultCallback(udpListener);
        }

    }

    public static RobotMediaPlayer getPlayer() {
        if (player == null) {
            player = new RobotMediaPlayer();
        }
        return player;
    }

    /**
     * 设置播放监听， 会反馈播放状况
     * 
     * @param listener
     */
    public void setRobotPlayerListener(RobotPlayerListener listener) {
        this.mRobotPlayerListener = listener;
    }

    /**
     * 播放媒体
     * 
     * @param mediaType
     *            媒体类型
     * @param targetDir
     *            目标文件夹 ，填写MEDIA_DIR_DEFAULT或者 RobotMediaPlayer.MEDIA_DIR_UPLOAD
     * @param filePath
     *            媒体文件路径，本地文件路径
     */
    public void play(MediaTypeEnum mediaType, String targetDir, String filePath) {
        LogMgr.d("#### play filePath = " + filePath);
        // A missing local file is reported as error 1001 and nothing is sent.
        File file = new File(filePath);
        if (!file.exists()) {
            if (mRobotPlayerListener != null) {
                mRobotPlayerListener.onError(1001, "");
            }
            return;
        }
        String targetPath = FileUtils.getUploadDirPath(targetDir, filePath, mediaType);
        LogMgr.d("#### play targetPath = " + targetPath);
        // A null remote path is reported as error 1002.
        if (null == targetPath) {
            if (mRobotPlayerListener != null) {
                mRobotPlayerListener.onError(1002, "");
            }
            return;
        }
        LogMgr.d("#### play targetPath = " + 3);
        // Registers the reply handler on each play call, in addition to the registration made in
        // the constructor.
        mUdpTask.addUDPResultCallback(udpListener);

        mMediaType = mediaType;
        mTargetDir = targetDir;
        mFilePath = filePath;
        mTargetPath = targetPath;
        int port = 9999;
        // Packet layout: byte 0 app type, byte 1 media type, bytes 2 to 5 left zero, then the
        // remote path bytes from offset 6. For example, a 12-byte path gives an 18-byte packet.
        byte[] sendData = new byte[6 + mTargetPath.getBytes().length];
        sendData[0] = (byte) mAppType;
        sendData[1] = (byte) mMediaType.getValue();
        // getBytes uses the platform default charset, so the length computed above and the copied
        // bytes agree.
        byte[] targetPathBytes = mTargetPath.getBytes();
        System.arraycopy(targetPathBytes, 0, sendData, 6, targetPathBytes.length);

        LogMgr.d("#### play targetPath = " + targetPath);

        LogMgr.d("#### play sendData = " + Utils.bytesToString(sendData));
        // Unlike pause, stop and continuePlay, this uses the robot type reported by
        // ScanQRAsyncTask rather than GlobalConfig.BRAIN_TYPE.
        mUdpTask.sendOnceReceiveMore(GlobalConfig.ROBOT_IP, port, port, sendData,
                ScanQRAsyncTask.getAsyncTask().getConnectedRobotType(),
                34, 1);
    }

    /**
     * 暂停播放
     */
    public void pause() {
        int contentPort = 9999;
        byte[] sendData = new byte[0];
        mUdpTask.sendMore(GlobalConfig.ROBOT_IP, contentPort, contentPort, sendData,
                GlobalConfig.BRAIN_TYPE, 34, 2);
    }

    /** 停止播放
     */
    public void stop() {
        int contentPort = 9999;
        byte[] sendData = new byte[0];
        mUdpTask.sendMore(GlobalConfig.ROBOT_IP, contentPort, contentPort, sendData,
                GlobalConfig.BRAIN_TYPE, 34, 3);

    }

    /**
     * 继续播放（仅在暂停状态下有效）
     */
    public void continuePlay() {
        // Resuming is allowed only after a pause reply has set STATE_PAUSE; in any other state,
        // including before any reply, error 1008 is reported and nothing is sent.
        if (playerState != RobotPlayerStateEnum.STATE_PAUSE) {
            if (mRobotPlayerListener != null) {
                mRobotPlayerListener.onError(1008, "");
            }
            return;
        }
        int contentPort = 9999;
        byte[] sendData = new byte[0];
        mUdpTask.sendMore(GlobalConfig.ROBOT_IP, contentPort, contentPort, sendData,
                GlobalConfig.BRAIN_TYPE, 34, 4);
    }

    /**
     * 文件服务器返回
     */
    private UDPAsyncTask.UDPResultCallback udpListener = new UDPAsyncTask.UDPResultCallback() {
        @Override
        public void onSuccess(InetAddress fromIp, int fromPort, byte[] receive) {
            LogMgr.d("#### play UDPResultCallback port = " + fromPort + Utils.bytesToString(receive));
            // Replies from these two ports are ignored, and so is any packet whose byte 5 is not
            // -90. cmd1 is therefore always -90 below, and only byte 6 selects the branch.
            if (fromPort == 40004 || fromPort == 8686) {
                return;
            }
            if (receive[5] != -90) {
                return;
            }

            int cmd1 = receive[5];
            int cmd2 = receive[6];
            byte[] data = DataProcess.getData(receive);
            LogMgr.d("#### play UDPResultCallback = " + Utils.bytesToString(data));

            // Sub-command 1 is the result of a play request. Its first data byte is the status,
            // and status values other than 0 and 1 are ignored.
            if (cmd1 == -90 && cmd2 == 1) {
                if (data.length > 0) {

                    byte play_status = data[0];

                    if (play_status == 0) {
                        int totalTime = 0;
                        // The total time is read as a four-byte int at offset 1 only when at least
                        // five data bytes are present; otherwise onStart receives 0.
                        if (data.length > 4) {
                            totalTime = DataProcess.byteToInt4(data, 1);
                        }
                        playerState = RobotPlayerStateEnum.STATE_PLAY;
                        if (mRobotPlayerListener != null) {
                            mRobotPlayerListener.onStart(totalTime);
                        }
                    } else if (play_status == 1) {
                        // The robot does not have the file yet: upload it, then play again
                        if (mRobotPlayerListener != null) {
                            mRobotPlayerListener.onFileNotExist();
                        }

                        File file = new File(mFilePath);
                        if (file.exists()) {
                            // Recomputes the remote path from the fields play stored, so the
                            // upload goes to the same location the play request named.
                            String targetPath = FileUtils.getUploadDirPath(mTargetDir, mFilePath, mMediaType);
                            LogMgr.d("####  mAppType = " + mAppType + " mMediaType.getValue() = " + mMediaType.getValue()
                                    + " mFilePath " + mFilePath + "   uploadDirPath = " + targetPath);
                            mSendFIleTask.sendFile(mAppType, mMediaType.getValue(), mFilePath, targetPath, true,
                                    mSendFileListener);
                            if (mRobotPlayerListener != null) {
                                mRobotPlayerListener.onTransforStart();
                            }
                        } else {
                            if (mRobotPlayerListener != null) {
                                mRobotPlayerListener.onError(1001, "" + mFilePath);
                            }
                        }
                    }
                }
            } else if (cmd1 == -90 && cmd2 == 2) {
                // Sub-commands 2 to 5 map to pause, stop, resume and end. End returns the player
                // to STSTE_IDLE.
                playerState = RobotPlayerStateEnum.STATE_PAUSE;
                if (mRobotPlayerListener != null) {
                    mRobotPlayerListener.onPause();
                }
            } else if (cmd1 == -90 && cmd2 == 3) {
                playerState = RobotPlayerStateEnum.STATE_STOP;
                if (mRobotPlayerListener != null) {
                    mRobotPlayerListener.onStop();
                }
            } else if (cmd1 == -90 && cmd2 == 4) {
                playerState = RobotPlayerStateEnum.STATE_PLAY;
                if (mRobotPlayerListener != null) {
                    mRobotPlayerListener.onContinue();
                }
            } else if (cmd1 == -90 && cmd2 == 5) {
                playerState = RobotPlayerStateEnum.STSTE_IDLE;
                if (mRobotPlayerListener != null) {
                    mRobotPlayerListener.onEnd();
                }
            }
        }

        @Override
        public void onFailure(String failureMsg) {
        }
    };

    private SendFileAsyncTask.SendFileCallBack mSendFileListener = new SendFileAsyncTask.SendFileCallBack() {

        @Override
        public void onSuccess(byte[] data) {
            LogMgr.d("#### SendFileCallBack onSuccess = " + Utils.bytesToString(data));
            if (mRobotPlayerListener != null) {
                mRobotPlayerListener.onTransforSuccess();
            }
            // Re-issues the play request once the upload succeeds, using the stored type,
            // directory and local path.
            play(mMediaType, mTargetDir, mFilePath);

        }

        @Override
        public void onFailure(int errcode, String msg) {
            // Map send-file failure types to player error codes
            msg = "";
            if (errcode == 1) {
                errcode = 1003;
                msg = "";
            } else if (errcode == 2) {
                errcode = 1004;
                msg = "";
            } else if (errcode == 3) {
                errcode = 1001;
                msg = "";
            } else if (errcode == 4) {
                errcode = 1005;
                msg = "";
            } else if (errcode == 5) {
                errcode = 1006;
                msg = "";
            } else if (errcode == 6) {
                errcode = 1007;
            } else if (errcode == 7) {
                errcode = 1002;
                msg = "";
            }

            if (mRobotPlayerListener != null) {
                mRobotPlayerListener.onError(errcode, msg);
            }
        }

        @Override
        public void updateProgress(float progress) {
            if (mRobotPlayerListener != null) {
                // The float progress is truncated toward zero, so 99.9 is reported as 99.
                mRobotPlayerListener.onProgress((int) progress);
            }

        }
    };

    private UDPAsyncTask mUdpTask = UDPAsyncTask.getAsyncTask();

    private SendFileAsyncTask mSendFIleTask = SendFileAsyncTask.getAsyncTask();

}
