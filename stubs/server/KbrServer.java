/*
 * Stand-in for the app's own server (KBRClient), which cannot be had here. JDK only; it listens on
 * localhost and prints each request it serves. Start: java stubs/server/KbrServer.java [port] [folder]
 * (defaults 8080 and updates/). It keeps FCM tokens, records update-history events, serves update
 * files from the folder, and, as a licence server, refuses every Knox key.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KbrServer {

    /** The salt that MyFirebaseInstanceIDService hashes with. */
    private static final String FCM_TOKEN_SALT = "YOUR_FCM_TOKEN_SALT";

    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Paths.get(args.length > 1 ? args[1] : "updates");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/SECFCM", KbrServer::sendToken);
        server.createContext("/api/DeviceUpdateHistoryEvent", KbrServer::updateHistoryEvent);
        server.createContext("/api/KnoxSKL/0", exchange -> answer(exchange, 403, "text/plain", "No licence key".getBytes()));
        server.createContext("/api/Knox/0", exchange -> answer(exchange, 403, "text/plain", "No licence key".getBytes()));
        server.createContext("/download/", exchange -> download(exchange, folder));
        server.start();
        System.out.println("Listening on http://localhost:" + port + "/, updates from " + folder.toAbsolutePath());
    }

    private static void sendToken(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = jsonString(body, "token");
        String identifier = jsonString(body, "identifier");
        String hash = jsonString(body, "h");
        if (token == null || identifier == null || hash == null) {
            answerJson(exchange, "updated", false, "token, identifier and h are required");
        } else if (!hash.equals(md5(identifier + token + FCM_TOKEN_SALT))) {
            answerJson(exchange, "updated", false, "wrong hash");
        } else {
            tokens.put(identifier, token);
            answerJson(exchange, "updated", true, "token kept for " + identifier);
        }
    }

    private static void updateHistoryEvent(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        String identifier = form.get("identifier");
        String eventType = form.get("eventtype");
        if (identifier == null || identifier.isEmpty() || eventType == null || eventType.isEmpty()) {
            answerJson(exchange, "inserted", false, "identifier and eventtype are required");
        } else {
            System.out.println("  event " + eventType + " build " + form.get("build") + " from " + identifier);
            answerJson(exchange, "inserted", true, "event recorded");
        }
    }

    private static void download(HttpExchange exchange, Path folder) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/download/".length()));
        if (!Files.isRegularFile(file)) {
            answer(exchange, 404, "text/plain", "Not found".getBytes());
        } else {
            answer(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
        }
    }

    private static String jsonString(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String md5(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answerJson(HttpExchange exchange, String flag, boolean value, String message) throws IOException {
        String json = "{\"" + flag + "\": " + value + ", \"message\": \"" + message.replace("\"", "\\\"") + "\"}";
        answer(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
