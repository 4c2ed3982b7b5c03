/*
 * Builds a tree of topics from JSON. The constructor reads a topic's fields, actions and theme,
 * then recurses through getLists(UberTopic, JSONArray, int) to build subtopics. It keeps only
 * subtopics with a positive tweet_count and links each one to its parent. setLevel then writes
 * depths down each subtree and records in a parent the highest level given to its direct children,
 * which isSubTopic reads. The path, root and image helpers walk the parent links or read the
 * theme.
 */
package com.velratra.android.models;

import android.util.Log;

import com.galvibex.misc.TwitterException;
import com.solronex.helper.util.SimpleMD5;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UberTopic { 
	
	private final String TAG = "UberTopic";
	
	   
	
    public String name;
    public String title;
    public String id;
    public String description;
    public String category;
    public ArrayList<UberTopic> subtopics;
    public ArrayList<UberChannelAction> actions;
    public UberChannelTheme theme;    
    UberTopic parent;
    int tweet_count;

    public int level = 0;
    public int maxLevelDown = 0;

    /**
     * name, title, id, description, category, subtopics and tweet_count are required and throw
     * JSONException when missing. Actions and theme stay null when absent, and "droid2" is
     * preferred over "droid".
     */
    public UberTopic(JSONObject topic, int density)  throws JSONException {
        tweet_count = 0;
    	this.name = topic.getString("name");
        this.title = topic.getString("title");
        this.id = topic.getString("id");
        this.description = topic.getString("description");
        this.category = topic.getString("category");
        if (topic.has("actions"))
        	this.actions = UberChannelAction.getChannels(topic.getJSONArray("actions"));
        subtopics = getLists(this, topic.getJSONArray("subtopics"), density);
        if (topic.has("droid2"))
        	theme = new UberChannelTheme(topic.getJSONObject("droid2"), density);
        else if (topic.has("droid"))
        	theme = new UberChannelTheme(topic.getJSONObject("droid"), density);
        
        
        tweet_count = topic.getInt("tweet_count");
        // Children built above were given level 1 while this topic's level was still 0. When this
        // topic is a kept subtopic, the enclosing getLists then calls setLevel to shift it and its
        // subtree to their real depths.
        level = 0;
    }
    
    /**
     * Prepends each title while walking up the parent links, so topic "Tech" under root "News"
     * yields "News/Tech/", with a trailing slash.
     */
    public String getPath() {
    	StringBuffer b = new StringBuffer();
		UberTopic t = this;
		do  {
			b.insert(0, t.title+"/");	
			t =t.parent;
		}
		while (t != null);
		
		Log.i(TAG, "Path: " + b.toString());
		
		
		
		return b.toString();
    }
    
    public String getLink() {
    	return "http://api.service.example/topics/" + id;
    }
    
    public boolean isRootLevel() {
    	return (parent == null);
    }
    
    public boolean isSubTopic() {
    	// Example: top-level T has child A, which has child B. Building A sets B to level 1, so
    	// A.maxLevelDown becomes 1. T then sets A to level 1 (T.maxLevelDown becomes 1) and B to
    	// level 2 (A.maxLevelDown becomes 2). T and B (0) return true, while A returns false.
    	return (maxLevelDown<2);
    }
    
    /**
     * Blank input gives an empty list. Newlines are removed before parsing, and any failure is
     * wrapped in TwitterException. Top-level topics are kept whatever their tweet_count.
     */
    public static List<UberTopic> getLists(String result, int density)
            throws TwitterException {
        List<UberTopic> l = new ArrayList<UberTopic>();

        if (!result.trim().equals("")) {

            try {
            	JSONObject obj;
            	JSONArray arrAll = new JSONArray(result.replaceAll("\\n", ""));
            	UberTopic u;
            	for (int i =0; i<arrAll.length();i++) {
            		 obj = arrAll.getJSONObject(i);
            		 u = new UberTopic(obj, density);
            		 l.add(u);
            	}        
            	
            } catch (Exception e) {
            	e.printStackTrace();
            	throw new TwitterException(e);
            }
        }
        return l;
    }
    
    static ArrayList<UberTopic> getLists(UberTopic root, JSONArray arr_l, int density)
    		throws TwitterException {

    	ArrayList<UberTopic> l = new ArrayList<UberTopic>();
    	
    	try {
    		JSONObject	obj;
            UberTopic t;
            for (int i =0; i<arr_l.length();i++) {
                obj = arr_l.getJSONObject(i);
                t = new UberTopic(obj, density);
                // A topic with zero tweets is dropped together with its whole subtree.
                if (t.tweet_count>0) {
                	t.setParent(root);
                	t.setLevel(root.level + 1);
                	l.add(t);
                }
            }
    	} catch (JSONException e) {
    		e.printStackTrace();
    		throw new TwitterException(e);
    	}
        return l;
    }
    
	private void setLevel(int i) {
		level = i;
		if (parent != null && parent.maxLevelDown<i){
			parent.maxLevelDown = i;
		}
		if (subtopics != null)
			for (UberTopic c : subtopics)
				c.setLevel(i + 1);
	}
	private void setParent(UberTopic p) {
		parent  = p;
	}
	
	
	public String toString() {
        return title;
    }
	/**
	 * Example: "/owner/list" gives "list" here and "owner" from getListOwnerFromUri.
	 */
	public static String getListNameFromUri(String uri) {
		return uri.substring(uri.indexOf("/", 3) + 1).replace("/", "");
	}
	public static String getListOwnerFromUri(String uri) {
		return uri.substring(1, uri.indexOf("/", 2)).replace("/", "");
	}
	/**
	 * Without a theme the key is built from id and category; with a theme it is the version plus
	 * SimpleMD5.MD5 of the avatar address.
	 */
	public String getImageHash() {
		if (theme == null)
			return id+category+".png"; 
		return new StringBuffer(theme.version).append("_avat_").append(SimpleMD5.MD5(theme.avatar)).toString();
	}
	/**
	 * Without a theme there is no image address, so this gives null.
	 */
	public String getImageUri() {
		if (theme == null)
			return null;
		return theme.avatar;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;
		
		// Topics compare by id alone, and two null ids count as equal.
		return this.id == null ? ((UberTopic)o).id == null : this.id.equals(((UberTopic)o).id); 
	}

	public boolean hasChildren() {
		return !subtopics.isEmpty();
	}

	public UberTopic getParent() {
		
		return parent;
	}

	/**
	 * Returns the name, not the title, of the topmost ancestor; a root topic returns its own name.
	 */
	public String getRoot() {
		UberTopic t = this;
		do {
			if (t.parent != null)
				t = t.parent;
			
		} while (!t.isRootLevel());
		return t.name;
	}
	
}
