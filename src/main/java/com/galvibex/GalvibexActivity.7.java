package com.galvibex;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.ui.AccountSpinner;
import com.galvibex.ui.MyEditText;
import java.util.ArrayList;
import java.util.List;

public class GalvibexActivity extends ListActivity implements SensorEventListener { 
			
	static String TAG = "TwidroydActivity";
	/**
	 * Static, so the lock is shared by all instances of this activity and survives recreation.
	 */
	static boolean isUpdating = false; 			// locks to prevent user clicks while updating the list
    static boolean firstRefresh = true;			// tracks whether this is the first time that the user refreshes in this activity 
    static TwitterApiPlus capi = null;
    /**
     * Stays -1 until setIpc_user_id is called.
     */
    private static long ipc_user_id = -1;
    private static boolean ipc_showTrends = false;
    
    AccountSpinner accountSpinner;

    boolean postLocation = false;
    double current_longitude, current_latitude;
    long current_place_id;
    public String activity_result_upload_image_path;

    public Handler mHandler;
    public GalvibexPreferences prefs;    	// application preferences 
    public boolean recoverable_error = true;
    
    protected boolean no_user_scroll_interaction = true;
    List tweetlists = new ArrayList();
    MyEditText textMessage;
	protected String popupMessage = "Connection failed.";
	int last_visibleItem_position;
	int selectable_item = 0;
	
	/**
	 * isUpdating is static, so one running operation blocks unblocking in every instance of this
	 * activity until it is cleared.
	 */
	public void unblockuser(final String the_username) {
		if (!isUpdating) {
			showSpinner(true);
			isUpdating = true;
			new Thread(new Runnable() {
				public void run() {
					try { 
						getCachedApi().getTwitterApi().unblockUser(the_username);
						
						// Toasts and spinner changes must run on the UI thread, so the result is
						// posted to mHandler.
						mHandler.post(new Runnable() {
							   public void run() {
								   try { 
									   showSpinner(false);
									   isUpdating = false;
										Toast.makeText(GalvibexActivity.this, getText(R.string.info_user_unblocked_1)+" "+the_username+" "+getText(R.string.info_user_unblocked_2), Toast.LENGTH_LONG).show();
								   }
								   catch (Exception e) {
									   isUpdating = false;
								   } 
							   }
							});

					} catch (Exception e) {
						Log.i("Unblock EXEPTION", ": " + e.toString());
						// popupMessage is set before the dialog is posted, because myShowDialog(1)
						// displays it.
						popupMessage = capi.getAccount().serviceName() + "Twitter Error";
						mHandler.post(new Runnable() {
							public void run() {
								try {
									myShowDialog(1);
									showSpinner(false);
								} catch (Exception e) {}
							}
						});
						isUpdating = false;
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
		
    // ============================================================       
	// Shake / Shake to Refresh Stuff
	private SensorManager sensorMgr;
	private long lastUpdate = -1;
	private float x, y, z;
    private float last_x, last_y, last_z;
    protected boolean disableShake = false;

	/**
	 * This variant only logs a shake. It shares lastUpdate and last_x/y/z with the SensorEvent
	 * variant, so both feed the same throttle and baseline.
	 */
	public void onSensorChanged(int sensor, float[] values) {
		if (sensor != SensorManager.SENSOR_ACCELEROMETER) return;
		long curTime = System.currentTimeMillis();
		// only allow one update every 100ms.
		if ((curTime - lastUpdate) > 100) {
			long diffTime = (curTime - lastUpdate);
			lastUpdate = curTime;

			x = values[SensorManager.DATA_X];
			y = values[SensorManager.DATA_Y];
			z = values[SensorManager.DATA_Z];

			// Worked example: axis sum moves by 25 over 110 ms, so 25 / 110 * 10000 ≈ 2273, which
			// is above 2200 and counts as a shake. On the very first event lastUpdate is -1, so
			// diffTime is the whole clock value, speed is near zero and nothing fires.
			float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;

			if (speed > 2200) {
				Log.i(TAG, "Shake Galvibex, Shake!!!!");
				// do nothing...
			}
			last_x = x;
			last_y = y;
			last_z = z;
		}
	}
	
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();
            // only allow one update every 100ms.
            if ((curTime - lastUpdate) > 100) {
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;

                x = event.values[SensorManager.DATA_X];
                y = event.values[SensorManager.DATA_Y];
                z = event.values[SensorManager.DATA_Z];

                // Same formula as the int-sensor variant: the change in x+y+z divided by the
                // elapsed ms, scaled by 10000. A change of 25 over 110 ms gives about 2273 and
                // triggers a refresh.
                float speed = Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000;

                if (speed > 2200) {
                    Log.i(TAG, "Shake Galvibex, Shake!!!!");
        
                	// short vibration as feedback before refreshing
                  	long pattern[] = { 30, 30 };
                  	Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                  	if (vibrator != null) vibrator.vibrate(pattern, -1);
                  	
                  	updateTweets();
                }
                last_x = x;
                last_y = y;
                last_z = z;
            }
        }
    }
     
     
	public void enableShakeDetector() {
		if (GalvibexCustomization.PREMIUM_ENABLE && !disableShake) {
			if (prefs.enableRefreshOnShake()) {
				sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
				// registerListener returns false when the device has no accelerometer. In that
				// case the listener is removed again.
				boolean accelSupported = sensorMgr.registerListener(this,
						sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_GAME);

				if (!accelSupported) {
					// no accelerometer on this device
					sensorMgr.unregisterListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
				}
			}
		}
	}

	/**
	 * Unregisters only under the same conditions that enableShakeDetector checks, and the
	 * preference is read again here.
	 */
	public void disableShakeDetector() {
		if (GalvibexCustomization.PREMIUM_ENABLE && !disableShake) {
			if (prefs.enableRefreshOnShake()) {
				sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
				sensorMgr.unregisterListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			}
		}
	}
	
	// ============================================================        
    
	
	// ============================================================
	// Functions that implement IPC for fetching userpicture
	
	public static void setIpc_user_id(long ipc_user_id) {
		GalvibexActivity.ipc_user_id = ipc_user_id;
	}

	public static long getIpc_user_id() {
		return ipc_user_id;
	}

	// ================================================================================================================	

	// === ERROR HANDLING
	protected void showToastFromThread(final CharSequence text, final int lengthLong) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(getBaseContext(), text, lengthLong).show();
			}
		});
	}
	
	/**
	 * Returns whether the error is recoverable and stores the same value in recoverable_error.
	 * isUpdating is always cleared. Message text is checked before reason codes, so the order of
	 * the branches decides which dialog wins. UI work is posted to mHandler, so this can be called
	 * from a worker thread.
	 */
	protected boolean handleTwitterException_is_recoverable(TwitterException e, final int defaultErrorDialog) {
		boolean recoverable = false;
		e.printStackTrace();
		recoverable_error = true;
		isUpdating = false;
																						
		if (e.toString().contains("Incorrect signature")) {
			recoverable =  false;
			// The popup text is set before the dialog is posted, so myShowDialog(1) shows this
			// message.
			setPopUpMessage(getText(R.string.alert_incorrect_signature).toString());
			isUpdating = false;
			mHandler.post(new Runnable() {   public void run() {  hideLoadingDialog(); showSpinner(false); myShowDialog(1); }  });
			recoverable_error = false;
		}
		
		else if (e.getReason() == 14) {												
			recoverable = false;
			setPopUpMessage(getText(R.string.dm_message_cantsend1).toString() + " "+e.getMessage()+" "+getText(R.string.dm_message_cantsend2).toString());
			isUpdating = false;
			mHandler.post(new Runnable() {   public void run() {  showSpinner(false); myShowDialog(1); }  });
			recoverable_error = false;
		}
		
		else if (e.toString().contains("Status is a duplicate")) {
			recoverable =  false;
			setPopUpMessage(getText(R.string.alert_duplicate_message).toString());
			isUpdating = false;
			mHandler.post(new Runnable() {   public void run() {  showSpinner(false); myShowDialog(1); }  });
			recoverable_error = false;
		}
		
		else if (e.toString().contains("There was an error creating your search")) {
			recoverable =  false;
			setPopUpMessage(getText(R.string.alert_cant_create_search).toString());
			isUpdating = false;
			mHandler.post(new Runnable() {   public void run() {  showSpinner(false); myShowDialog(1); }  });
			recoverable_error = false;
		}

				
		else if (e.toString().contains("Could not authenticate you")) {
			recoverable =  false;
			setPopUpMessage(getText(R.string.alert_authentication_failed).toString());
			isUpdating = false;
			mHandler.post(new Runnable() {   public void run() {  setProgressAndMessage(100, getText(R.string.alert_authentication_failed)); hideLoadingDialog();myShowDialog(1); }  });
			recoverable_error = false;
		}
		
		else if (firstRefresh && e.getReason() == 1) { // connection error on first refresh
			recoverable =  true;
			isUpdating = false;
			mHandler.post(new Runnable() {   public void run() {  showSpinner(false); setProgressAndMessage(100, getText(R.string.alert_connection_failed)); myShowDialog(defaultErrorDialog); hideLoadingDialog();}  });
			recoverable_error = true;
		}
		
			
		else if (e.toString().contains("Twitter is over capacity.")) {
			recoverable =  true;
			isUpdating = false;
			setPopUpMessage(getText(R.string.alert_over_capacity).toString());
			mHandler.post(new Runnable() {   public void run() {  setProgressAndMessage(100, getText(R.string.alert_over_capacity_message)); myShowDialog(defaultErrorDialog); }  });
			recoverable_error = true;
		} 
			
		else { // any other error - show the rate limit message if the limit is used up
			recoverable =  true;
			try {
				isUpdating = false;
				
				// If capi is null or this call throws, the error is only logged and the method
				// still returns true.
				capi.getTwitterApi();
				// A dialog is shown only when the rate limit is zero. Any other unmatched error
				// shows nothing to the user.
				if (TwitterApiWrapper.server_rate_limit == 0) {	
					setProgressAndMessage(100, getRateLimitMessage());
					setPopUpMessage(getRateLimitMessage().toString());
					mHandler.post(new Runnable() {
						public void run() {
							isUpdating = false;
							myShowDialog(defaultErrorDialog);
						}
					});
				}
			} 
			catch (Exception e2) {
				Log.i(TAG, "Exception "+e.toString()+" / "+e2.toString());
			}
			recoverable_error = true;
		}
		return recoverable;
	}
	
	// ================================================================================================================

	// Attaches a place to the next tweet and shows the location indicator
	private void setPlaceId(long place_id) {
        final ImageButton geoLocationIndicator = (ImageButton) findViewById(R.id.geolocation);
        // Only the indicator change is posted to the UI thread. The fields below are set at once,
        // before that post runs.
        if (geoLocationIndicator != null) 
        	mHandler.post(new Runnable() {
       			public void run() {
       				geoLocationIndicator.setVisibility(View.VISIBLE);
       			}
        	});
		// Coordinates are left as they were. setGeoLocation does the reverse and resets the place
		// id to 0.
		this.current_place_id = place_id;
		trackEvent("attach", "place", String.valueOf(place_id));
		postLocation = true;
	}

	// Attaches coordinates to the next tweet and shows the location indicator
	public void setGeoLocation(double latitude, double longitude) {       
        final ImageButton geoLocationIndicator = (ImageButton) findViewById(R.id.geolocation);
        if (geoLocationIndicator != null)
        	mHandler.post(new Runnable() {
        		public void run() {
        			geoLocationIndicator.setVisibility(View.VISIBLE);
        		}
        	});
        
        trackEvent("attach", "geolocation");
		this.current_longitude = longitude;
		this.current_latitude = latitude;
		// A place id of 0 marks coordinates-only location. removeGeoLocation also zeroes the
		// coordinates.
		this.current_place_id = 0;
		postLocation = true;
	}

	
	// Hides the location indicator and resets the attached place and coordinates to 0
	public void removeGeoLocation() {
        final ImageButton geoLocationIndicator = (ImageButton) findViewById(R.id.geolocation);
        if (geoLocationIndicator != null)
        	mHandler.post(new Runnable() {
        		public void run() {
        			geoLocationIndicator.setVisibility(View.GONE);
        		}
        	});
		
		postLocation = false;
		current_place_id = 0;
		current_longitude = 0;
		current_latitude = 0;
	}

	// ========================================================
	
	public static void setIpc_showTrends(boolean b) {
		ipc_showTrends = b;
	}

	public static boolean isIpc_showTrends() {
		return ipc_showTrends;
	}
	// ================================================================================================================

    @Override
    protected void onDestroy() { super.onDestroy();}

    // ===========================================

    // Scrolls the list to the newest tweet that was already seen, unless the user has scrolled
    public void jump_to_timeline_position() {
    	if (no_user_scroll_interaction) {
    		int position = 0;
    		long lastseen_tweet_timestamp = prefs.getLastSeenTweetTimeStamp(TwitterApiPlus.getDB(this));
    		// Scans from the end down to index 1 and takes the highest index created at or after
    		// the last-seen time. Index 0 is never tested; if nothing matches, position stays 0.
    		for (int i = tweetlists.size() - 1; i > 0; i--) {
    			if (((TwitterApiWrapper.Tweet) tweetlists.get(i)).createdAt >= lastseen_tweet_timestamp) {
    				position = i;
    				break;
    			}
    		}
    		// Keeps at least eight rows below the selection. With 20 tweets and a match at 18, the
    		// position becomes 12. With fewer than 8 tweets this goes negative, and the next line
    		// clamps it to 0.
    		if (position > tweetlists.size() - 8) position = tweetlists.size() - 8;
    		if (position < 0) position = 0;
    		
    		last_visibleItem_position = position;
    		selectable_item = position;
    		
    		// the selection is applied several times, as the list may not be laid out yet
    		mHandler.postDelayed(new Runnable() {
    			public void run() {
    				try {
    					getListView().setSelection(selectable_item);
    					firstRefresh = false;
    				} catch (Exception e) {
    					Log.i(TAG, "Switched on/off very fast? View was not visible any more");
    				}
    			}
    		}, 80);
    		mHandler.postDelayed(new Runnable() {
    			public void run() {
    				try {
    					getListView().setSelection(selectable_item);
    					firstRefresh = false;
    				} catch (Exception e) {
    					Log.i(TAG, "Switched on/off very fast? View was not visible any more");
    				}
    			}
    		}, 110);
    		mHandler.postDelayed(new Runnable() {
    			public void run() {
    				try {
    					getListView().setSelection(selectable_item);
    					firstRefresh = false;
    				} catch (Exception e) {
    					Log.i(TAG, "Switched on/off very fast? View was not visible any more");
    				}
    			}
    		}, 130);
    		mHandler.postDelayed(new Runnable() {
    			public void run() {
    				try {
    					getListView().setSelection(selectable_item);
    					firstRefresh = false;
    				} catch (Exception e) {
    					Log.i(TAG, "Switched on/off very fast? View was not visible any more");
    				}
    			}
    		}, 150);
    	}
    }
    
    public class CharKeyCounterListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean decr = false;
			// Enter is consumed even when send-on-enter is disabled, so it never reaches the text
			// field.
			if ((keyCode==KeyEvent.KEYCODE_ENTER) || (keyCode==KeyEvent.KEYCODE_ENTER)) {
				if (!prefs.isDisableSendOnEnter()) sendTweet(accountSpinner.getSelectedAccount());
				decr = true;
			}
			
			return decr;
		}
	}
    
    public class AccountCaptionDialog extends Dialog {
    	LinearLayout buttonbox;
    	AccountSpinner dialogAccountSpinner;
    	EditText editText;
    	
    	public AccountCaptionDialog(Context context) { super(context); }

		public void onStart() {
			editText = (EditText) findViewById(R.id.caption);
			// Starts the caption with the text already typed in the main message field.
			if (textMessage != null) editText.setText(textMessage.getText());
			
			dialogAccountSpinner = (AccountSpinner) findViewById(R.id.dialogAccountSpinner);	dialogAccountSpinner.updateAccounts();
			
	        Button buttonOk =  (Button) findViewById(R.id.buttonOk);
	        buttonOk.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) { 
	        	  // Uploads with the account chosen in this dialog, not the one in the activity's
	        	  // spinner.
	        	  uploadImage(dialogAccountSpinner.getSelectedAccount(), activity_result_upload_image_path, editText.getText().toString());
	        	  dismiss(); 
	          }
			});
	                
	        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
	        buttonCancel.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) { dismiss(); }
			});
	    }         
 	 
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_upload_caption_and_account);
			setTitle(getText(R.string.dialog_label_caption));
		}
    } 
    
    /*
     * Dialog that lets the user pick one of the accounts
     */
    public abstract class AccountDialog extends Dialog {
    	LinearLayout buttonbox;
    	
    	public AccountDialog(Context context) { super(context); }

		public void onStart() {
	        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
	        buttonCancel.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) { dismiss(); }
			});
	    }         
 

		 
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	        setContentView(R.layout.dialog_accounts);
	        
	        setTitle(getText(R.string.dialog_complete_action_using));
        
	        buttonbox = (LinearLayout) findViewById(R.id.buttonBox); 

	        // capi must be set before this dialog is created.
	        for (TwitterAccount acc : capi.getAccounts()) {
	        	Button b = new Button(getBaseContext());
		        // The tag carries the account id, which is unboxed when passed to
		        // onSelectListener.
		        b.setTag(new Integer(acc.getAccount_id()));
		        b.setText(acc.toString());
		        b.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						onSelectListener((Integer)(v.getTag()));
					} 
				});
		        
		        Log.i(TAG, "AccountDialog::onCreate >> "+acc.toString());
				// Inserting at index 0 lists the buttons in reverse order of getAccounts().
				buttonbox.addView(b, 0);
	        }
    	}
       
		public abstract void onSelectListener(int account_id);
    }
    
    public void onTweetUpdated() {        	}
    
	public class AppsAdapter extends BaseAdapter {
		
	    /**
	     * Parallel to mStringIds: the same index gives the icon and label of one menu entry.
	     * getCount() uses this array's length, so both arrays must grow together.
	     */
	    private Integer[] mThumbIds = { R.drawable.gridmenu_profile , 
	    								R.drawable.gridmenu_accounts ,
	    								R.drawable.gridmenu_outbox ,

	    		
	    								R.drawable.gridmenu_view_lists, 
	    								R.drawable.gridmenu_manage_lists ,
	    								R.drawable.gridmenu_favorites ,

	    								R.drawable.gridmenu_follower_requests , 
	    								R.drawable.gridmenu_twittersphere , 
	    								R.drawable.gridmenu_suggest_a_feature ,
	    								
	    								R.drawable.gridmenu_trends , 
	    		
	    								R.drawable.gridmenu_settings , 
	    								R.drawable.gridmenu_exit_application
	    								};

	    private Integer[] mStringIds = { R.string.menu_profile, 
										R.string.menu_accounts, 
										R.string.menu_outboxlisting, 
										
										R.string.menu_view_lists, 
										R.string.menu_manage_lists, 
										R.string.menu_favorites, 
		
										R.string.menu_follower_requests, 
										R.string.twittersphere, 
										R.string.menu_suggest_feature, 
										
										R.string.menu_trends, 
						
										R.string.menu_settings, 
										R.string.menu_exit
										};
	    
	    LayoutInflater mInflater;
	    
	    public AppsAdapter(Context c) { mInflater = LayoutInflater.from(c); }
	    
	    public int getCount() { return mThumbIds.length; }
	    public Object getItem(int position) { return position; }
	    public long getItemId(int position) { return position; }

	    
	    public View getView(int position, View convertView, ViewGroup parent) {	    	
	    	
	    	ViewHolder holder;
	    	// When convertView is not null, we can reuse it directly, there is no need to re-inflate it. We only inflate a new View when the convertView supplied by ListView is null.
	    	if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.gridmenu_item, null);
         
	            // Creates a ViewHolder and stores references to the two children views we want to bind data to.
	            holder = new ViewHolder();
	            holder.text = (TextView) convertView.findViewById(R.id.text1);
	            holder.icon = (ImageView) convertView.findViewById(R.id.image1);
	            // The holder is stored on the recycled view, so later calls skip the findViewById
	            // lookups.
	            convertView.setTag(holder);
	        } else { holder = (ViewHolder) convertView.getTag(); } 
	    	
	    	holder.icon.setImageResource(mThumbIds[position]);
	    	holder.text.setText(mStringIds[position]);
	    	
	    	return convertView;
	    }
	    
	    class ViewHolder {
	    	ImageView icon;
	        TextView text;
	    }
	}

}
