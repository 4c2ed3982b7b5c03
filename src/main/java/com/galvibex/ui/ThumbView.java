/*
 * Image view for thumbnails that gets one pixel of padding on each side when built with
 * attributes, such as from a layout. The context-only constructor adds no padding.
 */
package com.galvibex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ThumbView extends ImageView  {


	
	public ThumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int paddingPx = 1;  
		this.setPadding(paddingPx, paddingPx, paddingPx,paddingPx);

	}

	public ThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int paddingPx = 1;  
		this.setPadding(paddingPx, paddingPx, paddingPx,paddingPx);
	}


	public ThumbView(Context context) {
		super(context);

	}
}
