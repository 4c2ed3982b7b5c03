/*
 * Keeps the accounts loaded from the database and tracks the selected column, where -1 is the
 * combined view and any other column is an index into the account list. Every change of selection
 * goes through setSelection, which picks selectedAccount, notifies the registered listener and
 * then stores the column. nextColumn and prevColumn cycle through the columns and pass through -1
 * only while the merged view is enabled. updateAccounts reloads the list and reapplies the current
 * column; the constructor calls it, so the list is loaded before any other call.
 */
package com.galvibex.net.api.twitter;

import android.content.Context;

import com.galvibex.R;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.TwitterAccount;

import java.util.ArrayList;

public class TwitterAccountManager {

	private static TwitterAccountManager	twitterAccountManagerInstance = null;
	private ArrayList<TwitterAccount>		accounts;
	TwitterAccount							selectedAccount;
	int										selectedColumn	= -1;	// -1 is the combined view of all accounts
	int										defaultAccountIndex	= 0;
	
	private OnChangeListener onChangeListener;
	
	Context context;
	private boolean enableMergedView = true;
	private boolean showMergedView = true; // whether setSelectedAll may switch to the combined view
	

	public TwitterAccountManager(Context context)
	{
		this.context = context;
		// The preference value replaces the field's default of true.
		enableMergedView = new UberSocialPreferences(context).isShowMergedView();
		updateAccounts();	
	}
	

	/**
	 * Selects an Account for posting or user data by its user_id
	 */
	public void XsetAccountByUserId(long user_id)
	{
		// The loop does not stop at a match, so if several accounts share the user_id the last one
		// wins; with no match userIndex stays -1 and the combined view is selected.
		int userIndex = -1;
		for (int i = 0; i < accounts.size(); i++)
		{
			if (accounts.get(i).getUser_id() == user_id)
			{
				userIndex = i;
			}
		}
				
		setSelection(userIndex);
	}
	
	public int getAccountIdByUserId(long user_id)
	{
		for (int i = 0; i < accounts.size(); i++)
		{
			if (accounts.get(i).getUser_id()==user_id)
			{
				return accounts.get(i).getAccountId();
			}
		}
		return -1;
	}
	

	public void nextColumn()
	{
		// With zero or one account the column never moves.
		if (accounts.size() > 1)
		{
			if (selectedColumn == -1)
			{
				setSelection(0);
				return;
			}
			// Example: with three accounts, column 2 moves to -1 if the merged view is enabled and
			// wraps to 0 otherwise.
			if (selectedColumn == accounts.size() - 1)
			{
				if (enableMergedView)
				{
					setSelection(-1);
				}
				else
				{
					setSelection(0);
				}
			}
			else
			{
				setSelection(selectedColumn + 1);
			}
		}
	}

	public void prevColumn()
	{
		if (accounts.size() > 1)
		{
			if (selectedColumn == -1)
			{
				setSelection(accounts.size() - 1);
				return;
			}

			if (selectedColumn == 0)
			{
				if (enableMergedView)
				{
					setSelection(-1);
				}
				else
				{
					setSelection(accounts.size() - 1);
				}
			}
			else
			{
				setSelection(selectedColumn - 1);
			}
		}
	}

	public boolean setAccountByAccountId(long _accountId)
	{
		for (int i = 0; i < accounts.size(); i++)
		{
			if (accounts.get(i).getAccountId() == _accountId)
			{
				setSelection(i);
				return true;
			}
		}

		// An unknown account id falls back to the combined view and reports false.
		setSelection(-1);
		return false;
	}

	public void setEnableMergedView(boolean enableMergedView)
	{
		// The listener is notified with column -1 before the flag changes, even when the merged
		// view is being turned off.
		setSelection(-1); // switch to the combined view
		this.enableMergedView = enableMergedView;
	}

	/**
	 * Selects all accounts.
	 */
	public void setSelectedAll()
	{
		if (accounts.size() > 0)
		{
			// The listener is told about the default account's column; selectedColumn is then
			// overwritten without a second notification. For example, with two accounts and both
			// merged flags set, the listener sees defaultAccountIndex but the column ends as -1.
			setSelection(defaultAccountIndex);
		}
		if (showMergedView && enableMergedView && accounts.size() > 1)
		{
			selectedColumn = -1;
		}
		else
		{
			selectedColumn = 0;
		}
	}

	/**
	 * set selected column and the respective selectedAccount
	 * column -1 is the combined view
	 * @param column
	 */
	public void setSelection(int column)
	{
		try
		{
			// Column -1 uses account 0 as selectedAccount. An out-of-range column throws, and the
			// catch falls back to column 0. On an empty list selectedAccount keeps its old value.
			if (accounts.size() > 0)
			{
				selectedAccount = accounts.get( column > -1 ? column : 0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			column = 0;
			selectedAccount = accounts.get(0);
		}
		// The callback runs before selectedColumn is stored, so getSelectedColumn inside it still
		// returns the previous column.
		if (onChangeListener != null)
		{
			onChangeListener.onAccountChanges(column, selectedAccount, column == -1, isMultiAccount());
		}
		selectedColumn = column;
	}

	@Override
	public String toString()
	{
		// The all-accounts title is shown only for the combined view with more than one account.
		if (selectedAccount == null)
		{
			return "";
		}
		else if (selectedColumn == -1 && accounts.size() > 1)
		{
			return context.getText(R.string.title_all_accounts).toString();
		}
		else
		{
			return selectedAccount.toString();
		}
	}
	

	/**
	 * Retrieves the list of Accounts from the db and selects the default account
	 */
	public synchronized void updateAccounts()
	{
		accounts = TwitterAccount.getAccounts(TwitterApiPlus.getInstance().getDB());
		// An empty list leaves selectedAccount and defaultAccountIndex as they were.
		if (accounts.size() == 0) return;

		//Change default account
		for (int i = 0; i < accounts.size(); i++)
		{
			// If several accounts are flagged default, the last one wins.
			if (accounts.get(i).isDefaultAccount())
			{
				defaultAccountIndex = i;
				selectedAccount = accounts.get(i);
			}
		}

		// The previous column is applied to the reloaded list, and setSelection then replaces
		// selectedAccount; if the list shrank below that column, the catch in setSelection falls
		// back to column 0.
		setSelection(selectedColumn);

	}

	public int getCurrentAccountId()
	{
		// Needs a selected account; with none, selectedAccount is null and this call fails.
		return selectedAccount.getAccountId();
	}
	
	
	public TwitterAccount getSelectedAccount()
	{
		return selectedAccount;
	}

	public int getSelectedColumn()
	{
		return selectedColumn;
	}

	public boolean isEnableMergedView()
	{
		return enableMergedView;
	}

	public boolean isMergedView()
	{
		return selectedColumn == -1;
	}

	public boolean isMultiAccount()
	{
		return accounts.size() > 1;
	}

	
	public void setOnChangeListener(OnChangeListener l)
	{
		onChangeListener  = l;
	}
	
	/**
	 * The selectedAll argument is true exactly when the column is -1.
	 */
	public static abstract class OnChangeListener
	{
		public abstract void onAccountChanges(int selectedColumn, TwitterAccount selectedAccount, boolean selectedAll, boolean isMultiAccount);
		
	}
	
}
