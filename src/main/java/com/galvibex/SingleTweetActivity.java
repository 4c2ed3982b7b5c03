/*
 * Displays one tweet in a SingleTweetFragment, built either from a parcelled Tweet or from a
 * status id carried by the launching intent. A public static videoPosition holds a playback
 * position, with -1 meaning none. It is written to the saved state when set, read back on
 * re-creation and reset to -1 when the activity is destroyed. The action bar's home button goes
 * through the same back handling as the system back key.
 */
package com.galvibex;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvibex.activity.UberSocialBaseActivity;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.fragments.SingleTweetFragment;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.model.twitter.Tweet;

public class SingleTweetActivity extends UberSocialBaseActivity {

    public static final String EXTRA_TWEET = "EXTRA_TWEET";
    public static final String EXTRA_HIDE_DETAILS = "EXTRA_HIDE_DETAILS";
    public static final String EXTRA_STATUS_ID = "EXTRA_STATUS_ID" ;
    /**
     * Static, so its value belongs to the class rather than one instance; -1 marks no stored
     * position.
     */
    public static long videoPosition = -1;
    public static final String EXTRA_RECIPIENT_USER_ID = "EXTRA_RECIPIENT_USER_ID";

    public void onBackPressed() {
        super.onBackPressed();

        // The slide-out animation is applied only above API 25 (N_MR1).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            overridePendingTransition(-1, android.R.anim.slide_out_right);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring works even though onDestroy resets the field, because onSaveInstanceState ran
        // before destruction and captured the value first.
        if (savedInstanceState != null) {
            // Saved state supplies the position, with a default of -1 if the key is absent.
            videoPosition = savedInstanceState.getLong("videoPosition", -1);
        }

        setContentView(R.layout.fragment_single_fragmentview);
        ThemeHelper.ActionBarStyling(app, this, R.string.title_singletweetactivity, getSupportActionBar(), true);


        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        SingleTweetFragment fragment = new SingleTweetFragment();

        Intent intent = getIntent();

        if (intent.hasExtra(EXTRA_TWEET)) {

            Tweet extraTweet = intent.getParcelableExtra(EXTRA_TWEET);
            // prefer the stored copy of the tweet when there is one
            Tweet checkDbTweet = TwitterApiPlus.getInstance().getTweet(extraTweet.getId());
            fragment.updateTweet(checkDbTweet != null ? checkDbTweet : extraTweet);
        } else if (intent.hasExtra(EXTRA_STATUS_ID)) {


            // Without a parcelled tweet, the fragment is given only the id; -1 is used if the
            // extra is not stored as a long.
            fragment.updateTweet(intent.getLongExtra(EXTRA_STATUS_ID, -1));
        }

        if (intent.hasExtra(EXTRA_HIDE_DETAILS)) {
            // A present extra is read as a boolean defaulting to false; when absent the fragment's
            // own default stays.
            fragment.hideDetails = intent.getBooleanExtra(EXTRA_HIDE_DETAILS, false);

        }


        ft.replace(R.id.single_tweet_fragment, fragment);

        ft.commit();
    }

    @Override
    protected void onDestroy() {
        // Reset before teardown so a later instance does not start from this tweet's position.
        videoPosition = -1;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Routed through onBackPressed so the home button uses the same exit animation as the
            // back key.
            onBackPressed();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only a real position (0 or more) is saved; with -1 the key is left out and onCreate's
        // default restores -1.
        if (videoPosition > -1) {
            bundle.putLong("videoPosition", videoPosition);
        }
    }
}
