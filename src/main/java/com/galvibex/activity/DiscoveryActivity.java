/*
 * Shows a ViewPager of fragments whose TitlePageIndicator is hidden. setupPager builds a new
 * adapter each time it runs, which is in onCreate and on every showTweets call. The adapter gets a
 * WhatsHotFragment only when ThemeSupport accepts the current theme id, so otherwise the pager has
 * no pages. The inherited progressBar field is bound in onCreate because the overridden
 * showSpinner uses it.
 */
package com.galvibex.activity;

import android.content.res.Resources;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.fragments.adapters.FragmentListPagerAdapter;
import com.galvibex.fragments.whatshotfragments.WhatsHotFragment;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.ui.themes.ThemeSupport;
import com.viewpagerindicator.TitlePageIndicator;

public class DiscoveryActivity extends UberSocialBaseActivity {
    
    static final String className = "com.galvibex.activity.DiscoveryActivity";
    private FragmentListPagerAdapter pagerAdapter;
    ViewPager pager;
    TitlePageIndicator indicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_discovery);
        UberSocialApplication application = (UberSocialApplication) getApplication();

        ThemeHelper.ActionBarStyling(application, this, R.string.title_discovery, getSupportActionBar(), true);

        // These inherited fields are set here so that showSpinner can use them.
        progressBar = (ProgressBar) findViewById(R.id.activityspinner);
        statusText = (TextView) findViewById(R.id.progresstext);
        // The indicator must be looked up before setupPager, which hides it; if the order were
        // reversed, setupPager would get a NullPointerException.
        indicator = (TitlePageIndicator)findViewById(R.id.indicator);
        setupPager();   
        applyIndicatorTextSize();
    }
    
    @Override
    protected void showTweets(boolean updateTimeline) {
        setupPager();
    }


    private void setupPager() {
        pager = (ViewPager)findViewById(R.id.pager);
        pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager());

        // When the theme id is not supported, the adapter stays empty and the pager shows nothing.
        if (ThemeSupport.isSupported(app.getSettings().getThemeId())) {
            pagerAdapter.addFragment(new WhatsHotFragment(app));
        }
        
        pager.setAdapter(pagerAdapter);

        indicator.setVisibility(View.GONE);   
        // ViewPager clamps an out-of-range index, so with the single fragment this lands on page
        // 0. With no pages it does nothing.
        pager.setCurrentItem(1, false);
        
    }
    
    private void applyIndicatorTextSize() {
        // app is inherited; when it is null, the indicator keeps its default text size.
        if (app != null) {
            Resources r = getResources();
            // getDimensionPixelSize converts the dimension resource to a whole number of pixels
            // for the current screen density.
            indicator.setTextSize(r.getDimensionPixelSize(R.dimen.viewpagerindicator_text));
        }
    }
    
    @Override 
    protected void showSpinner(boolean isLoading) {
        // Only the spinner is toggled; statusText is left as it is.
        if (isLoading) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }    
    }
}
