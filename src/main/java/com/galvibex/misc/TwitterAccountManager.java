/*
 * Keeps the loaded accounts and a selected column, where -1 stands for a merged view of all
 * accounts and 0 to n-1 for one account each. updateAccounts reloads from the database, and
 * nextColumn and prevColumn cycle through the columns. Each change goes through setSelection,
 * which sets currentAccount and notifies the registered OnChangeListener. The merged column is
 * offered only while enableMergedView is true, a flag read from the preferences at construction.
 */
package com.galvibex.misc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galvibex.misc.TwitterAccount;
import com.galvibex.R;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.misc.TwitterApiPlus;

import java.util.ArrayList;

public class TwitterAccountManager {
    
	private static TwitterAccountManager twitterAccountManagerInstance;

    static String TAG = "AccountSpinner";
    
    
    TwitterAccount currentAccount;
    private ArrayList<TwitterAccount> accounts;
    Context ctx;
    /**
     * Starts at -1, so the first load selects account 0 in the merged column.
     */
    int selectedColumn = -1;
    /**
     * Index of the account flagged as default, set by updateAccounts; setSelectedAll returns to
     * it.
     */
    int defaultaccount = 0;
    private OnChangeListener onChangeListener;
    
    private boolean enableMergedView = true;
    private boolean showMergedView = true ;

    
	/**
	 * Preferences are read before updateAccounts, and no listener is registered yet, so the first
	 * selection notifies nobody.
	 */
	public TwitterAccountManager(Context ctx) {
        this.ctx = ctx;    
        UberSocialPreferences prefs = new UberSocialPreferences(ctx);
        enableMergedView = prefs.isShowMergedView();
        updateAccounts();
    }
    
	
    /**
     * If several accounts are flagged default, the last one wins. The closing setSelection
     * re-picks currentAccount from selectedColumn, so with column -1 account 0 becomes current
     * rather than the default. An empty list leaves currentAccount and the column as they were.
     */
    public synchronized void updateAccounts() {    
    	SQLiteDatabase db = TwitterApiPlus.getDB(ctx);    		
        accounts = TwitterAccount.getAccounts(db);
                     
        if (accounts.size() !=0){
            for (int i=0;i<accounts.size();i++){
                if (accounts.get(i).isDefaultAccount()){
                    defaultaccount=i;
                    currentAccount = accounts.get(i);
                }
            }
            setSelection(selectedColumn);
        }
                   
    }
    public abstract static class OnChangeListener {
        public abstract void onAccountChanges(int selecteColumn, TwitterAccount account, boolean multiAccounts, boolean have_merged_view);
    }
    
    public void setOnChangeListener(OnChangeListener onChangeListener) {
    	this.onChangeListener = onChangeListener;
    }
    
    
    /**
     * The listener hears the default account's index, and the column is then overwritten without a
     * second notification: -1 when there are two or more accounts and both merged flags are true,
     * else 0.
     */
    public void setSelectedAll() {
    	
    	if (this.accounts.size()>0)
    	    setSelection(defaultaccount);
    	
    	if (!showMergedView || !this.enableMergedView || this.accounts.size()<=1)
    		this.selectedColumn=0;
    	else 
    		selectedColumn = -1;
    
    }
    
    @Override public String toString() {
		
    	if (this.currentAccount == null)
    		return "";
    	
    	// With one account the merged column shows that account's own text.
    	if (this.selectedColumn == -1 && this.accounts.size() > 1)
        { 
        	return ctx.getText(R.string.title_all_accounts).toString();
    	}
        else
        	return this.currentAccount.toString();
    }
    
    public TwitterAccount getSelectedAccount() {
        return this.currentAccount;            
    }
    
    public boolean isMultiAccount() {
    	return this.accounts.size() > 1;
    }
    
    /**
     * With three accounts and merged view enabled the cycle is -1, 0, 1, 2, -1; with it disabled,
     * the cycle wraps from 2 to 0. A single account leaves the column unchanged.
     */
    public void nextColumn() {
    	if (this.accounts.size() > 1) {
    		if (this.selectedColumn == -1){
    			setSelection(0);
    			
    		} else if (selectedColumn == this.accounts.size() - 1){
    			if (enableMergedView )
    			setSelection(-1);
    			else
    				setSelection(0);
    				
           
    		} else{    			    			    			
    			setSelection(selectedColumn + 1);
    		}
    	}
    }
    
    /**
     * Position -1 makes account 0 the current account while the column stays -1. An out-of-range
     * index is caught and resets position to 0 and currentAccount to account 0. The listener
     * runs before selectedColumn is updated.
     */
    public void setSelection(int position){
    	try {
    		if (accounts.size()>0)
    			currentAccount = accounts.get(position > -1? position : 0 );
        } catch (Exception e) {
        	e.printStackTrace();
        	position = 0;            
        	currentAccount = accounts.get(0);
        }            
    	if (onChangeListener != null)
    		onChangeListener.onAccountChanges(position, currentAccount, position==-1, isMultiAccount());    	
    	    	
    	selectedColumn = position;	  	
    }
    
    /**
     * Mirror of nextColumn: with three accounts and merged view enabled, -1 steps to 2 and 0 steps
     * to -1.
     */
    public void prevColumn() {
    	if (this.accounts.size() > 1) {        		
    		if (selectedColumn == -1){
    			setSelection(accounts.size()-1);
    			
    		} else if (selectedColumn == 0){
               	if (enableMergedView)
               		setSelection(-1);
               	else
               		setSelection(accounts.size()-1);
            } else{
            	setSelection(selectedColumn - 1);
                
            }
    	}
    }
    
    /**
     * The last match wins; without a match, position -1 selects the merged column with account 0.
     */
    public void XsetAccountByUserId(long userId) {
    		
        int defaultaccount = -1;        
        
        for (int i=0;i<accounts.size();i++){
            if (accounts.get(i).getUser_id() == userId){
                defaultaccount=i;                
            }
        }
        setSelection(defaultaccount);
    }
    
   /**
    * The first match is selected; without one, the merged column is selected with account 0 and
    * false is returned.
    */
   public boolean setAccountByAccountId(long accountId){
    		
        int defaultaccount = -1;                
        
        for (int i=0;i<accounts.size();i++){
            
        	if (accounts.get(i).getAccount_id() == accountId){
                defaultaccount=i;
                setSelection(defaultaccount);
                return true;
            }
        }
        setSelection(defaultaccount); 
        return false;
    }

	public int getSelectedColumn() {		
		return this.selectedColumn;
	}
	
	/**
	 * Throws NullPointerException while no account has been loaded.
	 */
	public int getCurrentAccountId() {
		return this.currentAccount.getAccount_id();
	}


	public void setEnableMergedView(boolean enableMergedView) {
		// The listener is notified before the flag changes.
		setSelection(-1);		
		this.enableMergedView = enableMergedView;		
	}


	public boolean isEnableMergedView() {		
		return enableMergedView;
	}
	
	public boolean isMergedView(){
		return this.selectedColumn == -1;
	}

	/**
	 * Returns id of an account that has a given user id.
	 * @param userId - user id to find
	 * @return account id or -1 if not found
	 */
	public int getAccountIdByUserId(long userId) {
		 for (int i=0;i<accounts.size();i++){
	            if (accounts.get(i).getUser_id() == userId){
	                return accounts.get(i).getAccount_id();	     
	            }
	        }
	        return -1;	  
	}
}
