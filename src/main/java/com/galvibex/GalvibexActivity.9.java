package com.galvibex;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.ui.ImageCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class GalvibexActivity extends ListActivity implements SensorEventListener {
	static String TAG = "TwidroydActivity";
		
	static boolean is_sending = false;
	
	public String current_username;
	protected String popupMessage = "Connection failed.";
			
	/**
	 * Offers profile, direct message and reply actions for one user.
	 */
	public class TweetUserDialog extends Dialog {
			String my_username;
			
			public TweetUserDialog(Context context) {
				super(context);
				// Takes current_username at construction time; later changes to it don't reach
				// this dialog.
				my_username = current_username; 
			}
			
			public TweetUserDialog(Context context, String username) {
				super(context);
				my_username = username;
			}
			
			@Override
			public void onStart() {
				// set button actions
				Button buttonProfile = (Button) findViewById(R.id.buttonProfile);
				buttonProfile.setOnClickListener(new android.view.View.OnClickListener() {
					// profile
					public void onClick(View v) {
						showProfile(my_username, getCachedApi().getTwitterApi().getAcount().getAccount_id());
						dismiss();						
					}
				});
				
				// send direct msgs
				Button buttonDirect = (Button) findViewById(R.id.buttonDirect);
				buttonDirect.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						sendDirectMessage(my_username);
						dismiss();
					}
				});
				
				// reply
				Button buttonReply = (Button) findViewById(R.id.buttonReply);
				buttonReply.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						setReply(my_username);						
						dismiss();
					}
				});
				
				// make visible
				buttonProfile.setVisibility(View.VISIBLE);
				buttonDirect.setVisibility(View.VISIBLE);
				buttonReply.setVisibility(View.VISIBLE);
			}
			
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_user);
				setTitle(getText(R.string.dialogtitle_user_options));
			}
		}
	
		/**
		 * Picks a subscribed list from the local database; subclasses decide what a selection
		 * does.
		 */
		public abstract class TwitterListDialog extends Dialog {
			Button buttonCancel, buttonRefresh;
			LinearLayout buttonbox;
			
			public TwitterListDialog(Context context) {
				super(context);				
			}
			
			@Override
			public void onStart() {
				buttonCancel = (Button) findViewById(R.id.buttonCancel);
				buttonCancel.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
					}
				});
				buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
				buttonRefresh.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						// Closes this dialog before the refresh starts.
						dismiss();
						refreshSubscribedLists();
					}
				});
				
				Log.i(TAG, "AccountDialog::onStart finished");
				
				buttonbox = (LinearLayout) findViewById(R.id.buttonBox);
				// onStart runs each time the dialog is shown, so old buttons are cleared to avoid
				// duplicates.
				buttonbox.removeAllViews();
				
				Iterator<TwitterApiWrapper.TwitterList> it = getCachedApi().DBgetSubscribedTwitterLists().iterator();
				TextView desc = (TextView) findViewById(R.id.dialog_description); 
				
				this.setTitle(getText(R.string.dialogtitle_selectlist));
				
				// With no subscribed lists, only the empty-state title and text are shown and no
				// buttons are added.
				if( !it.hasNext() ) {
					this.setTitle(getText(R.string.dialogtitle_selectlist_no_lists));
					desc.setText(getText(R.string.dialog_list_select_no_lists));
				} else {					
					desc.setText(getText(R.string.dialog_list_select_description));
					
					while (it.hasNext()) {
						TwitterApiWrapper.TwitterList acc = it.next();
						
						Button b = new Button(getBaseContext());
						// The tag carries the list URI, which the click handler reads back as a
						// String.
						b.setTag(acc.getUri());				
						b.setText(acc.toString());
						b.setOnClickListener(new android.view.View.OnClickListener() {
							public void onClick(View v) {
								onSelectListener((String)v.getTag());
							}
						});								
						// Inserting at index 0 puts the buttons in reverse iteration order.
						buttonbox.addView(b,0);
					}
				}				
			}
			
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_subscribedlists);
				Log.i(TAG, "TwitterListDialog::onCreate finished");
			}
						
			public abstract void onSelectListener(String uri);
		}
	
		/**
		 * Same picker, but fed a list given by the caller, so refresh is hidden.
		 */
		public abstract class TwitterListDialogByName extends Dialog {
			LinearLayout buttonbox;
			List<TwitterApiWrapper.TwitterList> list;
			
			public TwitterListDialogByName(Context context, List<TwitterApiWrapper.TwitterList> list) {
				super(context);
				this.list = list;
			}
			
			@Override
			public void onStart() {
				Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
				buttonCancel.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
					}
				});
				// hide refresh
				Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
				// No refresh here, since the list comes from the caller and not from the database.
				buttonRefresh.setVisibility(View.GONE);
				
				buttonbox = (LinearLayout) findViewById(R.id.buttonBox);
				buttonbox.removeAllViews();
				
				Iterator<TwitterApiWrapper.TwitterList> it = list.iterator();
				TextView desc = (TextView) findViewById(R.id.dialog_description); 
				
				desc.setText(getText(R.string.dialog_list_select_description_no_refresh));
				
				while (it.hasNext()) {
					TwitterApiWrapper.TwitterList acc = it.next();
					
					Button b = new Button(getBaseContext());
					b.setTag(acc.getUri());				
					b.setText(acc.toString());
					b.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(View v) {
							onSelectListener((String)v.getTag());
						}
					});								
					buttonbox.addView(b,0);
				}								
			}
			
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_subscribedlists);
				setTitle(getText(R.string.dialogtitle_selectlist));
			}
						
			public abstract void onSelectListener(String uri);
		}
		
		/**
		 * Only the first params object is read by the task.
		 */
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
		 * Uploads a new profile image off the UI thread. A null result means success; any other
		 * value is the error text to show.
		 */
		private class UpdateProfileImageTask extends AsyncTask<UpdateProfileImageParams, Void, String> {			
			protected String doInBackground(UpdateProfileImageParams... params) {
				String str=null;
				try {
					// Builds a separate wrapper from the account passed in, rather than using the
					// cached API, for the upload call.
					TwitterApiWrapper _api = new TwitterApiWrapper(params[0].account);
					_api.updateProfileImage(GalvibexActivity.this, params[0].url);
					
					// the profile image call is slow, so wait a little before reading the new profile
					try {					
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						Log.i(TAG,"Profile API wait -- sleep interrupted");
					}					
					
					// fetch the current user's profile again to get the new avatar hash and cache the uploaded image under it
					ImageCache.deleteCacheFor(params[0].user.getAvatarHash());
					TwitterApiWrapper.User newuser = getCachedApi().getTwitterApi().show(params[0].user.screenName);
					// Stores the local file under the new hash, so the new avatar shows without
					// downloading it again.
					ImageCache.fakeProfileImage(getBaseContext(), params[0].url, GalvibexPreferences.imageCachePath+newuser.getAvatarHash());										
				} catch (TwitterException e) {
					Log.i(TAG, "Upload Twitter Exception");
					e.printStackTrace();
					// Twitter and missing-file failures show a generic message; other failures
					// show the exception text itself.
					str = getText(R.string.alert_connection_failed).toString();
				} catch (FileNotFoundException e) {
					Log.i(TAG, "Upload FileNotFoundException Exception");
					e.printStackTrace();
					str = getText(R.string.alert_connection_failed).toString();					
				} catch (IOException e) {
					Log.i(TAG, "Upload IOException Exception");
					e.printStackTrace();
					str = e.toString();
				} catch (Exception e) {
					Log.i(TAG, "Upload Exception Exception");
					e.printStackTrace();
					str = e.toString();
				}
				// Stays null only if every step above completed without throwing.
				return str;
			}
	
			protected void onPreExecute() {				
				showSpinner(true);
				showLoadingDialog(GalvibexActivity.this.getText(R.string.info_uploading).toString());
				// Reset in onPostExecute once the upload finishes.
				is_sending = true;
				
				// the profile image upload is slow; launch a timer to forcefully cancel the operation if it takes too long
				new Thread() {
					public void run() {
						try {
							Thread.sleep(24000);
							// Fires 24 s after the upload starts; if the task has already
							// finished, cancel has no effect. Otherwise onCancelled runs instead
							// of onPostExecute.
							cancel(true);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
			
			protected void onCancelled() {
				// popupMessage must be set before dialog 1 is shown, because that dialog displays
				// it.
				popupMessage = getText(R.string.alert_profileimageupload_failed).toString();
				Log.i(TAG, "::Upload Photo Cancelled");
				showSpinner(false);
				hideLoadingDialog();
				myShowDialog(1);				
			}
			
			protected void onPostExecute(String result) {
				showSpinner(false);
				hideLoadingDialog();
				is_sending = false;
				
				// Null means no exception was caught during the upload.
				if( result==null ) {				
					// no exception was thrown, the image was updated
	        		Toast.makeText(GalvibexActivity.this, getText(R.string.info_profile_image_updated), Toast.LENGTH_LONG).show();
	        		 // show only time line
	          		showTweets(true);					
				} else {
					// something went bad and we have an error string
	        		popupMessage = result; 	        					        		
	        		Log.i(TAG, "Show error dialog with message: " + result);
	        		myShowDialog(1);
				}
			}
		}
}
