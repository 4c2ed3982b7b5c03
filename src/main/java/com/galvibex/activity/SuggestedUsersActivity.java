/*
 * Shows the suggested-users layout under a themed action bar titled with the suggested-users
 * string; all content comes from that layout, since the activity adds no behaviour of its own.
 */
package com.galvibex.activity;

import android.os.Bundle;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ThemeHelper;

public class SuggestedUsersActivity extends UberSocialBaseActivity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// Setup the activity view
		this.setContentView(R.layout.main_suggested_users);

		// Setup the action bar
		ThemeHelper.ActionBarStyling((UberSocialApplication) this.getApplication(), this, R.string.title_suggestedUsers, getSupportActionBar(), true);		
	
	}
	
}
