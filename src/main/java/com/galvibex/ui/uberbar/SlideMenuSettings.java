package com.galvibex.ui.uberbar;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.ui.themes.UberSocialTheme;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Item accessing class for all settings related to UberBar. It provides access
 * to the items which are contained in the bar and also support for modifying
 * them
 * 
 */
public class SlideMenuSettings implements Iterable<UberBarItem> {

	private static final String TAG = "SlideMenuSettings";
	private static final boolean DEBUG = false;

	public static final String TAB_TIMELINE = "TAB_TIMELINE";
	public static final String TAB_FB_TIMELINE = "TAB_FB_TIMELINE";
	public static final String TAB_FAVORITES = "TAB_FAVORITES";
	public static final String TAB_RETWEETS = "TAB_RETWEETS";
	public static final String TAB_MENTIONS = "TAB_MENTIONS";
	public static final String TAB_DIRECT_MESSAGES = "TAB_DIRECT_MESSAGES";
	public static final String TAB_TRENDINGTOPICS = "TAB_TRENDINGTOPICS";
	public static final String TAB_SEARCH = "TAB_SEARCH";
	public static final String TAB_SEARCH_NEARBY = "TAB_SEARCH_NEARBY";
	public static final String TAB_PUBLICTIMELINE = "TAB_PUBLICTIMELINE";
	public static final String TAB_LISTMANAGER = "TAB_LISTMANAGER";
	public static final String TAB_USER = "TAB_USER";
	public static final String TAB_LIST = "TAB_LIST";
	public static final String TAB_INNER_CIRCLE = "TAB_INNER_CIRCLE";
    public static final String TAB_SELECTED_CHANNEL = "SELECTED_CHANNEL";
	public static final String TAB_OUTBOX = "outbox";
	public static final String TAB_VIDEO_STREAM = "TAB_VIDEO_STREAM";

	/**
	 * These ids are stored in the tabid column and matched in load and createIntentItem, so
	 * changing a value orphans saved rows.
	 */
	public static final int ITEM_TIMELINE = 0;
	public static final int ITEM_MENTIONS = 4;
	public static final int ITEM_DIRECT_MESSAGES = 2;
	public static final int ITEM_FB_TIMELINE = 6;
	public static final int ITEM_SEARCH_NEARBY = 3;
	public static final int ITEM_SEARCH = 1;
	public static final int ITEM_TRENDINGTOPICS = 9;
	public static final int ITEM_RETWEETS = 7;
	public static final int ITEM_FAVORITES = 8;
	public static final int ITEM_LISTMANAGER = 11;
	public static final int ITEM_INNER_CIRCLE = 18;
	public static final int ITEM_PUBLICTIMELINE = 12;
	public static final int ITEM_SELECTED_CHANNEL = 17;
	public static final int ITEM_OUTBOX = 15;
	public static final int ITEM_DEALBOX = 13;
	public static final int ITEM_VIDEO_STREAM = 19;

	/**
	 * Copy-on-write so iteration never fails while the list is modified; every add, remove or set
	 * copies the whole array.
	 */
	private CopyOnWriteArrayList<UberBarItem> items;
	private boolean isFirstRun;

	private Map<String, Drawable> uberbarIcons;
	private UberSocialApplication application;

	private Context ctx;

	/**
	 * Static and filled only once per process, so later calls keep the strings read from the first
	 * context.
	 */
	private static Map<String, String> tabNames;

	private void initTabTitles(Context ctx) {
		if (tabNames == null) {
			tabNames = new HashMap<String, String>();
			tabNames.put(TAB_DIRECT_MESSAGES, ctx.getString(R.string.activity_title_dm));
			tabNames.put(TAB_SEARCH_NEARBY, ctx.getString(R.string.menu_nearby_tweets));
			tabNames.put(TAB_FAVORITES, ctx.getString(R.string.menu_likes));
			tabNames.put(TAB_LISTMANAGER, ctx.getString(R.string.menu_manage_lists));
			tabNames.put(TAB_MENTIONS, ctx.getString(R.string.activity_title_mentions));
			tabNames.put(TAB_RETWEETS, ctx.getString(R.string.menu_retweets));
			tabNames.put(TAB_TRENDINGTOPICS, ctx.getString(R.string.menu_trends));
		}
	}

	/**
	 * Creates and initializes class that manages all the UberBar settings.
	 * 
	 * @param context
	 * 
	 * @param application
	 *            , {@link UberSocialApplication} instance of the application
	 */
	public SlideMenuSettings(Context context,
			UberSocialApplication application) {

		items = new CopyOnWriteArrayList<UberBarItem>();
		isFirstRun = true;
		this.application = application;
		ctx = context.getApplicationContext();

		// Icons must exist before load, because createIntentItem reads them. application must
		// already be set, since the icon setup reads its preferences.
		initUberbarIcons(context);
		initTabTitles(context);
		
		// An empty table means nothing was saved yet, so the defaults are built and written
		// straight away.
		if (!load()) {
			initWithDefaultConfig();
			save();
		}
	}

	private UberBarItem createIntentItem(int itemID) {
		return createIntentItem(itemID, false);
	}

	/**
	 * Items are identified by id and type together; returns the first match, or -1 when none
	 * exists.
	 */
	private int getItemPosition(int id, int type) {
		for (int i = 0; i < items.size(); ++i) {
			UberBarItem item = items.get(i);
			if (item.getId() == id && item.getType() == type) {
				return i;
			}
		}
		return -1;
	}

	private boolean load() {

		SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
		Cursor c;

		// The list is cleared before the query, so if the table is empty the caller sees an empty
		// list.
		items.clear();

		// Ordering by position restores the order save wrote, where position is the list index.
		c = db.query("ubconfig", null, null, null, null, null, "position");

		if (c.getCount() > 0) {

			int i = -1;
			while (c.moveToNext()) {
				i++;
				UberBarItem item = null;

				// Columns are read by index, so this depends on the ubconfig column order; column
				// 0 is never read.
				int id = c.getInt(1);
				boolean fixed = c.getInt(2) != 0;
				boolean hidefromuberbar = c.getInt(3) != 0;
				String uri = c.getString(4);
				String caption = c.getString(5);
				int type = c.getInt(6);
				boolean themeitem = c.getInt(7) != 0;
				int icon_id = c.getInt(8);
				String icon_uri = c.getString(9);

				// items of any other type are not added to the menu
				switch (type) {
				case 0: /* fragment item */
					item = createIntentItem(id);
					if (item != null) {
						item.setFixed(fixed);
						item.setHidden(hidefromuberbar);
						if (item.getId() == ITEM_FB_TIMELINE) {/* Facebook enabled tab */
							if (isFirstRun) {
								/*
								 * check if there is any facebook account set
								 * already
								 */
								String fb_userid = UberSocialApplication.getApp()
										.getPrefs().getFbUserId();
								if (!fb_userid.equals("")) {
									/* remove the Facebook Account */
									LoginManager.getInstance().logOut();
									UberSocialPreferences prefs = application.getPrefs();
									prefs.setFbUserId("");
									prefs.setFbUserName("");
								} else {
									saveTab(item, i);
								}
							}
						}
						item.setThemeItem(themeitem);
						items.add(item);
					}
					break;
				case 1: /* user profile item */
					UserMenuItem usermenuitem = new UserMenuItem();
					usermenuitem.setId(id);
					usermenuitem.setTitle(caption);
					usermenuitem.setName(caption);
					usermenuitem.setFixed(fixed);
					usermenuitem.setHidden(hidefromuberbar);
					usermenuitem.setThemeItem(themeitem);
					usermenuitem.setIcon(uberbarIcons.get(TAB_USER));
					items.add(usermenuitem);
					break;
				case 2: /* list item */
					// The uri from the param column may be null, in which case getAppTag falls
					// back to the placeholder tag.
					ListMenuItem listitem = new ListMenuItem();
					listitem.setId(id);
					listitem.setTitle(caption);
					listitem.setFixed(fixed);
					listitem.setHidden(hidefromuberbar);
					listitem.setUri(uri);
					listitem.setThemeItem(themeitem);
					listitem.setIconUrl(icon_uri);
					listitem.setIcon(uberbarIcons.get(TAB_LIST));
					items.add(listitem);
					break;
				case 4:
					 item=createIntentItem(id);
					 item.setFixed(fixed);
					 item.setHidden(hidefromuberbar);
					 item.setThemeItem(themeitem);
					 items.add(item);
					 break;
				}

			}
			c.close();
			return true;
		}
		c.close();
		return false;
	}

	/**
	 * Adds additional item to the set of UberBar items. If there is same
	 * item already contained the addition does not happen.
	 * 
	 * @param item
	 *            , {@link UberBarItem} abstract item to be added to the slide
	 *            menu. Complete information about the fragment/activity needs
	 *            to be specified
	 * @return true if the {@link UberBarItem} has been added. false otherwise
	 */
	public boolean addItem(UberBarItem item) {
		// An item with the same id and type is never added twice.
		int position = getItemPosition(item.getId(), item.getType());
		if (position < 0) {
			items.add(item);
			return true;
		}
		return false;
	}

	/**
	 * Returns specific {@link UberBarItem} instance at the position passed
	 * as parameter. In case it does not exist <code>null</code> is
	 * returned.
	 * 
	 * @param position
	 *            , <code>int</code> position of searched {@link UberBarItem} in
	 *            the list.
	 * @return {@link UberBarItem} instance if position is in the valid range
	 *         <code>null</code> otherwise.
	 */
	public UberBarItem getItem(int position) {

		if (position < 0 || position >= items.size()) {
			return null;
		}
		/* return item if not out of bounds */
		return items.get(position);
	}

	/**
	 * Checks if there is a fragment item for the video stream in the menu.
	 * 
	 * @param fragment
	 *            , Class of {@link Fragment}; when <code>null</code> false is
	 *            returned
	 * @return true if the item has been found, false otherwise
	 */
	public boolean hasFragment(Class<? extends Fragment> fragment) {

		// The argument is only checked for null; the result depends solely on whether a fragment
		// item with id ITEM_VIDEO_STREAM is present.
		if (fragment == null) {
			return false;
		}
		boolean containsFragment = false;

		for (UberBarItem item : items) {
			if (item instanceof FragmentMenuItem) {
				/* if this item is of type fragment */
				FragmentMenuItem fitem = ((FragmentMenuItem) item);
				if (fitem.getId() == SlideMenuSettings.ITEM_VIDEO_STREAM) {
					containsFragment = true;
					break;
				}
			}
		}
		return containsFragment;
	}

	/**
	 * List of system defined icons for the uberbar. For built-in themes the
	 * timeline icon is taken from the theme when available.
	 */
	public void initUberbarIcons(Context ctx) {

		Resources res = ctx.getResources();
		uberbarIcons = new HashMap<String, Drawable>();

		uberbarIcons.put(TAB_TIMELINE,res.getDrawable(R.drawable.ic_menu_timeline));
		uberbarIcons.put(TAB_FB_TIMELINE,res.getDrawable(R.drawable.ic_menu_facebook));
		uberbarIcons.put(TAB_MENTIONS,res.getDrawable(R.drawable.ic_menu_mentions));
		uberbarIcons.put(TAB_DIRECT_MESSAGES, res.getDrawable(R.drawable.ic_menu_directmessage));

		uberbarIcons.put(TAB_SEARCH_NEARBY, res.getDrawable(R.drawable.ic_menu_nearby));
		uberbarIcons.put(TAB_SEARCH, res.getDrawable(R.drawable.ic_menu_search));
		uberbarIcons.put(TAB_TRENDINGTOPICS, res.getDrawable(R.drawable.ic_menu_trends));

		uberbarIcons.put(TAB_RETWEETS, res.getDrawable(R.drawable.ic_menu_retweets));
		uberbarIcons.put(TAB_INNER_CIRCLE, res.getDrawable(R.drawable.ic_menu_innercircle));
		uberbarIcons.put(TAB_FAVORITES, res.getDrawable(R.drawable.ic_menu_like_inactive));
		uberbarIcons.put(TAB_LISTMANAGER, res.getDrawable(R.drawable.ic_menu_lists));
		uberbarIcons.put(TAB_VIDEO_STREAM, res.getDrawable(R.drawable.ic_menu_videogallery));
		uberbarIcons.put(TAB_OUTBOX, res.getDrawable(R.drawable.ic_menu_outbox));

		/* user defined icons */
		uberbarIcons.put(TAB_USER, res.getDrawable(R.drawable.ic_menu_usercolumn));
		uberbarIcons.put(TAB_LIST, res.getDrawable(R.drawable.ic_menu_listcolumn));

		// For built-in themes the timeline icon name is built from the theme module name; a module
		// named Foo looks up ic_menu_timeline_foo. getIdentifier returns 0 when nothing matches,
		// so getDrawable throws and the default icon is kept.
		if (UberSocialTheme.isBuiltinTheme(application.getPrefs().getSelectedTheme())){
			/* look up the theme specific timeline icon */
			try {
				int id = res.getIdentifier("com.galvibex:drawable/ic_menu_timeline_"+ application.getUberSocialTheme().moduleName.toLowerCase(), null, null);
				uberbarIcons.put(TAB_TIMELINE, res.getDrawable(id));
			} catch (Exception e) {
				// fall back to the default timeline icon
				uberbarIcons.put(TAB_TIMELINE, res.getDrawable(R.drawable.ic_menu_timeline));
			}
		}
	}

	/**
	 * Populates list of items a default set of values.
	 */
	public void initWithDefaultConfig() {
		// The add order below is the default menu order and becomes the stored positions once
		// saved.
		items.clear();

		items.add(createIntentItem(ITEM_TIMELINE));
		items.add(createIntentItem(ITEM_MENTIONS));
		items.add(createIntentItem(ITEM_DIRECT_MESSAGES));
		items.add(createIntentItem(ITEM_VIDEO_STREAM));
		items.add(createIntentItem(ITEM_INNER_CIRCLE));
		items.add(createIntentItem(ITEM_FB_TIMELINE));

		items.add(createIntentItem(ITEM_SEARCH));
		items.add(createIntentItem(ITEM_TRENDINGTOPICS));
		items.add(createIntentItem(ITEM_SEARCH_NEARBY));
		items.add(createIntentItem(ITEM_RETWEETS));
		items.add(createIntentItem(ITEM_FAVORITES));
		items.add(createIntentItem(ITEM_LISTMANAGER));

	}

	/**
	 * Clean up all of the custom theme added uberbar items
	 */
	public void purgeThemeItems() {
		SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
		// The memory list is cleared and reloaded from the table, so unsaved changes are lost; if
		// no rows remain the list stays empty.
		items.clear();
		try {
			db.delete("ubconfig", "themeitem = 1", null);
		} catch (Exception e) {
			/* failures while deleting are ignored, items are reloaded anyway */
		}
		load();
	}

	/**
	 * Removing {@link UberBarItem} from the list of items that are handled by
	 * Uberbar.
	 * 
	 * @param item
	 *            , {@link UberBarItem} that is being removed from uberbar
	 */
	public void removeItem(UberBarItem item) {
		items.remove(item);
	}

	/**
	 * Saves current set of uberbar items to DB
	 */
	public void save() {
		SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
		// All rows are replaced, and each row's position is its current list index.
		db.delete("ubconfig", null, null);
		for (int i = 0; i < items.size(); i++) {
			UberBarItem item = items.get(i);
			ContentValues vals = new ContentValues();
			vals.put("tabid", item.getId());
			vals.put("caption", item.getTitle());
			vals.put("type", item.getType());
			vals.put("fixed", item.isFixed());
			vals.put("hidden", item.isHidden());
			vals.put("themeitem", item.isThemeItem());
			vals.put("icon", item.getIconResourceId());
			vals.put("iconUrl", item.getIconUrl());
			vals.put("position", i);
			// Only list items carry the param column; other rows leave it unset.
			if (item instanceof ListMenuItem) {
				ListMenuItem listItem = (ListMenuItem) item;
				vals.put("param", listItem.getUri());
			}
			db.insert("ubconfig", null, vals);
		}
	}

	/**
	 * Saves specific UberBar item to DB
	 */
	public void saveTab(UberBarItem item, int position) {
		SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();

		// This removes every row with this tabid whatever its type, then writes one row at the
		// given position.
		db.delete("ubconfig", "tabid=?",
				new String[] { String.valueOf(item.getId()) });
		ContentValues vals = new ContentValues();
		vals.put("tabid", item.getId());
		vals.put("caption", item.getTitle());
		vals.put("type", item.getType());
		vals.put("fixed", item.isFixed());
		vals.put("hidden", item.isHidden());
		vals.put("themeitem", item.isThemeItem());
		vals.put("icon", item.getIconResourceId());
		vals.put("iconUrl", item.getIconUrl());
		vals.put("position", position);
		if (item instanceof ListMenuItem) {
			ListMenuItem listItem = (ListMenuItem) item;
			vals.put("param", listItem.getUri());
		}
		db.insertWithOnConflict("ubconfig", null, vals,
				SQLiteDatabase.CONFLICT_REPLACE);

	}

	/**
	 * Swaps two items in the list.
	 * 
	 * @param indexFrom
	 *            <code>int</code> position of item that will be relocated to
	 *            the new position specified by <code>indexTo</code>
	 * @param indexTo
	 *            <code>int</code> destination position for item which will be
	 *            relocated
	 */
	public void swap(int indexFrom, int indexTo) {
		// Indexes outside the list throw IndexOutOfBoundsException. The change stays in memory
		// until save is called.
		UberBarItem itemFrom = items.get(indexFrom);
		UberBarItem itemTo = items.get(indexTo);
		items.set(indexFrom, itemTo);
		items.set(indexTo, itemFrom);
	}

	/**
	 * Used for updating name of a menu item, ease of access to unread count of
	 * item and other properties of it
	 * 
	 * @param item
	 */
	public void updateItem(UberBarItem item) {
		// The entry equal to item is replaced by item at the same index; nothing happens when no
		// entry matches.
		if (items.contains(item)) {
			int index = items.indexOf(item);
			items.remove(index);
			items.add(index, item);
		}
	}

	/**
	 * Reloads uberbar icons
	 * 
	 * @param ctx
	 */
	public void reloadUberBarIcons(Context ctx) {
		initUberbarIcons(ctx);
	}

	/**
	 * Internal creation of menu items from IDs.
	 * 
	 * @param itemID
	 *            , <code>int</code> ID of menu item
	 * @param setupIntent
	 *            , <code>boolean</code> currently not used
	 * @return {@link UberBarItem} if corresponding itemID is valid, null
	 *         otherwise.
	 */
	private UberBarItem createIntentItem(int itemID, boolean setupIntent) {
		// Ids without a case, such as ITEM_OUTBOX or ITEM_DEALBOX, return null. setupIntent is
		// ignored.
		UberBarItem item = null;

		switch (itemID) {
		case ITEM_TIMELINE:
			item = new FragmentMenuItem(TAB_TIMELINE);
			item.setIcon(uberbarIcons.get(TAB_TIMELINE));
			item.setTitle(application.getText(R.string.activity_title_timeline).toString());
			item.setFixed(true);
			item.setId(itemID);
			break;
		case ITEM_FB_TIMELINE:
			item = new FragmentMenuItem(TAB_FB_TIMELINE);
			item.setIcon(uberbarIcons.get(TAB_FB_TIMELINE));
			item.setTitle(application.getText(R.string.facebook_newsfeed).toString());
			item.setFixed(true);
			// Only the first Facebook item built by this instance starts hidden; isFirstRun is
			// consumed here.
			if (isFirstRun) {
				item.setHidden(true);
				isFirstRun = false;
			}
			item.setId(itemID);
			break;
		case ITEM_MENTIONS:
			item = new FragmentMenuItem(TAB_MENTIONS);
			item.setIcon(uberbarIcons.get(TAB_MENTIONS));
			item.setTitle(application.getText(R.string.activity_title_mentions).toString());
			item.setFixed(true);
			item.setId(itemID);
			break;
		case ITEM_SEARCH_NEARBY:
			item = new FragmentMenuItem(TAB_SEARCH_NEARBY);
			item.setIcon(uberbarIcons.get(TAB_SEARCH_NEARBY));
			item.setTitle(application.getText(R.string.menu_nearby_tweets).toString());
			item.setId(itemID);
			break;
		case ITEM_DIRECT_MESSAGES:
			item = new FragmentMenuItem(TAB_DIRECT_MESSAGES);
			item.setIcon(uberbarIcons.get(TAB_DIRECT_MESSAGES));
			item.setTitle(application.getText(R.string.activity_title_dm).toString());
			item.setId(itemID);
			break;

		case ITEM_SEARCH:
			item = new FragmentMenuItem(TAB_SEARCH);
			item.setIcon(uberbarIcons.get(TAB_SEARCH));
			item.setTitle(application.getText(R.string.title_search).toString());
			item.setId(itemID);
			break;

		case ITEM_TRENDINGTOPICS:
			item = new FragmentMenuItem(TAB_TRENDINGTOPICS);
			item.setIcon(uberbarIcons.get(TAB_TRENDINGTOPICS));
			item.setTitle(application.getText(R.string.menu_trends).toString());
			item.setId(itemID);
			break;
		case ITEM_RETWEETS:
			item = new FragmentMenuItem(TAB_RETWEETS);
			item.setIcon(uberbarIcons.get(TAB_RETWEETS));
			item.setTitle(application.getText(R.string.menu_retweets).toString());
			item.setId(itemID);
			break;
		case ITEM_INNER_CIRCLE:
			item = new FragmentMenuItem(TAB_INNER_CIRCLE);
			item.setIcon(uberbarIcons.get(TAB_INNER_CIRCLE));
			item.setTitle(application.getText(R.string.inner_circle_header).toString());
			item.setFixed(true);
			item.setId(itemID);
			break;

		case ITEM_FAVORITES:
			item = new FragmentMenuItem(TAB_FAVORITES);
			item.setIcon(uberbarIcons.get(TAB_FAVORITES));
			item.setTitle(application.getText(R.string.activity_title_likes).toString());
			item.setId(itemID);
			break;
		case ITEM_LISTMANAGER:
			item = new FragmentMenuItem(TAB_LISTMANAGER);
			item.setIcon(uberbarIcons.get(TAB_LISTMANAGER));
			item.setTitle(application.getText(R.string.menu_manage_lists).toString());
			// The list manager starts hidden from the bar.
			item.setHidden(true);
			item.setId(itemID);
			break;

		case ITEM_SELECTED_CHANNEL:
			item = new FragmentMenuItem(TAB_SELECTED_CHANNEL);
			item.setIcon(uberbarIcons.get(TAB_TIMELINE));
			item.setTitle("Selected Channel");
			item.setFixed(true);
			item.setId(itemID);
			break;

		case ITEM_VIDEO_STREAM:
			item = new FragmentMenuItem(TAB_VIDEO_STREAM);
			item.setTitle(application.getText(R.string.menu_video_stream).toString());
			item.setId(itemID);
			item.setIcon(uberbarIcons.get(TAB_VIDEO_STREAM));
			break;

		}

		return item;
	}

	/**
	 * Iterator class for list of {@link UberBarItem} items. Iteration through
	 * items will be in the same order as they were added.
	 * 
	 * @return {@link Iterator} instance for iterating over uberbar items
	 */
	@Override
	public Iterator<UberBarItem> iterator() {
		// The iterator walks a snapshot taken now: later changes are not seen and its remove is
		// unsupported.
		return items.iterator();
	}

	/**
	 * Removes {@link UberBarItem} from the list of all items that appear in
	 * UberBar. Item is identified by its id and type.
	 * 
	 * @param id
	 *            , <code>int</code> item ID from the range specified by
	 *            ITEM_XXX definitions
	 * @param type
	 *            , <code>int</code> type of the item to be removed
	 * @return <code>true</code> if the item has been removed from the list of
	 *         all items in UberBar, <code>false</code> when there is no such
	 *         item in the list
	 */
	public boolean removeItem(int id, int type) {
		int position = getItemPosition(id, type);
		if (position >= 0) {
			items.remove(position);
			return true;
		}
		return false;
	}

	public void addItemAtPosition(int position, UberBarItem item) {
		// Unlike addItem, this does not check for duplicates; an out-of-range position throws.
		items.add(position, item);
	}

	public boolean contains(UberBarItem item) {
		return items.contains(item);
	}

	/**
	 * returns number of items defined in UberBar
	 * 
	 * @return <code>int</code> number of items added in the UberBar
	 */
	public int getItemCount() {
		return items.size();
	}
	
	/**
	 * Gets back all the UberBar items and reloads them from the DB. This is done
	 * to re-load the new items - e.g. user names of User Defined uberbar items
	 */
	public void reset() {
		// Reloads from the table only; unsaved changes in memory are discarded.
		load();
	}
}
