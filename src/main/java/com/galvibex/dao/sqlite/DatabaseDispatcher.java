package com.galvibex.dao.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the single writable data base, opened once through {@link #init(Context)}.
 * If the data base cannot be opened, getWritableDatabase() throws a {@link android.database.sqlite.SQLiteException}.
 */
public class DatabaseDispatcher {

    private static SQLiteDatabase db;
    private UTDatabaseOpenHelper dbHelper;

    private static DatabaseDispatcher instance = new DatabaseDispatcher();

    public static synchronized DatabaseDispatcher getInstance() {
        if (instance == null) {
            instance = new DatabaseDispatcher();
        }
        return (instance);
    }

    private DatabaseDispatcher() {
    }

    /**
     * Only the first call opens the database. Since db is static, later calls keep the first
     * connection, whatever context they pass.
     */
    public void init(Context ctx) {
        if (db == null) {
            dbHelper = new UTDatabaseOpenHelper(ctx);
            db = dbHelper.getWritableDatabase();
        }
    }

}
