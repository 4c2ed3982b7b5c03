/*
 * Presents a login form for a username, password, SSL flag, remember-me flag and API endpoint,
 * checks those credentials against the chosen service, and stores the account when the check
 * passes. onCreate builds the endpoint spinner from the GalvibexAccount name and endpoint arrays.
 * The save button copies the form into the shared account field and then takes one of two paths:
 * an AsyncTask when the account reports isTwitter, or a plain background thread otherwise. Both
 * paths return to the UI thread through the Handler or onPostExecute to hide the progress dialog,
 * and on failure they set popupMessage before showing DIALOG_ERROR. Flurry sessions open in
 * onStart and close in onStop.
 */
package com.torviren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.torviren.misc.TweetUpService;
import com.torviren.misc.TwitterAccount;
import com.torviren.misc.TwitterApiPlus;
import com.torviren.misc.TwitterApiWrapper;
import com.torviren.misc.TwitterException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class LoginDialog extends Activity {
	private CheckBox mRememberme;
	private CheckBox mEnableSSL;
	private CheckBox mDefaultAccount;
	/**
	 * Id passed to showDialog and handled by onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_ERROR = 1;
	static final String TAG = "LoginDialog";
    static final int DIALOG_LOADING_PROGRESS = 60;
	
	private EditText amUsername;
    private EditText amPassword;
    private EditText amcustomApiBaseUrl;
    Handler mHandler;
    /**
     * Written by background threads and by the credentials task, then read when DIALOG_ERROR is
     * built or prepared, so it must be set before myShowDialog(DIALOG_ERROR) runs.
     */
    String popupMessage;
    private ProgressDialog dialogLoading;
    GalvibexPreferences prefs;
	private Spinner mApiSpinner;
	/**
	 * The one account the form edits: onCreate fills the inputs from a fresh instance, and every
	 * save click overwrites its fields before verification starts.
	 */
	TwitterAccount account;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Initialize text with actual strings!
	    
	    GalvibexAccount.SmAPINames[3]=this.getText(R.string.other_account).toString();
	    
		// Rebuilt on every onCreate so the spinner adapter gets the localized label.
		GalvibexAccount.mAPINames = new ArrayList<String>(Arrays.asList(GalvibexAccount.SmAPINames));
		
	    // Android requires requestWindowFeature before setContentView, so these two calls cannot
	    // swap places.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_login);
        prefs = new GalvibexPreferences(this);
        // Created on the UI thread, so Runnables posted to it from the login thread run on the
        // main thread, where dialogs may be touched.
        mHandler = new Handler();

        // get references to the important ui inputs
        
        this.amUsername = (EditText) findViewById(R.id.username);
        this.amPassword = (EditText) findViewById(R.id.password);
        this.mEnableSSL = (CheckBox) findViewById(R.id.enablessl);
        this.mDefaultAccount = (CheckBox) findViewById(R.id.defaultaccount);
        this.mRememberme = (CheckBox) findViewById(R.id.rememberme);
        this.amcustomApiBaseUrl = (EditText) findViewById(R.id.amcustomApiBaseUrl);
        this.mApiSpinner = (Spinner)findViewById(R.id.api_spinner); 
      
        account = new TwitterAccount();
        
        this.amUsername.setText(account.getUsername());
        this.amPassword.setText(account.getPassword());
        this.mEnableSSL.setChecked(account.isEnableSSL());
        // The default-account checkbox stays hidden, because the save handler always marks the
        // account as default.
        this.mDefaultAccount.setVisibility(View.GONE);
        this.mRememberme.setChecked(account.isRememberMe());
        
        
        // getISO3Language returns a three-letter ISO 639-2 code, so "ara" matches only Arabic
        // locales.
        String country = Locale.getDefault().getISO3Language();
        // for languagees that are RTL
        if (country.equals("ara"))
        {
        	final float SCALE = getResources().getDisplayMetrics().density;
                 // convert the dp to pixel 
        	
        		   
        	getWindow().setLayout((int) (300 * SCALE + 0.5f),getWindow().getAttributes().height);
        } 
        

        Button save_login_button = (Button) findViewById(R.id.save);
        save_login_button.setText(R.string.button_login);
        
		ArrayAdapter<String> adapter    = 
           new ArrayAdapter<String>(this, R.layout.simple_spinner_item,  GalvibexAccount.mAPINames); 
       
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        mApiSpinner.setAdapter(adapter);
        // Selects the first entry without animation, so position 0 decides the initial endpoint on
        // the next line.
        mApiSpinner.setSelection(0,false);
         
        
        account.setApiUrl(GalvibexAccount.SmAPIPoints[mApiSpinner.getSelectedItemPosition()]);
        
        // The custom URL box is shown only when the current endpoint sits at index 3 of
        // SmAPIPoints.
        if (GalvibexAccount.getStringPos(account.getApiUrl(),GalvibexAccount.SmAPIPoints)==3)
        {
        	showCustomUrl(true);
        } else
        {
        	showCustomUrl(false);
        };
        
        // Position 0 is the only choice that offers the SSL checkbox. Every other position
        // unchecks it before hiding it, so SSL cannot stay on behind a hidden box, and position 3
        // also reveals the custom URL box.
        mApiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	public void onItemSelected(AdapterView<?> parent,
        		View view, int position, long id) {
        	if (mApiSpinner.getSelectedItemPosition()==0)
        	{
        		mEnableSSL.setVisibility(View.VISIBLE);
        		showCustomUrl(false);
        	} else
        	{
        		if (mApiSpinner.getSelectedItemPosition()==3)
            	{
            		showCustomUrl(true);
            	} else
            	{
            		showCustomUrl(false);
            	};
            	
        		mEnableSSL.setChecked(false);
        		mEnableSSL.setVisibility(View.GONE);
        	};
        } 
        public void onNothingSelected(AdapterView<?> parent) {
          // Do nothing.
        	
        }
      });
        
        Log.i(TAG,"API Spinner:   " + GalvibexAccount.getStringPos(account.getApiUrl(),GalvibexAccount.SmAPIPoints) +" >>"+account.getApiUrl());
        
        save_login_button.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
               

                // Username and password are trimmed, so surrounding spaces never reach the server.
                LoginDialog.this.account.setPassword(LoginDialog.this.amPassword.getText().toString().trim());
                LoginDialog.this.account.setUsername(LoginDialog.this.amUsername.getText().toString().trim());
                LoginDialog.this.account.setEnableSSL(LoginDialog.this.mEnableSSL.isChecked());
                LoginDialog.this.account.setRememberMe(LoginDialog.this.mRememberme.isChecked());
                LoginDialog.this.account.setDefaultAccount(true);
                
                // The endpoint is taken from the spinner again at click time, so isTwitter on the
                // next line judges the current selection.
                LoginDialog.this.account.setApiUrl(GalvibexAccount.SmAPIPoints[LoginDialog.this.mApiSpinner.getSelectedItemPosition()]);
                
                
                if (LoginDialog.this.account.isTwitter()) {
                	(new TransparentGetCredentialsTask()).execute(account);
                } else {
					// The progress dialog is shown on the UI thread before the worker starts;
					// every exit path of the worker later posts hideLoadingDialog.
					LoginDialog.this.showLoadingDialog(LoginDialog.this.getText(R.string.info_verifiying_account));
                    // Passes null for both OAuth values, clearing them before the check.
                    LoginDialog.this.account.setOAUTHCredentials(null, null);
                    
					Thread t = new Thread(new Runnable() {     
                            
	                        public void run() {

	                        	// The endpoint entry "other" means the base URL comes from the
	                        	// custom text field instead of the fixed endpoint array.
	                        	if (GalvibexAccount.SmAPIPoints[LoginDialog.this.mApiSpinner.getSelectedItemPosition()].equals("other")){
	                        		account.setApiUrl(LoginDialog.this.amcustomApiBaseUrl.getText().toString());
	                        	} else
	                        	{
	                        		account.setApiUrl(GalvibexAccount.SmAPIPoints[LoginDialog.this.mApiSpinner.getSelectedItemPosition()]);
	                        	}
	                        
		                        try {
		                            
		                        	// Resetting the id to -1 means the success test below passes
		                        	// only when the value returned by setUser_id, after it stores
		                        	// the server's id, is positive.
		                        	account.setUser_id(-1L);

		                            TwitterApiWrapper capi = new TwitterApiWrapper(account);
		                            
		                            try {
		                            	
		                                   // Posts an error dialog for an "@" in the username, but
		                                   // the login check below still runs afterwards.
		                                   if (account.isTwitter() &&  account.getUsername().contains("@")) {
		                                       // special warning for twitter with @ in username
		                                       LoginDialog.this.popupMessage = LoginDialog.this.getText(R.string.invalid_username_with_at).toString();
		                                               mHandler.post(new Runnable(){
		                                                   public void run() {
		                                                       try {
		                                                    	   LoginDialog.this.hideLoadingDialog();
		                                                    	   LoginDialog.this.myShowDialog(DIALOG_ERROR);
		                                                           }catch(Exception e){}
		                                               	}});
		                                   }
		                                   // On success the account is saved, flurfunk is called
		                                   // with the same database, setup is marked complete,
		                                   // RESULT_OK is set, GalvibexClient starts, a Flurry
		                                   // event is logged and this activity finishes.
		                                   if (capi.isLoginCorrect() && 
		                                       (LoginDialog.this.account.setUser_id(capi.getUserId()) > 0)){

		                                       SQLiteDatabase db = TwitterApiPlus.init(LoginDialog.this);
		                                       LoginDialog.this.account.save(db);
		                            
		                                       com.torviren.misc.TweetUpService.flurfunk(com.torviren.misc.TwitterApiWrapper.httpClient, LoginDialog.this, capi, db, account);
		                                       
		                                       
		                                       if(LoginDialog.this.prefs != null){
		                                           LoginDialog.this.prefs.setSetupComplete();
		                                       }
		                                       LoginDialog.this.setResult(RESULT_OK);
		                                       Intent intent = new Intent(LoginDialog.this,GalvibexClient.class);
		                                            
		                                       startActivity(intent);
		                                          
		                                       // The Flurry event name uses serviceName only for
		                                       // Twitter or Wozai accounts; every other service is
		                                       // logged as "activate/other".
		                                       if (account.isTwitter() || account.isWozai()) {
		                            	          FlurryAgent.onEvent("activate/"+account.serviceName());
		                                       }
		                                       else {
		                            	    	  FlurryAgent.onEvent("activate/other");
		                                       }
		                                       LoginDialog.this.finish();
		                                   }
		                                   else {
		                                	       // A remaining rate limit below 1 reports the failure
		                                	       // as a rate-limit alert instead of a bad login: a
		                                	       // value of 0 gives alert_rate_limit, while 150 gives
		                                	       // invalid_login.
		                                	       int ratelimit = capi.getRateLimitStatus();
		                                	       Log.d(TAG, "Login Failed: Rate Limit: " + ratelimit);

		                                	       
		                                           if (ratelimit < 1) {

		                                                   LoginDialog.this.popupMessage = LoginDialog.this.getText(R.string.alert_rate_limit).toString();
		                                           } else {
		                                                   LoginDialog.this.popupMessage = LoginDialog.this.getText(R.string.invalid_login).toString();
		                                           }
		                                           
		                                           // UI work is posted to the main thread, and any
		                                           // exception raised while hiding or showing the
		                                           // dialog is ignored.
		                                           mHandler.post(new Runnable(){
		                                                   public void run() {
		                                                        try {
		                                                        	LoginDialog.this.hideLoadingDialog();
		                                                        	myShowDialog(DIALOG_ERROR);
		                                                               }catch(Exception e){}
		                                                   	}});
		                                   }
		                                   
		                               
		                        } catch (Exception e) {
		                            Log.i(TAG, "Cant get User ID");
		                            // Any exception from the block above, including one from the
		                            // API calls, is turned into a TwitterException carrying the
		                            // invalid-login text, so the outer catch shows it.
		                            throw new TwitterException(getText(R.string.invalid_login).toString());
		                        }
		                        // Reached after both the success and the failure branch. Calling
		                        // hide a second time does no harm, because hideLoadingDialog
		                        // swallows errors from dismiss.
		                        mHandler.post(new Runnable(){
                                    public void run() {
                                        try {
                                        	LoginDialog.this.hideLoadingDialog();
                                                }catch(Exception e){}
                                    	}});                        
		                } catch (TwitterException e) {
		                	// Starts from the exception's text, which is replaced by the localized
		                	// invalid-login message when the reason code is 3.
		                	LoginDialog.this.popupMessage = e.toString();

		                	if (e.getReason() == 3)
		                		LoginDialog.this.popupMessage = LoginDialog.this.getText(R.string.invalid_login).toString();
		                	
		                	mHandler.post(new Runnable(){
                                    public void run() {
                                        try {
                                        	LoginDialog.this.hideLoadingDialog();
                                        	myShowDialog(DIALOG_ERROR);
                                               }catch(Exception e){}
                                   	}});
		                }
                        }});
					    t.start();
                }
              }
            });
        // hide the cancel button
        Button cancelButton = (Button) findViewById(R.id.cancel);
        
        // Only the login button stays visible; leaving is handled by the back key in onKeyDown.
        cancelButton.setVisibility(View.GONE);
	};
	
	/**
	 * GONE removes the custom URL box from the layout entirely, instead of leaving blank space as
	 * INVISIBLE would.
	 */
	private void showCustomUrl(boolean show) {
		
		LinearLayout box = (LinearLayout) findViewById(R.id.customurlbox);
		if (show) {
			box.setVisibility(View.VISIBLE);
		    
		} else {
		    box.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Back sets result 99 and finishes; every other key returns false, marking it as not handled
	 * here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean handled = false;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
					setResult(99);
					finish();
					handled = true;
			}
			return handled;
	}
	
	/**
	 * Safe to call before any dialog exists or after one has been dismissed: null is checked and
	 * exceptions from dismiss are swallowed.
	 */
	protected void hideLoadingDialog() {
		if (dialogLoading != null)
			try {
				dialogLoading.dismiss();
			} catch (Exception e) {
			}
			;
	};

	/**
	 * Each call creates a new dialog and replaces the reference, so hideLoadingDialog can dismiss
	 * only the latest one. Being cancelable, the user can close it with back.
	 */
	protected void showLoadingDialog(CharSequence string) {
		dialogLoading = new ProgressDialog(this);
		dialogLoading.setMessage(string);
		dialogLoading.setIndeterminate(true);
		dialogLoading.setCancelable(true);
		dialogLoading.show();
	};
	
	/**
	 * Android calls this only the first time an id is shown, so the message captured here can go
	 * stale; onPrepareDialog refreshes it on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
			Dialog d = null;
			d = super.onCreateDialog(id);
			if (d == null) {
					switch (id) {
					case DIALOG_ERROR:
							d = new AlertDialog.Builder(this)
									.setIcon(R.drawable.alert_dialog_icon)
									.setMessage(popupMessage)
									.setTitle(getText(R.string.dialogtitle_error))
									.setPositiveButton(
											R.string.alert_dialog_ok,
											new DialogInterface.OnClickListener() {
													// Empty handler: the AlertDialog dismisses itself
													// when the button is pressed.
													public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
														
													}
											}).create();
							break;
					}
			}
			return d;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_ERROR) {
			((AlertDialog) dialog).setMessage(popupMessage);
		}
	}
	
	/**
	 * Wraps showDialog so a failure is logged instead of thrown, because it is called from posted
	 * Runnables and from onPostExecute.
	 */
	public void myShowDialog(int dialog_id) {
		try {
				showDialog(dialog_id);
				
		} catch (Exception e) {
				Log.i(TAG, "Show dialog failed " + dialog_id);
		}
	}

	private class TransparentGetCredentialsTask extends AsyncTask<TwitterAccount, Void, TwitterAccount> {
        ProgressDialog authDialog;        
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background work finishes.
         */
        Exception error;
        
        @Override
        protected void onPreExecute(){
        	showLoadingDialog(LoginDialog.this.getText(R.string.account_verifying).toString());

        }
        
		@Override
		protected TwitterAccount doInBackground(TwitterAccount... params) {
			
			try {
				TwitterApiWrapper capi = new TwitterApiWrapper(params[0]);
				// flurfunk runs only when the returned account is not null and uses OAuth; any
				// other result falls through to the error branch in onPostExecute.
				TwitterAccount creds = capi.getTransparentOAUTHCredentials(params[0]);
		                if (creds != null && creds.isOAUTH()) {
                                    TweetUpService.flurfunk(
                                                            TwitterApiWrapper.httpClient, 
                                                            getBaseContext(), 
                                                            capi,
                                                            TwitterApiPlus.getDB(getBaseContext()), 
                                                            creds);
		                }
                return creds;
			} catch (Exception e) {
				Log.e(TAG, "Getting credentials failed", e);
				// A TwitterException with reason 13 is not kept, so the user sees the generic
				// invalid-login text instead of that exception's text.
				if (!(e instanceof TwitterException) || ((TwitterException) e).getReason() != 13) error = e;
		        return null;
			}
		}
		
		@Override
		protected void onPostExecute(TwitterAccount result) {
			
			LoginDialog.this.hideLoadingDialog();
			
			if (result != null && result.isOAUTH()) {
				SQLiteDatabase db = TwitterApiPlus.init(LoginDialog.this.getBaseContext());
                // The server timestamp is stored as the last direct-message check only when it is
                // positive, which happens before the account is saved to the same database.
                if (TwitterApiWrapper.server_time_stamp > 0 && prefs != null){
                    prefs.setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
                }
                result.save(db);
				FlurryAgent.onEvent("activate/"+result.serviceName());                                
                
                if(prefs != null){
                	prefs.setSetupComplete();
                }
                LoginDialog.this.finish();
			}
			else {
				// Runs after the hide at the top of this method; a repeat call does nothing
				// visible.
				LoginDialog.this.hideLoadingDialog();
				// Shows the stored exception's text when there is one, otherwise the localized
				// invalid-login message.
				LoginDialog.this.popupMessage = (error != null) ? error.toString() : LoginDialog.this.getText(R.string.invalid_login).toString();
				LoginDialog.this.myShowDialog(LoginDialog.DIALOG_ERROR);
			}
		};
	}
	
	@Override
    public void onStart()
    {
    	super.onStart();
        // Location reporting is turned off and coarse, low-power criteria are set before the
        // session starts, since these settings apply to the session opened below.
        FlurryAgent.setLocationFixTimeoutMillis(1);
        FlurryAgent.setReportLocation(false);
                
    	Criteria c = new Criteria();
    	c.setPowerRequirement(android.location.Criteria.POWER_LOW);
    	c.setAccuracy(android.location.Criteria.ACCURACY_COARSE);
    	FlurryAgent.setLocationCriteria(c);
    	
    	FlurryAgent.onStartSession(this, GalvibexCustomization.FLURRY_APP_KEY);
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	
    	// Ends the Flurry session that onStart opened, keeping the two calls paired.
    	FlurryAgent.onEndSession(this);
    }    

}
