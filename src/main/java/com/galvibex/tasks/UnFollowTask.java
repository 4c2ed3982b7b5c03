/*
 * Unfollows one user by screen name while an indeterminate loading bar is shown. doInBackground
 * casts the first parameter to TaskParamsUsername and calls breakFriendship through the
 * application's cached API; success posts an info message naming the user, while any exception
 * shows a connection-failure dialog and cancels the task, so onCancelled rather than onPostExecute
 * hides the bar.
 */
package com.galvibex.tasks;

import android.util.Log;

import com.galvibex.R;
import com.galvibex.tasks.base.TaskParams;
import com.galvibex.tasks.base.TaskParamsUsername;
import com.galvibex.tasks.base.UIBackgroundTask;

public class UnFollowTask extends UIBackgroundTask {

    final String TAG = "UnFollowTask";

    @Override
    protected void onPreExecute() {
        uiInteractionListener.showLoadingBar(-1, null);
    }

    @Override
    protected void onCancelled() {
        uiInteractionListener.hideLoadingBar();
    }

    @Override
    protected void onPostExecute(String result) {
        uiInteractionListener.hideLoadingBar();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        uiInteractionListener.updateLoadingBarProgress(progress[0]);
    }

    @Override
    protected String doInBackground(TaskParams... taskParams) {
        // The cast sits outside the try, so a parameter of another type throws instead of showing
        // the error dialog.
        final TaskParamsUsername task = (TaskParamsUsername)taskParams[0];
        try {
            task.application.getCachedApi().getTwitterApi().breakFriendship(task.username);
            uiInteractionListener.showMessage(-1, uiInteractionListener.getText(R.string.info_unfollow) + " " + task.username + ".");
        }
        catch (Exception e) {
            Log.i("UnFollowTask EXCEPTION", ": " + e.toString());
            uiInteractionListener.showErrorDialog(R.string.alert_connection_failed, R.string.alert_connection_failed_sentence, null);
            cancel(true);
        }

        return null;
    }
}
