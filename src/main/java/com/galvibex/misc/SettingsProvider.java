package com.galvibex.misc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * provides basic fakish content provider, to provide info what is happening on service. This one is used to provide number of new tweets, messages and mentions to
 * widgets. This is quite easy method to pass values between GalvibexAlarmReceivers and Widgets.
 * currently it uses in memory static variables which means that values will reset when the process is killed by system.
 * 
 */
public class SettingsProvider extends ContentProvider {

	private static int new_mentions=0;
	private static int new_tweets=0;
	private static int new_direct=0;
	private static String new_text="";
	
	private static long jump_to_tweet=-1;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}	
	public static final String NEW_MENTIONS="new.mentions";
	public static final String NEW_TWEETS="new.tweets";
	public static final String NEW_DIRECT="new.direct";
	public static final String NEW_TEXT="new.text";
	public static final String JUMP_TO_TWEET="jump_to_tweet";
	
	
	/**
	 * "addvalue" string, putting this key into ContentValues makes the value be added to the current one in the content provider, rather than replacing it<br>
	 * so when a caller puts value 1 with this key, 1 is added to the current number of new tweets.
	 */
	public static final String ADD_VALUE="addvalue";
	public static final String VALUE="value";
	
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if(values.containsKey(NEW_TEXT))
			new_text=(String)values.get(NEW_TEXT);
		if(values.containsKey(NEW_TWEETS)){
			if(values.containsKey(ADD_VALUE))
				new_tweets+=new Integer(values.get(VALUE).toString());
			else
				new_tweets = new Integer(values.get(VALUE).toString());
		}
		if(values.containsKey(NEW_DIRECT)){
			if(values.containsKey(ADD_VALUE))
				new_direct+=new Integer(values.get(VALUE).toString());
			else
				new_direct = new Integer(values.get(VALUE).toString());
		}
		if(values.containsKey(NEW_MENTIONS)){
			if(values.containsKey(ADD_VALUE))
				new_mentions+=new Integer(values.get(VALUE).toString());
			else
				new_mentions = new Integer(values.get(VALUE).toString());
		}
		
		if(values.containsKey(JUMP_TO_TWEET)){
			jump_to_tweet =new Long(values.get(VALUE).toString());
			Log.i("SettingsProvider","Remember TweetID: "+jump_to_tweet);
		}
		
		return uri;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * returns MyCursor object associated with particular key <bR>
	 * the key is passed as selection and can be one of following: NEW_DIRECT, NEW_MENTIONS, NEW_TWEETS, NEW_TEXT, JUMP_TO_TWEET<br>
	 * I'm depending here on string constants being equal <br> 
	 * to key which is passed inside query. Be careful
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {		
		Cursor cursor = new MyCursor(selection);
		return cursor;
	}

	/**
	 * simple cursor wrapper, to provide some rough content, abstracted away from 
	 * direct use of values and logic inside query 
	 *
	 */
	private static class MyCursor extends AbstractCursor{
		public MyCursor(String key) {
			if(key.equals(NEW_MENTIONS))
					this.intValue=new_mentions;
			if(key.equals(NEW_TWEETS))
				this.intValue=new_tweets;
			if(key.equals(NEW_DIRECT))
				this.intValue=new_direct;
			
			if(key.equals(JUMP_TO_TWEET))
				this.longValue=jump_to_tweet;
			
			if(key.equals(NEW_MENTIONS) || key.equals(NEW_TWEETS) || key.equals(NEW_DIRECT))
				this.stringValue=new Integer(intValue).toString();
			if(key.equals(NEW_TEXT))
				this.stringValue=new_text;
		}
		int intValue;
		long longValue;

		String stringValue;


		@Override
		public void close() {
			
		}


		@Override
		public int getColumnCount() {
			return 2;
		}


		@Override
		public String[] getColumnNames() {
			return new String[] {"test","test2"};
		}


		@Override
		public int getCount() {
			return 1;
		}


		@Override
		public double getDouble(int column) {
			return 0;
		}


		@Override
		public float getFloat(int column) {
			return 0;
		}


		@Override
		public int getInt(int column) {
			return intValue;
		}


		@Override
		public long getLong(int column) {
			return longValue;
		}


		@Override
		public short getShort(int column) {
			return 0;
		}


		@Override
		public String getString(int column) {
			return stringValue;
		}


		@Override
		public boolean isNull(int column) {
			return false;
		}
		
		
	}
	
	@Override
	public void finalize()
	{
		try {
			super.finalize();
		} catch (Throwable e) {
			// eat
		}
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
