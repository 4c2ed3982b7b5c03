/*
 * Shows a dialog of actions for a user known only by screen name: opening the profile, starting a
 * direct message, or composing a reply that begins with "@" plus the name. onCreate sets the
 * layout and title, and onStart wires the three buttons. Each button's click dismisses the dialog
 * after starting its action. Buttons found through findViewById get the preference font size,
 * converted from dp once and cached in fontSizePx.
 */
package com.galvibex.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.UIHelper;
import com.galvibex.net.legacytasks.base.UIInteractionListener;

public class TweetUserDialog extends AppCompatDialog {
    String screenName;
    Context context;
    UIInteractionListener listener;
    /**
     * -1 marks the pixel size as not yet computed.
     */
    int fontSizePx = -1;

    public TweetUserDialog(Context context, String userName, UIInteractionListener listener) {
        super(context);
        this.screenName = userName;
        this.context = context;
        this.listener = listener;
    }

    void applyButtonFontSize(Button btn) {
        if (fontSizePx == -1) {
            int textSize = UberSocialApplication.getApp().getPrefs().getFontSize();
            fontSizePx = UIHelper.dpValueToPixels(getContext(), textSize);
        }
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx);
    }

    @Nullable
    @Override
    public View findViewById(@IdRes int id) {
        View view = super.findViewById(id);
        // The three buttons in onStart are looked up here, so each gets the cached font size.
        if (view instanceof Button) {
            applyButtonFontSize((Button) view);
        }
        return view;
    }

    @Override
    public
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user);
        setTitle(getContext().getText(R.string.dialogtitle_user_options));
    }

    @Override
    public void onStart() {
        Button b_profile = (Button) findViewById(R.id.buttonProfile);
        b_profile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No account id is known for a bare screen name, so -1 is passed.
                ActivityHelper.showProfile(context, screenName, -1L);
                TweetUserDialog.this.dismiss();
            }
        });

        // let user write a message to the userName
        Button b_dm = (Button) findViewById(R.id.buttonDirect);
        b_dm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityHelper.sendDirectMessage(context, screenName, 0L, listener);
                TweetUserDialog.this.dismiss();
            }
        });

        // let user write a reply-message to the userName
        Button b_reply = (Button) findViewById(R.id.buttonReply);
        b_reply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The tweet box is prefilled with "@" plus the screen name; for "bob" the text is
                // "@bob".
                ActivityHelper.showTweetBox(context, "@" + screenName, -1L, 0, -1, null, "", null);
                TweetUserDialog.this.dismiss();
            }
        });

        b_profile.setVisibility(View.VISIBLE);
        b_dm.setVisibility(View.VISIBLE);
        b_reply.setVisibility(View.VISIBLE);

    }
}
