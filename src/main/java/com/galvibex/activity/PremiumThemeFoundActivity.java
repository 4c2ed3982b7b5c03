/*
 * Full-screen notice, with the action bar hidden, saying a premium theme is not supported. The
 * theme is named from the "themeNameForWarnDialog" setting, or "unknown" if that is empty. For one
 * theme name, compared without regard to case, an extra message is appended and the phrase
 * "official app" is made tappable through OfficialAppLinkSpan. The two buttons are handled by
 * NoThanksClickListener and PickColorThemeClickListener, which both get this activity.
 */
package com.galvibex.activity;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.UberSocialPreferences;

public class PremiumThemeFoundActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_premium_theme_found);
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        
        UberSocialApplication app = UberSocialApplication.from(PremiumThemeFoundActivity.this);
        UberSocialPreferences settings = null;
        if (app != null) {
            settings = app.getSettings();
        }

        // If the application or its settings is null, lastTheme is null and the message uses
        // "unknown".
        String lastTheme = (settings != null) ? settings.getString("themeNameForWarnDialog") : null;
        boolean isMultiColorTheme50Cent = (!TextUtils.isEmpty(lastTheme) && lastTheme.equalsIgnoreCase("uber50deluxe"));
        String moreInfo = isMultiColorTheme50Cent ? getString(R.string.message_premium_theme_not_supported_50cent) : "";

        TextView tv = (TextView) findViewById(R.id.message);

        // The second format argument is a space plus moreInfo, so when there is no extra text it
        // is a single space.
        String msg = String.format(getString(R.string.message_premium_theme_not_supported),
                TextUtils.isEmpty(lastTheme) ? "unknown" : lastTheme,
                        " " + moreInfo);

        if (isMultiColorTheme50Cent) {
            // make it clickable:

            // the link covers the 12 characters of "official app"
            int officialAppIndex = msg.indexOf("official app");
            // Without LinkMovementMethod, taps on a ClickableSpan are not delivered.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            // BufferType.SPANNABLE makes getText return a Spannable, which the cast on the next
            // line requires.
            tv.setText(msg, BufferType.SPANNABLE);
            Spannable buffer = (Spannable) tv.getText();

            ClickableSpan clickableSpan = new OfficialAppLinkSpan(PremiumThemeFoundActivity.this);

            // The end offset is exclusive: index + 12 covers exactly the 12 characters. The
            // formatted text must contain the English phrase, because otherwise indexOf returns -1
            // and setSpan throws.
            buffer.setSpan(clickableSpan, officialAppIndex, officialAppIndex + 11 + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            // no extra info
            tv.setText(msg);
        }

        View noThanks = findViewById(R.id.button_no_thanks);
        View colorTheme = findViewById(R.id.button_pick_color_theme);

        noThanks.setOnClickListener(new NoThanksClickListener(this));
        colorTheme.setOnClickListener(new PickColorThemeClickListener(this));
    }


}
