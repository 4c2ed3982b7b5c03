package com.solronex.misc;

import android.view.MotionEvent;

/**
 * Reads a touch event through the single-pointer view: one pointer, id 0, at the event's x and y.
 * MultiTouchMotionEvent answers for every pointer.
 */
public class MotionEventCompatWrapper {

    protected final MotionEvent event;

    protected MotionEventCompatWrapper(MotionEvent event) {
        this.event = event;
    }

    public int getPointerCount() {
        return 1;
    }

    public int getPointerId(int pointerIndex) {
        return 0;
    }

    public float getX(int pointerIndex) {
        return event.getX();
    }

    public float getY(int pointerIndex) {
        return event.getY();
    }
}
