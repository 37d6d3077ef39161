/*
 * These Robolectric tests drive the account tab, the player's community panel, settings, usage
 * statistics and the crash notes through the real activities. Screen helpers tap labels and wait
 * for texts. Each test starts from Screen.server(), so every test talks to a freshly started test
 * server. Some steps go around the UI on purpose. member and direct ApiClient calls set up server
 * state, and reflection reaches private members, so that each check isolates a single screen
 * behaviour.
 */
package tv.welrerio.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import tv.welrerio.stub.StandInServer;

/**
 * Robolectric runs the activities on the JVM. Dialogs, toasts and the main looper are read through
 * its shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * This counter is shared across every test in the class, so two names made within the same
     * nanosecond still differ.
     */
    private static final AtomicInteger names = new AtomicInteger();

    @Before public void server() { Screen.server(); }

    /**
     * Example: with nanoTime % 100000 equal to 4217 and a counter of 3, the name is "viewer42173".
     * That stays within the 3 to 32 character rule the register form enforces.
     */
    private static String name() { return "viewer" + System.nanoTime() % 100000 + names.incrementAndGet(); }
    /**
     * Starts a new home activity and switches to the account tab. It returns only after the "个人中心"
     * title shows, so later taps land on that tab.
     */
    private static Activity accountTab() {
        Activity activity = Screen.home().get();
        Screen.tap(activity, "我的");
        Screen.await(activity, "个人中心");
        return activity;
    }
    private static void login(Activity activity, String user, String password) {
        Screen.field(activity, "用户名").setText(user);
        Screen.field(activity, "密码").setText(password);
        Screen.tap(activity, "登录");
    }
    /**
     * The first tap on "创建账号" opens the form. The second tap uses the same label to submit it.
     */
    private static void register(Activity activity, String user, String password, String confirm) {
        Screen.tap(activity, "创建账号");
        Screen.field(activity, "用户名（3～32字）").setText(user);
        Screen.field(activity, "密码（10～72字节）").setText(password);
        Screen.field(activity, "确认密码").setText(confirm);
        Screen.tap(activity, "创建账号");
    }
    /** Signs up a new member as the app does and returns the stored session. */
    private static JSONObject member(Activity activity) throws Exception {
        // Registers through the API rather than the form, then stores the returned user as the
        // session. The UI therefore treats the device as signed in without any screen steps.
        JSONObject user = new ApiClient().account("account_register", ApiClient.values("username", name(), "password", "password-123")).getJSONObject("user");
        new LocalStore(activity).session(user);
        return user;
    }
    /**
     * Clicking posts the handler's work to the main looper. Idling the looper runs that work
     * before the caller goes on to assert.
     */
    private static void pressDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Job 7: register with its rules, log in with its rules, log out, keep the session across starts, and an expired token sends the user to the account tab. */
    @Test public void account() throws Exception {
        // The register checks run in order: mismatched confirmation first, then a password that is
        // too short, then a valid sign-up. Each rejected attempt must toast its own message.
        Activity activity = accountTab();
        String user = name();
        register(activity, user, "password-123", "password-124");
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        register(activity, user, "short", "short");
        assertEquals("新密码需要10～72字节", ShadowToast.getTextOfLatestToast());
        register(activity, user, "password-123", "password-123");
        Screen.await(activity, "个人中心", user, "退出登录");
        assertEquals("账号创建成功", ShadowToast.getTextOfLatestToast());
        Screen.tap(activity, "退出登录");
        Screen.await(activity, "欢迎来到三三");
        // A two-character name breaks the 3 to 32 rule and is refused before any request is sent.
        // The same happens to an empty password on the next attempt.
        login(activity, "ab", "password-123");
        assertEquals("用户名需要3～32个字", ShadowToast.getTextOfLatestToast());
        login(activity, user, "");
        assertEquals("请输入有效密码", ShadowToast.getTextOfLatestToast());
        // A wrong password is rejected by the server, and its message is awaited on screen rather
        // than read from a toast.
        login(activity, user, "password-999");
        Screen.await(activity, "用户名或密码错误");
        login(activity, user, "password-123");
        Screen.await(activity, "退出登录", "我的后台点赞");
        assertEquals("欢迎回来", ShadowToast.getTextOfLatestToast());

        // A second activity proves the session survives a new start, because it is held in the
        // shared preferences.
        Activity again = accountTab();
        Screen.await(again, user, "退出登录");
        // Logging out through the API invalidates the token on the server while the device still
        // holds it. The next member-only action must find the token expired, send the user back to
        // the account tab and clear the local session.
        new ApiClient().post("logout.php", ApiClient.values("token", new LocalStore(again).session().getString("token")));
        Screen.tap(again, "我的后台点赞");
        Screen.await(again, "个人中心", "欢迎来到三三");
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // A new LocalStore sees the cleared session, because LocalStore keeps one session for
        // every store on the same preferences.
        assertNull(new LocalStore(again).session());
    }

    /** Job 8: the server checks the current password; afterwards the user is signed out and the new password logs in. */
    @Test public void changePassword() throws Exception {
        Activity activity = accountTab();
        String user = name();
        register(activity, user, "password-123", "password-123");
        Screen.await(activity, "设置或修改密码");
        Screen.tap(activity, "设置或修改密码");
        // A wrong current password must be refused by the server, with the form left open.
        Screen.field(activity, "当前密码").setText("password-000");
        Screen.field(activity, "新密码（10～72字节）").setText("password-456");
        Screen.tap(activity, "保存新密码");
        Screen.await(activity, "当前密码不正确");
        // Only the current password field is corrected. The new password field still holds
        // "password-456" from the first attempt.
        Screen.field(activity, "当前密码").setText("password-123");
        Screen.tap(activity, "保存新密码");
        Screen.await(activity, "个人中心", "欢迎来到三三");
        assertEquals("密码已更新，请重新登录", ShadowToast.getTextOfLatestToast());
        // After the change the old password must fail and the new one must sign in.
        login(activity, user, "password-123");
        Screen.await(activity, "用户名或密码错误");
        login(activity, user, "password-456");
        Screen.await(activity, "退出登录");
    }

    /** Job 9: the VIP panel comes from the server's profile, and a new nickname is saved and shown. */
    @Test public void profile() {
        Activity activity = accountTab();
        // This account already exists on the server with a VIP profile, a balance and diamonds,
        // which the panel must show exactly.
        login(activity, "member01", "member-pass-01");
        Screen.await(activity, "VIP会员 · 2033-05-18 到期", "账户余额 12.50  ·  钻石 30");
        Screen.tap(activity, "编辑个人资料");
        EditText nickname = Screen.field(activity, "昵称");
        // The edit form must open filled with the server's current nickname.
        assertEquals("老影迷", nickname.getText().toString());
        nickname.setText("周末影迷");
        Screen.tap(activity, "保存资料");
        Screen.await(activity, "个人中心", "周末影迷", "VIP会员");
        assertEquals("资料已保存", ShadowToast.getTextOfLatestToast());
    }

    /** Job 10: my server likes, my comments with one removed, and the local likes page. */
    @Test public void memberRecords() throws Exception {
        Activity activity = Screen.home().get();
        JSONObject user = member(activity);
        String token = user.getString("token");
        // Sets up one server-side like and one comment on movie 3 for this member, plus one local
        // guest like for movie 6. Each list page then has exactly one known title to show.
        new ApiClient().community("like_toggle", ApiClient.values("id", "3", "token", token));
        new ApiClient().community("comment_post", ApiClient.values("id", "3", "token", token, "content", "想再看一遍"));
        new LocalStore(activity).toggleLike(new JSONObject().put("vod_id", 6).put("type_id", 13).put("vod_name", "纽约夜行"));
        Screen.tap(activity, "我的");
        Screen.tap(activity, "我的后台点赞");
        Screen.await(activity, "星际回声", "已到列表末尾");
        activity.onBackPressed();
        Screen.tap(activity, "我的讨论");
        Screen.await(activity, "想再看一遍", "星际回声");
        Screen.tap(activity, "删除自己的讨论");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        // Waits until the removed comment leaves the list. The server is then asked directly to
        // confirm the member has no comments left.
        Screen.await(() -> "removed", () -> !Screen.shows(activity, "想再看一遍"));
        assertEquals("已移除", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new ApiClient().community("my_comments", ApiClient.values("token", token, "page", "1")).getJSONArray("list").length());
        activity.onBackPressed();
        Screen.tap(activity, "本机点赞");
        Screen.await(activity, "游客点赞保存在当前设备", "纽约夜行");
        // After a refresh the test waits 1.5 seconds of wall time, then checks that the local like
        // is still listed, so a refresh reply must not wipe local likes.
        Screen.tap(activity, "刷新当前内容");
        long settled = System.currentTimeMillis() + 1500;
        Screen.await(() -> "a list reply", () -> System.currentTimeMillis() > settled);
        assertTrue(Screen.shows(activity, "纽约夜行"));
    }

    /** Job 11: danmu display preference read by the player, cache clearing, 本机诊断 and about. */
    @Test public void accountSettings() {
        Activity activity = accountTab();
        Screen.tap(activity, "弹幕显示偏好");
        // Choosing the second option must write show_danmu false into the "native-player"
        // preferences. A new player then reads that value and labels danmu as off.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(activity.getSharedPreferences("native-player", 0).getBoolean("show_danmu", true));
        Activity player = Screen.player(new Intent().putExtra("movie_id", 1)).get();
        Screen.await(player, "弹幕 · 关");
        Screen.tap(activity, "清理目录与海报缓存");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        Screen.await(() -> "cache cleared", () -> "缓存已清理".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the caches must also drop the home that ApiClient holds in memory.
        assertNull(ApiClient.peekHome());
        Screen.tap(activity, "查看本机异常记录");
        Screen.await(() -> "diagnostics", () -> ShadowAlertDialog.getLatestAlertDialog() != null && "本机诊断".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("暂未记录到 Java 异常"));
        Screen.tap(activity, "关于三三电影网");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("0.10.1"));
    }

    /** Job 12: with analytics on, consent is asked once; events reach the server's telemetry only while it is given. */
    @Test public void usageStatistics() throws Exception {
        // flush is private, so it is called through reflection to send queued events at once
        // rather than waiting on a timer.
        Method flush = UsageMetrics.class.getDeclaredMethod("flush");
        flush.setAccessible(true);
        ActivityController<MainActivity> main = Screen.home();
        Activity activity = main.get();
        // The consent dialog must appear on the first home start. Declining still counts as a
        // decision.
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("帮助改善观影体验", shadowOf(consent).getTitle().toString());
        pressDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(UsageMetrics.decided());
        Screen.tap(activity, "片库");
        // The telemetry count is taken before the tap, so any event sent while consent is refused
        // would raise it.
        int before = StandInServer.telemetry.size();
        flush.invoke(null);
        assertEquals(before, StandInServer.telemetry.size());
        Screen.tap(activity, "我的");
        Screen.tap(activity, "使用统计 · 已关闭");
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        Screen.await(activity, "使用统计 · 已允许");
        Screen.tap(activity, "片库");
        flush.invoke(null);
        // With consent given, the tab change must send at least two events, including one for the
        // browse page.
        assertTrue(StandInServer.telemetry.size() >= before + 2);
        assertTrue(StandInServer.telemetry.toString().contains("\"page\":\"browse\""));
        // A further home start must not ask for consent again once a choice is stored.
        Screen.home();
        assertFalse("asked once", ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "帮助改善观影体验".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        Screen.tap(activity, "我的");
        Screen.tap(activity, "使用统计 · 已允许");
        // Revoking consent from the account tab must stop any further events from reaching the
        // server.
        pressDialog(DialogInterface.BUTTON_NEGATIVE);
        int sent = StandInServer.telemetry.size();
        Screen.tap(activity, "片库");
        flush.invoke(null);
        assertEquals(sent, StandInServer.telemetry.size());
    }

    /** Job 20: guest like on this device, member like counted by the server and shown again on a new start, favourite, discussion paging and posting. */
    @Test public void communityPanel() throws Exception {
        Activity guest = Screen.player(new Intent().putExtra("movie_id", 1)).get();
        // The first page shows 10 discussions, and "查看更多讨论" loads the rest, for 14 in total.
        Screen.await(guest, "共展示 10 条讨论", "查看更多讨论");
        Screen.tap(guest, "查看更多讨论");
        Screen.await(guest, "共展示 14 条讨论");
        // A guest like is kept only on this device. A second tap on the same button removes it
        // again.
        Screen.tap(guest, "点赞");
        Screen.await(guest, "已赞 · 本机");
        assertTrue(new LocalStore(guest).liked(1));
        Screen.tap(guest, "已赞 · 本机");
        assertFalse(new LocalStore(guest).liked(1));
        Screen.tap(guest, "收藏");
        Screen.await(guest, "已收藏");
        assertTrue(new LocalStore(guest).favorite(1));
        Screen.tap(guest, "讨论");
        Dialog compose = ShadowDialog.getLatestDialog();
        // An empty post must only set an error on the input. A non-empty guest post must be
        // refused with a prompt to sign in first.
        Screen.tap(compose.getWindow().getDecorView(), "发布讨论");
        EditText input = Screen.first(compose.getWindow().getDecorView(), EditText.class);
        assertEquals("写点观感再发布吧", input.getError().toString());
        input.setText("游客想说两句");
        Screen.tap(compose.getWindow().getDecorView(), "发布讨论");
        Screen.await(() -> "refused", () -> input.getError() != null && input.getError().toString().startsWith("请先在“我的”登录"));

        // Storing a member session on the guest's activity makes the next player start signed in.
        member(guest);
        Activity signedIn = Screen.player(new Intent().putExtra("movie_id", 1)).get();
        Screen.await(signedIn, "共展示 10 条讨论");
        Screen.playing(signedIn, "00:12", 1);
        Screen.tap(signedIn, "点赞");
        // The favourite set earlier as a guest is still there, so this tap removes it.
        Screen.tap(signedIn, "已收藏");
        // A member's like is counted by the server, so the button shows the count instead of the
        // device-only label.
        Screen.await(signedIn, "已赞 1");
        assertFalse(new LocalStore(signedIn).favorite(1));
        Screen.tap(signedIn, "讨论");
        Dialog dialog = ShadowDialog.getLatestDialog();
        Screen.first(dialog.getWindow().getDecorView(), EditText.class).setText("这一幕拍得真好");
        Screen.tap(dialog.getWindow().getDecorView(), "发布讨论");
        Screen.await(signedIn, "这一幕拍得真好");
        // A successful post closes the compose dialog and adds the text to the list.
        assertFalse(dialog.isShowing());

        // A third player start must show the member's like again, this time read back from the
        // server.
        Activity again = Screen.player(new Intent().putExtra("movie_id", 1)).get();
        Screen.playing(again, "00:12", 1);
        Screen.await(again, "已赞 1");
    }

    /** Job 22: an uncaught exception and a main-thread stall are written and shown by 本机诊断. */
    @Test public void crashNotesAndStallWatchdog() throws Exception {
        Activity activity = accountTab();
        // installed is a private static flag. Resetting it makes install register its handlers
        // again, even if an earlier test in this process already ran it.
        Field installed = CrashNotes.class.getDeclaredField("installed");
        installed.setAccessible(true);
        installed.set(null, false);
        CrashNotes.install(activity.getApplication());
        // An uncaught exception on a separate thread must be written to the crash notes. join
        // makes sure the handler has finished first.
        Thread failing = new Thread(() -> { throw new IllegalStateException("broken"); });
        failing.start();
        failing.join();
        // Moving the shadow clock ahead 61 seconds lets the watchdog report a stall. The test then
        // polls for the stall file for up to 8 seconds of real time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        File stall = new File(activity.getFilesDir(), "last-ui-stall.txt");
        long end = System.currentTimeMillis() + 8000;
        while (!stall.isFile() && System.currentTimeMillis() < end) Thread.sleep(100);
        Screen.tap(activity, "查看本机异常记录");
        Screen.await(() -> "diagnostics", () -> ShadowAlertDialog.getLatestAlertDialog() != null && "本机诊断".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        String notes = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(notes, notes.contains("java.lang.IllegalStateException"));
        assertTrue(notes, notes.contains("界面响应记录"));
        // The positive button must copy the shown notes to the clipboard unchanged.
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals(notes, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
