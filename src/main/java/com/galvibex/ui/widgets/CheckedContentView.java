/*
 * A checkable row that inflates an avatar-and-name layout into itself and draws a check mark at
 * its right edge. setChecked refreshes the drawable state, onCreateDrawableState adds
 * state_checked when checked, and drawableStateChanged passes that state to the check mark and
 * redraws. onDraw places the mark inside the right padding stored by setPadding, while
 * setCheckMarkDrawable widens the right padding by the mark's width so the content stays clear of
 * it.
 */
package com.galvibex.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvibex.R;

public class CheckedContentView extends LinearLayout implements Checkable {
	private static final int[] CHECKED_STATE_SET= {android.R.attr.state_checked};
	
	/**
	 * Backing field for Checkable; the only writer is setChecked, which skips work when the value
	 * is unchanged.
	 */
	private boolean isChecked;
    private Drawable checkMarkDrawable;
    private int checkMarkWidth;
    /**
     * Right padding last passed to setPadding, without the check mark's width; onDraw right-aligns
     * the mark against it.
     */
    private int basePaddingRight;
    private int paddingRight;
    
    private CachedImageView avatarHolderView;
    private TextView nameHolderView;
    
    public CheckedContentView(Context context, AttributeSet attrs) {
    	super(context, attrs);
        setWillNotDraw(false);

        // The attribute indexes below follow the order of the CheckedImageView styleable.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CheckedImageView, 0, 0);

        // index 1: check mark drawable
        final Drawable d = a.getDrawable(1);
        if (d != null) {
            setCheckMarkDrawable(d);
        }
        // index 0: initial checked state
        setChecked(a.getBoolean(0, false));
        
        final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // the children just attached.
        final View v = layoutInflater.inflate(R.layout.account_spinner_dropdown_item_content, this, true);
        if(v != null && v instanceof ViewGroup) {
        	final ViewGroup contentView = (ViewGroup) v;
        	avatarHolderView = (CachedImageView) contentView.findViewById(R.id.account_avatar);
        	nameHolderView = (TextView) contentView.findViewById(R.id.account_name);
        }
        
        // The avatar starts hidden; callers reach it through getAvatarHolder to show it.
        avatarHolderView.setVisibility(View.GONE);
        a.recycle();
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        final boolean populated = super.dispatchPopulateAccessibilityEvent(event);
        // The checked flag is added only when no child filled the event.
        if (!populated) {
            event.setChecked(isChecked());
        }
        return populated;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (checkMarkDrawable != null) {
            int[] myDrawableState = getDrawableState();
            // Set the state of the Drawable
            checkMarkDrawable.setState(myDrawableState);
            invalidate();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room to append state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if( checkMarkDrawable != null ) {
            final int height = checkMarkDrawable.getIntrinsicHeight();
            // vertically centered, right-aligned inside the base padding
            final int y = (getHeight() - height) / 2;
            final int right = getWidth() - basePaddingRight;
            
            checkMarkDrawable.setBounds(right - checkMarkWidth, y, right, y + height);
            checkMarkDrawable.draw(canvas);
        }
    }

    public void setCheckMarkDrawable(Drawable d) {
	    // The old drawable is detached and its animations unscheduled so it stops invalidating
	    // this view.
	    if (checkMarkDrawable != null) {
	        checkMarkDrawable.setCallback(null);
	        unscheduleDrawable(checkMarkDrawable);
	    }
    	
	    if (d != null) {
	        d.setCallback(this);
	        d.setVisible(getVisibility() == VISIBLE, false);
	        // The checked state is set before the size is read, so a state-dependent drawable
	        // reports its checked size; the real state is restored below.
	        d.setState(CHECKED_STATE_SET);
	        setMinimumHeight(d.getIntrinsicHeight());
	
	        checkMarkWidth = d.getIntrinsicWidth();
		    // Example: basePaddingRight 8 and a 24 px wide mark give a right padding of 32.
		    paddingRight = basePaddingRight + checkMarkWidth;
		    setPaddingRelative(getPaddingLeft(), getPaddingTop(), paddingRight, getPaddingBottom());
		    
	        d.setState(getDrawableState());
	    } else {
	        paddingRight = basePaddingRight;
	    }
	    	    
	    checkMarkDrawable = d;
    	
    	requestLayout();
    }

    @Override
    public void setChecked(boolean checked) {
        if (isChecked != checked) {
        	isChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // left and right are passed as start and end, so in right-to-left layouts they take effect
        // on the opposite sides.
        super.setPaddingRelative(left, top, right, bottom);
        basePaddingRight = right;
    }
    
    public CachedImageView getAvatarHolder() {
    	return avatarHolderView;
    }
    
    public TextView getNameHolder() {
    	return nameHolderView;
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
