/*
 * Syncs the local followers table, for each stored Twitter account, with that account's follower
 * ids and, if asked, its friend ids, in a background task that reports progress to a UI listener.
 * doInBackground guards against a second run with a static flag, may zero the per-account sync
 * timestamps, then calls syncForAccount for every account while holding the accounts list's lock.
 * syncForAccount skips accounts synced within a day, marks non-circle rows dirty, fetches ids, and
 * inserts users in transactions (friends first, then the remaining followers in pages through
 * processUsers). Rows still dirty afterwards are deleted. The fields progress and itemsDone are
 * shared by these methods and the anonymous progress listeners, so each account's share of the bar
 * advances in thirds.
 */
package com.galvibex.net.legacytasks;

import android.database.sqlite.SQLiteException;
import android.text.format.DateUtils;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.DBHelper;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.net.legacytasks.base.TaskParams;
import com.galvibex.net.legacytasks.base.UIBackgroundTask;
import com.galvibex.net.legacytasks.base.UIInteractionListener;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SyncFriendsTask extends UIBackgroundTask {

    /**
     * An account whose last sync timestamp is newer than one day is skipped unless a forced update
     * zeroed its timestamp first.
     */
    public static final long SYNC_TIMEOUT = DateUtils.DAY_IN_MILLIS;
    final String logTag = "UpdateFollowersTask";
    /* Ids of users from the inner circle.
    * Cleared before every sync procedure when the circle list is available.
    * */
    private HashSet<Long> mUsersFromInnerCircleIds;
    /**
     * Static, so it is shared by every task instance. It is set in doInBackground and cleared in
     * onPostExecute or onCancelled.
     */
    static boolean syncInProgress = false;
    private static final int ITEMS_COUNT_PER_PAGE = 100;
    /**
     * Each account's share of the bar is split into three parts. These are added after the friend
     * fetch and after the friend insert (only when friends are synced), and after the followers
     * are inserted.
     */
    private final int numSubSteps = 3;
    int progress = 0;
    /**
     * Counts items handled in the current phase and drives the partial progress values. It starts
     * at 1 and is reset to 1 at each phase change.
     */
    int itemsDone = 1;

    /**
     * The inner-circle flag is true only when the id set exists and holds the user's id. If no
     * circle list was loaded, every user is stored as not in the circle.
     */
    private void insertUser(TwitterApiPlus api, TwitterAccount account, User user, boolean isFriend) {
        boolean isFromInnerCircle = mUsersFromInnerCircleIds != null && mUsersFromInnerCircleIds.contains(user.getId());
        api.insertFollower(user, account.getAccountId(), isFriend, isFromInnerCircle);
    }

    private abstract class ProgressListener {
        abstract void updateProgress(int stepProgress);
    }

    /**
     * Fetches full user records for all ids in one call and inserts each one as a friend inside a
     * single transaction. It returns false on cancellation: the transaction then ends without
     * being marked successful, so this page's inserts are rolled back.
     */
    private boolean processUsers(List<Long> ids, TwitterApiPlus api, TwitterAccount account, ProgressListener listener, int maxProgressStep) {
        List<User> lstUsers;

        lstUsers = api.getTwitterApi().getMultipleUsers(ids, -1);
        api.getDatabase().beginTransaction();
        for (User user : lstUsers) {
            if (isCancelled()) {
                api.getDatabase().endTransaction();
                return false;
            }

            insertUser(api, account, user, true);
            // Lets other threads reach the database partway through a long insert batch.
            api.getDatabase().yieldIfContendedSafely();
        }
        api.getDatabase().setTransactionSuccessful();
        api.getDatabase().endTransaction();

        // Partial progress is published only while itemsDone is below the page size. It is scaled
        // to one third of the account's step.
        if ((itemsDone) < ids.size()) {
            listener.updateProgress((int) ((float) itemsDone / ids.size() * maxProgressStep / numSubSteps));
        }

        return true;
    }

    private void syncForAccount(UberSocialApplication app, TwitterAccount account, int totalAccounts, boolean synchFriends) {
        TwitterApiPlus api = app.getCachedApi();
        TwitterApiWrapper wrapper;

        long timestamp = app.getPrefs().getLastSyncFriendsSyncTimestamp(account);
        // The division happens on ints before the value is stored as a float. With 3 accounts each
        // step is 33, so the bar reaches 99 until doInBackground publishes 100.
        float eachAccountProgressStep = 100 / totalAccounts;

        if ((System.currentTimeMillis() - timestamp) < SYNC_TIMEOUT) {
            UCLogger.i(logTag, "Last sync was: " + (System.currentTimeMillis() - timestamp) + " this is less than: " + SYNC_TIMEOUT + " NOT SYNC PERFORMED NOW");
            progress += eachAccountProgressStep;
            publishProgress(progress);
            return;
        }

        // The timestamp is written before the work starts. A run that is cancelled or fails
        // therefore still blocks the next sync for a day unless it is forced.
        app.getPrefs().setLastFriendsSyncTimestamp(account, System.currentTimeMillis());

        try {
            //retrieve friends from Circle List -> it would be added to the insertion procedure
            List<User> innerCircleUsers = app.getCachedApi().dbGetFromCircleFollowersIds();
            // The id set is rebuilt only when a circle list comes back. Otherwise the set from the
            // previous account stays in use.
            if (innerCircleUsers != null) {
                if (mUsersFromInnerCircleIds == null) {
                    mUsersFromInnerCircleIds = new HashSet<Long>();
                } else mUsersFromInnerCircleIds.clear();
                for (User user : innerCircleUsers) {
                    mUsersFromInnerCircleIds.add(user.getId());
                }
            }

            //set all followers in account as obsolete first
            DBHelper.locksafeExecSQL(api.getDB(), "update followers set dirty=1 where account=" + account.getAccountId()+" and is_in_circle = 0;");
            List<User> listOfFriends = new ArrayList<User>();
            List<Long> listOfFollowers = new ArrayList<Long>();

            //Now continue with the actual stuff -> retrieving followers and/or firends
            wrapper = api.getTwitterApi();
            TwitterAccount wrapperOldAccount = wrapper.getAccount();
            // The wrapper is shared through the cached api. Its account is swapped for this sync,
            // and the finally block puts the old one back.
            wrapper.setAccount(account);
            try {
                TwitterApiWrapper.UserIdsResult ids_followers;
                TwitterApiWrapper.UserIdsResult ids_friends = null;
                ids_followers = wrapper.getFollowersIds(-1, wrapper.getAccount().getUsername());
                if (synchFriends) {
                    ids_friends = wrapper.getFriendsIds(-1, wrapper.getAccount().getUsername(), true);
                }
                long[] ids_list = null;
                if (ids_followers != null) {
                    ids_list = ids_followers.getAllIds();
                }
                if (ids_list != null) {
                    for (int fIdx = 0; fIdx < ids_list.length; fIdx++) {
                        listOfFollowers.add(ids_list[fIdx]);
                    }
                }

                if (synchFriends) {
                    // Friend ids are taken in pages of 100, and each page is resolved to full
                    // users.
                    long[] r = ids_friends.getIds(ITEMS_COUNT_PER_PAGE);
                    int idsCount = r.length;
                    int idsIterator = 0;

                    while (idsCount > 0) {
                        if (isCancelled()) {
                            break;
                        }
                        listOfFriends.addAll(wrapper.getMultipleUsers(r, -1));
                        r = ids_friends.getIds(ITEMS_COUNT_PER_PAGE);
                        itemsDone += idsCount;
                        // For example, with a step of 33, 500 friend ids and itemsDone at 101,
                        // this adds floor(101/500*11) = 2 to progress.
                        publishProgress((int) (progress + Math.floor((float) itemsDone / ids_friends.getSize() * (eachAccountProgressStep / numSubSteps))));
                        idsCount = r.length;

                        // stop after a limited number of pages
                        if (idsIterator > 50) {
                            break;
                        }
                        idsIterator++;
                    }

                    progress += eachAccountProgressStep / numSubSteps;
                    publishProgress(progress);
                    itemsDone = 1;

                    api.getDatabase().beginTransaction();
                    for (User user : listOfFriends) {
                        if (isCancelled()) {
                            api.getDatabase().endTransaction();
                            return;
                        }
                        try {
                            boolean isFriend = false;
                            // A fetched friend who also follows the account is stored with
                            // isFriend true. Everyone else in this loop is stored with false.
                            // Mutual users are removed from the follower list so the follower
                            // phase does not insert them again.
                            if (listOfFollowers.contains(user.getId())) {
                                isFriend = true;
                                listOfFollowers.remove(user.getId());
                            }
                            insertUser(api, account, user, isFriend);
                            api.getDatabase().yieldIfContendedSafely();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    api.getDatabase().setTransactionSuccessful();
                    api.getDatabase().endTransaction();
                }

                boolean successful = true;
                progress += eachAccountProgressStep / numSubSteps;
                publishProgress(progress);
                itemsDone = 1;

                // For example, 250 followers give ceil(2.5) = 3 pages, covering indexes 0–99,
                // 100–199 and 200–249, because stop is clamped to the last index.
                if (listOfFollowers.size() > ITEMS_COUNT_PER_PAGE) {

                    int loopLimits = (int) Math.ceil(listOfFollowers.size() / (double) ITEMS_COUNT_PER_PAGE);
                    int start = 0;
                    int stop = ITEMS_COUNT_PER_PAGE-1;

                    API: for(int idx = 0; idx < loopLimits; idx++)
                    {
                        try {
                            UCLogger.i(logTag, "Update FriendsTask: start:" + start + " stop:" + stop + " listsize: " + listOfFollowers.size());

                            if(start > stop)
                                break API;

                            // stop is inclusive
                            List<Long> partialList = listOfFollowers.subList(start, stop + 1);
                            ProgressListener innerLitsener = new ProgressListener() {
                                @Override
                                void updateProgress(int stepProgress) {
                                    publishProgress(progress + stepProgress);
                                }
                            };
                            // On cancellation the method returns here. This skips the dirty-row
                            // delete, while the finally block still restores the wrapper's
                            // account.
                            if (!processUsers(partialList, api, account, innerLitsener, (int) eachAccountProgressStep)) {
                                return;
                            }
                            // This adds a full page even for a shorter last page. That only
                            // affects the progress figures.
                            itemsDone += ITEMS_COUNT_PER_PAGE;

                            start = stop+1;
                            stop += ITEMS_COUNT_PER_PAGE;
                            if(stop >= listOfFollowers.size()) stop = listOfFollowers.size() -1;
                            //end partialList processing
                        } catch (Exception e) {
                            e.printStackTrace();
                            successful = false;
                            break API;
                        }
                    }

                } else {
                    // With 100 followers or fewer, one call handles the whole list, and its
                    // boolean result decides whether cleanup runs.
                    successful = processUsers(listOfFollowers, api, account, new ProgressListener() {
                        @Override
                        void updateProgress(int stepProgress) {
                            itemsDone++;
                            publishProgress(progress + stepProgress);
                        }
                    }, (int) eachAccountProgressStep);
                }


                if (!successful) {
                    //cancelled by the user or a page failed
                    return;
                }

                progress += eachAccountProgressStep / numSubSteps;
                publishProgress(progress);
                UCLogger.i(logTag, "Followers Database: " + DBHelper.getRowsCount(api.getDB(), "followers"));
                try {
                    // Removes the rows still flagged dirty after this account's inserts.
                    DBHelper.locksafeExecSQL(api.getDB(), "delete from followers where dirty=1;");
                } catch (SQLiteException ex) {
                    ex.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Ends any transaction left open when an exception escaped one of the insert
                    // loops, so the database is not left locked.
                    if (api.getDatabase().inTransaction()) {
                        api.getDatabase().endTransaction();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                wrapper.setAccount(wrapperOldAccount);
            }
            UCLogger.i(logTag, "Followers Database After Cleanup: " + DBHelper.getRowsCount(api.getDB(), "followers"));
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.showErrorDialog(R.string.alert_connection_failed, R.string.alert_connection_failed_sentence, null);
            }
        }
        publishProgress(progress);
        // Completion time is written again, so the one-day window runs from the end of this sync.
        app.getPrefs().setLastFriendsSyncTimestamp(account, System.currentTimeMillis());
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.hideModalLoadingDialog();
        }
        // Clearing the flag here lets a later task run after a cancellation.
        syncInProgress = false;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.showModalLoadingDialog(R.string.updating_list_of_followers, null);
            listener.updateLoadingBarProgress(1);
        }
    }

    @Override
    protected String doInBackground(TaskParams... p) {
        UCLogger.i(logTag, "Start UpdateFriendsTask");
        TwitterApiPlus api;

        UCLogger.i(logTag, "Sync TWITTERGETURL started");
        // The flag is static so that one sync runs across all task instances. It is set only after
        // this check and cleared in onPostExecute or onCancelled.
        if (syncInProgress) {
            UCLogger.i(logTag, "Sync TWITTERGETURL Friends Task Cancelled, because it is already running");
            return null;
        }
        syncInProgress = true;

        if (p == null || p.length == 0) {
            return null;
        }

        TaskParams task = p[0];
        api = task.application.getCachedApi();

        // An empty or null account list ends the task at once without syncing.
        ArrayList<TwitterAccount> accounts = api.getAccounts();
        int totalAccounts = accounts != null ? accounts.size() : 0;
        if (totalAccounts == 0) {
            return null;
        }

        // Zeroing a timestamp makes the age check in syncForAccount pass, so those accounts sync
        // now.
        if (task.forcedUpdate) {
            if (task.account != null) {
                //synch only this one
                clearUpdateTimestampForAccount(task.application, task.account);
            } else {
                synchronized (accounts) {
                    for (TwitterAccount acc : accounts) {
                        clearUpdateTimestampForAccount(task.application, acc);
                    }
                }
            }
        }

        // The accounts list's monitor is held for the whole loop, so other code that locks this
        // list waits until every account is done.
        synchronized (accounts) {
            publishProgress(0);
            for (TwitterAccount account : accounts) {
                syncForAccount(task.application, account, totalAccounts, task.doSyncFriends);
            }
            publishProgress(100);
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            listener.hideModalLoadingDialog();
        }
        syncInProgress = false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            // Only the first value is forwarded. It is expected to be a 0–100 percentage.
            listener.updateLoadingBarProgress(values[0]);
        }
    }

    private void clearUpdateTimestampForAccount(UberSocialApplication app, TwitterAccount account) {
        if (account == null) return;
        app.getPrefs().setLastFriendsSyncTimestamp(account, 0);
    }

    private void onFailed(Exception e) {

    }
}
