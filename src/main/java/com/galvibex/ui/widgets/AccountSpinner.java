/*
 * Shows the device's stored Twitter accounts in a spinner and reports the chosen account to one
 * listener. updateAccounts reads the list from the database, and setAdapter wraps that list in
 * InnerAccountAdapter. When the all-accounts option is on, the adapter adds one synthetic row at
 * index accounts.size(), so that position means "all accounts". Every setSelection call, whether
 * from code or from restored preferences, goes through the overrides that notify the listener. The
 * selected position can be saved to and restored from the default SharedPreferences under
 * selectionKey.
 */
package com.galvibex.ui.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.async.LoadAvatarImageTask;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.TwitterAccount;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner widget with account selection.
 */
public class AccountSpinner extends Spinner {

	/**
	 * Account id carried by the synthetic all-accounts row, so getItemId and isAllAccount can tell
	 * it apart from real accounts.
	 */
	private static final long ALL_USERS_ID = -1;
	private Context context;
	protected ArrayList<TwitterAccount> accounts;
	protected boolean darkBackground = true;
	/**
	 * Serves both as the preferences key for the saved position and as the log tag.
	 */
	static String selectionKey = "AccountSpinnerSelection";
	private InnerAccountAdapter accountsAdapter;
	
    private OnAccountChangeListener		mAccountChangeListener;
    private boolean						showAllOption;
    private int 						defaultAccountIndex = 0;
    
    private static final int ITEM_LAYOUT = R.layout.account_spinner_item;
    private static final int ITEM_LAYOUT_INVERSE = R.layout.account_spinner_item_inverse;
    private static final int SELECTED_LAYOUT = R.layout.account_spinner_dropdown_item;
    private static final int SELECTED_LAYOUT_INVERSE = R.layout.account_spinner_dropdown_item_inverse;


	public AccountSpinner(Context context) {
		super(context);
		this.context = context;
	}

	public AccountSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public AccountSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Runs after every setSelection. The listener gets the resolved account, so the all-accounts
	 * row is reported as the first real account.
	 */
	private void accountChanged() {
		if (getAccountChangeListener() != null) {			
			getAccountChangeListener().onAccountChanged(currentAccount());
		}
	}

	/**
	 * Never returns null: with no accounts it returns a new empty TwitterAccount. When the
	 * all-accounts row or an out-of-range position is selected, it falls back to index 0. For
	 * example, with 3 accounts and position 3 selected, it returns accounts.get(0).
	 */
	private TwitterAccount currentAccount() {

		if(accounts == null)
			setAdapter();

		// the account list can still be empty if no accounts have been loaded yet

		if (accounts.size() == 0) 
			return new TwitterAccount();

		if (isAllAccountsSelected()) 
			return accounts.get(0);
		else {
			int currentPosition = getSelectedItemPosition();
			if (currentPosition != Spinner.INVALID_POSITION && currentPosition < accounts.size()) 
				return accounts.get(currentPosition);
			else 
				return accounts.get(0);
		}
	}

	/**
	 * setAdapter and updateAccounts call each other. updateAccounts calls back only when the list
	 * is non-empty, and setAdapter only calls updateAccounts when the list is empty, so the
	 * recursion stops after one round.
	 */
	private void setAdapter() {

		if (accounts == null || accounts.size() == 0) 
			updateAccounts();

        // The position is read before the adapter is replaced so it can be restored. Replacing the
        // adapter would otherwise reset it.
        final int prev = getSelectedItemPosition();

        accountsAdapter = new InnerAccountAdapter(getContext(), accounts, darkBackground);
        accountsAdapter.setShowAllOption2(showAllOption);
        super.setAdapter(accountsAdapter);
        // The fallback is the last account. With 0 accounts this is -1, which Math.max below
        // clamps to 0.
        defaultAccountIndex = accounts.size()-1;

        if(prev != Spinner.INVALID_POSITION && prev < accounts.size())
            setSelection(prev, false);
        else
            setSelection(Math.max(0, defaultAccountIndex), false);

    }

	/**
	 * Unlike getSelectedAccount, this returns the synthetic row itself when "all" is selected.
	 * getItem(accounts.size()) builds a new FakeAllUsers whose account id is ALL_USERS_ID.
	 */
	public TwitterAccount getSelectedAccountWithAllAccount() {

		if (accounts == null || isAllAccountsSelected()) {
			if(accounts == null) 
				return currentAccount();
			else
				return getAdapter().getItem(accounts.size());
		} else 
			return currentAccount();

	}

	public boolean isMultiAccount() {
		if(accounts == null)
			setAdapter();
		return accounts.size() > 1;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView#onAttachedToWindow()
	 */
	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();

		// don't initialize when we are in layout editor
		if (isInEditMode()) 
			return;

		// The adapter is built on attach rather than in the constructors, so the database is read
		// only when the view is live.
		setAdapter();

	}

	public void restoreSelectionFromPersistenceStorage() {
		SharedPreferences persistence = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to position 0 when nothing was saved. The restore goes through
		// setSelection(int), so the listener fires.
		int selection = persistence.getInt(selectionKey, 0);

		UCLogger.i(selectionKey, "restoreSelectionFromPersistenceStorage: " + selection);
		setSelection(selection);
	}

	public void saveSelectionToPersistenceStorage() {
		SharedPreferences persistence = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = persistence.edit();
		edit.putInt(selectionKey, getSelectedItemPosition());
		UCLogger.i(selectionKey, "saveSelectionToPersistenceStorage: " + getSelectedItemPosition());
		// commit writes synchronously, so the saved position is on disk when this returns.
		edit.commit();
	}

	/*this gets ID of an account, not the USER_ID!*/
	public void setAccountByAccountId(long accountId) {

		// The first matching account wins. If none matches, the all-accounts row is chosen when it
		// is shown, and otherwise the first account.
		for (int idx = 0; idx < accounts.size(); idx++) {
			if (accounts.get(idx).getAccountId() == accountId) {
				setSelection(idx, false);
				return;
			}
		}

		long targetAccountId = ALL_USERS_ID;

		if(targetAccountId == ALL_USERS_ID && showAllOption)
			setSelection(getCount() - 1);
		else
			setSelection(0);


	}
	
	/**
	 * Unlike setAccountByAccountId, the last matching account wins. With no match,
	 * INVALID_POSITION is passed on to setSelection.
	 */
	public void setAccountByUserId(long user_id) {
		int selection = Spinner.INVALID_POSITION; 
		for (int idx = 0; idx < accounts.size(); idx++) {
			if (accounts.get(idx).getUser_id() == user_id) {
				selection = idx;
			}
		}
		setSelection(selection, false);
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		accountChanged();
	}

	@Override
	public void setSelection(int position, boolean animate) {
		super.setSelection(position, animate);
		accountChanged();
	}

	public void setShowAllOption(boolean yesno) {
		// never show the option when the user has only one account
		this.showAllOption = accounts.size() > 1 ? yesno : false;

		if(accountsAdapter != null) {
			final int prev;
			prev = getSelectedItemPosition();
			accountsAdapter.setShowAllOption2(this.showAllOption);
			accountsAdapter.notifyDataSetChanged();
			// The earlier position is restored only if it still exists. For example, with 3
			// accounts and "all" selected at position 3, turning the option off leaves 3 rows, so
			// position 3 is not restored.
			if(accountsAdapter.getCount() > prev){
				setSelection(prev);
			}
		}
	}

	@Override
	public void setVisibility(int visibility) {

		// GONE is mapped to INVISIBLE, so the spinner keeps its layout space. Any other value
		// shows it only when there are at least two accounts. setVisibilitySuper bypasses this
		// rule.
		if ((visibility == View.GONE || visibility == View.INVISIBLE))
		    super.setVisibility(View.INVISIBLE);
        else
            super.setVisibility((accounts != null && accounts.size() > 1) ? VISIBLE : INVISIBLE);

	}

	private static class InnerAccountAdapter extends ArrayAdapter<TwitterAccount> {

		private static class FakeAllUsers extends TwitterAccount {
			private String label;

			public FakeAllUsers(String string) {
				this.label = string;
				setAccount_id(ALL_USERS_ID);
			}

			@Override
			public String toString() {
				return label;
			}
		}

		private boolean					isDarkBg;
		private int						itemTextColor		= Color.WHITE;
		private final String			allUsersItem;
        private boolean showAllOption;

		public InnerAccountAdapter(Context context, List<TwitterAccount> accounts, boolean darkBg) {
			// The -1 resource is never used, because getView and getDropDownView inflate their own
			// layouts.
			super(context, -1, accounts);	
			isDarkBg = darkBg;			
			allUsersItem = context.getString(R.string.topbar_acounts_all);
			setDropDownViewResource(isDarkBg ? R.layout.account_spinner_dropdown_item : R.layout.account_spinner_dropdown_item_inverse);

			UberSocialApplication context2 = UberSocialApplication.getApp();
			if(context2 != null){
				UberSocialPreferences prefs = context2.getPrefs();
				if(prefs != null){
					"bright".equals(prefs.getThemeButtonset());
					itemTextColor = Color.WHITE;
				}
			}
		}

		/**
		 * Reuses convertView when given one and fills whichever view type the layout's root turns
		 * out to be. The all-accounts row gets the app icon, and real accounts get an avatar
		 * loaded asynchronously.
		 */
		private View getAccountView(int position, View convertView, ViewGroup parent, int layoutId) {

			View result = convertView;

			if (result == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				result = inflater.inflate(layoutId, parent, false);
			}

			TwitterAccount account = getItem(position);
			if (account instanceof FakeAllUsers) {
				if (result instanceof TextView) {
					((TextView) result).setText(account.toString());
				} else if (result instanceof CachedImageView) {
					reloadSpinnerAvatar((CachedImageView) result, null);
				} else if (result instanceof CheckedContentView) {
					CheckedContentView spinnerItemLayout = (CheckedContentView) result;
					reloadSpinnerAvatar(spinnerItemLayout.getAvatarHolder(), null);
					spinnerItemLayout.getNameHolder().setText(account.toString());
				}
			} else {
				if (result instanceof TextView) {
					((TextView) result).setText(account.toString());
				} else if (result instanceof CachedImageView) {
					reloadSpinnerAvatar((CachedImageView) result, account);
				} else if (result instanceof CheckedContentView) {
					CheckedContentView spinnerItemLayout = (CheckedContentView) result;
					reloadSpinnerAvatar(spinnerItemLayout.getAvatarHolder(), account);
					spinnerItemLayout.getNameHolder().setText(account.toString());
				}
			}


			return result;
		}

		private void reloadSpinnerAvatar(CachedImageView image, TwitterAccount account) {

			if(image == null)
				return;

			// A null account stands for the all-accounts row and selects the static app icon.
			if(account == null)
				image.setImageDrawable(getContext().getResources().getDrawable(R.drawable.appicon_ut));
			else 
				new LoadAvatarImageTask(image, account, null).execute();

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// Android's observable throws IllegalStateException for an observer that was never
			// registered. This catch keeps that from reaching the spinner's detach path.
			if (observer != null) {
				try{
					super.unregisterDataSetObserver(observer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

        @Override
        public TwitterAccount getItem(int position) {

            // The index one past the real accounts is the all-accounts row. A new FakeAllUsers is
            // built on each call, so callers must not compare these rows by identity.
            if (position == super.getCount())
                return new FakeAllUsers(allUsersItem);

            TwitterAccount account;
            try {
                account = super.getItem(position);
            } catch (Exception e) {
                // Any other out-of-range index falls back to the first account. It yields null
                // only when the list is empty.
                if(super.getCount() >= 1)
                    account = super.getItem(0); //fall back to the first item
                else {
                    account = null;
                    e.printStackTrace();
                }
			}
			return account;

		}

		void setShowAllOption2(boolean sao){
			showAllOption = sao;
		}

		@Override
		public int getCount() {
		    // Adds one to the count for the synthetic row, so the spinner can select position
		    // accounts.size().
		    return super.getCount() + (showAllOption ? 1 : 0);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getAccountView(position, convertView, parent, isDarkBg ? R.layout.account_spinner_dropdown_item : R.layout.account_spinner_dropdown_item_inverse);
		}

		@Override
		public long getItemId(int position) {
			// Returns ALL_USERS_ID for the synthetic row.
			return getItem(position).getAccountId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getAccountView(position, convertView, parent, isDarkBg ? R.layout.account_spinner_item : R.layout.account_spinner_item_inverse);
		}

	}

	@Override
	public String toString() {

		int currentPosition = getSelectedItemPosition();
		// The all-accounts position fails the range check, so that selection prints "--".
		if (currentPosition != Spinner.INVALID_POSITION 
				&& accounts != null 
				&& currentPosition < accounts.size()) {
			return accounts.get(currentPosition).toString();
		}

		return "--";

	}

	public void updateAccounts() {

		UCLogger.i(selectionKey, "UpdateAcounts");

		// The list is replaced outright. The adapter is rebuilt only when the new list is
		// non-empty.
		accounts = TwitterAccount.getAccounts(TwitterApiPlus.getInstance().getDB());

		if (accounts != null && accounts.size() > 0) {
			setAdapter();
			setVisibility(VISIBLE);
		}

	}

    /**
     * Lets code choose between the dark and inverse layouts. The other constructors keep the dark
     * default.
     */
    public AccountSpinner(Context context, boolean isDarkBackground) {
        super(context);
        this.context = context;
        darkBackground = isDarkBackground;
    }

	public TwitterAccount getSelectedAccount() {

		return currentAccount();

	}

    public int getCurrentAccountId(){
        return currentAccount().getAccountId();
    }

	public boolean isAllAccount(TwitterAccount account) {
		return account.getAccountId() == ALL_USERS_ID;
	}

	public boolean isAllAccountsSelected() {
		// True when the position equals the real account count, which is where the adapter places
		// the all-accounts row.
		return this.getSelectedItemPosition() == this.accounts.size();
	}

	@Override
	public InnerAccountAdapter getAdapter() {
		// Builds the adapter lazily, so callers before attach still get a populated one.
		if(accountsAdapter == null){
			setAdapter();
		}
		return accountsAdapter;
	}

    public void setVisibilitySuper(int status) {
        super.setVisibility(status);
    }

	public void setAccountChangeListener(OnAccountChangeListener listener) {
		mAccountChangeListener = listener;
	}	
	
	public OnAccountChangeListener getAccountChangeListener() {
		return mAccountChangeListener;
	}

	public static interface OnAccountChangeListener {

		public void onAccountChanged(TwitterAccount account);
	}

}
