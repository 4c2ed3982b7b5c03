package com.galvibex;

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

import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterListArray;
import com.galvibex.ui.AccountSpinner;

/**
 * Screen listing the account's Twitter lists. Tapping a row opens the editor for that list, and
 * the menu item opens it empty to create a new one. Loading, saving and deleting run on worker
 * threads and report back through mHandler.
 */
public class ListManager extends GalvibexActivity {

	static final String TAG = "ListManager";
	private static final int ADD_ACCOUNT_MENU_ID = 2;
	SpeechListAdapter listAdapter;
	protected LayoutInflater mInflater;
	/**
	 * TwitterListArray object to contain the user's Twitter Lists
	 */
	TwitterListArray twitterLists = new TwitterListArray();
	/**
	 * The list the editor works on. It is null in create mode and set from the tapped row in edit
	 * mode. The save and delete threads read it when they run, not when the button is pressed.
	 */
	private TwitterApiWrapper.TwitterList current_twitterlist;
	/**
	 * Dialog IDs
	 */
	private final int DIALOG_LISTEDITOR = 0x183;
	private final int DIALOG_REALLY_DELETE = 0x184;
	static final int DIALOG_FREE_LIMITED = 0x301;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_followers);
		TextView title_text = (TextView) this.findViewById(R.id.title_text);
		title_text.setText(getText(R.string.activity_title_managelists)
				.toString());
		assignDockLayouts(-1);
		disableShake = true;

		// The adapter starts with the empty array set above. showTweets later hands it the fetched
		// lists through setTwitterLists.
		listAdapter = new SpeechListAdapter(this, twitterLists);
		accountSpinner = (AccountSpinner) this.findViewById(R.id.account_spinner);
		accountSpinner.setVisibility(View.GONE);
		setListAdapter(listAdapter);
		mInflater = LayoutInflater.from(this);
	}

	@Override
	public void showTweets(boolean jump_to_timeline) {
		// add loading box
		showLoadingDialog(getText(R.string.info_dialog_loading_lists)
				.toString());

		// The network fetch runs off the UI thread. Only the posted runnable touches the adapter
		// and dialogs, so view changes stay on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					// The field is swapped on the worker thread, but the adapter keeps its own
					// reference until the posted setTwitterLists runs.
					twitterLists = getCachedApi().getAllLists();

					mHandler.post(new Runnable() {
						public void run() {
							hideLoadingDialog();
							listAdapter.setTwitterLists(twitterLists);
						}
					});
				} catch (Exception e) {
					Log.i("ListManger", ": " + e.toString());
					// popupMessage is set before the dialog is posted, so it is already in place
					// when dialog 1 shows.
					popupMessage = capi.getAccount().serviceName()
							+ " Error.  " + e.toString();
					mHandler.post(new Runnable() {
						public void run() {
							try {
								hideLoadingDialog();
								myShowDialog(DIALOG_ERROR);
								showSpinner(false);

							} catch (Exception e2) {
							}
						}
					});
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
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
		// Runs on every onStart, so the lists are fetched again each time the screen becomes
		// visible.
		showTweets(true);
	}

	@Override
	/**
	 * Click List Item
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		current_twitterlist = (TwitterApiWrapper.TwitterList) listAdapter.getItem(position);
		myShowDialog(DIALOG_LISTEDITOR);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem tItem2;

		tItem2 = menu.add(0, ADD_ACCOUNT_MENU_ID, 1,
				getText(R.string.menu_managelists_createlist));
		tItem2.setIcon(R.drawable.icon_list_add);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case ADD_ACCOUNT_MENU_ID:
			// Null switches ListEditorDialog into create mode.
			current_twitterlist = null;
			myShowDialog(DIALOG_LISTEDITOR);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	void updateTweets() {
	}

	@Override
	/**
	 * An override of GalvibexActivity' onCreateDialog, supplying the list editor, delete confirmation and connection error dialogs
	 */
	protected Dialog onCreateDialog(int id) {
		// Dialog ids the base class already builds win. Only ids it returns null for are built
		// here.
		Dialog d = super.onCreateDialog(id);
		if (d == null) {
			switch (id) {
			case DIALOG_LISTEDITOR:
				d = new ListEditorDialog(this);
				break;
			// Used only when the base class builds nothing for id 1. Its OK button closes this
			// activity.
			case DIALOG_ERROR:
				d = new AlertDialog.Builder(this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setMessage("Connection failed")
						.setTitle("Twidroyd")
						.setPositiveButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										finish();
									}
								}).create();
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

										deleteList();

									}
								})
						.setNegativeButton(R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Cancelling the delete reopens the editor for the same
										// current_twitterlist.
										myShowDialog(DIALOG_LISTEDITOR);
									}
								}).create();
				break;
			}
		}
		return d;
	}

	@Override
	protected void toggleTweetbox() {
		// setReply starts GalvibexClient and finishes this activity.
		setReply();

		finish();

	}

	@Override
	public void setReply() {
		Intent intent = new Intent(this, GalvibexClient.class);
		startActivity(intent);
		finish();
		return;
	}

	/**
	 * SpeechListAdapter 
	 * Acts as an adapter for TwitterListArray to a global listView
	 *
	 */
	private class SpeechListAdapter extends BaseAdapter {
		/**
		 * Context passed in via constructor
		 */
		private Context mContext;
		/**
		 * TwitterListArray passed in via constructor
		 */
		private TwitterListArray twitterLists;

		/**
		 * Creates a new SpeechListAdapter object with the passed Context and TwitterListArray
		 * 
		 * @param context The context within wich the TwitterListView elements are created
		 * @param twitterLists The TwitterListArray containing all TwitterList elements to be added to the ListView
		 * 
		 * @see TwitterListArray
		 */
		public SpeechListAdapter(Context context, TwitterListArray twitterLists) {
			mContext = context;
			this.twitterLists = twitterLists;
		}

		/**
		 * Sets the given TwitterListArray identical to the passed TwitterListArray. Afterwards, commands the app to reload the ListView
		 * 
		 * @param twitterLists The TwitterListArray containing all TwitterList elements to be added to the ListView
		 * 
		 * @see TwitterListArray
		 */
		public void setTwitterLists(TwitterListArray twitterLists) {
			this.twitterLists = twitterLists;
			notifyDataSetChanged();
		}

		/**
		 * Returns the number of lists in the TwitterListArray
		 */
		public int getCount() {
			return twitterLists.size();
		}

		/**
		 * Get the data item associated with the specified position in the data set
		 * 
		 * @param position Position of the item whose data we want
		 */
		public Object getItem(int position) {
			// Rows are the TwitterApiWrapper.TwitterList objects. onListItemClick relies on this
			// in its cast.
			return this.twitterLists.get(position);
		}

		/**
		 * Get the row id associated with the specified position in the list
		 * 
		 * @param position The position of the item within the adapter's data set whose row id we want
		 * 
		 * @see Adapter#getItemId(int position)
		 */
		public long getItemId(int position) {
			// The position doubles as the row id, so ids are not stable across reloads.
			return position;
		}

		/**
		 * Get a View that displays the data at the specified position in the data set
		 * 
		 * @param position The position of the item within the adapter's data set of the item whose view we want
		 * @param convertView The old view to reuse, if possible
		 * @param parent The parent that this view will eventually be attached to
		 * 
		 * @see Adapter#getView(int position, View convertView, ViewGroup parent)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TwitterApiWrapper.TwitterList mList;
			mList = this.twitterLists.get(position);
			TwitterListView sv;
			// The text is built here only for a new view. The setTitle call below then sets it for
			// both new and recycled views. For 12 members and 3 subscribers the second line reads
			// "<members label> 12 / <subscribers label> 3".
			if (convertView == null) {
				sv = new TwitterListView(
						mContext,
						mList.toString(),
						getText(R.string.info_lists_members)
								+ " "
								+ mList.getMember_count()
								+ " / "
								+ getText(R.string.info_lists_subscribers)
								+ " " + mList.getSubscriber_count(),
						position, mList.is_public());
			} else {
				sv = (TwitterListView) convertView;
			}

			// A recycled view still shows its previous row, so every field is rewritten here.
			sv.setTitle(mList.toString(),
					getText(R.string.info_lists_members) + " "
							+ mList.getMember_count() + " / "
							+ getText(R.string.info_lists_subscribers) + " "
							+ mList.getSubscriber_count(), mList.is_public());
			// This stores the row position, not a Twitter list id, in list_id.
			sv.setDialogue(position);
			// The tag carries the list URI of this row.
			sv.setTag(mList.getUri());
			return sv;
		}
	}

	/**
	 * TwitterListView
	 * Class holding a single ListView Element 
	 *
	 */
	private class TwitterListView extends LinearLayout {

		private ImageView mIsPublic;
		private TextView mTitle;
		private TextView mTitle2;
		private long list_id;

		/**
		 *  Creates a new TwitterListView object
		 *  
		 *  @param context The context within wich the view is created
		 *  @param title Title argument passed
		 *  @param secondline
		 *  @param list_id
		 *  @param is_public
		 *  
		 *  @see Context
		 */
		public TwitterListView(Context context, String title,
				String secondline, long list_id, boolean is_public) {
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);
			// The item layout is inflated without a parent, so its root layout params are dropped.
			// The FILL_PARENT params are supplied in addView instead.
			View convertView = ListManager.this.mInflater.inflate(
					R.layout.list_item_twitterlist, null);

			setList_id(list_id);
			mIsPublic = (ImageView) convertView.findViewById(R.id.private_icon);
			mTitle = (TextView) convertView.findViewById(R.id.text1);
			mTitle.setText(title);
			addView(convertView, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			mTitle2 = (TextView) convertView.findViewById(R.id.text2);
			mTitle2.setText(secondline);
			// The private icon shows only for lists that are not public.
			mIsPublic.setVisibility(is_public ? View.GONE : View.VISIBLE);

		}

		/**
		 * Sets the title and secondline of the ListView 
		 * 
		 * @param title The title of this TwitterListView
		 * @param secondline The secondline of this TwitterListView
		 * @param is_public Boolean flag which states if this TwitterList is public
		 */
		public void setTitle(String title, String secondline, boolean is_public) {
			mTitle.setText(title);
			mTitle2.setText(secondline);
			mIsPublic.setVisibility(is_public ? View.GONE : View.VISIBLE);
		}

		/**
		 * Sets the list_id of this view
		 * 
		 * @param l long to set the List_id to
		 * @see TwitterListView#setList_id(long) setList_id(long list_id)
		 */
		public void setDialogue(long l) {
			setList_id(l);
		}

		/**
		 * Sets this modules list_id to the given long
		 * 
		 * @param list_id The long containing the list_id
		 * 
		 * @see TwitterListView#getList_id List_id()
		 */
		public void setList_id(long list_id) {
			this.list_id = list_id;
		}

		/**
		 * Returns the list_id of the modules
		 * 
		 * @see TwitterListView#setList_id(long) setList_id(long list_id)
		 */
		public long getList_id() {
			return this.list_id;
		}

	}

	/**
	 * ListEditorDialog
	 * Dialog for creating a new list or editing and deleting the current one
	 *
	 */
	public class ListEditorDialog extends Dialog {

		public ListEditorDialog(Context context) {
			super(context);
		}

		private EditText amListName;
		private CheckBox mListPrivacy;

		/**
		 * Automatically triggered method when dialog is launched.
		 */
		public void onStart() {
			Button buttonCancel = (Button) findViewById(R.id.cancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

			Button buttonSave = (Button) findViewById(R.id.save);
			Button buttonDelete = (Button) findViewById(R.id.delete);
			TextView desc = (TextView) findViewById(R.id.dialog_description);
			final AccountSpinner mySpinner = (AccountSpinner) findViewById(R.id.account_spinner);

			amListName = (EditText) findViewById(R.id.listname);
			amListName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				public boolean onEditorAction(TextView arg0, int arg1,
						KeyEvent arg2) {
					// Returning false leaves the editor's default action handling in place.
					return false;
				}
			});

			mListPrivacy = (CheckBox) findViewById(R.id.ispublic);
			if (current_twitterlist != null) {
				// edit existing list
				amListName.setText(current_twitterlist.getListname());
				mListPrivacy.setChecked(current_twitterlist.is_public());
				buttonSave.setText(getText(R.string.general_save_list));
				desc.setText(getText(R.string.dialog_list_save_description));
				// The account selector is hidden when editing, because the request is made as the
				// list's owner. Delete is offered only here, so deleteList always sees a non-null
				// current_twitterlist.
				mySpinner.setVisibility(View.GONE);
				buttonDelete.setVisibility(View.VISIBLE);
				setTitle("Edit List");
			} else {
				// create new list
				amListName.setText("");
				// New lists start with the public box checked.
				mListPrivacy.setChecked(true);
				buttonSave.setText(getText(R.string.general_create_list));
				desc.setText(getText(R.string.dialog_list_create_description));
				mySpinner.setVisibility(View.VISIBLE);
				buttonDelete.setVisibility(View.GONE);
				setTitle("Create List");
			}

			buttonDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The editor closes before the confirmation opens. Cancel in the confirmation
					// brings it back.
					dismiss();
					myShowDialog(DIALOG_REALLY_DELETE);
				}
			});

			buttonSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showLoadingDialog(getText(R.string.info_general_savingchanges)
							.toString());

					new Thread(new Runnable() {
						public void run() {
							try {
								if (current_twitterlist != null) {
									// The API is switched to the list owner's account before the
									// update, so the request runs as that account.
									getCachedApi().setAccountByUserName(
											current_twitterlist.getListowner());
									// The update is keyed by the stored list name, and the edited
									// text is passed as the new name.
									getCachedApi()
											.getTwitterApi()
											.updateList(
													current_twitterlist.getListname(),
													amListName.getText()
															.toString(),
													mListPrivacy.isChecked());
									
									trackEvent("list", "update");
								} else {
									// When creating, the account comes from the selector shown
									// only in create mode.
									getCachedApi().getTwitterApi().setAccount(
											mySpinner.getSelectedAccount());
									getCachedApi()
											.getTwitterApi()
											.createList(
													amListName.getText()
															.toString(),
													mListPrivacy
															.isChecked());
									trackEvent("list", "create");
								}

								// The refresh is queued before syncSubscribedLists runs. If the
								// sync throws, the error dialog still appears after a save that
								// already went through.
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
								getCachedApi().syncSubscribedLists();
							} catch (Exception e) {
								Log.i("SaveSubscription EXEPTION", ": "
										+ e.toString());
								popupMessage = capi.getAccount().serviceName()
										+ " Error";
								mHandler.post(new Runnable() {
									public void run() {
										try {
											hideLoadingDialog();
											myShowDialog(DIALOG_ERROR);
											showSpinner(false);

										} catch (Exception e2) {

										}
									}
								});
								isUpdating = false;
								e.printStackTrace();
							}
						}
					}).start();

					// The editor closes right after the thread starts. Only the loading dialog
					// shows progress.
					dismiss();
				}
			});

			Log.i(TAG, "AccountDialog::onStart finished");
		}

		/**
		 * Automatically triggered method when dialog is created.
		 * Sets the layout to the list editor layout. 
		 */
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.dialog_edit_twitterlist);

			Log.i(TAG, "AccountDialog::onCreate finished");

		}
	}

	/**
	 * This method sends a request to the twitter servers to delete the currently edited List.
	 */
	public void deleteList() {
		// Reached only through the confirmation dialog, which opens from the editor's edit mode,
		// where current_twitterlist is set.
		showLoadingDialog(getText(R.string.info_list_deleting_list).toString());

		new Thread(new Runnable() {
			public void run() {
				try {
					// The delete also runs as the list's owner.
					getCachedApi().setAccountByUserName(
							current_twitterlist.getListowner());
					getCachedApi().getTwitterApi().deleteList(
							current_twitterlist);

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

					// The sync runs after the refresh is queued. A sync failure falls into the
					// catch below and shows the error dialog.
					getCachedApi().syncSubscribedLists();
				} catch (Exception e) {
					Log.i(TAG, "::deleteList" + e.toString());
					popupMessage = capi.getAccount().serviceName() + " Error";
					mHandler.post(new Runnable() {
						public void run() {
							try {
								hideLoadingDialog();
								myShowDialog(DIALOG_ERROR);
							} catch (Exception e2) {

							}
						}
					});
					e.printStackTrace();
				}
			}
		}).start();

	}

}
