package com.dalmelia.apdemo.data;

/**
 * Frame codec of the robot protocol, the same on UDP and TCP:
 * <pre>
 * byte 0-1   0xAA 0x55
 * byte 2-3   L, big-endian: the number of bytes after byte 3, so a frame is 4 + L bytes
 * byte 4     robot type (RobotClass)
 * byte 5     cmd1 (replies 0xA0, media 0xA6, base protocol 0xF0)
 * byte 6     cmd2
 * byte 7-10  reserved, 0
 * byte 11..  payload
 * last byte  check: sum of bytes 2 to n-2, low 8 bits
 * </pre>
 * An empty payload gives a 12-byte frame. Multi-byte numbers in payloads are big-endian.
 */
public class DataProcess {
    private static final int HEADER_LENGTH = 11;

    public static byte[] buildProtocol(byte robotType, byte cmd1, byte cmd2, byte[] payload) {
        int payloadLength = payload == null ? 0 : payload.length;
        byte[] frame = new byte[HEADER_LENGTH + payloadLength + 1];
        frame[0] = (byte) 0xAA;
        frame[1] = 0x55;
        int length = frame.length - 4;
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        frame[4] = robotType;
        frame[5] = cmd1;
        frame[6] = cmd2;
        if (payloadLength > 0) {
            System.arraycopy(payload, 0, frame, HEADER_LENGTH, payloadLength);
        }
        frame[frame.length - 1] = check(frame, frame.length);
        return frame;
    }

    /**
     * Returns the first len bytes of buf when they form one whole frame with a right check byte, else null.
     */
    public static byte[] dataVerify(byte[] buf, int len) {
        if (buf == null || len < HEADER_LENGTH + 1 || len > buf.length
                || buf[0] != (byte) 0xAA || buf[1] != 0x55 || frameLength(buf) != len
                || buf[len - 1] != check(buf, len)) {
            return null;
        }
        byte[] frame = new byte[len];
        System.arraycopy(buf, 0, frame, 0, len);
        return frame;
    }

    /**
     * The payload of a frame.
     */
    public static byte[] getData(byte[] frame) {
        if (frame == null || frame.length < HEADER_LENGTH + 1) {
            return new byte[0];
        }
        byte[] payload = new byte[frame.length - HEADER_LENGTH - 1];
        System.arraycopy(frame, HEADER_LENGTH, payload, 0, payload.length);
        return payload;
    }

    /**
     * Cuts a received datagram buffer to the frame it starts with; empty when it holds no whole frame.
     */
    public static byte[] getFullData(byte[] datagram) {
        if (datagram == null || datagram.length < 4) {
            return new byte[0];
        }
        int len = frameLength(datagram);
        if (len > datagram.length) {
            return new byte[0];
        }
        byte[] frame = new byte[len];
        System.arraycopy(datagram, 0, frame, 0, len);
        return frame;
    }

    public static byte[] intToByteArray(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static int byteToInt4(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }

    public static int bytesToInt4(byte[] bytes, int offset) {
        return byteToInt4(bytes, offset);
    }

    /**
     * "1.1.1.9" to {1, 1, 1, 9}.
     */
    public static byte[] versionToByte4(String version) {
        byte[] bytes = new byte[4];
        String[] parts = version.split("\\.");
        for (int i = 0; i < bytes.length && i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i].trim());
        }
        return bytes;
    }

    private static int frameLength(byte[] buf) {
        return 4 + (((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF));
    }

    private static byte check(byte[] buf, int len) {
        int sum = 0;
        for (int i = 2; i < len - 1; i++) {
            sum += buf[i];
        }
        return (byte) sum;
    }
}
