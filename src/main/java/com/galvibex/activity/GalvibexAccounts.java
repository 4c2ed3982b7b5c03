/*
 * Shows each account returned by TwitterAccount.getAccounts as a list row and hands the chosen one
 * to GalvibexAccount. The accounts field is the one list the adapter reads. updateAccountListing
 * replaces that list from the database and tells the adapter to redraw, and it runs in onCreate,
 * onStart and onResume. Rows are SpeechView instances built from mInflater, each showing "username
 * / service" plus a default-account label. The tweet-box and reply actions close this screen and
 * open GalvibexClient instead.
 */
package com.galvibex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvibex.misc.TwitterAccount;
import com.galvibex.R;
import com.galvibex.GalvibexActivity;
import com.galvibex.GalvibexClient;
import com.galvibex.misc.TwitterApiPlus;

import java.util.ArrayList;

/**
 * Lists stored accounts. Tapping a row opens GalvibexAccount for that account, and the menu opens
 * it for a new account.
 */
public class GalvibexAccounts extends GalvibexActivity {
    
	static final String TAG = "TwidroydAccounts";
	AccountListAdapter listAdapter;
	/**
	 * Replaced as a whole by updateAccountListing rather than edited in place. The adapter and
	 * onListItemClick both index it by list position, so a row position maps straight to an entry
	 * here.
	 */
	ArrayList<TwitterAccount> accounts = new ArrayList<TwitterAccount>();
	/**
	 * Menu item id that links the add-account item created in onCreateOptionsMenu to its case in
	 * onOptionsItemSelected.
	 */
	private static final int ADD_ACCOUNT_MENU_ID =2;
	
	/** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.main_accounts);
    	TextView title_text =  (TextView) this.findViewById(R.id.tabname);
    	title_text.setText(getText(R.string.menu_accounts));
    	assignDockLayouts(-1);
    	
    	findViewById(R.id.window_title_holder).setBackgroundDrawable(application.getTwidroydTheme().getWidgetBackgroundDrawable());
    	
    	disableShake = true;
    	
    	// Init Accounts Listing
    	listAdapter = new AccountListAdapter(this);
    	// listAdapter is created just above because updateAccountListing calls
    	// notifyDataSetChanged on it and would fail on null.
    	updateAccountListing();
    	setListAdapter(listAdapter);
    	
    	// SpeechView inflates its row template through this inflater, so it has to be set before
    	// the list builds its first row view.
    	mInflater = LayoutInflater.from(this);
    }
    
    /**
     * Reads the stored accounts from the database, swaps them into accounts and asks the adapter
     * to rebuild its rows. getCount and getView read the new list on the next layout pass.
     */
    public void updateAccountListing() {
		SQLiteDatabase db = TwitterApiPlus.getDB(getBaseContext());
    	accounts = TwitterAccount.getAccounts(db);
    	listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

  	@Override
  	public void onResume() {
  		super.onResume();
  		// Reloading here and in onStart makes edits made in GalvibexAccount appear on return,
  		// since no result is delivered back.
  		updateAccountListing();
  	}
  	
  	@Override
  	public void onStart() {
  		super.onStart();
  		updateAccountListing();
  	}  	
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// The action string carries the tapped account's id, so an account with id 7 is opened
    	// with action "7". The position indexes accounts directly because getItemId returns the
    	// position, not the account id.
    	Intent intent = new Intent(this, GalvibexAccount.class).setAction(String.valueOf(accounts.get(position).getAccount_id()));
    	// A negative request code makes this launch behave like startActivity.
    	startActivityForResult(intent, -1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
    	// Group 0, order 1. The id ties this item to the case in onOptionsItemSelected.
    	menu.add(0, ADD_ACCOUNT_MENU_ID, 1, getText(R.string.menu_add_account)).setIcon(android.R.drawable.ic_menu_add);

    	return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;	
    	switch (item.getItemId()) {
    		case ADD_ACCOUNT_MENU_ID: {
    	    	// Puts "-1" in the action where a row tap puts a real account id, which opens the
    	    	// screen for a new account.
    	    	Intent intent = new Intent(this, GalvibexAccount.class).setAction("-1");
    	    	startActivityForResult(intent, -1);
    		}	
    		
    		break;
    		// Items not handled here go to GalvibexActivity, and its result is returned.
    		default:
    			result = super.onOptionsItemSelected(item);
    	}
    	
    	return result;
    }
    
	public void updateTweets() {
	}    

    @Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog alertDialog;
	    switch (id) {
		// The only dialog id built here; any other id yields null. Pressing OK closes this screen.
		case 1:
			alertDialog = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut).setMessage("Connection failed").setTitle("Twidroyd")
			.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
	    		   finish();
				}
			}).create();	
			return alertDialog;
		}
	    return null;
    }
    
	@Override
	public void toggleTweetbox() {
		// setReply already opens GalvibexClient and finishes, so this method ends with the same
		// screen change.
		setReply();
		finish();
	}

	@Override
	public void setReply() {
		Intent intent = new Intent(this, GalvibexClient.class);  
		startActivity(intent);
		finish();
	}
	
    /**
     * Row view: a vertical LinearLayout holding one inflated list_item_2line. text1 holds
     * "username / service" and text2 holds the default-account label or an empty string.
     */
    private class SpeechView extends LinearLayout {
    	private long account_id;
        private TextView mTitle, mTitle2;
        private TextView mProtected;

        public SpeechView(Context context, String title, String secondline, long account_id) {
            super(context);
            
            this.setOrientation(VERTICAL);
            
            // Inflate a view template
            View convertView = mInflater.inflate(R.layout.list_item_2line, null);
            mTitle = (TextView) convertView.findViewById(R.id.text1);
            mTitle.setText(title);
            
            // Add the inflated template to the main layout
            addView(convertView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            
            this.account_id = account_id;
            
            mTitle2 = (TextView) convertView.findViewById(R.id.text2);
            mTitle2.setText(secondline);
        }

        /**
         * Convenience method to change both text lines of the entry.
         */
        public void setTitle(String title, String secondline) {
            mTitle.setText(title);
            mTitle2.setText(secondline);
        }

        /**
         * Convenience method to set a new account_id on the speech entry.
         */
        public void setDialogue(long account_id) {
        	this.account_id = account_id;
        }
    }
    
    /**
     * Creates the views that will represent each entry in the listview
     */
    private class AccountListAdapter extends BaseAdapter {

        public AccountListAdapter(Context context) {
            mContext = context;
        }

        /**
         * The count follows the live accounts field, so once updateAccountListing replaces it,
         * notifyDataSetChanged makes the list show the new size.
         */
        public int getCount() {
            return accounts.size();
        }

        /**
         * Returns the boxed position rather than the account; code that needs the account indexes
         * accounts itself.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a new SpeechView only when no recycled view is offered; a recycled one is
         * relabelled and given this row's account id. For example, a default account named user1
         * on a service named twitter shows "user1 / twitter" on line one and the
         * menu_default_account text on line two, while a non-default account gets an empty second
         * line.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

        	TwitterAccount account = accounts.get(position);
        	
            SpeechView sv;
            if (convertView == null) {
            	sv = new SpeechView(mContext, account.getUsername() + " / " + account.serviceName(), account.isDefaultAccount() ? getText(R.string.menu_default_account).toString() : "", account.getAccount_id());
            } else {
                // The cast holds because this adapter only returns SpeechView rows.
                sv = (SpeechView) convertView;
                sv.setTitle(account.getUsername() + " / " + account.serviceName(), account.isDefaultAccount() ? getText(R.string.menu_default_account).toString() : "");
                sv.setDialogue(account.getAccount_id());
            }

            return sv;
        }

        private Context mContext;

    }

	public void populateTitleBarDescription() {
	}

	protected LayoutInflater mInflater;
    
}
