/*
 * Shows the followers of the User passed in the fragment arguments as a paged list. onRefresh
 * copies the fragment's cursor, screen name and cached follower ids into a params object and runs
 * LoadMoreFollowersAsyncTask, cancelling any unfinished one first. The task fetches an id page
 * when reloading or when no ids are cached, then fetches the user objects for those ids. Back on
 * the main thread, onPostExecute replaces or appends adapter rows, advances cursor and stores the
 * returned ids for the next load-more. setupAdapter must have installed the adapter before a task
 * runs, because onPreExecute and onPostExecute read it from the list.
 */
package com.galvibex.fragments.twitterprofile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.solronex.async.LoadMoreResult;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

public class FollowersFragment extends BaseTimelineFragment {

    public static final String TAG = FollowersFragment.class.getName();
    protected User user;
    private LoadMoreFollowersAsyncTask loadMoreAsyncTask;
    /**
     * Starts at -1 for a fresh load, and each successful task adds one. The value is passed both
     * to the id request and to the user lookup. Example: a reload sends -1 and success makes it 0;
     * the next load-more sends 0 and leaves 1.
     */
    private int cursor = -1;
    /**
     * Follower ids from the last successful load, reused by load-more requests. Ids are fetched
     * again only on a reload or when the background task moves to the next id page.
     */
    private TwitterApiWrapper.UserIdsResult userIds;
    private FollowersAdapter adapter;

    /**
     * Stores the user under the "user" key, which onCreate reads back; the fragment has nothing to
     * load without it.
     */
    public static Fragment newInstance(User user) {
        Fragment fragment = new FollowersFragment();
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
        // getArguments() is used without a null check, so the fragment must be created through
        // newInstance.
        user = getArguments().getParcelable("user");
    }

    @Override
    public void onRefresh(boolean playAnimation) {
        super.onRefresh(playAnimation);
        if (!playAnimation) {   // it's a reload, if it's loadmore - keep same userIds but get next users based on current position
            cursor = -1;
        }
        // The params are built after the reset, so a reload sends -1 with isAppending false, which
        // forces a new id fetch.
        final LoadMoreFollowersAsyncTask.LoadMoreFollowerParams params = new LoadMoreFollowersAsyncTask.LoadMoreFollowerParams(cursor, user.screenName, userIds, playAnimation);
        // Only the newest task is kept. A cancelled AsyncTask does not reach onPostExecute, so a
        // stale response cannot overwrite newer rows or the cursor.
        if (loadMoreAsyncTask != null && loadMoreAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadMoreAsyncTask.cancel(true);
        }
        loadMoreAsyncTask = new LoadMoreFollowersAsyncTask(this);
        loadMoreAsyncTask.execute(params);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_followers);
    }

    @Override
    protected void setupAdapter() {
        if (user == null) {
            showEmptyViews();
        } else {
            // The cached ids are rewound only when a new adapter is made; any existing adapter is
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
        // The cast means every adapter set on this fragment must be a FollowersAdapter. Keeping
        // the field in sync lets setupAdapter reuse it.
        this.adapter = (FollowersAdapter) adapter;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the tab becomes visible, a full reload (showContent, then onRefresh(false)) is
        // queued 200 ms later. It runs on the main thread: a tab picked directly is made visible
        // before its view exists.
        if (isVisibleToUser) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showContent();
                }
            }, 200);

        }
    }

    private void openUserProfile(User user) {
        // The profile opens for the signed-in account, read from the application's cached API;
        // this needs an attached activity.
        final UberSocialApplication app = (UberSocialApplication) getActivity().getApplication();
        ActivityHelper.showProfile(getActivity(), user, app.getCachedApi().getAccount().getAccountId());
    }

    @Override
    public String getCaption() {
        // getText needs an attached activity, so a detached fragment returns an empty caption.
        return getActivity() == null ? "" : getText(R.string.menu_followers).toString();
    }

    @Override
    protected void openItem(Object o) {
        openUserProfile((User) o);
    }

    @Override
    protected void showContent() {
        // showContent is always a full reload, never a load-more.
        onRefresh(false);
    }

    @Override
    public void updateContent() {
        onRefresh(false);
    }

    /**
     * Runs the two-step fetch off the main thread and applies the result to owner on the main
     * thread; it holds the fragment for its whole lifetime.
     */
    public static class LoadMoreFollowersAsyncTask extends AsyncTask<LoadMoreFollowersAsyncTask.LoadMoreFollowerParams, Void, LoadMoreResult<FollowersLoadmoreResult>> {

        private final FollowersFragment owner;

        public LoadMoreFollowersAsyncTask(FollowersFragment owner) {
            this.owner = owner;
        }

        @Override
        protected LoadMoreResult<FollowersLoadmoreResult> doInBackground(LoadMoreFollowerParams... params) {
            // load the user ids once, then fetch the users for them on each load-more request

            try {
                TwitterApiWrapper.UserIdsResult userIds = params[0].userIds;

                if (userIds == null || !params[0].isAppending) {   // this is initial call or update, let's load ids
                    UCLogger.d(TAG, "no user ids (or this is update), should load some.");
                    // On a reload the cursor in params is -1, so the id request starts from the
                    // first page.
                    userIds = owner.twitterApi.getTwitterApi().getFollowersIds(params[0].cursor, params[0].slug);
                }

                UCLogger.d(TAG, "UserIds position: " + userIds.getPosition());

                // While the cached ids report more to read, users are fetched for them in one
                // request.
                if (userIds.hasNext()) {
                    List<User> users = owner.twitterApi.getTwitterApi().getMultipleUsers(userIds.getIds(), params[0].cursor);
                    FollowersLoadmoreResult res = new FollowersLoadmoreResult(users, userIds);
                    return new LoadMoreResult<FollowersLoadmoreResult>(res, params[0].isAppending);
                } else {    // try load next ids or finish with current
                    if (userIds.getSize() < 5000) {   // no next available
                        UCLogger.d(TAG, "no more users available.");
                        // An empty list makes onPostExecute turn off further load-more.
                        FollowersLoadmoreResult res = new FollowersLoadmoreResult(new ArrayList<User>(), userIds);
                        return new LoadMoreResult<FollowersLoadmoreResult>(res, params[0].isAppending);
                    } else {
                        UCLogger.d(TAG, "Load next ids");

                        // Otherwise the exhausted page is replaced by the next id page, reached
                        // through its next cursor. That new page travels back in the result so the
                        // fragment caches it.
                        userIds = owner.twitterApi.getTwitterApi().getFollowersIds(userIds.getNextCursor(), params[0].slug);
                        List<User> users = owner.twitterApi.getTwitterApi().getMultipleUsers(userIds.getIds(), params[0].cursor);

                        FollowersLoadmoreResult res = new FollowersLoadmoreResult(users, userIds);
                        return new LoadMoreResult<FollowersLoadmoreResult>(res, params[0].isAppending);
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

                return new LoadMoreResult<FollowersLoadmoreResult>(e);
            } catch (Exception e) {
                e.printStackTrace();
                NetworkManager.broadcastError(owner, e, owner.getActivity());
                UCLogger.e(TAG, "Loading more followers failed", e);
                return new LoadMoreResult<FollowersLoadmoreResult>(e);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // Requests a collection after the out-of-memory error. broadcastError is given the
                // error wrapped in an Exception.
                System.gc();

                NetworkManager.broadcastError(owner, new Exception(e), owner.getActivity());
                UCLogger.e(TAG, "Loading more followers failed", e);
                return new LoadMoreResult<FollowersLoadmoreResult>(e);
            }

        }

        @Override
        protected void onPostExecute(LoadMoreResult<FollowersLoadmoreResult> data) {
            super.onPostExecute(data);
            // Null comes only from the reason-3 branch; the retry button is hidden for it.
            if (data == null) {
                owner.showEmptyViews();
                owner.setEmptyText(R.string.profile_timeline_protected);
                owner.hideRetryButton();
            } else if (data.isSuccess()) {
                FollowersAdapter adapter = (FollowersAdapter) owner.getListAdapter();
                List<User> users = data.result.getUsers();
                if (data.isAppending) {
                    adapter.addThreadedList(users);
                } else {
                    adapter.setUsers(users);
                }
                // Load-more stays enabled only while a batch brings rows. The empty batch from the
                // fewer-than-5000 branch ends paging.
                adapter.setCanLoadMore(users.size() > 0);

                // Advanced once per success, whether the rows were appended or replaced. Failures
                // and the null case leave cursor and ids unchanged.
                owner.cursor++;
                owner.userIds = data.result.getUserIds();

                // Empty views appear only when the whole list is empty, so an empty final
                // load-more keeps the rows already shown.
                if (users.isEmpty() && adapter.getCount() == 0) {
                    owner.showEmptyViews();
                }

            } else {
                owner.showEmptyViews();
            }
            // Runs for every outcome, so the refresh indicator and progress bar are always
            // cleared.
            owner.setRefreshCompleted();
            owner.hideProgressBar();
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

        /**
         * Values are captured on the main thread when the task is built. The background work
         * therefore does not read fragment fields that onPostExecute changes.
         */
        private static final class LoadMoreFollowerParams {
            public final long cursor;
            public final String slug;
            public final TwitterApiWrapper.UserIdsResult userIds;
            public final boolean isAppending;
            public LoadMoreFollowerParams(long cursor, String slug, TwitterApiWrapper.UserIdsResult userIds, boolean isAppending) {
                this.cursor = cursor;
                this.slug = slug;
                this.userIds = userIds;
                this.isAppending = isAppending;
            }

        }
    }

    /**
     * Returns the users together with the id page they came from, because that page may be a newer
     * one fetched in the background.
     */
    private static final class FollowersLoadmoreResult {
        private List<User> users;
        private TwitterApiWrapper.UserIdsResult userIds;

        public FollowersLoadmoreResult(List<User> users, TwitterApiWrapper.UserIdsResult userIds) {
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
