package com.valsalor.dvsdk.managers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: the "requests" table, where RequestService keeps requests not sent yet.
 */
class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "dvsdk_requests.db";
    private static final int DATABASE_VERSION = 1;

    DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder buckets = new StringBuilder();
        for (int i = 0; i < 13; i++) {
            buckets.append(", buckets").append(i).append(" INTEGER");
        }
        db.execSQL("CREATE TABLE requests (_Id INTEGER PRIMARY KEY AUTOINCREMENT, requestId INTEGER, type INTEGER,"
                + " requestStatusColumn INTEGER, apiKey TEXT, requestUrl TEXT, webViewUrl TEXT, mainWindowName TEXT,"
                + " viewsFoundCount INTEGER, javaScriptEnabled INTEGER, adWidth REAL, adHeight REAL,"
                + " measuredMilliseconds INTEGER, initTimeMilliseconds INTEGER, errorMessage TEXT" + buckets
                + ", impressionId TEXT, viewId INTEGER, longitude REAL, latitude REAL, orientation INTEGER,"
                + " audioBucket INTEGER, videoRequestType INTEGER, isNative INTEGER, additionalParams TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS requests");
        onCreate(db);
    }
}
