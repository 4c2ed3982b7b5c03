/*
 * Lets the user edit and save a signature text for each account. An account spinner in the action
 * bar switches the API's active account, loads that account's stored signature into the text field
 * and loads its avatar. Saving hides the keyboard, stores the text for the selected account
 * through the cached API and finishes the activity. It is triggered by the Save menu item or by
 * the keyboard's send action, and the menu also holds a character counter driven by the text
 * field.
 */
package com.galvibex.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.GlideTools;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.ui.widgets.AccountSpinner;
import com.galvibex.ui.widgets.MyEditText;
import com.galvibex.ui.widgets.RoundedImageView;
import com.solronex.helper.UCLogger;

public class SignatureActivity extends UberSocialBaseActivity {

    private static final String TAG = "SignatureActivity";
    private MyEditText textMessage;
    private AccountSpinner mAccountSpinnerView;


    /**
     * Get the account model that represents the user's currently selected
     * Twitter account.
     *
     * @return The user's selected Twitter account.
     */
    private TwitterAccount getSelectedAccount() {

        // The user has more than one account configured
        if (app.getCachedApi().getAccounts().size() > 1) {
            return mAccountSpinnerView.getSelectedAccount();

            // The user only has one account configured
        } else {
            return app.getCachedApi().getDefaultAccount();
        }
    }


    /**
     * Take the signature message and save or update it.
     */
    private void saveSignature() {

    	UCLogger.d(TAG, "Saving signature");

      	Editable editableString = textMessage.getText();
        UCLogger.d(TAG, "___" + editableString);
        
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textMessage.getWindowToken(), 0);
    	
    	// Text that is null or empty is saved as an empty string.
    	final String inputString = TextUtils.isEmpty(editableString) ? "" : editableString.toString();
    	
    	// The signature is stored for whichever account getSelectedAccount returns at save time,
    	// not for the account the text was loaded from.
    	app.getCachedApi().saveSignature(getSelectedAccount(), inputString);

        // And finish the activity.
        this.finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setLogo(null);
        toolbar.setTitle("");

        setSupportActionBar(toolbar);

    	textMessage = (MyEditText) findViewById(R.id.tweettext);

        UberSocialPreferences prefs = UberSocialApplication.getApp(this).getPrefs();

        // The spinner is built in code and later placed in the action bar as a custom view.
        mAccountSpinnerView = new AccountSpinner(this);

        mAccountSpinnerView.setAccountChangeListener(new AccountSpinner.OnAccountChangeListener() {

            @Override
            public void onAccountChanged(TwitterAccount account) {

                // Select current account
                final TwitterAccount selectedAccount = getSelectedAccount();

                // Each link of the app, API and wrapper chain may be null; if any is, no signature
                // is loaded, but the avatar step below still runs.
                if (selectedAccount != null && app != null) {

                    final TwitterApiPlus api = app.getCachedApi();

                    if (api != null) {
                        final TwitterApiWrapper wrapper = api.getTwitterApi();

                        if (wrapper != null) {

                            wrapper.setAccount(selectedAccount);

                            // Show the signature of the newly selected account.
                            final String signature = api.getSignatureForUser(account.getAccountId());
                            textMessage.setText(signature);
                            // The cursor moves to the end of the loaded text; an empty or null
                            // signature skips this.
                            if (!TextUtils.isEmpty(signature)) {
                                textMessage.setSelection(signature.length());
                            }

                            
                        }
                    }
                }

                final RoundedImageView imageView = (RoundedImageView) findViewById(R.id.user_avatar);
                final TwitterAccount oneAccountAtATime = getSelectedAccount();

                // The handler comes from the base activity; without it the avatar is not updated.
                Handler handler = SignatureActivity.this.handler;
                if (handler == null) {
                    return;
                }

                // Create a runnable.
                final Runnable imageUpdater = new Runnable() {
                    @Override
                    public void run() {
                        // Use Glide to show the user avatar image.
                        if (oneAccountAtATime.getAvatarUrl() != null && oneAccountAtATime.getAvatarUrl().length() > 0) {
                            GlideTools.getGlide();
                            Glide.with(SignatureActivity.this)
                                    .load(oneAccountAtATime.getAvatarUrl())
                                    .apply(new RequestOptions()
                                            .fitCenter()
                                            .centerCrop())
                                    .into(imageView);
                        }
                    }
                };

                // Post the runnable.
                handler.post(imageUpdater);
            }

        });

        // Pick the spinner background that matches the theme's button set.
        int spinnerID = prefs.getThemeButtonset().equals("bright") ? R.drawable.sherlock_spinner_bg_holo_dark : R.drawable.sherlock_spinner_bg_holo_light;
        // A "bright" button set gets the dark spinner background; any other value gets the light
        // one.
        mAccountSpinnerView.setBackgroundResource(spinnerID);
        // The spinner starts on the API's current account.
        mAccountSpinnerView.setAccountByAccountId(app.getCachedApi().getAccount().getAccountId());
                   		        

        textMessage.setHintTextColor(ThemeHelper.getColorFromTheme(getTheme(), android.R.attr.textColorSecondary));

        // Setup action bar
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setLogo(null);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowHomeEnabled(false);
        // The spinner is only displayed when there are several accounts.
        bar.setDisplayShowCustomEnabled(mAccountSpinnerView.isMultiAccount());
        bar.setCustomView(mAccountSpinnerView);
        ThemeHelper.ActionBarStyling(this.app, this, R.string.title_sendTweet, bar, true);

        textMessage.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the send action is consumed; other editor actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    saveSignature();
                    handled = true;
                }
                return handled;
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        /**
         * First add in the length indicator item
         */
        MenuItem item26 = menu.add(0,1,0,"280");
        // Item id 1 is the counter, starting with the label 280; id 0 is Save, and
        // onOptionsItemSelected reacts only to id 0.
        item26.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItem direct = menu.add(0,0,0,R.string.general_save);
        direct.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The text field receives the counter item, and updateLengthCounter runs right away so the
        // counter reflects text already present.
        textMessage.setCharCounterText(item26);
        textMessage.updateLengthCounter();

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 0:
                this.saveSignature();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
