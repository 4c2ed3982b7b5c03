/*
 * Shows the app's accounts as "username / service" entries in a spinner and keeps a column index
 * for a multi-account view, where -1 is the merged view and 0 and up are account positions. The
 * account list is a static field loaded from the database, so every instance shares it. Each
 * instance rebuilds its own adapter only when its own setAdapter runs. setColumn is the one place
 * that moves the column, syncs the spinner selection and writes the title into the optional
 * TextView given by setTextView.
 */
package com.galvibex.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvibex.misc.TwitterAccount;
import com.galvibex.GalvibexActivity;
import com.galvibex.R;
import com.galvibex.misc.TwitterApiPlus;

import java.util.ArrayList;

public class AccountSpinner extends Spinner {

	Context ctx;
	static String TAG = "AccountSpinner";
	/**
	 * Position of the last account flagged as default in the latest setAdapter pass; stays 0 when
	 * none is flagged.
	 */
	int defaultaccount = 0;
	/**
	 * Loaded by the first constructor's setAdapter call, so later reads from any instance find it
	 * already set.
	 */
	static ArrayList<TwitterAccount> accounts;

	public AccountSpinner(Context context) {
		super(context);
		ctx = context;
		setAdapter();
	}

	public AccountSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		setAdapter();
	}

	public AccountSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ctx  = context;
		setAdapter();
	}



	public void updateAccounts() {
		SQLiteDatabase db = TwitterApiPlus.getDB(ctx);
		accounts  = TwitterAccount.getAccounts(db);
		setAdapter();
	}

	public void setAdapter() {
		

		// On first use this runs updateAccounts, which calls back into this method, so the adapter
		// is built once inside that call and once more when it returns.
		if (accounts == null) {
			updateAccounts();
		}
		

		// Read before the new adapter replaces the old one, so a refresh keeps the current choice
		// by position.
		int saveselection = getSelectedItemPosition();
		ArrayList<String> values = new ArrayList<String>();
		for (int i = 0; i < accounts.size(); i++) {
			values.add(i, accounts.get(i).getUsername() + " / " + accounts.get(i).serviceName());
			if (accounts.get(i).isDefaultAccount())
				defaultaccount = i;
		}

		
		ArrayAdapter<String> adapter = new  ArrayAdapter<String>(ctx,R.layout.simple_spinner_item, values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		setAdapter(adapter);
		try {
			// A kept position past the end of the reloaded list throws and falls back to the first
			// entry; with no prior selection the default account is picked.
			if (saveselection  != Spinner.INVALID_POSITION)
				setSelection(saveselection,false);
			else
				setSelection(defaultaccount,false);
		} catch (IndexOutOfBoundsException e) {
			setSelection(0,false);
		}
		// With zero or one account there is nothing to choose, so the spinner is hidden.
		if (accounts.size() < 2)
			setVisibility(View.GONE);
		else 
			setVisibility(View.VISIBLE);

	}

	public String toString() {
		// Falls back to "--" when nothing is selected; setColumn uses this text as the column
		// title.
		return ((getSelectedItemPosition() != Spinner.INVALID_POSITION)? accounts.get(getSelectedItemPosition()).toString() :  "--");
	}

	private TwitterAccount currentAccount() {
		// An empty list yields a fresh blank account rather than null, and no selection yields the
		// first account.
		if (accounts.size() == 0)  {
			return new TwitterAccount();
		} 
		return  (getSelectedItemPosition() != Spinner.INVALID_POSITION) ? accounts.get( getSelectedItemPosition()) :  accounts.get(0);
	}

	public TwitterAccount getSelectedAccount() {
		return currentAccount();
	}
	
	public int getCurrentAccountId() {
		return currentAccount().getAccount_id();
	}

	public void setAccountByUserId(long user_id) {
		// This local hides the field of the same name, so the field is untouched. When several
		// accounts share the id the last one wins; with no match the spinner receives
		// INVALID_POSITION.
		int defaultaccount = Spinner.INVALID_POSITION;
		for (int i = 0; i < accounts.size(); i++) {
			if (accounts.get(i).getUser_id() == user_id)
				defaultaccount = i;
		}

		setSelection(defaultaccount,false);

	}
	public void setAccountByAccountId(long account_id) {
		// Same search as setAccountByUserId, matching the account id instead.
		int defaultaccount = Spinner.INVALID_POSITION;
		for (int i = 0; i < accounts.size(); i++) {
			if (accounts.get(i).getAccount_id() == account_id)
				defaultaccount = i;
		}

		setSelection(defaultaccount,false);

	}

	/**
	 * Column -1 is the merged view of all accounts; 0 to n-1 are the accounts. An account picked
	 * from the list becomes the column.
	 */
	int selectedColumn = 0;
	boolean enableMergedView = true;
	TextView columnText;

	@Override
	public void setSelection(int position) {
		// A selection made through this one-argument form also moves the column; setColumn itself
		// uses the two-argument form.
		super.setSelection(position);
		setColumn(position);
	}

	/**
	 * The view that shows the column's title: the account, or "All accounts" for the merged view.
	 */
	public void setTextView(TextView columnText, GalvibexActivity activity) {
		this.columnText = columnText;
		setColumn(selectedColumn);
	}

	public void setMergedViewByDefault(boolean merged) {
		// Example: merged requested with two accounts and the merged view enabled gives -1.
		// Otherwise the current position is used, with INVALID_POSITION (-1) raised to 0 so it is
		// not read as the merged column.
		setColumn(merged && enableMergedView && isMultiAccount() ? -1 : Math.max(getSelectedItemPosition(), 0));
	}

	public void setEnableMergedView(boolean enableMergedView) {
		this.enableMergedView = enableMergedView;
		// Switching the merged view off while it is shown moves the column to the selected
		// account, or to 0.
		if (!enableMergedView && selectedColumn == -1)
			setColumn(Math.max(getSelectedItemPosition(), 0));
	}

	public boolean isMultiAccount() {
		return accounts.size() > 1;
	}

	public int getSelectedColumn() {
		return selectedColumn;
	}

	/**
	 * With three accounts the cycle is -1, 0, 1, 2, then -1 again, or 0 when the merged view is
	 * off.
	 */
	public void nextColumn() {
		if (!isMultiAccount())
			return;
		if (selectedColumn == accounts.size() - 1)
			setColumn(enableMergedView ? -1 : 0);
		else
			setColumn(selectedColumn + 1);
	}

	public void prevColumn() {
		if (!isMultiAccount())
			return;
		// With three accounts, from 0 this goes to -1 when merging is enabled, else to 2; from -1
		// it goes to 2.
		if (selectedColumn == 0)
			setColumn(enableMergedView ? -1 : accounts.size() - 1);
		else if (selectedColumn == -1)
			setColumn(accounts.size() - 1);
		else
			setColumn(selectedColumn - 1);
	}

	void setColumn(int column) {
		selectedColumn = column;
		// Column -1 leaves the spinner selection unchanged, so the last picked account stays
		// selected behind the merged view.
		if (column >= 0 && column < accounts.size())
			setSelection(column, false);
		if (columnText != null)
			columnText.setText(column == -1 ? ctx.getText(R.string.title_all_accounts) : toString());
	}
}
