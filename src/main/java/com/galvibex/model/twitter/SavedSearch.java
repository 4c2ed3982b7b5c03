package com.galvibex.model.twitter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galvibex.helper.DBHelper;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.solronex.net.api.twitter.TwitterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedSearch
{
	String searchstring;
	boolean enablealert;
	boolean nearbysearch;
	int account;
	long remote_id;

	public final static String SAVEDSEARCHES_TABLE = "savedsearches"; // table holding the saved searches
	
	public static final String TAG = "SavedSearch";

	public SavedSearch()
	{
		searchstring = "";
		enablealert = false;
		account = -1;
		remote_id = -1;
		nearbysearch = false;
	}

	public SavedSearch(String searchstring, boolean enablealert, int account, long remote_id, boolean nearby_search)
	{
		this.searchstring = searchstring;
		this.enablealert = enablealert;
		this.account = account;
		this.remote_id = remote_id;
		this.nearbysearch = nearby_search;
	}

	/**
	 * Matches the exact searchstring and takes the first row ordered by searchstring. With no
	 * match the fields keep Java defaults: searchstring null, remote_id 0.
	 */
	public SavedSearch(SQLiteDatabase db, String searchstring)
	{
		Cursor c = db.query(SAVEDSEARCHES_TABLE, 
				new String[] {"id", "searchstring", "enablealert", "account ", "remote_id", "nearbysearch"}
				, "searchstring = ?",
				new String[] {searchstring},
				null,
				null,
				"searchstring");
		if (c.getCount() == 0) {
			c.close();
			return;
		}
		
		c.moveToFirst();
		this.searchstring = c.getString(1);
		// Any positive stored value counts as true.
		this.enablealert = c.getInt(2)>0?true:false;
		this.account = c.getInt(3);
		this.remote_id = c.getLong(4);
		this.nearbysearch = c.getInt(5)>0?true:false;
		c.moveToNext();
		c.close();
	}

	
	/**
	 * returns the id of the account that owns this saved search
	 */
	public int getAccountId() {
		return this.account;
	}
	
	/**
	 * creates a SavedSearch object using data from a JSON string. Used to deserialize the data that was returned from twitter
	 * @param data the JSON string
	 * @return the saved search, or null if the data could not be parsed
	 */
	public static SavedSearch getSavedSearch(String data)
	{
		Log.i(TAG, data);
		try
		{
			JSONObject o = new JSONObject(data);
			SavedSearch savedSearch = new SavedSearch();
			savedSearch.searchstring = o.getString("query");
			savedSearch.remote_id = o.getLong("id");
			return savedSearch;
		}
		catch (JSONException je)
		{
			je.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Synchronize a search taken from twitter and store it in the local search table
	 * @param db an open database
	 * @param mApiWrapper api wrapper
	 * @param savedsearches the list from twitter
	 */
	public static void syncSavedSearches(SQLiteDatabase db, TwitterApiWrapper mApiWrapper, String savedsearches)
	{
		// Every entry is inserted as a new row without enablealert or nearbysearch. Rows inserted
		// before a parse error stay in the table.
		try
		{
			JSONArray saved  = new JSONArray(savedsearches);
			for (int i=0;i<saved.length();i++)
			{
				JSONObject o = saved.getJSONObject(i);
				String searchstring = o.getString("query");
				long remote_id = o.getLong("id");
				ContentValues values = new ContentValues();
				values.put("searchstring", searchstring);
				values.put("account", mApiWrapper.getAccount().getAccountId());
				values.put("remote_id", remote_id);
				db.insert(SAVEDSEARCHES_TABLE, null, values);
			}
		}
		catch (JSONException je)
		{
			je.printStackTrace();
		}
	}
	
	public static boolean save(SQLiteDatabase db, TwitterApiWrapper mApiWrapper, String searchstring, int enablealert, boolean nearbysearch)
	{
		SavedSearch ssearch = new SavedSearch(db,searchstring);
		// A saved search with exactly this string blocks the
		// save.
		if (ssearch.remote_id > 0) return false;   // already exists
		
		SavedSearch savedSearch = mApiWrapper.saveSearch(searchstring);
		// The search is created remotely before the local insert. Any exception there, including
		// from a null savedSearch, returns false.
		try
		{
			ContentValues values = new ContentValues();
			values.put("searchstring", searchstring);
			values.put("nearbysearch", nearbysearch);
			values.put("account", mApiWrapper.getAccount().getAccountId());
			values.put("enablealert", enablealert);
			values.put("remote_id", savedSearch.remote_id);
			long result = DBHelper.dbLockSafeInsert(db, SAVEDSEARCHES_TABLE, null, values);
			return (result > 0);
		}
		catch (Exception se)
		{
		}
		return false;
	}
	
	public static boolean destroySavedSearch(SQLiteDatabase db, TwitterApiWrapper mApiWrapper, String searchstring)
	{
		SavedSearch existingSearch = new SavedSearch(db, searchstring);
		return existingSearch.delete(db, mApiWrapper);
	}
	
	/**
	 * Remote deletion comes first; if it fails, the local row is kept and false is returned. Local
	 * SQL errors are ignored and still return true.
	 */
	public boolean delete(SQLiteDatabase db, TwitterApiWrapper mApiWrapper) {
		try {
			mApiWrapper.saveSearchDelete(remote_id);
		} catch (TwitterException e) {
			return false;
		}

		try {
			// Only rows whose searchstring matches exactly are deleted.
			db.delete(SAVEDSEARCHES_TABLE, "searchstring = ?", new String[] {String.valueOf(searchstring)});
		} catch (SQLException se) {
		}
		return true;
	}
	
}
