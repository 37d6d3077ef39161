package tv.welrerio.movies;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import tv.welrerio.stub.StandInServer;

/** Test helpers: runs the main looper while the app's workers talk to the stand-in server. */
public final class Screen {
    /** Starts the stand-in server and puts back the config it serves, which unit tests may have replaced. */
    public static void server() {
        try {
            StandInServer.start();
            NativeExtras.accept(new ApiClient().nativeRead("config", ApiClient.values()));
        } catch (Exception failure) { throw new AssertionError(failure); }
    }

    /** Idles the main looper until the activity shows every text; fails after 20 s. */
    public static void await(Activity activity, String... wanted) {
        await(() -> "texts " + java.util.Arrays.toString(wanted) + " in " + texts(activity), () -> {
            for (String text : wanted) if (!shows(activity, text)) return false;
            return true;
        });
    }
    /** Waits until the player's clock label shows a media of this length, playing from at least that position. */
    public static void playing(Activity player, String length, int fromSeconds) {
        await(() -> "playback of " + length + " in " + texts(player), () -> texts(player).stream().anyMatch(t -> t.endsWith("/ " + length)
                && Integer.parseInt(t.substring(0, 2)) * 60 + Integer.parseInt(t.substring(3, 5)) >= fromSeconds) && !shows(player, "正在连接片源"));
    }
    /** Runs the main looper, its clock following real time, until the condition holds; fails after 20 s. */
    public static void await(java.util.function.Supplier<String> what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what.get());
            try { Thread.sleep(20); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }
    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
    public static List<String> texts(Activity activity) { return texts(activity.getWindow().getDecorView()); }
    public static boolean shows(Activity activity, String text) {
        for (String value : texts(activity)) if (value.contains(text)) return true;
        return false;
    }

    /** The visible view whose own text or content description is exactly this; null when none. */
    public static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (labelled(view, label)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }
    /** The first visible view of that type, depth first; null when none. */
    public static <T extends View> T first(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
    public static <T extends View> T first(Activity activity, Class<T> type) { return first(activity.getWindow().getDecorView(), type); }

    /** Launches MainActivity as the launcher does and waits for the home from the server. */
    public static org.robolectric.android.controller.ActivityController<MainActivity> home() {
        server();
        org.robolectric.android.controller.ActivityController<MainActivity> main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        await(main.get(), "最近更新", "长夜追光");
        return main;
    }

    /**
     * Starts PlayerActivity with MainActivity's play intent. Frames then come only as the clock
     * moves, so the player's spinner animation cannot keep idle() advancing the clock for ever.
     */
    public static org.robolectric.android.controller.ActivityController<PlayerActivity> player(android.content.Intent intent) {
        server();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        return org.robolectric.Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    private static boolean labelled(View view, String label) {
        return view instanceof TextView && label.contentEquals(((TextView) view).getText())
                || label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription());
    }

    /** Clicks the first view labelled so that has, or sits in, a view with a click listener. */
    public static void tap(Activity activity, String label) { tap(activity.getWindow().getDecorView(), label); }
    public static void tap(View root, String label) {
        View target = clickable(root, label);
        if (target == null) throw new AssertionError("no view " + label + " in " + texts(root));
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
    private static View clickable(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (labelled(view, label)) {
            for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) if (at.hasOnClickListeners()) return at;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /** The visible input with this hint. */
    public static android.widget.EditText field(Activity activity, String hint) {
        return field(activity.getWindow().getDecorView(), hint);
    }
    private static android.widget.EditText field(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof android.widget.EditText && hint.contentEquals(((android.widget.EditText) view).getHint())) return (android.widget.EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            android.widget.EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }
}
