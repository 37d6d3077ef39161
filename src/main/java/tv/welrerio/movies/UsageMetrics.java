/*
 * Collects usage events only after the user has opted in, keeping a bounded in-memory queue that a
 * background executor uploads in batches. init must run first: until then preferences is null, so
 * enabled() is false and every call does nothing. event checks names and pages against fixed
 * lists, clamps the numbers, queues the result and mirrors it to an optional native sink. flush
 * takes a snapshot of the queue under the class lock, uploads it without the lock, and then
 * removes only the ids it sent.
 */
package tv.welrerio.movies;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UsageMetrics {
    /**
     * Receives each queued event with the same clamped id and duration values.
     */
    interface NativeSink { void event(String name, String page, int vodId, int durationSeconds); }
    private static SharedPreferences preferences;
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    // Pending events, recorded only while consent is enabled; capped at 64 entries.
    private static final ArrayDeque<JSONObject> queue = new ArrayDeque<>();
    /**
     * install lasts across launches in preferences. session is new for each process that calls
     * init.
     */
    private static String install, session;
    private static volatile NativeSink nativeSink;

    static synchronized void init(Context context) {
        // Repeat calls return here, so only one flush schedule is ever started.
        if (preferences != null) return;
        preferences = context.getApplicationContext().getSharedPreferences("native-usage", Context.MODE_PRIVATE);
        install = preferences.getString("install", "");
        // uuid() yields 32 lowercase hex characters, so a stored id in any other form is replaced
        // and saved.
        if (!install.matches("[a-f0-9]{32}")) { install = uuid(); preferences.edit().putString("install", install).apply(); }
        session = uuid();
        // The first flush runs 30 seconds in, then 60 seconds after each run ends.
        executor.scheduleWithFixedDelay(UsageMetrics::flush, 30, 60, TimeUnit.SECONDS);
        // On a first launch consent is still unset, so this start event is dropped.
        event("app_start", "home", 0, 0);
    }
    private static String uuid() { return UUID.randomUUID().toString().replace("-", ""); }
    static boolean enabled() { return preferences != null && preferences.getBoolean("enabled", false); }
    static boolean decided() { return preferences != null && preferences.getBoolean("decided", false); }
    /**
     * Refusing clears anything queued. Accepting records the start event that init could not,
     * under the account page.
     */
    static synchronized void consent(boolean on) {
        if (preferences == null) return; preferences.edit().putBoolean("enabled", on).putBoolean("decided", true).apply();
        if (!on) queue.clear(); else event("app_start", "account", 0, 0);
    }
    static void provider(NativeSink sink) { nativeSink = sink; }
    static synchronized void event(String name, String page, int vodId, int seconds) {
        // Unknown names or pages are silently dropped.
        if (!enabled() || !Arrays.asList("app_start", "page_view", "play_start", "play_time", "like", "favorite", "comment", "danmu", "error").contains(name) || !Arrays.asList("home", "browse", "saved", "account", "detail", "list", "search", "player", "register", "password", "profile", "settings").contains(page)) return;
        try {
            // vod_id below 0 becomes 0, and duration is clamped to 0..3600, so 5000 becomes 3600
            // and -3 becomes 0.
            JSONObject item = new JSONObject().put("id", uuid()).put("name", name).put("page", page).put("vod_id", Math.max(0, vodId)).put("duration", Math.max(0, Math.min(3600, seconds)));
            while (queue.size() >= 64) queue.removeFirst();
            queue.addLast(item);
            // Mirror the event to the native sink off the caller's thread; sink failures are ignored.
            NativeSink bridge = nativeSink;
            if (bridge != null) executor.execute(() -> {
                // Consent is checked again on the executor thread, so revoking it after queuing
                // stops the mirror.
                if (enabled()) {
                    try { bridge.event(name, page, Math.max(0, vodId), Math.max(0, Math.min(3600, seconds))); }
                    catch (Exception ignored) {}
                }
            });
        } catch (JSONException ignored) {}
    }
    private static void flush() {
        JSONArray batch = new JSONArray(); JSONObject extras;
        synchronized (UsageMetrics.class) {
            extras = NativeExtras.current();
            // Uploading also needs NativeExtras.current() to carry an analytics object whose
            // enabled flag is true.
            if (!enabled() || extras == null || extras.optJSONObject("analytics") == null || !extras.optJSONObject("analytics").optBoolean("enabled")) return;
            for (JSONObject item : queue) { if (batch.length() >= 32) break; batch.put(item); }
        }
        if (batch.length() == 0 || !enabled()) return;
        try {
            // Upload a batch of up to 32 events, then drop the sent ids from the queue.
            new ApiClient().telemetry(ApiClient.values("install", install, "session", session, "platform", "android", "events", batch.toString()));
            // Removal is by id because events may have been added or evicted while the upload ran.
            // If telemetry throws, nothing is removed and the events are retried on the next run.
            synchronized (UsageMetrics.class) { Set<String> ids = new HashSet<>(); for (int i = 0; i < batch.length(); i++) ids.add(batch.optJSONObject(i).optString("id")); queue.removeIf(item -> ids.contains(item.optString("id"))); }
        } catch (Exception ignored) {}
    }
}
