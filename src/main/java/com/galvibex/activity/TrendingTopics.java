/*
 * Shows trending topics for a chosen location, loading them on a background thread and applying
 * the result through mHandler. onResume and pull-to-refresh start a load with showTweets, which
 * fetches the location list once and the trends for currentWoeid every time. A generation counter
 * makes sure that, when loads overlap, only the latest one replaces the list. Tapping a trend
 * searches for its text, a long press copies the text, and the menu lets the user pick a location,
 * which is saved in the prefs and reloaded.
 */
package com.galvibex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.PullToRefreshListView;
import com.velratra.android.api.FlurryLogging;
import com.solronex.model.twitter.TrendingLocation;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.velratra.android.ui.TwoColorDividerLine;
import com.galvibex.R;
import com.galvibex.TimelineActivity;
import com.galvibex.UberSocialActivity;
import com.galvibex.ui.TrendAdapter;

import java.util.List;

public class TrendingTopics extends TimelineActivity {
String TAG = "TrendingTopics";
    
    private static final int SELECT_LOCATION_MENU_ITEM = 200;
    
    /**
     * Null until the first successful location fetch; while null, the location menu item does
     * nothing.
     */
    private List<TrendingLocation> locations = null;
    /**
     * Replaced in onCreate by the location stored in the prefs, and again when a location is
     * picked from the menu.
     */
    private long currentWoeid = 1;
    
    /** Counts loads started on the main thread; only the latest one updates the list. */
    private int loadGeneration = 0;
    
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.main_mentions);

        assignListItemListener();

        assignDockLayouts(-1);
        TwoColorDividerLine dividerLine = new TwoColorDividerLine(application.getUberSocialTheme().linePairs);
        getListView().setDivider(dividerLine);
        getListView().setDividerHeight(2);
        
        currentWoeid = application.getPrefs().getTrendingTopicLocation();
        
        ((PullToRefreshListView) getListView()).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				updateTweets();
			}	
		});
    }

	@Override
	public void onNewThemeLoadedDuringRuntime() {
	}

    public void populateTitleBarDescription() {
        setTitle(R.string.activity_title_trending_topics);
        setColumnTitle("");
    }

    private void assignListItemListener() {
        getListView().setOnItemClickListener( new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long id) {
                // The list has header views, so their count is subtracted to index tweetlists. For
                // example, with one header, position 3 reads entry 2.
                performSearch(((Tweet)tweetlists.get(position-getListView().getHeaderViewsCount())).getText());
            }
        }); 
        
        getListView().setOnItemLongClickListener( new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(((Tweet)tweetlists.get(position-getListView().getHeaderViewsCount())).getText());
                Toast.makeText(getWindow().getContext(), getText(R.string.info_copiedtoclipboard), Toast.LENGTH_SHORT).show();
				return true;
			}
        });   	
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Together with updateTweets this starts two loads. Both increment loadGeneration, so only
        // the second one updates the list, though the first can still store the locations.
        showTweets(true);
        updateTweets();
        showLoadingDialog(getText(R.string.info_loading).toString());
    }
    
    public void showTweets(final boolean jump_to_timeline) {
        setPopUpMessage("Error loading trending topics.");
        // These values are copied on the main thread before the worker starts, so a location
        // picked while a load is running doesn't change that load.
        final boolean needLocations = locations == null;
        final long woeid = currentWoeid;
        final int generation = ++loadGeneration;
        new Thread(new Runnable(){
            public void run() {
                // If a fetch throws, the error dialog is posted and the matching value stays null.
                // The result is still posted below, and it keeps the earlier tweetlists.
                List<TrendingLocation> fetchedLocations = null;
                List<Tweet> fetchedTrends = null;
                try {
                	// first initialize the locations, i.e. get the list of possible locations for trends that are available
                	if(needLocations) {
                		fetchedLocations = TwitterApiPlus.getInstance().getTwitterApi().getLocationsForTrends();
                	}
                	
                	// now fetch the trending topics
                    fetchedTrends = TwitterApiPlus.getInstance().getTwitterApi().getTrends(woeid);
                } catch (Exception e) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            myShowDialog(DIALOG_ERROR);
                        }});
                }
                
                final List<TrendingLocation> newLocations = fetchedLocations;
                final List<Tweet> newTrends = fetchedTrends;
                mHandler.post(new Runnable() {
                    public void run() {
                        // Locations are stored by whichever load returns first, and later results
                        // never replace them, even from a newer load.
                        if(newLocations != null && locations == null) locations = newLocations;
                        // A newer load has been started; its result is shown instead.
                        if(generation != loadGeneration) return;
                        // A failed trends fetch leaves the previous list, so the adapter below is
                        // rebuilt from that list.
                        if(newTrends != null) tweetlists = newTrends;
                        try {
                            getListView().setEmptyView(findViewById(R.id.empty));
                            ((TextView)findViewById(R.id.empty)).setText(R.string.no_trending_topics_found);
                            
                            // The refresh indicator is stopped, and any exception from it is
                            // ignored so it can't prevent the adapter update.
                            try {
                                ((PullToRefreshListView)getListView()).onRefreshComplete();
                            } catch (Exception e) {}
                            
                            setListAdapter(new TrendAdapter(tweetlists, TrendingTopics.this, application, false, false));
                            
                        } catch (Exception e) {
                            myShowDialog(DIALOG_ERROR);
                        }
                        // Reached on every path except a superseded load, which returns early and
                        // leaves the loading dialog to the newer load.
                        hideLoadingDialog();
                    }});
                FlurryLogging.trackPageView("/twittertrends");
            }}).start();
    }
    
    public void updateTweets() {
        showTweets(true);
    }
    
  @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
        menu.add(0, SELECT_LOCATION_MENU_ITEM, 0, R.string.trending_topics_select_location);
	    return super.onCreateOptionsMenu(menu);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case SELECT_LOCATION_MENU_ITEM:
            if(locations != null) {
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setAdapter(new TrendingLocationsAdapter(locations), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked index maps straight into the same locations list the adapter
                        // was built from, and the choice is saved before reloading.
                        currentWoeid = locations.get(which).getWoeid();
                        application.getPrefs().setTrendingTopicLocation(currentWoeid);
                        updateTweets();
                    }});
                b.create().show();
            }
            break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
    
    private class TrendingLocationsAdapter extends BaseAdapter {
        
        private List<TrendingLocation> locations;
        
        public TrendingLocationsAdapter(List<TrendingLocation> locations) {
            this.locations = locations;
        }

        @Override
        public int getCount() {
            return locations.size();
        }

        @Override
        public Object getItem(int idx) {
            return locations.get(idx);
        }

        @Override
        public long getItemId(int idx) {
            // Uses the location's woeid as the item id, not its position.
            return locations.get(idx).getWoeid();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one; the inflated layout's root is cast
            // directly to a TextView and gets the location name.
            if(convertView==null) convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.select_dialog_item, null);
            
            TrendingLocation loc = (TrendingLocation)getItem(position);
            ((TextView)convertView).setText(loc.getName());
            
            return convertView;
        }
        
    }
}
