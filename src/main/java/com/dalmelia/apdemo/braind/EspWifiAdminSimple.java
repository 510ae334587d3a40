/*
 * Reports whether the phone is on Wi-Fi and, if it is, the SSID of that network. Both are read
 * through the application context kept at construction.
 */
package com.dalmelia.apdemo.braind;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalmelia.apdemo.util.WIFIUtils;

/**
 * Reads the phone's Wi-Fi state.
 */
public class EspWifiAdminSimple {

    private final Context mContext;

    public EspWifiAdminSimple(Context context) {
        // Keeping the application context rather than the one passed in means that holding this
        // object does not keep an activity alive.
        mContext = context.getApplicationContext();
    }

    public boolean isConnectWifi() {
        return WIFIUtils.isWifiConnected(mContext);
    }

    /**
     * The SSID of the connected Wi-Fi without the quotes Android puts around it, or null.
     */
    public String getWifiConnectedSsid() {
        // The connection is checked first, so a phone that is not on Wi-Fi gets null without a
        // call to WifiManager.
        if (!isConnectWifi()) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getSSID() == null) {
            return null;
        }
        String ssid = wifiInfo.getSSID();
        // The length check keeps an SSID that is a single quote character away from substring(1,
        // 0), which would throw. For example, "Home" in quotes becomes Home, while an SSID without
        // quotes at both ends is returned as it is.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
