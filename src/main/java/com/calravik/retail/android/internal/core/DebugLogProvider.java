/*
 * Read-only content provider for gzipped log files. openFile maps a two-segment gzip path onto a
 * file in LogFileProvider's directory, and getType always reports a gzip type. Querying,
 * inserting, updating and deleting are not supported and throw.
 */
package com.calravik.retail.android.internal.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves the gzipped debug logs of LogFileProvider, read-only, as
 * content://(application id).plot.debuglogprovider/gzip/(name), to the app the log is shared with.
 */
public final class DebugLogProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // No setup is needed; files are resolved on each openFile call.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // Example: /gzip/log.gz opens log.gz in the log directory, while /gzip or /gzip/a/b throws
        // FileNotFoundException.
        if (segments.size() != 2 || !"gzip".equals(segments.get(0))) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(LogFileProvider.getDirectory(getContext()), segments.get(1));
        // The requested mode is ignored: the file is always opened read-only, and a missing file
        // throws FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/x-gzip";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
