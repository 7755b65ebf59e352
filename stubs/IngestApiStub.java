/*
 * Stand-in for the vendor's validation and ingest API, which can't be had here. JDK only; listens
 * on 127.0.0.1. Start it with
 *
 *   java stubs/IngestApiStub.java <port> <keys-file> <output-file> <batches-per-window> <window-seconds>
 *
 * GET  /api/app-mgmt/applications/validate-key  answers the X-Api-Key's entry in the keys file as
 *      JSON, or 401 for a missing or unknown key.
 * POST /v1/ingest/metrics  takes a JSON array for a known key and appends it as one line to the
 *      output file, with the X-Instance-Id and X-Step-Seconds headers. Past the per-key quota of
 *      batches in the window it answers 429 with Retry-After, the seconds until a place frees.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class IngestApiStub {

    private static final Map<String, String[]> keys = new HashMap<>();
    private static final Map<String, Deque<Long>> accepted = new HashMap<>();
    private static Path output;
    private static int quota;
    private static long windowMillis;

    public static void main(String[] args) throws IOException {
        if (args.length != 5) {
            System.err.println("usage: java stubs/IngestApiStub.java <port> <keys-file> <output-file> <batches-per-window> <window-seconds>");
            System.exit(2);
        }
        for (String line : Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\|");
            if (f.length == 5 && !f[0].startsWith("#")) {
                keys.put(f[0], f);
            }
        }
        output = Path.of(args[2]);
        quota = Integer.parseInt(args[3]);
        windowMillis = Long.parseLong(args[4]) * 1000;

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/app-mgmt/applications/validate-key", IngestApiStub::validate);
        server.createContext("/v1/ingest/metrics", IngestApiStub::ingest);
        server.start();
        log("listening on http://127.0.0.1:" + server.getAddress().getPort() + " with " + keys.size()
                + " keys, quota " + quota + " batches per " + args[4] + " s, writing to " + output.toAbsolutePath());
    }

    private static void validate(HttpExchange ex) throws IOException {
        String key = ex.getRequestHeaders().getFirst("X-Api-Key");
        String[] entry = key == null ? null : keys.get(key);
        if (!"GET".equals(ex.getRequestMethod()) || entry == null) {
            log("validate-key " + ex.getRequestMethod() + " key=" + key + " -> 401");
            send(ex, 401, "");
            return;
        }
        log("validate-key key=" + key + " -> 200 environment=" + entry[4]);
        send(ex, 200, "{\"applicationId\":" + quote(entry[1]) + ",\"applicationName\":" + quote(entry[2])
                + ",\"techStackName\":" + quote(entry[3]) + ",\"resolvedEnvironment\":" + quote(entry[4]) + "}");
    }

    private static void ingest(HttpExchange ex) throws IOException {
        String key = ex.getRequestHeaders().getFirst("X-Api-Key");
        String instance = ex.getRequestHeaders().getFirst("X-Instance-Id");
        String step = ex.getRequestHeaders().getFirst("X-Step-Seconds");
        byte[] raw = ex.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8).replaceAll("[\r\n]+", " ").trim();
        if (!"POST".equals(ex.getRequestMethod()) || key == null || !keys.containsKey(key)) {
            log("ingest key=" + key + " -> 401");
            send(ex, 401, "");
            return;
        }
        if (!body.startsWith("[") || !body.endsWith("]")) {
            log("ingest key=" + key + " instance=" + instance + " -> 400 (body is not a JSON array)");
            send(ex, 400, "");
            return;
        }
        long retryAfter = admit(key, System.currentTimeMillis());
        if (retryAfter > 0) {
            log("ingest key=" + key + " instance=" + instance + " bytes=" + raw.length + " -> 429 Retry-After=" + retryAfter);
            ex.getResponseHeaders().add("Retry-After", String.valueOf(retryAfter));
            send(ex, 429, "");
            return;
        }
        String line = "{\"receivedAt\":" + quote(Instant.now().toString()) + ",\"apiKey\":" + quote(key)
                + ",\"instanceId\":" + quote(instance) + ",\"stepSeconds\":" + quote(step) + ",\"batch\":" + body + "}\n";
        synchronized (IngestApiStub.class) {
            Files.writeString(output, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        log("ingest key=" + key + " instance=" + instance + " step=" + step + " bytes=" + raw.length + " -> 202");
        send(ex, 202, "");
    }

    /**
     * Counts the batch in the key's window and returns 0, or, when the quota is used up, returns
     * the whole seconds until the oldest batch leaves the window.
     */
    private static synchronized long admit(String key, long now) {
        Deque<Long> times = accepted.computeIfAbsent(key, k -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() <= now - windowMillis) {
            times.pollFirst();
        }
        if (times.size() >= quota) {
            return Math.max(1, (times.peekFirst() + windowMillis - now + 999) / 1000);
        }
        times.addLast(now);
        return 0;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        if (out.length > 0) {
            ex.getResponseHeaders().add("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String quote(String s) {
        if (s == null) {
            return "null";
        }
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void log(String msg) {
        System.out.println(Instant.now() + " stub: " + msg);
    }
}
