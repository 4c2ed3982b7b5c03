/*
 * Exposes the direct-message table dmmessages read-only through a content provider. The nested
 * helper opens the shared database, whose schema TwitterApiPlus.initDB builds on create and on
 * upgrade. onCreate only builds the helper; each query call opens a readable database, keeps it in
 * the db field and runs the request through a query builder limited to the projection map.
 * dbTweetGetNextId reads through that stored db field, so it needs a query call first. Insert,
 * update and delete change nothing.
 */
package com.torviren.misc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class DirectMessageProvider extends ContentProvider
{
	private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Schema version is fixed at 1, so onUpgrade runs only once this number is raised.
            super(context, TwitterApiPlus.DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            TwitterApiPlus.initDB(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // let the init handle upgrades
            TwitterApiPlus.initDB(db);
        }
    }
	
	/**
	 * Maps each exposed column to itself; with a projection map set, the query builder rejects
	 * requested columns not listed here, and a null projection selects all of them.
	 */
	private static HashMap<String, String> sTweetsProjectionMap;
	private static final UriMatcher sUriMatcher;

	static {
		// Code 1 is the whole message collection and code 2 a single row; any other URI matches
		// NO_MATCH and makes getType and query throw.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("galvibex.provider.DirectMessage", "directs", 1);
		// The # wildcard matches only digits, so the id segment read in query is numeric.
		sUriMatcher.addURI("galvibex.provider.DirectMessage", "directs/#", 2);

		sTweetsProjectionMap = new HashMap<String, String>();
		sTweetsProjectionMap.put("id", "id");
		sTweetsProjectionMap.put("sender_id", "sender_id");
		sTweetsProjectionMap.put("message", "message");
		sTweetsProjectionMap.put("created_at", "created_at");
		sTweetsProjectionMap.put("is_outbox","is_outbox");
		sTweetsProjectionMap.put("deleted","deleted");
		sTweetsProjectionMap.put("tsource","tsource");
		sTweetsProjectionMap.put("purge","purge");
		sTweetsProjectionMap.put("user_name","user_name");
		sTweetsProjectionMap.put("user_screenname","user_screenname");
		sTweetsProjectionMap.put("user_avatar","user_avatar");
		sTweetsProjectionMap.put("recipient_userscreenname","recipient_userscreenname");
		sTweetsProjectionMap.put("recipient_id","recipient_id");
		sTweetsProjectionMap.put("recipient_username","recipient_username");
		sTweetsProjectionMap.put("recipient_avatar","recipient_avatar");
	}
	
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// Reports zero rows deleted without touching the table.
		return 0;
	}
	
	/*
	 * Retrieves the next unused value for the id field (max + 1)
	 */
	public int dbTweetGetNextId() {
		// Takes the highest stored id plus one, e.g. ids 3 and 7 give 8; db is the handle last
		// stored by query.
		Cursor c = db.rawQuery("select max(id)+1 from  dmmessages" , null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		String s;
		switch (sUriMatcher.match(uri))
		{
		case 1:
			s = "vnd.android.cursor.dir/vnd.galvibex.directmessage";
			break;

		case 2:
			s = "vnd.android.cursor.item/vnd.galvibex.directmessage";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return s;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues)
	{
		// Returns null and stores nothing.
		return null;
	}

	@Override
	public boolean onCreate()
	{
		dbHelper = new DatabaseHelper(getContext());
		// The helper was just constructed, so this is always true; the database itself opens
		// lazily in query.
		return dbHelper != null;
	}

	@Override
	public Cursor query(Uri uri, String projection[], String selection, String[] selectionArgs, String sortOrder)
	{
		String orderBy;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		db = dbHelper.getReadableDatabase();
		db.setLockingEnabled(true);
		switch (sUriMatcher.match(uri))
		{
		case 1:
			qb.setTables("dmmessages");
			qb.setProjectionMap(sTweetsProjectionMap);
			break;

		case 2:
			qb.setTables("dmmessages");
			qb.setProjectionMap(sTweetsProjectionMap);
			// For directs/42 the filter becomes "id=42 and is_outbox=0 and deleted=0", so a sent
			// or deleted message with that id gives an empty cursor.
			qb.appendWhere((new StringBuilder()).append("id=").append(uri.getPathSegments().get(1)).append(" and is_outbox=0 and deleted=0").toString());
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// With no sort order given, rows come newest first.
		if (TextUtils.isEmpty(sortOrder))
			orderBy = "created_at desc";
		else
			orderBy = sortOrder;
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		// Lets the cursor's observers be told when someone calls notifyChange on this same URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}
	
	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Reports zero rows updated without touching the table.
		return 0;
	}

}
