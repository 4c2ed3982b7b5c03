package com.galvibex.net;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.Fragment;

import com.galvibex.R;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
 * Manages network requests. Provides ability to check available connection.
 * Executes network requests on separated thread (maximum 3 simultaneous tasks).
 *
 */
public class NetworkManager {
    public static final String TAG = "NetworkManager";

    public static final String ACTION_NETWORK_ERROR = "com.ubersocial.networkerror";
    public static final String ACTION_NETWORK_INFO  = "com.ubersocial.info";
    public static final String NETWORK_ERROR        = "NETWORK_ERROR";
    public static final String NETWORK_ERROR_STRING = "NETWORK_ERROR_STRING";

    public interface NetworkMethodListener {
        /**
         * Network task is finished.
         *
         * @param finishedTaskId Id of finished task
         */
        void taskFinished(long finishedTaskId);

        /**
         * Called if there was error when tried to start a task.
         *
         * @param idOfFailed Id of failed task
         */
        void taskFailed(long idOfFailed, int state);
    }


    Application application;
    private static NetworkManager instance;

    private static final int CORE_POOL_SIZE = 1;
    /**
     * The queue is unbounded, so ThreadPoolExecutor never rejects into it and would never add
     * threads beyond its core size. The executor therefore uses this value as its core size so
     * that up to this many tasks run at once.
     */
    private static final int MAXIMUM_POOL_SIZE = 3;
    /**
     * Seconds an idle thread is kept before it is released.
     */
    private static final int KEEP_ALIVE = 20;

    LinkedBlockingQueue<Runnable> requestQueue = new LinkedBlockingQueue<Runnable>();
    private ThreadPoolExecutor executor;


    // cached preference to see if network connection is available
    boolean networkAvailable;

    // holds the time of last check to see if we're online
    long lastCheckTime = 0;

    // interval between checks (in milliseconds)
    long checkIntervalMillis = 3000;

    /**
     * Lazily created; synchronized so that concurrent first calls get one shared executor.
     */
    public static synchronized NetworkManager getInstance() {
        if(instance == null) {
           instance = new NetworkManager();
        }

        return instance;
    }

    private NetworkManager() {
        executor = new ThreadPoolExecutor(MAXIMUM_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, requestQueue);
        executor.allowCoreThreadTimeOut(true);
    }

    public void init(Application context) {
        application = context;
    }

    public boolean isNetworkAvailable() {
        // Before init() there is no context to query, so callers are told the network is up rather
        // than having their requests blocked.
        if (application == null) {
            UCLogger.i(TAG, "context not available. It's safe to return connection available for now");
            return true;
        }

        // The answer is cached for checkIntervalMillis. A check at t=10000 is reused for every
        // call up to t=13000, and the next call after that queries again.
        if (lastCheckTime + checkIntervalMillis < System.currentTimeMillis()) {
            UCLogger.i(TAG, "Updating connection available status");

            lastCheckTime = System.currentTimeMillis();
            ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            networkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        return networkAvailable;
    }

    /**
     * The Thread is only used as a Runnable. Its run() executes on a pool worker and the Thread
     * itself is never started.
     */
    public void executeTask(Thread t) {
         executor.execute(t);
    }

    /**
     * Use this method when some fragment is in foreground and you want that fragment to handle the error
     */
    public static void broadcastError(Fragment fragment, Exception e, Context activityContext) {
        broadcastError(fragment, e, activityContext, false);
    }

    /**
     * Use this method when some fragment is in foreground and you want that fragment to handle the error
     */
    public static void broadcastError(Fragment fragment, Exception e, Context activityContext, boolean showTooManyRequests) {
        // Sends nothing without a context or while the fragment is hidden. A null fragment is
        // allowed here.
        if (activityContext == null ||  (fragment != null && fragment.isHidden()))
            return;

        //TODO This should be investigated why it happens and remove!!
        UCLogger.printStackTrace(e);
        // Exceptions whose text mentions NullPointerException are logged but never broadcast.
        if (e.toString().contains("NullPointerException")) {
            return;
        }

        UCLogger.i(TAG, "Sending network error");

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(NetworkManager.ACTION_NETWORK_ERROR);

        boolean isTwitterException = e instanceof TwitterException;

        // Reasons 1 and 3 get a user-facing string. Reason 2 (rate limit) is sent only when
        // showTooManyRequests is set, otherwise nothing is broadcast. Any other reason carries
        // only the numeric code.
        if (isTwitterException) {
            TwitterException te = (TwitterException) e;
            if (te.getReason() == 1) {
                broadcastIntent.putExtra(NetworkManager.NETWORK_ERROR_STRING, activityContext.getString(R.string.connection_failed));
            }
            if (te.getReason() == 3) {
                broadcastIntent.putExtra(NetworkManager.NETWORK_ERROR_STRING, activityContext.getString(R.string.general_not_found_string));
            }
            if (te.getReason() == 2) {
                if (showTooManyRequests) {
                    broadcastIntent.putExtra(NetworkManager.NETWORK_ERROR_STRING, activityContext.getString(R.string.rate_limit_notification));
                } else
                    return;
            }
        } else {
            // For other exceptions the raw message is passed on, and it may be null.
            broadcastIntent.putExtra(NetworkManager.NETWORK_ERROR_STRING, e.getMessage());
        }

        // The NETWORK_ERROR code extra is only present for TwitterException.
        if (isTwitterException)
            broadcastIntent.putExtra(NetworkManager.NETWORK_ERROR, ((TwitterException) e).getReason());

        activityContext.sendBroadcast(broadcastIntent);
    }


    //TODO check if this should be removed or it is even used
    public static void broadcastError(Fragment fragment, int error, Context activityContext) {
        // Unlike the Exception overload, this one requires a non-null fragment.
        if (activityContext == null || fragment.isHidden())
            return;

        UCLogger.i(TAG, "Sending network error");

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(NetworkManager.ACTION_NETWORK_ERROR);
        broadcastIntent.putExtra(NetworkManager.NETWORK_ERROR, error);
        activityContext.sendBroadcast(broadcastIntent);
    }



    public static void broadcastError(int error, Context activityContext) {

        if (activityContext == null)
            return;

        UCLogger.i(TAG, "Sending network error");

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(NetworkManager.ACTION_NETWORK_ERROR);
        broadcastIntent.putExtra(NetworkManager.NETWORK_ERROR, error);
        activityContext.sendBroadcast(broadcastIntent);
    }

    public static void broadcastInfo(Fragment fragment, int info, Context activityContext) {
        if (activityContext == null || fragment.isHidden())
            return;

        // Info broadcasts reuse the NETWORK_ERROR extra key, so receivers of ACTION_NETWORK_INFO
        // read the value under that key.
        UCLogger.i(TAG, "Sending network error");

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(NetworkManager.ACTION_NETWORK_INFO);
        broadcastIntent.putExtra(NetworkManager.NETWORK_ERROR, info);
        activityContext.sendBroadcast(broadcastIntent);
    }




    public static void broadcastInfo(int info, Context activityContext) {

        if (activityContext == null)
            return;

        UCLogger.i(TAG, "Sending network error");

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(NetworkManager.ACTION_NETWORK_INFO);
        broadcastIntent.putExtra(NetworkManager.NETWORK_ERROR, info);
        activityContext.sendBroadcast(broadcastIntent);
    }

}
