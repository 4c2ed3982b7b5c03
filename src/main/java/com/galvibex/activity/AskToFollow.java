/*
 * Shows a one-field form with a username prefilled from AccountLookup's default. The Save button
 * is handled by AskToFollowSaveClickListener, which gets this activity. Errors are shown through
 * the managed-dialog mechanism: errorMessage is read when dialog id 1 is built. Every call to
 * finish() first sends a local ACTION_LOGIN_FINISHED broadcast and only then closes the activity.
 */
package com.galvibex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;

import com.galvibex.R;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.helpers.ActivityConfigurator;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.net.util.AccountLookup;

import java.util.ArrayList;
import java.util.Arrays;

public class AskToFollow extends AppCompatActivity {

    UberSocialApplication application;
    EditText usernameField;

    Handler handler;
    static final String dialogTag = "LoginDialog";
    String errorMessage;
    static final int errorDialogId = 1; 
    UberSocialPreferences settings;
   
    @Override 
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        application = UberSocialApplication.from(this);
       
        // Replaces index 3 of the shared static UberSocialAccount.serviceNames with the localized
        // label, so that array needs at least four entries. The list is then rebuilt from the
        // array, because an ArrayList copy made earlier still holds the old label.
        UberSocialAccount.serviceNames[3] = getText(R.string.other_account).toString();
           UberSocialAccount.serviceNameList = new ArrayList(Arrays.asList(UberSocialAccount.serviceNames));
           
        setContentView(R.layout.main_asktofollow);

        ActivityConfigurator.configure(this, application);        
        ThemeHelper.ActionBarStyling(application, this, R.string.asktofollow_title, getSupportActionBar(), false);
        
        settings = application.getSettings();
        settings.reload();

        handler = new Handler();

        usernameField = (EditText) findViewById(R.id.username);
        usernameField.setText(AccountLookup.getDefaultUsername(getApplicationContext()));
        
        Button saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(new AskToFollowSaveClickListener(this));    
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The superclass returns null for ids it does not know, and only then is a dialog built
        // here. Managed dialogs are created once per id and then reused, so the dialog shows the
        // errorMessage value from the first showDialog(1).
        Dialog d = super.onCreateDialog(id);
        if (d == null) {
            switch (id) { 
            case errorDialogId:
                return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.appicon_ut)
                        .setMessage(errorMessage)
                        .setTitle(getText(R.string.dialogtitle_error))
                        .setPositiveButton(R.string.alert_dialog_ok, new AskToFollowErrorDialogListener(this))
                        .create();
                
            default:
                return null;
            }
        }
        return d;
    }
    
    @Override
    public void finish() {    
        // The broadcast goes out before super.finish(). This happens on every path that ends in
        // finish(), including the default back-key handling.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(GalvibexClient.ACTION_LOGIN_FINISHED));
        super.finish();
    }
}
