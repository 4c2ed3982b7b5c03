/*
 * Drives the search screen: a floating search box, a tab bar and the inherited pull-to-refresh
 * list. Tab position 1 searches users, position 2 searches tweets around the device's last
 * location fix, and any other position searches tweets. An empty query shows the account's saved
 * searches through an async task and a TrendAdapter. A non-empty query installs a fresh tweet or
 * user adapter, sets loadMoreMode and calls onRefresh, which starts the matching load task; that
 * task's result is merged into the adapter. Searches can also arrive through a local broadcast,
 * and the static externalStartSearch flag stops saved-search loading from replacing such a search
 * until a tweet load or saved-search load finishes.
 */
package com.galvibex.fragments.uberbarfragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.google.android.material.tabs.TabLayout;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.async.AbsAsyncTask;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.fragments.base.BaseTweetTimelineFragment;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.PermissionHelper;
import com.galvibex.helper.RTLModeHelper;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.SavedSearch;
import com.galvibex.model.twitter.SavedSearchCompat;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.net.legacytasks.GPSUpdateTask;
import com.galvibex.ui.adapter.SearchTweetsAdapter;
import com.galvibex.ui.adapter.SearchUsersAdapter;
import com.galvibex.ui.adapter.TrendAdapter;
import com.galvibex.ui.widgets.UberPullToRefreshListView;
import com.solronex.async.AsyncTask;
import com.solronex.async.LoadMoreResult;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

/** Fragment that handles all search requests.*/

public class SearchFragment extends BaseTweetTimelineFragment {

	/**
	 * Log tag passed to UCLogger from this class and from its static nested tasks.
	 */
	private final static String TAG = "TwitterSearch";

	/**
	 * Menu item ids checked in onOptionsItemSelected; the visibility of the SEARCH_LIST_ID item is
	 * also toggled by tryAddManageSavedSearchesMenuItem.
	 */
	private static final int SEARCH_LIST_ID = 5;
	private static final int SEARCH_ADD_ID = 6;
	private static final int SEARCH_ITEM_ID = 7;
	private static final int NEW_SEARCH_ITEM_ID = 9;

	/**
	 * Request code passed to requestPermissions in startGPSListener and matched in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_LOCATION_CODE = 1;

	/**
	 * Action that the receiver registered in onAttach listens for; the query travels in the
	 * intent's "search" string extra.
	 */
	public final static String BROADCAST_START_SEARCH = "ubersocial.broadcast.start.search";

    /**
     * Static, so it is shared by every instance; while it is true showSavedSearches returns at
     * once, which keeps saved searches from overwriting an externally started search.
     */
    public static boolean externalStartSearch;
	/**
	 * Query stored by startSearch and read by executeExternalSearch.
	 */
	String externalQuery;

	/**
	 * Location task that is non-null only while listening; stopGPSListener stops it and sets it
	 * back to null.
	 */
	private GPSUpdateTask myGPSUpdateTask;

    /**
     * Root view returned by onCreateView, with the base fragment's view appended below the search
     * widgets.
     */
    LinearLayout containerLayout;

    private ListView listView;
    private TabLayout mTabLayout;

    View tweetEntryBox;

	/**
	 * Both adapters are replaced each time a tab's list is set up; the load tasks read these
	 * fields when their results arrive.
	 */
	protected SearchTweetsAdapter tweetsAdapter;
	protected SearchUsersAdapter usersAdapter;

	/**
	 * Written by setSearchQuery; the searches themselves read the text from floatingSearchView
	 * through getTrimmedQuery.
	 */
	protected String query = "";

	/**
	 * Menu id of the item that opens the tweet box prefilled with the query; onCreateOptionsMenu
	 * adds it only when the query is not blank.
	 */
	private static final int NEW_TWEET_SEARCHQUERY = 10;

	/**
	 * Starting coordinates used by nearby search until a location fix overwrites them.
	 */
	double longitude = -118d;
	double latitude = 34d;

	/**
	 * Captured in onCreateOptionsMenu and null before that, which is why the menu-toggling code
	 * checks it first.
	 */
	private Menu menu;

	private static final int REFRESHSAVED_MENU_ID = 63;
	private FloatingSearchView floatingSearchView;

	/**
	 * Decides which load task onRefresh starts; with MORE_NONE or MORE_TRENDS, onRefresh does
	 * nothing after the base call.
	 */
	private LoadMoreMode loadMoreMode = LoadMoreMode.MORE_NONE;
	private long lastId = 0L;

	/**
	 * Unlike the account constructor, this one does not call setHasOptionsMenu.
	 */
	public SearchFragment() {
	}

	@SuppressWarnings("SameParameterValue")
	public SearchFragment(final TwitterAccount forAccount) {
		// The account argument is not stored; the only effect of this constructor is to enable the
		// options menu.
		setHasOptionsMenu(true);
	}

	/*
		setting up list adapter based upon sub-tab selected
	 */
	private final void setupListAdapterInUiThread() {
		// Runs the current query against the selected tab. A blank query shows saved searches and
		// disables swipe refresh and pull-up. Otherwise it re-enables both, clears items, installs
		// a fresh adapter for the tab and calls onRefresh(false) to fetch the first page. An
		// exception whose text contains the "You must enter a query." message falls back to saved
		// searches without scrolling; any other exception is broadcast as error 700.
		try {
			if (TextUtils.isEmpty(getTrimmedQuery())){
				hideProgressBar();
                showSavedSearches(true);
                getSwipeRefreshLayout().setEnabled(false);
                ((UberPullToRefreshListView)getListView()).setPullUpEnabled(false);
			}else{
                getSwipeRefreshLayout().setEnabled(true);
                ((UberPullToRefreshListView)getListView()).setPullUpEnabled(true);
                items.clear();
				// The nearby tab uses the same tweet adapter; the switch to a location search
				// happens later, in LoadMoreTweetsAsyncTask, through isNearbySearchEnabled.
				if (mTabLayout.getSelectedTabPosition() == 2) {
					setTweetListAdapter();
					AnalyticsHelper.trackEvent("/search/tweets", AnalyticsHelper.asMap("search_word", getTrimmedQuery().toLowerCase()));
					Toast.makeText(app, getTrimmedQuery().toLowerCase(), Toast.LENGTH_SHORT).show();
					AnalyticsHelper.trackEvent("/search/nearby", AnalyticsHelper.asMap("search_word", getTrimmedQuery().toLowerCase()));
				}else if (mTabLayout.getSelectedTabPosition() == 1) {
					setUserListAdapter();
					AnalyticsHelper.trackEvent("/search", "users");
				} else {
					setTweetListAdapter();
					AnalyticsHelper.trackEvent("/search/tweets", AnalyticsHelper.asMap("search_word", getTrimmedQuery().toLowerCase()));
					Toast.makeText(app, getTrimmedQuery().toLowerCase(), Toast.LENGTH_SHORT).show();
				}
				// The adapter was just created and is empty, so getNewestId yields null and the
				// first request goes out with boundId 0.
				onRefresh(false);
                // Runs after a successful setup so the manage-searches item tracks the current
                // saved-search list.
                tryAddManageSavedSearchesMenuItem();
			}
		}catch(Exception e){
			e.printStackTrace();
			if (e.toString().contains("You must enter a query.")){
				try {
					showSavedSearches(false);
				}catch(Exception ex){
					// The inner failure is swallowed; only the first exception's stack trace is
					// printed.
					e.printStackTrace();
				}
			}else{
				NetworkManager.broadcastError(700, getActivity());
			}
		}
	}

    /**
     * Static accessors that the anonymous runnables below use to read fragment fields.
     */
    static ListView peekListView(SearchFragment fragment) {
        return fragment.listView;
    }

    static TabLayout peekTabLayout(SearchFragment fragment) {
        return fragment.mTabLayout;
    }

    static Menu peekMenu(SearchFragment fragment) {
        return fragment.menu;
    }

    static int dividerHeightOf(SearchFragment fragment) {
        return fragment.getDividerHeight();
    }

    /**
     * Resolves the theme's listViewStyle and reads its dividerHeight in pixels, falling back to -1
     * when the style does not set it; the TypedArray is recycled before returning.
     */
    private int getDividerHeight() {
		int dividerHeight = 0;
		TypedValue themeAttr = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.listViewStyle, themeAttr, true);
		int[] attrsArray = new int[] { android.R.attr.dividerHeight };
		TypedArray tArray = getContext().obtainStyledAttributes(themeAttr.data, attrsArray);

		dividerHeight = tArray.getDimensionPixelSize(0,
				-1);
		tArray.recycle();
		return dividerHeight;
	}

	/**
	 * Tab position 2 is the nearby tab; LoadMoreTweetsAsyncTask reads this to choose a location
	 * search.
	 */
	public boolean isNearbySearchEnabled() {
		return mTabLayout.getSelectedTabPosition() == 2;
	}

	private void setTweetListAdapter() {
			// A new adapter each time, so tweets from the previous query or tab are dropped.
			tweetsAdapter = new SearchTweetsAdapter(getActivity(), true);
			tweetsAdapter.init();
			setListAdapter(tweetsAdapter);
		loadMoreMode = LoadMoreMode.MORE_TWEETS;
        setRefreshAndLoadingMoreEnabled(true);
    }
    private void setRefreshAndLoadingMoreEnabled(boolean enabled){
        setSwipeRefreshEnabled(enabled);
        setLoadmoreEnabled(enabled);
    }
	/**
	 * Unlike the tweet adapter, the user adapter is given the trimmed query when it is built.
	 */
	private void setUserListAdapter() {
		usersAdapter = new SearchUsersAdapter(getActivity(), getTrimmedQuery());
		setListAdapter(usersAdapter);
		loadMoreMode = LoadMoreMode.MORE_USER;
        setRefreshAndLoadingMoreEnabled(true);
	}

	private String getTrimmedQuery() {
		String query = floatingSearchView.getQuery().trim();
		if (query.startsWith("@") && mTabLayout.getSelectedTabPosition()==1){
			return query.substring(1);
		}
		return query;
	}


	/**
	 * Posts to the UI thread to set the list divider: zero for the saved-search TrendAdapter and
	 * the theme's height for everything else. It needs an attached activity, does nothing before
	 * listView is set, and swallows any exception.
	 */
	private void checkListView() {
		getActivity();
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (peekListView(SearchFragment.this) == null)
						return;
					if (getListAdapter() != null && getListAdapter() instanceof TrendAdapter)
						peekListView(SearchFragment.this).setDividerHeight(0);
					else
						peekListView(SearchFragment.this).setDividerHeight(dividerHeightOf(SearchFragment.this));
				} catch (Exception e) {
				}

			}
		});
	}

    @Override
	protected boolean isRefreshEnabled() {
		return true;
	}

	@Override
	public String getCaption() {
		return uiInteractionListener.getTxt(
								  R.string.title_search).toString();
	}

	/**
	 * Read by LoadMoreTweetsAsyncTask for nearby searches; both coordinates are updated by the
	 * location callbacks in startGPSListener.
	 */
	public double getCurrent_latitude() {
		return latitude;
	}

	public double getCurrent_longitude() {
		return longitude;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LocalBroadcastManager.getInstance(activity).registerReceiver(searchEventReceiver,
				new IntentFilter(BROADCAST_START_SEARCH));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		this.menu = menu;
		if (getActivity() == null)
			return;
		menu.add(0, SEARCH_ADD_ID, 5, getText(R.string.menu_save_search))
				.setIcon(R.drawable.icon_search_save);
        menu.add(0, REFRESHSAVED_MENU_ID, 5, getText(R.string.menu_resfresh_saved_search))
                .setIcon(R.drawable.ic_menu_refresh);
		menu.add(1, SEARCH_LIST_ID, 5, getText(R.string.menu_manage_searches))
				.setIcon(R.drawable.icon_search_delete);

        if (floatingSearchView!=null && floatingSearchView.getQuery().trim().length()>0) {
			menu.add(1, NEW_TWEET_SEARCHQUERY, 1, getText(R.string.menu_tweet_searchquery))
					.setIcon(R.drawable.icon_tweet_new);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
        containerLayout = (LinearLayout) inflater.inflate(
                R.layout.fragment_search_fragment_layout, null);
        floatingSearchView = (FloatingSearchView) containerLayout.findViewById(R.id.floating_search_view);
        tweetEntryBox = containerLayout.findViewById(R.id.tweetentrybox);
        mTabLayout = (TabLayout) containerLayout.findViewById(R.id.tabs_switcher);
        mTabLayout.getTabAt(0).select();

        containerLayout.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

		return containerLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(R.string.no_results_found);
		View list = view.findViewById(android.R.id.list);
		if (list != null) {
			listView = (ListView) list;
			checkListView();
		}
		mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// the nearby tab needs location updates
				if (tab.getPosition() == 2) {
					startGPSListener();
				} else {
					stopGPSListener();
				}
				updateContent();
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
		});
		floatingSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
			@Override
			public void onSearchAction(String currentQuery) {
				hideOnScreenKeyboard();
				String trimmedQuery = getTrimmedQuery();
				if (trimmedQuery.length() > 1) {
					performSearch(trimmedQuery);
				} else {
					showSavedSearches(true);
				}
			}

			@Override
			public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
			}
		});
	}

	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
		checkListView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(searchEventReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case SEARCH_LIST_ID:
			showManageSearchesDialog();
			return true;
			case REFRESHSAVED_MENU_ID:{
					Toast.makeText(getActivity(), getText(R.string.info_resfresh_saved_search), Toast.LENGTH_LONG).show();
					refreshSavedSearches();
					return true;
				}

		case SEARCH_ADD_ID: {

			// Saving runs on a plain thread because SavedSearch.save calls the remote API. The
			// third flag records whether the nearby tab was selected. The method returns true
			// before the save finishes.
			final String query = floatingSearchView.getQuery().trim();

			if (query.length() > 1) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							SavedSearch
									.save(
											SearchFragment.this.db,
											SearchFragment.this.twitterApi
													.getTwitterApi(),
											query,
											0,
                                            (mTabLayout.getSelectedTabPosition() == 2));

							// The toast and list reload must run on the UI thread; items is
							// cleared so the saved-search list is rebuilt from scratch.
							runOnUiThreadSafely(new Runnable() {
								@Override
								public void run() {
									try {
										Toast.makeText(getActivity(),
												getText(R.string.info_saved),
												Toast.LENGTH_LONG).show();
										if (items != null) {
											items.clear();
										}
										showSavedSearches(true);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} catch (TwitterException e) {
							// Only a TwitterException is caught here; the error is broadcast and
							// no confirmation appears.
							NetworkManager.broadcastError(
									SearchFragment.this, e, getActivity());
							e.printStackTrace();
						}
					}
				}).start();
			}
			return true;
		}
		case SEARCH_ITEM_ID:
            // The chosen item's title becomes the query and the selected tab is reloaded.
            floatingSearchView.setSearchText(item.getTitle());
            updateContent();
            return true;

		case NEW_SEARCH_ITEM_ID:
            // Clears the box and then falls through to the superclass handler.
            floatingSearchView.clearQuery();
			break;

		case NEW_TWEET_SEARCHQUERY: {
            // Opens the tweet composer prefilled with the raw, untrimmed query.
            ActivityHelper.showTweetBox(getActivity(), floatingSearchView.getQuery(), -1L, -1, -1, null, "", null);
			break;
		}
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void updateContent() {
		hideKeyBoard();
		loadContent();
	}

	@Override
	protected void loadContent() {
		setupListAdapterInUiThread();
	}

    @Override
    protected void showContent() {

    }

    /**
     * Sets the flag before calling startSearch so any saved-search load already running stops
     * replacing the list.
     */
    private BroadcastReceiver searchEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String query = intent.getStringExtra("search");
			externalStartSearch = true;
			startSearch(query);

		}
	};

    @Override
	public void onPause() {
		super.onPause();
		stopGPSListener();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length > 0) {
            switch (requestCode) {
                case REQUEST_LOCATION_CODE:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        startGPSListener();
	                    AnalyticsHelper.trackEvent("permission/LOCATION", AnalyticsHelper.asMap("permission", "granted"));
                    } else {
		                mTabLayout.getTabAt(0).select();
		                PermissionHelper.showPermissionWarning(getContext(), R.string.permission_location_error);
	                    AnalyticsHelper.trackEvent("permission/LOCATION", AnalyticsHelper.asMap("permission", "denied"));
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
    }

    @Override
	public void onResume() {
		super.onResume();
		if (mTabLayout != null && isNearbySearchEnabled()) {
			startGPSListener();
		}
	}

	/**
	 * Writes the query into the box and then reloads, so getTrimmedQuery sees the new text.
	 */
	private void performSearch(final String query) {
		showProgressBar();
        setSearchQuery(query);
        updateContent();
    }

    /**
     * Re-fetches all saved searches from the server in the background and updates the manage item.
     * On success it clears items and shows the list with scrollToTop false. Because the flag is
     * false, showSavedSearches will not trigger another refresh when the list is still empty, so
     * the two never loop. Only a TwitterException whose reason is 2 is broadcast; other failures
     * are just logged. The task is kept in refreshTask for isRefreshingTask and for cancellation.
     */
    private void refreshSavedSearches() {
		UCLogger.e("TwitterSearch", "Refresh saved searches");

		refreshTask = new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				try {
					twitterApi.getAllSavedSearches();
					tryAddManageSavedSearchesMenuItem();
				} catch (Exception e) {
					e.printStackTrace();
					UCLogger.e(TAG, e.getMessage());
					return e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Exception error) {
				super.onPostExecute(error);

				if (error == null && !isCancelled()) {
					if (items != null) {
						items.clear();
					}
					showSavedSearches(false);
				} else if (error != null && error instanceof TwitterException
						&& ((TwitterException) error).getReason() == 2) {
					NetworkManager.broadcastError(SearchFragment.this, error, getActivity());
				}
			}

        }.execute();
	}

	/**
	 * Lets showSavedSearches keep the progress bar and skip the empty view while a refresh is
	 * still running.
	 */
	private boolean isRefreshingTask() {
		return refreshTask != null
				&& refreshTask.getStatus() == AsyncTask.Status.RUNNING;

	}

	@Override
	public void onRefresh(boolean older) {
		super.onRefresh(older);
		switch (loadMoreMode){
			case MORE_NONE:
				return;
			case MORE_TWEETS:{
				ListAdapter adapter = getListAdapter();
				// A stale adapter, such as the saved-search TrendAdapter, makes the tweet load a
				// no-op.
				SearchTweetsAdapter baseTweetAdapter = (adapter != null && adapter instanceof SearchTweetsAdapter)
						? (SearchTweetsAdapter) adapter : null;
				if (baseTweetAdapter == null) return;
				LoadMoreAsyncTask.Params params = new LoadMoreAsyncTask.Params();
				if (older){
					Long id = baseTweetAdapter.getOldestId();
					// The bound is one below the oldest shown id, so that tweet is not fetched
					// again; an oldest id of 1000 requests up to 999. With no tweets, the bound is
					// 0.
					if (id!=null) id--;
					params.boundId =  id!=null? id : 0;
				}else {
					Long id = baseTweetAdapter.getNewestId();
					params.boundId =  id!=null? id: 0;
				}

				try {
                    // Any exception raised while building or starting the task is only logged, and
                    // the refresh indicator is left as it is.
                    params.appending = older;
					params.queryText = getTrimmedQuery();
					new LoadMoreTweetsAsyncTask(this).execute(params);
				}catch(Exception e){
					String message = e.getMessage();
					if (message != null) {
						UCLogger.e(TAG, message);
					}
				}
				break;
				}

			case MORE_USER:{
                // Fewer than 20 users already listed means the last page was short, so pulling up
                // for more ends at once; a count of 0 still requests.
                if (usersAdapter.getCount()<20 && usersAdapter.getCount()!=0 && older){
                    setRefreshCompleted();
                    return;
                }
				// For users boundId is a page index, not an id: 45 listed users give 45 / 20 = 2,
				// a count under 20 rounds up to 1, and a refresh of newer results always asks for
				// page 0.
				int refreshCount = usersAdapter.getCount() / 20;
				refreshCount = Math.max(refreshCount, 1);
				LoadMoreAsyncTask.Params params = new LoadMoreAsyncTask.Params(older ? refreshCount : 0, getTrimmedQuery());
                params.appending = older;
                new LoadMoreUsers(this).execute(params);
				break;
                }
            default:
                break;
		}
	}

	/**
	 * MORE_TRENDS is set while saved searches are shown; onRefresh has no branch for it, so
	 * pulling then does nothing.
	 */
	private enum LoadMoreMode{
		MORE_TWEETS, MORE_USER, MORE_NEARBY, MORE_TRENDS, MORE_NONE
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// hide the keyboard once the fragment is no longer visible
        if (!isVisibleToUser) {
            if (floatingSearchView != null) {
                hideOnScreenKeyboard();
            }
        }
	}

	@Override
	protected void openItem(Object item) {

        if (item instanceof User) {
             ActivityHelper.showProfile(getActivity(), (User)item,
                    ((UberSocialApplication) getActivity().getApplication()).getCachedApi().getAccount().getAccountId());
        } else if (item instanceof SavedSearchCompat) {
            performSearch(((SavedSearchCompat) item).getText());
        } else {
            openTweet((Tweet) item);
        }
	}

	@Override
	protected void showItemDialog(Object item) {

        if (item instanceof User) {
             showTweetUserDialog(((User) item).screenName);
        } else if (item instanceof SavedSearchCompat) {
            performSearch(((SavedSearchCompat) item).getText());
        } else {
            showTweetDialog((Tweet) item);
        }

    }

    /**
     * Hides the keyboard through the base class's hideSearchKeyboard helper.
     */
    private void hideOnScreenKeyboard() {
		hideSearchKeyboard(floatingSearchView);
	}

	/**
	 * Hides the keyboard through InputMethodManager, using the search view's window token; it
	 * needs an attached activity.
	 */
	private void hideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(floatingSearchView.getWindowToken(), 0);
	}

	/**
	 * A null query is stored and shown as an empty string, so later trim calls on the box text
	 * stay valid.
	 */
	protected void setSearchQuery(String search) {
		if (search == null)
			search = "";
		query = search;
        floatingSearchView.setSearchText(search);
	}

	/**
	 * Deletes one saved search in the background and then rebuilds the saved-search list.
	 */
	private class DeleteSavedSearch extends AsyncTask<Void, Void, Boolean> {

		private FragmentActivity context;
		private String searchstring;
		private TwitterApiPlus api;

		public DeleteSavedSearch(FragmentActivity context,
				String searchstring, TwitterApiPlus api) {
			this.context = context;
			this.searchstring = searchstring;
			this.api = api;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The saved search is loaded from the local database by its text; its account id picks
			// which account the delete runs as.
			SavedSearch search = new SavedSearch(
					SearchFragment.this.db, searchstring);
			TwitterAccount old_account = api.getAccount();
			TwitterAccount new_account = api
					.getAccountsByAccountId(search.getAccountId());
			// The API temporarily switches to the owning account and switches back afterwards. No
			// switch happens when that account is not found, and the delete then runs as the
			// current account.
			if (new_account != null)
				api.getTwitterApi().setAccount(new_account);
			boolean deleted = search.delete(
					SearchFragment.this.db, api.getTwitterApi());
			if (new_account != null)
				api.getTwitterApi().setAccount(old_account);
			return deleted;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (success) {
				Toast.makeText(this.context,
						"'" + searchstring + "' "
								+ this.context.getText(R.string.info_removed1),
						Toast.LENGTH_LONG).show();
				if (items != null) {
					items.clear();
				}
                showSavedSearches(true);
                tryAddManageSavedSearchesMenuItem();
			} else {
				Toast.makeText(this.context,
						this.context
								.getText(R.string.savedsearch_failed_to_delete),
						Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * The dialog's labels come from the saved-search list at show time.
	 */
	private void showManageSearchesDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_delete_saved_search_title)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				})
				.setItems(TwitterApiPlus.arrayList2charsequence(twitterApi.listSavedSearch()),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The list is read again on click, and the bounds check ignores an
								// index that no longer fits if the list shrank meanwhile.
								ArrayList<CharSequence> searches = twitterApi.listSavedSearch();

								if (which >= 0 && which < searches.size()) {
									CharSequence deleteaccount = searches
											.get(which);
									new DeleteSavedSearch(getActivity(),
											deleteaccount.toString(),
											twitterApi).execute();
								}
							}
						}).show();
	}

    /**
     * Loads saved searches in the background and shows them in a TrendAdapter. It is skipped while
     * an external search is starting, when detached, or before twitterApi is set. The new task
     * replaces loadTask so executeExternalSearch can cancel it.
     */
    private void showSavedSearches(final boolean scrollToTop) {
        UCLogger.i("TwitterSearch", "Show savedsearch");

        if (externalStartSearch) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (twitterApi==null)
        {
            return;
        }
        loadTask = new AsyncTask<Void, Void, List<SavedSearchCompat>>() {
            @Override
            protected void onPreExecute() {
                // The spinner appears only when there is nothing on screen yet.
                if (getListAdapter() == null || getListAdapter().isEmpty()) {
                    showProgressBar();
                }
            }

            @Override
            protected List<SavedSearchCompat> doInBackground(Void... params) {
                try {
                    if (isCancelled()) {
                        return null;
                    }
                    UCLogger.i(TAG, "getSavedSearches from Search ");

                    List<SavedSearchCompat> savedsearches = twitterApi.getSavedSearches();
                    // An empty local list, when scrollToTop is true, triggers a server refresh;
                    // otherwise only the manage-item visibility is updated.
                    if (scrollToTop && savedsearches.size() == 0) {
                        refreshSavedSearches();
                    } else {
                        tryAddManageSavedSearchesMenuItem();
                    }
                    return savedsearches;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<SavedSearchCompat> result) {
                super.onPostExecute(result);
                // While a refresh is pending its result will redraw the list, so the spinner stays
                // up.
                if (!isRefreshingTask()) {
                    hideProgressBar();
                }

                // The saved-search load has finished, so an earlier external search no longer
                // blocks later loads.
                externalStartSearch = false;

                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                if (result != null) {
                    // Anonymous TrendAdapter subclass with its own rows: the two-line layout shows
                    // text and user name, and the one-line layout shows bold, centered text.
                    setListAdapter(new TrendAdapter(activity, result, false, true) {
                        class ViewHolder {
                            TextView primaryText;
                            TextView secondaryText;
                        }

                        protected ViewHolder holder;

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View row;

                            // New rows get a ViewHolder stored as the tag; recycled rows reuse
                            // theirs through getTag below.
                            if (convertView == null) {
                                holder = new ViewHolder();

                                if (use_two_column_view) {
                                    row = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, null);
                                    holder.primaryText = (TextView) row.findViewById(android.R.id.text1);
                                    holder.primaryText.setTextColor(ThemeHelper.getColorFromTheme(getActivity().getTheme(), android.R.attr.textColorPrimary));
                                    holder.primaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                                    holder.secondaryText = (TextView) row.findViewById(android.R.id.text2);
                                    holder.secondaryText.setTextColor(ThemeHelper.getColorFromTheme(getActivity().getTheme(), android.R.attr.textColorPrimary));
                                    holder.secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                                    holder.secondaryText.setPaddingRelative(0, 0, 0, 8);
                                } else {
                                    row = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_1, null);
                                    holder.primaryText = (TextView) row.findViewById(android.R.id.text1);
                                    holder.primaryText.setTextColor(ThemeHelper.getColorFromTheme(getActivity().getTheme(), android.R.attr.textColorPrimary));

                                    holder.primaryText.setTypeface(null, Typeface.BOLD);
                                    holder.primaryText.setGravity(Gravity.CENTER);
                                    holder.primaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

                                }
                                RTLModeHelper.setLTRTextDirection(holder.primaryText);
                                RTLModeHelper.setLTRTextDirection(holder.secondaryText);
                                if (isThreaded) {
                                    holder.primaryText.setTypeface(null, Typeface.BOLD);
                                    holder.primaryText.setGravity(Gravity.CENTER);
                                }
                                row.setBackgroundDrawable(null);
                                row.setTag(holder);
                            } else
                                row = convertView;
                            holder = (ViewHolder) row.getTag();
                            // Rows are read from the fragment's items field, which is set to the
                            // same saved-search list right after this adapter is installed.
                            CommunicationEntity rowdata = (Tweet) items.get(position);
                            holder.primaryText.setText(rowdata.getText());
                            if (use_two_column_view) {
                                holder.secondaryText.setText(rowdata.user_name);
                            }
                            return row;
                        }


                    });

                    // Saved searches are not pageable, so the mode is set to trends and swipe
                    // refresh and pull-up are disabled.
                    items = result;
					loadMoreMode = LoadMoreMode.MORE_TRENDS;
                    if (getView()!=null) {
                        getSwipeRefreshLayout().setEnabled(false);
                        ((UberPullToRefreshListView)getListView()).setPullUpEnabled(false);
                    }
                }

                // The empty view waits for any pending refresh, which may still find saved
                // searches.
                if ((result == null || result.isEmpty()) && !isRefreshingTask()) {
                    showEmptyViews();
                }
            }
        }.execute();
    }

    /**
     * The list is read on the calling thread, which may be a background task, and only the menu
     * change is posted to the UI thread. The item is shown if at least one saved search exists and
     * hidden otherwise.
     */
    private void tryAddManageSavedSearchesMenuItem() {
		final boolean h_ms = twitterApi.listSavedSearch().size() > 0;
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if( h_ms )
					{
						if( peekMenu(SearchFragment.this) != null && peekMenu(SearchFragment.this).findItem(SEARCH_LIST_ID) != null)
							peekMenu(SearchFragment.this).findItem(SEARCH_LIST_ID).setVisible(true);
					}else{
						if( peekMenu(SearchFragment.this) != null && peekMenu(SearchFragment.this).findItem(SEARCH_LIST_ID) != null)
							peekMenu(SearchFragment.this).findItem(SEARCH_LIST_ID).setVisible(false);
						
					}
				}
			});
			
		}
	}

    @SuppressWarnings("ACRA")
	public void startGPSListener() {

        if (ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            new com.galvibex.ui.widgets.AlertDialog.Builder(getContext())
                    .setMessage(R.string.location_permission_request)
                    .setTitle(R.string.location_permission_request_title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SearchFragment.this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_CODE);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    peekTabLayout(SearchFragment.this).getTabAt(0).select();
	                PermissionHelper.showPermissionWarning(getContext(), R.string.permission_location_error);
                }
            }).create().show();
        } else {
            if (getActivity() == null) {
                return;
            }

            initApp();
            if (app == null) {
                return;
            }

            // A running task is stopped first so only one location task is ever active.
            if (myGPSUpdateTask != null) {
                stopGPSListener();
            }

        myGPSUpdateTask = new GPSUpdateTask(getActivity(), app.getPrefs()
                .getLocationProvider(), new Handler(),
                new GPSUpdateTask.OnLocationFixListener() {

                    @Override
                    public void onApproxLocationFix(GPSUpdateTask task,
                                                    Address addr) {
                        longitude = addr.getLongitude();
                        latitude = addr.getLatitude();
                    }

                    @Override
                    public void onLocationFix(GPSUpdateTask task,
                                              Address addr) {
                        longitude = addr.getLongitude();
                        latitude = addr.getLatitude();
                    }

                    @Override
                    public void onLocationFailed(GPSUpdateTask task,
                                                 CharSequence reason) {
                        NetworkManager
                                .broadcastError(
                                        701,
                                        getActivity());

                    }
                });
        }
    }

	/**
	 * Safe to call repeatedly: it does nothing when no task is running.
	 */
	public void stopGPSListener() {
		if (myGPSUpdateTask != null) {
			myGPSUpdateTask.stopService();
			myGPSUpdateTask = null;
		}
	}

	/**
	 * Before the view exists only the query is stored; otherwise the search runs immediately.
	 */
	public void startSearch(String query) {
        externalStartSearch = true;
		externalQuery = query;
        if (floatingSearchView!=null){
            executeExternalSearch();
        }
    }

    /**
     * Forces tab 0 and cancels any pending saved-search load or refresh so those results cannot
     * replace the search. Selecting tab 0 from another tab also fires onTabSelected, which reloads
     * once before performSearch reloads again.
     */
    private void executeExternalSearch(){
        setSearchQuery(externalQuery);
        mTabLayout.getTabAt(0).select();
        if (loadTask!=null)
            loadTask.cancel(true);
        if (refreshTask!=null)
            refreshTask.cancel(true);
        performSearch(externalQuery);
    }

    /**
     * Kept so isRefreshingTask and executeExternalSearch can inspect or cancel the most recent
     * saved-search tasks.
     */
    AsyncTask refreshTask;
	AsyncTask loadTask;

	/**
	 * Fetches a page of tweets for the current query. It keeps a direct reference to the fragment
	 * alongside the base class's fragmentRef.
	 */
	private static class LoadMoreTweetsAsyncTask extends LoadMoreAsyncTask<List<Tweet>>{
        SearchFragment fragment;
		public LoadMoreTweetsAsyncTask(SearchFragment fragment) {
			super(fragment);
            this.fragment = fragment;
        }
		
		@Override
		protected LoadMoreResult<List<Tweet>> doInBackground(Params... params) {
			try {
					// The nearby tab runs a location search at the current coordinates within
					// SEARCH_RADIUS; the other tabs run a plain text search. Both use boundId and
					// the appending flag.
					List<Tweet> results = fragment.isNearbySearchEnabled() ?
							fragmentRef.get().twitterApi.getTwitterApi().searchTwitterLocation(params[0].queryText, fragment.getCurrent_latitude(), fragment.getCurrent_longitude(), LoadMoreAsyncTask.SEARCH_RADIUS, params[0].boundId, params[0].appending)
							:fragmentRef.get().twitterApi.getTwitterApi().searchTwitter(params[0].queryText, params[0].boundId, params[0].appending);
                    return new LoadMoreResult<>(results, params[0].appending);
			} catch (Exception e) {
				e.printStackTrace();
				return new LoadMoreResult<>(e);
			}
		}

        @Override
        protected void onPostExecuteManaged(SearchFragment fragment, LoadMoreResult<List<Tweet>> success) {
            super.onPostExecuteManaged(fragment, success);
            externalStartSearch = false;

            if (fragment.isDetached() || (fragment.getActivity() == null))
                return;

            SearchTweetsAdapter adapter = fragment.tweetsAdapter;
            if (success.isSuccess()) {
                if (adapter != null) {
                    try {
                        if (adapter.getCount() == 0) {
						    adapter.setTweets(success.result);
					    } else if (success.isAppending) {
		                    adapter.addTweetsToBottom(success.result);
						    adapter.notifyDataSetChanged();
                    } else {
                        adapter.addTweetsToTop(success.result);
                        adapter.notifyDataSetChanged();
                    }
                    // If adapter is still empty, it means there are no tweets
                    if (adapter.isEmpty()) {
                        fragment.showEmptyViews();
                    }
                } catch (Exception e) {
                    String message = e.getMessage();
                    if (message != null) {
                        UCLogger.e(TAG, message);
                    }
                }
            }
        } else{
			// On failure the adapter is used without a null check.
			if (adapter.isEmpty()){
				fragment.showEmptyViews();
			}
		}
            fragment.setRefreshCompleted();
        }

        @Override
        protected boolean shouldShowProgress() {
            // The progress indicator shows only while the tweet adapter has nothing to display.
            return fragmentRef.get()!=null && isAdapterEmpty(fragmentRef.get().tweetsAdapter);
        }
    }

	/**
	 * Base for the search load tasks: it binds them to SearchFragment and carries a Params object.
	 */
	private static abstract class LoadMoreAsyncTask<T> extends AbsAsyncTask<SearchFragment, LoadMoreAsyncTask.Params, Void, LoadMoreResult<T>> {

		/**
		 * Search radius passed to the location search; its unit is set by searchTwitterLocation.
		 */
		private static final int SEARCH_RADIUS = 50;

		public LoadMoreAsyncTask(SearchFragment fragment){
            super(fragment);
        }


        /**
         * appending marks a load of older results. boundId is a tweet id for tweets and a page
         * index for users. queryText is the trimmed query.
         */
        protected static class Params {
			boolean appending;
			int radius = SEARCH_RADIUS;
			long boundId;
			String queryText;

			public Params() {
			}

			/**
			 * Used by user loads, where boundId holds the page index.
			 */
			public Params(long boundId, String queryText) {
				this.boundId = boundId;
				this.queryText = queryText;
			}
		}
	}

    /**
     * Fetches one page of users for the query, using the page index in boundId.
     */
    private static class LoadMoreUsers extends LoadMoreAsyncTask<List<User>>{
        Params params;
        @Override
        protected LoadMoreResult<List<User>> doInBackground(Params... params) {
            SearchFragment fragment = fragmentRef.get();
            try {
                // Stored so that onPostExecuteManaged can tell whether page 0 was loaded.
                this.params = params[0];
				List<User> userList = fragment.twitterApi.getTwitterApi().getSearchUsers(params[0].boundId, params[0].queryText);
				return new LoadMoreResult<>(userList);
            } catch (Exception e) {
                // Errors are broadcast from the background thread, with the fragment's refreshing
                // state, before the failed result is returned.
                NetworkManager.broadcastError(
                        fragment,
                        e, fragment.getActivity(),
                        fragment.isRefreshing());
				return new LoadMoreResult<>(e);
            }
        }

    @Override
    protected void onPostExecuteManaged(SearchFragment params, LoadMoreResult<List<User>> success) {
        super.onPostExecuteManaged(params, success);
        if (success.isSuccess()) {
            if (this.params.boundId == 0) {
				UCLogger.i(TAG, "clearing list of users");
                params.usersAdapter.clear();
				params.getRefreshableAdapter().setNoMoreTweets(false);
            }
            if (success.result.size() < 20){
				params.getRefreshableAdapter().setNoMoreTweets(true);
            }

			// skip the first fetched user if it repeats the last user already listed
			if (params.usersAdapter.getCount()> 0 && !success.result.isEmpty()){
				User user = (User) params.usersAdapter.getItem(params.usersAdapter.getCount()-1);
                if (user.equals(success.result.get(0))){
					success.result.remove(0);
                }
            }

			params.usersAdapter.addThreadedList( success.result);
            if (success.result.size() == 0) {
                params.showEmptyViews();
            } else {
                shouldShowProgress();
            }
        } else {
            // show empty view
            params.showEmptyViews();
        }
        // Runs on success and on failure, so the refresh indicator is always cleared.
        params.setRefreshCompleted();
    }
        public LoadMoreUsers(SearchFragment fragment){
            super(fragment);
        }

        @Override
        protected boolean shouldShowProgress() {
            return fragmentRef.get() !=null && isAdapterEmpty(fragmentRef.get().usersAdapter);
        }
    }

}
