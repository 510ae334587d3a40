/*
 * Wraps WifiManager to disconnect and to compute the subnet broadcast address from the current
 * DHCP address and netmask.
 */
package com.dalmelia.apdemo.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

public class WIFIUtil {

    public static void disConnect(Context context) {
        getWifiManager(context).disconnect();
    }

    /**
     * Broadcast address of the Wi-Fi network, from the DHCP address and netmask.
     */
    public static byte[] getBroadcastAddress(Context context) {
        DhcpInfo dhcp = getWifiManager(context).getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) (broadcast >> (k * 8));
        }
        return quads;
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
