/*
 * Shows a followers list for one screen name, taken from the last path segment of the intent data,
 * else a one-shot IPC username, else the current account's name. onStart builds the list adapter
 * on a background thread and posts it back through mHandler. A generation counter makes sure only
 * the newest build is installed when builds overlap. Clicking a row remembers its screen name for
 * dialog 788, and setReply hands that name to the client screen. When the premium flag is on and
 * there is more than one account, a menu dialog switches accounts and rebuilds the list
 * synchronously.
 */
package com.torviren;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torviren.misc.TwitterAccount;
import com.torviren.misc.TwitterApiWrapper;
import com.torviren.misc.TwitterException;
import com.torviren.ui.AccountSpinner;

public class Retweets extends GalvibexActivity {
    String listuri = null;
    protected LayoutInflater mInflater;
    com.torviren.ui.FollowersAdapter listadapter;
    /**
     * Incremented by every adapter build; a posted background result is installed only while its
     * captured value still matches.
     */
    int adapterGeneration = 0;

    
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        assignLayout();
        
        // Set after assignLayout has run.
        this.isFollowing = true;
    }
    
    protected void toggleTweetbox(){
    	this.finish();
    }
    
    public void assignLayout(){
    	Intent intent = getIntent();
    	// The custom title is requested before setContentView and filled in after it, as the
    	// window feature API requires.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main_followers);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_version);
		TextView title_text = (TextView) findViewById(R.id.title_text);
        
        if(intent.getData()!=null) {
        	// Keeps the text after the last slash, e.g. data ending in "/users/foo" gives "foo".
        	listuri = intent.getData().toString().substring(intent.getData().toString().lastIndexOf("/")+1);
        } else {
        	listuri = getIPCUsername();
        	// Cleared so the IPC username is used only once.
        	setIPCUsername(null);
        }
        
        if (listuri == null) {
        	listuri = getCachedApi().getTwitterApi().getName();
        }
        
        title_text.setText(getText(R.string.activity_title_followers));
    	assignDockLayouts(-1);
    	
        accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
        accountSpinner.setVisibility(View.GONE);
        accountSpinner.setEnableMergedView(false);
        mAccountNameView     = (TextView)findViewById(R.id.columntext);
        mAccountNameView.setText(listuri);
    	
    	// When no stored account matches the name, the spinner's selected account drives the API.
    	if(! capi.setAccountByUserName(listuri)){
    		capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
    	}
    	
    	
        Log.i(TAG,"::showFollowers: "+listuri );
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		try {
        			// Any failure, such as a row that is not a User, is printed and the click is
        			// ignored.
        			current_username = ((TwitterApiWrapper.User)listadapter.getItem(position)).screenName;
        			myShowDialog(788);
        		}catch (Exception e) {
					e.printStackTrace();
				}
        	}
    	});
        
        trackPageView("/followers");
    }
    
    /**
     * Rebuilds the adapter on the UI thread for the spinner's account; the generation bump makes
     * any pending background build from layoutAssignment be discarded.
     */
    public void showTweets(boolean jump_to_timeline){ 	
    	showSpinner(true);
    	
        Log.i(TAG,"::showFollowers: "+listuri );
        
    	capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
    	
    	listuri = accountSpinner.getSelectedAccount().getUsername();
    	mAccountNameView.setText(listuri);
    	
		adapterGeneration++;
		listadapter = new com.torviren.ui.FollowersAdapter(this, mHandler, prefs.getFontSize(), getCachedApi().getTwitterApi(), listuri, prefs.isInvertBackground());
        setListAdapter(listadapter);
        listadapter.reload();
    }
    
    public void onStart() {
        super.onStart();
        // Each start triggers a fresh background build of the list.
        layoutAssignment();
    }
    
    public void setReply(){
		Intent intent = new Intent(this, GalvibexClient.class);
		// The clicked screen name reaches GalvibexClient through the IPC username.
		setIPCUsername(current_username);
        startActivity(intent);
        finish();
    }
    
    void updateTweets(){listadapter.reload();}
    
    public void layoutAssignment() {
    	capi.getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
    	
    	// Captured per build; e.g. if this build takes 1 and showTweets raises the counter to 2
    	// before the post runs, 1 ≠ 2 and the stale adapter is dropped.
    	final int generation = ++adapterGeneration;
    	// Build the list adapter in a background thread
        new Thread(new Runnable() {
	       public void run() {
	         try {
	              // The adapter constructor can throw TwitterException, so it runs off the UI
	              // thread. Only the adapter assignment and setListAdapter are posted back through mHandler.
	              final com.torviren.ui.FollowersAdapter adapter = new com.torviren.ui.FollowersAdapter(Retweets.this, mHandler, prefs.getFontSize(), getCachedApi().getTwitterApi(), listuri, prefs.isInvertBackground());
	             mHandler.post(new Runnable() {
	               public void run() {	
	                 if (generation != adapterGeneration) return;
	                 listadapter = adapter;
	                 setListAdapter(listadapter);
	               }
	             });
	           } catch (TwitterException te) {
	        		// Both failure paths show the error text, stop the spinner on the UI thread
	        		// and clear the updating flag.
	        		Retweets.this.popupMessage = te.toString();
	        		
	        		mHandler.post(new Runnable(){
	        			public void run() {
	        				showSpinner(false);
	        		    	Retweets.this.myShowDialog(1);
	        			}
	        		});
	                Retweets.isUpdating=false;
	           } catch (Exception ex) {
	           		Retweets.this.popupMessage = ex.toString();
	        		
	        		mHandler.post(new Runnable(){
	        			public void run() {
	        				showSpinner(false);
	        		    	Retweets.this.myShowDialog(1);
	        			}
	        		});
	                Retweets.isUpdating=false;
	           }
	       }
        }).start();	
    }
    
    static final int DIALOG_MY_PROFILES = 704;
    
    protected Dialog onCreateDialog(int id) {
        Log.i(TAG,"TwitterSearch.onCreateDialog: "+id );
        // The superclass gets the first chance; only ids it leaves null are handled here.
        Dialog d = super.onCreateDialog(id);
        if (d==null) {
	        switch (id) {
                    case DIALOG_MY_PROFILES:    
                    	d = new AccountDialog(this) {
							@Override
							public void onSelectListener(int account_id) {
								// The account id is converted to its position in the account list,
								// which indexes both the accounts and the spinner.
								TwitterAccount acc = getCachedApi().getAccounts().get(getCachedApi().getAccountOrderIdFromAccountId(account_id));
								accountSpinner.setSelection(getCachedApi().getAccountOrderIdFromAccountId(account_id));
								getCachedApi().getTwitterApi().setAccount(acc);
								showTweets(true);
								dismiss();
							}                    		
                    	};
		           break;
		        default: 
		        	d = null;
	        }
        }
       return d;
    }    
    
    public void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog); 
    	switch(id) {
    		case DIALOG_MY_PROFILES :
    			dialog.setTitle(getText(R.string.dialog_complete_action_using));
    			break;
    	}
    }
    
    private static final int MY_PROFILES = 13;
    
    public boolean onOptionsItemSelected(MenuItem item) {
         boolean handled = true; 
         switch (item.getItemId()) {
              case MY_PROFILES:
              {
                 myShowDialog(Retweets.DIALOG_MY_PROFILES);
                 break;
              }
              default:
                 handled = super.onOptionsItemSelected(item);
                  break;
         }
         return handled;
     }
    
    
     public boolean onCreateOptionsMenu(Menu menu) {
    	 super.onCreateOptionsMenu(menu);
		// The account picker is offered only with the premium flag and more than one account.
		if(GalvibexCustomization.PREMIUM_ENABLE){
    		if(getCachedApi().getAccounts().size()>1){
		         MenuItem m_menu_item = menu.add(Menu.NONE, MY_PROFILES, 6, getText(R.string.menu_profile_myprofiles));
		         m_menu_item.setIcon(R.drawable.icon_account_list);
    		}
    	}
		return true;
     }

    
    /**
     * Search starts a search and back finishes the screen; false is returned for every key, so the
     * event is reported as unhandled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
			startSearch();
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		
		return false;
	}
}
