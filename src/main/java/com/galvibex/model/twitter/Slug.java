package com.galvibex.model.twitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category of suggested users, as users/suggestions lists them: its slug and how many users it
 * holds.
 */
public class Slug {

	private final String slug;
	private final int size;

	public Slug(JSONObject json) throws JSONException {
		slug = json.getString("slug");
		size = json.optInt("size");
	}

	public String getSlug() {
		return slug;
	}

	public int getSize() {
		return size;
	}
}
