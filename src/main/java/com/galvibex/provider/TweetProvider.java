/*
 * Gives read-only ContentProvider access to public, non-deleted rows of the "tweetcache" table,
 * either the whole list or one row by numeric id. sUriMatcher turns "tweets" and "tweets/<number>"
 * into codes that getType and query switch on. onCreate builds the database helper, and each query
 * opens a readable database through it. Results are limited to the columns in projectionMap and
 * ordered newest first unless the caller gives an order.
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

/**
 * This provider allows the usage of the existing tweet data by external sources.
 * Data in 'tweetcache' table won't be changed by this provider.
 *
 */
public class TweetProvider extends ContentProvider {
	
	  public static final String AUTHORITY = "com.galvibex.ubersocial.provider.Tweet";
	  public static final Uri CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/tweets");
	  
	  /**
	   * Protected so subclasses can reuse the helper and the connection; database is replaced on
	   * each query call.
	   */
	  protected UTDatabaseOpenHelper dbHelper;
      protected SQLiteDatabase database;
	  
	  private static final UriMatcher sUriMatcher;
	  /**
	   * Static, so all instances share it. It has no "deleted" key, so that column can filter rows
	   * but cannot be requested in a projection.
	   */
	  protected static HashMap<String, String> projectionMap;

	  private static final int TWEETS = 1;
	  private static final int TWEET_ID = 2;	  
	  
	  static {
		  sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		  sUriMatcher.addURI(AUTHORITY, "tweets", TWEETS);
		  // "#" matches only digits, so tweets/7 gives TWEET_ID and any other suffix gives no
		  // match.
		  sUriMatcher.addURI(AUTHORITY, "tweets/#", TWEET_ID);
		  
		  projectionMap = new HashMap<String, String>();
		  projectionMap.put("id", "id");
		  projectionMap.put("message", "message");
		  projectionMap.put("created_at", "created_at");
		  projectionMap.put("is_public", "is_public");
		  projectionMap.put("tsource", "tsource");
		  projectionMap.put("favorite", "favorite");
		  projectionMap.put("user_name", "user_name");
		  projectionMap.put("user_screenname", "user_screenname");
		  projectionMap.put("user_avatar", "user_avatar");
		  projectionMap.put("sender_id", "sender_id");
		  projectionMap.put("retweeted_status_id", "retweeted_status_id");
		  projectionMap.put("target_user_id", "target_user_id");
		  
	  }

	@Override
	public String getType(Uri uri) {
		 // Unknown URIs throw an IllegalArgumentException instead of returning a type.
		 switch (sUriMatcher.match(uri)) {
         case TWEETS:
                 return "vnd.android.cursor.dir/vnd.galvibex.tweet";
         case TWEET_ID:
                 return "vnd.android.cursor.item/vnd.galvibex.tweet";
       default:
           throw new IllegalArgumentException("Unknown URI " + uri);
		 }
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	    String orderBy;

	    // Strict mode makes the builder check requested columns against projectionMap.
	    qb.setStrict(true);

	    database = dbHelper.getReadableDatabase();
        switch (sUriMatcher.match(uri)) {
        case TWEETS:
                qb.setTables("tweetcache");
                qb.setProjectionMap(projectionMap);
                // The caller's selection is ANDed with this filter, so private or deleted rows can
                // never be returned.
                qb.appendWhere("is_public=1 and deleted=0");
                break;
        case TWEET_ID:
                qb.setTables("tweetcache");
                qb.setProjectionMap(projectionMap);
                qb.appendWhere("id=" + uri.getPathSegments().get(1)
                		+" and is_public=1 and deleted=0"
                		);
                break;
        default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // If no sort order is specified use the default
        if (TextUtils.isEmpty(sortOrder)) {
                // By default, newest tweets come first.
                orderBy = "created_at desc";
        } else {
                orderBy = sortOrder;
        }

        // Run the query
        Cursor c = qb.query(database, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // The cursor stays open, and closing it is the caller's job.
        return c;
		
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insert returns null, and delete and update report 0 affected rows.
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


	@Override
	public boolean onCreate() {
		// The helper is created here, but the database is opened only when query runs.
		dbHelper = new UTDatabaseOpenHelper(getContext());
        return true;
	}


}
