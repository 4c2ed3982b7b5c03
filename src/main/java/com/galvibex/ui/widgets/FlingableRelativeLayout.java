/*
 * A RelativeLayout that never intercepts touches from its children but consumes every touch that
 * reaches it. Events go to the children first, and any the children leave unhandled stop here
 * instead of passing to the parent.
 */
package com.galvibex.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class FlingableRelativeLayout extends RelativeLayout{
     public final boolean EVENT_DEBUG_MODE = false;

     public FlingableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
          super(context, attrs, defStyle);
     }

     public FlingableRelativeLayout(Context context, AttributeSet attrs) {
          super(context, attrs);
     }

     public FlingableRelativeLayout(Context context) {
          super(context);
     }


     @Override
     public boolean onInterceptTouchEvent(MotionEvent ev) {
          // EVENT_DEBUG_MODE is a final false, so this always returns false.
          return EVENT_DEBUG_MODE;
     }

     @Override
     public boolean onTouchEvent(MotionEvent event) {
          // Returning true claims the whole gesture, so later events of that gesture are delivered
          // here.
          return true;
     }

}
