/*
 * Shows one direct-message conversation, picked by a partner user id, inside the direct-message
 * tab group. Intent extras (message_id, galvibex.account_id, galvibex.sender_name,
 * galvibex.sender_id) are read by the two handleDeepLinking variants, which set the partner id,
 * recipient field and active account. showTweets then reloads that thread from the local database
 * into a MessageAdapter, highlighting and scrolling to a linked message. updateTweets and
 * deleteAllDirectMessages work on background threads and hand UI work back through mHandler.
 * Tapping a message stores it in currentMessage and opens DirectMessageDialog, whose onStart
 * builds link buttons and profile, reply, share and delete actions from that message.
 */
package com.galvibex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvibex.misc.TwitterApiWrapper.User;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.solronex.ui.MyLinkify;
import com.galvibex.helper.HashtagHelper;
import com.galvibex.activity.PlixiPreview;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.ui.AccountSpinner;
import com.galvibex.ui.MyEditText;
import com.galvibex.ui.MessageAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reuses the list, entry box, handler and flag fields of the threads screen it extends, but limits
 * the list to the thread of getIpc_user_id().
 */
public class DirectMessageInbox extends DirectMessagesThreads {
	/**
	 * Menu item id handled in onOptionsItemSelected; deletes every message in the current thread.
	 */
	private static final int DELETE_ALL_DM = 0xB;
	/**
	 * Menu item id handled in onOptionsItemSelected; toggles the message entry box.
	 */
	private static final int NEW_TWEET_MENU_ID = 0x29;
	/**
	 * Set by the list key, click and long-click listeners before the dialog opens;
	 * DirectMessageDialog reads it on every start and in its button handlers.
	 */
	public TwitterApiWrapper.DirectMessage currentMessage;
	/**
	 * List position computed by jump_to_tweetid_position and read later by its delayed runnables.
	 */
	int selectable_item = 0;
	/**
	 * 0x33 is 51, the same value as the back menu item id.
	 */
	private final int SHOW_DIRECT_SENT = 0x33;
	/**
	 * 0x3d is 61, the same value as the refresh case in onOptionsItemSelected.
	 */
	private final int REFRESH_MENU_ID = 0x3d;
	/**
	 * Running count for delete-all progress messages; reset to 1 at the start of each run and
	 * advanced on the worker thread.
	 */
	int dm_no = 1;

	/**
	 * The flag is set before super.onCreate so it is already in place during the superclass setup;
	 * the launching intent's extras are applied afterwards.
	 */
	public void onCreate(Bundle mybundle) {
		this.dismiss_onscreen_controls = true;
		super.onCreate(mybundle);
		handleDeepLinking(getIntent());

	}

	public void onNewIntent(Intent mybundle) {
		Log.i(this.TAG, "onNewIntent");
		// Replacing the stored intent first means later getIntent() reads in showTweets and
		// handleDeepLinking(boolean) see the new extras rather than the old ones.
		setIntent(mybundle);
		handleDeepLinking(mybundle);

	}

	/**
	 * A message_id extra is looked up in the local store; if found it supplies the title,
	 * recipient, partner id and account, otherwise a network refresh starts. The explicit account,
	 * sender name and sender id extras are applied afterwards, so they override anything the
	 * message supplied.
	 */
	private void handleDeepLinking(Intent mybundle) {
		Log.i(TAG, "Handle Deep Linking");
		Bundle extras = mybundle.getExtras();
		if (extras != null) {
			if (extras.containsKey("message_id")) {
				long message_id = extras.getLong("message_id");
				Log.i(TAG, "Message ID recevied: " + message_id);
				showLoadingDialog(getText(R.string.info_loading).toString());
				TwitterApiWrapper.DirectMessage mymessage = TwitterApiPlus
						.getInstance().getDirectMessage(message_id);
				if (mymessage == null) {
					// The refresh completes by calling handleDeepLinking(true), which retries this
					// lookup against the updated store.
					updateTweets();
					Log.i(TAG,
							"Message not found!!!!!! -> Fallback to overview page (Threads)");
				} else {
					setColumnTitle(mymessage.getDisplayUsername());
					setIPCUsername(mymessage.getDisplayUsername());
					textRecipient.setText(mymessage.getDisplayUsername());
					setIpc_user_id(mymessage.getFilterUserId());
					TwitterApiPlus.getInstance().setAccountById(
							mymessage.account_id);
				}
				hideLoadingDialog();
			}
			// Applied after the message lookup, so an explicit account id wins over the message's
			// account_id.
			if (extras.containsKey("galvibex.account_id")) {
				TwitterApiPlus.getInstance().setAccountById(
						extras.getInt("galvibex.account_id"));
			}

			if (extras.containsKey("galvibex.sender_name")) {
				setIPCUsername(extras.getString("galvibex.sender_name"));
				textRecipient.setText(extras.getString("galvibex.sender_name"));
			}

			if (extras.containsKey("galvibex.sender_id")) {
				setIpc_user_id(extras.getLong("galvibex.sender_id"));
			}
		}
		showDeepLinkedTweets();
	}

	/**
	 * Reloads the thread and selects in the account spinner the account that sent the first
	 * message not written by the partner. Example: partner 42 and senders [42, 7, 42] selects user
	 * 7's account; if every message is from 42 the spinner is left as it was.
	 */
	public void showDeepLinkedTweets() {

		tweetlists = TwitterApiPlus.getInstance().DBgetDirectMessagesThread(
				getIpc_user_id());
		showSpinner(false);
		for (int i = 0; i < tweetlists.size(); i++) {
			TwitterApiWrapper.DirectMessage mymessage = (TwitterApiWrapper.DirectMessage) tweetlists
					.get(i);
			if (mymessage.sender_id == getIpc_user_id())
				continue;
			if (accountSpinnerView != null)
				accountSpinnerView.setAccountByUserId(mymessage.sender_id);
			break;
		}
		for (int i = 0; i < tweetlists.size(); i++) {
			TwitterApiWrapper.DirectMessage mymessage = (TwitterApiWrapper.DirectMessage) tweetlists
					.get(i);
			// need to determine if this direct message is to or from the friend
			// specified.

		}

	}

	/**
	 * Builds the conversation view and wires its listeners. List positions include header rows, so
	 * each listener subtracts the header count before asking the adapter: with one header, tapping
	 * position 3 opens adapter item 2.
	 */
	public void layoutAssignments() {
		TAG = "DirectMessageInbox";
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_directmessages);

		version_view = (TextView) findViewById(R.id.charsleft);
		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText = (TextView) findViewById(R.id.progresstext);
		// Inserted at index 0 so the account picker sits before the other children of the entry
		// box.
		accountSpinnerView = new AccountSpinner(getParent());
		((LinearLayout) findViewById(R.id.tweetentrybox_inner)).addView(
				accountSpinnerView, 0);

		getListView().setEmptyView(findViewById(R.id.empty));

		getListView().setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					// With exactly one header row, pressing centre on it triggers a refresh
					// instead of opening a message.
					if ((getListView().getHeaderViewsCount() == 1)
							&& (getListView().getSelectedItemPosition() == 0)) {
						updateTweets();
						return true;
					}
					setCurrentMessage((TwitterApiWrapper.DirectMessage) getListAdapter()
							.getItem(
									getListView().getSelectedItemPosition()
											- getListView()
													.getHeaderViewsCount()));
					if (currentMessage != null)
						DirectMessageInbox.this.myShowDialog(DIALOG_DIRECTMESSAGE);
				}
				// Returning false after opening the dialog leaves the key unconsumed.
				return false;
			}
		});

		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView parent, View v,
							int position, long id) {
						Log.i(UberSocialActivity.TAG, "onItemClick");
						setCurrentMessage((TwitterApiWrapper.DirectMessage) getListAdapter()
								.getItem(
										position
												- getListView()
														.getHeaderViewsCount()));
						if (currentMessage != null) {
							DirectMessageInbox.this.myShowDialog(DIALOG_DIRECTMESSAGE);
						}
					}
				});

		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView parent, View v,
							int position, long id) {
						setCurrentMessage((TwitterApiWrapper.DirectMessage) getListAdapter()
								.getItem(
										position
												- getListView()
														.getHeaderViewsCount()));
						if (currentMessage != null) {
							DirectMessageInbox.this.myShowDialog(DIALOG_DIRECTMESSAGE);
						}
						// Returning false reports the long press as not consumed.
						return false;
					}
				});

		textMessage = ((MyEditText) findViewById(R.id.updateText));
		// Links the message field to the character-count view.
		textMessage.setCharCounterText(version_view);

		textRecipient = (AutoCompleteTextView) findViewById(R.id.recipient);
		textMessage
				.setOnKeyListener(new DirectMessagesThreads.CharKeyCounterListener());
		// With autocomplete on, the field's button press opens the reply autocomplete dialog
		// instead of inserting text.
		if (application.getPrefs().isEnableAutocomplete()) {
			textMessage
					.setATKeyListener(new MyEditText.OnATButtonListener() {
						public void buttonPress(String insertstring) {
							DirectMessageInbox.this
									.myShowDialog(DIALOG_AUTOCOMPLETE_REPLY);
						}
					});
		}

		// The recipient field suggests followers for the account chosen in the spinner; a picked
		// suggestion is kept in current_user.
		if (application.getPrefs().isEnableAutocomplete()) {
			final DirectMessagesThreads.FollowersAdapter followersAdapter = new DirectMessagesThreads.FollowersAdapter(
					this, accountSpinnerView, application.getPrefs());

			textRecipient.setAdapter(followersAdapter);
			textRecipient
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView parent, View v,
								int position, long id) {
							current_user = (User) followersAdapter
									.getItem(position);
						}
					});
		}

		// Enter in the recipient field moves focus to the message text and is consumed; other keys
		// pass through.
		textRecipient.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean click = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					DirectMessageInbox.this.textMessage.requestFocus();
					click = true;
				}
				return click;
			}
		});

		assignDockLayouts(3);
		assignHoverButtonLayouts(accountSpinner);

		showSpinner(false);
		// The adapter starts on the current tweetlists; showTweets then replaces its contents with
		// the thread read from the database.
		this.listadapter = new MessageAdapter(tweetlists, this, application,
				true);
		setListAdapter(this.listadapter);
		showTweets(true);
		// Cleared here so the first updateTweets call is not refused by its guard.
		isUpdating = false;

		assignActionButtons();
	}

	/**
	 * Clearing the pending name on pause keeps onStart from reapplying an old recipient when the
	 * screen returns.
	 */
	public void onPause() {
		super.onPause();
		setIPCUsername(null);
	}

	/**
	 * A pending name is copied into the recipient field once and then cleared, before the
	 * superclass start runs.
	 */
	public void onStart() {
		if (getIPCUsername() != null) {
			textRecipient.setText(getIPCUsername());
			setIPCUsername(null);
		}
		super.onStart();
	}

	/**
	 * Back replaces the group's content with the threads screen; every other key goes to the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean cmdProcessed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent i = new Intent(getApplicationContext(),
					DirectMessagesThreads.class);
			// With FLAG_ACTIVITY_CLEAR_TOP an existing threads activity in the group's manager is
			// reused.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			View mytab = DirectMessageGroup.group.getLocalActivityManager()
					.startActivity("DirectMessagesThreads", i).getDecorView();
			DirectMessageGroup.group.setContentView(mytab);
			cmdProcessed = true;
		} else if (cmdProcessed == false) {
			cmdProcessed = super.onKeyDown(keyCode, event);
		}
		return cmdProcessed;
	}

	/**
	 * Reloads the partner's thread from the database and refreshes the adapter. A message_id extra
	 * is highlighted, and -1 clears the highlight; the list scrolls to it only when the id is
	 * positive. The unread counter is reset, and others are notified only when the reset reports a
	 * change.
	 */
	public void showTweets(boolean override) {

		tweetlists = TwitterApiPlus.getInstance().DBgetDirectMessagesThread(
				getIpc_user_id());
		if (getIntent().hasExtra("message_id")) {
			listadapter.setHighLightTweetId(getIntent().getLongExtra(
					"message_id", -1));
		} else {
			listadapter.setHighLightTweetId(-1);
		}
		((MessageAdapter) this.listadapter).setTweets(tweetlists);
		if ((getIntent().hasExtra("message_id"))
				&& (getIntent().getLongExtra("message_id", -1) > 0)) {
			jump_to_tweetid_position(getIntent().getLongExtra("message_id", -1));
		}
		if (application.getPrefs().resetDirectMessageCount(this)) {
			notifyGalvibexUpdates();
		}

	}

	/**
	 * Scans from the end for the last index whose id is greater than the target and selects the
	 * position after it. Example: ids [50, 40, 30, 20] and target 30 give index 1 (id 40), so
	 * position 2, the row of id 30. If no id is greater the position is 0. Nothing happens while
	 * mHandler is null.
	 */
	public void jump_to_tweetid_position(final long my_tweet_id) {
		if (mHandler != null) {
			last_visibleItem_position = 0;
			for (int i = tweetlists.size() - 1; i >= 0; i--) {
				if (((TwitterApiWrapper.DirectMessage) tweetlists.get(i)).getId() > my_tweet_id) {
					last_visibleItem_position = i + 1;
					break;
				}
			}

			selectable_item = last_visibleItem_position;

			// The selection is repeated a few times while the list is still being laid out
			mHandler.postDelayed(new Runnable() {
				public void run() {
					// If the list is already gone when the runnable fires, the exception is logged
					// and the selection skipped.
					try {
						getListView().setSelection(selectable_item);
					} catch (Exception e) {
						Log.i(UberSocialActivity.TAG,
								"Switched on/off very fast? View was not visible any more");
					}
				}
			}, 40L);

			mHandler.postDelayed(new Runnable() {
				public void run() {
					try {
						getListView().setSelection(selectable_item);
					} catch (Exception e) {
						Log.i(UberSocialActivity.TAG,
								"Switched on/off very fast? View was not visible any more");
					}
				}
			}, 60L);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					try {
						getListView().setSelection(selectable_item);
					} catch (Exception e) {
						Log.i(UberSocialActivity.TAG,
								"Switched on/off very fast? View was not visible any more");
					}
				}
			}, 80L);
			mHandler.postDelayed(new Runnable() {
				public void run() {
					try {
						getListView().setSelection(selectable_item);
					} catch (Exception e) {
						Log.i(UberSocialActivity.TAG,
								"Switched on/off very fast? View was not visible any more");
					}
				}
			}, 110L);

			mHandler.postDelayed(new Runnable() {
				public void run() {
					try {
						getListView().setSelection(selectable_item);
					} catch (Exception e) {
						Log.i(UberSocialActivity.TAG,
								"Switched on/off very fast? View was not visible any more");
					}
				}
			}, 140L);
		}
	}

	/**
	 * The isUpdating guard allows one refresh at a time. A worker posts a progress message,
	 * fetches messages newer than the last stored check time, then on the UI thread re-runs deep
	 * linking with exit_on_error true and reloads the list. Whether it succeeds or hits a
	 * TwitterException, it posts a runnable that hides the spinner and loading dialog.
	 */
	public void updateTweets() {
		if (isUpdating) {
			Log.i(TAG,
					"::updateInbox Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
			return;
		}
		isUpdating = true;
		showSpinner(true);
		new Thread(new Runnable() {
			public void run() {
				try {
					Message msg = new Message();
					// Progress message for the handler: what 18888 with a step in arg1 and the
					// text in obj, the same shape deleteAllDirectMessages uses.
					msg.what = 18888;
					msg.arg1 = 4;
					msg.obj = getText(R.string.info_updating_dms);
					mHandler.sendMessage(msg);
					TwitterApiPlus.getInstance().UpdateAllDirectMessages(
							application.getPrefs().getLastDirectMessageCheck(
									TwitterApiPlus
											.getDB(DirectMessageInbox.this)));

					mHandler.post(new Runnable() {
						public void run() {
							// Passing true means a message id still missing after the fetch opens
							// the threads screen instead of calling updateTweets again, so
							// refreshes cannot repeat endlessly.
							handleDeepLinking(true);
							showTweets(true);
						}
					});

				} catch (TwitterException te) {
					// A failed fetch skips the list reload, but the spinner-hiding post below
					// still runs.
					DirectMessageInbox.this
							.handleTwitterException_is_recoverable(te, 1);
				}

				mHandler.post(new Runnable() {
					public void run() {
						DirectMessageInbox.this.showSpinner(false);
						DirectMessageInbox.this.hideLoadingDialog();

					}
				});
				// Cleared on the worker thread right after posting, so a new refresh may start
				// before the posted cleanup has run.
				isUpdating = false;
			}
		}).start();
	}

	public void populateTitleBarDescription() {
		setTitle(R.string.activity_title_dm);
	}

	/**
	 * Deep-link extras are applied before the superclass resume, and the entry box stays hidden
	 * when the screen resumes.
	 */
	public void onResume() {
		handleDeepLinking(false);
		super.onResume();
		showTweetBox(false);
	}

	/**
	 * Same extra handling as the Intent variant, but it reads the current intent and sets no
	 * column title. When the linked message is missing, exit_on_error chooses between opening the
	 * threads screen and showing a loading dialog with a refresh. It then reloads the thread and
	 * picks the spinner account as showDeepLinkedTweets does.
	 */
	private void handleDeepLinking(boolean exit_on_error) {
		Log.i(TAG, "Handle Deep Linking");
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (getIntent().hasExtra("message_id")) {
				long message_id = getIntent().getExtras().getLong("message_id");
				Log.i(TAG, "Message ID recevied: " + message_id);
				TwitterApiWrapper.DirectMessage mymessage = TwitterApiPlus
						.getInstance().getDirectMessage(message_id);
				if (mymessage == null) {
					if (exit_on_error) {
						Intent i = new Intent(
								DirectMessageInbox.this,
								com.galvibex.DirectMessagesThreads.class);
						startActivity(i);
					} else {
						showLoadingDialog(getText(R.string.info_loading)
								.toString());
						updateTweets();
						Log.i(TAG,
								"Message not found!!!!!! -> Fallback to overview page (Threads)");
					}
				} else {
					setIPCUsername(mymessage.getDisplayUsername());
					textRecipient.setText(mymessage.getDisplayUsername());
					setIpc_user_id(mymessage.getFilterUserId());
					TwitterApiPlus.getInstance().setAccountById(
							mymessage.account_id);
				}
			}
			if (extras.containsKey("galvibex.account_id")) {
				TwitterApiPlus.getInstance().setAccountById(
						extras.getInt("galvibex.account_id"));
			}

			if (extras.containsKey("galvibex.sender_name")) {
				setIPCUsername(extras.getString("galvibex.sender_name"));
				textRecipient.setText(extras.getString("galvibex.sender_name"));
			}

			if (extras.containsKey("galvibex.sender_id")) {
				setIpc_user_id(extras.getLong("galvibex.sender_id"));
			}
		}
		tweetlists = TwitterApiPlus.getInstance().DBgetDirectMessagesThread(
				getIpc_user_id());
		for (int i = 0; i < tweetlists.size(); i++) {
			TwitterApiWrapper.DirectMessage mymessage = (TwitterApiWrapper.DirectMessage) tweetlists
					.get(i);
			if (mymessage.sender_id == getIpc_user_id())
				continue;
			Log.i(TAG, "list message: " + mymessage.getId());
			if (accountSpinnerView != null)
				accountSpinnerView.setAccountByUserId(mymessage.sender_id);
			break;
		}
	}

	/**
	 * Adds the back item with id 51 and order 1; the superclass adds the remaining items.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 51, 1, R.string.back).setIcon(R.drawable.icon_back);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Unmatched ids return false without consulting the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean cmdProcessed = false;
		switch (item.getItemId()) {
		case DELETE_ALL_DM:
			deleteAllDirectMessages();
			cmdProcessed = true;
			break;
		case NEW_TWEET_MENU_ID:
			toggleTweetbox();
			cmdProcessed = true;
			break;
		case 51:
			showThreads();
			cmdProcessed = true;
			break;
		// Literal refresh id; it has the same value as REFRESH_MENU_ID.
		case 61:
			updateTweets();
			cmdProcessed = true;
		}

		return cmdProcessed;
	}

	/**
	 * Starts the threads screen with CLEAR_TOP through the group's local activity manager and
	 * shows its window as the group's content.
	 */
	private void showThreads() {
		Intent i = new Intent(getApplicationContext(),
				DirectMessagesThreads.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View mytab = DirectMessageGroup.group.getLocalActivityManager()
				.startActivity("DirectMessageThreads", i).getDecorView();
		DirectMessageGroup.group.setContentView(mytab);
	}

	/**
	 * On a worker thread, each message in the thread is destroyed remotely, then deleted locally,
	 * then reported with a progress message. The loop stops at the first TwitterException;
	 * messages already deleted stay deleted. After a full pass it resets the unread count and
	 * sends the galvibex.broadcast intent.
	 */
	public void deleteAllDirectMessages() {
		showSpinner(true);
		dm_no = 1;
		new Thread(new Runnable() {
			public void run() {
				try {
					// The iterator keeps the list object it started with, so reassignments of
					// tweetlists by the posted showTweets calls do not change what this loop
					// visits.
					for (Iterator i = tweetlists.iterator(); i.hasNext();) {
						TwitterApiWrapper.DirectMessage mymessage = (TwitterApiWrapper.DirectMessage) i
								.next();

						TwitterApiPlus.getInstance().getTwitterApi()
								.destroyDirectMessage(mymessage.getId());
						TwitterApiPlus.getInstance().deleteMessage(
								Long.valueOf(mymessage.getId()));

						Message msg = new Message();
						msg.what = 18888;
						// Example: the third message gives arg1 7 and text ending in " 3".
						msg.arg1 = dm_no + 4;
						msg.obj = (getText(R.string.info_deleting_mesage) + " " + dm_no);
						mHandler.sendMessage(msg);
						mHandler.post(new Runnable() {
							public void run() {
								showTweets(true);
							}
						});
						dm_no++;
					}

					application.getPrefs().resetDirectMessageCount(
							DirectMessageInbox.this);
					Intent intent = new Intent("galvibex.broadcast");

					sendBroadcast(intent);
					// The nested post places spinner hiding behind whatever else is queued when
					// the outer runnable runs.
					mHandler.post(new Runnable() {
						public void run() {
							mHandler.post(new Runnable() {
								public void run() {
									DirectMessageInbox.this.showSpinner(false);
								}
							});
						}
					});
				} catch (TwitterException e) {
					// On failure a pop-up text is set and the exception goes to the shared
					// recoverable-error handler.
					Log.i(UberSocialActivity.TAG, ": delete DM " + e.toString());
					setPopUpMessage("Delete DMs failed");

					handleTwitterException_is_recoverable(e, 1);

					e.printStackTrace();
				} finally {
					// Runs on success and failure alike; any exception from hiding the spinner is
					// swallowed.
					mHandler.post(new Runnable() {
						public void run() {
							try {
								Log.i(UberSocialActivity.TAG,
										"finalizer called");
								DirectMessageInbox.this.showSpinner(false);
							} catch (Exception localException) {
							}
						}
					});
				}
				// Written from the worker thread.
				isUpdating = false;
			}
		}).start();
	}

	public void setCurrentMessage(TwitterApiWrapper.DirectMessage currentMessage) {
		this.currentMessage = currentMessage;
	}

	/**
	 * The message dialog uses the parent activity as its context; any other id is delegated to the
	 * superclass.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_DIRECTMESSAGE:
			dialog = new DirectMessageDialog(getParent());
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Action dialog for currentMessage. onCreate only sets layout and title; onStart, which runs
	 * each time the dialog is shown, rebuilds everything that depends on the message.
	 */
	public class DirectMessageDialog extends Dialog {
		Context ctx;

		public DirectMessageDialog(Context context) {
			super(context);
			this.ctx = context;
		}

		public void populateLinks(LinearLayout buttonHolder) {
			LayoutInflater mInflater = LayoutInflater
					.from(DirectMessageInbox.this.getBaseContext());
			tweetlinkarr = new ArrayList();
			Matcher m = MyLinkify.WEB_URL_PATTERN
					.matcher(currentMessage.getText());
			// reset() discards the state left by matches(), so find() scans from the start of the
			// text.
			m.matches();
			m.reset();
			while (m.find()) {
				tweetlinkarr.add(m.group());
			}

			Pattern p1 = TwitterApiPlus.USER_MATCHER;
			m = p1.matcher(currentMessage.getText());

			// For users, emails and phones the loop ends at the first match that is one character
			// or less after trimming, while the hashtag loop skips such matches and keeps going.
			while ((m.find()) && (m.group().trim().length() > 1)) {
				tweetlinkarr.add(m.group());
			}

			p1 = HashtagHelper.HASHTAG_MATCHER;
			m = p1.matcher(currentMessage.getText());

			while (m.find()) {
				if (m.group().trim().length() <= 1) continue;
				tweetlinkarr.add(m.group());
			}

			m = MyLinkify.EMAIL_ADDRESS_PATTERN.matcher(currentMessage
					.getText());
			while ((m.find()) && (m.group().trim().length() > 1)) {
				tweetlinkarr.add(m.group());
			}

			m = MyLinkify.PHONE_PATTERN.matcher(currentMessage.getText());
			while ((m.find()) && (m.group().trim().length() > 1)) {
				tweetlinkarr.add(m.group());
			}

			// Cleared first so buttons from a previously shown message are not kept.
			buttonHolder.removeAllViews();
			for (Object mygroup : tweetlinkarr.toArray()) {
				Button b = (Button) mInflater.inflate(
						R.layout.referencebutton, null);

				Log.i(UberSocialActivity.TAG, "Button: "
						+ ((String) mygroup).trim());

				b.setText(((String) mygroup).trim());

				if (((String) mygroup).trim().startsWith("@"))
					b.setCompoundDrawablesWithIntrinsicBounds(
							DirectMessageInbox.this.getBaseContext()
									.getResources().getDrawable(
											R.drawable.tweet_viewprofile),
							null, null, null);
				else {
					b.setCompoundDrawablesWithIntrinsicBounds(
							DirectMessageInbox.this.getBaseContext()
									.getResources().getDrawable(
											R.drawable.tweet_view), null, null,
							null);
				}

				// Dismisses the dialog, then routes by the button text. The checks run in order,
				// and the first match wins: @ tokens, # tokens, phone numbers without http, email
				// addresses, then web links.
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						DirectMessageInbox.DirectMessageDialog.this
								.dismiss();
						Button button = (Button) v;
						String myURL = button.getText().toString();
						if (myURL.trim().startsWith("@")) {
							// A token like "@alice/friends" becomes the URI "/alice/friends" and
							// opens the list timeline.
							if (myURL.trim().contains("/")) {
								myURL = "/" + myURL.trim().substring(1);
								Uri mybaseuri = Uri.parse(myURL);
								Intent i = new Intent(DirectMessageInbox.this,
										ListTimeline.class);
								i.setData(mybaseuri);
								DirectMessageInbox.this.startActivity(i);
							} else {
								// "@alice" becomes the profile URI with "alice" appended and is
								// shown for the message's account.
								myURL = "twitter://com.galvibex.twidroidprofile/"
										+ myURL.trim().substring(1);
								DirectMessageInbox.this.showProfile(myURL,
										currentMessage.account_id);
							}
						} else {
							if (myURL.trim().startsWith("#")) {
								DirectMessageInbox.this
										.performSearch(myURL.trim());
							} else {
								if (MyLinkify.PHONE_PATTERN.matcher(myURL)
										.find()) {
									// Phone-like text containing "http" falls through to the email
									// and web checks instead of dialing.
									if (!myURL.trim().contains("http")) {
										Uri uri = Uri.parse("tel:" + myURL);
										Context context = DirectMessageInbox.this
												.getBaseContext();
										Intent intent = new Intent(
												"android.intent.action.VIEW",
												uri);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.putExtra(
												"com.android.browser.application_id",
												context.getPackageName());
										context.startActivity(intent);
										return;
									}

								}
								if (MyLinkify.EMAIL_ADDRESS_PATTERN
										.matcher(myURL).find()) {
									Uri uri = Uri.parse("mailto:" + myURL);
									Intent intent = new Intent(
											"android.intent.action.VIEW", uri);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

									DirectMessageInbox.this.getParent()
											.startActivity(intent);
									return;
								}

								if (!myURL.startsWith("http")) {
									myURL = "http://" + myURL;
								}
								Uri uri = Uri.parse(myURL);
								// Links containing these two photo-service prefixes open in the
								// in-app preview; anything else goes to a VIEW intent.
								if ((myURL.contains("http://tweetphoto.com"))
										|| (myURL.contains("http://plixi.com"))) {
									Intent i = new Intent(
											DirectMessageInbox.this.getParent(),
											PlixiPreview.class);
									i.setData(uri);
									DirectMessageInbox.this.getParent()
											.startActivity(i);
								} else {
									Intent intent = new Intent(
											"android.intent.action.VIEW", uri);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra(
											"com.android.browser.application_id",
											DirectMessageInbox.this
													.getPackageName());
									DirectMessageInbox.this.getParent()
											.startActivity(intent);
								}
							}
						}

						Log.i(UberSocialActivity.TAG, "Url after parsing: "
								+ myURL);
					}
				});
				buttonHolder.addView(b);
				View divider = new View(DirectMessageInbox.this
						.getBaseContext());
				// Each divider copies the layout parameters of the dialog's reference divider
				// view.
				divider.setLayoutParams(findViewById(R.id.referenceDivider)
						.getLayoutParams());
				divider.setBackgroundResource(R.drawable.dock_bar_sep_gradient);
				buttonHolder.addView(divider);
				buttonHolder.invalidate();
			}
		}

		/**
		 * First tries to switch to the account matching the sender; if that fails it selects the
		 * message's own account by order id, both in the spinner, on the handler, and in the API
		 * wrapper. It then copies the message to the clipboard, builds link buttons and wires the
		 * action buttons. Exceptions in either block are printed so the dialog still opens.
		 */
		public void onStart() {
			try {
				if (!TwitterApiPlus.getInstance().setAccountByUserId(
						(int) currentMessage.sender_id)) {
					// Converts the message's account id to its position in account order, which is
					// what both the spinner selection and setAccountById below receive.
					final int order_id = TwitterApiPlus.getInstance()
							.getAccountOrderIdFromAccountId(
									currentMessage.account_id);

					if (DirectMessageInbox.this.accountSpinnerView != null) {
						DirectMessageInbox.this.mHandler.post(new Runnable() {
							public void run() {
								accountSpinnerView.setSelection(order_id);
							}
						});
					}
					TwitterApiPlus.getInstance().setAccountById(order_id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Example: sender "bob" with text "hi" puts "@bob hi" on the clipboard.
			ClipboardManager clipboard = (ClipboardManager) DirectMessageInbox.this
					.getSystemService("clipboard");

			clipboard.setText("@" + currentMessage.user_screenname + " "
					+ currentMessage.getText());

			// Depends on the layout set in onCreate, which must already be in place when the
			// dialog starts.
			populateLinks((LinearLayout) findViewById(R.id.links));
			try {
				Button buttonProfile = (Button) findViewById(R.id.buttonProfile);

				buttonProfile.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (currentMessage != null) {
							Log.i(UberSocialActivity.TAG,
									"show profile clicked : "
											+ DirectMessageInbox.this.currentMessage.user_screenname);
							DirectMessageInbox.this.showProfile(
									currentMessage.user_screenname,
									currentMessage.account_id);
							DirectMessageInbox.DirectMessageDialog.this
									.dismiss();
						}

					}
				});
				Button buttonDirect = (Button) findViewById(R.id.buttonDirect);

				// Reply puts the sender's screen name into the recipient field and opens the entry
				// box.
				buttonDirect.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						textRecipient
								.setText(DirectMessageInbox.this.currentMessage.user_screenname);
						showTweetBox(true);
						DirectMessageInbox.DirectMessageDialog.this.dismiss();
					}
				});
				Button buttonShare = (Button) findViewById(R.id.buttonShare);

				// The share text is "@name:", a blank line, the message, a blank line and the
				// share suffix. The extra fields carry the raw message, its id and sender details
				// for any receiver that reads them; the dialog is dismissed even when no message
				// is set.
				buttonShare.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (DirectMessageInbox.this.currentMessage != null) {
							Intent sendIntent = new Intent("android.intent.action.SEND");

							sendIntent.putExtra(
									"android.intent.extra.SUBJECT",
									DirectMessageInbox.this.getText(R.string.dialog_button_share_title));

							sendIntent
									.putExtra(
											"android.intent.extra.TEXT",
											"@"
													+ currentMessage.user_screenname
													+ ":\n\n"
													+ currentMessage.getText()
													+ "\n\n"
													+ DirectMessageInbox.this.getText(R.string.dialog_button_share_text1));

							sendIntent.putExtra("direct_message", currentMessage.getText());

							sendIntent.putExtra("direct_message_id", currentMessage.getId());

							sendIntent.putExtra("name",
									DirectMessageInbox.this.currentMessage.user_name);

							sendIntent
									.putExtra(
											"screenname",
											DirectMessageInbox.this.currentMessage.user_screenname);

							sendIntent.putExtra("avatar",
									DirectMessageInbox.this.currentMessage.user_avatar);

							sendIntent.setType("text/plain");
							DirectMessageInbox.this
									.startActivity(Intent.createChooser(
											sendIntent, null));
						}
						DirectMessageInbox.DirectMessageDialog.this.dismiss();
					}
				});
				Button buttonDelete = (Button) findViewById(R.id.buttonDelete);

				// Shows progress, then on a worker thread destroys the message remotely before
				// deleting it locally. Success posts a toast and a list reload; any exception only
				// hides the spinner. The dialog is dismissed right away, before the worker
				// finishes.
				buttonDelete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showSpinner(true);
						setProgressAndMessage(0,
								DirectMessageInbox.this.getText(R.string.info_deleting));
						try {
							new Thread(new Runnable() {
								public void run() {
									try {
										TwitterApiPlus.getInstance()
												.getTwitterApi().destroyDirectMessage(
														currentMessage.getId());
										TwitterApiPlus.getInstance().deleteMessage(
												Long.valueOf(currentMessage.getId()));
										mHandler.post(new Runnable() {
											public void run() {
												Toast.makeText(
														DirectMessageInbox.this,
														DirectMessageInbox.this
																.getText(R.string.info_message_deleted),
														Toast.LENGTH_LONG).show();
												DirectMessageInbox.this
														.showTweets(true);
												showSpinner(false);
											}
										});
									} catch (Exception e2) {
										mHandler.post(new Runnable() {
											public void run() {
												DirectMessageInbox.this
														.showSpinner(false);
											}
										});
									}
								}
							}).start();
						} catch (Exception e1) {
							// Reached only if starting the worker thread itself throws; shows the
							// error dialog.
							mHandler.post(new Runnable() {
								public void run() {
									DirectMessageInbox.this.myShowDialog(DIALOG_ERROR);
								}
							});
						}
						DirectMessageInbox.DirectMessageDialog.this.dismiss();
					}
				});
				// For a message sent by the current account, the profile and reply buttons and
				// their dividers are hidden.
				if (TwitterApiPlus.getInstance().getTwitterApi().getAcount().getUsername()
						.equals(currentMessage.user_screenname)) {

					buttonProfile.setVisibility(View.GONE);
					buttonDirect.setVisibility(View.GONE);
					findViewById(R.id.referenceDivider).setVisibility(View.GONE);
					findViewById(R.id.directDivider).setVisibility(View.GONE);
				} else {
					buttonProfile.setVisibility(View.VISIBLE);
					buttonDirect.setVisibility(View.VISIBLE);
					findViewById(R.id.referenceDivider).setVisibility(View.VISIBLE);
					findViewById(R.id.directDivider).setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Sets only the layout and title; the per-message content is built in onStart.
		 */
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.directmessagedialog);
			setTitle(DirectMessageInbox.this.getText(R.string.dialogtitle_tweet_options));
		}
	}
}
