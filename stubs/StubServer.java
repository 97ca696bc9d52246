/*
 * StubServer — a stand-in for every https server the app talks to, for local runs and tests.
 * It is NOT the real backend; it answers what the app's own callers send and read, on one port:
 *   - the referee/score API (MatchApi): /referee/api/discover, /venues, /venue/tournaments,
 *     /courts, /current-matchup, /matchups, /video/score_events
 *   - the stream allocator (LiveStreamAllocator): /referee-api/live_stream/assign
 *   - COS signing + storage (CosBackup): /rec/cos_sign hands out signed URLs on this server,
 *     /cos/object takes the signed PUT (stores the body under the exact key) and DELETE
 *   - the media report server (CosBackup.postReport): /referee/api/game_media/report
 *   - the update server (UpdateChecker): /rec/update.json and the APK file it names
 * Venues, tournaments, matchups, the stream pool and the update info come from a JSON data file
 * that is read again on every request, so edits show on the app's next poll. Stream
 * assignments, stored keys and received reports live in memory (objects also on disk).
 *
 * Run:   java stubs/StubServer.java [port=8765] [dataFile=stubs/data.json] [storageDir=target/stub-storage]
 * Tests: StubServer s = StubServer.start(0, dataFile, storageDir); ... s.port(); s.keys(); s.reports(); s.stop();
 * The app reaches it with the system property rec.server=http://127.0.0.1:<port> (see Servers.kt).
 * JDK only (com.sun.net.httpserver); binds to 127.0.0.1.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StubServer {
    public static final String TOKEN = "YOUR_REC_TOKEN";   // CosBackup.TOKEN
    public static final double REACH_M = 5000;              // /discover looks this far
    static final String BAD_LOGIN = "比赛号或密码不对";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File data, storage;
    private final byte[] secret = new byte[32];
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> keys = Collections.synchronizedSet(new LinkedHashSet<String>());
    private final Map<String, String> streamOfDevice = new HashMap<>();   // device -> stream

    private StubServer(int port, File data, File storage) throws IOException {
        this.data = data;
        this.storage = storage;
        new SecureRandom().nextBytes(secret);
        storage.mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    // ---- public API ----

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port, File data, File storage) throws IOException {
        return new StubServer(port, data, storage);
    }
    public int port() { return http.getAddress().getPort(); }
    /** http://127.0.0.1:port — the value for the rec.server system property. */
    public String base() { return "http://127.0.0.1:" + port(); }
    public void stop() { http.stop(0); pool.shutdownNow(); }
    /** Folder holding uploaded objects, each at storage/<key>. */
    public File storage() { return storage; }
    /** Exact keys of the objects currently stored (PUT adds, DELETE removes), in arrival order. */
    public Set<String> keys() { synchronized (keys) { return new LinkedHashSet<>(keys); } }
    /** The file an object key is stored in. */
    public File fileFor(String key) { return new File(storage, key); }
    /** Raw JSON bodies of the accepted media reports, in arrival order. */
    public List<String> reports() { synchronized (reports) { return new ArrayList<>(reports); } }

    public static void main(String[] a) throws IOException {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 8765;
        File d = new File(a.length > 1 ? a[1] : "stubs/data.json");
        File s = new File(a.length > 2 ? a[2] : "target/stub-storage");
        StubServer srv = start(port, d, s);
        System.out.println("StubServer on " + srv.base() + "  data=" + d + "  storage=" + s);
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String m = ex.getRequestMethod();
            switch (path) {
                case "/referee/api/discover": json(ex, 200, discover(Json.obj(readBody(ex)))); break;
                case "/referee/api/venues": json(ex, 200, venues(q)); break;
                case "/referee/api/venue/tournaments": json(ex, 200, venueTournaments(q)); break;
                case "/referee/api/courts": json(ex, 200, courts(q)); break;
                case "/referee/api/current-matchup": json(ex, 200, currentMatchup(q)); break;
                case "/referee/api/matchups": json(ex, 200, matchups(q)); break;
                case "/referee/api/video/score_events": json(ex, 200, scoreEvents(q)); break;
                case "/referee-api/live_stream/assign": json(ex, 200, assign(q)); break;
                case "/rec/cos_sign": cosSign(ex, q); break;
                case "/cos/object": cosObject(ex, q, m); break;
                case "/referee/api/game_media/report": report(ex, q); break;
                case "/rec/update.json": json(ex, 200, update(ex)); break;
                default:
                    if (path.startsWith("/rec/") && apkFile(path.substring(5)) != null) {
                        send(ex, 200, "application/vnd.android.package-archive",
                                Files.readAllBytes(apkFile(path.substring(5)).toPath()));
                    } else json(ex, 404, fail("no such path: " + path));
            }
        } catch (Exception e) {
            json(ex, 500, fail("stub error: " + e));
        } finally {
            ex.close();
        }
    }

    // ---- referee / score API ----

    private Map<String, Object> discover(Map<String, Object> body) throws IOException {
        Map<String, Object> db = db();
        double lat = dbl(body.get("lat")), lng = dbl(body.get("lng"));
        Map<String, Object> best = null;
        double bestD = Double.MAX_VALUE;
        for (Map<String, Object> v : maps(db.get("venues"))) {
            double d = haversine(lat, lng, dbl(v.get("lat")), dbl(v.get("lng")));
            if (d < bestD) { bestD = d; best = v; }
        }
        if (best == null || bestD > REACH_M) return fail("附近 5 公里内没有球馆，请到球馆内再试");
        List<Object> ts = new ArrayList<>();
        for (Map<String, Object> t : maps(db.get("tournaments"))) {
            if (lng(t.get("venue_id")) != lng(best.get("id")) || "done".equals(t.get("status"))) continue;
            ts.add(Json.map("id", t.get("id"), "name", t.get("name"), "status", t.get("status"),
                    "venue_name", best.get("name"), "courts", t.get("courts"), "match_count", allMatchups(t).size()));
        }
        return Json.map("ok", true,
                "venue", Json.map("id", best.get("id"), "name", best.get("name"), "dist_m", Math.round(bestD)),
                "tournaments", ts);
    }

    private Map<String, Object> venues(Map<String, String> q) throws IOException {
        Map<String, Object> db = db();
        boolean having = "1".equals(q.get("having"));
        boolean near = q.containsKey("lat") && q.containsKey("lng");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> v : maps(db.get("venues"))) {
            int open = 0, live = 0;
            for (Map<String, Object> t : maps(db.get("tournaments"))) {
                if (lng(t.get("venue_id")) != lng(v.get("id"))) continue;
                if (!"done".equals(t.get("status"))) open++;
                if ("ongoing".equals(t.get("status"))) live++;
            }
            if (having && open == 0) continue;
            Map<String, Object> o = Json.map("id", v.get("id"), "name", v.get("name"),
                    "lat", v.get("lat"), "lng", v.get("lng"), "live_count", live);
            if (near) o.put("distance", Math.round(haversine(dbl(q.get("lat")), dbl(q.get("lng")),
                    dbl(v.get("lat")), dbl(v.get("lng")))));
            out.add(o);
        }
        if (near) out.sort(Comparator.comparingLong(o -> lng(o.get("distance"))));
        return Json.map("ok", true, "venues", limit(out, q));
    }

    private Map<String, Object> venueTournaments(Map<String, String> q) throws IOException {
        Map<String, Object> db = db();
        List<String> statuses = q.containsKey("status") ? Arrays.asList(q.get("status").split(",")) : null;
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> t : maps(db.get("tournaments"))) {
            if (lng(t.get("venue_id")) != lng(q.get("venue_id"))) continue;
            if (statuses != null && !statuses.contains(String.valueOf(t.get("status")))) continue;
            String created = String.valueOf(t.get("created_at"));
            out.add(Json.map("id", t.get("id"), "name", t.get("name"), "status", t.get("status"),
                    "venue_name", venueName(db, t), "courts", t.get("courts"), "n_matchup", allMatchups(t).size(),
                    "access_code", t.get("access_code"), "group_name", t.get("group_name"),
                    "date_text", created.length() >= 10 ? created.substring(0, 10) : created, "created_at", created));
        }
        return Json.map("ok", true, "tournaments", limit(out, q));
    }

    private Map<String, Object> courts(Map<String, String> q) throws IOException {
        Map<String, Object> db = db();
        Map<String, Object> t = login(db, q.get("code"), q.get("pwd"));
        if (t == null) return fail(BAD_LOGIN);
        return Json.map("ok", true, "courts", t.get("courts"),
                "tournament", Json.map("id", t.get("id"), "name", t.get("name"), "status", t.get("status"),
                        "venue_id", t.get("venue_id"), "venue_name", venueName(db, t)));
    }

    private Map<String, Object> currentMatchup(Map<String, String> q) throws IOException {
        Map<String, Object> t = login(db(), q.get("code"), q.get("pwd"));
        if (t == null) return fail(BAD_LOGIN);
        if (!hasCourt(t, q.get("court"))) return fail("没有 " + q.get("court") + " 号场");
        List<Map<String, Object>> ms = courtMatchups(t, q.get("court"));
        if (ms.isEmpty()) return Json.map("ok", true, "matchup", null);
        Map<String, Object> m = ms.get(ms.size() - 1);
        for (Map<String, Object> x : ms) if (!"done".equals(x.get("status"))) { m = x; break; }
        boolean leftA = !"B".equals(m.get("left_team"));
        Object a = num(m.get("score_a")), b = num(m.get("score_b"));
        Map<String, Object> o = Json.map("id", m.get("id"), "tournament_id", t.get("id"),
                "tournament_name", t.get("name"), "match_no", m.get("match_no"),
                "game_no", m.containsKey("game_no") ? m.get("game_no") : 1, "status", m.get("status"),
                "score_left", leftA ? a : b, "score_right", leftA ? b : a,
                "left_team", leftA ? "A" : "B", "right_team", leftA ? "B" : "A",
                "team_a_name", m.get("team_a_name"), "team_b_name", m.get("team_b_name"),
                "team_a_players", m.get("team_a_players"), "team_b_players", m.get("team_b_players"),
                "target_score", m.containsKey("target_score") ? m.get("target_score") : 21,
                "win_by_2", m.containsKey("win_by_2") ? m.get("win_by_2") : true);
        if (m.containsKey("positions")) o.put("positions", m.get("positions"));
        if (m.containsKey("server")) o.put("server", m.get("server"));
        return Json.map("ok", true, "matchup", o);
    }

    private Map<String, Object> matchups(Map<String, String> q) throws IOException {
        Map<String, Object> t = byCode(db(), q.get("code"));
        if (t == null) return fail("没有这个比赛号");
        if (!hasCourt(t, q.get("court"))) return fail("没有 " + q.get("court") + " 号场");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : courtMatchups(t, q.get("court"))) {
            out.add(Json.map("id", m.get("id"), "match_no", m.get("match_no"), "status", m.get("status"),
                    "score_a", num(m.get("score_a")), "score_b", num(m.get("score_b")),
                    "team_a_name", m.get("team_a_name"), "team_b_name", m.get("team_b_name"),
                    "team_a_players", m.get("team_a_players"), "team_b_players", m.get("team_b_players"),
                    "entered", !"pending".equals(m.get("status")),
                    "ended_at", m.get("ended_at"), "winner", m.get("winner")));
        }
        return Json.map("ok", true, "matchups", out);
    }

    private Map<String, Object> scoreEvents(Map<String, String> q) throws IOException {
        for (Map<String, Object> t : maps(db().get("tournaments")))
            for (Map<String, Object> m : allMatchups(t))
                if (String.valueOf(m.get("id")).equals(q.get("matchup_id"))) {
                    Object ev = m.get("score_events");
                    return Json.map("ok", true, "matchup_id", m.get("id"),
                            "events", ev instanceof List ? ev : new ArrayList<>());
                }
        return fail("没有这个对阵");
    }

    // ---- stream allocator ----

    private Map<String, Object> assign(Map<String, String> q) throws IOException {
        Map<String, Integer> streams = new LinkedHashMap<>();   // stream -> channel, pool order
        for (Map<String, Object> s : maps(db().get("streams")))
            streams.put(String.valueOf(s.get("stream")), (int) lng(s.get("channel")));
        String device = q.containsKey("device") ? q.get("device") : "", prefer = q.get("prefer");
        synchronized (streamOfDevice) {
            streamOfDevice.values().retainAll(streams.keySet());   // streams dropped from the pool
            String mine = streamOfDevice.get(device), pick = null;
            if (prefer != null && streams.containsKey(prefer)
                    && (prefer.equals(mine) || !streamOfDevice.containsValue(prefer))) pick = prefer;
            else if (mine != null) pick = mine;
            else for (String s : streams.keySet()) if (!streamOfDevice.containsValue(s)) { pick = s; break; }
            if (pick == null) return fail("没有空闲的推流名（" + streams.size() + " 个都在用）");
            streamOfDevice.put(device, pick);
            String http = base(null) + "/live/" + pick;
            return Json.map("ok", true, "stream", pick, "channel", streams.get(pick),
                    "pushUrl", "rtmp://127.0.0.1:1935/live/" + pick, "hls", http + ".m3u8", "flv", http + ".flv");
        }
    }

    // ---- COS signing + storage ----

    private void cosSign(HttpExchange ex, Map<String, String> q) throws Exception {
        if (!TOKEN.equals(q.get("token"))) { json(ex, 403, fail("bad token")); return; }
        Map<String, Object> body = Json.obj(readBody(ex));
        String key = String.valueOf(body.get("key")), method = String.valueOf(body.get("method"));
        if (!method.equals("PUT") && !method.equals("DELETE")) { json(ex, 400, fail("method must be PUT or DELETE")); return; }
        if (!okKey(key)) { json(ex, 400, fail("bad key")); return; }
        long expires = System.currentTimeMillis() / 1000 + 3600;
        String url = base(ex) + "/cos/object?key=" + URLEncoder.encode(key, "UTF-8")
                + "&method=" + method + "&expires=" + expires + "&sig=" + sign(key, method, expires);
        json(ex, 200, Json.map("", true, "ok", true, "url", url));
    }

    private void cosObject(HttpExchange ex, Map<String, String> q, String method) throws Exception {
        String key = q.get("key");
        long expires = lng(q.get("expires"));
        if (key == null || !okKey(key) || !method.equals(q.get("method"))
                || expires < System.currentTimeMillis() / 1000
                || !MessageDigest.isEqual(sign(key, method, expires).getBytes(StandardCharsets.UTF_8),
                        String.valueOf(q.get("sig")).getBytes(StandardCharsets.UTF_8))) {
            json(ex, 403, fail("signature does not match"));
            return;
        }
        File f = fileFor(key);
        if (method.equals("PUT")) {
            byte[] b = readBody(ex);
            f.getParentFile().mkdirs();
            try (OutputStream o = new FileOutputStream(f)) { o.write(b); }
            keys.add(key);
            send(ex, 200, null, null);
        } else {   // DELETE
            f.delete();
            keys.remove(key);
            send(ex, 204, null, null);
        }
    }

    private static boolean okKey(String key) {
        return !key.isEmpty() && !key.equals("null") && !Arrays.asList(key.split("/")).contains("..");
    }

    private String sign(String key, String method, long expires) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte x : mac.doFinal((key + "\n" + method + "\n" + expires).getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- media report ----

    private void report(HttpExchange ex, Map<String, String> q) throws IOException {
        String raw = new String(readBody(ex), StandardCharsets.UTF_8);
        Map<String, Object> body;
        try { body = Json.obj(raw.getBytes(StandardCharsets.UTF_8)); }
        catch (RuntimeException e) { json(ex, 400, fail("body is not a JSON object")); return; }
        if (!TOKEN.equals(body.get("token")) && !TOKEN.equals(q.get("token"))) { json(ex, 403, fail("bad token")); return; }
        reports.add(raw);
        json(ex, 200, Json.map("", true, "ok", true));
    }

    // ---- update server ----

    private Map<String, Object> update(HttpExchange ex) throws IOException {
        Map<String, Object> u = Json.asMap(db().get("update"));
        return Json.map("ok", true, "versionCode", lng(u.get("versionCode")), "versionName", u.get("versionName"),
                "note", u.get("note"), "url", base(ex) + "/rec/" + u.get("apk"));
    }

    /** The APK named by update.apk, looked up next to the data file; null for any other name. */
    private File apkFile(String name) throws IOException {
        if (!name.equals(String.valueOf(Json.asMap(db().get("update")).get("apk")))) return null;
        File f = new File(data.getAbsoluteFile().getParentFile(), name);
        return f.isFile() ? f : null;
    }

    // ---- data helpers ----

    private Map<String, Object> db() throws IOException { return Json.obj(Files.readAllBytes(data.toPath())); }

    /** A tournament by access_code, or by id (MatchApi.discover hands the id out as the code). */
    private static Map<String, Object> byCode(Map<String, Object> db, String code) {
        if (code == null || code.isEmpty()) return null;
        for (Map<String, Object> t : maps(db.get("tournaments")))
            if (code.equals(String.valueOf(t.get("access_code")))) return t;
        for (Map<String, Object> t : maps(db.get("tournaments")))
            if (code.equals(String.valueOf(t.get("id")))) return t;
        return null;
    }

    private static Map<String, Object> login(Map<String, Object> db, String code, String pwd) {
        Map<String, Object> t = byCode(db, code);
        return t != null && String.valueOf(t.get("password")).equals(pwd) ? t : null;
    }

    private static boolean hasCourt(Map<String, Object> t, String court) {
        for (Object c : Json.asList(t.get("courts"))) if (String.valueOf(lng(c)).equals(court)) return true;
        return false;
    }

    /** The court's matchups ("matchups": {"<court>": [...]}) sorted by match_no. */
    private static List<Map<String, Object>> courtMatchups(Map<String, Object> t, String court) {
        List<Map<String, Object>> ms = maps(Json.asMap(t.get("matchups")).get(court));
        ms.sort(Comparator.comparingLong(m -> lng(m.get("match_no"))));
        return ms;
    }

    private static List<Map<String, Object>> allMatchups(Map<String, Object> t) {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Object ms : Json.asMap(t.get("matchups")).values()) all.addAll(maps(ms));
        return all;
    }

    private static String venueName(Map<String, Object> db, Map<String, Object> t) {
        for (Map<String, Object> v : maps(db.get("venues")))
            if (lng(v.get("id")) == lng(t.get("venue_id"))) return String.valueOf(v.get("name"));
        return "";
    }

    private static List<Map<String, Object>> limit(List<Map<String, Object>> l, Map<String, String> q) {
        int n = q.containsKey("limit") ? (int) lng(q.get("limit")) : 20;
        return n > 0 && l.size() > n ? new ArrayList<>(l.subList(0, n)) : l;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object o) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object x : Json.asList(o)) if (x instanceof Map) out.add((Map<String, Object>) x);
        return out;
    }

    private static double dbl(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        try { return Double.parseDouble(String.valueOf(o).trim()); } catch (NumberFormatException e) { return Double.NaN; }
    }

    private static long lng(Object o) {
        double d = dbl(o);
        return Double.isNaN(d) ? Long.MIN_VALUE : (long) d;
    }

    private static Object num(Object o) { return o instanceof Number ? o : 0L; }

    private static Map<String, Object> fail(String error) { return Json.map("ok", false, "error", error); }

    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---- HTTP helpers ----

    /** http://<Host header> as the client addressed us, else http://127.0.0.1:<port>. */
    private String base(HttpExchange ex) {
        String host = ex == null ? null : ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isEmpty() ? base() : "http://" + host;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try (InputStream in = ex.getRequestBody()) {
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || body.length == 0;
        ex.sendResponseHeaders(code, empty ? -1 : body.length);   // fixed Content-Length
        if (!empty) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    // ---- minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, integers -> Long ----

    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static Map<String, Object> obj(byte[] utf8) { return asMap(parse(new String(utf8, StandardCharsets.UTF_8))); }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw p.err("trailing text");
            return v;
        }

        static Map<String, Object> map(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
            return m;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> asMap(Object o) {
            if (o instanceof Map) return (Map<String, Object>) o;
            if (o == null) return new LinkedHashMap<>();
            throw new IllegalArgumentException("not a JSON object: " + write(o));
        }

        @SuppressWarnings("unchecked")
        static List<Object> asList(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

        private Object value() {
            ws();
            if (i >= s.length()) throw err("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek('}')) return m;
                do { ws(); String k = str(); ws(); expect(':'); m.put(k, value()); ws(); } while (peek(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek(']')) return l;
                do { l.add(value()); ws(); } while (peek(','));
                expect(']');
                return l;
            }
            if (c == '"') return str();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw err("unexpected '" + c + "'");
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private String str() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw err("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);   // \" \\ \/
                }
            }
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        private boolean peek(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        private void expect(char c) { if (!peek(c)) throw err("expected '" + c + "'"); }
        private RuntimeException err(String what) { return new IllegalArgumentException("JSON: " + what + " at " + i); }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b) {
            if (o == null) b.append("null");
            else if (o instanceof String) quote((String) o, b);
            else if (o instanceof Double && ((Double) o).isNaN()) b.append("null");
            else if (o instanceof Number || o instanceof Boolean) b.append(o);
            else if (o instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(sep); sep = ",";
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                String sep = "";
                for (Object x : (List<?>) o) { b.append(sep); sep = ","; write(x, b); }
                b.append(']');
            } else quote(String.valueOf(o), b);
        }

        private static void quote(String str, StringBuilder b) {
            b.append('"');
            for (char c : str.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
