/*
 * Maps an uber bar menu item to a new timeline fragment and sets the fragment's unique tag, which
 * the broadcast receiver uses to target it. User and list items build their fragments from the
 * item's name or URI and also set the item's title, and fragment items choose a class by numeric
 * id. Any other item type, or an id without a case, yields null.
 */
package com.galvibex.fragments.base;

import android.content.Context;

import com.galvibex.fragments.uberbarfragments.DirectMessageFragment;
import com.galvibex.fragments.uberbarfragments.FacebookNewsfeedFragment;
import com.galvibex.fragments.uberbarfragments.FavoriteFragment;
import com.galvibex.fragments.uberbarfragments.HomeTimelineFragment;
import com.galvibex.fragments.uberbarfragments.InnerCircleTimelineFragment;
import com.galvibex.fragments.uberbarfragments.ListsFragment;
import com.galvibex.fragments.uberbarfragments.MentionsFragment;
import com.galvibex.fragments.uberbarfragments.NearbyFragment;
import com.galvibex.fragments.uberbarfragments.RetweetsFragment;
import com.galvibex.fragments.uberbarfragments.SearchFragment;
import com.galvibex.fragments.uberbarfragments.SingleListFragment;
import com.galvibex.fragments.uberbarfragments.TrendingTopicsFragment;
import com.galvibex.fragments.uberbarfragments.UserTimelineFragment;
import com.galvibex.fragments.uberbarfragments.VideoStreamFragment;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.ui.uberbar.FragmentMenuItem;
import com.galvibex.ui.uberbar.ListMenuItem;
import com.galvibex.ui.uberbar.UberBarItem;
import com.galvibex.ui.uberbar.UserMenuItem;
import com.solronex.helper.UCLogger;

/**
 * Creates fragments for uber bar menu items.
 */
public class UberFragmentsFactory {

	private static String TAG = "UberFragmentsFactory";

    public static BaseUberSocialFragment createFragment(UberBarItem menuItem, TwitterAccount account, Context applicationContext) {
        BaseUberSocialFragment fragment = null;

        if (menuItem instanceof UserMenuItem) {
            UserMenuItem item = ((UserMenuItem)menuItem);
            UCLogger.i(TAG, "SCREEN_NAME4: " + (item != null && item.getName() != null ? item.getName() : ""));
            // The screen name becomes both the menu title and the unique tag, so the fragment for
            // a user is identified by that name.
            fragment = new UserTimelineFragment(account,item.getName());
            item.setTitle(item.getName());
            fragment.setUniqueTag(item.getName());
        }

        else if (menuItem instanceof ListMenuItem) {
            ListMenuItem item = ((ListMenuItem)menuItem);
            // The list fragment receives null in place of the account, and the list URI serves as
            // both title and unique tag.
            fragment = new SingleListFragment(null,item.getUri());
            item.setTitle(item.getUri());
            fragment.setUniqueTag(item.getUri());
        }

        else if (menuItem instanceof FragmentMenuItem) {
            FragmentMenuItem item = ((FragmentMenuItem) menuItem);
            // Ids 0 and 17 both build a HomeTimelineFragment, and ids 2, 6, 18 and 19 create
            // fragments without the account; ids with no case, such as 5, 10 or 12 to 16, leave
            // fragment null.
            switch (item.getId()) {
                case 0:
                    fragment = new HomeTimelineFragment(account);
                    break;
                case 1:
                    fragment = new SearchFragment(account);
                    break;
                case 2:
                	fragment = new DirectMessageFragment();
                    break;
                case 3:
                    fragment = new NearbyFragment(account);
                    break;
                case 4:
                    fragment = new MentionsFragment(account);
                    break;
                case 6:
                    fragment = new FacebookNewsfeedFragment();
                    break;
                case 7:
                    fragment = new RetweetsFragment(account);
                    break;
                case 8:
                    fragment = new FavoriteFragment(account);
                    break;
	            case 9:
                    fragment = new TrendingTopicsFragment(account);
                    break;
                case 11:
                    fragment = new ListsFragment(account);
                    break;
                case 17:
                	fragment = new HomeTimelineFragment(account);
                	break;
                case 18:
                	fragment = new InnerCircleTimelineFragment();
                	break;
                case 19:
                    fragment = new VideoStreamFragment();
                	break;
            }

	        // Tagging happens only when a case matched: for example, id 7 yields a
	        // RetweetsFragment tagged with item.getAppTag(), while id 5 returns null with no tag.
	        if (fragment!=null) {
                fragment.setUniqueTag(item.getAppTag());
            }
        }

        // Callers must handle null for unmatched item types or ids.
        return fragment;
    }

    /**
     * The private constructor means the class is used only through its static method.
     */
    private UberFragmentsFactory() {
    }
}
