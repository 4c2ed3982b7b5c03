package com.galvibex.fragments.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galvibex.R;
import com.galvibex.fragments.twitterprofile.AboutFragment;
import com.galvibex.fragments.twitterprofile.FavoritesFragment;
import com.galvibex.fragments.twitterprofile.FollowersFragment;
import com.galvibex.fragments.twitterprofile.FollowingFragment;
import com.galvibex.fragments.twitterprofile.MediaFragment;
import com.galvibex.fragments.twitterprofile.RetweetsFragment;
import com.galvibex.fragments.twitterprofile.TweetFragment;
import com.galvibex.model.twitter.User;

/**
 * The tabs of a profile: about (0), tweets (1), media (2), following, followers, favorites and
 * retweets. The fragments are made once per adapter, so getItem hands back the page that is shown.
 */
public class ProfileFragmentsAdapter extends FragmentStatePagerAdapter {

    private final Fragment[] fragments;
    private final String[] titles;

    public ProfileFragmentsAdapter(FragmentManager fm, User user, Context context, boolean ownProfile) {
        super(fm);
        fragments = new Fragment[] {
                AboutFragment.newInstance(user),
                TweetFragment.newInstance(user),
                MediaFragment.newInstance(),
                FollowingFragment.newInstance(user),
                FollowersFragment.newInstance(user),
                FavoritesFragment.newInstance(user),
                RetweetsFragment.newInstance(user)
        };
        titles = new String[] {
                context.getString(R.string.pref_about),
                context.getString(R.string.lp_caption_tweets),
                context.getString(R.string.profile_tab_media),
                context.getString(R.string.lp_caption_following),
                context.getString(R.string.lp_caption_followers),
                context.getString(R.string.lp_caption_favorites),
                context.getString(R.string.lp_caption_retweets)
        };
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
