package com.calravik.retail.android.internal.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.IllegalFormatException;

/**
 * The SDK's log. Messages are String.format patterns; a Throwable as the last argument is logged
 * with its stack trace. Every message goes to logcat, and also to the SDK's debug log file while
 * that file exists (DebugTools creates it).
 */
public class Log {
    private static final String LOG_FILE = "plot-debug.log";

    Log() {
    }

    /**
     * The SDK's debug log file; it may not exist.
     */
    public static File getLogFile(Context context) {
        return new File(context.getFilesDir(), LOG_FILE);
    }

    public static void log(Context context, String tag, String format, Object... args) {
        write(context, android.util.Log.INFO, tag, format, args);
    }

    public static void debug(Context context, String tag, String format, Object... args) {
        write(context, android.util.Log.DEBUG, tag, format, args);
    }

    public static void warn(Context context, String tag, String format, Object... args) {
        write(context, android.util.Log.WARN, tag, format, args);
    }

    public static void error(Context context, String tag, String format, Object... args) {
        write(context, android.util.Log.ERROR, tag, format, args);
    }

    private static void write(Context context, int level, String tag, String format, Object[] args) {
        Throwable error = args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        String message;
        try {
            message = String.format(format, args);
        } catch (IllegalFormatException e) {
            message = format;
        }
        android.util.Log.println(level, tag, error == null ? message
                : message + "\n" + android.util.Log.getStackTraceString(error));

        File file = getLogFile(context);
        if (!file.exists()) {
            return;
        }
        synchronized (Log.class) {
            try (PrintWriter writer = new PrintWriter(new FileWriter(file, true))) {
                writer.println(new Date() + " " + tag + ": " + message);
                if (error != null) {
                    error.printStackTrace(writer);
                }
            } catch (IOException e) {
                android.util.Log.w(tag, "Failed to write the debug log", e);
            }
        }
    }
}
