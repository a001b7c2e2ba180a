/*
 * After start(), a daemon thread accepts loopback TCP connections one at a time and reads
 * length-prefixed JSON frames until the stream ends between frames; each patient is written to
 * folder/<uuid>.json and kept in a list that received() copies under a lock. A stream ending
 * inside a frame is logged and the next connection accepted.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PC that receives Wi-Fi uploads, outside the app. It listens on loopback TCP (8885), reads frames
 * of a 4-byte big-endian length (header included) and one patient's JSON, writes each patient to
 * folder/uuid.json and logs its uuid, name and number of images.
 * <p>
 * By hand: {@code java -cp target/classes:<fastjson jar> standin.UploadReceiver [folder]}.
 */
public class UploadReceiver {
    public static final int PORT = 8885;
    private final ServerSocket server;
    private final File folder;
    private final List<JSONObject> received = new ArrayList<>();

    public UploadReceiver(int port, File folder) throws IOException {
        this.folder = folder;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public UploadReceiver start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        receive(new DataInputStream(socket.getInputStream()));
                    } catch (IOException e) {
                        System.out.println("receiver: " + e.getMessage());
                    }
                }
            }
        }, "upload-receiver");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    private void receive(DataInputStream in) throws IOException {
        while (true) {
            int length;
            try {
                length = in.readInt();
            } catch (EOFException e) {
                return;
            }
            byte[] json = new byte[length - 4];
            in.readFully(json);
            JSONObject patient = JSON.parseObject(new String(json, StandardCharsets.UTF_8));
            Files.createDirectories(folder.toPath());
            try (OutputStream out = Files.newOutputStream(new File(folder, patient.getString("uuid") + ".json").toPath())) {
                out.write(json);
            }
            int images = 0;
            for (String key : patient.keySet()) {
                if (key.startsWith("image")) {
                    images++;
                }
            }
            System.out.println("receiver: " + patient.getString("current") + "/" + patient.getString("total")
                    + " uuid " + patient.getString("uuid") + " name " + patient.getString("name") + ", " + images + " image(s)");
            synchronized (received) {
                received.add(patient);
            }
        }
    }

    /**
     * The patients received so far, in arrival order.
     */
    public List<JSONObject> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        new UploadReceiver(PORT, new File(args.length > 0 ? args[0] : "received")).start();
        System.out.println("receiver: listening on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
