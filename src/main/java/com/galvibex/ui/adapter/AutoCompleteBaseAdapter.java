/*
 * Holds state shared by the autocomplete adapters: the context and its inflater, a database
 * handle, and flags that the subclass filters read while querying. The flags are the cursor
 * position in the text view, whether the refresh row is shown, whether an empty query still
 * searches, whether a refresh is running, and whether results are limited to the current account.
 * The owner sets these before filtering, and subclasses read them through the protected getters.
 */
package com.galvibex.ui.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.Filterable;

import com.galvibex.dao.sqlite.TwitterApiPlus;

public abstract class AutoCompleteBaseAdapter extends BaseAdapter implements Filterable {
    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Taken from the TwitterApiPlus singleton once, when the adapter is created.
     */
    private SQLiteDatabase mDb = TwitterApiPlus.getInstance().getDB();

    /**
     * Text offset used by subclasses to pick the word under the cursor.
     */
    private int mCursorPosition;
    private boolean mHasRefreshItem;
    private boolean mIsEmptySearchAllowed;
    private boolean mRefreshInProgress;
    /**
     * On by default, so user queries are limited to the active account unless this is turned off.
     */
    private boolean mAccountFilterEnabled = true;

    public AutoCompleteBaseAdapter(final Context context) {
        this.mContext = context;
        // A null context leaves the inflater null.
        this.mLayoutInflater = context != null ? LayoutInflater.from(context) : null;
    }

    protected int getCursorPosition() {
        return this.mCursorPosition;
    }

    protected SQLiteDatabase getDatabase() {
        return this.mDb;
    }

    protected boolean isRefreshItemVisible() {
        return this.mHasRefreshItem;
    }

    protected boolean isEmptySearchAllowed() {
        return this.mIsEmptySearchAllowed;
    }

    protected boolean isRefreshInProgress() {
        return this.mRefreshInProgress;
    }

    public Context getContext() {
        return this.mContext;
    }

    public LayoutInflater getLayoutInflater() {
        return this.mLayoutInflater;
    }

    public boolean isAccountFilterEnabled() {
        return this.mAccountFilterEnabled;
    }

    public void setAccountFilterEnabled(boolean accountFilterEnabled) {
        this.mAccountFilterEnabled = accountFilterEnabled;
    }

    public void setAutoCompleteTextViewCursorPosition(final int cursorPosition) {
        this.mCursorPosition = cursorPosition;
    }

    public void setEmptySearchAllowed(final boolean allowed) {
        this.mIsEmptySearchAllowed = allowed;
    }

    public void setRefreshInProgress(final boolean progress) {
        this.mRefreshInProgress = progress;
    }

    public void setRefreshItemVisibility(final boolean visible) {
        this.mHasRefreshItem = visible;
    }

    /**
     * Callback for asynchronous page loads, which receives the loaded result.
     */
    public interface LoadPageListener<T extends Object> {
        void onComplete(T result);
    }
}
