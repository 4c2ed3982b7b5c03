/*
 * An ImageButton whose icon and highlight backgrounds come from custom XML attributes. A numeric
 * button type read from attribute index 2 selects the icon from indices 3 to 9, and index 0 gives
 * the "active" background. Focus and touch swap the background between a transparent drawable, the
 * dock highlight and the active resource. The always_active flag keeps the active background
 * showing after focus is lost or a touch ends.
 */
package com.torviren.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.torviren.R;

public class MyImageButton extends ImageButton {
	

	int active_background_resource_id = 0;
	int button_type = 0;
	boolean always_active = false;
	
	public MyImageButton(Context context) {
		super(context);
		throw new RuntimeException("Valid image resource IDs must be passed to this class via the XML parameters: pj:resourceNotFocused & pj:resourceFocused.");
	}

	/**
	 * Only this constructor reads the styled attributes. With the three-argument constructor,
	 * button_type and active_background_resource_id stay 0, so no active background is ever
	 * applied.
	 */
	public MyImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		setFocusable(true);
	
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.MyImageButton);

		try {
			// If the attribute is missing or not a number, the exception leaves button_type at 0,
			// which picks the default image.
			button_type = Integer.parseInt(a.getNonResourceString(2));
		} catch (Exception e) {
			Log.i("MyImageButton","Button Type not set");
		}

		// This must run after button_type is parsed, because getImageResource switches on it.
		setImageResource(getImageResource(a));

		active_background_resource_id = a.getResourceId(0, 0);

		// Disable background image
		setBackgroundResource(R.drawable.x1x1trans);
		
		a.recycle();

	}

	public MyImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(true);
	}

	
	// Picks the image attribute (indices 3..9) that matches the button type
	public int getImageResource(TypedArray a) {
		int drawableId = 0;
		switch (button_type) {
			case 1:
				drawableId = a.getResourceId(3, 3);
				break;
			case 2:
				drawableId = a.getResourceId(4, 3);
				break;
			case 3:
				drawableId = a.getResourceId(5, 3);
				break;
			case 4:
				drawableId = a.getResourceId(6, 3);
				break;
			case 5:
				drawableId = a.getResourceId(7, 3);
				break;
			case 6:
				drawableId = a.getResourceId(8, 3);
				break;
			case 7:
				drawableId = a.getResourceId(9, 3);
				break;
			default:
				drawableId = a.getResourceId(3, 3);
		}
		return drawableId;
	}


	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// With no active resource configured, a focused button stays transparent.
		if (gainFocus && active_background_resource_id > 0) {
			setBackgroundResource(R.drawable.dock_highlight);
		} else {
			if (!always_active) {
				setBackgroundResource(R.drawable.x1x1trans);
			} else {
				if (active_background_resource_id > 0) {
					setBackgroundResource(active_background_resource_id);
				}
			}
		}
	}
	
	/**
	 * The active background is applied at once and is kept through later focus loss and touch
	 * release.
	 */
	public void setAlwaysActive() {
		if (active_background_resource_id > 0) {
			setBackgroundResource(active_background_resource_id);
		}
		always_active = true;
	}

	public void removeAlwaysActive() {
		setBackgroundResource(R.drawable.x1x1trans);
		always_active = false;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (active_background_resource_id > 0) {
				setBackgroundResource(active_background_resource_id);
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (!always_active) {
				setBackgroundResource(R.drawable.x1x1trans);
			}
		}


		super.onTouchEvent(event);
		// The return value is always true, so every touch event is reported as consumed, whatever
		// super returned.
		return true;
	}


}
