package standin;

import cn.com.ixvorix.m3.wifi.WifiProtocol;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the probe, a device that is not rebuilt here. It listens on loopback TCP (4800), takes one app at a
 * time, logs each command byte it receives, answers command 34 (calibrate) with the progress letters A..L and then
 * N, and on scan() streams a pre-scan frame 0 and then frame 1, twice, with a bladder outline and the given volume,
 * in the packet layout native-lib decodes (src/main/cpp/native-lib.c). sendPower() sends a power datagram to the
 * app's UDP port (4001).
 * <p>
 * By hand: {@code java -cp target/classes standin.Probe [volume]} scans every 5 seconds and sends power every 2.
 */
public class Probe {
    public static final int TCP_PORT = 4800;
    public static final int UDP_POWER_PORT = 4001;
    private static final int CALIBRATE = 34;
    private static final int WIDTH = 500;
    private static final int HEIGHT = 400;
    private static final int POINTS = 50;

    private final ServerSocket server;
    private final List<Integer> commands = new ArrayList<>();
    private volatile Socket client;
    private volatile DataOutputStream out;

    public Probe(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public Probe start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "probe");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                client = socket;
                System.out.println("probe: app connected");
                out = new DataOutputStream(socket.getOutputStream());
                InputStream in = socket.getInputStream();
                for (int cmd; (cmd = in.read()) != -1; ) {
                    System.out.println("probe: command " + cmd);
                    synchronized (commands) {
                        commands.add(cmd);
                    }
                    if (cmd == CALIBRATE) {
                        calibrate();
                    }
                }
            } catch (IOException e) {
                System.out.println("probe: link closed: " + e.getMessage());
            }
            out = null;
        }
    }

    public boolean isConnected() {
        return out != null;
    }

    /**
     * The commands received so far, oldest first.
     */
    public List<Integer> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    public synchronized void sendFrame(int type, byte[] payload) throws IOException {
        DataOutputStream link = out;
        if (link == null) {
            throw new IOException("no app connected");
        }
        link.write(WifiProtocol.FRAME_START);
        link.write(type);
        link.writeInt(payload.length);
        link.write(payload);
        link.flush();
    }

    /**
     * One scan: frame 0 (pre-scan, no outline), then frame 1 with the bladder, sent twice as the probe repeats it.
     */
    public void scan(int volume) throws IOException {
        sendFrame(WifiProtocol.FRAME_SCAN, packet(0, 0, 0));
        byte[] finished = packet(1, volume, 60 + volume / 5);
        sendFrame(WifiProtocol.FRAME_SCAN, finished);
        sendFrame(WifiProtocol.FRAME_SCAN, finished);
        System.out.println("probe: scanned " + volume + " ml");
    }

    private void calibrate() {
        try {
            for (char letter = 'A'; letter <= 'L'; letter++) {
                sendFrame(WifiProtocol.FRAME_PROGRESS, new byte[]{(byte) letter});
            }
            sendFrame(WifiProtocol.FRAME_PROGRESS, new byte[]{'N'});
        } catch (IOException e) {
            System.out.println("probe: calibration not sent: " + e.getMessage());
        }
    }

    /**
     * A scan packet: header, outline and a 500x400 grey image of speckled tissue with the bladder, an ellipse of
     * half-width radius (none for 0), dark inside.
     */
    public static byte[] packet(int frame, int volume, int radius) {
        int centerX = WIDTH / 2;
        int centerY = HEIGHT / 2 - 10;
        int radiusY = radius * 7 / 10;
        byte[] packet = new byte[11 + 4 * POINTS + WIDTH * HEIGHT];
        packet[0] = 0x5A;
        packet[1] = (byte) 0xA5;
        packet[2] = (byte) frame;
        putShort(packet, 3, 37);
        putShort(packet, 5, volume);
        putShort(packet, 7, centerX);
        putShort(packet, 9, radius);
        for (int i = 0; i < POINTS; i++) {
            double angle = 2 * Math.PI * i / POINTS;
            putShort(packet, 11 + 2 * i, (int) Math.round(centerX + radius * Math.cos(angle)));
            putShort(packet, 11 + 2 * POINTS + 2 * i, (int) Math.round(centerY + radiusY * Math.sin(angle)));
        }
        Random speckle = new Random(frame);
        int image = 11 + 4 * POINTS;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                double dx = (x - centerX) / (double) Math.max(radius, 1);
                double dy = (y - centerY) / (double) Math.max(radiusY, 1);
                boolean inside = radius > 0 && dx * dx + dy * dy < 1;
                packet[image + y * WIDTH + x] = (byte) (inside ? speckle.nextInt(12) : 70 + speckle.nextInt(60));
            }
        }
        return packet;
    }

    private static void putShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /**
     * Sends the battery level (percent) as one byte to the app's power port on this machine.
     */
    public static void sendPower(int level) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(new byte[]{(byte) level}, 1, InetAddress.getLoopbackAddress(), UDP_POWER_PORT));
        }
    }

    /**
     * Stops listening and drops the app's link.
     */
    public void close() throws IOException {
        server.close();
        Socket socket = client;
        if (socket != null) {
            socket.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int volume = args.length > 0 ? Integer.parseInt(args[0]) : 250;
        Probe probe = new Probe(TCP_PORT).start();
        System.out.println("probe: listening on 127.0.0.1:" + TCP_PORT);
        for (int tick = 0; ; tick++) {
            Thread.sleep(1000);
            if (tick % 2 == 0) {
                sendPower(85);
            }
            if (tick % 5 == 0 && probe.isConnected()) {
                probe.scan(volume);
            }
        }
    }
}
