/*
 * Gives read-only access, through an Android ContentProvider, to direct-message rows of the local
 * "tweetcache" SQLite table. sUriMatcher maps "directs" to the whole set and "directs/<number>" to
 * one row, and getType and query switch on those codes. onCreate only builds the database helper,
 * and each query call opens a readable database through it. query keeps rows with is_outbox=0,
 * deleted=0 and type=3, and only columns named in the projection map can be requested.
 */
package com.galvibex.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.galvibex.dao.sqlite.UTDatabaseOpenHelper;

import java.util.HashMap;

public class DirectMessageProvider extends ContentProvider {
	
	  public static final String AUTHORITY = "com.galvibex.ubersocial.provider.DirectMessage";
	  public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/directs");

	  private UTDatabaseOpenHelper dbHelper;
      /**
       * Reassigned on every query call, so it holds the database opened by the latest query.
       */
      private SQLiteDatabase db;
	  
	  private static final UriMatcher sUriMatcher;
	  /**
	   * Each key maps to the same column name, so cursor columns keep the table's names. A
	   * requested column that is not a key here is rejected by the query builder.
	   */
	  private static HashMap<String, String> sTweetsProjectionMap;
	  private static final int DIRECTS = 1;
	  private static final int DIRECT_ID = 2;
	  	  
	  static {
		  sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		  sUriMatcher.addURI(AUTHORITY, "directs", DIRECTS);
		  // "#" matches only a numeric segment: directs/42 gives DIRECT_ID, while directs/abc
		  // gives no match and later an IllegalArgumentException.
		  sUriMatcher.addURI(AUTHORITY, "directs/#", DIRECT_ID);
		  
		  sTweetsProjectionMap = new HashMap<String, String>();
		  sTweetsProjectionMap.put("id", "id");
		  sTweetsProjectionMap.put("sender_id", "sender_id");
		  sTweetsProjectionMap.put("message", "message");
		  sTweetsProjectionMap.put("created_at", "created_at");
		  sTweetsProjectionMap.put("is_outbox", "is_outbox");
		  sTweetsProjectionMap.put("deleted", "deleted");
		  sTweetsProjectionMap.put("tsource", "tsource");
		  sTweetsProjectionMap.put("user_name", "user_name");
		  sTweetsProjectionMap.put("user_screenname", "user_screenname");
		  sTweetsProjectionMap.put("user_avatar", "user_avatar");
		  sTweetsProjectionMap.put("target_screenname", "target_screenname");
		  sTweetsProjectionMap.put("target_user_id", "target_user_id");
		  sTweetsProjectionMap.put("target_username", "target_username");
		  sTweetsProjectionMap.put("target_avatar", "target_avatar");
		  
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
	public String getType(Uri uri) {
		 // The "dir" type describes the whole set and the "item" type a single row. Unmatched URIs
		 // throw instead of returning null.
		 switch (sUriMatcher.match(uri)) {
         case DIRECTS:
                 return "vnd.android.cursor.dir/vnd.galvibex.directmessage";
         case DIRECT_ID:
                 return "vnd.android.cursor.item/vnd.galvibex.directmessage";
       default:
           throw new IllegalArgumentException("Unknown URI " + uri);
		 }
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	    String orderBy;

	    // Strict mode makes the builder check the requested columns against the projection map.
	    qb.setStrict(true);

	    db = dbHelper.getReadableDatabase();
	    db.setLockingEnabled(false);
        switch (sUriMatcher.match(uri)) {
        case DIRECTS:
                qb.setTables("tweetcache");
                qb.setProjectionMap(sTweetsProjectionMap);
                qb.appendWhere("is_outbox=0 and deleted=0 and type=3");
                break;
        case DIRECT_ID:
                qb.setTables("tweetcache");
                qb.setProjectionMap(sTweetsProjectionMap);
                qb.appendWhere("id=" + uri.getPathSegments().get(1)
                		+ " and is_outbox=0 and deleted=0"
                		+ " and type=3");
                break;
        default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // If no sort order is specified use the default
        if (TextUtils.isEmpty(sortOrder)) {
                // By default, newest messages come first.
                orderBy = "created_at desc";
        } else {
                orderBy = sortOrder;
        }

        // Run the query
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // The cursor is returned open, and the caller must close it.
        return c;
		
	}
	
	@Override
	public boolean onCreate() {
		// No database is opened here; query opens one on first use.
		dbHelper = new UTDatabaseOpenHelper(getContext());
        return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insert returns null, and delete and update report 0 rows, so no write reaches the table
		// through this provider.
		return null;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
