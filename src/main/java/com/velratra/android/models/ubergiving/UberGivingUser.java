/*
 * Parses a giving-program user from a JSON wrapper. Account fields come from the nested "user"
 * object and its "twitterUser", while status, points and an optional LoyaltyCampaign sit on the
 * outer object. getList builds one user per array element, and the icon methods use the Twitter
 * profile image.
 */
package com.velratra.android.models.ubergiving;

import android.util.Log;

import com.solronex.helper.util.SimpleMD5;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UberGivingUser implements UberGivingIconize {
    public final String TAG = "UberGivingUser";
    public int id;
    String email;
    public String name;
    Date dateOfBirth;
    public String screenName;
    /**
     * These stay 0 if parsing stops before the outer point keys are read.
     */
    public int point = 0;
    public int lifeTimePoint = 0;
    public String status;
    public String twitter_profile_image_url;
    public long twitter_id;
    public LoyaltyCampaign loyaltyCampaign;

    public UberGivingUser(JSONObject user) {
        // Steps run in order, and any JSON or date failure is only printed, so an error skips
        // everything after it; for example, a missing "twitterUser" leaves the Twitter fields and
        // loyaltyCampaign unset.
        try {
            JSONObject userJ = user.getJSONObject("user");
            if (userJ.has("id")) {
                this.id = userJ.getInt("id");
            }
            this.name = userJ.getString("name");
            this.screenName = userJ.getString("screenName");
            if (userJ.has("email")) {
                this.email = userJ.getString("email");
            }
            if (userJ.has("dateOfBirth")) {
                this.dateOfBirth = new Date(Date.parse(userJ.getString("dateOfBirth")));
            }
            // Runs even without a "dateOfBirth" key and logs null in that case.
            Log.i(TAG, "Parsed Date: " + this.dateOfBirth);

            this.status = user.getString("status");
            this.point = user.getInt("point");
            this.lifeTimePoint = user.getInt("lifeTimePoint");

            JSONObject twitterUser = userJ.getJSONObject("twitterUser");
            this.twitter_profile_image_url = twitterUser.getString("profileImageUrl");
            this.twitter_id = twitterUser.getLong("twitterId");

            if (user.has("loyaltyCampaign")) {
                this.loyaltyCampaign = new LoyaltyCampaign(user.getJSONObject("loyaltyCampaign"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "user: " + screenName + " points: " + point + " lifetimepoints: " + lifeTimePoint;
    }

    public static ArrayList<UberGivingUser> getList(JSONArray ubUsers) throws JSONException {
        ArrayList<UberGivingUser> result = new ArrayList<UberGivingUser>();
        // A non-object element makes getJSONObject throw out of the loop, and the partial list is
        // dropped.
        for (int i=0; i < ubUsers.length(); i++) {
            result.add(new UberGivingUser(ubUsers.getJSONObject(i)));
        }

        return result;
    }

    @Override
    public String getImageHash() {
        // A null image URL hashes as the text "null", and the "user_" prefix keeps these keys
        // apart from the charity and sponsor ones.
        return "user_" + SimpleMD5.MD5("" + this.twitter_profile_image_url).toLowerCase();

    }

    @Override
    public String getIconUrl() {
        return twitter_profile_image_url;
    }
}
