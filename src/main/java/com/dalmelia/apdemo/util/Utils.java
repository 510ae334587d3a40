/*
 * Static helpers used across the SDK: resource lookup by name through reflection, hex dumps of
 * frames, locale handling, version comparison, local IPv4 lookup, and small byte and progress
 * arithmetic. The class keeps no state of its own; SetCurrLang writes CallbackConfig.CurrLang.
 * Reflection and network lookup failures are logged through LogMgr and returned as 0 or null
 * rather than thrown.
 */
package com.dalmelia.apdemo.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalmelia.apdemo.data.DataProcess;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * Resolves "R.layout.name" (any resource type) in the app's generated R class.
     */
    public static int getResourceIdByName(String name) {
        // For "R.string.connect_failure" the parts are R, string and connect_failure, which pick
        // the nested class R$string and its field. A name with fewer than three parts throws
        // inside the try and yields 0.
        String[] parts = name.split("\\.");
        try {
            Class<?> r = Class.forName(GlobalConfig.APP_PACKAGE_NAME + ".R$" + parts[1]);
            return r.getField(parts[2]).getInt(null);
        } catch (Exception e) {
            LogMgr.e("getResourceIdByName " + name + " " + e);
            return 0;
        }
    }

    public static String bytesToString(byte[] bytes) {
        return bytes == null ? "null" : bytesToString(bytes, bytes.length);
    }

    /**
     * The first len bytes as hex, e.g. "AA 55 00 08".
     */
    public static String bytesToString(byte[] bytes, int len) {
        StringBuilder builder = new StringBuilder();
        // A len beyond the array is clipped to its length, and an empty array gives the empty
        // string.
        for (int i = 0; i < len && i < bytes.length; i++) {
            // %02X prints a byte as its unsigned value, so -86 appears as AA; the trailing space
            // is trimmed afterwards.
            builder.append(String.format("%02X ", bytes[i]));
        }
        return builder.toString().trim();
    }

    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getApplicationInfo().processName)) {
                return true;
            }
        }
        return false;
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * CallbackConfig.CurrLang from the system locale: 0 simplified Chinese, 2 traditional Chinese, 1 any other.
     */
    public static void SetCurrLang(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        if ("zh".equals(locale.getLanguage())) {
            String country = locale.getCountry();
            // zh-TW and zh-HK map to 2; zh with any other country or none, e.g. zh-CN, maps to 0.
            CallbackConfig.CurrLang = "TW".equals(country) || "HK".equals(country) ? 2 : 0;
        } else {
            CallbackConfig.CurrLang = 1;
        }
    }

    /**
     * Applies the system language to the context's resources.
     */
    public static void updateLanguage(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.locale = Locale.getDefault();
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    public static void closeKeyboard(Activity activity) {
        // peekDecorView returns null before the window has a decor view, and then nothing is done.
        View view = activity.getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Compares dotted versions part by part: negative when version1 is older, 0 when equal, positive when newer.
     */
    public static int compareVersion(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            // A missing or empty part counts as 0, so "1.2" equals "1.2.0". Parts compare as
            // numbers, so "1.10" against "1.9" gives 1. A non-numeric part throws
            // NumberFormatException.
            int v1 = i < parts1.length && !parts1[i].isEmpty() ? Integer.parseInt(parts1[i]) : 0;
            int v2 = i < parts2.length && !parts2[i].isEmpty() ? Integer.parseInt(parts2[i]) : 0;
            if (v1 != v2) {
                // The first unequal part decides; the size is that difference, e.g. 3 for "1.5"
                // against "1.2".
                return v1 - v2;
            }
        }
        return 0;
    }

    /**
     * Asks the media scanner to index the files of a folder under external storage.
     */
    public static void reScanFile(Context context, String relativeDir) {
        File[] files = new File(Environment.getExternalStorageDirectory(), relativeDir).listFiles();
        // listFiles gives null when the path is not a readable directory; that case and an empty
        // folder both skip the scan.
        if (files == null || files.length == 0) {
            return;
        }
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getPath();
        }
        // Every entry is passed, sub-folders included, with no MIME types and no completion
        // listener.
        MediaScannerConnection.scanFile(context, paths, null, null);
    }

    /**
     * This device's IPv4 address as 4 bytes, 0.0.0.0 when it has none.
     */
    public static byte[] getLocalIp() {
        InetAddress address = getLocalAddress();
        return address == null ? new byte[4] : address.getAddress();
    }

    public static String getLocalHostIp() {
        InetAddress address = getLocalAddress();
        return address == null ? "" : address.getHostAddress();
    }

    private static InetAddress getLocalAddress() {
        try {
            // The first non-loopback IPv4 address in interface enumeration order wins. Any
            // exception, such as a null enumeration reaching Collections.list, is logged and gives
            // null.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address;
                    }
                }
            }
        } catch (Exception e) {
            LogMgr.e("getLocalAddress " + e);
        }
        return null;
    }

    /**
     * The robot type code of a QR code's SSID field, e.g. "80"; -1 when it is not a number.
     */
    public static int analysisRobotType(String typeCode) {
        try {
            // Surrounding spaces are ignored, so " 80 " gives 80, while "Robot80" or an empty
            // string gives -1.
            return Integer.parseInt(typeCode.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int getSystemVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static byte[] byteMerger(byte[] first, byte[] second) {
        byte[] merged = new byte[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    public static int bytesToInt2(byte[] bytes, int offset) {
        // Reads a big-endian unsigned 16-bit value: 0x01 0x2C gives 300, and 0xFF 0xFF gives 65535
        // because each byte is masked before shifting. offset + 1 must lie inside the array.
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    public static boolean isValidateData(byte[] frame) {
        // The whole array is checked as one frame; it is valid when DataProcess.dataVerify returns
        // non-null.
        return DataProcess.dataVerify(frame, frame.length) != null;
    }

    public static int getPorgress(int done, long total) {
        // done * 100L is computed in long so large byte counts cannot overflow int: 512 of 2048
        // gives 25. A total of 0 or less reports 100.
        return total <= 0 ? 100 : (int) (done * 100L / total);
    }
}
