/*
 * Turns JSON action descriptions into typed actions and hands each one to a listener. getChannels
 * builds one object per array element. The constructor maps the "type" text to one of the four
 * constants and copies the optional fields. For follow types that have no title, it builds one
 * from the screen name. A caller then attaches a listener with setOnUberChannelActionListener and
 * calls peformAction, which picks the callback from the type.
 */
package com.velratra.android.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UberChannelAction {
	
	public static final int ACTION_TWEET = 1;
	public static final int ACTION_FOLLOW = 2;
	public static final int ACTION_FOLLOW_LIST = 3;
	public static final int ACTION_STATICTEXT = 4;
	public int type = -1;
	/**
	 * Unknown text, or text in a different case, gives -1, which peformAction ignores.
	 */
	private static int parseType(String type) {
		if (type.equals("tweet"))
			return 1;
		else if (type.equals("follow"))
			return 2;
		else if (type.equals("follow_list"))
			return 3;
		else if (type.equals("static_text"))
			return 4;
		else 
			return -1;
	}
	
	/**
	 * JSON errors are printed, not thrown, so a missing "type" leaves type at -1 and the later
	 * fields unset. STR_FOLLOW is already set here because field initializers run before this
	 * body.
	 */
	public UberChannelAction(JSONObject json) {
			try {
			type = UberChannelAction.parseType(json.getString("type"));

			if (json.has("tweet")) {
				body = json.getString("tweet");
			}
			if (json.has("call_to_action"))
				title = json.getString("call_to_action");

			if (json.has("screen_name"))
				screen_name = json.getString("screen_name");
			if (json.has("name"))
				name = json.getString("name");
			if (json.has("id"))
				id = json.getLong("id");
			// This is checked after "call_to_action", so "title" wins when both are present;
			// likewise "body" below overrides "tweet".
			if (json.has("title"))
				title = json.getString("title");
			if (json.has("list_name"))
				list_name = json.getString("list_name");
			if (json.has("body"))
				body = json.getString("body");
			// Example: a follow action with screen_name "abc" and no title gets "Follow @abc"; a
			// follow_list with list_name "news" gets "@abc/news".
			if (title == null) {
				if (type == ACTION_FOLLOW) {
					title = STR_FOLLOW.replaceAll("%s", "@" + screen_name);
				} 
				if (type == ACTION_FOLLOW_LIST) {
					title = "@" + screen_name + "/" + list_name;
				}
			}
			
		} catch (JSONException e) {e.printStackTrace();}
	}
	
	public static ArrayList<UberChannelAction> getChannels(JSONArray channels_j) {
		ArrayList<UberChannelAction> channels = new ArrayList<UberChannelAction>();
		// A non-object element is printed and skipped, so the result can be shorter than the
		// array.
		for (int i=0;i< channels_j.length();i++) {
			try {
				channels.add(new UberChannelAction(channels_j.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return channels;
	}
	
	String STR_FOLLOW = "Follow %s";
	public String title;
	String body;
	String screen_name;
	String name;
	long id;
	String list_name;
	OnUberChannelActionListener channelActionsListener = null;
	public static abstract class OnUberChannelActionListener {
		
		public abstract void onFollow(String screen_name, String name, long id);
		public abstract void onFollowList(String screen_name, String name, long id, String list_name);
		public abstract void onTweet(String title, String body);
		public abstract void onStaticText(String title, String body);
	}
	public void setOnUberChannelActionListener(OnUberChannelActionListener listener) {
		channelActionsListener = listener;
	}
	
	/**
	 * Does nothing when no listener is set or the type is -1; follow types pass account fields,
	 * while tweet and static text pass title and body.
	 */
	public void peformAction() {
		if (channelActionsListener != null) {
			switch (type) {
			case ACTION_FOLLOW:  
				channelActionsListener.onFollow(screen_name, name, id); break;
			case ACTION_FOLLOW_LIST: 
				channelActionsListener.onFollowList(screen_name, name, id, list_name);break; 
			case ACTION_TWEET: 
				channelActionsListener.onTweet(title, body);break; 
			case ACTION_STATICTEXT: 
				channelActionsListener.onStaticText(title, body);break;
			default:
				break;
		  	}

		}
	}
	
	
}
