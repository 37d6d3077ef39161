/*
 * Wraps a JSON HTTP API under ORIGIN: list, detail and home reads go through a two-tier cache (a
 * shared CatalogMemory plus an optional DiskCache), while account, danmu, community and telemetry
 * calls are posted uncached. A service identity check requires the expected service_id and
 * protocol_version 1 and stays valid for five minutes. Its result is kept in static volatile
 * fields shared by every instance. Every request passes through json(), which requires a JSON
 * content type and status and code 200, and turns failures into exceptions, with AuthExpired for
 * rejected token-bearing posts. Query and field names are whitelisted per endpoint and
 * URL-encoded. The disk tier is used only after configureCache succeeds.
 */
package tv.welrerio.movies;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class ApiClient {
    public static final String ORIGIN = "https://catalog.example";
    public static final String SERVICE = "welrerio-ssdy-app-20261009";
    private static final Object SERVICE_LOCK = new Object();
    private static final Object HOME_LOCK = new Object();
    /**
     * Striped locks for readFresh: a key's hashCode masked to 0..31 picks one, so concurrent
     * fetches of the same path serialize while different paths usually proceed in parallel.
     */
    private static final Object[] READ_LOCKS = new Object[32];
    static { for (int i = 0; i < READ_LOCKS.length; i++) READ_LOCKS[i] = new Object(); }
    /**
     * Together with verifiedAt this records the last successful identity check, which verified()
     * accepts for 300000 ms of the monotonic clock.
     */
    private static volatile boolean serviceVerified;
    private static volatile long verifiedAt;
    /**
     * Memory tier capped at 6 MiB of estimated size and 48 entries, shared by every ApiClient
     * instance.
     */
    private static final CatalogMemory memory =
        new CatalogMemory(6L * 1024 * 1024, 48);
    /**
     * Stays null until configureCache succeeds; every disk access checks for null, so the client
     * also works memory-only.
     */
    private static volatile DiskCache disk;

    /**
     * Creates the disk tier once with the 16 MiB and 2 MiB limits passed to DiskCache; later calls
     * return at once, while an IOException leaves disk null so a later call can try again.
     */
    public static synchronized void configureCache(File directory) {
        if (disk != null) return;
        try { disk = new DiskCache(directory, 16L * 1024 * 1024, 2 * 1024 * 1024); }
        catch (IOException ignored) {}
    }

    /**
     * Prefixing the version tag, origin and service id keeps entries written for another origin or
     * service from ever matching.
     */
    private static String diskKey(String key) {
        return "public-catalog-v2|" + ORIGIN + "|" + SERVICE + "|" + key;
    }

    /**
     * Checks memory first and accepts an entry only if its age is between 0 and ttl ms; otherwise
     * it asks disk with the same ttl. Any parse or I/O failure counts as a miss and returns null,
     * and a disk hit is not copied back into memory.
     */
    private static JSONObject cached(String key, long ttl) {
        try {
            CatalogMemory.Entry item = memory.get(key);
            long age = clock() - (item == null ? 0 : item.time);
            // Parsing a new JSONObject from the stored string means callers can modify the result
            // without altering the cache.
            if (item != null && age >= 0 && age <= ttl) return new JSONObject(item.json);
            byte[] bytes = disk == null ? null : disk.read(diskKey(key), ttl);
            if (bytes == null) return null;
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception ignored) { return null; }
    }

    /**
     * Stores the serialized form under the current clock time in memory and, when configured, on
     * disk.
     */
    private static void remember(String key, JSONObject value) {
        String json = value.toString();
        memory.put(key, json, clock());
        if (disk != null) disk.write(diskKey(key), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Removes only the public catalogue cache. */
    public static void clearCatalogCache() {
        memory.clear();
        if (disk != null) disk.clear();
    }
    /**
     * Milliseconds from System.nanoTime, which is monotonic, so cached ages are unaffected by
     * wall-clock changes.
     */
    private static long clock() { return System.nanoTime() / 1_000_000L; }
    private static boolean verified() {
        // The age >= 0 guard rejects a stamp ahead of the clock; before any successful check
        // serviceVerified is false, so the initial verifiedAt of 0 does not matter.
        long age = clock() - verifiedAt;
        return serviceVerified && age >= 0 && age < 300_000L;
    }

    /**
     * Null fails too, which is how peekHome turns a cache miss into a null result.
     */
    private static void validateHome(JSONObject home) throws Exception {
        if (home == null || home.optInt("code") != 200
            || home.optInt("protocol_version") != 1
            || !SERVICE.equals(home.optString("service_id")))
            throw new Exception("接口服务标识不匹配");
    }

    /**
     * Offline-friendly read: accepts a cached home up to seven days old with no network call or
     * verification window, returning null on a miss or on mismatching identity.
     */
    public static JSONObject peekHome() {
        JSONObject cached = cached("home", 7L * 24 * 60 * 60 * 1000L);
        try { validateHome(cached); return cached; } catch (Exception e) { return null; }
    }
    /**
     * Same seven-day lookup for list and detail; an unsupported verb or key makes path throw,
     * which is reported as null.
     */
    public static JSONObject peekRead(String verb, Map<String, String> query) {
        try { return cached(path(verb, query), 7L * 24 * 60 * 60 * 1000L); }
        catch (Exception e) { return null; }
    }
    /**
     * Serves home from cache only when it is under 60 s old and the five-minute verification
     * window is still open; otherwise it fetches.
     */
    public JSONObject home() throws Exception {
        JSONObject value = cached("home", 60_000L);
        if (value != null && verified()) { validateHome(value); return value; }
        return homeFresh();
    }
    /**
     * generation is read before taking the lock, so an entry stored while this thread waited is
     * reused: if A starts at 1000 and B at 1005, and A stores at 1200, B sees 1200 >= 1005 and
     * skips its own request.
     */
    public JSONObject homeFresh() throws Exception {
        long generation = clock();
        synchronized (HOME_LOCK) {
            JSONObject home;
            CatalogMemory.Entry item = memory.get("home");
            if (item != null && item.time >= generation && verified()) {
                home = new JSONObject(item.json);
                validateHome(home); return home;
            }
            home = json("pwa.php?action=home", null);
            validateHome(home);
            // A valid home also proves the service identity, so it reopens the verification window
            // before being cached.
            verifiedAt = clock(); serviceVerified = true; remember("home", home);
            return home;
        }
    }
    /**
     * Double-checked: the unlocked verified() avoids contention, and the second check stops
     * waiting threads from repeating the config request. If config identity does not match,
     * homeFresh is tried, and its validateHome throws when the service is wrong.
     */
    private void verifyService() throws Exception {
        if (verified()) return;
        synchronized (SERVICE_LOCK) {
            if (verified()) return;
            JSONObject c = json("native.php?type=config", null);
            if (SERVICE.equals(c.optString("service_id"))
                && c.optInt("protocol_version") == 1) {
                verifiedAt = clock(); serviceVerified = true;
                // Matching config is also handed to NativeExtras, from which account and sendDanmu
                // later read flags via NativeExtras.current().
                NativeExtras.accept(c);
            } else homeFresh();
        }
    }
    /**
     * A response with neither identity field triggers a full verifyService; one carrying either
     * field must match exactly or this throws, and a match reopens the window directly.
     */
    private void acceptIdentity(JSONObject c) throws Exception {
        if (!c.has("service_id") && !c.has("protocol_version")) {
            verifyService();
            return;
        }
        if (!SERVICE.equals(c.optString("service_id"))
            || c.optInt("protocol_version") != 1) throw new Exception("接口服务标识不匹配");
        verifiedAt = clock();
        serviceVerified = true;
    }
    /**
     * Builds the request path that also serves as cache key: only list or detail, only page, type,
     * q and id, values encoded in map iteration order, so the same query in another order gives a
     * different key.
     */
    private static String path(String verb, Map<String,String> query)
        throws Exception {
        if (!Arrays.asList("list","detail").contains(verb))
            throw new Exception("读取接口不受支持");
        StringBuilder url = new StringBuilder("pwa.php?action=" + verb);
        for (Map.Entry<String,String>q : query.entrySet()) {
            if (!Arrays.asList("page","type","q","id").contains(q.getKey()))
                throw new Exception("参数不受支持");
            url.append('&').append(q.getKey()).append('=').append(encode(q.getValue()));
        }
        return url.toString();
    }
    public JSONObject read(String verb, Map<String,String>query) throws Exception {
        // Detail data is reused for up to 30 s and list data for 60 s before a network read.
        JSONObject cached = cached(path(verb, query), verb.equals("detail") ? 30_000L : 60_000L);
        return cached != null ? cached : readFresh(verb, query);
    }
    /**
     * started is read before locking so that a result another thread stored during the wait (time
     * >= started) is reused, as generation is in homeFresh.
     */
    public JSONObject readFresh(String verb, Map<String,String>query)
        throws Exception {
        long started = clock();
        String key = path(verb, query);
        synchronized (READ_LOCKS[(key.hashCode()&31)]) {
            CatalogMemory.Entry item = memory.get(key);
            if (item != null && item.time >= started) return new JSONObject(item.json);
            JSONObject value = json(key, null);
            // Identity is checked before remember, so a response from the wrong service throws and
            // is never cached.
            acceptIdentity(value);
            remember(key, value);
            return value;
        }
    }
    /**
     * Only the action is whitelisted here; field names pass through as given, encoded as a form
     * body after verifyService.
     */
    public JSONObject post(String action, Map<String,String>fields)
        throws Exception {
        if (!Arrays.asList("login.php","register.php","code.php","logout.php","password.php").contains(action))
            throw new Exception("账号接口不受支持");
        verifyService();
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String,String>f:fields.entrySet()) { if(body.length()>0)body.append('&');
            body.append(encode(f.getKey())).append('=').append(encode(f.getValue())); }
        return json(action, body.toString().getBytes(StandardCharsets.UTF_8));
    }
    /**
     * config skips verifyService because it is itself checked afterwards by acceptIdentity; other
     * types require a verified service first.
     */
    public JSONObject nativeRead(String type, Map<String,String>query)
        throws Exception {
        if (!Arrays.asList("config","recommend","danmu","discussion").contains(type))
            throw new Exception("原生接口不受支持");
        if (!type.equals("config")) verifyService();
        StringBuilder u=new StringBuilder("native.php?type="+type);
        for(Map.Entry<String,String>q:query.entrySet()){
            if(!Arrays.asList("id","episode","from_ms","before").contains(q.getKey()))
                throw new Exception("参数不受支持");
            u.append('&').append(q.getKey()).append('=').append(encode(q.getValue()));
        }
        JSONObject c = json(u.toString(), null);
        if (type.equals("config")) acceptIdentity(c);
        return c;
    }
    /**
     * Requires the server to advertise username_accounts: the held config is tried first, and a
     * fresh config is fetched and stored only when the flag is missing or false, so a stale
     * negative answer gets one retry per call.
     */
    public JSONObject account(String action,Map<String,String>fields)
        throws Exception {
        if (!Arrays.asList("account_register","account_login","account_password").contains(action))
            throw new Exception("账号操作不受支持");
        verifyService();
        JSONObject config = NativeExtras.current();
        if (config == null || !config.optBoolean("username_accounts")) {
            config = nativeRead("config", values());
            NativeExtras.accept(config);
        }
        if (!config.optBoolean("username_accounts"))
            throw new Exception("后台注册补丁尚未生效，请安装0.10.1后台补丁并重载PHP服务");
        // Copying fields keeps the caller's map unchanged; type overwrites any caller-supplied
        // value.
        Map<String,String>values=new LinkedHashMap<>(fields);
        values.put("type", action);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String,String>f : values.entrySet()) {
            if (!Arrays.asList("type","username","password","new_password",
                    "current_password","token").contains(f.getKey()))
                throw new Exception("账号参数不受支持");
            if (body.length() > 0) body.append('&');
            body.append(encode(f.getKey())).append('=')
                .append(encode(f.getValue()));
        }
        // account_password goes to native.php and the other two actions to register.php.
        return json(action.equals("account_password") ? "native.php" :
            "register.php", body.toString().getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Unlike account, this never refetches config, so guest_danmu must already be true in the
     * config held by NativeExtras. Only the five known fields are copied, in fixed order; unknown
     * keys are dropped rather than rejected, and type=post comes last.
     */
    public JSONObject sendDanmu(Map<String,String>fields) throws Exception {
        verifyService();
        JSONObject config = NativeExtras.current();
        if (config == null || !config.optBoolean("guest_danmu"))
            throw new Exception("游客弹幕需要0.10.1后台补丁，请先升级后台");
        Map<String,String> values = new LinkedHashMap<>();
        for (String key : new String[]{"id","episode","time_ms","content","color"})
            if (fields.containsKey(key)) values.put(key, fields.get(key));
        values.put("type", "post");
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String,String> field : values.entrySet()) {
            if (body.length() > 0) body.append('&');
            body.append(encode(field.getKey())).append('=')
                .append(encode(field.getValue()));
        }
        return json("native.php", body.toString()
            .getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Whitelists both the operation and every field name, throwing at the first unknown key; type
     * is added to a copy of fields.
     */
    public JSONObject community(String type,Map<String,String>fields) throws Exception {
        if (!Arrays.asList("like_state","like_set","like_toggle","comment_post","comment_remove","profile","profile_save","my_likes","my_comments").contains(type))
            throw new Exception("讨论操作不受支持");
        verifyService();
        Map<String,String>values=new LinkedHashMap<>(fields); values.put("type",type);
        StringBuilder body=new StringBuilder();
        for(Map.Entry<String,String>e:values.entrySet()){
            if(!Arrays.asList("type","id","token","liked","content","comment_id","page","name","gender","age").contains(e.getKey())) throw new Exception("讨论参数不受支持");
            if(body.length()>0)body.append('&');
            body.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return json("native.php", body.toString().getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Sent without verifyService; all four keys are always present, a missing one as an empty
     * value because encode maps null to an empty string.
     */
    public JSONObject telemetry(Map<String,String> values)
        throws Exception {
        StringBuilder body = new StringBuilder("type=telemetry");
        for (String key : new String[] {"install", "session", "platform",
                "events"})
            body.append("&").append(key).append("=")
                .append(encode(values.get(key)));
        return json("native.php", body.toString()
            .getBytes(StandardCharsets.UTF_8));
    }
    /**
     * A detail entry is reused only while the identity is verified; otherwise readFresh fetches,
     * and it also reuses a result that another thread stored during the wait.
     */
    public JSONObject playbackRead(int id) throws Exception {
        String key=path("detail", values("id",Integer.toString(id)));
        CatalogMemory.Entry item=memory.get(key);
        long age=clock()-(item==null?0:item.time);
        // Reuse a detail response fetched within the last ten seconds.
        if (verified() && item != null && age >= 0 && age < 10_000)
            return new JSONObject(item.json);
        return readFresh("detail", values("id",Integer.toString(id)));
    }
    /**
     * Uses GET when body is null and POST otherwise, both through PinnedHttp to ORIGIN/api/path.
     * The content type is checked before parsing and the body is read with a 2097152-byte (2 MiB)
     * cap. A non-200 HTTP status or a JSON code other than 200 counts as failure.
     */
    private JSONObject json(String path, byte[] body) throws Exception {
        try (PinnedHttp.Response r = body == null
                ? PinnedHttp.get(ORIGIN+"/api/"+path,null)
                : PinnedHttp.post(ORIGIN+"/api/"+path,body)) {
            if(!r.header("content-type").toLowerCase(Locale.ROOT).contains("application/json"))
                throw new Exception("接口未返回JSON，请检查服务状态");
            JSONObject result = new JSONObject(new String(r.bytes(2097152), StandardCharsets.UTF_8));
            if (r.status != 200 || result.optInt("code") != 200) {
                // Error text prefers msg, then info, then a default, and is cut to 180 characters.
                String message = result.optString("msg", result.optString("info", "接口请求失败"));
                // AuthExpired is raised only for POST bodies containing token= that get HTTP 401
                // or JSON code 405, letting callers tell a lapsed session from other errors.
                if ((r.status == 401 || result.optInt("code") == 405) && body != null
                    && new String(body, StandardCharsets.UTF_8).contains("token="))
                    throw new AuthExpired(message.substring(0, Math.min(message.length(), 180)));
                throw new Exception(message.substring(0, Math.min(message.length(), 180)));
            }
            return result;
        }
    }
    /**
     * Separate type so callers can catch session expiry on its own; it carries the same truncated
     * message.
     */
    static final class AuthExpired extends Exception {
        AuthExpired(String message) { super(message); }
    }
    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
    /**
     * Builds an insertion-ordered map from alternating key and value arguments; an odd trailing
     * argument is ignored, a repeated key keeps its first position with the last value, and no
     * arguments give an empty map.
     */
    public static Map<String,String> values(String... pairs) {
        Map<String,String> map = new LinkedHashMap<>(); int i=0;
        while(i+1<pairs.length) map.put(pairs[i++],pairs[i++]); return map;
    }
}
