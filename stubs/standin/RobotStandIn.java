// Stand-in for the robot (a device): answers the SDK's UDP and TCP frames on 127.0.0.2 only.
package standin;

import com.dalmelia.apdemo.data.DataProcess;
import com.dalmelia.apdemo.util.RobotClass;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A robot on 127.0.0.2: UDP 7777 (connect commands) and 9999 (everything else), TCP 10086
 * (message channel: heartbeat, messages, BrainD files) and 8890 (file channel). Every frame is
 * read and built with the SDK's DataProcess. Received files are kept under the storage directory
 * by the name the app gives them; a file still being received is "name.part".
 * <p>
 * Run: {@code java standin.RobotStandIn <storage dir> [robot type]}.
 */
public class RobotStandIn {
    public static final String HOST = "127.0.0.2";
    /** The app receives UDP on this port. */
    public static final int APP_PORT = 9999;
    public static final int BRAIN_VERSION = 530;
    public static final String STM32_VERSION = "1.2.3.4";
    /** Free space reported to file transfers, in MB. */
    public static final int FREE_MB = 1024;
    /** A robot on Wi-Fi answers UDP after some milliseconds, not at once. */
    private static final int UDP_LATENCY_MS = 50;

    private final File storage;
    private final int type;
    private final String sn;
    private volatile String jsonVersion = "0";
    /** Set by a QR connect that hands the robot a Wi-Fi to join; it then answers QR connects from there. */
    private volatile boolean onGivenWifi;
    /** Heartbeat byte 0. */
    public volatile int programmeRun = 0;
    /** While false, heartbeats go unanswered (the robot seems gone). */
    public volatile boolean answerHeartbeats = true;
    /** While false, file commands go unanswered (the robot seems stuck). */
    public volatile boolean answerFiles = true;
    private final List<Closeable> open = new CopyOnWriteArrayList<Closeable>();

    public RobotStandIn(File storage, int type) {
        this.storage = storage;
        this.type = type;
        this.sn = "SN-" + type;
    }

    public RobotStandIn(File storage) {
        this(storage, RobotClass.TYPE_201);
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "robot-storage");
        RobotStandIn robot = new RobotStandIn(dir, args.length > 1 ? Integer.parseInt(args[1]) : RobotClass.TYPE_201);
        robot.start();
        System.out.println("robot type " + robot.type + " on " + HOST + ", storage " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        storage.mkdirs();
        InetAddress host = InetAddress.getByName(HOST);
        for (int port : new int[]{7777, 9999}) {
            final DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(host, port));
            open.add(socket);
            thread("udp" + port, new Runnable() {
                public void run() {
                    receiveUdp(socket);
                }
            });
        }
        for (final int port : new int[]{10086, 8890}) {
            final ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(host, port));
            open.add(server);
            thread("tcp" + port, new Runnable() {
                public void run() {
                    accept(server, port == 10086);
                }
            });
        }
    }

    /** Closes every socket, connected ones included. */
    public synchronized void stop() {
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
    }

    public File getStorage() {
        return storage;
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, "robot-" + name);
        t.setDaemon(true);
        t.start();
    }

    private void receiveUdp(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                byte[] frame = DataProcess.dataVerify(data, data.length);
                // Bytes that are no frame (Unity's own data) come back unchanged.
                byte[] answer = frame == null ? data : answerUdp(frame);
                if (answer != null) {
                    Thread.sleep(UDP_LATENCY_MS);
                    socket.send(new DatagramPacket(answer, answer.length, packet.getAddress(), APP_PORT));
                }
            } catch (IOException | InterruptedException e) {
                if (!socket.isClosed()) {
                    System.err.println("robot udp: " + e);
                }
            }
        }
    }

    private byte[] answerUdp(byte[] frame) {
        int cmd1 = frame[5] & 0xFF;
        int cmd2 = frame[6] & 0xFF;
        byte[] payload = DataProcess.getData(frame);
        switch (cmd1 << 8 | cmd2) {
            case 0x0000: // QR connect on the robot hotspot; a payload [length]ssid[length]password is a Wi-Fi to join
                onGivenWifi = payload.length > 0;
                return reply(0xA0, 0x00, new byte[]{(byte) type, 0, 0, 0, 1});
            case 0x0001: // QR connect with the hotspot's "ssid,password": A0 FF once on the Wi-Fi it was given
                return reply(0xA0, onGivenWifi ? 0xFF : 0x00, new byte[]{(byte) type, 0, 0, 0, 1});
            case 0x0003: // reconnect; byte 4 != 0: no other phone holds the robot
                return reply(0xA0, 0x00, new byte[]{(byte) type, 0, 0, 0, 1});
            case 0x0005: // BrainD reconnect; byte 4 == 0: free
            case 0x0010:
            case 0x0020:
            case 0x0050:
                return reply(0xA0, cmd2, new byte[]{(byte) type, 0, 0, 0, 0});
            case 0x0030: // BrainD discovery
                return RobotClass.isBranDRobot(type) ? reply(0xA0, 0x30, STM32_VERSION.getBytes(StandardCharsets.UTF_8)) : null;
            case 0x0040: // the app closes
                return null;
            case 0x0054: // set JSON version
                jsonVersion = new String(payload, StandardCharsets.UTF_8);
                return reply(0xA0, 0x54, payload);
            case 0x110F: { // SN
                byte[] text = sn.getBytes(StandardCharsets.UTF_8);
                byte[] answer = new byte[1 + text.length];
                answer[0] = (byte) text.length;
                System.arraycopy(text, 0, answer, 1, text.length);
                return reply(0xF0, 0x09, answer);
            }
            case 0x2201: { // play [11][media type][0 0 0 0][robot path]
                File file = new File(storage, new String(payload, 6, payload.length - 6, StandardCharsets.UTF_8));
                // An image has no play time: total 0.
                return reply(0xA6, 0x01, file.isFile() ? concat(new byte[]{0}, DataProcess.intToByteArray(0)) : new byte[]{1});
            }
            case 0x2202: // pause, stop, continue
            case 0x2203:
            case 0x2204:
                return reply(0xA6, cmd2, new byte[0]);
            default:
                return reply(0xA0, cmd2, payload);
        }
    }

    private void accept(ServerSocket server, boolean messageChannel) {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                open.add(socket);
                thread("conn" + socket.getLocalPort(), new Runnable() {
                    public void run() {
                        serve(socket, messageChannel);
                    }
                });
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("robot accept: " + e);
                }
            }
        }
    }

    /** One upload at a time per connection. */
    private static class Upload {
        File part;
        File target;
        FileOutputStream out;

        void close() {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                out = null;
            }
        }
    }

    private void serve(Socket socket, boolean messageChannel) {
        Upload upload = new Upload();
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] frame = new byte[4];
                in.readFully(frame);
                int length = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
                frame = Arrays.copyOf(frame, 4 + length);
                in.readFully(frame, 4, length);
                if (DataProcess.dataVerify(frame, frame.length) == null) {
                    continue;
                }
                byte[] answer = answerTcp(frame, messageChannel, upload);
                if (answer != null) {
                    out.write(answer);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            upload.close();
            open.remove(socket);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private byte[] answerTcp(byte[] frame, boolean messageChannel, Upload upload) throws IOException {
        int cmd1 = frame[5] & 0xFF;
        int cmd2 = frame[6] & 0xFF;
        byte[] payload = DataProcess.getData(frame);
        if (cmd1 == 0x00 && (cmd2 == 0x04 || cmd2 == 0x06 || cmd2 == 0x12 || cmd2 == 0x22 || cmd2 == 0x52)) {
            return answerHeartbeats ? reply(0xA0, cmd2, heartbeat()) : null;
        }
        if (cmd1 != 0x01) {
            return reply(0xA0, cmd2, payload);
        }
        if (!answerFiles) {
            return null;
        }
        switch (cmd2) {
            case 0x01: // file info [type][form][length int4][crc32 int4][name]
            case 0x05: // resumable
            case 0x06: { // forced from the start
                upload.close();
                upload.target = new File(storage, new String(payload, 10, payload.length - 10, StandardCharsets.UTF_8));
                upload.part = new File(upload.target.getPath() + ".part");
                upload.part.getParentFile().mkdirs();
                boolean resume = cmd2 == 0x05 && upload.part.isFile();
                int offset = resume ? (int) upload.part.length() : 0;
                upload.out = new FileOutputStream(upload.part, resume);
                return resume ? reply(0xA0, 0x04, concat(DataProcess.intToByteArray(FREE_MB), DataProcess.intToByteArray(offset)))
                        : reply(0xA0, 0x01, DataProcess.intToByteArray(FREE_MB));
            }
            case 0x03: // chunk; acknowledged only on the message channel (BrainD)
                if (upload.out != null) {
                    upload.out.write(payload);
                }
                return messageChannel ? reply(0xA0, 0x01, new byte[0]) : null;
            case 0x04: // end
                if (upload.out == null) {
                    return reply(0xA0, 0x02, new byte[0]);
                }
                upload.close();
                upload.target.delete();
                upload.part.renameTo(upload.target);
                return reply(0xA0, 0x03, new byte[0]);
            case 0x08: { // has the file? 0 = yes, 1 = send it
                File file = new File(storage, new String(payload, 10, payload.length - 10, StandardCharsets.UTF_8));
                boolean has = file.isFile() && file.length() == DataProcess.bytesToInt4(payload, 2);
                return reply(0xA0, 0x08, new byte[]{(byte) (has ? 0 : 1)});
            }
            default: // 02 cancel, 07 pause
                upload.close();
                return reply(0xA0, cmd2, new byte[0]);
        }
    }

    private byte[] heartbeat() {
        byte[] fixed = new byte[10];
        fixed[0] = (byte) programmeRun;
        System.arraycopy(DataProcess.intToByteArray(BRAIN_VERSION), 0, fixed, 1, 4);
        System.arraycopy(DataProcess.versionToByte4(STM32_VERSION), 0, fixed, 5, 4);
        return RobotClass.isBranDRobot(type) ? concat(fixed, jsonVersion.getBytes(StandardCharsets.UTF_8)) : fixed;
    }

    private byte[] reply(int cmd1, int cmd2, byte[] payload) {
        return DataProcess.buildProtocol((byte) type, (byte) cmd1, (byte) cmd2, payload);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
