/*
 * Lists the user's lists, loads them in the background and lets the user create, edit or delete
 * one through dialogs. showTweets fetches every list on a worker thread with getAllLists and hands
 * the result to SpeechListAdapter on the main thread through mHandler. Tapping a row stores that
 * list in current_twitterlist and opens ListEditorDialog, while the create-list menu item clears
 * it first, so that field decides whether the dialog edits or creates. Saving or a confirmed
 * delete calls the API on a worker thread, then runs showTweets again so the shown lists match the
 * server.
 */
package com.torviren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torviren.misc.TwitterApiWrapper;
import com.torviren.misc.TwitterListArray;
import com.torviren.ui.AccountSpinner;

public class ListManager extends GalvibexActivity {

	
	static final String		TAG						= "ListManager";
	SpeechListAdapter		listAdapter;
	protected LayoutInflater	mInflater;
	/**
	 * Replaced as a whole by each background load; the adapter keeps its own reference, so a new
	 * array reaches the screen only through setTwitterLists.
	 */
	TwitterListArray	twitterLists	= new TwitterListArray();
	private final int		DIALOG_LISTEDITOR		= 387;
	private final int		DIALOG_REALLY_DELETE	= 388;
	/**
	 * Null means the editor creates a new list; otherwise it is the list being edited and the one
	 * that deleteList removes.
	 */
	private TwitterApiWrapper.TwitterList		current_twitterlist;
	/**
	 * Menu id of the create-list item, handled in onOptionsItemSelected.
	 */
	private static final int	ADD_ACCOUNT_MENU_ID		= 2;
	static final int			DIALOG_FREE_LIMITED		= 769;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main_followers);
		TextView title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(this.getText(R.string.activity_title_managelists).toString());
		assignDockLayouts(-1);

		disableShake = true;
		listAdapter = new SpeechListAdapter(this, twitterLists);
		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
		accountSpinner.setVisibility(View.GONE);

		setListAdapter(listAdapter);

		// TwitterListView inflates its rows with this, so it has to be set before the adapter
		// builds its first row.
		mInflater = LayoutInflater.from(this);
	}

	@Override
	public void showTweets(boolean jump_to_timeline) {

		// Both posted callbacks below hide this dialog, on success and on failure alike.
		showLoadingDialog(getText(R.string.info_dialog_loading_lists).toString());

		Thread savedatabground = new Thread(new Runnable() {
			public void run() {
				try {
					// The network call runs on the worker thread, and the adapter is updated only
					// inside the posted runnable because views may only be touched on the main
					// thread.
					twitterLists = getCachedApi().getAllLists();
					mHandler.post(new Runnable() {
						public void run() {
							hideLoadingDialog();
							listAdapter.setTwitterLists(twitterLists);
						}
					});
				} catch (Exception e) {
					Log.i("ListManger",": " + e.toString());
					// popupMessage gets the account's service name and the exception; dialog 1 is
					// then shown, and its OK button closes this screen.
					popupMessage = capi.getAccount().serviceName() + " Error.  " + e.toString();
					mHandler.post(new Runnable() {
						public void run() {
							// Exceptions from the dialog and spinner calls are swallowed, so this
							// callback cannot throw on the main thread.
							try {
								hideLoadingDialog();
								myShowDialog(1);
								showSpinner(false);
							} catch (Exception e) {

							}
						}
					});

				}
			}
		});

		savedatabground.start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		trackPageView("/list.manager");
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();

		// Runs on every start, so the lists are fetched again each time the screen becomes
		// visible, including on return from another activity.
		showTweets(true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// The row position indexes the adapter's current array directly; the chosen list puts the
		// editor into edit mode.
		current_twitterlist = (TwitterApiWrapper.TwitterList) listAdapter.getItem(position);
		myShowDialog(DIALOG_LISTEDITOR);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		MenuItem item2 = menu.add(Menu.NONE, ADD_ACCOUNT_MENU_ID, Menu.FIRST, getText(R.string.menu_managelists_createlist));
		item2.setIcon(R.drawable.icon_list_add);

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

		case ADD_ACCOUNT_MENU_ID:

			// Clearing the selection puts ListEditorDialog into create mode.
			current_twitterlist = null;
			myShowDialog(DIALOG_LISTEDITOR);
			handled = true;
			break;

		default:

			handled = super.onOptionsItemSelected(item);

		}

		return handled;

	}
	
	@Override
	void updateTweets() {
	}

	protected Dialog onCreateDialog(int id) {
		// Dialogs from the parent class take precedence; the ids below are handled only when super
		// returns null.
		Dialog d = super.onCreateDialog(id);

		if (d == null) {

			switch (id) {
			case 1:
				d = new AlertDialog.Builder(this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setMessage("Connection failed")
						.setTitle("Twidroyd")
						.setPositiveButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										// Confirming the connection-failure message ends this
										// activity.
										finish();

									} // end onClick()
								}).create();

				break;

			case DIALOG_LISTEDITOR:
				d = new ListEditorDialog(this);
				break;

			case DIALOG_REALLY_DELETE:
				
				d = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setMessage(getText(R.string.dialog_are_you_sure))
				.setTitle(getText(R.string.dialog_list_title_delete))
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// deleteList acts on current_twitterlist, which still holds the
								// list from the last row tap.
								deleteList();

							} // end onClick()
						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// current_twitterlist is left unchanged, so cancelling reopens the
								// editor on the same list.
								myShowDialog(DIALOG_LISTEDITOR);

							} // end onClick()
						}).create();
				break;

			default:
				// Any id unknown here and to the parent yields no dialog.
				d = null;
				break;
			}
		}
		return d;
	}

	protected void toggleTweetbox() {

		setReply();
		finish();
	}

	/**
	 * Opens GalvibexClient and closes this screen.
	 */
	public void setReply() {

		Intent intent = new Intent(this, GalvibexClient.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Adapter over a TwitterListArray. Item ids are simply row positions, and each row shows the
	 * list name, its member and subscriber counts, and a privacy icon.
	 */
	private class SpeechListAdapter extends BaseAdapter {

		/** Remember our context so we can use it when constructing views. */
		private Context				mContext;
		private TwitterListArray	twitterLists;

		public SpeechListAdapter(Context context, TwitterListArray twitterLists) {
			mContext = context;
			this.twitterLists = twitterLists;
		}

		/**
		 * Called from the main thread through mHandler; notifyDataSetChanged makes the ListView
		 * ask for counts and rows again.
		 */
		public void setTwitterLists(TwitterListArray twitterLists) {
			this.twitterLists = twitterLists;
			notifyDataSetChanged();
		}

		public int getCount() {
			return twitterLists.size();
		}

		public Object getItem(int position) {
			return twitterLists.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			TwitterListView sv;
			TwitterApiWrapper.TwitterList mList = twitterLists.get(position);
			// A new row is built only when no recycled view is offered; recycled rows get their
			// text and icon from setTitle below, so every row shows the current list.
			if (convertView == null) {
				sv = new TwitterListView(mContext, mList.toString(), getText(R.string.info_lists_members)
						+ " " + mList.getMember_count() + " / " + getText(R.string.info_lists_subscribers)
						+ " " + mList.getSubscriber_count(), position, mList.is_public());
			} else {
				sv = (TwitterListView) convertView;

			}

			sv.setTitle(mList.toString(),
					getText(R.string.info_lists_members) + " " + mList.getMember_count() + " / "
							+ getText(R.string.info_lists_subscribers) + " " + mList.getSubscriber_count(),
					mList.is_public());

			// The row's list_id becomes its position in the adapter, not an id from the service.
			sv.setDialogue(position);

			// The tag carries the list's URI so other code can read it from the row view.
			sv.setTag(mList.getUri());

			return sv;
		}
	}

	/**
	 * Row view that wraps the inflated list_item_twitterlist layout and keeps references to its
	 * two text lines and the privacy icon.
	 */
	private class TwitterListView extends LinearLayout {

		private TextView	mTitle;
		private TextView  mTitle2;
		private ImageView mIsPublic;
		private long		list_id;

		public TwitterListView(Context context, String title, String secondline, long list_id,
				boolean is_public) {
			super(context);
			this.setOrientation(VERTICAL);

			View convertView;

			convertView = mInflater.inflate(R.layout.list_item_twitterlist, null);
			setList_id(list_id);
			mIsPublic = (ImageView) convertView.findViewById(R.id.private_icon);
			mTitle = (TextView) convertView.findViewById(R.id.text1);
			mTitle.setText(title);
			addView(convertView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			mTitle2 = (TextView) convertView.findViewById(R.id.text2);
			mTitle2.setText(secondline);
			// The lock icon is visible only for lists that are not public.
			mIsPublic.setVisibility(is_public ? View.GONE : View.VISIBLE);
		}

		/**
		 * Convenience function to set both text lines and the privacy icon of this view.
		 */
		public void setTitle(String title, String secondline, boolean is_public) {
			mTitle.setText(title);
			mTitle2.setText(secondline);
			mIsPublic.setVisibility(is_public ? View.GONE : View.VISIBLE);
		}

		public void setDialogue(long l) {
			setList_id(l);
		}

		public void setList_id(long list_id) {
			this.list_id = list_id;
		}

		public long getList_id() {
			return list_id;
		}

	}
	
/**
 * One dialog serves both modes; whether it edits or creates follows from current_twitterlist when
 * it is shown.
 */
public class ListEditorDialog extends Dialog {

		

		private CheckBox mListPrivacy;
		private EditText		amListName;

		public ListEditorDialog(Context context) {

			super(context);

		}

		

		/**
		 * Dialog.onStart runs on every showing, so the mode, field values and listeners are set
		 * again from current_twitterlist each time; the views exist because onCreate set the
		 * layout.
		 */
		@Override
		public void onStart() {

			Button buttonCancel = (Button) findViewById(R.id.cancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();

					

				}
			});

			
			Button buttonSave = (Button) findViewById(R.id.save);
			Button buttonDelete = (Button) findViewById(R.id.delete);
			TextView desc =  (TextView) findViewById(R.id.dialog_description);
			AccountSpinner mySpinner = (AccountSpinner) findViewById(R.id.account_spinner);

			amListName = (EditText) findViewById(R.id.listname);
			amListName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
	                return false;
	            }
	        });
			
			mListPrivacy = (CheckBox) findViewById(R.id.ispublic);
			
			// In edit mode the fields are prefilled and the account spinner is hidden, since the
			// account comes from the list's owner when saving.
			if (current_twitterlist != null) {
				
				amListName.setText(current_twitterlist.getListname());
				mListPrivacy.setChecked(current_twitterlist.is_public());
				buttonSave.setText(getText(R.string.general_save_list));
				desc.setText(getText(R.string.dialog_list_save_description));
				mySpinner.setVisibility(View.GONE);
				buttonDelete.setVisibility(View.VISIBLE);
				setTitle("Edit List");
			} else {
				// In create mode the name starts empty, the ispublic box starts checked and the
				// spinner lets the user pick the owning account.
				amListName.setText("");
				mListPrivacy.setChecked(true);
				buttonSave.setText(getText(R.string.general_create_list));
				desc.setText(getText(R.string.dialog_list_create_description));
				mySpinner.setVisibility(View.VISIBLE);
				buttonDelete.setVisibility(View.GONE);
				setTitle("Create List");
			}
			
			buttonDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The editor is closed before the confirmation opens; cancelling the
					// confirmation reopens it.
					dismiss();


					myShowDialog(DIALOG_REALLY_DELETE);

				}
			});
			
			buttonSave.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					showLoadingDialog(getText(R.string.info_general_savingchanges).toString());

					Thread savedatabground = new Thread(new Runnable() {
						public void run() {
							try {
								
								// An update first switches to the list owner's account, then names
								// the list by its old name and passes the new name and privacy
								// from the fields.
								if (current_twitterlist != null) {
									getCachedApi().setAccountByUserName(current_twitterlist.getListowner());
									getCachedApi().getTwitterApi().updateList(current_twitterlist.getListname(),
											amListName.getText().toString(),
											mListPrivacy.isChecked());
									trackEvent("list", "update");
								} else {
									// A new list is created under the account picked in the
									// spinner.
									getCachedApi().getTwitterApi().setAccount(mySpinner.getSelectedAccount());
									getCachedApi().getTwitterApi().createList(
											amListName.getText().toString(),
											mListPrivacy.isChecked());
									trackEvent("list", "create");
								}
								// The reload is posted before syncSubscribedLists runs, so the
								// screen refresh does not wait for the sync.
								mHandler.post(new Runnable() {

									public void run() {
										try {
											hideLoadingDialog();
											showTweets(true);
											isUpdating = false;
										} catch (Exception e) {
											e.printStackTrace();
											isUpdating = false;
										}
									}

								});
								
								// This still runs on the worker thread; if it throws, the catch
								// below also shows the error dialog.
								getCachedApi().syncSubscribedLists();

							} catch (Exception e2) {

								Log.i("SaveSubscription EXEPTION", ": " + e2.toString());
								popupMessage = capi.getAccount().serviceName() + " Error";
								mHandler.post(new Runnable() {
									public void run() {
										try {
											hideLoadingDialog();
											myShowDialog(1);
											showSpinner(false);
										} catch (Exception e) {

										}
									}
								});

								isUpdating = false;
								e2.printStackTrace();
							}
						}
					});

					savedatabground.start();

					// The dialog closes as soon as the worker starts; the result appears as a
					// reload or as the error dialog.
					dismiss();
				}

				
			});

			Log.i(TAG, "AccountDialog::onStart finished");
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_edit_twitterlist);
			
			
			Log.i(TAG, "AccountDialog::onCreate finished");
		}
	}

/**
 * Deletes current_twitterlist under its owner's account on a worker thread, then reloads the
 * lists; it is reached only through the confirmation dialog.
 */
public void deleteList() {
	
	showLoadingDialog(getText(R.string.info_list_deleting_list).toString());
	
	Thread savedatabground = new Thread(new Runnable() {
		public void run() {
			try {
				getCachedApi().setAccountByUserName(current_twitterlist.getListowner());
				getCachedApi().getTwitterApi().deleteList(current_twitterlist);
				mHandler.post(new Runnable() {

					public void run() {
						try {
							hideLoadingDialog();
							showTweets(true);
						} catch (Exception e) {
							e
									.printStackTrace();
						}
					}

				});
				// Runs after the reload was posted; a failure here still goes to the error path
				// below.
				getCachedApi().syncSubscribedLists();

			} catch (Exception e) {

				Log.i("ListManager", "::deleteList" + e.toString());
				popupMessage = capi.getAccount().serviceName() + " Error";
				mHandler.post(new Runnable() {
					public void run() {
						try {
							hideLoadingDialog();
							myShowDialog(1);
						} catch (Exception e) {

						}
					}
				});
				e.printStackTrace();
			}
		}
	});

	savedatabground.start();

}

}
