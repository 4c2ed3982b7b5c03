/*
 * Wraps one app-content entry parsed from JSON (its purpose, type and text) and writes that text
 * into SharedPreferences. getList builds one instance per array element. saveToSettings keys the
 * text by the app token followed by the lower-cased purpose.
 */
package com.velratra.android.models.collegehoops;

import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UberAppContents {
    String purpose;
    String contentType;
    String content;


    /**
     * Fields are read in order content, contentType, purpose; a missing key silently stops
     * parsing, leaving that field and any later ones null.
     */
    public UberAppContents(JSONObject jScreen)  {
        try {
            this.content = jScreen.getString("content");
            this.contentType = jScreen.getString("contentType");
            this.purpose = jScreen.getString("purpose");
        } catch (JSONException e) {

        }
    }

    public static ArrayList<UberAppContents> getList(JSONArray deals) throws JSONException{
        ArrayList<UberAppContents> list = new ArrayList<UberAppContents>();
        for (int i=0; i < deals.length(); i++) {
            list.add(new UberAppContents(deals.getJSONObject(i)));
        }
        return list;
    }

    public String getPreferencesKey(){
        return UberAppContents.getPreferencesKeyForPurpose(this.purpose);

    }


    /**
     * A null purpose throws NullPointerException here.
     */
    public static String getPreferencesKeyForPurpose(String purpose){
        return purpose.toLowerCase();
    }

    /**
     * Only stages the value, so the caller must commit or apply the editor. For example, token
     * "abc" with purpose "Splash" gives the key "abcsplash".
     */
    public void saveToSettings(String app_token,SharedPreferences.Editor settings){
        settings.putString(app_token+this.getPreferencesKey(),this.content);
    }
}
