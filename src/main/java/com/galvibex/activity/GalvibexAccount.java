/*
 * Edits or creates one microblogging account in a dialog-styled screen and verifies it before
 * storing it. onStart loads the account named by the launching intent's action, or starts a blank
 * one, and fills the form, the API spinner and the custom URL box from it. The two buttons copy
 * the form back into the shared account field. Twitter accounts are then checked by a background
 * task that falls back to the OAuth token screen, while other services are checked with username
 * and password on a plain thread that reports to the UI through mHandler. Deleting is offered from
 * a confirm dialog and from the options menu, and both paths end in deleteAccount.
 */
package com.galvibex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.velratra.android.api.FlurryLogging;
import com.velratra.android.api.PostUpService;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterApiWrapper.User;
import com.galvibex.misc.TwitterException;
import com.galvibex.R;
import com.galvibex.GalvibexActivity;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.oauth.Keys;
import com.galvibex.oauth.RequestTokenActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class GalvibexAccount extends GalvibexActivity {
	private CheckBox mEnableSSL;
	private CheckBox mDefaultAccount, mRememberme;
	private EditText amUsername, amPassword, amcustomApiBaseUrl;
	private Spinner mApiSpinner;

	/**
	 * Display names and endpoints are parallel by index, so a spinner position picks its endpoint
	 * from SmAPIPoints; index 3 is the custom entry in both arrays.
	 */
	public static final String[] SmAPINames = new String[] { "Twitter", "Identi.ca", "Wozai.cc", "Other" };
	public static final String[] SmAPIPoints = new String[] { "api.twitter.com/1", "identi.ca/api", "api.wozai.cc","other" };

	/**
	 * Rebuilt in onCreate after slot 3 of SmAPINames is replaced with the localized label; onStart
	 * feeds this list to the spinner adapter.
	 */
	public static ArrayList<String> mAPINames = new ArrayList<String>(Arrays.asList(SmAPINames));
	final static ArrayList<String> mAPIPoints = new ArrayList<String>(Arrays.asList(SmAPIPoints));
	/**
	 * Spinner position whose URL comes from the free-text box instead of mAPIPoints; getStringPos
	 * also returns this value for any URL it cannot find.
	 */
	static final int CUSTOM_ACCOUNT_LIST_POS = 3;
	/**
	 * The account being edited, replaced in every onStart and read by both click handlers, both
	 * tasks and deleteAccount.
	 */
	TwitterAccount account;

	private final String TAG = "TwidroydAccount";

	Button save_login_button;
	Button authorize_button;
	private static final int DELETE_ACCOUNT_MENU_ID = Menu.FIRST + 1;

	/**
	 * For example, position 1 yields "identi.ca/api", while position 3 yields whatever the user
	 * typed into the custom URL box.
	 */
	private String getCurrentApiUrl() {
		if (mApiSpinner.getSelectedItemPosition() == CUSTOM_ACCOUNT_LIST_POS)
			return amcustomApiBaseUrl.getText().toString();

		return mAPIPoints.get(mApiSpinner.getSelectedItemPosition());
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// SmAPINames is static, so this relabeling persists for every later instance and for any
		// other reader of the array.
		SmAPINames[3]=getText(R.string.other_account).toString();
		mAPINames = new ArrayList<String>(Arrays.asList(SmAPINames));
		

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_login);
		setTheme(R.style.SpecialDialog_Notitlebar);
		this.mHandler = new Handler();

		amUsername = (EditText) findViewById(R.id.username);

		amPassword = (EditText) findViewById(R.id.password);

		mEnableSSL = (CheckBox) findViewById(R.id.enablessl);

		amcustomApiBaseUrl = (EditText) findViewById(R.id.amcustomApiBaseUrl);

		mApiSpinner = (Spinner) findViewById(R.id.api_spinner);

		mDefaultAccount = (CheckBox) findViewById(R.id.defaultaccount);

		mRememberme = (CheckBox) findViewById(R.id.rememberme);

		save_login_button = (Button) findViewById(R.id.save);

		authorize_button = (Button) findViewById(R.id.authorize);
		// Copies the whole form into the account, stores it right away only when it already has a
		// database id, then lets the web task verify it and pick between saving and the token
		// screen.
		authorize_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean account_changed = false;

				if (!account.getUsername().equals(amUsername.getText().toString())) {
					account_changed = true;
				}

				if (!account.getApiUrl().equals(getCurrentApiUrl())) {
					account_changed = true;
				}

				amUsername.setEnabled(false);

				account.setPassword(amPassword.getText().toString());
				account.setUsername(amUsername.getText().toString());
				account.setEnableSSL(mEnableSSL.isChecked());
				account.setRememberMe(mRememberme.isChecked());
				account.setDefaultAccount(mDefaultAccount.isChecked());
				account.setApiUrl(getCurrentApiUrl());
				// New accounts have no id yet and are only written by the task once they verify.
				if (account.getAccount_id() > 0) {
					account.save(TwitterApiPlus.init(GalvibexAccount.this));
				}

				(new TransparentGetCredentialsTaskviaWeb()).execute(account);
			}
		});

		// Twitter accounts take the same route as the authorize button; every other service is
		// checked on a separate thread so the network call stays off the UI thread.
		save_login_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean account_changed = false;

				if (!account.getUsername().equals(amUsername.getText().toString())) {
					account_changed = true;
				}

				if (!account.getApiUrl().equals(getCurrentApiUrl())) {
					account_changed = true;
				}

				amUsername.setEnabled(false);

				account.setPassword(amPassword.getText().toString());
				account.setUsername(amUsername.getText().toString());
				account.setEnableSSL(mEnableSSL.isChecked());
				account.setRememberMe(mRememberme.isChecked());
				account.setDefaultAccount(mDefaultAccount.isChecked());

				account.setApiUrl(getCurrentApiUrl());

				if (account.isTwitter()) {

					if (account.getAccount_id() > 0) {
						account.save(TwitterApiPlus.init(GalvibexAccount.this));
					}

					(new TransparentGetCredentialsTaskviaWeb()).execute(account);
				} else {
					// Copied into a final local so the anonymous Runnable can read it.
					final boolean z = account_changed;
					// Verify the login off the UI thread
					Thread t = new Thread(new Runnable() {
						public void run() {
							// A changed username or API URL means the rows stored for the old
							// identity no longer belong to this account, so they are removed
							// before checking.
							if (z) {
								Log.i(TAG, "Cleanup account data after account has been changed");
								account.cleanupAllData(TwitterApiPlus.getDB(getBaseContext()));
							}
							// Non-Twitter logins use the username and password, so any stored
							// OAuth token is cleared first.
							account.setOAUTHCredentials(null, null);
							try {
								Log.i(TAG, ">>>>Changed Galvibex Account");
								// Reset so that only a user id fetched from the server during this
								// check can mark the account as valid.
								account.setUser_id(-1);
								firstRefresh = true;
								
								try {
									if (account.getUsername().contains("@")) {
										popupMessage = getText(R.string.invalid_username_with_at).toString();
										// Dialog work must run on the UI thread, so each change
										// from this thread goes through mHandler; exceptions there
										// are swallowed so a closing activity does not crash the
										// app.
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												try {
													showSpinner(false);
													myShowDialog(DIALOG_ERROR);
												} catch (Exception e) {
												}
											}
										});
									}
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											try {
												showLoadingDialog(getText(R.string.account_verifying).toString());
											} catch (Exception e) {
											}
										}
									});
									TwitterApiPlus.getInstance().getTwitterApi().setAccount(account);
									Log.i(TAG, ">>>>Changed Galvibex Account");
									TwitterApiPlus.getInstance().getTwitterApi().setAccount(account);
									// Success requires both a correct login and a positive result
									// from setUser_id with the id the server returned; otherwise
									// the invalid-login dialog is shown.
									if (TwitterApiPlus.getInstance().getTwitterApi().isLoginCorrect()
											&& account.setUser_id(TwitterApiPlus.getInstance().getTwitterApi().getUserId()) > 0) {
										account.save(TwitterApiPlus.getDB(getBaseContext()));
										PostUpService.flurfunk(getBaseContext(), TwitterApiPlus.getDB(getBaseContext()), account, getText(R.string.product_name).toString(), getText(R.string.version_info).toString(), TwitterApiPlus
												.getInstance().getTwitterApi().getOAuthKeys());
										setResult(RESULT_OK);
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												try {
													hideLoadingDialog();
												} catch (Exception e) {

												}
											}
										});

										// Marks the app's first-run setup as done; the analytics
										// event is named after the service for Twitter and Wozai
										// accounts and reported as "other" for the rest.
										application.getPrefs().setSetupComplete();
										if (account.isTwitter() || account.isWozai()) {
											FlurryAgent.onEvent("activate/" + account.serviceName() + "_");
										} else {
											FlurryLogging.trackEvent("activate", "other");
										}
										finish();
										// The account list is reloaded before the accounts screen
										// starts, so it shows the newly saved account.
										TwitterApiPlus.getInstance().reloadAccounts();
										Intent intent = new Intent(GalvibexAccount.this, GalvibexAccounts.class);
										startActivity(intent);

									} else {
										
										
										Log.i(TAG, ">>>>>>>>>>>>> Login INCORRECT <<<<<<<<<");
										popupMessage =
											getText(R.string.invalid_login).toString();
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												try {
													hideLoadingDialog();
													myShowDialog(DIALOG_ERROR);
												} catch (Exception e) {
												}
											}
										});
									}
								} catch (TwitterException e) {
									throw e;
								}
							}
							catch (TwitterException e) {
								popupMessage = e.toString();
								// Reason 3 shows the invalid-login text and reason 9 the
								// over-capacity text; any other reason keeps the exception's own
								// string.
								if (e.getReason() == 3) {
									
									popupMessage =
										getText(R.string.invalid_login).toString();
								}
								if (e.getReason() == 9) {
									
									popupMessage =
										getText(R.string.alert_over_capacity).toString();
								}
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										try {
											showSpinner(false);
											myShowDialog(DIALOG_ERROR);
										} catch (Exception e) {
										}
									}
								});
							}
						}
					});
					t.start();

				}
			}
		});

	}

	/**
	 * Shows or hides the container holding the custom API URL field.
	 */
	private void showCustomUrl(boolean show) {
		LinearLayout l = (LinearLayout) findViewById(R.id.customurlbox);
		if (show)
			l.setVisibility(View.VISIBLE);
		else
			l.setVisibility(View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();

		// A blank account is the default, so a bad or missing id in the intent still gives an
		// empty form for a new account.
		account = new TwitterAccount();

		int account_id = -1;

		try {
			// The account id arrives as the intent's action string; a null or non-numeric action
			// throws, is ignored, and leaves the id at -1.
			account_id = Integer.parseInt(this.getIntent().getAction());
		} catch (Exception e) {
		}

		if (account_id > -1) {

			try {
				// Only accounts loaded from the database show the delete button; if loading fails
				// the blank account stays and the button stays hidden.
				account = new TwitterAccount(TwitterApiPlus.getDB(getBaseContext()), account_id);
				Button deleteButton = (Button) findViewById(R.id.delete);
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Dialog d = new AlertDialog.Builder(getContext()).setIcon(R.drawable.appicon_ut).setTitle(R.string.dialog_delete).setMessage(R.string.dialog_are_you_sure).setPositiveButton(R.string.alert_dialog_n_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										deleteAccount();
									}
								}).setNegativeButton(R.string.alert_dialog_n_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								/*
								 * User clicked Cancel, we do nothing
								 */
								dialog.dismiss();
							}
						}).create();
						d.show();
					}
				});

			} catch (Exception e) {
				Log.i(TAG, "Exception read account from db" + e);
			}

		}

		amUsername.setText(account.getUsername());
		amPassword.setText(account.getPassword());
		mEnableSSL.setChecked(account.isEnableSSL());
		mDefaultAccount.setChecked(account.isDefaultAccount());
		mRememberme.setChecked(account.isRememberMe());
		
		

		// Twitter accounts authenticate through OAuth, so the password row is hidden, a filled
		// username is locked, and the button label depends on whether a token is already stored.
		if (account.isTwitter()) {
			if (amUsername.getText().toString().length() > 0)
				amUsername.setEnabled(false);
			if (account.has_credentials())
				authorize_button.setText(R.string.re_authorize_twidroyd);
			else
				authorize_button.setText(R.string.authorize_twidroyd);

			amPassword.setVisibility(View.GONE);
			findViewById(R.id.password_label).setVisibility(View.GONE);
		}

		// Once credentials exist the service can no longer be switched, so the spinner is hidden.
		if (account.has_credentials())
			mApiSpinner.setVisibility(View.GONE);

		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, mAPINames);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mApiSpinner.setAdapter(adapter2);
		// The stored URL is mapped back to a spinner index; passing false selects it without
		// animation. An unknown URL lands on position 3, and the box is filled so the saved URL
		// stays visible and editable.
		mApiSpinner.setSelection(getStringPos(account.getApiUrl(), SmAPIPoints), false);
		if (getStringPos(account.getApiUrl(), SmAPIPoints) == CUSTOM_ACCOUNT_LIST_POS) {
			amcustomApiBaseUrl.setText(account.getApiUrl());
			showCustomUrl(true);
		} else
			showCustomUrl(false);

		mApiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Position 0 is Twitter: authorize is shown and save only when a token already
				// exists. Every other service uses a password, hides authorize, and forces SSL off
				// and hidden.
				if (mApiSpinner.getSelectedItemPosition() == 0) {
					mEnableSSL.setVisibility(View.VISIBLE);
					showCustomUrl(false);
					amPassword.setVisibility(View.GONE);
					authorize_button.setVisibility(View.VISIBLE);
					findViewById(R.id.password_label).setVisibility(View.GONE);
					
					
					if (account.has_credentials())
						save_login_button.setVisibility(View.VISIBLE);
					else
						save_login_button.setVisibility(View.GONE);
						
				} else {
					findViewById(R.id.password_label).setVisibility(View.VISIBLE);
					amPassword.setVisibility(View.VISIBLE);
					authorize_button.setVisibility(View.GONE);
					save_login_button.setVisibility(View.VISIBLE);
					if (mApiSpinner.getSelectedItemPosition() == CUSTOM_ACCOUNT_LIST_POS)
						showCustomUrl(true);
					else
						showCustomUrl(false);

					mEnableSSL.setChecked(false);
					mEnableSSL.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		Log.i(TAG, "API Spinner:   " + getStringPos(account.getApiUrl(), SmAPIPoints) + " >>" + account.getApiUrl());

	}



	/**
	 * Turns the account's stored login into OAuth credentials through the shared API, then records
	 * whether the user's profile is protected.
	 */
	private class TransparentGetCredentialsTask extends AsyncTask<TwitterAccount, Void, TwitterAccount> {

		ProgressDialog authDialog;

		@Override
		protected void onPreExecute() {
			showLoadingDialog(getText(R.string.account_verifying).toString());
		}

		@Override
		protected TwitterAccount doInBackground(TwitterAccount... accounts) {
			TwitterAccount account = null;

			try {
				account = TwitterApiPlus.getInstance().getTwitterApi().getTransparentOAUTHCredentials(accounts[0]);
				try {
					TwitterApiWrapper capi = new TwitterApiWrapper(account);
					User u = capi.show(account.getUsername());
					account.setProtected(u.isProtectedUser());
				} catch (Exception e) {
					// If the profile lookup fails the account is treated as protected.
					account.setProtected(true);
				}

			} catch (Exception e) {
				// Any failure in the credential exchange yields null, which onPostExecute reports
				// as an invalid login.
				account = null;
			}

			return account;
		}

		@Override
		protected void onPostExecute(TwitterAccount account) {
			hideLoadingDialog();
			// Only an account that came back with OAuth credentials is stored; the server time
			// stamp, when one has been seen, becomes the starting point for direct-message checks.
			if ((account != null) && account.isOAUTH()) {
				SQLiteDatabase db = TwitterApiPlus.init(getBaseContext());
				if (TwitterApiWrapper.server_time_stamp > 0) {
					application.getPrefs().setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
				}
				application.getPrefs().setSetupComplete();
				account.save(db);
				if (account.isOAUTH()) {
					PostUpService.flurfunk(getBaseContext(), TwitterApiPlus.getDB(getBaseContext()), account, getText(R.string.product_name).toString(), getText(R.string.version_info).toString(), TwitterApiPlus.getInstance()
							.getTwitterApi().getOAuthKeys());
				}
				FlurryAgent.onEvent("activate/" + account.serviceName() + "_");
				finish();
			} else {
				popupMessage = getText(R.string.invalid_login).toString();
				myShowDialog(DIALOG_ERROR);
			}
		}
	}


	
	
	/**
	 * Checks the activity's account with its current credentials and sends the user to the token
	 * request screen when that check does not pass.
	 */
	private class TransparentGetCredentialsTaskviaWeb extends AsyncTask<TwitterAccount, Void, TwitterAccount> {

		ProgressDialog authDialog;

		@Override
		protected void onPreExecute() {
			showLoadingDialog(getText(R.string.account_verifying).toString());
		}

		@Override
		protected TwitterAccount doInBackground(TwitterAccount... accounts) {
			
			try {
				// Works on the activity's account field rather than the task argument; both click
				// handlers pass that same object.
				TwitterApiWrapper capi = new TwitterApiWrapper(account);
				// A failed login check or any exception returns null, and onPostExecute turns null
				// into a token request instead of an error dialog.
				if(!capi.isLoginCorrect())
					return null;
				else{
					User u = capi.show(account.getUsername());
					account.setProtected(u.isProtectedUser());
				}

			} catch (Exception e) {
				account.setProtected(true);
				return null;
			}
			
			try {
				return account;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(TwitterAccount result) {
			hideLoadingDialog();
			// Verified accounts are saved the same way as in the transparent task, and the server
			// ping runs only when the account holds OAuth credentials.
			if (result != null){
				SQLiteDatabase db = TwitterApiPlus.init(getBaseContext());
				if (TwitterApiWrapper.server_time_stamp > 0) {
					application.getPrefs().setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
				}
				application.getPrefs().setSetupComplete();
				account.save(db);
				if (account.isOAUTH()) {
					PostUpService.flurfunk(getBaseContext(), TwitterApiPlus.getDB(getBaseContext()), account, getText(R.string.product_name).toString(), getText(R.string.version_info).toString(), TwitterApiPlus.getInstance()
							.getTwitterApi().getOAuthKeys());
				}
				
				FlurryAgent.onEvent("activate/" + account.serviceName() + "_");
				finish();
			}
			else {
				
				
				// The username travels as the intent's action; the result comes back through
				// onActivityResult with request code 999.
				Intent tokenActivity = new Intent(GalvibexAccount.this, RequestTokenActivity.class);
				tokenActivity.setAction(account.getUsername());
				startActivityForResult(tokenActivity, 999);
			
			}
		}
	}


	public void showTweetBox(boolean show) {

	}

	public void updateTweets() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The delete entry is offered only while at least one account is loaded.
		if (TwitterApiPlus.getInstance().getAccounts().size() > 0)
			menu.add(0, DELETE_ACCOUNT_MENU_ID, 1, getText(R.string.menu_delete_account)).setIcon(R.drawable.icon_trash);
		return true;
	}

	
	/**
	 * Removes the account's cached data by id before deleting its own row, then reloads the list
	 * and returns to the accounts screen.
	 */
	public void deleteAccount() {
		TwitterApiPlus.getInstance().cleanupDbByAccountId(account.getAccount_id());
		account.delete(TwitterApiPlus.getDB(getBaseContext()));
		Toast.makeText(this, getText(R.string.account_deleted), Toast.LENGTH_LONG).show();
		TwitterApiPlus.getInstance().reloadAccounts();
		Intent intent = new Intent(GalvibexAccount.this, GalvibexAccounts.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		case DELETE_ACCOUNT_MENU_ID:
			deleteAccount();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void populateTitleBarDescription() {

	}


	/**
	 * Linear search that runs until a match; running past the end, a null array or a null value
	 * throws and yields 3. For example, "identi.ca/api" returns 1 and "example.org/api" returns 3.
	 */
	public static int getStringPos(String parStrValue, String[] sPlait) {
		int jLoop = 0;
		try {
			for (jLoop = 0; !sPlait[jLoop].equals(parStrValue); jLoop++)
				;
		} catch (Exception e) {
			jLoop = 3;// unknown values map to CUSTOM_ACCOUNT_LIST_POS
		}
		return jLoop;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.i(TAG, "onActivityResult.onActivityResult: " + requestCode + " / " + resultCode);

		super.onActivityResult(requestCode, resultCode, intent);

		// Whatever the token screen returned, this screen closes, so the account list is shown
		// next.
		finish();

	}


}
