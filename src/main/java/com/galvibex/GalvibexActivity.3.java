package com.galvibex;

import android.app.ListActivity;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.Toast;
import com.galvibex.misc.GeoFormatting;
import com.galvibex.misc.ShortenLinks;
import com.galvibex.misc.TweetUpService;
import com.galvibex.misc.TwitlongerApi;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.ui.ImageCache;
import com.galvibex.ui.MyEditText;

public class GalvibexActivity  extends ListActivity
			implements SensorEventListener
{
	static String TAG = "TwidroydActivity";

	/**
	 * These flags are static, so they are shared by every instance of the activity and by its
	 * worker threads.
	 */
	static boolean isUpdating = false;  
	static boolean isExiting = false;  
    static boolean is_sending = false;
		
    String short_url;
    
    MyEditText textMessage;
	
	public GalvibexPreferences prefs;
			    
	String upgradeToProMessage;
	
	/**
	 * Cached API shared by the activity.
	 */
  static TwitterApiPlus capi = null;
 
  boolean postLocation = false;
  
  double current_latitude;
  double current_longitude;
  long current_place_id;
  
  public Handler mHandler;

  // red text colour for characters beyond the tweet limit
  final ForegroundColorSpan appWidgfetforegroundColor = new ForegroundColorSpan(-65536);
  // bold style (Typeface.BOLD) for characters beyond the tweet limit
  final StyleSpan appWidgetBoldStyle = new StyleSpan(1);

  @Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}
  
	@Override
	protected void onRestoreInstanceState(Bundle outState)
	{
		super.onRestoreInstanceState(outState);
    outState.putBundle("android:savedDialogs", null);
	}

	@Override
	protected void onResume()
	{
		// finish() does not end this method, so super.onResume() still runs as the framework
		// requires, and the preferences and shake detector are still set up.
		if (isExiting)
			this.finish();
	    try
	    {
	    	super.onResume();
	    	loadprefs(false);
	    }
	    catch (Exception e)
	    {
	      Log.i(TAG, "::onResume exception:  " + e.toString() );
	    }
    checkMessageIndicators();
    enableShakeDetector();
	}	

	public void shortenLinks()
	{
		Toast.makeText(getBaseContext(), getText(R.string.info_shortening_urls), Toast.LENGTH_LONG).show();
		
		ShortenLinks.ShortenTweetParams myTask = ShortenLinks.getInstance( this, prefs.getUrlService(), textMessage, prefs.getBitLyUsername(), prefs.getBitLyPassword() );		
	    new ShortenLinks.ShortenLinksTask().execute(myTask);
	}
		
  @Override
  protected void onPause()
  {
    super.onPause();
    disableShakeDetector();
    stopGPSListener();
    // The image cache thread counter is reset to 0 whenever the activity pauses.
    ImageCache.thread_count = 0;

    // The draft text is saved through the preferences into the database, so it survives the pause.
    if (textMessage != null && textMessage != null)
    	prefs.setEditText(TwitterApiPlus.getDB(this), textMessage.getText().toString());
  }
  
  /**
   * Passing true always builds new preferences. Passing false re-reads the existing ones if there
   * are any.
   */
  protected void loadprefs(boolean force)
  {
    /**
     * Create the preferences if there are none yet or if forced;
     * otherwise re-read the existing ones.
     */
    if (prefs == null || force == true)
      prefs = new GalvibexPreferences(this);
    else
      prefs.readprefs();
  }

  /**
   * Shows the upgrade-to-pro dialog with the given message.
   * 
   * @param text_resource_id
   */
  public void showUpgradeToProDialog(final int text_resource_id )
  {
    // The message is stored in a field before dialog 371 is requested, so it is in place when the
    // dialog is shown.
    upgradeToProMessage = getText(text_resource_id).toString();
    myShowDialog(371);
  }

  /**
   * The network lookups run on a worker thread, and every UI change goes through mHandler.
   * short_url is reused to hold the location text. If the place lookup fails, the coordinates are
   * written in DMS as "lat / lon". If that also fails, an error dialog is shown and the profile is
   * left unchanged.
   */
  public void updateLocation (final Double latitude, final Double longitude)
  {
    showSpinner(true);

    if ( prefs.isEnableIntersection()  )
    {
      Toast.makeText(this, getText(R.string.info_location_intersection), Toast.LENGTH_SHORT).show();
    }
    else
    {
      Toast.makeText(this, getText(R.string.info_location_search), Toast.LENGTH_SHORT).show();
    }
    
    // When no cached API exists, nothing is sent.
    if (capi != null)
    {
      new Thread (new Runnable() {
        public void run ()
        {
          try
          {
            if ( prefs.isEnableIntersection() )
            {
              short_url = capi.getNearestIntersection(latitude, longitude);
            }
            else
            {
              short_url = capi.getNearestPlaceName(latitude, longitude);
            }

            mHandler.post(new Runnable()
            {
              public void run()
              {
                Toast.makeText(GalvibexActivity.this, getText(R.string.info_setting_location)
                                        + short_url, Toast.LENGTH_SHORT).show();
              }
            }
            );
          }
          catch (Exception e)
          {
            try
            {
              short_url = GeoFormatting.getDMSLat(latitude.doubleValue()) + " / " + 
              				    GeoFormatting.getDMSLon(longitude.doubleValue());

              GalvibexActivity.this.mHandler.post(new Runnable()
              {
                public void run()
                {
                  Toast.makeText(GalvibexActivity.this, getText(R.string.info_setting_unknownlocation).toString()
                                  + short_url, Toast.LENGTH_SHORT).show();
                }
                
              }
              );
            }
            catch (Exception e2)
            {
              // no location text at all: report the failure and skip the profile update
              Log.i(TAG, ": " + e2.toString());
              setPopUpMessage(getText(R.string.alert_geonames_failed).toString());            
              mHandler.post(new Runnable () {public void run () {
              	myShowDialog ( 1 );
              	showSpinner(false);
              }});

              e2.printStackTrace();
              // Reset here because the return skips the common reset below.
              isUpdating = false;
              return;
            }
          }
          
          try
          {
            capi.getTwitterApi().updateLocation(short_url);
                       
            // The nested post queues the refresh behind any messages already waiting on the UI
            // thread.
            mHandler.post( new Runnable() {public void run() {
            	mHandler.post( new Runnable() {public void run() {
            		updateTweets();
            		showSpinner(false);
            }});
            	
            }}
            );

          }
          catch (Exception e)
          {
            Log.i(TAG, ": " + e.toString());
            setPopUpMessage(getText(R.string.alert_geonames_failed).toString());            
            mHandler.post(new Runnable () {public void run () {
            	myShowDialog ( 1 );
            	showSpinner(false);
            }});

            e.printStackTrace();
          }
          isUpdating = false;
        }
      }).start();
    }
  }

  /**
   * Returns -1 when the tweet is not a reply.
   */
  public long getTweetReplyToId()
	{
    return TweetReplyToId;
	}

  public void updateManualLocation ( final String location)
	{
    Toast.makeText(this, getText(R.string.info_updating_profile), Toast.LENGTH_SHORT).show();

    showSpinner(true);
    if (capi != null)
    {
      new Thread (new Runnable() {
        public void run ()
        {
          try
          {
            capi.getTwitterApi().updateLocation(location);
            mHandler.post(new Runnable()
            {
              public void run()
              {
                mHandler.post( new Runnable() {public void run() {
                  showSpinner(false);
                  showTweets(true);
                }});
              }
            });
          }
          catch (Exception e)
          {
            Log.i(TAG, ": " + e.toString());
            setPopUpMessage(getText(R.string.alert_location_update_failed).toString());            
            mHandler.post(new Runnable () {public void run () {
            	myShowDialog ( 1 );
            	showSpinner(false);
            }});
            e.printStackTrace();
          }
          isUpdating = false;
        }
      }).start();
    }
	}

  public void submitFeatureSuggestion ( final String description )
  {
  	Toast.makeText(this, getText(R.string.menu_suggest_feature_thank_you), Toast.LENGTH_SHORT).show();
  	
  	// The suggestion is sent with the shared HTTP client and the currently active account.
  	TweetUpService.submitFeatureSuggestion(description,  TwitterApiWrapper.httpClient, getCachedApi().getTwitterApi().getAcount());

  	showSpinner(true);
  }
 
  public void updateBio ( final String description)
  {
    Toast.makeText(this, getText(R.string.info_updating_profile), Toast.LENGTH_SHORT).show();
    showSpinner(true);
    if (capi != null)
    {
      new Thread (new Runnable() {
        public void run ()
        {
          try
          {
            capi.getTwitterApi().updateBio(description);
            mHandler.post(new Runnable()
            {
              public void run()
              {
                mHandler.post( new Runnable() {public void run() {
                  showSpinner(false);
                  showTweets(true);
                }});
              }
            });
          }
          catch (Exception e)
          {
            Log.i(TAG, ": " + e.toString());
            setPopUpMessage(getText(R.string.alert_profile_update_failed).toString());            
            mHandler.post(new Runnable () {public void run () {
            	myShowDialog ( 1 );
            	showSpinner(false);
            }});

            e.printStackTrace();
          }
          isUpdating = false;
        }

      }).start();
    }
  }

  public void updateUrl ( final String description)
  {
    Toast.makeText(this, getText(R.string.info_updating_profile), Toast.LENGTH_SHORT).show();
    showSpinner(true);
    if (capi != null)
    {
      new Thread (new Runnable() {
        public void run ()
        {
          try
          {
            capi.getTwitterApi().updateUrl(description);
            mHandler.post(new Runnable()
            {
              public void run()
              {
                mHandler.post( new Runnable() {public void run() {
                  showSpinner(false);
                  showTweets(true);
                }});
              }
            });
          }
          catch (Exception e)
          {
            Log.i(TAG, ": " + e.toString());
            setPopUpMessage(getText(R.string.alert_profile_update_failed).toString());            
            mHandler.post(new Runnable () {public void run () {
            	myShowDialog ( 1 );
            	showSpinner(false);
            }});
            e.printStackTrace();
          }
          isUpdating = false;
        }
      }).start();
    }
  }

  /**
   * A second call while a send is in progress is only logged. is_sending is static, so a retweet
   * and a tweet cannot overlap, even across activity instances.
   */
  public void reTweet ( final TwitterAccount acc, final long tweet_id)
  {
    if (is_sending)
    {
      Log.i(TAG, "::reTweet - Still sending a message - problem?");
    }
    else
    {
      is_sending = true;
      showSpinner(true);
      setProgressAndMessage(4, getText(R.string.info_sending)) ;

      try
      {
        new Thread(new Runnable() {
          public void run()
          {
            try
            {
              if (acc!=null) capi.getTwitterApi().setAccount(acc);

              // The check stops before sending when the reported rate limit is below 2. is_sending
              // is cleared before returning, because the common reset at the end is skipped.
              if (capi.getTwitterApi().getRateLimitStatusUncaught() < 2)
              {
                GalvibexActivity.is_sending = false;
                GalvibexActivity.this.mHandler.post(new Runnable () {public void run ()
                                                 {
                                                   showSpinner(false);
                                                   myShowDialog(10);
                                                 }});
                return;
              }
              else
              {
                Log.i(TAG, "rate limit ok - starting send");
              }

              try
              {
                capi.getTwitterApi().sendReTweet( acc, tweet_id);
                capi.markAsRetweeted( tweet_id );
                
                showToastFromThread(getText(R.string.info_retweet_sent), Toast.LENGTH_LONG);

                GalvibexActivity.this.mHandler.post(new Runnable() {public void run()
						    		{
						    			GalvibexActivity.is_sending = false;
						    			showSpinner(false);
						    			
						    			showTweets(true);
						    			
						    			if (prefs.isUpdateAfterTweet()) setForceUpdate();
						    			showTweetBox(false);
						    		}});
                
                TweetReplyToId=-1;
              }
              catch (TwitterException e)
              {
              	// Reason 8 means the tweet was already retweeted and reason 10 means it is
              	// protected. Any other reason gets the generic connection message.
              	if (e.getReason() == 8)
              		setPopUpMessage(getText(R.string.alert_retweet_already_sent).toString());    
              	else
              	if (e.getReason() == 10)              
              			setPopUpMessage (getText(R.string.cant_retweet_protected_tweets).toString());              	
            	else
              		setPopUpMessage(  (getCachedApi().getTwitterApi().getAcount().serviceName() + " ") + getText(R.string.alert_connection_failed) + "." );

              	Log.i(TAG, "retweet throws twitterexception: " + e.toString());
                is_sending = false;

                GalvibexActivity.this.mHandler.post(new Runnable () {public void run () {
                  showSpinner(false);
                  myShowDialog(1);
                  }});
              }
            }
            catch (TwitterException ex)
            {
              Log.i(TAG, "update message throws twitterexception: " + ex.toString());
              setPopUpMessage(  (getCachedApi().getTwitterApi().getAcount().serviceName() + " ") + 
            		  					getText(R.string.alert_connection_failed) + "." );

              is_sending = false;

              GalvibexActivity.this.mHandler.post(new Runnable () {public void run () {
                showSpinner(false);
                myShowDialog(1);
                }});
            }
            // This runs after both the success and error paths, repeating their reset so the flag
            // is never left set.
            is_sending = false;
            GalvibexActivity.this.mHandler.post(new Runnable () {public void run () {showSpinner(false);}} );
          }
        }).start();
      }
      catch (TwitterException e)
      {
        is_sending = false;
        setPopUpMessage(e.toString());
        mHandler.post (new Runnable () {public void run () {myShowDialog(1);}
        });
        Log.i(TAG, "Twitter Exception while sending" + e.toString());
      }

    }
  }
  
	/**
	 * Precondition: the text is longer than 140 characters, as in sendTweet; otherwise the span
	 * start would lie past the end of the text. For 150 characters, characters 140 to 149 turn
	 * bold and red. The same two span objects are reused, so repeated calls move them rather than
	 * stacking copies.
	 */
	public void markOversizedTweetRed(final TwitterAccount account)
	{
		// set a bold, red
		Spannable b = textMessage.getText();
		
		// EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the span from taking on the
		// style.
		b.setSpan(appWidgetBoldStyle,140, b.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
		b.setSpan(appWidgfetforegroundColor,140, b.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textMessage.setText(b);			
		
	  // The overflow dialog 390 is shown only when the customization flag is on and the account is
	  // a Twitter account.
	  if (GalvibexCustomization.ENABLE_TWITLONGER && account.isTwitter())	
	  	myShowDialog( 390 );
	}	
  
  /**
   * Track id of Twitlonger post to assign tweet id to it, if and when successfully sent up to twitter
   */
  public String twitlonger_id = null;
  
  public boolean recoverable_error = true;
  
  /**
   * The length check comes before the is_sending guard, so an oversized tweet is marked without
   * claiming the send flag. Text of two or fewer characters after trimming is dropped quietly; for
   * example "  hi  " trims to 2 and is not sent.
   */
  public void sendTweet( final TwitterAccount acc )
  {
		if (textMessage.getText().toString().length() > 140)
		{
			markOversizedTweetRed( acc );
		}
		else	
	    if (is_sending)
	    {
	      Log.i(TAG, "::sendTweet - Still sending a message - problem?");
	    }
	    else
	    {
	      is_sending = true;
	      // Reset to true at the start of every send attempt.
	      recoverable_error = true;  // reset
	      
	      if (textMessage.getText().toString().trim().length() > 2)
	      {
	        showSpinner(true);
	        setProgressAndMessage(4, getText(R.string.info_sending)) ;

	        try
	        {
	          new Thread(new Runnable() {
	            public void run() 
	            {
	              try
	              {
      	        	if (acc!=null) capi.getTwitterApi().setAccount(acc);

	                if (capi.getTwitterApi().getRateLimitStatusUncaught() < 2 )
	                {
	                  GalvibexActivity.is_sending = false;
	                  GalvibexActivity.this.mHandler.post(new Runnable () {public void run ()
	                  {
	                    showSpinner(false);
	        						myShowDialog(10);
	        						}});
	                  return;
	                }
									else
	                {
	                  Log.i(TAG, "rate limit ok - starting send");
	                }

									try
	                {
	                  // The text is read when the background thread runs, not when the button is
	                  // pressed.
	                  String text = textMessage.getText().toString();

                  	if (acc!=null) capi.getTwitterApi().setAccount(acc);                  	
	                  TwitterApiWrapper.Tweet t;
	                  
	                  // Any id above 0 makes this a reply. The value -1 means a plain tweet.
	                  if (getTweetReplyToId() > 0)
	                  {
	                  	t= capi.getTwitterApi().sendReply(acc, text, getTweetReplyToId(), postLocation, current_latitude, current_longitude, current_place_id );
	                  }
	                  else
	                  {
	                  	t= capi.getTwitterApi().sendTweet(acc, text, postLocation, current_latitude, current_longitude, current_place_id  );
	                  }

	                  capi.parseAndInsertHashTags(text);

	                  // The Twitlonger post is linked to the new tweet's id. A failure here is
	                  // only printed, so the tweet still counts as sent, and the id is cleared
	                  // either way.
	                  if (twitlonger_id != null)
	                  {
		                    try {
		                    	TwitlongerApi.set(TwitterApiWrapper.httpClient, twitlonger_id, t.id);
		                    } catch (Exception e) {e.printStackTrace();	}

		                    twitlonger_id = null;
	                  }
	                  
	                  // The location is removed after each successful send, so the next tweet
	                  // carries none unless it is set again.
	                  removeGeoLocation();                  
	                  
	                  GalvibexActivity.this.mHandler.post(new Runnable () {public void run () {
	                      textMessage.setText("");
	                      GalvibexActivity.is_sending = false;
	                      showSpinner(false);
	                      
	                    	Toast.makeText(GalvibexActivity.this, getText(R.string.info_tweet_sent), Toast.LENGTH_LONG).show();

	                    	showTweetBox(false);
	                  }});
	                  
	                  trackEvent("tweet", "send");

	                  if (prefs.isUpdateAfterTweet())
	                  	setForceUpdate();

	                  // Cleared so the next tweet is not sent as a reply to this one.
	                  TweetReplyToId=-1;
	                }
	                catch (TwitterException e)
	                {
	                	// Failures of the send itself go to the shared handler with dialog 375.
	                	// Retweet uses dialog 1 instead.
	                	handleTwitterException_is_recoverable (e, 375);
	                }
	              }
	              catch (TwitterException e)
	              {
	                Log.i(TAG, "update message throws twitterexception: " + e.toString());
	                setPopUpMessage ( (getCachedApi().getTwitterApi().getAcount().serviceName() + " ") + getText(R.string.alert_connection_failed) + "." );

	                is_sending = false;

	                GalvibexActivity.this.mHandler.post(new Runnable () {public void run () {
	                  showSpinner(false);
	                  myShowDialog(375);
	                  }});
	              }
	              
    	          // Every path that does not return early ends here, so the flag is cleared and
    	          // the spinner hidden, even after an error.
    	          is_sending = false;
	              GalvibexActivity.this.mHandler.post(new Runnable () { public void run () {showSpinner(false);} });
	            }
	          }).start();
	        }
	        catch (TwitterException e)
	        {
	          is_sending = false;
	          setPopUpMessage(e.toString());
	          mHandler.post (new Runnable () {public void run () {myShowDialog(375);}
	          });
	          Log.i(TAG, "Twitter Exception while sending" + e.toString());
	        }
	      }
	      else
	      {
	        is_sending = false;
	      }
	    }
  }

  /**
   * -1 means no reply target. Both send paths reset it to -1 after a successful send.
   */
  protected long TweetReplyToId = -1;
  
}
