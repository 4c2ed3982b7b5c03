/*
 * A frame layout styled from the DockHolder styleable in XML: the constructor sets the background
 * from attribute index 0, and a hierarchy listener paints each child added with the
 * dock_divider_view id with the drawable at index 1.
 */
package com.galvibex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galvibex.R;

public class DockHolder extends FrameLayout{

	/**
	 * Kept after construction because the listener reads the divider drawable whenever a child is
	 * added later.
	 */
	TypedArray styledAttributes;
	
	public DockHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.DockHolder);
		setBackgroundDrawable(styledAttributes.getDrawable(0)); // BG
		setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			
			public void onChildViewRemoved(View parent, View child) {}
			public void onChildViewAdded(View parent, View child) {
				if(child.getId() == R.id.dock_divider_view){
					child.setBackgroundDrawable(styledAttributes.getDrawable(1)); // divider
				}
			}
		});
	}

	public DockHolder(Context context) {
		super(context);
	}

}
