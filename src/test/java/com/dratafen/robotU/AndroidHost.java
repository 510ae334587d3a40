package com.dratafen.robotU;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Pair;

import com.dalmelia.apdemo.service.DalmeliaService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric, which records but does not run what the app starts: it creates the
 * bound DalmeliaService, launches the activities that the app starts (one stack, the covered one stopped, a
 * finished one destroyed), lets real threads and the paused main looper run, points Wi-Fi at the robot
 * stand-in on 127.0.0.2, joins the networks that the app enables, feeds the camera, and puts the SDK's
 * static state back after each test.
 */
public final class AndroidHost {
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final List<Intent> otherIntents = new ArrayList<>();
    private static ServiceController<DalmeliaService> service;
    private static final List<ServiceController<? extends Service>> startedServices = new ArrayList<>();
    private static Map<Field, Object> snapshot;
    private static Pair<Integer, Boolean> joinedNetwork;

    private AndroidHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the SDK service for binding and launches MainActivity, as the launcher would. */
    public static MainActivity launchMain() {
        snapshot();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.buildService(DalmeliaService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DalmeliaService.class),
                service.get().onBind(new Intent()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        stack.add(main);
        pump(100);
        return main.get();
    }

    /** Connects the device to Wi-Fi ssid, whose DHCP data makes 127.0.0.2 (the robot stand-in) the broadcast address. */
    public static void setWifi(String ssid) {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0200007F;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    /** The Wi-Fi networks in range, each WPA2; a scan that the app asks for finds them. */
    public static void setNetworksInRange(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            results.add(ShadowScanResult.newInstance(ssid, "00:00:00:00:00:0" + results.size(), "[WPA2-PSK-CCMP]", -40, 2412));
        }
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    /** Joins the network that the app last enabled, as Android does, and tells the app that Wi-Fi connected. */
    private static void joinEnabledNetwork() {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
        if (enabled == null || enabled == joinedNetwork) {
            return;
        }
        joinedNetwork = enabled;
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (config.networkId == enabled.first) {
                setWifi(config.SSID.replace("\"", ""));
                Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
                connected.putExtra(WifiManager.EXTRA_NETWORK_INFO,
                        ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
                app().sendBroadcast(connected);
            }
        }
    }

    /** Turns the screen off or on as Android does: the activity on top stops before SCREEN_OFF, restarts before SCREEN_ON. */
    public static void setScreenOn(boolean on) {
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        if (on) {
            top.restart().resume();
        } else {
            top.pause().stop();
        }
        app().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    /** Lets about ms of real time pass for the app's threads and its main looper. */
    public static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Pumps until the condition holds or timeoutMs passes; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    /** What reached Unity, one "object method message" line each. */
    public static List<String> unityMessages() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The texts of the Unity messages of this method so far, in order. */
    public static List<String> unityTexts(String method) {
        List<String> texts = new ArrayList<>();
        for (String line : unityMessages()) {
            String[] parts = line.split(" ", 3);
            if (parts[1].equals(method)) {
                texts.add(parts.length > 2 ? parts[2] : "");
            }
        }
        return texts;
    }

    /** Waits for the next Unity message of this method after the first skip ones; its text, or null. */
    public static String waitForUnity(String method, int skip, long timeoutMs) {
        return waitFor(() -> unityTexts(method).size() > skip, timeoutMs) ? unityTexts(method).get(skip) : null;
    }

    public static int countUnity(String method) {
        return unityTexts(method).size();
    }

    /** The activity on top of the stack. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Waits until an activity of this class is on top. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T waitForTop(Class<T> type, long timeoutMs) {
        return waitFor(() -> type.isInstance(top()), timeoutMs) ? (T) top() : null;
    }

    /** Intents the app started that no activity of this app handles (Wi-Fi settings, the package installer). */
    public static List<Intent> otherIntents() {
        return otherIntents;
    }

    /** Shows the running ScanActivity's camera a preview frame that holds a QR code with this text. */
    public static void feedQr(String text) throws Exception {
        Activity scan = waitForTop(com.dalmelia.apdemo.activity.ScanActivity.class, 5000);
        Camera camera = null;
        for (Field field : scan.getClass().getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                camera = (Camera) field.get(scan);
            }
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                nv21[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        for (int i = size.width * size.height; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        pump(50);
    }

    private static void step() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            launch(intent);
        }
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            startService(intent);
        }
        joinEnabledNetwork();
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                stack.remove(i);
                if (i == stack.size()) {
                    controller.pause();
                    if (!stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                }
                controller.stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Creates a started service once; later starts of the same service reach the running one. */
    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        if (intent.getComponent().getClassName().equals(DalmeliaService.class.getName())) {
            return; // binding is recorded as a start too; the bound service already runs
        }
        for (ServiceController<? extends Service> running : startedServices) {
            if (running.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                running.withIntent(intent).startCommand(0, 0);
                return;
            }
        }
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            startedServices.add(Robolectric.buildService(type, intent).create().startCommand(0, 0));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void launch(Intent intent) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type = null;
        try {
            if (component != null) {
                type = (Class<? extends Activity>) Class.forName(component.getClassName());
            }
        } catch (ClassNotFoundException e) {
            type = null;
        }
        if (type == null) {
            otherIntents.add(intent);
            return;
        }
        ActivityController<? extends Activity> covered = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (covered != null) {
            covered.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        if (covered != null && !covered.get().isFinishing()) {
            covered.stop();
        }
    }

    /** Closes the robot links, ends the activities and the service, and puts the SDK's static state back. */
    public static void reset() throws Exception {
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                stack.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already stopped by the app itself
            }
        }
        stack.clear();
        otherIntents.clear();
        com.dalmelia.apdemo.async.TCPAsyncTask.getAsyncTask().close();
        com.dalmelia.apdemo.control.SendBroadcastThread.getBroadcastThread().closeAllSocketSyn();
        com.dalmelia.apdemo.control.ClientDataProcess.getDataProcess().closeTimer();
        pump(200);
        if (service != null) {
            service.destroy();
            service = null;
        }
        for (ServiceController<? extends Service> started : startedServices) {
            started.destroy();
        }
        startedServices.clear();
        restore();
    }

    /** Records the initial static state of every SDK class, once, before the first test touches it. */
    private static void snapshot() {
        if (snapshot != null) {
            return;
        }
        snapshot = new HashMap<>();
        File root = new File("target/classes");
        List<File> files = new ArrayList<>();
        collect(root, files);
        for (File file : files) {
            String name = root.toURI().relativize(file.toURI()).getPath().replace('/', '.').replaceAll("\\.class$", "");
            if (!(name.startsWith("com.dalmelia") || name.startsWith("com.dratafen") || name.startsWith("com.example")
                    || name.startsWith("org.wlf")) || name.matches(".*\\.R(\\$.*)?$")) {
                continue;
            }
            try {
                for (Field field : Class.forName(name, true, AndroidHost.class.getClassLoader()).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && !field.isEnumConstant()) {
                        field.setAccessible(true);
                        Object value = field.get(null);
                        snapshot.put(field, value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value);
                    }
                }
            } catch (Throwable e) {
                // a class that cannot be set up outside its caller keeps its state
            }
        }
    }

    /** Plain values and collections first, then new SDK objects (singletons), whose constructors may register. */
    @SuppressWarnings("unchecked")
    private static void restore() throws Exception {
        List<Field> renew = new ArrayList<>();
        for (Map.Entry<Field, Object> entry : snapshot.entrySet()) {
            Field field = entry.getKey();
            Object initial = entry.getValue();
            Object current = field.get(null);
            if (current instanceof Collection && initial instanceof Collection) {
                ((Collection<Object>) current).clear();
                ((Collection<Object>) current).addAll((Collection<Object>) initial);
            } else if (current instanceof Map) {
                ((Map<?, ?>) current).clear();
            } else if (!Modifier.isFinal(field.getModifiers())) {
                if (initial != null && field.getType() == initial.getClass()
                        && initial.getClass().getName().matches("(com\\.dalmelia|com\\.dratafen|com\\.example).*")) {
                    renew.add(field);
                } else {
                    field.set(null, initial);
                }
            }
        }
        for (Field field : renew) {
            Constructor<?> constructor = field.getType().getDeclaredConstructor();
            constructor.setAccessible(true);
            field.set(null, constructor.newInstance());
        }
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    collect(child, files);
                } else if (child.getName().endsWith(".class")) {
                    files.add(child);
                }
            }
        }
    }
}
