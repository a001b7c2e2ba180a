/*
 * Serves fixed version JSON and APK bytes over loopback HTTP; the JSON, built once in the
 * constructor, points apk_file_url back at the same port, other paths get a bodiless 404, and
 * nothing is served until start().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's update server, outside the app. Over HTTP on loopback it serves /json-m3.txt, the
 * version JSON ({"new_version", "apk_file_url"}), and /m3.apk, the APK it names; anything else is 404.
 * <p>
 * By hand: {@code java -cp target/classes standin.UpdateServer [new version]} on port 8899.
 */
public class UpdateServer {
    public static final int PORT = 8899;
    private final HttpServer server;

    public UpdateServer(int port, final String newVersion, final byte[] apk) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final String json = "{\"new_version\":\"" + newVersion + "\",\"apk_file_url\":\"http://127.0.0.1:" + port + "/m3.apk\"}";
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                System.out.println("update server: GET " + path);
                if (path.equals("/json-m3.txt")) {
                    reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/m3.apk")) {
                    reply(exchange, 200, apk);
                } else {
                    reply(exchange, 404, new byte[0]);
                }
            }
        });
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public UpdateServer start() {
        server.start();
        return this;
    }

    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        String version = args.length > 0 ? args[0] : "M3_V 1.0.3.3";
        new UpdateServer(PORT, version, "stand-in APK".getBytes(StandardCharsets.US_ASCII)).start();
        System.out.println("update server: http://127.0.0.1:" + PORT + "/json-m3.txt offers " + version);
    }
}
