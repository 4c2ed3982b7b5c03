/*
 * Shows suggested accounts from the Twitter API in a list and lets the user follow or unfollow
 * them. loadContent switches off pull-to-refresh and load-more, then runs LoadSuggestedUsersTask,
 * which picks the largest suggestion category, fetches its users, marks each with the current
 * follow state and hands the list to a SuggestedUsersAdapter. follow and unfollow start
 * FollowAsyncTask or UnfolowAsyncTask, which toast the outcome and, after a new follow or an
 * unfollow, post a delayed timeline-update broadcast. The tasks reach the fragment through
 * fragmentRef and use its twitterApi and uberSocialTheme fields.
 */
package com.galvibex.fragments.whatshotfragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvibex.R;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.async.AbsAsyncTask;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.dialog.AccountDialog;
import com.galvibex.fragments.base.BaseTimelineFragment;
import com.galvibex.helper.BlockedUsersCache;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.model.twitter.Slug;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.net.legacytasks.base.UIInteractionListener;
import com.galvibex.ui.adapter.SuggestedUsersAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.model.twitter.FriendshipLookupStatus;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SuggestedUsersFragment extends BaseTimelineFragment {


    /**
     * Set by the two-argument constructor and replaced in onAttach; follow reads the account list
     * from it, so with the no-argument constructor it is null until the fragment is attached.
     */
    private UberSocialApplication application;

    public SuggestedUsersFragment(UberSocialApplication application, UIInteractionListener uiListener) {
        super();
        this.application = application;
    }

    public SuggestedUsersFragment() {
        super();
    }

    /**
     * Latest load task; isLoadingSuggestions reads its status, and setListShown uses that to
     * choose between the progress bar and the empty view.
     */
    private LoadSuggestedUsersTask loadTask;
    private final String TAG = "SuggestedUsersFragment";


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Retaining the instance keeps loadTask and mHandler across configuration changes instead
        // of building a new fragment with a new load.
        setRetainInstance(true);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        application = (UberSocialApplication) activity.getApplication();
    }

    @Override
    protected void loadContent() {
        // The list comes from one request with no paging, so both refresh gestures are disabled
        // before the task starts.
        getSwipeRefreshLayout().setEnabled(false);
        setLoadmoreEnabled(false);
        this.loadTask = new LoadSuggestedUsersTask(this);
        loadTask.execute();
    }

    /**
     * With more than one account, an AccountDialog picks the account first; with one account the
     * follow starts at once. If several accounts exist but the activity is gone, nothing runs and
     * callback is never called; cancelling the dialog also does nothing.
     */
    public void follow(final String screenName, final long userId, final AccountDialog.AccountDialogCallbackListener callback) {
        if (application.getCachedApi().getAccounts().size() > 1) {
            if (getActivity() != null) {
                new AccountDialog(getActivity()) {
                    @Override
                    public void onSelectListener(int selectedAccountId) {
                        // The chosen id is mapped to its order id and made the cached API's
                        // current account before the follow task is started.
                        application.getCachedApi().setAccountById(application.getCachedApi().getAccountOrderIdFromAccountId(selectedAccountId));
                        // onSuccess fires when the task is queued, not when the API call returns;
                        // a failed follow is reported only by the task's toast.
                        callback.onSuccess();
                        // Task parameters are strings: params[0] is the screen name and params[1]
                        // the numeric user id as text.
                        new FollowAsyncTask(SuggestedUsersFragment.this).execute(screenName, String.valueOf(userId));
                        dismiss();
                    }

                    @Override
                    public void onCancelListener() {

                    }
                }.show();
            }
        } else {
            callback.onSuccess();
            new FollowAsyncTask(SuggestedUsersFragment.this).execute(screenName, String.valueOf(userId));
        }
    }

    /**
     * No account choice here; the unfollow goes through whatever account twitterApi currently
     * uses.
     */
    public void unfollow(final String screenName, long userId) {
        new UnfolowAsyncTask(this).execute(screenName, String.valueOf(userId));
    }

    @Override
    public String getCaption() {
        // getText needs an attached context, so a detached fragment gets an empty caption.
        if (getActivity() == null)
            return "";

        return getText(R.string.title_suggestedUsers).toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The list is visible only when shown and non-empty; the empty view hides while there are
     * items or a load runs. Example: shown, zero rows, task running gives list GONE, empty view
     * GONE, progress bar shown; once the task finishes with zero rows the empty view turns
     * VISIBLE.
     */
    @Override
    public void setListShown(boolean shown) {
        ListView lv = getListView();
        final boolean hasItems = (lv.getCount() > 0);
        lv.setVisibility((shown && hasItems) ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(hasItems || isLoadingSuggestions() ? View.GONE : View.VISIBLE);
        if (shown && isLoadingSuggestions()) {
            showProgressBar();
        } else {
            hideProgressBar();
        }
    }

    /**
     * False before the first loadContent, when loadTask is still null, and again once the task
     * reaches FINISHED.
     */
    protected boolean isLoadingSuggestions() {
        return (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED);
    }

    @Override
    public void updateContent() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void showContent() {

    }


    /**
     * A Handler made with the no-argument constructor is bound to the looper of the thread that
     * creates the fragment, so the delayed broadcast runs on that thread.
     */
    private Handler mHandler = new Handler();

    void sendUpdateTimelineBroadcast() {
        // send broadcast about update timeline =~ skip two sec and see what happen
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After the two-second delay getActivity can be null, and
                // LocalBroadcastManager.getInstance then throws; the catch turns that into a log
                // line instead of a crash.
                try {
                    Intent i = new Intent();
                    i.setAction(GalvibexClient.UBERSOCIAL_UPDATE_TIMELINE);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                } catch (Exception e) {
                    // the fragment may be gone by now -> so let's just go around it
                    UCLogger
                            .i(TAG, "Switched on/off very fast? View was not visible any more");
                }
            }
        }, 2000);
    }


    /**
     * Follows one account; the result bundle holds the friendship status plus the User returned by
     * befriend under "user", or is null on any exception.
     */
    private static class FollowAsyncTask extends BaseAsyncTask<String, Bundle> {
        private final static String BUNDLE_USER = "user";

        public FollowAsyncTask(SuggestedUsersFragment fragment) {
            super(fragment);
        }

        @Override
        protected Bundle doInBackgroundManaged(String... params) {
            final String screenName = params[0];
            SuggestedUsersFragment fragment = fragmentRef.get();

            Bundle response;
            try {

                // The status bundle is filled before befriend, so its is_following value describes
                // the state before this request.
                response = buildStatusBundle(screenName, params[1]);

                User user = fragment.twitterApi.getTwitterApi().befriend(screenName);

                response.putParcelable(BUNDLE_USER, user);

                return response;
            } catch (Exception e) {
                e.printStackTrace();
                if (fragment != null) {
                    NetworkManager.broadcastError(fragment, e, fragment.getActivity(), fragment.isRefreshing());
                }
                // A null result makes onPostExecuteManaged show the generic failure toast.
                return null;
            }
        }

        @Override
        protected void onPostExecuteManaged(SuggestedUsersFragment fragment, Bundle results) {
            super.onPostExecuteManaged(fragment, results);

            if (results == null) {
                showMessage("Some error occured while following!");
            } else {
                User u = results.getParcelable(BUNDLE_USER);
                // A returned user without a name is treated as the already-following reply; the
                // screen name replaces %s in that message.
                if (u.name == null) {

                    final CharSequence message = CrashAvoidanceHelper.getText(fragment, R.string.suggested_users_already_follwing);
                    // getText can yield null, in which case no toast is shown.
                    if (message != null) {
                        showMessage(message.toString().replaceAll("%s", u.screenName));
                    }
                } else {

                    final CharSequence message = CrashAvoidanceHelper.getText(fragment, R.string.info_now_following);
                    if (message != null) {
                        showMessage(message + " " + u.screenName);
                    }

                    // Only a new follow triggers the timeline refresh.
                    fragment.sendUpdateTimelineBroadcast();
                }

            }
        }

        @Override
        protected void onTaskStarted(SuggestedUsersFragment fragment) {
            super.onTaskStarted(fragment);
            // The follow sound plays when the task starts, whatever the request's outcome.
            fragment.uberSocialTheme.playFollowSound(fragment.getActivity());
        }
    }

    /**
     * Unfollows one account; the result bundle carries the screen name under "username", or is
     * null on failure.
     */
    private static class UnfolowAsyncTask extends BaseAsyncTask<String, Bundle> {

        private final static String BUNDLE_USERNAME = "username";

        public UnfolowAsyncTask(SuggestedUsersFragment fragment) {
            super(fragment);
        }

        @Override
        protected Bundle doInBackgroundManaged(String... params) {
            SuggestedUsersFragment fragment = fragmentRef.get();
            Bundle response;
            try {
                response = buildStatusBundle(params[0], params[1]);
                // Stored tweets of this user are removed before breakFriendship, so they are gone
                // even if the API call then throws.
                fragment.twitterApi.removeAllTweetsByUsername(params[0]);
                fragment.twitterApi.getTwitterApi().breakFriendship(params[0]);
                response.putString(BUNDLE_USERNAME, params[0]);
                return response;
            } catch (Exception e) {
                UCLogger.i("UnFollowTask EXCEPTION", ": " + e.toString());
                e.printStackTrace();
                if (fragment != null) {
                    NetworkManager.broadcastError(fragment, e, fragment.getActivity(), fragment.isRefreshing());
                }
                return null;
            }
        }

        @Override
        protected void onPostExecuteManaged(SuggestedUsersFragment fragment, Bundle response) {
            super.onPostExecuteManaged(fragment, response);

            if (response != null) {
                final CharSequence message = CrashAvoidanceHelper.getText(fragment, R.string.info_unfollow);
                if (message != null) {
                    showMessage(message.toString() + " " + response.getString(BUNDLE_USERNAME) + ".");
                }

                // Unlike a follow, every successful unfollow schedules the timeline refresh.
                fragment.sendUpdateTimelineBroadcast();

            } else {
                showMessage("Some error occured while following!");
            }
        }

        @Override
        protected void onTaskStarted(SuggestedUsersFragment fragment) {
            super.onTaskStarted(fragment);
            // The unfollow sound plays at task start, before the result is known.
            fragment.uberSocialTheme.playUnfollowSound(fragment.getActivity());
        }
    }


    /**
     * Shared base of the follow and unfollow tasks; both helpers check that the weak fragmentRef
     * still holds a fragment before touching it.
     */
    private abstract static class BaseAsyncTask<Params, Result>
            extends AbsAsyncTask<SuggestedUsersFragment, Params, Void, Result> {
        public BaseAsyncTask(SuggestedUsersFragment fragment) {
            super(fragment);
        }

        /**
         * Messages are dropped silently once the fragment or its activity is gone.
         */
        protected void showMessage(String message) {
            if (fragmentRef.get() != null && fragmentRef.get().getActivity() != null) {
                CrashAvoidanceHelper.showToast(fragmentRef.get().getActivity(), message);
            }
        }

        /**
         * Fills "is_blocked" from BlockedUsersCache and "is_following" from isFriendship between
         * the current account name and screenName. Long.valueOf throws NumberFormatException on a
         * non-numeric id, which the callers' catch turns into a null result. Without a live
         * fragment it returns Bundle.EMPTY.
         */
        protected Bundle buildStatusBundle(String screenName, String userId) {
            if (fragmentRef.get() != null) {
                TwitterApiPlus api = fragmentRef.get().twitterApi;
                TwitterApiWrapper wrapper = api.getTwitterApi();
                String accName = api.getAccount().getUsername();
                Bundle response = new Bundle();
                response.putBoolean("is_blocked", BlockedUsersCache.isBlocked(Long.valueOf(userId), wrapper));
                response.putInt("is_following",
                        wrapper.isFriendship(accName,
                                screenName));
                return response;
            } else {
                return Bundle.EMPTY;
            }
        }
    }


    /**
     * Non-static inner class, unlike the follow tasks, so it holds the outer fragment as well as
     * fragmentRef; the error path uses the outer instance's activity.
     */
    private class LoadSuggestedUsersTask extends AbsAsyncTask<SuggestedUsersFragment, Void, Void, List<User>> {

        public LoadSuggestedUsersTask(SuggestedUsersFragment fragment) {
            super(fragment);
        }

        private final static String BUNDLE_USERNAME = "username";

        @Override
        protected void onPostExecuteManaged(SuggestedUsersFragment fragment, final List<User> result) {
            super.onPostExecuteManaged(fragment, result);
            // The adapter is replaced only for a non-null result with a live activity; after an
            // exception the list keeps its previous content.
            if (result != null && fragment.getActivity() != null) {
                fragment.setListAdapter(new SuggestedUsersAdapter(fragment, result));
            }
        }

        @Override
        protected void onTaskStarted(SuggestedUsersFragment fragment) {
            super.onTaskStarted(fragment);
        }

        @Override
        protected List<User> doInBackgroundManaged(Void... data) {
            SuggestedUsersFragment fragment = fragmentRef.get();
            try {
                final List<Slug> reply = fragment.twitterApi.getTwitterApi().getSuggestedUsersSlugs();

                // find largest category
                Slug largestSlug = null;
                // Linear scan for the slug with the greatest getSize; the strict comparison keeps
                // the earlier one on ties. Example: sizes 5, 9, 9 select the second slug. A null
                // or empty reply leaves largestSlug null and yields an empty list.
                if (reply != null) {
                    for (Slug s : reply) {
                        if (largestSlug == null) {
                            largestSlug = s;
                        } else {
                            if (largestSlug.getSize() < s.getSize()) {
                                largestSlug = s;
                            }
                        }
                    }
                }

                if (largestSlug != null) {
                    // The slug name is URL-encoded with URLEncoder's single-argument form, which
                    // uses the platform default charset.
                    List<User> suggestedUsers = fragment.twitterApi.getTwitterApi().getSuggestedUsers(URLEncoder.encode(largestSlug.getSlug()));
                    if (suggestedUsers != null && suggestedUsers.size() > 0) {
                        ArrayList<FriendshipLookupStatus> friendStatuses = fragment.twitterApi.getTwitterApi().lookupFriendships(suggestedUsers);
                        if (friendStatuses != null && friendStatuses.size() > 0) {
                            // Statuses are matched to users by index, so this relies on
                            // lookupFriendships returning them in the same order and at most as
                            // many as there are users; following becomes 1 or 0.
                            for (int i = 0; i < friendStatuses.size(); i++) {
                                suggestedUsers.get(i).following = friendStatuses.get(i).getConnections().isFollowing() ? 1 : 0;
                            }
                        }
                    }
                    // A null user list becomes an empty one, so null from this method means an
                    // exception was caught.
                    return suggestedUsers != null ? suggestedUsers : new ArrayList<User>(0);
                } else {
                    return new ArrayList<User>(0);
                }
            } catch (final Exception e) {

                UCLogger.i("SuggestedUsers EXCEPTION", ": " + e.toString());
                e.printStackTrace();

                final Activity activity = SuggestedUsersFragment.this.getActivity();
                if (fragment != null && activity != null) {
                    // The error broadcast is posted to the UI thread and always passes true as the
                    // refreshing flag.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NetworkManager.broadcastError(fragment, e, fragment.getActivity(), true);
                        }
                    });
                }
            }
            // Reached only through the catch block.
            return null;
        }
    }
}
