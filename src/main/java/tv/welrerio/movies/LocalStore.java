package tv.welrerio.movies;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Favourites, history, guest likes and the signed-in session, kept on this device. */
final class LocalStore {
    /** Rises each time the session is stored or cleared, so a reply sent under an older session can be told apart. */
    private static final AtomicInteger revision = new AtomicInteger();
    private static final int LIMIT = 300;
    private static final String[] FIELDS = {"vod_id", "type_id", "vod_name", "vod_pic", "vod_remarks", "vod_year", "vod_area", "vod_time"};
    /** The signed-in session, one for every store on the same preferences; present once loaded. Also the lock of every write. */
    private static final Map<SharedPreferences, JSONObject[]> sessions = new WeakHashMap<>();
    private final SharedPreferences preferences;

    LocalStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("native-store", Context.MODE_PRIVATE);
    }

    static int revision() { return revision.get(); }

    /** Loads the stored session once; the read happens outside the lock, so peekSession never waits on the disk. */
    JSONObject session() {
        if (sessionLoaded()) return peekSession();
        JSONObject value;
        try { String text = preferences.getString("session", null); value = text == null ? null : new JSONObject(text); }
        catch (Exception broken) { value = null; }
        synchronized (sessions) {
            if (!sessions.containsKey(preferences)) sessions.put(preferences, new JSONObject[] {value});
            return sessions.get(preferences)[0];
        }
    }
    void session(JSONObject user) {
        synchronized (sessions) { sessions.put(preferences, new JSONObject[] {user}); preferences.edit().putString("session", user.toString()).apply(); }
        revision.incrementAndGet();
    }
    JSONObject peekSession() { synchronized (sessions) { JSONObject[] held = sessions.get(preferences); return held == null ? null : held[0]; } }
    boolean sessionLoaded() { synchronized (sessions) { return sessions.containsKey(preferences); } }
    void clearSession() {
        synchronized (sessions) { sessions.put(preferences, new JSONObject[] {null}); preferences.edit().remove("session").apply(); }
        revision.incrementAndGet();
    }

    JSONArray list(String key) {
        try { return new JSONArray(preferences.getString(key, "[]")); }
        catch (Exception broken) { return new JSONArray(); }
    }
    private JSONObject find(String key, int vodId) {
        JSONArray items = list(key);
        for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i) != null && items.optJSONObject(i).optInt("vod_id") == vodId) return items.optJSONObject(i);
        return null;
    }
    /** Puts entry first and drops any older entry of the same vod_id; a null entry only removes. */
    private void put(String key, int vodId, JSONObject entry) {
        synchronized (sessions) {
            JSONArray next = new JSONArray(), items = list(key);
            if (entry != null) next.put(entry);
            for (int i = 0; i < items.length() && next.length() < LIMIT; i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && item.optInt("vod_id") != vodId) next.put(item);
            }
            preferences.edit().putString(key, next.toString()).apply();
        }
    }
    private static JSONObject entry(JSONObject movie) {
        JSONObject entry = new JSONObject();
        try { for (String field : FIELDS) if (movie.has(field)) entry.put(field, movie.get(field)); }
        catch (Exception ignored) {}
        return entry;
    }
    private void toggle(String key, JSONObject movie) {
        int id = movie.optInt("vod_id");
        put(key, id, find(key, id) == null ? entry(movie) : null);
    }

    boolean favorite(int vodId) { return find("favorites", vodId) != null; }
    void toggleFavorite(JSONObject movie) { toggle("favorites", movie); }
    boolean liked(int vodId) { return find("local_likes", vodId) != null; }
    void toggleLike(JSONObject movie) { toggle("local_likes", movie); }

    void history(JSONObject movie, int sourceIndex, int episodeIndex, long positionMs) {
        JSONObject entry = entry(movie);
        try { entry.put("source_index", sourceIndex).put("episode_index", episodeIndex).put("position_ms", positionMs); }
        catch (Exception ignored) {}
        put("history", movie.optInt("vod_id"), entry);
    }
    JSONObject history(int vodId) { return find("history", vodId); }
}
