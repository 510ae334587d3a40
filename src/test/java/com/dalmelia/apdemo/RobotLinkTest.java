/*
 * Tests the app's robot link end to end under Robolectric. Each test creates a RobotStandIn robot
 * storing into a temporary folder, launches the main activity through AndroidHost and calls the
 * bridge on MainActivity.unityWrapperHandler the way Unity would. Results are read back from the
 * messages AndroidHost records as sent to Unity, picked by method name and by occurrence index.
 * The waitFor, waitForUnity and pump calls give the app's background tasks time to run, each
 * bounded by a timeout. The usual order is start, then scan, which joins the robot through a fed
 * QR code and waits for its first heartbeat. A few tests call the SDK singletons UDPAsyncTask,
 * SendFileAsyncTask and DataProcess directly instead of going through Unity.
 */
package com.dalmelia.apdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.async.TCPAsyncTask;
import com.dalmelia.apdemo.async.UDPAsyncTask;
import com.dalmelia.apdemo.control.ClientDataProcess;
import com.dalmelia.apdemo.control.SendFileAsyncTask;
import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.interfaced.TCPResultCallback;
import com.dalmelia.apdemo.sri.util.JsonFileUtils;
import com.dalmelia.apdemo.util.RobotClass;
import com.dratafen.robotU.AndroidHost;
import com.dratafen.robotU.MainActivity;
import com.dratafen.robotU.UnityWrapperHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.RobotStandIn;

/**
 * The robot link (UDP commands, heartbeat, TCP messages, files, media) against the robot stand-in
 * on 127.0.0.2, driven through the Unity bridge as Unity drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotLinkTest {
    /**
     * Unity method names the app calls. Recorded messages are matched against these strings
     * exactly, so each must equal, letter for letter, the name the bridge sends.
     */
    private static final String DATA_9999 = "Platform2Unity_OnReveiveDataSuccessIn9999";
    private static final String CONNECT_RESULT = "Platform2Unity_OnConnectResultCB";
    private static final String FILE_RESULT = "Platform2Unity_OnDownLoadFileResult";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Created in start, so it stays null if a test fails before that point; tearDown checks for
     * null before stopping it.
     */
    private RobotStandIn robot;
    /**
     * Set only after launchMain returns, so tearDown resets AndroidHost only when an app was
     * actually launched.
     */
    private boolean launched;

    @After
    public void tearDown() throws Exception {
        // The reset sits in a try and the robot stop in its finally, so the robot's sockets are
        // released even when AndroidHost.reset throws.
        try {
            if (launched) {
                AndroidHost.reset();
            }
        } finally {
            if (robot != null) {
                robot.stop();
            }
        }
    }

    /**
     * Reads MainActivity's static handler on every call rather than caching it. Tests call this
     * only after start has launched the activity.
     */
    private static UnityWrapperHandler unity() {
        return MainActivity.unityWrapperHandler;
    }

    /** Starts the robot and the app, which is on the robot's hotspot. */
    private void start(String unityObject) throws Exception {
        // The robot stores what it receives in this folder. Tests read the results back through
        // robot.getStorage() and compare them with what they sent.
        robot = new RobotStandIn(tmp.newFolder("robot"));
        robot.start();
        // The Wi-Fi name is set before launch, and it equals the first field of the QR text fed in
        // scan, so the app finds itself already on that network.
        AndroidHost.setWifi("Robot-80-0001");
        AndroidHost.launchMain();
        launched = true;
        // A null object skips InitScanLib. initScanLibNamesTheObjectThatGetsUdpData relies on this
        // to show that UDP data is withheld until an object is named.
        if (unityObject != null) {
            unity().Unity2Platform_InitScanLib(unityObject);
        }
    }

    /** Joins the robot by its QR code and waits for its first heartbeat. */
    private void scan() throws Exception {
        scan("3");
    }

    /** As scan(), for this app type; type 3 asks no SN. */
    private void scan(String appType) throws Exception {
        unity().Unity2Platform_StartScanning(appType);
        // The first comma-separated field is the same network name that start passed to setWifi.
        AndroidHost.feedQr("Robot-80-0001,12345678");
        // The middle argument picks which occurrence of the method to wait for. Here 0 means the
        // first connect result, which must be "Connect".
        assertEquals("Connect", AndroidHost.waitForUnity(CONNECT_RESULT, 0, 15000));
        assertTrue(AndroidHost.waitFor(() -> "1.2.3.4".equals(last("Platform2Unity_OnGetStm32")), 5000));
    }

    private void connect() throws Exception {
        start("root");
        scan();
    }

    /** The last message of this method that reached Unity, or null. */
    private static String last(String method) {
        // Returns null when the method has reached Unity no times at all, so callers can compare
        // with equals on a literal without a null check.
        List<String> texts = AndroidHost.unityTexts(method);
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    /** Port-9999 data that reached this Unity object, Base64-decoded. */
    private static List<byte[]> received9999(String object) {
        List<byte[]> data = new ArrayList<>();
        for (String line : AndroidHost.unityMessages()) {
            // Each recorded line is object, method and text separated by spaces. The limit of 3
            // keeps any spaces inside the text in parts[2].
            String[] parts = line.split(" ", 3);
            if (parts[0].equals(object) && parts[1].equals(DATA_9999)) {
                // Literal backslash-n sequences in the recorded text are removed before decoding,
                // so a Base64 payload wrapped over several lines decodes as one string.
                data.add(Base64.decode(parts[2].replace("\\n", ""), Base64.DEFAULT));
            }
        }
        return data;
    }

    /**
     * Arrays.equals compares lengths too, so callers pass the exact 60-byte form, for example {7,
     * 8, 9} padded with 57 zeros.
     */
    private static boolean received9999(String object, byte[] expected) {
        for (byte[] data : received9999(object)) {
            if (Arrays.equals(expected, data)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        // The generator is seeded with the length, so a given size always yields the same bytes. A
        // failing transfer test therefore reproduces with identical content.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    private File file(String name, byte[] content) throws Exception {
        // Each file is written into the temporary root, apart from the robot's folder. Reusing a
        // name replaces the earlier content.
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    // An instance started only to bring the task to the front ends at once and leaves the link open.
    @Test
    public void anInstanceBroughtToTheFrontLeavesTheLinkOpen() throws Exception {
        connect();
        // This intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, as a relaunch that only raises the
        // existing task would.
        Intent front = new Intent(AndroidHost.app(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Only create() is run, because the duplicate is expected to start finishing during
        // creation.
        ActivityController<MainActivity> duplicate = Robolectric.buildActivity(MainActivity.class, front).create();
        assertTrue(duplicate.get().isFinishing());
        duplicate.destroy();
        // The pause lets any cleanup triggered by destroying the duplicate reach the link before
        // its state is checked.
        AndroidHost.pump(1500);
        assertTrue(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
        // A single connect result means no "Disconnect" was reported while the duplicate was torn
        // down.
        assertEquals(1, AndroidHost.countUnity(CONNECT_RESULT));
    }

    // UDP data reaches Unity only after InitScanLib, and then the object it names.
    @Test
    public void initScanLibNamesTheObjectThatGetsUdpData() throws Exception {
        start(null);
        scan();
        byte[] data = {7, 8, 9};
        unity().Unity2Platform_SendData(data);
        AndroidHost.pump(1500);
        // Without InitScanLib no Unity object is named yet, so the robot's answer must not appear.
        assertEquals(0, AndroidHost.countUnity(DATA_9999));

        unity().Unity2Platform_InitScanLib("bridge");
        unity().Unity2Platform_SendData(data);
        // The answer is matched as the sent bytes zero-padded to 60.
        assertTrue(AndroidHost.waitFor(() -> received9999("bridge", Arrays.copyOf(data, 60)), 3000));
    }

    // Each heartbeat reply reports versions and run state; CloseHeartBeat stops them until OpenHeartBeat.
    @Test
    public void heartbeatRepliesReachUnityUntilClosed() throws Exception {
        connect();
        // "530" and "0" are the brain version and run state in the robot's first heartbeat reply.
        assertEquals("530", AndroidHost.waitForUnity("Platform2Unity_OnGetBrainVersion", 0, 1000));
        assertEquals("0", AndroidHost.waitForUnity("Platform2Unity_OnGetProgrammeRunState", 0, 1000));
        // Changing the robot's run state must show up in a later heartbeat report, which proves
        // the reports track each reply rather than only the first.
        robot.programmeRun = 1;
        assertTrue(AndroidHost.waitFor(() -> "1".equals(last("Platform2Unity_OnGetProgrammeRunState")), 5000));

        unity().Unity2Platform_CloseHeartBeat();
        // The half-second pause lets replies already in flight arrive before the baseline count is
        // taken.
        AndroidHost.pump(500);
        int count = AndroidHost.countUnity("Platform2Unity_OnGetStm32");
        AndroidHost.pump(4500);
        // No STM32 report may arrive during the following 4.5 s while the heartbeat is closed.
        assertEquals(count, AndroidHost.countUnity("Platform2Unity_OnGetStm32"));
        unity().Unity2Platform_OpenHeartBeat();
        assertTrue(AndroidHost.waitFor(() -> AndroidHost.countUnity("Platform2Unity_OnGetStm32") > count, 5000));
        // The link is still up after the 5 s pause in heartbeats.
        assertTrue(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
    }

    // 8 s without a heartbeat reply disconnects.
    @Test
    public void silencePastEightSecondsDisconnects() throws Exception {
        connect();
        robot.answerHeartbeats = false;
        long silentFrom = System.currentTimeMillis();
        // Index 1 is the second connect result; the first was the "Connect" from scan.
        assertEquals("Disconnect", AndroidHost.waitForUnity(CONNECT_RESULT, 1, 14000));
        // Checks that the disconnect comes no sooner than 5.5 s after the robot goes quiet. The 14
        // s wait at the previous line bounds it from above.
        assertTrue(System.currentTimeMillis() - silentFrom > 5500);
    }

    // GetStm32VersionData reports what the last heartbeat reply said.
    @Test
    public void stm32AndBrainVersionsComeFromTheHeartbeat() throws Exception {
        start("root");
        unity().Unity2Platform_GetStm32VersionData();
        // Before any heartbeat, the reports are "" for STM32 and "-1" for the brain version.
        assertEquals("", AndroidHost.waitForUnity("Platform2Unity_OnGetStm32", 0, 1000));
        assertEquals("-1", AndroidHost.waitForUnity("Platform2Unity_OnGetBrainVersion", 0, 1000));

        scan();
        // Counting the existing brain-version reports lets the next waitForUnity wait for the
        // report triggered by this call rather than an earlier one.
        int count = AndroidHost.countUnity("Platform2Unity_OnGetBrainVersion");
        unity().Unity2Platform_GetStm32VersionData();
        assertEquals("530", AndroidHost.waitForUnity("Platform2Unity_OnGetBrainVersion", count, 1000));
        assertEquals("1.2.3.4", last("Platform2Unity_OnGetStm32"));
    }

    // SendData goes to the robot's port 9999; its answer reaches Unity Base64-encoded.
    // CloseAllSocket stops the data on 9999, and the next SendData is answered again.
    @Test
    public void sendDataAnswerReachesUnityBase64UntilCloseAllSocket() throws Exception {
        connect();
        byte[] data = "raw unity bytes".getBytes();
        unity().Unity2Platform_SendData(data);
        // The SDK hands non-frame datagrams on as their first 60 bytes.
        assertTrue(AndroidHost.waitFor(() -> received9999("root", Arrays.copyOf(data, 60)), 3000));

        unity().Unity2Platform_CloseAllSocket();
        AndroidHost.pump(1500);
        byte[] stray = "after close".getBytes();
        try (DatagramSocket robotPort = new DatagramSocket(new InetSocketAddress("127.0.0.3", 9999))) {
            robotPort.send(new DatagramPacket(stray, stray.length, InetAddress.getLoopbackAddress(), RobotStandIn.APP_PORT));
        }
        byte[] again = "raw unity bytes again".getBytes();
        unity().Unity2Platform_SendData(again);
        // The second SendData must be answered, which shows it works again after CloseAllSocket.
        assertTrue(AndroidHost.waitFor(() -> received9999("root", Arrays.copyOf(again, 60)), 3000));
        // The stray is checked only after the later answer has arrived, which gives it time to
        // have been delivered if anything had still been reading.
        assertFalse(received9999("root", Arrays.copyOf(stray, 60)));
    }

    // A resent UDP command that the robot answers at its last send is no failure.
    @Test
    public void aCommandAnsweredAtItsLastSendIsNoFailure() throws Exception {
        start(null);
        List<String> outcomes = new CopyOnWriteArrayList<>();
        UDPAsyncTask.getAsyncTask().addUDPResultCallback(new UDPAsyncTask.UDPResultCallback() {
            @Override
            public void onSuccess(InetAddress fromIp, int fromPort, byte[] data) {
                outcomes.add("answer from " + fromIp.getHostAddress());
            }

            @Override
            public void onFailure(String failureMsg) {
                outcomes.add("failure");
            }
        });
        try (DatagramSocket lateRobot = new DatagramSocket(new InetSocketAddress("127.0.0.3", 7777))) {
            new Thread(() -> {
                try {
                    // The thread swallows MAX_TIME sends without answering, then answers once
                    // after the last one.
                    for (int i = 0; i < UDPAsyncTask.MAX_TIME; i++) {
                        lateRobot.receive(new DatagramPacket(new byte[1024], 1024));
                    }
                    byte[] answer = DataProcess.buildProtocol((byte) RobotClass.TYPE_201, (byte) 0xA0, (byte) 0x00, new byte[0]);
                    lateRobot.send(new DatagramPacket(answer, answer.length, InetAddress.getLoopbackAddress(), RobotStandIn.APP_PORT));
                } catch (IOException e) {
                    // the test has ended
                }
            }).start();
            UDPAsyncTask.getAsyncTask().sendOnceBroadcast("127.0.0.3", 7777, RobotStandIn.APP_PORT, new byte[0], RobotClass.TYPE_201, 0x00, 0x01);
            assertTrue(AndroidHost.waitFor(() -> !outcomes.isEmpty(), 12000));
            // Three more seconds give a late onFailure time to be added, which the exact-list
            // assertion at the next line would then catch.
            AndroidHost.pump(3000);
            // Exactly one outcome is allowed: the answer, with neither a failure nor a duplicate.
            assertEquals(Arrays.asList("answer from 127.0.0.3"), outcomes);
        }
    }

    // TCPSend puts its frame on the message channel; the robot answers with the same code and payload.
    @Test
    public void tcpSendDeliversItsFrame() throws Exception {
        connect();
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        ClientDataProcess.getDataProcess().addCommonTcpListener(new TCPResultCallback() {
            @Override
            public void onSuccess(byte[] frame) {
                frames.add(frame);
            }

            @Override
            public void onFailure(String failureResult) {
            }
        });
        unity().Unity2Platform_TCPSend("move forward", 0x33, 2);
        // In the received frame, byte 5 must be 0xA0 and byte 6 the code 0x33 passed to TCPSend,
        // and the payload must be the sent text.
        assertTrue(AndroidHost.waitFor(() -> frames.stream().anyMatch(f -> f[5] == (byte) 0xA0 && f[6] == 0x33
                && "move forward".equals(new String(DataProcess.getData(f)))), 3000));
    }

    // SendFileToRobot delivers the same bytes and reports "1"; a missing file reports "0".
    @Test
    public void sendFileToRobotDeliversTheBytes() throws Exception {
        connect();
        // 25000 bytes fill two 10240-byte chunks and leave 4520 bytes for a third.
        byte[] content = randomBytes(25000);
        unity().Unity2Platform_SendFileToRobot(file("lesson.bin", content).getPath());
        assertEquals("1", AndroidHost.waitForUnity(FILE_RESULT, 0, 15000));
        assertArrayEquals(content, Files.readAllBytes(new File(robot.getStorage(), "lesson.bin").toPath()));

        unity().Unity2Platform_SendFileToRobot(new File(tmp.getRoot(), "missing.bin").getPath());
        assertEquals("0", AndroidHost.waitForUnity(FILE_RESULT, 1, 5000));

        // A size that is a multiple of the 10 KB chunk still ends with the end frame.
        byte[] twoChunks = randomBytes(20480);
        unity().Unity2Platform_SendFileToRobot(file("two-chunks.bin", twoChunks).getPath());
        assertEquals("1", AndroidHost.waitForUnity(FILE_RESULT, 2, 15000));
        assertArrayEquals(twoChunks, Files.readAllBytes(new File(robot.getStorage(), "two-chunks.bin").toPath()));
    }

    // Past brain version 522 a transfer resumes where the robot's partial file ends.
    @Test
    public void sendFileResumesAPartialTransfer() throws Exception {
        connect();
        byte[] content = randomBytes(30000);
        // The robot's partial file holds the first 10240 bytes, so a resuming sender only needs to
        // supply bytes 10240 to 29999 to produce the whole file.
        Files.write(new File(robot.getStorage(), "lesson.bin.part").toPath(), Arrays.copyOf(content, 10240));
        unity().Unity2Platform_SendFileToRobot(file("lesson.bin", content).getPath());
        assertEquals("1", AndroidHost.waitForUnity(FILE_RESULT, 0, 15000));
        assertArrayEquals(content, Files.readAllBytes(new File(robot.getStorage(), "lesson.bin").toPath()));
    }

    // SetPicFile uploads a picture the robot lacks ("1"), then plays it.
    @Test
    public void setPicFileUploadsThenPlays() throws Exception {
        connect();
        List<byte[]> playAnswers = new CopyOnWriteArrayList<>();
        UDPAsyncTask.getAsyncTask().addUDPResultCallback(new UDPAsyncTask.UDPResultCallback() {
            @Override
            public void onSuccess(InetAddress fromIp, int fromPort, byte[] data) {
                // Only answers with byte 5 equal to 0xA6 and byte 6 equal to 1 are kept, and only
                // their payload is stored.
                if (data[5] == (byte) 0xA6 && data[6] == 1) {
                    playAnswers.add(DataProcess.getData(data));
                }
            }

            @Override
            public void onFailure(String failureMsg) {
            }
        });
        byte[] picture = randomBytes(12000);
        unity().Unity2Platform_SetPicFile(file("pic.png", picture).getPath());
        assertEquals("1", AndroidHost.waitForUnity("Platform2Unity_OnSendMediaResult", 0, 15000));
        // The robot stores the picture under default/ rather than at the top of its storage.
        assertArrayEquals(picture, Files.readAllBytes(new File(robot.getStorage(), "default/pic.png").toPath()));
        assertTrue(AndroidHost.waitFor(() -> playAnswers.size() == 2, 3000));
        // Two answers are expected, in order: the first payload starts with 1 and the second with
        // 0.
        assertEquals(1, playAnswers.get(0)[0]);
        assertEquals(0, playAnswers.get(1)[0]);
    }

    // DisConnect closes the link for good: "Disconnect", and no 5-second reconnect.
    @Test
    public void disconnectClosesWithoutReconnect() throws Exception {
        connect();
        unity().Unity2Platform_DisConnect();
        assertEquals("Disconnect", AndroidHost.waitForUnity(CONNECT_RESULT, 1, 5000));
        // Six seconds covers the 5-second reconnect delay. The count of two connect results,
        // "Connect" and "Disconnect", shows no reconnect happened.
        AndroidHost.pump(6000);
        assertFalse(TCPAsyncTask.getAsyncTask().getKeepLiveConnetState());
        assertEquals(2, AndroidHost.countUnity(CONNECT_RESULT));
    }

    // The SDK's own calls once connected: the robot's SN, whether the robot has a file, the shipped voice list.
    @Test
    public void sdkCallsAnswerOnceConnected() throws Exception {
        start("root");
        // App type 1, unlike 3, makes the app ask for the robot's SN, which the robot reports as
        // "SN-80".
        scan("1");
        assertTrue(AndroidHost.waitFor(() -> "SN-80".equals(ScanQRAsyncTask.getAsyncTask().getRobotSN()), 5000));

        File lesson = file("lesson.bin", randomBytes(5000));
        List<Byte> hasFile = new CopyOnWriteArrayList<>();
        SendFileAsyncTask.SendFileCallBack check = new SendFileAsyncTask.SendFileCallBack() {
            public void onSuccess(byte[] bytes) {
                // Only the first payload byte of the answer is kept, the flag checked below.
                hasFile.add(DataProcess.getData(bytes)[0]);
            }

            public void onFailure(int status, String message) {
            }

            public void updateProgress(float progress) {
            }
        };
        SendFileAsyncTask.getAsyncTask().checkFileExist(0, 4, lesson.getPath(), "lesson.bin", false, check);
        assertTrue(AndroidHost.waitFor(() -> hasFile.size() == 1, 5000));
        assertEquals(1, (int) hasFile.get(0)); // 1: send it
        unity().Unity2Platform_SendFileToRobot(lesson.getPath());
        assertEquals("1", AndroidHost.waitForUnity(FILE_RESULT, 0, 15000));
        SendFileAsyncTask.getAsyncTask().checkFileExist(0, 4, lesson.getPath(), "lesson.bin", false, check);
        assertTrue(AndroidHost.waitFor(() -> hasFile.size() == 2, 5000));
        assertEquals(0, (int) hasFile.get(1)); // 0: the robot has it

        // Reads the "m0" list through JsonFileUtils with the app context. Its first "radio" entry
        // must name hello.txt.
        JSONObject m0 = new JSONObject(JsonFileUtils.getJsonString("m0", "", AndroidHost.app()));
        assertEquals("hello.txt", m0.getJSONArray("radio").getJSONObject(0).getString("file"));

        // A byte-array payload ([type][form][length int4][crc32 int4][name], then the bytes) of more than one chunk.
        byte[] content = randomBytes(25000);
        byte[] name = "blob.bin".getBytes();
        // The header is 10 bytes: byte 0 the type, left 0; byte 1 the form, 4; bytes 2 to 5 the
        // content length; bytes 6 to 9 the crc32, left 0. The name follows, then the content, so
        // 10 + 8 + 25000 bytes in all.
        byte[] payload = new byte[10 + name.length + content.length];
        payload[1] = 4;
        System.arraycopy(DataProcess.intToByteArray(content.length), 0, payload, 2, 4);
        System.arraycopy(name, 0, payload, 10, name.length);
        System.arraycopy(content, 0, payload, 10 + name.length, content.length);
        // The name length is passed separately so the sender knows where the name ends and the
        // content begins. With a null callback this transfer reports nothing to Unity.
        SendFileAsyncTask.getAsyncTask().sendFile(payload, name.length, null);
        File part = new File(robot.getStorage(), "blob.bin.part");
        // The robot keeps this transfer as blob.bin.part, which must grow to the full 25000 bytes.
        assertTrue(AndroidHost.waitFor(() -> part.length() == content.length, 5000));
        assertArrayEquals(content, Files.readAllBytes(part.toPath()));
        // A file sent after it goes out as itself.
        byte[] after = randomBytes(3000);
        unity().Unity2Platform_SendFileToRobot(file("after.bin", after).getPath());
        // Index 1 follows lesson.bin's result at index 0, because the byte-array send above
        // produced no Unity result.
        assertEquals("1", AndroidHost.waitForUnity(FILE_RESULT, 1, 15000));
        assertArrayEquals(after, Files.readAllBytes(new File(robot.getStorage(), "after.bin").toPath()));
    }

    // A file command that the robot leaves unanswered fails after 15 s, on the main thread as every result.
    @Test
    public void anUnansweredFileCheckFailsOnTheMainThread() throws Exception {
        connect();
        robot.answerFiles = false;
        List<String> failures = new CopyOnWriteArrayList<>();
        SendFileAsyncTask.getAsyncTask().checkBrainDFileExist(RobotClass.TYPE_201, 0x11, file("voice.txt", randomBytes(100)).getPath(),
                "voice.txt", new SendFileAsyncTask.SendFileCallBack() {
                    public void onSuccess(byte[] bytes) {
                    }

                    public void onFailure(int status, String message) {
                        // Records both the status and whether the callback ran on the main looper.
                        failures.add(status + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " elsewhere"));
                    }

                    public void updateProgress(float progress) {
                    }
                });
        assertTrue(AndroidHost.waitFor(() -> !failures.isEmpty(), 20000));
        // The expected first failure is status 8, delivered on the main thread.
        assertEquals("8 on main", failures.get(0));
    }

    // A frame survives the codec; a corrupted or cut one is rejected.
    @Test
    public void frameRoundTripAndCorruptionIsRejected() {
        byte[] payload = "default/pic.png".getBytes();
        byte[] frame = DataProcess.buildProtocol((byte) RobotClass.TYPE_201, (byte) 0x22, (byte) 0x01, payload);
        // Bytes 2 and 3 hold a big-endian count, and the frame's total length is that count plus
        // 4.
        assertEquals(4 + (((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF)), frame.length);
        assertArrayEquals(frame, DataProcess.dataVerify(frame, frame.length));
        assertArrayEquals(payload, DataProcess.getData(frame));
        // getFullData must extract the exact frame from a 1024-byte buffer whose tail is zeros.
        assertArrayEquals(frame, DataProcess.getFullData(Arrays.copyOf(frame, 1024)));
        // A negative value must survive intToByteArray and bytesToInt4 unchanged.
        assertEquals(-2, DataProcess.bytesToInt4(DataProcess.intToByteArray(-2), 0));

        // A length one byte short of the frame must be rejected, with dataVerify returning null.
        assertNull(DataProcess.dataVerify(frame, frame.length - 1));
        // Flipping a single bit at index 13 must also make dataVerify return null.
        frame[13] ^= 0x10;
        assertNull(DataProcess.dataVerify(frame, frame.length));
    }
}
