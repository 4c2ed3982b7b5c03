/*
 * An EditText that watches typing for a character that follows "@" or "#", and hands that text to
 * an optional listener. It also writes a countdown of 140 minus the current length into an
 * optional TextView. The listeners and the counter view are set from outside through the setters,
 * and all of the work happens in onTextChanged.
 */
package com.torviren.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.torviren.R;

public class MyEditText extends EditText {

	private TextView charCounterText = null;
	private boolean appendCharLeftText = false;

	public static abstract class OnATButtonListener {
		public abstract void buttonPress(String s);
	}
	private OnATButtonListener myButtonATListener = null;

	public static abstract class OnHashButtonListener {
		public abstract void buttonPress(String s);
	}
	private OnHashButtonListener myButtonHashListener = null;


	
	public MyEditText(Context context) {
		super(context);
	}

	/**
	 * Only the two constructors that take attributes apply the input-box background; the
	 * context-only constructor keeps the default one.
	 */
	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
        setBackgroundResource(R.drawable.sendtweet_input_box);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        setBackgroundResource(R.drawable.sendtweet_input_box);
	}

	public void setATKeyListener(OnATButtonListener myButtonATListener) {
		this.myButtonATListener = myButtonATListener;
	}

	public void setHashKeyListener(OnHashButtonListener myButtonHashListener) {
		this.myButtonHashListener = myButtonHashListener;
	}

	@Override
	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}


	@Override
	public void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);

		// Any exception thrown here, including one thrown by a listener, is caught and ignored, so
		// typing is never interrupted by this handler.
		try {
			// Look for @ symbol
			if (after > before
				&& text.length() > 1
				&& text.subSequence(text.length() - 2, text.length() - 1).toString().equals("@")
			) {
				Log.i("MyEditText","AT Char detected");
				if (myButtonATListener != null) {
					myButtonATListener.buttonPress(text.subSequence(text.length() - 1, text.length()).toString());
				}
			}

			// Look for hash symbol
			if (after > before
				&& text.length() > 1
				&& text.subSequence(text.length() - 2, text.length() - 1).toString().equals("#")
			) {
				Log.i("MyEditText","Hash detected");
				if (myButtonHashListener != null) {
					// Unlike the "@" case, this passes two characters, so "#t" is delivered whole.
					myButtonHashListener.buttonPress(text.subSequence(text.length() - 2, text.length()).toString());
				}
			}

			// Update the character countdown
			Integer length = (140 - text.toString().length());
			if (charCounterText != null && length <= 140) {
				charCounterText.setText(new StringBuilder(length.toString()) + (appendCharLeftText ? " " + getContext().getText(R.string.info_chars_left) : ""));
			}

		} catch (Exception e) {}
	}

	public void setCharCounterText(TextView ev) {
		charCounterText = ev;
	}
	public TextView getCharCounterText() {
		return charCounterText;
	}

	public void setAppendCharLeftText(boolean b) {
		appendCharLeftText = b;
	}
	public boolean isAppendCharLeftText() {
		return appendCharLeftText;
	}


}
