/*
 * Waits for network connectivity so queued outbox tweets can be sent. register_CONNECTIVITY_CHANGE
 * installs a receiver for connectivity changes; when an available active network is reported and
 * no task is marked updating, the receiver unregisters itself and starts OutboxSendingTask. The
 * task probes the API with a rate-limit query; if the probe throws, it registers the receiver
 * again to wait for the next change, otherwise it processes the outbox when the outbox feature is
 * enabled. Two static flags, shared by every receiver and task, mark a task in flight and an
 * outbox pass in progress.
 */
package com.galvibex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.galvibex.misc.TwitterApiPlus;

import java.text.Format;
import java.text.SimpleDateFormat;

public class ConnectionAvailableReceiver {

    static final String TAG = "ConnectionAvailableReceiver";
    /**
     * Set in onPreExecute and cleared in onPostExecute, so it is true from the moment a task is
     * queued until it ends.
     */
    private static boolean is_updating = false;
    /**
     * Keeps two tasks from processing the outbox at once; a task that finds it set returns without
     * sending.
     */
    private static boolean is_cleaning = false;

    public static void register_CONNECTIVITY_CHANGE(Context ctx)
    {
        ConnectionObserverReceiver mConnectionWatchingReceiver =  new ConnectionObserverReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        Log.i(TAG,"Now watching " + ConnectivityManager.CONNECTIVITY_ACTION + " to send tweets from outbox");
        // Registered on the application context so it outlives the caller. It is a one-shot
        // registration, removed again once a network is available and it starts a task.
        ctx.getApplicationContext().registerReceiver(mConnectionWatchingReceiver, filter);
    }

    public static class ConnectionObserverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            ConnectivityManager conMgr = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, which the check below
            // treats as not available.
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            Log.i(TAG, ConnectivityManager.CONNECTIVITY_ACTION + " received");
            if(activeNetwork != null && activeNetwork.isAvailable())
            {
                // While a task is marked updating the receiver stays registered, so a later
                // broadcast still starts one.
                if (!is_updating){
                    // Unregistered when a task starts; registered again only if its probe fails.
                    ctx.getApplicationContext().unregisterReceiver(this);
                    new OutboxSendingTask().execute(ctx);
                }
            }
        }

    }
    private static class OutboxSendingTask extends AsyncTask<Context, Void, Context> {     
        @Override
        protected Context doInBackground(Context... params) {
            TwitterApiPlus api = new TwitterApiPlus(params[0], 50);
            Format formatter = new SimpleDateFormat("hh:mm a");
            Log.i(TAG, formatter.format(System.currentTimeMillis()) +" sending tweets in background");
            try
            {
                // The rate-limit query acts as a connectivity probe; any exception means the
                // network is not usable yet.
                api.getTwitterApi().getRateLimitStatusUncaught();
            } catch (Exception e){
                try{
                    // Re-registering restores the watch so the next connectivity broadcast
                    // retries; onPostExecute still runs after this early return, so is_updating is
                    // cleared.
                    register_CONNECTIVITY_CHANGE(params[0]);
                }catch (Exception e2){
                    e2.printStackTrace();
                    Log.i(TAG, "::run >> Update Receiver failed " + e2.toString());
                }
                return params[0];
            }
            try
            {
                is_updating = true;
                if (is_cleaning){return params[0];}
                is_cleaning = true;
				if (GalvibexCustomization.ENABLE_OUTBOX)
				{
					try{
						// Outbox errors are caught here so that is_cleaning is still reset on the
						// line after this block.
						api.process_outbox(params[0]);
					}catch (Exception e3){
						e3.printStackTrace();
					}
				}
				is_cleaning = false;
			}
			catch(Exception e){
				e.printStackTrace();
				Log.i(TAG, "::run >> Update Receiver failed " + e.toString());
			}
			return params[0];
		}
		@Override
		protected void onPreExecute() {
			is_updating = true;
		}
		@Override
		protected void onPostExecute(Context ctx) {
			// Runs on the main thread after every return from doInBackground, so a later
			// connectivity broadcast can start a new task.
			is_updating = false;
		}
	}
}
