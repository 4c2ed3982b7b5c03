/*
 * Exposes per-pointer data of a wrapped MotionEvent by forwarding each pointer query directly to
 * the event held by the base class.
 */
package com.solronex.misc;

import android.view.MotionEvent;

public class MultiTouchMotionEvent extends MotionEventCompatWrapper {
	
	protected MultiTouchMotionEvent(MotionEvent event) {
		super(event);
	}
	
	@Override
	public int getPointerCount()
	{
		return event.getPointerCount();
	}
	
	@Override
	public int getPointerId( int pointerIndex )
	{
		return event.getPointerId( pointerIndex );
	}
	
	@Override
	public float getX( int pointIndex )
	{
		return event.getX( pointIndex );
	}	
	
	@Override
	public float getY( int pointIndex )
	{
		return event.getY( pointIndex );
	}
}
