/*
 * Keeps saved search queries in the local savedsearches table in step with the remote service
 * reached through TwitterApiWrapper. Lookups load a row by its exact query text. save registers a
 * new query with the server and then inserts it locally with the remote id the server returned,
 * while syncSavedSearches copies a JSON array of remote searches into the table. Deletion goes the
 * other way: the remote copy is removed first, and the local row is deleted only if that call did
 * not throw.
 */
package com.velratra.android.twitter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galvibex.misc.TwitterException;
import com.galvibex.helper.DBHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedSearch {

    public static final String TAG = "SavedSearch";
    public static final String SAVEDSEARCHES_TABLE = "savedsearches";

    String searchstring;
    boolean enablealert;
    int account; // used to identify against which account the saved search has been saved.
    long remote_id;
    boolean nearbysearch;

    public SavedSearch(String searchstring, boolean enablealert, int account, long remote_id, boolean nearbysearch) {
        this.searchstring = searchstring;
        this.enablealert = enablealert;
        this.account = account;
        this.remote_id = remote_id;
        this.nearbysearch = nearbysearch;
    }

    /**
     * Used by getSavedSearch as the starting object before the JSON fields are filled in; -1 marks
     * the account and remote id as not set.
     */
    public SavedSearch() {
        searchstring = "";
        enablealert = false;
        account = -1;
        remote_id = -1;
        nearbysearch = false;
    }

    /**
     * Loads the first row whose searchstring equals the given text exactly. If no row matches,
     * every field keeps its Java default (null text, remote_id 0), and save and destroySavedSearch
     * read that as "not found".
     */
    public SavedSearch(SQLiteDatabase db, String searchstring) {
        String[] strings = { "id","searchstring","enablealert","account ","remote_id", "nearbysearch" };
        Cursor c = db.query(SAVEDSEARCHES_TABLE, strings, "searchstring = ?", new String[]{ searchstring }, null, null, "searchstring");
        if (c.getCount()!=0) {
            c.moveToFirst();
            this.searchstring =c.getString(1);
            this.enablealert =c.getInt(2)>0;
            this.account =c.getInt(3);
            this.remote_id =c.getLong(4);
            this.nearbysearch =c.getInt(5)>0;
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Creates a saved search only when the local lookup finds no row with a positive remote id. It
     * asks the server first, then stores the text, the alert and nearby flags, the current account
     * id and the server's remote id. It returns true only if the insert reports a row id above
     * zero. A query already stored with a remote id, or any exception during the insert, gives
     * false.
     */
    public static boolean save(SQLiteDatabase db, TwitterApiWrapper api, String searchstring, int enablealert, boolean nearbysearch) {
        SavedSearch s;
        boolean success = false;
        s = new SavedSearch(db, searchstring);
        if (s.remote_id<=0) {
            // The looked-up object is replaced by the server's answer, so s.remote_id now holds
            // the id the server assigned, and that id is what gets stored.
            s = api.saveSearch(searchstring);
            try {
                ContentValues values = new ContentValues();
                values.put("searchstring", searchstring);
                values.put("nearbysearch", nearbysearch);
                values.put("account", api.getAcount().getAccount_id());
                values.put("enablealert", enablealert);
                values.put("remote_id", s.remote_id);
                success = DBHelper.dbLockSafeInsert(db, SAVEDSEARCHES_TABLE, null, values)>0;
            } catch (Exception e) {
                success = false;
            }
        } else {
            success = false;
        }
        return success;
    }


    /**
     * Builds a saved search object from a JSON input.
     */
    public static SavedSearch getSavedSearch(String jsonString) {
        Log.i(TAG, jsonString);
        SavedSearch s;
        // Expects an object with a "query" string and a numeric "id". Bad JSON or a missing key
        // makes the method return null instead of throwing.
        try {
            JSONObject object = new JSONObject(jsonString);
            s = new SavedSearch();
            s.searchstring = object.getString("query");
            s.remote_id = object.getLong("id");
        } catch (JSONException e) {
            s = null;
            e.printStackTrace();
        }
        return s;
    }


    /**
     * Inserts one row per array element, taking its query and id and tagging it with the current
     * account. enablealert and nearbysearch are not set here. A parse error ends the loop, so rows
     * inserted for earlier elements stay and later elements are skipped.
     */
    public static void syncSavedSearches(SQLiteDatabase db, TwitterApiWrapper api, String resultString) {
        try {
            JSONArray jsonArray = new JSONArray(resultString);
            for (int i=0;i< jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                // populate fields
                String searchstring = obj.getString("query");
                long remote_id = obj.getLong("id");

                ContentValues values = new ContentValues();
                values.put("searchstring", searchstring);
                values.put("account", api.getAcount().getAccount_id());
                values.put("remote_id", remote_id);
                db.insert(SavedSearch.SAVEDSEARCHES_TABLE, null, values);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Removes the server copy first. If that throws a TwitterException, the method returns early
     * and the local row is left in place.
     */
    public void delete(SQLiteDatabase db, TwitterApiWrapper api) {
        // try to remove from server
        try {
            api.saveSearchDelete(this.remote_id);
        } catch (TwitterException e) {
            Log.e(TAG, "Could not delete saved search from server", e);
            return;
        }
        // remove from database
        try {
            // Uses LIKE on the query text, so % and _ inside a search string act as wildcards. Any
            // SQLException here is ignored.
            db.delete(SAVEDSEARCHES_TABLE, "searchstring LIKE ?", new String[]{ String.valueOf(this.searchstring) });
        } catch (SQLException e) {

        }

    }

    /**
     * Deletes only when the local lookup found a row, because the lookup leaves searchstring null
     * otherwise.
     */
    public static void destroySavedSearch(SQLiteDatabase db, TwitterApiWrapper api, String searchstring) {
        SavedSearch s = new SavedSearch(db, searchstring);
        if (s.searchstring != null) {
            s.delete(db,api);
        }
    }

}
