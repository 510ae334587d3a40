package com.dalmelia.apdemo.data;

/**
 * Connection status text of the TCP channels; showtext0 gains "1" per connect and "0" per disconnect.
 */
public class DataBuffer {
    public static String showtext = "";
    public static String showtext0 = "";
}
