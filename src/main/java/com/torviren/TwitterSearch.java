/*
 * Drives a search screen whose text box and radio group choose between tweet search, user search,
 * nearby search and a PostUp mode. A search starts in updateTweets, which resets paging and runs
 * loadsearchresults on a worker thread. loadsearchresults picks the API call for the checked mode
 * and advances current_page. The result is then posted back as a TweetAdapter whose load-more hook
 * calls loadsearchresults again for the next page. Saved searches and trends are shown through
 * TrendAdapter, and isShowingTrends makes a click on such a row copy its text into the box and
 * search it. Replies, profiles and direct messages hand their data to other activities through the
 * IPC setters before starting them.
 */
package com.torviren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torviren.misc.TwitterAccount;
import com.torviren.misc.TwitterApiPlus;
import com.torviren.misc.TwitterApiWrapper;
import com.torviren.misc.TwitterException;
import com.torviren.ui.AccountSpinner;
import com.torviren.ui.MyEditText;
import com.torviren.ui.SearchTweetUpAdapter;
import com.torviren.ui.SearchUsersAdapter;
import com.torviren.ui.TrendAdapter;
import com.torviren.ui.TweetAdapter;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Shares tweetlists, currentStatus, current_username, textMessage, capi, prefs and mHandler with
 * its superclass. Worker threads fill that state, and mHandler posts the UI changes back to the
 * main thread.
 */
public class TwitterSearch extends GalvibexActivity
{
	static final String TAG = "TwitterSearch";

	/**
	 * Menu item ids, matched in onOptionsItemSelected.
	 */
	private static final int SEARCH_LIST_ID = 5;
	private static final int SEARCH_ADD_ID = 6;
	private static final int NEW_TWEET_MENU_ID = 41;

	/**
	 * Passed to myShowDialog and built in onCreateDialog as the dialog that lists saved searches
	 * for deletion.
	 */
	static final int ACTIVITY_MANAGE_SEARCHES = 78;
	/**
	 * Serves both as a menu item id and as the dialog id for the user lookup dialog.
	 */
	static final int DIALOG_SEARCH_USER = 852;

	/**
	 * True while the list shows trends. It is set by showTwitterTrends and cleared when a row is
	 * clicked or the search button starts a new search, so the next click is treated as a normal
	 * search result.
	 */
	private boolean isShowingTrends = false;

	private static final int MENU_TRENDS_CURRENT = 9;
	private static final int MENU_TRENDS_DAILY = 10;

	RadioGroup mRadioGroup;
	RadioButton tweetUpRadioButton;
	RadioButton nearbyRadioButton;

	Cursor cur;
	List<TwitterApiWrapper.User> dbfollowers;
	TweetAdapter listadapter;
	SearchUsersAdapter searchuseradapter;
	TextView optionLabelView = null;
	ImageView optionImageView = null;

	String fullviewhtml = "";
	TwitterApiWrapper.User current_user = null;
	String current_twitter_search_string = "";
	/**
	 * Passed unchanged as the radius argument of searchTwitterLocation in nearby mode.
	 */
	int searchRadius = 50;
	/**
	 * Page number for the next request. updateTweets resets it to 1, and each call of
	 * loadsearchresults that does not throw adds 1. The first load therefore fetches page 1 and a
	 * load-more then fetches page 2.
	 */
	int current_page = 1;

	private static final int SEARCH_ITEM_ID = 7;

	private final int REFRESH_MENU_ID = 61;
	private final int REFRESHSAVED_MENU_ID = 63;
	private final int ON_FOLLOW_ALL = 66;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main_search);

		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText = (TextView) findViewById(R.id.progresstext);
		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
		tweetUpRadioButton = (RadioButton) findViewById(R.id.option_tweetup);
		nearbyRadioButton = (RadioButton) findViewById(R.id.option_nearby);

		tweetUpRadioButton.setVisibility(View.VISIBLE);

		final TextView title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getText(R.string.title_search));
		this.getCachedApi();

		tweetUpRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
			{
				// Checking PostUp forces the API onto the default account before the intro is
				// shown, whichever account the spinner holds.
				if (isChecked)
				{
					// TweetUp always runs on the default account
					getCachedApi().getTwitterApi().setAccount(getCachedApi().getDefaultAccount());
					showTweetUpIntroDialog();
					title_text.setText("PostUp");
				}
				else
				{
					title_text.setText(getText(R.string.title_search));
				}
			}
		});

		// textMessage must be assigned before the key listener further down is attached to it.
		textMessage = (MyEditText) findViewById(R.id.updateText);

		nearbyRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
			{
				if (isChecked)
				{
					startGPSListener();
				}
				else
				{
					stopGPSListener();
				}

			}
		});

		// True as soon as any account's service name lacks "Twitter". With two Twitter accounts
		// the account spinner is hidden; with one account of another service it stays visible.
		boolean hasnoneTwitter = false;
		for (final TwitterAccount a: getCachedApi().getAccounts())
		{
			if (!a.serviceName().contains("Twitter"))
			{
				hasnoneTwitter = true;
			}
		}
		if (!hasnoneTwitter)
			accountSpinner.setVisibility(View.GONE);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(final AdapterView parent, final View v, final int position, final long id)
			{
				// Trend and saved-search rows are Tweet objects whose text is the query, so a
				// click copies that text into the box and searches it.
				if (TwitterSearch.this.isShowingTrends)
				{
					isShowingTrends = false;
					textMessage.setText(((TwitterApiWrapper.Tweet) tweetlists.get(position)).getText());
					updateTweets();
				}
				else if (mRadioGroup.getCheckedRadioButtonId() == R.id.option_users || mRadioGroup.getCheckedRadioButtonId() == R.id.option_tweetup)
				{
					// In users or PostUp mode with an empty query, the list can still hold the
					// saved-search TrendAdapter, so its rows are searched rather than read as
					// users.
					if (getListView().getAdapter() instanceof TrendAdapter)
					{
						Log.i(TAG, "TrendAdapter found for user search");
						textMessage.setText(((TwitterApiWrapper.Tweet) tweetlists.get(position)).getText());
						updateTweets();
					}
					else
					{
						try
						{
							// Clearing currentStatus makes setReply fall back to current_username
							// and a tweet id of -1.
							currentStatus = null;
							current_username = ((TwitterApiWrapper.User) searchuseradapter.getItem(position)).screenName;
							myShowDialog(788);
						}
						catch (final Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					// setCurrentStatus leaves currentStatus null for rows that are not tweets with
					// a positive sender id. A null here means the row may be a saved search, whose
					// source is "savedsearches" and whose text is rerun as a query.
					setCurrentStatus(position);
					if (currentStatus == null || currentStatus.sender_id == -1)
					{
						try
						{
							// Rows with a null source or a wrong type throw here, and the empty
							// catch ignores them.
							if (((TwitterApiWrapper.Tweet) tweetlists.get(position)).source.equals("savedsearches"))
							{
								performSearch(((TwitterApiWrapper.Tweet) tweetlists.get(position)).text, accountSpinner.getCurrentAccountId());
							}
						}
						catch (final Exception e)
						{
						}
					}
					else
					{
						myShowDialog(30);
					}
				}
			}
		});

		// The D-pad centre key repeats the click logic for the selected row. handled stays false,
		// so the list's own key handling still runs.
		getListView().setOnKeyListener(new View.OnKeyListener()
		{

			public boolean onKey(final View v, final int keyCode, final KeyEvent event)
			{
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
				{
					if (TwitterSearch.this.isShowingTrends)
					{
						isShowingTrends = false;
						try
						{
							textMessage.setText(((TwitterApiWrapper.Tweet) tweetlists.get(getListView().getSelectedItemPosition())).getText());
							updateTweets();
						}
						catch (final Exception e)
						{
						}
					}
					else if (mRadioGroup.getCheckedRadioButtonId() == R.id.option_users)
					{
						try
						{
							currentStatus = null;
							current_username = ((TwitterApiWrapper.User) searchuseradapter.getItem(getListView().getSelectedItemPosition())).screenName;
							myShowDialog(788);
						}
						catch (final Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						setCurrentStatus(getListView().getSelectedItemPosition());
						if (currentStatus == null || currentStatus.sender_id == -1)
						{
							try
							{
								if (((TwitterApiWrapper.Tweet) tweetlists.get(getListView().getSelectedItemPosition())).source.equals("savedsearches"))
								{
									performSearch(((TwitterApiWrapper.Tweet) tweetlists.get(getListView().getSelectedItemPosition())).text, accountSpinner.getCurrentAccountId());
								}
							}
							catch (final Exception e)
							{
							}
						}
						else
						{
							myShowDialog(30);
						}
					}
				}
				return handled;
			}
		});

		textMessage.setOnKeyListener(new View.OnKeyListener()
		{

			public boolean onKey(final View v, final int keyCode, final KeyEvent event)
			{
				boolean handled = false;
				// Enter starts the search only on key down, but both down and up are consumed so
				// the EditText never receives the newline.
				if (keyCode == KeyEvent.KEYCODE_ENTER)
				{
					if (event.getAction() == KeyEvent.ACTION_DOWN)
						updateTweets();
					handled = true;
				}
				return handled;
			}
		});

		this.assignDockLayouts(4);

		final ImageButton button3 = (ImageButton) findViewById(R.id.update);
		button3.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				// The button needs at least two characters unless nearby mode is checked. For
				// example, "a" is ignored while "ab" searches, and nearby mode may search with an
				// empty box.
				if (TwitterSearch.this.textMessage.getText().toString().length() > 1 || mRadioGroup.getCheckedRadioButtonId() == R.id.option_nearby)
				{
					current_twitter_search_string = textMessage.getText().toString();
					// Hides the soft keyboard so the results list is not covered.
					final IBinder mBinder = textMessage.getWindowToken();
					isShowingTrends = false;
					final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mBinder, 0);
					updateTweets();
				}
			}
		});

		this.toggleTweetbox();

		mRadioGroup = (RadioGroup) findViewById(R.id.my_radio_group);
		final RadioButton value1Radio = (RadioButton) findViewById(R.id.option_tweets);
		// A click on the already-checked tweets button does not fire the group's change listener,
		// so this click listener reloads the saved searches itself.
		value1Radio.setOnClickListener(new View.OnClickListener()
		{
			@SuppressWarnings("unchecked")
			public void onClick(final View v)
			{
				if (tweetlists != null)
					tweetlists.clear();
				showSaveSearches();
			}
		});
		// With the inverted background, every radio button's text is switched to white to stay
		// readable.
		if (prefs.isInvertBackground())
		    for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
		        ((RadioButton) mRadioGroup.getChildAt(i)).setTextColor(Color.WHITE);
		    }
		optionLabelView = (TextView) findViewById(R.id.tabs_label);
		optionImageView = (ImageView) findViewById(R.id.tabs_image);

		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@SuppressWarnings("unchecked")
			@Override
			public void onCheckedChanged(final RadioGroup group, final int checkedId)
			{
				switch (checkedId)
				{
				case R.id.option_tweets:
					if (tweetlists != null)
						tweetlists.clear();
					showSaveSearches();
					if (optionLabelView != null)
					{
						optionLabelView.setText(R.string.search_tweets);
						if (optionImageView != null)
							optionImageView.setVisibility(View.GONE);
					}
					break;
				case R.id.option_users:
					if (optionLabelView != null)
					{
						optionLabelView.setText(R.string.search_users);
						if (optionImageView != null)
							optionImageView.setVisibility(View.GONE);
					}
					if (tweetlists != null)
					{
						tweetlists.clear();
						// The users adapter is built with the current query text, so an empty box
						// shows an empty list instead of running a search.
						if (textMessage.getText().toString().trim().length() > 0)
						{
							searchuseradapter = new SearchUsersAdapter(TwitterSearch.this, mHandler, prefs.getFontSize(), getCachedApi().getTwitterApi(), textMessage.getText().toString(),
									prefs.isInvertBackground());
							setListAdapter(searchuseradapter);
						}
						else
						{
							setListAdapter(null);
						}
					}
					break;
				case R.id.option_nearby:
					if (optionLabelView != null)
					{
						optionLabelView.setText(R.string.search_nearby);
						if (optionImageView != null)
							optionImageView.setVisibility(View.GONE);
					}
					if (tweetlists != null)
					{
						tweetlists.clear();
						// Nearby mode starts from an empty TweetAdapter over the cleared list
						// until a search fills it.
						listadapter = new TweetAdapter(getListView(), tweetlists, mHandler, prefs.getFontSize(), prefs.isEnableRealNames(), TwitterSearch.this, prefs.isAvatarsEnabled(), prefs
								.isInvertBackground());
						setListAdapter(listadapter);
					}
					break;
				case R.id.option_tweetup:
					if (optionLabelView != null)
					{
						// PostUp mode shows the image in place of the label text.
						optionLabelView.setText("");
						if (optionImageView != null)
							optionImageView.setVisibility(View.VISIBLE);
					}
					if (tweetlists != null)
					{
						tweetlists.clear();
						// With a query, PostUp searches right away using the last known location.
						// Without one, it falls back to the saved-search list.
						if (textMessage.getText().toString().trim().length() > 0)
						{
							searchuseradapter = new SearchTweetUpAdapter(TwitterSearch.this, mHandler, prefs.getFontSize(), getCachedApi().getTwitterApi(), textMessage.getText().toString(),
									prefs.isInvertBackground(), getLocation());
							setListAdapter(searchuseradapter);
						}
						else
						{
							showSaveSearches();
						}
					}
					else
					{
						showSaveSearches();
					}
					break;
				}
			}
		});
		// Selects tweet search mode. When the selection changes, the listener above loads the
		// saved searches.
		mRadioGroup.check(R.id.option_tweets);
	}

	/**
	 * Hands the user name over through IPC and closes this screen, so Back does not return to the
	 * search.
	 */
	@Override
	public void sendDirectMessage(final String username)
	{
		final Intent intent = new Intent(this, DirectMessagesThreads.class);
		setIPCUsername(username);
		this.startActivity(intent);
		this.finish();
	}

	/**
	 * Returns the last GPS fix. If that fix is null, or its accuracy reads exactly 0.0, and a
	 * network provider exists, the network provider's last fix is used instead. The result can
	 * still be null when neither provider has a fix.
	 */
	private Location getLocation()
	{
		final LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location currentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Fall back to the network provider when GPS has no usable fix
		if ((currentLocation == null || currentLocation.getAccuracy() == 0.0) && lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
		{
			try
			{
				currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
		}
		return currentLocation;
	}

	/**
	 * Runs on a worker thread, both from updateTweets and from the load-more hook. It returns a
	 * list only in tweet mode, or in nearby mode when a location is known. The users and PostUp
	 * modes post a new adapter themselves and return null, which updateTweets treats as a sign to
	 * leave the list alone.
	 */
	@SuppressWarnings("unchecked")
	public List loadsearchresults()
	{
		List<TwitterApiWrapper.Tweet> local_tweetlists = null;
		try
		{
			if (mRadioGroup.getCheckedRadioButtonId() == R.id.option_nearby)
			{
				final Location currentLocation = getLocation();
				if (currentLocation == null)
				{
					// Runs on a worker thread, so the dialog is posted to the UI thread.
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								myShowDialog(34);
							}
							catch (final Exception e)
							{
							}
						}
					});
				}
				else
					local_tweetlists = capi.getTwitterApi().searchTwitterLocation(current_twitter_search_string, currentLocation.getLatitude(), currentLocation.getLongitude(), searchRadius,
							current_page);
				trackEvent("/search", "nearby");
			}
			else if (mRadioGroup.getCheckedRadioButtonId() == R.id.option_users)
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							searchuseradapter = new SearchUsersAdapter(TwitterSearch.this, mHandler, prefs.getFontSize(), getCachedApi().getTwitterApi(), textMessage.getText().toString(),
									prefs.isInvertBackground());
							setListAdapter(searchuseradapter);
						}
						catch (final Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				trackEvent("/search", "users");
			}
			else if (tweetUpRadioButton.isChecked())
			{
				// PostUp searches always use the default account, matching the radio listener.
				getCachedApi().getTwitterApi().setAccount(getCachedApi().getDefaultAccount());
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							searchuseradapter = new SearchTweetUpAdapter(TwitterSearch.this, mHandler, prefs.getFontSize(), getCachedApi().getTwitterApi(), textMessage.getText().toString(),
									prefs.isInvertBackground(), getLocation());
							setListAdapter(searchuseradapter);
						}
						catch (final Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				trackEvent("/search", "tweetup");
			}
			else
			{
				local_tweetlists = capi.getTwitterApi().searchTwitter(current_twitter_search_string, current_page);
				trackEvent("/search", "tweets");
			}
			// Reached in every mode that does not throw, including nearby without a location, so
			// the page still advances.
			current_page++;
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			// The exception text picks the message: a missing query gets its own hint, and any
			// other failure is reported as a connection failure.
			if (e.toString().contains("You must enter a query."))
			{
				this.setPopUpMessage(getText(R.string.info_you_must_enter_a_query).toString());
			}
			else
			{
				this.setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
			}
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						myShowDialog(1);
					}
					catch (final Exception e)
					{
					}
				}
			});
		}
		return local_tweetlists;
	}

	@Override
	protected void updateTweets()
	{
		// A new search always starts again at page 1.
		current_page = 1;
		if (isShowingTrends)
		{
			showTwitterTrends(MENU_TRENDS_CURRENT);
		}
		else
		{
			current_twitter_search_string = textMessage.getText().toString();
			// An empty query is allowed only in nearby mode. Otherwise nothing happens and no
			// loading dialog is shown.
			if (current_twitter_search_string.length() != 0 || mRadioGroup.getCheckedRadioButtonId() == R.id.option_nearby)
			{
				isShowingTrends = false;
				showLoadingDialog(this.getText(R.string.info_loading).toString());
				new Thread(new Runnable()
				{
					@SuppressWarnings("unchecked")
					public void run()
					{
						try
						{
							tweetlists = loadsearchresults();
						}
						catch (final TwitterException e)
						{
							handleTwitterException_is_recoverable(e, 1);
						}
						mHandler.post(new Runnable()
						{
							@SuppressWarnings("unchecked")
							public void run()
							{
								showTweetBox(false);
								// A null list means the mode built its own adapter or the request
								// failed, so only the loading dialog is closed.
								if (tweetlists == null)
								{
									hideLoadingDialog();
									return;
								}
								listadapter = new TweetAdapter(getListView(), tweetlists, mHandler, prefs.getFontSize(), prefs.isEnableRealNames(), TwitterSearch.this, prefs.isAvatarsEnabled(),
										prefs.isInvertBackground());
								TwitterSearch.this.setListAdapter(listadapter);
								hideLoadingDialog();
								// Paging is offered only for Twitter accounts. The hook calls
								// loadsearchresults with the already advanced current_page, so
								// each load-more fetches the following page.
								if (accountSpinner.getSelectedAccount().isNotTwitter())
								{
									listadapter.setLoadMore(false);
								}
								else
								{
									listadapter.setLoadMore(true);
									listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter)
									{
										@Override
										public List loadmore()
										{
											return TwitterSearch.this.loadsearchresults();
										}
									});
								}
							}
						});
						return;
					}
				}).start();
				return;
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void showSaveSearches()
	{
		// Does nothing until the handler and the API are available.
		if (mHandler == null || capi == null)
			return;
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Fetched off the UI thread. On failure the exception is swallowed and the
					// list keeps its current content.
					tweetlists = capi.getSavedSearches();
					mHandler.post(new Runnable()
					{
						public void run()
						{
							TwitterSearch.this.setListAdapter(new TrendAdapter(tweetlists, mHandler, prefs.getFontSize(), TwitterSearch.this, prefs.isAvatarsEnabled(), prefs.isInvertBackground()));
						}
					});
				}
				catch (final Exception e)
				{
				}
				return;
			}
		}).start();
	}

	@SuppressWarnings("unchecked")
	protected void showTwitterTrends(final int what)
	{
		// Set before loading so that clicks on the trend rows are handled as queries.
		isShowingTrends = true;
		showLoadingDialog(this.getText(R.string.info_loading).toString());
		new Thread(new Runnable()
		{

			public void run()
			{

				try
				{
					// Any what other than the two trend ids leaves tweetlists unchanged.
					switch (what)
					{
					case MENU_TRENDS_CURRENT:
						tweetlists = capi.getTrends("/trends.json");
						break;
					case MENU_TRENDS_DAILY:
						tweetlists = capi.getTrends("/trends/current.json");
						break;
					}
				}
				catch (final TwitterException e)
				{
					mHandler.post(new Runnable()
					{
						public void run()
						{
							try
							{
								showTweetBox(true);
								myShowDialog(1);
							}
							catch (final Exception e)
							{
							}
						}
					});
				}
				catch (final Exception e)
				{
					mHandler.post(new Runnable()
					{
						public void run()
						{
							try
							{
								showTweetBox(true);
								myShowDialog(34);
							}
							catch (final Exception e)
							{
							}
						}
					});

				}
				// Runs after both success and failure and builds the TrendAdapter from whatever
				// tweetlists holds. An exception while building it becomes a pop-up message.
				mHandler.post(new Runnable()
				{
					@SuppressWarnings("unchecked")
					public void run()
					{
						try
						{
							TwitterSearch.this.setListAdapter(new TrendAdapter(tweetlists, mHandler, prefs.getFontSize(), TwitterSearch.this, prefs.isAvatarsEnabled(), prefs.isInvertBackground()));
						}
						catch (final Exception e)
						{
							setPopUpMessage("Error: " + e.toString());
							myShowDialog(1);
						}
						hideLoadingDialog();
					}
				});
				trackPageView("/twittertrends");
			}
		}).start();
	}

	@Override
	public void showProfile(final String username)
	{
		// Clicks on PostUp results are tracked with the clicked user name before the profile
		// opens.
		if (this.getListView().getAdapter() != null && (this.getListView().getAdapter() instanceof SearchTweetUpAdapter))
		{
			trackEvent("tweetup", "click", username);
		}

		showSpinner(true);
		final Intent intent = new Intent(this, GalvibexProfile.class);
		setIPCUsername(username);
		this.startActivity(intent);
	}

	/**
	 * Flags the target activity through IPC to override its list and tweet box. It replies to the
	 * selected tweet when one is set, or else addresses current_username with a tweet id of -1.
	 */
	@Override
	public void setReply()
	{
		setIPCListOverride(true);
		setIPCTweetBoxOverride(true);
		final Intent intent = new Intent(this, GalvibexClient.class);
		if (currentStatus != null)
		{
			setIPCUsername(currentStatus.user_screenname);
			setIpc_tweet_id(currentStatus.id);
		}
		else
		{
			setIPCUsername(current_username);
			setIpc_tweet_id(-1L);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		this.startActivity(intent);
	}

	/**
	 * Both this method and setUpdateText pass the text through IPC, open the client and close this
	 * screen.
	 */
	@Override
	public void addTweetText(final String tweet)
	{
		final Intent intent = new Intent(this, GalvibexClient.class);
		setIPCReplyText(tweet);
		this.startActivity(intent);
		this.finish();
	}

	@Override
	public void setUpdateText(final String text)
	{
		final Intent intent = new Intent(this, GalvibexClient.class);
		setIPCReplyText(text);
		this.startActivity(intent);
		this.finish();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Hides the busy spinner once the UI thread is reached after returning from another activity.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		mHandler.post(new Runnable()
		{
			public void run()
			{
				showSpinner(false);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// The order argument places the user lookup entry before the save and refresh entries.
		menu.add(0, DIALOG_SEARCH_USER, 4, getText(R.string.menu_search_user)).setIcon(R.drawable.find_user);
		menu.add(0, SEARCH_ADD_ID, 5, getText(R.string.menu_save_search)).setIcon(R.drawable.icon_search_save);
		menu.add(0, REFRESHSAVED_MENU_ID, 5, getText(R.string.menu_resfresh_saved_search)).setIcon(R.drawable.ic_menu_refresh);
		boolean hasmenu = false;
		// The manage entry is added only when at least one saved search has non-empty text.
		for (final CharSequence item : capi.listSavedSearch())
			if (item.length() > 0)
				hasmenu = true;
		if (hasmenu)
			menu.add(1, SEARCH_LIST_ID, 5, getText(R.string.menu_manage_searches)).setIcon(R.drawable.icon_search_delete);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Group 2 is cleared on every prepare, so repeated prepares don't add the follow-all
		// entry twice and it does not outlive the PostUp list.
		menu.removeGroup(2);
		if (!GalvibexCustomization.IS_CUSTOM_BUILD && mRadioGroup.getCheckedRadioButtonId() == R.id.option_tweetup && this.getListView().getAdapter() != null
				&& (this.getListView().getAdapter() instanceof SearchTweetUpAdapter))
		{
			// The follow-all entry appears only when PostUp is checked and the list actually holds
			// PostUp results.
			if (!GalvibexCustomization.IS_CUSTOM_BUILD)
				menu.add(2, ON_FOLLOW_ALL, 1, this.getText(R.string.follow_all)).setIcon(R.drawable.icon_follow_user);
		}
		// Group 1 is removed and added again, so the manage entry appears exactly when the
		// saved-search list is non-empty at this moment.
		menu.removeGroup(1);
		boolean hasmenu = false;
		if (capi.listSavedSearch().size() > 0)
			hasmenu = true;
		if (hasmenu)
			menu.add(1, SEARCH_LIST_ID, 5, getText(R.string.menu_manage_searches)).setIcon(R.drawable.icon_search_delete);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
		case SEARCH_ADD_ID:
			// A query must have at least two non-blank characters to be saved. The last argument
			// records whether nearby mode was checked.
			if (textMessage.getText().toString().trim().length() > 1)
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							TwitterApiPlus.SavedSearch.save(capi, textMessage.getText().toString(), 0, mRadioGroup.getCheckedRadioButtonId() == R.id.option_nearby);
							showToastFromThread(TwitterSearch.this.getText(R.string.info_saved), Toast.LENGTH_LONG);
							mHandler.post(new Runnable()
							{
								public void run()
								{
									try
									{
										// After saving, the saved-search list is reloaded so the
										// new entry shows up.
										if (tweetlists != null)
											tweetlists.clear();
										showSaveSearches();
									}
									catch (final Exception e)
									{
									}
								}
							});
						}
						catch (final TwitterException e)
						{
							handleTwitterException_is_recoverable(e, 1);
						}
						return;
					}
				}).start();
			}
			else
				Toast.makeText(TwitterSearch.this, TwitterSearch.this.getText(R.string.info_empty_search_field), Toast.LENGTH_LONG).show();
			return true;

		case SEARCH_LIST_ID:
			myShowDialog(ACTIVITY_MANAGE_SEARCHES);
			return true;

		case SEARCH_ITEM_ID:
			textMessage.setText(item.getTitle());
			TwitterSearch.this.updateTweets();
			return true;

		case DIALOG_SEARCH_USER:
			myShowDialog(DIALOG_SEARCH_USER);
			return true;

		case REFRESHSAVED_MENU_ID:
			Toast.makeText(TwitterSearch.this, TwitterSearch.this.getText(R.string.info_resfresh_saved_search), Toast.LENGTH_LONG).show();
			// Reloads every saved search from the server off the UI thread, then redraws the
			// saved-search list.
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						getCachedApi().getAllSavedSearches();
						showToastFromThread(TwitterSearch.this.getText(R.string.info_finishing), Toast.LENGTH_LONG);
						mHandler.post(new Runnable()
						{
							public void run()
							{
								try
								{
									if (tweetlists != null)
										tweetlists.clear();
									showSaveSearches();
								}
								catch (final Exception e)
								{
								}
							}
						});
					}
					catch (final TwitterException e)
					{
						handleTwitterException_is_recoverable(e, 1);
					}
					return;
				}
			}).start();
			return true;
		case ON_FOLLOW_ALL:
			showSpinner(true);
			new Thread(new Runnable()
			{
				@SuppressWarnings("unchecked")
				public void run()
				{
					try
					{
						// Follows each entry of the current adapter in turn on the worker thread.
						// A TwitterException stops the loop, and the users already followed stay
						// followed.
						for (int i = 0; i < getListView().getAdapter().getCount(); i++)
						{
							final TwitterApiWrapper.User u = (TwitterApiWrapper.User) getListView().getAdapter().getItem(i);
							getCachedApi().getTwitterApi().followUser(u.getScreenName());
						}
						mHandler.post(new Runnable()
						{
							@SuppressWarnings("unchecked")
							public void run()
							{
								try
								{
									String the_username = "";
									for (int i = 0; i < getListView().getAdapter().getCount(); i++)
									{
										final TwitterApiWrapper.User u = (TwitterApiWrapper.User) getListView().getAdapter().getItem(i);
										// Each name is prefixed with ", ", and substring(2) strips
										// the first prefix. For example, users a and b give ", a,
										// b", which becomes "a, b".
										the_username += ", " + u.getScreenName();
									}
									the_username = the_username.substring(2);
									Toast.makeText(TwitterSearch.this, TwitterSearch.this.getText(R.string.info_now_following) + " " + the_username, Toast.LENGTH_LONG).show();
									showSpinner(false);
								}
								catch (final Exception e)
								{
								}
							}
						});
					}
					catch (final TwitterException e)
					{
						handleTwitterException_is_recoverable(e, 1);
					}
					return;
				}
			}).start();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The query text is stored in the database so that onResume can restore it.
		if (textMessage != null && prefs != null)
			prefs.setSearchText(TwitterApiPlus.getDB(this), textMessage.getText().toString());
		// Stops location updates while the screen is not visible.
		stopGPSListener();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		this.loadprefs(false);
		if (!isShowingTrends)
		{
			// The IPC trend flag is read once and then cleared, so trends are shown a single time
			// per request.
			isShowingTrends = this.isIpc_showTrends();
			if (isShowingTrends)
			{
				setIpc_showTrends(false);
				this.showTweetBox(false);
				showTwitterTrends(MENU_TRENDS_CURRENT);
				return;
			}
			// A stored query of two or more characters becomes the current search string. The text
			// box itself is not changed.
			if (prefs.getSearchText(TwitterApiPlus.getDB(this)) != null && prefs.getSearchText(TwitterApiPlus.getDB(this)).length() > 1)
			{
				current_twitter_search_string = prefs.getSearchText(TwitterApiPlus.getDB(this));
			}
		}

		// An IPC search text is run once and then cleared, so a later resume does not repeat it.
		if (this.getIpc_search_text() != null && this.getIpc_search_text().length() > 0)
		{
			try {
				textMessage.setText(this.getIpc_search_text());
				this.setIpc_search_text(null);
				updateTweets();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.showTweetBox(false);
		}

		trackPageView("/search");
	}

	@Override
	void performSearch(final String text, final int account_id)
	{
		// Sets both the box and the search string, because updateTweets reads its query from the
		// box.
		textMessage.setText(text);
		current_twitter_search_string = text;
		updateTweets();
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// The superclass builds shared dialogs first. Only ids it returns null for are built here.
		Dialog d = super.onCreateDialog(id);
		if (d == null)
			switch (id)
			{
			case ACTIVITY_MANAGE_SEARCHES:
				// The items are taken from listSavedSearch when the dialog is created. The dialog
				// is removed on cancel and after each delete, so the next opening rebuilds it with
				// the current list.
				d = new AlertDialog.Builder(this).setTitle(R.string.dialog_delete_saved_search_title).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						removeDialog(ACTIVITY_MANAGE_SEARCHES);
					}
				}).setItems(TwitterApiPlus.arrayList2charsequence(capi.listSavedSearch()), new DialogInterface.OnClickListener()
				{
					@SuppressWarnings("unchecked")
					public void onClick(final DialogInterface dialog, final int which)
					{
						try
						{
							// which indexes into the same list the dialog was built from. If the
							// list has changed meanwhile, an IndexOutOfBoundsException is ignored.
							final CharSequence searchstring = (CharSequence) capi.listSavedSearch().get(which);
							TwitterApiPlus.SavedSearch.destroySavedSearch(capi, searchstring.toString());
							Toast.makeText(getBaseContext(), "'" + searchstring + "' " + TwitterSearch.this.getText(R.string.info_removed1), Toast.LENGTH_LONG).show();
							if (tweetlists != null)
								tweetlists.clear();
							removeDialog(ACTIVITY_MANAGE_SEARCHES);
							showSaveSearches();
						}
						catch (final IndexOutOfBoundsException e)
						{
						}
					}
				}).create();
				break;

			case DIALOG_SEARCH_USER:
				final View textEntryView2 = LayoutInflater.from(this).inflate(R.layout.simple_text_entry_single_line, null);
				((EditText) textEntryView2.findViewById(R.id.text_edit)).setText("");
				// OK opens the profile of whatever name was typed; Cancel just closes the dialog.
				d = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.dialog_title_search_user).setView(textEntryView2).setPositiveButton(
						R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int whichButton)
							{
								final EditText e = (EditText) textEntryView2.findViewById(R.id.text_edit);
								showProfile(e.getText().toString());
							}
						}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int whichButton)
						{
						}
					}).create();
				break;
			default:
				d = null;
				break;
			}
		return d;
	}

	public void performUserSearch(final String username)
	{

	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean setCurrentStatus(final long position)
	{
		try
		{
			// The long position is cut to an int index into tweetlists. A non-tweet row or a bad
			// index ends with currentStatus set to null and false returned.
			final int i = (new Long(position)).intValue();
			currentStatus = (TwitterApiWrapper.Tweet) tweetlists.get(i);
			if (currentStatus.sender_id > 0L)
				return true;
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		currentStatus = null;
		return false;
	}

	/**
	 * Shows the TweetUp intro once, unless this is a custom build
	 */
	protected void showTweetUpIntroDialog()
	{
		// Shown on every check of PostUp until the user presses OK, which marks it as shown.
		if (!GalvibexCustomization.IS_CUSTOM_BUILD)
		{
			if (!prefs.isTweetUpIntroShown())
			{
				final TweetUpIntro d = new TweetUpIntro(this);
				d.show();
			}
		}
	}

	/**
	 * TweetUp intro dialog
	 */
	public class TweetUpIntro extends Dialog
	{
		/**
		 * Inner class, so its handlers reach the activity's prefs and mHandler.
		 */
		public TweetUpIntro(final Context context)
		{
			super(context);
		}

		@Override
		public void onCreate(final Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.tweetup_html_intro);
			this.setTitle("");
		}

		@Override
		public void onStart()
		{
			// Placeholder until the intro page is loaded
			final WebView wv = (WebView) findViewById(R.id.webview);
			// Shows a loading placeholder until the delayed page load below replaces it.
			wv.loadData("<br /><br /><br />" + TwitterSearch.this.getText(R.string.info_loading) + "....<br /><br />", "text/html", "utf-8");

			final Button buttonOK = (Button) findViewById(R.id.btn_ok);
			buttonOK.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(final View v)
				{
					// Only the OK button stores the shown flag. Closing the dialog any other way
					// shows it again next time.
					TwitterSearch.this.prefs.setTweetUpIntroShown();
					TweetUpIntro.this.dismiss();
				}
			});

			// Loads the intro page after 110 ms with the device language code. If the dialog is
			// already gone by then, the exception is only logged.
			TwitterSearch.this.mHandler.postDelayed(new Runnable()
			{
				public void run()
				{
					try
					{
						wv.loadUrl("http://api.intro-host.example/tweetupintro/?lang=" + Locale.getDefault().getLanguage());
					}
					catch (final Exception e)
					{
						Log.i(TAG, "Switched on/off very fast? View was not visible any more");
					}
				}
			}, 110);
		}
	}
}
