/*
 * Runs the app end to end as a Robolectric JUnit test: it starts the robot and web server (port
 * 81), sets the host's Wi-Fi to the robot's name, launches the main activity and calls its
 * UnityWrapperHandler's Unity2Platform_ methods in a fixed order. The helpers step, until and
 * print share the printed counter, so each message logged for Unity is printed once, before the
 * label of the next call. Calls whose result comes later are followed by until or
 * AndroidHost.waitFor, with a timeout in milliseconds, before the next call goes out.
 */
package com.dratafen.robotU;

import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.util.RobotClass;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.RobotStandIn;
import standin.WebServerStandIn;

/**
 * The start (README): does Unity's part and no more. With the robot and web server stand-ins up and the phone
 * on the robot's Wi-Fi, it calls the Unity2Platform_ methods in a user's order and prints what reaches Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private RobotStandIn robot;
    private WebServerStandIn web;
    /**
     * Count of AndroidHost.unityMessages() entries already printed; print moves it forward, and
     * until counts matches only below it.
     */
    private int printed;

    @After
    public void tearDown() throws Exception {
        robot.stop();
        web.stop();
        AndroidHost.reset();
    }

    @Test
    public void run() throws Exception {
        robot = new RobotStandIn(tmp.newFolder("robot"));
        robot.start();
        web = new WebServerStandIn(new File("stubs/standin/catalogue.json"), new File("stubs/standin/files"));
        web.start(81);
        AndroidHost.setWifi("Robot-80-0001");
        AndroidHost.launchMain();
        UnityWrapperHandler unity = MainActivity.unityWrapperHandler;

        step("InitScanLib(\"root\")", 100);
        unity.Unity2Platform_InitScanLib("root");
        step("HideSplash()", 100);
        unity.Unity2Platform_HideSplash();
        step("SetAppType(\"1\")", 100);
        unity.Unity2Platform_SetAppType("1");
        // Passes 0 ms because the QR text is fed right after the call; until then allows up to 15
        // s for the connect result.
        step("StartScanning(\"1\"), the camera sees \"Robot-80-0001,12345678\"", 0);
        unity.Unity2Platform_StartScanning("1");
        AndroidHost.feedQr("Robot-80-0001,12345678");
        until("Platform2Unity_OnConnectResultCB", 15000);
        AndroidHost.waitFor(() -> AndroidHost.countUnity("Platform2Unity_OnGetProgrammeRunState") > 0, 5000);
        step("GetStm32VersionData()", 500);
        unity.Unity2Platform_GetStm32VersionData();
        step("SendData(frame 03 01 [1 2 3])", 0);
        // The (byte) cast keeps only the low 8 bits of RobotClass.TYPE_201; the step label names
        // only the 3, the 1 and the payload.
        unity.Unity2Platform_SendData(DataProcess.buildProtocol((byte) RobotClass.TYPE_201, (byte) 3, (byte) 1, new byte[]{1, 2, 3}));
        until("Platform2Unity_OnReveiveDataSuccessIn9999", 5000);
        step("TCPSend(\"hello robot\", 7, 2)", 1000);
        unity.Unity2Platform_TCPSend("hello robot", 7, 2);
        File lesson = tmp.newFile("lesson.bin");
        Files.write(lesson.toPath(), new byte[30000]);
        step("SendFileToRobot(\"" + lesson.getName() + "\")", 0);
        unity.Unity2Platform_SendFileToRobot(lesson.getPath());
        until("Platform2Unity_OnDownLoadFileResult", 20000);
        File picture = tmp.newFile("face.png");
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        step("SetPicFile(\"" + picture.getName() + "\")", 0);
        unity.Unity2Platform_SetPicFile(picture.getPath());
        until("Platform2Unity_OnSendMediaResult", 20000);
        step("UpdateApp()", 0);
        unity.Unity2Platform_UpdateApp();
        // UpdateApp is checked on screen rather than through a Unity message: the run waits up to
        // 10 s for FragmentDialogActivity to be the top activity.
        AndroidHost.waitFor(() -> AndroidHost.top() instanceof com.dalmelia.apdemo.activity.FragmentDialogActivity, 10000);
        System.out.println("   (screen: " + AndroidHost.top().getClass().getSimpleName() + " offers the newer version)");
        step("DisConnect()", 0);
        unity.Unity2Platform_DisConnect();
        // until counts the connect results printed so far, so the earlier OnConnectResultCB does
        // not satisfy this wait and a new one is needed.
        until("Platform2Unity_OnConnectResultCB", 10000);
        AndroidHost.pump(2000);
        step("ScanLibEnterForward(\"\")", 0);
        unity.Unity2Platform_ScanLibEnterForward("");
        until("Platform2Unity_OnConnectResultCB", 15000);
        print();
        System.out.println("robot keeps: " + String.join(", ", robot.getStorage().list()));
    }

    /** Prints what reached Unity so far, names the next call, and lets ms pass. */
    private void step(String call, long ms) {
        print();
        System.out.println("> Unity2Platform_" + call);
        AndroidHost.pump(ms);
    }

    /** Waits for one more message of this method than has been printed. */
    private void until(String method, long ms) {
        // Lines read as "<object> <method> <message>", so split with limit 3 gives the method at
        // index 1 and leaves spaces inside the message out of the count.
        int seen = 0;
        List<String> lines = AndroidHost.unityMessages();
        // Only printed lines count: with printed = 4 and one OnConnectResultCB among them, seen is
        // 1, so a second one, even if it has arrived but is not printed yet, is the one waited
        // for.
        for (String line : lines.subList(0, printed)) {
            seen += line.split(" ", 3)[1].equals(method) ? 1 : 0;
        }
        AndroidHost.waitForUnity(method, seen, ms);
        AndroidHost.pump(200);
    }

    private void print() {
        List<String> lines = AndroidHost.unityMessages();
        // Starts at index printed, so lines shown by an earlier call are skipped; subList throws
        // IndexOutOfBoundsException if the list ever holds fewer than printed entries.
        for (String line : lines.subList(printed, lines.size())) {
            System.out.println("  < " + line);
        }
        printed = lines.size();
    }
}
