package com.galvibex.fragments.base;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galvibex.ui.adapter.TweetAdapter;

/**
 * Base for the timeline columns: a list whose rows open on a tap and offer their actions on a
 * long press, with an unread count and the refresh state of the column.
 * <p>
 * Order of the hooks: setupAdapter when the view is made, loadContent (showContent by default)
 * once the activity exists, onPageVisible and onBecomeVisible when the column comes into view.
 */
public abstract class BaseTimelineFragment extends BaseSwipeToRefreshFragment {

    /**
     * True while the column loads; read through getStatusOfRefreshing.
     */
    protected boolean updating;

    /**
     * Set when what the list shows no longer matches the database and is read again.
     */
    protected boolean invalidated;

    /**
     * Set once the scroll position is saved, cleared when the user scrolls again.
     */
    protected boolean positionSaved;

    /**
     * True until the user scrolls; while true the list may be moved to the last seen item.
     */
    protected boolean noUserScrollInteraction = true;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item == null) {
                    return false;
                }
                showItemDialog(item);
                return true;
            }
        });
        setupAdapter();
    }

    @Override
    protected void onViewReady() {
        super.onViewReady();
        loadContent();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // getItemAtPosition skips header rows; the loading row has no item.
        Object item = l.getItemAtPosition(position);
        if (item != null) {
            onListItemClick(item);
        }
    }

    /**
     * A row was tapped.
     */
    public void onListItemClick(Object entry) {
        openItem(entry);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            onPageVisible();
            onBecomeVisible();
        }
    }

    @Override
    protected boolean shouldShowAccountSpinner() {
        return supportsAccountSelection();
    }

    /**
     * Sets the list adapter; called each time the view is made.
     */
    protected void setupAdapter() {
    }

    /**
     * Fills the column once the activity exists.
     */
    protected void loadContent() {
        showContent();
    }

    /**
     * Opens the tapped item.
     */
    protected void openItem(Object item) {
    }

    /**
     * Shows the actions of a long-pressed item.
     */
    protected void showItemDialog(Object item) {
    }

    /**
     * Whether the host shows its account spinner above this column.
     */
    protected boolean supportsAccountSelection() {
        return false;
    }

    /**
     * The column became the page the user sees.
     */
    protected void onPageVisible() {
        updateAccountSpinnerVisibility();
    }

    /**
     * The user sees the newest items of the column, so its unread count is cleared.
     */
    protected void onBecomeVisible() {
        clearUnreadCounters();
    }

    /**
     * Number of items the user has not seen yet.
     */
    public int getUnreadItemsCount() {
        return 0;
    }

    /**
     * Resets the unread count of the column.
     */
    protected void clearUnreadCounters() {
    }

    /**
     * The unread count changed.
     */
    protected void refreshCounters() {
        refreshUnreadState();
    }

    /**
     * Clears the unread count when the column is on screen with its first item in view.
     */
    protected void refreshUnreadState() {
        if (getView() == null || !getUserVisibleHint() || !isVisible()) {
            return;
        }
        ListView list = getListView();
        if (list.getFirstVisiblePosition() <= list.getHeaderViewsCount()) {
            clearUnreadCounters();
        }
    }

    /**
     * Redraws the rows, e.g. after their read state changed.
     */
    public void reloadTimeline() {
        ListAdapter adapter = getListAdapter();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * True while a header row above the items is on screen.
     */
    protected boolean isHeaderShown() {
        ListView list = getListView();
        return list.getHeaderViewsCount() > 0 && list.getFirstVisiblePosition() < list.getHeaderViewsCount();
    }

    public boolean getStatusOfRefreshing() {
        return updating;
    }

    public void setStatusOfRefreshing(boolean refreshing) {
        updating = refreshing;
    }

    /**
     * The list adapter when it shows tweets, else null.
     */
    public TweetAdapter getTweetAdapter() {
        ListAdapter adapter = getListAdapter();
        return adapter instanceof TweetAdapter ? (TweetAdapter) adapter : null;
    }
}
