/*
 * Lists the user's mutes (accounts and keywords) and lets the user add one through an autocomplete
 * box or remove one by tapping its row. Refreshing starts a worker thread that syncs mutes through
 * MuteSyncHelper. It then posts back through the handler to reload mutedUsers from the cached API
 * and to install or notify the list adapter in finishUpdateData. The adapter reads the mutedUsers
 * field on every call, so each reload swaps the whole list and then notifies. A broadcast
 * receiver, registered between onStart and onStop, shows network errors in a snackbar.
 */
package com.galvibex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.snackbar.Snackbar;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.async.LoadAvatarImageTask;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.MuteSyncHelper;
import com.galvibex.helper.RTLModeHelper;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.model.MutedUser;
import com.galvibex.model.twitter.User;
import com.galvibex.net.tasks.GetUserAsyncTask;
import com.galvibex.ui.adapter.AutoCompleteFriendsAdapter;
import com.galvibex.ui.adapter.AutoCompleteHashTagsAdapter;
import com.galvibex.ui.widgets.CachedImageView;
import com.solronex.helper.UCLogger;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MutedUsers extends UberSocialBaseListActivity {

	public static final String TAG = "MutedUsers";
	public static final String ACCOUNT_ID = "account_id";

	AutoCompleteTextView autoCompleteInput;
	CheckBox muteByKeywordBox;
	private TextView emptyTextView;

	private SwipyRefreshLayout mSwipeLayout;

	/**
	 * Supplies keyword suggestions, built when the field is initialised from the shared
	 * TwitterApiPlus database. It is swapped into the input only while the keyword checkbox is
	 * checked.
	 */
	final AutoCompleteHashTagsAdapter hashTagsAdapter = new AutoCompleteHashTagsAdapter(this, TwitterApiPlus.getInstance().getDB());
	/**
	 * Replaced as a whole, never appended to, by the UI-thread reloads in showTweets and
	 * updateAfterUnmute. The adapter picks up each new list on its next notify.
	 */
	ArrayList<MutedUser> mutedUsers = new ArrayList<MutedUser>();

	private ListView pullToRefreshListView;

	LayoutInflater inflater;
	private TwitterApiPlus apiPlus;
	/**
	 * Holds the last sync thread, so at most one sync started here runs at a time.
	 */
	private Thread syncThread;

	/**
	 * Shows the NETWORK_ERROR_STRING extra, if present, as a short red bold snackbar. Broadcasts
	 * without that extra are ignored.
	 */
	private BroadcastReceiver rateLimitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.hasExtra("NETWORK_ERROR_STRING")) {
				String error = intent.getStringExtra("NETWORK_ERROR_STRING");

				// Show error message in a snackbar
				Snackbar snackbar = Snackbar.make(getSwipeLayout(MutedUsers.this), error, Snackbar.LENGTH_SHORT);
				// snackbar_text is the Material Snackbar's own message view, looked up so its
				// colour and typeface can be changed.
				TextView snackBarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
				snackBarTextView.setTextColor(Color.parseColor("#FF0000"));
				snackBarTextView.setTypeface(Typeface.DEFAULT_BOLD);
				snackbar.show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Resources.Theme theme = getTheme();

		apiPlus = ((UberSocialApplication) getApplication()).getCachedApi();

		inflater = LayoutInflater.from(this);

		setContentView(R.layout.main_mutedusers);

		pullToRefreshListView = (ListView) findViewById(R.id.list);

		/**
		 * Enable and configure the PullToRefresh functionality.
		 * The color scheme.
		 */
		mSwipeLayout = (SwipyRefreshLayout) findViewById(R.id.swipe_refresh_widget);
		// setColorSchemeColors needs a resolved ARGB value, while the next line's setter takes a
		// resource id. That is why two different theme helpers are used.
		mSwipeLayout.setColorSchemeColors(getColorFromTheme(theme, R.attr.loadingIndicatorArrowColor));
		mSwipeLayout.setProgressBackgroundColor(getColorResFromTheme(theme, R.attr.loadingIndicatorBackgroundColor));

		// actionbar styling for titles and back button
		ThemeHelper.ActionBarStyling(app, this, R.string.menu_mute_users, getSupportActionBar(), true);

		emptyTextView = (TextView) findViewById(R.id.empty);
		this.getListView().setEmptyView(emptyTextView);
		emptyTextView.setText(R.string.no_muted_users);
		emptyTextView.setTextColor(ThemeHelper.getColorFromTheme(getTheme(), android.R.attr.textColorPrimary));

		autoCompleteInput = (AutoCompleteTextView) findViewById(R.id.autocomplete);

		LinearLayout root = (LinearLayout) findViewById(R.id.main_mutedusers_root);
		RTLModeHelper.setupRTLGravityToTextView(root, autoCompleteInput);
		RTLModeHelper.setupRTLGravityToTextView(root, emptyTextView);


		muteByKeywordBox = (CheckBox) findViewById(R.id.mute_selection);

		final AutoCompleteFriendsAdapter friendsAdapter = new AutoCompleteFriendsAdapter(this);

		// When the cached account's id is negative, friend suggestions are not filtered by
		// account.
		if (this.app.getCachedApi().getAccount().getAccountId() < 0)
		{
			friendsAdapter.setAccountFilterEnabled(false);
		}

		friendsAdapter.setShowRealName(this.app.getPrefs().isEnableRealNames());
		autoCompleteInput.setAdapter(friendsAdapter);


		// Toggling the box swaps both the suggestion source and the hint. The friends adapter is
		// captured as a final local so it can be restored when the box is unchecked.
		muteByKeywordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					autoCompleteInput.setHint(R.string.mute_hint_keyword);
					autoCompleteInput.setAdapter(hashTagsAdapter);
				} else {
					autoCompleteInput.setAdapter(friendsAdapter);
					autoCompleteInput.setHint(R.string.mute_hint);
				}
			}
		});


		ImageButton sendButton = (ImageButton) findViewById(R.id.update);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				handleMuteClick(MutedUsers.this);
			}
		});

		// Tints the send button's own drawable with the theme's iconTintColor.
		final Drawable add2 = sendButton.getDrawable();
		DrawableCompat.setTint(add2, ThemeHelper.getColorFromTheme(getTheme(), R.attr.iconTintColor));

		// Picking a suggestion opens the mute flow directly, without the lookup that
		// handleMuteUserClick does. In keyword mode the hashtag text is used as is, with a
		// listener that is always null. Otherwise "@" is prefixed to the chosen user's screen
		// name, and the input is cleared when the mute is finished or cancelled.
		autoCompleteInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				UberSocialBaseActivity.MuteListener listener = null;
				if (muteByKeywordBox.isChecked()) {
					showUserToMute((String) hashTagsAdapter.getItem(position), "mute screen", listener);

				} else {
					showUserToMute("@" + ((com.galvibex.model.twitter.User) parent.getItemAtPosition(position)).screenName,
							"mute screen",
							new MuteListener() {
								@Override
								public void onMuteCancelled() {
									autoCompleteInput.setText("");
								}

								@Override
								public void onMuteUnmuteFinished() {
									autoCompleteInput.setText("");

								}
							});
				}
				// Starts a sync as soon as the mute flow is requested, without waiting for the
				// listener callbacks.
				updateTweets();
			}
		});

		// The keyboard's Done action hides the keyboard and takes the same path as the send
		// button. Other actions return false and are left to the default handling.
		autoCompleteInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// action == done
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(autoCompleteInput.getWindowToken(), 0);
					handleMuteClick(MutedUsers.this);
					return true;
				}

				return false;
			}
		});

		autoCompleteInput.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				closeInfobox(MutedUsers.this);
			}
		});

		// Removes itself after the first text change, so typing tries to close the intro box only
		// once per watcher.
		autoCompleteInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				closeInfobox(MutedUsers.this);
				autoCompleteInput.removeTextChangedListener(this);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) {	}
		});

		this.getListView().setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});

		// ListView positions include header rows, so the header count is subtracted to index
		// mutedUsers. With one header, tapping position 3 reads entry 2. A cancel triggers a full
		// sync; a finished unmute only reloads from the local cache.
		this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// opens dialog to remove muting from account
				int selectedPosition = position - getListView().getHeaderViewsCount();
				String name = mutedUsers.get(selectedPosition).screen_name;

				showUnMuteDialog(name, -1, "MutedUsers", new MuteListener() {
					@Override
					public void onMuteCancelled() {
						showTweets(true);
					}

					@Override
					public void onMuteUnmuteFinished() {
						updateAfterUnmute();
					}
				});
			}
		});


		// Hands the spinner and status text to the base class fields.
		super.progressBar = (ProgressBar) findViewById(R.id.activityspinner);
		super.statusText = (TextView) findViewById(R.id.progresstext);

		// The intro box is shown until the preference records it as seen. Tapping it here, or
		// closeInfoboxIfVisible, sets that preference.
		if (!this.app.getPrefs().isMuteIntroShown()) {
			findViewById(R.id.hover_info_box).setVisibility(View.VISIBLE);

			((TextView) findViewById(R.id.hover_info_box)).setText(R.string.mute_user_introduction);
			RTLModeHelper.setupRTLGravityToTextView(root, ((TextView) findViewById(R.id.hover_info_box)));
			findViewById(R.id.hover_info_box).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					findViewById(R.id.hover_info_box).setVisibility(View.GONE);
					app.getPrefs().setMuteIntroShown();
					return;
				}
			});
		}

		mSwipeLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				updateTweets();
			}
		});

	}  // end onCreate


	/**
	 * Back finishes the activity. Every other key returns false without calling the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UCLogger.i(TAG, "Back pressed");
			finish();
			return true;
		}
		return false;

	}


	@Override
	public void onPause() {
		hideKeyboard();
		super.onPause();

	}


	public void onNewThemeLoadedDuringRuntime() {
		// called when new theme loaded during runtime
	}

	/**
	 * Every resume starts a sync, unless one is still running.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showTweets(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so the receiver is only live while the activity is
		// visible.
		registerReceiver(rateLimitReceiver, new IntentFilter("com.ubersocial.networkerror"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(rateLimitReceiver);
	}

	@Override
	public void updateTweets() {
		// called from pull to refresh
		showTweets(true);
	}

	@Override
	public void showTweets(boolean force) {
		// A new worker starts only when none exists or the previous one has finished. Otherwise
		// the call returns without doing anything.
		if (syncThread == null || !syncThread.isAlive()) {
			syncThread = new Thread(new Runnable() {
				@Override
				public void run() {
					WeakReference<MutedUsers> activity = new WeakReference<>(MutedUsers.this);
					// The sync runs on the worker thread, so the UI thread is not blocked while it
					// waits.
					MuteSyncHelper.syncMuteAccounts(true);

					if (activity.get() != null) {
						handler.post(new Runnable() {
									@Override
									public void run() {
										// Runs on the handler's thread, so replacing the list and
										// notifying the adapter happen in the same UI step. At
										// least one entry also hides the intro box.
										mutedUsers = app.getCachedApi().getMutedUsers(-1);

										if (mutedUsers != null && mutedUsers.size() > 0) {
											findViewById(R.id.hover_info_box).setVisibility(View.GONE);
										}
										// The adapter is notified in the same message that
										// replaces its data, so no layout pass sees them differ.
										finishUpdateData();
									}
								}
						);
					}
				}
			});

			syncThread.start();
		}
	}

	/**
	 * The first call installs the adapter; later calls only notify it. Both paths stop the
	 * pull-to-refresh spinner.
	 */
	private void finishUpdateData() {
		if (getListAdapter() == null) {
			setListAdapter(new MutedUsersListAdapter());
		} else {
			((MutedUsersListAdapter) getListAdapter()).notifyDataSetChanged();
		}

		mSwipeLayout.setRefreshing(false);
	}


	// Returns color in ARGB format. (Alpha - Red - Green - Blue)
	// 4 bytes, use hex notation 0xAARRGGBB
	private int getColorFromTheme(Resources.Theme theme, @AttrRes int colorAttr)
	{
		TypedValue typedValue = new TypedValue();

		// With resolveRefs true, references are followed to the final value, so data holds the
		// colour itself rather than a reference.
		theme.resolveAttribute(colorAttr, typedValue, true);

		return typedValue.data;
	}

	// Returns the id of the resource
	private int getColorResFromTheme(Resources.Theme theme, @AttrRes int colorAttr)
	{
		TypedValue typedValue = new TypedValue();

		// resourceId is the id of the resource the attribute resolved to. It is 0 if the attribute
		// holds a literal value.
		theme.resolveAttribute(colorAttr, typedValue, true);

		return typedValue.resourceId;
	}


	/**
	 * The null check guards against the box being absent from the view hierarchy. The preference
	 * is only written when the box was not already GONE, which includes the INVISIBLE state.
	 */
	private void closeInfoboxIfVisible() {
		final View infoBox = findViewById(R.id.hover_info_box);
		if (infoBox != null) {
			if (infoBox.getVisibility() != View.GONE) {
				infoBox.setVisibility(View.GONE);
				app.getPrefs().setMuteIntroShown();
			}
		}
	}

	/**
	 * Reads the outer mutedUsers field on every call, so swapping the field and then notifying is
	 * enough to show new data.
	 */
	private class MutedUsersListAdapter extends BaseAdapter
	{
		/**
		 * Overwritten on every getView call; it only holds the row being bound at that moment.
		 */
		MutedUser currentItem;

		@Override
		public int getCount()
		{
			return mutedUsers.size();
		}

		@Override
		public Object getItem(int index)
		{
			return mutedUsers.get(index);
		}

		@Override
		public long getItemId(int index)
		{
			return mutedUsers.get(index).id;
		}

		@Override
		public View getView(int index, View row, ViewGroup parent)
		{
			View view;
			ViewHolder holder;
			// Inflates and builds a holder only when no row is recycled. The prefs font size is
			// applied once, at inflation.
			if (row == null) {

				view = inflater.inflate(R.layout.list_item_2line, null);
				holder = new ViewHolder();
				holder.title = ((TextView) view.findViewById(R.id.text1));
				holder.avatar = ((CachedImageView)view.findViewById(R.id.icon));
				holder.subtitle= ((TextView) view.findViewById(R.id.text2));
				holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, app.getPrefs().getFontSize());

				RTLModeHelper.setupRTLGravityToTextView(view, holder.title);
				RTLModeHelper.setupRTLGravityToTextView(view, holder.subtitle);

				view.setTag(holder);
			}
			else view = row;

			currentItem = (MutedUser) getItem(index);

			holder = (ViewHolder) view.getTag();
			holder.title.setText(currentItem.screen_name);

			// The "by @account" suffix is added only when more than one account exists. Any
			// exception during the lookup leaves the suffix empty.
			String account = "";
			try
			{
				if  (app.getCachedApi().getAccounts().size() > 1) {
					account = " by @" + app.getCachedApi().getAccountsByAccountId(currentItem.account_id).getUsername();
				}
			} catch (Exception e) { }

			// Compares the remaining mute time in seconds with 26297430. A mute ending in one day
			// gives 86400, which is smaller, so the end date is shown; a past end gives a negative
			// value and also shows the date. Only a remaining time of 26297430 seconds or more
			// shows the "forever" text.
			if (((currentItem.muted_until - System.currentTimeMillis())/1000) < (26297430)) {
				// show the date the muting ends
				holder.subtitle.setText(getTxt(R.string.muted_until) + " " +	DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date(currentItem.muted_until)) + account);
			} else {
				holder.subtitle.setText( getTxt(R.string.profile_user_muted_forever) + account);
			}

			// Clears the image first so a recycled row never keeps the previous entry's avatar.
			// Only "@" entries (accounts) load one; keyword rows stay blank.
			holder.avatar.setImageDrawable(null);
			if (currentItem.screen_name.startsWith("@")) {
				// remotely fetch the avatar
				new LoadAvatarImageTask(holder.avatar, null, currentItem).execute();
			}

			return view;
		}

	}

	static class ViewHolder {
		TextView title;
		TextView subtitle;
		com.galvibex.ui.widgets.CachedImageView avatar;
	}


	/**
	 * Static forwarders through which the anonymous listeners reach this activity's fields and
	 * private methods.
	 */
	static SwipyRefreshLayout getSwipeLayout(MutedUsers activity)
	{
		return activity.mSwipeLayout;
	}

	static void closeInfobox(MutedUsers activity) {
		activity.closeInfoboxIfVisible();
	}

	static void finishUpdate(MutedUsers activity) { activity.finishUpdateData(); }

	static void handleMuteClick(MutedUsers activity) {
		activity.handleMuteUserClick();
	}

	/**
	 * Empty or whitespace-only input shows a mode-specific hint toast. A keyword goes straight to
	 * the mute flow. A name is first resolved by an async user lookup, which then opens the mute
	 * flow for "@" plus the loaded screen name, or shows a not-found toast.
	 */
	private void handleMuteUserClick() {
		if (autoCompleteInput.getText().toString().trim().length() == 0) {
			Toast.makeText(this, (muteByKeywordBox.isChecked() ? R.string.mute_hint_keyword : R.string.mute_hint_display), Toast.LENGTH_LONG).show();
		} else {
			String hashTagOrName = autoCompleteInput.getText().toString().trim();

			if (muteByKeywordBox.isChecked()) {
				// keyword mute
				showUserToMute(hashTagOrName, "mute screen", null);
			} else {
				// get the user instead
				GetUserAsyncTask getUserAsyncTask = new GetUserAsyncTask();
				getUserAsyncTask.setUserLoadedListener(new GetUserAsyncTask.UserLoadedListener() {

					@Override
					public void loadFailed(Exception e, String usernameOrId) {
						Toast.makeText(getApplicationContext(), getTxt(R.string.info_user_not_found_1) + " " + (usernameOrId != null ? "@" + usernameOrId : "") + " " + getTxt(R.string.info_user_not_found_2), Toast.LENGTH_LONG).show();
					}

					@Override
					public void userLoaded(User user) {
						showUserToMute("@" + user.screenName, "mute screen", null);
					}
				});
				getUserAsyncTask.execute(new GetUserAsyncTask.GetUserAsyncTaskParams(this.app, hashTagOrName));
			}
			// Clears the input right after the lookup starts; the task has already received the
			// trimmed text.
			autoCompleteInput.setText("");
		}
	}

	private void hideKeyboard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(autoCompleteInput.getWindowToken(), 0);
	}

	static void refreshAfterUnmute(MutedUsers activity)
	{
		activity.updateAfterUnmute();
	}

	/**
	 * Reloads from the local cache without a network sync, then refreshes the list the same way
	 * the sync path does.
	 */
	private void updateAfterUnmute()
	{
		mutedUsers = app.getCachedApi().getMutedUsers(-1);

		// close intro if we have data
		if (mutedUsers != null && mutedUsers.size() > 0) {
			findViewById(R.id.hover_info_box).setVisibility(View.GONE);
		}

		finishUpdateData();
	}
}  // end class MutedUsers
