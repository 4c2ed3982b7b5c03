/*
 * Parses leaderboard-style user entries (view count, screen name, rank, profile image URL) from
 * JSON. Through the icon interface it exposes the image URL and a hash-based key derived from that
 * URL.
 */
package com.velratra.android.models.collegehoops;

import com.velratra.android.models.ubergiving.UberGivingIconize;
import com.solronex.helper.util.SimpleMD5;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UberHoopsUser implements UberGivingIconize {
    public int totalViewCount;
    public String screenName;
    int rank;
    String profileImageUrl;

    /**
     * On a missing key the stack trace is printed, and that field and any later ones keep their
     * defaults (0 or null).
     */
    public  UberHoopsUser(JSONObject jTemplate) {
        try {
            this.totalViewCount = jTemplate.getInt("totalViewCount");
            this.screenName = jTemplate.getString("screenName");
            this.rank = jTemplate.getInt("rank");
            this.profileImageUrl = jTemplate.getString("profileImageUrl");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<UberHoopsUser> getList(JSONArray jUsers) throws JSONException{
        ArrayList<UberHoopsUser> list = new ArrayList<UberHoopsUser>();
        for (int i=0; i< jUsers.length(); i++) {
            list.add(new UberHoopsUser(jUsers.getJSONObject(i)));
        }
        return list;
    }

    @Override
    public String getImageHash() {
        // Concatenating with "" turns a null URL into the string "null", so MD5 always receives a
        // non-null input; the lower-cased digest gets a "user_" prefix.
        return "user_" + SimpleMD5.MD5("" + this.profileImageUrl).toLowerCase();
    }

    @Override
    public String getIconUrl() {
        return this.profileImageUrl;
    }

}
