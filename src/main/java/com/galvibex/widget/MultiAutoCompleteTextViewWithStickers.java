/*
 * Adds to a multi-token autocomplete text field the ability to accept GIF content committed by the
 * keyboard and pass its content URI to a registered listener. onCreateInputConnection declares
 * image/gif support and wraps the connection. Committed content then reaches handleStickerCommit,
 * after a read-permission request where the keyboard grants one.
 */
package com.galvibex.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

public class MultiAutoCompleteTextViewWithStickers extends AppCompatMultiAutoCompleteTextView
{

    OnStickerSelectedListener stickerListener;

    public MultiAutoCompleteTextViewWithStickers(Context context)
    {
        super(context);
    }

    /**
     * Returns true only when a listener is set; with none, the commit is reported as not handled
     * and the URI is dropped.
     */
    boolean handleStickerCommit(InputContentInfoCompat inputContentInfo)
    {
        boolean r = false;
        if (stickerListener != null)
        {
            r = true;
            stickerListener.onStickerSelected(inputContentInfo.getContentUri());
        }

        return r;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo)
    {
        InputConnection ic = super.onCreateInputConnection(editorInfo);
        // Only image/gif is advertised as accepted content.
        String[] mimeTypes = {"image/gif"};
        EditorInfoCompat.setContentMimeTypes(editorInfo, mimeTypes);
        return InputConnectionCompat.createWrapper(ic, editorInfo, new InputConnectionCompat.OnCommitContentListener()
        {
            @Override
            public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts)
            {
                // On API 25 and later, granted read access must be requested before the URI is
                // read; a failed request rejects the content before the listener sees it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0)
                {
                    try
                    {
                        inputContentInfo.requestPermission();
                    }
                    catch (Exception e)
                    {
                        return false; // return false if failed
                    }
                }

           return handleStickerCommit(inputContentInfo);
            }
        });
    }

    public MultiAutoCompleteTextViewWithStickers(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MultiAutoCompleteTextViewWithStickers(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    /**
     * Passing null clears the listener, after which committed GIFs are rejected.
     */
    public void setOnStickerSelectedListener(OnStickerSelectedListener listener)
    {
        stickerListener = listener;
    }

    public interface OnStickerSelectedListener
    {

        public void onStickerSelected(Uri uri);
    }

}
