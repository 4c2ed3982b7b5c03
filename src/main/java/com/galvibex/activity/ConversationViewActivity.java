/*
 * Shows a single tweet in conversation mode: it places a SingleTweetFragment in the layout
 * container, titles the action bar, and hands the fragment the tweet from the EXTRA_TWEET extra
 * when one is present.
 */
package com.galvibex.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.fragments.SingleTweetFragment;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.model.twitter.Tweet;

public class ConversationViewActivity extends UberSocialBaseActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_single_fragmentview);

        ThemeHelper.ActionBarStyling((UberSocialApplication)getApplication(), this, R.string.dialog_conversation, getSupportActionBar(), true);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        SingleTweetFragment f = new SingleTweetFragment();
        // The mode is set on the fragment object before it is added.
        f.enableConversationViewMode();
        ft.replace(R.id.single_tweet_fragment, f);
        ft.commit();

        Intent intent = getIntent();
        if(intent.hasExtra("EXTRA_TWEET")){
            // commit() runs later, so the tweet reaches the fragment object before its view
            // exists; without the extra the fragment gets no tweet.
            f.updateTweet((Tweet) intent.getParcelableExtra("EXTRA_TWEET"));
        }
    }

}
