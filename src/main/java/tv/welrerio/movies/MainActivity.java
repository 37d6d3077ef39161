/*
 * Builds the app's single-activity UI entirely in code: a top bar, a content host and a four-tab
 * bottom bar, with each screen held as a Page object. Tab pages are created lazily and kept in a
 * map, screens opened on top of them go on a bounded back trail, and at most two detail pages are
 * cached by movie id. Network and cache reads run on two worker pools and post back to the UI
 * thread, where a result is dropped unless its page is still live at the epoch captured when the
 * work started. Home data supplies the category types that drive the home rows, browse filters and
 * list pages. A local store supplies favorites, history and the login session, and playback is
 * handed to PlayerActivity through intent extras.
 */
package tv.welrerio.movies;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field below is read and written on the main thread; workers only touch them from inside
 * runOnUiThread callbacks.
 */
public final class MainActivity extends Activity {
    private LinearLayout root;
    private LinearLayout bar;
    private LinearLayout bottom;
    private FrameLayout host;
    private TextView title;
    private Ui.Icon back;
    /**
     * Set first thing in onDestroy; every callback posted from a worker checks it, directly or
     * through live(), before touching views.
     */
    private volatile boolean destroyed;
    /**
     * Becomes true once the home tab has been rebuilt from real data; applyHome only treats new
     * data as unchanged after that, so the first real payload always renders.
     */
    private boolean homeMounted;

    // Separate worker pools for page loads and background warm-up work.
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * Session loading, extras, per-category home rows, member profile fetches and touch prefetches
     * use this pool, so they never occupy the two io threads that page loads use.
     */
    private final ExecutorService warm = Executors.newFixedThreadPool(2);
    private final ApiClient api = new ApiClient();
    private LocalStore store;
    private PosterLoader posters;
    /**
     * Last cleaned home payload, null until a cached or fresh copy is applied; category names,
     * filters, home rows and the quick list on the search page all read it.
     */
    private JSONObject homeData;
    /**
     * Profile returned by the server for the current session; renderAccount drops it when there is
     * no session or the stored user id differs.
     */
    private JSONObject memberProfile;
    // Tab pages are kept across tab switches.
    private final Map<String, Page> tabs = new LinkedHashMap<>();
    /**
     * Pages shown before the current one, oldest first. An empty trail means a root tab is
     * showing, which hides the back icon; selectTab clears it.
     */
    private final Deque<Page> trail = new ArrayDeque<>();
    /**
     * Page whose view is currently attached to host.
     */
    private Page shown;
    private String activeTab = "home";
    // Recently seen movies by vod_id.
    private final Map<Integer, JSONObject> movies = new HashMap<>();
    // Keep only recent detail pages alive.
    private final LinkedHashMap<Integer, Page> detailsCache = new LinkedHashMap<>();
    /**
     * Blocks a second PlayerActivity launch from repeated taps; onResume resets it when this
     * activity returns to the foreground.
     */
    private boolean openingPlayer;

    /**
     * Converts density-independent units to pixels for this activity's display.
     */
    private int dp(float value) { return Ui.dp(this, value); }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        CrashNotes.install(this);
        UsageMetrics.init(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        store = new LocalStore(this);
        posters = new PosterLoader(this);
        root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        // Keep the visible content clear of the system bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            // Consuming the insets after padding root keeps child views from applying the same
            // system-bar padding a second time.
            return insets.consumeSystemWindowInsets();
        });
        setContentView(root);

        bar = Ui.row(this);
        bar.setPadding(dp(18), dp(8), dp(14), dp(8));
        back = Ui.icon(this, Ui.BACK, Ui.TEXT);
        back.setOnClickListener(v -> onBackPressed());
        bar.addView(back, new LinearLayout.LayoutParams(dp(32), dp(36)));
        title = Ui.text(this, "三三电影网", 22, Ui.TEXT, true);
        bar.addView(title, new LinearLayout.LayoutParams(0, dp(40), 1));
        // Passes force=true so the page reloads even within the 60-second throttle in refresh.
        bar.addView(iconButton(Ui.REFRESH, "刷新当前内容", v -> refresh(shown, true)));
        bar.addView(iconButton(Ui.SEARCH, "搜索影片", v -> searchPage()));
        root.addView(bar);
        host = new FrameLayout(this);
        // Zero height with weight 1 makes host fill whatever height remains between the top bar
        // and the bottom bar.
        root.addView(host, new LinearLayout.LayoutParams(-1, 0, 1));
        bottom = Ui.row(this);
        bottom.setBackground(Ui.shape(this, Ui.SURFACE, 0));
        bottom.setPadding(dp(10), dp(8), dp(10), dp(5));
        root.addView(bottom);
        // homeData is still null here, so the home page shows skeletons until the cached or fresh
        // payload arrives.
        selectTab("home");
        // Load the session and extras off the main thread.
        warm.execute(() -> {
            // Runs on the warm pool; once the call returns, an account page that is already
            // showing is rendered again.
            store.session();
            runOnUiThread(() -> {
                if (destroyed) return;
                if (shown != null && shown.kind.equals("account")) renderAccount(shown);
            });
            // Failures of the extras load are swallowed, and it runs only after the account
            // repaint has been queued.
            try { NativeExtras.load(api, false); } catch (Exception ignored) {}
        });
        io.execute(() -> {
            // The cache directory is set on this worker before peekHome is called on it.
            ApiClient.configureCache(new File(getCacheDir(), "native-public-catalog"));
            JSONObject cached = ApiClient.peekHome();
            runOnUiThread(() -> {
            if (destroyed) return;
            // The cached copy is applied only when no home data exists yet. Because applyHome does
            // not set synced, the refresh that follows is not throttled and goes to the network.
            if (cached != null && homeData == null) applyHome(cached);
            refresh(tabs.get("home"), false);
            });
        });
        // Restores the tab, the browse category, an open detail page and the scroll offset of
        // whichever page ends up showing.
        if (saved != null) {
            String restoredTab = saved.getString("active_tab", "home");
            // Only the four known tab ids are accepted; anything else leaves the home tab in
            // place.
            if (Arrays.asList("home", "browse", "saved", "account").contains(restoredTab)) {
                selectTab(restoredTab);
            }
            if (shown != null && shown.kind.equals("browse")) {
                // No list load has started at this point because homeData is still null, so the
                // later applyHome call loads browse with this restored category.
                shown.type = saved.getInt("category");
                buildFilters(shown);
            }
            String seed = saved.getString("detail_seed");
            // A seed of 8192 characters or more is ignored, and a malformed one is skipped by the
            // catch.
            if (seed != null && seed.length() < 8192) {
                try { openDetail(new JSONObject(seed)); } catch (Exception ignored) {}
            }
            // If a detail seed was reopened, the detail page is now shown and receives the saved
            // offsets instead of the tab.
            Page restored = shown;
            // A missing grid_position reads as 0, which selects the first item.
            if (restored != null && restored.grid != null) restored.grid.setSelection(saved.getInt("grid_position"));
            if (restored != null && restored.scroll != null) {
                // Posted so the offset is applied after the restored page has been laid out.
                restored.scroll.post(() -> restored.scroll.scrollTo(0, saved.getInt("scroll_position")));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("active_tab", activeTab);
        if (shown != null) {
            outState.putString("screen_kind", shown.kind);
            outState.putInt("category", shown.type);
            // Records the first visible adapter position rather than a pixel offset; onCreate
            // passes it back to setSelection.
            if (shown.grid != null) outState.putInt("grid_position", shown.grid.getFirstVisiblePosition());
            if (shown.scroll != null) outState.putInt("scroll_position", shown.scroll.getScrollY());
            if (shown.kind.equals("detail")) {
                JSONObject movie = movies.get(shown.id);
                if (movie != null) {
                    JSONObject seed = new JSONObject();
                    try {
                        // Keys absent from the cached movie are simply left out of the seed.
                        String [] keys = {"vod_id", "type_id", "vod_name", "vod_pic", "vod_remarks", "vod_year"};
                        for (String key : keys) if (movie.has(key)) seed.put(key, movie.get(key));
                        outState.putString("detail_seed", seed.toString());
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Builds a 42 by 40 dp touch target around a 21 dp glyph, with the description used for
     * accessibility.
     */
    private View iconButton(int glyph, String description, View.OnClickListener listener) {
        FrameLayout button = new FrameLayout(this);
        button.addView(Ui.icon(this, glyph, Ui.MUTED), new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.CENTER));
        button.setBackground(Ui.press(this, 0, 12));
        button.setContentDescription(description);
        button.setOnClickListener(listener);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(42), dp(40)));
        return button;
    }

    private void gap(LinearLayout parent, int height) {
        // A 1-pixel-wide Space adds vertical spacing of the given dp height to a vertical
        // LinearLayout.
        parent.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    private TextView label(String value, int size, int color, boolean bold) { return Ui.text(this, value, size, color, bold); }

    /**
     * Adds a section title with 24 dp above and 13 dp below, an optional small subtitle line, and
     * an optional right-hand button that runs `more`.
     */
    private void heading(LinearLayout parent, String text, String eyebrow, View.OnClickListener more) {
        gap(parent, 24);
        LinearLayout line = Ui.row(this);
        LinearLayout copy = Ui.column(this);
        copy.addView(label(text, 21, Ui.TEXT, true));
        // Null and empty subtitles are both skipped, so no empty 23 dp line is added.
        if (eyebrow != null && !eyebrow.isEmpty()) {
            TextView sub = label(eyebrow, 10, Ui.MUTED, false);
            sub.setLetterSpacing(0.06f);
            copy.addView(sub, new LinearLayout.LayoutParams(-1, dp(23)));
        }
        line.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        if (more != null) {
            TextView morebtn = label("全部", 12, Ui.MUTED, false);
            morebtn.setGravity(Gravity.CENTER);
            morebtn.setBackground(Ui.press(this, Ui.SURFACE, 12));
            morebtn.setOnClickListener(more);
            line.addView(morebtn, new LinearLayout.LayoutParams(dp(52), dp(30)));
        }
        parent.addView(line);
        gap(parent, 13);
    }

    /**
     * Rebuilds all four bottom items on every call so the highlight follows activeTab. mount calls
     * it each time a page is attached.
     */
    private void nav() {
        bottom.removeAllViews();
        String[] ids = {"home", "browse", "saved", "account"};
        String[] names = {"首页", "片库", "追剧", "我的"};
        int[] glyphs = {Ui.HOME, Ui.GRID, Ui.SAVED, Ui.USER};
        for (int i = 0; i < 4; i++) {
            String id = ids[i];
            boolean active = activeTab.equals(id);
            LinearLayout item = Ui.column(this);
            item.setGravity(Gravity.CENTER);
            FrameLayout frame = new FrameLayout(this);
            // The active item gets a translucent rounded background; inactive items get fully
            // transparent colour 0.
            frame.setBackground(Ui.shape(this, active ? 0x30e50914 : 0, 14));
            frame.addView(Ui.icon(this, glyphs[i], active ? Ui.TEXT : Ui.MUTED), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
            item.addView(frame, new LinearLayout.LayoutParams(dp(54), dp(30)));
            TextView text = label(names[i], 10, active ? Ui.TEXT : Ui.MUTED, active);
            text.setGravity(Gravity.CENTER);
            item.addView(text, new LinearLayout.LayoutParams(-1, dp(23)));
            item.setContentDescription(names[i]);
            item.setOnClickListener(v -> selectTab(id));
            bottom.addView(item, new LinearLayout.LayoutParams(0, dp(55), 1));
        }
    }

    /**
     * Switches to a root tab. Pages in the trail and the current page are marked disposed unless
     * they are tab pages or cached details, so their pending async results are discarded by
     * live(). The trail is then cleared, which hides the back icon when mount runs.
     */
    private void selectTab(String id) {
        // Leaving a tab must not strand stale detail pages behind it.
        for (Page detail : trail) if (!tabs.containsValue(detail) && !detailsCache.containsValue(detail)) detail.disposed = true;
        if (shown != null && !tabs.containsValue(shown) && !detailsCache.containsValue(shown)) shown.disposed = true;
        trail.clear();
        activeTab = id;
        Page page = tabs.get(id);
        if (page == null) {
            // Tab shells are built on first use only and reused after that, keeping their scroll
            // position and loaded items.
            page = id.equals("home") ? homeShell() : id.equals("browse") ? browseShell() : id.equals("saved") ? savedShell() : accountShell();
            tabs.put(id, page);
        }
        mount(page);
        // Saved and account always render again from the local store, because favorites, history
        // or the session may have changed since the last visit.
        if (id.equals("saved")) renderSaved(page);
        else if (id.equals("account")) renderAccount(page);
        else if (id.equals("browse")) {
            buildFilters(page);
            // Browse loads its first page only when homeData exists and nothing is loaded yet;
            // otherwise the later applyHome call triggers the load.
            if (homeData != null && !page.hasData) loadList(page, 1, false);
        }
        else {
            // If home data arrived while another tab was showing, the home page has not been
            // filled yet, so it is rendered here.
            if (homeData != null && !page.hasData) applyHome(homeData);
        }
        // Saved and account pages were already rendered from local data above.
        if (!id.equals("saved") && !id.equals("account")) refresh(page, false);
    }

    /**
     * Attaches a page to host. If it is already attached only the bottom bar is rebuilt. Otherwise
     * the old page's slideshow stops, the view is detached from any previous parent (a view may
     * have only one), a page-view event is logged, and the back icon follows whether the trail is
     * empty.
     */
    private void mount(Page page) {
        if (shown == page && page.view.getParent() == host) { nav(); return; }
        if (shown != null && shown.flipper != null) shown.flipper.stopFlipping();
        shown = page;
        host.removeAllViews();
        if (page.view.getParent() != null) ((ViewGroup) page.view.getParent()).removeView(page.view);
        host.addView(page.view, new FrameLayout.LayoutParams(-1, -1));
        UsageMetrics.event("page_view", page.kind, page.id, 0);
        // push adds to the trail before calling mount, so pushed pages get the back icon and tab
        // pages selected through selectTab do not.
        boolean rootTab = trail.isEmpty();
        back.setVisibility(rootTab ? View.GONE : View.VISIBLE);
        // The last branch covers "list" and any other kind, such as "profile": a category name
        // when there is no query, otherwise the search-results title. Callers that need another
        // title set it after pushing.
        title.setText(page.kind.equals("home") ? "三三电影网" : page.kind.equals("browse") ? "探索片库" : page.kind.equals("saved") ? "我的追剧" : page.kind.equals("account") ? "个人中心" : page.kind.equals("search") ? "搜索" : page.kind.equals("password") ? "修改密码" : page.kind.equals("register") ? "创建账号" : page.kind.equals("detail") ? "影片详情" : page.query.isEmpty() ? typeName(page.type) : "搜索结果");
        bottom.setVisibility(View.VISIBLE);
        nav();
        if (page.flipper != null && page.flipper.getChildCount() > 1) page.flipper.startFlipping();
    }

    /**
     * Keeps the trail at five entries or fewer while preserving its oldest entry. Example with
     * five entries A B C D E: A and B are removed, B is disposed unless it is a tab page, A is put
     * back (A C D E), and adding the current page brings the size back to five.
     */
    private void push(Page page) {
        if (trail.size() >= 5) {
            Page oldest = trail.removeFirst(), next = trail.removeFirst();
            if (!tabs.containsValue(next)) next.disposed = true;
            trail.addFirst(oldest);
        }
        // The outgoing page is saved before mount replaces shown, so back can return to it.
        trail.addLast(shown);
        mount(page);
    }

    /**
     * True only while the activity is alive, the page is not disposed, and no epoch bump has
     * happened since the work was started.
     */
    private boolean live(Page page, int epoch) { return !destroyed && !page.disposed && page.epoch == epoch; }

    /**
     * Runs work on the io pool with the epoch captured now. On success it clears busy, stamps
     * synced and clears the status line before passing the result to ok. Callers set busy
     * themselves before calling this.
     */
    private void async(Page page, Callable<JSONObject> work, Consumer<JSONObject> ok, boolean silent) {
        int epoch = page.epoch;
        io.execute(() -> {
            try {
                JSONObject result = work.call();
                runOnUiThread(() -> {
                    if (!live(page, epoch)) return;
                    page.busy = false; page.synced = SystemClock.elapsedRealtime(); page.state.setText(""); ok.accept(result);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!live(page, epoch)) return;
                    page.busy = false;
                    // An expired login drops the session and sends the user to the account tab
                    // whatever page made the request.
                    if (error instanceof ApiClient.AuthExpired) {
                        store.clearSession();
                        selectTab("account");
                        toast("登录已失效，请重新登录");
                        return;
                    }
                    // Account, register and password pages show the raw error message. Other pages
                    // show the stale-content notice when the call was silent and data is already
                    // on screen, and the sync-failure notice otherwise.
                    page.state.setText(Arrays.asList("account", "register", "password").contains(page.kind) ? error.getMessage() : silent && page.hasData ? "当前显示已保存内容 · 可稍后刷新" : "暂时无法同步 · 点击右上角刷新");
                    // Redraws the grid so placeholder cards update after a failure.
                    if (page.adapter != null) page.adapter.notifyDataSetChanged();
                    // Silent calls, such as the home refresh, report only through the status line;
                    // other calls also toast the message or a generic failure text.
                    if (!silent) toast(error.getMessage() == null ? "请求失败，请稍后重试" : error.getMessage());
                });
            }
        });
    }

    /**
     * Reloads a page according to its kind, skipping null or busy pages.
     */
    private void refresh(Page page, boolean force) {
        if (page == null || page.busy) return;
        // Unforced refreshes are throttled per page to one every 60000 ms of elapsedRealtime.
        // Example: synced at 100000, now 130000, 30000 < 60000, so the call returns.
        if (!force && page.synced > 0 && SystemClock.elapsedRealtime() - page.synced < 60000) return;
        if (page.kind.equals("home")) {
            page.busy = true; page.state.setText(page.hasData ? "" : "同步最新内容");
            // Silent, so a failed home refresh keeps the rendered data and shows a notice instead
            // of a toast.
            async(page, api::homeFresh, this::applyHome, true);
        } else if ((page.kind.equals("browse") || page.kind.equals("list")) && page.grid != null) {
            // List pages depend on the category types in home data, so without it the home page is
            // refreshed instead. The local likes and member records pages have no grid to reload.
            if (homeData == null) { refresh(tabs.get("home"), force); return; }
            loadList(page, 1, force);
        } else if (page.kind.equals("detail")) loadDetail(page);
        else if (page.kind.equals("saved")) renderSaved(page);
        else if (page.kind.equals("account")) renderAccount(page);
    }

    /**
     * Builds the home tab: a search box that opens the search page, category chips, a 386 dp hero
     * area with a skeleton, and a rows container filled by homeRows with placeholder cards until
     * data arrives.
     */
    private Page homeShell() {
        Page page = new Page("home", true);
        LinearLayout searchbox = Ui.row(this);
        searchbox.setPadding(dp(15), 0, dp(15), 0);
        searchbox.setBackground(Ui.press(this, Ui.SURFACE, 16));
        searchbox.addView(Ui.icon(this, Ui.SEARCH, Ui.MUTED), new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView prompt = label("搜索电影、电视剧、动漫", 13, Ui.MUTED, false);
        prompt.setPadding(dp(12), 0, 0, 0);
        searchbox.addView(prompt);
        searchbox.setOnClickListener(v -> searchPage());
        page.body.addView(searchbox, new LinearLayout.LayoutParams(-1, dp(48)));
        gap(page.body, 17);
        page.categoryChips = Ui.row(this);
        page.categoryChips.setMinimumHeight(dp(34));
        // Before data arrives only the featured chip and a browse shortcut are shown; homeChips
        // replaces them with the real categories.
        page.categoryChips.addView(Ui.chip(this, "精选", true, v -> selectTab("home")), Ui.lp(this, -2, 34, 8));
        page.categoryChips.addView(Ui.chip(this, "探索片库", false, v -> selectTab("browse")), Ui.lp(this, -2, 34, 8));
        horizontal(page.body, page.categoryChips);
        page.hero = new FrameLayout(this);
        page.hero.setBackground(Ui.shape(this, Ui.SURFACE, 22));
        page.hero.setClipToOutline(true);
        gap(page.body, 17);
        page.body.addView(page.hero, new LinearLayout.LayoutParams(-1, dp(386)));
        heroSkeleton(page);
        page.rows = Ui.column(this);
        page.body.addView(page.rows);
        homeRows(page, null);
        return page;
    }

    /**
     * Wraps a row in a horizontal scroller with the scrollbar hidden, so rows wider than the
     * screen can be swiped.
     */
    private void horizontal(LinearLayout parent, LinearLayout children) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.addView(children);
        parent.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Placeholder hero used before data arrives and whenever the hero list is missing or empty.
     */
    private void heroSkeleton(Page page) {
        page.hero.removeAllViews();
        page.hero.addView(new Ui.Skeleton(this), new FrameLayout.LayoutParams(-1, -1));
        LinearLayout copy = Ui.column(this);
        copy.setPadding(dp(22), 0, dp(22), dp(24));
        copy.addView(label("精选 · 每天发现好故事", 11, Ui.CAPTION, true));
        gap(copy, 11);
        copy.addView(label("三三电影网", 30, Ui.TEXT, true));
        gap(copy, 14);
        copy.addView(label("电影  /  剧集  /  动漫  /  综艺", 12, Ui.MUTED, false));
        page.hero.addView(copy, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
    }

    /**
     * Produces a canonical string of a JSON value for equality checks: object keys are sorted,
     * vod_time and generated_ms are dropped at every depth, and every element gets a trailing
     * comma. Example: {"b":[1,2],"a":"x","vod_time":9} becomes {"a":"x","b":[1,2,],}, so key order
     * and those two timestamps never make two payloads differ.
     */
    private String visualData(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> names = new ArrayList<>();
            Iterator<String> it = object.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (!key.equals("vod_time") && !key.equals("generated_ms")) names.add(key);
            }
            Collections.sort(names);
            StringBuilder out = new StringBuilder("{");
            for (String name : names) {
                out.append(JSONObject.quote(name)).append(':').append(visualData(object.opt(name))).append(',');
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) out.append(visualData(array.opt(i))).append(',');
            return out.append(']').toString();
        }
        // Strings are quoted so the string "1" and the number 1 produce different text; null and
        // other values use String.valueOf.
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    /**
     * Applies a home payload from cache or network. It is cleaned first, and a malformed payload
     * keeps the previous data and only toasts. The consent dialog appears only while analytics is
     * enabled in the payload and the user has not yet decided.
     */
    private void applyHome(JSONObject data) {
        try { data = HomeFilter.clean(data); }
        catch (JSONException error) {
            toast("首页数据格式不正确，请刷新");
            return;
        }
        JSONObject analytics = data.optJSONObject("native_config") == null ? null : data.optJSONObject("native_config").optJSONObject("analytics");
        if (analytics != null && analytics.optBoolean("enabled") && !UsageMetrics.decided()) {
            new AlertDialog.Builder(this).setTitle("帮助改善观影体验")
                    .setMessage("是否允许记录页面访问、播放次数与时长？使用随机安装标识，不发送密码、手机号或讨论正文，可随时在个人中心关闭。")
                    .setPositiveButton("允许", (d, w) -> UsageMetrics.consent(true))
                    .setNegativeButton("暂不开启", (d, w) -> UsageMetrics.consent(false)).setCancelable(false).show();
        }
        // Compare rendered data, ignoring vod_time and generated_ms, so an
        // unchanged home page is not rebuilt.
        boolean unchanged = homeMounted && homeData != null &&
                visualData(homeData.optJSONArray("hero")).equals(visualData(data.optJSONArray("hero"))) &&
                visualData(homeData.optJSONArray("latest")).equals(visualData(data.optJSONArray("latest"))) &&
                visualData(homeData.optJSONArray("sections")).equals(visualData(data.optJSONArray("sections"))) &&
                visualData(homeData.optJSONArray("types")).equals(visualData(data.optJSONArray("types"))) &&
                homeData.optJSONObject("native_config") != null && data.optJSONObject("native_config") != null &&
                homeData.optJSONObject("native_config").optLong("revision") == data.optJSONObject("native_config").optLong("revision");
        // homeData is assigned before the rebuild below because homeChips, homeRows and
        // HomeFilter.rows all read the field rather than the argument. Extras and the movie index
        // are updated even when the rendered content is unchanged.
        homeData = data;
        NativeExtras.homeSnapshot(data);
        NativeExtras.accept(data.optJSONObject("native_config"));
        // Indexing lets openDetail, restore seeds and notification routes find these movies by
        // vod_id.
        index(data.optJSONArray("latest")); index(data.optJSONArray("hero"));
        Page page = tabs.get("home");
        if (!unchanged) {
            if (page != null) {
                homeMounted = true;
                // The scroll offset is read before the rows are rebuilt and restored in a post,
                // once the new rows have been laid out.
                int scroll = page.scroll.getScrollY();
                page.hasData = true;
                // The begin and end poster-refresh calls bracket the rebuild; the finally ensures
                // the end call runs even if rendering throws.
                posters.beginRefresh(page.view);
                try {
                    homeChips(page);
                    renderHero(page, data.optJSONArray("hero"));
                    homeRows(page, data.optJSONArray("latest"));
                } finally { posters.endRefresh(); }
                page.scroll.post(() -> page.scroll.scrollTo(0, scroll));
            }
            Page browse = tabs.get("browse");
            if (browse != null) {
                buildFilters(browse);
                // A browse tab created before home data arrived is loaded now, unless it already
                // has data or a load is running.
                if (!browse.hasData && !browse.busy) loadList(browse, 1, false);
            }
        }
    }

    /**
     * Rebuilds the chip row with the featured chip and one chip per top-level category (type_pid
     * 0), each opening a list page for that type.
     */
    private void homeChips(Page page) {
        page.categoryChips.removeAllViews();
        TextView featured = Ui.chip(this, "精选", true, v -> selectTab("home"));
        page.categoryChips.addView(featured, Ui.lp(this, -2, 34, 8));
        JSONArray types = HomeFilter.homeTypes(homeData);
        for (int i = 0; types != null && i < types.length(); i++) {
            JSONObject item = types.optJSONObject(i);
            if (item == null || item.optInt("type_pid") != 0) continue;
            int id = item.optInt("type_id");
            page.categoryChips.addView(Ui.chip(this, item.optString("type_name"), false, v -> openList(id, "")), Ui.lp(this, -2, 34, 8));
        }
    }

    /**
     * Rebuilds the hero as a slideshow of up to six slides flipping every 5000 ms, and falls back
     * to the skeleton when the list is missing or empty.
     */
    private void renderHero(Page page, JSONArray hero) {
        if (page.flipper != null) page.flipper.stopFlipping();
        page.flipper = null;
        page.hero.removeAllViews();
        if (hero == null || hero.length() == 0) { heroSkeleton(page); return; }
        ViewFlipper flipper = new ViewFlipper(this);
        page.flipper = flipper;
        flipper.setFlipInterval(5000);
        flipper.setInAnimation(this, android.R.anim.fade_in);
        flipper.setOutAnimation(this, android.R.anim.fade_out);
        for (int i = 0; i < Math.min(6, hero.length()); i++) {
            JSONObject movie = hero.optJSONObject(i); if (movie == null) continue;
            FrameLayout slide = new FrameLayout(this);
            ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            slide.addView(image, new FrameLayout.LayoutParams(-1, -1));
            // The slide image prefers vod_pic_slide and falls back to vod_pic when that field is
            // empty or absent.
            posters.bindMovie(image, movie.optString("vod_pic_slide").isEmpty() ? movie.optString("vod_pic") : movie.optString("vod_pic_slide"), movie.optInt("vod_id"), true, movie.optLong("vod_time"));
            LinearLayout copy = Ui.column(this);
            copy.setPadding(dp(22), dp(42), dp(22), dp(23));
            copy.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00090909, 0xf2090909}));
            // Shows the slide's position out of the slide count. Example: the second of nine hero
            // items reads 2 · 6, because only six slides are built.
            TextView eyebrow = label("精选推荐   /   " + (i + 1) + " · " + Math.min(6, hero.length()), 10, Ui.CAPTION, true);
            eyebrow.setLetterSpacing(0.06f);
            copy.addView(eyebrow);
            gap(copy, 10);
            TextView title = label(movie.optString("vod_name"), 28, Ui.TEXT, true);
            title.setMaxLines(2); copy.addView(title);
            gap(copy, 7);
            copy.addView(label(movie.optString("vod_year") + "  ·  " + movie.optString("vod_remarks"), 12, 0xffcccccc, false));
            gap(copy, 17);
            LinearLayout buttons = Ui.row(this);
            buttons.addView(Ui.action(this, "立即观看", true, v -> openDetail(movie)), Ui.lp(this, 128, 42, 10));
            buttons.addView(Ui.action(this, "查看详情", false, v -> openDetail(movie)), Ui.lp(this, 108, 42, 0));
            copy.addView(buttons);
            slide.addView(copy, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            slide.setOnClickListener(v -> openDetail(movie));
            flipper.addView(slide);
        }
        page.hero.addView(flipper, new FrameLayout.LayoutParams(-1, -1));
        // Flipping starts only when the home page is on screen and there is more than one slide;
        // mount and onResume start it again later otherwise.
        if (flipper.getChildCount() > 1 && shown == page) flipper.startFlipping();
    }

    /**
     * Rebuilds the home rows: an optional banner ad, a continue-watching row from history, the
     * latest row of up to 24 cards, then at most eight top-level category sections. If there are
     * no categories, a browse entry with placeholders is shown instead.
     */
    private void homeRows(Page page, JSONArray latest) {
        page.rows.removeAllViews();
        JSONObject banner = NativeExtras.ad("home_banner");
        if (banner != null) {
            gap(page.rows, 20);
            page.rows.addView(NativeExtras.banner(this, posters, banner), new LinearLayout.LayoutParams(-1, dp(90)));
        }
        JSONArray resume = HomeFilter.rows(homeData, store.list("history"));
        if (resume.length() > 0) {
            // The button switches to the saved tab and puts it in history mode (savedMode 1), then
            // renders it again, because selectTab has already rendered favorites.
            heading(page.rows, "继续观看", "接着上次的精彩", v -> { selectTab("saved"); Page saved = tabs.get("saved"); saved.savedMode = 1; renderSaved(saved); });
            // Up to five history cards are shown; the true flag makes each card resume playback
            // instead of opening the detail page.
            posterRow(page.rows, resume, 5, true);
        }
        heading(page.rows, "最近更新", "为你持续更新", v -> openList(0, ""));
        posterRow(page.rows, latest, 24, false);
        JSONArray categories = HomeFilter.homeTypes(homeData);
        // This counts rendered category sections.
        int sections = 0;
        for (int i = 0; categories != null && i < categories.length() && sections < 8; i++) {
            JSONObject item = categories.optJSONObject(i);
            // Only top-level categories count toward the limit of eight sections; sub-categories
            // are skipped without counting.
            if (item == null || item.optInt("type_pid") != 0) continue; final String name = item.optString("type_name"); sections++;
            final int type = item.optInt("type_id");
            heading(page.rows, name + "精选", "发现值得看的故事", v -> openList(type, ""));
            LinearLayout section = Ui.column(this);
            page.rows.addView(section);
            // Three placeholder cards hold the section's space until a list replaces them.
            posterRow(section, null, 6, false);
            // The epoch captured here lets the background fetch below detect that the page has
            // since been changed.
            int epoch = page.epoch;
            JSONArray localSource = homeData == null ? null : homeData.optJSONArray("sections");
            JSONArray cached = null;
            for (int s = 0; localSource != null && s < localSource.length(); s++) {
                JSONObject candidate = localSource.optJSONObject(s);
                // A section list embedded in the home payload for this type is used directly, and
                // the continue below skips the network fetch.
                if (candidate != null && candidate.optInt("type_id") == type) {
                    cached = candidate.optJSONArray("list");
                    break;
                }
            }
            if (cached != null) {
                section.removeAllViews(); posterRow(section, cached, 18, false); index(cached);
                continue;
            }
            warm.execute(() -> {
                // Paint the locally cached catalog page first, then replace it
                // with the fetched one.
                Map<String, String> params = listParams(type, "", 1);
                JSONObject peek = ApiClient.peekRead("list", params);
                if (peek != null) runOnUiThread(() -> {
                    // A section whose parent is null was detached by a later homeRows call, so
                    // stale results are not painted into it.
                    if (live(page, epoch) && section.getParent() != null) {
                        section.removeAllViews(); posterRow(section, HomeFilter.rows(homeData, peek.optJSONArray("list")), 18, false);
                    }
                });
                try {
                    JSONObject data = api.read("list", params);
                    runOnUiThread(() -> {
                        if (live(page, epoch) && section.getParent() != null) {
                            index(data.optJSONArray("list"));
                            section.removeAllViews(); posterRow(section, HomeFilter.rows(homeData, data.optJSONArray("list")), 18, false);
                        }
                    });
                } catch (Exception ignored) {}
            });
        }
        // Without top-level categories, still offer an entry into browsing.
        if (sections == 0) {
            heading(page.rows, "探索片库", "按分类发现新片", v -> selectTab("browse"));
            posterRow(page.rows, null, 6, false);
        }
    }

    /**
     * Adds a horizontally scrolling row of cards: three placeholders for a null list, otherwise up
     * to limit movies. Resume cards start playback at the stored source, episode and position;
     * other cards open the detail page.
     */
    private void posterRow(LinearLayout parent, JSONArray list, int limit, boolean resume) {
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.TOP);
        int count = list == null ? 3 : Math.min(limit, list.length());
        for (int i = 0; i < count; i++) {
            JSONObject movie = list == null ? null : list.optJSONObject(i);
            MovieCard card = new MovieCard(dp(126), dp(175));
            card.bind(movie);
            if (movie != null) card.setOnClickListener(v -> { if (resume) play(movie, movie.optInt("source_index"), movie.optInt("episode_index"), movie.optLong("position_ms")); else openDetail(movie); });
            row.addView(card, Ui.lp(this, 126, -2, 12));
        }
        horizontal(parent, row);
    }

    /**
     * Builds the browse tab: a filter area above a poster grid, both driven by page.type.
     */
    private Page browseShell() {
        Page page = new Page("browse", false);
        page.categoryChips = Ui.column(this);
        page.categoryChips.setPadding(dp(20), dp(5), dp(20), dp(8));
        page.view.addView(page.categoryChips);
        grid(page);
        buildFilters(page);
        return page;
    }

    /**
     * Category list from the home payload, or null before any home data exists.
     */
    private JSONArray types() { return homeData == null ? null : homeData.optJSONArray("types"); }

    /**
     * Looks up a category name by id. When no data or no match is found, 0 gives the all-movies
     * label and any other id a generic category label.
     */
    private String typeName(int id) {
        JSONArray types = types();
        for (int i = 0; types != null && i < types.length(); i++) {
            JSONObject item = types.optJSONObject(i); if (item != null && item.optInt("type_id") == id) return item.optString("type_name");
        }
        return id == 0 ? "全部影片" : "分类影片";
    }

    /**
     * Returns the parent id of a sub-category, or the id itself for a top-level or unknown
     * category. Example: with {type_id 6, type_pid 1} in the list, parentType(6) is 1 and
     * parentType(1) is 1.
     */
    private int parentType(int id) {
        JSONArray types = types();
        for (int i = 0; types != null && i < types.length(); i++) {
            JSONObject item = types.optJSONObject(i); if (item != null && item.optInt("type_id") == id) { if (item.optInt("type_pid") != 0) return item.optInt("type_pid"); break; }
        }
        return id;
    }

    /**
     * Rebuilds the filter chips for a grid page. The first line holds the all chip plus every
     * top-level category, with the selected category's parent highlighted. A second line of
     * sub-categories appears only when a category is selected and types are known.
     */
    private void buildFilters(Page page) {
        if (page.categoryChips == null) return;
        page.categoryChips.removeAllViews();
        LinearLayout firstLine = Ui.row(this);
        firstLine.addView(Ui.chip(this, "全部", page.type == 0, v -> setCategory(page, 0)), Ui.lp(this, -2, 34, 8));
        JSONArray types = types(); int selectedParent = parentType(page.type);
        for (int i = 0; types != null && i < types.length(); i++) {
            JSONObject item = types.optJSONObject(i); if (item == null || item.optInt("type_pid") != 0) continue; int id = item.optInt("type_id");
            firstLine.addView(Ui.chip(this, item.optString("type_name"), id == selectedParent, v -> setCategory(page, id)), Ui.lp(this, -2, 34, 8));
        }
        horizontal(page.categoryChips, firstLine);
        // Without home data the first line has only the all chip, so a static category caption
        // fills the space.
        if (types == null) {
            gap(page.categoryChips, 12);
            page.categoryChips.addView(label("电影  ·  剧集  ·  动漫  ·  综艺", 12, Ui.MUTED, false));
            return;
        }
        if (page.type > 0) {
            LinearLayout secondLine = Ui.row(this);
            // The first chip of the second line selects the parent category itself and is
            // highlighted when no sub-category is chosen.
            secondLine.addView(Ui.chip(this, "本类全部", selectedParent == page.type, v -> setCategory(page, selectedParent)), Ui.lp(this, -2, 32, 7));
            for (int i = 0; i < types.length(); i++) {
                JSONObject item = types.optJSONObject(i); if (item == null || item.optInt("type_pid") != selectedParent) continue; int id = item.optInt("type_id");
                secondLine.addView(Ui.chip(this, item.optString("type_name"), id == page.type, v -> setCategory(page, id)), Ui.lp(this, -2, 32, 7));
            }
            gap(page.categoryChips, 10);
            horizontal(page.categoryChips, secondLine);
        }
    }

    /**
     * The epoch bump makes results still in flight for the old category fail live() and be
     * dropped. Clearing busy lets the new load start at once, and clearing items with hasData
     * false shows twelve placeholders while it loads.
     */
    private void setCategory(Page page, int id) {
        page.epoch++; page.busy = false; page.type = id; page.next = 1; page.hasData = false; page.items.clear(); page.more = true;
        buildFilters(page); page.adapter.notifyDataSetChanged(); loadList(page, 1, false);
    }

    /**
     * Creates a page's poster grid: five columns at 600 dp width and above, three below. Card
     * width is the screen width minus 40 dp of padding and the gaps between columns. Example: 360
     * dp wide with three columns gives (360 - 40 - 20) / 3 = 100 dp per card and a poster about
     * 142 dp tall.
     */
    private void grid(Page page) {
        page.grid = new GridView(this);
        page.grid.setPadding(dp(20), dp(8), dp(20), dp(18));
        page.grid.setClipToPadding(false);
        page.grid.setVerticalScrollBarEnabled(false);
        int columns = getResources().getConfiguration().screenWidthDp >= 600 ? 5 : 3;
        page.grid.setNumColumns(columns);
        page.grid.setHorizontalSpacing(dp(10));
        page.grid.setVerticalSpacing(dp(17));
        page.grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        int width = dp((getResources().getConfiguration().screenWidthDp - 40 - (columns - 1) * 10) / (float) columns);
        page.adapter = new BaseAdapter() {
            // Twelve placeholder cards show while the page has no items and has never loaded;
            // after a load, an empty result shows nothing.
            @Override public int getCount() { return page.items.isEmpty() && !page.hasData ? 12 : page.items.size(); }
            @Override public Object getItem(int position) { return position < page.items.size() ? page.items.get(position) : null; }
            // Real cards use vod_id as their item id; placeholders fall back to their position.
            @Override public long getItemId(int position) { return position < page.items.size() ? page.items.get(position).optInt("vod_id") : position; }
            @Override public View getView(int position, View convert, ViewGroup parent) {
                // Recycled cards are rebound in place; a new card is created only when the
                // recycled view is missing or of another type.
                MovieCard card = convert instanceof MovieCard ? (MovieCard) convert : new MovieCard(width, Math.round(width * 1.42f));
                card.bind(position < page.items.size() ? page.items.get(position) : null); return card;
            }
        };
        page.grid.setAdapter(page.adapter);
        page.grid.setOnItemClickListener((a, view, position, id) -> { if (position < page.items.size()) openDetail(page.items.get(position)); });
        page.grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScroll(AbsListView view, int first, int visible, int total) {
                // Loads the next page once the last visible row comes within four items of the
                // end, and only for browse and list pages. Example: first 20, visible 9, total 30
                // gives 29 >= 26, so page.next is requested.
                if (page.hasData && page.more && !page.busy && visible > 0 && first + visible >= total - 4 && (page.kind.equals("browse") || page.kind.equals("list"))) loadList(page, page.next, false);
            }
            @Override public void onScrollStateChanged(AbsListView a, int b) {}
        });
        page.view.addView(page.grid, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /**
     * Query map for the catalog list call; an empty query lists by category alone.
     */
    private Map<String, String> listParams(int type, String query, int pageNumber) {
        return ApiClient.values("page", Integer.toString(pageNumber), "type", Integer.toString(type), "q", query);
    }

    /**
     * Loads one catalog page into a grid page, guarded by busy. For the first page, a locally
     * cached copy is painted immediately if nothing is shown yet, then the network result replaces
     * it; refresh chooses readFresh over read.
     */
    private void loadList(Page page, int pageNumber, boolean refresh) {
        if (page.busy) return;
        page.busy = true;
        // Page 1 resets more so a new category or a refresh can page again after reaching the end.
        if (pageNumber == 1) { page.more = true; page.state.setText(page.hasData ? "" : "同步最新影片"); }
        int epoch = page.epoch; Map<String, String> params = listParams(page.type, page.query, pageNumber);
        io.execute(() -> {
            JSONObject peek = ApiClient.peekRead("list", params);
            if (peek != null && pageNumber == 1) runOnUiThread(() -> { if (live(page, epoch) && !page.hasData) applyList(page, peek, 1); });
            try {
                JSONObject data = refresh ? api.readFresh("list", params) : api.read("list", params);
                runOnUiThread(() -> { if (live(page, epoch)) { page.busy = false; page.synced = SystemClock.elapsedRealtime(); page.state.setText(""); applyList(page, data, pageNumber); } });
            } catch (Exception error) {
                // On failure with nothing loaded, hasData becomes true so the twelve placeholders
                // disappear and the status line explains the empty grid.
                runOnUiThread(() -> { if (live(page, epoch)) { page.busy = false; page.state.setText(page.hasData ? "显示已保存影片 · 更新暂未完成" : "未能同步影片 · 点击右上角重试"); if (!page.hasData) { page.hasData = true; page.adapter.notifyDataSetChanged(); } } });
            }
        });
    }

    /**
     * Merges a loaded page into the grid items. Page 1 replaces the items, while later pages
     * append only movies whose vod_id is not already present, so overlapping pages add no
     * duplicates.
     */
    private void applyList(Page page, JSONObject data, int pageNumber) {
        // The first visible position and its pixel offset are captured before the data changes, so
        // the view can be put back after notifyDataSetChanged.
        int index = page.grid.getFirstVisiblePosition();
        View child = page.grid.getChildAt(0);
        int top = child == null ? 0 : child.getTop();
        if (pageNumber == 1) page.items.clear();
        JSONArray list = data.optJSONArray("list");
        Set<Integer> known = new HashSet<>();
        for (JSONObject item : page.items) known.add(item.optInt("vod_id"));
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && known.add(item.optInt("vod_id"))) page.items.add(item);
        }
        index(list);
        // Cap the list at 480 items, dropping the oldest ones.
        int trimmed = 0;
        // Drops items from the front until at most 480 remain. Example: 470 items plus 24 new ones
        // gives 494, so 14 are removed, and a first visible position of 450 becomes 436.
        while (page.items.size() > 480) { page.items.remove(0); trimmed++; }
        // The server's more flag decides whether scrolling asks for another page; a missing flag
        // reads as false.
        page.hasData = true; page.next = pageNumber + 1; page.more = data.optBoolean("more");
        page.adapter.notifyDataSetChanged();
        if (trimmed > 0) page.grid.setSelectionFromTop(Math.max(0, index - trimmed), top);
        else if (pageNumber == 1 && index > 0) page.grid.setSelectionFromTop(index, top);
        if (page.items.isEmpty()) page.state.setText("这里暂时没有影片");
    }

    /**
     * Opens a category or search list on top of the current page, loading its first page at once.
     * Search passes type 0 with the query.
     */
    private void openList(int type, String query) {
        Page page = new Page("list", false); page.type = type; page.query = query;
        page.categoryChips = Ui.column(this); page.categoryChips.setPadding(dp(20), dp(8), dp(20), dp(8));
        page.view.addView(page.categoryChips); grid(page); buildFilters(page); push(page); loadList(page, 1, false);
    }

    /**
     * Records movies by vod_id for later lookup. Once the map holds more than 300 entries it is
     * cleared completely before the next insert, so it is a size bound rather than a
     * least-recently-used cache.
     */
    private void index(JSONArray list) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject movie = list.optJSONObject(i);
            if (movie != null) { if (movies.size() > 300) movies.clear(); movies.put(movie.optInt("vod_id"), movie); }
        }
    }

    /**
     * Opens a detail page, ignoring movies without a positive vod_id. At most two detail pages are
     * cached by movie id; a cached page that has not been disposed is reused instead of rebuilt.
     */
    private void openDetail(JSONObject movie) {
        if (movie == null || movie.optInt("vod_id") < 1) return;
        Page cached = detailsCache.get(movie.optInt("vod_id"));
        if (cached == null || cached.disposed) {
            Page page = new Page("detail", true); page.id = movie.optInt("vod_id");
            // Evicts in insertion order until one entry remains, so adding the new page keeps the
            // cache at two. An evicted page is disposed only if it is neither on screen nor in the
            // trail.
            while (detailsCache.size() >= 2) {
                Integer oldest = detailsCache.keySet().iterator().next(); Page removed = detailsCache.remove(oldest);
                if (removed != shown && !trail.contains(removed)) removed.disposed = true;
            }
            detailsCache.put(page.id, page);
            page.detailInfo = Ui.column(this); page.body.addView(page.detailInfo);
            page.episodeBox = Ui.column(this); page.body.addView(page.episodeBox);
            page.related = Ui.column(this); page.body.addView(page.related);
            // The header is drawn at once from the listing data passed in, and loadDetail later
            // replaces it with the full record.
            renderDetailHeader(page, movie); episodeSkeleton(page);
            page.related.addView(new RelatedPanel(this, posters, api, warm, movie));
            push(page); loadDetail(page);
            return;
        }
        // A cached page is moved to the top of the trail rather than duplicated, and is reloaded
        // only when its last sync is over 60 seconds old.
        if (cached != shown) { trail.remove(cached); push(cached); if (SystemClock.elapsedRealtime() - cached.synced > 60000) loadDetail(cached); }
    }

    /**
     * Placeholder episode area with three skeleton bars, shown until the detail data arrives.
     */
    private void episodeSkeleton(Page page) {
        page.episodeBox.removeAllViews(); heading(page.episodeBox, "播放与选集", "选择集数", null);
        LinearLayout bar = Ui.row(this); for (int i = 0; i < 3; i++) bar.addView(new Ui.Skeleton(this), new LinearLayout.LayoutParams(0, dp(42), 1));
        page.episodeBox.addView(bar);
    }

    /**
     * Loads a movie's full record, painting any cached copy first; the busy flag keeps a second
     * load from starting while one runs.
     */
    private void loadDetail(Page page) {
        if (page.busy) return; page.busy = true; int epoch = page.epoch; Map<String, String> params = ApiClient.values("id", Integer.toString(page.id));
        io.execute(() -> {
            JSONObject peek = ApiClient.peekRead("detail", params);
            if (peek != null) runOnUiThread(() -> { if (live(page, epoch)) renderDetail(page, peek); });
            try {
                JSONObject data = api.read("detail", params);
                runOnUiThread(() -> { if (live(page, epoch)) { page.busy = false; page.hasData = true; page.synced = SystemClock.elapsedRealtime(); page.state.setText(""); renderDetail(page, data); } });
            } catch (Exception error) { runOnUiThread(() -> { if (live(page, epoch)) { page.busy = false; page.state.setText(page.hasData ? "显示已保存详情 · 播放时会核验最新线路" : "选集暂时未同步 · 点击右上角重试"); } }); }
        });
    }

    /**
     * Rebuilds the poster, titles, play and favorite buttons, optional banner ad, synopsis and
     * cast. It runs again on every favorite toggle and synopsis tap, so button labels always
     * reflect the store.
     */
    private void renderDetailHeader(Page page, JSONObject movie) {
        page.detailInfo.removeAllViews(); LinearLayout top = Ui.row(this); top.setGravity(Gravity.TOP);
        ImageView poster = new ImageView(this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.setBackground(Ui.shape(this, Ui.SURFACE, 14)); poster.setClipToOutline(true);
        top.addView(poster, new LinearLayout.LayoutParams(dp(116), dp(165)));
        posters.bindMovie(poster, movie.optString("vod_pic"), movie.optInt("vod_id"), false, movie.optLong("vod_time"));
        LinearLayout copy = Ui.column(this); copy.setPadding(dp(18), dp(4), 0, 0);
        TextView name = label(movie.optString("vod_name"), 25, Ui.TEXT, true); name.setMaxLines(3); copy.addView(name);
        gap(copy, 12);
        copy.addView(label(join(movie.optString("vod_year"), movie.optString("vod_area")), 12, Ui.MUTED, false));
        gap(copy, 10);
        copy.addView(label(movie.optString("vod_remarks"), 12, Ui.CAPTION, true));
        top.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        page.detailInfo.addView(top);
        gap(page.detailInfo, 22);
        LinearLayout actions = Ui.row(this);
        // With a history entry the play button resumes at its source, episode and position;
        // without one it starts at 0, 0, 0.
        JSONObject saved = store.history(page.id);
        actions.addView(Ui.action(this, saved == null ? "立即播放" : "继续观看", true, v -> play(movie, saved == null ? 0 : saved.optInt("source_index"), saved == null ? 0 : saved.optInt("episode_index"), saved == null ? 0 : saved.optLong("position_ms"))), new LinearLayout.LayoutParams(0, dp(46), 1));
        // Toggling the favorite re-renders the header so the button label changes at once.
        TextView favorite = Ui.action(this, store.favorite(page.id) ? "已追剧" : "加入追剧", false, v -> { store.toggleFavorite(movie); renderDetailHeader(page, movie); });
        LinearLayout.LayoutParams favoriteLp = new LinearLayout.LayoutParams(dp(112), dp(46)); favoriteLp.setMargins(dp(10), 0, 0, 0); actions.addView(favorite, favoriteLp);
        page.detailInfo.addView(actions);
        JSONObject detailAd = NativeExtras.ad("detail_banner");
        if (detailAd != null) { gap(page.detailInfo, 18); page.detailInfo.addView(NativeExtras.banner(this, posters, detailAd), new LinearLayout.LayoutParams(-1, dp(88))); }
        heading(page.detailInfo, "剧情与主创", null, null);
        TextView blurb = label(plain(movie.optString("vod_blurb", "剧情简介暂缺")), 14, Ui.MUTED, false);
        // The synopsis shows four lines collapsed and up to 100 expanded, toggled by tapping it.
        blurb.setLineSpacing(dp(5), 1); blurb.setMaxLines(page.showAllSynopsis ? 100 : 4); blurb.setEllipsize(TextUtils.TruncateAt.END);
        page.detailInfo.addView(blurb);
        blurb.setOnClickListener(v -> { page.showAllSynopsis = !page.showAllSynopsis; renderDetailHeader(page, movie); });
        gap(page.detailInfo, 13);
        TextView cast = label("主演  " + movie.optString("vod_actor", "暂无") + "\n导演  " + movie.optString("vod_director", "暂无"), 12, Ui.MUTED, false);
        cast.setLineSpacing(dp(5), 1); page.detailInfo.addView(cast);
    }

    /**
     * Renders the full detail record: the movie is stored in the index for restore seeds, the
     * header is rebuilt, and a chip per playback source switches the episode grid below it. A
     * record without a vod object is ignored.
     */
    private void renderDetail(Page page, JSONObject data) {
        JSONObject movie = data.optJSONObject("vod"); if (movie == null) return;
        page.hasData = true; movies.put(page.id, movie); renderDetailHeader(page, movie);
        page.episodeBox.removeAllViews(); JSONArray sources = data.optJSONArray("sources");
        heading(page.episodeBox, "播放与选集", "选择线路后点选集数", null);
        if (sources == null || sources.length() == 0) { page.episodeBox.addView(label("暂无公开播放线路", 13, Ui.MUTED, false)); return; }
        // The selected source sits in a one-element array so the chip lambdas can change it.
        LinearLayout lines = Ui.row(this); FrameLayout episodes = new FrameLayout(this); final int[] selected = {0};
        Runnable render = () -> {
            episodes.removeAllViews(); lines.removeAllViews();
            for (int i = 0; i < sources.length(); i++) if (sources.optJSONObject(i) != null) {
                final int index = i;
                lines.addView(Ui.chip(this, "线路 " + (i + 1), selected[0] == i, v -> {
                    selected[0] = index; renderEpisodeSelection(episodes, movie, sources, index);
                    // Chip clicks restyle the existing chips in place instead of rebuilding the
                    // row.
                    for (int c = 0; c < lines.getChildCount(); c++) { TextView line = (TextView) lines.getChildAt(c); line.setTextColor(c == index ? Ui.TEXT : Ui.MUTED); line.setBackground(Ui.press(this, c == index ? Ui.ACCENT : Ui.SURFACE, 18)); }
                }), Ui.lp(this, -2, 34, 7));
            }
            renderEpisodeSelection(episodes, movie, sources, selected[0]);
        };
        horizontal(page.episodeBox, lines); gap(page.episodeBox, 14); page.episodeBox.addView(episodes); render.run();
    }

    /**
     * Shows up to 40 episode tiles of the chosen source in four columns; each tile plays from the
     * start. Longer lists add a button that opens a dialog listing every episode.
     */
    private void renderEpisodeSelection(FrameLayout target, JSONObject movie, JSONArray sources, int source) {
        target.removeAllViews(); LinearLayout holder = Ui.column(this); JSONObject line = sources.optJSONObject(source); JSONArray episodes = line == null ? null : line.optJSONArray("episodes");
        // Cell width in dp uses integer division. Example: a 360 dp screen gives (360 - 40) / 4 =
        // 80, and each tile is 74 dp wide.
        GridLayout rows = new GridLayout(this); rows.setColumnCount(4); int cell = (getResources().getConfiguration().screenWidthDp - 40) / 4;
        for (int i = 0; episodes != null && i < Math.min(episodes.length(), 40); i++) {
            JSONObject episode = episodes.optJSONObject(i); if (episode == null) continue; int episodeIndex = i;
            // An episode without a name gets a numbered default label based on its position.
            TextView tile = Ui.chip(this, episode.optString("name", "第" + (i + 1) + "集"), false, v -> play(movie, source, episodeIndex, 0));
            tile.setMaxLines(1); tile.setEllipsize(TextUtils.TruncateAt.END);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(); lp.width = dp(cell - 6); lp.height = dp(39); lp.setMargins(dp(2), dp(3), dp(4), dp(4));
            rows.addView(tile, lp);
        }
        holder.addView(rows);
        if (episodes != null && episodes.length() > 40) {
            gap(holder, 10); holder.addView(Ui.action(this, "全部选集 · " + episodes.length() + "集", false, v -> {
                String[] names = new String[episodes.length()];
                for (int i = 0; i < names.length; i++) { JSONObject episode = episodes.optJSONObject(i); names[i] = episode.optString("name", "第" + (i + 1) + "集"); }
                new AlertDialog.Builder(this).setTitle("选择集数").setItems(names, (dialog, which) -> play(movie, source, which, 0)).setNegativeButton("取消", null).show();
            }), new LinearLayout.LayoutParams(-1, dp(42)));
        }
        target.addView(holder);
    }

    /**
     * Launches the player with the movie, source, episode, start position and current tab; the
     * openingPlayer flag ignores further calls until onResume.
     */
    private void play(JSONObject movie, int source, int episode, long start) {
        if (openingPlayer) return;
        openingPlayer = true;
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("movie_id", movie.optInt("vod_id")); intent.putExtra("source_index", source); intent.putExtra("episode_index", episode); intent.putExtra("position_ms", start);
        intent.putExtra("movie_title", movie.optString("vod_name")); intent.putExtra("movie_poster", movie.optString("vod_pic")); intent.putExtra("origin_tab", activeTab);
        startActivity(intent);
    }

    /**
     * Builds the saved tab as a grid page whose items come from the local store instead of the
     * network.
     */
    private Page savedShell() {
        Page page = new Page("saved", false); page.categoryChips = Ui.column(this); page.categoryChips.setPadding(dp(20), dp(8), dp(20), dp(8)); page.view.addView(page.categoryChips); grid(page); renderSaved(page); return page;
    }

    /**
     * Fills the saved grid from local favorites (savedMode 0) or history (savedMode 1). Setting
     * more to false keeps the scroll listener from paging, and an empty list shows a hint in the
     * status line.
     */
    private void renderSaved(Page page) {
        page.categoryChips.removeAllViews(); LinearLayout modes = Ui.row(this);
        modes.addView(Ui.chip(this, "我的追剧", page.savedMode == 0, v -> { page.savedMode = 0; renderSaved(page); }), Ui.lp(this, -2, 36, 10));
        modes.addView(Ui.chip(this, "观看历史", page.savedMode == 1, v -> { page.savedMode = 1; renderSaved(page); }), Ui.lp(this, -2, 36, 10));
        horizontal(page.categoryChips, modes); page.items.clear();
        JSONArray list = store.list(page.savedMode == 0 ? "favorites" : "history");
        for (int i = 0; i < list.length(); i++) { JSONObject item = list.optJSONObject(i); if (item != null) page.items.add(item); }
        index(list); page.hasData = true; page.more = false; page.adapter.notifyDataSetChanged(); page.state.setText(page.items.isEmpty() ? "把喜欢的影片加入追剧，就能在这里找到" : "");
    }

    /**
     * Builds and pushes the search page: a single-line input that searches on the keyboard's
     * search action or the icon, plus up to eight of the latest titles numbered with two digits,
     * such as 01.
     */
    private void searchPage() {
        Page page = new Page("search", true);
        LinearLayout line = Ui.row(this); line.setPadding(dp(12), 0, dp(5), 0); line.setBackground(Ui.shape(this, Ui.SURFACE, 14));
        EditText input = new EditText(this); input.setTextColor(Ui.TEXT); input.setHintTextColor(Ui.MUTED); input.setHint("输入片名或关键词"); input.setTextSize(14); input.setSingleLine(true); input.setSaveEnabled(false); input.setBackgroundColor(0); input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        line.addView(input, new LinearLayout.LayoutParams(0, dp(50), 1));
        line.addView(iconButton(Ui.SEARCH, "搜索", v -> search(input)));
        page.body.addView(line);
        input.setOnEditorActionListener((view, actionId, event) -> { if (actionId == EditorInfo.IME_ACTION_SEARCH) { search(input); return true; } return false; });
        heading(page.body, "快速发现", "从最新更新中找到下一部好片", null);
        JSONArray latest = homeData == null ? null : homeData.optJSONArray("latest");
        for (int i = 0; latest != null && i < Math.min(8, latest.length()); i++) {
            JSONObject item = latest.optJSONObject(i); if (item == null) continue;
            TextView row = label(String.format(Locale.ROOT, "%02d   %s", i + 1, item.optString("vod_name")), 15, Ui.TEXT, false);
            row.setPadding(dp(12), 0, dp(12), 0); row.setBackground(Ui.press(this, 0, 10));
            row.setOnClickListener(v -> openDetail(item)); page.body.addView(row, new LinearLayout.LayoutParams(-1, dp(52)));
        }
        // The keyboard is requested 180 ms later and only if this page is still showing, so it
        // does not appear over a page the user has already left.
        push(page); input.requestFocus(); input.postDelayed(() -> { if (shown == page) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT); }, 180);
    }

    /**
     * Accepts a trimmed query of 1 to 60 characters, hides the keyboard and opens a list with
     * category 0 and that query.
     */
    private void search(EditText input) {
        String query = input.getText().toString().trim(); if (query.isEmpty() || query.length() > 60) { toast("请输入1～60字的关键词"); return; }
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0); openList(0, query);
    }

    /**
     * The account tab starts empty; renderAccount fills its body on every visit.
     */
    private Page accountShell() { return new Page("account", true); }

    /**
     * Rebuilds the whole account page from the local session: a profile header, counts of
     * favorites, history and local likes, a member panel fetched from the server when logged in,
     * then either login fields or account actions, and the shared settings menus.
     */
    private void renderAccount(Page page) {
        page.body.removeAllViews(); page.state.setText("");
        JSONObject session = store.peekSession(); if (session == null || memberProfile != null && memberProfile.optInt("userid") != session.optInt("userid")) memberProfile = null;
        // onResume compares this revision with the store's to decide whether the page must be
        // redrawn.
        page.accountRevision = LocalStore.revision();
        LinearLayout hero = Ui.row(this); hero.setPadding(dp(20), dp(22), dp(20), dp(22));
        GradientDrawable heroBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Ui.RAISED, Ui.SURFACE});
        heroBg.setCornerRadius(dp(20));
        hero.setBackground(heroBg);
        hero.addView(Ui.icon(this, Ui.USER, Ui.ACCENT), new LinearLayout.LayoutParams(dp(52), dp(52)));
        LinearLayout copy = Ui.column(this); copy.setPadding(dp(18), 0, 0, 0); copy.addView(label(session == null ? "欢迎来到三三" : session.optString("name", "我的账号"), 22, Ui.TEXT, true));
        gap(copy, 8); copy.addView(label(session == null ? "登录后管理你的账号" : session.optString("username", session.optString("phone")), 12, Ui.MUTED, false));
        hero.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        hero.addView(Ui.icon(this, Ui.ARROW, Ui.MUTED), new LinearLayout.LayoutParams(dp(18), dp(18)));
        if (session != null) hero.setOnClickListener(v -> profileEdit(session));
        page.body.addView(hero);
        LinearLayout stats = Ui.row(this); stats.setPadding(0, dp(18), 0, 0); String[] labels = {"收藏", "历史", "本机点赞"}; String[] keys = {"favorites", "history", "local_likes"}; int[] glyphs={Ui.SAVED,Ui.HISTORY,Ui.LIKE};
        for (int i = 0; i < 3; i++) {
            LinearLayout cell = Ui.column(this); cell.setGravity(Gravity.CENTER); cell.setBackground(Ui.press(this, Ui.SURFACE, 14));
            cell.addView(Ui.icon(this,glyphs[i],Ui.ACCENT),new LinearLayout.LayoutParams(dp(24),dp(24)));
            TextView count = label(Integer.toString(store.list(keys[i]).length()), 22, Ui.TEXT, true); count.setGravity(Gravity.CENTER); cell.addView(count, new LinearLayout.LayoutParams(-1, dp(35)));
            // The first two counters switch to the saved tab in favorites or history mode; the
            // third opens the local likes page.
            TextView text = label(labels[i], 11, Ui.MUTED, false); text.setGravity(Gravity.CENTER); cell.addView(text); int tab = i; cell.setOnClickListener(v -> { if (tab < 2) { selectTab("saved"); Page saved = tabs.get("saved"); saved.savedMode = tab; renderSaved(saved); } else localLikesPage(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(116), 1); lp.setMargins(0,0,i<2?dp(8):0,0); stats.addView(cell, lp);
        }
        page.body.addView(stats);
        if (session != null) {
            LinearLayout vipPanel = Ui.column(this); vipPanel.setPadding(dp(18), dp(16), dp(18), dp(16)); vipPanel.setBackground(Ui.shape(this, Ui.RAISED, 16));
            TextView state = label("会员资料同步中", 16, Ui.TEXT, true); vipPanel.addView(state);
            TextView wallet = label("权益和账户数据来自现有APP后台", 11, Ui.MUTED, false); wallet.setPadding(0, dp(8), 0, 0); vipPanel.addView(wallet);
            gap(page.body, 16); page.body.addView(vipPanel);
            // The fetched profile is applied only if the page is still live, the store revision is
            // unchanged, and the same user is still logged in, so a logout or account switch
            // mid-request leaves the panel alone.
            int epoch = page.epoch; int revision = LocalStore.revision();
            warm.execute(() -> {
                try {
                    JSONObject data = api.community("profile", ApiClient.values("token", session.optString("token"))).optJSONObject("profile");
                    runOnUiThread(() -> { if (live(page, epoch) && data != null && revision == LocalStore.revision() && store.peekSession() != null && store.peekSession().optInt("userid") == session.optInt("userid")) {
                        memberProfile = data;
                        // vipend is in seconds and is multiplied by 1000 for Date, which takes
                        // milliseconds.
                        state.setText(data.optBoolean("vip_active") ? "VIP会员 · " + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(data.optLong("vipend") * 1000)) + " 到期" : "普通会员");
                        wallet.setText(String.format(Locale.ROOT, "账户余额 %.2f  ·  钻石 %.0f", data.optDouble("money"), data.optDouble("diamonds")));
                    }});
                } catch (Exception ignored) { runOnUiThread(() -> { if (live(page, epoch) && revision == LocalStore.revision()) state.setText("会员资料暂未同步"); }); }
            });
        }
        heading(page.body, "我的账号", null, null);
        if (session == null) {
            // The password field's done action submits the same login as the button.
            EditText user = field(page.body, "用户名", InputType.TYPE_CLASS_TEXT); EditText pass = field(page.body, "密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); pass.setImeOptions(EditorInfo.IME_ACTION_DONE);
            gap(page.body, 8); page.body.addView(Ui.action(this, "登录", true, v -> accountLogin(page, user, pass, false)), new LinearLayout.LayoutParams(-1, dp(48)));
            gap(page.body, 12); page.body.addView(Ui.action(this, "创建账号", false, v -> registerPage()), new LinearLayout.LayoutParams(-1, dp(48)));
            TextView note = label("使用用户名和密码，无需手机号或短信验证码", 11, Ui.MUTED, false); gap(page.body, 16); page.body.addView(note);
            pass.setOnEditorActionListener((v,a,e)->{if(a==EditorInfo.IME_ACTION_DONE){accountLogin(page,user,pass,false);return true;}return false;});
        } else {
            menu(page.body, "编辑个人资料", Ui.USER, v -> profileEdit(session));
            menu(page.body, "我的后台点赞", Ui.LIKE, v -> memberRecords("my_likes"));
            menu(page.body, "我的讨论", Ui.COMMENT, v -> memberRecords("my_comments"));
            menu(page.body, "设置或修改密码", Ui.SETTINGS, v -> passwordPage(session));
            // The session is cleared in a finally block, so the device logs out even when the
            // server call throws; the page is re-rendered only on success.
            menu(page.body, "退出登录", Ui.USER, v -> member(page, () -> { try { return api.post("logout.php", ApiClient.values("token", session.optString("token"))); } finally { store.clearSession(); } }, ignored -> renderAccount(page)));
        }
        heading(page.body, "播放与隐私", null, null);
        // The player preference is stored as show_danmu in the native-player preferences, and is
        // treated as shown when not set yet.
        menu(page.body, "弹幕显示偏好", Ui.DANMU, v -> { SharedPreferences preferences = getSharedPreferences("native-player", MODE_PRIVATE); int checked=preferences.getBoolean("show_danmu",true)?0:1; new AlertDialog.Builder(this).setTitle("弹幕显示").setSingleChoiceItems(new String[]{"显示弹幕","隐藏弹幕"},checked,(d,w)->{preferences.edit().putBoolean("show_danmu",w==0).apply();d.dismiss();}).show(); });
        // Both choices re-render the page so the menu label reflects the new consent state.
        menu(page.body, "使用统计 · " + (UsageMetrics.enabled() ? "已允许" : "已关闭"), Ui.GRID, v -> new AlertDialog.Builder(this).setTitle("使用统计").setMessage("记录页面访问、播放次数、时长及操作次数。使用随机安装标识，不包含密码、手机号或讨论正文。后台也需启用统计。关闭后不再发送后续事件。").setPositiveButton("允许", (d,w)->{UsageMetrics.consent(true);renderAccount(page);}).setNegativeButton("关闭", (d,w)->{UsageMetrics.consent(false);renderAccount(page);}).show());
        heading(page.body, "应用与体验", null, null);
        menu(page.body, "我的追剧与观看历史", Ui.SAVED, v -> selectTab("saved"));
        // Clearing runs on the io pool, and the toast is posted back only if the activity still
        // exists.
        menu(page.body, "清理目录与海报缓存", Ui.REFRESH, v -> new AlertDialog.Builder(this).setMessage("清理后首次展示内容需要重新同步，收藏和账号会保留。").setPositiveButton("清理", (d,w)->io.execute(()->{ ApiClient.clearCatalogCache(); posters.clear(); runOnUiThread(()->{if(!destroyed)toast("缓存已清理");}); })).setNegativeButton("取消",null).show());
        // The crash notes are read off the main thread, then shown in a dialog that can copy them
        // to the clipboard.
        menu(page.body, "查看本机异常记录", Ui.SETTINGS, v->io.execute(()->{String crash=CrashNotes.read(this);runOnUiThread(()->{if(!destroyed)new AlertDialog.Builder(this).setTitle("本机诊断").setMessage(crash).setPositiveButton("复制",(d,w)->((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("本机诊断",crash))).setNegativeButton("关闭",null).show();});}));
        menu(page.body, "关于三三电影网", Ui.USER, v -> new AlertDialog.Builder(this).setTitle("三三电影网").setMessage("0.10.1-native-test\n原生界面 · 原生视频播放\n目录与海报本地缓存，内容来自你的 CMS\n\nVideoLAN LibVLC 3.7.7（LGPL 2.1）\n源码、完整许可及组件资料随发布包提供。").setPositiveButton("知道了", null).show());
        gap(page.body, 25); TextView footer = label("三三电影网  ·  0.10.1", 11, Ui.MUTED, false); footer.setGravity(Gravity.CENTER); page.body.addView(footer, new LinearLayout.LayoutParams(-1, dp(30)));
    }

    /**
     * Shows locally stored likes as one row of up to 200 cards. The title is set after push
     * because mount sets the generic list title.
     */
    private void localLikesPage() {
        Page page = new Page("list", true); heading(page.body, "本机点赞", "游客点赞保存在当前设备", null);
        posterRow(page.body, store.list("local_likes"), 200, false); push(page); title.setText("本机点赞");
    }

    /**
     * Edits the display name, capped at 32 characters. Saving first reads the current profile so
     * gender and age are sent back unchanged, then stores a copy of the session with the new name
     * before returning to the account tab.
     */
    private void profileEdit(JSONObject session) {
        Page page = new Page("profile", true); heading(page.body, "个人资料", "昵称会显示在你的讨论中", null);
        JSONObject known = memberProfile;
        EditText name = field(page.body, "昵称", InputType.TYPE_CLASS_TEXT);
        name.setText(known == null ? session.optString("name") : known.optString("name"));
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        TextView submit = Ui.action(this, "保存资料", true, v -> {
            String value = name.getText().toString().trim();
            member(page, () -> {
                // Keep the current gender and age; only the name changes.
                JSONObject current = api.community("profile", ApiClient.values("token", session.optString("token"))).getJSONObject("profile");
                JSONObject data = api.community("profile_save", ApiClient.values("token",session.optString("token"),"name",value,"gender",Integer.toString(current.optInt("gender")),"age",Integer.toString(current.optInt("age"))));
                JSONObject next = new JSONObject(session.toString()); next.put("name", data.getJSONObject("profile").optString("name")); store.session(next); return data;
            }, result -> { memberProfile = result.optJSONObject("profile"); toast("资料已保存"); selectTab("account"); });
        });
        gap(page.body, 12); page.body.addView(submit, new LinearLayout.LayoutParams(-1, dp(48))); push(page); title.setText("个人资料");
    }

    /**
     * Shows the logged-in user's server-side likes or comments a page at a time through one
     * button, and sends the user to the account tab when there is no session. performClick at the
     * end loads the first page right after the page is pushed.
     */
    private void memberRecords(final String action) {
        final JSONObject session = store.peekSession(); if (session == null) { selectTab("account"); return; }
        Page page = new Page("list", true); heading(page.body, action.equals("my_likes") ? "我的后台点赞" : "我的讨论", "与当前登录账号关联", null);
        LinearLayout box = Ui.column(this); page.body.addView(box); final TextView more = Ui.action(this, "读取记录", false, v -> {}); page.body.addView(more, new LinearLayout.LayoutParams(-1, dp(46)));
        // pageNumber holds the next page number in an array so the lambda can advance it.
        final int[] pageNumber = {1}; more.setOnClickListener(v -> member(page, () -> api.community(action, ApiClient.values("token", session.optString("token"), "page", Integer.toString(pageNumber[0]))), data -> {
            JSONArray list = data.optJSONArray("list");
            // Likes are appended as a poster row per loaded page; comments become rows that each
            // offer removal.
            if (action.equals("my_likes")) posterRow(box, list, 20, false);
            else for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i); if (item == null) continue; LinearLayout row = Ui.column(this); row.setPadding(dp(16), dp(14), dp(16), dp(14)); row.setBackground(Ui.shape(this, Ui.SURFACE, 14));
                row.addView(label(item.optString("vod_name"), 14, Ui.TEXT, true)); TextView content = label(item.optString("content"), 14, Ui.MUTED, false); content.setPadding(0, dp(10), 0, dp(10)); row.addView(content);
                // Removal sends the comment's vod_id and id, and the row is taken off the list
                // only after the server call succeeds.
                row.addView(Ui.chip(this, "删除自己的讨论", false, remove -> new AlertDialog.Builder(this).setMessage("移除这条讨论？").setPositiveButton("移除", (dialog,which) -> member(page, () -> api.community("comment_remove", ApiClient.values("token",session.optString("token"),"id",Integer.toString(item.optInt("vod_id")),"comment_id",item.optString("id"))), result -> { box.removeView(row); toast("已移除"); })).setNegativeButton("取消",null).show()), new LinearLayout.LayoutParams(-2,dp(34)));
                box.addView(row); gap(box, 10);
            }
            // After the fourth page, pageNumber reaches 5 and the button is disabled whatever the
            // server reports.
            pageNumber[0]++; more.setText(data.optBoolean("more") && pageNumber[0] <= 4 ? "加载更多" : "已到列表末尾"); more.setEnabled(data.optBoolean("more") && pageNumber[0] <= 4);
            if (list == null || list.length() == 0) box.addView(label("暂无记录", 13, Ui.MUTED, false));
        })); push(page); title.setText(action.equals("my_likes") ? "我的后台点赞" : "我的讨论"); more.performClick();
    }

    /**
     * Adds a full-width tappable row with an icon, a label and a trailing arrow, followed by an 8
     * dp gap.
     */
    private void menu(LinearLayout parent, String text, int glyph, View.OnClickListener listener) {
        LinearLayout row = Ui.row(this); row.setPadding(dp(16), 0, dp(14), 0); row.setBackground(Ui.press(this, Ui.SURFACE, 12));
        row.addView(Ui.icon(this, glyph, Ui.MUTED), new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView label = label(text, 14, Ui.TEXT, false); label.setPadding(dp(14), 0, 0, 0); row.addView(label, new LinearLayout.LayoutParams(0, dp(56), 1));
        row.addView(Ui.icon(this, Ui.ARROW, Ui.MUTED), new LinearLayout.LayoutParams(dp(18), dp(18))); row.setOnClickListener(listener); parent.addView(row); gap(parent, 8);
    }

    /**
     * Adds a single-line input of the given type with a 10 dp gap below and returns it; saved
     * state is off, so the text is not restored after recreation.
     */
    private EditText field(LinearLayout parent, String hint, int type) {
        EditText value = new EditText(this); value.setTextColor(Ui.TEXT); value.setHintTextColor(Ui.MUTED); value.setTextSize(14); value.setHint(hint); value.setInputType(type); value.setSingleLine(true); value.setSaveEnabled(false); value.setPadding(dp(15), 0, dp(15), 0); value.setBackground(Ui.shape(this, Ui.SURFACE, 12)); parent.addView(value, new LinearLayout.LayoutParams(-1, dp(51))); gap(parent, 10); return value;
    }

    /**
     * Runs an account request with a busy guard, so a second tap while one is running only toasts.
     * The request is not silent, so failures also toast.
     */
    private void member(Page page, Callable<JSONObject> action, Consumer<JSONObject> done) {
        if (page.busy) { toast("请求正在处理"); return; }
        page.busy = true; page.state.setText("正在处理账号请求"); async(page, action, done, false);
    }

    /**
     * Checks the input and then logs in or registers. The trimmed username must be 3 to 32
     * characters; the untrimmed password is measured in UTF-8 bytes, 1 to 72 for login and 10 to
     * 72 for a new account. Example: four CJK characters are 12 bytes and pass both limits.
     */
    private void accountLogin(Page page, EditText user, EditText pass, boolean create) {
        String name = user.getText().toString().trim();
        String password = pass.getText().toString();
        if (name.length() < 3 || name.length() > 32) { toast("用户名需要3～32个字"); return; }
        int bytes=password.getBytes(StandardCharsets.UTF_8).length;
        if (bytes < (create ? 10 : 1) || bytes > 72) { toast(create ? "新密码需要10～72字节" : "请输入有效密码"); return; }
        member(page, () -> {
            JSONObject data = api.account(create ? "account_register" : "account_login", ApiClient.values("username", name, "password", password));
            // The returned user object becomes the stored session, so selectTab("account")
            // afterwards renders the logged-in view.
            store.session(data.getJSONObject("user")); return data;
        }, ignored -> { pass.setText(""); toast(create ? "账号创建成功" : "欢迎回来"); selectTab("account"); });
    }

    /**
     * Registration page; the two passwords must match before accountLogin runs its length checks
     * with create set to true.
     */
    private void registerPage() {
        Page page = new Page("register", true); heading(page.body, "创建你的账号", "让喜欢的内容陪伴你", null);
        EditText user = field(page.body, "用户名（3～32字）", InputType.TYPE_CLASS_TEXT), pass = field(page.body, "密码（10～72字节）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD), confirm = field(page.body, "确认密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        gap(page.body, 16); page.body.addView(Ui.action(this, "创建账号", true, v -> { if (!pass.getText().toString().equals(confirm.getText().toString())) { toast("两次密码不一致"); return; } accountLogin(page, user, pass, true); }), new LinearLayout.LayoutParams(-1, dp(48))); push(page);
    }

    /**
     * Changes the password. Only the new password's 10 to 72 byte length is checked locally;
     * success clears the session, so the user must log in again.
     */
    private void passwordPage(JSONObject session) {
        Page page = new Page("password", true); heading(page.body, "修改密码", null, null);
        EditText old = field(page.body, "当前密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD), fresh = field(page.body, "新密码（10～72字节）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        gap(page.body, 16); page.body.addView(Ui.action(this, "保存新密码", true, v -> {
            String oldValue = old.getText().toString(), newValue = fresh.getText().toString(); int newBytes=newValue.getBytes(StandardCharsets.UTF_8).length; if (newBytes < 10 || newBytes > 72) { toast("新密码应为10～72字节"); return; }
            member(page, () -> api.account("account_password", ApiClient.values("token", session.optString("token"), "current_password", oldValue, "new_password", newValue)), ignored -> { store.clearSession(); old.setText(""); fresh.setText(""); toast("密码已更新，请重新登录"); selectTab("account"); });
        }), new LinearLayout.LayoutParams(-1, dp(48))); push(page);
    }

    /**
     * Turns an HTML synopsis into plain trimmed text for a TextView.
     */
    private String plain(String html) { return Html.fromHtml(html, 0).toString().trim(); }
    /**
     * Joins two labels with a middle dot, dropping an empty side. Example: ("2020", "") gives
     * "2020" and ("2020", "X") gives "2020 · X".
     */
    private String join(String left, String right) { return left.isEmpty() ? right : right.isEmpty() ? left : left + " · " + right; }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    /**
     * Handles routes delivered to the running activity, ignoring intents that
     * NativeExtras.trustedRoute rejects. A valid tab id wins; otherwise a positive movie id opens
     * its detail page.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!NativeExtras.trustedRoute(intent)) return;
        setIntent(intent);
        String tab = intent.getStringExtra("open_tab");
        if (tab != null && Arrays.asList("home", "browse", "saved", "account").contains(tab)) {
            selectTab(tab);
            return;
        }
        int id = intent.getIntExtra("open_movie_id", 0);
        if (id > 0) {
            JSONObject movie = movies.get(id);
            try {
                String seed = intent.getStringExtra("movie_seed");
                // A seed under 32768 characters replaces the indexed movie; a malformed seed keeps
                // whatever the index held.
                if (seed != null && seed.length() < 32768) movie = new JSONObject(seed);
            } catch (Exception ignored) {}
            if (movie == null) {
                movie = new JSONObject();
                // With nothing known about the movie, a minimal record with the id and a generic
                // title lets openDetail open the page and load the rest.
                try { movie.put("vod_id", id); movie.put("vod_name", "影片详情"); } catch (Exception ignored) {}
            }
            openDetail(movie);
        }
    }

    /**
     * Pops the trail first, disposing the page being left unless it is a cached detail. With an
     * empty trail a non-home tab returns to home, and only on the home tab does the default back
     * behaviour run.
     */
    @Override public void onBackPressed() {
        if (!trail.isEmpty()) { if (!detailsCache.containsValue(shown)) shown.disposed = true; mount(trail.removeLast()); }
        else if (!activeTab.equals("home")) selectTab("home");
        else super.onBackPressed();
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Poster memory is trimmed only at the running-low level and above.
        if (level >= TRIM_MEMORY_RUNNING_LOW && posters != null) posters.trim();
    }

    /**
     * The slideshow stops while the activity is not visible.
     */
    @Override protected void onPause() { if (shown != null && shown.flipper != null) shown.flipper.stopFlipping(); super.onPause(); }
    /**
     * openingPlayer is reset here so play works again after returning from the player.
     */
    @Override protected void onResume() {
        super.onResume();
        openingPlayer = false;
        if (shown != null && shown.flipper != null && shown.flipper.getChildCount() > 1) shown.flipper.startFlipping();
        // The player may have changed local history or favorites.
        if (shown != null && shown.kind.equals("saved")) renderSaved(shown);
        // Repaint the account page if the local store changed meanwhile.
        if (shown != null && shown.kind.equals("account") && shown.accountRevision != LocalStore.revision()) renderAccount(shown);
    }

    /**
     * destroyed is set first so callbacks already posted by workers find it and skip the UI.
     * shutdownNow interrupts running tasks and drops queued ones.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        for (Page page : tabs.values()) if (page.flipper != null) page.flipper.stopFlipping();
        io.shutdownNow();
        warm.shutdownNow();
        if (posters != null) posters.close();
        super.onDestroy();
    }

    /** One screen with its views and loaded data. */
    private class Page {
        final String kind;
        final LinearLayout view = Ui.column(MainActivity.this);
        final LinearLayout body = Ui.column(MainActivity.this);
        /**
         * One-line status text under the top bar, used for sync progress and failure notices.
         */
        TextView state;
        String query = "";
        GridView grid;
        BaseAdapter adapter;
        ScrollView scroll;
        /**
         * Optional containers; each kind of page creates only the ones it uses and leaves the rest
         * null.
         */
        LinearLayout categoryChips, rows, detailInfo, episodeBox, related;
        FrameLayout hero; ViewFlipper flipper;
        boolean hasData, busy, disposed;
        // Bumped when the page's content changes, so stale async results are dropped.
        int epoch = 1;
        // Time of the last successful sync for this page.
        long synced;
        /**
         * type is the category id, id the movie id of a detail page, next the next list page to
         * request, savedMode 0 for favorites and 1 for history, and accountRevision the store
         * revision last rendered.
         */
        int type, id, next = 1, savedMode, accountRevision;
        /**
         * Grid items; applyList keeps them unique by vod_id and at most 480 long.
         */
        final ArrayList<JSONObject> items = new ArrayList<>();
        boolean more = true, showAllSynopsis = false;

        /**
         * Adds the 20 dp status line first, so it sits above the scroll area or grid on every
         * page.
         */
        Page(String pageKind, boolean scrollable) {
            kind = pageKind; view.setBackgroundColor(Ui.BG); state = label("", 11, Ui.MUTED, false);
            state.setPadding(dp(20), 0, dp(20), 0); view.addView(state, new LinearLayout.LayoutParams(-1, dp(20)));
            if (scrollable) {
                scroll = new ScrollView(MainActivity.this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
                body.setPadding(dp(20), dp(8), dp(20), dp(28)); scroll.addView(body); view.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            }
        }
    }

    /**
     * Poster card with a remarks badge, a one-line title and a year and area line; GridView
     * recycles it through bind.
     */
    private class MovieCard extends LinearLayout {
        final ImageView poster; final TextView badge; final TextView name; final TextView meta;
        final int posterHeight;
        MovieCard(int width, int height) {
            super(MainActivity.this); posterHeight = height; setOrientation(VERTICAL);
            FrameLayout frame = new FrameLayout(MainActivity.this); frame.setBackground(Ui.shape(MainActivity.this, Ui.SURFACE, 12)); frame.setClipToOutline(true);
            poster = new ImageView(MainActivity.this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); frame.addView(poster, new FrameLayout.LayoutParams(-1, -1));
            badge = label("", 10, Ui.TEXT, true); badge.setPadding(dp(7), dp(4), dp(7), dp(4)); badge.setBackground(Ui.shape(MainActivity.this, 0xc0080c13, 6));
            FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT); badgeLp.setMargins(dp(5), 0, dp(6), dp(7)); frame.addView(badge, badgeLp);
            addView(frame, new LayoutParams(-1, height));
            name = label("", 14, Ui.TEXT, true); name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END); addView(name, new LayoutParams(-1, dp(30)));
            meta = label("", 10, Ui.MUTED, false); meta.setMaxLines(1); addView(meta, new LayoutParams(-1, dp(18))); setBackground(Ui.press(MainActivity.this, 0, 12));
        }
        void bind(JSONObject movie) {
            // A null movie turns the card into a placeholder; the tag and touch listener are
            // cleared so a recycled card stops prefetching its previous movie.
            if (movie == null) { poster.setImageDrawable(Ui.shape(MainActivity.this, Ui.RAISED, 12)); poster.setTag(null); badge.setVisibility(GONE); name.setText(" "); name.setBackground(Ui.shape(MainActivity.this, Ui.SURFACE, 4)); meta.setText(" "); setContentDescription("影片卡片"); setOnTouchListener(null); return; }
            name.setBackground(null);
            name.setText(movie.optString("vod_name")); meta.setText(join(movie.optString("vod_year"), movie.optString("vod_area")));
            // The badge shows at most the first 12 characters of the remarks and is hidden when
            // they are empty.
            String remarks = movie.optString("vod_remarks"); badge.setText(remarks.length() > 12 ? remarks.substring(0, 12) : remarks); badge.setVisibility(remarks.isEmpty() ? GONE : VISIBLE);
            posters.bindMovie(poster, movie.optString("vod_pic"), movie.optInt("vod_id"), false, movie.optLong("vod_time")); setContentDescription(movie.optString("vod_name"));
            // Prefetch the detail on touch-down.
            setOnTouchListener((view, event) -> {
                // A touch-down warms the detail request on the warm pool; returning false lets the
                // normal click still happen.
                if (event.getAction() == MotionEvent.ACTION_DOWN && !destroyed) warm.execute(() -> { try { api.read("detail", ApiClient.values("id", Integer.toString(movie.optInt("vod_id")))); } catch (Exception ignored) {} });
                return false;
            });
        }
    }
}
