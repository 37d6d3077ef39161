// Stand-in for the catalogue/account/community server (catalog.example), the poster host
// (posters.example) and the media host (media-site.example), which can't be had here. One HTTPS
// server on 127.0.0.1:443 serves all three from stubs/catalog.json, holding accounts, tokens,
// likes, comments, danmu and telemetry in memory while it runs.
package tv.welrerio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    private static final int PAGE = 12, COMMENTS = 10;
    private static HttpsServer server;
    private static JSONObject data;
    private static final Map<Integer, JSONObject> movies = new LinkedHashMap<>();
    private static final Map<String, JSONObject> accounts = new HashMap<>();
    private static final Map<String, JSONObject> tokens = new HashMap<>();
    private static final Map<Integer, Set<Integer>> likes = new HashMap<>();
    private static final List<JSONObject> comments = new ArrayList<>(), danmu = new ArrayList<>();
    /** Every telemetry event received, for a test to read. */
    public static final List<JSONObject> telemetry = Collections.synchronizedList(new ArrayList<>());
    private static long nextId = 1000;

    /** Starts the server once per process, or again after stop(); its data and state are loaded once. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        if (data == null) load();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "stand-in-server"); thread.setDaemon(true); return thread; }));
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    /** Takes the server down, as when it cannot be reached; start() brings it back with its state. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void load() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.catalog"))), StandardCharsets.UTF_8));
        JSONArray list = data.getJSONArray("movies");
        for (int i = 0; i < list.length(); i++) movies.put(list.getJSONObject(i).getInt("vod_id"), list.getJSONObject(i));
        JSONArray seeded = data.getJSONArray("accounts");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject account = new JSONObject(seeded.getJSONObject(i).toString());
            account.put("userid", i + 1).put("password", hash(account.getString("password")));
            accounts.put(account.getString("username"), account);
        }
        for (int i = 0; i < data.getJSONArray("comments").length(); i++) {
            JSONObject comment = new JSONObject(data.getJSONArray("comments").getJSONObject(i).toString());
            comments.add(0, comment.put("id", ++nextId).put("userid", 0));
        }
        for (int i = 0; i < data.getJSONArray("danmu").length(); i++)
            danmu.add(new JSONObject(data.getJSONArray("danmu").getJSONObject(i).toString()).put("id", ++nextId));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":.*", "");
            if (host.equals("posters.example")) { poster(exchange); return; }
            if (host.equals("media-site.example")) { media(exchange); return; }
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST"))
                query.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            JSONObject reply;
            synchronized (StandInServer.class) { reply = api(exchange.getRequestURI().getPath(), query); }
            if (!reply.has("code")) reply.put("code", 200);
            send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8), null);
        } catch (Exception failure) {
            try { send(exchange, 500, "application/json", new JSONObject().put("code", 500).put("msg", String.valueOf(failure)).toString().getBytes(StandardCharsets.UTF_8), null); }
            catch (Exception ignored) {}
        } finally { exchange.close(); }
    }

    private static JSONObject api(String path, Map<String, String> q) throws Exception {
        String action = q.getOrDefault(path.equals("/api/pwa.php") ? "action" : "type", "");
        if (path.equals("/api/pwa.php")) {
            JSONObject reply = identity(new JSONObject());
            if (action.equals("home")) return home(reply);
            if (action.equals("list")) return list(reply, number(q.get("type")), q.getOrDefault("q", ""), Math.max(1, number(q.get("page"))));
            if (action.equals("detail")) {
                JSONObject movie = movies.get(number(q.get("id")));
                if (movie == null) return failure(404, "影片不存在");
                return reply.put("vod", listing(movie, true)).put("sources", movie.getJSONArray("sources"));
            }
        } else if (path.equals("/api/register.php")) {
            String name = q.getOrDefault("username", ""), password = q.getOrDefault("password", "");
            JSONObject account = accounts.get(name);
            if (action.equals("account_register")) {
                if (account != null) return failure(409, "用户名已被注册");
                if (name.length() < 3 || password.getBytes(StandardCharsets.UTF_8).length < 10) return failure(400, "用户名或密码长度不符合要求");
                account = new JSONObject().put("username", name).put("name", name).put("password", hash(password)).put("userid", accounts.size() + 1)
                        .put("gender", 0).put("age", 0).put("vip_active", false).put("vipend", 0).put("money", 0).put("diamonds", 0);
                accounts.put(name, account);
            } else if (action.equals("account_login")) {
                if (account == null || !account.getString("password").equals(hash(password))) return failure(403, "用户名或密码错误");
            } else return failure(400, "未知操作");
            String token = token();
            tokens.put(token, account);
            return new JSONObject().put("user", new JSONObject().put("userid", account.getInt("userid")).put("username", name)
                    .put("name", account.getString("name")).put("token", token));
        } else if (path.equals("/api/logout.php")) {
            tokens.remove(q.get("token"));
            return new JSONObject().put("msg", "已退出");
        } else if (path.equals("/api/native.php")) {
            return nativeApi(action, q);
        }
        return failure(404, "接口不存在");
    }

    private static JSONObject nativeApi(String type, Map<String, String> q) throws Exception {
        int id = number(q.get("id"));
        switch (type) {
            case "config": return new JSONObject(data.getJSONObject("config").toString());
            case "recommend": {
                JSONObject self = movies.get(id);
                List<JSONObject> same = new ArrayList<>(), other = new ArrayList<>();
                for (JSONObject movie : movies.values()) if (movie.getInt("vod_id") != id)
                    (self != null && movie.getInt("type_id") == self.getInt("type_id") ? same : other).add(listing(movie, false));
                same.addAll(other);
                return new JSONObject().put("list", new JSONArray(same.subList(0, Math.min(12, same.size()))));
            }
            case "danmu": {
                long from = Long.parseLong(q.getOrDefault("from_ms", "0"));
                JSONArray list = new JSONArray();
                for (JSONObject item : danmu) if (item.getInt("vod_id") == id && item.getString("episode").equals(q.getOrDefault("episode", ""))
                        && item.getLong("time_ms") >= from && item.getLong("time_ms") < from + 120000) list.put(item);
                return new JSONObject().put("list", list);
            }
            case "discussion": {
                long before = Long.parseLong(q.getOrDefault("before", "0"));
                JSONArray list = new JSONArray(); long last = 0; int left = 0;
                for (JSONObject comment : comments) {
                    if (comment.getInt("vod_id") != id || (before > 0 && comment.getLong("id") >= before)) continue;
                    if (list.length() < COMMENTS) { list.put(comment); last = comment.getLong("id"); } else left++;
                }
                return new JSONObject().put("list", list).put("before", Long.toString(last)).put("more", left > 0).put("likes", likes(id).size());
            }
            case "post": {
                String content = q.getOrDefault("content", "").trim();
                if (content.isEmpty() || content.length() > 80) return failure(400, "弹幕内容无效");
                JSONObject item = new JSONObject().put("id", ++nextId).put("vod_id", id).put("episode", q.getOrDefault("episode", ""))
                        .put("time_ms", Long.parseLong(q.getOrDefault("time_ms", "0"))).put("content", content).put("color", number(q.get("color")));
                danmu.add(item);
                return new JSONObject().put("msg", "弹幕已发送").put("item", item);
            }
            case "telemetry": {
                JSONArray events = new JSONArray(q.getOrDefault("events", "[]"));
                for (int i = 0; i < events.length(); i++) telemetry.add(events.getJSONObject(i).put("install", q.get("install")));
                return new JSONObject().put("accepted", events.length());
            }
            default: break;
        }
        JSONObject account = tokens.get(q.get("token"));
        if (account == null) return failure(405, "登录已失效");
        int user = account.getInt("userid");
        switch (type) {
            case "account_password": {
                if (!account.getString("password").equals(hash(q.getOrDefault("current_password", "")))) return failure(403, "当前密码不正确");
                account.put("password", hash(q.getOrDefault("new_password", "")));
                tokens.values().removeIf(value -> value == account);
                return new JSONObject().put("msg", "密码已更新");
            }
            case "like_state": return new JSONObject().put("liked", likes(id).contains(user)).put("likes", likes(id).size());
            case "like_toggle": {
                if (!likes(id).remove(user)) likes(id).add(user);
                return new JSONObject().put("liked", likes(id).contains(user)).put("likes", likes(id).size());
            }
            case "comment_post": {
                String content = q.getOrDefault("content", "").trim();
                if (content.isEmpty() || movies.get(id) == null) return failure(400, "讨论内容无效");
                comments.add(0, new JSONObject().put("id", ++nextId).put("vod_id", id).put("userid", user).put("name", account.getString("name"))
                        .put("content", content).put("created", System.currentTimeMillis() / 1000));
                return new JSONObject().put("msg", "讨论已发布");
            }
            case "comment_remove": {
                long comment = Long.parseLong(q.getOrDefault("comment_id", "0"));
                if (!comments.removeIf(item -> item.optLong("id") == comment && item.optInt("userid") == user)) return failure(404, "只能移除自己的讨论");
                return new JSONObject().put("msg", "已移除");
            }
            case "profile": return new JSONObject().put("profile", profile(account));
            case "profile_save": {
                String name = q.getOrDefault("name", "").trim();
                if (name.isEmpty() || name.length() > 32) return failure(400, "昵称需要1～32个字");
                account.put("name", name).put("gender", number(q.get("gender"))).put("age", number(q.get("age")));
                return new JSONObject().put("profile", profile(account));
            }
            case "my_likes": case "my_comments": {
                List<JSONObject> all = new ArrayList<>();
                if (type.equals("my_likes")) { for (JSONObject movie : movies.values()) if (likes(movie.getInt("vod_id")).contains(user)) all.add(listing(movie, false)); }
                else for (JSONObject item : comments) if (item.getInt("userid") == user)
                    all.add(new JSONObject().put("id", item.getLong("id")).put("vod_id", item.getInt("vod_id")).put("content", item.getString("content"))
                            .put("vod_name", movies.get(item.getInt("vod_id")).getString("vod_name")));
                int page = Math.max(1, number(q.get("page"))), from = Math.min(all.size(), (page - 1) * PAGE);
                return new JSONObject().put("list", new JSONArray(all.subList(from, Math.min(all.size(), from + PAGE)))).put("more", from + PAGE < all.size());
            }
            default: return failure(400, "未知操作");
        }
    }

    private static JSONObject home(JSONObject reply) throws Exception {
        List<JSONObject> latest = new ArrayList<>();
        for (JSONObject movie : movies.values()) latest.add(listing(movie, false));
        latest.sort((a, b) -> Long.compare(b.optLong("vod_time"), a.optLong("vod_time")));
        JSONArray sections = new JSONArray(), types = data.getJSONArray("types");
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            if (type.getInt("type_pid") == 0) sections.put(new JSONObject().put("type_id", type.getInt("type_id")).put("name", type.getString("type_name"))
                    .put("list", list(new JSONObject(), type.getInt("type_id"), "", 1).getJSONArray("list")));
        }
        return reply.put("hero", new JSONArray(latest.subList(0, 6))).put("latest", new JSONArray(latest.subList(0, Math.min(24, latest.size()))))
                .put("sections", sections).put("types", types).put("native_config", data.getJSONObject("config")).put("generated_ms", System.currentTimeMillis());
    }

    /** The movies of a type and its children (0: all) whose name holds the query, a page at a time. */
    private static JSONObject list(JSONObject reply, int type, String query, int page) throws Exception {
        Set<Integer> wanted = new LinkedHashSet<>(Collections.singleton(type));
        JSONArray types = data.getJSONArray("types");
        for (int i = 0; i < types.length(); i++) if (types.getJSONObject(i).getInt("type_pid") == type) wanted.add(types.getJSONObject(i).getInt("type_id"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject movie : movies.values())
            if ((type == 0 || wanted.contains(movie.getInt("type_id"))) && movie.getString("vod_name").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
                found.add(listing(movie, false));
        int from = Math.min(found.size(), (page - 1) * PAGE);
        return reply.put("list", new JSONArray(found.subList(from, Math.min(found.size(), from + PAGE)))).put("page", page).put("more", from + PAGE < found.size());
    }

    private static JSONObject listing(JSONObject movie, boolean full) throws Exception {
        JSONObject item = new JSONObject(movie.toString());
        item.remove("sources");
        if (!full) { item.remove("vod_blurb"); item.remove("vod_actor"); item.remove("vod_director"); }
        return item;
    }

    private static JSONObject profile(JSONObject account) throws Exception {
        JSONObject profile = new JSONObject();
        for (String key : new String[] {"userid", "name", "gender", "age", "vip_active", "vipend", "money", "diamonds"}) profile.put(key, account.get(key));
        return profile;
    }

    private static Set<Integer> likes(int id) { return likes.computeIfAbsent(id, key -> new LinkedHashSet<>()); }
    private static JSONObject identity(JSONObject reply) throws Exception {
        return reply.put("service_id", data.getJSONObject("config").getString("service_id")).put("protocol_version", data.getJSONObject("config").getInt("protocol_version"));
    }
    private static JSONObject failure(int code, String message) throws Exception { return new JSONObject().put("code", code).put("msg", message); }
    private static int number(String value) { try { return Integer.parseInt(value); } catch (Exception invalid) { return 0; } }
    private static String token() { byte[] raw = new byte[16]; new SecureRandom().nextBytes(raw); return hex(raw); }
    private static String hash(String password) throws Exception { return hex(MessageDigest.getInstance("SHA-256").digest(("stand-in|" + password).getBytes(StandardCharsets.UTF_8))); }
    private static String hex(byte[] raw) { StringBuilder out = new StringBuilder(); for (byte b : raw) out.append(String.format("%02x", b & 255)); return out.toString(); }

    private static Map<String, String> form(String raw) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    /** Any path answers a small PNG in one solid colour made from the path. */
    private static void poster(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((exchange.getRequestURI().getPath().hashCode() & 1023) / 1024f, 0.55f, 0.6f);
        for (int y = 0; y < 180; y++) for (int x = 0; x < 120; x++) image.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, 200, "image/png", out.toByteArray(), null);
        exchange.close();
    }

    /**
     * /hls/.../master.m3u8 lists the data file's variants; each variant playlist lists its segments;
     * /mp4/NAME.mp4 is an MP4 body (see mp4) with Range support. Anything else is 404.
     */
    private static void media(HttpExchange exchange) throws IOException {
        try {
            JSONObject media = data.getJSONObject("media");
            String path = exchange.getRequestURI().getPath();
            Matcher hls = Pattern.compile("/hls/(.+)/master\\.m3u8").matcher(path), variant = Pattern.compile("/hls/(.+)/([^/]+)/index\\.m3u8").matcher(path);
            StringBuilder playlist = new StringBuilder("#EXTM3U\n");
            if (hls.matches()) {
                JSONArray variants = media.getJSONArray("variants");
                for (int i = 0; i < variants.length(); i++) {
                    JSONObject v = variants.getJSONObject(i);
                    playlist.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(v.getLong("bandwidth")).append(",RESOLUTION=").append(v.getString("resolution"))
                            .append("\n").append(v.getString("path")).append("/index.m3u8\n");
                }
            } else if (variant.matches()) {
                int seconds = media.getInt("segment_seconds");
                playlist.append("#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(seconds).append("\n");
                for (int i = 0; i < media.getInt("segments"); i++) playlist.append("#EXTINF:").append(seconds).append(".0,\nseg").append(i).append(".ts\n");
                playlist.append("#EXT-X-ENDLIST\n");
            } else if (path.matches("/hls/.+/seg[0-9]+\\.ts")) {
                // Each segment is segment_bytes of path-derived filler from body rather than
                // encoded frames, so a client can fetch and count the segments but gets no real
                // pictures or sound from them.
                send(exchange, 200, "video/mp2t", body(path, media.getInt("segment_bytes")), null);
                return;
            } else if (path.matches("/mp4/[a-z0-9]+\\.mp4")) {
                byte[] body = mp4(path, media.getInt("mp4_bytes"), media.getInt("mp4_seconds"));
                String range = exchange.getRequestHeaders().getFirst("Range");
                Matcher span = Pattern.compile("bytes=([0-9]*)-([0-9]*)").matcher(range == null ? "" : range);
                // Only a single range of the form bytes=first-last, bytes=first- or bytes=-suffix
                // is honoured; any other Range value, including a list of ranges, gets the whole
                // body with status 200.
                if (!span.matches() || span.group(1).isEmpty() && span.group(2).isEmpty()) { send(exchange, 200, "video/mp4", body, null); return; }
                long first = span.group(1).isEmpty() ? body.length - Long.parseLong(span.group(2)) : Long.parseLong(span.group(1));
                long last = span.group(1).isEmpty() || span.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Long.parseLong(span.group(2)));
                if (first < 0 || first > last) { send(exchange, 416, "video/mp4", new byte[0], "bytes */" + body.length); return; }
                byte[] part = java.util.Arrays.copyOfRange(body, (int) first, (int) last + 1);
                send(exchange, 206, "video/mp4", part, "bytes " + first + "-" + last + "/" + body.length);
                return;
            } else { send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII), null); return; }
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8), null);
        } catch (Exception failure) { send(exchange, 500, "text/plain", new byte[0], null); }
        finally { exchange.close(); }
    }

    /** An MP4 body: ftyp, then a moov whose mvhd (version 0, timescale 1000) gives the length, the rest an mdat. */
    private static byte[] mp4(String path, int size, int seconds) {
        byte[] body = body(path, size);
        ByteBuffer boxes = ByteBuffer.wrap(body).putInt(24).put(ascii("ftypisom")).putInt(0x200).put(ascii("isommp42"));
        // The moov holds only this mvhd and no trak, so a reader finds the stated length but no
        // track or sample to decode. The length is seconds times the timescale of 1000, so 90 s is
        // written as 90000. The mdat that follows is the path-derived filler from body.
        boxes.putInt(116).put(ascii("moov")).putInt(108).put(ascii("mvhd")).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000)
                .putInt(0x10000).putShort((short) 0x100).put(new byte[10])
                .putInt(0x10000).putLong(0).putInt(0).putInt(0x10000).putLong(0).putInt(0).putInt(0x40000000).put(new byte[24]).putInt(2);
        boxes.putInt(size - boxes.position()).put(ascii("mdat"));
        return body;
    }
    private static byte[] ascii(String text) { return text.getBytes(StandardCharsets.US_ASCII); }

    /** Media bytes that depend on the path, so every segment and file differs. */
    private static byte[] body(String path, int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) body[i] = (byte) (path.hashCode() * 31 + i);
        body[0] = 0x47;
        return body;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, String contentRange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (contentRange != null) exchange.getResponseHeaders().set("Content-Range", contentRange);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
