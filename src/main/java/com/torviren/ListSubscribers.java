/*
 * Shows a list's subscribers by reusing ListMembers' flow with a ListSubscribersAdapter in its
 * place. It also uses a custom title bar and reports its own page view. Listuri and account
 * resolution, row taps and the background adapter build follow the parent's steps.
 */
package com.torviren;

import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torviren.misc.TwitterApiWrapper;
import com.torviren.misc.TwitterException;
import com.torviren.ui.AccountSpinner;
import com.torviren.ui.ListSubscribersAdapter;

public class ListSubscribers extends ListMembers {

	public void assignLayout() {

		Intent intent = getIntent();

		// The custom title feature must be requested before setContentView, and setFeatureInt can
		// only install the title layout after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.main_followers);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_version);

		title_text = (TextView) findViewById(R.id.title_text);

		// Same resolution as the parent: last URI segment, then the IPC value, then the account
		// name.
		if (intent.getData() != null) {
			this.listuri = intent.getData().toString().substring(
					intent.getData().toString().lastIndexOf("/") + 1);
		} else {
			this.listuri = super.getIpc_listuri();
		}

		if (this.listuri == null) {
			this.listuri = super.getCachedApi().getTwitterApi().getName();
		}

		title_text.setText(this.getText(R.string.activity_title_listsubscribers));
		assignDockLayouts(-1);

		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
		accountSpinner.setVisibility(View.GONE);
		accountSpinner.setEnableMergedView(false);

		// Falls back to the spinner's selected account when listuri matches no account name.
		if (!this.capi.setAccountByUserName(this.listuri)) {
			// No account matches the name; fall back to the selected account
			this.capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
		}

		this.mAccountNameView = (TextView) findViewById(R.id.columntext);

		this.mAccountNameView.setText(this.listuri);

		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				try {

					// listadapter is the inherited field, here holding a ListSubscribersAdapter;
					// the screen name is stored before dialog 788 opens.
					ListSubscribers.this.current_username = ((TwitterApiWrapper.User) listadapter.getItem(position)).screenName;
					ListSubscribers.this.myShowDialog(788);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});
		
		this.trackPageView("/list.subscribers");
	}

	/**
	 * Like the parent, this overwrites listuri with the selected account's username before
	 * building the adapter.
	 */
	public void showTweets() {

		this.showSpinner(true);
		Log.i(TAG, "::showFollowers: " + this.listuri);

		this.capi.getTwitterApi().setAccount(this.accountSpinner.getSelectedAccount());
		this.listuri = this.accountSpinner.getSelectedAccount().getUsername();
		this.mAccountNameView.setText(this.listuri);
		
		listadapter = new ListSubscribersAdapter(this, this.mHandler, this.prefs.getFontSize(), this.getCachedApi().getTwitterApi(), new TwitterApiWrapper.TwitterList(listuri,true), this.prefs.isInvertBackground());
		this.setListAdapter(listadapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Builds the subscribers adapter on a worker thread and attaches it on the main thread; errors
	 * set popupMessage and show dialog 1.
	 */
	@Override
	public void layoutAssignment() {
		this.capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());

		

		Thread savedatabground = new Thread(new Runnable() {
			public void run() {
				try {
					

					listadapter = new ListSubscribersAdapter(ListSubscribers.this, ListSubscribers.this.mHandler, ListSubscribers.this.prefs.getFontSize(), ListSubscribers.this.getCachedApi().getTwitterApi(), new TwitterApiWrapper.TwitterList(listuri,true), ListSubscribers.this.prefs.isInvertBackground());

					mHandler.post(new Runnable() {

						public void run() {
							
							

							setListAdapter(listadapter);

						}

					});

				} catch (TwitterException e) {

					popupMessage = e.toString();
					mHandler.post(new Runnable() {
						public void run() {
							showSpinner(false);
							myShowDialog(1);
						}
					});

					// isUpdating is cleared on the worker thread once the error dialog has been
					// posted.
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
