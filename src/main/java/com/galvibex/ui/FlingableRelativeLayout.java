/*
 * Relative layout that never takes touch events away from its children. It consumes every touch
 * that reaches it itself, so those touches are not handed back to its parent.
 */
package com.galvibex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class FlingableRelativeLayout extends RelativeLayout
{

	public final boolean EVENT_DEBUG_MODE = false;

	
	public FlingableRelativeLayout(Context context) {	super(context);	}
	public FlingableRelativeLayout(Context context, AttributeSet attrs) {	super(context, attrs);}
	public FlingableRelativeLayout(Context context, AttributeSet attrs, int defStyle)	{ super(context, attrs, defStyle);}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return true;
	}

	
}
