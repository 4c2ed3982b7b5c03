package com.galvibex.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Settings ContentProvider<br>
 * Holds counters and values pushed in via insert,
 * for example to navigate directly to a special tweet. 
 */
public class SettingsProvider extends ContentProvider {

	  public static final String NEW_DIRECT = "new.direct";
	  public static final String NEW_INNERCIRCLE = "new.innercircle";
	  public static final String NEW_MENTIONS = "new.mentions";
	  public static final String NEW_TWEETS = "new.tweets";
	  public static final String NEW_TEXT = "new.text";
	  public static final String JUMP_TO_TWEET = "jump_to_tweet";

	  public static final String ADD_VALUE = "addvalue";
	  public static final String VALUE = "value";
	  
	  private static long jump_to_tweet =-1;
	  private static int new_tweets=0, new_mentions=0, new_direct=0, new_innercircle=0;
	  private static String new_text="";

	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}

	@Override
	public String getType(Uri uri) {
        return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MyCursor mc=new MyCursor(selection);

        return mc;
	}
	
	@Override
	public boolean onCreate() {
        return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		//replace or add to the stored values for the keys given
		if(values.containsKey(NEW_TEXT))
			new_text=(String)values.get(NEW_TEXT);
		
		if(values.containsKey(NEW_TWEETS))
			if(values.containsKey(ADD_VALUE))
				new_tweets += new Integer(values.get(VALUE).toString()).intValue();
			else
				new_tweets=new Integer(values.get(VALUE).toString());
		
		if(values.containsKey(NEW_DIRECT))
			if(values.containsKey(ADD_VALUE))
				new_direct += new Integer(values.get(VALUE).toString()).intValue();
			else
				new_direct=new Integer(values.get(VALUE).toString());
		
		if(values.containsKey(NEW_INNERCIRCLE))
			if(values.containsKey(ADD_VALUE))
				new_innercircle += new Integer(values.get(VALUE).toString()).intValue();
			else
				new_innercircle=new Integer(values.get(VALUE).toString());
		
		if(values.containsKey(NEW_MENTIONS))
			if(values.containsKey(ADD_VALUE))
				new_mentions += new Integer(values.get(VALUE).toString()).intValue();
			else
				new_mentions=new Integer(values.get(VALUE).toString());
		
		if(values.containsKey(JUMP_TO_TWEET)) {
			jump_to_tweet=new Long(values.get(VALUE).toString()).longValue();
			Log.i("SettingsProvider", "Remember TweetID: "+jump_to_tweet);
		}
		
		return uri;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	static long getJumpToTweet() {
		return jump_to_tweet;
	}

	static int getNewDirect() {
		return new_direct;
	}

	static int getNewInnercircle() {
		return new_innercircle;
	}

	static int getNewMentions() {
		return new_mentions;
	}

	static String getNewText() {
		return new_text;
	}

	static  int getNewTweets() {
		return new_tweets;
	}

	private static class MyCursor extends AbstractCursor {

        long longValue;
		String stringValue;
        int intValue;

        public MyCursor(final String column) {
            super();

            if(column.equals(NEW_MENTIONS))
                intValue=getNewMentions();
            if(column.equals(NEW_TWEETS))
                intValue=getNewTweets();
            if(column.equals(NEW_DIRECT))
                intValue=getNewDirect();
            if(column.equals(NEW_INNERCIRCLE))
                intValue=getNewInnercircle();
            if(column.equals(JUMP_TO_TWEET))
                longValue=getJumpToTweet();

            if(column.equals(NEW_MENTIONS) || column.equals(NEW_TWEETS) || column.equals(NEW_DIRECT)  || column.equals(NEW_INNERCIRCLE))
                stringValue=(new Integer(intValue)).toString();

            if(column.equals(NEW_TEXT))
                stringValue=getNewText();
        }

        @Override
        public void close() {
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public String[] getColumnNames() {
            String[] s={"test", "test2"};
            return s;
        }

        @Override
        public String getString(int i) {
            return stringValue;
        }

        @Override
        public short getShort(int i) {
            return 0;
        }

        @Override
        public int getInt(int i) {
            return intValue;
        }

        @Override
        public long getLong(int i) {
            return longValue;
        }

        @Override
        public float getFloat(int i) {
            return 0;
        }

        @Override
        public double getDouble(int i) {
            return 0;
        }

        @Override
        public boolean isNull(int i) {
            return false;
        }
    }
}
