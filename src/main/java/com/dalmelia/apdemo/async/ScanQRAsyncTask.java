/*
 * Acts as the single app-wide entry point for connecting to a robot, tearing the connection down,
 * and passing connection events to a registered callback. init must run first: it stores the
 * Context that nearly every other method uses, binds DalmeliaService, and creates the version
 * updator and the Wi-Fi helper. startScan picks, by the stored controller type, between the BrainD
 * scan screen and the generic QR scan screen, or shows a reconnect dialog when a TCP keep-alive
 * link is already up. onSuccess, onFailure, onDiscontinue and onKeepLive forward to the static
 * callback and start follow-ups such as the SN request and a once-per-connection BrainD update
 * check. Most state lives in GlobalConfig statics and SharedPreferences keys rather than in
 * instance fields.
 */
package com.dalmelia.apdemo.async;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmelia.apdemo.activity.DialogActivity;
import com.dalmelia.apdemo.activity.ScanActivity;
import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.api.RobotLivePlayer;
import com.dalmelia.apdemo.api.RobotMediaPlayer;
import com.dalmelia.apdemo.braind.EspWifiAdminSimple;
import com.dalmelia.apdemo.control.MessageThread;
import com.dalmelia.apdemo.control.SendBroadcastThread;
import com.dalmelia.apdemo.enums.FuncTypeEnum;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.interfaced.DialogEventCallback;
import com.dalmelia.apdemo.interfaced.Listening201Callback;
import com.dalmelia.apdemo.qt.QTJni;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.sri.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.sri.util.DownLoadPath;
import com.dalmelia.apdemo.sri.util.ServiceCtrl;
import com.dalmelia.apdemo.sri.util.ServiceUtils;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.DialogFragmentConstants;
import com.dalmelia.apdemo.util.DialogFragmentUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.PathUtils;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.util.Utils;
import com.example.mylibrary.DownLoadUtils.DownloadUtil;
import com.example.mylibrary.utils.FileUtils;

public class ScanQRAsyncTask {

    /**
     * Created eagerly when the class loads; with the private constructor, getAsyncTask is the way
     * to reach the instance.
     */
    private static ScanQRAsyncTask asyncTask = new ScanQRAsyncTask();
    /**
     * Static and shared by every caller; setScanQRCallBack ignores null, so once set it can be
     * replaced but not cleared through that method.
     */
    public static ConnectStateChangeCallback back;
    public static Listening201Callback listening201Callback;
    public Context mContext;
    private VersionUpdator versionUpdator;


    private EspWifiAdminSimple esp;
    /**
     * Set back to true on each onSuccess and cleared by onKeepLive after the first check, so the
     * BrainD update check runs once per successful connection.
     */
    private boolean isCheckBrainDUpdate = true;  //连接后是否需要检查BrainD版本更新
    private RobotLivePlayer robotLivePlayer; //直播视频对象
    private RobotMediaPlayer robotMediaPlayer; // 硬盘视频音频播放对象
    private boolean isUpdateJsonFile = true;
    /**
     * Kept in memory only, unlike the other versions, which go to SharedPreferences; null until
     * setBrainDMediaVersion is called.
     */
    private String mMediaVersion = null ;
    private DialogEventCallback mDialogEventCallback ;

    private ScanQRAsyncTask() {
    }

    public static ScanQRAsyncTask getAsyncTask() {
        return asyncTask;
    }

    public Listening201Callback get201Callback() {
        return listening201Callback;
    }

    public void init(Context mContext) {
        this.mContext = mContext;
        // An exception anywhere in this block skips its remaining steps, so later fields such as
        // esp may stay unset; the player lookups after the catch run either way.
        try {
            LogMgr.d("\u59dd\uff45\u6e6a\u9352\u6fc6\ue750\u9356\ufffd init");
            DownloadUtil.getInstance(mContext,PathUtils.PATH, 1);
            versionUpdator = VersionUpdator.getInstance(mContext);
            GlobalConfig.APP_PACKAGE_NAME = this.mContext.getPackageName();
            Intent intent = new Intent(this.mContext, DalmeliaService.class);
            // BIND_AUTO_CREATE starts the service if needed; this same conn is what closeService
            // unbinds.
            this.mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
            versionUpdator.checkF12Update();
            esp = new EspWifiAdminSimple(mContext);
        } catch (Exception e) {
            LogMgr.d("\u59dd\uff45\u6e6a\u9352\u6fc6\ue750\u9356\ufffd \u93b6\u30e9\u654a" + e.toString());
            e.printStackTrace();
        }

        robotLivePlayer = RobotLivePlayer.getPlayer();
        robotMediaPlayer = RobotMediaPlayer.getPlayer();
    }



    public VersionUpdator getVersionUpdator() {
        // Falls back to a lazy lookup when init did not get as far as assigning it; mContext must
        // already be set.
        if (versionUpdator == null) {
            versionUpdator = VersionUpdator.getInstance(mContext);
        }
        return versionUpdator;
    }

    public void onStartConnect() {
        if (back != null) {
            back.onStartConnect();
        }
    }

    public void onSuccess(int type, String string) {
        if (back != null) {
            back.onSuccess(type, string);
        }
        // Re-arms the BrainD update check so the next keep-alive triggers it for this new
        // connection.
        setCheckBrainDUpdate(true);
       // For app type 3 no SN query is started; for any other type the background SN poll begins
       // right after the callback.
       if (GlobalConfig.APP_TYPE != 3) {
                sendGetRobotSNCommd();
        }
    }

    public void onFailure(int type, String string) {
        if (back != null) {
            back.onFailure(type, string);
        }
        if (robotLivePlayer != null) {
            robotLivePlayer.stop();
        }
    }

    public void onDiscontinue(int port) {
        if (back != null) {
            back.onDiscontinue(port);
        }
        if (robotLivePlayer != null) {
            robotLivePlayer.stop();
        }
    }

    public void onKeepLive(byte[] data) {
        if (back != null) {
            back.onKeepLive(data);
        }
        // The robot type comes from the saved preference, not from BRAIN_TYPE, so it reflects the
        // robot that actually connected.
        int type = getConnectedRobotType();
        boolean isBrainD = RobotClass.isBranDRobot(type);
        // Runs the update check with the stored STM32 version on the first keep-alive only, then
        // disables it until the next onSuccess.
        if(isCheckBrainDUpdate && isBrainD) {
            versionUpdator.checkBrianDUpdate(type,GlobalConfig.STM32_VERSION);
            setCheckBrainDUpdate(false);
        }
    }

    /**
     * 设置主控的type
     */
    public void setType(int type) {
        GlobalConfig.BRAIN_TYPE = type;
        // Type 0 marks the type as unset and is not written to preferences, so a previously saved
        // "type" value stays as it was.
        if (type == 0) {
            GlobalConfig.IS_SET_ROBOT_TYPE = false;
        } else {
            GlobalConfig.IS_SET_ROBOT_TYPE = true;
            SharedPreferencesUtils.putInt(mContext, "type", GlobalConfig.BRAIN_TYPE);
        }
        LogMgr.d(">>>> setType type = " + type + " GlobalConfig.IS_SET_ROBOT_TYPE = " + GlobalConfig.IS_SET_ROBOT_TYPE);
    }

    /**
     * 设置应用类型
     */
    public void setAppType(int appType) {
        GlobalConfig.APP_TYPE = appType;
        SharedPreferencesUtils.putInt(mContext, "app_type", GlobalConfig.APP_TYPE);

    }

    /**
     * 设置是否可以执行OPS
     */
    public void setOpsFlag(int state) {
        // Unlike the app type and version, this flag is kept only in memory and is lost when the
        // process ends.
        GlobalConfig.APP_OPS_STATE = state;
    }

    /**
     * 设置版本
     */
    public void setAppVersion(String appVersion) {
        GlobalConfig.APP_VERSION = appVersion;
        SharedPreferencesUtils.putString(mContext, "app_version", appVersion);

    }
    /** 保存连接上的机器人的类型 */
    public void setConnectedRobotType(int type){
        LogMgr.d("#### setConnectedRobotType type = "+type);
        SharedPreferencesUtils.putInt(mContext, "key_current_robot_type", type);
        // Also reports the type to the Qt side as text, e.g. type 5 becomes "currentRobotType:5".
        QTJni.SendSignal("result", "currentRobotType:" + type);
    }
    /**
     * 连接上的机器人类型
     * -1 标识都没有连接机器人
     * 通过getConnectedRobotType != -1可以判断是否有已经连接了机器人
     * */
    public int getConnectedRobotType(){
        // Returns -1 when no type has been saved, which callers use to mean no robot is connected.
        return SharedPreferencesUtils.getInt(mContext, "key_current_robot_type", -1);
    }
    /** 保存连接的brainD的版本号 */
    public void setConnectedBrainDVersion(String version){
        LogMgr.d("#### setConnectedBrainDVersion tyversionpe = "+version);
        SharedPreferencesUtils.putString(mContext, "key_conn_bain_d_version", version);
    }

    /*
     * 连接的brainD的版本
     */
    public String getConnectedBrainDVersion(){
        return SharedPreferencesUtils.getString(mContext, "key_conn_bain_d_version", "");
    }

    /**
     * 保存brainD media的版本号
     * */
    public void setBrainDMediaVersion(String version){
        LogMgr.d("#### setBrainDMediaVersion mMediaVersion = "+version);
         mMediaVersion = version ;
    }
    /*
     * 根据保存的media版本号获取json文件的版本号
     * */
    public String getBrainDMediaVersion(Context context){
        LogMgr.d("#### getBrainDMediaVersion mMediaVersion = "+mMediaVersion);
        // Passes the in-memory media version, which may be null if it was never set, to
        // ServiceCtrl for conversion into a json version.
        String jsonVersion = ServiceCtrl.getJsonVersion(context,mMediaVersion);
        return jsonVersion;
    }

    /** 记录是否自动重连 */
    public void setAutoReconnect(boolean isReconnect){
        SharedPreferencesUtils.putBoolean(mContext, "key_is_auto_reconnect", isReconnect);
    }

    /** 获取是否自动重连 */
    public boolean isAutoReconnect(){
        return SharedPreferencesUtils.getBoolean(mContext, "key_is_auto_reconnect", false);
    }

    public int getType() {
        return GlobalConfig.BRAIN_TYPE;
    }

    /**
     * 设置接口的地方
     *
     * @param appType   应用类型
     * @param appVesion 程序的版本号
     * @param callBack  连接状态
     */
    public void startScan(int appType, String appVesion,  ConnectStateChangeCallback callBack) {
        // Set before branching; while this flag is true, sendCloseMsg returns without sending
        // anything.
        GlobalConfig.IS_CANCEL_CONNECT = true;

        // With a live keep-alive link, a new scan is not started; the callback is stored and the
        // user is asked via the dialog, which carries appType and appVesion in its bundle.
        if (TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
            setScanQRCallBack(callBack);
            showReconnectDialog(mContext, "R.string.is_break_connect", appType, appVesion);
        } else {
            // Broadcast sockets are closed before any scan screen opens; the branch then depends
            // on GlobalConfig.BRAIN_TYPE, not on appType.
            SendBroadcastThread.getBroadcastThread().closeAllSocket();
            LogMgr.d(">>>> getType() = " + getType() + "  isBranDRobot = " + RobotClass.isBranDRobot(getType()));
            if (RobotClass.isBranDRobot(getType())) {
                // BrainD scanning needs Wi-Fi; without it, the Wi-Fi settings dialog is opened and
                // the callback is not stored.
                if(esp.isConnectWifi()) {
                    startScanBrainD(appType, appVesion, callBack);
                }else {
                    DialogFragmentUtils.startActivity(DialogFragmentConstants.FRAGMENT_WIFI_SETING, mContext);
                }
            } else if (RobotClass.isFRobot(getType())) {
                // For F-type robots this path only logs, opens no screen, and does not store the
                // callback.
                LogMgr.d("\u93c6\u509b\u6902\u6d93\u5d86\u656e\u93b8\u4e171,F2\u93c8\u54c4\u6ad2\u6d5c\ufffd ");
            } else {
                startScanActivity(appType, appVesion, callBack);
            }
        }
    }

    /**
     * 启动一个二维码扫描的界面
     */
    private void startScanActivity(int appType, String appVesion,  ConnectStateChangeCallback callBack) {
        // The app type is set in memory here but not persisted, while the version is also written
        // to preferences.
        GlobalConfig.APP_TYPE = appType;
        GlobalConfig.APP_VERSION = appVesion;
        GlobalConfig.IS_CARRY_OUT_OFF = false;
        //记录当前的版本
        SharedPreferencesUtils.putString(mContext, "app_version", GlobalConfig.APP_VERSION);

        Intent intent = new Intent();
        intent.setClass(mContext, ScanActivity.class);
        // Starting an Activity from a non-Activity Context, such as the application context,
        // requires FLAG_ACTIVITY_NEW_TASK or Android throws.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);

        setScanQRCallBack(callBack);
    }

    /**
     * 启动一个二维码扫描的界面
     */
    private void startScanBrainD(int appType, String appVesion,  ConnectStateChangeCallback callBack) {
        GlobalConfig.APP_TYPE = appType;
        GlobalConfig.APP_VERSION = appVesion;
        GlobalConfig.IS_CARRY_OUT_OFF = false;
        //记录当前的版本
        SharedPreferencesUtils.putString(mContext, "app_version", GlobalConfig.APP_VERSION);

        Intent intent = new Intent(mContext, ScanC0Activity.class);
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        // ACTION_SCAN tells ScanC0Activity to scan; showUpgradeDialog opens the same activity with
        // ACTION_UPGRADE.
        bundle.putInt("activity_action", ScanC0Activity.ACTION_SCAN);
        intent.putExtras(bundle);
        setScanQRCallBack(callBack);
        mContext.startActivity(intent);
    }



    /**
     * 显示是否重新连接的弹窗。
     */
    private void showReconnectDialog(Context mContext, String resMessageID,
                                     int appType, String appVesion) {
        // Broadcasts the kill event first so that an already open DialogActivity closes before the
        // new one is shown.
        ActivityUtils.sendBroadCast(this.mContext, ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY, null);
        ActivityConfigs.isCancel = false;
        Intent intent = new Intent();
        // The parameter mContext shadows the field: the broadcast above uses the field, and the
        // start below uses the parameter, with NEW_TASK added regardless of its kind.
        intent.setClass(mContext, DialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 4);
        bundle.putString(ActivityConfigs.BUNDLE_KEY_MESSAGE, resMessageID);
        bundle.putString(ActivityConfigs.BUNDLE_KEY_APP_VERSION, appVesion);
        bundle.putInt(ActivityConfigs.BUNDLE_KEY_APP_TYPE, appType);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }


    /**
     * 按功能类型开始扫描连接
     */
    public void startScan(int appType, String appVesion, FuncTypeEnum funcType) {
        // Records the function type and marks the scan as started by the user, then reuses the
        // current static callback; if that is null, setScanQRCallBack leaves it unchanged.
        GlobalConfig.APP_U_FUNC_TYPE = funcType.getValue();
        MessageThread.isScanConnectByUser = true;
        startScan(appType, appVesion, back);
    }

    public void offLineConnect(Context mContext) {
        // Replaces the stored Context, so later calls work against this one.
        this.mContext = mContext;
        Utils.reScanFile(mContext, "dalmelia/scratch/");
        LogMgr.d("\u6769\u6d98\u53c6\u9353\u5d85\u5f74\u95b2\u5d88\u7e5b");
        GlobalConfig.IS_CARRY_OUT_OFF = false;
        // Clearing the cancel flag allows sendCloseMsg to send the UDP close command on a later
        // closeScan.
        GlobalConfig.IS_CANCEL_CONNECT = false;
        Intent intent = new Intent();
        intent.setAction(DalmeliaService.SEND_OFFLINE_CONNECT_MESSAGE);
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager
                .getInstance(mContext);
        // The broadcast goes out about one second later on a new thread; if the sleep is
        // interrupted, it is logged and the broadcast is still sent. LocalBroadcastManager
        // delivers only within this process.
        new Thread() {
            public void run() {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                broadcastManager.sendBroadcast(intent);

            }
        }.start();
    }

    public String getRobotIP() {
        return GlobalConfig.ROBOT_IP;
    }

    public int getProgrammeRun() {
        return GlobalConfig.PROGRAMME_RUN;
    }

    /**
     * 设置程序运行状态
     */
    public void setProgrammeRun(int state) {
        GlobalConfig.PROGRAMME_RUN = state;
    }


    /**
     * 获取保存的热点名字
     */
    public String getHotSpotSSID() {
        return SharedPreferencesUtils.getString(mContext, "hot_spot_ssid", "");
    }

    /**
     * 断开连接
     */
    public void closeScan() {
        // sendCloseMsg runs before the TCP and UDP sockets close so that the close command can
        // still go out, and before IS_CANCEL_CONNECT is set so that its guard sees the earlier
        // value.
        GlobalConfig.IS_CARRY_OUT_OFF = false;
        sendCloseMsg();
        TCPAsyncTask.getAsyncTask().close();
        UDPAsyncTask.getAsyncTask().closeAllSocket();
        // Relies on the static DalmeliaService.service reference being set.
        DalmeliaService.service.inOffLine();
        //关闭连接的时候，把固件更新的界面关闭
        VersionUpdator.getInstance(mContext).closeStm32UpdateDialog();
        // After this, a second closeScan sends no close command until offLineConnect clears the
        // flag again.
        GlobalConfig.IS_CANCEL_CONNECT = true;
    }


    /**
     * 发送断开连接的UDP命令
     */
    private void sendCloseMsg() {
        // Sends only for a connected BrainD robot with a known IP while the connection is not
        // marked as cancelled.
        if (!RobotClass.isBranDRobot(getConnectedRobotType())
                || GlobalConfig.ROBOT_IP == null
                || "".equals(GlobalConfig.ROBOT_IP)
                || GlobalConfig.IS_CANCEL_CONNECT) {
            return;
        }
        int count = 0;
        // The payload is the local IP bytes; the command, with 0 and 64, goes three times 100 ms
        // apart to port 9999, blocking the caller for about 300 ms.
        byte[] data = Utils.getLocalIp();
        while (count < 3) {
            LogMgr.d(">>>> sendCloseMsg time = " + count);
            UDPAsyncTask.getAsyncTask().sendOnceBroadcast(GlobalConfig.ROBOT_IP, 9999,
                    9999, data, GlobalConfig.BRAIN_TYPE, 0,
                    64);
            count++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送自定义的UDP命令
     */
    public void sendUdpMsg(int mCmd1, int mCmd2 ,byte[] data) {
        // Same three-send pattern as sendCloseMsg with the caller's command bytes, but it needs
        // only a known robot IP and does not check the robot type.
        if (GlobalConfig.ROBOT_IP == null || "".equals(GlobalConfig.ROBOT_IP)) {
            return;
        }
        int count = 0;
        while (count < 3) {
            LogMgr.d(">>>> sendUdpMsg time = " + (count+1));
            UDPAsyncTask.getAsyncTask().sendOnceBroadcast(GlobalConfig.ROBOT_IP, 9999,
                    9999, data, GlobalConfig.BRAIN_TYPE, mCmd1,mCmd2);
            count++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

  /**
     * 解绑AbilixService
     */
    public void closeService() {
        if (mContext != null && conn != null) {
            // Unbinding is skipped for a restricted Context.
            if(!mContext.isRestricted()) {
                mContext.unbindService(conn);
            }
        }
    }

    /**
     * Both callbacks only log; the binder is not kept, so the binding serves only to keep the
     * service running.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogMgr.d("onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LogMgr.d("onServiceConnected");
        }
    };


    public static void setScanQRCallBack(ConnectStateChangeCallback callback) {
        if (callback != null) {
            back = callback;
        }
    }

    public static void setListening201Callback(Listening201Callback setingCallback) {
        if (setingCallback != null) {
            listening201Callback = setingCallback;
        }
    }

    public void setDialogEventCallback(DialogEventCallback callback){
        // Goes through the singleton, which is the same object as this.
        getAsyncTask().mDialogEventCallback = callback ;
    }

    public DialogEventCallback getDialogEventCallback(){
        return getAsyncTask().mDialogEventCallback ;
    }


    /**
     * 判断有没有连接记录
     * */
    public  boolean  hasConnectRecord(){
        // The default is the current ROBOT_IP, so with no saved "ipName", a current IP still
        // counts as a record; null and "" both mean none.
        String ipRecord = SharedPreferencesUtils.getString(mContext, "ipName", GlobalConfig.ROBOT_IP);
        return  ipRecord != null && !"".equals(ipRecord) ;
    }

    /**
     * 发送广播关闭下载固件界面
     * */
    public void closeUpgradeDialog(String closeAction){
        ActivityUtils.sendBroadCast(mContext, closeAction, null);
    }

    /** 显示BrainD的下载固件界面 */
    public void showUpgradeDialog(){
        Intent intent = new Intent(mContext, ScanC0Activity.class);
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("activity_action", ScanC0Activity.ACTION_UPGRADE);
        intent.putExtras(bundle);
        mContext.startActivity(intent);
    }
    /**
     * 设置是否在连接成功后检查版本更新状态
     * */
    public void setCheckBrainDUpdate(boolean isUpdate){
        isCheckBrainDUpdate = isUpdate ;
    }

    /** 得到F1，F2的升级路径 */
    public  String  getFUpdatePath(int  type ,String updateMac){
       return versionUpdator.getFUpdatePath(type ,updateMac);
    }
    /**
     * 检查F12的网络状态
     * */
    public  void  checkF12NetState(){
        // Opens the F12 Wi-Fi dialog when Wi-Fi is off or the SSID is null or lacks the prefix;
        // e.g. "DrataFen_01" passes, "HomeNet" opens the dialog.
        if(!esp.isConnectWifi()){
             DialogFragmentUtils.startActivity(DialogFragmentConstants.FRAGMENT_WIFI_SETING_F12, mContext);
        }else{
            String ssid = esp.getWifiConnectedSsid() ;
            if(ssid == null || !ssid.startsWith("DrataFen_")){
                DialogFragmentUtils.startActivity(DialogFragmentConstants.FRAGMENT_WIFI_SETING_F12, mContext);
            }
        }
    }

    /** 以广播的方式发送获取SN码的信息,形式连接成功一次，发送一次 */
    public void sendGetRobotSNCommd() {
        // ROBOT_SN is cleared first so that the loop below waits for a fresh value rather than
        // stopping on one from an earlier connection.
        GlobalConfig.ROBOT_SN = null ;
        new Thread() {
            public void run() {
                byte[] data = new byte[0];
                try {
                    // Polls up to 10 times, 500 ms apart (about 5 s), sending command 17/15 with
                    // an empty payload; it stops as soon as ROBOT_SN becomes non-null.
                    for (int i = 0; i < 10; i++) {
                        if (GlobalConfig.ROBOT_SN != null) {
                            LogMgr.d(">>>> sendGetRobotSNCommd return robot sn = " + GlobalConfig.ROBOT_SN);
                            return;
                        } else {
                            UDPAsyncTask.getAsyncTask().sendOnceReceiveMore(GlobalConfig.ROBOT_IP, 9999,
                                    9999, data, getConnectedRobotType(),
                                    17, 15);
                            Thread.sleep(500);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 获取直播视频类
     * @return 返回直播视频相关类 RobotLivePlayer
     */
    public RobotLivePlayer getRobotLivePlayer() {
        return robotLivePlayer;
    }

    /**
     * 获取jsons文件的路径
     * @param getJsonFileInterface 下载结果回调
     */
    public void getRobotJsonPath(GetJsonFileInterface getJsonFileInterface) {
        // Without a keep-alive link, the callback gets onFailure and nothing is looked up or
        // downloaded.
        if (!TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
            getJsonFileInterface.onFailure("\u5a0c\u2103\u6e41\u5be4\u8679\u73db\u6769\u70b4\u5e34");
            return;
        }
        //拿到jsons文件的保存路径
        String jsonPath = DownLoadPath.getJsonFile(mContext);
        // An existing file is returned at once; otherwise ServiceUtils.getServiceUpdateInfo takes
        // the same callback to report the outcome.
        if (!FileUtils.isExists(jsonPath)) {//判断文件是否存在
            ServiceUtils.getServiceUpdateInfo(mContext, getJsonFileInterface);
        } else {
            getJsonFileInterface.onSuccess(jsonPath);
        }
    }

    /**
     * 打开系统网络设置界面
     * @param context    上下文    如果传null,会自动采用sdk内部的上下文
     */
    public void openWifiSettings(Context context) {
        // A null context falls back to the Context stored by init or offLineConnect.
        if (context == null) {
            context = mContext;
        }
        Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
        if (!(context instanceof Activity)) {
            wifiSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(wifiSettingsIntent);
    }

    /**
     * 获取磁盘音视频播放对象
     *
     * @return 返回 RobotMediaPlayer
     */
    public RobotMediaPlayer getRobotMediaPlayer() {
        return robotMediaPlayer;
    }

    /**
     * 获取机器人sn码
     *
     * @return 返回机器人sn码
     */
    public String getRobotSN() {
        // Null from the start of each SN query until a value is stored in GlobalConfig.ROBOT_SN.
        return GlobalConfig.ROBOT_SN;
    }
}
