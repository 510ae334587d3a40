/*
 * Runs the SDK's app update, voice-file sync and download code end to end under Robolectric,
 * calling it through MainActivity.unityWrapperHandler the way Unity does. AndroidHost launches the
 * activities the app starts and pumps its threads and main looper. Each test serves a catalogue
 * from a WebServerStandIn on port 81, copied from the shipped one with text replacements. The sync
 * tests also connect a RobotStandIn whose storage is a temporary folder. A lifecycle callback
 * records every FragmentDialogActivity as it is created, so even dialogs that close quickly can be
 * checked, and tearDown stops both servers and resets the SDK's static state.
 */
package com.dalmelia.apdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.dalmelia.apdemo.activity.FragmentDialogActivity;
import com.dalmelia.apdemo.activity.ScanC0Activity;
import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.enums.FuncTypeEnum;
import com.dalmelia.apdemo.sri.domain.GetJsonFileInterface;
import com.dalmelia.apdemo.sri.util.DownLoadPath;
import com.dalmelia.apdemo.sri.util.DownLoadUtils;
import com.dalmelia.apdemo.util.PathUtils;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;
import com.dratafen.robotU.AndroidHost;
import com.dratafen.robotU.MainActivity;

import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.RobotStandIn;
import standin.WebServerStandIn;

/** App update, voice-file sync and the download service, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UpdateSyncTest {
    /**
     * Folder of served files; the tests compare downloaded and robot-side bytes against the copies
     * here.
     */
    private static final File FILES = new File("stubs/standin/files");
    /**
     * Read once when the class loads; read turns an IOException into a RuntimeException, so a
     * missing file fails class initialisation rather than a single test.
     */
    private static final String CATALOGUE = read(new File("stubs/standin/catalogue.json"));

    /**
     * Gives each test fresh catalogue, robot storage and download folders, which are deleted
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Both servers stay null unless a test starts them, so tearDown checks each one for null
     * before stopping it.
     */
    private WebServerStandIn web;
    private RobotStandIn robot;
    /** Every FragmentDialogActivity created, also one that ends before it is seen on top. */
    private final List<Activity> dialogs = new CopyOnWriteArrayList<>();
    /**
     * Runs for every lifecycle stage of every activity; only the CREATED stage of a
     * FragmentDialogActivity is kept, so each dialog is added exactly once.
     */
    private final ActivityLifecycleCallback recorder = (activity, stage) -> {
        if (stage == Stage.CREATED && activity instanceof FragmentDialogActivity) {
            dialogs.add(activity);
        }
    };

    @Before
    public void setUp() {
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(recorder);
    }

    @After
    public void tearDown() throws Exception {
        ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(recorder);
        if (robot != null) {
            robot.stop();
        }
        if (web != null) {
            web.stop();
        }
        // Ends activities and services and restores the SDK's static fields, so singletons such as
        // ScanQRAsyncTask start fresh in the next test.
        AndroidHost.reset();
    }

    /** Starts the web server with the shipped catalogue changed by (from, to) pairs; returns the catalogue file. */
    private File startWeb(String... replace) throws IOException {
        File catalogue = tmp.newFile("catalogue.json");
        writeCatalogue(catalogue, replace);
        web = new WebServerStandIn(catalogue, FILES);
        web.start(81);
        return catalogue;
    }

    /**
     * Applies the (from, to) pairs in order to the shipped text, and each from must be present, so
     * a catalogue that no longer contains it fails the test. With no pairs the shipped catalogue
     * is written unchanged: the call at 120 uses this to put version 2 back.
     */
    private static void writeCatalogue(File catalogue, String... replace) throws IOException {
        String text = CATALOGUE;
        for (int i = 0; i < replace.length; i += 2) {
            assertTrue(text.contains(replace[i]));
            text = text.replace(replace[i], replace[i + 1]);
        }
        Files.write(catalogue.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void updateIsOfferedOnlyWhenTheStoreHasANewerVersion() throws Exception {
        // Lowers the served version_code from 2 to 1, equal to the app's own version, so no update
        // should be offered.
        File catalogue = startWeb("\"version_code\": 2", "\"version_code\": 1");
        MainActivity main = AndroidHost.launchMain();
        MainActivity.unityWrapperHandler.Unity2Platform_InitScanLib("root");
        MainActivity.unityWrapperHandler.Unity2Platform_UpdateApp();
        // Gives the update check time to run; MainActivity must still be on top, with no dialog
        // and no installer intent.
        AndroidHost.pump(2000);
        assertEquals(main, AndroidHost.top());
        assertTrue(dialogs.isEmpty());
        assertTrue(AndroidHost.otherIntents().isEmpty());

        writeCatalogue(catalogue); // the store now has version 2, the app is version 1
        MainActivity.unityWrapperHandler.Unity2Platform_UpdateApp();
        // With the shipped catalogue back, version 2 is newer than the app's 1, so the update
        // dialog must come to the top.
        FragmentDialogActivity dialog = AndroidHost.waitForTop(FragmentDialogActivity.class, 5000);
        assertNotNull(dialog);
        dialog.findViewById(Utils.getResourceIdByName("R.id.tv_update_show")).performClick();

        // No activity of this app handles the install intent, so AndroidHost records it in
        // otherIntents instead of launching it.
        assertTrue(AndroidHost.waitFor(() -> !AndroidHost.otherIntents().isEmpty(), 10000));
        Intent install = AndroidHost.otherIntents().get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(PathUtils.APP_UPGRADE + "/robotU-2.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        // The saved APK must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(FILES, "robotU-2.apk").toPath()), Files.readAllBytes(apk.toPath()));
        assertTrue(dialog.isFinishing());

        // The store's APK cannot be fetched: the user is told, and the screen stays for another try.
        writeCatalogue(catalogue, "robotU-2.apk", "robotU-3.apk");
        MainActivity.unityWrapperHandler.Unity2Platform_UpdateApp();
        // The first dialog is already finishing, so the new one is taken from the recorder as the
        // second created dialog rather than waited for on top.
        assertTrue(AndroidHost.waitFor(() -> dialogs.size() == 2, 5000));
        Activity retry = dialogs.get(1);
        retry.findViewById(Utils.getResourceIdByName("R.id.tv_update_show")).performClick();
        String failed = main.getString(Utils.getResourceIdByName("R.string.text_update_lib_down_failed"));
        assertTrue(AndroidHost.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(retry.isFinishing());
    }

    /** Connects the SDK to the BrainD robot stand-in the way an SDK user does: ScanC0Activity's robot list. */
    private MainActivity connectBrainD() throws Exception {
        // The caller must build robot first; the Wi-Fi set next makes AndroidHost's DHCP data
        // point the broadcast address at the robot.
        robot.start();
        AndroidHost.setWifi("HomeWifi");
        MainActivity main = AndroidHost.launchMain();
        MainActivity.unityWrapperHandler.Unity2Platform_InitScanLib("root");
        ScanQRAsyncTask.getAsyncTask().setType(RobotClass.TYPE_M0);
        ScanQRAsyncTask.getAsyncTask().startScan(0, "1.0.0", FuncTypeEnum.APP_U_FUNC_CONNECT_ROBOT);
        ScanC0Activity scan = AndroidHost.waitForTop(ScanC0Activity.class, 5000);
        assertNotNull(scan);
        ListView list = scan.findViewById(Utils.getResourceIdByName("R.id.id_robot_list"));
        assertTrue(AndroidHost.waitFor(() -> list.getAdapter().getCount() > 0, 10000));
        // Clicking the first robot in the list starts the connection, and the sync that the caller
        // waits for follows from it.
        list.performItemClick(null, 0, 0);
        return main;
    }

    /**
     * A dialog that has only called finish already counts as gone, because AndroidHost destroys
     * finishing activities on its next step.
     */
    private static boolean gone(Activity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }

    /** The sync dialog the app opens, once it has closed. */
    private Activity syncDialogClosed() {
        // Waits up to 15 s for the first created dialog, taken as the sync dialog, then up to 20 s
        // for it to close.
        assertTrue(AndroidHost.waitFor(() -> !dialogs.isEmpty(), 15000));
        Activity sync = dialogs.get(0);
        assertTrue(AndroidHost.waitFor(() -> gone(sync), 20000));
        return sync;
    }

    @Test
    public void voiceSyncSendsOnlyTheFilesTheRobotLacks() throws Exception {
        startWeb();
        File storage = tmp.newFolder("robot");
        File hello = new File(storage, "hello.txt");
        Files.copy(new File(FILES, "voice/m0/hello.txt").toPath(), hello.toPath());
        // The robot already holds hello.txt, given an old timestamp, so sending it again would
        // show up as a changed modification time.
        assertTrue(hello.setLastModified(1000000L));
        robot = new RobotStandIn(storage, RobotClass.TYPE_M0);
        MainActivity main = connectBrainD();

        // The robot reports JSON version "0": the sync runs without asking.
        syncDialogClosed();
        assertEquals(main.getString(Utils.getResourceIdByName("R.string.txt_sync_update_success")),
                ShadowToast.getTextOfLatestToast());
        // Each of the three files must be in both the app's audio download folder and the robot's
        // storage, equal to the served bytes.
        for (String name : new String[]{"hello.txt", "bye.txt", "count.txt"}) {
            byte[] served = Files.readAllBytes(new File(FILES, "voice/m0/" + name).toPath());
            assertArrayEquals(served, Files.readAllBytes(new File(DownLoadPath.getDownLoadAudio(main), name).toPath()));
            assertArrayEquals(served, Files.readAllBytes(new File(storage, name).toPath()));
        }
        assertEquals(1000000L, hello.lastModified()); // the robot had it: not sent again
        // The reported media version moves from "0" to "4", the version the catalogue gives these
        // files.
        assertTrue(AndroidHost.waitFor(() -> "4".equals(ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(main)), 6000));

        // The JSON of the synced version is kept, and fetched again from the server once deleted.
        String[] path = new String[2];
        // Slot 0 receives the success path and slot 1 the failure message; an array lets the
        // anonymous callback store values that the test reads afterwards.
        GetJsonFileInterface callback = new GetJsonFileInterface() {
            @Override
            public void onSuccess(String jsonPath) {
                path[0] = jsonPath;
            }

            @Override
            public void onFailure(String message) {
                path[1] = message;
            }
        };
        // The kept file answers at once, so path[0] is checked without waiting.
        ScanQRAsyncTask.getAsyncTask().getRobotJsonPath(callback);
        assertEquals(DownLoadPath.getJsonFile(main), path[0]);
        assertTrue(path[0].endsWith("/m0__4.json"));
        String json = read(new File(path[0]));
        assertTrue(json.contains("\"count.txt\""));
        // Once the file is deleted, the answer arrives only after a new fetch, so the test waits
        // for it; the fetched JSON must equal the kept one, with no failure reported.
        assertTrue(new File(path[0]).delete());
        path[0] = null;
        ScanQRAsyncTask.getAsyncTask().getRobotJsonPath(callback);
        assertTrue(AndroidHost.waitFor(() -> path[0] != null, 5000));
        assertEquals(DownLoadPath.getJsonFile(main), path[0]);
        assertEquals(json, read(new File(path[0])));
        assertNull(path[1]);
    }

    @Test
    public void aSyncListTheServerCannotServeFails() throws Exception {
        // Adds a missing.txt entry at version 4 next to count.txt; the server has no such file.
        startWeb("\"voice/m0/count.txt\": \"4\"", "\"voice/m0/count.txt\": \"4\", \"voice/m0/missing.txt\": \"4\"");
        File storage = tmp.newFolder("robot");
        robot = new RobotStandIn(storage, RobotClass.TYPE_M0);
        MainActivity main = connectBrainD();

        syncDialogClosed();
        assertNotEquals(main.getString(Utils.getResourceIdByName("R.string.txt_sync_update_success")),
                ShadowToast.getTextOfLatestToast());
        // Extra time lets any late transfer show itself before the checks that the robot storage
        // is still empty, the media version is still "0" and no missing.txt was saved.
        AndroidHost.pump(2500);
        assertEquals(0, storage.list().length); // nothing sent
        assertEquals("0", ScanQRAsyncTask.getAsyncTask().getBrainDMediaVersion(main));
        assertFalse(new File(DownLoadPath.getDownLoadAudio(main), "missing.txt").exists());
    }

    /**
     * Reads a file as UTF-8. Wrapping the IOException lets it be used in the static CATALOGUE
     * initialiser and in lambdas.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void downloadServiceRestartsAFailedDownload() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        flaky.createContext("/", exchange -> {
            // The size probe and the first download fail with a server error; later requests are served.
            byte[] body = "voice".getBytes(StandardCharsets.UTF_8);
            // requests counts every request outside /broken/. The first two get status 500, later
            // ones 200, each with the same body, so the third request is the first one served
            // successfully.
            exchange.sendResponseHeaders(requests.incrementAndGet() <= 2 ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        AtomicInteger broken = new AtomicInteger();
        // This more specific context takes the /broken/ paths and always answers 500 with no body
        // (length -1).
        flaky.createContext("/broken/", exchange -> {
            broken.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        flaky.start();
        try {
            AndroidHost.launchMain();
            File dir = tmp.newFolder("downloads");
            DownLoadUtils.statrLoad("http://127.0.0.1:" + flaky.getAddress().getPort() + "/a.mp3", dir.getPath(), null);
            File file = new File(dir, "a.mp3");
            assertTrue(AndroidHost.waitFor(file::exists, 10000));
            assertEquals("voice", read(file));
            // Exactly three requests means one restart, and no further tries once the download
            // succeeded.
            assertEquals(3, requests.get());
            // Its completion is handled on the shared AsyncTask pool, not on a thread pool of its own that stays.
            AndroidHost.pump(500);
            // pool-N-thread-M is the default naming of Executors' thread factory; no thread with
            // such a name may remain after the download.
            assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches("pool-\\d+-thread-\\d+")));

            // A download that keeps failing is restarted a few times, then left.
            DownLoadUtils.statrLoad("http://127.0.0.1:" + flaky.getAddress().getPort() + "/broken/b.mp3", dir.getPath(), null);
            // After more than two tries the test lets 2 s pass, then checks that the count stays
            // the same over one more second, which shows the restarts have stopped.
            assertTrue(AndroidHost.waitFor(() -> broken.get() > 2, 5000));
            AndroidHost.pump(2000);
            int tries = broken.get();
            AndroidHost.pump(1000);
            assertEquals(tries, broken.get());
        } finally {
            // stop(0) closes the server at once, even when an assertion has failed.
            flaky.stop(0);
        }
    }
}
