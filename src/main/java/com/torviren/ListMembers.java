/*
 * Shows the members of a list, chosen from the intent's URI, an IPC value or the current account
 * name. assignLayout sets up the screen, resolves listuri and picks the account. showTweets and
 * layoutAssignment then build a ListMembersAdapter for that list, directly or on a worker thread.
 * Tapping a member stores its screen name and opens dialog 788.
 */
package com.torviren;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torviren.misc.TwitterApiWrapper;
import com.torviren.misc.TwitterException;
import com.torviren.ui.AccountSpinner;
import com.torviren.ui.FollowersAdapter;
import com.torviren.ui.ListMembersAdapter;

public class ListMembers extends GalvibexActivity {

	FollowersAdapter	listadapter;

	TextView	title_text;
	String		listuri;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

	}

	/**
	 * requestWindowFeature is called before setContentView, as Android requires.
	 */
	public void assignLayout()
	{

		Intent intent = getIntent();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);


		setContentView(R.layout.main_followers);

		title_text = (TextView) findViewById(R.id.title_text);

		// Only the last path segment is kept, so data such as "a/b/c" gives "c".
		if (intent.getData() != null) {
			this.listuri = intent.getData().toString().substring(
					intent.getData().toString().lastIndexOf("/") + 1);
		} else {
			this.listuri = super.getIpc_listuri();
		}

		// With neither source set, the current account's name is used.
		if (this.listuri == null) {
			this.listuri = super.getCachedApi().getTwitterApi().getName();
		}

		title_text.setText(this.getText(R.string.activity_title_listmembers));
		assignDockLayouts(-1);

		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
		accountSpinner.setVisibility(View.GONE);
		accountSpinner.setEnableMergedView(false);

		// If listuri names a configured account, that account is used; otherwise the hidden
		// spinner's selected account is.
		if (!this.capi.setAccountByUserName(this.listuri)) {
			// No account matches the name; fall back to the selected account
			this.capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
		}

		this.mAccountNameView = (TextView) findViewById(R.id.columntext);

		this.mAccountNameView.setText(this.listuri);

		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				try {

					// The tapped row's user is cast from the adapter item; any failure, such as a
					// wrong item type, is only printed.
					ListMembers.this.current_username = ((TwitterApiWrapper.User) listadapter.getItem(position)).screenName;
					ListMembers.this.myShowDialog(788);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});
		
		this.trackPageView("/list.members");
	}

	/**
	 * listuri is replaced by the selected account's username before the adapter is built, so the
	 * shown list follows the spinner, not the intent.
	 */
	public void showTweets() {

		this.showSpinner(true);
		Log.i(TAG, "::showFollowers: " + this.listuri);

		this.capi.getTwitterApi().setAccount(this.accountSpinner.getSelectedAccount());
		this.listuri = this.accountSpinner.getSelectedAccount().getUsername();
		this.mAccountNameView.setText(this.listuri);
		
		listadapter = new ListMembersAdapter(this, this.mHandler, this.prefs.getFontSize(), this.getCachedApi().getTwitterApi(), new TwitterApiWrapper.TwitterList(listuri,true), this.prefs.isInvertBackground());
		this.setListAdapter(listadapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * The adapter is built on a worker thread and attached on the main thread through mHandler.
	 */
	public void layoutAssignment() {
		this.capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());

		

		Thread savedatabground = new Thread(new Runnable() {
			public void run() {
				try {
					

					listadapter = new ListMembersAdapter(ListMembers.this, ListMembers.this.mHandler, ListMembers.this.prefs.getFontSize(), ListMembers.this.getCachedApi().getTwitterApi(), new TwitterApiWrapper.TwitterList(listuri,true), ListMembers.this.prefs.isInvertBackground());

					mHandler.post(new Runnable() {

						public void run() {
							
							

							setListAdapter(listadapter);

						}

					});

				} catch (TwitterException e) {

					// Both catch branches do the same: store the message, hide the spinner, show
					// dialog 1 and clear isUpdating.
					popupMessage = e.toString();
					mHandler.post(new Runnable() {
						public void run() {
							showSpinner(false);
							myShowDialog(1);
						}
					});

					isUpdating = false;
				}

				catch (Exception e) {

					popupMessage = e.toString();
					mHandler.post(new Runnable() {
						public void run() {
							showSpinner(false);
							myShowDialog(1);
						}
					});

					isUpdating = false;
				}
			}
		});

		savedatabground.start();
	}

}
