/*
 * Shows one Facebook post in a SingleFacebookViewFragment and reports edits back to the caller.
 * The post arrives as a parcelable under EXTRA_FACEBOOK_POST and is given to the fragment along
 * with this activity as its change listener. When the fragment reports a changed post, the
 * activity attaches it to its result so the opener can refresh.
 */
package com.galvibex;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvibex.activity.UberSocialBaseActivity;
import com.galvibex.fragments.SingleFacebookViewFragment;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.model.facebook.FacebookNewsModel;

public class SingleFacebookViewActivity extends UberSocialBaseActivity implements SingleFacebookViewFragment.ChangePostListener{

    public static final String EXTRA_FACEBOOK_POST = "EXTRA_FACEBOOK_POST";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_single_fragmentview);
        ThemeHelper.ActionBarStyling(app, this, R.string.title_singlefacebookactivity, getSupportActionBar(),true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        SingleFacebookViewFragment fragment = new SingleFacebookViewFragment();

        ft.replace(R.id.single_tweet_fragment, fragment);

        ft.commit();

        Intent intent = getIntent();

        if (intent.hasExtra(EXTRA_FACEBOOK_POST)) {

            FacebookNewsModel post = intent.getParcelableExtra(EXTRA_FACEBOOK_POST);

            // Passing this activity as the ChangePostListener routes the fragment's changes to
            // onPostChanged.
            fragment.updateFacebookPost(post, this);
        }

    }

    @Override
    public void onPostChanged(FacebookNewsModel post) {

        Intent intent = getIntent();
        // Reuses the launch intent, so the result carries the original extras with the post
        // replaced by the updated one.
        intent.putExtra(EXTRA_FACEBOOK_POST, post);
        setResult(RESULT_OK,intent);
    }
}
