/*
 * Builds a direct-message composer view: a recipient field, a message editor with a character
 * counter, and send, shorten, photo and video buttons. User actions go to a single listener set
 * through setCallback. Every constructor inflates the layout, looks up the child views and then
 * calls initView, which wires the editor and the buttons. The send button is enabled whenever the
 * message has text or the attachment holder is not GONE, and it is recomputed on each edit and
 * each holder visibility change. While attachments are shown, the holder takes the place of the
 * media action row.
 */
package com.galvibex.ui;

import android.content.Context;
import android.net.Uri;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dialog.AutoCompleteDialog;
import com.galvibex.dialog.AutocompleteHashtagsDialog;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.helper.UIHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.ui.adapter.AutoCompleteFollowersAdapter;
import com.galvibex.ui.widgets.MyEditText;
import com.solronex.helper.UCLogger;

public class DirectMessageSentPanel extends LinearLayout implements View.OnClickListener {

    public static final String TAG = DirectMessageSentPanel.class.getSimpleName();
    /**
     * Passed to the editor as its allowed length, and compared against the plain string length in
     * isCharLimitExceeded.
     */
    public static final int DM_CHARS_LIMIT = 10000;
    private AutoCompleteTextView recipientTextView;
    private MyEditText           messageEditText;
    private ImageButton          sentButton;
    private TextView             charsLeftTextView;

    /**
     * Captured at construction. initView reads the autocomplete and real-name flags only once, so
     * later changes do not rewire the editor. setupRecipientText reads autocomplete again when it
     * is called.
     */
    private UberSocialPreferences prefs     = UberSocialApplication.getApp().getPrefs();
    private ImageButton           shortenButton;
    /**
     * May be null; every path that forwards an event checks for null first.
     */
    private DirectMessageSentPanelListener listener;

    private LinearLayout attachmentsHolder;
    private LinearLayout mediaActionsView;
    private ImageView addPhotoButton;
    private ImageView addVideoButton;

    public DirectMessageSentPanel(Context context) {
        super(context);
        // Inflating with this panel as root makes the layout's views children of the panel, which
        // lets the findViewById calls below resolve them. initView must follow the lookups because
        // it dereferences every field found here.
        LinearLayout.inflate(getContext(), R.layout.direct_message_sent_view, this);

        recipientTextView = findViewById(R.id.recipient_autocomplete_text_view);
        addPhotoButton = findViewById(R.id.add_photo_image_view);
        addVideoButton = findViewById(R.id.add_video_image_view);
        messageEditText = findViewById(R.id.message_edit_text);
        sentButton = findViewById(R.id.sent_image_button);
        charsLeftTextView = findViewById(R.id.charsleft_text_view);
        shortenButton = findViewById(R.id.shorten_image_button);

        attachmentsHolder = findViewById(R.id.attachment_media_holder);
        mediaActionsView = findViewById(R.id.media_actions_layout);
        initView();
    }

    public DirectMessageSentPanel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LinearLayout.inflate(getContext(), R.layout.direct_message_sent_view, this);

        recipientTextView = findViewById(R.id.recipient_autocomplete_text_view);
        addPhotoButton = findViewById(R.id.add_photo_image_view);
        addVideoButton = findViewById(R.id.add_video_image_view);
        messageEditText = findViewById(R.id.message_edit_text);
        sentButton = findViewById(R.id.sent_image_button);
        charsLeftTextView = findViewById(R.id.charsleft_text_view);
        shortenButton = findViewById(R.id.shorten_image_button);

        attachmentsHolder = findViewById(R.id.attachment_media_holder);
        mediaActionsView = findViewById(R.id.media_actions_layout);
        initView();
    }

    public DirectMessageSentPanel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LinearLayout.inflate(getContext(), R.layout.direct_message_sent_view, this);

        recipientTextView = findViewById(R.id.recipient_autocomplete_text_view);
        addPhotoButton = findViewById(R.id.add_photo_image_view);
        addVideoButton = findViewById(R.id.add_video_image_view);
        messageEditText = findViewById(R.id.message_edit_text);
        sentButton = findViewById(R.id.sent_image_button);
        charsLeftTextView = findViewById(R.id.charsleft_text_view);
        shortenButton = findViewById(R.id.shorten_image_button);

        attachmentsHolder = findViewById(R.id.attachment_media_holder);
        mediaActionsView = findViewById(R.id.media_actions_layout);
        initView();
    }

    private void initView() {
        // The counter view and the limit are handed to the editor; this panel never writes
        // charsLeftTextView itself.
        messageEditText.setCharCounterText(charsLeftTextView);
        messageEditText.setAllowedLength(DM_CHARS_LIMIT);

        messageEditText.setOnEditorActionListener(new  TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(final TextView text, final int actionId, final KeyEvent event) {
                // Only IME_ACTION_SEND is consumed, and it returns true even when no listener is
                // set; any other action returns false so the editor's default handling continues.
                switch(actionId) {
                    case EditorInfo.IME_ACTION_SEND:
                        if (listener != null) {
                            listener.onIMEActionSendClick();
                        }
                        return true;
                }

                return false;
            }
        });

        messageEditText.setmOnStickerSelectedListener(new MyEditText.OnStickerSelectedListener(){

            @Override
            public void onStickerSelected(Uri link) {
                if (listener != null) {
                    listener.onStickerSelected(link);
                }
            }
        });

        // Enter is consumed on both key down and key up, so the editor does not handle it. The
        // listener is notified only on ACTION_DOWN, giving one call per press.
        messageEditText.setOnKeyListener(new  OnKeyListener(){
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean result = false;
                UCLogger.i(TAG, "textMessage " + keyCode);
                switch(keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        if (listener != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                            listener.onKeyCodeEnterClick();
                        }
                        result = true;
                        break;
                }

                return result;
            }
        });

        // Autocomplete dialogs are hooked only when enabled, but the text-change listener that
        // refreshes the send button is always installed.
        setupMessageTextListeners(prefs.isEnableAutocomplete(), prefs.isEnableRealNames());

        // The same theme iconTintColor tints the send, photo and video icons; the shorten button
        // is left as is.
        DrawableCompat.setTint(sentButton.getDrawable(), ThemeHelper.getColorFromTheme(getContext().getTheme(), R.attr.iconTintColor));

        DrawableCompat.setTint(addPhotoButton.getDrawable(), ThemeHelper.getColorFromTheme(getContext().getTheme(), R.attr.iconTintColor));

        DrawableCompat.setTint(addVideoButton.getDrawable(), ThemeHelper.getColorFromTheme(getContext().getTheme(), R.attr.iconTintColor));

        sentButton.setOnClickListener(this);
        // Computed once here, because the text-change listener only reacts to later edits.
        sentButton.setEnabled(shouldEnableSendButton());
        shortenButton.setOnClickListener(this);
        addPhotoButton.setOnClickListener(this);
        addVideoButton.setOnClickListener(this);
    }

    /**
     * isEnableRealNames is final because the anonymous listener below captures it.
     */
    private void setupMessageTextListeners(boolean isEnableAutocomplete, final boolean isEnableRealNames) {
        if (isEnableAutocomplete) {
            messageEditText.setATKeyListener(new MyEditText.OnATButtonListener() {
                @Override
                public void buttonPress(String text) {

                    AutoCompleteDialog acd = new AutoCompleteDialog(getContext()) {

                        @Override
                        public void onUserSelect(String user) {
                            // Three cases. If the text is longer than one character and ends with
                            // '@', the name, stripped of '@', plus a space is appended to the
                            // whole text: 'hi @' with '@bob' becomes 'hi @bob '. Empty text, or
                            // text not ending in '@', gets '@bob ' inserted at the cursor.
                            if (messageEditText.getText().length() > 1 && messageEditText.getText().subSequence(messageEditText.getText().length() - 1, messageEditText.getText().length()).toString().equals("@")) {
                                messageEditText.setText(messageEditText.getText() + user.replace("@", "") + " ");
                                messageEditText.moveCursorToTextEnd();
                            } else if (messageEditText.getText().length() == 0 || !messageEditText.getText().subSequence(messageEditText.getText().length() - 1, messageEditText.getText().length()).toString().equals("@")) {
                                UIHelper.insertTweetText(messageEditText, "@" + user.replace("@", "") + " ", messageEditText.getSelectionStart());
                            } else {
                                // Reached only when the whole text is the single character '@';
                                // then just 'bob ' goes through addTweetText.
                                UIHelper.addTweetText(messageEditText, user.replace("@", "") + " ");
                            }
                        }
                    };
                    acd.setShowRealName(isEnableRealNames);
                    // Seeds the dialog with the last character only, and only when the text has at
                    // least two characters; a lone '@' leaves the dialog text unset.
                    if (messageEditText.getText().length() > 1) {
                        acd.setText(messageEditText.getText().subSequence(messageEditText.getText().length() - 1, messageEditText.getText().length()).toString());
                    }
                    acd.show();
                }
            });

            messageEditText.setHashKeyListener(new MyEditText.OnHashButtonListener() {
                @Override
                public void buttonPress(String text) {
                    AutocompleteHashtagsDialog acd  = new AutocompleteHashtagsDialog(getContext()) {

                        @Override
                        public void onUserSelect(String user) {
                            // Same three-way choice as the mention picker, but with '#': 'go #'
                            // with 'news' becomes 'go #news ', and a lone '#' sends 'news ' to
                            // addTweetText.
                            if (messageEditText.getText().length() > 1 && messageEditText.getText().subSequence(messageEditText.getText().length() - 1, messageEditText.getText().length()).toString().equals("#")) {
                                messageEditText.setText(messageEditText.getText() + user.replace("#", "") + " ");
                                messageEditText.moveCursorToTextEnd();
                            } else if (messageEditText.getText().length() == 0 || !messageEditText.getText().subSequence(messageEditText.getText().length() - 1, messageEditText.getText().length()).toString().equals("#")) {
                                UIHelper.insertTweetText(messageEditText, "#" + user.replace("#", "") + " ", messageEditText.getSelectionStart());
                            } else {
                                UIHelper.addTweetText(messageEditText, user.replace("#", "") + " ");
                            }
                        }

                        @Override
                        public void onRefreshClick() {

                        }
                    };
                    acd.setApplication(UberSocialApplication.getApp());
                    // Unlike the mention dialog, the seed falls back to '#' when the text is
                    // shorter than two characters.
                    if (messageEditText.getText().length() > 1) {
                        acd.setText(messageEditText.getText().subSequence(messageEditText.getText().length() - 1, messageEditText.getText().length()).toString());
                    } else {
                        acd.setText("#");
                    }
                    acd.show();
                }
            });
        }

        messageEditText.setOntextChangedListener(new MyEditText.OnTextChangedListener(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so deleting the last character disables sending again unless
                // an attachment is shown.
                DirectMessageSentPanel.this.sentButton.setEnabled(shouldEnableSendButton());
            }
        });
    }

    private boolean shouldEnableSendButton() {
        // Any visibility other than GONE counts as an attachment, INVISIBLE included, whether or
        // not the holder has children. An empty message with a visible holder enables send; an
        // empty message with a GONE holder disables it.
        boolean containsPhotoAttachment = attachmentsHolder.getVisibility() != GONE;
        boolean hasMessage = messageEditText.getTextLength() > 0;

        return containsPhotoAttachment || hasMessage;
    }

    public void addAttachment(ImageView imageView) {
        // Showing the holder also hides the media row and re-evaluates send, so one attachment
        // alone enables sending.
        attachmentsHolder.addView(imageView);
        setAttachmentMediaHolderVisibility(true);
    }

    public void clear() {
        messageEditText.setText("");
        // Hiding the holder also discards all attachment views, so clearing removes both text and
        // media.
        setAttachmentMediaHolderVisibility(false);
    }

    @Override
    public void onClick(View view) {
        // Clicks are matched by view identity against the four buttons registered in initView;
        // with no listener set, every click is ignored.
        if (listener != null) {
            if (view == sentButton) {
                if (listener != null) {
                    listener.onSentButtonClick();
                }
            } else if (view == shortenButton) {
                if (listener != null) {
                    listener.onShortenButtonClick(messageEditText);
                }
            } else if (view == addPhotoButton) {
                if (listener != null) {
                    listener.onAddPhotoButtonClick();
                }
            } else if (view == addVideoButton) {
                if (listener != null) {
                    listener.onAddVideoButtonClick();
                }
            }
        }
    }

    /**
     * The holder is hidden only once its last attachment has been removed.
     */
    public void removeAttachment(View view) {
        attachmentsHolder.removeView(view);
        // With two attachments, removing one keeps the holder shown; removing the second hides it
        // and brings the media row back.
        if (attachmentsHolder.getChildCount() == 0) {
            setAttachmentMediaHolderVisibility(false);
        }
    }

    public void setAttachmentMediaHolderVisibility(final boolean visible) {
        // The holder and the media action row take turns: whenever one is VISIBLE the other is
        // GONE.
        if(visible) {
            attachmentsHolder.setVisibility(VISIBLE);
            mediaActionsView.setVisibility(GONE);
        } else {
            attachmentsHolder.setVisibility(GONE);
            // Hiding always empties the holder, so a hidden holder keeps no stale attachment
            // views.
            attachmentsHolder.removeAllViews();
            mediaActionsView.setVisibility(VISIBLE);
        }

        // Evaluated last, after the visibility change, because shouldEnableSendButton reads the
        // holder's new visibility.
        sentButton.setEnabled(shouldEnableSendButton());
    }

    public void setupRecipientText(AutoCompleteFollowersAdapter adapter) {
        // Nothing is attached when autocomplete is off, leaving the recipient field with no
        // adapter or listeners. initView does not call this; the owner must.
        if (prefs.isEnableAutocomplete()) {
            recipientTextView.setAdapter(adapter);
            recipientTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        listener.onRecipientClick(position);
                    }
                }
            });

            recipientTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocused) {
                    if (listener != null) {
                        // Sends the current recipient text with each focus change; when focus is
                        // lost, for example, the listener gets whatever was typed.
                        listener.onRecipientFocusChanged(hasFocused, recipientTextView.getText().toString());
                    }
                }
            });
        }
    }

    public View getAttachmentChildByNumber(int number) {
        // Returns null for an index outside 0 to count minus one, as ViewGroup.getChildAt does.
        return attachmentsHolder.getChildAt(number);
    }

    public int getAttachmentCount() {
        return attachmentsHolder.getChildCount();
    }

    public MyEditText getMessageEditText() {return messageEditText;}

    public String getMessageText() {
        return messageEditText.getText().toString();
    }

    public String getRecipientText() {
        return recipientTextView.getText().toString();
    }

    public IBinder getRecipientWindowToken() {
        return recipientTextView.getWindowToken();
    }

    public boolean isCharLimitExceeded () {
        // Compares the char count of the plain text, independently of the editor's counter: 10000
        // characters gives false, 10001 gives true.
        return messageEditText.getText().toString().length() > DM_CHARS_LIMIT;
    }

    public void setCallback(DirectMessageSentPanelListener listener) {
        // Replaces any earlier listener; passing null silences every callback.
        this.listener = listener;
    }

    public void setMessageText(String message) {
        messageEditText.setText(message);
    }

    public void setRecipientText(String text) {
        recipientTextView.setText(text);
    }

    public void setResultMessageText(String url) {
        // Appends a space and the given text: 'see' with 'abc' becomes 'see abc', and an empty
        // message gets a leading space.
        messageEditText.setText(messageEditText.getText()+" "+url);
    }

    /**
     * Implemented by the panel's owner; each method matches one view event above, and
     * onShortenButtonClick receives the editor itself rather than its text.
     */
    public interface DirectMessageSentPanelListener {
        public void onRecipientClick(int position);
        public void onRecipientFocusChanged(final boolean hasFocused, final String currentRecipient);
        public void onShortenButtonClick(MyEditText messageEditText);
        public void onSentButtonClick();
        public void onStickerSelected(Uri uri);
        public void onIMEActionSendClick();
        public void onKeyCodeEnterClick();
        public void onAddPhotoButtonClick();
        public void onAddVideoButtonClick();
    }

}
