/*
 * Clears cached data after the user confirms it. Opening the activity requests dialog 0, a yes/no
 * confirmation, and its Cancel button simply finishes. Choosing yes starts a background task that
 * resets the image cache and clears the cached API data. On success the task shows a toast, and
 * the activity finishes either way.
 */
package com.galvibex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.ui.ImageCache;

public class GalvibexClearCache extends GalvibexActivity {

	static final String TAG = "TwidroydClearCache";
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main_clearcache);
		
		Button b = (Button)findViewById(R.id.cancel);
		b.setOnClickListener(new Button.OnClickListener(){

			public void onClick(View arg0) {
				finish();
				
			}
		});
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// onStart runs each time the activity becomes visible, so the confirmation is requested
		// again whenever the user returns to it.
		myShowDialog(0);
	}
	
	/**
	 * Needed for "base" activity compatibility, not used at all in this class.
	 * Empty.
	 */
	void updateTweets(){
	}//DO NOTHING, need to override this method
	
	@Override
	public Dialog onCreateDialog(final int id){
		return new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.pref_clearcache)
				.setMessage(R.string.dialog_are_you_sure)
				
				.setPositiveButton(R.string.alert_dialog_n_yes,new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						// The activity stays open until the task's onPostExecute calls finish.
						new ClearCacheTask().execute();
					}
				})
				.setNegativeButton(R.string.alert_dialog_n_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						finish();
					}
				}).create();
	}
	
	private class ClearCacheTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set by doInBackground on the worker thread and read by onPostExecute on the UI thread
		 * after the work has completed.
		 */
		private boolean failed = false;

		@Override
		protected Void doInBackground(Void... params) {
			Log.i(TAG, "Clear Cache Started");
			try {
				TwitterApiPlus cap = getCachedApi();
				// The image cache is reset before the API data is cleared. An exception from
				// either step is recorded, so only finish follows, without the toast.
				ImageCache.reset();
				cap.clearall();
				
			} catch (Exception e) {
				failed = true;
				e.printStackTrace();
			}
			return null;
		}

	    /**
	     * Runs on the UI thread before the background work begins, revealing the progress feedback
	     * area.
	     */
	    @Override
		protected void onPreExecute() {
	        ((LinearLayout)findViewById(R.id.userfeedback)).setVisibility(View.VISIBLE);
	    }
	    
		@Override
        protected void onPostExecute(Void result) {
        	if (!failed)
        		Toast.makeText(getBaseContext(), getText(R.string.info_cache_cleared), Toast.LENGTH_LONG).show();
			// Runs whether or not clearing failed.
			finish();
        }
	
	}


}
