/*
 * Rebuilds the local followers table for every account inside a modal loading dialog. It marks
 * every stored row dirty and snapshots their ids, then for each account upserts tweet senders from
 * the cached timeline and pages through the friends list, updating users already known and
 * inserting new ones while publishing progress. Dirty rows are deleted only if no page failed and
 * the task was not cancelled; afterwards the update-followers preference is cleared. A
 * TwitterException from the outer steps shows a connection-failure dialog and skips both cleanup
 * and the preference reset.
 */
package com.galvibex.tasks;

import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.galvibex.misc.TwitterApiWrapper.User;
import com.galvibex.misc.TwitterException;
import com.galvibex.helper.DBHelper;
import com.galvibex.R;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.tasks.base.TaskParams;
import com.galvibex.tasks.base.UIBackgroundTask;

import java.util.ArrayList;
import java.util.List;

public class UpdateFollowersTask extends UIBackgroundTask {

    final String TAG = "UpdateFollowersTask";

    @Override
    protected void onPreExecute() {
        uiInteractionListener.showModalLoadingDialog(R.string.updating_list_of_followers, null);
        uiInteractionListener.updateLoadingBarProgress(1);
    }

    @Override
    protected void onCancelled() {
        uiInteractionListener.hideModalLoadingDialog();
    }

    @Override
    protected void onPostExecute(String result) {
        uiInteractionListener.hideModalLoadingDialog();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        Log.i(TAG, "Publish progress: " + progress[0]);
        uiInteractionListener.updateLoadingBarProgress(progress[0]);
    }

    @Override
    protected String doInBackground(TaskParams... taskParams) {
        final TaskParams t = taskParams[0];
        try {

            // The id snapshot is taken before any sync, so users inserted during this run are not
            // in it when later pages or accounts are checked.
            ArrayList<Long> idlist = new ArrayList<Long>(40);
            int friendpage = 0;
            boolean syncFailed = false;


            // Mark all followers dirty; those still dirty after the sync get deleted.
            TwitterApiPlus.getInstance();
            DBHelper.locksafeExecSQL(TwitterApiPlus.getDB(), "update followers set dirty=1;");

            for (User follower : TwitterApiPlus.getInstance().DBgetFollowers()) {

                idlist.add(follower.getId());
            }

            final TwitterApiWrapper api = TwitterApiPlus.getInstance().getTwitterApi();

            for (int i = 0; i < TwitterApiPlus.getInstance().getAccounts().size(); i++) {
                TwitterAccount acc = TwitterApiPlus.getInstance().getAccounts().get(i);
                // Progress drops back to 1 at the start of each account, so the bar restarts per
                // account.
                publishProgress(1);

                // first thing is first, we get everyone that we know about.
                final List<Tweet> tweets = TwitterApiPlus.getInstance().DBgetTimeline(-1, 0, 0);
                // The timeline is read again for every account, so the same senders are upserted
                // once under each account id.
                for(final Tweet tweet : tweets)
                {
                    TwitterApiPlus.getInstance().insertOrUpdateFollower(
                            tweet.sender_id,
                            tweet.user_name,
                            tweet.user_screenname,
                            acc.getAccount_id());
                }

                //---get the list of friends---
                api.setAccount(acc);
                User current_user = api.show(acc.getUsername());
                // Paging starts from cursor -1; after each page the next cursor from
                // api.getCursor() is kept, and a value of 0 or below ends the loop.
                long cursor = -1;
                boolean hasMorePages = false;
                do {
                    try {
                        List<User> friends = api.getFriends(cursor, String.valueOf(api.getUserId()));

                        for (User u : friends) {
                            if (in_array(idlist, u.getId()) == true) { //check if it is in the follower list.

                                TwitterApiPlus.getInstance().updateFollower(u, acc.getAccount_id()); //update the user record
                            } else
                                TwitterApiPlus.getInstance().insertFollower(u, acc.getAccount_id());
                            //add it to the database
                        }



                        friendpage = friendpage+1;
                        cursor = api.getCursor();
                        hasMorePages = cursor > 0;
                        Log.i(TAG, "Cursor: " + cursor + " Friendpage: " + friendpage + " Total Friends: " + current_user.friends_count);
                        // Progress counts pages, not users: with friends_count 500, page 3
                        // publishes 3 * 10000 / 500 = 60.
                        publishProgress((int) Math.floor(friendpage * 10000.0f / current_user.friends_count));
                    } catch (Exception e) {
                        syncFailed = true;
                        hasMorePages = false;
                    }

                }
                while (hasMorePages == true && !isCancelled());
            }

            TwitterApiPlus.getInstance();
            Log.i(TAG, "Followers Database: " + DBHelper.getRowsCount(TwitterApiPlus.getDB(), "followers"));

            /*
            Clean up followers that are no longer in our follower list.
             */
            try {
                TwitterApiPlus.getInstance();
                if (!syncFailed && !isCancelled()) {
                    DBHelper.locksafeExecSQL(TwitterApiPlus.getDB(), "delete from followers where dirty=1;");
                }
            } catch (SQLiteException e) {

            }


            TwitterApiPlus.getInstance();
            Log.i(TAG, "Followers Database After Cleanup: " + DBHelper.getRowsCount(TwitterApiPlus.getDB(), "followers"));

            //Update the preference to false.
            final UberSocialPreferences prefs = t.application.getPrefs();
            TwitterApiPlus.getInstance();
            // Runs even when syncFailed or the task was cancelled; only a TwitterException thrown
            // earlier skips it.
            prefs.setUpdateFollowers(TwitterApiPlus.getDB(), false);

        } catch (TwitterException e) {
            e.printStackTrace();
            uiInteractionListener.showErrorDialog(R.string.alert_connection_failed, R.string.alert_connection_failed_sentence, null);
        }

        return null;
    }

    /**
     * Linear scan, one pass per friend checked; each Long element is unboxed against the
     * primitive, so ids compare by value.
     */
    private boolean in_array(ArrayList<Long> idlist, long l) {
        for(int i=0; i<idlist.size(); i++){
            if(idlist.get(i) == l){
                return true;
            }
        }

        return false;
    }
}
