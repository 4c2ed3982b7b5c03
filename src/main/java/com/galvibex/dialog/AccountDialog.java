/*
 * Shows one button per cached account and reports which account the user picked, leaving what
 * happens next to subclasses through two abstract callbacks. onCreate inflates the layout, builds
 * the account buttons and tags each with its account id. onStart wires the cancel button. All of
 * these buttons get the same cached text size.
 */
package com.galvibex.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.UIHelper;
import com.galvibex.model.twitter.TwitterAccount;

import java.util.List;

public abstract class AccountDialog extends AppCompatDialog {
    private static final String TAG = "AccountDialog";
    /**
     * -1 marks the pixel size as not yet computed; applyFontSize fills it on first use and reuses
     * it for later buttons.
     */
    private int fontSize = -1;
    Activity activity;
    LinearLayout buttonBox;


    public AccountDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    void applyFontSize(TextView view) {

        // The preference value is treated as dp and converted to pixels once per dialog instance,
        // so a preference change while the dialog is open does not alter its text size.
        if (fontSize == -1) {
            int fSize = UberSocialApplication.getApp().getPrefs().getFontSize();
            fontSize = UIHelper.dpValueToPixels(getContext(), fSize);
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_accounts);
        setTitle(activity.getText(R.string.dialog_complete_action_using));
        buttonBox = findViewById(R.id.buttonBox);

        List<TwitterAccount> twitterAccounts = ((UberSocialApplication) activity.getApplication()).getCachedApi().getAccounts();

        for (TwitterAccount acct : twitterAccounts) {

            //Create a button to add under the container
            Button button = new Button(new ContextThemeWrapper(activity, R.style.TweetDialog_Button), null, R.style.TweetDialog_Button);
            // The account id is stored in the tag so one kind of click handler can read it back
            // and pass it, unboxed to int, to onSelectListener.
            button.setTag(new Integer(acct.getAccountId()));
            button.setText(acct.toString());


            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tag is always the Integer set above, so this cast cannot fail for these
                    // buttons.
                    AccountDialog.this.onSelectListener((Integer) v.getTag());
                }
            });
            applyFontSize(button);
            Log.i(TAG, "AccountDialog::onCreate >> " + acct.toString());
            // Adding at index 0 places each new button above the ones added before it, so the last
            // account in the list ends up on top.
            buttonBox.addView(button, 0);
        }

    }

    @Override
    public void onStart() {
        Button btnCancel = findViewById(R.id.buttonCancel);
        applyFontSize(btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the subclass hears of the cancel, so the callback
                // runs with the dialog already closing.
                AccountDialog.this.dismiss();
                onCancelListener();
            }

        });
    }

    public abstract void onCancelListener();

    public abstract void onSelectListener(int accountId);

    public interface AccountDialogCallbackListener {
        public void onCancel();

        public void onSuccess();
    }
}
