package cn.com.ixvorix.m3.wifi;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import cn.com.ixvorix.m3.app.Global;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * The TCP link to the probe. It connects, and connects again whenever the link is down, and posts what the probe
 * sends on the EventBus: scan packets (what=3, "datapacket"), the frame rate (what=4, "realFps"), calibration
 * progress (what=23, "progress"), and the link going up (what=2) or down (what=1).
 */
public class TCPInstance {
    private static final TCPInstance instance = new TCPInstance();
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int RECONNECT_DELAY_MS = 1000;
    /**
     * The largest payload accepted: one scan packet is about 200 KB.
     */
    private static final int MAX_PAYLOAD = 1 << 20;

    /**
     * Commands are written on this thread, in the order they were sent, never on the caller's (the UI) thread.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private String host;
    private int port;
    private Thread linkThread;
    private volatile OutputStream outStream;

    private TCPInstance() {

    }

    public static TCPInstance getInstance() {
        return instance;
    }

    /**
     * The system property m3.probe.host, where it is set, takes the place of host (tests and the start command point
     * it at this machine).
     */
    public TCPInstance initializieTCP(String host, int port) {
        this.host = System.getProperty("m3.probe.host", host);
        this.port = port;
        return instance;
    }

    /**
     * Starts the link thread. A second call does nothing.
     */
    public synchronized void start() {
        if (linkThread != null) {
            return;
        }
        linkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                keepLinked();
            }
        }, "TCPInstance");
        linkThread.setDaemon(true);
        linkThread.start();
    }

    /**
     * Sends one command byte to the probe. While the link is down the command is dropped.
     */
    public void send(final int cmd) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                OutputStream out = outStream;
                if (out == null) {
                    return;
                }
                try {
                    out.write(cmd);
                    out.flush();
                } catch (IOException e) {
                    Log.i("TCPInstance", "send " + cmd + " failed: " + e);
                }
            }
        });
    }

    /**
     * True while the link to the probe is up.
     */
    public boolean isLinked() {
        return outStream != null;
    }

    private void keepLinked() {
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                outStream = socket.getOutputStream();
                post(Global.MESSAGE_PROBE_ONLINE, null);
                receive(new DataInputStream(new BufferedInputStream(socket.getInputStream())));
            } catch (IOException e) {
                Log.i("TCPInstance", "probe link down: " + e);
            }
            if (outStream != null) {
                outStream = null;
                post(Global.MESSAGE_PROBE_OFFLINE, null);
            }
            try {
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Reads frames until the link fails. Bytes before a frame start are skipped.
     */
    private void receive(DataInputStream in) throws IOException {
        long fpsStart = System.currentTimeMillis();
        int frames = 0;
        while (true) {
            if (in.readUnsignedByte() != WifiProtocol.FRAME_START) {
                continue;
            }
            int type = in.readUnsignedByte();
            int length = in.readInt();
            if (length < 0 || length > MAX_PAYLOAD) {
                continue;
            }
            byte[] payload = new byte[length];
            in.readFully(payload);
            Bundle bundle = new Bundle();
            if (type == WifiProtocol.FRAME_SCAN) {
                bundle.putByteArray("datapacket", payload);
                post(Global.MESSAGE_IMAGE_DATA, bundle);
                frames++;
            } else if (type == WifiProtocol.FRAME_PROGRESS) {
                bundle.putString("progress", new String(payload, StandardCharsets.US_ASCII));
                post(Global.MESSAGE_CALIBRATE_PROGRESS, bundle);
            }
            long now = System.currentTimeMillis();
            if (now - fpsStart >= 1000) {
                Bundle fps = new Bundle();
                fps.putInt("realFps", (int) (frames * 1000L / (now - fpsStart)));
                post(Global.MESSAGE_REAL_FPS, fps);
                fpsStart = now;
                frames = 0;
            }
        }
    }

    private void post(int what, Bundle data) {
        Message msg = new Message();
        msg.what = what;
        if (data != null) {
            msg.setData(data);
        }
        EventBus.getDefault().post(msg);
    }
}
