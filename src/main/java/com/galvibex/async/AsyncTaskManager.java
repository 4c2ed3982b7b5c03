/*
 * Times out async tasks. manageAsynkTask schedules a timer entry on one shared daemon Timer for
 * each observed task. The delay is the task's execution span, or 40 seconds for tasks that are not
 * an AbsAsyncTask. When the entry fires and the task is neither cancelled nor finished, the task
 * is cancelled with interruption. Pending entries sit in a synchronized list: onTaskCompleted
 * searches it to drop a finished task's timeout, and release empties it after cancelling every
 * task that is still running. Code that walks or edits the list, including the timer thread, locks
 * the list itself.
 */
package com.galvibex.async;

import android.os.Handler;
import android.util.Log;

import com.solronex.async.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AsyncTask manager providing some good functionality for long running async
 * tasks.<br/>
 * <ul>
 * <b>It also give to developers the ability for:</b>
 * <li>cancel currently running tasks on application side</li>
 * <li>detect abandoned or running somwhere in ghost mode tasks that took more
 * that expected execution span, and cancel them</li>
 * </ul>
 * 
 */
public class AsyncTaskManager {

	private static final String TAG = AsyncTaskManager.class.getName();

	/**
	 * Global timer running internal manager tasks that cancel
	 * foreign tasks.
	 */
	private static final Timer killer = new Timer("AsyncTaskManager::Killer", true);
	
	/**
	 * Holds one entry per observed task until it times out, completes or is released; entries add
	 * themselves in their constructor.
	 */
	private List<SuicideTask> suicideList;

	/**
	 * Non managed tasks life span.
	 */
	private long NON_MANAGED_TAKS_LIFESPAN = 40 * 1000;

	private Handler handler;

	/**
	 * Must run on a thread with a Looper; the Handler is kept only for this check.
	 */
	public AsyncTaskManager() {
		this.handler = new Handler();
		if (handler.getLooper() == null) {
			throw new IllegalStateException("Should be created on UI thread");
		}
		this.suicideList = Collections.synchronizedList(new ArrayList<SuicideTask>(50));
	}

	/**
	 * Called from AbsAsyncTask.onPostExecute; removes the finished task's entry and cancels it so
	 * the timeout never fires.
	 */
	void onTaskCompleted(AbsAsyncTask<?, ?, ?, ?> task) {
		synchronized (suicideList) {
		for (SuicideTask suicideTask : suicideList) {
			AsyncTask<?, ?, ?> ref = (AsyncTask<?, ?, ?>) SuicideTask.getAsyncTaskRef(suicideTask).get();
			// Matches by identity; entries whose weak reference is already cleared are skipped.
			if (ref != null && ref == task) {
				ref.cancel(true);
				suicideTask.cancel();
				suicideList.remove(suicideTask);
				killer.purge();
				AbsAsyncTask<?, ?, ?, ?> castedTask = tryCastToManagedTask(task);
				Log.d(TAG, "AsyncTask" + (castedTask == null ? " non-managed" : " managed " + castedTask.getTaskName()) + " completed");
				// The loop must stop after the removal, because iterating on after the list is
				// changed outside its iterator throws ConcurrentModificationException.
				break;
			}
		}
		}
	}

	/**
	 * Observe AsyncTask and cancel it once it runs longer than its
	 * expected execution span.
	 * 
	 * @param asyncTask
	 */
	public void manageAsynkTask(AsyncTask<?, ?, ?> asyncTask) {
		if (asyncTask == null) {
			throw new IllegalArgumentException("Can't manage null-AsyncTask");
		}
		AbsAsyncTask<?, ?, ?, ?> castedTask = tryCastToManagedTask(asyncTask);
		// Example: an AbsAsyncTask keeping the default span is cancelled after 50,000 ms, and a
		// plain AsyncTask after 40,000 ms.
		long lifeSpan = castedTask == null ? NON_MANAGED_TAKS_LIFESPAN : castedTask.getExecutionSpan();
		// The constructor adds the entry to suicideList before it is scheduled.
		SuicideTask suicideTask = new SuicideTask(asyncTask, suicideList);
		killer.schedule(suicideTask, lifeSpan);
		Log.d(TAG, "New" + (castedTask == null ? " non-managed" : " managed " + castedTask.getTaskName()) + " asyncTask observed");
	}

	/**
	 * Release and cancel all tasks being managed and still running.
	 */
	public void release() {
		synchronized (suicideList) {
		for (SuicideTask suicideTask : suicideList) {
			if (SuicideTask.getAsyncTaskRef(suicideTask).get() != null) {
				AsyncTask<?, ?, ?> ref = (AsyncTask<?, ?, ?>) SuicideTask.getAsyncTaskRef(suicideTask).get();
				// Tasks that are already cancelled or finished are not cancelled again, but their
				// timer entry is still cancelled below.
				if (ref != null && !ref.isCancelled() && ref.getStatus() != AsyncTask.Status.FINISHED) {
					ref.cancel(true);
					AbsAsyncTask<?, ?, ?, ?> castedRef = tryCastToManagedTask(ref);
					Log.d(TAG, "AsyncTask" + (castedRef == null ? " non-managed" : " managed " + castedRef.getTaskName()) + " released");
				}
				suicideTask.cancel();
			}
		}
		// Clearing after the loop, rather than removing inside it, avoids
		// ConcurrentModificationException.
		suicideList.clear();
		}
		// purge drops the cancelled entries from the shared timer's queue.
		killer.purge();
	}
	
	/**
	 * Timer entry bound to one AsyncTask; it holds the task weakly so that a pending timeout does
	 * not keep the task reachable.
	 */
	private static class SuicideTask extends TimerTask{
		
		private WeakReference<AsyncTask<?, ?, ?>> asyncTaskRef;
		private final List<SuicideTask> suicideTasks;
		
		private SuicideTask(AsyncTask<?, ?, ?> task, List<SuicideTask> suicideList) {
			this.asyncTaskRef = new WeakReference<AsyncTask<?, ?, ?>>(task);
			this.suicideTasks = suicideList;
			suicideList.add(this);
		}

		@Override
		public void run() {
			AsyncTask<?, ?, ?> ref = asyncTaskRef.get();
			if (ref != null) {
				ref = asyncTaskRef.get();
				if (ref != null && !ref.isCancelled() && ref.getStatus() != AsyncTask.Status.FINISHED) {
					ref.cancel(true);
					this.cancel();
					AsyncTaskManager.getKiller().purge();
					AbsAsyncTask<?, ?, ?, ?> castedTask = asManagedTask(ref);
					Log.e(AsyncTaskManager.getTag(), "AsyncTask" + (castedTask == null ? " non-managed" : " managed " + castedTask.getTaskName())
							+ " TERMINATED");
				} 
			}
			// The entry removes itself whether or not it cancelled anything, and locks the same
			// list the manager locks, so it cannot collide with an iteration in onTaskCompleted or
			// release.
			synchronized (suicideTasks) {
				suicideTasks.remove(this);
			}
		}
		
		static WeakReference getAsyncTaskRef(SuicideTask task){
			return task.asyncTaskRef;
		}
	}
    
    static String getTag() {
		return TAG;
	}
    
    static Timer getKiller() {
		return killer;
	}
    
    /**
     * Gives the nested class access to the private cast helper; returns null for tasks that are
     * not an AbsAsyncTask.
     */
    static AbsAsyncTask asManagedTask(AsyncTask asyncTask){
        return tryCastToManagedTask(asyncTask);
    }
    
    private static AbsAsyncTask tryCastToManagedTask(AsyncTask task){
        if(task instanceof AbsAsyncTask){
            return (AbsAsyncTask) task;
        }
        return null;
    }
}
