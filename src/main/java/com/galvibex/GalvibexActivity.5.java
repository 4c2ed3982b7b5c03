package com.galvibex;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Browser;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.ui.AccountSpinner;
import com.galvibex.ui.MyEditText;
import com.galvibex.ui.TweetAdapter;
import java.util.ArrayList;
import java.util.Iterator;

public class GalvibexActivity extends ListActivity implements SensorEventListener {
	
	/** The library used for low level communication with Twitter **/
	static TwitterApiPlus capi = null;
	static String TAG = "TwydroidActivity";
	
    public Handler mHandler;
	private static String ipc_search_text = null;

	TweetAdapter listadapter;
    MyEditText textMessage;
    TextView version_view; 
    AccountSpinner accountSpinner;
    public GalvibexPreferences prefs;

	/** Tools for toggling display of the tweet entry box ****/

	void startcamera() {
		Intent intent = new Intent(this,PluginTakePhoto.class);		
		startActivityForResult(intent, 84);
	}
	
	public TwitterApiWrapper.DirectMessage currentMessage;	
	public String activity_result_upload_image_path;
	
    boolean isKeyBoardOpen=false;
	
    /**
     * Does nothing when the entry box is not in the layout. Hiding the box also stops location
     * updates.
     */
    public void showTweetBox(boolean show) {
    	InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE ); 
    	LinearLayout l = (LinearLayout) GalvibexActivity.this.findViewById(R.id.tweetentrybox);
    	if (l!=null) {
    		if (show) {
    			setup_tweetboxstyle(l);
    			l.setVisibility(View.VISIBLE);
    			textMessage.requestFocus();
    	    	if (!isKeyBoardOpen) {
    	    		imm.showSoftInput(textMessage, 0, null);
    	    	}
    	    	if (prefs.isEnableGPS())
    	    		startGPSListener();
    		} else {
    			l.setVisibility(View.GONE);
	    		IBinder mBinder = textMessage.getWindowToken();
	    		imm.hideSoftInputFromWindow(mBinder, 0);
	    		stopGPSListener();
	    	}
	    }
    }
    
    MyLocationListener myLocationListener=null;
    
    public void startGPSListener() {
		try {
			LocationManager lm;
			lm = (LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE);
			// The last known fix is applied at once, so a tweet can carry a location before the
			// first update arrives.
			Location currentLocation = lm.getLastKnownLocation(lm.getBestProvider(new Criteria(), true));
			if (currentLocation!=null) {
				setGeoLocation(currentLocation.getLatitude(),currentLocation.getLongitude());
			}
			myLocationListener = new MyLocationListener();
			Log.i(TAG,"Register GPS Listener");
			// Updates come at most every 3000 ms and only after 10 m of movement. Any failure,
			// such as having no enabled provider, is printed and the tweet box still opens.
			lm.requestLocationUpdates(lm.getBestProvider(new Criteria(),true), 3000L, 10.0F, myLocationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
    
    public void stopGPSListener() {
		try {
			// Removes updates only when a listener was registered at least once.
			if (myLocationListener!=null) {
				LocationManager lm;
				lm = (LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE);
				lm.removeUpdates(myLocationListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Applies only the dark style. With inversion off, nothing is reset.
     */
    protected void setup_tweetboxstyle(View l) {
    	if (prefs.isInvertBackground()) {
    		l.setBackgroundResource(R.drawable.list_background_dark);
    		if (textMessage!=null) {
    			textMessage.setTextColor(Color.WHITE);
    			if (version_view!=null) {
    				version_view.setTextColor(Color.WHITE);
    			}
    			if (findViewById(R.id.charsleft_label)!=null) {
    				((TextView)findViewById(R.id.charsleft_label)).setTextColor(Color.WHITE);
    			}
    	    	textMessage.setBackgroundResource(R.drawable.aviatorblack_boxborder_inv);
    		}
    	}
    }
    
    protected void toggleTweetbox() {
    	LinearLayout l = (LinearLayout) GalvibexActivity.this.findViewById(R.id.tweetentrybox);
    	setup_tweetboxstyle(l);
    	showTweetBox(!(l.getVisibility()==View.VISIBLE));

    	// showTweetBox has already flipped the visibility, so this tests the new state.
    	if (l.getVisibility()==View.VISIBLE) { // acutally we toggled it the 3 lines before..
    		if (textMessage!=null) {
    			try {
    				textMessage.setEnabled(true);
    				textMessage.requestFocus();
    				if (textMessage.getText().length()>0) {
    					// Places the caret after the existing draft so typing continues it.
    					textMessage.setSelection(textMessage.getText().length(), textMessage.getText().length());
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	} else {
    		if (textMessage!=null) {
    		} 
    	}
    }

	public String getIpc_search_text() {
		return ipc_search_text;
	}


	public void setIpc_search_text(String ipc_search_text) {
		// The search text is kept in a static field, shared by all instances, and not in the
		// intent. It must be set before TwitterSearch starts.
		GalvibexActivity.ipc_search_text = ipc_search_text;
	}
	

	void performSearch(String text, int account_id) {	
		// perform twitter search
		setIpc_search_text(text);
		Intent intent = new Intent(this,TwitterSearch.class);
		startActivity(intent); 		
	}
    
	void startSearch() {
		Intent intent = new Intent(this,TwitterSearch.class);
		startActivity(intent);		
	}
	
	void startpluginchooser() {
		Intent sendIntent = new Intent(Intent.ACTION_GET_CONTENT);
        sendIntent.setType("application/galvibex-plugin.get");
        if (textMessage!=null) {
        	// Passes the current draft to the plugin.
        	sendIntent.putExtra(Intent.EXTRA_TEXT, textMessage.getText().toString());
		}
        startActivityForResult(Intent.createChooser(sendIntent, null),84);	
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 84 is shared by the camera plugin and the plugin chooser, so results from
    	// both arrive here. A result other than RESULT_OK returns early and never reaches the
    	// super call.
    	if (requestCode==84) { 
    		if (resultCode!=RESULT_OK) 
    			return;
    		showTweetBox(true);
    		if (data.hasExtra("place_id")) {
    			setPlaceId(data.getLongExtra("place_id", 0));
    		}
    		if (data.hasExtra("latitude") && data.hasExtra("longitude")) {
    			// Both extras are checked first, so the 0 defaults are never used.
    			setGeoLocation(data.getDoubleExtra("latitude", 0),data.getDoubleExtra("longitude", 0));
    			Toast.makeText(this, R.string.info_location_added_to_tweet, Toast.LENGTH_LONG).show();
    		}    		
    		
    		
    		if (data.getData() != null) {
    			try {
	        		try {
	        			Uri returnUri = data.getData();
	        			// A plain http URI is appended to the draft and ends handling, so any
	        			// EXTRA_TEXT in the same result is ignored.
	        			if (returnUri.getScheme().equals("http")) { // at the moment we handle only plain urls, no other image-plugin protocols
	        				addTweetText(returnUri.toString());
	            			showTweetBox(true);
	        				return;
	        			}
	
	        			// A content URI is treated as an image. The path is kept in
	        			// activity_result_upload_image_path so the caption dialog can upload it
	        			// later; without captions it uploads at once to the selected account.
	        			if (returnUri.getScheme().equals("content")){ // uploading an image?
	        				this.activity_result_upload_image_path = returnUri.toString();
	
	        				if (GalvibexActivity.this.prefs.isEnableCaptionsForUploads()) {
	        					GalvibexActivity.this.myShowDialog(379);
	        				} else {
	        					uploadImage(accountSpinner.getSelectedAccount(),returnUri.toString(),null);
	        				}
	        				
	        				textMessage.requestFocus();
	        			}
	        			
	        		} catch (Exception e) { 
	        			myShowDialog(35);
	        		}
	    			// This text handling is reached only when the result carries a data URI and
	    			// neither scheme branch returned. With "replacetext" present the draft is
	    			// replaced; otherwise the text is appended.
	    			if (data.hasExtra(Intent.EXTRA_TEXT)) {
	    				if (data.hasExtra("replacetext")) {
	    					setUpdateText(data.getStringExtra(Intent.EXTRA_TEXT));
	    					showTweetBox(true);
	    					return;
	    				}
	    				addTweetText(data.getStringExtra(Intent.EXTRA_TEXT));
	    				showTweetBox(true);
	    				return;
	    			}
	    		} catch (Exception e) {
	    		}
    		}
    	}		
		
		// Reached only when no branch above returned.
		super.onActivityResult(requestCode, resultCode, data);
    }
    public void showTweets(boolean jump_to_timeline) {
    }
    
    public void jump_to_top() {
		this.getListView().setSelection(0);    		
    }

     
    
    @Override
    public void onLowMemory() {
    	Log.i(TAG, "::onLowMemory received - freeing up some stuff");
    	super.onLowMemory();
    	// These are static flags, so logging stays off for the rest of the process.
    	GalvibexCustomization.ENABLE_TWEETUP_LOGGER = false;
    	GalvibexCustomization.ENABLE_FLURRY_LOGGER = false;
    }
   
    
    /** Start the account dialog **/
    
    protected void showAccounts() {
		Intent  i = new Intent(GalvibexActivity.this, GalvibexAccounts.class);
		startActivityForResult(i, 101);
    }
    
    public void startSettingsDialog() {
		Intent i = new Intent(GalvibexActivity.this, GalvibexSettings20.class);
		startActivityForResult(i,1);
	}    
   
	public void startFavorites() {
		Intent intent = new Intent(this,Favorites.class);
		startActivityForResult(intent, 9); 		
	}    
        
    /**
	 * Open the profile of the specified user
	 */
    public void showProfile(String username) {

    	// Set before starting the profile. The username goes both into the URI path, as "/name",
    	// and into setIPCUsername.
    	is_showuser_override = true;
    	
    	Intent intent = new Intent(this,GalvibexProfile.class);    	
    	Uri data = Uri.parse("/"+username);
    	intent.setData(data);
    	GalvibexActivity.setIPCUsername(username);
    	startActivity(intent); 
    }
    
    protected String popupMessage = "Connection failed.";

    /**
     * The report runs on a worker thread, and every UI change is posted to mHandler.
     */
    public void doReportSpam() {
    	
    	// Report in a background thread
        Thread t1 = new Thread(new Runnable() {

            public void run() {

                try {
                	try {
	                    capi.getTwitterApi().reportTweet(currentStatus.sender_id);
	                    mHandler.post(new Runnable() {
	                        public void run() {                            
	                        	deleteCachedTweet(currentStatus.id);                            
	                            Toast t = Toast.makeText(GalvibexActivity.this,
	                                        getText(R.string.info_tweet_reported), Toast.LENGTH_LONG);
	                            t.show();                            
	                        }
	                    });                    
	                } catch (TwitterException te) {
	                	te.printStackTrace();
	                	// popupMessage is replaced only for this failure text. Otherwise dialog 1
	                	// shows whatever popupMessage already holds.
	                	if (te.toString().contains("Reporting failed.")) {
	                		popupMessage = getText(R.string.alert_reporting_failed).toString(); 		
	                	}
	                    mHandler.post(new Runnable() {
	                        public void run() {                            
	                        	myShowDialog(1);
	                        }
	                    });                    
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
                	// Runs on the worker thread after the report call, whether it succeeded or
                	// failed.
                	showTweets(true);                		
                } catch (Exception e2){
                	mHandler.post(new Runnable() {
                        public void run() {                            
                        	myShowDialog(1);
                        }
                    });                    		
                }
            }
        });
        t1.start();

    }
    
    
    /***** Favoriting of Tweets ***********/
    
    
    public void makeFavorite(final TwitterApiWrapper.Tweet t) {    	   			
		
		showSpinner(true); 		
		Thread t1 = new Thread(new Runnable() {
            public void run() {
            	try {
            		mHandler.post(new Runnable() {
            			public void run() {
            				try {
            					Toast t = Toast.makeText(GalvibexActivity.this,
            							getText(R.string.info_adding_to_favorites),
            							Toast.LENGTH_SHORT);
            					t.show();            					
            				} catch (Exception e) {}
            			}
            		});
            		// This blocks on the worker thread. The favorite flag changes only after the
            		// call succeeds.
            		capi.createFavorite(t.id);
            		t.favorite = true;
                    mHandler.post(new Runnable() {
                        public void run() {
                        	try {
                        		onTweetUpdated();
                        		showSpinner(false);
                        	} catch (Exception e) { Log.i(TAG,"Switched on/off very fast? View was not visible any more"); }
                        }
                    });					
				} catch (TwitterException et) {
					Log.i("TwidroydClient", ": " + et.toString());
					setPopUpMessage(et.toString());
					try {
						// When no rate limit remains, the rate-limit text replaces the exception
						// text. This path hides the spinner but shows no dialog.
						if (capi.getTwitterApi().getRateLimitStatus() < 1) {
							setPopUpMessage(getRateLimitMessage().toString());
						}
					} catch (Exception e) {
						// do nothing..
					}
                    
					mHandler.post(new Runnable() {
						public void run() {
							try {
								showSpinner(false);
							} catch (Exception e) { Log.i(TAG,"Switched on/off very fast? View was not visible any more"); }
						}
					});       
					et.printStackTrace();
				}
            }
		});
		t1.start();
		// The event is logged as soon as the thread starts, before the outcome is known.
		trackEvent("tweet","favorite");
    }
    
    public void destroyFavorite(final TwitterApiWrapper.Tweet t) {    	    			
		
		showSpinner(true); 		
		Thread t1 = new Thread(new Runnable() {
            public void run() {
            	try {
            		mHandler.post(new Runnable() {
            			public void run() {
            				try {
            					Toast t = Toast.makeText(GalvibexActivity.this,
            							getText(R.string.info_removing_favorites),
            							Toast.LENGTH_SHORT);
            					t.show();            					
            				} catch (Exception e) {}
            			}
            		});
            		// Same flow as makeFavorite, and the timeline is refreshed as well. No event
            		// is logged here.
            		capi.destroyFavorite(t.id);
            		t.favorite = false;
                    mHandler.post(new Runnable() {
                        public void run() {
                        	try {
                        		onTweetUpdated();
                        		showTweets(true);
                        		showSpinner(false);
                        	} catch (Exception e) { Log.i(TAG,"Switched on/off very fast? View was not visible any more"); }
                        }
                    });					
				} catch (TwitterException et) {
					Log.i("TwidroydClient", ": " + et.toString());
					setPopUpMessage(et.toString());
					try {
						if (capi.getTwitterApi().getRateLimitStatus() < 1) {
							setPopUpMessage(getRateLimitMessage().toString());
						}
					} catch (Exception e) {
						// do nothing..
					}

					mHandler.post(new Runnable() {
						public void run() {
							try {
								showSpinner(false);
							} catch (Exception e) { Log.i(TAG,"Switched on/off very fast? View was not visible any more"); }
						}
					});       
					et.printStackTrace();
				}
            }
		});
		t1.start();
    }
    
    /** Location based tasks and mapping **/
    
    
    protected void showLocationDialog() {
    	myShowDialog(5);
    }
    
    
    /****** [Dialog] Tweet related context menu actions *********/
    
    
   	public void tweetCopyToClipBoard() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setText("@" + currentStatus.user_screenname + currentStatus.text);
		Toast.makeText(getWindow().getContext(),
				getText(R.string.info_copiedtoclipboard), Toast.LENGTH_SHORT)
				.show();    		
		trackEvent("tweet","copy_to_clipboard");
    	}
	
	void tweetShareWithFacebook() {

		if (currentStatus != null) {
			// The status link and the share text are encoded separately, so '&' or '=' in the
			// tweet cannot split the query string.
			Uri uri = Uri
					.parse("http://m.facebook.com/sharer.php?u="
							+ java.net.URLEncoder.encode("http://twitter.com/"
									+ currentStatus.user_screenname
									+ "/statuses/" + currentStatus.getId())
							+ "&ui_type=s&t="
							+ java.net.URLEncoder.encode("@"
									+ currentStatus.user_screenname
									+ currentStatus.getText()+" "+getText(R.string.dialog_button_share_text1)));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Tags the request with this package's id, so the browser can reuse a window for it.
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			startActivity(intent);
			trackEvent("tweet", "sharefacebook"); 
		}
		
	}
    
	protected void tweetShare() {		

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
				getText(R.string.dialog_button_share_title));
		
		// The extras beyond EXTRA_TEXT carry the tweet's fields for receivers that read them.
		// Others get the plain text.
		sendIntent.putExtra(Intent.EXTRA_TEXT, "@" + currentStatus.user_screenname + ":\n\n"
				+ currentStatus.getText()+"\n\n"
				+ getText(R.string.dialog_button_share_text1));
		
		sendIntent.putExtra("tweet", currentStatus.getText());
		sendIntent.putExtra("tweet_id", currentStatus.id);
		sendIntent.putExtra("name", currentStatus.user_name);
		sendIntent.putExtra("screenname", currentStatus.user_screenname);
		sendIntent.putExtra("avatar", currentStatus.user_avatar);
		sendIntent.putExtra("latitude", currentStatus.latitude);
		sendIntent.putExtra("longitude", currentStatus.longitude);
		sendIntent.setType("text/plain");
		
		startActivity(Intent.createChooser(sendIntent, null));
		trackEvent("tweet","share");
	}    
	
	protected void tweetRetweetWithComment() {
		setUpdateText("RT @" + currentStatus.user_screenname + " "
				+ currentStatus.text);
		showTweetBox(true);
		trackEvent("tweet","retweet_with_comment");    		
	}
	
	protected void tweetRetweet() {
        TwitterApiPlus twitter = getCachedApi();
        // Dialog 373 is for more than one account, 380 for a single account.
        if (twitter.getAccounts().size() > 1) {
        	myShowDialog(373);
        }
        else {
        	myShowDialog(380);
        }
		trackEvent("tweet","retweet");
	}    
	
	/**
	 * The cache entry removed belongs to currentStatus, while the list entry removed matches
	 * tweet_id. These agree when callers pass currentStatus.id, as doReportSpam does.
	 */
	public void deleteCachedTweet(long tweet_id) {		
		
		// Remove the tweet from the local cache and from the list
		capi.deleteTweet(new Long(currentStatus.id));
		
		if (listadapter != null) {
			Iterator i = listadapter.getTweets().iterator();
			TwitterApiWrapper.Tweet t;
			while (i.hasNext()) {
				t = (TwitterApiWrapper.Tweet) i.next();
				if (t.id == tweet_id) {
					// Returning right after remove keeps the iterator from advancing over a
					// modified list, which would throw ConcurrentModificationException. Only the
					// first match is removed.
					listadapter.getTweets().remove(t);					
					listadapter.notifyDataSetChanged();                	
					return;
				}
			}
		}
		
	}

	/** Holds the latest tweet where the user wants to access details for **/
	public TwitterApiWrapper.Tweet currentStatus;
    
    /**
     * The adapter list is searched first. If reading the list throws, the cache is tried, and true
     * is returned whatever it yields.
     */
    public boolean setCurrentStatus(long tweet_id) {
    	try { 
    		for (Object o : (ArrayList) listadapter.getTweets()) {
    			TwitterApiWrapper.Tweet t = (TwitterApiWrapper.Tweet) o;
    			if (t.id==tweet_id) {
    				currentStatus = t;
    				return true;
    			}
    		}
    	} catch (Exception e){ 
    		// the list could not be read, load the tweet from the cache
    		try {
    			currentStatus = capi.getTweet(tweet_id);
    			return true;
    		} catch (Exception e2) {
    			e2.printStackTrace();
    			return false;
    		}
    	}

    	// not in the list, try the cache
    	boolean found = false;
    	try {
    		currentStatus = capi.getTweet(tweet_id);
    		found = currentStatus != null;
    	} catch (Exception e) {
    	}
    	return found;
	}
    
	
	/**
	 * Only CursorIndexOutOfBoundsException falls back to the list, whose items are cast to
	 * DirectMessage. If nothing matches, currentMessage keeps its previous value.
	 */
	public void setCurrentMessage(long tweet_id) {
		
		try {
			currentMessage = capi.DBgetMessage(tweet_id);
		} catch (CursorIndexOutOfBoundsException e) {
			Iterator i = listadapter.getTweets().iterator();
			TwitterApiWrapper.DirectMessage t;
			while (i.hasNext()) {
				t = (TwitterApiWrapper.DirectMessage) i.next();
				if (t.getId()==tweet_id) {
					currentMessage = t;
					return;
				}
			}
		}		
	}
	
	
	boolean is_showuser_override = false;

    @SuppressWarnings("unused")
	private class UpdateProfileImageParams {
        String url;
        TwitterApiWrapper.User user;
		TwitterAccount account;
        
        public UpdateProfileImageParams(String url, TwitterApiWrapper.User user, TwitterAccount account) {
            this.url = url;
            this.user = user;
			this.account = account;
        }
    }
    
    /**
     * The params constructor takes (url, user, account), which is not this method's argument
     * order. filename is passed as the url.
     */
    protected void updateProfileImage(TwitterAccount account, String filename, TwitterApiWrapper.User user) {
    	(new UpdateProfileImageTask()).execute(new UpdateProfileImageParams[]{new UpdateProfileImageParams(filename, user,account)});
	}
    
}
