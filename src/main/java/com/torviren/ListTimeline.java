/*
 * Shows the tweets of one list, named by a URI path that onCreate takes from the launching intent
 * or, failing that, from the value already stored through setIpc_listuri. onResume resolves the
 * list and its account, checks whether it is subscribed, resets paging, installs a load-more
 * callback and calls updateTweets. updateTweets clears the tweets and calls showTweets, which
 * fetches on a worker thread and posts the display step to mHandler. isUpdating stops a second
 * fetch from starting while one runs, and current_page is shared by the first load and by later
 * load-more pages. Subscribing, unsubscribing and the multi-account subscription dialog also do
 * their network calls off the UI thread. The timeline position is kept as the timestamp of the
 * last visible tweet and restored after a load.
 */
package com.torviren;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torviren.misc.AccountSelectionInterface;
import com.torviren.misc.StringUtils;
import com.torviren.misc.TwitterAccount;
import com.torviren.misc.TwitterApiPlus;
import com.torviren.misc.TwitterApiWrapper;
import com.torviren.misc.TwitterException;
import com.torviren.misc.TwitterListArray;
import com.torviren.ui.AccountSpinner;
import com.torviren.ui.MyEditText;
import com.torviren.ui.TweetAdapter;

import java.util.Iterator;
import java.util.List;

/**
 * tweetlists, listadapter, mHandler, prefs, capi, isUpdating and the other unqualified fields used
 * below are not declared in this class; they come from GalvibexActivity.
 */
public class ListTimeline extends GalvibexActivity {
	/**
	 * Menu.FIRST is 1, so these IDs are 27, 19, 1, 2, 9, 13, 12, 21 and 41; the literal 17 used
	 * for the lists item must stay different from all of them and from the IDs below.
	 */
	private static final int TIMELINE_ACTIVITY_ID = Menu.FIRST + 26;
	private static final int JUMP_TO_TOP_MENU_ID = Menu.FIRST + 18;
	private static final int QUIT_MENU_ID = Menu.FIRST;
	private static final int SETTINGS_MENU_ID = Menu.FIRST + 1;
	private static final int favorite_MENU_ID = Menu.FIRST + 8;
	private static final int accounts_MENU_ID = Menu.FIRST + 12;
	private static final int profile_MENU_ID = Menu.FIRST + 11;
	private static final int MENU_TRENDS_CURRENT = Menu.FIRST + 20;
	private static final int NEW_TWEET_MENU_ID = Menu.FIRST + 40;
	/**
	 * Null until onResume assigns it, which is why the position helpers test it before use.
	 */
	TwitterApiWrapper.TwitterList twitterList = null;
	/**
	 * Computed only in single-account mode; onPrepareOptionsMenu uses it to offer either subscribe
	 * or unsubscribe, and a successful subscribe or unsubscribe flips it.
	 */
	boolean is_subscriber = false;
	/**
	 * Filled on a worker thread by showSubscriptionDialog before the dialog is shown, then handed
	 * to AccountSelectionDialog.
	 */
	TwitterListArray current_subscriptions;
	/**
	 * Set when the adapter pulls another page and cleared by updateTweets; while set,
	 * jump_to_timeline_position does nothing, so loading older tweets does not scroll the list
	 * back.
	 */
	private boolean loadmoretriggered = false;
	/**
	 * Page passed to getListTimeline: updateTweets sets it to 1 and loadmore increments it before
	 * fetching, so the first load-more after a refresh asks for page 2.
	 */
	private int current_page = 1;
	/**
	 * 99 + 288 = 387; this ID travels through myShowDialog to onCreateDialog and onPrepareDialog.
	 */
	private final int DIALOG_SHOW_LISTS = 99 + 288;
	private final int REFRESH_MENU_ID = Menu.FIRST + 60;
	private final int SUBSCRIBE_MENU_ID = Menu.FIRST + 62;
	private final int UNSUBSCRIBE_MENU_ID = Menu.FIRST + 63;
	private final int SUBSCRIPTIONS_MENU_ID = Menu.FIRST + 64;
	private final int LISTMEMBERS_MENU_ID = Menu.FIRST + 65;
	private final int LISTFOLLOWRES_MENU_ID = Menu.FIRST + 66;

	public ListTimeline() {
	}

	/**
	 * Called when the activity is first created.
	 */

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_mentions);

		// The adapter wraps the shared tweetlists and takes its font size, real-name, avatar and
		// background settings from prefs, read after super.onCreate.
		listadapter = new TweetAdapter(this.getListView(), tweetlists, mHandler,
				prefs.getFontSize(), prefs.isEnableRealNames(), this,
				prefs.isAvatarsEnabled(), prefs.isInvertBackground());
		setListAdapter(listadapter);
		// With a data URI, its path prefixed by "/" becomes the stored list URI that onResume
		// reads back through getIpc_listuri.
		if (getIntent().getData() != null) {
			Uri uri = getIntent().getData();
			setIpc_listuri("/"+uri.getPath());
		}

		// The D-pad center key opens dialog 30 for the highlighted tweet; returning false leaves
		// the key event unconsumed.
		getListView().setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					Log.i(TAG, "KeyDown");
					if (setCurrentStatus(getListView().getSelectedItemPosition())) {
						myShowDialog(30);
					}
				}
				return false;
			}
		});

		// A tap does the same, but only if the clicked row really holds a tweet.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(TAG, "ItemOnClick");
				if (setCurrentStatus(position)) {
					myShowDialog(30);
				}
			}
		});

		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText = (TextView) findViewById(R.id.progresstext);
		version_view = (TextView) findViewById(R.id.charsleft);
		textMessage = ((MyEditText) findViewById(R.id.updateText));
		textMessage.setCharCounterText(version_view);
		accountSpinner = ((AccountSpinner) findViewById(R.id.account_spinner));
		textMessage.setOnKeyListener(new CharKeyCounterListener());
		assignActionLayouts();
		showTweetBox(false);
		// Passes 1 when prefs say lists are the startup view, otherwise -1.
		assignDockLayouts(prefs.isListOnStartup() ? 1 : -1);
		trackPageView("/list.timeline");
	}

	/**
	 * The background service is stopped only when the app is exiting; the position is saved on
	 * every pause so it can be restored on return.
	 */
	protected void onPause() {
		super.onPause();
		if (isExiting) {
			stopBackgroundService();
		} else {
			startBackgroundService();
		}
		saveTimelineposition();
	}

	public void onStop() {
		super.onStop();
	}

	protected void onResume() {
		super.onResume();
		loadprefs(true);
		if (isExiting)
			this.finish();
		try {
			// Selects the account named as owner in the URI and reads the stored list; on any
			// failure a new TwitterList is built from the URI alone.
			try {
				getCachedApi().setAccountByUserName(
						TwitterApiWrapper.TwitterList.getListOwnerFromUri(getIpc_listuri()));
				twitterList = getCachedApi().dbGetTwitterList(getIpc_listuri());
			} catch (Exception e) {
				twitterList = new TwitterApiWrapper.TwitterList(getIpc_listuri(),
						false);
			}
			// Single-account mode scans the stored subscribed lists and marks the list subscribed
			// if any URI matches; in multi-account mode is_subscriber keeps its old value.
			if (!accountSpinner.isMultiAccount()) {
				is_subscriber = false;
				List<TwitterApiWrapper.TwitterList> subs = getCachedApi().DBgetSubscribedTwitterLists();

				Iterator<TwitterApiWrapper.TwitterList> iter = subs.iterator();
				while (iter.hasNext()) {
					TwitterApiWrapper.TwitterList sub = iter.next();
					if (sub.getUri().equals(twitterList.getUri())) {
						is_subscriber = true;
					}
				}
			}
			// For a list that is not public, the list's own account becomes the active one, found
			// by mapping its account ID to an order ID.
			if (!twitterList.is_public()) {
				getCachedApi().setAccountById(getCachedApi().getAccountOrderIdFromAccountId(twitterList.getAccountId()));
			}
		} catch (Exception e) {
			setPopUpMessage("Error loading list " + getIpc_listuri());
			myShowDialog(1);
			return;
		}

		TextView title_text = (TextView) findViewById(R.id.title_text);
		// The title is cut to 28 characters by StringUtils.cutString.
		title_text.setText(StringUtils.cutString(twitterList.toString(), 28));

		current_page = 0;
		listadapter.setLoadMore(true);
		getCachedApi().getTwitterApi().resetCursor();
		// Each load-more request bumps current_page and fetches that page, with loadmoretriggered
		// set so the later position jump is skipped.
		listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter) {
			@Override
			public List loadmore() {
				loadmoretriggered = true;
				Log.i(TAG, "::loadmore$setLoadMoreAdapter");
				current_page++;
				return getCachedApi().getTwitterApi().getListTimeline(twitterList,current_page);
			}
		});
		// Cleared so that updateTweets is not refused because of a flag left from before the
		// pause.
		isUpdating = false;
		updateTweets();
	}

	/**
	 * Back finishes the activity; every other key returns false without calling the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(TAG, "Back pressed");
			this.finish();
			handled = true;
		}
		return handled;
	}

	/**
	 * The spinner is shown even when a fetch is already running, but a new worker starts only when
	 * isUpdating is false.
	 */
	public void showTweets() {
		showSpinner(true);
		if (!isUpdating) {
			isUpdating = true;
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						// A fetch happens only when the list is empty; updateTweets always clears
						// it first, while a direct call with tweets present just redisplays them.
						if (tweetlists.size() == 0) {
							tweetlists = capi.getTwitterApi().getListTimeline(twitterList,current_page);
						}
						mHandler.post(new Runnable() {
							public void run() {
								try {
									// The old position is saved only if the user scrolled since
									// the last load; the flag is then set so the jump below may
									// restore it.
									if (no_user_scroll_interaction == false)
										saveTimelineposition();
									listadapter.setTweets(tweetlists);
									no_user_scroll_interaction = true;
									showSpinner(false);
									isUpdating = false;
									// Restoring the position needs the remember-timeline setting
									// and at least one tweet.
									if (prefs.isEnableRememberTimeline()
											&& tweetlists.size() > 0) {
										jump_to_timeline_position();
									}
								} catch (Exception e) {
									isUpdating = false;
								}
							}
						});
					} catch (TwitterException e) {
						popupMessage = e.toString();
						isUpdating = false;
						mHandler.post(new Runnable() {
							public void run() {
								try {
									if (popupMessage.contains("Not found")) {
										popupMessage = "List "
												+ twitterList.getUri()
												+ " not found";
										listadapter.setLoadMore(false);
									}
									myShowDialog(1);
								} catch (Exception e) {
								}
							}
						});
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Refuses while a fetch is running; otherwise shows progress, empties the list, restarts at
	 * page 1 and calls showTweets.
	 */
	protected void updateTweets() {
		loadmoretriggered = false;

		if (getCachedApi() == null)
			Log.i(TAG, "Favourites::updateTweets capi is null?");
		else {
			// Since onResume clears isUpdating before calling this, the refusal only affects
			// refreshes started while a fetch is in flight.
			if (isUpdating && capi != null) {
				Log.i(TAG,
						"::updateInbox Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
			} else {
				this.setProgressAndMessage(4, getText(R.string.info_updating_list));
				tweetlists.clear();
				current_page = 1;
				showTweets();
			}
		}
	}

	public void setRecipient(String reply_to) {
		sendDirectMessage(reply_to);
	}

	/**
	 * Group Menu.FIRST is removed and rebuilt each time the menu opens, so the subscription items
	 * follow the current account mode and is_subscriber without piling up duplicates.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.removeGroup(Menu.FIRST);
		if (!accountSpinner.isMultiAccount()) {
			if (is_subscriber) {
				menu.add(Menu.FIRST, UNSUBSCRIBE_MENU_ID, 1, getText(R.string.menu_list_unsubscribe))
				.setIcon(R.drawable.icon_list_unsubscribe);
			} else {
				menu.add(Menu.FIRST, SUBSCRIBE_MENU_ID, 1, getText(R.string.menu_list_subscribe))
				.setIcon(R.drawable.icon_list_subscribe);
			}
		} else {
			// Multiaccount - enable all subscriptions
			menu.add(Menu.FIRST, SUBSCRIPTIONS_MENU_ID, 1, getText(R.string.menu_list_subscriptions))
			.setIcon(R.drawable.icon_list_edit_memberships);
		}

		// The way back to the main timeline is offered only when lists are the startup view.
		if (prefs.isListOnStartup()) {
			menu.add(Menu.FIRST, TIMELINE_ACTIVITY_ID, 1, getText(R.string.menu_view_timeline))
			.setIcon(R.drawable.icon_home);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * These items sit in group 0, which onPrepareOptionsMenu never removes; the third argument
	 * sets their sort order.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, JUMP_TO_TOP_MENU_ID, 6, getText(R.string.menu_jump_to_top))
				.setIcon(R.drawable.icon_jump_to_top);
		menu.add(0, SETTINGS_MENU_ID, 6, getText(R.string.menu_settings))
				.setIcon(R.drawable.icon_settings);

		menu.add(0, QUIT_MENU_ID, 9, getText(R.string.menu_exit)).setIcon(
				R.drawable.icon_exit);

		menu.add(0, profile_MENU_ID, 7, getText(R.string.menu_profile))
				.setIcon(R.drawable.icon_edit_profile);

		menu.add(0, favorite_MENU_ID, 11, getText(R.string.menu_favorites))
				.setIcon(R.drawable.icon_fave);
		menu.add(0, accounts_MENU_ID, 10, getText(R.string.menu_accounts))
				.setIcon(R.drawable.icon_account_list);
		menu.add(0, MENU_TRENDS_CURRENT, 8, getText(R.string.menu_trends))
				.setIcon(R.drawable.icon_trends_current);
		menu.add(0, 17, 11, getText(R.string.menu_view_lists))
				.setIcon(R.drawable.icon_view_lists);
		menu.add(0, LISTMEMBERS_MENU_ID, 11, getText(R.string.menu_view_list_members))
				.setIcon(R.drawable.icon_list_members);
		menu.add(0, LISTFOLLOWRES_MENU_ID, 11, getText(R.string.menu_view_list_subscribers))
			.setIcon(R.drawable.icon_list_followers);
		return true;
	}

	/**
	 * Known IDs are handled here and reported as handled; anything else goes to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case QUIT_MENU_ID:
			handled = true;
			exitApplication(false);
			break;
		case SETTINGS_MENU_ID:
			startSettingsDialog();
			handled = true;
			break;
		case JUMP_TO_TOP_MENU_ID:
			jump_to_top();
			handled = true;
			break;
		case favorite_MENU_ID:
			startFavorites();
			handled = true;
			break;
		case accounts_MENU_ID:
			showAccounts();
			handled = true;
			break;
		case profile_MENU_ID:
			// Opens the profile of whichever account the spinner has selected.
			showProfile(accountSpinner.getSelectedAccount().getUsername());
			handled = true;
			break;
		case 17:
			myShowDialog(87);
			handled = true;
			break;
		case MENU_TRENDS_CURRENT:
			// The trends flag is set before startSearch so the search starts on current trends.
			setIpc_showTrends(true);
			this.startSearch();
			handled = true;
			break;
		case REFRESH_MENU_ID:
			this.updateTweets();
			handled = true;
			break;
		case SUBSCRIBE_MENU_ID:
			subscribe();
			handled = true;
			break;
		case UNSUBSCRIBE_MENU_ID:
			unsubscribe();
			handled = true;
			break;
		case SUBSCRIPTIONS_MENU_ID:
			showSubscriptionDialog();
			handled = true;
			break;
		// setIPCListOverride(true) is set before GalvibexClient is started.
		case TIMELINE_ACTIVITY_ID:
			Intent i = new Intent(this, GalvibexClient.class);
			setIPCListOverride(true);
			startActivity(i);
			handled = true;
			break;
		case LISTMEMBERS_MENU_ID:
			i = new Intent(this, ListMembers.class);
			// Under Android rules a negative request code makes this behave like startActivity, so
			// no result comes back here.
			startActivityForResult(i, -1);
			handled = true;
			break;
		case LISTFOLLOWRES_MENU_ID:
			i = new Intent(this, ListSubscribers.class);
			startActivityForResult(i, -1);
			handled = true;
			break;
		case NEW_TWEET_MENU_ID:
			setIPCListOverride(true);
			toggleTweetbox();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Composing is not done here: both override flags are set and GalvibexClient is started
	 * instead.
	 */
	@Override
	protected void toggleTweetbox() {
		setIPCListOverride(true);
		setIPCTweetBoxOverride(true);
		Intent intent = new Intent(this, GalvibexClient.class);
		startActivity(intent);
	}

	/**
	 * One checkbox per account, checked when currentSubscriptions reports that account active for
	 * current_list; saving subscribes or unsubscribes only where a box differs from that state.
	 */
	public class AccountSelectionDialog extends Dialog {
		LinearLayout buttonbox;
		AccountSelectionInterface currentSubscriptions;
		TwitterApiWrapper.TwitterList current_list;

		public AccountSelectionDialog(Context context,
				TwitterApiWrapper.TwitterList current_list,
				AccountSelectionInterface listElements) {
			super(context);
			currentSubscriptions = listElements;
			this.current_list = current_list;
		}

		/**
		 * onCreateDialog builds the dialog only once per ID, so onPrepareDialog uses this to hand
		 * a reused dialog fresh data.
		 */
		public void set(TwitterApiWrapper.TwitterList current_list,
				AccountSelectionInterface listElements) {
			currentSubscriptions = listElements;
			this.current_list = current_list;
		}

		@Override
		public void onStart() {
			Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
			// The boxes are rebuilt on every start; removeAllViews keeps them from doubling, and
			// adding at index 0 puts them in reverse account order.
			buttonbox = (LinearLayout) findViewById(R.id.buttonBox);
			buttonbox.removeAllViews();
			Iterator<TwitterAccount> iter = capi.getAccounts().iterator();
			while (iter.hasNext()) {
				TwitterAccount acc = iter.next();
				CheckBox checkBox = new CheckBox(getBaseContext());
				// The tag holds the account ID so the save step can map each box back to its
				// account.
				checkBox.setTag(new Integer(acc.getAccount_id()));
				checkBox.setText(acc.toString());
				checkBox.setChecked(currentSubscriptions.is_active(acc, current_list));
				Log.i(TAG, "AccountDialog::onStart >> " + acc.toString());
				buttonbox.addView(checkBox, 0);
			}
			Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
			buttonRefresh.setText(getText(R.string.info_lists_savesubscriptions));
			// The worker is started and the dialog dismissed at once; the worker still reads the
			// checkbox views it held on to.
			buttonRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showLoadingDialog(getText(R.string.info_lists_savingsubscriptions)
							.toString());
					Thread thread = new Thread(new Runnable() {
						public void run() {
							try {
								int child_count = AccountSelectionDialog.this.buttonbox
								.getChildCount();
								for (int i = 0; i < child_count; ++i) {
									TwitterAccount acc = getCachedApi()
											.setAccountsByAccountId((Integer) AccountSelectionDialog.this.buttonbox
													.getChildAt(i).getTag());
									boolean new_value = ((CheckBox) AccountSelectionDialog.this.buttonbox
											.getChildAt(i)).isChecked();
									boolean old_value = AccountSelectionDialog.this
											.currentSubscriptions.is_active(acc,
													AccountSelectionDialog.this.current_list);
									// Only a changed box leads to a network call; unchanged
									// accounts are skipped.
									if (new_value != old_value) {
										if (new_value) {
											getCachedApi().getTwitterApi().listSubscribe(twitterList);
										} else {
											getCachedApi().getTwitterApi().listUnsubscribe(twitterList);
										}
									}
								}
								// The loading dialog is hidden before syncSubscribedLists runs, so
								// it can vanish while the sync is still going.
								mHandler.post(new Runnable() {
									public void run() {
										try {
											hideLoadingDialog();
											isUpdating = false;
										} catch (Exception e) {
											e.printStackTrace();
											isUpdating = false;
										}
									}
								});
								getCachedApi().syncSubscribedLists();
							} catch (Exception e) {
								Log.i("SaveSubscription EXEPTION", ": " + e.toString());
								popupMessage = new StringBuilder(String.valueOf(capi
										.getAccount().serviceName()))
										.append(" Error").toString();
								mHandler.post(new Runnable() {
									public void run() {
										try {
											myShowDialog(1);
											hideLoadingDialog();
										} catch (Exception e) {
										}
									}
								});
								isUpdating = false;
								e.printStackTrace();
							}
						}
					});
					thread.start();
					dismiss();
				}
			});
			Log.i(TAG, "AccountDialog::onStart finished");
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_subscribedlists);
			setTitle(getText(R.string.dialog_list_manage_title));
			TextView desc = (TextView) findViewById(R.id.dialog_description);
			desc.setText(getText(R.string.dialog_list_manage_description)+ " " + current_list.toString()+".");
			Log.i(TAG, "AccountDialog::onCreate finished");
		}
	}

	/**
	 * The superclass gets the first chance; only DIALOG_SHOW_LISTS is built here, and other IDs it
	 * doesn't know stay null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "ListTimeline.onCreateDialog: " + id);
		Dialog dialog = super.onCreateDialog(id);
		if (dialog == null) {
			switch (id) {
			case DIALOG_SHOW_LISTS:
				dialog = new AccountSelectionDialog(this, twitterList, current_subscriptions);
				break;
			}
		}
		return dialog;
	}

	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_SHOW_LISTS:
			((AccountSelectionDialog) dialog).set(twitterList, current_subscriptions);
			break;
		}
	}

	/**
	 * The dialog is shown only after current_subscriptions has been loaded, because
	 * AccountSelectionDialog reads it in onStart.
	 */
	public void showSubscriptionDialog() {
		showLoadingDialog(getText(R.string.info_dialog_loading_subscriptions).toString());
		Thread thread = new Thread(new Runnable() {
			public void run() {
				current_subscriptions = getCachedApi().getAllListSubscriptions();
				mHandler.post(new Runnable() {
					public void run() {
						hideLoadingDialog();
						myShowDialog(DIALOG_SHOW_LISTS);
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * On success a toast appears and is_subscriber becomes true, so the next menu shows
	 * unsubscribe; on failure dialog 1 names the account's service.
	 */
	public void subscribe() {
		showSpinner(true);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					getCachedApi().getTwitterApi().listSubscribe(twitterList);
					mHandler.post(new Runnable() {
						public void run() {
							try {
								isFollowing = true;
								Toast.makeText(
										ListTimeline.this,
										getText(R.string.info_now_following) + " "
												+ twitterList.toString() + ".",
										Toast.LENGTH_LONG).show();
								showSpinner(false);
								isUpdating = false;
								is_subscriber = true;
							} catch (Exception e) {
								e.printStackTrace();
								isUpdating = false;
							}
						}
					});
					// The stored subscriptions are synced on the worker after the UI update is
					// posted.
					getCachedApi().syncSubscribedLists();
				} catch (Exception e) {
					Log.i("Subscribe EXEPTION", ": " + e.toString());
					popupMessage = new StringBuilder(String.valueOf(capi.getAccount()
							.serviceName())).append(" Error").toString();
					mHandler.post(new Runnable() {
						public void run() {
							try {
								myShowDialog(1);
								showSpinner(false);
							} catch (Exception e) {
							}
						}
					});
					isUpdating = false;
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * Mirrors subscribe, but leaves is_subscriber false on success so the menu offers subscribe
	 * again.
	 */
	public void unsubscribe() {
		showSpinner(true);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					getCachedApi().getTwitterApi().listUnsubscribe(twitterList);
					mHandler.post(new Runnable() {
						public void run() {
							try {
								isFollowing = true;
								Toast.makeText(
										ListTimeline.this,
										getText(R.string.info_no_longer_following) + " "
												+ twitterList.toString() + ".",
										Toast.LENGTH_LONG).show();
								showSpinner(false);
								isUpdating = false;
								is_subscriber = false;
							} catch (Exception e) {
								e.printStackTrace();
								isUpdating = false;
							}
						}
					});
					getCachedApi().syncSubscribedLists();
				} catch (Exception e) {
					Log.i("Subscribe EXEPTION", ": " + e.toString());
					popupMessage = new StringBuilder(String.valueOf(capi.getAccount()
							.serviceName())).append(" Error").toString();
					mHandler.post(new Runnable() {
						public void run() {
							try {
								myShowDialog(1);
								showSpinner(false);
							} catch (Exception e) {
							}
						}
					});
					isUpdating = false;
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * Any exception, such as a row that isn't a Tweet, returns false so callers don't open dialog
	 * 30.
	 */
	public boolean setCurrentStatus(long position) {
		boolean retval = false;
		try {
			int answeritem = new Long(position).intValue();

			Log.i(TAG, "Position: " + position);
			currentStatus = (TwitterApiWrapper.Tweet) listadapter.getItem(answeritem);
			retval = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Saves the createdAt of the tweet at last_visibleItem_position under the list's URI; if that
	 * index is past the end, for example 25 in a list of 20, the current time is saved instead.
	 */
	protected void saveTimelineposition() {
		if (tweetlists.size() > 0 && twitterList!=null) {
			try {
				TwitterApiWrapper.Tweet tw = (TwitterApiWrapper.Tweet) tweetlists.get(last_visibleItem_position);
				prefs.setLastSeenListTimeStamp(TwitterApiPlus.getDB(this),twitterList.getUri(), tw.createdAt);
			} catch (IndexOutOfBoundsException e) {
				prefs.setLastSeenListTimeStamp(TwitterApiPlus.getDB(this),twitterList.getUri(), System.currentTimeMillis());
			}
		}
	}

	public void jump_to_timeline_position() {
		Log.i(TAG, "Jump to timeline position");
		// Skipped after the user has scrolled or after a load-more, and run 110 ms later on the UI
		// handler.
		if (twitterList!=null && no_user_scroll_interaction && !loadmoretriggered) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						long lastseen_tweet_timestamp = prefs.getLastSeenListTimeStamp(TwitterApiPlus.getDB(ListTimeline.this),
								twitterList.getUri());
						Log.i(TAG, "Jump to timeline position: "
								+ lastseen_tweet_timestamp);
						int best_position=0;
						// Scans from the end down to index 1, so index 0 is never tested, and
						// takes the highest index whose createdAt is at or after the saved
						// timestamp; with no match it stays 0.
						for (int i=tweetlists.size()-1; i > 0; i--) {
							if (((TwitterApiWrapper.Tweet) tweetlists.get(i)).createdAt >= lastseen_tweet_timestamp) {
								best_position=i;
								break;
							}
						}
						// Keeps eight rows below the selection when possible: with 50 tweets a
						// match at 46 becomes 42, and with 5 tweets 5 - 8 = -3 is raised to 0.
						if (best_position > tweetlists.size() - 8)
							best_position = tweetlists.size() - 8;
						if (best_position < 0)
							best_position = 0;
						// Stored so the next save starts from the restored row.
						last_visibleItem_position = best_position;
						getListView().setSelection(best_position);
						firstRefresh = false;
					} catch (Exception e) {
						Log.i(TAG, "Switched on/off very fast? View was not visible any more");
					}

				}
			}, 110);
		}
	}

	/**
	 * Saves the position before the reply starts, so it can be restored afterwards.
	 */
	public void setReply() {
		saveTimelineposition();
		super.setReply();
	}

}
