/*
 * Stand-in for the app's backends: the sign-in/account backend, the catalogue API, the
 * mobile-money billing API and the media host, run in-process over HTTPS on port 443 of the
 * loopback address that stubs/backend/hosts gives their names, for the tests and the local
 * start. Plain stand-in, no real payments: an order only changes state when a test calls
 * completeOrder() or cancelOrder().
 *
 * Robolectric loads this class again in each sandbox class loader, so all mutable state lives
 * in one map of JDK types kept in System.getProperties() under "backend.state".
 */
package backend;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import java.util.stream.Stream;
import javax.net.ssl.*;

public final class Backend implements HttpHandler {
    static final String[] HOSTS = {"localhost", "www.backend.example", "www.series-api.example",
            "www.api-host.example", "api.example", "www.payments.example", "media.example"};
    static final String PASSWORD = "changeit";
    static final int SEGMENTS = 3;
    static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final Pattern OBJECT = Pattern.compile("\\{([^{}]*)\\}");
    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\w.]+))");
    static final Pattern HLS = Pattern.compile("/hls/([^/]+)/(?:(playlist|fmp4)\\.m3u8|seg(\\d{1,4})\\.(?:ts|m4s)|(init\\.mp4|key\\.bin))");

    record Reply(int code, String type, byte[] body) {}

    private final List<Map<String, Object>> users = read("users.json");
    private final List<Map<String, Object>> movies = read("movies.json");
    private final List<Map<String, Object>> series = read("series.json");
    private final List<Map<String, Object>> episodes = read("series_videos.json");

    private Backend() throws IOException { // the data files are read once, when the server starts
    }

    /** Starts the server once per JVM and makes the JVM trust its certificate. */
    public static void start() {
        Map<String, Object> state = state();
        synchronized (state) {
            if (!state.containsKey("server")) {
                try {
                    launch(state);
                } catch (Exception e) {
                    throw new IllegalStateException("backend stub did not start", e);
                }
            }
            SSLContext client = (SSLContext) state.get("client");
            System.setProperty("javax.net.ssl.trustStore", (String) state.get("trustStore"));
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            SSLContext.setDefault(client);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        }
    }

    /** Order -> completed; its user gets an active 30-day "1 Bil" subscription. */
    public static void completeOrder(int id) {
        Map<String, String> order = order(id);
        Instant now = Instant.now();
        activations().put(phone(order.get("user_phone")), Map.of(
                "expires_at", TIME.format(now.plus(Duration.ofDays(30))),
                "last_package", "1 Bil",
                "last_expiration_update", TIME.format(now)));
        order.put("status", "completed");
    }

    public static void cancelOrder(int id) {
        order(id).put("status", "cancelled");
    }

    /** Highest order id created since the start or the last reset(), 0 if none. */
    public static int lastOrderId() {
        return lastId().get();
    }

    /** While set, any request whose path starts with the prefix answers HTTP 500. */
    public static void failPath(String pathPrefix) {
        failing().add(pathPrefix);
    }

    /** While set, any request whose path starts with the prefix gets its body cut one byte short. */
    public static void cutPath(String pathPrefix) {
        failing().add("cut:" + pathPrefix);
    }

    public static void healAll() {
        failing().clear();
    }

    /** Drops orders (ids count from 1 again), activations and failing paths; the server stays. */
    public static void reset() {
        orders().clear();
        activations().clear();
        failing().clear();
        lastId().set(0);
    }

    @SuppressWarnings("unchecked")
    static <T> T global(String key) {
        return (T) state().get(key);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> state() {
        return (Map<String, Object>) System.getProperties().computeIfAbsent("backend.state",
                k -> new ConcurrentHashMap<>(Map.of("orders", new ConcurrentHashMap<>(),
                        "activations", new ConcurrentHashMap<>(), "failing", ConcurrentHashMap.newKeySet(),
                        "lastId", new AtomicInteger())));
    }

    static Map<Integer, Map<String, String>> orders() { return global("orders"); }
    static Map<String, Map<String, String>> activations() { return global("activations"); }
    static Set<String> failing() { return global("failing"); }
    static AtomicInteger lastId() { return global("lastId"); }

    static Map<String, String> order(int id) {
        Map<String, String> order = orders().get(id);
        if (order == null) throw new IllegalArgumentException("no order " + id);
        return order;
    }

    static void launch(Map<String, Object> state) throws Exception {
        Path dir = Files.createTempDirectory("backend-stub");
        Path p12 = dir.resolve("server.p12");
        String san = "SAN=ip:127.0.0.1,dns:" + String.join(",dns:", HOSTS);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "backend", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=www.backend.example", "-validity", "3650", "-ext", san,
                "-keystore", p12.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String log = new String(keytool.getInputStream().readAllBytes(), UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + log);

        char[] pw = PASSWORD.toCharArray();
        KeyStore keys = KeyStore.getInstance(p12.toFile(), pw);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, pw);
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("backend-stub", keys.getCertificate("backend"));
        Path trustFile = dir.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(trustFile)) {
            trust.store(out, pw);
        }
        for (Path p : List.of(dir, p12, trustFile)) p.toFile().deleteOnExit();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOSTS[1]), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", new Backend());
        server.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        // Started from a daemon thread, so the server's dispatcher thread is a daemon too.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        state.put("trustStore", trustFile.toString());
        state.put("client", client);
        state.put("server", server);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            Reply reply;
            try {
                reply = failing().stream().anyMatch(path::startsWith)
                        ? json(500, obj("ok", false, "error", "simulated failure"))
                        : route(method, path, exchange.getRequestURI().getRawQuery(), body);
            } catch (Exception e) {
                e.printStackTrace();
                reply = json(500, obj("ok", false, "error", String.valueOf(e)));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            boolean cut = failing().stream().anyMatch(p -> p.startsWith("cut:") && path.startsWith(p.substring(4)));
            exchange.sendResponseHeaders(reply.code(), reply.body().length + (cut ? 1 : 0));
            exchange.getResponseBody().write(reply.body());
        }
    }

    Reply route(String method, String path, String rawQuery, String body) throws IOException {
        if (path.equals("/api/gov13")) return json(200, login(param(rawQuery, "number")));
        if (path.equals("/api/series")) return json(200, series);
        if (path.equals("/api/movies")) return json(200, movies);
        if (path.startsWith("/api/series-videos/")) {
            String id = path.substring("/api/series-videos/".length());
            return json(200, episodes.stream().filter(e -> id.equals(String.valueOf(e.get("film_id")))).toList());
        }
        if (path.equals("/orders") && method.equals("POST")) return createOrder(body);
        if (path.startsWith("/orders/")) return readOrder(path.substring("/orders/".length()));
        Path clip = Path.of("src/main/res/raw/wait.wav");
        if (path.equals("/wait.mp3") && Files.isRegularFile(clip)) {
            return new Reply(200, "audio/wav", Files.readAllBytes(clip));
        }
        Matcher hls = HLS.matcher(path);
        if (hls.matches() && Stream.of(movies, episodes).flatMap(List::stream)
                .anyMatch(item -> String.valueOf(item.get("m3u8_link")).contains("/hls/" + hls.group(1) + "/"))) {
            // For the fmp4 playlist, the stub does not produce fragmented MP4. The `init.mp4`
            // request gets the same MPEG-TS filler bytes as a segment, and `key.bin` gets the
            // first 16 of those bytes, not an initialization segment or a separately kept key.
            if (hls.group(2) != null) return new Reply(200, "application/vnd.apple.mpegurl", playlist(hls.group(2).equals("fmp4")));
            if (hls.group(4) != null) {
                byte[] data = segment(hls.group(1), -1);
                return new Reply(200, "application/octet-stream", hls.group(4).equals("key.bin") ? Arrays.copyOf(data, 16) : data);
            }
            int n = Integer.parseInt(hls.group(3));
            // A `.m4s` request gets the same MPEG-TS bytes with type `video/mp2t` as a `.ts`
            // request does, whichever playlist listed it. Numbers from `SEGMENTS` up fall through
            // to the 404 reply.
            if (n < SEGMENTS) return new Reply(200, "video/mp2t", segment(hls.group(1), n));
        }
        return json(404, obj("ok", false, "error", "not found"));
    }

    Map<String, Object> login(String number) {
        String phone = phone(number);
        Map<String, ?> user = activations().get(phone);
        for (Map<String, Object> u : users) {
            if (user == null && phone.equals(phone((String) u.get("phone")))) user = u;
        }
        if (phone.isEmpty() || user == null) return obj("success", false, "message", "Number not registered");
        Instant now = Instant.now();
        Instant expires = Instant.parse((String) user.get("expires_at"));
        return obj("success", true,
                "status", expires.isAfter(now) ? "active" : "expired",
                "expires_at", TIME.format(expires),
                "remaining_days", Math.max(0, Duration.between(now, expires).toDays()),
                "last_package", user.get("last_package"),
                "last_expiration_update", TIME.format(Instant.parse((String) user.get("last_expiration_update"))));
    }

    static Reply createOrder(String body) {
        Map<String, Object> in = objects(body).stream().findFirst().orElse(Map.of());
        Map<String, String> order = new ConcurrentHashMap<>(Map.of("status", "waiting"));
        for (String key : List.of("user_phone", "transaction_phone", "method")) {
            String value = in.get(key) == null ? "" : in.get(key).toString().trim();
            if (value.isEmpty()) return json(400, obj("ok", false, "error", key + " is required"));
            order.put(key, value);
        }
        int id = lastId().incrementAndGet();
        orders().put(id, order);
        return json(200, obj("ok", true, "orderId", id));
    }

    static Reply readOrder(String id) {
        Map<String, String> order = id.matches("\\d{1,9}") ? orders().get(Integer.parseInt(id)) : null;
        if (order == null) return json(404, obj("ok", false));
        return json(200, obj("ok", true, "order", obj("id", Integer.parseInt(id), "status", order.get("status"),
                "user_phone", order.get("user_phone"), "method", order.get("method"))));
    }

    /** MPEG-TS segments, or (fmp4) .m4s segments after a SAMPLE-AES key and an init segment. */
    static byte[] playlist(boolean fmp4) {
        StringBuilder m3u8 = new StringBuilder(
                "#EXTM3U\n#EXT-X-VERSION:" + (fmp4 ? 7 : 3) + "\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n");
        if (fmp4) m3u8.append("#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"key.bin\",KEYFORMAT=\"identity\"\n#EXT-X-MAP:URI=\"init.mp4\"\n");
        for (int i = 0; i < SEGMENTS; i++) m3u8.append("#EXTINF:4.0,\nseg").append(i).append(fmp4 ? ".m4s\n" : ".ts\n");
        return m3u8.append("#EXT-X-ENDLIST\n").toString().getBytes(UTF_8);
    }

    /** 20 MPEG-TS null packets (PID 0x1FFF), payload from slug and n. */
    static byte[] segment(String slug, int n) {
        // Every packet uses PID 0x1FFF, which the MPEG-TS standard reserves for null packets that
        // decoders discard. So a segment holds 3760 bytes of deterministic filler and no audio or
        // video, unlike a real media host.
        byte[] ts = new byte[20 * 188];
        int seed = slug.hashCode() * 31 + n;
        for (int p = 0; p < 20; p++) {
            int at = p * 188;
            ts[at] = 0x47;
            ts[at + 1] = 0x1F;
            ts[at + 2] = (byte) 0xFF;
            ts[at + 3] = (byte) (0x10 | (p & 0x0F));
            for (int i = 4; i < 188; i++) ts[at + i] = (byte) (seed + p * 7 + i);
        }
        return ts;
    }

    static String phone(String raw) {
        return raw == null ? "" : raw.replace("+", "");
    }

    /** Query parameter, form-decoded: a literal '+' is a space. */
    static String param(String rawQuery, String name) {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), UTF_8);
            }
        }
        return "";
    }

    static List<Map<String, Object>> read(String file) throws IOException {
        return objects(Files.readString(Path.of("stubs/backend/data", file)));
    }

    /** Flat JSON objects (no nesting) with string, integer or boolean values. */
    static List<Map<String, Object>> objects(String text) {
        List<Map<String, Object>> list = new ArrayList<>();
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            Map<String, Object> map = new LinkedHashMap<>();
            Matcher f = FIELD.matcher(object.group(1));
            while (f.find()) {
                String token = f.group(3);
                map.put(f.group(1), f.group(2) != null ? f.group(2).replaceAll("\\\\(.)", "$1")
                        : token.matches("-?\\d{1,18}") ? Long.valueOf(token)
                        : token.equals("true") || token.equals("false") ? Boolean.valueOf(token) : null);
            }
            list.add(map);
        }
        return list;
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static Reply json(int code, Object value) {
        return new Reply(code, "application/json; charset=utf-8", toJson(value).getBytes(UTF_8));
    }

    static String toJson(Object value) {
        StringJoiner out;
        if (value instanceof Map<?, ?> map) {
            out = new StringJoiner(",", "{", "}");
            map.forEach((k, v) -> out.add(toJson(String.valueOf(k)) + ":" + toJson(v)));
        } else if (value instanceof Collection<?> items) {
            out = new StringJoiner(",", "[", "]");
            items.forEach(v -> out.add(toJson(v)));
        } else if (value instanceof String s) {
            return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("[\\x00-\\x1f]", " ") + '"';
        } else {
            return String.valueOf(value);
        }
        return out.toString();
    }
}
