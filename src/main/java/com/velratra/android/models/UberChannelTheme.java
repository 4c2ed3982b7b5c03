/*
 * Reads display settings for a channel from JSON: image addresses picked by screen density, a
 * version, and colors and bubble options that fall back to the field defaults. Each optional color
 * is parsed in its own try block, so one bad value leaves only that field at its default.
 * overLoadiPhoneStyling can afterwards fill images still missing, using unsuffixed keys. The hash
 * getters join the version with SimpleMD5.MD5 of an image address to form a key.
 */
package com.velratra.android.models;

import android.graphics.Color;

import com.solronex.helper.util.SimpleMD5;

import org.json.JSONException;
import org.json.JSONObject;

public class UberChannelTheme {


	String version;

	String avatar;
	String logo;
	String background_image;
	public int textColor = Color.WHITE;
	public int linkColor = Color.DKGRAY;
	public int smallTextColor = Color.LTGRAY;
	public boolean useBubbleLayout = true;
	public int bubbleBackgroundColor = Color.argb(0xAA, 0xff, 0xff, 0xff);
	public int bubbleStrokeColor = Color.LTGRAY;

	
	/**
	 * Maps the text "null" to a real null so that callers can test for an absent image with ==
	 * null; any other value, null included, passes through unchanged.
	 */
	public static String nullify(String string) {
		if (string != null && string.equals("null"))
			return null;
		return string;
	}

	
	/**
	 * Image keys carry a density suffix; for example, density 2 reads "avatar_48x48",
	 * "logo_320x48" and "background_image_320x480".
	 */
	public UberChannelTheme(JSONObject json, int screen_density) {
		try {
			if (json.has("avatar_" +densityPostfixForAvatars(screen_density) ))
				avatar = json.getString("avatar_" +densityPostfixForAvatars(screen_density) );
			if (json.has("logo_" + densityPostfixForLogo(screen_density))) 
				logo = json.getString("logo_" + densityPostfixForLogo(screen_density));
			if (json.has("background_image_" + densityPostfixForBackground(screen_density))) 
				background_image = json.getString("background_image_" + densityPostfixForBackground(screen_density));

			// Version is required: when it is missing, control jumps to the outer catch, skipping
			// all the colors below and the nullify calls at the end.
			version = json.getString("version");

			try {
				if (json.has("text_color"))
					textColor = Color.parseColor(json.getString("text_color"));
			} catch (Exception e) {}
			try {
				if (json.has("link_color"))
					linkColor = Color.parseColor(json.getString("link_color"));
			} catch (Exception e) {}
			try {
				if (json.has("small_text_color"))
					smallTextColor = Color.parseColor(json.getString("small_text_color"));
			} catch (Exception e) {}
			try {
				String colorString;
				// Converts a percentage into an alpha byte: "50" gives round(127.5) = 128, which
				// is hex "80", so "#ffffff" becomes "#80ffffff". If value_transparency is absent
				// or not numeric, the bubble background keeps its default even when a color is
				// given.
				int transparentHexValue = Math.round(Float.parseFloat(json.getString("value_transparency"))*2.55f);
				if (json.has("bubble_background_color")) {
					colorString = "#" + String.format("%02x", transparentHexValue) + json.getString("bubble_background_color").replace("#", "");
					int color = Color.parseColor(colorString);
					bubbleBackgroundColor = color;
				} 
			} catch (Exception e) {}
			try {
				if (json.has("use_bubble_layout"))
					useBubbleLayout = json.getBoolean("use_bubble_layout");
			} catch (Exception e) {}
			try {
				if (json.has("bubble_stroke_color")) 
					bubbleStrokeColor = Color.parseColor(json.getString("bubble_stroke_color"));
			} catch (Exception e) {}


			avatar = nullify(avatar);	
			logo = nullify(logo);	
			background_image = nullify(background_image);	
		} catch (JSONException e) {e.printStackTrace();}
	}
	
	/**
	 * Only fills images that are still null after the density-specific keys, then reapplies
	 * nullify so that a "null" from these keys also counts as absent.
	 */
	public void overLoadiPhoneStyling(JSONObject json) {
		if (background_image == null && json.has("background_image"))
			try {
				background_image = json.getString("background_image");
			} catch (JSONException e) {e.printStackTrace();}
		if (avatar == null && json.has("avatar")) 
			try {
				avatar = json.getString("avatar");
			} catch (JSONException e) {e.printStackTrace();}
		if (logo == null && json.has("logo")) 
			try {
				logo = json.getString("logo");
			} catch (JSONException e) {e.printStackTrace();}
		
		avatar = nullify(avatar);	
		logo = nullify(logo);	
		background_image = nullify(background_image);		
	}
	
	/**
	 * The version prefix gives a new key when the theme version changes, even if the image address
	 * stays the same.
	 */
	public String getBackgroundImageHash() {
		return new StringBuffer(version).append("_bckgr_").append(SimpleMD5.MD5(background_image)).toString();
	}
	
	public String getBackgroundImage() {
		return background_image;
	}
	public String getLogoHash() {
		return new StringBuffer(version).append("_logo_").append(SimpleMD5.MD5(logo)).toString();
	} 
	public String getLogo() {
		return logo;
	}
	
	/**
	 * Density 1 and density 2 have their own sizes; any other value, including 0 or a negative
	 * number, gets the largest size. The logo and background methods below follow the same
	 * pattern.
	 */
	private static String densityPostfixForAvatars(int density) {
		String result;
	    switch(density) {
	    case 1:
	    	result = "36x36";
	        break;
	    case 2:
	    	result = "48x48";
	    	break;
	    default:
	    	result = "72x72";
		  	break;
	    }
	    return result;
	}
	
	private static String densityPostfixForLogo(int density) {
		String result;
	    switch(density) {
	    case 1:
	    	result = "240x48";
	        break;
	    case 2:
	    	result = "320x48";
	    	break;
	    default:
	    	result = "480x48";
		  	break;
	    }
	    return result;
	}
	
	private static String densityPostfixForBackground(int density) {
		String result;
	    switch(density) {
	    case 1:
	    	result = "240x320";
	        break;
	    case 2:
	    	result = "320x480";
	    	break;
	    default:
	    	result = "480x854";
		  	break;
	    }
	    return result;
	}
}
