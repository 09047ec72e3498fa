/*
 * Stand-in for the chat server, which can't be had here. It serves the library's three calls,
 * put_user_details, get_attachment_list and advance_spec, from a data file (data.tsv is one), and
 * under files/ the files beside that data file. Tests and the example start it on a free loopback
 * port and read what it was sent.
 */
package stubs;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class ChatServer {
    /** Each user's latest fields, en_user_id among them, by credential and user_unique_key. */
    public final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    public final List<Map<String, String>> attachmentRequests = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    public final List<String> servedFiles = new CopyOnWriteArrayList<>();
    private final AtomicInteger lastUserId = new AtomicInteger();
    private final List<String[]> attachments = new ArrayList<>();
    private final Path folder;
    private final String appKey;
    private final HttpServer server;

    /** The data file holds "app_secret_key KEY", then "CHANNEL TYPE FILE_NAME MUID" lines, tab-separated. */
    public ChatServer(Path dataFile) throws IOException {
        folder = dataFile.toAbsolutePath().getParent();
        String key = null;
        for (String line : Files.readAllLines(dataFile)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] fields = line.split("\t");
            if (fields[0].equals("app_secret_key")) key = fields[1];
            else attachments.add(fields);
        }
        appKey = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/put_user_details", e -> reply(e, putUserDetails(form(e))));
        server.createContext("/get_attachment_list", e -> reply(e, attachmentList(form(e))));
        server.createContext("/advance_spec", e -> {
            reports.add(form(e));
            reply(e, "{}");
        });
        server.createContext("/files/", this::file);
        server.start();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private String putUserDetails(Map<String, String> form) {
        String credential = form.containsKey("reseller_token")
                ? form.get("reseller_token") + "/" + form.get("reference_id") : form.get("app_secret_key");
        Map<String, String> user = users.computeIfAbsent(credential + "/" + form.get("user_unique_key"),
                k -> new ConcurrentHashMap<>(Map.of("en_user_id", String.valueOf(lastUserId.incrementAndGet()))));
        user.putAll(form);
        return "{\"data\":{\"en_user_id\":" + user.get("en_user_id") + "}}";
    }

    /** A channel's attachments from offset page_start, row_count at most; null refuses the caller. */
    private String attachmentList(Map<String, String> form) {
        attachmentRequests.add(form);
        String userId = form.get("en_user_id");
        if (!appKey.equals(form.get("app_secret_key"))
                || users.values().stream().noneMatch(u -> u.get("en_user_id").equals(userId))) {
            return null;
        }
        return attachments.stream()
                .filter(a -> a[0].equals(form.get("channel_id")))
                .skip(Integer.parseInt(form.get("page_start")))
                .limit(Integer.parseInt(form.get("row_count")))
                .map(a -> {
                    String fileUrl = url() + "files/" + a[2];
                    String image = a[1].equals("image")
                            ? ",\"imageUrl\":\"" + fileUrl + "\",\"thumbnailUrl\":\"" + fileUrl + "\"" : "";
                    return "{\"document_type\":\"" + a[1] + "\",\"fileName\":\"" + a[2] + "\",\"muid\":\""
                            + a[3] + "\",\"url\":\"" + fileUrl + "\"" + image + "}";
                })
                .collect(Collectors.joining(",", "{\"data\":[", "]}"));
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path path = folder.resolve(name);
        servedFiles.add(name);
        if (!Files.isRegularFile(path)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, 200, Files.readAllBytes(path));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (json == null) send(exchange, 401, "{\"message\":\"unknown app_secret_key or en_user_id\"}".getBytes());
        else send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
