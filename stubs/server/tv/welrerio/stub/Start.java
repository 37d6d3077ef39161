// The start command's launcher: Robolectric stands in for the device. It starts the stand-in
// server, launches the app from its manifest (WelrerioApplication, then the launcher activity),
// waits for the home to load from the server, writes a screenshot and prints the texts shown.
package tv.welrerio.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.welrerio.movies.Screen;

public final class Start {
    public static void main(String[] args) {
        System.setProperty("start.screenshot", args[0]);
        Result result = JUnitCore.runClasses(App.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class App {
        @Test public void launch() throws Exception {
            Screen.server();
            Context context = RuntimeEnvironment.getApplication();
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
            Screen.await(activity, "最近更新", "长夜追光");
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream(System.getProperty("start.screenshot"))) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("应用 " + context.getApplicationInfo().className + " · " + type.getName() + " · 截图 " + System.getProperty("start.screenshot"));
            for (String text : Screen.texts(activity)) System.out.println(text);
        }
    }
}
