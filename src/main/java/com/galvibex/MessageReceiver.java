/*
 * Posts the text extra of an incoming broadcast as a status update. Each broadcast loads the
 * stored account, builds an API wrapper and drops text longer than 140 characters. The send then
 * runs on a new thread, using a TwitterApiPlus that is held in a static field and created once the
 * account has credentials. Failures are only logged.
 */
package com.galvibex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;

public class MessageReceiver extends BroadcastReceiver {
    /**
     * Static, so one instance is shared by all receivers and broadcasts; once it is set, it is
     * reused.
     */
    static TwitterApiPlus capi = null;
    GalvibexPreferences prefs;
    TwitterAccount account;
    TwitterApiWrapper twitterApi;
    Context myContext;

    public MessageReceiver() {
    }

    public void onReceive( Context context, final Intent intent ) {
    	myContext = context;
        prefs = new GalvibexPreferences( context );
        new TwitterApiPlus( context, 80 );
        account = new TwitterAccount( TwitterApiPlus.getDB( context ) );
        twitterApi = new TwitterApiWrapper( account );
        // For example, a 141-character text is logged and dropped. A missing or empty extra passes
        // this check.
        if( intent.hasExtra( Intent.EXTRA_TEXT ) && intent.getStringExtra( Intent.EXTRA_TEXT ).length() > 0
                    && intent.getStringExtra( Intent.EXTRA_TEXT ).length() > 140 ) {
            Log.i( "SendTweet", "Message too long" );
            return;
        }
        try {
            new Thread( new Runnable() {
                public void run() {
                    try {
                        String text = intent.getStringExtra( Intent.EXTRA_TEXT );
                        // Null when nothing is cached and the stored account has no credentials;
                        // in that case nothing is sent.
                        TwitterApiPlus api = getCachedApi();
                        if( api == null ) {
                            Log.i( "SendTweet", "no account credentials available" );
                            return;
                        }
                        twitterApi.sendTweet( api.getAccount(), text, false, 0.0, 0.0, 0 );
                    } catch( TwitterException e ) {
                        try {
                            Log.i( "SendTweet", "update message throws twitterexception: " + e.toString() );
                        } catch( TwitterException da ) {
                        	e = da;
                            Log.i( "SendTweet", " failed " + e.toString() );
                            e.printStackTrace();
                        }
                    }
                }
            } ).start();
        } catch( TwitterException e ) {
            // here to catch the unchecked exception, don't do anything
        }
    }
    /**
     * Returns the cached instance. If none exists and the account has credentials, it builds one
     * first.
     */
    public TwitterApiPlus getCachedApi() {
        if( capi != null ) {
            return capi;
        } else if( account.has_credentials() && ( capi == null || twitterApi == null ) ) {
            setTwitterApi( new TwitterApiWrapper( account ) );
            return capi;
        } else {
            return capi;
        }
    }
    /**
     * Builds a new TwitterApiPlus from the context of the last broadcast and stores it in the
     * static cache.
     */
    public void setTwitterApi( TwitterApiWrapper twitterApi ) {
    	capi = new TwitterApiPlus( myContext, 80 );
    }

}
