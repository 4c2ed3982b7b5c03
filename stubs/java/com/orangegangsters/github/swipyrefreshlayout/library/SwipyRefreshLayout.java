/*
 * Small working replacement for the swipyrefreshlayout library's SwipyRefreshLayout
 * (com.orangegangsters.github.swipyrefreshlayout.library), written from the app's callers. It
 * wraps one scrolling child: pulling down while the child is at its top (direction TOP or BOTH),
 * or up while it is at its end (BOTTOM or BOTH), further than the trigger distance starts a
 * refresh, shows a spinning indicator at that edge and calls OnRefreshListener.onRefresh with the
 * edge. setRefreshing(false) hides the indicator again.
 */
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

public class SwipyRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private static final int TRIGGER_DP = 64;
    private static final int INDICATOR_DP = 40;

    private final ProgressBar indicator;
    private final int touchSlop;
    private final float triggerDistance;

    private OnRefreshListener listener;
    private SwipyRefreshLayoutDirection direction = SwipyRefreshLayoutDirection.TOP;
    private SwipyRefreshLayoutDirection pulledFrom = SwipyRefreshLayoutDirection.TOP;
    private boolean refreshing;
    private boolean dragging;
    private float downY;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = TRIGGER_DP * density;
        indicator = new ProgressBar(context);
        indicator.setIndeterminate(true);
        indicator.setVisibility(GONE);
        int size = (int) (INDICATOR_DP * density);
        addView(indicator, new LayoutParams(size, size, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        this.direction = direction;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing) {
            SwipyRefreshLayoutDirection edge = direction == SwipyRefreshLayoutDirection.BOTH ? pulledFrom : direction;
            LayoutParams lp = (LayoutParams) indicator.getLayoutParams();
            lp.gravity = Gravity.CENTER_HORIZONTAL
                    | (edge == SwipyRefreshLayoutDirection.BOTTOM ? Gravity.BOTTOM : Gravity.TOP);
            indicator.setLayoutParams(lp);
            indicator.setVisibility(VISIBLE);
            indicator.bringToFront();
        } else {
            indicator.setVisibility(GONE);
        }
    }

    /** The indicator spins in the first colour. */
    public void setColorSchemeColors(int... colors) {
        if (colors.length > 0) {
            indicator.setIndeterminateTintList(ColorStateList.valueOf(colors[0]));
        }
    }

    /** A colour resource id; 0 (an unresolved theme attribute) leaves the background clear. */
    public void setProgressBackgroundColor(int colorRes) {
        if (colorRes == 0) {
            indicator.setBackground(null);
            return;
        }
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(getContext(), colorRes));
        indicator.setBackground(circle);
    }

    private View target() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != indicator) {
                return child;
            }
        }
        return null;
    }

    private boolean allows(SwipyRefreshLayoutDirection edge) {
        return direction == edge || direction == SwipyRefreshLayoutDirection.BOTH;
    }

    /** Starts a drag once the finger passed the slop towards an edge the child cannot scroll past. */
    private boolean startDragIfPulled(float y) {
        View target = target();
        if (target == null) {
            return false;
        }
        float dy = y - downY;
        if (dy > touchSlop && allows(SwipyRefreshLayoutDirection.TOP) && !target.canScrollVertically(-1)) {
            pulledFrom = SwipyRefreshLayoutDirection.TOP;
            dragging = true;
        } else if (dy < -touchSlop && allows(SwipyRefreshLayoutDirection.BOTTOM) && !target.canScrollVertically(1)) {
            pulledFrom = SwipyRefreshLayoutDirection.BOTTOM;
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragging || startDragIfPulled(ev.getY());
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDragIfPulled(ev.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging && Math.abs(ev.getY() - downY) >= triggerDistance) {
                    dragging = false;
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh(pulledFrom);
                    }
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
