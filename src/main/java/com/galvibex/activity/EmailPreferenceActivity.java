/*
 * A preferences screen loaded from R.xml.email_preference. Its button row is visible only while
 * the "email_tweet" checkbox is checked. testServerSettings opens a cancelable progress dialog and
 * starts an EmailTestThread off the UI thread. showTestFailed and showTestSucceeded post their
 * runnables to the UI thread, so they can be called from that worker thread. The testing flag and
 * progressDialog are package-visible state shared with these helper classes.
 */
package com.galvibex.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.UberSocialPreferences;

public class EmailPreferenceActivity extends PreferenceActivity {
   
    UberSocialApplication application;
    
    UberSocialPreferences settings;
    
    View buttonsHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        
        application = UberSocialApplication.from(this);
        
        settings = application.getSettings();
        
        // The custom layout must be set before findViewById, otherwise buttons_holder and the test
        // button would not be found.
        setContentView(R.layout.preferences_layout);
       
        buttonsHolder = findViewById(R.id.buttons_holder);  
        buttonsHolder.setVisibility(View.GONE);
        
        addPreferencesFromResource(R.xml.email_preference);
                
        Button testButton = (Button) findViewById(R.id.test);
        testButton.setOnClickListener(new EmailTestClickListener(this));
        
        CheckBoxPreference targetPref = (CheckBoxPreference) findPreference("email_tweet");
        targetPref.setOnPreferenceChangeListener(new EmailTweetPreferenceListener(this));
        
        // The initial visibility matches the checkbox's saved state when the screen opens.
        buttonsHolder.setVisibility(targetPref.isChecked() ? View.VISIBLE : View.GONE);
    }
    

    boolean testing = false;
    ProgressDialog progressDialog;
    
    final void testServerSettings() {
        progressDialog = ProgressDialog.show(this, "Please wait", "Testing server settings....");
        // Being cancelable lets the user dismiss the dialog, which fires the cancel listener set
        // below.
        progressDialog.setCancelable(true);
        progressDialog.show();
        // The flag is reset before the worker starts, so each run begins from false.
        testing = false;

        final Thread testThread = new EmailTestThread(this);

        // The cancel listener is attached before the thread starts.
        progressDialog.setOnCancelListener(new EmailTestCancelListener(this));

        testThread.start();
    }
    

    
    final void showTestFailed() {
        runOnUiThread(new EmailTestFailedRunnable(this));
    }  

    final void showTestSucceeded() {
        runOnUiThread(new EmailTestSucceededRunnable(this));
    } 

}
