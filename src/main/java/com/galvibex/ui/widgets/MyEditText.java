/*
 * Text field for composing posts, built on the app-compat text field. It shows the characters left
 * using the twitter-text weighted length, with leading reply mentions discounted, and calls
 * registered listeners when '@' or '#' is typed or sits just before the cursor. It also passes
 * images that a keyboard commits to a sticker listener and can report text changes after a pause.
 * onTextChanged drives the flow: trigger detection runs first, then updateLengthCounter, which
 * reads the public attachedMediaLength, hasInReplyToStatusId and mentions fields and the optional
 * signature field. The constructors read the character limit from the app preferences, and prefs
 * decides in onCreateInputConnection whether Enter keeps the send action.
 */
package com.galvibex.ui.widgets;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.UberSocialPreferences;
import com.twitter.twittertext.TwitterTextParser;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyEditText extends AppCompatEditText
{
	/**
	 * Receives content URIs that a keyboard commits; while it is null, committed images are
	 * refused.
	 */
	private OnStickerSelectedListener mOnStickerSelectedListener;
    /**
     * Characters reserved for attached media, which updateLengthCounter subtracts from the
     * remaining count.
     */
    public int attachedMediaLength;
    public boolean hasInReplyToStatusId;
    public List<String> mentions;
	/**
	 * Stays null when the two-argument constructor runs in layout edit mode, which is why
	 * onCreateInputConnection checks it for null.
	 */
	UberSocialPreferences prefs;

    /**
     * Returns true, meaning the content was taken, only when a sticker listener is registered,
     * after passing it the content URI. False tells the input connection that the commit was not
     * handled.
     */
    boolean dispatchStickerContent(InputContentInfoCompat args)
    {
        boolean result = false;
        if (mOnStickerSelectedListener != null)
        {
            result = true;
            args.getDescription(); // mimetype and other info about the content
            args.getLinkUri();

            Uri contentUri = args.getContentUri();
            mOnStickerSelectedListener.onStickerSelected(contentUri);
        }
        return result;
    }

	public interface OnStickerSelectedListener
    {
        void onStickerSelected(Uri imageUri);
    }

    public interface OnTextChangedListener
	{
		void onTextChanged(CharSequence s, int start, int before, int count);
	}
	
	public static abstract class OnATButtonListener
	{
		abstract public void buttonPress(String at);
	}
	
	public static abstract class OnHashButtonListener
	{
		abstract public void buttonPress(String hash);
	}
	
	public static abstract class OnEmptyTextFieldListener
	{
		abstract public void emptyText();
	}

    private OnTextChangedListener onTextChangedListener;

    /**
     * Replaced on each afterTextChanged and cancelled on each text change, so only the latest
     * pending callback survives.
     */
    private Timer timer = new Timer();
    private final long DELAY = 700; // milliseconds
    /**
     * Either a TextView or a MenuItem; updateLengthCounter ignores any other type.
     */
    private Object charCounterText = null;
    private boolean appendCharLeftText = false;

	private OnATButtonListener myButtonATListener = null;
	private OnHashButtonListener myButtonHashListener = null;
	private OnEmptyTextFieldListener myButtonTextFieldListener = null;
    private TextWatcher textWatcher;
    private EditText signature;
    private int allowedLength;

    public MyEditText(Context context) {
		super(context);
        this.allowedLength = UberSocialApplication.getApp().getPrefs().getCharLimit();
		this.prefs = new UberSocialPreferences(context);
	}
	
	 public int getTextLength() {
	        int length = 0;
	        String tweet = getText().toString();
	        if (tweet != null) {
                length = TwitterTextParser.parseTweet(tweet).weightedLength;
                if(length > 0 && hasInReplyToStatusId) {
					// Text with leading whitespace yields an empty first token, which ends the
					// loop, so nothing is discounted.
					String[] tokens = tweet.split("\\s+");
                    if (tokens != null && tokens.length > 0){
                        for(String token: tokens){
                            if(token != null && token.length() > 0 && token.substring(0,1).equals("@")) {
                                if(mentions != null) {
                                    // A leading mention that isn't in the list stays in the count
                                    // but does not end the scan.
                                    if(mentions.contains(token)) {
                                        length -= token.length();
                                    }
                                }
                                else
                                length -= token.length();
                            } else
                                break;
                        }
                    }
                }
            }
			
	        return length;
	    }

    /**
     * Tells keyboards that GIF, PNG and JPEG are accepted and wraps the connection so committed
     * images reach dispatchStickerContent. Unless the preference disables send-on-enter, the
     * action bits are rewritten to SEND and the no-enter-action flag is cleared.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection ic = super.onCreateInputConnection(editorInfo);
        EditorInfoCompat.setContentMimeTypes(editorInfo, new String[]{"image/gif", "image/png", "image/jpeg"});

        final InputConnection wrapper = InputConnectionCompat.createWrapper(ic, editorInfo, new InputConnectionCompat.OnCommitContentListener() {
            @Override
            public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                boolean supported = true;
                // From API 25, a commit that carries the read-grant flag needs requestPermission
                // before the URI can be read; if that call throws, the commit is refused.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                    try {
                        inputContentInfo.requestPermission();
                    } catch (Exception e) {
                        supported = false;
                    }
                }

                if (supported) {
                    return dispatchStickerContent(inputContentInfo);
                }

                return false;
            }
        });

        UberSocialPreferences prefs = this.prefs;
        if (prefs != null && prefs.isDisableSendOnEnter() == true) {
            return wrapper;
        }

        // Isolating the action bits lets the XOR below remove exactly those bits while keeping the
        // other flags.
        int imeActions = editorInfo.imeOptions&EditorInfo.IME_MASK_ACTION;
        if ((imeActions&EditorInfo.IME_ACTION_SEND) != 0) {
            // clear the existing action
            editorInfo.imeOptions ^= imeActions;
            // set the SEND action
            editorInfo.imeOptions |= EditorInfo.IME_ACTION_SEND;
        }
        // With this flag set, Enter inserts a newline instead of carrying the IME action.
        if ((editorInfo.imeOptions&EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return wrapper;
    }

    /**
     * The last two arguments are the lengths of the changed span before and after the edit, not of
     * the whole text. When characters were added, a trailing '@' or '#' fires its listener.
     * Otherwise the two characters before the cursor are checked for the symbol next to
     * whitespace, with whitespace or the end of the text after the cursor. Example: in "hi #
     * there" with the cursor at 4, sub is " # there", its first two characters trim to "#", and
     * index 4 is a space, so the hash listener fires.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int previousLength, int currentLength)
    {
        super.onTextChanged(s, start, previousLength, currentLength);
        try
        {
            int length = s.length();

            if (currentLength > previousLength && (length > 0))
            {
                String lastChar = s.subSequence(length - 1, length).toString();

                if (lastChar.equals("@"))
                {
                    Log.i("MyEditText", "AT Char detected");
                    if (myButtonATListener != null)
                        myButtonATListener.buttonPress(lastChar);

                }
                else if (lastChar.equals("#"))
                {
                    Log.i("MyEditText", "Hash detected");
                    if (myButtonHashListener != null)
                        myButtonHashListener.buttonPress(lastChar);
                }
                else
                {
                    int position = getSelectionStart();
                    if (position > 0)
                    {
                        String text = s.toString();
                        // At position 1 only the first character is examined; otherwise sub starts
                        // two characters before the cursor.
                        String sub = (position == 1 ? text.substring(0, 1) : text.substring(position - 2));


                        if (sub.length() > 1)
                        {
                            String secondToLastChar = sub.substring(0, 2).trim();
                            boolean isLastCharSpace = (position == text.length() ? true : text.substring(position, position + 1).trim().isEmpty());

                            if (secondToLastChar.equals("#"))
                            {
                                if (isLastCharSpace && myButtonHashListener != null)
                                    myButtonHashListener.buttonPress("#");
                            }
                            else if (secondToLastChar.equals("@"))
                            {
                                if (isLastCharSpace && myButtonATListener != null)
                                    myButtonATListener.buttonPress("@");
                            }

                        }
                        else
                        {
                            // Only reached with the cursor at 1, and it needs a second character;
                            // a one-character text throws here, and the catch below absorbs the
                            // exception.
                            boolean hasSpace = text.substring(1, 2).trim().isEmpty();
                            if (sub.equals("#"))
                            {
                                if (myButtonHashListener != null && hasSpace)
                                    myButtonHashListener.buttonPress("#");
                            }
                            else if (sub.equals("@"))
                            {
                                if (myButtonATListener != null && hasSpace)
                                    myButtonATListener.buttonPress("@");
                            }
                        }


                    }
                }

            }

            // Fires on any edit that removed characters and inserted none.
            if (previousLength > currentLength && currentLength == 0)
            {
                if (myButtonTextFieldListener != null)
                {
                    Log.i("TweetEntryField", "Reset reply status");
                    myButtonTextFieldListener.emptyText();
                }
            }
            updateLengthCounter();

        }
        catch (Exception e)
        {
            // An exception anywhere in the detection above is swallowed, and the counter is still
            // refreshed.
            updateLengthCounter();
        }

    }

    /**
     * Reports changes only after typing pauses. The watcher cancels the pending timer on every
     * change and afterTextChanged schedules a new one. The listener therefore runs once, 700 ms
     * after the last change, with the text as it stood and -1 for the other arguments.
     * java.util.Timer runs the task on its own background thread, not the UI thread. Any watcher
     * added earlier by this method is removed first.
     */
    public void setOntextChangedListener(final OnTextChangedListener onTextChangedListener) {
		this.onTextChangedListener = onTextChangedListener;
		if (textWatcher != null)
			removeTextChangedListener(textWatcher);
		
		textWatcher = new TextWatcher()
		{
	
			@Override
			public void afterTextChanged(final Editable s)
			{
				final String text = s.toString();
				timer = new Timer();
				timer.schedule(new TimerTask()
				{
	
					@Override
					public void run()
					{
						if (MyEditText.this.onTextChangedListener != null) {
							try {
								MyEditText.this.onTextChangedListener.onTextChanged(text, -1, -1, -1);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}, DELAY);
			}
	
			@Override
			public void beforeTextChanged(	CharSequence s, int start, int count,
											int after)
			{
	
			}
	
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// Runs before afterTextChanged for the same edit, so the old task is cancelled
				// before the new one is scheduled.
				if (timer != null)
					timer.cancel();
			}
	
		};
		this.addTextChangedListener(textWatcher);
	}

    /**
     * Remaining equals allowedLength minus getTextLength, attachedMediaLength and the signature's
     * character count, for example 280 - 100 - 23 - 10 = 147. It is written only when a counter
     * target is set and the result doesn't exceed allowedLength, optionally followed by a space
     * and the localized chars-left string. A negative result is still shown.
     */
    public void updateLengthCounter() {
        Integer currentLength = (((allowedLength - getTextLength()) - attachedMediaLength) - (signature != null ? signature.getText().length() : 0));
        if (charCounterText != null && currentLength.intValue() <= allowedLength) {
            if (charCounterText instanceof TextView) {
                ((TextView)charCounterText).setText(currentLength.toString() + (appendCharLeftText ? (" "+getContext().getText(R.string.info_chars_left)) : ""));
            }
            else if (charCounterText instanceof MenuItem) {
                ((MenuItem)charCounterText).setTitle(currentLength.toString() + (appendCharLeftText ? (" "+getContext().getText(R.string.info_chars_left)) : ""));
            }
        }

    }

    public MyEditText(Context ctx, AttributeSet set) {
		super(ctx, set);
        this.allowedLength = UberSocialApplication.getApp().getPrefs().getCharLimit();
		// In the layout editor preferences are not created, so prefs stays null.
		if (!this.isInEditMode())
			this.prefs = new UberSocialPreferences(ctx);
	}

	public MyEditText(Context ctx, AttributeSet attrs, int instyle) {
		super(ctx, attrs, instyle);
        this.allowedLength = UberSocialApplication.getApp().getPrefs().getCharLimit();
		this.prefs = new UberSocialPreferences(ctx);
	}

    public int getAllowedLength() {
        return allowedLength;
    }

    public OnTextChangedListener getOnTextChangedListener() {
        return onTextChangedListener;
    }

    public EditText getSignature() {
        return signature;
    }

    public OnStickerSelectedListener getmOnStickerSelectedListener() {
        return mOnStickerSelectedListener;
    }

    public boolean isAppendCharLeftText() {
        return appendCharLeftText;
    }

    public void moveCursorToTextEnd(){
		this.setSelection(getText().length(),getText().length());
	}
	public void setATKeyListener(OnATButtonListener listener){
		myButtonATListener = listener;
	}

    public void setAllowedLength(int allowedLength) {
        this.allowedLength = allowedLength;
    }

    public void setAppendCharLeftText(boolean appendCharLeftText) {
        this.appendCharLeftText = appendCharLeftText;
    }

    public void setCharCounterText(Object t) {
        charCounterText = t;
    }

    public void setEmptyFieldListener(OnEmptyTextFieldListener listener) {
		myButtonTextFieldListener = listener;
	}
	public void setHashKeyListener(OnHashButtonListener listener){
		myButtonHashListener = listener;
	}

    public void setSignature(EditText signature) {
        this.signature = signature;
    }

    public void setmOnStickerSelectedListener(OnStickerSelectedListener mOnStickerSelectedListener) {
        this.mOnStickerSelectedListener = mOnStickerSelectedListener;
    }
}
