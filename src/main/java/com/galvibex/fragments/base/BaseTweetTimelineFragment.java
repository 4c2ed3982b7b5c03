package com.galvibex.fragments.base;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvibex.R;
import com.galvibex.SingleTweetActivity;
import com.galvibex.UberSocialApplication;
import com.galvibex.UberSocialProfile;
import com.galvibex.dialog.TweetDialog;
import com.galvibex.dialog.TweetDialogAnonymous;
import com.galvibex.fragments.SingleTweetFragment;
import com.galvibex.fragments.uberbarfragments.SearchFragment;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.helper.MessageHelper;
import com.galvibex.helper.RTLModeHelper;
import com.galvibex.helper.util.FileUtils;
import com.galvibex.model.TimelineGap;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.helper.UCLogger;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.VideoEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base for tweet timelines. It keeps two receivers registered from onAttach to onDetach and
 * listens for TweetDialog dismissals to act on the chosen dialog action.
 */
public abstract class BaseTweetTimelineFragment extends BaseTimelineFragment implements DialogInterface.OnDismissListener {

    private static final String TAG = "BaseTweetTimelineFragment";
    protected TwitterAccount twitterAccount;
    /**
     * Re-renders the timeline when a user's state changes. It is registered in onAttach and
     * unregistered in onDetach on the same LocalBroadcastManager.
     */
    private BroadcastReceiver updateUserBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            User twitterUser = intent.getParcelableExtra(UberSocialProfile.USER_STATE);
            onUserUpdated(twitterUser);
        }
    };

    protected List items = new ArrayList<>();
    private int initialCount = 7;
    private int lastVisibleItemPosition; // position of first visible item in the list
    private boolean cacheLimitMessageShown; // true when 'cache limit reached' message already shown
    public class PhoneUnlockedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPhoneUnlocked();
        }
    }

    private PhoneUnlockedReceiver mPhoneUnlockedReceiver = new PhoneUnlockedReceiver();
    private static final int REQUEST_SDCARD_ACCESS = 2001;

    private ImagePreviewHelper.RemoteImage firstImage = null;

    private Tweet toDownloadFrom = null;

    protected UberSocialApplication app = UberSocialApplication.getApp();

    /**
     * Saves scroll position in db.
     */
    protected void saveScrollPosition(boolean isRefreshing) {
        if (!isSavePositionEnabled()) {
          return;
        }

        ListAdapter listAdapter = getListAdapter();
        ListView listView = null;
        if (getView() != null) {
            listView = getListView();
        } else {
            UCLogger.w(TAG, "View not created or already destroyed, so can't save position");
        }

        if (listView != null) {
            int currPos = listView.getFirstVisiblePosition();

            if (listAdapter != null && listAdapter.getCount() > 0 && currPos >= 0) {
                // Remember the tweet
                //avoid nullpointerexception as well as indexoutofboundsexception
                try {
                    Object item;
                    try {
                        // An adapter can throw for a stale position. In that case the last item is
                        // used, so a state is still saved.
                        item = listAdapter.getItem(currPos);
                    } catch (Exception e) {
                        e.printStackTrace();
                        //just in case something is wrong with the position, we fall back to the last item.
                        item = listAdapter.getItem(listAdapter.getCount() - 1);
                    }

                    //grab timestamp of first visible tweet
                    long mostRecentTweetId = MessageHelper.getCreatedAtTimeStamp(item);
                    //grab id of first visible tweet
                    long tweetId = ((CommunicationEntity) item).id;
                    //grab id of the timeline's account
                    long timelineAcctId = twitterAccount.getAccountId();
                    // top of the listView's y position
                    int yPos = 0;

                    // get the y pixel position of the top of the listView.
                    View childView = getItemView(listView, currPos);
                    if (childView != null) {
                        // The top of the first attached child is zero or negative. For example,
                        // -40 means 40 px of that row are scrolled above the list, so restoring
                        // with this offset returns to the exact pixel.
                        yPos = childView.getTop();
                        UCLogger.d(TAG, "yPos = " + yPos);
                    }

                    // save the timestamp of the first visible tweet, its id, the id of the account the timeline fragment belongs to, and the position of the top of the view in the listview
                    twitterApi.saveTimelineState(getTimelineTag(), mostRecentTweetId, tweetId, timelineAcctId, yPos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            UCLogger.e(TAG, "P2r view was null. Skipping new save position method.");
        }

        // also store the last seen tweet timestamp in the preferences
        String tag = getTimelineTag();
        // The database may have been closed while the fragment was paused. It is fetched again so
        // the preference write has an open handle.
        if (!db.isOpen()) {
            db = app.getCachedApi().getDB();
        }

        // Position 0 takes the fallback branch below, which also uses item 0, so both paths give
        // the same timestamp.
        if (lastVisibleItemPosition > 0 && lastVisibleItemPosition < getListAdapter().getCount()) {
            Object item = getListAdapter().getItem(lastVisibleItemPosition);

            if (item != null) {
                UCLogger.i(getTimelineTag(), "TPOS::Position saved for lastVisibleItemPosition " + lastVisibleItemPosition + " Date: " + new Date(MessageHelper.getCreatedAtTimeStamp(item)));
                prefs.setLastSeenTweetTimeStamp(db, tag, MessageHelper.getCreatedAtTimeStamp(item));
            } else {
                UCLogger.i(getTimelineTag(), "TPOS::NO OBJECT FOUND!!!!!!!! Position not saved");
                // Returning here leaves positionSaved unchanged.
                return;
            }
        } else if (getListAdapter() != null && getListAdapter().getCount() > 0){
            //always use the first object in the list as a fallback in case lastVisibleItemPosition is invalid
            prefs.setLastSeenTweetTimeStamp(db, tag, MessageHelper.getCreatedAtTimeStamp(getListAdapter().getItem(0)));
            UCLogger.i(getTimelineTag(), "TPOS::Position using first object in list " + lastVisibleItemPosition  + " Date: " + new Date(MessageHelper.getCreatedAtTimeStamp(getListAdapter().getItem(0))));
        } else {
            UCLogger.i(getTimelineTag(), "TPOS::NO OBJECT FOUND!!!!!!!! ListAdapter does not have any objects");
        }
        positionSaved = true;
    }

    /**
     * Returns the top-most attached child whatever index is passed. That child is the row at
     * getFirstVisiblePosition().
     */
    private View getItemView(ListView listView, int index) {
        return listView.getChildAt(0);
    }

    /**
     * Only a TweetAdapter shows user data that needs re-rendering; other adapters ignore the
     * update.
     */
    protected void onUserUpdated(User twitterUser) {
        ListAdapter listAdapter = getListAdapter();
        if (listAdapter != null && listAdapter instanceof TweetAdapter) {
            showTimeline();
        }
    }

    @NonNull
    public static String getMediaLink(CommunicationEntity comm) {
        MediaEntity[] medias = comm.mediaEntities;
        if (medias != null && medias.length > 0) {
            for (MediaEntity me: medias) {
                if (!(me instanceof VideoEntity)) {
                    return me.getMediaUrl();
                }
            }
        }
        return "";
    }

    private void downloadImage(final Tweet status) {
        String mediaLink = null;
        //check for permissions

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setMessage(R.string.sdcard_permission_request_save)
                    .setTitle(R.string.sdcard_permission_request_title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            toDownloadFrom = status;
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_SDCARD_ACCESS);
                            AnalyticsHelper.trackEvent("permission/SDCARD", AnalyticsHelper.asMap("permission", "allow"));
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showPermissionWarning();
                            AnalyticsHelper.trackEvent("permission/SDCARD", AnalyticsHelper.asMap("permission", "later"));
                            toDownloadFrom = null;
                        }
                    });
            AlertDialog d = b.create();
            d.show();
            return;

        }
        if (status.mediaEntities.length > 0) {
            mediaLink = getMediaLink(status);
            firstImage = ImagePreviewHelper.getPreviewImage(mediaLink, 200);
        } else {
            // Tweets without media entities fall back to the first URL in the displayed text. That
            // URL may be null, in which case nothing is downloaded.
            String firstUrl = BaseSwipeToRefreshFragment.getFirstUrl(status.getDisplayText());
            if (firstUrl != null) {
                firstUrl = firstUrl.trim();
            }
            mediaLink = firstUrl;
            firstImage = CommunicationEntity.extractMediaLink(status);
        }

        // A null or empty link ends the method without a toast or a download.
        if (!TextUtils.isEmpty(mediaLink)) {
            try {
                CrashAvoidanceHelper.showToast(getActivity(), CrashAvoidanceHelper.getText(getActivity(), R.string.info_downloading_media));
                FileUtils.downloadFile(firstImage.getFullImageUrl(), firstImage.getImgName(), getActivity(), new FileUtils.DownloadFileListener() {
                    @Override
                    public void onError(int errorCode) {
                        //inform user
                        com.galvibex.ui.widgets.AlertDialog.Builder bob = new com.galvibex.ui.widgets.AlertDialog.Builder(getActivity());
                        bob.setTitle(R.string.dialog_title_error);
                        // Error code 0 is reported as lack of space; any other code is reported as
                        // an unknown error.
                        if (errorCode != 0) {
                            bob.setMessage(R.string.dialog_download_unknown_error);
                        } else {
                            bob.setMessage(R.string.dialog_not_enough_space_for_download);
                        }
                        bob.setPositiveButton(R.string.ok, null);
                        CrashAvoidanceHelper.showDialog(bob.create());
                    }

                    @Override
                    public void downloadFinished() {
                        CrashAvoidanceHelper.showToast(getActivity(), CrashAvoidanceHelper.getText(getActivity(), R.string.info_download_finished));
                    }
                });
            } catch (Exception e) {
                UCLogger.e(TAG, "error downloading image from tweet", e);
            }
        }
    }

    private void showPermissionWarning() {
        com.galvibex.ui.widgets.AlertDialog.Builder b = new com.galvibex.ui.widgets.AlertDialog.Builder(getContext());
        b.setMessage(R.string.warning_sdcard_save)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
        b.create().show();

    }

    /**
     * After a dialog action, shows the empty views if the adapter has no items left. An unfavourite falls
     * through into an item deletion, so both run the check; every other action does nothing.
     */
    protected void handleDialogResult(int action) {
        Handler.Callback evaluateEmptyState = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ListAdapter adp = getListAdapter();
                if (adp != null && adp.isEmpty()) {
                    showEmptyViews();
                }
                return true;
            }
        };

        switch (action) {
            case TweetDialogAnonymous.PERFORMED_UNFAVOURITE:
                evaluateEmptyState.handleMessage(null);
                // falls through
            case TweetDialogAnonymous.PERFORMED_ITEM_DELETION:
                evaluateEmptyState.handleMessage(null);
                break;
            default:
                //do nothing
        }
    }
    /**
     * Does nothing without an attached activity or when the adapter is not a TweetAdapter. The
     * fragment is set as dismiss listener so onDismiss can read the action the user chose.
     */
    protected void showTweetDialog(Tweet status) {
        if (getActivity() == null) {
            return;
        }
        // don't show dropdown unless it's a tweet adapter
        if (!(getListAdapter() instanceof TweetAdapter)) {
            return;
        }
        TweetDialog d = new TweetDialog(getActivity(), status,uiInteractionListener);
        d.setTweetAdapter(getTweetAdapter());
        d.setOnDismissListener(this);
        d.show();
    }

    protected void showTweetActions(Object item) {
        // Assumes every item passed here is a Tweet; any other type throws ClassCastException.
        showTweetDialog((Tweet) item);
    }

    protected boolean shouldAutoUpdate() {
        return false;
    }

    // stores the time of the last automatic update once it is older than two minutes
    protected void updateAutoUpdateTag() {
        // The stored time moves forward only once it is at least 120000 ms (2 minutes) old. For
        // example, with a tag at 0 s, a pause at 90 s keeps 0 s and a pause at 130 s stores 130 s.
        if (System.currentTimeMillis() - prefs.getFragmentAutoUpdateTag(getTimelineTag()) >= 120000L) {
            prefs.setFragmentAutoUpdateTag(getTimelineTag(), System.currentTimeMillis());
        }
    }

    @Override
    protected void openItem(Object item) {
        if (item instanceof Tweet) {
            Tweet status = (Tweet) item;
            openTweet(status);
        }
    }

    protected void openTweet(Tweet status) {
        if (getActivity() == null) {
            return;
        }
        // When the layout has no single-tweet container, the tweet opens in SingleTweetActivity.
        // Otherwise a new SingleTweetFragment replaces the container's content.
        if (getActivity().findViewById(R.id.single_tweet_fragment) == null) {
            Intent intent = new Intent(getActivity(), SingleTweetActivity.class);
            intent.putExtra("EXTRA_STATUS_ID", status.id);
            // Search fragments pass only the id, so the activity has to work from EXTRA_STATUS_ID
            // alone.
            if(!(this instanceof SearchFragment)) {
                intent.putExtra("EXTRA_TWEET", status);
            }
            getActivity().startActivity(intent);
        } else {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            SingleTweetFragment fragment = new SingleTweetFragment();
            fragmentTransaction.replace(R.id.single_tweet_fragment, fragment).commit();

            fragment.updateTweet(status);
        }
    }

    @Override
    protected void showItemDialog(Object item) {
        if (item instanceof Tweet) {
            Tweet status = (Tweet) item;
            showTweetDialog(status);
        }
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered on the attaching activity. onDetach must unregister it on the same activity.
        activity.registerReceiver(mPhoneUnlockedReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        LocalBroadcastManager.getInstance(UberSocialApplication.getApp().getApplicationContext()).registerReceiver(updateUserBroadcastReceiver, new IntentFilter(UberSocialProfile.USER_STATE_CHANGED_BROADCAST));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // String resource ids serve as menu item ids. The findItem checks stop a second copy being
        // added when the menu is built again.
        if (menu.findItem(R.string.menu_mark_all_read) == null) {
            MenuItem item = menu.add(-1, R.string.menu_mark_all_read, 2, R.string.menu_mark_all_read);
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        if (menu.findItem(R.string.menu_jump_to_top) == null) {
            menu.add(0, R.string.menu_jump_to_top, 7, R.string.menu_jump_to_top);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(mPhoneUnlockedReceiver);
        LocalBroadcastManager.getInstance(UberSocialApplication.getApp().getApplicationContext()).unregisterReceiver(updateUserBroadcastReceiver);
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        int retValue = 0;
        if (dialog instanceof TweetDialog) {
            TweetDialogAnonymous d = (TweetDialogAnonymous) dialog;
            retValue = d.performedAction;
            if (retValue == TweetDialogAnonymous.PERFORMED_IMAGE_SAVE) {
                Tweet status = d.getCurrentStatus();
                downloadImage(status);
            }
            handleDialogResult(retValue);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.menu_mark_all_read) {
            markAllTweetsRead();
            return true;
        }

        if (item.getItemId() == R.string.menu_jump_to_top) {
            // Returns false when the list is not available, so the selection is not consumed.
            if (getListView() == null) {
                return false;
            }

            getListView().setSelection(0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onPhoneUnlocked() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Position is saved before the auto-update time is stored.
        saveScrollPosition(false);
        updateAutoUpdateTag();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu.findItem(R.string.menu_mark_all_read) != null) {
            menu.findItem(R.string.menu_mark_all_read).setVisible(isMarkAllReadEnabled());
        }

        if (menu.findItem(R.string.menu_jump_to_top) != null) {
            menu.findItem(R.string.menu_jump_to_top).setVisible(isJumpToTopEnabled());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_SDCARD_ACCESS) {
            // On grant, the download resumes with the tweet stored before the request. On denial
            // or an empty result, the stored tweet is cleared.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadImage(toDownloadFrom);
                AnalyticsHelper.trackEvent("permission/SDCARD", AnalyticsHelper.asMap("permission", "granted"));
            } else {
                showPermissionWarning();
                AnalyticsHelper.trackEvent("permission/SDCARD", AnalyticsHelper.asMap("permission", "denied"));
                toDownloadFrom = null;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
      super.onResume();
        // onBecomeVisible runs only when the fragment is the one shown to the user.
        if (getUserVisibleHint()) {
            onBecomeVisible();
        }
        if (shouldAutoUpdate()) {
            long tag = prefs.getFragmentAutoUpdateTag(getTimelineTag());
            long curr = System.currentTimeMillis() - tag;

            // Refreshes only if auto refresh is on and at least 2 minutes passed since the stored
            // time. For example, 90000 ms since the tag gives no refresh.
            if (curr >= 120000L && prefs.isAutoRefresh()) {
                onRefresh(false);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RTLModeHelper.setRTLModeToView(getListView());

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastFirstVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                    // check if we have a tweet adapter as list adapter.
                    if (getListAdapter() instanceof TweetAdapter && isVisible()) {
                        // Header rows are subtracted to turn list positions into adapter
                        // positions. For example, with one header and first visible position 3,
                        // adapter item 2 is used.
                        int firstTweet = view.getFirstVisiblePosition() - getListView().getHeaderViewsCount();
                        int lastTweet = view.getLastVisiblePosition()- getListView().getHeaderViewsCount();
                        handleUnreadMarks(firstTweet, lastTweet);
                        refreshUnreadState();
                        //reset the flag so we can save the position if required
                        positionSaved = false;

                        //check cache limit
                        checkForCacheLimit(lastVisibleItemPosition);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleItemPosition = firstVisibleItem;
                // Scrolling back under the cache size re-arms the cache-limit toast. With a size
                // of 200, the toast shows at positions above 200 and re-arms below 200; at exactly
                // 200 neither happens.
                if (prefs != null && lastVisibleItemPosition < prefs.getCacheSizeForTweets()) {
                    cacheLimitMessageShown = false;
                }
            }
        });
    }

    private void checkForCacheLimit(int lastVisibleItemPosition) {
        if (getActivity() != null) {
            if (!cacheLimitMessageShown && prefs != null && lastVisibleItemPosition > prefs.getCacheSizeForTweets()) {
                Toast.makeText(getActivity(), String.format(getText(R.string.timeline_cache_limit_reached).toString(), String.valueOf(prefs.getCacheSizeForTweets())), Toast.LENGTH_LONG).show();
                cacheLimitMessageShown = true;
            }
        }
    }

    private void handleUnreadMarks(int start, int end) {
        if (!isMarkAllReadEnabled()) {
            return;
        }

        if (prefs.isUnreadAutomanaged() && getListAdapter() != null) {
            ArrayList<Long> tweetsIds = new ArrayList<Long>();
            ArrayList<Long> directsIds = new ArrayList<Long>();
            ListAdapter adapter = getListAdapter();
          int itemsCount = adapter.getCount();
            // The range is clamped to the adapter; start and end are both inclusive, so the
            // item at end is marked on this pass.
            for (int i = Math.max(0, start); i < Math.min(end + 1, itemsCount); i++) {
                Object o = adapter.getItem(i);
                // Gaps and nulls are skipped. Any item that is not a Tweet is cast to
                // DirectMessage.
                if (o != null && !(o instanceof TimelineGap)) {
                    if (o instanceof Tweet) {
                        CommunicationEntity communicationEntity = (Tweet) o;
                        tweetsIds.add(communicationEntity.id);
                        communicationEntity.isRead = true;
                    } else {
                        final DirectMessage message = (DirectMessage) o;
                        directsIds.add(message.getId());
                        message.isRead = true;
                    }
                }
            }

            ((TweetAdapter) getListAdapter()).notifyDataSetChanged();
            // In-memory read flags are set first so the adapter redraw shows them; the ids are
            // then persisted in the store.
            twitterApi.setTweetRead(tweetsIds);
            twitterApi.setDirectsRead(directsIds);
        }
    }

    /**
     * Hook for subclasses; the default hides the mark-all-read item and turns off automatic unread
     * marking.
     */
    protected boolean isMarkAllReadEnabled() {
        return false;
    }

    protected boolean isJumpToTopEnabled() {
        return true;
    }

    /**
     * Hook for subclasses; by default saveScrollPosition does nothing.
     */
    protected boolean isSavePositionEnabled() {
        return false;
    }

    public void setTwitterAccount(TwitterAccount twitterAccount) {
        this.twitterAccount = twitterAccount;
    }

    protected void initApp(){
        if(app == null && getActivity() != null){
            app = (UberSocialApplication) getActivity().getApplication();
        }
    }

    /**
     * Key for the saved timeline state, the last-seen timestamp and the auto-update time.
     * Subclasses that do not override it share these values.
     */
    protected String getTimelineTag() {
        return "BaseTweetTimelineFragment";
    }

}
