package com.galvibex.provider;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.galvibex.model.twitter.CommunicationEntity;

/**
 * This provider allows the usage of the cached mentions by external sources, the same way
 * TweetProvider does for all tweets: its query, limited to the mentions. Data in 'tweetcache'
 * table won't be changed by this provider.
 *
 */
public class MentionsProvider extends TweetProvider {

	  public static final String AUTHORITY = "com.galvibex.ubersocial.provider.Mentions";
	  public static final Uri CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/tweets");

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
		Uri tweets;
        switch (sUriMatcher.match(uri)) {
        case MENTIONS:
                tweets = TweetProvider.CONTENT_URI;
                break;
        case MENTION_ID:
                tweets = ContentUris.withAppendedId(TweetProvider.CONTENT_URI, ContentUris.parseId(uri));
                break;
        default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = super.query(tweets, projection,
                DatabaseUtils.concatenateWhere(selection, "type=?"),
                DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { String.valueOf(CommunicationEntity.MESSAGE_TYPE_MENTION) }), sortOrder);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
	}
}
