/*
 * Small working replacement for the markupartist PullToRefreshListView
 * (com.markupartist.android.widget), written from the app's callers: a ListView with one header
 * row (the app's click handlers subtract getHeaderViewsCount()). Pulling the list down from its
 * top further than the trigger distance shows a spinner in the header and calls
 * OnRefreshListener.onRefresh(); onRefreshComplete() hides the spinner again.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int TRIGGER_DP = 64;

    private ProgressBar refreshSpinner;
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private boolean pulling;
    private float pullStartY;
    private float triggerDistance;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        triggerDistance = TRIGGER_DP * getResources().getDisplayMetrics().density;
        FrameLayout header = new FrameLayout(context);
        refreshSpinner = new ProgressBar(context);
        refreshSpinner.setIndeterminate(true);
        refreshSpinner.setVisibility(GONE);
        header.addView(refreshSpinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        refreshSpinner.setVisibility(GONE);
    }

    private boolean atTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pulling = !refreshing && atTop();
                pullStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The pull only counts while the list stays at its top.
                if (pulling && !atTop()) {
                    pulling = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (pulling && ev.getY() - pullStartY >= triggerDistance) {
                    refreshing = true;
                    refreshSpinner.setVisibility(VISIBLE);
                    setSelection(0);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh();
                    }
                }
                pulling = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
