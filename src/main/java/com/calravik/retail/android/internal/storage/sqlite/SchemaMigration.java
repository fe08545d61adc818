package com.calravik.retail.android.internal.storage.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * A store's schema: create makes it on a new database, migrate brings one written by an older
 * schema version up to date.
 */
public abstract class SchemaMigration {
    public abstract void create(SQLiteDatabase db);

    public abstract void migrate(SQLiteDatabase db, int version);
}
