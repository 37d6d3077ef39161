/*
 * Builds the like, favorite and discuss buttons, a comment composer and a paged discussion list
 * for one movie, and keeps them in step with LocalStore and the server. Reads (discussion pages
 * and like state) run on the injected jobs executor. Writes (like toggles and comment posts) run
 * on one static thread shared by every panel. Each worker hands its result back through
 * runOnUiThread, so mutable fields such as busy, writing, liked and rendered are only touched on
 * the UI thread. Callbacks do nothing once the activity is finishing or destroyed. Without a
 * session, likes live only in LocalStore.
 */
package tv.welrerio.movies;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class CommunityPanel extends LinearLayout {
    /**
     * Shared by all panels, so like toggles and comment posts from any instance run one at a time,
     * in the order they were submitted.
     */
    private static final ExecutorService actions = Executors.newSingleThreadExecutor();
    private final Activity activity;
    private final ApiClient api;
    /**
     * Runs the read requests; supplied by the caller and separate from actions.
     */
    private final ExecutorService jobs;
    private final LocalStore store;
    private final JSONObject movie;
    private final TextView like;
    private final TextView favorite;
    private final LinearLayout comments;
    private final TextView status;
    private final TextView more;
    /**
     * Like state shown on the button: taken from LocalStore at construction and for guests, and
     * from the server's like_state and like_toggle replies otherwise.
     */
    private boolean liked;
    /**
     * busy is true while a discussion page is loading. writing is true while a like or a post is
     * waiting for the server. Each flag blocks a second request of its kind; a refresh asked for
     * while a page loads sets reload, and runs once that page is in.
     */
    private boolean busy;
    private boolean writing;
    private boolean reload;
    /**
     * Paging token sent as "before" when appending; a fresh load always sends "0", and each
     * reply's "before" value replaces it.
     */
    private String cursor = "0";
    /**
     * The server's "more" flag from the last page that loaded.
     */
    private boolean hasMore;
    /**
     * Number of comment cards currently in the list, capped at 60 across all pages.
     */
    private int rendered;

    CommunityPanel(Activity activity, ApiClient api, ExecutorService jobs,
                   LocalStore store, JSONObject movie) {
        super(activity);
        this.activity = activity;
        this.api = api;
        this.jobs = jobs;
        this.store = store;
        this.movie = movie;
        setOrientation(VERTICAL);
        setPadding(0, Ui.dp(activity, 22), 0, 0);

        LinearLayout row = Ui.row(activity);
        like = action("点赞", Ui.LIKE, v -> like());
        // Favorites are toggled in LocalStore only; no server call is made.
        favorite = action("收藏", Ui.SAVED, v -> {
            store.toggleFavorite(movie);
            refreshFavorite();
            UsageMetrics.event("favorite", "player",
                    movie.optInt("vod_id"), 0);
        });
        TextView discuss = action("讨论", Ui.COMMENT, v -> compose());
        row.addView(like, cell());
        row.addView(favorite, cell());
        // The last cell drops the 8dp right margin so the row has no trailing gap.
        LayoutParams last = cell();
        last.setMargins(0, 0, 0, 0);
        row.addView(discuss, last);
        addView(row);
        refreshFavorite();

        TextView title = Ui.text(activity, "影迷讨论", 20, Ui.TEXT, true);
        title.setPadding(0, Ui.dp(activity, 24), 0, Ui.dp(activity, 12));
        addView(title);
        addView(Ui.text(activity, "一起聊聊，精彩的不止剧情", 12, Ui.MUTED, false));

        LinearLayout compose = Ui.row(activity);
        compose.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12),
                Ui.dp(activity, 14), Ui.dp(activity, 12));
        compose.setBackground(Ui.press(activity, Ui.SURFACE, 16));
        FrameLayout avatar = new FrameLayout(activity);
        avatar.setBackground(Ui.shape(activity, 0x33e50914, 18));
        avatar.addView(Ui.icon(activity, Ui.USER, Ui.TEXT),
                new FrameLayout.LayoutParams(Ui.dp(activity, 20),
                        Ui.dp(activity, 20), Gravity.CENTER));
        compose.addView(avatar, new LinearLayout.LayoutParams(
                Ui.dp(activity, 36), Ui.dp(activity, 36)));
        TextView placeholder = Ui.text(activity, "说说你的观感…", 13, Ui.MUTED, false);
        placeholder.setPadding(Ui.dp(activity, 12), 0, 0, 0);
        compose.addView(placeholder, new LinearLayout.LayoutParams(0,
                Ui.dp(activity, 40), 1));
        compose.addView(Ui.icon(activity, Ui.SEND, Ui.ACCENT),
                new LinearLayout.LayoutParams(Ui.dp(activity, 22),
                        Ui.dp(activity, 22)));
        compose.setOnClickListener(v -> compose());
        LayoutParams composed = new LayoutParams(-1, -2);
        composed.setMargins(0, Ui.dp(activity, 16), 0, Ui.dp(activity, 8));
        addView(compose, composed);

        comments = Ui.column(activity);
        addView(comments);
        status = Ui.text(activity, "正在读取讨论…", 12, Ui.MUTED, false);
        status.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 12));
        // Tapping the status line runs a fresh load, which serves as the retry after an error.
        status.setOnClickListener(v -> load(false));
        addView(status);
        more = Ui.action(activity, "查看更多讨论", false, v -> load(true));
        // Stays hidden until a page reports more items below the cap.
        more.setVisibility(GONE);
        addView(more, new LayoutParams(-1, Ui.dp(activity, 44)));

        // The guest label is set here only when the session is known to be absent; if it is not
        // loaded yet, the label waits for loadLike or the first discussion page to call showLikes.
        liked = store.liked(movie.optInt("vod_id"));
        if (store.sessionLoaded() && store.peekSession() == null) {
            like.setText(liked ? "已赞 · 本机" : "点赞");
        }
        // The discussion page and the like state are requested at the same time on jobs, in no
        // fixed order of arrival.
        load(false);
        loadLike();
    }

    /**
     * Width 0 with weight 1 makes the three buttons split the row equally, with an 8dp gap to the
     * right of each.
     */
    private LayoutParams cell() {
        LayoutParams p = new LayoutParams(0, Ui.dp(activity, 48), 1);
        p.setMargins(0, 0, Ui.dp(activity, 8), 0);
        return p;
    }

    /**
     * Puts the glyph left of the label as a compound drawable, 6dp from the text.
     */
    private TextView action(String label, int icon, View.OnClickListener click) {
        TextView button = Ui.action(activity, label, false, click);
        button.setPadding(Ui.dp(activity, 10), 0, Ui.dp(activity, 10), 0);
        button.setCompoundDrawables(Ui.glyph(activity, icon,
                Ui.TEXT, 18), null, null, null);
        button.setCompoundDrawablePadding(Ui.dp(activity, 6));
        return button;
    }

    /**
     * Call after any change to the favorite so the label and its colour follow the stored state.
     */
    void refreshFavorite() {
        favorite.setText(store.favorite(movie.optInt("vod_id"))
                ? "已收藏" : "收藏");
        favorite.setTextColor(store.favorite(movie.optInt("vod_id"))
                ? Ui.ACCENT : Ui.TEXT);
    }

    /**
     * Guards every UI-thread callback, since the activity may close while a request is running.
     */
    private boolean alive() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private void note(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * comment_post adds "content" to the returned map, so this code relies on the map accepting
     * put.
     */
    private Map<String, String> form(JSONObject account) {
        return ApiClient.values("id",
                Integer.toString(movie.optInt("vod_id")), "token",
                account.optString("token"));
    }

    /**
     * When the session is known to be absent, the like is toggled locally and writing is never
     * set. Otherwise writing is set, the button is disabled and the actions thread resolves the
     * session. A null session there still falls back to a local toggle; a real account sends
     * like_toggle, and the reply sets liked and the count.
     */
    private void like() {
        if (writing) return;
        if (store.sessionLoaded() && store.peekSession() == null) {
            store.toggleLike(movie);
            liked = store.liked(movie.optInt("vod_id"));
            like.setText(liked ? "已赞 · 本机" : "点赞");
            UsageMetrics.event("like", "player",
                    movie.optInt("vod_id"), 0);
            return;
        }
        writing = true;
        like.setEnabled(false);
        // Held in an array so the worker can overwrite it and the error callback can read it. It
        // starts with the pre-request revision, so an exception from store.session() still has a
        // value to compare.
        int[] guestRevision = {LocalStore.revision()};
        actions.execute(() -> {
            try {
                JSONObject account = store.session();
                int revision = LocalStore.revision();
                guestRevision[0] = revision;
                if (account == null) {
                    activity.runOnUiThread(() -> {
                        if (!alive()) return;
                        store.toggleLike(movie);
                        liked = store.liked(movie.optInt("vod_id"));
                        writing = false;
                        like.setEnabled(true);
                        like.setText(liked ? "已赞 · 本机" : "点赞");
                        note("游客点赞保存在本机，登录后可同步后台点赞");
                        UsageMetrics.event("like", "player",
                                movie.optInt("vod_id"), 0);
                    });
                    return;
                }
                JSONObject extras = NativeExtras.current();
                // Only an explicit false for community_ready stops the request; null extras or a
                // missing key lets it go ahead.
                if (extras != null && extras.has("community_ready")
                        && !extras.optBoolean("community_ready")) {
                    throw new Exception("后台点赞扩展表未准备好，请安装配套后台补丁");
                }
                JSONObject result = api.community("like_toggle",
                        form(account));
                activity.runOnUiThread(() -> {
                    if (!alive()) return;
                    writing = false;
                    like.setEnabled(true);
                    // writing and the button are restored first, so the button is usable again
                    // even when a reply from an older revision is discarded instead of overwriting
                    // newer state.
                    if (revision != LocalStore.revision()) return;
                    liked = result.optBoolean("liked");
                    showLikes(result.optInt("likes"));
                    UsageMetrics.event("like", "player",
                            movie.optInt("vod_id"), 0);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (!alive()) return;
                    writing = false;
                    like.setEnabled(true);
                    // The session is cleared on AuthExpired only while the revision still matches,
                    // so a session that changed during the request is kept.
                    if (error instanceof ApiClient.AuthExpired
                            && guestRevision[0] == LocalStore.revision()) {
                        store.clearSession();
                    }
                    note(error.getMessage() == null ? "点赞暂时不可用"
                            : error.getMessage());
                });
            }
        });
    }

    /**
     * Fetches the server's like state for a logged-in user. Guests and failures leave the label
     * unchanged. The reply is ignored while a toggle is pending or after a revision change, so it
     * cannot undo a toggle the user just made.
     */
    private void loadLike() {
        jobs.execute(() -> {
            try {
                JSONObject account = store.session();
                if (account == null) return;
                int revision = LocalStore.revision();
                JSONObject state = api.community("like_state",
                        form(account));
                activity.runOnUiThread(() -> {
                    if (!alive() || writing
                            || revision != LocalStore.revision()) return;
                    liked = state.optBoolean("liked");
                    showLikes(state.optInt("likes"));
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * The ternary binds as (guest && liked) ? local label : (label + count). For example, a liked
     * account with 12 likes shows "已赞 12". A liked guest gets the local label with no count. A
     * count of 0 adds nothing.
     */
    private void showLikes(int count) {
        like.setText(store.peekSession() == null && liked ? "已赞 · 本机"
                : (liked ? "已赞" : "点赞")
                + (count > 0 ? " " + count : ""));
        like.setTextColor(liked ? Ui.ACCENT : Ui.TEXT);
    }

    /**
     * Opens a bottom-anchored dialog for writing a comment, and returns early while a like or a
     * post is pending. Only a logged-in session can post: without one the worker throws, and the
     * message appears as an error on the input while the dialog stays open.
     */
    private void compose() {
        if (writing) return;
        LinearLayout form = Ui.column(activity);
        form.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 22),
                Ui.dp(activity, 20), Ui.dp(activity, 18));
        form.setBackground(Ui.shape(activity, Ui.SURFACE, 22));
        LinearLayout top = Ui.row(activity);
        top.addView(Ui.text(activity, "聊聊这部影片", 21, Ui.TEXT, true),
                new LinearLayout.LayoutParams(0, Ui.dp(activity, 42), 1));
        // The no-op listener is replaced with a dismiss handler once the dialog exists.
        Button close = Ui.iconButton(activity, Ui.CLOSE, "关闭讨论输入", v -> {});
        top.addView(close, Ui.lp(activity, 40, 40, 0));
        form.addView(top);
        TextView hint = Ui.text(activity, "分享观感，尊重每一种声音", 12,
                Ui.MUTED, false);
        hint.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 18));
        form.addView(hint);
        EditText input = new EditText(activity);
        input.setHint("这一幕你怎么看？");
        input.setTextColor(Ui.TEXT);
        input.setHintTextColor(Ui.MUTED);
        input.setTextSize(15);
        input.setGravity(Gravity.TOP);
        // The 300-character cap matches the counter below.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        // Keeps the system from restoring earlier text into this field.
        input.setSaveEnabled(false);
        input.setBackground(Ui.shape(activity, Ui.BG, 14));
        input.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 16),
                Ui.dp(activity, 16), Ui.dp(activity, 16));
        form.addView(input, new LinearLayout.LayoutParams(-1,
                Ui.dp(activity, 170)));
        TextView count = Ui.text(activity, "0 / 300", 11, Ui.MUTED, false);
        count.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        form.addView(count, new LinearLayout.LayoutParams(-1,
                Ui.dp(activity, 34)));
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence value, int start,
                                      int before, int changed) {
                // Counts raw length, whitespace included, while publish trims before sending.
                count.setText(value.length() + " / 300");
            }
            public void afterTextChanged(Editable value) {
            }
        });
        TextView publish = Ui.action(activity, "发布讨论", true, v -> {});
        form.addView(publish, new LinearLayout.LayoutParams(-1,
                Ui.dp(activity, 48)));
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(form);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.setLayout(-1, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setSoftInputMode(android.view.WindowManager.LayoutParams
                    .SOFT_INPUT_ADJUST_RESIZE);
        }
        close.setOnClickListener(v -> dialog.dismiss());
        publish.setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            // Text that is empty or only whitespace never reaches the server.
            if (text.isEmpty()) {
                input.setError("写点观感再发布吧");
                return;
            }
            // Checked again because a like may have set writing after the dialog opened.
            if (writing) return;
            writing = true;
            publish.setEnabled(false);
            publish.setText("发布中…");
            actions.execute(() -> {
                try {
                    JSONObject account = store.session();
                    if (account == null) {
                        throw new Exception("请先在“我的”登录，再发布讨论");
                    }
                    Map<String, String> values = form(account);
                    values.put("content", text);
                    JSONObject result = api.community("comment_post", values);
                    activity.runOnUiThread(() -> {
                        if (!alive()) return;
                        writing = false;
                        // On success the dialog closes and the list reloads from the first page;
                        // if a page is already loading, load queues the refresh through reload.
                        dialog.dismiss();
                        note(result.optString("msg", "已发布"));
                        UsageMetrics.event("comment", "player",
                                movie.optInt("vod_id"), 0);
                        load(false);
                    });
                } catch (Exception error) {
                    activity.runOnUiThread(() -> {
                        if (!alive()) return;
                        writing = false;
                        publish.setEnabled(true);
                        publish.setText("发布讨论");
                        input.setError(error.getMessage() == null ? "发布失败，请重试"
                                : error.getMessage());
                    });
                }
            });
        });
        dialog.show();
        // Applied again after show() so the full-width bottom layout holds on the shown window.
        if (window != null) {
            window.setLayout(-1, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * A fresh load (append false) restarts from cursor "0" and replaces the cards. Append
     * continues from cursor and adds cards. Calls made while busy are dropped, but a dropped fresh
     * load is remembered in reload and run when the current page finishes. Appends are also
     * refused once the server reports no more items or 60 cards are shown.
     */
    private void load(boolean append) {
        if (busy && !append) reload = true;
        if (busy || append && (!hasMore || rendered >= 60)) return;
        busy = true;
        more.setEnabled(false);
        status.setText("正在读取讨论…");
        final String requestCursor = append ? cursor : "0";
        jobs.execute(() -> {
            try {
                final JSONObject data = api.nativeRead("discussion",
                        ApiClient.values("id",
                                Integer.toString(movie.optInt("vod_id")),
                                "before", requestCursor));
                activity.runOnUiThread(() -> {
                    if (!alive()) return;
                    busy = false;
                    more.setEnabled(true);
                    // Every page refreshes the like count from the discussion reply, using the
                    // current liked value.
                    showLikes(data.optInt("likes"));
                    if (!append) {
                        comments.removeAllViews();
                        rendered = 0;
                    }
                    JSONArray list = data.optJSONArray("list");
                    if (list != null) {
                        // The cap can stop partway through a page: with 50 cards shown and a
                        // 20-item page, only 10 are added, and more is then hidden.
                        for (int i = 0; i < list.length() && rendered < 60; i++) {
                            JSONObject item = list.optJSONObject(i);
                            if (item == null) continue;
                            LinearLayout card = Ui.column(activity);
                            card.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 12),
                                    Ui.dp(activity, 14), Ui.dp(activity, 12));
                            card.setBackground(Ui.shape(activity, Ui.SURFACE, 12));
                            TextView name = Ui.text(activity,
                                    item.optString("name", "影迷"), 12,
                                    Ui.MUTED, true);
                            LinearLayout nameRow = Ui.row(activity);
                            FrameLayout miniAvatar = new FrameLayout(activity);
                            miniAvatar.setBackground(Ui.shape(activity, 0x22e50914, 16));
                            miniAvatar.addView(Ui.icon(activity, Ui.USER,
                                    Ui.MUTED), new FrameLayout.LayoutParams(
                                            Ui.dp(activity, 18), Ui.dp(activity, 18),
                                            Gravity.CENTER));
                            nameRow.addView(miniAvatar, Ui.lp(activity, 32, 32, 10));
                            nameRow.addView(name, new LinearLayout.LayoutParams(
                                    0, Ui.dp(activity, 32), 1));
                            // "created" is read as epoch seconds and scaled to milliseconds. It is
                            // formatted in the device's default time zone, and Locale.ROOT keeps
                            // the digits locale-independent.
                            String time = new SimpleDateFormat("MM-dd HH:mm",
                                    Locale.ROOT).format(new Date(item.optLong("created")
                                    * 1000L));
                            nameRow.addView(Ui.text(activity, time, 10,
                                    Ui.MUTED, false));
                            card.addView(nameRow);
                            TextView content = Ui.text(activity,
                                    item.optString("content"), 14, Ui.TEXT, false);
                            content.setPadding(0, Ui.dp(activity, 8), 0, 0);
                            content.setLineSpacing(Ui.dp(activity, 4), 1);
                            card.addView(content);
                            LayoutParams row = new LayoutParams(-1, -2);
                            row.setMargins(0, Ui.dp(activity, 10), 0, 0);
                            comments.addView(card, row);
                            rendered++;
                        }
                    }
                    // The cursor and hasMore are taken from the reply even when the cap cut the
                    // page short.
                    cursor = data.optString("before", "0");
                    hasMore = data.optBoolean("more");
                    more.setVisibility(hasMore && rendered < 60 ? VISIBLE : GONE);
                    status.setText(rendered == 0 ? "还没有讨论，来聊聊你的观感"
                            : "共展示 " + rendered + " 条讨论");
                    // Runs a fresh load that was asked for while this page was loading.
                    if (reload) { reload = false; load(false); }
                });
            } catch (Exception error) {
                // On failure the existing cards, cursor and hasMore stay as they were; only the
                // status line changes.
                activity.runOnUiThread(() -> {
                    if (!alive()) return;
                    busy = false;
                    more.setEnabled(true);
                    status.setText("讨论暂未读取 · 点击重试");
                    if (reload) { reload = false; load(false); }
                });
            }
        });
    }

}
