/*
 * Holds one theme list entry: its name, description, creator, icon URLs and the URL that opens it.
 * It is built either from literal values or from a server JSON object, and it supplies a cache
 * file key for its icon.
 */
package com.galvibex.themes;

import com.solronex.helper.util.SimpleMD5;

import org.json.JSONException;
import org.json.JSONObject;

public class TwidroydRemoteTheme{
	
	String creator;
	String icon;
	String theme_url;
	String id;
	String description;
	String display_icon;
	private String name;
	boolean offical;
	
	
	public TwidroydRemoteTheme(String id, String name, String description,String icon, String theme_url, String creator,boolean offical){
		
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
	 * Fields are read in order; a missing key stops reading there, prints the exception and leaves
	 * later fields null. The creator is copied from "name", so a theme parsed this far is not
	 * drawn as a header.
	 */
	public TwidroydRemoteTheme(JSONObject jTheme,boolean offical){
		try{
			this.id = jTheme.getString("id");
			this.icon = jTheme.getString("remote_icon");
			
			// display_icon falls back to remote_icon.
			if (jTheme.has("display_icon")){
				this.display_icon = jTheme.getString("display_icon");
			}else{
				this.display_icon = icon;
			}
			
			this.name = jTheme.getString("name");
			this.description = jTheme.getString("description");
			this.creator = jTheme.getString("name");
			this.theme_url = "http://themeshop.example/get/"+jTheme.getString("id");

		}catch (JSONException e){
			e.printStackTrace();
		}
		
		
		this.offical = offical;
	}
	
	public String getName(){
		return(name);
	}

	/**
	 * Keyed on theme_url, not on the icon URL. The "" + turns a null theme_url into the text
	 * "null" before hashing.
	 */
	public String getImageHash() {
		return "theme_" + SimpleMD5.MD5("" + theme_url);
	}
	
}
