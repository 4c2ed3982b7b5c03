/*
 * Image button whose picture and active background come from XML attributes. The two-argument
 * constructor reads a button type, picks one of several image attributes by it, and keeps an
 * optional active background. The button starts with a transparent background. Touch, focus and
 * the always-active flag then switch it between the transparent, highlight and active backgrounds.
 */
package com.galvibex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.galvibex.R;

public class MyImageButton extends ImageButton
{
     /**
      * Zero means no active background was given; every use checks that it is above zero.
      */
     int active_background_resource_id = 0;
     int button_type = 0;
     boolean always_active = false;

    public MyImageButton(Context context)
    {
        super(context);
        // Construction from code is refused, since the images are read only from the XML
        // attributes.
        throw new RuntimeException("Valid image resource IDs must be passed to this class via the XML parameters: pj:resourceNotFocused & pj:resourceFocused.");
    }

    public MyImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setFocusable(true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyImageButton);

        try
        {
            // Attribute 2 holds the type as a plain string. If it is missing or not a number, the
            // exception leaves the type at 0, which getImageResource treats like type 1.
            button_type = Integer.parseInt(a.getNonResourceString(2));
        }
        catch(Exception e)
        {
            Log.i("MyImageButton", "Button Type not set");
        }
        // Must follow the type parsing because getImageResource switches on button_type.
        setImageResource(getImageResource(a));

        active_background_resource_id = a.getResourceId(0,0);
        setBackgroundResource(R.drawable.x1x1trans);
        a.recycle();
    }

    /**
     * This form reads no attributes, so the button has no image, type 0 and no active background.
     */
    public MyImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
    }

    // Picks the image attribute that matches the button type
    public int getImageResource(TypedArray a)
    {
        int resourceId;
        // Types 1 to 7 read attributes 3 to 9 in order, so type 4 reads attribute 6. Any other
        // type reads attribute 3, and the fallback value is the same in every case.
        switch(button_type)
        {
            case 1:
                resourceId = a.getResourceId(3, 3);
                break;

            case 2:
                resourceId = a.getResourceId(4, 3);
                break;

            case 3:
                resourceId = a.getResourceId(5, 3);
                break;

            case 4:
                resourceId = a.getResourceId(6, 3);
                break;

            case 5:
                resourceId = a.getResourceId(7, 3);
                break;

            case 6:
                resourceId = a.getResourceId(8, 3);
                break;

            case 7:
                resourceId = a.getResourceId(9, 3);
                break;

            default:
                resourceId = a.getResourceId(3, 3);
                break;   
        }
        return resourceId;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // Focus shows the highlight only when an active background exists. Otherwise the button
        // goes transparent, unless it is always active, in which case the active background is
        // shown.
        if (focused && active_background_resource_id>0)
        {
            setBackgroundResource(R.drawable.dock_highlight);
        }
        else if(!always_active) {
            setBackgroundResource(R.drawable.x1x1trans);
        }
        else if(active_background_resource_id>0) {
          setBackgroundResource(active_background_resource_id);
        }
    }

    public void setAlwaysActive() {
        if(active_background_resource_id>0) {
          setBackgroundResource(active_background_resource_id);
        }
        always_active = true;
    }

    public void removeAlwaysActive()
    {
        // Resets to transparent whether or not the button has focus.
        setBackgroundResource(R.drawable.x1x1trans);
        always_active = false;
    }

    //Unified handler for onTouch (up/down) events
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN && active_background_resource_id>0)
        {
            setBackgroundResource(active_background_resource_id);
        }
        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && !always_active)
        {
            setBackgroundResource(R.drawable.x1x1trans);
        }

        // Super still runs so clicks fire, but the method always returns true, so the button
        // consumes every touch event.
        super.onTouchEvent(event);
        return true;
    }
}
