/*
 * Keeps the ordered list of bar items, persists it in the ubconfig SQLite table and rebuilds it
 * from there. The constructor loads saved rows and, when the table is empty, builds the default
 * set and writes it back. Rows of type 0 and 4 are recreated from their tab id through
 * createIntentItem, while URI, list and user rows are rebuilt from stored columns. addItem,
 * removeItem, swap and updateItem change only memory until save rewrites the whole table.
 */
package com.galvibex.ui.uberbar;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galvibex.DirectMessageGroup;
import com.galvibex.Favorites;
import com.galvibex.ListTimeline;
import com.galvibex.R;
import com.galvibex.Retweets;
import com.galvibex.TwitterSearch;
import com.galvibex.UberSocialApplication;
import com.galvibex.GalvibexCustomization;
import com.galvibex.UberSocialHomeTimeline;
import com.galvibex.UberSocialMentions;
import com.galvibex.activity.MutedUsers;
import com.galvibex.OutboxListing;
import com.galvibex.activity.PublicTimeline;
import com.galvibex.SendTweet;
import com.galvibex.activity.SuggestedUsers;
import com.galvibex.activity.TrendingTopics;
import com.galvibex.activity.WebUriActivity;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.uberchannels.UberChannelsGroup;
import com.galvibex.uberdeals.DealBoxActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class UberBarSettings implements Iterable<UberBarItem> {

	private static final boolean DEBUG = false;

	/**
	 * Tab ids stored in the tabid column and matched in createIntentItem; 14 has no constant, and
	 * ITEM_TIMELINE and ITEM_CHANNELS also serve as type values in IntentBarItem and
	 * ChannelBarItem.
	 */
	public static final int ITEM_TIMELINE = 0;
	public static final int ITEM_SEARCH = 1;
	public static final int ITEM_DIRECT_MESSAGES = 2;
	public static final int ITEM_SEARCH_NEARBY = 3;
	public static final int ITEM_MENTIONS = 4;
	public static final int ITEM_CHANNELS = 5;
	public static final int ITEM_SUGGESTED_USERS = 6;
	public static final int ITEM_RETWEETS = 7;
	public static final int ITEM_FAVORITES = 8;
	public static final int ITEM_TRENDINGTOPICS = 9;
	public static final int ITEM_MUTEDUSERS = 10;
	public static final int ITEM_LISTMANAGER = 11;
	public static final int ITEM_PUBLICTIMELINE = 12;
	public static final int ITEM_DEALBOX = 13;
	public static final int ITEM_OUTBOX = 15;
	public static final int ITEM_NEW_TWEET = 16;
	
	/**
	 * App tags handed to IntentBarItem; load compares against TAB_NEW_TWEET to detect whether the
	 * new-tweet item was restored.
	 */
	public static final String TAB_TIMELINE ="TAB_TIMELINE";
	public static final String TAB_SEARCH ="TAB_SEARCH";
	public static final String TAB_DIRECT_MESSAGES ="TAB_DIRECT_MESSAGES";
	public static final String TAB_SEARCH_NEARBY ="TAB_SEARCH_NEARBY";
	public static final String TAB_MENTIONS ="TAB_MENTIONS";
	public static final String TAB_CHANNELS ="TAB_CHANNELS";
	public static final String TAB_SUGGESTED_USERS ="TAB_SUGGESTED_USERS";
	public static final String TAB_RETWEETS ="TAB_RETWEETS";
	public static final String TAB_FAVORITES ="TAB_FAVORITES";
	public static final String TAB_TRENDINGTOPICS ="TAB_TRENDINGTOPICS";
	public static final String TAB_MUTEDUSERS ="TAB_MUTEDUSERS";
	public static final String TAB_LISTMANAGER ="TAB_LISTMANAGER";
	public static final String TAB_PUBLICTIMELINE ="TAB_PUBLICTIMELINE";
	public static final String TAB_DEALS = "deals";
	public static final String TAB_OUTBOX = "outbox";
	public static final String TAB_PROFILE = "profile";
	public static final String TAB_NEW_TWEET = "newtweet";
	
	/**
	 * Bar items in display order; save writes them in this order and load refills the list.
	 */
	private ArrayList<UberBarItem> items;
	private UberSocialApplication context;

	/**
	 * Loading comes first; only an empty table leads to defaults, which are saved at once so the
	 * next construction finds rows.
	 */
	public UberBarSettings(UberSocialApplication context) {
		items = new ArrayList<UberBarItem>();
		this.context = context;
		if (!load()) {
			initWithDefaultConfig(context);
			save();
		}
	}

	/**
	 * Fifteen entries in default order; suggested users is the one tab id with a case in
	 * createIntentItem that is left out.
	 */
	private void initWithDefaultConfig(UberSocialApplication context) {
		items.add(createIntentItem(ITEM_TIMELINE));
		items.add(createIntentItem(ITEM_MENTIONS));
		items.add(createIntentItem(ITEM_DIRECT_MESSAGES));
		items.add(createIntentItem(ITEM_NEW_TWEET));
		items.add(createIntentItem(ITEM_CHANNELS));
		items.add(createIntentItem(ITEM_DEALBOX));
		items.add(createIntentItem(ITEM_SEARCH));
		items.add(createIntentItem(ITEM_TRENDINGTOPICS));
		items.add(createIntentItem(ITEM_SEARCH_NEARBY));
		items.add(createIntentItem(ITEM_RETWEETS));
		items.add(createIntentItem(ITEM_FAVORITES));
		items.add(createIntentItem(ITEM_MUTEDUSERS));
		items.add(createIntentItem(ITEM_LISTMANAGER));
		items.add(createIntentItem(ITEM_PUBLICTIMELINE));
		items.add(createIntentItem(ITEM_OUTBOX));
	}

	/**
	 * Maps a tab id to its bar item, attaching the id, the activity class and the app tag;
	 * timeline, mentions, direct messages and new tweet are marked fixed. Any id without a case,
	 * such as 14, returns null.
	 */
	private IntentBarItem createIntentItem(int tabid) {
		IntentBarItem itm = null;
		Intent i = null;
		switch (tabid) {
		case ITEM_TIMELINE:
			itm = new IntentBarItem(context, UberSocialHomeTimeline.class,TAB_TIMELINE);
			itm.setFixed(true);
			itm.setId(tabid);
			break;
		case ITEM_MENTIONS:
			itm = new IntentBarItem(context, UberSocialMentions.class,TAB_MENTIONS);
			itm.setFixed(true);
			itm.setId(tabid);
			break;
		case ITEM_SEARCH:
			itm = new IntentBarItem(context, TwitterSearch.class,TAB_SEARCH);
			itm.setId(tabid);
			break;
		case ITEM_SUGGESTED_USERS:
			itm = new IntentBarItem(context, SuggestedUsers.class,TAB_SUGGESTED_USERS);
			itm.setId(tabid);
			break;
		case ITEM_FAVORITES:
			itm = new IntentBarItem(context, Favorites.class,TAB_FAVORITES);
			itm.setId(tabid);
			break;
		case ITEM_RETWEETS:
			itm = new IntentBarItem(context, Retweets.class,TAB_RETWEETS);
			itm.setId(tabid);
			break;
		case ITEM_DIRECT_MESSAGES:
			itm = new IntentBarItem(context,DirectMessageGroup.class,TAB_DIRECT_MESSAGES);
			itm.setFixed(true);
			itm.setId(tabid);
			break;
		case ITEM_SEARCH_NEARBY:
			// The data URI carries the current time, so every nearby item built gets distinct
			// data, and the nearby action is set on the same TwitterSearch activity that plain
			// search uses.
			i = new Intent(context, TwitterSearch.class).setAction("nearby").setData(Uri.parse("file://nearby?salt="+System.currentTimeMillis()));
			itm = new IntentBarItem(i,TAB_SEARCH_NEARBY);
			itm.setId(tabid);
			break;
		case ITEM_CHANNELS:
			itm = new IntentBarItem(context, UberChannelsGroup.class,TAB_CHANNELS);
			itm.setId(tabid);
			break;
		case ITEM_TRENDINGTOPICS:
			itm = new IntentBarItem(context, TrendingTopics.class,TAB_TRENDINGTOPICS);
			itm.setId(tabid);
			break;
		case ITEM_MUTEDUSERS:
			itm = new IntentBarItem(context, MutedUsers.class,TAB_MUTEDUSERS);
			itm.setId(tabid);
			break;
		case ITEM_LISTMANAGER:
			itm = new IntentBarItem(context, ListTimeline.class,TAB_LISTMANAGER);
			itm.setId(tabid);
			break;
		case ITEM_PUBLICTIMELINE:
			itm = new IntentBarItem(context, PublicTimeline.class,TAB_PUBLICTIMELINE);
			itm.setId(tabid);
			itm.setHidden(true);
			break;
		case ITEM_DEALBOX:
			itm = new IntentBarItem(context, DealBoxActivity.class,TAB_DEALS);
			itm.setId(tabid);
			// With premium enabled the deals tab starts hidden; the caption comes from a string
			// resource, though load later replaces it with the stored caption.
			if (GalvibexCustomization.PREMIUM_ENABLE){
				itm.setHidden(true);
			}
			itm.setCaption(context.getText(R.string.gridmenu_deals).toString());
			break;
		case ITEM_OUTBOX:
			itm = new IntentBarItem(context, OutboxListing.class,TAB_OUTBOX);
			itm.setId(tabid);
			itm.setHidden(true);
			break;
		case ITEM_NEW_TWEET:
			// The only case that builds a BroadCastItem rather than a plain IntentBarItem.
			itm = new BroadCastItem(context, SendTweet.class, TAB_NEW_TWEET);
			itm.setId(tabid);
			itm.setFixed(true);
			break;
		}
		return itm;
	}

	public int getItemCount() {
		return items.size();
	}

	public boolean contains(UberBarItem item) {
		return items.contains(item);
	}

	public void addItem(UberBarItem item) {
		items.add(item);
	}

	public void addItemAtPosition(int index, UberBarItem item) {
		items.add(index, item);
	}

	/**
	 * Returns null instead of throwing for an index outside 0..size-1; with 15 items, getItem(15)
	 * is null.
	 */
	public UberBarItem getItem(int pos) {
		if (pos >= 0 && pos < items.size()) {
			return items.get(pos);
		} else {
			return null;
		}
	}

	public void removeItem(UberBarItem item) {
		items.remove(item);
	}

	/**
	 * Matching uses equals; the first equal entry is replaced in place by the given instance,
	 * keeping its position, and an item with no match is ignored rather than appended.
	 */
	public void updateItem(UberBarItem item) {
		if (items.contains(item)) {
			int index = items.indexOf(item);
			items.remove(index);
			items.add(index, item);
		}
	}

	@Override
	public Iterator<UberBarItem> iterator() {
		return items.iterator();
	}

	/**
	 * Unlike getItem, indices are not checked, so an out-of-range index throws
	 * IndexOutOfBoundsException from the list.
	 */
	public void swap(int first, int second) {
		UberBarItem src = items.get(first);
		UberBarItem dst = items.get(second);
		items.set(first, dst);
		items.set(second, src);
	}

	/**
	 * Rewrites the table from scratch: all rows are deleted, then one row per item is inserted in
	 * list order, which load reads back sorted by _id.
	 */
	public void save() {
		UberBarItem itm;
		TwitterApiPlus.getInstance(context);
		SQLiteDatabase db = TwitterApiPlus.getDB();
		db.delete("ubconfig", null, null);
		for (int i = 0; i < items.size(); i++) {
			itm = items.get(i);
			ContentValues val = new ContentValues();
			
			val.put("tabid", itm.getId());
			val.put("caption", itm.getCaption());
			val.put("type", itm.getType());
			// Booleans are stored as numbers, and load turns them back into flags by testing for
			// nonzero.
			val.put("fixed", itm.isFixed());
			val.put("hidden", itm.isHidden());
			val.put("themeitem", itm.isThemeItem());
			val.put("icon", itm.getIconId());
			
			// URI and list items share the param column; other items leave it unset.
			if (itm instanceof UriBarItem) {
				val.put("param", ((UriBarItem) itm).getUri());
			}

			if (itm instanceof ListBarItem) {
				val.put("param", ((ListBarItem) itm).getUri());
			}

			db.insert("ubconfig", "NULL", val);
		}
	}
	
	/**
	 * Deletes only rows flagged as theme items, ignoring any database error, then reloads from
	 * what remains; if no rows remain, load returns false and the list stays empty, since defaults
	 * are not rebuilt here.
	 */
	public void purgeThemeItems(){
		TwitterApiPlus.getInstance(context);
		SQLiteDatabase db = TwitterApiPlus.getDB();
		items.clear();
		try {
			db.delete("ubconfig", "themeitem = 1",null);
		} catch (Exception e){};
		load();
	}

	/**
	 * Loads uberbar configuration from database; if there are no entries in db
	 * return false, indicating that the default config should be created
	 * 
	 * @return false if db contains no entries; true if configuration was loaded
	 */
	private boolean load() {
		TwitterApiPlus.getInstance(context);
		SQLiteDatabase db = TwitterApiPlus.getDB();
		items.clear();
		
		// Rows come back ordered by _id, and columns are read by index from 1 to 8 (tab id, fixed,
		// hidden, param, caption, type, theme flag, icon), so this relies on the table's column
		// order.
		Cursor c = db.query("ubconfig", null, null,null, null, null,"_id");
		if (c.getCount() > 0) {
			boolean hasNewTweetItem = false;
			while (c.moveToNext()) {
				int id = c.getInt(1);
				boolean fixed = c.getInt(2) != 0 ? true : false;
				boolean hidden = c.getInt(3) != 0 ? true : false;
				String param = c.getString(4);
				String caption = c.getString(5);
				int type = c.getInt(6);
				boolean isThemeItem = c.getInt(7) != 0 ? true : false;
				int iconId = c.getInt(8);
				// The stored type selects how the item is rebuilt; a type with no case, such as 5,
				// adds nothing for that row.
				switch (type) {
				case 0: {
					IntentBarItem item;
					// The item is recreated from its tab id, then the row's stored flags, caption
					// and icon override the defaults createIntentItem set.
					item = createIntentItem(id);
					item.setFixed(fixed);
					item.setHidden(hidden);
					item.setCaption(caption);
					item.setThemeItem(isThemeItem);
					item.setIconId(iconId);
					items.add(item);
					
					// Records that a new-tweet item was restored, so the check after the loop does
					// not add a second one.
					if (item.getAppTag().equals(TAB_NEW_TWEET)){
						hasNewTweetItem = true;
					}
					
					break;
				}
				case 3: {
					// Web items are rebuilt around WebUriActivity with the stored URL as extra,
					// and their app tag is web_ followed by that URL.
					Intent i = new Intent(context, WebUriActivity.class);
					i.putExtra("EXTRA_URL", param);
					UriBarItem item = new UriBarItem(i, "web_" + param);
					item.setFixed(fixed);
					item.setHidden(hidden);
					item.setCaption(caption);
					item.setUri(param);
					item.setThemeItem(isThemeItem);
					item.setIconId(iconId);
					items.add(item);
					break;
				}
				case 2: {
					ListBarItem item = new ListBarItem();
					item.setId(id);
					item.setCaption(caption);
					item.setFixed(fixed);
					item.setHidden(hidden);
					item.setUri(param);
					item.setThemeItem(isThemeItem);
					item.setIconId(iconId);
					items.add(item);
					break;
				}
				case 1: {
					// User rows carry no param; the stored caption doubles as the user name.
					UserBarItem item = new UserBarItem();
					item.setId(id);
					item.setCaption(caption);
					item.setName(caption);
					item.setFixed(fixed);
					item.setHidden(hidden);
					item.setThemeItem(isThemeItem);
					item.setIconId(iconId);
					items.add(item);
					break;
				}
				case 4: {
					// broadcast items are rebuilt from their tab id
					IntentBarItem item = createIntentItem(id);
					item.setFixed(fixed);
					item.setHidden(hidden);
					item.setCaption(caption);
					item.setThemeItem(isThemeItem);
					item.setIconId(iconId);
					items.add(item);
					break;
				}
				}
			}
			
			// Only type 0 rows set the flag; when none carried the new-tweet tag, a fresh
			// new-tweet item is inserted as the third entry, which needs at least two items
			// already loaded.
			if (!hasNewTweetItem){
				items.add(2,createIntentItem(ITEM_NEW_TWEET));
			}
			
			// True tells the constructor that the saved layout was used and defaults are not
			// needed.
			c.close();
			return true;
		} else {
			c.close();
			return false;
		}
	}
}
