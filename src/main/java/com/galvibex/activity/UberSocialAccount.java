/*
 * Lets the user add, edit, re-authorize or delete a stored account. onCreate finds the views and
 * wires the Save and Authorize handlers. onStart rebuilds twitterAccount from the intent action
 * and fills the form and the service spinner. Both handlers copy the form into twitterAccount
 * before checking it. Twitter accounts are checked by TransparentGetCredentialsTaskviaWeb, which
 * falls back to RequestTokenActivity with request code 999. Other services are checked on a new
 * thread that posts UI work through handler. On success the account is saved to db, setup is
 * marked complete and the screen finishes.
 */
package com.galvibex.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.galvibex.R;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.RTLModeHelper;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.net.oauth.Keys;
import com.galvibex.oauth.RequestTokenActivity;
import com.galvibex.ui.widgets.AlertDialog;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Account creation/update screen. 
 */
public class UberSocialAccount extends UberSocialBaseActivity{
	/**
	 * serviceNames and apiUrls run in parallel by index, so spinner position i selects apiUrls[i].
	 * Index 3 is the custom entry, and onCreate overwrites its label.
	 */
	static final String[] serviceNames = { "Twitter", "Identi.ca", "Wozai.cc", "Other" };
	static final String[] apiUrls = { "api.twitter.com/1.1", "identi.ca/api", "api.wozai.cc", "other"};
	/**
	 * Not final because onCreate rebuilds it after localizing index 3, so the adapter built in
	 * onStart shows the translated label.
	 */
	static ArrayList<String> serviceNameList = new ArrayList<String>(
			Arrays.asList(serviceNames));
	/**
	 * getCurrentApiUrl looks up the selected spinner position here, except at position 3.
	 */
	static final ArrayList<String> apiUrlList = new ArrayList<String>(Arrays.asList(apiUrls));
	
	/**
	 * The account being edited. It is replaced on every onStart, changed by the click handlers,
	 * and read by the background tasks and the worker thread.
	 */
	TwitterAccount twitterAccount;
	private EditText amUsername;
	private EditText amPassword;
	private EditText amcustomApiBaseUrl;
	
	private CheckBox mDefaultAccount;
	private Spinner mApiSpinner;
	/**
	 * Taken from the shared TwitterApiPlus instance when the activity object is created. Every
	 * load, save and delete on this screen uses it.
	 */
	private SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();

	private final String TAG = "TwidroydAccount";

	/**
	 * The prefix comes from Package.toString rather than the bare package name, so receivers must
	 * use this same constant to match.
	 */
	public static final String NEED_REFRESH_ACCOUNTS_BROADCAST = UberSocialAccount.class.getPackage() + ".NEED_REFRESH_ACCOUNTS_BROADCAST";

	private static final int DELETE_ACCOUNT_MENU_ID = 2;

	Button saveButton;
	Button authorizeButton;

	/**
	 * These base-class hooks stay empty because this screen shows no timeline and no tweet box.
	 */
	@Override
	public void updateTweets() {

	}

	public void showTweetBox(boolean show) {
		// ignore the paremeter. we don't want a tweet box here
	}

	@Override
	protected void showTweets(boolean show) {
	}

	/**
	 * Position 3 ("Other") returns whatever is typed in the custom URL box, never the "other"
	 * entry. Any other position indexes apiUrlList; for example, position 1 gives "identi.ca/api".
	 */
	private String getCurrentApiUrl() {
		if (mApiSpinner.getSelectedItemPosition() == 3)
			return amcustomApiBaseUrl.getText().toString();
		return apiUrlList.get(mApiSpinner.getSelectedItemPosition());
	}

	
	/**
	 * GONE rather than INVISIBLE, so the hidden box takes no layout space.
	 */
	private void showCustomUrl(boolean show){
		RelativeLayout cus = (RelativeLayout) findViewById(R.id.customurlbox);
		if (show){
			cus.setVisibility(View.VISIBLE);
		}else{
			cus.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Cached data is cleaned up by account id and user id first, while the object still holds
	 * them, and only then is the row deleted. The accounts are then reloaded and the broadcast is
	 * sent so other screens refresh before this one closes.
	 */
	public void deleteAccount() {

		app.getCachedApi().cleanupDbByAccountId(twitterAccount.getAccountId(),
				twitterAccount.getUser_id());
		twitterAccount.delete(db);
		Toast.makeText(UberSocialAccount.this,
				getTxt(R.string.account_deleted), Toast.LENGTH_LONG).show();

		app.getCachedApi().reloadAccounts();
		sendBroadcast( new Intent( NEED_REFRESH_ACCOUNTS_BROADCAST ) );

		finish();
	}
	
	/**
	 * Request code 999 is the RequestTokenActivity started by the web task. Only RESULT_OK sends
	 * the refresh broadcast, but the screen finishes on any result, including cancel.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		UCLogger.i(TAG, "onActivityResult.onActivityResult: " + requestCode + " / " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		
		if ( requestCode == 999 && resultCode == Activity.RESULT_OK )
			sendBroadcast( new Intent( NEED_REFRESH_ACCOUNTS_BROADCAST ) );
		finish();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// This changes the shared static array. The list is rebuilt because the one made when the
		// class loaded still holds the old label.
		serviceNames[3] = getTxt(R.string.other_account).toString();
		serviceNameList = new ArrayList<String> (
				Arrays.asList(serviceNames));
		setContentView(R.layout.dialog_login);
		// Created on the UI thread, so posts from the worker thread in the Save handler run on the
		// UI thread.
		handler = new Handler();
		amUsername = (EditText) findViewById(R.id.username);
		amPassword = (EditText) findViewById(R.id.password);
		amcustomApiBaseUrl = (EditText) findViewById(R.id.amcustomApiBaseUrl);

		mApiSpinner = (Spinner) findViewById(R.id.api_spinner);
		mDefaultAccount = (CheckBox) findViewById(R.id.defaultaccount);

		saveButton = (Button) findViewById(R.id.save);

		LinearLayout rootView = (LinearLayout) findViewById(R.id.login_root_view);

		RTLModeHelper.setupRTLModeToEditText(amcustomApiBaseUrl);
		RTLModeHelper.setupRTLGravityToEditText(rootView, amUsername);
		RTLModeHelper.setupRTLModeToEditText(amPassword);

		// The service chooser starts hidden, yet the spinner's selection still drives
		// getCurrentApiUrl and the visibility rules in onStart.
		findViewById(R.id.api_spinner_label).setVisibility(View.GONE);
		mApiSpinner.setVisibility(View.GONE);

		authorizeButton = ((Button) findViewById(R.id.authorize));
		// The form is copied into the account, which is persisted now only if it already has a row
		// (accountId > 0). A new account is saved only after the web task confirms it.
		authorizeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (twitterAccount.getUsername().equals(
						amUsername.getText().toString())) {
					twitterAccount.getApiUrl().equals(getCurrentApiUrl());
				}

				amUsername.setEnabled(false);
				twitterAccount.setPassword(amPassword.getText().toString());
				twitterAccount.setUsername(amUsername.getText().toString());
				twitterAccount.setDefaultAccount(mDefaultAccount.isChecked());
				twitterAccount.setApiUrl(getCurrentApiUrl());

				if (twitterAccount.getAccountId() > 0) {
					twitterAccount.save(db);

				}

				new TransparentGetCredentialsTaskviaWeb()
						.execute(twitterAccount);
			}
		});

		// twitterAccountUpdated is true when the username or the API URL differs from the stored
		// values. For example, the same name moved from Twitter to identi.ca gives true, and the
		// worker then runs cleanupAllData.
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean twitterAccountUpdated = false;

				if (twitterAccount.getUsername().equals(
						amUsername.getText().toString())
						&& twitterAccount.getApiUrl().equals(
								getCurrentApiUrl())) {
					twitterAccountUpdated = false;
				} else {
					twitterAccountUpdated = true;
				}

				amUsername.setEnabled(false);
				twitterAccount.setPassword(amPassword.getText().toString());
				twitterAccount.setUsername(amUsername.getText().toString());
				twitterAccount.setDefaultAccount(mDefaultAccount.isChecked());
				twitterAccount.setApiUrl(getCurrentApiUrl());

				// Twitter follows the same path as Authorize. Other services are checked on a new
				// thread so the login calls do not block the UI thread.
				if (twitterAccount.isTwitter()) {

					if (twitterAccount.getAccountId() > 0)
						twitterAccount.save(db);

					new TransparentGetCredentialsTaskviaWeb()
							.execute(twitterAccount);

				} else {
					// create a new account or update old account
					final boolean changed = twitterAccountUpdated;
					new Thread(new Runnable() {
						
						public void run() {
							// user is changing twitter account clean up old
							// account data
							if (changed) {
								UCLogger
										.i(TAG,
										"Cleanup account data after account has been changed");
								twitterAccount.cleanupAllData(db);
							}

							// OAuth tokens and the user id are cleared so the check relies only on
							// username and password, and no id from a previous account survives.
							twitterAccount.setOAUTHCredentials(null, null);
							try {
								// reset tokens/userid just in case
								// we are overriding any info
								UCLogger.i(TAG, ">>>>Changed Galvibex Account");
								twitterAccount.setUser_id(-1L);
								reconnectOnFailure = true;

								try {
									// errorMessage is set before the dialog with id 1 is posted.
									// Every failure path on this screen uses that same dialog id.
									if (twitterAccount.getUsername().contains(
											"@")) {
										errorMessage = getTxt(
												R.string.invalid_username_with_at)
												.toString();
										handler.post(new Runnable() {
											public void run() {
												try {
													showSpinner(false);
													CrashAvoidanceHelper
															.showDialog(
																	UberSocialAccount.this,
																	1);
												} catch (Exception e) {
												}
											}
										});
									}
									handler.post(new Runnable() {
										public void run() {
											try {
												showLoadingDialog(getTxt(
														R.string.account_verifying)
														.toString());
											} catch (Exception e) {
											}
										}
									});
									// The shared cached API must hold this account before
									// isLoginCorrect, so the check uses the credentials just
									// entered.
									app.getCachedApi().getTwitterApi()
											.setAccount(twitterAccount);

									UCLogger.i(TAG, ">>>>Changed Galvibex Account");
									app.getCachedApi().getTwitterApi()
											.setAccount(twitterAccount);

									// Success needs both a correct login and a positive value back
									// from setUser_id. Otherwise the loading dialog is swapped for
									// the error dialog and the thread returns.
									if (app.getCachedApi().getTwitterApi()
											.isLoginCorrect()) {
										if (twitterAccount
												.setUser_id(app
														.getCachedApi()
														.getTwitterApi()
														.getUserId()) > 0) {

											twitterAccount.save(db);
											setResult(Activity.RESULT_OK);

											handler.post(new Runnable() {
												public void run() {
													try {
														hideLoadingDialog();
													} catch (Exception e) {
													}
												}
											});
										} else {
											UCLogger
													.i(TAG,
															">>>>>>>>>>>>> Login INCORRECT <<<<<<<<<");
											errorMessage = getTxt(
													R.string.invalid_login)
													.toString();
											handler.post(new Runnable() {
												public void run() {
													try {
														hideLoadingDialog();
														CrashAvoidanceHelper
																.showDialog(
																		UberSocialAccount.this,
																		1);
													} catch (Exception e) {
													}
												}
											});
											return;
										}
									} else {
										UCLogger.i(TAG, ">>>>>>>>>>>>> Login INCORRECT <<<<<<<<<");
										errorMessage = getTxt(
												R.string.invalid_login)
												.toString();
										handler.post(new Runnable() {
											public void run() {
												try {
													hideLoadingDialog();
													CrashAvoidanceHelper
															.showDialog(
																	UberSocialAccount.this,
																	1);
												} catch (Exception e) {
												}
											}
										});
										return;
									}

								} catch (TwitterException e) {
									// Rethrown to the outer catch, which turns the reason code
									// into a message.
									throw e;
								}
								// Reached only after a verified login. The analytics label is the
								// service name plus "_" for Twitter or Wozai, and "other" for
								// anything else.
								app.getPrefs().setSetupComplete();

								if (twitterAccount.isTwitter()
										|| twitterAccount.isWozai()) {
									AnalyticsHelper.trackEvent("activate",
											twitterAccount.serviceName() + "_");
								} else {
									AnalyticsHelper.trackEvent("activate",
											"other");
								}

								// finish, the account reload and starting GalvibexAccounts all run
								// on the worker thread.
								finish();
								
								app.getCachedApi().reloadAccounts();

								Intent intent = new Intent(UberSocialAccount.this, GalvibexAccounts.class);
								startActivity(intent);
								
							} catch (TwitterException e) {
								errorMessage = e.toString();
								// Reason 3 becomes the invalid-login text and reason 9 the
								// over-capacity text. Any other reason keeps e.toString().
								if (e.getReason() == 3) {
									errorMessage = getTxt(
											R.string.invalid_login).toString();

								}
								if (e.getReason() == 9) {
									errorMessage = getTxt(
											R.string.alert_over_capacity)
											.toString();

								}
								handler.post(new Runnable() {
									public void run() {
										try {
											showSpinner(false);
											CrashAvoidanceHelper
													.showDialog(
															UberSocialAccount.this,
															1);
										} catch (Exception e) {
										}
									}
								});
							}

						}

					}).start();
				}
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();

		
		// The intent action carries the account id as a decimal string. A missing or non-numeric
		// action leaves -1, which means a new, empty account.
		twitterAccount = new TwitterAccount();
		int accountId = -1;
		try {
			accountId = Integer.parseInt(getIntent().getAction());
		} catch (Exception e) {
		}

		if (accountId > -1) {
			try {
				// If loading fails, the error is logged and the form shows the blank account. The
				// delete button appears only when the load succeeded.
				twitterAccount = new TwitterAccount(db, accountId);

				Button delButton = (Button) findViewById(R.id.delete);
				delButton.setVisibility(View.VISIBLE);

				delButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Asks for confirmation before deleteAccount removes the data and closes
						// the screen.
						new AlertDialog.Builder(UberSocialAccount.this)
								.setIcon(R.drawable.appicon_ut)
								.setTitle(R.string.dialog_delete)
								.setMessage(R.string.dialog_are_you_sure)
								.setPositiveButton(
										R.string.alert_dialog_n_yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												deleteAccount();

											}
										})
								.setNegativeButton(
										R.string.alert_dialog_n_no,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												/* User clicked Cancel */
												dialog.dismiss();
											}
										}).create().show();
					}

				});

			} catch (Exception e) {
				UCLogger.i(TAG, "Exception read account from db" + e);
			}
		}

		amUsername.setText(twitterAccount.getUsername());
		amPassword.setText(twitterAccount.getPassword());
		mDefaultAccount.setChecked(twitterAccount.isDefaultAccount());

		// For Twitter, a non-empty username is locked and the password field is hidden. The
		// Authorize label depends on whether credentials are already stored.
		if (twitterAccount.isTwitter()) {

			if (amUsername.getText().toString().length() > 0) {
				amUsername.setEnabled(false);
			}
			
			if (twitterAccount.has_credentials()) {
				authorizeButton.setText(R.string.re_authorize_twidroyd);
			} else {
				authorizeButton.setText(R.string.authorize_twidroyd);
			}
			amPassword.setVisibility(View.GONE);
			findViewById(R.id.password_label).setVisibility(View.GONE);
		}
		
		if (twitterAccount.has_credentials()) {
			mApiSpinner.setVisibility(View.GONE);
		}

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				UberSocialAccount.this, R.layout.simple_spinner_item,
				serviceNameList);

		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mApiSpinner.setAdapter(spinnerArrayAdapter);

		// An unknown URL maps to position 3, and the custom box is then prefilled with the stored
		// URL.
		mApiSpinner.setSelection(getStringPos(twitterAccount.getApiUrl(),
				apiUrls), false);
		if (getStringPos(twitterAccount.getApiUrl(), apiUrls) == 3) {
			amcustomApiBaseUrl.setText(twitterAccount.getApiUrl());
			showCustomUrl(true);

		} else {
			showCustomUrl(false);
		}

		mApiSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Position 0 (Twitter) hides the password and the custom URL and shows Authorize,
				// with Save shown only if credentials exist. Other positions show the password and
				// Save, and the custom URL box only at 3.
				if (mApiSpinner.getSelectedItemPosition() == 0) {
					showCustomUrl(false);
					amPassword.setVisibility(View.GONE);
					authorizeButton.setVisibility(View.VISIBLE);
					findViewById(R.id.password_label).setVisibility(View.GONE);
					if (twitterAccount.has_credentials()) {
						saveButton.setVisibility(View.VISIBLE);
					} else {
						saveButton.setVisibility(View.GONE);
					}
				} else {
					findViewById(R.id.password_label).setVisibility(
							View.VISIBLE);
					amPassword.setVisibility(View.VISIBLE);
					authorizeButton.setVisibility(View.GONE);
					saveButton.setVisibility(View.VISIBLE);

					if (mApiSpinner.getSelectedItemPosition() == 3) {
						showCustomUrl(true);
					} else {
						showCustomUrl(false);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		UCLogger.i(TAG,
				"API Spinner:   " + getStringPos(twitterAccount.getApiUrl(), apiUrls)
						+ " >>" + twitterAccount.getApiUrl());

	}

	/**
	 * Linear search for value. If it is not found, or value is null, the index runs past the end,
	 * and the caught exception returns 3. For example, "identi.ca/api" gives 1 and
	 * "example.org/api" gives 3.
	 */
	public static int getStringPos(String value, String[] values) {
		try {

			int i = 0;
			while (!values[i].equals(value))
				i++;
			return i;
		} catch (Exception e) {

			return 3;
		}
	}

	/**
	 * Fetches OAuth credentials through getTransparentOAUTHCredentials, then looks up the user
	 * with a new wrapper to set the protected flag. If that lookup fails, the account is marked
	 * protected, and any failure of the first call returns null.
	 */
	private class TransparentGetCredentialsTask extends
			AsyncTask<TwitterAccount, Void, TwitterAccount> {

		@Override
		protected TwitterAccount doInBackground(TwitterAccount... arg0) {
			try {
				TwitterAccount ta = app.getCachedApi().getTwitterApi()
						.getTransparentOAUTHCredentials(arg0[0]);

				try {
					TwitterApiWrapper twitterApi = new TwitterApiWrapper(ta,
							new Keys(UberSocialAccount.this.getApplicationContext()), 
							app.getPrefs().isSolroNexAPIActive(),
							app.getPrefs().isSolroNexLoggerAPIActive());

					User user = twitterApi.show(ta.getUsername());
					ta.setProtected(user.isProtectedUser());
				} catch (Exception e) {
					ta.setProtected(true);
				}
				return ta;
			} catch (Exception e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(TwitterAccount ta) {
			hideLoadingDialog();

			// A null result or a non-OAuth account counts as a failed login.
			if (ta == null || !ta.isOAUTH()) {
				errorMessage = getTxt(R.string.invalid_login).toString();
				CrashAvoidanceHelper.showDialog(UberSocialAccount.this, 1);
			} else {
				
				// A positive static server timestamp from the wrapper is stored as the last
				// direct-message check time.
				if (TwitterApiWrapper.server_time_stamp > 0) {
					app.getPrefs().setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
				}
				
				app.getPrefs().setSetupComplete();
				ta.save(db);
				AnalyticsHelper.trackEvent("activate", ta.serviceName() + "_");
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog(getTxt(R.string.account_verifying).toString());
		}
	}

	/**
	 * Checks the credentials already on the twitterAccount field, which is the same object the
	 * handlers pass in. It returns the account only if the login and the user lookup both succeed.
	 * Null triggers the browser authorization in onPostExecute.
	 */
	private class TransparentGetCredentialsTaskviaWeb extends
			AsyncTask<TwitterAccount, Void, TwitterAccount> {

		@Override
		protected TwitterAccount doInBackground(TwitterAccount... arg0) {
			try {
				TwitterApiWrapper twitterApi = new TwitterApiWrapper(twitterAccount,
						new Keys(UberSocialAccount.this.getApplicationContext()), 
						app.getPrefs().isSolroNexAPIActive(),
						app.getPrefs().isSolroNexLoggerAPIActive());

				if (twitterApi.isLoginCorrect()) {

					try {
						User user = twitterApi.show(twitterAccount
								.getUsername());
						twitterAccount.setProtected(user.isProtectedUser());
					} catch (Exception e) {
						twitterAccount.setProtected(true);
						return null;

					}
					return twitterAccount;
				} else {
					return null;
				}
			} catch (Exception e) {
				// Marks the account protected and falls through to return null, which leads to
				// browser authorization.
				twitterAccount.setProtected(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(TwitterAccount ta) {
			hideLoadingDialog();

			if (ta == null) {
				// The username goes in as the action, and the result comes back to
				// onActivityResult under code 999.
				Intent intent = new Intent(UberSocialAccount.this, RequestTokenActivity.class);
				intent.setAction(twitterAccount.getUsername());
				UberSocialAccount.this.startActivityForResult(intent,
						999);
			} else {

				if (TwitterApiWrapper.server_time_stamp > 0) {
					app.getPrefs().setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
				}
				
				app.getPrefs().setSetupComplete();
				twitterAccount.save(db);
				AnalyticsHelper.trackEvent("activate", twitterAccount.serviceName() + "_");
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog(getTxt(R.string.account_verifying).toString());
		}
	}


}
