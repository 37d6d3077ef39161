/*
 * Loads remote poster images into ImageViews through three layers: a process-wide memory cache
 * sized in bytes, a shared disk cache, and network downloads run on a four-thread pool with a
 * 128-slot queue. bind tags each view with its normalized URL and serves cached bitmaps at once.
 * Otherwise it joins or starts one background load per URL, and the result is posted to the main
 * thread and applied only to views still tagged with that URL. bindMovie first records alternate
 * disk keys and a fallback address, which load tries when the main URL misses or fails. Failed
 * URLs are held back for 30 seconds, with at most one delayed retry per bind, and
 * beginRefresh/endRefresh bracket a rebuild so on-screen bitmaps are reused.
 */
package tv.welrerio.movies;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class PosterLoader {
    /**
     * Main-thread handler; every view update and retry scheduled from a worker goes through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Fixed at four threads; AbortPolicy makes execute throw once 128 tasks are queued, and bind
     * turns that into a delayed retry.
     */
    private final ExecutorService workers = new ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(128), new ThreadPoolExecutor.AbortPolicy());
    private final LruCache<String, Bitmap> memory;
    private final DiskCache disk;
    /**
     * URL to the views awaiting its in-flight load; a present key means a load is already running,
     * so later binds just append. Guarded by its own lock.
     */
    private final Map<String, List<WeakReference<ImageView>>> waiting = new HashMap<>();
    /**
     * Display URL to its alternate keys; insertion order lets bindMovie drop the oldest entry once
     * 256 are held.
     */
    private final Map<String, Source> sources = new LinkedHashMap<>();
    /**
     * URL to the elapsed-realtime millisecond until which a fresh bind skips it after a failed
     * load.
     */
    private final Map<String, Long> failedUntil = new ConcurrentHashMap<>();
    /**
     * View to the URL it last displayed successfully; weak keys so views dropped elsewhere are not
     * kept alive here.
     */
    private final Map<ImageView, String> successful = new WeakHashMap<>();
    /**
     * Bitmaps captured by beginRefresh, consulted before the memory cache.
     */
    private final Map<String, Bitmap> refreshImages = new HashMap<>();
    /**
     * URLs bound as wide images; load passes membership to decoding so these get the wide sizing.
     */
    private final Set<String> heroes = ConcurrentHashMap.newKeySet();
    /**
     * Byte budget from the memory class, used both as the shared memory cache size and as the cap
     * for refresh captures.
     */
    private final int refreshLimit;
    private int refreshBytes;
    /**
     * Volatile because worker threads read it to decide whether to cache and post results.
     */
    private volatile boolean closed;
    /**
     * Static so every loader in the process shares one memory cache and one disk cache.
     */
    private static LruCache<String, Bitmap> sharedMemory;
    private static DiskCache sharedDisk;

    /**
     * Alternate locations for one poster: stable and timed are extra disk-cache keys, and stable
     * is also the download used when fallback is set.
     */
    private static final class Source {
        final String stable;
        final String timed;
        final boolean fallback;
        Source(String stable, String timed, boolean fallback) {
            this.stable = stable;
            this.timed = timed;
            this.fallback = fallback;
        }
    }

    PosterLoader(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        refreshLimit = ImageSizing.memoryBudget(manager.getMemoryClass());
        // Class lock so loaders built concurrently create the shared caches only once; later
        // loaders reuse them with the size fixed by the first.
        synchronized (PosterLoader.class) {
            if (sharedMemory == null) {
                sharedMemory = new LruCache<String, Bitmap>(refreshLimit) {
                    // Measures entries in bytes, so the cache limit is a byte budget rather than
                    // an item count.
                    @Override protected int sizeOf(String key, Bitmap value) {
                        return value.getByteCount();
                    }
                };
            }
            if (sharedDisk == null) {
                // If the disk cache can't be created, disk stays null and every disk step is
                // skipped; a later constructor tries again.
                try {
                    sharedDisk = new DiskCache(new File(context.getCacheDir(), "native-posters"),
                            48L * 1024L * 1024L, 4 * 1024 * 1024);
                } catch (IOException ignored) {
                }
            }
            memory = sharedMemory;
            disk = sharedDisk;
        }
    }

    /**
     * When id is positive, records alternate keys before binding. stable depends only on the raw
     * poster and timed also on version, so a new version yields a new timed key while stable still
     * matches earlier cached bytes. Any exception clears the view instead of propagating.
     */
    void bindMovie(ImageView image, String rawPoster, int id, boolean wide, long version) {
        try {
            String display = NetPolicy.media(rawPoster, "https://posters.example");
            // An empty normalized address unbinds the view through bind.
            if (display.isEmpty()) {
                bind(image, "");
                return;
            }
            if (id > 0) {
                String secondary = "https://posters.example/api/native.php?type=poster&id=" + id
                        + "&kind=" + (wide ? "slide" : "poster") + "&v=";
                String stable = secondary + PosterIdentity.version(rawPoster);
                String timed = secondary + PosterIdentity.version(rawPoster + "|" + version);
                JSONObject extras = NativeExtras.current();
                // poster_fallback decides when present, otherwise poster_proxy; no extras means no
                // fallback.
                boolean fallback = extras != null && (extras.optBoolean("poster_fallback",
                        extras.optBoolean("poster_proxy")));
                synchronized (sources) {
                    while (sources.size() >= 256) sources.remove(sources.keySet().iterator().next());
                    sources.put(display, new Source(stable, timed, fallback));
                }
            }
            // Capped at 128; once full, further wide posters decode with the normal sizing.
            if (wide && heroes.size() < 128) heroes.add(display);
            bind(image, display);
        } catch (Exception ignored) {
            image.setTag(null);
            image.setImageDrawable(null);
        }
    }

    void bind(ImageView image, String rawUrl) {
        bind(image, rawUrl, 0);
    }
    /**
     * attempt is 0 for caller binds and 1 for the single retry; it decides whether the failure
     * hold applies and whether another retry is scheduled.
     */
    private void bind(ImageView image, String rawUrl, int attempt) {
        if (closed) return;
        String url;
        try {
            url = NetPolicy.media(rawUrl, "https://posters.example");
        } catch (Exception ignored) {
            successful.remove(image);
            image.setTag(null);
            image.setImageDrawable(null);
            return;
        }
        // Already showing this URL from a completed load, so nothing is redone.
        if (url.equals(image.getTag()) && url.equals(successful.get(image)) && image.getDrawable() != null) return;
        // A different URL: drop the old image now so a recycled view never shows the previous
        // poster while loading.
        if (!url.equals(image.getTag())) {
            successful.remove(image);
            image.setImageDrawable(null);
        }
        // The tag records which URL the view wants; async results apply only while it still
        // matches.
        image.setTag(url);
        if (url.isEmpty()) return;
        Bitmap bitmap = refreshImages.get(url);
        if (bitmap == null) bitmap = memory.get(url);
        // Served synchronously; recording it in successful lets the next identical bind return
        // early.
        if (bitmap != null) {
            successful.put(image, url);
            image.setImageBitmap(bitmap);
            return;
        }
        Long blockedUntil = failedUntil.get(url);
        // Within 30 s of a failure only caller binds are skipped and the view stays blank; retries
        // with attempt 1 ignore the hold.
        if (attempt == 0 && blockedUntil != null && SystemClock.elapsedRealtime() < blockedUntil) return;
        // If a load for this URL is in flight, join it; otherwise register this view and start
        // exactly one load.
        synchronized (waiting) {
            List<WeakReference<ImageView>> targets = waiting.get(url);
            if (targets != null) {
                targets.add(new WeakReference<>(image));
                return;
            }
            targets = new ArrayList<>();
            targets.add(new WeakReference<>(image));
            waiting.put(url, targets);
        }
        try {
            workers.execute(() -> {
            Bitmap loaded = null;
            try {
                Source source;
                synchronized (sources) { source = sources.get(url); }
                loaded = load(url, source, heroes.contains(url));
                // Not cached once closed, so a late result doesn't repopulate the shared cache.
                if (loaded != null && !closed) {
                    memory.put(url, loaded);
                    failedUntil.remove(url);
                }
            } catch (OutOfMemoryError oom) {
                memory.evictAll();
            } catch (Exception ignored) {
                // At 256 held URLs one arbitrary key is dropped, since ConcurrentHashMap keeps no
                // insertion order.
                if (failedUntil.size() >= 256) {
                    Iterator<String> it = failedUntil.keySet().iterator();
                    if (it.hasNext()) failedUntil.remove(it.next());
                }
                // Example: a failure at elapsed 100000 ms stores 130000, so fresh binds skip the
                // URL until then.
                failedUntil.put(url, SystemClock.elapsedRealtime() + 30000L);
            }
            Bitmap result = loaded;
            List<WeakReference<ImageView>> targets;
            // Removed under the lock so binds arriving after this point start a new load instead
            // of joining a finished one.
            synchronized (waiting) { targets = waiting.remove(url); }
            if (targets != null) ui.post(() -> {
                if (closed) return;
                for (WeakReference<ImageView> reference : targets) {
                    ImageView candidate = reference.get();
                    // Skips views that were collected or rebound to another URL meanwhile.
                    if (candidate == null || !url.equals(candidate.getTag())) continue;
                    if (result != null) {
                        successful.put(candidate, url);
                        candidate.setImageBitmap(result);
                    } else if (attempt == 0) {
                        retry(reference, url, 1, 1500);
                    }
                }
            });
            });
        } catch (RejectedExecutionException busy) {
            // Queue full: remove the entry just created so the URL isn't left looking in flight,
            // then retry once after 400 ms.
            synchronized (waiting) { waiting.remove(url); }
            if (attempt == 0) retry(new WeakReference<>(image), url, 1, 400);
        }
    }

    /**
     * Re-binds after the delay only if the view is alive, attached, still tagged with the URL and
     * not already showing it.
     */
    private void retry(WeakReference<ImageView> reference, String url, int attempt, int delay) {
        ui.postDelayed(() -> {
            ImageView image = reference.get();
            if (closed || image == null || !image.isAttachedToWindow()
                    || !url.equals(image.getTag()) || url.equals(successful.get(image))) return;
            bind(image, url, attempt);
        }, delay);
    }

    /**
     * Tries disk under url, then stable and timed, each at most a week old (604800000 ms). A hit
     * under an alternate key is copied to url so the next read hits first; an undecodable entry is
     * removed and the next key tried. Then downloads url, and if that fails with fallback on and a
     * stable key differing from url, downloads stable but caches it under url.
     */
    private Bitmap load(String url, Source source, boolean wide) throws Exception {
        List<String> keys = new ArrayList<>();
        keys.add(url);
        if (source != null) {
            keys.add(source.stable);
            keys.add(source.timed);
        }
        if (disk != null) {
            for (String key : keys) {
                byte[] cached = disk.read(key, 7L * 24 * 60 * 60 * 1000);
                if (cached == null) continue;
                try {
                    Bitmap bitmap = decode(cached, wide);
                    if (!key.equals(url)) disk.write(url, cached);
                    return bitmap;
                } catch (IOException ignored) {
                    disk.remove(key);
                }
            }
        }
        try {
            return download(url, url, wide);
        } catch (Exception first) {
            if (source == null || !source.fallback || source.stable.equals(url)) throw first;
            return download(source.stable, url, wide);
        }
    }

    /**
     * Bytes go to disk only after decoding succeeds, so the cache holds decodable images only,
     * stored under cacheKey, which may differ from the fetched address. Any status but 200 fails.
     */
    private Bitmap download(String downloadUrl, String cacheKey, boolean wide) throws Exception {
        try (PinnedHttp.Response response = PinnedHttp.image(downloadUrl)) {
            if (response.status != 200) throw new IOException("图片源暂时不可用");
            byte[] raw = response.bytes(4 * 1024 * 1024, 12000);
            Bitmap bitmap = decode(raw, wide);
            if (disk != null) disk.write(cacheKey, raw);
            return bitmap;
        }
    }

    /**
     * First pass reads only dimensions, which ImageSizing.sample turns into a subsampling factor;
     * below 1 rejects the image. The second pass decodes at that factor in RGB_565, two bytes per
     * pixel; e.g. 1000x1500 at factor 2 gives 500x750, 750000 bytes.
     */
    private Bitmap decode(byte[] raw, boolean wide) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
        int sample = ImageSizing.sample(bounds.outWidth, bounds.outHeight, wide);
        if (sample < 1) throw new IOException("图片格式或尺寸不受支持");
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = sample;
        bounds.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
        if (bitmap == null) throw new IOException("图片无法解码");
        return bitmap;
    }

    /**
     * Captures bitmaps shown under root so binds during a rebuild reuse them even after
     * memory-cache eviction; endRefresh must follow to release them.
     */
    void beginRefresh(View root) { refreshImages.clear(); refreshBytes = 0; capture(root); }
    private void capture(View view) {
        if (view instanceof ImageView && view.getTag() instanceof String
                && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            String url = (String) view.getTag();
            // Keeps the first bitmap per URL and skips any that would push the total past
            // refreshLimit: with 15 MB of a 16 MB limit taken, a 2 MB bitmap is skipped but a
            // later 1 MB one fits.
            if (!bitmap.isRecycled() && !refreshImages.containsKey(url)
                    && refreshBytes + bitmap.getByteCount() <= refreshLimit) {
                refreshImages.put(url, bitmap);
                refreshBytes += bitmap.getByteCount();
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) capture(group.getChildAt(index));
        }
    }
    void endRefresh() { refreshImages.clear(); refreshBytes = 0; }
    /**
     * trim drops only in-memory bitmaps and leaves disk copies; clear also forgets failure holds
     * so failed URLs load again at once.
     */
    void trim() { memory.evictAll(); }
    void clear() { if (disk != null) disk.clear(); memory.evictAll(); failedUntil.clear(); }
    /**
     * Permanent: closed is never reset and shutdownNow interrupts running loads; the shared static
     * caches are left intact for other loaders.
     */
    void close() {
        closed = true; heroes.clear(); workers.shutdownNow();
        synchronized (waiting) { waiting.clear(); }
        synchronized (sources) { sources.clear(); }
        refreshImages.clear(); successful.clear();
    }
}
