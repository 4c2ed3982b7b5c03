package com.solronex.net.oauth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.SystemClock;

/**
 * Base class for tasks that finish after a background operation and require
 * the activity to finish it in it's UI thread.
 * 
 */
public abstract class AsyncFinishTask<A extends Activity> {

	private A activity;
	private Handler handler;
	private ProgressDialog progress;
	private volatile boolean done = false;
	private final static long timeout = 10000;

	public AsyncFinishTask(A activity) {
		newActivity(activity);

		new Thread() {
			public void run() {
				runInBackground();
			}
		}.start();
	}

	/**
	 * Can be overwritten to create a progress dialog for the Activity, if necessary.
	 * If overwriting, please note that AsyncFinishTask will take care of dismissing the dialog
	 * once the task is finished.
	 * 
	 * @param activity the activity the dialog belongs to.
	 * @return the dialog to show, or null for none.
	 */
	protected ProgressDialog createProgressDialog(A activity) {
		return null;
	}

	public final void newActivity(A activity) {
		if (done)
			return;

		this.activity = activity;
		this.handler = new Handler();

		progress = createProgressDialog(activity);

		if (progress != null) {
			try {
				progress.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void activityDestroyed() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		activity = null;
		handler = null;
	}

	protected abstract void runInBackground();

	public final boolean isDone() {
		return done;
	}

	protected final void finishWhenReady(final Finisher<A> finisher) {
		new Thread() {

			@Override
			public void run() {
				long time = SystemClock.uptimeMillis();

				while (true) {
					try {
						final Handler currentHandler = handler;
						currentHandler.post(new Runnable() {
							public void run() {
								if (activity != null && !done) {
									if (currentHandler != handler) {
										return;
									}
									done = true;
									if (progress != null) {
										progress.dismiss();
									}
									finisher.finish(activity);
									activity = null;
									progress = null;
									handler = null;
								}
							}
						});
					} catch (NullPointerException e) {
						// race condition during Activity destroy
					}

					if (done || SystemClock.uptimeMillis() - time > timeout) {
						break;
					}
					Thread.yield();
				}
			}

		}.start();
	}

	public static interface Finisher<A extends Activity> {
		public void finish(A activity);
	}
}
