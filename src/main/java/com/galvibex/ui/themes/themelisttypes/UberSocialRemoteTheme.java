/*
 * Holds a theme's id, name, description, icons, creator and download URL, filled either from
 * explicit values or from a JSON object. getImageHash derives a cache key from the URL, and
 * getIconDrawable returns null here, which InstalledTheme overrides with its drawable.
 */
package com.galvibex.ui.themes.themelisttypes;

import android.graphics.drawable.Drawable;

import com.solronex.helper.util.SimpleMD5;

import org.json.JSONException;
import org.json.JSONObject;

public class UberSocialRemoteTheme {
	public String id;
	public String icon;
	public String display_icon;
	private String name;
	public String description;
	public String creator;
	public String theme_url;
	boolean offical;

	public UberSocialRemoteTheme(String id, String name, String description,String icon, String theme_url,String creator,boolean offical) {
		super();
		this.id = id;
		this.icon = icon;
		this.display_icon = this.icon;
		this.name = name;
		this.description = description;
		this.creator = creator;
		this.theme_url = theme_url;
		this.offical = offical;
	}
	
	/**
	 * A missing required key throws JSONException, which is printed and swallowed, so fields after
	 * the failing key stay null while offical is still set.
	 */
	public UberSocialRemoteTheme(JSONObject jTheme,boolean offical){
		try {
			this.id = jTheme.getString("id");
			this.icon = jTheme.getString("remote_icon");
			// display_icon is optional and falls back to remote_icon.
			if (jTheme.has("display_icon")) {
				this.display_icon = jTheme.getString("display_icon");
			} else {
				this.display_icon = icon;
			}
			this.name = jTheme.getString("name");
			this.description = jTheme.getString("description");
			this.creator = jTheme.getString("name");
			// The URL is a fixed prefix followed by the theme id.
			this.theme_url = "http://themes.example/get/" + jTheme.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.offical = offical;
	}

	
	public String getName() {
		return name;
	}
	
	public String getImageHash() {
		// Concatenating with the empty string turns a null URL into the text null, so hashing
		// still gets a string.
		return "theme_" + SimpleMD5.MD5("" + theme_url);
	}
	
	public Drawable getIconDrawable() {
		return null;
	}
	
	
}
