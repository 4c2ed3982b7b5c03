package com.galvibex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.solronex.async.AsyncTask;

import java.text.SimpleDateFormat;

/**
 * Sends queued outbox tweets once connectivity returns. The static flags stop a second
 * OutboxSendingTask from starting while one is marked updating, and stop the outbox from being
 * processed twice at once.
 */
public class ConnectionAvailableReceiver {
    private static TwitterApiPlus api = TwitterApiPlus.getInstance();
    private static boolean is_updating;
    private static boolean is_cleaning;

    /**
     * registers the NetworkObserver to send tweets from the outbox.
     * needs appContext to register.
     */
    public static void register_CONNECTIVITY_CHANGE(Context appContext)
    {
        // Each call registers a new receiver instance. Each instance unregisters itself on the
        // first broadcast that shows an available network while no task is marked updating.
        BroadcastReceiver observe = new ConnectionObserverReceiver();
        IntentFilter f = new IntentFilter();
        f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        Log.i("ConnectionAvailableReceiver", "Now watching " + ConnectivityManager.CONNECTIVITY_ACTION + " to send tweets from outbox");
        // Registered on the application context so the registration outlives the caller's context.
        appContext.getApplicationContext().registerReceiver(observe, f);
    }

    static  TwitterApiPlus getApi() {
        return api;
    }

    static void setUpdating(boolean is_updating) {
        ConnectionAvailableReceiver.is_updating = is_updating;
    }

    static boolean isUpdating() {
        return is_updating;
    }

    static boolean isCleaning() {
        return is_cleaning;
    }

    static void setCleaning(boolean is_cleaning) {
        ConnectionAvailableReceiver.is_cleaning = is_cleaning;
    }

    private static class OutboxSendingTask extends AsyncTask<Context, Void, Context> {
        @Override
        protected void onPreExecute() {
            setUpdating(true);
        }

        @Override
        protected Context doInBackground(Context... contexts) {
            getApi().setMaxTweets(50);
            // "hh:mm a" gives a 12-hour time such as "03:07 PM".
            Log.i("ConnectionAvailableReceiver",new SimpleDateFormat("hh:mm a").format(System.currentTimeMillis())+" sending tweets in background");
            try {
                try {
                    // This call is used as a reachability probe. Any exception counts as offline,
                    // so the receiver is registered again and the outbox is left untouched.
                    getApi().getTwitterApi().getRateLimitStatusUncaught();
                } catch (Exception e) {
                    // assume we're offline
                    ConnectionAvailableReceiver.register_CONNECTIVITY_CHANGE(contexts[0]);
                    return contexts[0];
                }
                    // Kept set while the outbox is being sent, so a new connectivity broadcast
                    // starts no second task. onPostExecute clears it.
                    setUpdating(true);

                    // send tweets from outbox
                    if (!isCleaning()) {
                        // is_cleaning is cleared even when process_outbox throws, because that
                        // exception is caught inside.
                        setCleaning(true);
                        try {
                            getApi().process_outbox(contexts[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        setCleaning(false);
                    }

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("ConnectionAvailableReceiver", "::run >> Update Receiver failed " + e.toString());
            }
            return contexts[0];
        }

        @Override
        protected void onPostExecute(Context context) {
            setUpdating(false);
        }
    }


    public static class ConnectionObserverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            Log.i("ConnectionAvailableReceiver", ConnectivityManager.CONNECTIVITY_ACTION+ " received");
            // we *may* go back online. Maybe.
            if (null != networkInfo && networkInfo.isAvailable()) {
                // While a task is marked updating the receiver stays registered, so a later
                // broadcast still starts one.
                if (!isUpdating()) {
                    // stop watching; a failed send registers the receiver again
                    context.getApplicationContext().unregisterReceiver(this);
                    new OutboxSendingTask().execute(new Context[]{context});
                }
            }
        }
    }
}
