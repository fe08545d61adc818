package com.calravik.retail.android.internal.core;

import android.content.Context;

import com.calravik.retail.android.internal.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gives the SDK's debug log as a gzip file that DebugLogProvider serves.
 */
public final class LogFileProvider {
    /**
     * The folder under the cache directory that DebugLogProvider serves files from.
     */
    static final String DIRECTORY = "plotlog";

    private final Context context;

    public LogFileProvider(Context context) {
        this.context = context;
    }

    /**
     * The folder that holds the gzipped logs.
     */
    static File getDirectory(Context context) {
        return new File(context.getCacheDir(), DIRECTORY);
    }

    /**
     * Gzips the current debug log into a fresh file; null when there is no log or it can't be
     * written.
     */
    public File getLogFile() {
        File log = Log.getLogFile(context);
        if (!log.exists()) {
            return null;
        }
        File directory = getDirectory(context);
        directory.mkdirs();
        File gzip = new File(directory, log.getName() + ".gz");
        try (InputStream in = new FileInputStream(log);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(gzip))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.warn(context, "LogFileProvider", "Failed to compress the debug log", e);
            return null;
        }
        return gzip;
    }
}
