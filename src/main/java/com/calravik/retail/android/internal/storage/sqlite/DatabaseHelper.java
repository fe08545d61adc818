package com.calravik.retail.android.internal.storage.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class DatabaseHelper {
    public DatabaseHelper(Context context, String name) {
        throw new UnsupportedOperationException("TODO");
    }

    public void addMigration(SchemaMigration migration) {
        throw new UnsupportedOperationException("TODO");
    }

    public SQLiteDatabase openDatabase() {
        throw new UnsupportedOperationException("TODO");
    }
}
