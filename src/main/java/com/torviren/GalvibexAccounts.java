/*
 * Shows the stored accounts in a list and lets the user open one or add another. The accounts are
 * reloaded from the database each time the screen starts or resumes. Tapping a row hands that
 * account's id to setIPCAccountId and opens GalvibexAccount. The add menu item hands over -1
 * instead, or shows a limit dialog when premium is disabled. The adapter reads the shared accounts
 * field by position, so updateAccountListing replaces that list and then notifies the adapter.
 * Toggling the tweet box or replying leaves this screen for GalvibexClient.
 */
package com.torviren;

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

import com.torviren.misc.TwitterAccount;
import com.torviren.misc.TwitterApiPlus;
import com.torviren.ui.AccountSpinner;

import java.util.ArrayList;

/**
 * Lists the configured accounts and lets the user open or add one.
 */
public class GalvibexAccounts extends GalvibexActivity
{
	static final String TAG = "TwidroydAccounts"; 
	private static final int ADD_ACCOUNT_MENU_ID = Menu.FIRST+1;

	/**
	 * Replaced as a whole by updateAccountListing rather than edited in place; the adapter's count
	 * and rows always come from whatever list this field holds.
	 */
	ArrayList <TwitterAccount> accounts = new ArrayList<TwitterAccount>();
	AccountListAdapter listAdapter;
	protected LayoutInflater mInflater;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_followers);
		TextView title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getText(R.string.menu_accounts));

		assignDockLayouts(-1);
		disableShake = true;

		// The adapter must exist before updateAccountListing runs, because that method calls
		// notifyDataSetChanged on it and would fail on a null adapter.
		listAdapter = new AccountListAdapter(this);
		updateAccountListing();
		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
		accountSpinner.setVisibility(View.GONE);
		setListAdapter(listAdapter);
        // SpeechView inflates each row through mInflater; the list asks for rows only during
        // layout after onCreate, so this assignment comes in time even though it follows
        // setListAdapter.
        mInflater = LayoutInflater.from(this);
	}

	public void updateAccountListing()
	{
		SQLiteDatabase db = TwitterApiPlus.getDB(this.getBaseContext());
		accounts = TwitterAccount.getAccounts(db);
		listAdapter.notifyDataSetChanged();
	}
		
	/**
	 * Results from GalvibexAccount are not read here; the list is refreshed instead by onStart and
	 * onResume when this screen comes back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Reloading in both onStart and onResume makes returning from GalvibexAccount reread the
		// database, so added or edited accounts appear.
		updateAccountListing();
	}

	@Override 
	public void onStart() 
	{
		super.onStart();
		updateAccountListing();
	}
	
	/**
	 * There are no tweets on this screen, so the update hook does nothing.
	 */
	@Override
	void updateTweets() { }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
        Intent i = new Intent (this, GalvibexAccount.class);
		// position indexes the accounts list directly, since the adapter's rows follow that list's
		// order.
		setIPCAccountId(accounts.get(position).getAccount_id());
        // A negative request code makes this behave like startActivity, so onActivityResult is not
        // called for it.
        startActivityForResult(i, -1);
	}
	
	static final int DIALOG_FREE_LIMITED = 769;

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, ADD_ACCOUNT_MENU_ID, Menu.FIRST, getText(R.string.menu_add_account))
    		.setIcon(android.R.drawable.ic_menu_add);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem am)
	{
		boolean result = true;
		
		switch(am.getItemId())
		{
		case ADD_ACCOUNT_MENU_ID : 
			if (GalvibexCustomization.PREMIUM_ENABLE) {
				// -1 is passed in place of an existing account id before opening GalvibexAccount.
				setIPCAccountId(-1);
		        Intent i = new Intent (this, GalvibexAccount.class);
		        startActivityForResult(i, -1); 
			} else {
				// Without premium, adding a further account is refused with the limit dialog built
				// in onCreateDialog.
				myShowDialog(DIALOG_FREE_LIMITED);
			}
			result = true;
			break;
			
		default:
			result = super.onOptionsItemSelected(am);
		}
		return result;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;

		switch(id) {
		case 1 :
			builder = new AlertDialog.Builder(this);
			dialog = builder
 					.setIcon(R.drawable.alert_dialog_icon)
 					.setMessage("Connection failed")
 					.setTitle("Twidroyd")
						.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog,
 							int whichButton) {
 						// Confirming the connection-failed dialog closes the whole screen, not
 						// just the dialog.
 						finish();
 					}
 				})
 				.create();
            break;
		case DIALOG_FREE_LIMITED:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setIcon(R.drawable.alert_dialog_icon)
					.setMessage(getText(R.string.dialog_limit_multiaccount))
					.setTitle(getText(R.string.dialogtitle_limited))
					.setPositiveButton(R.string.general_dismiss, new DialogInterface.OnClickListener() {
							// Empty on purpose: the alert closes itself when its button is
							// pressed.
							public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();
				break;
		default:
			// Any other id yields no dialog.
			dialog = null;
			break;
		}
		return dialog;
	}
	
	/**
	 * One row of the list: a two-line item whose first line shows the account name and service and
	 * whose second line shows the default-account label.
	 */
	private class SpeechView extends LinearLayout 
	{
	    private long account_id;
	    private TextView mTitle,mTitle2;

	    public SpeechView(Context context, String title, String secondline, long account_id) 
	    {
	        super(context);

	        this.setOrientation(VERTICAL);

	        // First is Username;
	    	View convertView = mInflater.inflate(R.layout.list_item_2line,null);
	    	
	        mTitle = ((TextView) convertView.findViewById(R.id.text1));
	        mTitle.setText(title);
	        addView(convertView,
	                new LinearLayout.LayoutParams(
	                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	        this.account_id = account_id;
	        
	        mTitle2 = ((TextView) convertView.findViewById(R.id.text2));
	        mTitle2.setText(secondline);
	    }

	    /**
	     * Sets the title text for this dialogue
	     * 
	     * @param title
	     * @param secondline
	     */
	    public void setTitle(String title, String secondline) 
	    {
	        mTitle.setText(title);
	        mTitle2.setText(secondline);
	    }

	    /**
	     * Sets the account id for this item
	     * @param account_id
	     */
	    public void setDialogue(long account_id) 
	    {
	        this.account_id = account_id;
	    }
	}

	private class AccountListAdapter extends BaseAdapter
	{
		private Context mContext;

		public AccountListAdapter(Context context) 
		{
			mContext = context;
		}

		public int getCount()  
		{ 
			return accounts.size(); 
		}
		/**
		 * Both return the position, so the id passed to click handlers equals the row index into
		 * accounts.
		 */
		public Object getItem(int position) {return position;}
		public long getItemId(int position) {return position;} 

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			SpeechView sv;
			TwitterAccount account = accounts.get(position);
			// A new row is built only when the list has none to recycle; otherwise the recycled
			// row is rebound.
			if (convertView == null) {
				sv = new SpeechView(mContext, account.getUsername()+" / "+account.serviceName(),account.isDefaultAccount()?GalvibexAccounts.this.getText(R.string.menu_default_account).toString():"",account.getAccount_id());
			}
			else
			{
				// The cast holds because this adapter only ever hands out SpeechView rows.
				sv = (SpeechView) convertView;
				sv.setTitle(account.getUsername()+" / "+account.serviceName(),account.isDefaultAccount()?GalvibexAccounts.this.getText(R.string.menu_default_account).toString():"");
				sv.setDialogue(account.getAccount_id());
			}
			return sv;
		}
	}

	@Override
	protected void toggleTweetbox()
	{
		// setReply already opens GalvibexClient and finishes; calling finish again here leaves the
		// outcome unchanged.
		setReply();
		finish();
	}

	@Override
	public void setReply()
	{
		Intent i = new Intent (this, GalvibexClient.class);
		startActivity(i);
		finish();
	}
}
