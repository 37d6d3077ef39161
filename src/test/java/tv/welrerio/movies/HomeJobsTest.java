/*
 * These Robolectric tests cover the home, browse, search, detail, favourites, routing, back
 * navigation and ads flows of MainActivity. They also touch the player where it links back into
 * MainActivity. Each test starts the server again through Screen.server() and drives the real
 * activities by tapping labels and awaiting texts. detail opens a movie and waits for the detail
 * page to load fully, so later steps can rely on its sections.
 */
package tv.welrerio.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tv.welrerio.stub.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    @Before public void server() { Screen.server(); }

    /**
     * It waits for the title, the synopsis heading and the first line, so the detail reply has
     * been shown before the caller goes on.
     */
    private static Activity detail(Activity activity, String name) {
        Screen.tap(activity, name);
        Screen.await(activity, "影片详情", "剧情与主创", "线路 1");
        return activity;
    }

    /** Job 1: the manifest's application and launcher start, the home fills from the server, and with the server down the cached home shows. */
    @Test public void startAndHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest must name WelrerioApplication as the application class and MainActivity as
        // the launcher entry.
        assertTrue(app instanceof WelrerioApplication);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Screen.await(activity, "最近更新", "电影精选", "电视剧精选", "动漫精选", "综艺精选", "长夜追光");
        // Neither of these two texts may appear on the home, even after it has filled from the
        // server.
        assertFalse(Screen.shows(activity, "福利"));
        assertFalse(Screen.shows(activity, "夜半歌声"));
        // With the server stopped, a new start must fall back to the saved home and show the
        // saved-content notice. The finally block restarts the server so later tests find it
        // running.
        StandInServer.stop();
        try {
            Activity offline = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            Screen.await(offline, "长夜追光", "当前显示已保存内容");
        } finally { Screen.server(); }
    }

    /** Job 2: the 片库 tab lists every title a page at a time, and a category shows its children. */
    @Test public void browseByCategory() {
        Activity activity = Screen.home().get();
        Screen.tap(activity, "片库");
        Screen.await(activity, "探索片库", "全部");
        GridView grid = Screen.first(activity, GridView.class);
        // The first page holds 12 items. Selecting index 11, the last item, makes the grid load
        // the next page, reaching 20.
        Screen.await(() -> "first page " + grid.getAdapter().getCount() + Screen.texts(activity), () -> grid.getAdapter().getCount() == 12);
        grid.setSelection(11);
        Screen.await(() -> "second page, have " + grid.getAdapter().getCount(), () -> grid.getAdapter().getCount() == 20);
        Screen.tap(activity, "电视剧");
        Screen.await(activity, "本类全部", "国产剧", "美剧");
        // A category shows all 4 of its titles first, and a child category narrows the list to 2.
        Screen.await(() -> "series", () -> grid.getAdapter().getCount() == 4);
        Screen.tap(activity, "美剧");
        Screen.await(() -> "美剧 only", () -> grid.getAdapter().getCount() == 2);
        assertEquals("纽约夜行", ((JSONObject) grid.getAdapter().getItem(0)).optString("vod_name"));
    }

    /** Job 3: a query lists its matches; an empty one only toasts. */
    @Test public void search() {
        Activity activity = Screen.home().get();
        Screen.tap(activity, "搜索影片");
        EditText input = Screen.first(activity, EditText.class);
        // An empty query only shows a toast and leaves the discover view in place.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入1～60字的关键词", ShadowToast.getTextOfLatestToast());
        assertTrue(Screen.shows(activity, "快速发现"));
        // The query has spaces around it, and it must still find exactly one match.
        input.setText("  星际 ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Screen.await(activity, "搜索结果");
        GridView grid = Screen.first(activity, GridView.class);
        Screen.await(() -> "matches " + grid.getAdapter().getCount() + Screen.texts(activity), () -> grid.getAdapter().getCount() == 1 && grid.getAdapter().getItem(0) != null);
        assertEquals("星际回声", ((JSONObject) grid.getAdapter().getItem(0)).optString("vod_name"));
    }

    /** Job 4: detail header, synopsis expanding, cast, lines, the 全部选集 dialog past 40 episodes, related titles. */
    @Test public void movieDetail() {
        Activity activity = detail(Screen.home().get(), "长夜追光");
        Screen.await(activity, "主演  演员甲,演员乙", "线路 2", "正片", "你可能喜欢", "雾港疑云");
        TextView blurb = (TextView) Screen.find(activity.getWindow().getDecorView(), Screen.texts(activity).stream().filter(t -> t.contains("讲述了")).findFirst().get());
        // The synopsis starts collapsed to 4 lines. Tapping it expands it to 100 lines.
        assertEquals(4, blurb.getMaxLines());
        Screen.tap(activity, blurb.getText().toString());
        Screen.await(() -> "expanded synopsis", () -> Screen.texts(activity).stream().anyMatch(t -> t.contains("讲述了")));
        assertEquals(100, ((TextView) Screen.find(activity.getWindow().getDecorView(), blurb.getText().toString())).getMaxLines());
        activity.onBackPressed();
        detail(activity, "山河故人");
        // This title has 45 episodes, which is more than 40, so the full episode list opens in a
        // dialog.
        Screen.await(activity, "全部选集 · 45集");
        Screen.tap(activity, "全部选集 · 45集");
        AlertDialog episodes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(45, episodes.getListView().getAdapter().getCount());
        // Item 42 in the dialog starts the player for movie 5 with episode_index 42. The list
        // position is passed through unchanged.
        shadowOf(episodes).clickOnItem(42);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(5, play.getIntExtra("movie_id", 0));
        assertEquals(42, play.getIntExtra("episode_index", 0));
    }

    /** Job 5: 加入追剧 on the detail adds the title to the 追剧 tab; tapping again removes it. */
    @Test public void favourites() {
        Activity activity = detail(Screen.home().get(), "城南旧事");
        Screen.tap(activity, "加入追剧");
        assertTrue(Screen.shows(activity, "已追剧"));
        Screen.tap(activity, "追剧");
        GridView grid = Screen.first(activity, GridView.class);
        // Adding the title to 追剧 must give exactly one entry in that tab. Removing it must show
        // the empty-tab message.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("城南旧事", ((JSONObject) grid.getAdapter().getItem(0)).optString("vod_name"));
        Screen.tap(activity, "首页");
        detail(activity, "城南旧事");
        Screen.tap(activity, "已追剧");
        Screen.tap(activity, "追剧");
        Screen.await(activity, "把喜欢的影片加入追剧，就能在这里找到");
    }

    /** Job 13: the player's bottom bar and trusted routes open a tab or a detail; an outside intent is ignored. */
    @Test public void routesIntoMain() throws Exception {
        ActivityController<MainActivity> main = Screen.home();
        // This intent carries no route token, so MainActivity must ignore both extras and stay on
        // the home.
        Intent outside = new Intent(main.get(), MainActivity.class).putExtra("open_tab", "account").putExtra("open_movie_id", 3);
        main.newIntent(outside);
        Screen.await(main.get(), "最近更新");
        assertFalse(Screen.shows(main.get(), "个人中心"));
        Activity player = Screen.player(new Intent().putExtra("movie_id", 2).putExtra("origin_tab", "home")).get();
        // The player's tab bar finishes the player and starts MainActivity with an intent. That
        // intent is then delivered to the running main activity.
        Screen.tap(player, "追剧");
        Intent footer = shadowOf(player).getNextStartedActivity();
        assertTrue(player.isFinishing());
        main.newIntent(footer);
        Screen.await(main.get(), "我的追剧", "观看历史");
        Intent movie = new Intent(main.get(), MainActivity.class).putExtra("open_movie_id", 3);
        // Once the route token is added, the same kind of extras is honoured and the detail for
        // movie 3 opens.
        NativeExtras.trustRoute(movie);
        main.newIntent(movie);
        Screen.await(main.get(), "影片详情", "星际回声", "线路 1");
    }

    /** Job 14: back walks the trail and the tabs; a recreated activity restores its tab, category and detail. */
    @Test public void backAndRestore() {
        ActivityController<MainActivity> main = Screen.home();
        Activity activity = main.get();
        detail(activity, "长夜追光");
        activity.onBackPressed();
        Screen.await(activity, "最近更新");
        Screen.tap(activity, "片库");
        Screen.await(activity, "探索片库");
        Screen.tap(activity, "动漫");
        Screen.await(activity, "日本动漫");
        // Recreating the activity must restore the browse tab, the chosen category and its child
        // list. A second recreate must restore an open detail page.
        main.recreate();
        Activity restored = main.get();
        Screen.await(restored, "探索片库", "本类全部", "日本动漫");
        restored.onBackPressed();
        Screen.await(restored, "最近更新");
        detail(restored, "星际回声");
        main.recreate();
        Screen.await(main.get(), "影片详情", "星际回声", "线路 1");
        main.get().onBackPressed();
        Screen.await(main.get(), "最近更新");
    }

    /** Job 15: the server's ads show on the home, detail and player, the pause overlay on pause; a banner opens its link. */
    @Test public void ads() throws Exception {
        Activity activity = Screen.home().get();
        Screen.await(activity, "会员专享 · 新片抢先看", "广告");
        Screen.tap(activity, "会员专享 · 新片抢先看");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Tapping the home banner must start a view intent for the ad's https link.
        assertEquals("https://catalog.example/promo/home_banner", link.getDataString());
        detail(activity, "长夜追光");
        Screen.await(activity, "本周热映推荐");
        Activity player = Screen.player(new Intent().putExtra("movie_id", 1)).get();
        Screen.await(player, "下载APP离线观看", "线路 2");
        // The pause test waits until a "暂停" control exists and the connecting notice is gone, so
        // the tap really pauses playback.
        Screen.await(() -> "playing", () -> Screen.find(player.getWindow().getDecorView(), "暂停") != null && !Screen.shows(player, "正在连接片源"));
        Screen.tap(player, "暂停");
        Screen.await(player, "暂停一下 · 看看新片");
        // Showing the pause overlay means the config's pause_overlay slot is active at the current
        // time.
        assertNotNull(NativeExtras.ad("pause_overlay"));
    }
}
