/*
 * Lists the mentions held in the cached API's local store, filtered by the account chosen in the
 * spinner, and refreshes them from the network. showTweets reads the store on a worker thread and
 * posts the list to the adapter through mHandler. If the store is empty and forceRefresh is set,
 * it starts updateTweets once instead. updateTweets guards itself with isUpdating, fetches on a
 * worker thread, then posts showTweets and the indicator updates. Selecting a tweet by tap or
 * center key makes it the current status and opens dialog 30.
 */
package com.torviren;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torviren.misc.TwitterException;
import com.torviren.ui.AccountSpinner;
import com.torviren.ui.MyEditText;
import com.torviren.ui.TweetAdapter;

import java.util.List;

public class GalvibexMentions extends GalvibexActivity 
{
	private static final int JUMP_TO_TOP_MENU_ID = Menu.FIRST + 18;
	private static final int NEW_TWEET_MENU_ID = Menu.FIRST + 40;
	private final int REFRESH_MENU_ID = Menu.FIRST + 60;
	/**
	 * Set by onResume when the store is empty and cleared by showTweets, so an empty store
	 * triggers at most one automatic update per resume.
	 */
	boolean forceRefresh = false;
	String TAG = "TwidroydMentions"; 
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_mentions);

		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
		activityText = (TextView) findViewById(R.id.progresstext);
		getListView().setEmptyView(findViewById(R.id.empty));
		
		getListView().setOnKeyListener(new View.OnKeyListener()
			{
            	// The center key opens the menu for the selected tweet.
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) 
				{
				    // Returns false even after handling, so the key still reaches the list's
				    // default handling.
				    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN) 
				    {
						// The adapter's id for the selected row is what setCurrentStatus looks up;
						// if nothing matches, currentStatus stays null and no dialog opens.
						setCurrentStatus(getListView().getAdapter().getItemId(getListView().getSelectedItemPosition()));
						if (currentStatus!=null) {
							mHandler.post(new Runnable() {public void run() {myShowDialog(30);}});
						}
				        return false;
				    }
					return false;
				}
			}
		);
		
		TextView title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getText(R.string.activity_title_mentions)); 
		
		version_view = (TextView) findViewById(R.id.charsleft); 
		
		textMessage = (MyEditText) findViewById(R.id.updateText);
		textMessage.setCharCounterText(version_view);
		
		// The listeners are attached only if autocomplete was on at creation, and each checks the
		// setting again on every press.
		if (prefs.isEnableAutocomplete()) {
			textMessage.setATKeyListener(new MyEditText.OnATButtonListener() {
				@Override
				public void buttonPress(String selectedWord) {
					if (prefs.isEnableAutocomplete())			
						myShowDialog(372);
				}
				
			});
			
			textMessage.setHashKeyListener(new MyEditText.OnHashButtonListener() {
				@Override
				public void buttonPress(String selectedWord) {
					if (prefs.isEnableAutocomplete())
					{
						AutocompleteHashtagsDialog dialogue = new AutocompleteHashtagsDialog(GalvibexMentions.this) {
							public void onRefreshClick() {}
							public void onUserSelect(String username) {
								// If the second-to-last character is "#", the last two characters
								// are replaced: with "go #a", subSequence(3,4) is "#", so the text
								// becomes "go " plus the selection and a space; otherwise the
								// selection is appended.
								if (textMessage.getText().length()>1
									&& textMessage.getText().subSequence(textMessage.getText().length()-2, textMessage.getText().length()-1).toString().equals("#"))
									setUpdateText(textMessage.getText().subSequence(0,textMessage.getText().length()-2)+username+" ");
								else
									addTweetText(username+" ");
							}
							
						};
						// The last two typed characters are passed first, then selectedWord is
						// passed to the dialog.
						if (textMessage.getText().length()>1) {
							String initialSearchWord = textMessage.getText().subSequence(
								textMessage.getText().length()-2, textMessage.getText().length()).toString();
							dialogue.setText(initialSearchWord);
						}
						dialogue.setText(selectedWord);
						dialogue.show();
					}
				}
			});
		}
		
		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
		
		textMessage.setOnKeyListener(new CharKeyCounterListener());			
		
		getListView().setOnItemClickListener(
			new AdapterView.OnItemClickListener() 
			{
				public void onItemClick(AdapterView parent, View v, int position, long id) 
				{
					setCurrentStatus(id); 
					if (currentStatus!=null) {
						myShowDialog(30);
					}
				}
			}
		);
		
		assignDockLayouts(2);
		assignActionLayouts();
		assignHoverButtonLayouts(accountSpinner);
		
		listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter) {
			@Override
			public List loadmore()
			{ 
				// The API account is switched to the spinner's choice before each page, so older
				// mentions come from the account being viewed.
				getCachedApi().getTwitterApi().setAccount(
						GalvibexMentions.this.accountSpinner.getSelectedAccount());
				// Fetches up to MAX_LOAD_MORE mentions older than getMaxId().
				return getCachedApi().getTwitterApi().getMentionsBefore(GalvibexActivity.MAX_LOAD_MORE,getMaxId());
			}
		});
		
		showSpinner(false);
		showTweetBox(false);
	}
	
	
	@Override 
	protected void onResume() {
		super.onResume();
		getCachedApi();
		// An empty store on resume arms forceRefresh so showTweets fetches instead of showing an
		// empty list.
		if (capi.DBMentions().size()==0)
			forceRefresh = true;
		showTweets(true);
		// With always-refresh set, a network update also starts, alongside the store read.
		if (prefs.isAlwaysRefresh())
			updateTweets();

		trackPageView("/mentions");
		cancelNotifications();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = false;

    	switch (keyCode)
		{
		// Back closes the screen; every other key is reported unhandled and no superclass handling
		// runs.
		case KeyEvent.KEYCODE_BACK:
			Log.i(TAG, "Back pressed");
			finish();
			result = true;
			break;
			
    	default:
		result = false;
		break;
		}
		return result;
	}
	
	@Override
	public void showTweets(final boolean jump_to_timeline)
	{
		new Thread(new Runnable() {
			public void run() {
				try
				{
					// -1 as the selected column means mentions from all accounts.
					if (accountSpinner.getSelectedColumn() == -1) {
						tweetlists = capi.DBMentions();
					} else {
						tweetlists = capi.DBMentions(accountSpinner.getCurrentAccountId());
					}
					if (tweetlists.size() == 0 && !isUpdating && forceRefresh) {
						// If there are no tweets let's embark on an update with a timeline jump.
						forceRefresh = false;
						updateTweets();
						GalvibexMentions.this.mHandler.post(new Runnable() {
							public void run() {
								// Empty store after a forced refresh: load-more is turned off.
								listadapter.setLoadMore(false); // Turn off if already went fruitless.
							}
						});
					} else {
						// Always show an up to date list
						mHandler.post(new Runnable() {
							public void run() {
								try {
									listadapter.setTweets(tweetlists);
									if (forceRefresh) // Small hack.
										setListAdapter(listadapter);
									showSpinner(false);
									// Mention counters are reset once the list has been shown.
									prefs.resetMentionCounters(GalvibexMentions.this);
								} catch(Exception e) {
								}
							}
						});
					}
				} catch (TwitterException te) {
					handleTwitterException_is_recoverable(te, 1);
				}
			}
		}).start();
	}

	@Override
	public void updateTweets()
	{
		// While an update runs, a second call only logs; isUpdating is cleared on the worker
		// thread once the update ends.
		if (isUpdating && capi!=null) {
			Log.i(TAG, "Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
		} else {
			isUpdating = true;
			showSpinner(true);
			new Thread(new Runnable() {
				public void run() {
					try
					{
						Message msg = new Message();
						msg.what = 18888;
						msg.arg1 = 4;
						msg.obj =  getText(R.string.info_updating_mentions);
						// The updating-mentions text goes to mHandler as a progress message before
						// the network call.
						GalvibexMentions.this.mHandler.sendMessage(msg);
	
						getCachedApi().updateAllMentions(false);
						GalvibexMentions.this.mHandler.post(new Runnable() {
							public void run() {
								showTweets(true);
								checkMessageIndicators();
								showSpinner(false);
								notifyGalvibexUpdates();
							}
						});
						// Cleared after posting, so the posted showTweets may run before or after
						// this line.
						isUpdating = false;
					} catch (NullPointerException ne) {
						try 
						{
							isUpdating = false;
							setProgressAndMessage( 100, getCachedApi().getTwitterApi().getAcount().serviceName()+' '+getText(R.string.alert_connection_failed));
							GalvibexMentions.this.mHandler.post(new Runnable() {
								public void run() {
									myShowDialog(1);
								}
							});
						} catch (Exception e) {
							Log.i(TAG,"Exception "+ne.toString()+" / "+e.toString());
						}
					} catch (TwitterException te) {
						handleTwitterException_is_recoverable(te, 1);
						isUpdating = false;
					}
				}
			}).start();
		}
	}

	@Override
	public void setRecipient(String recipient)
	{
		// A recipient chosen on this screen starts a direct message to them.
		sendDirectMessage(recipient);
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Only jump-to-top is added here; the refresh and new-tweet ids are handled below but not
		// added in this method.
		menu.add(Menu.NONE, JUMP_TO_TOP_MENU_ID, Menu.FIRST+5, getText(R.string.menu_jump_to_top))
    		.setIcon(R.drawable.icon_jump_to_top);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem am) 
	{
		boolean result = false;
		switch(am.getItemId())
		{
			case REFRESH_MENU_ID :
				updateTweets();
				result = true;
				break;
			case NEW_TWEET_MENU_ID :
				toggleTweetbox();
				result = true;
				break;
			case JUMP_TO_TOP_MENU_ID : 
				jump_to_top();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(am);
		}
		return result;
	}
}
