/*
 * Hosts a ThemeSelectorFragment in a single-fragment layout with a themed action bar, and shows or
 * hides the base activity's progress bar on request.
 */
package com.galvibex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.fragments.whatshotfragments.ThemeSelectorFragment;
import com.galvibex.helper.ThemeHelper;

public class ThemeSelectorActivity extends UberSocialBaseActivity {

	public static final int REQUEST_CODE = 23213;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// Setup the activity view
		this.setContentView(R.layout.fragment_single_fragmentview);

		// Setup the action bar
		ThemeHelper.ActionBarStyling((UberSocialApplication) this.getApplication(), this, R.string.title_themeselector, getSupportActionBar(), true);		

		// Setup progress bar and progress message textview
		this.progressBar = (ProgressBar) this.findViewById(R.id.activityspinner);
		// The progress views must be found before showSpinner is called, since showSpinner uses
		// progressBar directly.
		this.statusText = (TextView) this.findViewById(R.id.progresstext);	
		
		// Replace the fragment frame
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		// The fragment receives this activity, and replace drops any fragment already in the
		// container.
		transaction.replace(R.id.single_tweet_fragment, new ThemeSelectorFragment(this));
		transaction.commit();
	}
	
	@Override
	protected void showSpinner(boolean isShow) {
		// Showing switches the bar to indeterminate mode; hiding uses GONE, so the bar takes no
		// layout space.
		if (isShow) {	
			// Show the spinner
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.VISIBLE);
		}
		else {			
			progressBar.setVisibility(View.GONE);
		}
	}


}
