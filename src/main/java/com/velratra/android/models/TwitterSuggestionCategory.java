/*
 * Holds a named category of suggested users, either created empty with both slugs or filled from a
 * JSON object's name, category and users keys.
 */
package com.velratra.android.models;

import com.velratra.android.models.marketplace.SuggestedUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterSuggestionCategory {

	List<SuggestedUser> users;
	String name;
	String postup_slug;
	String twitter_slug;

	public TwitterSuggestionCategory(String twitter_slug, String postup_slug, String name) {
		this.name = name;
		this.twitter_slug = twitter_slug;
		this.postup_slug = postup_slug;
		this.users = new ArrayList<SuggestedUser>();
	}

	public List<SuggestedUser> getUsers() {
		return users;
	}

	/**
	 * The JSON form sets no twitter_slug, and a JSONException leaves the fields not yet read,
	 * possibly users, null.
	 */
	public TwitterSuggestionCategory (JSONObject jsonObject) {
		try {
			name = jsonObject.getString("name");
			postup_slug = jsonObject.getString("category");
			users = SuggestedUser.parseSuggestedUserArray(jsonObject.getJSONArray("users"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getTwitterSlug() {
		return twitter_slug;
	}

	public String getPostUpSlug() {
		return postup_slug;
	}

	public String getName() {
		return name;
	}


}
