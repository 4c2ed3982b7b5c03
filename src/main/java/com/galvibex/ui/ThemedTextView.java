/*
 * Plain TextView subclass that adds no behavior of its own; its three constructors forward
 * unchanged to TextView's matching ones.
 */
package com.galvibex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ThemedTextView extends TextView {

	public ThemedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public ThemedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}



	public ThemedTextView(Context context) {
		super(context);
		
	}

}
