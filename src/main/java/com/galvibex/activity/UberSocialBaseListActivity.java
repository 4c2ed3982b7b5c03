package com.galvibex.activity;

import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * UberSocialBaseActivity for screens whose layout holds a list with the id android.R.id.list.
 */
public class UberSocialBaseListActivity extends UberSocialBaseActivity {

	private ListAdapter listAdapter;

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	public void setListAdapter(ListAdapter adapter) {
		listAdapter = adapter;
		getListView().setAdapter(adapter);
	}

	public ListAdapter getListAdapter() {
		return listAdapter;
	}
}
