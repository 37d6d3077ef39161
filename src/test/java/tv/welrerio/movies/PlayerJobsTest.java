/*
 * Runs the player jobs end to end under Robolectric against the test server that Screen.server()
 * starts before each test. Each test starts PlayerActivity through Screen.player with an intent
 * built by play(). It waits for visible text with Screen.await and Screen.playing, and taps
 * controls by their labels. It then checks LocalStore history, the text of the latest dialog, and
 * the intents the activity starts. The expected titles, line names and errors come from the
 * server's fixed catalogue, so the tests depend on its movie ids and clips.
 */
package tv.welrerio.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    /**
     * The server must be up before any activity is created, because each player fetches its
     * catalogue and media on start.
     */
    @Before public void server() { Screen.server(); }

    /**
     * The extras give the movie id, line index, episode index and resume position in milliseconds,
     * plus a title and the tab the player was opened from.
     */
    private static Intent play(int movie, int line, int episode, long position) {
        return new Intent().putExtra("movie_id", movie).putExtra("source_index", line).putExtra("episode_index", episode)
                .putExtra("position_ms", position).putExtra("movie_title", "影片").putExtra("origin_tab", "home");
    }
    /**
     * setProgress alone does not call onStopTrackingTouch, so the listener is called directly to
     * make the player commit the seek. Only the first SeekBar on screen is used.
     */
    private static void seekTo(Activity player, int permille) {
        SeekBar seek = Screen.first(player, SeekBar.class);
        seek.setProgress(permille);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
    }
    /**
     * This reads the message of the latest alert dialog, which is how the diagnostics sheet's text
     * is checked.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Job 16: an HLS episode plays from its resume position through the gateway, history is written, the end moves to the next episode, an MP4 line plays for its length, a dead line shows its error. */
    @Test public void playAnEpisode() throws Exception {
        Activity player = Screen.player(play(7, 0, 0, 3000)).get();
        Screen.await(player, "少年行 · 第1集", "线路 1", "选集 · 4集");
        Screen.playing(player, "00:12", 3);
        // The history written during playback carries the movie's type_id of 20, not just the
        // playback fields.
        JSONObject history = new LocalStore(player).history(7);
        assertEquals(0, history.getInt("episode_index"));
        assertEquals(20, history.getInt("type_id"));
        // A seek close to the end should make the player move on by itself to the next episode.
        seekTo(player, 990);
        Screen.await(player, "少年行 · 第2集");
        Screen.playing(player, "00:12", 0);
        // History follows the move to episode index 1.
        assertEquals(1, new LocalStore(player).history(7).getInt("episode_index"));

        // Line index 1 of movie 2 is the MP4 line. At its end it shows the finished message
        // instead of moving on.
        Activity mp4 = Screen.player(play(2, 1, 0, 0)).get();
        Screen.playing(mp4, "00:12", 1);
        assertFalse(Screen.shows(mp4, "本线路已播放完毕"));
        seekTo(mp4, 990);
        Screen.await(mp4, "本线路已播放完毕");
        // Movie 4's line fails upstream, and the player shows the same text as the gateway's
        // lastError for a 404.
        Activity dead = Screen.player(play(4, 0, 0, 0)).get();
        Screen.await(dead, "媒体源返回HTTP 404");
    }

    /** Job 17: pause and play, ±10 s, fullscreen and back, and the settings sheet. */
    @Test public void controls() {
        ActivityController<PlayerActivity> controller = Screen.player(play(3, 0, 0, 0));
        Activity player = controller.get();
        Screen.playing(player, "00:12", 0);
        // Skipping forward 10 seconds should show playback at second 10 of the 12-second clip.
        Screen.tap(player, "前进10秒");
        Screen.playing(player, "00:12", 10);
        Screen.tap(player, "后退10秒");
        // After rewinding 10 seconds, the time label must read below ten seconds over the full
        // length, "00:0x / 00:12".
        Screen.await(() -> "rewound", () -> Screen.texts(player).stream().anyMatch(t -> t.startsWith("00:0") && t.endsWith("/ 00:12")));
        Screen.tap(player, "暂停");
        // Pause and play swap the button between the two labels.
        assertNotNull(Screen.find(player.getWindow().getDecorView(), "播放"));
        Screen.tap(player, "播放");
        assertNotNull(Screen.find(player.getWindow().getDecorView(), "暂停"));
        // Fullscreen hides the header text. The back press leaves fullscreen and does not finish
        // the activity.
        Screen.tap(player, "切换全屏");
        assertFalse(Screen.shows(player, "正在播放"));
        player.onBackPressed();
        assertFalse(player.isFinishing());
        assertTrue(Screen.shows(player, "正在播放"));

        Screen.tap(player, "播放设置");
        Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "播放速度");
        // Item 3 of the speed list is 1.5×, shown in the label afterwards.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Screen.await(player, "倍速 · 1.5×");
        Screen.tap(player, "播放设置");
        Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "画面比例");
        AlertDialog fits = ShadowAlertDialog.getLatestAlertDialog();
        // The aspect dialog offers three choices.
        assertEquals(3, fits.getListView().getAdapter().getCount());
        Screen.tap(player, "播放设置");
        Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "音轨");
        // This source has one audio track and no subtitles, so both options only show a message.
        Screen.await(player, "当前源没有其他音轨");
        Screen.tap(player, "播放设置");
        Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "字幕");
        Screen.await(player, "当前源没有字幕轨");
        Screen.tap(player, "播放设置");
        Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "屏幕手势");
        // The gesture option toggles a lock, and the second tap below unlocks it.
        Screen.await(player, "手势已锁定");
        Screen.tap(player, "播放设置");
        // Switching the decode mode restarts playback from 0. The diagnostics afterwards report
        // the compatible software decoder.
        Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "解码模式");
        Screen.playing(player, "00:12", 0);
        Screen.tap(player, "播放设置");
        Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "播放诊断");
        assertTrue(dialogMessage(), dialogMessage().contains("解码：兼容软件解码"));
        assertTrue(dialogMessage(), dialogMessage().contains("视频输出：已建立"));
        assertTrue(dialogMessage(), dialogMessage().contains("媒体连接：正常"));

        // The gesture layer is taken as the sibling right after the DanmuOverlay in its parent, so
        // this depends on that child order.
        View layer = Screen.first(player, DanmuOverlay.class);
        layer = ((android.view.ViewGroup) layer.getParent()).getChildAt(((android.view.ViewGroup) layer.getParent()).indexOfChild(layer) + 1);
        // While locked, a horizontal drag must not show the seek label.
        drag(layer, 0.1f, 0.5f, 0.9f, 0.5f);
        assertFalse("locked", Screen.shows(player, "定位"));
        Screen.tap(player, "播放设置");
        Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "屏幕手势");
        Screen.await(player, "手势已解锁");
        // An upward drag at 20% of the width raises the window brightness above 0.5.
        drag(layer, 0.2f, 0.8f, 0.2f, 0.2f);
        Screen.await(player, "亮度");
        assertTrue(player.getWindow().getAttributes().screenBrightness > 0.5f);
        // After unlocking, the same horizontal drag seeks, and playback is expected at second 9.
        drag(layer, 0.1f, 0.5f, 0.9f, 0.5f);
        Screen.playing(player, "00:12", 9);
    }

    /** Drags across the gesture layer between two points given as fractions of its size. */
    private static void drag(View layer, float fromX, float fromY, float toX, float toY) {
        int w = layer.getWidth(), h = layer.getHeight();
        long t = android.os.SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, w * fromX, h * fromY, 0));
        for (int step = 1; step <= 4; step++)
            layer.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + step * 20, android.view.MotionEvent.ACTION_MOVE,
                    w * (fromX + (toX - fromX) * step / 4), h * (fromY + (toY - fromY) * step / 4), 0));
        layer.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, w * toX, h * toY, 0));
    }

    /** Job 18: the master playlist's variants are listed; picking one restarts on it. */
    @Test public void quality() {
        // Movie 3 plays a master playlist. The first stream reports 1920×1080 in diagnostics.
        Activity player = Screen.player(play(3, 0, 0, 0)).get();
        Screen.playing(player, "00:12", 0);
        Screen.tap(player, "播放设置");
        Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "播放诊断");
        assertTrue(dialogMessage(), dialogMessage().contains("尺寸：1920×1080"));
        Screen.tap(player, "画质 · 自动");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker has one entry ahead of the two variants, which follow at indexes 1 and 2.
        assertEquals(3, picker.getListView().getAdapter().getCount());
        assertEquals("1080p", picker.getListView().getAdapter().getItem(1));
        assertEquals("720p", picker.getListView().getAdapter().getItem(2));
        // Picking 720p restarts playback on that variant. Diagnostics then report a size of 0×0.
        shadowOf(picker).clickOnItem(2);
        Screen.await(player, "画质 · 720p");
        Screen.playing(player, "00:12", 0);
        Screen.tap(player, "播放设置");
        Screen.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "播放诊断");
        assertTrue(dialogMessage(), dialogMessage().contains("尺寸：0×0"));
    }

    /** Job 19: the current bucket's danmu is read, one is sent and acknowledged, an empty one only focuses the input, and the overlay hides. */
    @Test public void danmu() throws Exception {
        Activity player = Screen.player(play(1, 0, 0, 0)).get();
        Screen.playing(player, "00:12", 0);
        DanmuOverlay overlay = Screen.first(player, DanmuOverlay.class);
        // This reads the private items field by reflection to count the loaded danmu. Renaming
        // that field breaks the test.
        java.lang.reflect.Field items = DanmuOverlay.class.getDeclaredField("items");
        items.setAccessible(true);
        // Three danmu are expected in the first bucket.
        Screen.await(() -> "danmu of the first two minutes", () -> { try { return ((List<?>) items.get(overlay)).size() == 3; } catch (Exception e) { return false; } });
        EditText input = Screen.first(player, EditText.class);
        // Focus is cleared first so that the empty send can be seen to focus the input.
        input.clearFocus();
        Screen.tap(player, "发送弹幕");
        assertTrue(input.isFocused());
        input.setText("这段好看");
        // A sent danmu clears the input once it is acknowledged.
        Screen.tap(player, "发送弹幕");
        Screen.await(player, "弹幕已发送");
        assertEquals("", input.getText().toString());
        // The server is queried directly for movie 1's 正片 danmu from 0 ms, to confirm the text was
        // stored and not just shown.
        JSONArray stored = new ApiClient().nativeRead("danmu", ApiClient.values("id", "1", "episode", "正片", "from_ms", "0")).getJSONArray("list");
        assertTrue(stored.toString().contains("这段好看"));
        // Turning danmu off hides the overlay and saves show_danmu as false in the native-player
        // preferences.
        Screen.tap(player, "弹幕 · 开");
        Screen.await(player, "弹幕 · 关");
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(player.getSharedPreferences("native-player", 0).getBoolean("show_danmu", true));
    }

    /** Job 21: the recommendation's cards show; a card opens that movie's detail in MainActivity through a trusted route. */
    @Test public void relatedTitles() {
        Activity player = Screen.player(play(3, 0, 0, 0)).get();
        Screen.await(player, "你可能喜欢", "深空信号", "长夜追光");
        // The recommendations leave out 福利特辑.
        assertFalse(Screen.shows(player, "福利特辑"));
        Screen.tap(player, "深空信号");
        // The card's intent must pass trustedRoute. Delivering it to MainActivity with newIntent
        // opens that movie's detail.
        Intent route = shadowOf(player).getNextStartedActivity();
        assertTrue(NativeExtras.trustedRoute(route));
        ActivityController<MainActivity> main = Screen.home();
        main.newIntent(route);
        Screen.await(main.get(), "影片详情", "深空信号", "线路 1");
    }

    /** Job 6: playback writes history; 观看历史, the home 继续观看 row and the detail's 继续观看 start the player where it stopped. */
    @Test public void historyAndResume() throws Exception {
        // Movie 8 starts at episode index 2, shown as 第3集.
        ActivityController<PlayerActivity> controller = Screen.player(play(8, 0, 2, 0));
        Activity player = controller.get();
        Screen.await(player, "风之谷 · 第3集");
        Screen.playing(player, "00:12", 0);
        // A progress of 500 permille of the 00:12 clip is 6000 ms, which is the lower bound
        // checked once the activity is torn down.
        seekTo(player, 500);
        // History must be saved on the way through pause, stop and destroy.
        controller.pause().stop().destroy();
        JSONObject saved = new LocalStore(player).history(8);
        assertEquals(2, saved.getInt("episode_index"));
        assertTrue(saved.getLong("position_ms") >= 6000);
        ActivityController<MainActivity> main = Screen.home();
        Activity activity = main.get();
        Screen.await(activity, "继续观看", "接着上次的精彩");
        Screen.tap(activity, "风之谷");
        // The home row's card starts the player at the saved episode and position.
        Intent resume = shadowOf(activity).getNextStartedActivity();
        assertEquals(8, resume.getIntExtra("movie_id", 0));
        assertEquals(2, resume.getIntExtra("episode_index", 0));
        assertEquals(saved.getLong("position_ms"), resume.getLongExtra("position_ms", 0));
        main.pause().resume();
        // The test marks the route itself so that MainActivity accepts open_movie_id.
        Intent route = new Intent(activity, MainActivity.class).putExtra("open_movie_id", 8);
        NativeExtras.trustRoute(route);
        main.newIntent(route);
        Screen.await(activity, "影片详情", "继续观看", "线路 1");
        // The detail's 继续观看 button resumes at the same saved point.
        Screen.tap(activity, "继续观看");
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, detail.getIntExtra("episode_index", 0));
        assertEquals(saved.getLong("position_ms"), detail.getLongExtra("position_ms", 0));
        Screen.tap(activity, "追剧");
        Screen.tap(activity, "观看历史");
        GridView history = Screen.first(activity, GridView.class);
        // Only movie 8 was played in this test, so the history grid holds one card.
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("风之谷", ((JSONObject) history.getAdapter().getItem(0)).optString("vod_name"));
    }
}
