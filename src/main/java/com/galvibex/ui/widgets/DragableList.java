package com.galvibex.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galvibex.R;

/**
 * ListView whose rows can be moved by dragging their R.id.drag_handle. While a row is dragged its
 * picture follows the finger and the row itself is hidden; dragListener hears each new target
 * position, dropListener the final move on release. A row dragged more than half the list's width
 * to the side is handed to removeListener instead of being dropped. The first fixedItemsCount rows
 * neither move nor take a dropped row.
 */
public class DragableList extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface DragListener {
        void drag(int from, int to);
    }

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private DragListener mDragListener;
    private int mFixedItemsCount;

    private final Paint mDragPaint = new Paint();
    private Bitmap mDragBitmap;
    private View mDragView;
    private int mDragFrom = INVALID_POSITION;
    private int mDragTo = INVALID_POSITION;
    private int mTouchOffsetY;
    private int mStartX;
    private int mCurrentX;
    private int mCurrentY;

    public DragableList(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragPaint.setAlpha(180);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    public void setFixedItemsCount(int count) {
        mFixedItemsCount = count;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        mCurrentX = (int) ev.getX();
        mCurrentY = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int to = targetPosition(mCurrentY);
                if (to != mDragTo) {
                    mDragTo = to;
                    if (mDragListener != null) {
                        mDragListener.drag(mDragFrom, mDragTo);
                    }
                }
                scrollNearEdges();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                int from = mDragFrom;
                int dropTo = targetPosition(mCurrentY);
                boolean removed = Math.abs(mCurrentX - mStartX) > getWidth() / 2;
                stopDrag();
                if (removed) {
                    if (mRemoveListener != null) {
                        mRemoveListener.remove(from);
                    }
                } else if (mDropListener != null) {
                    mDropListener.drop(from, dropTo);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }
        return true;
    }

    /**
     * Starts a drag when the touch is on the drag handle of a movable row.
     */
    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION || position < mFixedItemsCount) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row.findViewById(R.id.drag_handle);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        int rowX = x - row.getLeft();
        int rowY = y - row.getTop();
        if (rowX < handle.getLeft() || rowX > handle.getRight() || rowY < handle.getTop() || rowY > handle.getBottom()) {
            return false;
        }
        mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mDragBitmap));
        mDragView = row;
        mDragView.setVisibility(View.INVISIBLE);
        mDragFrom = position;
        mDragTo = position;
        mTouchOffsetY = rowY;
        mStartX = x;
        mCurrentX = x;
        mCurrentY = y;
        invalidate();
        return true;
    }

    private void stopDrag() {
        if (mDragView != null) {
            mDragView.setVisibility(View.VISIBLE);
        }
        if (mDragBitmap != null) {
            mDragBitmap.recycle();
        }
        mDragView = null;
        mDragBitmap = null;
        mDragFrom = INVALID_POSITION;
        mDragTo = INVALID_POSITION;
        invalidate();
    }

    /**
     * The row under the dragged picture's centre, kept among the movable rows.
     */
    private int targetPosition(int y) {
        int centre = y - mTouchOffsetY + (mDragBitmap == null ? 0 : mDragBitmap.getHeight() / 2);
        // The dragged row itself is hidden, which pointToPosition skips, so rows are looked up by
        // their bounds.
        int position = INVALID_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (centre >= child.getTop() && centre < child.getBottom()) {
                position = getFirstVisiblePosition() + i;
            }
        }
        if (position == INVALID_POSITION) {
            position = centre < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        return Math.max(mFixedItemsCount, Math.min(position, getCount() - 1));
    }

    private void scrollNearEdges() {
        int edge = getHeight() / 6;
        if (mCurrentY < edge) {
            smoothScrollBy(-edge / 4, 0);
        } else if (mCurrentY > getHeight() - edge) {
            smoothScrollBy(edge / 4, 0);
        }
    }

    /**
     * Keeps the dragged position's current row hidden, and shows again a view reused for another row.
     */
    private void syncDragView() {
        if (mDragFrom == INVALID_POSITION) {
            return;
        }
        int index = mDragFrom - getFirstVisiblePosition();
        View current = index >= 0 && index < getChildCount() ? getChildAt(index) : null;
        if (current != mDragView) {
            if (mDragView != null) {
                mDragView.setVisibility(View.VISIBLE);
            }
            if (current != null) {
                current.setVisibility(View.INVISIBLE);
            }
            mDragView = current;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        syncDragView();
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, mCurrentX - mStartX, mCurrentY - mTouchOffsetY, mDragPaint);
        }
    }
}
