/*
 * Runs the first-run login screen: the user picks a service from a spinner, enters credentials and
 * presses the login button, and the account is checked in the background before it is saved.
 * Twitter accounts go through TransparentGetCredentialsTask, which fetches OAuth credentials.
 * Other services are checked on a plain worker thread with a username and password login check,
 * and on success that path also starts GalvibexClient. On every failure path the message is put in
 * popupMessage and DIALOG_ERROR is shown on the UI thread. An analytics session is opened in
 * onStart and closed in onStop.
 */
package com.galvibex;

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
import com.galvibex.activity.GalvibexAccount;
import com.galvibex.misc.TweetUpService;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class LoginDialog extends Activity {
    static final int DIALOG_ERROR = 1;
    static final int DIALOG_LOADING_PROGRESS = 60;
    static final String TAG = "LoginDialog";
    /**
     * Holds the text for the next error dialog. The worker thread or the task writes it, and
     * onCreateDialog and onPrepareDialog read it, so it must be set before
     * myShowDialog(DIALOG_ERROR) is called.
     */
    String popupMessage;
    TwitterAccount account;
    GalvibexPreferences prefs;
    /**
     * Created on the UI thread in onCreate, so Runnables posted to it from the login thread can
     * safely dismiss and show dialogs.
     */
    Handler mHandler;
    /**
     * showLoadingDialog replaces this on each call, so hideLoadingDialog only dismisses the most
     * recently shown progress dialog.
     */
    private ProgressDialog dialogLoading;
    private EditText amUsername;
    private EditText amPassword;
    private EditText amcustomApiBaseUrl;
    private CheckBox mEnableSSL;
    private CheckBox mDefaultAccount;

    private CheckBox mRememberme;
    private Spinner mApiSpinner;

    /**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Puts the localized label into slot 3 of the shared static name array, which is the
        // custom-URL entry tested elsewhere, and then copies the array into the list that backs
        // the spinner.
        GalvibexAccount.SmAPINames[3] = getText(R.string.other_account).toString();
        GalvibexAccount.mAPINames = new ArrayList<String>(Arrays.asList(GalvibexAccount.SmAPINames));

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_login);

        prefs = new GalvibexPreferences(this);
        mHandler = new Handler();

        amUsername = (EditText) findViewById(R.id.username);
        amPassword = (EditText) findViewById(R.id.password);
        mEnableSSL = (CheckBox) findViewById(R.id.enablessl);
        mDefaultAccount = (CheckBox) findViewById(R.id.defaultaccount);
        mRememberme = (CheckBox) findViewById(R.id.rememberme);
        amcustomApiBaseUrl = (EditText) findViewById(R.id.amcustomApiBaseUrl);
        mApiSpinner = (Spinner) findViewById(R.id.api_spinner);

        // A new, empty account, so the form fields below start from its default values.
        account = new TwitterAccount();

        amUsername.setText(account.getUsername());
        amPassword.setText(account.getPassword());
        mEnableSSL.setChecked(account.isEnableSSL());
        mDefaultAccount.setVisibility(View.GONE);
        mRememberme.setChecked(account.isRememberMe());

        // Check if we're in a Right to Left language (Arabic)
        if (Locale.getDefault().getISO3Language().equals("ara")) {
            // Sets the window to 300 dp, converted to pixels and rounded by the +0.5; at density
            // 1.5 this is 300*1.5+0.5 = 450.5, which truncates to 450 px. The height is kept as it
            // is.
            final float SCALE = getResources().getDisplayMetrics().density;
            getWindow().setLayout((int) (300 * SCALE + 0.5f), getWindow().getAttributes().height);
        }

        Button save_login_button = (Button) findViewById(R.id.save);
        save_login_button.setText(R.string.button_login);
        findViewById(R.id.authorize).setVisibility(View.GONE); // the shared layout's Authorize is for GalvibexAccount

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, GalvibexAccount.mAPINames);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mApiSpinner.setAdapter(adapter2);
        // Passing false selects the first entry without animating the change.
        mApiSpinner.setSelection(0, false);

        account.setApiUrl(GalvibexAccount.SmAPIPoints[mApiSpinner.getSelectedItemPosition()]); // Default to Twitter
        // Position 3 of the endpoint array is the custom entry, and only that position shows the
        // custom URL box.
        if (GalvibexAccount.getStringPos(account.getApiUrl(), GalvibexAccount.SmAPIPoints) == 3) { // if other
            showCustomUrl(true);
        } else {
            showCustomUrl(false);
        }

        mApiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Position 0 offers the SSL checkbox. Any other service unchecks and hides it, so
                // the account saved on click has SSL turned off.
                if (mApiSpinner.getSelectedItemPosition() == 0) { // twitter
                    // Offer SSL
                    mEnableSSL.setVisibility(View.VISIBLE);
                    showCustomUrl(false);
                } else {
                    if (mApiSpinner.getSelectedItemPosition() == 3) { // other
                        showCustomUrl(true);
                    } else {
                        showCustomUrl(false);

                    }
                    // else, hide SSL option and disable ssl connection
                    mEnableSSL.setChecked(false);
                    mEnableSSL.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        Log.i(TAG, "API Spinner:   " + GalvibexAccount.getStringPos(account.getApiUrl(), GalvibexAccount.SmAPIPoints) + " >>" + account.getApiUrl());

        // Save/login button
        save_login_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Copies the form into the account, trimming the username and password. The
                // account is marked as the default, and the endpoint is taken from the spinner
                // position, which isTwitter then uses to choose the path.
                account.setPassword(amPassword.getText().toString().trim());
                account.setUsername(amUsername.getText().toString().trim());
                account.setEnableSSL(mEnableSSL.isChecked());
                account.setRememberMe(mRememberme.isChecked());
                account.setDefaultAccount(true);
                account.setApiUrl(GalvibexAccount.SmAPIPoints[mApiSpinner.getSelectedItemPosition()]);

                if (account.isTwitter()) {
                    // The Twitter path does the network work in an AsyncTask, which shows and
                    // hides its own progress dialog.
                    TransparentGetCredentialsTask better_twitter = new TransparentGetCredentialsTask();
                    better_twitter.execute(account);
                } else {
                    // Go the old way
                    showLoadingDialog(getText(R.string.info_verifiying_account));
                    // Clears the stored OAuth credentials before the username and password check
                    // below.
                    account.setOAUTHCredentials(null, null);
                    /* Check login */
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            // Reads the views from the worker thread. When the selected endpoint
                            // is the literal "other", the URL typed in the custom box replaces it.
                            if (GalvibexAccount.SmAPIPoints[mApiSpinner.getSelectedItemPosition()].equals("other")) {
                                account.setApiUrl(amcustomApiBaseUrl.getText().toString());
                            } else {
                                account.setApiUrl(GalvibexAccount.SmAPIPoints[mApiSpinner.getSelectedItemPosition()]);
                            }
                            try {
                                // Resets the user id so the check below only passes when the
                                // server returns a positive id.
                                account.setUser_id(-1);
                                TwitterApiWrapper capi = new TwitterApiWrapper(account);
                                try {
                                    // Twitter usernames containing "@" get a specific error
                                    // message, which is posted to the UI thread.
                                    if (account.isTwitter() && account.getUsername().contains("@")) {
                                        popupMessage = getText(R.string.invalid_username_with_at).toString();
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                try {
                                                    hideLoadingDialog();
                                                    myShowDialog(DIALOG_ERROR);
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }

                                    // Success needs both a correct login and a positive user id.
                                    // setUser_id returns the value it stores, so an id of 0 or -1
                                    // counts as a failure.
                                    if (capi.isLoginCorrect() && account.setUser_id(capi.getUserId()) > 0) {

                                        SQLiteDatabase db = TwitterApiPlus.init(LoginDialog.this);
                                        account.save(db);

                                        TweetUpService.flurfunk(TwitterApiWrapper.httpClient, LoginDialog.this, capi, db, account);

                                        if (prefs != null) {
                                            prefs.setSetupComplete();
                                        }
                                        // Sets RESULT_OK, starts the main client and sends the
                                        // analytics event before the activity is finished.
                                        setResult(RESULT_OK);

                                        Intent intent = new Intent(LoginDialog.this, GalvibexClient.class);
                                        startActivity(intent);

                                        if (account.isTwitter() || account.isWozai()) {
                                            // Twitter and Wozai accounts log their own service
                                            // name; every other service is grouped under
                                            // "activate/other".
                                            FlurryAgent.onEvent("activate/" + account.serviceName());
                                        } else {
                                            FlurryAgent.onEvent("activate/other");
                                        }
                                        finish();
                                    } else {
                                        // A rate-limit value below 1 means no calls are left, so
                                        // that case shows the rate-limit alert; for example 0
                                        // gives the rate-limit message and 150 gives the
                                        // invalid-login message.
                                        int ratelimit = capi.getRateLimitStatus();

                                        Log.d("LoginDialog", "Login Failed: Rate Limit: " + ratelimit);

                                        if (ratelimit < 1) {
                                            popupMessage = getText(R.string.alert_rate_limit).toString();
                                        } else {
                                            
                                            popupMessage = getText(R.string.invalid_login).toString();
                                        }

                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                try {
                                                    hideLoadingDialog();
                                                    myShowDialog(DIALOG_ERROR);
                                                } catch (Exception e) {
                                                }
                                            }
                                        });

                                    }
                                } catch (Exception e) {
                                    // Any exception in the inner block is rethrown as a
                                    // TwitterException with the invalid-login text, so the outer
                                    // catch handles it.
                                    Log.i(TAG, "Cant get User ID");
                                    throw new TwitterException(getText(R.string.invalid_login).toString());
                                }
                                // Runs after both the success branch and the failure branch to
                                // dismiss the progress dialog on the UI thread.
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            hideLoadingDialog();
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            } catch (TwitterException e) {
                                popupMessage = e.toString();
                                // Reason 3 replaces the raw exception text with the generic
                                // invalid-login message.
                                if (e.getReason() == 3) {
                                    popupMessage = getText(R.string.invalid_login).toString();
                                }
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            hideLoadingDialog();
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

        final Button button3 = (Button) findViewById(R.id.cancel);
        // With the cancel button hidden, the back key handled in onKeyDown is the only way to
        // leave without logging in.
        button3.setVisibility(View.GONE);

    }

    private void showCustomUrl(boolean show) {

        LinearLayout l = (LinearLayout) findViewById(R.id.customurlbox);
        if (show) {
            l.setVisibility(View.VISIBLE);
        } else {
            l.setVisibility(View.GONE);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRetVal = false;
        // The back key finishes the activity with RESULT_BACK_KEY so the caller can tell it apart
        // from a successful login; other keys are reported as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            bRetVal = true;
            setResult(GalvibexActivity.RESULT_BACK_KEY);
            finish();
        }
        return bRetVal;
    }

    protected void hideLoadingDialog() {
        // Does nothing when no progress dialog has been shown, and ignores errors from dismiss.
        if (dialogLoading != null) {
            try {
                dialogLoading.dismiss();
            } catch (Exception e) {
            }
        }
    }

    protected void showLoadingDialog(CharSequence message) {
        dialogLoading = new ProgressDialog(this);
        dialogLoading.setMessage(message);
        dialogLoading.setIndeterminate(true);
        // Cancelable, so the user can dismiss the spinner with back while the check keeps running.
        dialogLoading.setCancelable(true);
        dialogLoading.show();
    }

    protected Dialog onCreateDialog(int id) {
        Dialog d = super.onCreateDialog(id);
        if (d == null) {
            switch (id) {
            case DIALOG_ERROR: {
                // The OK button has an empty listener, so pressing it only closes the dialog.
                d = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setMessage(popupMessage).setTitle(getText(R.string.dialogtitle_error)).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();
                break;
            }
            default:
                // Ids other than DIALOG_ERROR produce no dialog.
                d = null;
                break;
            }
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Activity reuses the dialog it created the first time, so the message is set again here
        // on every show to pick up the current popupMessage.
        if (id == DIALOG_ERROR) {
            ((AlertDialog) dialog).setMessage(popupMessage);
        }
    }

    public void myShowDialog(int id) {
        try {
            // showDialog can throw, for example while the activity is finishing; the failure is
            // logged instead of crashing.
            showDialog(id);
        } catch (Exception e) {
            Log.i(TAG, "Show dialog failed " + id);
        }
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground fetches the
     * credentials off it, and onPostExecute saves the result or shows the error.
     */
    private class TransparentGetCredentialsTask extends AsyncTask<TwitterAccount, Void, TwitterAccount> {
        ProgressDialog authDialog;

        @Override
        protected void onPreExecute() {
            showLoadingDialog(getText(R.string.account_verifying).toString());
        }

        @Override
        protected TwitterAccount doInBackground(TwitterAccount... user) {
            TwitterAccount tAccount = null;
            try {

                // Get wrappered Api.
                TwitterApiWrapper capi = new TwitterApiWrapper(user[0]);
                // Any exception in this block turns the result into null, which onPostExecute
                // reports as an invalid login.
                tAccount = capi.getTransparentOAUTHCredentials(user[0]);

                if (tAccount != null && tAccount.isOAUTH()) {
                    TweetUpService.flurfunk(TwitterApiWrapper.httpClient, getBaseContext(), capi, TwitterApiPlus.getDB(getBaseContext()), tAccount);
                }
            } catch (Exception e) {
                tAccount = null;
            }

            return tAccount;

        }

        @Override
        protected void onPostExecute(TwitterAccount account) {
            hideLoadingDialog();
            if (account != null && account.isOAUTH()) {
                SQLiteDatabase db = TwitterApiPlus.init(getBaseContext());

                // The server timestamp is stored only when it is positive and preferences exist;
                // otherwise the last direct-message check is left unchanged.
                if (TwitterApiWrapper.server_time_stamp > 0 && prefs != null) {
                    // Save server time stamp
                    prefs.setLastDirectMessageCheck(db, TwitterApiWrapper.server_time_stamp);
                }
                account.save(db);
                FlurryAgent.onEvent("activate/" + account.serviceName());
                if (prefs != null) {
                    prefs.setSetupComplete();
                }
                // Unlike the password path, this finishes without setting a result or starting
                // GalvibexClient.
                finish();
            } else {
                hideLoadingDialog();
                popupMessage = getText(R.string.invalid_login).toString();
                myShowDialog(DIALOG_ERROR);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Turns off location reporting, sets low-power coarse criteria and opens the session with
        // the app key. onStop closes the session opened here.
        FlurryAgent.setLocationFixTimeoutMillis(1);
        FlurryAgent.setReportLocation(false);
        Criteria c = new Criteria();
        c.setPowerRequirement( Criteria.POWER_LOW );
        c.setAccuracy( Criteria.ACCURACY_COARSE );
        FlurryAgent.setLocationCriteria(c);
        FlurryAgent.onStartSession(this, GalvibexCustomization.FLURRY_APP_KEY);        
    }
    
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }    
    
}
