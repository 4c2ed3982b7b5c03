/*
 * List view counterpart of the grid. The supplied adapter is wrapped in LoadmoreAdapter, and an
 * internal scroll listener forwards events to the caller's listener. The same listener calls
 * bottomReached when forward scrolling reaches the last item, as long as pull-up is enabled and
 * the adapter's isNoMoreTweets is false. canScrollVertically is overridden for upward checks when
 * the smooth scrollbar is off.
 */
package com.galvibex.ui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galvibex.ui.adapter.RefreshableAdapter;

public class UberPullToRefreshListView extends ListView {
    private static final String TAG = "UberPullToRefreshListView";

    private boolean isPullUpEnabled = true;
    private boolean isPullDownEnabled = true;
    private RefreshableListListener mRefreshableListListener;
    private LoadmoreAdapter mLoadmoreAdapter;
    private AbsListView.OnScrollListener mScrollListener;
    private AbsListView.OnScrollListener defaultScrollListener;

    public UberPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UberPullToRefreshListView(Context context) {
        super(context);
        init();
    }

    private void init() {

        defaultScrollListener = new AbsListView.OnScrollListener() {
            private int lastScrollPos = 0;


            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if (mScrollListener != null) {
                    mScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (mScrollListener != null) {
                    mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }

                // These early returns skip the lastScrollPos update, so the stored position keeps
                // the value it had before a gate closed.
                if (mRefreshableListListener == null) {
                    return;
                }

                if (!isPullUpEnabled) {
                    return;
                }

                // Once the adapter reports isNoMoreTweets, no more bottom callbacks are made.
                if (mLoadmoreAdapter != null && mLoadmoreAdapter.isNoMoreTweets()) {
                    return;
                }


                int currentScrollPos = firstVisibleItem + visibleItemCount;
                // Same bottom test as the grid: nothing left below the visible rows, a non-empty
                // list, and an end position larger than at the previous event. For example, with
                // total 30, first 25 and visible 5, moving from 29 to 30 fires.
                if ((totalItemCount - firstVisibleItem - visibleItemCount <= 0) && (totalItemCount != 0) && (lastScrollPos != currentScrollPos) && (lastScrollPos < currentScrollPos)) {
                    mRefreshableListListener.bottomReached();
                }

                lastScrollPos = currentScrollPos;
            }
        };
        super.setOnScrollListener(defaultScrollListener);
    }

    /**
     * For upward checks (negative direction) with the smooth scrollbar off and children present,
     * the answer comes from the layout. It is true when the first visible position is past 0 or
     * the first child's top is above the top padding. At position 0 with the top equal to the
     * padding, the list is at its top. All other cases use the platform result.
     */
    @Override
    @TargetApi(14)
    public boolean canScrollVertically(int direction) {
        boolean original = super.canScrollVertically(direction);
        // negative direction is up (content down)
        if (direction < 0 && !isSmoothScrollbarEnabled() && getChildCount() > 0) {
            // Can't scroll up when top child is visible
            View firstChild = getChildAt(0);
            boolean hasScrolledDown = getFirstVisiblePosition() > 0;
            boolean isFirstChildScrolled = firstChild.getTop() < getPaddingTop();
            return hasScrolledDown || isFirstChildScrolled;
        }

        return original;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // The caller's listener is kept only for forwarding while the internal one stays
        // registered.
        mScrollListener = l;
        super.setOnScrollListener(defaultScrollListener);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter == null) {
            mLoadmoreAdapter = null;
        } else {
            // The view holds the wrapper, so getAdapter returns the LoadmoreAdapter rather than
            // the adapter passed in.
            mLoadmoreAdapter = new LoadmoreAdapter(getContext(), adapter);
        }
        super.setAdapter(mLoadmoreAdapter);
    }

    /**
     * Returns the wrapper created in setAdapter, or null before any adapter is set or after null
     * is set.
     */
    public RefreshableAdapter getRefreshableAdapter() {
        return mLoadmoreAdapter;
    }

    public RefreshableListListener getRefreshableListListener() {
        return mRefreshableListListener;
    }

    public void setPullDownEnabled(boolean pullDownEnabled) {
        isPullDownEnabled = pullDownEnabled;
    }

    public void setPullUpEnabled(boolean pullUpEnabled) {
        isPullUpEnabled = pullUpEnabled;
    }

    public void setRefreshableListListener(RefreshableListListener listener) {
        this.mRefreshableListListener = listener;
    }
}
