/*
 * Shows either the Twitter lists the accounts follow or own, or the tweets of one chosen list, and
 * which of the two is on screen depends only on the adapter the ListView currently holds. onCreate
 * installs the list-of-lists adapter and starts loadSubScriptions; showList then switches to a
 * TweetAdapter, selects the account that owns the list and loads its first page through
 * updateTweets and showTweets. Network calls run on plain threads and post their UI changes back
 * through mHandler, with isUpdating keeping a second tweet load from starting while one is
 * running. Dialogs create, edit, delete and (un)subscribe lists, and the last seen tweet time is
 * saved on pause and used to restore the scroll position.
 */
package com.galvibex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velratra.android.api.FlurryLogging;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.galvibex.misc.TwitterApiWrapper.TwitterList;
import com.galvibex.misc.AccountSelectionInterface;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterListArray;
import com.velratra.android.ui.TwoColorDividerLine;
import com.solronex.helper.util.StringUtils;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.ui.AccountSpinner;
import com.galvibex.ui.TweetAdapter;
import com.galvibex.ui.TwitterListAdapter;

import java.util.Iterator;
import java.util.List;

public class ListTimeline extends TimelineActivity {
	/**
	 * Static hand-off of a list URI from another screen; onCreate and onResume each copy it into
	 * listuri and clear it, so it is used once.
	 */
	public static String open_list;
	private static final int JUMP_TO_TOP_MENU_ID = Menu.FIRST + 18;
	private static final int ADD_ACCOUNT_MENU_ID = Menu.FIRST + 1;
	private static final int TIMELINE_ACTIVITY_ID = Menu.FIRST + 26;
	/**
	 * Longest list name shown in the title; longer names are cut by StringUtils.cutString.
	 */
	public static int MAX_TITLE_CHARS = 20;
	/**
	 * List whose tweets are shown or edited; null means the list editor opens in create mode.
	 */
	TwitterList twitterList = null;
	TwitterListArray current_subscriptions;
	TwitterListAdapter twitterListsAdapter;
	/**
	 * Chooses between the subscribe and unsubscribe menu entries; only subscribe() and
	 * unsubscribe() change it.
	 */
	boolean is_subscriber = false;
	/**
	 * Set by a load-more page fetch and cleared by updateTweets, so jump_to_timeline_position does
	 * not scroll back after older tweets were appended.
	 */
	private boolean loadmoretriggered = false;

	private final int DIALOG_LISTEDITOR = 390;
	private final int DIALOG_REALLY_DELETE = 388;
	/**
	 * Page counter for getListTimeline; updateTweets resets it to 1 and each load-more call raises
	 * it before fetching.
	 */
	private int current_page = 1;
	private final int DIALOG_SHOW_LISTS = 387;
	/**
	 * URI of the list to open, taken from open_list or the intent data; onResume reopens it
	 * whenever it is set.
	 */
	String listuri = null;

	private final int REFRESH_MENU_ID = Menu.FIRST + 60;
	private final int SUBSCRIBE_MENU_ID = Menu.FIRST + 62;
	private final int UNSUBSCRIBE_MENU_ID = Menu.FIRST + 63;
	private final int SUBSCRIPTIONS_MENU_ID = Menu.FIRST + 64;
	private final int LISTMEMBERS_MENU_ID = Menu.FIRST + 65;
	private final int LISTFOLLOWRES_MENU_ID = Menu.FIRST + 66;

	private final int EDIT_MENU_ID = Menu.FIRST + 96;

	private final int ADD_LIST_TO_UBERBAR_MENU_ID = Menu.FIRST + 68;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		this.setContentView(R.layout.main_mentions);

		isLivePreviewEnabled = true;

		// Two adapters are built here: the list-of-lists adapter is shown first and the tweet
		// adapter is kept for showList to swap in.
		twitterListsAdapter = new TwitterListAdapter(application, true);
		listadapter = new TweetAdapter(tweetlists, this, application, true);
		setListAdapter(twitterListsAdapter);

		// Consume the static hand-off so a later launch does not reopen the same list.
		if (open_list != null) {
			listuri = open_list;
			open_list = null;
		}

		// Intent data is read after the static hand-off, so a URI in the intent wins. Its path is
		// the list's "/owner/name" (callers send http://com.galvibex.list/owner/name?time=...).
		if (getIntent().getData() != null) {
			listuri = getIntent().getData().getPath();
		}

		ListView list = getListView();


		// D-pad center does the same as a tap: opens a list in list mode or the tweet dialog in
		// tweet mode.
		list.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					Log.i(TAG, "KeyDown");
					if (getListAdapter() instanceof TwitterListAdapter) {
						// Header rows count in the selected position but not in the adapter, so
						// they are subtracted before getItem.
						twitterList = (TwitterList) getListAdapter().getItem(getListView().getSelectedItemPosition() - getListView().getHeaderViewsCount());
						Log.i(TAG, "TwitterList myList: " + twitterList.isMyList);
						// Label rows such as the "your lists" heading carry no list and are not
						// opened.
						if (twitterList.isLabel == false) {
							showList(twitterList);
						}
					} else {
						if (setCurrentStatus(getListView().getSelectedItemPosition() - getListView().getHeaderViewsCount())) myShowDialog(DIALOG_TWEET);
					}
				}
				// D-pad center is consumed, so the list does not also click the row on key up.
				return keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
			}
		});

		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText = (TextView) findViewById(R.id.progresstext);

		assignDockLayouts(-1);

		showListDivider(true);

		FlurryLogging.trackPageView("/list.timeline");
		initLivePreview();

		// Long press only acts in tweet mode; in list mode it returns false so the press is not
		// consumed.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {

				if (getListAdapter() instanceof TwitterListAdapter) {
					return false;
				} else {
					if (setCurrentStatus(id)) {
						// With inverted context click the long press opens the action bar and a
						// plain click opens the dialog, the reverse of the default.
						if (UberSocialActivity.application.getPrefs().isInvertedContextClick()) {
							showLivePreviewWindow(true);
							selectItem(position - getListView().getHeaderViewsCount());
						} else {
							myShowDialog(DIALOG_TWEET);
						}
						return true;
					}
				}

				return false;
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				Log.i(TAG, "ItemOnClick");
				// Adapter index of the tapped row: with one header view, a tap on ListView
				// position 3 reads adapter item 2.
				int fixed_position = position - getListView().getHeaderViewsCount();

				if (getListAdapter() instanceof TwitterListAdapter) {
					twitterList = (TwitterList) getListAdapter().getItem(fixed_position);
					Log.i(TAG, "TwitterList myList: " + twitterList.getListname());
					if (twitterList.isLabel == false) {
						showList(twitterList);
					}
				} else {
					// setCurrentStatus is false when the row holds no tweet (such as a load-more
					// row), so nothing opens then.
					if (setCurrentStatus(fixed_position)) {
						if (UberSocialActivity.application.getPrefs().isInvertedContextClick() == true) {
							// open action bar first, then on second click show dialog
							selectable_item = fixed_position;
							myShowDialog(DIALOG_TWEET);
							showLivePreviewWindow(false);
						} else {
							// open action bar
							showLivePreviewWindow(true);
							selectItem(fixed_position);
						}
					}
				}

				
			}
		});
		
		// Without a list to open the user waits for the list overview, so a loading dialog is
		// shown; loadSubScriptions still runs in both cases.
		if (listuri == null) showLoadingDialog(getText(R.string.info_loading).toString());
		loadSubScriptions();
		Log.i(TAG,"ListTimeline::onCreate finished");
	}

	/**
	 * Selects the item at the given position if it holds a tweet.
	 * 
	 * @param position item of a tweet.
	 */
	public void selectItem(int position) {
		// Only rows that resolve to a tweet reach the inherited selection logic.
		if (setCurrentStatus(position)) {
			super.selectItem(position);
		}
	}

	protected void onPause() {
		super.onPause();
		// Stores the last seen tweet time so jump_to_timeline_position can return to it when the
		// list is shown again.
		saveTimelineposition();
	}

	/**
	 * Title is the list name cut to MAX_TITLE_CHARS in tweet mode, or the generic lists title in
	 * list mode.
	 */
	public void populateTitleBarDescription() {
		if (twitterList != null) {
			setTitle(StringUtils.cutString(twitterList.toString(), MAX_TITLE_CHARS));
		} else {
			setTitle(R.string.activity_title_lists);
		}
		setColumnTitle("");
	}

	@Override
	protected void onResume() {

		// handle URIs and Intents
		if (open_list != null) {
			listuri = open_list;
			open_list = null;
		}

		// Any set listuri reloads that list on every resume through showList, before the inherited
		// onResume runs.
		if (listuri != null) {
			showList(new TwitterList(listuri, true));
		}

		super.onResume();

	}

	/**
	 * Switches the screen into tweet mode for the given list and starts loading its first page.
	 */
	public void showList(TwitterList list) {
		listuri = list.getUri();
		try {
			// Picks the account named as owner in the URI; if that fails, the list is rebuilt from
			// the URI with its second argument false instead of the passed object.
			TwitterApiPlus.getInstance().setAccountByUserName(TwitterList.getListOwnerFromUri(listuri));
			twitterList = list;
			setTitle(StringUtils.cutString(twitterList.toString(), MAX_TITLE_CHARS));
		} catch (Exception e) {
			twitterList = new TwitterList(listuri, false);
		}

		if (twitterList.is_public() == false) {
			// private lists are read with the account that owns them
			TwitterApiPlus.getInstance().setAccountById(TwitterApiPlus.getInstance().getAccountOrderIdFromAccountId(twitterList.getAccountId()));
		}

		// The counter goes to 0 here, but updateTweets sets it to 1 before the first fetch, so the
		// first load-more asks for page 2.
		current_page = 0;
		listadapter.setLoadMore(true);

		// Clears the paging cursor left by the list shown before.
		TwitterApiPlus.getInstance().getTwitterApi().resetCursor();
		
		// Called by the adapter when the user reaches the end; it fetches the next page for the
		// same twitterList.
		listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter) {
			@Override
			public List loadmore() {
				loadmoretriggered = true;
				Log.i(TAG, "::loadmore$setLoadMoreAdapter");
				current_page++;
				return TwitterApiPlus.getInstance().getTwitterApi().getListTimeline(twitterList, current_page);
			}
		});

		// Switching adapters is what moves the activity into tweet mode, which every mode check
		// then reads.
		setListAdapter(listadapter);
		// Cleared so updateTweets is not blocked by a load still marked as running from an earlier
		// list.
		isUpdating = false;

		showListDivider(false);

		updateTweets();

	}

	/**
	 * Back first closes the live preview, then returns from tweet mode to the list overview; only
	 * when already in list mode is it left unconsumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isLivePreviewWindowOpen()) {
				showLivePreviewWindow(false);
				return true;
			} else {
				if ((getListAdapter() instanceof TwitterListAdapter) == false) {
					setListAdapter(twitterListsAdapter);
					showListDivider(true);
					return true;
				}

			}
		}

		// Other keys and Back in list mode return false without calling the inherited handler.
		return false;
	}

	/**
	 * Load the tweets of the current list and show them in this activity's listview
	 * via its adapter.
	 */
	public void showTweets() {
		// The spinner is shown even when a load is already running; that running load hides it
		// when it ends.
		showSpinner(true);
		if (isUpdating == false) {
			isUpdating = true;
			new Thread(new Runnable() {
				public void run() {
					try {
						// Fetches only when the cache is empty; updateTweets clears it first, so
						// each refresh refetches page current_page.
						if (tweetlists.size() == 0) tweetlists = TwitterApiPlus.getInstance().getTwitterApi().getListTimeline(twitterList, current_page);
						mHandler.post(new Runnable() {
							public void run() {
								try {
									// The current scroll position is saved first unless the user
									// has not scrolled since the last load.
									if (no_user_scroll_interaction == false) saveTimelineposition();
									listadapter.setTweets(tweetlists);
									no_user_scroll_interaction = true;
									showSpinner(false);
									isUpdating = false;

									// Restoring the last seen position is skipped when remembering
									// is off or the list came back empty.
									if ((UberSocialActivity.application.getPrefs().isEnableRememberTimeline()) && tweetlists.size() > 0) {
										jump_to_timeline_position();
									}
								} catch (Exception e) {
									isUpdating = false;
								}

							}
						});

					} catch (Exception e) {
						// The exception text is kept in popupMessage, which the error dialog
						// shows.
						popupMessage = e.toString();
						isUpdating = false;
						mHandler.post(new Runnable() {
							public void run() {
								try {
									// A not-found reply gets a readable message naming the list,
									// and load-more is turned off so paging does not retry it.
									if (popupMessage.contains("Not found")) {
										popupMessage = "List " + twitterList.getUri() + " not found";
										listadapter.setLoadMore(false);
									}
									myShowDialog(DIALOG_ERROR);
								} catch (Exception e) {
									// do not show message if called by some other thread
								}
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Refresh entry point: in list mode it reloads the lists, in tweet mode it clears the cache
	 * and loads page 1.
	 */
	public void updateTweets() {
		loadmoretriggered = false;
		if (getListAdapter() instanceof TwitterListAdapter) {
			loadSubScriptions();
		} else {
			// A load already running is left alone; only a log line is written.
			if (isUpdating == true) {
				Log.i(TAG, "::updateInbox Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
			} else {
				setProgressAndMessage(4, getText(R.string.info_updating_list));
				tweetlists.clear();
				current_page = 1;
				showTweets();
			}
		}
	}

	/**
	 * The menu is rebuilt on every open because its entries depend on the mode and on subscription
	 * state.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();

		// List mode offers only list creation.
		if (getListAdapter() instanceof TwitterListAdapter) {
			menu.add(1, ADD_ACCOUNT_MENU_ID, 1, getText(R.string.menu_managelists_createlist)).setIcon(R.drawable.icon_list_add);
		} else {
			if (twitterList != null && twitterList.isMyList) {
				menu.add(1, EDIT_MENU_ID, 2, getText(R.string.dialog_list_title_edit)).setIcon(R.drawable.icon_list_edit_memberships);
			}

			menu.add(1, JUMP_TO_TOP_MENU_ID, 0, getText(R.string.menu_jump_to_top)).setIcon(R.drawable.icon_jump_to_top);

			menu.add(1, LISTMEMBERS_MENU_ID, 2, getText(R.string.menu_view_list_members)).setIcon(R.drawable.icon_list_members);
			menu.add(1, LISTFOLLOWRES_MENU_ID, 2, getText(R.string.menu_view_list_subscribers)).setIcon(R.drawable.icon_list_followers);

			// With one account a direct subscribe or unsubscribe toggle is offered; with several,
			// a dialog with one checkbox per account.
			if (accountSpinner.isMultiAccount() == false) {
				if (is_subscriber) {
					menu.add(1, UNSUBSCRIBE_MENU_ID, 1, getText(R.string.menu_list_unsubscribe)).setIcon(R.drawable.icon_list_unsubscribe);
				} else {
					menu.add(1, SUBSCRIBE_MENU_ID, 1, getText(R.string.menu_list_subscribe)).setIcon(R.drawable.icon_list_subscribe);
				}

			} else {
				menu.add(1, SUBSCRIPTIONS_MENU_ID, 1, getText(R.string.menu_list_subscriptions)).setIcon(R.drawable.icon_list_edit_memberships);
			}
			// Broadcasts the open list's URI so it can be added to the bar.
			menu.add(1, ADD_LIST_TO_UBERBAR_MENU_ID, 2, R.string.add_list_to_uberbar).setIcon(android.R.drawable.ic_menu_add);
		}

		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case ADD_ACCOUNT_MENU_ID:
			// Clearing twitterList makes the list editor open in create mode.
			twitterList = null;
			myShowDialog(DIALOG_LISTEDITOR);
			// falls through to jump to the top

		case JUMP_TO_TOP_MENU_ID:
			jump_to_top();
			return true;

		case TIMELINE_ACTIVITY_ID: {
			Intent i = new Intent(this, GalvibexClient.class);
			startActivity(i);

			return true;
		}

		case LISTMEMBERS_MENU_ID:
			// The list URI is passed as intent data; request code -1 means no result is delivered
			// back.
			Intent listmembers = new Intent(this, ListMembers.class).setData(Uri.parse(twitterList.getUri()));
			startActivityForResult(listmembers, -1);
			return true;

		case LISTFOLLOWRES_MENU_ID:
			Intent listsubscribers = new Intent(this, ListSubscribers.class).setData(Uri.parse(twitterList.getUri()));
			startActivityForResult(listsubscribers, -1);
			return true;

		case REFRESH_MENU_ID:
			updateTweets();
			return true;

		case ADD_LIST_TO_UBERBAR_MENU_ID:
			// Sends the list URI to any receiver of this action; nothing is returned here.
			Intent addListToUberbar = new Intent("ubersocial.broadcast.uberbar.addlist").putExtra("EXTRA_LIST_URI", listuri);
			sendBroadcast(addListToUberbar);
			return true;

		case SUBSCRIBE_MENU_ID:
			subscribe();
			return true;
		case UNSUBSCRIBE_MENU_ID:
			unsubscribe();
			return true;
		case SUBSCRIPTIONS_MENU_ID:
			showSubscriptionDialog();
			return true;

		case EDIT_MENU_ID:
			myShowDialog(DIALOG_LISTEDITOR);
			return true;
		}

		return super.onOptionsItemSelected(item);
	};

	public void toggleTweetbox() {
		Intent i = new Intent(this, GalvibexClient.class);
		startActivity(i);
	}

	/**
	 * Create a dialog with given id.
	 * 
	 * @param id identifying the dialog inside the activity
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(TAG, "ListTimeline.onCreateDialog: " + id);
		Dialog dialog;
		// Dialogs are made once per id; per-use data is set again in onPrepareDialog.
		switch (id) {
		case (DIALOG_SHOW_LISTS):
			dialog = new AccountSelectionDialog(this, twitterList, current_subscriptions);
			break;
		case (DIALOG_LISTEDITOR):
			dialog = new ListEditorDialog(this);
			break;
		// Confirmation before deleting; OK calls deleteList and Cancel reopens the list editor.
		case (DIALOG_REALLY_DELETE):
			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage(getText(R.string.dialog_are_you_sure)).setTitle(getText(R.string.dialog_list_title_delete)).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteList();
				}
			}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					/*
					 * User clicked Cancel: go back to the list editor
					 */
					myShowDialog(DIALOG_LISTEDITOR);
				}
			}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Prepare/Change stuff on given dialog.
	 * Overrule to add specific instructions.
	 * 
	 * @param id identifying the dialog inside the activity
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// The dialog object is reused, so the current list and subscriptions must be set each time
		// it is shown.
		case (DIALOG_SHOW_LISTS):
			((AccountSelectionDialog) dialog).set(twitterList, current_subscriptions);
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the lists for the overview on a background thread: subscribed lists first, then the
	 * user's own lists under a label row.
	 */
	private void loadSubScriptions() {
		showLoadingDialog(getText(R.string.info_dialog_loading_subscriptions).toString());
		new Thread(new Runnable() {
			public void run() {
				try {
					// Syncs subscriptions from the service before reading them from the database,
					// so the overview shows the synced state.
					TwitterApiPlus.getInstance().syncSubscribedLists();

					current_subscriptions = new TwitterListArray();
					current_subscriptions.addAll(TwitterApiPlus.getInstance().DBgetSubscribedTwitterLists());

					// append the user's own lists below a 'your lists' label
					TwitterListArray mylists = TwitterApiPlus.getInstance().getAllMyLists();
					if (mylists.size() > 0) {
						// A TwitterList built from text only serves as the label row that click
						// handling skips.
						current_subscriptions.add(new TwitterList(getText(R.string.lists_your_lists).toString()));
						current_subscriptions.addAll(mylists);
					}

					// The adapter is only updated on the UI thread, through mHandler.
					mHandler.post(new Runnable() {
						public void run() {
							twitterListsAdapter.setTwitterListArray(current_subscriptions);
							hideLoadingDialog();
							showSpinner(false);
						}
					});

				} catch (Exception e) {
					// Any failure in sync or load leads to the same generic service error message.
					popupMessage = TwitterApiPlus.getInstance().getAccount().serviceName() + " Error";
					mHandler.post(new Runnable() {
						public void run() {
							try {
								hideLoadingDialog();
								myShowDialog(DIALOG_ERROR);
								showSpinner(false);
							} catch (Exception e) {
								// do not show message if called by some other thread
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Fetches subscriptions for all accounts in the background, then opens DIALOG_SHOW_LISTS,
	 * which reads them from current_subscriptions.
	 */
	private void showSubscriptionDialog() {
		showLoadingDialog(getText(R.string.info_dialog_loading_subscriptions).toString());
		new Thread(new Runnable() {
			public void run() {
				current_subscriptions = TwitterApiPlus.getInstance().getAllListSubscriptions();
				mHandler.post(new Runnable() {
					public void run() {
						hideLoadingDialog();
						myShowDialog(DIALOG_SHOW_LISTS);
					}
				});
			}
		}).start();
	}

	/**
	 * Shows one checkbox per account for whether that account follows current_list and applies the
	 * changes on save.
	 */
	public class AccountSelectionDialog extends Dialog {
		TwitterList current_list;
		AccountSelectionInterface currentSubscriptions;
		LinearLayout buttonbox;

		public AccountSelectionDialog(Context context, TwitterList current_list, AccountSelectionInterface listElements) {
			super(context);
			this.currentSubscriptions = listElements;
			this.current_list = current_list;
		}

		/**
		 * Called from onPrepareDialog to point the reused dialog at the current list and
		 * subscriptions.
		 */
		public void set(TwitterList current_list, AccountSelectionInterface listElements) {
			this.currentSubscriptions = listElements;
			this.current_list = current_list;
		}

		public void onStart() {
			Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
			buttonCancel.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					AccountSelectionDialog.this.dismiss();
				}
			});

			buttonbox = (LinearLayout) findViewById(R.id.buttonBox);
			// Checkboxes are rebuilt on each start, so old ones are removed first.
			buttonbox.removeAllViews();

			Iterator<TwitterAccount> it = TwitterApiPlus.getInstance().getAccounts().iterator();

			while (it.hasNext()) {
				TwitterAccount acc = it.next();
				CheckBox b = new CheckBox(getBaseContext());
				// The account id is kept as the tag so the save handler can select that account
				// again.
				b.setTag(new Integer(acc.getAccount_id()));
				b.setText(acc.toString());
				b.setChecked(currentSubscriptions.is_active(acc, current_list));
				Log.i(TAG, "AccountDialog::onStart >> " + acc.toString());
				// Inserting at index 0 puts the boxes in reverse order of the account list.
				buttonbox.addView(b, 0);
			}

			Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
			buttonRefresh.setText(getText(R.string.info_lists_savesubscriptions));
			// initialize buttons
			buttonRefresh.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					showLoadingDialog(getText(R.string.info_lists_savingsubscriptions).toString());
					new Thread(new Runnable() {
						public void run() {
							try {
								// Each checkbox is compared with its old state, so only accounts
								// whose box changed cause a subscribe or unsubscribe call.
								int child_count = buttonbox.getChildCount();

								for (int i = 0; i < child_count; i++) {
									// Selects the account of this checkbox so the following API
									// call runs as that account.
									TwitterAccount acc = TwitterApiPlus.getInstance().setAccountsByAccountId((Integer) buttonbox.getChildAt(i).getTag());

									boolean new_value = ((CheckBox) buttonbox.getChildAt(i)).isChecked();
									boolean old_value = currentSubscriptions.is_active(acc, current_list);

									if (new_value != old_value) {
										if (new_value == true)
											TwitterApiPlus.getInstance().getTwitterApi().listSubscribe(twitterList);
										else
											TwitterApiPlus.getInstance().getTwitterApi().listUnsubscribe(twitterList);
									}
								}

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
								// Runs after the UI update is posted, so the loading dialog may
								// close before this sync ends.
								TwitterApiPlus.getInstance().syncSubscribedLists();
								
							} catch (Exception e) {
								Log.i("SaveSubscription EXEPTION", ": " + e.toString());
								popupMessage = TwitterApiPlus.getInstance().getAccount().serviceName() + " Error";
								mHandler.post(new Runnable() {
									public void run() {
										try {
											myShowDialog(DIALOG_ERROR);
											hideLoadingDialog();
										} catch (Exception e) {
											// do not show message if called by some other thread
										}
									}
								});
								isUpdating = false;
								e.printStackTrace();
							}
						}
					}).start();
					// Closes right after the save thread starts; results are reported through the
					// loading and error dialogs.
					AccountSelectionDialog.this.dismiss();
				}
			});
			Log.i(TAG,"AccountDialog::onStart finished");
		}

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_subscribedlists);
			setTitle(getText(R.string.dialog_list_manage_title));
			TextView desc = (TextView) findViewById(R.id.dialog_description);
			// Names the list in the description; current_list must be set when the dialog is first
			// created.
			desc.setText(getText(R.string.dialog_list_manage_description) + " " + current_list.toString() + ".");
			Log.i(TAG,"AccountDialog::onCreate finished");
		}
	}

	/**
	 * Creates a list when twitterList is null, otherwise renames it or changes whether it is
	 * public, and offers deletion.
	 */
	public class ListEditorDialog extends Dialog {
		private EditText amListName;
		private CheckBox mListPrivacy;

		public ListEditorDialog(Context context) {
			super(context);
		}

		public void onStart() {
			Button buttonCancel = (Button) findViewById(R.id.cancel);
			buttonCancel.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					ListEditorDialog.this.dismiss();
				}
			});

			Button buttonSave = (Button) findViewById(R.id.save);
			Button buttonDelete = (Button) findViewById(R.id.delete);
			TextView desc = (TextView) findViewById(R.id.dialog_description);
			AccountSpinner mySpinner = (AccountSpinner) findViewById(R.id.account_spinner);

			amListName = (EditText) findViewById(R.id.listname);
			amListName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {

					return false;
				}
			});

			mListPrivacy = (CheckBox) findViewById(R.id.ispublic);

			// Edit mode: fields are filled from the list, and the owner account is used, so no
			// account choice is shown.
			if (twitterList != null) {
				amListName.setText(twitterList.getListname());
				mListPrivacy.setChecked(twitterList.is_public());

				buttonSave.setText(getText(R.string.general_save_list));
				desc.setText(getText(R.string.dialog_list_save_description));

				// no accounts to pick
				mySpinner.setVisibility(View.GONE);
				buttonDelete.setVisibility(View.VISIBLE);
				setTitle("Edit List");
			} else {
				amListName.setText("");
				mListPrivacy.setChecked(true); // public by default

				buttonSave.setText(getText(R.string.general_create_list));
				desc.setText(getText(R.string.dialog_list_create_description));

				mySpinner.setVisibility(View.VISIBLE);
				buttonDelete.setVisibility(View.GONE);
				setTitle("Create List");
			}

			// Deleting goes through the confirmation dialog, whose Cancel reopens this editor.
			buttonDelete.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					// removeList
					ListEditorDialog.this.dismiss();
					myShowDialog(DIALOG_REALLY_DELETE);
				}
			});

			buttonSave.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {

					showLoadingDialog(getText(R.string.info_general_savingchanges).toString());
					new Thread(new Runnable() {
						public void run() {
							try {
								// Same null check as in onStart, so save updates or creates in the
								// mode the dialog was opened in.
								if (twitterList != null) {
									TwitterApiPlus.getInstance().setAccountByUserName(twitterList.getListowner());
									// The old name identifies the list; the text field gives the
									// new name and the checkbox sets whether it is public.
									TwitterApiPlus.getInstance().getTwitterApi().updateList(twitterList.getListname(), amListName.getText().toString(), mListPrivacy.isChecked());
									FlurryLogging.trackEvent("list", "update");
								} else {
									// A new list belongs to the account chosen in the spinner.
									TwitterApiPlus.getInstance().getTwitterApi().setAccount(mySpinner.getSelectedAccount());
									TwitterApiPlus.getInstance().getTwitterApi().createList(amListName.getText().toString(), mListPrivacy.isChecked());
									FlurryLogging.trackEvent("list", "create");
								}

								mHandler.post(new Runnable() {
									public void run() {
										try {
											// After saving, the screen returns to list mode and
											// reloads the lists so the change shows up.
											setListAdapter(twitterListsAdapter);
											showListDivider(true);
											hideLoadingDialog();
											loadSubScriptions();
											isUpdating = false;
										} catch (Exception e) {
											e.printStackTrace();

											isUpdating = false;
										}
									}
								});
								// sync twitterlists
								TwitterApiPlus.getInstance().syncSubscribedLists();

							} catch (Exception e) {
								Log.i("SaveSubscription EXEPTION", ": " + e.toString());
								popupMessage = TwitterApiPlus.getInstance().getAccount().serviceName() + " Error";
								mHandler.post(new Runnable() {
									public void run() {
										try {
											hideLoadingDialog();
											myShowDialog(DIALOG_ERROR);
											showSpinner(false);
										} catch (Exception e) {
											// do not show message if called by some other thread
										}
									}
								});
								isUpdating = false;
								e.printStackTrace();
							}
						}
					}).start();
					ListEditorDialog.this.dismiss();
				}
			});
			
			Log.i(TAG,"AccountDialog::onStart finished");
		}

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_edit_twitterlist);
			Log.i(TAG,"AccountDialog::onCreate finished");
		}
	}

	/**
	 * Subscribes the current account to twitterList in the background, then shows a toast and sets
	 * is_subscriber so the menu offers unsubscribe.
	 */
	public void subscribe() {

		showSpinner(true);
		new Thread(new Runnable() {
			public void run() {
				try {
					TwitterApiPlus.getInstance().getTwitterApi().listSubscribe(twitterList);
					mHandler.post(new Runnable() {
						public void run() {
							try {
								isFollowing = 1;
								Toast.makeText(ListTimeline.this, getText(R.string.info_now_following) + " " + twitterList.toString() + "." + "", Toast.LENGTH_LONG).show();
								showSpinner(false);
								isUpdating = false;
								is_subscriber = true;
							} catch (Exception e) {
								e.printStackTrace();
								isUpdating = false;
							}
						}
					});
					// Runs after the UI update is posted, so the database catches up after the
					// toast.
					TwitterApiPlus.getInstance().syncSubscribedLists();
				} catch (Exception e) {
					Log.i("Subscribe EXEPTION", ": " + e.toString());
					popupMessage = TwitterApiPlus.getInstance().getAccount().serviceName() + " Error";
					mHandler.post(new Runnable() {
						public void run() {
							try {
								myShowDialog(DIALOG_ERROR);
								showSpinner(false);
							} catch (Exception e) {
								// do not show message if called by some other thread
							}
						}
					});
					isUpdating = false;
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Same sequence as subscribe, but unsubscribes and sets is_subscriber to false.
	 */
	public void unsubscribe() {
		showSpinner(true);
		new Thread(new Runnable() {
			public void run() {
				try {
					TwitterApiPlus.getInstance().getTwitterApi().listUnsubscribe(twitterList);
					mHandler.post(new Runnable() {
						public void run() {
							try {
								isFollowing = 1;
								Toast.makeText(ListTimeline.this, getText(R.string.info_no_longer_following) + " " + twitterList.toString() + ".", Toast.LENGTH_LONG).show();
								showSpinner(false);
								isUpdating = false;
								is_subscriber = false;
							} catch (Exception e) {
								e.printStackTrace();
								isUpdating = false;
							}
						}
					});
					TwitterApiPlus.getInstance().syncSubscribedLists();
				} catch (Exception e) {
					Log.i("Subscribe EXEPTION", ": " + e.toString());
					popupMessage = TwitterApiPlus.getInstance().getAccount().serviceName() + " Error";
					mHandler.post(new Runnable() {
						public void run() {
							try {
								myShowDialog(DIALOG_ERROR);
								showSpinner(false);
							} catch (Exception e) {
								// do not show message if called by some other thread
							}
						}
					});
					isUpdating = false;
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Updates current status and returns true if it exists.
	 * 
	 * @param position where status is.
	 * 
	 * @return has current status?
	 */
	public boolean setCurrentStatus(int position) {
		// Any failure (no such index or an item that is not a Tweet) makes this return false,
		// which the click handlers use as the check.
		try {
			currentStatus = (Tweet) listadapter.getItem(Integer.valueOf(position));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public void onNewThemeLoadedDuringRuntime() {
	}
	
	/**
	 * Stores, for this list's URI, the creation time of the last visible tweet; with no tweet at
	 * that index the current time is stored instead.
	 */
	protected void saveTimelineposition() {
		if (tweetlists.size() > 0 && twitterList!=null) {
			try {
				Tweet t = (Tweet) tweetlists.get(last_visibleItem_position);
				application.getPrefs().setLastSeenListTimeStamp(TwitterApiPlus.getDB(this), twitterList.getUri(), t.createdAt);
			} catch (IndexOutOfBoundsException e) {
				application.getPrefs().setLastSeenListTimeStamp(TwitterApiPlus.getDB(this), twitterList.getUri(), System.currentTimeMillis());
			}
		}
	}
	

	/**
	 * After 110 ms, scrolls to the stored last seen tweet, but only for an open list, when the
	 * user has not scrolled and no load-more page was added.
	 */
	public void jump_to_timeline_position() {
		Log.i(TAG, "Jump to timeline position");
		if (twitterList!=null &&  no_user_scroll_interaction && !loadmoretriggered) mHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					// Index 0 is the default; the loop below stops before it.
					int position = 0;
					long lastseen_tweet_timestamp = UberSocialActivity.application.getPrefs().getLastSeenListTimeStamp(TwitterApiPlus.getDB(ListTimeline.this),twitterList.getUri());
					Log.i(TAG, "Jump to timeline position: " + lastseen_tweet_timestamp);
					// Scanning from the end takes the highest index whose time is at or after the
					// stored time.
					for (int i = tweetlists.size() - 1; i > 0; i--) {
						if (((Tweet) tweetlists.get(i)).createdAt >= lastseen_tweet_timestamp) {
							position = i;
							break;
						}
					}
					// Keeps at least eight rows below the selection: with 30 tweets a match at 25
					// becomes 22, and with 5 tweets the result -3 is raised to 0 below.
					if (position > tweetlists.size() - 8) position = tweetlists.size() - 8;
					if (position < 0) position = 0;
					last_visibleItem_position = position;
					getListView().setSelection(position);
					firstRefresh = false;

				} catch (Exception e) {
					Log.i(TAG, "Switched on/off very fast? View was not visible any more");
				}
			}
		}, 110);
	}

	@Override
	public void setReply() {
		// The scroll position is saved before the reply screen takes over.
		saveTimelineposition();
		super.setReply();
	}

	/**
	 * Only logs; listuri is not changed by a new intent.
	 */
	public void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent" + intent.getDataString());
	}

	/*
	 * removeList
	 */
	public void deleteList() {
		// Deletes twitterList as its owner account on a background thread, then syncs
		// subscriptions.
		showLoadingDialog(getText(R.string.info_list_deleting_list).toString());
		new Thread(new Runnable() {
			public void run() {
				try {
					// The list owner's account is selected because only the owner can delete the
					// list.
					TwitterApiPlus.getInstance().setAccountByUserName(twitterList.getListowner());
					TwitterApiPlus.getInstance().getTwitterApi().deleteList(twitterList);

					mHandler.post(new Runnable() {
						public void run() {
							try {
								hideLoadingDialog();
								showTweets(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					
					// sync subscriptions
					TwitterApiPlus.getInstance().syncSubscribedLists();

				} catch (Exception e) {
					Log.i(TAG, "::deleteList" + e.toString());
					popupMessage = TwitterApiPlus.getInstance().getAccount().serviceName() + " Error";
					mHandler.post(new Runnable() {
						public void run() {
							try {
								hideLoadingDialog();
								myShowDialog(DIALOG_ERROR);
							} catch (Exception e) {
								// do not show message if called by some other thread
							}
						}
					});
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * true gives list mode its two-color divider of height 2; false restores the inherited divider
	 * for tweets.
	 */
	private void showListDivider(boolean b) {
		if (b == true) {
			TwoColorDividerLine dividerLine = new TwoColorDividerLine(UberSocialActivity.application.getUberSocialTheme().linePairs);
			getListView().setDivider(dividerLine);
			getListView().setDividerHeight(2);
		} else {
			assignListDivider();
		}

	}
}
