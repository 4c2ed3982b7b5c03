package com.galvibex.net.legacytasks.base;

import com.solronex.async.AsyncTask;

/**
 * base class for background tasks that have UI interaction
 */
public abstract class UIBackgroundTask extends AsyncTask<TaskParams, Integer, String> {
	protected UIInteractionListener listener;

	public void execute(UIInteractionListener listener, TaskParams ... params) {
		// Set before execute so the running task already has its listener.
		this.listener = listener;
		execute(params);
	}
}
