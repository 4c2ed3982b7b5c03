/*
 * Shows a Facebook news feed as a timeline, switching between a login panel and the post list
 * depending on whether the current access token exists and is unexpired. handleFacebookEnable,
 * reached from showContent, onResume and the token tracker, fills the list from the posts returned
 * by twitterApi.getAllFacebookNews, or calls updateContent to fetch a first page when there are
 * none. loadNews runs a FacebookNewsfeedLoadTask whose listener either replaces or extends the
 * adapter, stores the returned limit and until values for the next load-more request, and saves
 * the posts. Scroll position is saved in onPause as a timeline state and restored when the stored
 * list is shown again.
 */
package com.galvibex.fragments.uberbarfragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.galvibex.R;
import com.galvibex.SingleFacebookViewActivity;
import com.galvibex.UberSocialApplication;
import com.galvibex.GalvibexCustomization;
import com.galvibex.fragments.SingleFacebookViewFragment;
import com.galvibex.fragments.base.BaseTimelineFragment;
import com.galvibex.fragments.base.TimelineState;
import com.galvibex.helper.FbUtil;
import com.galvibex.helper.RTLModeHelper;
import com.galvibex.model.facebook.FacebookNewsModel;
import com.galvibex.net.FacebookNewsfeedLoadTask;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.net.api.facebook.FacebookException;
import com.galvibex.ui.adapter.FacebookNewsAdapter;
import com.galvibex.ui.widgets.CachedImageView;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;

import java.util.Arrays;
import java.util.List;

public class FacebookNewsfeedFragment extends BaseTimelineFragment implements CachedImageView.ImageDownloadListener
{
	private static final String TAG = "FacebookNewsfeedFrag";
	public static final int ERROR_FACEBOOK_SESSION_IS_INVALID = 3;

	private View listLayoutView;

	private View facebookLoginView;

	/**
	 * The load task currently running, if any; loadNews and onStop cancel an unfinished one, so a
	 * new request replaces the old one rather than running beside it.
	 */
	private AsyncTask<Bundle, Void, Bundle> facebookNewsfeedLoadTask;
	/** Tag of the timeline in the database. */
	public static final String SAVE_TIMELINE_TAG = "FacebookNewsfeed";

	/**
	 * Account key used with SAVE_TIMELINE_TAG when saving and reading this feed's timeline state.
	 */
	private static final long FB_ACCOUNT_ID = -2;

	private static final String PREFS_LAST_SEEN_POST_ID = "lastSeenPostId";

	private String mSelectedItemId;
	/**
	 * Created in onCreate; the login button registers with it and onActivityResult forwards to it,
	 * so it must exist before onCreateView runs.
	 */
	private CallbackManager callbackManager;
	/**
	 * Calls handleSessionStateChange on every token change so the view switches between login and
	 * list; stopped in onDestroy.
	 */
	AccessTokenTracker accessTokenTracker;
	/** the limit parameter used in the Facebook graph API */
	private String pagingLimit="25";
	/** paging parameter used in the Facebook graph API */
	private String pagingUntil;
	public static final int REQUEST_CODE_FB_SINGLE_VIEW = 1011;

	public FacebookNewsfeedFragment()
	{
		// Keeps this instance, and with it the paging fields and the running task, across activity
		// recreation.
		setRetainInstance(true);
	}

	private void handleFacebookEnable()
	{
		if(getActivity() == null) return;

		UberSocialApplication app = (UberSocialApplication) getActivity().getApplication();

		// Logged in means a token is present and not expired; a missing or expired token shows the
		// login panel.
		boolean loggedIn = AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();
		showLoginView(!loggedIn);

		if (loggedIn)
		{
			List<FacebookNewsModel> list = twitterApi.getAllFacebookNews();
			if(list.size() > 0)
			{
				FacebookNewsAdapter adapter = new FacebookNewsAdapter(getActivity(), list, app, this);

				setListAdapter(adapter);
				// Dividing by 1000 converts the oldest post's millisecond creation time to
				// seconds, and subtracting 1 keeps that post out of the next page, e.g.
				// 1500000000123 gives 1500000000 and then 1499999999.
				pagingUntil = String.valueOf(list.get(list.size() - 1).getCreatedTime() / 1000 - 1);

				// select the data that is visible when the user comes back
				TimelineState state = twitterApi.getTimelineState(SAVE_TIMELINE_TAG, FB_ACCOUNT_ID);

				if (state != null)
				{
					// The saved timestamp is the creation time of the post that was at the top;
					// the first post with exactly that time is reselected, and no match leaves the
					// list at its default position.
					long id = state.getTimestamp();
					for (int i = 0; i < list.size(); i++)
					{
						if (list.get(i).getCreatedTime() == id)
						{
							try
							{
								// Restores the pixel offset saved with the state; any exception
								// here is ignored, so restoring is best effort.
								getListView().setSelectionFromTop(i, state.getyPos());
							} catch (Exception e)
							{
							}
							break;
						}
					}
				}
			}
			else
			{
				// With no stored posts the adapter is cleared and a fresh first page is requested.
				setListAdapter(null);
					updateContent();
			}
		}
	}

	/**
	 * With reset true only the request string and summary are sent and the result replaces the
	 * adapter and the stored posts; with reset false the stored limit and until values are added
	 * and the result is appended.
	 */
	private void loadNews(String requestString, final boolean reset)
	{
		// The progress bar appears only when there is nothing on screen, so a refresh over
		// existing posts keeps them visible.
		if (getListAdapter() == null || getListAdapter().isEmpty())
		{
			showProgressBar();
		}
		Bundle params = new Bundle();
		params.putString("paramRequestString", requestString);
		params.putString("summary", "true");
		if(!reset)
		{
			if (!TextUtils.isEmpty(pagingLimit))
			{
				params.putString("limit", pagingLimit);
			}

			if (!TextUtils.isEmpty(pagingUntil))
			{
				params.putString("until", pagingUntil);
			}
		}
		getActivity();


		if (facebookNewsfeedLoadTask != null && facebookNewsfeedLoadTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			facebookNewsfeedLoadTask.cancel(true);
		}

		// Without a valid token no load starts; handleFacebookEnable shows the login panel
		// instead.
		if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
			handleFacebookEnable();
			if (facebookNewsfeedLoadTask != null && facebookNewsfeedLoadTask.getStatus() != AsyncTask.Status.FINISHED)
			{
				facebookNewsfeedLoadTask.cancel(true);
			}
			return;
		}
		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/home");
		request.setCallback(new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse graphResponse) {
				UCLogger.d(TAG, "got something from FB!!!!" + graphResponse.toString());
			}
		});

		facebookNewsfeedLoadTask = new FacebookNewsfeedLoadTask(this, GalvibexCustomization.FB_APP_ID, 1, new FacebookNewsfeedLoadTask.LoadNewsListener()
		{
			@Override
			public void onNewsDownloaded(Bundle result)
			{
				// A result without the news list key is treated as no news.
				if (result.containsKey("newsListResult"))
				{
					FacebookNewsAdapter adapter = (FacebookNewsAdapter) getListAdapter();

					List<FacebookNewsModel> listResult = result.getParcelableArrayList("newsListResult");
					// An empty list still continues below, so a reset with an empty page installs
					// an empty adapter.
					if (listResult.isEmpty())
					{
						showEmptyViews();
					}
					// The server's paging values are written to the fields through the static
					// setters so the next load-more request continues from them.
					String pagingLimit = result.getString("limit");

					if (pagingLimit != null)
					{
						setPagingLimit(FacebookNewsfeedFragment.this, pagingLimit);
					}

					String pagingUntil = result.getString("until");

					if (pagingUntil != null)
					{
						setPagingUntil(FacebookNewsfeedFragment.this, pagingUntil);
					}
					// A detached fragment stops here, after the paging values are kept but before
					// the adapter and stored posts change.
					if(getActivity() == null) return;

					if (reset)
					{// this is for the first time to fill the adapter
						// Clearing before saving means a reset leaves only the new first page
						// stored, while load-more pages are added to what is already stored.
						twitterApi.clearFacebookCache();
						UberSocialApplication appl = (UberSocialApplication) getActivity().getApplication();
						adapter = new FacebookNewsAdapter(getActivity(), listResult, appl, FacebookNewsfeedFragment.this);
						setListAdapter(adapter);
					}
					else
					{
						//if this is not the first time we download news, just add the extra downloaded below
						if (adapter != null)
						{
							adapter.addMoreNews(listResult);
						}
					}
					twitterApi.saveFacebookNews(listResult);
					AnalyticsHelper.trackEvent("facebook_integration", "news_loaded");
					setRefreshCompleted();
				}
				else
				{
					showEmptyViews();

				}
				hideProgressBar();
			}


			@Override
			public void onDownloadingFailed(FacebookException e)
			{
				hideProgressBar();
				setRefreshCompleted();

				NetworkManager.broadcastError(FacebookNewsfeedFragment.this, e, getActivity());
				UCLogger.e(TAG, "onDownloadingFailed reaason=" + e.getReason() + " error=" + e);
				// Reason 5 reruns handleFacebookEnable, which checks the token again and shows
				// either the login panel or the stored list; any other reason shows the empty
				// view.
				if (e.getReason() == 5)
				{
					retryFacebookEnable(FacebookNewsfeedFragment.this);
				}
				else
				{
					showEmptyViews();
				}
			}

		}).execute(params);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(R.string.no_news_found);
	}

	@Override
	protected void openItem(Object item)
	{
		if (item instanceof FacebookNewsModel)
		{
			final FacebookNewsModel post = (FacebookNewsModel) item;
			mSelectedItemId = post.getId();
			openFacebookPost(post);
		}
	}

	protected void onItemChanged(final Object item)
	{
		if (item instanceof FacebookNewsModel)
		{
			FacebookNewsModel postState = (FacebookNewsModel) item;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Lets the login button's callback receive the result of the login screen.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		// The single-post screen may return the post with changes; it is written to the cached API
		// and showContent redraws the list from the stored posts.
		if (requestCode == REQUEST_CODE_FB_SINGLE_VIEW && data != null)
		{
			FacebookNewsModel post = data.getParcelableExtra("EXTRA_FACEBOOK_POST");
			updatePostInList(post);
		}
	}

	@Override
	public void bottomReached()
	{
		super.bottomReached();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		callbackManager = CallbackManager.Factory.create();
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				handleSessionStateChange(FacebookNewsfeedFragment.this,  currentAccessToken, null);
			}
		};
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (facebookNewsfeedLoadTask != null && facebookNewsfeedLoadTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			facebookNewsfeedLoadTask.cancel(true);
		}

		saveLastVisiblePostPosition();
		UCLogger.d(TAG, "onStop");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		accessTokenTracker.stopTracking();
		// A blank stored id makes restoreLastVisiblePostPosition fall back to position 0.
		prefs.setLastVisiblePostId(PREFS_LAST_SEEN_POST_ID, "");
		UCLogger.d(TAG, "onDestroy");

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		UCLogger.d(TAG, "onSaveInstanceState");

	}

	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
	}

	@Override
	public void onRefresh(boolean loadMore)
	{
		super.onRefresh(loadMore);
		// Load-more appends using the paging values; a plain refresh restarts from the first page.
		if (loadMore)
		{
			loadNews("me/feed", false);
		}
		else
		{
			loadNews("me/feed", true);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Only a present but expired token triggers the session change here; showContent then runs
		// handleFacebookEnable again in every case.
		if(AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().isExpired())
		{
			onSessionStateChange(AccessToken.getCurrentAccessToken(), null);
		}

		showContent();
	}

	/**
	 * Opens a post.
	 */
	private void openFacebookPost(FacebookNewsModel post)
	{
		if(getActivity() == null) return;

		// Without the single-post container the post opens in its own activity for a result; with
		// it, the post is shown in that pane.
		if (getActivity().findViewById(R.id.single_tweet_fragment) == null)
		{
			Intent intent = new Intent(UberSocialApplication.getApp().getApplicationContext(), SingleFacebookViewActivity.class);
			intent.putExtra("EXTRA_FACEBOOK_POST", post);
			startActivityForResult(intent, REQUEST_CODE_FB_SINGLE_VIEW);
		} else
		{
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			SingleFacebookViewFragment singleFacebookViewFragment = new SingleFacebookViewFragment();
			ft.replace(R.id.single_tweet_fragment, singleFacebookViewFragment);
			ft.commit();
			singleFacebookViewFragment.updateFacebookPost(this, post);
		}

	}

	/**
	 * A blank stored id selects the first row; otherwise the adapter maps the id to a row
	 * position.
	 */
	private void restoreLastVisiblePostPosition(FacebookNewsAdapter adapter)
	{
		if (adapter.getCount() == 0) return;

		String lastVisiblePostId = prefs.getLastVisiblePostId(PREFS_LAST_SEEN_POST_ID);
		int position = !TextUtils.isEmpty(lastVisiblePostId) ? adapter.getItemPosition(lastVisiblePostId) : 0;
		getListView().setSelection(position);
	}

	private void saveLastVisiblePostPosition()
	{
		FacebookNewsAdapter adapter = (FacebookNewsAdapter) getListAdapter();
		if (adapter != null && adapter.getCount() != 0)
		{
			// Header and footer counts are subtracted and one more row if the header is shown,
			// then the result is clamped at 0; e.g. last visible 12 with one header, one footer
			// and the header shown gives 12 - 1 - 1 - 1 = 9.
			int position = getListView().getLastVisiblePosition() - getListView().getHeaderViewsCount() - getListView().getFooterViewsCount();
			int count = getListView().getCount();
			if (isHeaderShown())
			{
				position--;
			}
			if (position < 0)
			{
				position = 0;
			}
			int index = position > count ? count - 1 : position;
			prefs.setLastVisiblePostId(PREFS_LAST_SEEN_POST_ID, adapter.getItem(index).getId());
		}
	}

	public void updatePostInList(FacebookNewsModel postState)
	{
		UberSocialApplication.getApp().getCachedApi().updateFacebookItem(postState);
		showContent();
	}

	/**
	 * This saves the position of the current list so the fragment knows
	 * which post to return to when the listview is restored.
	 * It only gets called in onPause.
	 */
	protected void saveScrollPosition()
	{
		ListView listView = getListView();
		ListAdapter listAdapter = getListAdapter();
		// Holds the first visible position, so the saved state describes the post at the top of
		// the screen.
		int lastVisiblePosition = listView.getFirstVisiblePosition();

		if (listAdapter != null && listAdapter.getCount() > 0 && lastVisiblePosition >= 0)
		{
			long timestamp = ((FacebookNewsModel) listAdapter.getItem(lastVisiblePosition)).getCreatedTime();
			View lastView = listView.getChildAt(0);
			int yPos = 0;
			if (lastView != null)
			{
				// The top of the first child is its pixel offset, negative when partly scrolled
				// off, and is passed back to setSelectionFromTop on restore.
				yPos = lastView.getTop();
				UCLogger.d(TAG, "yPos = " + yPos);
			}
			twitterApi.saveTimelineState(SAVE_TIMELINE_TAG, timestamp, 0, FB_ACCOUNT_ID, yPos);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The check keeps the item from being added twice when the menu is rebuilt; the string
		// resource id doubles as the item id.
		if (menu.findItem(R.string.menu_jump_to_top) == null)
			menu.add(0, R.string.menu_jump_to_top, 7, R.string.menu_jump_to_top);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.string.menu_jump_to_top:
				if (getListView() != null)
				{
					getListView().setSelection(0);
					return true;
				} else
				{
					return false;
				}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The login panel and the list layout are stacked in one FrameLayout, and showLoginView
		// makes only one of them visible.
		FrameLayout fragmentView = new FrameLayout(getActivity());
		View loginView = inflater.inflate(R.layout.fragment_facebook_login, null);
		((TextView)loginView.findViewById(R.id.facebook_login_text)).setTextColor(uberSocialTheme.getGlobalTextColor());
		initListeners();

		fragmentView.addView(loginView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		facebookLoginView = loginView;

		// The list layout comes from the base timeline fragment.
		listLayoutView = super.onCreateView(inflater, container, savedInstanceState);
		RTLModeHelper.setRTLModeToView(listLayoutView);
		fragmentView.addView(listLayoutView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		LoginButton loginButton = loginView.findViewById(R.id.authButton);
		// Routes the login result to this fragment's onActivityResult, which hands it to the
		// callback manager.
		loginButton.setFragment(this);
		loginButton.registerCallback(getCallBackManager(), new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				Log.d(TAG, String.valueOf(loginResult != null));
				// After a successful login the user is fetched; the token change reaches the
				// tracker, which switches to the list.
				if(loginResult != null && loginResult.getAccessToken() != null)
				{
					FbUtil.fetchUser(loginResult.getAccessToken());
				}
			}

			@Override
			public void onCancel()
			{
			}

			@Override
			public void onError(com.facebook.FacebookException exception)
			{
			}
		});
		loginButton.setReadPermissions(Arrays.asList(GalvibexCustomization.FACEBOOK_READ_PERMISSIONS));
		return fragmentView;
	}

	private CallbackManager getCallBackManager() {
		return callbackManager;
	}

	/**
	 * Showing the login panel dereferences both views without a null check, so it needs
	 * onCreateView to have run.
	 */
	private void showLoginView(boolean showLogin)
	{
		if (showLogin)
		{
			facebookLoginView.setVisibility(View.VISIBLE);
			listLayoutView.setVisibility(View.GONE);
		}
		else
		{
			if (facebookLoginView != null) facebookLoginView.setVisibility(View.GONE);
			if (listLayoutView != null) listLayoutView.setVisibility(View.VISIBLE);
		}
	}

	private void initListeners()
	{
	}


	private void onSessionStateChange(AccessToken accsTkn, Exception exception)
	{
		UCLogger.i(TAG, "closed: " + (accsTkn == null || accsTkn.isExpired()));
		handleFacebookEnable();
	}

	protected void onContentCleared()
	{
	}

	@Override
	protected void showContent()
	{
		handleFacebookEnable();
	}

	@Override
	public void updateContent()
	{
		// A content update always restarts from the first page and replaces what is stored.
		loadNews("me/feed", true);
	}

	@Override
	public String getCaption()
	{
		return uiInteractionListener.getTxt(R.string.facebook_newsfeed).toString();
	}

	@Override
	public void imageDownloaded(CachedImageView profileImg)
	{
	}

	/**
	 * The static setters and wrappers below are what the anonymous listeners call with the
	 * fragment instance.
	 */
	static void setPagingLimit(FacebookNewsfeedFragment fb, String pl)
	{
		fb.pagingLimit = pl;
	}
	static void setPagingUntil(FacebookNewsfeedFragment fb, String pu)
	{
		fb.pagingUntil = pu;
	}

	static void retryFacebookEnable(FacebookNewsfeedFragment fb)
	{
		fb.handleFacebookEnable();
	}

	static void handleSessionStateChange(FacebookNewsfeedFragment fb, AccessToken accessToken, Exception exception) {
		fb.onSessionStateChange(accessToken, exception);
	}
	public interface UpdateFacebookItemInterface {
		public void updateItem(FacebookNewsModel item);
	}
}
