/*
 * Runs an upload step inside the shared loading-bar lifecycle: the bar appears before the
 * background step, progress values update it, and it hides on completion or cancellation.
 */
package com.galvibex.tasks;

import com.galvibex.tasks.base.TaskParams;
import com.galvibex.tasks.base.TaskParamsMediaUpload;
import com.galvibex.tasks.base.UIBackgroundTask;

public class UploadImage extends UIBackgroundTask {

    final String TAG = "UploadImage";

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
        // The first parameter is cast to TaskParamsMediaUpload and the step returns null, so
        // onPostExecute receives null.
        TaskParamsMediaUpload upload = (TaskParamsMediaUpload)taskParams[0];
        return null;
    }
}
