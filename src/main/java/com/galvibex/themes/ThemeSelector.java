/*
 * Shows the theme chooser screen: a list backed by a ThemeAdapter for the default account's user
 * id, with a footer row that opens the theme creation page in a browser.
 */
package com.galvibex.themes;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;

public class ThemeSelector extends ListActivity{
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		application = UberSocialApplication.getApp(this);
		
		setTitle(R.string.pref_chooseskin);
		
		// Inflate the "more themes" view and add it as a footer to the list
		View view = LayoutInflater.from(this).inflate(R.layout.partial_more_themes, null);
		// The footer is added before setListAdapter, which ListView on older platform versions
		// requires.
		getListView().addFooterView(view);
		getListView().setFooterDividersEnabled(true);
		
		view.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://themehome.example/create"));
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	// With this extra the stock browser reuses a window tied to this app instead of
            	// opening a new one on each tap.
            	intent.putExtra("com.android.browser.application_id", getPackageName());
            	startActivity(intent);
            }
            
    	});
		
		// Building the adapter immediately starts its download of the account's custom themes.
		setListAdapter(new ThemeAdapter(this,application.getCachedApi().getDefaultAccount().getUser_id()));
	}
	
	private UberSocialApplication application;

	
}
