/*
 * Shows tweets posted near the user: it gets a location fix first, then runs a geo search around
 * those coordinates and merges the results into a TweetAdapter. updateContent, onResume,
 * setUserVisibleHint and a granted permission all go through initLocationUpdates, which starts a
 * GPSUpdateTask or asks for the location permissions. The first fix calls setGeoLocation, which
 * sets isLocated and calls onRefresh. onRefresh then fills Params and starts
 * NearbyTweersAsyncTask, whose result is put at the top or bottom of the list. A local broadcast
 * receiver, live between onAttach and onDetach, keeps favorite flags in step with other screens
 * and reloads after a retweet.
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
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.async.AbsAsyncTask;
import com.galvibex.dialog.DialogFactory;
import com.galvibex.fragments.base.BaseTweetTimelineFragment;
import com.galvibex.helper.PermissionHelper;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.net.legacytasks.GPSUpdateTask;
import com.galvibex.ui.adapter.TweetAdapter;
import com.galvibex.ui.widgets.AlertDialog;
import com.solronex.async.AsyncTask;
import com.solronex.async.LoadMoreResult;
import com.solronex.helper.UCLogger;

import java.util.List;

/**
 * Fragment with nearby tweets - fetched using Search API with GPS coordinates
 */

public class NearbyFragment extends BaseTweetTimelineFragment {

    private static final String TAG = "NearbyFragment";
    /**
     * Copied into every Params as its radius and passed to searchTwitterLocation unchanged.
     */
    private static final int SEARCH_RADIUS = 50;
    /**
     * Here we store the current Location.
     */
    protected double longitude = 0;
    /**
     * Both stay 0 until setGeoLocation runs, and onRefresh only reads them once isLocated is true,
     * so a search never uses the default 0,0.
     */
    protected double latitude = 0;
    /**
     * Location updating task
     */
    private GPSUpdateTask myGPSUpdateTask;
    /**
     * True if we have first fix to locate user
     */
    private boolean isLocated = false;
    /**
     * Holds the most recently started search so that cancelUpdating can stop it when a first or
     * replacement fix arrives.
     */
    private NearbyTweersAsyncTask nearbyTweersAsyncTask;
    /**
     * Non-null while the permission dialog is up, which stops repeated initLocationUpdates calls
     * from stacking dialogs; each button sets it back to null.
     */
    private AlertDialog alertDialog;

    /**
     * Tags the permission request so onRequestPermissionsResult can tell it apart from requests
     * that go to the superclass.
     */
    private static final int REQUEST_LOCATION_CODE = 1;

    public NearbyFragment() {
    }

    @SuppressWarnings("unused")
    public NearbyFragment(TwitterAccount twitterAccount) {
        // Stores the account in the inherited field used by the base timeline fragment.
        this.twitterAccount = twitterAccount;
    }

    private BroadcastReceiver favoriteStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The like state and the retweet flag are read separately, so a single broadcast
                // can update a favorite and also trigger a reload.
                String favStatus = intent.getStringExtra("FAVORITE_STATE_LIKE_STATUS");
                if (favStatus != null) {
                    Tweet tweet;
                    // Both branches change only the favorite flag of the matching tweet already in
                    // the list, with no new request.
                    if ("FAVORITE_STATE_LIKED".equals(favStatus)) {
                        tweet = intent.getParcelableExtra("tweet");
                        if (tweet != null) {
                            favorite(tweet, true);
                            Log.i(TAG, "Tweet liked: " + tweet.getId());
                        }
                    } else if ("FAVORITE_STATE_UNLIKED".equals(favStatus)) {
                        tweet = intent.getParcelableExtra("tweet");
                        if (tweet != null) {
                            favorite(tweet, false);
                            Log.i(TAG, "Tweet unliked: " + tweet.getId());
                        }
                    }
                }
                // A retweet elsewhere calls showTimeline instead of editing one row.
                boolean retweeted = intent.getBooleanExtra("RETWEET_STATE_CHANGED", false);
                if (retweeted) {
                    showTimeline();
                }
            }
        }
    };

    private void cancelUpdating() {
        // A search that has already finished is left alone and any other state is cancelled; null
        // means no search has started yet.
        if (nearbyTweersAsyncTask != null && nearbyTweersAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            nearbyTweersAsyncTask.cancel(true);
        }
    }

    private void disableLocationUpdates() {
        // Setting the field to null makes repeated calls, such as from onPause and again from
        // initLocationUpdates, harmless.
        if (myGPSUpdateTask != null) {
            myGPSUpdateTask.stopService();
            myGPSUpdateTask = null;
        }
    }

    /**
     * Scans the adapter's list by id, sets the flag on the first match, redraws, and stops; a
     * tweet that isn't in the list changes nothing.
     */
    private void favorite(Tweet tweet, boolean isFavorited) {
        if (getTweetAdapter() != null) {
            List<? extends CommunicationEntity> tweets = getTweetAdapter().getTweets();
            if (tweets != null && !tweets.isEmpty()) {
                for (int i = 0; i < tweets.size(); i++) {
                    if (tweets.get(i).getId() == tweet.getId()) {
                        ((Tweet) tweets.get(i)).favorite = isFavorited;
                        getTweetAdapter().notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    /**
     * starts up the Location Updating
     */
    private void initLocationUpdates(long minUpdateTime, float minUpdateDistance) {
        UCLogger.d(TAG, "initLocation");
        // The activity is needed to build the GPS task, and app supplies the location provider
        // from preferences, so without either nothing starts.
        if (getActivity() == null || app == null) {
            return;
        }
        // Both coarse and fine location must be granted; if either is missing the rationale dialog
        // is shown instead.
        if ((ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)) {

            // The spinner only shows when the list is empty, so tweets already shown are not
            // covered while relocating.
            if (getListAdapter() == null || getListAdapter().isEmpty()) {
                showProgressBar();
            }

            // Stops the previous GPS task so that no more than one listener ever feeds
            // setGeoLocation.
            if(myGPSUpdateTask != null) {
                // stop enabled task if running
                disableLocationUpdates();
            }
            //я обновляюсь сам
            myGPSUpdateTask = new GPSUpdateTask(getActivity(), app.getPrefs().getLocationProvider(), new Handler(), new GPSUpdateTask.OnLocationFixListener() {
                @Override
                public void onLocationFailed(GPSUpdateTask location, CharSequence message) {
                    // Clearing the flag makes the next onRefresh or updateContent try locating
                    // again instead of searching with old coordinates.
                    isLocated = false;
                    runOnUiThreadSafely(new Runnable() {
                        @Override
                        public void run() {
                            showEmptyViews();
                            hideProgressBar();
                            // Only this failure message opens the enable-location dialog; any
                            // other failure just shows the empty views.
                            if (message.equals("LOCATION_DISABLED")) {
                                try {
                                    DialogFactory.createEnableLocationDialog(getActivity()).show();
                                } catch (Exception e) {
                                    UCLogger.e(TAG, "error showing location dialog", e);
                                }
                            }
                        }
                    });

                    // Sent outside the Runnable, so the error goes out from the listener's thread
                    // rather than after the UI update.
                    NetworkManager.broadcastError(NearbyFragment.this, 701, getActivity());
                }

                @Override
                public void onLocationFix(GPSUpdateTask location, Address address) {
                    UCLogger.i(TAG, "::onLocationFix " + address.toString());
                    // Exact and approximate fixes take the same path, so whichever arrives first
                    // starts the first search.
                    setGeoLocation(address.getLatitude(), address.getLongitude());
                }

                @Override
                public void onApproxLocationFix(GPSUpdateTask location, Address address) {
                    setGeoLocation(address.getLatitude(), address.getLongitude());
                }
            });
        } else {
            // A dialog that is still showing is reused instead of opening a second one.
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = new AlertDialog.Builder(getContext())
                        .setMessage(R.string.location_permission_request)
                        .setTitle(R.string.location_permission_request_title)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The answer arrives in onRequestPermissionsResult under
                                // REQUEST_LOCATION_CODE, where locating restarts if both are
                                // granted.
                                requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
                                                Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_LOCATION_CODE);
                                AnalyticsHelper.trackEvent("permission/LOCATION", AnalyticsHelper.asMap("permission", "allow"));
                                alertDialog = null;
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining only shows a warning; nothing more is requested until
                                // initLocationUpdates runs again.
                                PermissionHelper.showPermissionWarning(getContext(), R.string.permission_location_error);
                                AnalyticsHelper.trackEvent("permission/LOCATION", AnalyticsHelper.asMap("permission", "later"));
                                alertDialog = null;
                            }
                        })
                        .create();
                alertDialog.show();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered on the application context in onAttach and removed in onDetach, so the
        // receiver only runs while attached.
        LocalBroadcastManager.getInstance(UberSocialApplication.getApp().getApplicationContext()).registerReceiver(favoriteStateChangedReceiver,
                new IntentFilter(FavoriteFragment.TWEET_STATE_CHANGED));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(UberSocialApplication.getApp().getApplicationContext()).unregisterReceiver(favoriteStateChangedReceiver);
    }

    protected boolean isLocationRequired() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops GPS while paused; onResume starts it again if the fragment is visible.
        disableLocationUpdates();
    }

    @Override
    public void onRefresh(boolean loadMore) {
        super.onRefresh(loadMore);
        final TweetAdapter tweetAdapter = (TweetAdapter) getListAdapter();
        // Without a fix, a refresh only starts locating; setGeoLocation calls onRefresh again once
        // coordinates arrive.
        if (!isLocated) {
            initLocationUpdates(0, 0);
            return;
        }

        Params params = new Params();

        if (loadMore) {
            // Loading more asks for tweets below the oldest one: an oldest id of 1000 becomes 999
            // so that tweet is not fetched again; an empty list gives 0.
            Long id = tweetAdapter.getOldestId();
            if (id != null) {
                id--;
            }
            params.lastTweetId = id != null ? id : 0l;
        } else {
            // A plain refresh starts from the newest id so results can go on top; 0 when the list
            // is empty.
            Long id = tweetAdapter.getNewestId();
            params.lastTweetId = id != null ? id : 0l;
        }

        try {
            params.latitude = latitude;
            params.longitude = longitude;
            params.isAppending = loadMore;
            // A new task is created on each call because an AsyncTask can only be executed once.
            nearbyTweersAsyncTask = new NearbyTweersAsyncTask(this);
            nearbyTweersAsyncTask.execute(params);
        } catch (Exception exc) {
            String err = exc.getMessage();
            if (err != null) {
                UCLogger.e(TAG, err);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION_CODE:
                // Fewer than two results, such as an empty array, change nothing and show no
                // warning.
                if (grantResults.length >= 2) {
                    // Treated as denied unless both are granted, since locating needs both.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED || //was COARSE
                            grantResults[1] != PackageManager.PERMISSION_GRANTED) { //was FINE
                        PermissionHelper.showPermissionWarning(getContext(), R.string.permission_location_error);
                        AnalyticsHelper.trackEvent("permission/LOCATION", AnalyticsHelper.asMap("permission", "denied"));
                    } else {
                        // Once both are granted, locating restarts at once without waiting for
                        // another resume.
                        initLocationUpdates(1000, 500);
                        AnalyticsHelper.trackEvent("permission/LOCATION", AnalyticsHelper.asMap("permission", "granted"));
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        hideEmptyViews();
        UCLogger.d(TAG, "onResume");
        // Both checks are needed because a fragment can be resumed while off screen, and locating
        // then would use GPS for a hidden page.
        if (getUserVisibleHint() && isVisible()) {
            initLocationUpdates(0, 0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_tweets);
    }

    /**
     * A wrapper for setting the List Adapter
     */
    @Override
    protected void setupAdapter() {
        // Starts with no tweets; the first successful search fills it through setTweets.
        TweetAdapter adapter = new TweetAdapter(getActivity(), null, true);
        adapter.init();
        setListAdapter(adapter);
    }


    /**
     * Stores a location fix; the first fix triggers a refresh
     */
    private void setGeoLocation(double latitude, double longitude) {
        UCLogger.i(TAG, "setGeoLocation called");
        // Coordinates are stored before the Runnable runs, so a refresh made afterwards always
        // uses this fix.
        this.longitude = longitude;
        this.latitude = latitude;
        runOnUiThreadSafely(new Runnable() {
            @Override
            public void run() {
                // First fix: cancel any search in flight and refresh. Later fixes only refresh
                // while the list is still empty; otherwise they just replace the coordinates for
                // the next refresh.
                if (!isLocated) {
                    isLocated = true;
                    cancelUpdating();
                    onRefresh(false);
                } else {
                    UCLogger.d(TAG, "only coordinates update?");
                    if (getTweetAdapter() != null && getTweetAdapter().getCount() == 0) {
                        UCLogger.d(TAG, "Adapter was empty.");
                        cancelUpdating();
                        onRefresh(false);
                    }
                }
            }
        });

    }

    /**
     * this is what is called when
     * the fragment is brought in view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // start locating if empty
            if (getListAdapter() == null || getListAdapter().getCount() == 0) {
                initLocationUpdates(0, 0);
            }
        }
    }

    @Override
    protected void showContent() {
    }

    @Override
    public void updateContent() {
        hideEmptyViews();
        // With a fix, searches at once; without one, the search waits for setGeoLocation.
        if (isLocated) {
            onRefresh(false);
        } else {
            initLocationUpdates(0, 0);
        }
    }

    @Override
    public String getCaption() {
        // Reads the caption text through uiInteractionListener, so it needs that listener to be
        // set.
        return uiInteractionListener.getTxt(R.string.menu_nearby_tweets).toString();
    }

    private static class Params {
        long lastTweetId;
        double latitude, longitude;
        String query;
        boolean isAppending;
        int radius = SEARCH_RADIUS;
    }

    /**
     * A static nested class that reaches the fragment only through fragmentRef and the managed
     * callbacks, which receive the fragment as a parameter.
     */
    private static class NearbyTweersAsyncTask extends AbsAsyncTask<NearbyFragment, Params, Void, LoadMoreResult<List<Tweet>>> {

        public NearbyTweersAsyncTask(NearbyFragment nearbyFragment) {
            super(nearbyFragment);
            UCLogger.i(TAG, "NearbyTweersAsyncTask::loadmore constructor");
        }

        @Override
        protected LoadMoreResult<List<Tweet>> doInBackground(Params... loadMoreParams) {
            try {
                UCLogger.i(TAG, "NearbyTweersAsyncTask::loadmore started");
                // Only the first Params is used; onRefresh always passes exactly one.
                Params params = loadMoreParams[0];
                // If fragmentRef is empty, the exception is caught below and turned into a failed
                // result.
                List<Tweet> result = fragmentRef.get().twitterApi.getTwitterApi().searchTwitterLocation(
                        params.query,
                        params.latitude,
                        params.longitude,
                        params.radius,
                        params.lastTweetId,
                        params.isAppending);
                // Carries isAppending so onPostExecuteManaged knows whether to add the tweets at
                // the top or the bottom.
                return new LoadMoreResult<>(result, params.isAppending);

            } catch (Exception e) {
                UCLogger.e(TAG, "NearbyTweersAsyncTask", e);
                e.printStackTrace();
                // A failed result; onPostExecuteManaged then shows the empty views only if the
                // list has no tweets.
                return new LoadMoreResult<>(e);
            }
        }

        @Override
        protected void onPreExecuteManaged(NearbyFragment context) {
            super.onPreExecuteManaged(context);
            // The refresh is marked completed both here and again when results arrive.
            context.setRefreshCompleted();
        }

        @Override
        protected void onPostExecuteManaged(NearbyFragment nearbyFragment, LoadMoreResult<List<Tweet>> result) {
            super.onPostExecuteManaged(nearbyFragment, result);
            UCLogger.i(TAG, "NearbyTweersAsyncTask::onSafePostExecute");
            // Results that arrive after the fragment has lost its activity are dropped.
            if (!nearbyFragment.isDetached() && nearbyFragment.getActivity() != null) {
                nearbyFragment.setRefreshCompleted();
                TweetAdapter tweetAdapter = nearbyFragment.getTweetAdapter();
                if (result.isSuccess()) {
                    if (tweetAdapter != null) {
                        try {
                            // An empty list is replaced outright; otherwise load-more results go
                            // to the bottom and refresh results to the top.
                            if (tweetAdapter.getCount() == 0) {
                                tweetAdapter.setTweets(result.result);
                            } else {
                                if (result.isAppending) {
                                    tweetAdapter.addTweetsToBottom(result.result);
                                } else {
                                    tweetAdapter.addTweetsToTop(result.result);
                                }
                            }
                            tweetAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            String err = e.getMessage();
                            if (err != null) {
                                UCLogger.e(TAG, err);
                            }
                        }
                    }
                } else {
                    // A failure leaves tweets already shown in place; the empty views only appear
                    // when nothing is listed.
                    if (tweetAdapter != null && tweetAdapter.isEmpty()) {
                        nearbyFragment.showEmptyViews();
                    }
                }
            }
        }

        @Override
        protected boolean shouldShowProgress() {
            // Progress is shown only for an empty list, matching the check in initLocationUpdates.
            return fragmentRef.get() != null && AbsAsyncTask.isAdapterEmpty(fragmentRef.get().getListAdapter());
        }

        @Override
        protected void showProgressIfNeeded(NearbyFragment fragment) {
            super.showProgressIfNeeded(fragment);
            // Hides the empty views so they are not shown together with the progress indicator.
            fragment.hideEmptyViews();
        }

    }

}
