/*
 * Builds WifiConfiguration objects and reads Wi-Fi state through WifiManager and
 * ConnectivityManager. Capability strings from scan results are classified into the SECURITY_
 * codes. Lookups by SSID search the latest scan results or the saved networks, so their answers
 * depend on what the system last scanned or stored.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Wi-Fi security values: 0 network not seen in the scan results, 1 open, 2 WEP, 3 WPA/WPA2.
 */
public class WIFIUtils {
    public static final int SECURITY_NOT_FOUND = 0;
    public static final int SECURITY_NONE = 1;
    public static final int SECURITY_WEP = 2;
    public static final int SECURITY_PSK = 3;

    public static WifiConfiguration createWifiConfiguration(Context context, String ssid, String password, int security) {
        WifiConfiguration config = new WifiConfiguration();
        // Name and keys go inside double quotes, the form WifiConfiguration takes for plain-text
        // values; getConfiguredNetwork matches on the same quoted SSID.
        config.SSID = "\"" + ssid + "\"";
        if (security == SECURITY_WEP) {
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // WEP uses key slot 0 with shared-key authentication and no key management.
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (security == SECURITY_PSK) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            // SECURITY_NONE and SECURITY_NOT_FOUND both build an open network.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    public static int getCurrentSecurity(Context context) {
        // getSSID wraps the name in quotes; they are stripped so it compares with ScanResult.SSID.
        String ssid = getWifiManager(context).getConnectionInfo().getSSID().replace("\"", "");
        return getSecurity(context, ssid);
    }

    public static int getSecurity(String capabilities) {
        // WEP is tested first. Any string containing PSK or WPA, e.g. "[WPA2-PSK-CCMP][ESS]",
        // gives 3, and one with neither, e.g. "[ESS]", gives 1.
        if (capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (capabilities.contains("PSK") || capabilities.contains("WPA")) {
            return SECURITY_PSK;
        }
        return SECURITY_NONE;
    }

    public static int getSecurity(Context context, String ssid) {
        List<ScanResult> results = getWifiManager(context).getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                // The first scan result with an exact SSID match decides; a network absent from
                // the results gives SECURITY_NOT_FOUND.
                if (ssid.equals(result.SSID)) {
                    return getSecurity(result.capabilities);
                }
            }
        }
        return SECURITY_NOT_FOUND;
    }

    /**
     * The saved configuration of this network, or null.
     */
    public static WifiConfiguration getConfiguredNetwork(Context context, String ssid) {
        List<WifiConfiguration> configs = getWifiManager(context).getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (("\"" + ssid + "\"").equals(config.SSID)) {
                    return config;
                }
            }
        }
        return null;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only the Wi-Fi transport is checked, and a missing NetworkInfo counts as not connected.
        return info != null && info.isConnected();
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
