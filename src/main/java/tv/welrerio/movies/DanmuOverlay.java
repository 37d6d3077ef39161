/*
 * Draws timed comment text scrolling across the video, with positions taken from the injected
 * clock, which is read as milliseconds of playback. update loads a time-sorted list. onDraw
 * releases due items into free horizontal lanes, moves each across the view over about 7000 ms,
 * and schedules its own next redraw while playback runs or a locally sent item is still moving.
 * acknowledge puts a just-sent item straight into lane 0 and records its id in the shared
 * receipts, so later update lists skip that id. clear resets the list, the cursor, the flying
 * items and the receipts together.
 */
package tv.welrerio.movies;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class DanmuOverlay extends View {
    private static final class Item { long id, time; String text; int color; }
    /**
     * start is a clock reading and wallStart an uptime reading; only local items use wallStart
     * when computing position.
     */
    private static final class Flying { Item item; long start, wallStart; float width; int lane; boolean local; }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Item> items = new ArrayList<>();
    private final List<Flying> active = new ArrayList<>();
    private final LongSupplier clock;
    private final DanmuReceipts receipts = new DanmuReceipts();
    /**
     * next is a cursor into the sorted items; items before it have been released or skipped.
     * lastTime is the previous clock reading, with -1 meaning none yet.
     */
    private int next = 0;
    private long lastTime = -1;
    private boolean enabled = true, running;
    private float density = 0.65f, opacity = 0.85f;

    DanmuOverlay(Context context, LongSupplier clock) {
        super(context);
        this.clock = clock;
        // Reads the same "show_danmu" preference that setEnabledOverlay writes, defaulting to
        // shown.
        enabled = context.getSharedPreferences("native-player", Context.MODE_PRIVATE).getBoolean("show_danmu", true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(Ui.dp(context, 14));
        paint.setShadowLayer(2f, 0f, 1f, 0xff000000);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    void setEnabledOverlay(boolean value) {
        enabled = value;
        getContext().getSharedPreferences("native-player", Context.MODE_PRIVATE).edit().putBoolean("show_danmu", value).apply();
        setVisibility(value ? VISIBLE : GONE);
        if (value) invalidate();
    }

    boolean enabledOverlay() { return enabled; }
    void setRunning(boolean value) { if (running != value) { running = value; if (value) invalidate(); } }
    /**
     * Density is clamped to 0.25..1 and feeds the lane count in onDraw, so flying items are
     * dropped rather than left in lanes that may no longer exist.
     */
    void setDensity(float value) { density = Math.max(0.25f, Math.min(1f, value)); active.clear(); invalidate(); }
    void setOpacity(float value) { opacity = Math.max(0.25f, Math.min(1f, value)); invalidate(); }
    void clear() { receipts.clear(); items.clear(); active.clear(); next = 0; lastTime = -1; invalidate(); }

    void update(JSONArray arr) {
        items.clear();
        // At most the first 500 entries are read; a null array leaves the list empty.
        for (int i = 0; arr != null && i < Math.min(arr.length(), 500); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            String content = item.optString("content");
            if (content.isEmpty() || content.length() > 160) continue;
            Item value = new Item();
            value.id = item.optLong("id");
            // Ids already acknowledged locally are skipped so a sent comment does not appear
            // twice.
            if (receipts.seen(value.id)) continue;
            value.text = content;
            value.time = Math.max(0, item.optLong("time_ms"));
            // Only the low 24 bits of the colour are kept and alpha is forced opaque, e.g.
            // 0x12ff0000 becomes 0xffff0000; a missing colour gives white.
            value.color = item.optInt("color", 0xffffff) & 0xffffff | 0xff000000;
            items.add(value);
        }
        items.sort((a, b) -> Long.compare(a.time, b.time));
        next = 0;
        // The cursor skips items more than 500 ms behind the current position, so loading
        // mid-playback does not release a burst of old items.
        long now = clock.getAsLong();
        while (next < items.size() && items.get(next).time < now - 500) next++;
        lastTime = now;
        invalidate();
    }

    void acknowledge(JSONObject item) {
        // Only the first acknowledgement of a positive id passes; repeats, id 0 and a hidden
        // overlay return early.
        if (item == null || !receipts.acknowledge(item.optLong("id")) || !enabled) return;
        Item value = new Item();
        value.id = item.optLong("id");
        value.text = item.optString("content");
        value.time = clock.getAsLong();
        value.color = item.optInt("color", 0xffffff) & 0xffffff | 0xff000000;
        // An empty or over-160-character text returns here after its id was already recorded, so
        // it is filtered from later lists without being drawn.
        if (value.text.isEmpty() || value.text.length() > 160) return;
        Flying action = new Flying();
        action.item = value;
        action.start = value.time;
        action.wallStart = SystemClock.uptimeMillis();
        action.local = true;
        action.lane = 0;
        action.width = paint.measureText(value.text);
        // Any item in lane 0 is removed so the local item does not overlap it.
        active.removeIf(old -> old.lane == 0);
        active.add(action);
        // Updating lastTime keeps the next onDraw from treating this reading as a seek.
        lastTime = value.time;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!enabled) return;
        long now = clock.getAsLong();
        // Lanes are the height below a 65dp margin divided by a 26dp pitch, scaled by density and
        // clamped to 1..8. With 65dp = 130px, 26dp = 52px and height 650: (520 / 52) * 0.65 = 6.5,
        // giving 6 lanes.
        int lanes = Math.min(8, Math.max(1, (int) ((Math.max(1, getHeight() - Ui.dp(getContext(), 65)) / Ui.dp(getContext(), 26)) * density)));
        // No earlier reading, a jump back of more than 500 ms or a jump forward of more than 3000
        // ms counts as a seek. Non-local items are dropped and the cursor is re-placed 300 ms
        // before now. A backward jump also empties the receipts, so later update lists no longer
        // filter those ids.
        if (lastTime < 0 || now < lastTime - 500 || now > lastTime + 3000) {
            active.removeIf(value -> !value.local);
            if (lastTime >= 0 && now < lastTime - 500) receipts.clear();
            next = 0;
            while (next < items.size() && items.get(next).time < now - 300) next++;
        }
        lastTime = now;
        // Items due up to 100 ms ahead are released now; ones already more than 500 ms late are
        // consumed without being shown.
        while (next < items.size() && items.get(next).time <= now + 100) {
            Item item = items.get(next++);
            if (item.time < now - 500) continue;
            int lane = -1;
            for (int offset = 0; offset < lanes; offset++) {
                boolean busy = false;
                // A lane stays busy for 1500 ms plus the text's share of the view width times 7000
                // ms, capped at 4500. Text half the view wide gives 1500 + 3500 = 5000, capped to
                // 4500 ms.
                for (Flying value : active) if (value.lane == offset && now - value.start < Math.min(4500, 1500f + value.width / getWidth() * 7000f)) busy = true;
                if (!busy) { lane = offset; break; }
            }
            // With no free lane the item is dropped; the cursor has already moved past it, so it
            // is not retried.
            if (lane < 0) continue;
            Flying flying = new Flying();
            flying.item = item;
            flying.start = now;
            flying.lane = lane;
            flying.width = paint.measureText(item.text);
            active.add(flying);
        }
        Iterator<Flying> iterator = active.iterator();
        while (iterator.hasNext()) {
            Flying flying = iterator.next();
            // Locally sent items move on the wall clock, the rest follow playback time.
            long elapsed = flying.local ? SystemClock.uptimeMillis() - flying.wallStart : now - flying.start;
            // Text starts 12dp inside the right edge and travels the view width plus its own width
            // per 7000 ms. It is removed once its right end leaves the left edge, slightly before
            // 7000 ms.
            float x = getWidth() - Ui.dp(getContext(), 12) - (getWidth() + flying.width) * elapsed / 7000f;
            if (x < -flying.width) { iterator.remove(); continue; }
            paint.setColor(flying.item.color);
            // The opacity setting replaces the colour's alpha for every item.
            paint.setAlpha(Math.round(opacity * 255));
            canvas.drawText(flying.item.text, x, Ui.dp(getContext(), 45) + flying.lane * Ui.dp(getContext(), 26), paint);
        }
        // Redraws every 33 ms while anything is flying. Otherwise it wakes when the next item is
        // due, waiting 33 to 500 ms. No redraw is scheduled while paused unless a local item is
        // still moving.
        if ((running || active.stream().anyMatch(value -> value.local)) && enabled) {
            if (!active.isEmpty()) postInvalidateDelayed(33);
            else if (next < items.size()) postInvalidateDelayed(Math.min(500, Math.max(33, items.get(next).time - now)));
        }
    }
}
