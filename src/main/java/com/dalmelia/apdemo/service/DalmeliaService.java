/*
 * Runs as a bound Android service that turns a scanned QR text into a robot connection: it gets
 * the device onto the right Wi-Fi network, sends the robot network details by UDP, and then hands
 * off to a TCP keep-alive channel. Control enters through local broadcasts, system Wi-Fi
 * broadcasts, the UDP result callback and the TCP state callbacks, and most results are funnelled
 * as message codes into one handler built on the main looper. From there they reach
 * ScanQRAsyncTask callbacks, DialogActivity prompts and threeExtensionContext notifications.
 * Fields such as ssid, wifiNetType, sendFirst, isfirst, isConnect and inOffLine are shared by all
 * of these paths. A QR attempt must begin in analysisQR, which resets them; reconnects begin in
 * offLineConnect.
 */
package com.dalmelia.apdemo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.dalmelia.ane.threeExtensionContext;
import com.dalmelia.apdemo.activity.DialogActivity;
import com.dalmelia.apdemo.activity.ScanActivity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.braind.Beans.RobotBean;
import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.MessageHandler;
import com.dalmelia.apdemo.control.MessageThread;
import com.dalmelia.apdemo.control.SendBroadcastThread;
import com.dalmelia.apdemo.control.SendMessageAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.interfaced.DialogEventCallback;
import com.dalmelia.apdemo.qt.QTJni;
import com.dalmelia.apdemo.receiver.ScreenBroadcastReceiver;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.HandlerUtils;
import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.SharedPreferencesUtils;
import com.dalmelia.apdemo.util.Utils;
import com.dalmelia.apdemo.util.WIFIUtil;
import com.dalmelia.apdemo.util.WIFIUtils;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.List;

public class DalmeliaService extends Service implements ScanActivity.WifiCallback, MessageHandler.TCPConnectState {

    /**
     * Assigned to the instance in init, so other classes can reach the running service without
     * binding to it.
     */
    public static DalmeliaService service;
    private ScreenBroadcastReceiver screenBroadcastReceiver;
    /**
     * ssid and pas are the network that chainingWIFI is joining now, and the receiver matches
     * broadcasts against ssid; ssidQR and pasQR are the robot's own network from the first two QR
     * fields.
     */
    private String pas, ssidQR, pasQR, ssid;
    private NetworkChangedReceiver changedReceiver;
    private WifiManager wifiManager;
    public static final String SEND_QR_MESSAGE = "send_qr_message";
    private LocalBroadcastManager localBroadcastManager;
    private LocalBroadcastReceiver broadcastReceiver;
    /**
     * wifiGivenToRobot becomes true once the robot has answered the network details sent in the
     * TYPE_2 flow. sendMessage2Robot then sends the QR network details instead of resending the
     * device's Wi-Fi.
     */
    private boolean wifiGivenToRobot = false, firstChaining = false;
    /**
     * Scan results are acted on only while this is true. startWifiScan sets it, and success, the
     * timeout and a missing network clear it.
     */
    private boolean isProcWifiScanResult = false;
    /**
     * Counts scan rounds in which ssid was not found; the HANDLER_12 case turns the second miss
     * into a failure.
     */
    private int scansWithoutHotspot;
    /**
     * Result of WIFIUtils.getSecurity for ssid; chainingWIFI scans first when it is 0 and
     * otherwise adds the configuration straight away.
     */
    private int security;

    /**
     * isConnect stays true while a QR attempt is running and gates the connectivity handling;
     * success, failure and discontinue clear it. isfirst lets the keep-alive hand-off run once per
     * attempt. sendFirst allows one UDP send until a reply or failure arrives.
     */
    private boolean isConnect = true, isfirst = true, sendFirst = true;
    /**
     * Message codes for the main-looper handler: 1 is the join timeout, 2 a network missing from
     * scans, 5 a lost channel, 6 a delayed QR analysis, 8 re-enabling networkId, 9 the reconnect
     * timeout, 10 success, 11 failure and 12 a scan miss.
     */
    private static final int HANDLER_1 = 1, HANDLER_2 = 2, HANDLER_3 = 3, HANDLER_4 = 4, HANDLER_5 = 5, HANDLER_6 = 6, HANDLER_7 = 7, HANDLER_8 = 8, HANDLER_9 = 9, HANDLER_10 = 10, HANDLER_11 = 11, HANDLER_12 = 12;
    /**
     * Code 13 is posted by the success case so that the connected-type notification runs after
     * ScanQRAsyncTask.onSuccess.
     */
    private static final int HANDLER_14 = 14, HANDLER_MSG_NOTIFY_SCRATCH_CONN_SUCCESS = 13;
    public static final String SEND_OFFLINE_CONNECT_MESSAGE = "send_offline_connect_message";
    /**
     * Serve both as wifiNetType values and as DialogActivity "type" extras. For wifiNetType,
     * TYPE_1 joins the robot's network and sends an empty payload, TYPE_2 passes the device's
     * current Wi-Fi to the robot, and TYPE_3 joins the Wi-Fi named in a three-field QR. For
     * dialogs, TYPE_1 is the loading screen, TYPE_2 the Wi-Fi prompt and TYPE_3 a message.
     */
    private static final int TYPE_1 = 1, TYPE_2 = 2, TYPE_3 = 3;
    /**
     * In the TYPE_2 flow these hold the device's Wi-Fi name and the password the user typed in
     * next(); both are sent to the robot and used to rejoin afterwards.
     */
    private String wifiName, wifiPas;
    private int wifiNetType, wifiType;
    /**
     * While true, a UDP failure is not reported. It is set during a reconnect, after one reported
     * failure and by closeAllConnection, and cleared when sendMessage sends.
     */
    private boolean isOffLine = false;
    /**
     * The id from the last addNetwork or from a reused configuration; the HANDLER_8 case
     * re-enables it when connectivity lands elsewhere.
     */
    private int networkId = 0;
    /**
     * Robot given to sendHeartBeatMessage; channelActiveTCP takes its version and type for Bran D
     * robots.
     */
    private RobotBean brainDRobot;
    /**
     * Set by inOffLine(). While true, sendMessage sends nothing, robot replies other than the two
     * protocol bytes are dropped, and the network receiver only refreshes QUADS. analysisQR and
     * offLineConnect clear it.
     */
    private boolean inOffLine = false;
    /** The last failed connect that the user started, until a QR connect starts; a connecting screen may start after it. */
    public Intent connectFailure;

    /**
     * Every HANDLER_ code is handled on the main looper, so posts from chainingWIFI's worker
     * thread and from the UDP callback run there too.
     */
    HandlerUtils handler = new HandlerUtils(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        LogMgr.e("onBind");
        return dalmeliaBinder;
    }

    /**
     * The binder that onBind hands out; getService returns this instance.
     */
    private DalmeliaBinder dalmeliaBinder = new DalmeliaBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // Export starts before init so that receiver registration and the Wi-Fi state are logged.
        LogMgr.startExportLog();
        init();
        testLog("", "");
    }

    private void init() {
        // Clearing ssid keeps early connectivity and scan broadcasts from matching a stale target.
        // Receivers are registered before wifiManager is assigned, but they are delivered on the
        // main thread, which this method occupies, so wifiManager is set before any onReceive
        // runs.
        ssid = null;
        service = this;
        registerLocalBroadcastReceiver();
        registerWIFIReceiver();
        registerListener();
        // Routes channelActiveTCP and channelInactiveTCP to this service.
        MessageHandler.setTCPConnectState(this);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        LogMgr.d(wifiManager.getWifiState() + "");
        setHandler();
    }

    /**
     * Closes any open dialog first, then starts DialogActivity with a type 3 message.
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. errorType is
     * passed on to the dialog as it is.
     */
    private void showPromptDialog(String message, int errorType) {
        closeDialog();
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(getApplicationContext(), DialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", TYPE_3);
        bundle.putString("message", message);
        bundle.putInt("errorType", errorType);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens the loading screen without closing an open dialog first. It starts through
     * ScanQRAsyncTask's mContext, not the service, so that context must already be set.
     */
    private void showWIFILoadingDialog() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(getApplicationContext(), DialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", TYPE_1);
        intent.putExtras(bundle);
        ScanQRAsyncTask.getAsyncTask().mContext.startActivity(intent);
    }

    /**
     * Closes any dialog and asks for a password for wifiName. wifiType carries whatever value the
     * field holds now; only getPadWIFIRobotNoWIFI assigns it.
     */
    private void showWIFIDialog(String wifiName) {
        closeDialog();
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(getApplicationContext(), DialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", TYPE_2);
        bundle.putString("wifiName", wifiName);
        bundle.putInt("wifiType", wifiType);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * These three system actions drive NetworkChangedReceiver's branches for Wi-Fi state,
     * connectivity and scan results.
     */
    private void registerWIFIReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        changedReceiver = new NetworkChangedReceiver();
        registerReceiver(changedReceiver, filter);
    }

    /**
     * QR results, offline reconnect requests and connect-failed events all arrive through the
     * app-local manager. onDestroy unregisters it.
     */
    private void registerLocalBroadcastReceiver() {
        LogMgr.d("");
        IntentFilter filter = new IntentFilter();
        filter.addAction(SEND_QR_MESSAGE);
        filter.addAction(SEND_OFFLINE_CONNECT_MESSAGE);
        filter.addAction(ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_FAILED);
        broadcastReceiver = new LocalBroadcastReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Screen on, off and unlock events go to ScreenBroadcastReceiver.
     */
    private void registerListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.USER_PRESENT");
        screenBroadcastReceiver = new ScreenBroadcastReceiver();
        registerReceiver(screenBroadcastReceiver, filter);
    }

    /**
     * Asks DialogActivity by broadcast to close itself. It has no effect when no dialog is
     * showing.
     */
    private void closeDialog() {
        ActivityUtils.sendBroadCast(DalmeliaService.this, ActivityConfigs.BROADCAST_EVENT_KILL_DIALOGACTIVITY, null);
    }

    /**
     * Both strings must be non-null and equal, with callers quoting both sides alike. For example,
     * a connection SSID of "\"Home\"" stripped to Home matches info[2] Home. Only on a match does
     * it recompute GlobalConfig.QUADS for the current network.
     */
    private boolean isConnectSameSsid(String wifiSsid, String robotSsid) {
        boolean flag = false;
        if (null != wifiSsid && null != robotSsid && wifiSsid.equals(robotSsid)) {
            GlobalConfig.QUADS = WIFIUtil.getBroadcastAddress(getApplication());
            flag = true;
        }
        return flag;
    }

    /**
     * Entry point for each scanned code. It first resets per-attempt state (receive flag,
     * user-scan flag, cancel flag, connectFailure, inOffLine, isfirst, sendFirst) so that a
     * previous attempt cannot block this one. It then registers the UDP callback and stops the
     * broadcast thread's handler before choosing a flow.
     */
    private void analysisQR(String qrInfo) {
        LogMgr.e("");
        MessageHandler.isReceive = false;
        MessageThread.isScanConnectByUser = true;
        GlobalConfig.IS_CANCEL_CONNECT = false;
        connectFailure = null;
        inOffLine = false;
        isfirst = true;
        sendFirst = true;
        UDPAsyncTask.getAsyncTask().addUDPResultCallback(resultCallback);
        SendBroadcastThread.getBroadcastThread().closeHandler();
        ActivityConfigs.isNext = true;
        // A code like RB-3,12345678 has two fields and goes to getPadWIFIRobotNoWIFI;
        // RB-3,12345678,Home has three and goes to getPadWIFIRobotWIFI. One field, or four or
        // more, reports code 6.
        String[] info = qrInfo.split(",");
        scansWithoutHotspot = 0;
        if (info.length >= 2) {
            isConnect = true;
            ssidQR = info[0];
            pasQR = info[1];
            boolean robotTypeMatch = checkRobotType(ssidQR);
            // checkRobotType has already reported code 9 on a mismatch, so the attempt just stops
            // here.
            if (!robotTypeMatch) return;
            if (info.length == 2) {
                getPadWIFIRobotNoWIFI(info);
            } else if (info.length == 3) {
                getPadWIFIRobotWIFI(info);
            } else {
                notifyOnScanQRFailure(6, "");
                testLog("", "");
            }
        } else {
            notifyOnScanQRFailure(6, "");
            testLog("", "");
        }
    }

    /**
     * 判断是否设置类型
     *
     * @param ssidQR
     * @return true：设置成功 false：设置失败
     */
    private boolean checkRobotType(String ssidQR) {
        boolean retValue = true;
        // For RB-3-2 the split gives RB, 3 and 2, and only 3 is passed to analysisRobotType.
        String[] strArrays = ssidQR.split("-");
        // A first field without a dash names no robot type (-1).
        int type = Utils.analysisRobotType(strArrays.length > 1 ? strArrays[1] : "");
        LogMgr.d(type + "");
        // The robot type is compared only when a type has been set; otherwise every code passes.
        if (GlobalConfig.IS_SET_ROBOT_TYPE) {
            boolean isRobotType = RobotClass.matchRobotByScanQRCode(type);
            if (!isRobotType) {
                notifyOnScanQRFailure(9, "");
                retValue = false;
            }
        }
        return retValue;
    }

    /**
     * Flow for a three-field QR, where info[2] is the Wi-Fi the robot uses. If Wi-Fi is off it is
     * only switched on, and nothing else starts. If the device is already on info[2], the QR
     * network details go out at once with cmd2 1. Otherwise the dialog asks for that network's
     * password, and next() joins it.
     */
    private void getPadWIFIRobotWIFI(String[] info) {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            testLog("","");
        } else if (WIFIUtils.isWifiConnected(getApplicationContext())) {
            // getSSID returns the name in quotes, so the quotes are stripped before the unquoted
            // info[2] is compared.
            if (isConnectSameSsid(wifiManager.getConnectionInfo().getSSID().replace("\"", ""), info[2])) {
                showWIFILoadingDialog();
                testLog("","");
                wifiNetType = TYPE_3;
                sendMessage(ssidQR, pasQR, 0, 1);
            } else {
                testLog("","");
                wifiNetType = TYPE_3;
                showWIFIDialog(info[2]);
            }
        } else {
            testLog("","");
            wifiNetType = TYPE_3;
            showWIFIDialog(info[2]);
        }
    }

    /**
     * Flow for a two-field QR naming only the robot's network. If the device is on that network,
     * an empty payload is sent. If it is on another Wi-Fi, that network is recorded for TYPE_2 and
     * its password is requested. If it is not connected, it joins the robot's network directly
     * with the QR password.
     */
    private void getPadWIFIRobotNoWIFI(String[] info) {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
            testLog("","");
        } else if (WIFIUtils.isWifiConnected(getApplicationContext())) {
            // Here the QR name is quoted to match getSSID's quoted form instead of stripping
            // quotes.
            if (isConnectSameSsid(wifiManager.getConnectionInfo().getSSID(), "\"" + info[0] + "\"")) {
                showWIFILoadingDialog();
                wifiNetType = TYPE_1;
                testLog("","");
                sendMessage("", "", 0, 0);
            } else {
                testLog("","");
                wifiName = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                wifiType = WIFIUtils.getCurrentSecurity(getApplicationContext());
                wifiNetType = TYPE_2;
                wifiGivenToRobot = false;
                showWIFIDialog(wifiName);
            }
        } else {
            showWIFILoadingDialog();
            testLog("","");
            wifiNetType = TYPE_1;
            chainingWIFI(info[0], info[1]);
        }
    }

    /**
     * The target is stored before the worker thread starts so that the receivers can match it. The
     * worker drops the current connection and looks up security: 0 leads to a scan, whose results
     * call back here; any other value adds the configuration by platform level. Each call re-arms
     * the 40 s HANDLER_1 timeout, so a call at 0 s followed by a re-entry from scan results at 10
     * s moves the deadline to 50 s.
     */
    private void chainingWIFI(final String ssid, final String pas) {
        this.ssid = ssid;
        this.pas = pas;
        new Thread(new Runnable() {
            @Override
            public void run() {
                WIFIUtil.disConnect(getApplicationContext());
                security = WIFIUtils.getSecurity(getApplicationContext(), ssid);
                LogMgr.d(security + "");
                if (security == 0) {
                    startWifiScan();
                } else {
                    if (Utils.getSystemVersion() < 23) {
                        chainingWIFIV5();
                    } else {
                        chainingWIFIV6();
                    }
                }
            }
        }).start();
        handler.removeMessages(HANDLER_1);
        handler.sendEmptyMessageDelayed(HANDLER_1, 40000L);
    }

    /**
     * Drops the pending 40 s join timeout so that it cannot report code 4.
     */
    public void cancelWifi40STimeout() {
        handler.removeMessages(HANDLER_1);
    }

    private void startWifiScan() {
        LogMgr.d("");
        // The flag is set before the scan starts so that its results broadcast is processed.
        isProcWifiScanResult = true;
        wifiManager.startScan();
    }

    /**
     * Builds and adds a configuration for ssid and pas. A negative id means addNetwork refused it,
     * so HANDLER_1 reports code 4 at once instead of after 40 s. The post goes through the handler
     * because this runs on the worker thread.
     */
    private void chainingWIFIV5() {
        LogMgr.e("ssid:" + ssid + "    security:" + security);
        networkId = wifiManager.addNetwork(WIFIUtils.createWifiConfiguration(getApplicationContext(), ssid, pas, security));
        LogMgr.d("networkId:" + networkId);
        wifiManager.saveConfiguration();
        if (networkId < 0) {
            handler.sendEmptyMessage(HANDLER_1);
        } else {
            wifiManager.enableNetwork(networkId, true);
        }
    }

    /**
     * Removes any saved configuration for ssid and reads it again. If it is gone, a fresh one is
     * added through chainingWIFIV5. If it remains (on these versions the platform refuses to
     * remove configurations that other apps created), its existing networkId is enabled instead.
     */
    private void chainingWIFIV6() {
        LogMgr.e("chainingWIFIV6 ssid:" + ssid);
        WifiConfiguration wifiConfig = WIFIUtils.getConfiguredNetwork(getApplicationContext(), ssid);
        if (wifiConfig != null) {
            LogMgr.d("" + ssid);
            wifiManager.removeNetwork(wifiConfig.networkId);
        }
        wifiConfig = WIFIUtils.getConfiguredNetwork(getApplicationContext(), ssid);
        if (wifiConfig == null) {
            LogMgr.d("" + ssid);
            chainingWIFIV5();
        } else {
            LogMgr.d("" + ssid);
            networkId = wifiConfig.networkId;
            LogMgr.d("chainingWIFIV6 networkId:" + networkId);
            wifiManager.enableNetwork(networkId, true);
        }
    }

    private void setHandler() {
        handler.setHandler(new HandlerUtils.IHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Cases 3, 4, 7 and 14 do nothing. Each case that ends a join also cancels the 40
                // s timeout and the re-enable message so that they cannot fire afterwards.
                switch (msg.what) {
                    // Reached after the 40 s timeout or a refused addNetwork; it reports code 4
                    // and stops processing scan results.
                    case HANDLER_1:
                        notifyOnScanQRFailure(4, "");
                        isProcWifiScanResult = false;
                        handler.removeMessages(HANDLER_1);
                        handler.removeMessages(HANDLER_8);
                        break;
                    // Reached when ssid was missing from two scan rounds; code 5 shows the
                    // hotspot_not_find prompt.
                    case HANDLER_2:
                        isProcWifiScanResult = false;
                        notifyOnScanQRFailure(5, "");
                        handler.removeMessages(HANDLER_1);
                        handler.removeMessages(HANDLER_8);
                        break;
                    case HANDLER_3:
                        break;
                    case HANDLER_4:
                        break;
                    // msg.obj is the port, boxed as an Integer by notifyOnScanDiscontinue. The
                    // dialog is closed only when ActivityConfigs.isCancel is set.
                    case HANDLER_5:
                        if (ActivityConfigs.isCancel) {
                            closeDialog();
                        }
                        isConnect = false;
                        ScanQRAsyncTask.getAsyncTask().onDiscontinue((Integer) msg.obj);
                        break;
                    // The QR text arrives here 500 ms after LocalBroadcastReceiver got it.
                    case HANDLER_6:
                        analysisQR((String) msg.obj);
                        break;
                    case HANDLER_7:
                        break;
                    // Asks the platform to join networkId again after a connectivity change did
                    // not reach the target.
                    case HANDLER_8:
                        handler.removeMessages(HANDLER_8);
                        wifiManager.enableNetwork(networkId, true);
                        LogMgr.d("" + ssid + " networkId:" + networkId);
                        break;
                    // Posted 5 s ahead by fiveSecondReconnect and cancelled when the reconnect
                    // gets a reply or the channel comes up. It reports code 11 straight to
                    // ScanQRAsyncTask, not through HANDLER_11, so no prompt is shown, and then
                    // closes the broadcast and TCP paths.
                    case HANDLER_9:
                        if (!GlobalConfig.IS_RECONNECT) {
                            LogMgr.d("");
                            return;
                        }
                        LogMgr.e("5\u7ec9\u6397\u5678\u6769\u70b2\u3051\u7490\ufffd");
                        GlobalConfig.IS_RECONNECT = true;
                        ScanQRAsyncTask.getAsyncTask().onFailure(11, "5\u7ec9\u6397\u5678\u6769\u70b2\u3051\u7490\ufffd");
                        SendBroadcastThread.getBroadcastThread().closeHandler();
                        TCPAsyncTask.getAsyncTask().close();
                        break;
                    // On success the UDP and broadcast sockets are closed and any dialog goes
                    // away. For a B201 robot started by a user scan, the prompt is shown once and
                    // the user-scan flag is cleared so that later reconnects stay silent.
                    case HANDLER_10:
                        LogMgr.d("####  connect Success = APP_TYPE2 = " + GlobalConfig.APP_TYPE + "  isScanConnectByUser = " + MessageThread.isScanConnectByUser);
                        SendBroadcastThread.getBroadcastThread().closeAllSocketSyn();
                        UDPAsyncTask.getAsyncTask().closeAllSocket();
                        closeDialog();
                        LogMgr.e(">>>> isScanConnectByUser:" + MessageThread.isScanConnectByUser);
                        if (RobotClass.isBranB201Robot(ScanQRAsyncTask.getAsyncTask().getType())) {
                            if (MessageThread.isScanConnectByUser) {
                                MessageThread.isScanConnectByUser = false;
                                showPromptDialog(getResources().getString(Utils.getResourceIdByName("R.string.text_brain_b_connected")), 5);
                            }
                        }
                        isConnect = false;
                        SendBroadcastThread.getBroadcastThread().closeHandler();
                        ScanQRAsyncTask.getAsyncTask().onSuccess(msg.arg1, (String) msg.obj);
                        // Posted rather than called so that the notification follows onSuccess on
                        // the looper.
                        handler.sendEmptyMessage(HANDLER_MSG_NOTIFY_SCRATCH_CONN_SUCCESS);
                        break;
                    case HANDLER_11:
                        onConnectFailure(msg);
                        break;
                    // The first miss leaves the count at 1. The second makes it 2, which is over
                    // 1, so the count resets and HANDLER_2 reports the failure.
                    case HANDLER_12:
                        scansWithoutHotspot++;
                        LogMgr.e("" + scansWithoutHotspot + "");
                        if (scansWithoutHotspot > 1) {
                            scansWithoutHotspot = 0;
                            handler.removeMessages(HANDLER_12);
                            handler.sendEmptyMessage(HANDLER_2);
                        }
                        break;
                    case HANDLER_14:
                        break;
                    case HANDLER_MSG_NOTIFY_SCRATCH_CONN_SUCCESS:
                        notifyScratchSuccess(ScanQRAsyncTask.getAsyncTask().getConnectedRobotType());
                        break;
                }
            }
        });
    }

    /**
     * Shows the prompt for the code in arg1 first. It then clears IS_CONNECT_AGAIN so that
     * offLineConnect will not reconnect, and clears isConnect so that connectivity changes no
     * longer drive the attempt, before passing arg1 and obj to ScanQRAsyncTask.
     */
    private void onConnectFailure(Message msg) {//机器人连接失败
        showPromptDialog(msg.arg1);
        GlobalConfig.IS_CONNECT_AGAIN = false;
        isConnect = false;
        LogMgr.d(">>>> QRCallBack onConnectFailure:onFailure ");
        ScanQRAsyncTask.getAsyncTask().onFailure(msg.arg1, (String) msg.obj);
        testLog("", msg.arg1 + (String) msg.obj);
    }

    /**
     * Called once the device is on ssid. It stops scan handling and pending scan-miss or re-enable
     * messages, then picks the payload by wifiNetType. In TYPE_2 the device's Wi-Fi goes to the
     * robot first; after the robot answers and the device rejoins its Wi-Fi, the QR network
     * details are sent instead.
     */
    private void sendMessage2Robot() {
        isProcWifiScanResult = false;
        handler.removeMessages(HANDLER_12);
        handler.removeMessages(HANDLER_8);
        LogMgr.d("connected type:" + wifiNetType);
        scansWithoutHotspot = 0;
        if (wifiNetType == TYPE_1) {
            sendMessage("", "", 0, 0);
        } else if (wifiNetType == TYPE_2) {
            LogMgr.d("" + wifiGivenToRobot);
            // If the device is not on ssid, it joins ssid again rather than sending.
            if (!wifiManager.getConnectionInfo().getSSID().replace("\"", "").equals(ssid)) {
                chainingWIFI(ssid, pas);
            } else {
                if (wifiGivenToRobot) {
                    sendMessage(ssidQR, pasQR, 0, 1);
                } else {
                    sendMessage(wifiName, wifiPas, 0, 0);
                }
            }
        } else if (wifiNetType == TYPE_3) {
            sendMessage(ssidQR, pasQR, 0, 1);
        }
    }

    /**
     * Drops the send during offline mode, or when an earlier send is still waiting for a reply or
     * failure. sendFirst turns true again only in the UDP callback. With cmd2 0 the payload is
     * length-prefixed. With cmd2 1 it is comma-joined text plus a trailer.
     */
    private void sendMessage(String wifiSsid, String pwd, int cmd1, int cmd2) {
        if (inOffLine) {
            LogMgr.d("");
            return;
        }
        if (!sendFirst) {
            LogMgr.e("");
            return;
        }
        isOffLine = false;
        sendFirst = false;
        testLog("","");
        byte[] payload = null;
        if (cmd1 == 0 && cmd2 == 0) {
            // For Home and pass12 this gives [4]Home[6]pass12, which is 12 bytes. Each byte length
            // must fit in one byte, and getBytes uses the platform default charset. Two empty
            // strings send a zero-length payload.
            if (!wifiSsid.equals("") || !pwd.equals("")) {
                payload = new byte[1 + wifiSsid.getBytes().length + 1 + pwd.getBytes().length];
                payload[0] = (byte) wifiSsid.getBytes().length;
                System.arraycopy(wifiSsid.getBytes(), 0, payload, 1, wifiSsid.getBytes().length);
                payload[wifiSsid.getBytes().length + 1] = (byte) pwd.getBytes().length;
                System.arraycopy(pwd.getBytes(), 0, payload, wifiSsid.getBytes().length + 2, pwd.getBytes().length);
            } else {
                payload = new byte[0];
            }
        }
        if (cmd1 == 0 && cmd2 == 1) {
            // For RB-3 and 12345678 the 13 text bytes are followed by an 8-byte trailer: -1, -2,
            // 1, the four bytes from versionToByte4, then 0. That makes 21 bytes in all.
            payload = (wifiSsid + "," + pwd).getBytes();
            byte[] newAppFlag = new byte[5 + 3];
            newAppFlag[0] = -1;
            newAppFlag[1] = -2;
            newAppFlag[2] = 1;
            byte[] buf2 = DataProcess.versionToByte4("1.1.1.9");
            System.arraycopy(buf2, 0, newAppFlag, 3, buf2.length);
            newAppFlag[7] = 0;
            payload = Utils.byteMerger(payload, newAppFlag);
        }
        // Notifies the start of the connect only after the broadcast has been handed to
        // UDPAsyncTask.
        UDPAsyncTask.getAsyncTask().sendOnceBroadcast(payload, GlobalConfig.BRAIN_TYPE, cmd1, cmd2);
        notifyOnStartConnect();
    }

    /**
     * Needs at least 19 bytes because it reads ints at offsets 11 and 15. If they hold 3 and -2,
     * udp_data is sent as "3,-2".
     */
    private void transferData2Sctarch(byte[] data) {
        if (data.length >= 19) {
            String direction = Utils.bytesToInt2(data, 11) + "," + Utils.bytesToInt2(data, 15);
            notifyScratch("udp_data", direction);
        }
    }

    /**
     * Byte 4 of the raw packet is taken as the robot type, and a byte widened to int keeps its
     * sign. The stored type changes only when it differs.
     */
    private void resetRobotType(byte[] bs) {
        if (bs != null && bs.length >= 5) {
            int type = bs[4];
            LogMgr.d(">>>> resetRobotType setType1 = " + bs[4]);
            if (ScanQRAsyncTask.getAsyncTask().getConnectedRobotType() != type) {
                LogMgr.d(">>>> resetRobotType setType2 = " + bs[4]);
                ScanQRAsyncTask.getAsyncTask().setConnectedRobotType(type);
            }
        }
    }

    /**
     * Registered with UDPAsyncTask by analysisQR, offLineConnect and sendHeartBeatMessage, and
     * shared by QR attempts and reconnects.
     */
    UDPAsyncTask.UDPResultCallback resultCallback = new UDPAsyncTask.UDPResultCallback() {
        // Handles a UDP send that did not get through.
        @Override
        public void onFailure(String msg) {
            // sendFirst is re-armed so that the next attempt can send. isOffLine then keeps
            // further failures from being reported until sendMessage clears it, so each attempt
            // reports code 2 at most once.
            sendFirst = true;
            if (!isOffLine && !inOffLine) { // no failure for a link closed on purpose
                isOffLine = true;
                notifyOnScanQRFailure(2, msg);
                handler.removeMessages(HANDLER_1);
            }
        }

        // Routes each robot reply by bytes 5 and 6. Every reply read here must be at least 7 bytes
        // because those indexes are read directly.
        @Override
        public void onSuccess(InetAddress address, int port, byte[] data) {
            // Packets from these two ports are not robot replies for this flow and are ignored.
            if (port == 40004 || port == 8686)
                return;
            if (data == null || data.length < 7)
                return;
            LogMgr.d("#### UDPResultCallback onSuccess  port = " + port + " data = " + Utils.bytesToString(data, data.length));
            // Packets with byte 5 of -95 or -16 are handled even in offline mode; all others are
            // dropped while inOffLine is set.
            if (data[5] == -95) {//VirtualWorld
                transferData2Sctarch(data);
            } else if (data[5] == -16) {//BASE_PROTOCOL回包
                doProcessBaseprotocol(data);
            } else {
                if (inOffLine) {
                    LogMgr.d("");
                    return;
                }
                // Any reply re-arms sendFirst so that a later sendMessage can go out.
                sendFirst = true;
                byte[] bs = DataProcess.getData(data);
                // getData gives the parameter bytes, and the packet must also pass isValidateData.
                // Byte 4 becomes the connected robot type before any other check.
                if (null != bs && Utils.isValidateData(data)) {
                    int robotType = data[4];
                    ScanQRAsyncTask.getAsyncTask().setConnectedRobotType(robotType);
                    LogMgr.d("#### UDPResultCallback onSuccess  bs = " + Utils.bytesToString(bs));
                    // For Bran D robots, a byte 6 of 5, 16, 32 or 80 with bs[4] nonzero and no
                    // live keep-alive reports code 8 (the connect_repeat prompt) and ends the
                    // handling. A byte 6 of 0x54 forwards the whole packet as a
                    // set_robot_json_version broadcast.
                    if (RobotClass.isBranDRobot(robotType)) {
                        if (data[5] == -96) {
                            if (data[6] == 5 ||
                                    data[6] == 16 ||
                                    data[6] == 32 ||
                                    data[6] == 80) {
                                if (bs.length > 4) {
                                   if (bs[4] != 0) {
                                        if (!TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
                                            LogMgr.d("");
                                            MessageHandler.isReceive = true;
                                            notifyOnScanQRFailure(8, "");
                                            handler.removeMessages(HANDLER_1);//已经连接
                                            return;
                                        }
                                    }
                                }
                            } else if (data[6] == 0x54) {//返回 json version
                                Bundle bundle = new Bundle();
                                bundle.putByteArray("set_robot_json_version", data);
                                ActivityUtils.sendBroadCast(DalmeliaService.this, "set_robot_json_version", bundle);
                            }
                        }
                    } else {
                        // For other robots the same code 8 is reported for a byte 6 of -1 or 4,
                        // but when bs[4] is 0. That is the opposite test to the Bran D branch.
                        if (data[5] == -96 &&
                                (data[6] == -1 ||
                                        data[6] == 4)) {
                            if (bs.length > 4) {
                                if (bs[4] == 0) {//已经连接
                                    if (!TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
                                        LogMgr.d("");
                                        MessageHandler.isReceive = true;
                                        notifyOnScanQRFailure(8, "");
                                        handler.removeMessages(HANDLER_1);//已经连接
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    // A type mismatch is reported as code 9 only for user-started scans; replies
                    // during a reconnect are ignored without a prompt.
                    if (!RobotClass.matchRobotType(robotType, ScanQRAsyncTask.getAsyncTask().getType())) {
                        LogMgr.d("" + MessageThread.isScanConnectByUser);
                        if (MessageThread.isScanConnectByUser) {
                            notifyOnScanQRFailure(9, "");
                        }
                    } else {
                        // In TYPE_2, a byte 6 of 0 marks the Wi-Fi as given and rejoins the
                        // device's Wi-Fi. A byte 6 of -1 then starts the keep-alive with the
                        // sender's address. Both cancel the 40 s timeout.
                        if (wifiNetType == TYPE_2) {
                            handler.removeMessages(HANDLER_1);
                            if (data[5] == -96 &&
                                    data[6] == 0) {
                                testLog("address", wifiNetType + "  address:" + address);
                                wifiGivenToRobot = true;
                                chainingWIFI(wifiName, wifiPas);
                            } else if (data[5] == -96 &&
                                    data[6] == -1) {
                                testLog("type", wifiNetType + "");
                                sendTCPKeepLiveMessage(address.getHostAddress());
                            }
                        } else {
                            // For TYPE_1 and TYPE_3, both 0 and -1 hand off to the keep-alive with
                            // the replying address.
                            handler.removeMessages(HANDLER_1);
                            if (data[5] == -96 &&
                                    data[6] == 0) {
                                testLog("type", wifiNetType + "");
                                sendTCPKeepLiveMessage(address.getHostAddress());
                            }
                            if (data[5] == -96
                                    && data[6] == -1) {
                                testLog("type", wifiNetType + "");
                                sendTCPKeepLiveMessage(address.getHostAddress());
                            }
                        }
                        // A byte 6 of 4 with a nonzero first parameter cancels the reconnect
                        // timeout and starts the keep-alive to the stored GlobalConfig.ROBOT_IP,
                        // not to the sender.
                        if (data[5] == -96 &&
                                data[6] == 4) {
                            if (bs.length == 0 || bs[0] == 0) {
                                LogMgr.e("");
                            } else {
                                LogMgr.d("");
                                handler.removeMessages(HANDLER_9);
                                sendTCPKeepLiveMessage(GlobalConfig.ROBOT_IP);
                            }
                        }

                        if (data[5] == -96 &&
                                data[6] == 0) {
                            LogMgr.d("#### data = " + Utils.bytesToString(data, data.length));
                            resetRobotType(data);
                        }

                        // These byte 6 values equal the cmd2 values offLineConnect sends to Bran D
                        // robots. A bs[4] of 0 re-arms isfirst so that the hand-off to ROBOT_IP
                        // runs even if an earlier reply used it up.
                        if (RobotClass.isBranDRobot(robotType) && data[5] == -96
                                && (data[6] == 5 ||
                                data[6] == 16 ||
                                data[6] == 32 ||
                                data[6] == 80)) {
                            if (bs.length > 4 && bs[4] == 0) {
                                LogMgr.d("");
                                handler.removeMessages(HANDLER_9);
                                isfirst = true;
                                sendTCPKeepLiveMessage(GlobalConfig.ROBOT_IP);
                            } else {
                                LogMgr.e("");
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Runs only while isfirst is set and no MessageThread is open. A pending cancel returns
     * without using up isfirst. Otherwise it stores the IP in GlobalConfig and preferences, resets
     * the saved version to -1, loads app_version and app_type, and asks TCPAsyncTask for the
     * confirm message. Later replies in the same attempt fall through to the log.
     */
    private void sendTCPKeepLiveMessage(String ip) {
        LogMgr.e("#### sendTCPKeepLiveMessage isfirst  = " + isfirst + "    MessageThread.isOpen() = " + MessageThread.isOpen());
        if (isfirst && !MessageThread.isOpen()) {
            LogMgr.d(">>>> IS_CANCEL_CONNECT : " + GlobalConfig.IS_CANCEL_CONNECT);
            if (GlobalConfig.IS_CANCEL_CONNECT) {
                LogMgr.d("");
                return;
            }
            SendMessageAsyncTask.close();
            isfirst = false;
            MessageHandler.isReceive = true;
            GlobalConfig.ROBOT_IP = ip;
            SharedPreferencesUtils.putString(getApplication(), "ipName", ip);
            SharedPreferencesUtils.putInt(getApplication(), "version", -1);
            LogMgr.d(ip + "");
            GlobalConfig.APP_VERSION = SharedPreferencesUtils.getString(getApplication(), "app_version", "");
            GlobalConfig.BRAIN_VERSION = -1;
            GlobalConfig.APP_TYPE = SharedPreferencesUtils.getInt(getApplication(), "app_type", GlobalConfig.APP_TYPE);
            ScanQRAsyncTask.getAsyncTask().setProgrammeRun(-1);
            TCPAsyncTask.getAsyncTask().sendKeepLiveConfirmMessage();
        } else {
            LogMgr.d("");
        }
    }

    /**
     * Performs the same steps as sendTCPKeepLiveMessage but skips the open-thread and cancel
     * checks and does not close SendMessageAsyncTask. pullUpHeartBeat sets isfirst first, so calls
     * from there always go through.
     */
    private void restartHeartBeatMessage(String ip) {
        LogMgr.e("#### restartHeartBeatMessage isfirst  = " + isfirst + "    MessageThread.isOpen() = " + MessageThread.isOpen());
        if (!isfirst) {
            LogMgr.e("");
            return;
        }

        isfirst = false;
        MessageHandler.isReceive = true;
        GlobalConfig.ROBOT_IP = ip;
        SharedPreferencesUtils.putString(getApplication(), "ipName", ip);
        SharedPreferencesUtils.putInt(getApplication(), "version", -1);
        LogMgr.d(ip + "");
        GlobalConfig.APP_VERSION = SharedPreferencesUtils.getString(getApplication(), "app_version", "");
        GlobalConfig.BRAIN_VERSION = -1;
        GlobalConfig.APP_TYPE = SharedPreferencesUtils.getInt(getApplication(), "app_type", GlobalConfig.APP_TYPE);
        ScanQRAsyncTask.getAsyncTask().setProgrammeRun(-1);
        TCPAsyncTask.getAsyncTask().sendKeepLiveConfirmMessage();
    }

    /**
     * Starts a reconnect to the saved robot only when the screen is on, no reconnect is already
     * running and auto reconnect is on.
     */
    private void offLineConnect() {
        // When the screen is off, the running flag is cleared so that a later request can start.
        if (!GlobalConfig.IS_SCREEN_ON) {
            LogMgr.d("");
            GlobalConfig.IS_CARRY_OUT_OFF = false;
            return;
        }

        if (GlobalConfig.IS_CARRY_OUT_OFF) {
            LogMgr.d("");
            return;
        }

        ScanQRAsyncTask.getAsyncTask().isAutoReconnect();
        if (!ScanQRAsyncTask.getAsyncTask().isAutoReconnect()) {
            LogMgr.d("");
            return;
        }

        LogMgr.d("");
        // Set before the saved-IP checks and not cleared when they return; fiveSecondReconnect
        // clears it again.
        GlobalConfig.IS_CARRY_OUT_OFF = true;
        isfirst = true;
        inOffLine = false;
        LogMgr.e(">>>> isScanConnectByUser:" + MessageThread.isScanConnectByUser);

        // Restores the target from preferences, where sendTCPKeepLiveMessage stored ipName and
        // saveBrainVersion stored version.
        GlobalConfig.QUADS = WIFIUtil.getBroadcastAddress(getApplication());
        GlobalConfig.ROBOT_IP = SharedPreferencesUtils.getString(getApplication(), "ipName", GlobalConfig.ROBOT_IP);
        GlobalConfig.BRAIN_TYPE = SharedPreferencesUtils.getInt(getApplication(), "type", GlobalConfig.BRAIN_TYPE);
        GlobalConfig.APP_TYPE = SharedPreferencesUtils.getInt(getApplication(), "app_type", GlobalConfig.APP_TYPE);
        GlobalConfig.BRAIN_VERSION = SharedPreferencesUtils.getInt(getApplication(), "version", -1);
        LogMgr.d("" + !GlobalConfig.ROBOT_IP.isEmpty());
        LogMgr.d("" + !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
        LogMgr.d("" + GlobalConfig.IS_CONNECT_AGAIN);
        LogMgr.d("" + (!GlobalConfig.ROBOT_IP.isEmpty() && !TCPAsyncTask.getAsyncTask().getKeepLiveConnetState() && GlobalConfig.IS_CONNECT_AGAIN));
        // Stops when no robot IP is saved, the keep-alive is still up, or IS_CONNECT_AGAIN is
        // false. Failures and closeAllConnection clear that flag, and fiveSecondReconnect sets it.
        if (GlobalConfig.ROBOT_IP.isEmpty() || TCPAsyncTask.getAsyncTask().getKeepLiveConnetState() ||
                !GlobalConfig.IS_CONNECT_AGAIN) {
            return;
        }

        // A robot that is not Bran D and has no stored version goes straight to the TCP hand-off.
        // Every other robot is first sent a directed UDP packet to ROBOT_IP, and the reply handler
        // completes the hand-off.
        if (GlobalConfig.BRAIN_VERSION <= 0 && !RobotClass.isBranDRobot(GlobalConfig.BRAIN_TYPE)) {
            sendTCPKeepLiveMessage(GlobalConfig.ROBOT_IP);
        } else {
            // Keeps a UDP failure during this reconnect from being reported as code 2.
            isOffLine = true;
            UDPAsyncTask.getAsyncTask().addUDPResultCallback(resultCallback);
            // Five bytes: the four version bytes followed by 0.
            byte[] newAppFlag = new byte[5];
            byte[] buf2 = DataProcess.versionToByte4("1.1.1.9");
            System.arraycopy(buf2, 0, newAppFlag, 0, buf2.length);
            newAppFlag[4] = 0;
            LogMgr.d("#### newAppFlag = " + Utils.bytesToString(newAppFlag, newAppFlag.length));
            int cmd1 = 0;
            int cmd2 = 3;
            int connectedRobot = ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
            // cmd2 is 0x05, 0x10 or 0x20 by connected type, and 0x50 when BRAIN_TYPE passes the
            // COMM check. Otherwise it stays 3. For Bran D robots the payload is the local IP
            // bytes instead of the version flag.
            if (RobotClass.isBranDRobot(connectedRobot)) {
                if (RobotClass.isCBranDRobot(connectedRobot)) {
                    cmd2 = 0x05;
                } else if (RobotClass.isMBranDRobot(connectedRobot)) {
                    cmd2 = 0x10;
                } else if(RobotClass.isSBranDRobot(connectedRobot)){
                    cmd2 = 0x20;
                } else if (RobotClass.isCOMMBranDRobot(GlobalConfig.BRAIN_TYPE)) {
                     cmd2 = 0x50;
                }
                byte[] localIp = Utils.getLocalIp();
                LogMgr.d(">>>> reconnect2 braind cmd1 = " + cmd1 + " cmd2 =" + cmd2 + " localIp = " + Utils.getLocalHostIp());
                UDPAsyncTask.getAsyncTask().sendOnceBroadcast(GlobalConfig.ROBOT_IP, 7777,
                        9999, localIp, GlobalConfig.BRAIN_TYPE, cmd1, cmd2);
            } else {
                UDPAsyncTask.getAsyncTask().sendOnceBroadcast(GlobalConfig.ROBOT_IP, 7777,
                        9999, newAppFlag, GlobalConfig.BRAIN_TYPE, cmd1, cmd2);
            }
        }
        notifyOnStartConnect();
    }

    /**
     * Logs str and, when a connectState listener is set, sends it "type:str"; an empty type gives
     * ":str".
     */
    private void testLog(String type, String str) {
        LogMgr.d(str);
        if (TCPAsyncTask.getAsyncTask().connectState != null) {
            TCPAsyncTask.getAsyncTask().connectState.updateData(type + ":" + str);
        }
    }

    public class LocalBroadcastReceiver extends BroadcastReceiver {
        /**
         * Delivered on the main thread. Any action other than the QR and offline ones (only the
         * connect-failed event is registered) is kept in connectFailure.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            LogMgr.d("\u93ba\u30e6\u6579\u9a9e\u630e\u6331");
            if (intent.getAction().equals(SEND_QR_MESSAGE)) {
                LogMgr.d("SEND_QR_MESSAGE");
                if (null != intent && null != intent.getStringExtra("result")) {
                    // The code is "ssid,password[,wifi]": only the robot's ssid is logged.
                    testLog("result", intent.getStringExtra("result").split(",")[0]);
                    // The QR text is handed to HANDLER_6 with a 500 ms delay rather than analysed
                    // inside the receiver.
                    Message msg = new Message();
                    msg.what = HANDLER_6;
                    msg.obj = intent.getStringExtra("result");
                    handler.sendMessageDelayed(msg, 500);
                }
            } else if (intent.getAction().equals(SEND_OFFLINE_CONNECT_MESSAGE)) {
                LogMgr.d("SEND_OFFLINE_CONNECT_MESSAGE");
                offLineConnect();
            } else {
                connectFailure = intent;
            }
        }
    }

    /**
     * Drives joins and sends from system broadcasts. Offline mode only refreshes the broadcast
     * address. A Wi-Fi state change always closes TCP, and closes UDP sockets only when no attempt
     * is running.
     */
    public class NetworkChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogMgr.d(">>>>>>>>NetworkChangedReceiver: action = " + intent.getAction() + "  isConnect = " + isConnect);
            if (inOffLine) {
                LogMgr.d("");
                LogMgr.d(">>>>>>>>NetworkChangedReceiver: QUADS1 = " + Utils.bytesToString(GlobalConfig.QUADS));
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    GlobalConfig.QUADS = WIFIUtil.getBroadcastAddress(getApplication());
                    LogMgr.d(">>>>>>>>NetworkChangedReceiver: QUADS2 = " + Utils.bytesToString(GlobalConfig.QUADS));
                }
                return;
            }

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                TCPAsyncTask.getAsyncTask().close();
                if (!isConnect) {
                    UDPAsyncTask.getAsyncTask().closeAllSocket();
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // Every connectivity change recomputes the broadcast address and checks for an
                // update, even when no attempt is running.
                GlobalConfig.QUADS = WIFIUtil.getBroadcastAddress(getApplication());
                LogMgr.d(">>>>>>>>NetworkChangedReceiver: QUADS3 = " + Utils.bytesToString(GlobalConfig.QUADS));
                ScanQRAsyncTask.getAsyncTask().getVersionUpdator().checkF12Update();
                // When connected to "\"ssid\"" with ActivityConfigs.isNext set, the payload goes
                // out through sendMessage2Robot. Any other state, such as connecting or another
                // network, re-enables networkId through HANDLER_8 unless ssid is empty. For ssid
                // RB-3 the compared string is "\"RB-3\"".
                if (isConnect) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (info != null) {
                        boolean isReSentMessage = true;
                        if (NetworkInfo.State.CONNECTED == info.getState()) {
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            LogMgr.d(">>>>WifiInfo:" + wifiInfo);
                            String connectedSsid = null;
                            if (wifiInfo != null) {
                                connectedSsid = wifiInfo.getSSID();
                            }
                            String ssids = "\"" + ssid + "\"";
                            LogMgr.d(">>>>tmpSsid =" + ssids + " connectedSsid = " + connectedSsid + "  DialogActivity.isNext = " + ActivityConfigs.isNext);
                            if (ActivityConfigs.isNext && ssids.equals(connectedSsid)) {
                                isReSentMessage = false;
                                sendMessage2Robot();
                            }
                        }

                        if (ssid == null || "".equals(ssid.trim())) {
                            isReSentMessage = false;
                        }
                        LogMgr.d(">>>> isReSendMessage =" + isReSentMessage);
                        if (isReSentMessage) {
                            handler.removeMessages(HANDLER_8);
                            handler.sendEmptyMessage(HANDLER_8);
                        }
                    }
                    firstChaining = true;
                }
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                LogMgr.d(">>>> NetworkChangedReceiver  ssid = " + ssid);
                if ((ssid != null) && !"".equals(ssid.trim())) {
                    LogMgr.d(">>>> NetworkChangedReceiver  isProcWifiScanResult = " + isProcWifiScanResult);
                    // ScanResult.SSID is unquoted, so it is compared to ssid directly. A match
                    // calls chainingWIFI again, which checks security again and restarts the 40 s
                    // timeout. No match counts one miss through HANDLER_12.
                    if (isProcWifiScanResult) { // check ScanResult exists
                        List<ScanResult> results = wifiManager.getScanResults();
                        LogMgr.d(">>>> NetworkChangedReceiver ScanResult size = " + results.size());
                        for (ScanResult result : results) {
                            LogMgr.d(">>>> NetworkChangedReceiver ScanResult ssid = " + result.SSID);
                            if (result.SSID.equals(ssid)) {
                                LogMgr.e("");
                                chainingWIFI(ssid, pas);
                                return;
                            }
                        }
                        handler.sendEmptyMessage(HANDLER_12);
                    }
                }
            }
        }
    }

    /**
     * Asks the loading screen to close by sending the connect-success event.
     */
    private void closeLoadingDialog() {
        ActivityUtils.sendBroadCast(DalmeliaService.this, ActivityConfigs.BROADCAST_EVENT_SHOW_CONNECT_SUCCESS, null);
    }

    /**
     * The prompt for a failed connect that the user started, naming the robot of the
     * BROADCAST_EVENT_SHOW_CONNECT_FAILED broadcast.
     */
    public void showConnectFailedPrompt(Intent failure) {
        // Formats connect_failure with the robot IP extra from the failure broadcast and shows it
        // as error type 1.
        showPromptDialog(getResources().getString(Utils.getResourceIdByName("R.string.connect_failure"),
                failure.getStringExtra(ActivityConfigs.BUNDLE_KEY_ROBOT_IP)), 1);
    }

    /**
     * Called with the user's answer to the Wi-Fi dialog. For TYPE_2 the password is kept in
     * wifiPas and the robot's QR network is joined, so wifiSsid is not used. For TYPE_3 the given
     * network is joined. TYPE_1 only shows the loading screen.
     */
    public void next(String wifiSsid, String password) {
        testLog("",
                wifiNetType + "  wifiName:" + wifiSsid);
        testLog("",
                wifiNetType + "");
        wifiPas = password;
        showWIFILoadingDialog();
        if (wifiNetType == TYPE_2) {
            TCPAsyncTask.getAsyncTask().close();
            chainingWIFI(ssidQR, pasQR);
        } else if (wifiNetType == TYPE_3) {
            chainingWIFI(wifiSsid, password);
        }
    }

    /**
     * The user left the Wi-Fi dialog. Code 7 reaches showPromptDialog, which only logs it.
     */
    @Override
    public void nextBack() {
        closeDialog();
        notifyOnScanQRFailure(7, "");
    }

    /**
     * Does nothing when ScanQRAsyncTask has no dialog callback set.
     */
    public void cancelReconnect() {
        DialogEventCallback dialogEventCallback = ScanQRAsyncTask.getAsyncTask().getDialogEventCallback();
        if (null != dialogEventCallback) {
            dialogEventCallback.onCancelReconnect();
        }
    }

    @Override
    public void channelInactiveTCP(int port) {
        // Clears the serial number and heartbeat index, then posts the discontinue and tries a
        // reconnect at once. The Bran D version is cleared only when BRAIN_TYPE is not a Bran D
        // robot.
        GlobalConfig.ROBOT_SN = null;
        GlobalConfig.BRAIND_HEARDBEAT_INDEX = 0;
        notifyOnScanDiscontinue(port);
        LogMgr.e("" + port);
        fiveSecondReconnect();
        if (!RobotClass.isBranDRobot(GlobalConfig.BRAIN_TYPE)) {
            GlobalConfig.BRAIN_D_STM32_VERSION = "";
            ScanQRAsyncTask.getAsyncTask().setConnectedBrainDVersion(GlobalConfig.BRAIN_D_STM32_VERSION);
        }
        QTJni.SendSignal("result", "disconnect");
    }

    @Override
    public void channelActiveTCP(int port) {
        // Re-enables auto reconnect and IS_RECONNECT so that a later drop reconnects. Bran D
        // robots take version and type from brainDRobot when sendHeartBeatMessage set it, and
        // start the timer and keep-alive. Other robots send the confirm, cancel the reconnect
        // timeout and save ssidQR as hot_spot_ssid.
        ScanQRAsyncTask.getAsyncTask().setAutoReconnect(true);
        GlobalConfig.IS_RECONNECT = true;
        TCPAsyncTask.getAsyncTask().recoverKeepLiveListening();
        if (RobotClass.isBranDRobot(GlobalConfig.BRAIN_TYPE)) {//Braind Robot
            if (null != brainDRobot) {
                GlobalConfig.BRAIN_D_STM32_VERSION = brainDRobot.version;
                ScanQRAsyncTask.getAsyncTask().setConnectedBrainDVersion(brainDRobot.version);
                ScanQRAsyncTask.getAsyncTask().setConnectedRobotType(brainDRobot.type);
            } else {
                ScanQRAsyncTask.getAsyncTask().setConnectedRobotType(GlobalConfig.BRAIN_TYPE);
            }
            ClientDataProcess.getDataProcess().startTimer();
            TCPAsyncTask.getAsyncTask().sendKeepLiveMessage();
            closeLoadingDialog();
        } else {
            TCPAsyncTask.getAsyncTask().sendKeepLiveConfirmMessage();
            handler.removeMessages(HANDLER_9);
            if (null != ssidQR) {
                SharedPreferencesUtils.putString(getApplicationContext(), "hot_spot_ssid", ssidQR);
            }
        }
        LogMgr.e("#### channelActiveTCP SDK_VERSION = 1.1.1.9");
        notifyOnScanQRSuccess(0, "");
        QTJni.SendSignal("result", "connected");
    }

    /**
     * Saves the version that offLineConnect and fiveSecondReconnect read back.
     */
    public void saveBrainVersion() {
        SharedPreferencesUtils.putInt(getApplication(), "version", GlobalConfig.BRAIN_VERSION);
    }

    /**
     * Runs only when IS_RECONNECT and ActivityConfigs.isCancel are both set. It re-arms
     * IS_CONNECT_AGAIN and clears the running flag so that offLineConnect's checks pass. It marks
     * the attempt as not user-started and arms the 5 s HANDLER_9 timeout before trying.
     */
    public void fiveSecondReconnect() {
        if (!GlobalConfig.IS_RECONNECT) {
            LogMgr.d("");
            return;
        }

        if (!ActivityConfigs.isCancel) {
            LogMgr.e("!DialogActivity.isCancel" + (!ActivityConfigs.isCancel));
            return;
        }

        GlobalConfig.BRAIN_VERSION = SharedPreferencesUtils.getInt(getApplication(), "version", -1);
        if (GlobalConfig.BRAIN_VERSION <= 0) {
            LogMgr.e("GlobalConfig.BRAIN_VERSION:" + GlobalConfig.BRAIN_VERSION);
        }
        LogMgr.d("");
        GlobalConfig.IS_CONNECT_AGAIN = true;
        GlobalConfig.IS_CARRY_OUT_OFF = false;
        MessageThread.isScanConnectByUser = false;
        LogMgr.e(">>>> isScanConnectByUser:" + MessageThread.isScanConnectByUser);
        handler.removeMessages(HANDLER_9);
        handler.sendEmptyMessageDelayed(HANDLER_9, 5000);
        offLineConnect();
    }

    /**
     * Cancels pending join timeouts and re-enables before entering offline mode; analysisQR or
     * offLineConnect leaves it.
     */
    public void inOffLine() {
        handler.removeMessages(HANDLER_8);
        handler.removeMessages(HANDLER_1);
        handler.removeMessages(HANDLER_2);
        inOffLine = true;
    }

    /**
     * True only while a MessageThread is open and ip equals the stored robot IP.
     */
    public boolean isConnected(String ip) {
        return (MessageThread.isOpen() && ip.equals(GlobalConfig.ROBOT_IP));
    }

    /**
     * Clearing IS_CONNECT_AGAIN keeps offLineConnect from reconnecting. isfirst is re-armed for
     * the next hand-off, and isOffLine keeps UDP failures unreported.
     */
    public void closeAllConnection() {
        TCPAsyncTask.getAsyncTask().close();
        SendBroadcastThread.getBroadcastThread().closeAllSocket();
        GlobalConfig.IS_CONNECT_AGAIN = false;
        isfirst = true;
        isOffLine = true;
    }

    /**
     * Connects to a known robot without a QR scan. brainDRobot is kept for channelActiveTCP and
     * the keep-alive goes to robot.ip.
     */
    public void sendHeartBeatMessage(RobotBean robot) {
        isfirst = true;
        brainDRobot = robot;
        GlobalConfig.IS_CANCEL_CONNECT = false;
        UDPAsyncTask.getAsyncTask().addUDPResultCallback(resultCallback);
        ScanQRAsyncTask.getAsyncTask().setAutoReconnect(true);
        sendTCPKeepLiveMessage(robot.ip);
    }

    /**
     * Re-arms isfirst so that restartHeartBeatMessage always runs its steps.
     */
    public void pullUpHeartBeat(String ip) {
        isfirst = true;
        restartHeartBeatMessage(ip);
    }

    public void notifyOnStartConnect() {
        ScanQRAsyncTask.getAsyncTask().onStartConnect();
    }

    /**
     * Posts HANDLER_10 so that success handling runs on the main looper.
     */
    private void notifyOnScanQRSuccess(int errorCode, String response) {
        Message msg = new Message();
        msg.what = HANDLER_10;
        msg.arg1 = errorCode;
        msg.obj = response;
        handler.sendMessage(msg);
    }

    private void notifyScratchSuccess(int newType) {
        if (null != GlobalConfig.ROBOT_IP && !"".equals(GlobalConfig.ROBOT_IP.trim())) {
            threeExtensionContext.Instance().NotifyFlash("ConnectSucess", GlobalConfig.ROBOT_IP + "," + newType);
        }
    }

    /**
     * Sent at once, before the handler has processed the matching HANDLER_11.
     */
    private void notifyScratchError(int errorCode) {
        threeExtensionContext.Instance().NotifyFlash("Error", "" + errorCode);
    }

    private void notifyScratch(String key, String value) {
        threeExtensionContext.Instance().NotifyFlash(key, value);
    }

    /**
     * The port is boxed into obj for the HANDLER_5 case to unbox.
     */
    private void notifyOnScanDiscontinue(int port) {
        Message msg = new Message();
        msg.what = HANDLER_5;
        msg.obj = port;
        handler.sendMessage(msg);
        testLog("", port + "");
    }

    /**
     * Posts the failure for the handler and notifies the error code at once.
     */
    private void notifyOnScanQRFailure(int errorCode, String response) {
        Message msg = new Message();
        msg.what = HANDLER_11;
        msg.arg1 = errorCode;
        msg.obj = response;
        handler.sendMessage(msg);
        notifyScratchError(errorCode);
    }

    /**
     * Maps failure codes to prompts: 5, 8, 9 and 10 pick a message, and 7 only logs. Any other
     * code shows connect_failure_no_reconnect and turns off auto reconnect, but only when no
     * keep-alive is live; otherwise nothing is shown.
     */
    private void showPromptDialog(int error) {
        LogMgr.d(">>>> showPromptDialog errorType = " + error);
        switch (error) {
            case 5:
                showPromptDialog(getResources().getString(Utils.getResourceIdByName("R.string.hotspot_not_find")), 1);
                break;
            case 7:
                LogMgr.e("");
                break;
            case 8:
                closeDialog();
                showPromptDialog(getResources().getString(Utils.getResourceIdByName("R.string.connect_repeat")), 2);
                break;
            case 9://机器人类型不匹配
                showPromptDialog(getResources().getString(Utils.getResourceIdByName("R.string.type_mismatching")), 1);
                break;
            case 10:
                showPromptDialog(getResources().getString(Utils.getResourceIdByName("R.string.not_support_c")), 2);
                break;
            default:
                if (!TCPAsyncTask.getAsyncTask().getKeepLiveConnetState()) {
                    ScanQRAsyncTask.getAsyncTask().setAutoReconnect(false);
                    showPromptDialog(getResources().getString(Utils.getResourceIdByName("R.string.connect_failure_no_reconnect")), 1);//连接失败
                }
                break;
        }
    }

    public class DalmeliaBinder extends Binder {
        public DalmeliaService getService() {
            return DalmeliaService.this;
        }
    }

    @Override
    public void onDestroy() {
        LogMgr.d(">>>>>>>> AbiliService onDestroy");
        // Undoes the registrations made in init. The local manager is checked because it is
        // assigned only in registerLocalBroadcastReceiver.
        unregisterReceiver(changedReceiver);
        unregisterReceiver(screenBroadcastReceiver);
        ClientDataProcess.getDataProcess().closeTimer();
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
        LogMgr.stopExportLog();
        super.onDestroy();
    }

    private void doProcessBaseprotocol(byte[] data) {
        LogMgr.d(">>>> doProcessBaseprotocol data = " + Utils.bytesToString(data));
        if(data == null || data.length < 7)
            return;
        byte[] params = DataProcess.getData(data);
        if(params == null || params.length == 0)
            return;

        // Only byte 6 of 9 is read: params[0] is the length of a UTF-8 serial number that follows.
        if(data[5] == -16 &&
                data[6] == 9) {
            try {
                int length = params[0];
                // A signed byte length above 127 is negative and rejected, as is any length beyond
                // the bytes present. For params 3, A, B, C the serial becomes ABC.
                if(length > 0 && length <= params.length - 1) {
                    byte[] temp = new byte[length];
                    System.arraycopy(params, 1, temp, 0, length);
                    GlobalConfig.ROBOT_SN = new String(temp, "utf-8");
                    LogMgr.d(">>>> doProcessBaseprotocol GlobalConfig.ROBOT_SN = " + GlobalConfig.ROBOT_SN);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
