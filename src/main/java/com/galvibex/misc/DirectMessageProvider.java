/*
 * Serves direct messages from the dmmessages table as a read-only content provider. Query resolves
 * the URI to either all messages or one message by id, keeps only inbox rows that are not marked
 * deleted, and returns a cursor that watches the requested URI. The database is opened through a
 * helper that builds the schema with TwitterApiPlus.initDB. Query stores the opened database in a
 * field that dbTweetGetNextId later reads.
 */
package com.galvibex.misc;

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

public class DirectMessageProvider extends ContentProvider {

	/**
	 * Code 1 matches the whole collection, and code 2 matches a single message whose numeric id is
	 * the second path segment, for example directs/42.
	 */
	private static final UriMatcher sUriMatcher;
	/**
	 * Maps each column name to itself, so SQLiteQueryBuilder accepts only these columns in a
	 * caller's projection.
	 */
	private static HashMap<String, String> sTweetsProjectionMap;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("galvibex.provider.DirectMessage", "directs", 1);
		sUriMatcher.addURI("galvibex.provider.DirectMessage", "directs/#", 2);

		sTweetsProjectionMap = new HashMap<String, String>();
		sTweetsProjectionMap.put("id", "id");
		sTweetsProjectionMap.put("sender_id", "sender_id");
		sTweetsProjectionMap.put("message", "message");
		sTweetsProjectionMap.put("created_at", "created_at");
		sTweetsProjectionMap.put("is_outbox", "is_outbox");
		sTweetsProjectionMap.put("deleted", "deleted");
		sTweetsProjectionMap.put("tsource", "tsource");
		sTweetsProjectionMap.put("purge", "purge");
		sTweetsProjectionMap.put("user_name", "user_name");
		sTweetsProjectionMap.put("user_screenname", "user_screenname");
		sTweetsProjectionMap.put("user_avatar", "user_avatar");
		sTweetsProjectionMap.put("recipient_userscreenname", "recipient_userscreenname");
		sTweetsProjectionMap.put("recipient_id", "recipient_id");
		sTweetsProjectionMap.put("recipient_username", "recipient_username");
		sTweetsProjectionMap.put("recipient_avatar", "recipient_avatar");

	}
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		// The helper was just constructed, so this is always true; the database itself is only
		// opened later, in query.
		return dbHelper != null;
	}

	/**
	 * Writes do nothing here: delete and update report 0 rows, and insert returns no URI.
	 */
	public int delete(Uri uri, String where, String[] whereArgs) {
		return 0;
	}

	/**
	 * Returns one more than the largest id in dmmessages. The db field is only assigned in query,
	 * so a query must have run first.
	 */
	public int dbTweetGetNextId() {
		int followerscount;
		Cursor c = db.rawQuery("select max(id)+1 from  dmmessages", null);
		c.moveToFirst();
		followerscount = c.getInt(0);
		c.close();
		return followerscount;
	}

	@Override
	public String getType( Uri uri ) {
		String s;
		// Maps the two URI codes to the directory and item MIME types and rejects any other URI.
		switch (sUriMatcher.match(uri)) {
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

	public Uri insert(Uri uri, ContentValues initialValues) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * Query hands back a cursor to the database table, one of these params can be null
	 * 
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[],
	 * java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		db = dbHelper.getReadableDatabase();
		db.setLockingEnabled(false);
		String orderBy;

		switch (sUriMatcher.match(uri)) {
		case 1:
			qb.setTables("dmmessages");
			qb.setProjectionMap(sTweetsProjectionMap);
			// Both URI forms hide sent messages and rows flagged deleted; the item form also
			// narrows the result to one id.
			qb.appendWhere("is_outbox=0 and deleted=0");
			break;

		case 2:
			qb.setTables("dmmessages");
			qb.setProjectionMap(sTweetsProjectionMap);
			// For directs/42, getPathSegments() is [directs, 42], so this appends id=42 and
			// is_outbox=0 and deleted=0.
			qb.appendWhere("id=" + uri.getPathSegments().get(1) + " and is_outbox=0 and deleted=0");
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "created_at desc";
		} else {
			orderBy = sortOrder;
		}

		// Get the database and run the query
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;

	}

	public void finalize() {
		try{
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return 0;
	}

	/**
	 * Opens TwitterApiPlus.DATABASE_NAME at schema version 1; both creation and upgrade rerun
	 * TwitterApiPlus.initDB to set up the tables.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, TwitterApiPlus.DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			TwitterApiPlus.initDB(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			TwitterApiPlus.initDB(db);
		}

	}

}
