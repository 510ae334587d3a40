package com.dalmelia.apdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelia.apdemo.activity.DialogActivity;
import com.dalmelia.apdemo.activity.ScanActivity;
import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.enums.FuncTypeEnum;
import com.dalmelia.apdemo.service.DalmeliaService;
import com.dalmelia.apdemo.interfaced.ConnectStateChangeCallback;
import com.dalmelia.apdemo.util.ActivityConfigs;
import com.dalmelia.apdemo.util.GlobalConfig;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;
import com.dratafen.robotU.AndroidHost;
import com.dratafen.robotU.MainActivity;
import com.dratafen.robotU.UnityWrapperHandler;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import standin.RobotStandIn;
import standin.WebServerStandIn;

/** Connecting: QR scan, reconnect, BrainD robot list and firmware, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConnectFlowTest {
    /**
     * This Unity callback carries "Connect" or "Disconnect". Tests read its reports by index, 0
     * being the test's first.
     */
    private static final String CONNECT = "Platform2Unity_OnConnectResultCB";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private RobotStandIn robot;
    private WebServerStandIn web;
    private File storage;

    @After
    public void tearDown() throws Exception {
        if (robot != null) {
            robot.stop();
        }
        if (web != null) {
            web.stop();
        }
        // Also called mid-test in screenOffClosesTheLinkAndScreenOnReconnects to clear the BrainD
        // session before the 201 one.
        AndroidHost.reset();
    }

    private static UnityWrapperHandler unity() {
        return MainActivity.unityWrapperHandler;
    }

    /** Starts a robot of this type (none for 0), joins the phone to Wi-Fi ssid and starts the app. */
    private MainActivity start(int robotType, String ssid) throws Exception {
        // A type of 0 starts no robot. Otherwise the robot gets a fresh folder, where it stores
        // files sent to it; newerBrainDFirmwareIsSentWhenTheUserAgrees reads them back from there.
        if (robotType != 0) {
            storage = tmp.newFolder();
            robot = new RobotStandIn(storage, robotType);
            robot.start();
        }
        // The Wi-Fi is set before launch, so MainActivity starts already on that network.
        AndroidHost.setWifi(ssid);
        MainActivity main = AndroidHost.launchMain();
        // The scan library is initialised here, before any StartScanning call.
        unity().Unity2Platform_InitScanLib("root");
        return main;
    }

    private static void scan(String qr) throws Exception {
        unity().Unity2Platform_StartScanning("3");
        // The QR text is SSID,password. StartScanning opens the scanner first, and the code is fed
        // after it.
        AndroidHost.feedQr(qr);
    }

    private void connect201() throws Exception {
        // The SSID carries 80, which is TYPE_201, and the phone is already on it. This is the path
        // without the password dialog of the hotspot test.
        start(RobotClass.TYPE_201, "Robot-80-0001");
        scan("Robot-80-0001,12345678");
        assertEquals("Connect", AndroidHost.waitForUnity(CONNECT, 0, 15000));
    }

    private static String string(String name) {
        // Resolves a string resource by name, the same way the SDK does.
        return AndroidHost.app().getString(Utils.getResourceIdByName("R.string." + name));
    }

    /** The DialogActivity on top once its message is the one of this string. */
    private static DialogActivity waitForDialog(String message) {
        return waitForDialogText(string(message));
    }

    private static DialogActivity waitForDialogText(String text) {
        // Polls for up to 10 s until the top activity is a DialogActivity whose tv_confirm_content
        // shows exactly this text. Other dialogs on top are waited past, not failed on.
        assertTrue("dialog " + text, AndroidHost.waitFor(() -> {
            Activity top = AndroidHost.top();
            TextView content = top instanceof DialogActivity ? view(top, "tv_confirm_content", TextView.class) : null;
            return content != null && text.equals(content.getText().toString());
        }, 10000));
        return (DialogActivity) AndroidHost.top();
    }

    private static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    private static <T extends View> T view(Activity activity, String id, Class<T> type) {
        // An unknown id name resolves to 0, so findViewById and the cast give null.
        return type.cast(activity.findViewById(Utils.getResourceIdByName("R.id." + id)));
    }

    @Test
    public void qrOfTheRobotOnTheConnectedWifiConnects() throws Exception {
        connect201();
        // The robot's address reaches Unity and is also kept in GlobalConfig.ROBOT_IP.
        assertEquals("127.0.0.2", AndroidHost.waitForUnity("Platform2Unity_OnGetIp", 0, 1000));
        assertEquals("127.0.0.2", GlobalConfig.ROBOT_IP);
        waitForDialog("text_brain_b_connected");
    }

    @Test
    public void qrOfTheRobotHotspotWithThePhoneOnItsOwnWifiConnects() throws Exception {
        start(RobotClass.TYPE_201, "HomeWifi");
        AndroidHost.setNetworksInRange("HomeWifi", "Robot-80-0001");
        scan("Robot-80-0001,12345678");
        // The robot is handed the phone's Wi-Fi, then found on it.
        DialogActivity password = AndroidHost.waitForTop(DialogActivity.class, 10000);
        // Gives the dialog time to lay out before its views are used.
        AndroidHost.pump(300);
        view(password, "id_et_wifi_pas", EditText.class).setText("home-password");
        view(password, "id_btn_next", View.class).performClick();
        // The 30 s timeout, longer than the other connects, covers the robot joining HomeWifi and
        // being found there.
        assertEquals("Connect", AndroidHost.waitForUnity(CONNECT, 0, 30000));
        assertEquals("127.0.0.2", GlobalConfig.ROBOT_IP);
        // The phone ends on HomeWifi, reported in quotes as WifiManager does.
        assertEquals("\"HomeWifi\"", ((WifiManager) AndroidHost.app().getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo().getSSID());
        // Neither password reaches the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Each log line is checked for both the typed Wi-Fi password and the password from the
            // QR code.
            assertFalse(item.msg, item.msg.contains("home-password") || item.msg.contains("12345678"));
        }
    }

    @Test
    public void qrOfAnotherRobotTypeEndsInTheMismatchPrompt() throws Exception {
        start(RobotClass.TYPE_201, "Robot-13-0001");
        // 13 in the SSID differs from the expected 80, so the SDK reports Disconnect and shows
        // type_mismatching.
        scan("Robot-13-0001,12345678");
        assertEquals("Disconnect", AndroidHost.waitForUnity(CONNECT, 0, 10000));
        waitForDialog("type_mismatching");
        // The 1.5 s pause shows that no late OnGetIp and no second CONNECT report follow the
        // refusal.
        AndroidHost.pump(1500);
        assertEquals(0, AndroidHost.countUnity("Platform2Unity_OnGetIp"));
        assertEquals(1, AndroidHost.countUnity(CONNECT));
    }

    @Test
    public void qrWithoutARobotTypeEndsInTheMismatchPrompt() throws Exception {
        start(RobotClass.TYPE_201, "Robot80");
        // The SSID has no dash-separated type field, so it is refused the same way as a wrong
        // type.
        scan("Robot80,12345678");
        assertEquals("Disconnect", AndroidHost.waitForUnity(CONNECT, 0, 10000));
        waitForDialog("type_mismatching");
    }

    @Test
    public void qrWithTooFewFieldsIsRefused() throws Exception {
        start(RobotClass.TYPE_201, "Robot-80-0001");
        // Without a password field the code is refused with the no-reconnect failure, and ROBOT_IP
        // stays unset.
        scan("Robot-80-0001");
        assertEquals("Disconnect", AndroidHost.waitForUnity(CONNECT, 0, 10000));
        waitForDialog("connect_failure_no_reconnect");
        AndroidHost.pump(1500);
        assertEquals(0, AndroidHost.countUnity("Platform2Unity_OnGetIp"));
        assertEquals("", GlobalConfig.ROBOT_IP);
    }

    @Test
    public void leavingTheScannerCancels() throws Exception {
        // No robot is started, because the test only opens and leaves the scanner.
        start(0, "Robot-80-0001");
        unity().Unity2Platform_StartScanning("3");
        ScanActivity scan = AndroidHost.waitForTop(ScanActivity.class, 5000);
        assertNotNull(scan);
        // Backing out reports Disconnect and finishes the scanner.
        scan.onBackPressed();
        assertEquals("Disconnect", AndroidHost.waitForUnity(CONNECT, 0, 5000));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void secondScanWhileConnectedAsksToReconnect() throws Exception {
        connect201();
        waitForDialog("text_brain_b_connected");
        unity().Unity2Platform_StartScanning("3");
        DialogActivity dialog = waitForDialog("is_break_connect");
        // The reconnect question is a type 4 dialog, the same type
        // dialogButtonsTappedBeforeTheServiceIsBound builds.
        assertEquals(4, dialog.getIntent().getIntExtra("type", 0));
        AndroidHost.pump(300);
        // Still one report, so asking does not drop the robot before the user answers.
        assertEquals(1, AndroidHost.countUnity(CONNECT));

        // Confirming drops the robot and opens the scanner again.
        view(dialog, "btn_confirm", View.class).performClick();
        assertNotNull(AndroidHost.waitForTop(ScanActivity.class, 5000));
        // The Disconnect is report 1, after the first Connect.
        assertEquals("Disconnect", AndroidHost.waitForUnity(CONNECT, 1, 10000));
    }

    // A dialog button tapped before the dialog is bound to the service does not end the app.
    @Test
    public void dialogButtonsTappedBeforeTheServiceIsBound() throws Exception {
        // No robot is needed, because only dialog buttons are exercised.
        start(0, "Robot-80-0001");
        // Binding has not completed yet while it is held back.
        shadowOf(AndroidHost.app()).declareComponentUnbindable(new ComponentName(AndroidHost.app(), DalmeliaService.class));
        DialogActivity prompt = Robolectric.buildActivity(DialogActivity.class,
                new Intent().putExtra("type", 3).putExtra("message", "hello")).setup().get();
        view(prompt, "btn_confirm", View.class).performClick();
        // A type 3 prompt closes on confirm even while unbound.
        assertTrue(prompt.isFinishing());
        DialogActivity choice = Robolectric.buildActivity(DialogActivity.class, new Intent().putExtra("type", 4)
                .putExtra(ActivityConfigs.BUNDLE_KEY_MESSAGE, "R.string.is_break_connect")).setup().get();
        view(choice, "btn_confirm", View.class).performClick();
        assertFalse(choice.isFinishing()); // nothing happens until it is bound
    }

    @Test
    public void settingsButtonOfThe201DialogReachesUnity() throws Exception {
        connect201();
        DialogActivity dialog = waitForDialog("text_brain_b_connected");
        view(dialog, "input_wifi_201_btn_seting", View.class).performClick();
        // The settings button reports "1" to Unity and closes the dialog.
        assertEquals("1", AndroidHost.waitForUnity("Platform2Unity_OnSettingClick", 0, 5000));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void disconnectThenEnterForwardReconnects() throws Exception {
        connect201();
        assertEquals("1.2.3.4", AndroidHost.waitForUnity("Platform2Unity_OnGetStm32", 0, 5000));
        unity().Unity2Platform_DisConnect();
        assertEquals("Disconnect", AndroidHost.waitForUnity(CONNECT, 1, 10000));
        // Two seconds with no third report show that the SDK does not reconnect by itself after a
        // Unity disconnect.
        AndroidHost.pump(2000);
        assertEquals(2, AndroidHost.countUnity(CONNECT));

        // EnterForward reconnects without a new scan. Its Connect is report 2, followed by a
        // second OnGetIp at index 1.
        unity().Unity2Platform_ScanLibEnterForward("");
        assertEquals("Connect", AndroidHost.waitForUnity(CONNECT, 2, 15000));
        assertEquals("127.0.0.2", AndroidHost.waitForUnity("Platform2Unity_OnGetIp", 1, 1000));
    }

    @Test
    public void screenOffClosesTheLinkAndScreenOnReconnects() throws Exception {
        // The BrainD pass counts ConnectStateChangeCallback events and the 201 pass counts CONNECT
        // reports, so one loop checks both through a Supplier.
        List<String> events = connectBrainD();
        screenOffAndOnTwice(() -> events, "discontinue", "success");
        // The SN thread must be done before the host is reset and the robot stopped.
        waitForTheSnQueryToEnd();
        AndroidHost.reset();
        robot.stop();
        // start builds a new 201 robot and folder in the robot field, in place of the stopped C0
        // one.
        connect201();
        screenOffAndOnTwice(() -> AndroidHost.unityTexts(CONNECT), "Disconnect", "Connect");
    }

    /** Each cycle, as Android plays it, closes the link once, shows no failure prompt and connects again. */
    private static void screenOffAndOnTwice(Supplier<List<String>> outcomes, String closed, String connected) {
        for (int cycle = 0; cycle < 2; cycle++) {
            // This is the count before the cycle. In the 201 pass the first cycle starts at 1
            // after Connect; the close lands at index 1 and the reconnect at 2, and the second
            // cycle starts at 3.
            int seen = outcomes.get().size();
            AndroidHost.setScreenOn(false);
            assertTrue(AndroidHost.waitFor(() -> outcomes.get().size() > seen, 10000));
            // After the first new outcome, 2 s more must bring no second one, so each screen-off
            // closes the link exactly once.
            AndroidHost.pump(2000);
            assertEquals(Arrays.asList(closed), outcomes.get().subList(seen, outcomes.get().size()));
            AndroidHost.setScreenOn(true);
            assertTrue(AndroidHost.waitFor(() -> outcomes.get().size() > seen + 1, 15000));
            // The reconnect must be the very next outcome, at seen + 1.
            assertEquals(connected, outcomes.get().get(seen + 1));
            Activity top = AndroidHost.top();
            // The screen-off close must not bring up the no-reconnect failure prompt.
            assertFalse(top instanceof DialogActivity && string("connect_failure_no_reconnect")
                    .equals(view(top, "tv_confirm_content", TextView.class).getText().toString()));
        }
    }

    /** Scans for BrainD robots the way an SDK user does and picks the first one listed. */
    private List<String> connectBrainD() throws Exception {
        MainActivity main = start(RobotClass.TYPE_C0, "HomeWifi");
        List<String> events = new ArrayList<>();
        // The type is set before startScan, as an SDK user would set it.
        ScanQRAsyncTask.getAsyncTask().setType(RobotClass.TYPE_C0);
        // The callback records each outcome as a string, such as "success" or "failure 3", in
        // events.
        ScanQRAsyncTask.getAsyncTask().startScan(0, "1.0.0", new ConnectStateChangeCallback() {
            public void onStartConnect() {
            }

            public void onSuccess(int type, String text) {
                events.add("success");
            }

            public void onFailure(int type, String text) {
                events.add("failure " + type);
            }

            public void onDiscontinue(int port) {
                events.add("discontinue");
            }

            public void onKeepLive(byte[] data) {
            }
        });
        ScanC0Activity scan = AndroidHost.waitForTop(ScanC0Activity.class, 5000);
        assertNotNull(scan);
        ListView list = view(scan, "id_robot_list", ListView.class);
        // Waits for the robot's answer to the broadcast to be listed.
        assertTrue(AndroidHost.waitFor(() -> list.getAdapter().getCount() > 0, 10000));
        AndroidHost.pump(300);
        // After a further 300 ms there is still one entry, so the same robot is not listed twice.
        assertEquals(1, list.getAdapter().getCount());
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("127.0.0.2", ((TextView) item.findViewById(Utils.getResourceIdByName("R.id.id_robot_ip"))).getText());
        // The entry shows the robot's address, and its family name with the version it reported.
        assertEquals("C0 1.2.3.4", ((TextView) item.findViewById(Utils.getResourceIdByName("R.id.id_robot_name"))).getText());

        // Picking the entry connects, closes the scanner and returns to MainActivity.
        list.performItemClick(item, 0, 0);
        assertTrue(AndroidHost.waitFor(() -> events.contains("success"), 15000));
        assertTrue(scan.isFinishing() || scan.isDestroyed());
        assertEquals("127.0.0.2", GlobalConfig.ROBOT_IP);
        assertEquals(RobotClass.TYPE_C0, ScanQRAsyncTask.getAsyncTask().getConnectedRobotType());
        assertEquals(main, AndroidHost.waitForTop(MainActivity.class, 1000));
        return events;
    }

    @Test
    public void brainDRobotAnsweringTheBroadcastIsListedAndConnects() throws Exception {
        List<String> events = connectBrainD();
        AndroidHost.pump(2500);
        // 2.5 s after success, nothing more has arrived: no discontinue and no failure.
        assertEquals("[success]", events.toString()); // heartbeats keep it connected
    }

    @Test
    public void pickedBrainDRobotThatCannotBeReachedShowsTheFailureAndTheListStays() throws Exception {
        start(RobotClass.TYPE_C0, "HomeWifi");
        ScanQRAsyncTask.getAsyncTask().setType(RobotClass.TYPE_C0);
        ScanQRAsyncTask.getAsyncTask().startScan(0, "1.0.0", FuncTypeEnum.APP_U_FUNC_CONNECT_ROBOT);
        ScanC0Activity scan = AndroidHost.waitForTop(ScanC0Activity.class, 5000);
        ListView list = view(scan, "id_robot_list", ListView.class);
        assertTrue(AndroidHost.waitFor(() -> list.getAdapter().getCount() == 1, 10000));
        // A second robot answers the discovery but takes no TCP connection.
        byte[] answer = DataProcess.buildProtocol((byte) RobotClass.TYPE_C0, (byte) 0xA0, (byte) 0x30, "1.0.0.0".getBytes());
        try (DatagramSocket unreachable = new DatagramSocket(new InetSocketAddress("127.0.0.3", 0))) {
            unreachable.send(new DatagramPacket(answer, answer.length, InetAddress.getLoopbackAddress(), RobotStandIn.APP_PORT));
        }
        assertTrue(AndroidHost.waitFor(() -> list.getAdapter().getCount() == 2, 5000));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The failure text is connect_failure formatted with the unreachable address.
        DialogActivity prompt = waitForDialogText(AndroidHost.app().getString(
                Utils.getResourceIdByName("R.string.connect_failure"), "127.0.0.3"));
        // The scanner stays open so another robot can be picked.
        assertFalse(scan.isFinishing());
        view(prompt, "btn_confirm", View.class).performClick();
        // Confirming returns to the same scanner instance with its list.
        assertEquals(scan, AndroidHost.waitForTop(ScanC0Activity.class, 5000));

        // The first robot, the reachable one, still connects from that list.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(AndroidHost.waitFor(() -> scan.isFinishing() || scan.isDestroyed(), 15000));
        assertEquals("127.0.0.2", GlobalConfig.ROBOT_IP);
        // No SN thread is left running into tearDown.
        waitForTheSnQueryToEnd();
    }

    /** Once connected, the SDK asks the robot's SN; its thread looks every 500 ms and ends once it has the SN. */
    private static void waitForTheSnQueryToEnd() {
        assertTrue(AndroidHost.waitFor(() -> "SN-30".equals(ScanQRAsyncTask.getAsyncTask().getRobotSN()), 5000));
        // 600 ms is longer than the 500 ms polling period, so the thread has one more turn to see
        // the SN and end.
        AndroidHost.pump(600);
    }

    @Test
    public void newerBrainDFirmwareIsSentWhenTheUserAgrees() throws Exception {
        web = new WebServerStandIn(new File("stubs/standin/catalogue.json"), new File("stubs/standin/files"));
        // The server starts before connecting, so it is up for the firmware check that follows the
        // connection.
        web.start(81);
        connectBrainD();
        // The robot reports STM32 1.2.3.4, the server has 1.2.3.5 for type 30.
        assertTrue(AndroidHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(Utils.getResourceIdByName("R.id.id_btn_update")).performClick();

        ScanC0Activity progress = AndroidHost.waitForTop(ScanC0Activity.class, 5000);
        assertNotNull(progress);
        // The ScanC0Activity class also serves as the upgrade progress screen, told apart by
        // activity_action.
        assertEquals(ScanC0Activity.ACTION_UPGRADE, progress.getIntent().getIntExtra("activity_action", 0));
        TextView text = view(progress, "id_update_progress_text", TextView.class);
        String success = string("txt_c_update_success");
        assertTrue(AndroidHost.waitFor(() -> success.equals(text.getText().toString()), 20000));
        // The robot stored the sent file as 1.2.3.5.bin in its folder, byte for byte equal to the
        // one served.
        assertArrayEquals(bytes("stubs/standin/files/firmware/c0-1.2.3.5.bin"), bytes(storage + "/1.2.3.5.bin"));
    }

    @Test
    public void fFirmwareIsFetchedOffTheRobotWifi() throws Exception {
        web = new WebServerStandIn(new File("stubs/standin/catalogue.json"), new File("stubs/standin/files"));
        web.start(81);
        // No robot is started; F firmware is fetched with the phone on its home Wi-Fi.
        start(0, "HomeWifi");
        // Only F2's path is waited for; F1's file is expected to be ready by then too.
        assertTrue(AndroidHost.waitFor(() -> ScanQRAsyncTask.getAsyncTask().getFUpdatePath(RobotClass.TYPE_F2, "") != null, 10000));
        assertArrayEquals(bytes("stubs/standin/files/firmware/f1-2.bin"),
                bytes(ScanQRAsyncTask.getAsyncTask().getFUpdatePath(RobotClass.TYPE_F1, "")));
        assertArrayEquals(bytes("stubs/standin/files/firmware/f2-2.bin"),
                bytes(ScanQRAsyncTask.getAsyncTask().getFUpdatePath(RobotClass.TYPE_F2, "")));
    }
}
