/*
 * Wraps SQLiteDatabase writes so that failures are logged rather than thrown. Delete, update and
 * execSQL try up to three times and sleep 15 ms after each SQLiteException; the insert methods try
 * once and return -1 on failure. getRowsCount runs a count(*) over a table.
 */
package com.galvibex.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.solronex.helper.UCLogger;

public class DBHelper {

    /**
     * Returns the deleted row count, or -1 when all three attempts throw. A sleep follows every
     * failure, including the last, so the waits then total about 45 ms.
     */
    public static long dbLockSafeDelete(SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
        int count = -1;
        int retries = 3;

        while (retries > 0) {
            try {
                count = db.delete(table, whereClause, whereArgs);
                return count;
            } catch (SQLiteException e) {
                UCLogger.printStackTrace(e);
                // if the db is locked, wait a sec and try again
                retries--;
                try {
                    // An interrupt only cuts the wait short; the loop still goes on to the next
                    // attempt.
                    Thread.sleep(15);
                } catch (InterruptedException e1) {
                    UCLogger.printStackTrace(e1);
                }
            }
        }
        return count;
    }

    public static long dbLockSafeInsert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) {
        long id = -1;

        try {
            // SQLiteDatabase.insert itself returns -1 on error, so -1 signals failure from either
            // path.
            id = db.insert(table, nullColumnHack, values);
        } catch (SQLException e) {
            UCLogger.printStackTrace(e);
        } catch (IllegalStateException ise) {
            UCLogger.printStackTrace(ise);
            // ignore for now
        }
        return id;
    }

    public static long dbLockSafeInsertOrUpdate(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values) {
        long rowId = -1;

        try {
            // CONFLICT_REPLACE deletes any row that clashes on a unique or primary key and inserts
            // the new values, so the result is the new row id, or -1 on failure.
            rowId = db.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            UCLogger.printStackTrace(e);
        } catch (IllegalStateException ise) {
            UCLogger.printStackTrace(ise);
        }

        return rowId;
    }

    /**
     * Uses the same retry scheme as dbLockSafeDelete; returns the updated row count, or -1.
     */
    public static long dbLockSafeUpdate(SQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs) {
        int count = -1;
        int retries = 3;

        while (retries > 0) {
            try {
                count = db.update(table, values, whereClause, whereArgs);
                return count;
            } catch (SQLiteException e) {
                UCLogger.printStackTrace(e);
                // if the db is locked, wait a sec and try again
                retries--;
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e1) {
                    UCLogger.printStackTrace(e1);
                }
            }
        }
        return count;
    }

    public static int getRowsCount(SQLiteDatabase db, String dbName) {
        Cursor dbVerCursor = null;
        // count(*) always returns exactly one row, so moveToFirst succeeds and column 0 holds the
        // total.
        dbVerCursor = db.rawQuery("select count(*) as total_messages from " + dbName, null);
        dbVerCursor.moveToFirst();
        final int rows = dbVerCursor.getInt(0);
        dbVerCursor.close();
        return rows;
    }

    /**
     * execSQL wrapper that retries a certain # of times to get around db locking
     */
    public static void locksafeExecSQL(SQLiteDatabase db, String SQL) {
        // Returns without an error whether or not any attempt succeeded.
        int retries = 3;

        while (retries > 0) {
            try {
                db.execSQL(SQL);
                return;
            } catch (SQLiteException e) {
                UCLogger.printStackTrace(e);
                // if the db is locked, wait a sec and try again
                retries--;
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e1) {
                    UCLogger.printStackTrace(e1);
                }
            }
        }
    }

}
