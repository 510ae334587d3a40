/*
 * Four distinct action codes, 1 to 4, that choose which dialog FragmentDialogActivity shows.
 */
package com.dalmelia.apdemo.util;

/** What FragmentDialogActivity shows (int extra "dialog_fragment_action"). */
public class DialogFragmentConstants {
    public static final int FRAGMENT_APP_UPDATE = 1;
    public static final int FRAGMENT_SYNC_VOICE = 2;
    public static final int FRAGMENT_WIFI_SETING = 3;
    public static final int FRAGMENT_WIFI_SETING_F12 = 4;
}
