/*
 * Shows the accounts followed by the User from the arguments or saved state, as a paged list. Each
 * onRefresh builds params from cursor, screen name and cached ids and starts a new
 * LoadMoreFollowingAsyncTask. The task fetches friend ids when reloading or when none are cached,
 * then fetches the users for them. onPostExecute replaces or appends adapter rows, advances cursor
 * and caches the returned ids. showContent installs the adapter before reloading, because the
 * task's callbacks read it from the list, and onResume reloads whenever an existing adapter holds
 * no rows.
 */
package com.galvibex.fragments.twitterprofile;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.fragments.base.BaseTimelineFragment;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.ui.adapter.FollowersAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.async.LoadMoreResult;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

public class FollowingFragment extends BaseTimelineFragment {

    public static final String TAG = FollowingFragment.class.getName();
    protected User user;
    /**
     * Starts at -1 for a fresh load and gains one per successful task. It is sent to both the id
     * request and the user lookup. Example: a reload sends -1 and success leaves 0; the next
     * load-more sends 0 and leaves 1.
     */
    private int cursor = -1;
    /**
     * Friend ids from the last successful load, reused by load-more requests until a reload or a
     * move to the next id page replaces them.
     */
    private TwitterApiWrapper.UserIdsResult userIds;
    private FollowersAdapter adapter;

    public static Fragment newInstance(User user) {
        Fragment fragment = new FollowingFragment();
        Bundle b = new Bundle();
        b.putParcelable("user", user);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onListItemClick(Object entry) {
        super.onListItemClick(entry);
        User u = (User) entry;
        openUserProfile(u);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user saved by onSaveInstanceState is preferred over the arguments, so a recreated
        // fragment keeps its user. Otherwise getArguments must be non-null, as newInstance
        // ensures.
        if (savedInstanceState != null) {
            user = savedInstanceState.getParcelable("user");
        } else {
            user = getArguments().getParcelable("user");
        }
    }

    @Override
    public void onRefresh(boolean playAnimation) {
        super.onRefresh(playAnimation);
        // A reload rewinds cursor to -1. A load-more (playAnimation true) keeps the cursor and the
        // cached ids and is sent with isAppending true.
        if (!playAnimation) {
            cursor = -1;
        }
        // Without a user no task starts; progress is hidden and the empty views are shown.
        if (user == null) {
            hideProgressBar();
            showEmptyViews();
        } else {
            final LoadMoreFollowingAsyncTask.LoadMoreFollowingParams params = new LoadMoreFollowingAsyncTask.LoadMoreFollowingParams(cursor, user.screenName, userIds, playAnimation);
            // Each call starts another task without cancelling any earlier one, so results are
            // applied in the order the tasks finish.
            new LoadMoreFollowingAsyncTask(this).execute(params);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An adapter left empty, for example after a failed load, triggers a full reload on
        // resume. When no adapter exists yet, nothing happens here.
        if (adapter != null && adapter.getCount() == 0) {
            showContent();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the user across recreation; onCreate reads it back from the same key.
        outState.putParcelable("user", user);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_friends);
    }

    @Override
    protected void setupAdapter() {
        if (user == null) {
            showEmptyViews();
            hideProgressBar();
        } else {
            // The cached ids are rewound only when a new adapter is made; an existing adapter is
            // reused with its position, so rows survive the view being rebuilt.
            if (userIds != null && adapter == null) {
                userIds.resetPosition();
            }
            setListAdapter(adapter == null ? new FollowersAdapter(getActivity(), user.screenName) : adapter);
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        // The cast means any adapter set here must be a FollowersAdapter. Keeping the field in
        // sync lets setupAdapter and onResume reuse it.
        this.adapter = (FollowersAdapter) adapter;
    }

    @Override
    protected void showContent() {
        // setupAdapter runs first so that getListAdapter is non-null when the task's onPreExecute
        // checks isEmpty.
        setupAdapter();
        onRefresh(false);
    }

    private void openUserProfile(User user) {
        final UberSocialApplication app = (UberSocialApplication) getActivity().getApplication();
        ActivityHelper.showProfile(getActivity(), user, app.getCachedApi().getAccount().getAccountId());
    }

    @Override
    public String getCaption() {
        // getText needs an attached activity, so a detached fragment returns an empty caption.
        return getActivity() == null ? "" : getText(R.string.menu_friends).toString();
    }

    @Override
    protected void openItem(Object o) {
        openUserProfile((User) o);
    }

    @Override
    public void updateContent() {
        onRefresh(false);
    }

    /**
     * Runs the two-step fetch in the background and applies the result to owner in onPostExecute;
     * it holds the fragment for its whole lifetime.
     */
    public static class LoadMoreFollowingAsyncTask extends AsyncTask<LoadMoreFollowingAsyncTask.LoadMoreFollowingParams, Void, LoadMoreResult<FollowingLoadmoreResult>> {

        private final FollowingFragment owner;

        public LoadMoreFollowingAsyncTask(FollowingFragment owner) {
            this.owner = owner;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress bar appears only for an empty list; a load-more under existing rows
            // shows none.
            if (owner.getListAdapter().isEmpty()) {
                owner.showProgressBar();
            }

        }

        @Override
        protected LoadMoreResult<FollowingLoadmoreResult> doInBackground(LoadMoreFollowingParams... params) {
            // load the user ids once, then fetch the users for them on each load-more request

            try {
                TwitterApiWrapper.UserIdsResult userIds = params[0].userIds;

                if (userIds == null || !params[0].isAppending) {   // this is initial call or update, let's load ids
                    UCLogger.d(TAG, "no user ids (or this is update), should load some.");
                    // On a reload the cursor is -1, so the ids start from the first page.
                    userIds = owner.twitterApi.getTwitterApi().getFriendsIds(params[0].cursor, params[0].slug, true);
                }

                UCLogger.d(TAG, "UserIds position: " + userIds.getPosition());

                // While the cached ids report more to read, users are fetched for them in one
                // request.
                if (userIds.hasNext()) {
                    List<User> users = owner.twitterApi.getTwitterApi().getMultipleUsers(userIds.getIds(), params[0].cursor);
                    FollowingFragment.FollowingLoadmoreResult res = new FollowingFragment.FollowingLoadmoreResult(users, userIds);
                    return new LoadMoreResult<FollowingFragment.FollowingLoadmoreResult>(res, params[0].isAppending);
                } else {    // try load next ids or finish with current
                    if (userIds.getSize() < 5000) {   // no next available
                        UCLogger.d(TAG, "no more users available.");
                        // An empty list makes onPostExecute disable further load-more.
                        FollowingFragment.FollowingLoadmoreResult res = new FollowingFragment.FollowingLoadmoreResult(new ArrayList<User>(), userIds);
                        return new LoadMoreResult<FollowingFragment.FollowingLoadmoreResult>(res, params[0].isAppending);
                    } else {
                        UCLogger.d(TAG, "Load next ids");

                        // The exhausted page is replaced by the next id page, reached through its
                        // next cursor, and returned so the fragment caches the new page.
                        userIds = owner.twitterApi.getTwitterApi().getFriendsIds(userIds.getNextCursor(), params[0].slug, true);
                        List<User> users = owner.twitterApi.getTwitterApi().getMultipleUsers(userIds.getIds(), params[0].cursor);

                        FollowingFragment.FollowingLoadmoreResult res = new FollowingFragment.FollowingLoadmoreResult(users, userIds);
                        return new LoadMoreResult<FollowingFragment.FollowingLoadmoreResult>(res, params[0].isAppending);
                    }
                }
            } catch (TwitterException e) {
                // a null result shows the protected-profile notice
                if (e.getReason() == 3) {
                    return null;
                } else {
                    // Other Twitter errors are broadcast and logged, then returned as a failed
                    // result.
                    NetworkManager.broadcastError(owner, e, owner.getActivity());
                    UCLogger.e(TAG, "Loading more followers failed", e);
                }

                return new LoadMoreResult<FollowingFragment.FollowingLoadmoreResult>(e);
            } catch (Exception e) {
                // The stack trace is printed for every non-Twitter exception before the message
                // check.
                UCLogger.printStackTrace(e);
                // An exception whose text equals this message returns an error result without
                // broadcasting, so onPostExecute then shows the empty views.
                if (e.toString().equals("Connection failed. Please try again.")) {
                    return new LoadMoreResult<FollowingFragment.FollowingLoadmoreResult>(e);
                } else {
                    NetworkManager.broadcastError(owner, e, owner.getActivity());
                    UCLogger.e(TAG, "Loading more followers failed", e);
                }

                // All other exceptions are broadcast and logged before the same failed result is
                // returned.
                return new LoadMoreResult<FollowingFragment.FollowingLoadmoreResult>(e);
            }
        }

        @Override
        protected void onPostExecute(LoadMoreResult<FollowingLoadmoreResult> data) {
            super.onPostExecute(data);
            // Refresh and progress indicators are cleared before the outcome is applied, for every
            // result including null.
            owner.setRefreshCompleted();
            owner.hideProgressBar();
            // Null comes only from the reason-3 branch; the retry button is hidden for it.
            if (data == null) {
                owner.showEmptyViews();
                owner.setEmptyText(R.string.profile_timeline_protected);
                owner.hideRetryButton();
            } else if (data.isSuccess()) {
                FollowersAdapter adapter = (FollowersAdapter) owner.getListAdapter();
                if (data.isAppending) {
                    adapter.addThreadedList(data.result.getUsers());
                } else {
                    adapter.setUsers(data.result.getUsers());
                }
                // Load-more stays enabled only while a batch brings rows. The empty batch from the
                // fewer-than-5000 branch ends paging.
                adapter.setCanLoadMore(data.result.getUsers().size() > 0);
                // Advanced once per success. Failures and the null case leave cursor and ids
                // unchanged.
                owner.cursor++;
                owner.userIds = data.result.getUserIds();
                // Empty views appear only when the whole list is empty, so an empty final
                // load-more keeps the existing rows.
                if (data.result.getUsers().isEmpty() && adapter.getCount() == 0) {
                    owner.showEmptyViews();
                }
            } else {
                owner.showEmptyViews();
            }
        }

        /**
         * Values are captured on the main thread when the task is built, so the background work
         * does not read fragment fields that onPostExecute changes.
         */
        private static final class LoadMoreFollowingParams {
            public final long cursor;
            public final String slug;
            public final TwitterApiWrapper.UserIdsResult userIds;
            public final boolean isAppending;
            public LoadMoreFollowingParams(long cursor, String slug, TwitterApiWrapper.UserIdsResult userIds, boolean isAppending) {
                this.cursor = cursor;
                this.slug = slug;
                this.userIds = userIds;
                this.isAppending = isAppending;
            }

        }
    }

    /**
     * Carries the users together with the id page they came from, because that page may be newer
     * than the one the fragment cached.
     */
    private static final class FollowingLoadmoreResult {
        private List<User> users;
        private TwitterApiWrapper.UserIdsResult userIds;

        public FollowingLoadmoreResult(List<User> users, TwitterApiWrapper.UserIdsResult userIds) {
            this.users = users;
            this.userIds = userIds;
        }

        public TwitterApiWrapper.UserIdsResult getUserIds() {
            return userIds;
        }

        public List<User> getUsers() {
            return users;
        }
    }
}
