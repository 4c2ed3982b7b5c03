/*
 * A Twitter login form. It has username and password fields filled from a new TwitterAccount, a
 * remember-me box, a hidden API selector, and a custom-URL box shown only when the selected
 * service is the last ("other") entry. Login clicks go to LoginClickListener, and errors appear as
 * managed dialog id 1. openAskToFollow starts AskToFollow with request code 100, and this activity
 * finishes whenever that request returns. The static service arrays are parallel: index i of
 * serviceNames names the API at index i of serviceApiUrls.
 */
package com.galvibex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvibex.AppConstants;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helpers.ActionBarConfigurator;
import com.galvibex.helpers.ActivityConfigurator;
import com.galvibex.helpers.NotificationCounts;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.util.ActivityTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Displays dialog for establishing a connection to Twitter
 */
public class LoginDialog extends Activity {

    TwitterAccount twitterAccount;
    EditText usernameField;
    EditText passwordField;
    Spinner apiSpinner;
    CheckBox rememberMeBox;
    EditText customApiUrlField;
    Handler handler;
    private CheckBox defaultAccountBox;
    NotificationCounts settings;

    static final String dialogTag = "LoginDialog";
    String errorMessage;
    static final int errorDialogId = 1;
    static final int customServerDialogId = 2;
    private ProgressDialog progressDialog;
    /**
     * The array is final only as a reference; onCreate overwrites its last element with a
     * localized label, and that change is visible to every instance.
     */
    static final String[] serviceNames = { "Identi.ca", "Wozai.cc", "Other" };
    static final String[] serviceApiUrls = { "identi.ca/api", "api.wozai.cc", "other" };

    /**
     * This list is not final because onCreate replaces it with a copy that holds the localized
     * label.
     */
    static ArrayList serviceNameList = new ArrayList(Arrays.asList(serviceNames));
    static final ArrayList serviceApiUrlList = new ArrayList(Arrays.asList(serviceApiUrls));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UberSocialApplication application = UberSocialApplication.from(this);

        // Look up the "other" from the strings now that we have a context
        final int customServerType = serviceNames.length - 1;
        // With three services, customServerType is 3 - 1 = 2, so "Other" at index 2 is the entry
        // replaced.
        serviceNames[customServerType] = getText(R.string.other_account).toString();
        // A new list is needed because the ArrayList built when the class loaded copied the array
        // and still contains "Other".
        serviceNameList = new ArrayList(Arrays.asList(serviceNames));
        setContentView(R.layout.main_login);

        ActivityConfigurator.configure(this, application);
        ActionBarConfigurator.setup(application, this, R.string.account_twitter_login, null, true);

        settings = application.getSettings();

        handler = new Handler();

        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        defaultAccountBox = (CheckBox) findViewById(R.id.defaultaccount);
        rememberMeBox = (CheckBox) findViewById(R.id.rememberme);
        customApiUrlField = (EditText) findViewById(R.id.amcustomApiBaseUrl);
        apiSpinner = (Spinner) findViewById(R.id.api_spinner);

        // The API selector is hidden
        View apiSpinnerLabel = findViewById(R.id.api_spinner_label);
        apiSpinnerLabel.setVisibility(View.GONE);
        apiSpinner.setVisibility(View.GONE);

        // Load saved settings if available
        twitterAccount = new TwitterAccount();
        usernameField.setText(twitterAccount.getUsername());
        passwordField.setText(twitterAccount.getPassword());
        defaultAccountBox.setVisibility(View.GONE);
        rememberMeBox.setChecked(twitterAccount.isRememberMe());

        setupAdvancedOptions();

        if (Locale.getDefault().getISO3Language().equals("ara")){
            final float scale = getResources().getDisplayMetrics().density;
            // Converts 300 dp to pixels, with +0.5 rounding to the nearest pixel. For example,
            // density 1.5 gives 450.5, which becomes 450. The window height is left unchanged.
            int pixels = (int) (300 * scale + 0.5f);   
            getWindow().setLayout(pixels, getWindow().getAttributes().height);
        }
        Button saveButton = (Button) findViewById(R.id.save);
        saveButton.setText(R.string.button_login);
        ArrayAdapter apiSpinnerAdapter = new ArrayAdapter(this, R.layout.simple_spinner_item, serviceNameList);
        apiSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        apiSpinner.setAdapter(apiSpinnerAdapter);

        // Setup custom field iff needed
        twitterAccount.setApiBaseUrl(serviceApiUrls[apiSpinner.getSelectedItemPosition()]);
        // The URL's position in serviceApiUrls is compared with the custom index 2. Position 0 is
        // not 2, so at start the custom box is hidden.
        if (UberSocialAccount.indexOf(twitterAccount.getApiBaseUrl(), serviceApiUrls) == customServerType) {
            setCustomUrlVisible(true);
        } else {
            setCustomUrlVisible(false);

        }

        apiSpinner.setOnItemSelectedListener(new ApiSpinnerSelectionListener(this));
        saveButton.setOnClickListener(new LoginClickListener(this));

        Button cancelButton = (Button) findViewById(R.id.cancel);
        if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
        }

    }

    private void setupAdvancedOptions() {
        TextView advancedOptions = (TextView) findViewById(R.id.setup_advanced_options);
        advancedOptions.setTextColor(0xFF179CC7);
        advancedOptions.setOnClickListener(new AdvancedOptionsClickListener(this));
    }

    private void setCustomUrlVisible(boolean makeVisible) {
        LinearLayout customUrlBox = (LinearLayout) findViewById(R.id.customurlbox);
        // If the layout has no customurlbox, the call does nothing.
        if (customUrlBox != null) {
            if (makeVisible) {
                customUrlBox.setVisibility(View.VISIBLE);
            } else {
                customUrlBox.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Capture keypresses
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always reports RESULT_OK and finishes before the key event is passed to the
            // superclass.
            this.setResult(RESULT_OK);
            this.finish();

            handled = super.onKeyDown(keyCode, event);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Dismiss errors, for example when the dialog's window has already been detached, are
     * swallowed so that closing never fails.
     */
    protected void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // failures while dismissing are ignored
            }
        }
    }

    /**
     * Show a progress dialog for the specified message.
     */
    protected void showProgress(CharSequence message) {
        // Only the latest dialog is kept, so dismissProgress closes just the one from the most
        // recent call.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The superclass returns null for unknown ids. The error dialog is built once per id,
        // using errorMessage as it is at that time.
        Dialog d = super.onCreateDialog(id);
        if (d == null) {
            switch (id) {
            case errorDialogId:
                return new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage(errorMessage).setTitle(getText(R.string.dialogtitle_error))
                        .setPositiveButton(R.string.alert_dialog_ok, new LoginErrorDialogListener(this)).create();

            default:
                return null;
            }
        }
        return d;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start and stop tracking are paired in onStart and onStop.
        ActivityTracker.onActivityStart(this, AppConstants.TRACKING_ID);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityTracker.onActivityStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 matches the request code in openAskToFollow. Any result from AskToFollow closes the
        // login screen, whatever resultCode it carries.
        if (requestCode == 100) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    final void openAskToFollow() {
        // AskToFollow broadcasts ACTION_LOGIN_FINISHED when it finishes, and then this activity's
        // onActivityResult closes it too.
        startActivityForResult(new Intent(this, AskToFollow.class), 100);
    }

}
