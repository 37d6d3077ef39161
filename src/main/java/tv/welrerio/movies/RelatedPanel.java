/*
 * Shows a two-row, horizontally scrolling strip of related movies under a header. The constructor
 * renders the cached related list at once, or three skeleton placeholders when none is cached. A
 * job on the shared executor then renders a list derived from locally held list data for the
 * movie's type, and finally the network recommendation, each on the UI thread. render compares a
 * signature of the items, so repeated identical results leave existing cards and poster bindings
 * untouched, and tapping a card reopens MainActivity on that movie.
 */
package tv.welrerio.movies;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelatedPanel extends LinearLayout {
    private final Activity activity;
    private final PosterLoader posters;
    private final ApiClient api;
    private final ExecutorService jobs;
    private final JSONObject movie;
    private final LinearLayout cards;
    /**
     * Signature of the last rendered items; "loading" marks the placeholder state.
     */
    private String lastSignature = "";

    RelatedPanel(Activity activity, PosterLoader posters, ApiClient api, ExecutorService jobs, JSONObject movie) {
        super(activity);
        this.activity = activity;
        this.posters = posters;
        this.api = api;
        this.jobs = jobs;
        this.movie = movie;
        setOrientation(VERTICAL);
        setPadding(0, Ui.dp(activity, 25), 0, Ui.dp(activity, 16));

        addView(Ui.text(activity, "你可能喜欢", 21, Ui.TEXT, true));
        addView(Ui.text(activity, "同类优先 · 发现更多好故事", 11,
                Ui.MUTED, false), new LayoutParams(-1, Ui.dp(activity, 30)));

        cards = Ui.column(activity);
        addView(cards);

        JSONArray cached = NativeExtras.cachedRelated(movie);
        // An empty cached array counts as no cache, so the placeholders show.
        render(cached.length() > 0 ? cached : null);
        jobs.execute(() -> {
            try {
                JSONObject localList = ApiClient.peekRead("list", ApiClient.values("page", "1",
                        "type", Integer.toString(movie.optInt("type_id")), "q", ""));
                // Local data renders first only when peekRead returned something; the network
                // request runs either way and replaces it when different.
                if (localList != null) {
                    activity.runOnUiThread(() -> {
                        // The isFinishing check stops rebuilding views of an activity that is
                        // closing.
                        if (!activity.isFinishing()) render(NativeExtras.related(movie, localList));
                    });
                }
                JSONObject recommendation = api.nativeRead("recommend",
                        ApiClient.values("id", Integer.toString(movie.optInt("vod_id"))));
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing()) render(NativeExtras.related(movie, recommendation));
                });
            } catch (Exception ignored) {
                // On any failure only skeleton placeholders are removed, so no endless loading
                // state remains while cards rendered from cache or local data stay.
                activity.runOnUiThread(() -> {
                    if (cards.getChildCount() > 0 && cards.getChildAt(0) instanceof Ui.Skeleton) {
                        cards.removeAllViews();
                    }
                });
            }
        });
    }

    /**
     * Joins id plus quoted name, poster and remarks of the first 30 objects, the same ones render
     * shows, so any visible change gives a new signature; quoting keeps field boundaries apart.
     * Non-object entries are skipped.
     */
    private String signature(JSONArray items) {
        if (items == null) return "loading";
        StringBuilder value = new StringBuilder();
        for (int index = 0; index < Math.min(30, items.length()); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            value.append(item.optInt("vod_id")).append(':')
                    .append(JSONObject.quote(item.optString("vod_name")))
                    .append(JSONObject.quote(item.optString("vod_pic")))
                    .append(JSONObject.quote(item.optString("vod_remarks")));
        }
        return value.toString();
    }

    /**
     * Rebuilds all cards unless the signature matches the last render; null means still loading.
     */
    private void render(JSONArray items) {
        String signature = signature(items);
        if (lastSignature.equals(signature)) return;
        lastSignature = signature;
        cards.removeAllViews();
        if (items == null) {
            LinearLayout placeholders = Ui.row(activity);
            for (int index = 0; index < 3; index++) {
                placeholders.addView(new Ui.Skeleton(activity), Ui.lp(activity, 112, 160, 12));
            }
            cards.addView(placeholders);
            return;
        }
        LinearLayout topRow = Ui.row(activity);
        LinearLayout bottomRow = Ui.row(activity);
        // Each row sits in its own bar-less horizontal scroll view, and both are added before any
        // card, so they exist even when empty.
        for (LinearLayout row : new LinearLayout[] {topRow, bottomRow}) {
            row.setGravity(Gravity.TOP);
            HorizontalScrollView scroll = new HorizontalScrollView(activity);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.addView(row);
            cards.addView(scroll);
        }
        // At most 30 cards; even indexes go to the top row, odd to the bottom, so 5 items put 0,
        // 2, 4 on top and 1, 3 below.
        for (int index = 0; index < Math.min(items.length(), 30); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            LinearLayout card = Ui.column(activity);
            ImageView poster = new ImageView(activity);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackground(Ui.shape(activity, Ui.SURFACE, 12));
            poster.setClipToOutline(true);
            // Not wide; vod_time feeds the timed disk key.
            posters.bindMovie(poster, item.optString("vod_pic"), item.optInt("vod_id"),
                    false, item.optLong("vod_time"));
            card.addView(poster, Ui.lp(activity, 112, 160, 0));
            TextView title = Ui.text(activity, item.optString("vod_name"), 13, Ui.TEXT, true);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(title, Ui.lp(activity, 112, 29, 0));
            TextView sub = Ui.text(activity, item.optString("vod_remarks"), 10, Ui.MUTED, false);
            sub.setMaxLines(1);
            card.addView(sub);
            card.setOnClickListener(value -> {
                Intent intent = new Intent(activity, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("open_movie_id", item.optInt("vod_id"));
                String seed = item.toString();
                // The full item goes along only under 32 * 1024 characters to keep the intent
                // small; the id is always sent.
                if (seed.length() < 32 * 1024) intent.putExtra("movie_seed", seed);
                NativeExtras.trustRoute(intent);
                activity.startActivity(intent);
            });
            LinearLayout row = index % 2 == 0 ? topRow : bottomRow;
            row.addView(card, Ui.lp(activity, 112, -2, 12));
        }
        // Only a truly empty array shows the message; an array of non-object entries leaves both
        // rows empty.
        if (items.length() == 0) {
            cards.addView(Ui.text(activity, "本分类暂时没有更多公开影片", 12, Ui.MUTED, false));
        }
    }
}
