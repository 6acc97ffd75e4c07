package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's config server: answers POST and GET to any path ending in
 * getSettingAndUpdateConfigs.php with the JSON file it was given (read again at each request, so
 * a test can change it), as application/json; any other path gets 404. It listens on 127.0.0.1.
 * Run it with {@code java configserver.ConfigServer [port] [settings.json]} (defaults 8089 and
 * stubs/config/settings.json).
 */
public class ConfigServer {
    public static final String SETTINGS_PATH = "getSettingAndUpdateConfigs.php";

    private final HttpServer server;

    private ConfigServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts serving settingsJson on the given port of 127.0.0.1 (0 picks any free port).
     */
    public static ConfigServer start(int port, final File settingsJson) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, settingsJson);
            }
        });
        server.start();
        return new ConfigServer(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, File settingsJson) throws IOException {
        try (InputStream requestBody = exchange.getRequestBody()) {
            while (requestBody.read() != -1) {
                // The request's parameters make no difference to the answer.
            }
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        byte[] body;
        if (path.endsWith(SETTINGS_PATH) && (method.equals("POST") || method.equals("GET"))) {
            try {
                body = Files.readAllBytes(settingsJson.toPath());
                status = 200;
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } catch (IOException e) {
                body = ("Cannot read " + settingsJson + ": " + e).getBytes(StandardCharsets.UTF_8);
                status = 500;
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
            }
        } else {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream responseBody = exchange.getResponseBody()) {
            responseBody.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File settingsJson = new File(args.length > 1 ? args[1] : "stubs/config/settings.json");
        ConfigServer server = start(port, settingsJson);
        System.out.println("Config server: http://127.0.0.1:" + server.port() + "/" + SETTINGS_PATH
                + " serving " + settingsJson.getAbsolutePath());
    }
}
