/*
 * Shows a reply chain as a list. It starts from the tweet id handed over when the screen opens,
 * loads that tweet, and then loads each earlier tweet it replies to until a tweet has no parent.
 * onResume calls showTweets, which checks the shared tweetlists on a worker thread. If the list is
 * empty it starts updateTweets; otherwise it posts the existing list to the adapter through
 * mHandler. updateTweets uses the inherited isUpdating flag to stop loads from overlapping, and
 * turns each failure into a progress message and, in most cases, an error dialog. Tapping a row or
 * pressing the D-pad centre stores that tweet as currentStatus and opens the tweet dialog.
 */
package com.galvibex;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velratra.android.api.FlurryLogging;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.galvibex.misc.TwitterException;
import com.galvibex.misc.TwitterApiPlus;

public class ConversationView extends TimelineActivity {

     /**
      * Starting tweet of the chain, read once in onCreate; updateTweets follows
      * in_reply_to_status_id links from here.
      */
     long conversation_tweet_id;

     /**
      * Starts false; when true, showTweets reattaches the adapter after refreshing it, which the
      * log marks as a forced move to the top.
      */
     boolean forceRefresh = false;

    String TAG = "ConversationView";

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // requestWindowFeature must run before setContentView, otherwise Android throws an
        // exception.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.main_conversation);
        actvitySpinner = (ProgressBar) findViewById( R.id.activityspinner );
        activityText = (TextView)findViewById(R.id.progresstext);

        conversation_tweet_id = getIpc_tweet_id();

        getListView().setOnKeyListener( new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode==KeyEvent.KEYCODE_DPAD_CENTER && event.getAction()==KeyEvent.ACTION_DOWN){

                    Log.i(TAG, "KeyDown");

                    // The selected position counts header rows, so they are subtracted to get the
                    // adapter index: selected position 3 with one header gives adapter item 2. The
                    // dialog opens only when setCurrentStatus managed to read that item.
                    if (setCurrentStatus(getListView().getSelectedItemPosition()-getListView().getHeaderViewsCount())==true)
                    myShowDialog(DIALOG_TWEET);
                    // Consumed, so the list does not also click the row.
                    return true;
                }
                // Other keys and key-up events fall through to the list's default handling.
                return false;
            }
        });
        getListView().setOnItemClickListener( new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.i(TAG, "ItemOnClick");

                // Uses the same header adjustment as the key handler, so touch and D-pad select
                // the same tweet for a given row.
                if (setCurrentStatus(position-getListView().getHeaderViewsCount())==true)
                    myShowDialog(DIALOG_TWEET);
            }
        });
        assignDockLayouts(-1);
        assignHoverButtonLayouts(accountSpinner);

        int user_account_id = getIPCAccountId();


        // need to set the current status based on account that loaded the tweet
        if (user_account_id>0) {
            // Only a positive account id switches accounts: the id is mapped to its place in the
            // account order, and that entry of the account list becomes the active account for
            // later API calls, including the getTweet fallback.
            TwitterApiPlus.getInstance().getTwitterApi().setAccount(TwitterApiPlus.getInstance().getAccounts().get(TwitterApiPlus.getInstance().getAccountOrderIdFromAccountId(user_account_id)));
        }
        showSpinner(false);
        setColumnTitle("");

    }

    public void populateTitleBarDescription() {

          setTitle(R.string.activity_title_conversations);
          setColumnTitle("");
    }


    protected void onResume(){
        super.onResume();

        // Runs on every resume, not only the first, so returning to the screen either reuses the
        // loaded list or starts a load if it is still empty.
        showTweets(true);
        FlurryLogging.trackPageView("/conversations");

    }

     @Override
	public boolean onKeyDown( int keyCode, KeyEvent event ){

		// Only Back is handled; it closes the screen and reports the key as consumed, while every
		// other key returns false without reaching the superclass.
		boolean b = false;
		switch( keyCode ){


            case KeyEvent.KEYCODE_BACK:
				Log.i( TAG, "Back pressed" );

				finish();

	     		b = true;
				break;

		}

		return b;
	}


	public void showTweets(boolean jump_to_timeline) {
        // The list check runs on a worker thread, and the adapter and dialog work is posted
        // through mHandler instead of being done here.
        new Thread(new Runnable() {
            @Override
            public void run() {
        try {

            // An empty tweetlists means nothing has been loaded yet, so a full chain load starts;
            // otherwise the tweets already held are pushed into the adapter.
            if (tweetlists.size() == 0)
            updateTweets();
            else{
                mHandler.post(new Runnable() {

                    public void run() {

                        try{
                            listadapter.setTweets(tweetlists);

                            if (forceRefresh){
                                Log.i(TAG, "force move to top");
                                setListAdapter(listadapter);
                            }
                            showSpinner(false);
                        }catch(Exception e){

                        }
                    }
                });
            }

        } catch (TwitterException e){

            // The error text is kept in popupMessage for the error dialog, which is shown from the
            // handler after the progress text is set.
            popupMessage=e.toString();
            Log.i(TAG, "showTweets error is "+e.toString());

            mHandler.post(new Runnable() {

                public void run() {

                    try{
                        setProgressAndMessage(100, getText(R.string.alert_connection_failed));
                        myShowDialog(DIALOG_ERROR);
                    }catch(Exception e){

                    }
                }
            });

    }
    }

    }).start();
}
	
    @Override
    public void updateTweets() {

        // A second request while a load is running is dropped, not queued.
        if (isUpdating){
            Log.i(TAG, "Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
            return;

        } else{
            Log.i(TAG, "updateInbox");
            isUpdating=true;
            showSpinner(true);

            // check to see if the conversation has been loaded locally
            new Thread(new Runnable() {

                public void run() {

                    try {

                        // the first step will be to check locally
                        // if NOT loaded, some data will need to be fetched from twitter

                        Message msg=new Message();
                        // Sent to mHandler with what 18888, arg1 4 and the loading text as obj;
                        // that handler decides how they are shown.
                        msg.what=18888;
                        msg.arg1=4;
                        msg.obj=getText(R.string.info_loading_conversation);

                        mHandler.sendMessage(msg);

                        long next_tweet_id=conversation_tweet_id;


                        // The shared list is emptied before the walk so a reload does not append a
                        // second copy of the chain.
                        tweetlists.clear();

                        // Ids of 1 or below count as no tweet, so the walk stops at the first
                        // tweet whose in_reply_to_status_id is not above 1. For 300 replying to
                        // 200 replying to 100, the tweets are added as 300, 200, 100.
                        while (next_tweet_id > 1) {

                            // If getTweet returns null, the field read below throws
                            // NullPointerException, which the first catch turns into a
                            // connection-failed message and dialog.
                            final Tweet tweet = getTweet(next_tweet_id);
                            listadapter.addTweet(tweet);

                            if (tweet.in_reply_to_status_id>1)
                                next_tweet_id=tweet.in_reply_to_status_id;
                            else
                                break;
                        }
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                showSpinner(false);

                            }
                        });

                    } catch (NullPointerException e) {

                        try{
                            isUpdating=false;

                            // The message is prefixed with the service name of the active account.
                            setProgressAndMessage(100, TwitterApiPlus.getInstance().getTwitterApi().getAcount().serviceName()+" "+getText(R.string.alert_connection_failed));

                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    myShowDialog(DIALOG_ERROR);
                                }
                            });

                        } catch (Exception m){
                            Log.i(TAG, "Exception "+e.toString()+" / "+m.toString());

                        }

                    } catch (final TwitterException e) {
                        e.printStackTrace();
                        isUpdating=false;

                        // Failures are sorted in this order: authentication text, reason 1 during
                        // the first refresh, reason 6, over-capacity text, then everything else.
                        if (e.toString().contains("Could not authenticate you")){

                                setPopUpMessage(getText(R.string.alert_authentication_failed).toString());
                                setProgressAndMessage(100, getText(R.string.alert_authentication_failed));

                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        myShowDialog(DIALOG_ERROR);
                                    }
                                });
                        } else if (UberSocialActivity.firstRefresh==true && e.getReason()==1){

                                // During the first refresh a reason 1 failure only updates the
                                // progress text, and no dialog is shown.
                                setProgressAndMessage(100, getText(R.string.alert_connection_failed));
                        } else if (e.getReason()==6){
                                setPopUpMessage(getText(R.string.alert_no_view_permission).toString());

                                mHandler.post(new Runnable() {


                                    @Override
                                    public void run() {
                                        setProgressAndMessage(100,getText(R.string.alert_no_view_permission).toString());
                                        showSpinner(false);
                                        myShowDialog(DIALOG_ERROR);
                                    }
                                });

                                isUpdating=false;
                                return;
                        } else if(e.toString().contains("Twitter is over capacity.")){ // over capacity


                            setPopUpMessage(getText(R.string.alert_over_capacity).toString());

                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    setProgressAndMessage(100,getText(R.string.alert_over_capacity).toString());
                                    showSpinner(false);
                                    myShowDialog(DIALOG_ERROR);
                                }
                            });

                            isUpdating = false;

                            return;

                        } else{

                            try{
                                // For the remaining failures the rate limit is queried so that an
                                // exhausted quota (below 1) can be told apart from a plain
                                // connection failure; the error dialog follows in both cases.
                                int ratelimit = TwitterApiPlus.getInstance().getTwitterApi().getRateLimitStatus();
                                Log.d(TAG, "Rate Limit "+ratelimit);

                                if (ratelimit <1){

                                    setPopUpMessage(getText(R.string.alert_rate_limit).toString());
                                    isUpdating=false;

                                    setProgressAndMessage(100,getText(R.string.alert_rate_limit));

                                } else {

                                    isUpdating=false;

                                    setProgressAndMessage(100, TwitterApiPlus.getInstance().getTwitterApi().getAcount().serviceName()+" "+getText(R.string.alert_connection_failed));
                                    setPopUpMessage(TwitterApiPlus.getInstance().getTwitterApi().getAcount().serviceName()+" "+getText(R.string.alert_connection_failed));

                                }
                                  mHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showSpinner(false);
                                            myShowDialog(DIALOG_ERROR);
                                        }
                                  });
                            } catch (Exception m){


                                // Reached when the rate-limit query or the service-name lookup
                                // fails; both the original and the secondary exception are logged.
                                Log.i(TAG, "Exception "+e.toString()+" / "+m.toString());
                            }
                        }
                        isUpdating=false;
                    }

                    // Reached after a successful walk and after handled failures, clearing the
                    // guard for the next load.
                    isUpdating=false;
                }
            }).start();

        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ){
        super.onCreateOptionsMenu(menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected( MenuItem item ){
        

        switch( item.getItemId() ){

            // Item id 61 reloads the chain, 19 jumps to the top and 41 toggles the tweet box; any
            // other id is passed to the superclass.
            case 61:
                updateTweets();
                return true;

            case 19:
                this.jump_to_top();
                return true;

            case 41:
                toggleTweetbox();
                return true;
            }

        return super.onOptionsItemSelected( item );
    }

    /**
     * Looks in TwitterApiPlus's local store first, and only when that returns null asks the API of
     * the active account.
     */
    public Tweet getTweet(long tweetId){

        Tweet tweet = null;
        tweet = TwitterApiPlus.getInstance().getTweet(tweetId);
        if (tweet == null) {

            // not cached locally, fetch from the API

            tweet = TwitterApiPlus.getInstance().getTwitterApi().getTweet(tweetId);
        }
        return tweet;
    }

    /**
     * Narrows the index to int and reads that adapter item into currentStatus. Any exception while
     * reading or casting the item is caught and reported as false, and currentStatus keeps its old
     * value.
     */
    public boolean setCurrentStatus(long pos){
        boolean set=false;
        try{
            int position = new Long(pos).intValue();
            Log.i(TAG, "Position: "+pos);
            currentStatus=(Tweet)listadapter.getItem(position);
            set=true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return set;
    }


    /**
     * Theme changes made at runtime are ignored on this screen.
     */
    @Override
    public void onNewThemeLoadedDuringRuntime() { // do nothing

    }
}
