/*
 * Saves the last uncaught Java exception to a file in the app's files directory and reads it back,
 * together with a UI stall report, as diagnostic text. install wraps the existing default handler
 * once per process. read can be called at any time and returns a fixed message for any report that
 * is missing or too large.
 */
package tv.welrerio.movies;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

final class CrashNotes {
    private static volatile boolean installed;

    /**
     * Repeat calls return at once, so the handler is never chained to itself.
     */
    static synchronized void install(final Context context) {
        if (installed) {
            return;
        }
        installed = true;
        final File report = new File(context.getFilesDir(), "last-native-crash.txt");
        final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        // Each crash overwrites the previous report with a timestamp in milliseconds, the
        // exception class and its top frames.
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> {
            try {
                StringBuilder builder = new StringBuilder()
                        .append("三三电影网 0.10.1\n时间: ")
                        .append(System.currentTimeMillis())
                        .append("\n异常: ").append(failure.getClass().getName())
                        .append('\n');
                int count = 0;
                for (StackTraceElement frame : failure.getStackTrace()) {
                    // count is 0 to 31 when a frame is written and 32 when the loop breaks, so at
                    // most 32 frames are kept.
                    if (count++ >= 32) {
                        break;
                    }
                    builder.append(frame.getClassName()).append('.')
                            .append(frame.getMethodName()).append(':')
                            .append(frame.getLineNumber()).append('\n');
                }
                try (FileOutputStream out = new FileOutputStream(report)) {
                    out.write(builder.toString().getBytes("UTF-8"));
                }
            } catch (Throwable ignored) {
            }
            // Runs even when writing the report failed, handing the crash to the previous handler
            // or ending the process.
            if (previous != null) {
                previous.uncaughtException(thread, failure);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    /**
     * Each report is read on its own, and the two are joined with a blank line.
     */
    static String read(Context context) {
        return readOne(context, "last-native-crash.txt") + "\n\n"
                + readOne(context, "last-ui-stall.txt");
    }

    private static String readOne(Context context, String name) {
        File report = new File(context.getFilesDir(), name);
        try {
            // The 8192-byte limit keeps the int cast and the buffer small.
            if (!report.isFile() || report.length() > 8192L) {
                return "暂未记录到 Java 异常。系统内存回收、原生解码崩溃和 ANR 需要设备日志确认。";
            }
            int size = (int) report.length();
            byte[] bytes = new byte[size];
            try (FileInputStream input = new FileInputStream(report)) {
                int offset = 0;
                // read may return fewer bytes than asked for, so the loop repeats until the buffer
                // is full or the stream ends, and only the bytes actually read are decoded.
                while (offset < size) {
                    int read = input.read(bytes, offset, size - offset);
                    if (read <= 0) {
                        break;
                    }
                    offset += read;
                }
                return new String(bytes, 0, offset, "UTF-8");
            }
        } catch (Exception ignored) {
            return "暂时无法读取诊断";
        }
    }

}
