/*
 * Builds suggested-account records from JSON and filters out accounts already followed.
 * parseSuggestedUserArray turns each array element into a SuggestedUser through the JSON
 * constructor, checks it with PostUpSuggestions.isUserFollowed, and keeps only those for which
 * that returns false. The nested "tu" object supplies the ad id, a status reduced to 1 or -1, and
 * an optional description override.
 */
package com.velratra.android.models.marketplace;

import android.util.Log;

import com.velratra.android.api.PostUpSuggestions;
import com.galvibex.misc.TwitterException;
import com.solronex.helper.util.SimpleMD5;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestedUser {
		public String name;
	    public String screenName;
	    public String profileImageUrl;
	    public long id;
	    private String postupAdID;
	    /**
	     * Starts at -1, and neither constructor here assigns it.
	     */
	    public long postupDisplayTrackingId=-1L;

	public String description;
    /**
     * Holds the 1 or -1 from getStringResourceIDForTuStatus, but stays 0 if JSON parsing stops
     * before the "tu" object is read.
     */
    private int tu_status;
    public int following;

	public SuggestedUser(long id, String name, String screenName, String description, String profileImageUrl, String status, String postupAdID){
		this.id=id;
		this.name=name;
		this.screenName=screenName;
		this.description=description;
		this.profileImageUrl=profileImageUrl;
		this.tu_status=getStringResourceIDForTuStatus(status);
        this.postupAdID=postupAdID;
	}



	public SuggestedUser(JSONObject _user) throws TwitterException {
		// A missing key stops parsing at that point, and the error is only printed, so later
		// fields keep their defaults (null or 0) instead of failing the call.
		try {
			this.id = _user.getLong("id");
			this.name = _user.getString("name");
			this.screenName = _user.getString("screen_name");
			this.description = _user.getString("description");
			this.profileImageUrl = _user.getString("profile_image_url");

            JSONObject tu = _user.getJSONObject("tu");

            this.tu_status=getStringResourceIDForTuStatus(tu.getString("sta"));
            this.postupAdID=tu.getString("id");
            // A "dsc" value in "tu" replaces the top-level description read above.
            if ( tu.has("dsc") ) {
                this.description=tu.getString("dsc");
            }

        } catch ( JSONException e) {
			e.printStackTrace();
		}

	}

	public static List<SuggestedUser> parseSuggestedUserArray(JSONArray _results){
		List<SuggestedUser> suggested_users=new ArrayList<SuggestedUser>();
		for(int i=0; i < _results.length(); i++ ){
			// The constructor catches its own JSON errors, so this catch only sees a getJSONObject
			// failure, such as an element that is not an object, and that element is skipped.
			try {
                SuggestedUser u=new SuggestedUser(_results.getJSONObject(i));
                if(!PostUpSuggestions.isUserFollowed(u)){
                    suggested_users.add(u);
                } else {
                    Log.i("SuggestedUser", "Discarding result: "+u.getScreenName());
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return suggested_users;
	}

	@Override
	public String toString(){
		return this.screenName;
	}

    /**
     * No separator comes before the digest: screenName "ann" with id 7 gives "ann_7" followed
     * directly by the SimpleMD5.MD5 result for profileImageUrl.
     */
    public String getAvatarHash(){
        return screenName + "_" + id + SimpleMD5.MD5(profileImageUrl);
    }

    public int getTu_status() {
        return tu_status;
    }

    /* 1 for a recognised "tu" status, -1 otherwise */
    public static int getStringResourceIDForTuStatus(String _stastus){
        int result=-1;
        // _stastus must be non-null, since equals is called on it.
        if(_stastus.equals("bst") || _stastus.equals("ron") || _stastus.equals("ftr")) {
            result=1;
        }
        return result;
    }




    public String getPostUpAdId() {
        return postupAdID;
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getScreenName() {
        return screenName;
    }
}
