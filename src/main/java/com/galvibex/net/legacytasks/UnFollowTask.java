package com.galvibex.net.legacytasks;

import android.util.Log;

import com.galvibex.R;
import com.galvibex.net.legacytasks.base.TaskParams;
import com.galvibex.net.legacytasks.base.TaskParamsUsername;
import com.galvibex.net.legacytasks.base.UIBackgroundTask;

/**
 * Stops following the user named in the params, showing progress and the outcome through the
 * listener.
 */
public class UnFollowTask extends UIBackgroundTask {

    final String TAG = "UnFollowTask";

    @Override
    protected void onPreExecute() {
        listener.showLoadingBar(-1, null);
    }

    @Override
    protected void onCancelled() {
        listener.hideLoadingBar();
    }

    @Override
    protected void onPostExecute(String result) {
        listener.hideLoadingBar();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        listener.updateLoadingBarProgress(progress[0]);
    }

    @Override
    protected String doInBackground(TaskParams... taskParams) {
        final TaskParamsUsername task = (TaskParamsUsername) taskParams[0];
        try {
            task.application.getCachedApi().getTwitterApi().breakFriendship(task.username);
            listener.showMessage(-1, listener.getTxt(R.string.info_unfollow) + " " + task.username + ".");
        } catch (Exception e) {
            Log.i(TAG, "EXCEPTION: " + e.toString());
            listener.showErrorDialog(R.string.alert_connection_failed, R.string.alert_connection_failed_sentence, null);
            cancel(true);
        }
        return null;
    }
}
