/*
 * Holds the native config that the server sends, along with a few helpers that read it or build
 * views from it. load fetches the config once, or again when forced. accept stores a new config
 * only if it is non-null. ad, banner and danmuReady read that stored config. trustRoute and
 * trustedRoute mark intents with a token that is random for each process. related orders a movie's
 * related titles and keeps them in a small cache, which cachedRelated reads back later. nav builds
 * the four-tab bar the player shows.
 */
package tv.welrerio.movies;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** The server's native config (ads, danmu, flags), trusted routes, the player's tab bar and related titles. */
final class NativeExtras {
    /**
     * These are volatile so a config or home snapshot written on one thread is seen by readers on
     * others. Readers copy the field into a local before using it.
     */
    private static volatile JSONObject config, home;
    /**
     * The token is a random 64-bit value written as 16 hex digits and made once per process. An
     * intent can carry it only if this process added it, so trustedRoute rejects intents built
     * outside the app.
     */
    private static final String ROUTE = String.format(Locale.ROOT, "%016x", new SecureRandom().nextLong());
    /**
     * Keeps insertion order, so the first key from the iterator is the oldest entry. related uses
     * this to evict the oldest once the cache reaches 64 entries.
     */
    private static final Map<Integer, JSONArray> related = new LinkedHashMap<>();

    /**
     * Skips the network when a config is already held, unless force is set. An exception from
     * nativeRead reaches the caller and leaves the old config in place.
     */
    static void load(ApiClient api, boolean force) throws Exception {
        if (config != null && !force) return;
        accept(api.nativeRead("config", ApiClient.values()));
    }
    /**
     * A null reply is ignored, so a failed or empty read never erases a config that was already
     * accepted.
     */
    static void accept(JSONObject value) { if (value != null) config = value; }
    static JSONObject current() { return config; }
    static void homeSnapshot(JSONObject value) { home = value; }
    static boolean danmuReady() { JSONObject c = config; return c != null && c.optBoolean("danmu_ready"); }

    /**
     * Returns null when there is no config, when it has no ads object, when the slot is missing or
     * when the ad's image is empty. It also returns null when AdSchedule.active rejects the ad's
     * start and end against the current time in epoch seconds.
     */
    static JSONObject ad(String slot) {
        JSONObject ads = config == null ? null : config.optJSONObject("ads");
        JSONObject ad = ads == null ? null : ads.optJSONObject(slot);
        if (ad == null || ad.optString("image").isEmpty()) return null;
        return AdSchedule.active(ad.optLong("start"), ad.optLong("end"), System.currentTimeMillis() / 1000L) ? ad : null;
    }

    static android.view.View banner(Context context, PosterLoader posters, JSONObject ad) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackground(Ui.shape(context, Ui.SURFACE, 14));
        frame.setClipToOutline(true);
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        posters.bind(image, ad.optString("image"));
        frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
        TextView title = Ui.text(context, ad.optString("title"), 13, Ui.TEXT, true);
        title.setPadding(Ui.dp(context, 12), 0, Ui.dp(context, 12), Ui.dp(context, 10));
        frame.addView(title, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        TextView mark = Ui.text(context, "广告", 10, Ui.TEXT, false);
        mark.setPadding(Ui.dp(context, 6), Ui.dp(context, 2), Ui.dp(context, 6), Ui.dp(context, 2));
        mark.setBackground(Ui.shape(context, 0x99000000, 6));
        FrameLayout.LayoutParams markLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
        markLp.setMargins(0, Ui.dp(context, 8), Ui.dp(context, 8), 0);
        frame.addView(mark, markLp);
        frame.setContentDescription(ad.optString("title"));
        // The link must pass NetPolicy.https first. A non-https link, a port other than 443, or a
        // missing handler for the view intent all throw, and the catch swallows them, so the tap
        // simply does nothing.
        frame.setOnClickListener(v -> {
            try { context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(NetPolicy.https(ad.optString("link")).toString()))); }
            catch (Exception ignored) {}
        });
        return frame;
    }

    /**
     * Builds four equal-weight items in a fixed order: home, browse, saved and account. The item
     * whose id matches originTab gets a tinted background and the bright text colour. A tap passes
     * the item's id to open, and leaves navigation to the caller.
     */
    static LinearLayout nav(Activity activity, String originTab, Consumer<String> open) {
        LinearLayout bottom = Ui.row(activity);
        bottom.setBackground(Ui.shape(activity, Ui.SURFACE, 0));
        bottom.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 8), Ui.dp(activity, 10), Ui.dp(activity, 5));
        String[] ids = {"home", "browse", "saved", "account"};
        String[] names = {"首页", "片库", "追剧", "我的"};
        int[] glyphs = {Ui.HOME, Ui.GRID, Ui.SAVED, Ui.USER};
        for (int i = 0; i < 4; i++) {
            String id = ids[i];
            boolean active = id.equals(originTab);
            LinearLayout item = Ui.column(activity);
            item.setGravity(Gravity.CENTER);
            FrameLayout frame = new FrameLayout(activity);
            frame.setBackground(Ui.shape(activity, active ? 0x30e50914 : 0, 14));
            frame.addView(Ui.icon(activity, glyphs[i], active ? Ui.TEXT : Ui.MUTED), new FrameLayout.LayoutParams(Ui.dp(activity, 22), Ui.dp(activity, 22), Gravity.CENTER));
            item.addView(frame, new LinearLayout.LayoutParams(Ui.dp(activity, 54), Ui.dp(activity, 30)));
            TextView text = Ui.text(activity, names[i], 10, active ? Ui.TEXT : Ui.MUTED, active);
            text.setGravity(Gravity.CENTER);
            item.addView(text, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 23)));
            item.setContentDescription(names[i]);
            item.setOnClickListener(v -> open.accept(id));
            bottom.addView(item, new LinearLayout.LayoutParams(0, Ui.dp(activity, 55), 1));
        }
        return bottom;
    }

    static void trustRoute(Intent intent) { intent.putExtra("welrerio_route", ROUTE); }
    static boolean trustedRoute(Intent intent) { return intent != null && ROUTE.equals(intent.getStringExtra("welrerio_route")); }

    /** The reply's list without the movie itself, filtered like the home, its own type first, at most 30. */
    static JSONArray related(JSONObject movie, JSONObject reply) {
        int id = movie.optInt("vod_id"), type = movie.optInt("type_id");
        JSONArray source = reply == null ? null : reply.optJSONArray("list");
        JSONObject snapshot = home;
        if (snapshot != null) source = HomeFilter.rows(snapshot, source);
        JSONArray same = new JSONArray(), others = new JSONArray(), result = new JSONArray();
        for (int i = 0; source != null && i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null || item.optInt("vod_id") == id) continue;
            (item.optInt("type_id") == type ? same : others).put(item);
        }
        // Items of the same type come first. Other items fill whatever room is left, and the loop
        // stops as soon as the result holds 30 items.
        for (JSONArray part : new JSONArray[] {same, others})
            for (int i = 0; i < part.length() && result.length() < 30; i++) result.put(part.opt(i));
        synchronized (related) {
            // At 64 entries the oldest insertion is removed before the new one is stored. This
            // keeps the cache bounded while players open many titles.
            if (related.size() >= 64) related.remove(related.keySet().iterator().next());
            related.put(id, result);
        }
        return result;
    }
    static JSONArray cachedRelated(JSONObject movie) {
        // A movie whose related list was never built gets a fresh empty array. Otherwise it gets
        // the same array instance that related cached.
        synchronized (related) { JSONArray value = related.get(movie.optInt("vod_id")); return value == null ? new JSONArray() : value; }
    }
}
