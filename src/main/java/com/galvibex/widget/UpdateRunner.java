package com.galvibex.widget;

import android.os.AsyncTask;

import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.model.twitter.TwitterAccount;
import com.solronex.helper.UCLogger;

/**
 * Fills MediumWidget's tweet cache with the newest stored timeline tweets (at most its tweetLimit)
 * of the account the widgets show, then draws the widget again.
 */
public class UpdateRunner extends AsyncTask<UpdateTask, Void, UpdateTask> {
    private static final String TAG = "UpdateRunner";

    @Override
    protected UpdateTask doInBackground(UpdateTask... tasks) {
        UpdateTask task = tasks[0];
        try {
            TwitterAccount account = new BaseWidget().resolveAccount(UberSocialApplication.getApp().getPrefs(), task.context);
            task.tweets = TwitterApiPlus.getInstance().DBgetTimeline(account.getAccountId(), -1);
        } catch (Exception e) {
            UCLogger.e(TAG, "can't read the timeline", e);
        }
        return task;
    }

    @Override
    protected void onPostExecute(UpdateTask task) {
        synchronized (MediumWidget.tweets) {
            MediumWidget.tweets.clear();
            if (task.tweets != null) {
                MediumWidget.tweets.addAll(task.tweets.subList(0, Math.min(task.tweets.size(), MediumWidget.tweetLimit)));
            }
        }
        if (MediumWidget.tweets.size() == 0) {
            // nothing stored yet: the widget stays as it is until new tweets are stored
            MediumWidget.page = -1;
            return;
        }
        // scrolled past the cached tweets: start again at the first page
        if (MediumWidget.page * MediumWidget.tweetsPerPage >= MediumWidget.tweets.size()) {
            MediumWidget.page = 0;
        }
        MediumWidget.updateWidget(task.context, task.appWidgetManager, task.appWidgetId);
    }
}
