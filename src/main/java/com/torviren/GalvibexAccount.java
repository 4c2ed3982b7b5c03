/*
 * Lets the user edit one account's username, password, API endpoint and options in a dialog, then
 * checks the login before saving it. onStart loads the account (from a pending IPC account id, or
 * a new empty one) into the form and spinner, so onCreate must have bound the views first. Save
 * copies the form into the account. Twitter accounts are then checked by an AsyncTask that fetches
 * OAuth credentials. Other services are checked by a worker thread that tests the login, saves,
 * and opens the accounts list. The worker never touches views directly; every dialog or spinner
 * change is posted through mHandler.
 */
package com.torviren;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.torviren.misc.TweetUpService;
import com.torviren.misc.TwitterAccount;
import com.torviren.misc.TwitterApiPlus;
import com.torviren.misc.TwitterApiWrapper;
import com.torviren.misc.TwitterException;

import java.util.ArrayList;
import java.util.Arrays;

public class GalvibexAccount extends GalvibexActivity {

	private final String TAG="TwidroydAccount";
    private EditText amUsername;
    private EditText amPassword;
    private Spinner mApiSpinner;
    private CheckBox mEnableSSL;
    private CheckBox mRememberme;
    private CheckBox mDefaultAccount;
    private EditText amcustomApiBaseUrl;
    TwitterAccount account;
	Button save_login_button;

    /**
     * Position of the custom entry in both SmAPINames and SmAPIPoints; the two arrays are
     * parallel, so a spinner position picks both the label and the endpoint.
     */
    static final int CUSTOM_ACCOUNT_LIST_POS=3;
    static final String[] SmAPINames = {
		"Twitter",
		"Identi.ca",
		"Wozai.cc",
		"Other"
    };
    /**
     * Rebuilt in onCreate after the custom label is localized, so the spinner adapter sees the
     * translated text.
     */
    static ArrayList<String> mAPINames = new ArrayList<String>(Arrays.asList(SmAPINames));
    /**
     * At CUSTOM_ACCOUNT_LIST_POS the entry is never used as a URL, because getCurrentApiUrl reads
     * the custom text field at that position instead.
     */
    static final String[] SmAPIPoints = {
		"api.twitter.com/1","identi.ca/api","api.wozai.cc","other"
    };

    static final ArrayList<String> mAPIPoints = new ArrayList<String>(Arrays.asList(SmAPIPoints));

    /**
     * Maps the spinner position to an endpoint, e.g. position 1 gives "identi.ca/api" and position
     * 3 gives whatever was typed into the custom URL field.
     */
    private String getCurrentApiUrl() {
        return (mApiSpinner.getSelectedItemPosition() == CUSTOM_ACCOUNT_LIST_POS)? amcustomApiBaseUrl.getText().toString():
                mAPIPoints.get(mApiSpinner.getSelectedItemPosition());
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The array is static, so the localized label replaces the entry for every later instance
        // as well.
        SmAPINames[CUSTOM_ACCOUNT_LIST_POS] = getText(R.string.other_account).toString();
        mAPINames = new ArrayList<String>(Arrays.asList(SmAPINames));

        // Window features must be requested before setContentView, or the framework rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.dialog_login);
        setTheme(R.style.SpecialDialog_Notitlebar);

        // Created on the UI thread, so runnables the worker thread posts here run on the UI
        // thread.
        mHandler = new Handler();
        prefs = new GalvibexPreferences(this);
         
        amUsername        = (EditText) findViewById(R.id.username);
        amPassword        = (EditText) findViewById(R.id.password);
        mEnableSSL        = (CheckBox)  findViewById(R.id.enablessl);
        amcustomApiBaseUrl = (EditText) findViewById(R.id.amcustomApiBaseUrl);
        mApiSpinner       = (Spinner)findViewById(R.id.api_spinner);
        mDefaultAccount        = (CheckBox) findViewById(R.id.defaultaccount);
        mRememberme       = (CheckBox)  findViewById(R.id.rememberme);
        save_login_button  = (Button) findViewById(R.id.save);
        save_login_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	boolean account_changed;
            	// Compares against the stored values before the setters below overwrite them; a
            	// change of username or endpoint marks the account as changed. Relies on onStart
            	// having set account.
            	if ((account.getUsername().equals(amUsername.getText().toString())) && (account.getApiUrl().equals(getCurrentApiUrl()) )) {
            		account_changed = false;
            	} else {
            		account_changed = true;
            	}
            	account.setPassword(amPassword.getText().toString());
            	account.setUsername(amUsername.getText().toString());
            	account.setEnableSSL(mEnableSSL.isChecked());
            	account.setRememberMe(mRememberme.isChecked());
            	account.setDefaultAccount(mDefaultAccount.isChecked());

            	// Set after the comparison above, which needed the old URL.
            	account.setApiUrl(getCurrentApiUrl());

            	// An existing Twitter account (id above 0) is saved before the OAuth check; a new
            	// one is written only by the task's onPostExecute on success.
            	if (account.isTwitter()) {
                    if (account.getAccount_id() > 0) {
                        account.save(TwitterApiPlus.init(GalvibexAccount.this));
                    }
	    	    	new TransparentGetCredentialsTask().execute(account);
            	} else {
            		// Copied into a final local so the anonymous Runnable can read it.
            		final boolean z = account_changed;
	         		Thread t = new Thread(new Runnable() { 
	         			public void run() {
	         				// A new identity on the same record would otherwise keep the old
	         				// user's cached data.
	         				if (z) {
	         					Log.i(TAG,"Cleanup account data after account has been changed");
	     		         		account.cleanupAllData(TwitterApiPlus.getDB(getBaseContext()));
	     		         	}
	         		     	// Clears any OAuth tokens, so the login check below uses username and
	         		     	// password.
	         		     	account.setOAUTHCredentials(null,null);
	
			         		try {
			         			setTwitterApi();
			         			Log.i(TAG,">>>>Changed Galvibex Account");
			         			
			         			// Reset so the check below must supply the server's user id.
			         			account.setUser_id(-1);
			         			firstRefresh = true;
			 				try {
		                                             // The error dialog is posted to the UI thread; the
		                                             // code below still goes on to verify the login.
		                                             if (account.getUsername().contains("@")) {
                                                                 GalvibexAccount.this.popupMessage = getText(R.string.invalid_username_with_at).toString();
                                                                 GalvibexAccount.this.mHandler.post(new Runnable(){
                                                                        public void run() {
                                                                            try{
                                                                                    GalvibexAccount.this.showSpinner(false);
                                                                                    GalvibexAccount.this.myShowDialog(1);
                                                                            }catch(Exception e){}
                                                                        }
                                                                 });
                                                             }
			         				
				         				mHandler.post(new Runnable(){
				         					public void run() {
				         						try{showLoadingDialog(getText(R.string.account_verifying).toString());}catch(Exception e){}
				         					}
				         				});
			                                         // The cached API must carry this account before
			                                         // isLoginCorrect, so the check uses the new
			                                         // credentials.
			                                         getCachedApi().getTwitterApi().setAccount(account);
				         				Log.i(TAG,">>>>Changed Galvibex Account");
			                                         capi.getTwitterApi().setAccount(account);
	     		                                        // Short-circuit order: setUser_id runs only after a
	     		                                        // correct login, and its result must be above 0 for
	     		                                        // the save path.
	     		                                        if ((capi.getTwitterApi().isLoginCorrect()) && 
	     		         		                                account.setUser_id(capi.getTwitterApi().getUserId()) > 0)
	     		         		        {
	     		                                    // The account is saved before flurfunk and the
	     		                                    // result are reported, so the accounts list opened
	     		                                    // below can read it.
	     		                                    GalvibexAccount.this.account.save(TwitterApiPlus.getDB(GalvibexAccount.this.getBaseContext()));
				                            TweetUpService.flurfunk(TwitterApiWrapper.httpClient, GalvibexAccount.this.getBaseContext(), GalvibexAccount.this.capi.getTwitterApi(), TwitterApiPlus.getDB(GalvibexAccount.this.getBaseContext()), GalvibexAccount.this.account);
		                                     GalvibexAccount.this.setResult(GalvibexActivity.RESULT_OK);
			         					
				         					mHandler.post(new Runnable(){
					         					public void run() {
					         						try{hideLoadingDialog();}catch(Exception e){}
					         					}
					         				});
				         					if (prefs!=null) prefs.setSetupComplete();
				        					// The event label is the service name for Twitter or
				        					// Wozai, and "other" for every other endpoint.
				        					if (account.isTwitter() || account.isWozai()) {
				        						GalvibexAccount.this.trackEvent("activate",account.serviceName());
				        					} else {
				        						GalvibexAccount.this.trackEvent("activate","other");
				        					}
				        					finish();
			                                        // Accounts are reloaded so the list opened next
			                                        // includes the one just saved.
			                                        capi.reloadAccounts();
			                                        Intent intent = new Intent(GalvibexAccount.this, GalvibexAccounts.class);
                                                startActivity(intent);
				         				} else {
				         					// Wrong credentials: the loading dialog is hidden and
				         					// the invalid login message is shown.
				         					Log.i(TAG,">>>>>>>>>>>>> Login INCORRECT <<<<<<<<<");
		                                           GalvibexAccount.this.popupMessage=getText(R.string.invalid_login).toString();
		                                           GalvibexAccount.this.mHandler.post(new Runnable(){
                                                                public void run() {
                                                                    try{
                                                                            GalvibexAccount.this.hideLoadingDialog();
                                                                            GalvibexAccount.this.myShowDialog(1);
                                                                    }catch(Exception e){}
                                                                }
                                                           });
				         				}
			         				} catch(TwitterException tse) {throw tse;}
			         			} catch(TwitterException te){
			         		       	// The message defaults to the exception text; reason 3
			         		       	// replaces it with the invalid login string and reason 9 with
			         		       	// the over capacity string.
			         		       	GalvibexAccount.this.popupMessage=te.toString();
				        		   	if(te.getReason() == 3) GalvibexAccount.this.popupMessage = getText(R.string.invalid_login).toString();
	
				        		   	if(te.getReason() == 9) GalvibexAccount.this.popupMessage = getText(R.string.alert_over_capacity).toString();
								    GalvibexAccount.this.mHandler.post(new Runnable(){
				        			public void run() {
                                                                    try{
			        				    GalvibexAccount.this.showSpinner(false);
			        		    	    GalvibexAccount.this.myShowDialog(1);
                                                                    }catch(Exception e){}
                                                                }
			        		    	});
			        		    }
	         				    
	         			}
			         	});
			         	t.start();         		
            	}
            }
        });        
        // Cancel leaves the account untouched and reports RESULT_CANCELED.
        Button button3 = (Button) findViewById(R.id.cancel);
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
    
    /**
     * Runs the Twitter OAuth check: onPreExecute shows the loading dialog, doInBackground fetches
     * credentials off the UI thread, and onPostExecute saves or reports failure on the UI thread.
     */
    private class TransparentGetCredentialsTask extends AsyncTask<TwitterAccount, Void, TwitterAccount> {

		ProgressDialog authDialog;

	     @Override
 		protected void onPreExecute () {
	    	 showLoadingDialog(getText(R.string.account_verifying).toString());
	     }
         
	     @Override
		protected TwitterAccount doInBackground(TwitterAccount... accounts) {
	       	 TwitterAccount ta = null;
	       	 try{
	       		// Only the first account passed to execute is used.
	       		ta = capi.getTwitterApi().getTransparentOAUTHCredentials(accounts[0]);
	       		TweetUpService.flurfunk(TwitterApiWrapper.httpClient, getBaseContext(), capi.getTwitterApi(),  TwitterApiPlus.getDB(getBaseContext()), ta);
	       	} catch(Exception e){
	   			ta = null;
	   		}
	       	 return ta;
	     }
         
	     @Override
		protected void onPostExecute(TwitterAccount ta){
	   		hideLoadingDialog();
	   		// Success needs both a returned account and OAuth credentials on it.
	   		if (ta != null && ta.isOAUTH()) {
	   			SQLiteDatabase db = TwitterApiPlus.init(getBaseContext());
	       		// The last direct message check time is stored only when the server supplied a
	       		// positive timestamp.
	       		if (TwitterApiWrapper.server_time_stamp>0 &&
	       				prefs!=null) prefs.setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
	       		if (prefs!=null) prefs.setSetupComplete();
	   			ta.save(db);

	   			// Analytics event named "activate/" plus the service name.
	   			FlurryAgent.onEvent("activate/" + ta.serviceName());

	   			finish();
	   		} else {
	   			popupMessage = getText(R.string.invalid_login).toString();
	   			myShowDialog(1);
	   		}
	       }
	 }
    
    /**
     * GONE rather than INVISIBLE, so the hidden box takes no space in the dialog.
     */
    private void showCustomUrl(boolean show) {
    	LinearLayout l = (LinearLayout) findViewById(R.id.customurlbox);
    	if (show) {
    		l.setVisibility(View.VISIBLE);
    	} else {
    		l.setVisibility(View.GONE);
    	}    	
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// A fresh account is made on first start or whenever an IPC id is pending; a pending id
    	// then replaces it with the stored account below.
    	if (account == null || getIPCAccountId() > -1) account = new TwitterAccount();
    	// The IPC id is consumed once. -1 keeps the current account, or a new, empty one on first start.
    	int account_id = getIPCAccountId();
    	setIPCAccountId(-1);
    	if (account_id > -1) {
    		try {
    			// The delete button is wired only when a stored account loads; otherwise it stays
    			// without a listener.
    			account = new TwitterAccount(TwitterApiPlus.getDB(getBaseContext()),account_id);
    			Button deleteButton = (Button) findViewById(R.id.delete);
    	        deleteButton.setOnClickListener(new View.OnClickListener() {
    	            public void onClick(View v) {
    	                deleteAccount();
    	            }
    	        });
    		} catch(Exception e) {
    			// On failure the form shows the fresh, empty account.
    			Log.i(TAG,"Exception read account from db"+e);
    		}
    	} 
    	
    	amUsername.setText(account.getUsername());
    	amPassword.setText(account.getPassword());
    	mEnableSSL.setChecked(account.isEnableSSL());
    	mDefaultAccount.setChecked(account.isDefaultAccount());
    	mRememberme.setChecked(account.isRememberMe());
    	
    	// API endpoint selection
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, mAPINames);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mApiSpinner.setAdapter(adapter2);

    	// Maps the stored URL back to a spinner position, e.g. "api.wozai.cc" gives 2, and any URL
    	// not in the list gives 3 and fills the custom field.
    	mApiSpinner.setSelection(getStringPos(account.getApiUrl(),SmAPIPoints), false);
    	if (getStringPos(account.getApiUrl(),SmAPIPoints)==CUSTOM_ACCOUNT_LIST_POS) {
    		amcustomApiBaseUrl.setText(account.getApiUrl());
    		showCustomUrl(true);
    	} else {
    		showCustomUrl(false);
    	}

        // Position 0 (Twitter) shows the SSL box; any other position unchecks and hides it, and
        // only position 3 shows the custom URL box.
        mApiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    		public void onItemSelected(AdapterView<?> parent,
	        	   View view, int position, long id) {

	    			// The SSL option is only offered for Twitter
	        		if (mApiSpinner.getSelectedItemPosition()==0) {
	        			mEnableSSL.setVisibility(View.VISIBLE);
	        			showCustomUrl(false);
	        		} else {
	        			if(mApiSpinner.getSelectedItemPosition()==CUSTOM_ACCOUNT_LIST_POS) {
	        				showCustomUrl(true);
	        			} else {
	        				showCustomUrl(false);
	        			}
	        			mEnableSSL.setChecked(false);
	        			mEnableSSL.setVisibility(View.GONE);
	        		}
	    		}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
 	         }
 	    );
    	Log.i(TAG,"API Spinner:   "+getStringPos(account.getApiUrl(),SmAPIPoints) +" >>"+ account.getApiUrl());
    	
	}

   private static final int DELETE_ACCOUNT_MENU_ID = Menu.FIRST+1;
   
   public boolean onCreateOptionsMenu(Menu menu) {
         super.onCreateOptionsMenu(menu);
         // The delete item is added only while at least one account exists.
         if (getCachedApi().getAccounts().size() > 0){
     		MenuItem m_menu_item = menu.add(Menu.NONE, DELETE_ACCOUNT_MENU_ID, 1, getText(R.string.menu_delete_account));
     		m_menu_item.setIcon(R.drawable.icon_trash);
         }
         return true;
     }
   
   	/**
   	 * Removes the account's cached rows by id, then the account row itself, reloads the accounts
   	 * and opens the accounts list in place of this screen.
   	 */
   	public void deleteAccount(){
   		capi.cleanupDbByAccountId(account.getAccount_id());
   		account.delete(TwitterApiPlus.getDB(getBaseContext()));
   		Toast.makeText(this, getText(R.string.account_deleted), Toast.LENGTH_LONG).show();
		capi.reloadAccounts();
		Intent intent = new Intent(this, GalvibexAccounts.class);
        startActivity(intent);
		finish();
   	}
   	 
   	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true; 
        switch (item.getItemId()) {
             case DELETE_ACCOUNT_MENU_ID:
             {
            	deleteAccount();
            	handled = true;
            	break;
             }
             default:
                handled = super.onOptionsItemSelected(item);
                 break;
        }
        return handled;
    }    
   
    // Index of str in arr, or the custom entry's position if it is not found
    public static int getStringPos(String str, String[] arr) {
    	// Scans until a match; running past the end of the array throws, and the catch turns that
    	// into CUSTOM_ACCOUNT_LIST_POS. For example, "identi.ca/api" returns 1, and an unknown URL
    	// returns 3.
    	int i = 0;
    	try {
    		while(! arr[i].equals(str)) {i++;}
    	} catch(Exception MyE) {return CUSTOM_ACCOUNT_LIST_POS;}
		return i;
    }

    // This screen shows no tweets, so these do nothing
    public void showTweetBox(boolean state) {
    	return; 
    }
    void updateTweets(){return;};
}
