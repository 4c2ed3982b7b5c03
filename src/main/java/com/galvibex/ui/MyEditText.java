/*
 * Tweet entry field that reports typed '@' and '#' characters and deletions to optional listeners,
 * and updates a characters-left counter in a linked TextView. Callers attach the listeners and the
 * counter view through the setters, and onTextChanged then drives them all on each edit. The
 * keyboard's enter action is reshaped unless the preferences object created in each constructor
 * disables send-on-enter.
 */
package com.galvibex.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.helper.UberSocialPreferences;

public class MyEditText extends EditText {
	private TextView charCounterText = null;
	private boolean appendCharLeftText = false;
	public abstract static class OnATButtonListener {
		public abstract void buttonPress(String sender);
	}
	
	UberSocialPreferences prefs;
	
	public abstract static class OnHashButtonListener {
		public abstract void buttonPress(String sender);
	}
	
	public abstract static class OnEmptyTextFieldListener {
		public abstract void emptyText();
	}
	
	public MyEditText(Context context) {
		super(context);
		prefs = new UberSocialPreferences(context);
	}

	/**
	 * Only the constructors that take attributes apply the input box background; a view built in
	 * code keeps the default one.
	 */
	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.sendtweet_input_box);
		prefs = new UberSocialPreferences(context);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundResource(R.drawable.sendtweet_input_box);
		prefs = new UberSocialPreferences(context);
	}

	private OnATButtonListener myButtonATListener = null;
	private OnHashButtonListener myButtonHashListener = null;
	private OnEmptyTextFieldListener myButtonTextFieldListener = null;
	
	public void setATKeyListener(OnATButtonListener buttonPressListener) {
		myButtonATListener = buttonPressListener;
	}
	

	public void setHashKeyListener(
			OnHashButtonListener buttonPressListener) {
		myButtonHashListener = buttonPressListener;
	}
	
	public void setEmptyFieldListener(
			OnEmptyTextFieldListener buttonPressListener) {
		myButtonTextFieldListener = buttonPressListener;
	}
	
	@Override
	public void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}


	@Override
	public void onTextChanged(CharSequence text,
			int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		// Any exception from a listener or the counter is swallowed, so a failing listener does
		// not interrupt the edit.
		try {
			// Looks at the last character of the whole text, not at the inserted span, and only
			// when the edit grew the text; e.g. typing '@' after "hi " fires with "@".
			if (after> before  && text.length() > 0 && text.subSequence(text.length()-1, text.length()).toString().equals("@")) {
				Log.i("MyEditText", "AT Char detected");
				if(myButtonATListener != null)
					myButtonATListener.buttonPress(text.subSequence(text.length()-1, text.length()).toString());
	        }
			if (after> before  && text.length() > 0 && text.subSequence(text.length()-1, text.length()).toString().equals("#")) {
				Log.i("MyEditText", "Hash detected");
				if(myButtonHashListener != null)
					myButtonHashListener.buttonPress(text.subSequence(text.length()-1, text.length()).toString());
	        }
			
			// Fires on any edit that removes characters and inserts none, such as a backspace, not
			// only when the field becomes empty.
			if (before > after && after == 0 && myButtonTextFieldListener != null) {
	        	Log.i("TweetEntryField", "Reset reply status");
	        	myButtonTextFieldListener.emptyText();
	        }
			// Remaining count against a 140-character limit; e.g. 150 characters gives -10, and
			// 130 gives "10", followed by the chars-left text when appendCharLeftText is set.
			Integer length = 140 - text.toString().length();
			if (charCounterText != null && length <= 140) {
			   charCounterText.setText(length.toString() + ((appendCharLeftText) ? " " + getContext().getText(R.string.info_chars_left) : ""));	
			} 
		} catch (Exception e) {
		}

	}
	
	public void setCharCounterText(TextView charCounterText) {
		this.charCounterText = charCounterText;
	}

	public TextView getCharCounterText() {
		return charCounterText;
	}

	public void setAppendCharLeftText(boolean appendCharLeftText) {
		this.appendCharLeftText = appendCharLeftText;
	}

	public boolean isAppendCharLeftText() {
		return appendCharLeftText;
	}

	public void moveCursorToTextEnd() {
		setSelection(getText().length(), getText().length());
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
	  InputConnection con = super.onCreateInputConnection(outAttrs);
	  // Without preferences, or when send-on-enter is not disabled, the editor's action is
	  // reshaped so that enter sends.
	  if (prefs == null || !prefs.isDisableSendOnEnter()) {
		  // Any action value sharing the SEND bit is replaced by SEND alone; e.g. DONE (6) shares
		  // bit 4 and becomes SEND, while GO (2) is left as is.
		  int imeActions = outAttrs.imeOptions&EditorInfo.IME_MASK_ACTION;
		  if ((imeActions&EditorInfo.IME_ACTION_SEND) != 0) {
	          // clear the existing action
	          outAttrs.imeOptions ^= imeActions;
	          // set the SEND action
	          outAttrs.imeOptions |= EditorInfo.IME_ACTION_SEND;
	      }
	      // Clearing this flag ties the enter key to the action instead of a plain newline.
	      if ((outAttrs.imeOptions&EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
	          outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
	      }
	  }
	  return con;
	}
	
}
