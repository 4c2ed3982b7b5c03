/*
 * Asks the user to confirm, then clears the image cache and the API's cached data on a background
 * thread. The confirmation dialog is requested each time the activity starts. "No" dismisses it
 * and finishes, while "yes" runs ClearCacheTask. That task shows a progress area, clears both
 * caches, shows a toast only if no exception was caught, and finishes in every case. The layout's
 * cancel button also finishes without clearing.
 */
package com.torviren;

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

import com.torviren.misc.TwitterApiPlus;
import com.torviren.ui.ImageCache;

/**
 * Asks for confirmation and clears the cache.
 */
public class GalvibexClearCache extends GalvibexActivity
{
	static final String TAG = "TwidroydClearCache"; 
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		
		setContentView(R.layout.main_clearcache);
		
		Button no = (Button) findViewById(R.id.cancel);
		
		no.setOnClickListener(
	    		new View.OnClickListener()
	    		{
	    			public void onClick(View v)
	    			{
	    				finish();
	    			}
	    		}
	   );
		
	}
	
	@Override 
	public void onStart() 
	{
		super.onStart();
		// The id is ignored by onCreateDialog, which always builds the confirmation dialog.
		myShowDialog(0);
	}

	@Override
	void updateTweets() {}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		// Built the same way for every id, so any requested dialog is the confirmation.
		return new AlertDialog.Builder(GalvibexClearCache.this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.pref_clearcache)
            .setMessage(R.string.dialog_are_you_sure)
            .setPositiveButton(R.string.alert_dialog_n_yes, 
            		new DialogInterface.OnClickListener() 
                    {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                	// A fresh task is created per click because an AsyncTask instance can run only
                	// once.
                	new ClearCacheTask().execute();
                }
            })
            .setNegativeButton(R.string.alert_dialog_n_no,
        	    new DialogInterface.OnClickListener() 
        	    {
        	        public void onClick(DialogInterface dialog, int whichButton) 
        	        {
        			    dialog.dismiss();
        			    finish();
        	        }
        	    })
           .create();
	}

	/**
	 * See AsyncTask
	 */
    private class ClearCacheTask extends AsyncTask<Void, Void, Void> /* Params, Progress, Result */
    {
        /**
         * Written on the worker thread and read in onPostExecute; AsyncTask makes that write
         * visible to the UI thread.
         */
        private boolean failed = false;

        // Runs in a UI thread
        protected void onPreExecute() 
        {
        	LinearLayout userfeedback = (LinearLayout) findViewById(R.id.userfeedback);
        	// The feedback area stays visible until finish closes the screen.
        	userfeedback.setVisibility(View.VISIBLE);
        }

        // Runs in a background thread
        @Override
		protected Void doInBackground(Void... params) {
			// Exceptions are recorded here, so onPostExecute only shows the "cleared" toast when
			// clearing succeeded.
			try {
	        	Log.i(TAG, "Clear Cache Started");
				TwitterApiPlus api = getCachedApi();
				
				// Clears the image cache and the cached data
				ImageCache.reset();
				api.clearall();
			} catch(Exception e) {
				failed = true;
				e.printStackTrace();
			}
			return null;
		}              
		
		// Runs in original UI thread
        protected void onPostExecute(Void result) 
        {
        	if (!failed)
        		Toast.makeText(GalvibexClearCache.this.getBaseContext(), getText(R.string.info_cache_cleared), Toast.LENGTH_LONG).show();
        	// Finishes whether or not clearing failed; a failure shows only in the log.
        	finish();
        }
    }
}
