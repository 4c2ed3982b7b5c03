/*
 * Retries sending queued outbox items once the device regains a network connection.
 * register_CONNECTIVITY_CHANGE installs a new receiver on the application context. That receiver
 * removes itself on the first broadcast that reports an available network, then starts
 * OutboxSendingTask unless one is already marked as running. The task probes the connection with a
 * rate-limit call; if the probe throws, it registers a fresh receiver and stops, so the cycle
 * repeats until a probe succeeds. The static is_updating and is_cleaning flags are shared by every
 * receiver and task.
 */
package com.torviren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.torviren.misc.TwitterApiPlus;

import java.text.Format;
import java.text.SimpleDateFormat;

/**
 * This class is subscribed to the ConnectivityManager.CONNECTIVITY_ACTION Intent. It is used
 * to perform an otherwise failed action if a connection is not available on the device
 * but later becomes available.
 */
public class ConnectionAvailableReceiver {
	
	static final String TAG = "ConnectionAvailableReceiver";
	
	public static void register_CONNECTIVITY_CHANGE(Context ctx){
		ConnectionObserverReceiver mConnectionWatchingReceiver = new ConnectionObserverReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		Log.i(TAG, "Now watching android.net.conn.CONNECTIVITY_CHANGE to send tweets from outbox");
		// Registering on the application context lets the receiver outlive the caller. The
		// unregister call in onReceive also goes through the application context, so the two
		// match.
		ctx.getApplicationContext().registerReceiver(mConnectionWatchingReceiver, intentFilter);
	}
	
	public static class ConnectionObserverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) 
        {
        	ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        	NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        	Log.i(TAG, "android.net.conn.CONNECTIVITY_CHANGE received");
        	if (info != null) {
        		if (info.isAvailable()) {

        			// We don't need anymore this ConnectionObserverReceiver so lets unregister it
        			context.getApplicationContext().unregisterReceiver(this);

        			// is_updating is set in onPreExecute on the main thread, so a second broadcast
        			// that arrives before the background work starts still sees it set and starts
        			// no second task.
        			if(!is_updating)  new OutboxSendingTask().execute(context);
        		}
        	}
    	}
	}

     private static boolean is_updating = false;
     private static boolean is_cleaning = false;


    private static class OutboxSendingTask extends AsyncTask<Context,Void,Context>{
		@Override
		protected Context doInBackground(Context... params) {
			
			TwitterApiPlus capi = new TwitterApiPlus(params[0],50);
			  long now = System.currentTimeMillis();
			  Format formatter = new SimpleDateFormat("hh:mm a");
			  Log.i(TAG, formatter.format(now) + " sending tweets in background");
			  
			  try {
				// A successful rate-limit query is taken as proof that the connection works; its
				// result is not used.
				capi.getTwitterApi().getRateLimitStatusUncaught();
			} catch (Exception e) {
				try {
					register_CONNECTIVITY_CHANGE(params[0]);
				} catch (Exception e2) {
					e2.printStackTrace();
					Log.i(TAG, "::run >> Update Receiver failed " + e2.toString());
				}
				return params[0];
			}
			  
			 try
			  {
				   is_updating = true;
				   
				   // Clean up outbox
				
				   if (!is_cleaning) {
				   	is_cleaning = true;
				   if( GalvibexCustomization.ENABLE_OUTBOX)
                          {
						try {
							capi.process_outbox(params[0]);
						} catch (Exception e3) {
							e3.printStackTrace();
						}
                          }
                   
				  // is_cleaning is reset after process_outbox whether or not that call threw,
				  // because its exception is caught just above.
				  is_cleaning = false;
				   }

                
			   } catch (Exception e)
			   {
   			    e.printStackTrace();
   			    Log.i(TAG, "::run >> Update Receiver failed " + e.toString());
			   }
		    return params[0];
		}
		
		 protected void onPreExecute(){
			 is_updating = true;
		 }
		
		
		@Override protected void onPostExecute(Context ctx){
			
			is_updating = false;
			
		}
	}
}
