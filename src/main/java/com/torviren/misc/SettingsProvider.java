package com.torviren.misc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class SettingsProvider extends ContentProvider {

	public static final String NEW_MENTIONS = "new.mentions";
	public static final String NEW_TWEETS = "new.tweets";
	public static final String NEW_DIRECT = "new.direct";
	public static final String ADD_VALUE = "addvalue";
	public static final String VALUE = "value";
	public static final String JUMP_TO_TWEET = "jump_to_tweet";
	public static final String NEW_TEXT = "new.text";


	/**
	 * Cursor is used for retrieving information back to caller from query().
	 * Holds the value stored under the requested key.
	 */
	private static class MyCursor extends AbstractCursor
	{  
		public MyCursor(String key) {
			if (key.equals(NEW_MENTIONS)) {
				intValue = new_mentions;
			}
			if (key.equals(NEW_TWEETS)) {
				intValue = new_tweets;
			}
			if (key.equals(NEW_DIRECT)) {
				intValue = new_direct;
			}
			if (key.equals(JUMP_TO_TWEET)){
				longValue = jump_to_tweet;//the tweet id to jump to
			}
			if (key.equals(NEW_MENTIONS) || key.equals(NEW_TWEETS) || key.equals(NEW_DIRECT)) {
				stringValue = new Integer(intValue).toString();
			}
			if (key.equals(NEW_TEXT)) {
				stringValue = new_text;
			}

		}

		int intValue;
		String stringValue;
		long longValue;

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public int getCount()
		{ 
			return 1;		
		}

		@Override
		public String[] getColumnNames() {
			return new String[]{"test", "test2"};
		}

		@Override
		public double getDouble(int column)
		{        
			return 0;
		}

		@Override
		public float getFloat(int column)
		{
			return 0;
		}

		@Override
		public int getInt(int column)
		{
			return intValue;            
		}

		@Override
		public long getLong(int column)
		{
			return longValue;
		}

		@Override
		public short getShort(int column)
		{
			return 0;
		}

		@Override
		public String getString(int column)
		{
			return stringValue;
		}

		@Override
		public boolean isNull(int column)
		{
			return false;
		}

		@Override
		public void close() {
		}
	}

	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
		}
	}


	private static int new_mentions = 0;
	private static int new_tweets = 0;
	private static int new_direct = 0;
	private static String new_text = "";
	private static long jump_to_tweet = -1;

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		if (initialValues.containsKey(SettingsProvider.NEW_TEXT)) {
			new_text = (String) initialValues.get(SettingsProvider.NEW_TEXT);
		}
		if (initialValues.containsKey(SettingsProvider.NEW_TWEETS)) {
			if (initialValues.containsKey(SettingsProvider.ADD_VALUE)) {
				new_tweets+= (new Integer(initialValues.get(SettingsProvider.VALUE).toString())).intValue();
			}
			else { 
				new_tweets = (new Integer(initialValues.get(SettingsProvider.VALUE).toString()));	 
			}
		}
		if (initialValues.containsKey(SettingsProvider.NEW_DIRECT)) {
			if (initialValues.containsKey(SettingsProvider.ADD_VALUE)) {
				new_direct += (new Integer(initialValues.get(SettingsProvider.VALUE).toString())).intValue();
			}
			else { 
				new_direct = (new Integer(initialValues.get(SettingsProvider.VALUE).toString()));	 
			}
		}
		if (initialValues.containsKey(SettingsProvider.NEW_MENTIONS)) {
			if (initialValues.containsKey(SettingsProvider.ADD_VALUE)) {
				new_mentions+= (new Integer(initialValues.get(SettingsProvider.VALUE).toString())).intValue();
			}
			else { 
				new_mentions = (new Integer(initialValues.get(SettingsProvider.VALUE).toString()));	 
			}
		}
		if (initialValues.containsKey(SettingsProvider.JUMP_TO_TWEET)) {
			jump_to_tweet = (new Long(initialValues.get(SettingsProvider.VALUE).toString()));
			Log.i("SettingsProvider","Remember TweetID: "+jump_to_tweet);

		}

		return uri;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor myC = new MyCursor(selection);
		return myC;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
