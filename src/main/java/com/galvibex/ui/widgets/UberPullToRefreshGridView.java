/*
 * Grid view that wraps any adapter in LoadmoreAdapter and keeps its own scroll listener installed.
 * That listener forwards every scroll event to the client listener set through
 * setOnScrollListener. It also calls the RefreshableListListener when forward scrolling reaches
 * the last item.
 */
package com.galvibex.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.solronex.helper.UCLogger;

public class UberPullToRefreshGridView extends GridView {
    private static final String TAG = "UberPullToRefreshGridView";

    private RefreshableListListener mRefreshableListListener;
    private LoadmoreAdapter mLoadmoreAdapter;
    private AbsListView.OnScrollListener mScrollListener;
    private AbsListView.OnScrollListener defaultScrollListener;

    public UberPullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UberPullToRefreshGridView(Context context) {
        super(context);
        init();
    }

    private void init() {

        defaultScrollListener = new AbsListView.OnScrollListener() {
            // Holds the last value of firstVisibleItem + visibleItemCount, starting at 0, so the
            // bottom callback fires once per forward move rather than on every scroll event at the
            // end.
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

                if (mRefreshableListListener == null) {
                    return;
                }


                int currentScrollPos = firstVisibleItem + visibleItemCount;
                if (currentScrollPos != lastScrollPos) {
                    UCLogger.d(TAG, "First Vis pos " + firstVisibleItem + ", vis items count " + visibleItemCount + ", total items " + totalItemCount);
                }

                // Fires when no items remain below the visible ones, the grid is not empty and the
                // end position grew. Example: total 50, first 40 and visible 10 leave 0 remaining,
                // so moving from 49 to 50 fires, while a repeated event at 50 does not.
                if ((totalItemCount - firstVisibleItem - visibleItemCount <= 0) && (totalItemCount != 0) && (lastScrollPos != currentScrollPos) && (lastScrollPos < currentScrollPos)) {
                    mRefreshableListListener.bottomReached();
                }

                lastScrollPos = currentScrollPos;
            }
        };
        super.setOnScrollListener(defaultScrollListener);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        // The caller's listener is kept only for forwarding while the internal one stays
        // registered, so bottom detection keeps working.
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

    public RefreshableListListener getRefreshableListListener() {
        return mRefreshableListListener;
    }

    public void setRefreshableListListener(RefreshableListListener listener) {
        this.mRefreshableListListener = listener;
    }
}
