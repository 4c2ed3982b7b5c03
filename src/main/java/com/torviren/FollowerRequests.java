/*
 * Lists pending incoming follow requests for one account and lets the user act on each requester.
 * onStart and every account spinner selection launch ShowFollowerRequestsTask, which points the
 * API at the selected account in onPreExecute, fetches the requests off the UI thread and installs
 * a fresh UsersAdapter on the list. A watchdog thread cancels the task after twelve seconds, and
 * onCancelled reports a connection failure just as a failed fetch does. Tapping a row stores the
 * screen name in current_username and opens FollowerRequesterDialog, whose buttons open the
 * requester's profile or, for approve and deny, explain a service limitation and offer to open the
 * request page in the browser.
 */
package com.torviren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torviren.misc.TwitterAccount;
import com.torviren.misc.TwitterApiWrapper;
import com.torviren.misc.TwitterException;
import com.torviren.ui.AccountSpinner;
import com.torviren.ui.ImageCache;

import java.util.ArrayList;
import java.util.List;

public class FollowerRequests extends GalvibexActivity {

	protected LayoutInflater mInflater;
	
	com.torviren.ui.FollowersAdapter listadapter;
	/**
	 * Offset from Menu.FIRST; the item is added only in premium builds when more than one account
	 * exists.
	 */
	private static final int MY_PROFILES = Menu.FIRST + 12;
	static final int DIALOG_MY_PROFILES = 704;	

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		assignLayout();
		isFollowing=true;	
	}
	
	/**
	 * The inherited tweet-box toggle simply finishes this activity.
	 */
	protected void toggleTweetbox() {
		finish();
	}
	
	
	public void assignLayout(){
       requestWindowFeature(Window.FEATURE_NO_TITLE);
	
		setContentView(R.layout.main_followers_requests);
		TextView title_text = (TextView) findViewById(R.id.title_text);
		TextView empty_list = (TextView) findViewById(R.id.empty);
		empty_list.setText(R.string.info_no_pending_requests);
		
		// With inverted background the list container turns black and the empty-list text white,
		// so the text stays readable.
		if(prefs.isInvertBackground()) {
			((FrameLayout) (getListView().getParent())).setBackgroundResource(R.drawable.black);
			empty_list.setTextColor(Color.WHITE);
		}
		
		title_text.setText(getText(R.string.menu_follower_requests));
		
		
		assignDockLayouts(-1);
		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText=(TextView) findViewById(R.id.progresstext);
		
		
			accountSpinner = (AccountSpinner)findViewById(R.id.account_spinner);
		
			
		// The spinner holder is shown only when the spinner reports multiple accounts; the merged
		// view is turned off so a single account is always selected.
		if (accountSpinner.isMultiAccount()) findViewById(R.id.account_spinner_holder).setVisibility(View.VISIBLE);
		else findViewById(R.id.account_spinner_holder).setVisibility(View.GONE);
		accountSpinner.setEnableMergedView(false);
		  
		   // Every selection starts a fresh fetch, because onPreExecute reads the newly selected
		   // account before the request is made.
		   accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			   public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			   {
				   new ShowFollowerRequestsTask().execute();
			   }

			   public void onNothingSelected(AdapterView<?> arg0) {
			   }
		   });
		   
		   getListView().setEmptyView(empty_list);
		   getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int position,
						long id) {
				
					try{	

						// The item comes from whatever adapter the last finished task installed;
						// any failure, such as a wrong item type, is only printed and no dialog
						// opens.
						current_username=((TwitterApiWrapper.User)getListView().getAdapter().getItem(position)).screenName;
						FollowerRequesterDialog profileEditor = new FollowerRequesterDialog(FollowerRequests.this, ((TwitterApiWrapper.User)getListView().getAdapter().getItem(position)).screenName);
						profileEditor.show();
						
					} catch (Exception e) {
						e.printStackTrace();
					}				
				}			
				});	
		   
		   		      
		  trackPageView("/followers");		
	    	
	}
	
	/**
	 * Only shows the spinner and points the API at the selected account; it starts no fetch
	 * itself.
	 */
	public void showTweets(boolean jump_to_timeline) {
		showSpinner(true);
		capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
	}
   
	public void onStart() {
		super.onStart();
		  // Each start fetches again, so returning to this screen refreshes the list.
		  new ShowFollowerRequestsTask().execute();
	}
	
	/**
	 * Open the client for the current username
	 */
	public void setReply() {
		
		// The username reaches GalvibexClient through setIPCUsername, not through intent extras.
		Intent intent=new Intent(this,GalvibexClient.class);
		// The username is set before the activity starts so GalvibexClient can read it.
		setIPCUsername(current_username);
		startActivity(intent);
		finish();

	}
	
	/**
	 * Binds requester users to list_item_tweet rows, keeping each row's child views in a
	 * ViewHolder stored as the row's tag.
	 */
	public class UsersAdapter extends BaseAdapter {
	    
		protected List<TwitterApiWrapper.User>  users = new ArrayList<TwitterApiWrapper.User>();
		TwitterApiWrapper.User tweet;
		protected LayoutInflater mInflater;
		class ViewHolder {
		    TextView text;
		    ImageView icon;
		    TextView sender;
		    TextView source;
		    TextView date;
		}
		
		protected ViewHolder holder;
		private int fontSize=12;
		protected boolean invertColors=true;
		
		public  UsersAdapter(List<TwitterApiWrapper.User> tweets) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(FollowerRequests.this);
			users = tweets;
		}
		public int getCount() {return users.size();}
		public Object getItem(int position){ return users.get(position);}
		/**
		 * Falls back to the position itself when the index is out of range, for example 5 on a
		 * list of 3 users returns 5.
		 */
		public long getItemId(int position) {
			try{
				return users.get(position).id;
			} catch (IndexOutOfBoundsException e) {
				return position;
			}
			
		}
		
	
		// User only as many table rows as necessary - no more!
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A recycled view is reused only if it has the text child; otherwise a new row is
			// inflated, so a foreign view never reaches the tag cast.
			if (convertView==null || convertView.findViewById(R.id.text)==null){
				// Create a new row view
				view = mInflater.inflate(R.layout.list_item_tweet, null);
				// Cache the individual parts of the list
				// item so we don't have to look them up
				// each time we update one.
				holder = new ViewHolder();

				holder.text =(TextView) view.findViewById(R.id.text);
				// If enabled, invert colors!
				if(prefs.isInvertBackground()) holder.text.setTextColor(Color.WHITE);
				
				// Text size is fixed at 12 density-independent pixels, independent of any
				// preference.
				holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
				
				holder.icon=(ImageView) view.findViewById(R.id.icon);

				holder.sender=(TextView) view.findViewById(R.id.sender);
				holder.source=(TextView) view.findViewById(R.id.source);
				holder.date=(TextView) view.findViewById(R.id.date);
				
				view.setTag(holder);
			} else {
				// Reuse existing row view
				view = convertView;
			    holder = (ViewHolder) convertView.getTag();
			}
			
			
			tweet=users.get(position);
			if (tweet!=null) {
			
				// The screen name is stored on the icon because the tweet and holder fields are
				// overwritten for every row; the click listener reads it from the clicked view
				// instead.
				holder.icon.setTag(tweet.screenName);
				// For a user with 10 followers and 5 friends this yields the description, a blank
				// line, "Followers: 10 / Following: 5", then the website on its own line.
				holder.text.setText(tweet.getDescription()+"\n\nFollowers: "+tweet.followers_count +" / Following: "+tweet.friends_count+"\n"+tweet.website.toString());
				holder.icon.setOnClickListener(new View.OnClickListener() {		// only allow users to click on the pic...
					
					public void onClick(View v) {
						Intent intent=new Intent(FollowerRequests.this,GalvibexProfile.class);
						setIPCUsername((String)(v.getTag()));
						FollowerRequests.this.startActivity(intent);
					}
				});		
	
				
				
				try {
					// When the cache cannot supply the avatar, the icon is cleared so a recycled
					// row does not keep the previous user's picture.
					if (!ImageCache.getImage(this,holder.icon,GalvibexPreferences.imageCachePath+tweet.getAvatarHash(),tweet.getProfileImageUrl().toString(),mHandler)) {
				    	holder.icon.setImageDrawable(null);
				    }

				    holder.sender.setText(tweet.getName());
				    holder.date.setText(tweet.getScreenName());
				    
				} catch (Exception e) {
					// On any error the avatar is cleared but the name and screen name are still
					// filled in.
					holder.icon.setImageDrawable(null);
					holder.sender.setText(tweet.getName());
					holder.date.setText(tweet.getScreenName());
				}
			}
			return view;
		}
	}
	
	
	
	/**
	 * Accepts one requester and then fetches the remaining requests, so the list shows what is
	 * still pending.
	 */
	private class ApproveFollowerRequestsTask extends AsyncTask<String, Void, List> {
	    
		
		@Override
		protected List doInBackground(String... params) {

	      List alerts;

	      try {
	    	    // The task must be executed with the username as its first argument.
	    	    String username=params[0];
	    	    	    	    
	          getCachedApi().getTwitterApi().acceptFollower(username);
	    	  alerts = getCachedApi().getTwitterApi().getIncomingFriendRequests();
	          return alerts;

	      } catch (TwitterException e) {
	         e.printStackTrace();
	         return null;
	      }
	    }

	    /**
	     * Executed on main thread.  Shows the spinner and cancels the
	     * task after a timeout.
	     */
	    @Override
	    protected void onPreExecute() {
	    	showSpinner(true);

	    	// The account is set on the UI thread in onPreExecute, before doInBackground makes its
	    	// requests.
	    	getCachedApi().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
	    	// Watchdog: after 12000 ms, twelve seconds, it cancels the task; if the task is still
	    	// running, onCancelled runs instead of onPostExecute, and if it already finished the
	    	// cancel has no effect.
	    	new Thread() {
				    @Override
					public void run() {
					    try {
						Thread.sleep(12000); //wait twelve seconds
						ApproveFollowerRequestsTask.this.cancel(true);
					    } catch (InterruptedException e) {
						e.printStackTrace();
					    }
					}
				    }.start();
	    }
	   
	    /**
	     * Executed on main thread.  Requests are available so make them visible
	     * to the user.
	     */
	    @Override
	    protected void onPostExecute(List result) {
	      showSpinner(false);
	      
	      // A null result means doInBackground caught a TwitterException.
	      if(result!=null) {
	    	  	
		      getListView().setAdapter(new UsersAdapter(result));
	      } else {
	    	  setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(1);
	      }
	    }
	    
	    @Override
	    protected void onCancelled() {
		Log.i(TAG, "::ShowFollowerRequestsTask Cancelled");
	  showSpinner(false);
	  // Cancellation is shown with the same connection-failed message as a failed request.
	  setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
		myShowDialog(1);
	    }

	  }
	
	
	

	
	/**
	 * Fetches the incoming follow requests for the account chosen in the spinner and installs them
	 * as a new UsersAdapter.
	 */
	private class ShowFollowerRequestsTask extends AsyncTask<Void, Void, List> {
	    
		
		@Override
		protected List doInBackground(Void... params) {

	      List alerts;

	      try {
	    	    	  alerts = getCachedApi().getTwitterApi().getIncomingFriendRequests();
	          return alerts;

	      } catch (TwitterException e) {
	         e.printStackTrace();
	         return null;
	      }
	    }

	    /**
	     * Executed on main thread.  Shows the spinner and cancels the
	     * task after a timeout.
	     */
	    @Override
	    protected void onPreExecute() {
	    	showSpinner(true);

	    	// Set here so the fetch uses the account selected at launch time.
	    	getCachedApi().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
	    	// Same twelve-second watchdog as in the approve task.
	    	new Thread() {
				    @Override
					public void run() {
					    try {
						Thread.sleep(12000); //wait twelve seconds
						ShowFollowerRequestsTask.this.cancel(true);
					    } catch (InterruptedException e) {
						e.printStackTrace();
					    }
					}
				    }.start();
	    }
	   
	    /**
	     * Executed on main thread.  Requests are available so make them visible
	     * to the user.
	     */
	    @Override
	    protected void onPostExecute(List result) {
	      showSpinner(false);
	      
	      if(result!=null) {
	    	  	
		      getListView().setAdapter(new UsersAdapter(result));
	      } else {
	    	  setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(1);
	      }
	    }
	    
	    @Override
	    protected void onCancelled() {
		Log.i(TAG, "::ShowFollowerRequestsTask Cancelled");
	  showSpinner(false);
	  setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
		myShowDialog(1);
	    }

	  }
	
	
    /**
     * Refreshing this screen just reruns the request fetch.
     */
    void updateTweets() {
    new ShowFollowerRequestsTask().execute();    
	
    }
    
    protected Dialog onCreateDialog(int id) {
		Log.i(TAG,"TwitterSearch.onCreateDialog: "+id);
        // The inherited dialogs take priority; the account dialog is built only when the
        // superclass returns null for this id.
        Dialog dialog= super.onCreateDialog(id);
        if (dialog==null)
        switch (id) {
            case DIALOG_MY_PROFILES:        	
            	dialog=new AccountDialog(this) {
            		public void onSelectListener(int position) {
    					// The position from the dialog is converted to an order index, which picks
    					// the account and moves the spinner; when the spinner position changes,
    					// its listener starts a new fetch.
    					TwitterAccount acc=(TwitterAccount)getCachedApi().getAccounts().get(getCachedApi().getAccountOrderIdFromAccountId(position));
    					accountSpinner.setSelection(getCachedApi().getAccountOrderIdFromAccountId(position));
    					getCachedApi().getTwitterApi().setAccount(acc);    					
    					showTweets(true);
    					dismiss();
            		}
            	};
            	break;
        	
        }
        return dialog;
    }
    
    public void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	switch (id) {
    	case DIALOG_MY_PROFILES:
    		// The title is set on each showing, since onCreateDialog builds the dialog only once.
    		dialog.setTitle(getText(R.string.dialog_complete_action_using));
    	    break;
    	}
    }
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case MY_PROFILES:
			myShowDialog(DIALOG_MY_PROFILES);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The profiles item appears only in premium builds with more than one account.
		if (GalvibexCustomization.PREMIUM_ENABLE && getCachedApi().getAccounts().size()>1) menu.add(0, MY_PROFILES, 6, getText(R.string.menu_profile_myprofiles).toString()).setIcon(R.drawable.icon_account_list);
		return true;
	}
	
	 public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		 // Search starts a search and back finishes, but the method always returns false, so no
		 // key is reported as consumed.
		 if(keyCode== KeyEvent.KEYCODE_SEARCH){
		   startSearch();               		   
		 }
		 if (keyCode== KeyEvent.KEYCODE_BACK){
			 finish();
		 }
		 return false;
	    }

	 
    /**
     * Content is set in onCreate and listeners are wired in onStart, which runs after onCreate, so
     * the buttons exist when findViewById looks them up.
     */
    public class FollowerRequesterDialog extends Dialog {

    	String username;
    	    	
        public FollowerRequesterDialog(Context context, String username) {
            super(context);
            this.username=username;
        }
        
        @Override
		public void onStart() {
        	Button buttonProfile=(Button) findViewById(R.id.buttonProfile);
	        buttonProfile.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {	
					// The profile opens under the account id of the API's current account.
					showProfile(username,getCachedApi().getTwitterApi().getAcount().getAccount_id());
					
						
					dismiss();
				}});
	        
	        
	        Button approve_follower = (Button)findViewById(R.id.approve_follower);
	        approve_follower.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View v) {
	    	  // Approve makes no server call; it shows an alert, and OK opens the request page in
	    	  // the browser as a new task, tagged with this package's id through the browser's
	    	  // application id extra.
	    	  AlertDialog alert = new AlertDialog.Builder(FollowerRequests.this)
	        .setIcon(R.drawable.alert_dialog_icon)
	        .setTitle(R.string.dialog_title_twitter_api_limitation)
	        .setMessage(R.string.approve_follower_api_limitation)
	    	.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int whichButton) {
	    	    Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
        		Uri.parse("http://twitter.com/friend_requests"));
        		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		i.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
        		startActivity(i); 
	    	    }
	    	    })
	    	    .setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface dialog, int whichButton) {
	    	    dialog.dismiss();
	    	    }
	    	    })
	    	    .create();
	    	    alert.show();
	    	    // The requester dialog closes at once while the alert stays open on its own.
	    	    dismiss();
	      }});
	        
	        Button deny_follower = (Button)findViewById(R.id.deny_follower);
	        // Deny shows the same alert and opens the same page as approve.
	        deny_follower.setOnClickListener(new View.OnClickListener(){
		        public void onClick(View v) {
		    	  	AlertDialog alert = new AlertDialog.Builder(FollowerRequests.this)
		        	.setIcon(R.drawable.alert_dialog_icon)
		        	.setTitle(R.string.dialog_title_twitter_api_limitation)
		        	.setMessage(R.string.approve_follower_api_limitation)
		        	.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int whichButton) {
		        			Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
		            		Uri.parse("http://twitter.com/friend_requests"));
		            		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            		i.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
		            		startActivity(i); 
		        		}
		        	})
		        	.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
					})
					.create();
					alert.show();
		    	    dismiss();
			      }
		        });       
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            // The layout must be set here, before onStart looks up the buttons.
            setContentView(R.layout.dialog_requesting_user);
            
            setTitle(getText(R.string.dialogtitle_user_options));
        }

	

    }
	
}
