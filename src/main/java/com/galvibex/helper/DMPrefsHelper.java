/*
 * Stores the direct-message paging cursor, and the max id tied to it, in a private
 * SharedPreferences file. A lazily created singleton holds the application's base context, so get
 * must run after the application instance exists.
 */
package com.galvibex.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvibex.UberSocialApplication;

public class DMPrefsHelper {

    private static final String PREFS_NAME = "direct_message_preferences";
    private static final String PARAM_DM_NEXT_CURSOR = "PARAM_DM_NEXT_CURSOR";
    private static final String PARAM_DM_NEXT_CURSOR_LAST_MAX_ID = "PARAM_DM_NEXT_CURSOR_LAST_MAX_ID";


    private static DMPrefsHelper instance;

    private Context context;

    private DMPrefsHelper() {
        context = UberSocialApplication.getApp().getBaseContext();
    }

    public static DMPrefsHelper get(){
        if (instance == null){
            instance = new DMPrefsHelper();
        }
        return instance;
    }

    public void saveNextCursorInfo(String cursor, long maxId) {
        SharedPreferences.Editor prefs = getPrefs().edit();
        prefs.putString(PARAM_DM_NEXT_CURSOR, cursor);
        prefs.putLong(PARAM_DM_NEXT_CURSOR_LAST_MAX_ID, maxId);
        // commit writes synchronously, so both values are stored together before the method
        // returns.
        prefs.commit();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getNextCursor() {
        SharedPreferences prefs = getPrefs();
        return prefs.getString(PARAM_DM_NEXT_CURSOR, null);
    }

    public long getNextCursorMaxId() {
        SharedPreferences prefs = getPrefs();
        // Returns -1 when no max id has been saved.
        return prefs.getLong(PARAM_DM_NEXT_CURSOR_LAST_MAX_ID, -1l);
    }
}
