/*
 * Base class for tasks owned by a fragment. The constructor registers each task with the owner's
 * AsyncTaskManager, which times the task out. The owner is kept only through a weak reference. The
 * final lifecycle callbacks look up the owner and skip all UI work if it has been collected.
 * Otherwise they show or hide the owner's progress bar and forward to overridable hooks that
 * receive the owner. Each hook's default calls the next one, and background work ends in
 * loadInBackground, which throws unless a subclass overrides it.
 */
package com.galvibex.async;

import android.os.Handler;
import android.widget.ListAdapter;

import com.galvibex.fragments.base.BaseUberSocialFragment;
import com.solronex.async.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class AbsAsyncTask<Owner extends BaseUberSocialFragment, Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * Default returned by getExecutionSpan is 50 * 1000 = 50,000 ms, or 50 seconds; the manager
	 * cancels the task if it is still running after this delay.
	 */
	private static final long DEFAULT_EXECUTION_SPAN = 50 * 1000;
    /**
     * Weak so that a running task does not keep a destroyed fragment alive; every callback must
     * null-check get() before using the owner.
     */
    protected WeakReference<Owner> fragmentRef;

    /**
     * Create new managed task and register it in the owner's {@link AsyncTaskManager}.
     * Must be created on the UI thread.
     * @param owner fragment owning the task
     */
    public AbsAsyncTask(Owner owner) {
        AsyncTaskManager manager = owner.getAsyncTaskManager();
        if (manager == null) {
            throw new IllegalStateException("Can't create managed task beacuse owner doesn's has AsyncTaskManager");
        }

        // Creating a Handler throws on a thread without a Looper, so this probe turns that failure
        // into an IllegalStateException before the task is registered.
        try {
            Handler tempHandler = new Handler();
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Can't create managed task = " + getTaskName() + " on non-UI Thread");
        }
        this.fragmentRef = new WeakReference<Owner>(owner);
        // Registration comes last, so a failed thread check leaves no timeout scheduled for this
        // task.
        manager.manageAsynkTask(this);
    }

    @Override
    protected final void onCancelled() {
        super.onCancelled();
        Owner owner = fragmentRef.get();
        if (owner != null) {
            // After cancellation the progress bar is hidden and the onPreExecuteManaged chain
            // runs, which by default ends in onCancelled(owner).
            owner.hideProgressBar();
            onPreExecuteManaged(owner);
        }
    }
    
    protected void showProgressIfNeeded(Owner owner){
        if(shouldShowProgress()){
            owner.showProgressBar();
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        Owner owner = fragmentRef.get();
        if (owner != null) {
            showProgressIfNeeded(owner);
            onTaskStarted(owner);
        }
    }

    @Override
    protected final void onProgressUpdate(Progress... values) {
        Owner owner = fragmentRef.get();
        if (owner != null) {
            onProgressUpdateManaged(owner, values);
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        Owner owner = fragmentRef.get();
        if (owner != null) {
            // The manager is told only while the owner is still reachable; it then drops and
            // cancels the pending timeout for this task.
            owner.getAsyncTaskManager().onTaskCompleted(this);
            onPostExecuteManaged(owner, result);
        }
    }


    protected void onPreExecuteManaged(Owner owner) {
        onPrepare(owner);
    }

    // Some tasks name these hooks otherwise; each default hands on to the next name.
    protected void onPrepare(Owner owner) {
        onCancelled(owner);
    }

    protected void onCancelled(Owner owner) {}

    protected void onTaskStarted(Owner owner) {}

    @Override
    protected Result doInBackground(Params... params) {
        return doInBackgroundManaged(params);
    }

    protected Result doInBackgroundManaged(Params... params) {
        return fetchInBackground(params);
    }

    protected Result fetchInBackground(Params... params) {
        return loadInBackground(params);
    }

    protected Result loadInBackground(Params... params) {
        throw new IllegalStateException(getTaskName() + " has no background work");
    }

    protected void onProgressUpdateManaged(Owner owner, Progress... values) {}

    /**
     * This is where the progress bar is hidden after a normal finish, so an override that skips
     * super leaves the bar visible.
     */
    protected void onPostExecuteManaged(Owner owner, Result result) {
        owner.hideProgressBar();
        onPostExecute(owner, result);
    }

    protected void onPostExecute(Owner owner, Result result) {
        onResult(owner, result);
    }

    protected void onResult(Owner owner, Result result) {}

    /**
     * Treats a null adapter the same as one with zero items.
     */
    protected static final boolean isAdapterEmpty(ListAdapter adapter) {
        return adapter == null || adapter.getCount() == 0;
    }

    /**
     * Get name of task, used in log and error messages.
     * @return
     */
    protected String getTaskName() {
        // Uses toString(), so subclasses that override toString change the name shown in manager
        // logs and in the loadInBackground error.
        return toString();
    }

    /**
     * Get expected execution span, tasks running longer are cancelled
     * by the {@link AsyncTaskManager}.
     * @return expected span of execution in millis
     */
    protected long getExecutionSpan() {
        return DEFAULT_EXECUTION_SPAN;
    }

    /**
     * Should we show progressbar for this task.
     * @return
     */
    protected boolean shouldShowProgress(){
        return true;
    }
}
