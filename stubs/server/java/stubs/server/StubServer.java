/*
 * STAND-IN for the app's servers (backend ops, suggestions, pages, update check, files, tracker).
 * Runs in-process on a free local port; runs and tests point the app's host names at it through the
 * JVM's http.proxyHost / http.proxyPort. Each area registers its ops in a class of its own
 * (stubs.server.*Ops with a static register(StubServer)), working on the small data in stubs/server/data.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {

    /** One request: host, path, query and form parameters, body. */
    public static class Req {
        public String method, host, path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public byte[] body = new byte[0];
        public Map<String, List<String>> headers;

        public String p(String name) { return params.get(name); }
        public String p(String name, String def) { String v = params.get(name); return v == null ? def : v; }
        public int i(String name, int def) { try { return Integer.parseInt(params.get(name)); } catch (Exception e) { return def; } }
        public String uid() { return p("uid", ""); }
        public String bodyText() { return new String(body, StandardCharsets.UTF_8); }
    }

    /** The reply to a request: status, type and bytes. */
    public static class Resp {
        public int status = 200;
        public String type = "application/json; charset=utf-8";
        public byte[] bytes = new byte[0];
        public final Map<String, String> headers = new LinkedHashMap<>();

        public static Resp of(int status, String type, byte[] bytes) { Resp r = new Resp(); r.status = status; r.type = type; r.bytes = bytes; return r; }
        public static Resp text(String type, String s) { return of(200, type, s.getBytes(StandardCharsets.UTF_8)); }
    }

    public interface Op { JsonElement handle(Req r) throws Exception; }          // returns a whole envelope
    public interface Route { Resp handle(Req r) throws Exception; }

    private static final String[] AREAS = {"CommonOps", "MrOps", "HomeOps", "ToolOps", "BookOps", "AudioOps", "VideoOps", "UserOps", "VoiceOps", "PushOps"};
    private static StubServer instance;

    public static final Gson GSON = new Gson();
    public final Map<String, Op> ops = new ConcurrentHashMap<>();
    /** Routes by "host" or "host/path-prefix"; the longest prefix wins. */
    public final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** State kept per uid: area name -> whatever the area keeps. */
    public final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    /** Everything asked, in order, for runs and tests to read ("host/path?query"). */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    public volatile boolean offline;
    private final HttpServer http;

    /** The one server of this JVM, started on first use; sets the proxy so the app's hosts reach it. */
    public static synchronized StubServer get() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(instance.port()));
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("https.proxyHost", "127.0.0.1");   // https too stays on this machine (the stand-in refuses it)
        System.setProperty("https.proxyPort", String.valueOf(instance.port()));
        return instance;
    }

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        for (String area : AREAS) {
            try {
                Class.forName("stubs.server." + area).getMethod("register", StubServer.class).invoke(null, this);
            } catch (ClassNotFoundException e) {
                // that area has no ops yet
            } catch (Exception e) {
                throw new RuntimeException(area, e);
            }
        }
    }

    public int port() { return http.getAddress().getPort(); }

    /** The state map of one area for one uid. */
    @SuppressWarnings("unchecked")
    public <T> T state(String uid, String key, java.util.function.Supplier<T> make) {
        Map<String, Object> m = users.computeIfAbsent(uid == null ? "" : uid, k -> new ConcurrentHashMap<>());
        return (T) m.computeIfAbsent(key, k -> make.get());
    }

    // ---- envelopes ----
    public static JsonObject ok(JsonElement content) {
        JsonObject o = new JsonObject();
        o.addProperty("code", "ok");
        o.addProperty("errno", 0);
        if (content != null) o.add("content", content);
        return o;
    }

    public static JsonObject ok() { return ok(null); }

    public static JsonObject error(int errno, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", "error");
        o.addProperty("errno", errno);
        o.addProperty("msg", msg);
        return o;
    }

    public static JsonObject credit(JsonObject reply, String msg, int points, String level) {
        JsonObject c = new JsonObject();
        c.addProperty("msg", msg);
        c.addProperty("points", points);
        c.addProperty("level_name", level);
        reply.add("credit", c);
        return reply;
    }

    /** The page [start, start+num) of a list. */
    public static <T> List<T> page(List<T> all, Req r) {
        int start = Math.max(0, r.i("start", 0)), num = r.i("num", 20);
        if (start >= all.size() || num <= 0) return new ArrayList<>();
        return new ArrayList<>(all.subList(start, Math.min(all.size(), start + num)));
    }

    // ---- data ----
    public static File dataFile(String name) {
        File f = new File("stubs/server/data", name);
        if (!f.exists()) f = new File(System.getProperty("stub.data", "stubs/server/data"), name);
        return f;
    }

    public static JsonElement data(String name) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- serving ----
    private void serve(HttpExchange ex) throws IOException {
        Req r = new Req();
        try {
            URI uri = ex.getRequestURI();
            r.method = ex.getRequestMethod();
            r.headers = ex.getRequestHeaders();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "" : host.replaceAll(":\\d+$", "");
            r.path = uri.getRawPath() == null ? "/" : uri.getRawPath();
            parse(uri.getRawQuery(), r.params);
            r.body = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (r.body.length > 0 && (ct == null || ct.contains("urlencoded")) && looksLikeForm(r.body)) {
                parse(new String(r.body, StandardCharsets.UTF_8), r.params);
            }
            log.add(r.method + " " + r.host + r.path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            if (offline) {   // the network is down: every request fails at once
                send(ex, r, Resp.of(503, "text/plain", new byte[0]));
                return;
            }
            send(ex, r, dispatch(r));
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, r, Resp.of(500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8)));
        }
    }

    private Resp dispatch(Req r) throws Exception {
        String op = r.p("op");
        if (op != null) {
            Op handler = ops.get(op);
            JsonElement reply = handler == null ? error(404, "unknown op " + op) : handler.handle(r);
            return Resp.text("application/json; charset=utf-8", reply.toString());
        }
        String key = r.host + r.path;
        Route best = null;
        int bestLen = -1;
        for (Map.Entry<String, Route> e : routes.entrySet()) {
            if (key.startsWith(e.getKey()) && e.getKey().length() > bestLen) {
                best = e.getValue();
                bestLen = e.getKey().length();
            }
        }
        if (best != null) return best.handle(r);
        if (r.host.contains("tracker")) return Resp.of(200, "image/gif", new byte[0]);
        return Resp.of(404, "text/plain", ("no route " + key).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, Req r, Resp resp) throws IOException {
        for (Map.Entry<String, String> h : resp.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", resp.type);
        boolean head = "HEAD".equals(r.method);
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(resp.bytes.length));
        ex.sendResponseHeaders(resp.status, head ? -1 : (resp.bytes.length == 0 ? -1 : resp.bytes.length));
        if (!head && resp.bytes.length > 0) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(resp.bytes);
            }
        }
        ex.close();
    }

    /** A file's bytes, honouring "Range: bytes=N-" (206) as downloads ask. */
    public static Resp file(Req r, byte[] bytes, String type) {
        String range = r.headers == null ? null : (r.headers.containsKey("Range") ? r.headers.get("Range").get(0) : null);
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            int from = Integer.parseInt(se[0]);
            int to = se.length > 1 && !se[1].isEmpty() ? Math.min(Integer.parseInt(se[1]), bytes.length - 1) : bytes.length - 1;
            byte[] part = java.util.Arrays.copyOfRange(bytes, Math.min(from, bytes.length), to + 1);
            Resp p = Resp.of(206, type, part);
            p.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            return p;
        }
        Resp p = Resp.of(200, type, bytes);
        p.headers.put("Accept-Ranges", "bytes");
        return p;
    }

    private static boolean looksLikeForm(byte[] body) {
        for (byte b : body) if (b < 0x20 && b != '\n' && b != '\r') return false;
        return new String(body, StandardCharsets.UTF_8).matches("(?s)[^=&\\s]+=.*");
    }

    public static void parse(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            try {
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
                String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8");
                into.put(k, v);
            } catch (Exception e) {
                into.put(kv, "");
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
