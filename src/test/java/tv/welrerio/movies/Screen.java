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
    /** Idles the main looper until the condition holds; fails after 20 s. */
    public static void await(java.util.function.Supplier<String> what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }
    /** Clicks the view labelled so, or its nearest clickable parent. */
    public static void tap(Activity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        if (view == null) throw new AssertionError("no view " + label + " in " + texts(activity));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
