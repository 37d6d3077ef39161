/*
 * Installs crash notes and a local stall detector for the process. Lifecycle callbacks count
 * started activities. A daemon thread checks every two seconds whether the main thread has run its
 * last posted timestamp update. When an activity is visible, that timestamp is over six seconds
 * old and no report was written in the last minute, it writes a short report with the main
 * thread's stack to the app files directory.
 */
package tv.welrerio.movies;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public final class WelrerioApplication extends Application {
    /**
     * Started but not yet stopped activities; floored at zero so an unmatched stop can't make it
     * negative.
     */
    private final AtomicInteger active = new AtomicInteger();
    /**
     * Last elapsed-realtime millisecond at which the main thread ran a posted update; volatile
     * since the watchdog thread reads it.
     */
    private volatile long acknowledged;

    @Override public void onCreate() {
        super.onCreate();
        CrashNotes.install(this);
        Handler handler = new Handler(Looper.getMainLooper());
        // Set at creation so the first checks don't count startup as a stall.
        acknowledged = SystemClock.elapsedRealtime();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) { active.incrementAndGet(); }
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {
                active.updateAndGet(value -> Math.max(0, value - 1));
            }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        // Writes the main thread's stack to a local file when it stops answering for over six seconds.
        Thread watchdog = new Thread(() -> {
            long lastReport = 0L;
            while (true) {
                try {
                    Thread.sleep(2000L);
                    long now = SystemClock.elapsedRealtime();
                    // Example: main thread blocked from 10000 ms; checks up to 16000 pass, and at
                    // 18000 the 8000 ms gap exceeds 6000, so a report is written unless one was
                    // written within the last 60000 ms.
                    if (active.get() > 0 && now - acknowledged > 6000L
                            && now - lastReport > 60000L) {
                        lastReport = now;
                        StringBuilder text = new StringBuilder();
                        text.append("界面响应记录 · 0.10.1\n")
                                .append("等待超过6秒；不是已确认的系统 ANR\n")
                                .append("Android API: ").append(Build.VERSION.SDK_INT).append('\n')
                                .append("Java heap: ").append(Runtime.getRuntime().totalMemory())
                                .append(" / ").append(Runtime.getRuntime().maxMemory()).append('\n');
                        StackTraceElement[] stack = Looper.getMainLooper().getThread().getStackTrace();
                        // Only the top 32 frames are recorded.
                        for (int line = 0; line < stack.length && line < 32; line++) {
                            text.append(stack[line].getClassName()).append('.')
                                    .append(stack[line].getMethodName()).append(':')
                                    .append(stack[line].getLineNumber()).append('\n');
                        }
                        // Overwrites the file, so only the latest stall is kept.
                        try (FileOutputStream output = new FileOutputStream(
                                new File(getFilesDir(), "last-ui-stall.txt"))) {
                            output.write(text.toString().getBytes("UTF-8"));
                        }
                    }
                    // Posted after every check; while the main thread is stuck these pile up and
                    // the gap keeps growing until one runs.
                    handler.post(() -> acknowledged = SystemClock.elapsedRealtime());
                } catch (InterruptedException stopped) {
                    return;
                } catch (Exception ignored) {
                }
            }
        }, "welrerio-local-responsiveness");
        // Daemon so it never keeps the process alive.
        watchdog.setDaemon(true);
        watchdog.start();
    }
}
