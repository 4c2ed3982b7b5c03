/*
 * Lists pending outgoing messages read from the cached API's outbox table, and lets the user
 * delete one through a per-row dialog. updateAccountListing replaces outboxItems as a whole and
 * notifies the adapter, which reads that field on every call. Reloads happen in onCreate, onStart
 * and onResume. A deletion runs on a worker thread and posts the toast, reload and spinner reset
 * back through the handler.
 */
package com.galvibex.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvibex.R;
import com.galvibex.GalvibexClient;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.model.OutboxItem;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.ui.widgets.AlertDialog;

import java.util.ArrayList;

public class OutboxListing extends UberSocialBaseListActivity {
	protected LayoutInflater inflater;
	ArrayList<OutboxItem> outboxItems = new ArrayList<OutboxItem>();
	/**
	 * Must exist before updateAccountListing runs, because that method notifies it.
	 */
	OutboxListAdapter listAdapter2;
	private static final int MENU_FORCE_SENDING = 2;
	private static final int MENU_DELETE_ALL = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_outbox);

		// titles and back button
		ThemeHelper.ActionBarStyling(app, this, R.string.menu_outboxlisting, getSupportActionBar(), true);

		TextView emptyTextView = (TextView) findViewById(R.id.empty);
		emptyTextView.setText(R.string.info_no_pending_requests);
		this.getListView().setEmptyView(emptyTextView);

		// The adapter is created before the first load, so the notify inside updateAccountListing
		// has a target.
		listAdapter2 = new OutboxListAdapter(this);
		updateAccountListing();
		setListAdapter(listAdapter2);

		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id comes from getItemId, which is the OutboxItem's id. It is passed on as the
				// message to delete.
				new DirectMessageDialog(OutboxListing.this, id).show();
			}
		});

		inflater = LayoutInflater.from(this);
		super.progressBar = (ProgressBar) findViewById(R.id.activityspinner);
		super.statusText = (TextView) findViewById(R.id.progresstext);



	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Dialog id 1, which the delete failure path also passes to CrashAvoidanceHelper.showDialog,
	 * reports a failed connection. OK closes the activity.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		switch (id) {
			// connection failed
			case 1:
				return new AlertDialog.Builder(this)
						.setIcon(R.drawable.appicon_ut)
						.setMessage("Connection failed")
						.setTitle("Twidroyd")
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();

							}
						})
						.create();
		}
		return super.onCreateDialog(id);
	}

	public void onNewThemeLoadedDuringRuntime() {
		// called when new theme loaded during runtime
	}

	@Override
	public void onResume() {
		super.onResume();
		// On a fresh launch, onCreate, onStart and this method each reload the listing.
		updateAccountListing();
	}

	@Override
	public void onStart() {
		super.onStart();
		updateAccountListing();
	}

	@Override
	protected void showTweets(boolean force) {
	}

	/**
	 * Opens GalvibexClient and closes this screen.
	 */
	public void setReply() {
		Intent intent = new Intent(this, GalvibexClient.class);
		startActivity(intent);
		finish();
	}

	public void toggleTweetbox() {
		setReply();
		finish();
	}

	/**
	 * Replaces the list from the database, notifies the adapter, then updates the base class
	 * message indicators.
	 */
	public void updateAccountListing() {
		outboxItems = app.getCachedApi().DBgetOutboxListing();
		listAdapter2.notifyDataSetChanged();
		checkMessageIndicators();

	}

	public class DirectMessageDialog extends Dialog {
		/**
		 * Outbox item id to delete, taken from the tapped row's item id.
		 */
		long messageId;
		Context context;

		public DirectMessageDialog(Context context, long id) {
			super(context);
			this.context = context;
			this.messageId = id;
		}

		@Override public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_outbox);
			setTitle(getTxt(R.string.dialogtitle_outbox_options));
		}

		/**
		 * Wiring happens in onStart, once the content view from onCreate exists.
		 */
		@Override public void onStart() {
			final Button deleteButton = (Button) findViewById(R.id.buttonDelete);

			deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The spinner is shown before the work starts. Both the success and the
					// failure branch hide it again on the handler's thread.
					showSpinner(true);
					try {
						new Thread(new Runnable() {
							public void run() {
								try {
									// Runs off the UI thread, so only the posted runnables touch
									// views.
									app.getCachedApi().deleteOutboxMessage(messageId);
									handler.post(new Runnable() {
										public void run() {

											Toast.makeText(OutboxListing.this, getTxt(R.string.info_message_deleted), Toast.LENGTH_LONG).show();
											updateAccountListing();
											showSpinner(false);
										}
									});
								} catch (Exception e) {
									handler.post(new Runnable() {
										public void run() {

											showSpinner(false);
											CrashAvoidanceHelper.showDialog(OutboxListing.this, 1);
										}
									});
								}

							}
						}).start();

					} catch (Exception e) {
						handler.post(new Runnable() {
							public void run() {

								CrashAvoidanceHelper.showDialog(OutboxListing.this, 1);

							}
						});
					}

					// Closes right after the thread starts, without waiting for the result; the
					// outcome appears as a toast or dialog.
					dismiss();

				}
			});
		}


	}

	static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView source;
		TextView sender;
	}

	/**
	 * Reads outboxItems on every call, so replacing that field and notifying is enough to show new
	 * data.
	 */
	private class OutboxListAdapter extends BaseAdapter {
		OutboxItem currentItem;
		protected ViewHolder holder;

		public OutboxListAdapter(Context context) {


		}

		@Override
		public int getCount() {
			return outboxItems.size();
		}

		@Override
		public Object getItem(int pos) {
			return outboxItems.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return outboxItems.get(pos).id;
		}

		@Override
		public View getView(final int index, View row, ViewGroup parent) {
			final View view;



			// The row argument is ignored: a fresh view and holder are built on every call.
			view = inflater.inflate(R.layout.list_item_tweet_textonly, null);
			currentItem = (OutboxItem) getItem(index);
			holder = new ViewHolder();

			holder.title = ((TextView) view.findViewById(R.id.text));
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, app.getPrefs().getFontSize());
			holder.icon = (ImageView) view.findViewById(R.id.icon);

			holder.sender = (TextView) view.findViewById(R.id.sender);
			holder.source = (TextView) view.findViewById(R.id.source);

			// Each row shows the username of the account the message was queued from.
			TwitterAccount account = app.getCachedApi().getAccountsByAccountId(currentItem.account_id);
			holder.sender.setText(account.getUsername());
			// message type: 1 = direct message, 0 = tweet, otherwise reply
			holder.source.setText("\u2022 " + (currentItem.messagetype == 1 ? "Directmessage to " + currentItem.recipient : (currentItem.messagetype == 0 ? "Tweet" : "Reply")));
			holder.title.setText(currentItem.message);



			return (view);
		}


	}


}
