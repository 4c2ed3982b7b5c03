/*
 * Shows a grid of tweets whose display text carries a video link. A refresh (onRefresh, or
 * updateContent for the top) builds paging ids from the adapter's first and last search items and
 * starts GetVideoTweetsTask. That task reads the cached timeline and runs a fixed search, keeps
 * only tweets with video links and returns them as a VideoSearchResult. onPostExecute stores a
 * non-empty result and calls showContent, which merges it into the adapter and restores the scroll
 * position. The instance is retained, so the stored result lets onCreateView rebuild the grid, and
 * a menu item or a local broadcast sends the grid back to its top.
 */
package com.galvibex.fragments.uberbarfragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.fragments.base.BaseSwipeToRefreshFragment;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.helper.RTLModeHelper;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.ui.StringUrlSpan;
import com.galvibex.ui.adapter.RefreshableAdapter;
import com.galvibex.ui.adapter.VideoGridAdapter;
import com.galvibex.ui.widgets.UberPullToRefreshGridView;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;
import com.solronex.ui.StringSpanInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of tweets that contain video links
 */
public class VideoStreamFragment extends BaseSwipeToRefreshFragment implements AdapterView.OnItemClickListener
{
	private static final String		TAG				= "VideoStreamFragment";

	private UberPullToRefreshGridView	gridView;
	private VideoGridAdapter			adapter;
	private UberSocialApplication		application;
	/**
	 * True when the latest refresh loaded older items at the bottom; showContent uses it to choose
	 * how items are merged and which position to keep.
	 */
	private boolean						lastUpdateBottom	= false;
	/**
	 * Set while showContent runs so that a nested call returns at once; it is cleared again on
	 * both of showContent's normal exits.
	 */
	private boolean						showingContent		= false;
	/**
	 * Latest non-empty fetch result; onCreateView, onStart and showContent read it, and onRefresh
	 * uses it to decide whether paging ids are taken from the adapter.
	 */
	private VideoSearchResult			result;

	public VideoStreamFragment()
	{
		// Keeps this instance, and with it result, across activity recreation, so a new view can
		// be filled without another network call.
		setRetainInstance( true );
	}

	@Override
	protected boolean isRefreshEnabled()
	{
		// Reports refresh as disabled to the base class; loading still goes through onRefresh,
		// which updateContent and the grid's refresh listener call.
		return false;
	}

	/**
	 * Returns true at the first StringSpanInfo span whose URL ImagePreviewHelper counts as video;
	 * spans of other types are skipped, and text with no spans gives false.
	 */
	private boolean hasVideoLink( StringUrlSpan spans )
	{
		for( URLSpan span : spans.getSpans() )
		{
			if( span instanceof StringSpanInfo )
			{
				if( ImagePreviewHelper.isVideo( span.getURL() ) )
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void refreshBackground()
	{
		super.refreshBackground();
		final int color = ItemSelectionHolder.getBackgroundColor();
		// With a background image the grid is made transparent so the image shows through;
		// otherwise it takes the stored color.
		if( ItemSelectionHolder.hasBackgroundImage() )
		{
			gridView.setBackgroundColor( Color.TRANSPARENT );
		}
		else
		{
			gridView.setBackgroundColor( color );
		}
	}

	@Override
	public RefreshableAdapter getRefreshableAdapter()
	{
		// Before onCreateView has set gridView the base class answers; afterwards the grid's
		// adapter is returned only if it is a RefreshableAdapter, otherwise null.
		if( gridView == null )
		{
			return super.getRefreshableAdapter();
		}
		return gridView.getAdapter() instanceof RefreshableAdapter ? (RefreshableAdapter)gridView.getAdapter() : null;
	}

	@Override
	public void onAttach( Activity activity )
	{
		super.onAttach( activity );
		// Cached for GetVideoTweetsTask, which reaches the cached API through it.
		application = UberSocialApplication.getApp( activity );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called at all.
		setHasOptionsMenu( true );
	}

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		// The string resource id doubles as the item id, which onOptionsItemSelected and
		// onPrepareOptionsMenu match on; 7 sets its order in the menu.
		menu.add( Menu.NONE, R.string.menu_jump_to_top, 7, R.string.menu_jump_to_top );
		super.onCreateOptionsMenu( menu, inflater );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		final View view = inflater.inflate( R.layout.fragment_grid_layout, null );
		gridView = (UberPullToRefreshGridView)view.findViewById( R.id.grid );
		RTLModeHelper.setRTLModeToView( gridView );

		// On a recreated view the retained result seeds the adapter with its search items and
		// timeline tweets; on first creation the adapter starts with null items.
		adapter = new VideoGridAdapter( getActivity(), result != null ? result.searchItems : null, true );
		if( result != null )
		{
			adapter.setTimelineTweets( result.timelineItems );
		}
		adapter.init();
		adapter.setOneColumnMode( isOneColumnNeeded() );
		gridView.setAdapter( adapter );
		gridView.setOnItemClickListener( this );

		// Landscape with the link explorer flag set gives one column, any other case two; the
		// adapter was given the same choice just above.
		if( isOneColumnNeeded() )
		{
			gridView.setNumColumns( 1 );
		}
		else
		{
			gridView.setNumColumns( 2 );
		}
		if( gridView instanceof UberPullToRefreshGridView )
		{
			gridView.setRefreshableListListener( this );
		}
		return view;
	}

	@Override
	public void onItemClick( AdapterView<?> adapterView, View view, int position, long id )
	{
		// The click is ignored when the position holds no tweet; otherwise the tweet is opened and
		// the view recorded as an analytics event.
		final Tweet tweet = (Tweet)adapter.getItem( position );
		if( tweet == null )
		{
			return;
		}
		ActivityHelper.openTweet( (Tweet)adapter.getItem( position ), getActivity(), getFragmentManager(), true );
		AnalyticsHelper.trackEvent( "video/view_video", AnalyticsHelper.asMap() );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem menuItem )
	{
		switch( menuItem.getItemId() )
		{
		case R.string.menu_jump_to_top:
			// Before the view exists there is no grid to move, so the item is reported as not
			// handled.
			if( gridView == null )
			{
				return false;
			}
			// Re-attaching the adapter makes the grid lay out again from its first item, the same
			// step the jump-to-top broadcast uses.
			gridView.setAdapter( adapter );
			adapter.notifyDataSetChanged();
			return true;
		}
		return super.onOptionsItemSelected( menuItem );
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume, so the receiver only listens while the fragment
		// is resumed.
		LocalBroadcastManager.getInstance( getActivity() ).unregisterReceiver( receiver );
	}

	@Override
	public void onPrepareOptionsMenu( Menu menu )
	{
		// The item is looked up first so a menu without it is left untouched.
		if( menu.findItem( R.string.menu_jump_to_top ) != null )
		{
			menu.findItem( R.string.menu_jump_to_top ).setVisible( true );
		}
	}

	@Override
	public void onRefresh( boolean fromBottom )
	{
		super.onRefresh( fromBottom );
		// Recorded for showContent, which runs once the task's result arrives.
		lastUpdateBottom = fromBottom;
		final VideoSearchParams params = new VideoSearchParams();
		params.isAppending = fromBottom;
		// With a stored result the ids come from the adapter's first and last search items; -1
		// marks a missing bound, so a first load sends firstId = lastId = -1.
		if( result != null )
		{
			final CommunicationEntity firstItem = adapter.getFirstItemFromSearch();
			final CommunicationEntity lastItem = adapter.getLastItemFromSearch();

			params.firstId = firstItem != null ? firstItem.getId() : -1L;
			params.lastId = lastItem != null ? lastItem.getId() : -1L;
		}
		else
		{
			params.firstId = -1L;
			params.lastId = -1L;
		}
		// Starts the background search; its outcome comes back through onPostExecute.
		new GetVideoTweetsTask().execute( params );
	}

	@Override
	public void onResume()
	{
		super.onResume();
		final IntentFilter filter = new IntentFilter();
		// The same action string the receiver checks before jumping to the top.
		filter.addAction( "timelines.jumptotop" );
		LocalBroadcastManager.getInstance( getActivity() ).registerReceiver( receiver, filter );
		AnalyticsHelper.trackEvent( "video/view_stream", AnalyticsHelper.asMap() );
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// With stored search items the grid is only redrawn; otherwise showContent runs, and when
		// result is null it starts a refresh.
		if( result != null && result.searchItems.size() != 0 )
		{
			adapter.notifyDataSetChanged();
		}
		else
		{
			showContent();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );
		// The empty text is set now but stays hidden until a load finishes with nothing to show.
		setEmptyText( R.string.no_videos );
		hideEmptyViews();
	}

	@Override
	public void updateContent()
	{
		// Always reloads from the top, never appends.
		onRefresh( false );
	}

	@Override
	protected void showContent()
	{
		if( showingContent )
		{
			return;
		}
		showingContent = true;
		// Builds a plain adapter if none exists yet, mirroring the setup in onCreateView.
		if( adapter == null )
		{
			adapter = new VideoGridAdapter( getActivity(), null, true );
			adapter.init();
			adapter.setOneColumnMode( isOneColumnNeeded() );
			gridView.setAdapter( adapter );
			gridView.setOnItemClickListener( this );
		}
		// Reads as result == null || (both lists empty): with nothing to show a refresh starts,
		// and since onPostExecute stores only non-empty results this cannot loop.
		if( result == null || result.searchItems.size() == 0 && result.timelineItems.size() == 0 )
		{
			onRefresh( false );
			showingContent = false;
			return;
		}
		// Empty adapter gives -1 (no repositioning); a bottom append keeps the first visible
		// position plus 2, e.g. 10 becomes 12; a top refresh goes to 0.
		int positionToMaintain = adapter.getCount() == 0 ? -1 : lastUpdateBottom ? gridView.getFirstVisiblePosition() + 2
				: 0;
		// The third argument is true for a top refresh and false for a bottom append.
		adapter.addThreadedList( result.searchItems, false, !lastUpdateBottom );
		adapter.setTimelineTweets( result.timelineItems );
		adapter.notifyDataSetChanged();

		final int selectedPosition = positionToMaintain;
		// Posted so the selection runs after this call returns, once the data change has been
		// handed to the grid.
		gridView.post( new Runnable()
		{

			@Override
			public void run()
			{
				if( selectedPosition > -1 )
				{
					gridView.setSelection( selectedPosition );
				}

			}
		} );
		showingContent = false;
	}

	private boolean isOneColumnNeeded()
	{
		// One column only when the device is in landscape and the link explorer flag is set.
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& LinkExplorerHolder.isEnableLinkExplorer();
	}

	/**
	 * Fetches and filters tweets off the caller's path and hands them back to the fragment; every
	 * failure yields null.
	 */
	private class GetVideoTweetsTask extends AsyncTask<VideoSearchParams, Void, VideoSearchResult>
	{
		@Override
		protected VideoSearchResult doInBackground( VideoSearchParams... params )
		{
			try
			{
				// Timeline tweets come from the cache, while video candidates come from a fixed
				// search query.
				final List<?> timelineTweets = application.getCachedApi().DBgetTimeline( -1, -1 );
				// Appending asks from lastId - 1, e.g. 500 gives 499; otherwise from firstId + 1,
				// e.g. 500 gives 501, and a first load's -1 gives 0.
				final List<Tweet> tweets = application.getCachedApi().getTwitterApi()
						.searchTwitter( "youtube filter:links", params[0].isAppending ? params[0]
								.lastId - 1 : params[0].firstId + 1, params[0].isAppending );
				// Built locally; onPostExecute stores it in the fragment's result field, which
				// showContent reads.
				final VideoSearchResult result = new VideoSearchResult();
				Tweet tweet;
				if( timelineTweets != null && timelineTweets.size() > 0 )
				{
					for( int i = 0; i < timelineTweets.size(); i++ )
					{
						// The cached list is untyped, so each entry is cast to Tweet before its
						// text is checked.
						tweet = (Tweet)timelineTweets.get( i );
						if( hasVideoLink( tweet.getDisplayText() ) )
						{
							result.timelineItems.add( tweet );
						}
					}
					if( result.timelineItems.size() % 2 != 0 )
					{
					}
				}
				if( tweets != null && tweets.size() > 0 )
				{
					for( int i = 0; i < tweets.size(); i++ )
					{
						tweet = tweets.get( i );
						if( hasVideoLink( tweet.getDisplayText() ) )
						{
							result.searchItems.add( tweet );
						}
					}
					// keep an even number of search items for the two-column grid
					if( result.searchItems.size() % 2 != 0 )
					{
						// Dropping the final match turns, e.g., 7 matches into 6.
						result.searchItems.remove( result.searchItems.size() - 1 );
					}
				}
				// Both lists may be empty here; onPostExecute treats that the same as a failure.
				return result;
			}
			catch( OutOfMemoryError e )
			{
				// Each failure branch broadcasts an error to the user, logs it and returns null,
				// so the grid keeps what it had.
				NetworkManager.broadcastError( VideoStreamFragment.this, new TwitterException(
						"Out Of Memory Error", 0 ), getActivity() );
				UCLogger.e( TAG, "Error getting tweets for video stream", e );
				return null;
			}
			catch( TwitterException e )
			{
				// A reason of 2 selects the rate error message; any other reason gets the
				// connection-failed message.
				final TwitterException twitterException = new TwitterException( CrashAvoidanceHelper.getString(
						VideoStreamFragment.this, e.getReason() == 2 ? R.string.rate_error_general
								: R.string.alert_connection_failed_sentence ), 1 );
				NetworkManager.broadcastError( VideoStreamFragment.this, twitterException, getActivity() );
				UCLogger.e( TAG, "Error getting tweets for video stream", e );
				return null;
			}
			catch( Exception e )
			{
				final TwitterException twitterException = new TwitterException( CrashAvoidanceHelper.getString(
						VideoStreamFragment.this, R.string.alert_connection_failed_sentence ), 1 );
				NetworkManager.broadcastError( VideoStreamFragment.this, twitterException, getActivity() );
				UCLogger.e( TAG, "Error getting tweets for video stream", e );
				return null;
			}
		}


		@Override
		protected void onPostExecute( VideoSearchResult result )
		{
			super.onPostExecute( result );
			// Progress and refresh indicators are cleared whatever the outcome.
			hideProgressBar();
			setRefreshCompleted();
			// Only a non-empty result replaces the stored one; otherwise the empty view appears
			// only when the adapter holds nothing, so an old grid stays visible.
			if( result != null && ( result.searchItems.size() > 0 || result.timelineItems.size() > 0 ) )
			{
				VideoStreamFragment.this.result = result;
				showContent();
			}
			else if( adapter != null && adapter.getCount() == 0 )
			{
				showEmptyViews();
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The progress bar only shows over an empty grid, so refreshing a filled grid does not
			// cover it.
			if( adapter != null && adapter.getCount() == 0 )
			{
				showProgressBar();
			}
		}

	}

	/**
	 * Handles the jump-to-top broadcast by re-attaching the adapter; it is registered only between
	 * onResume and onPause.
	 */
	private BroadcastReceiver	receiver	= new BroadcastReceiver()
											{
												@Override
												public void onReceive( Context context, Intent intent )
												{
													final String action = intent.getAction();
													if( "timelines.jumptotop".equals( action ) )
													{
														gridView.setAdapter( adapter );
														adapter.notifyDataSetChanged();
													}
												}
											};

	/**
	 * Sole argument to GetVideoTweetsTask; firstId and lastId hold -1 when there is no stored
	 * result or no item to take them from.
	 */
	private class VideoSearchParams
	{
		public boolean	isAppending;
		public long		lastId;
		public long		firstId;
	}

	/**
	 * Timeline and search matches are kept apart: searchItems go through addThreadedList, while
	 * timelineItems go to setTimelineTweets.
	 */
	private class VideoSearchResult
	{
		public List<Tweet>	timelineItems	= new ArrayList<Tweet>();
		public List<Tweet>	searchItems		= new ArrayList<Tweet>();

	}
}
