/*
 * Posts the text from a broadcast's EXTRA_TEXT extra as a status update for the stored account.
 * onReceive loads the account from the database and drops texts longer than 140 characters. It
 * then sends on a new thread through a TwitterApiPlus that getCachedApi keeps in a static field
 * shared by all receiver instances.
 */
package com.torviren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torviren.misc.TwitterAccount;
import com.torviren.misc.TwitterApiPlus;
import com.torviren.misc.TwitterApiWrapper;
import com.torviren.misc.TwitterException;

public class MessageReceiver extends BroadcastReceiver {
    GalvibexPreferences prefs; 
    Context myContext;
    TwitterApiWrapper twitterApi;
    /**
     * Static, so one instance is kept across broadcasts for as long as the process lives, and
     * later receivers reuse it.
     */
    static TwitterApiPlus capi=null;
    TwitterAccount account;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    final Intent mIntent = intent;

    myContext=context;

        prefs = new GalvibexPreferences(context);
        new TwitterApiPlus(context, 80);
        
        account = new TwitterAccount(TwitterApiPlus.getDB(context));
        twitterApi =new TwitterApiWrapper(account);
        // A missing or empty text passes this check; 141 characters or more returns before any
        // sending.
        if (intent.hasExtra("android.intent.extra.TEXT")) {
	    if (intent.getStringExtra("android.intent.extra.TEXT").length()>0)
	    {
		if (intent.getStringExtra("android.intent.extra.TEXT").length()>140)
		    return;
	    }
        }
        
        
        try {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String temp=mIntent.getStringExtra("android.intent.extra.TEXT");
                    TwitterApiPlus api = getCachedApi();
                    // getCachedApi returns null when the stored account has no credentials, so
                    // nothing is sent in that case.
                    if (api == null) return;
                    twitterApi.sendTweet(api.getAccount(), temp,false,0,0,0);
                    
                } catch (TwitterException e) {
                    try
                    {
                    	Log.i("SendTweet","update message throws twitterexception: "+e.toString());
                    } catch (TwitterException f)
                    {
                       Log.i("SendTweet"," failed " +f.toString());
                       f.printStackTrace();

                    }      
                }
            }
        })).start();
        } catch (TwitterException e) {
        }
        
    }

    /**
     * Returns the cached instance when there is one; otherwise it creates one through
     * setTwitterApi only if the account has credentials, and returns null when it does not.
     */
    public TwitterApiPlus getCachedApi() {
        if (capi != null) {
            return capi;
        } else {
            if (account.has_credentials()) {
                if (capi == null || twitterApi == null) {      
                	setTwitterApi(new TwitterApiWrapper(account));
                }
                return capi;                
            } else {
                return null;
            }
        }
    }

    public void setTwitterApi(TwitterApiWrapper twitterApi) {
        // Replaces the shared static instance with one built from the context saved in onReceive.
        capi = new TwitterApiPlus(myContext, 80);
    }
    
}
