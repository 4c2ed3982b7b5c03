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
import com.galvibex.model.twitter.CommunicationEntity;

/**
 * This provider allows the usage of the cached mentions by external sources, the same way
 * TweetProvider does for all tweets. Data in 'tweetcache' table won't be changed by this provider.
 *
 */
public class MentionsProvider extends ContentProvider {

	  public static final String AUTHORITY = "com.galvibex.ubersocial.provider.Mentions";
	  public static final Uri CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/tweets");

	  private UTDatabaseOpenHelper dbHelper;
      private SQLiteDatabase database;

	  private static final UriMatcher sUriMatcher;

	  private static final int MENTIONS = 1;
	  private static final int MENTION_ID = 2;

	  static {
		  sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		  sUriMatcher.addURI(AUTHORITY, "tweets", MENTIONS);
		  sUriMatcher.addURI(AUTHORITY, "tweets/#", MENTION_ID);
	  }

	@Override
	public String getType(Uri uri) {
		 switch (sUriMatcher.match(uri)) {
         case MENTIONS:
                 return "vnd.android.cursor.dir/vnd.galvibex.mention";
         case MENTION_ID:
                 return "vnd.android.cursor.item/vnd.galvibex.mention";
       default:
           throw new IllegalArgumentException("Unknown URI " + uri);
		 }
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	    String orderBy;

	    qb.setStrict(true);

	    database = dbHelper.getReadableDatabase();
        switch (sUriMatcher.match(uri)) {
        case MENTIONS:
                qb.setTables("tweetcache");
                qb.setProjectionMap(TweetProvider.projectionMap);
                qb.appendWhere("type=" + CommunicationEntity.MESSAGE_TYPE_MENTION);
                break;
        case MENTION_ID:
                qb.setTables("tweetcache");
                qb.setProjectionMap(TweetProvider.projectionMap);
                qb.appendWhere("id=" + uri.getPathSegments().get(1)
                		+ " and is_public=1 and deleted=0"
                		+ " and type=" + CommunicationEntity.MESSAGE_TYPE_MENTION);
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

        // Run the query
        Cursor c = qb.query(database, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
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
		dbHelper = new UTDatabaseOpenHelper(getContext());
        return true;
	}


}
