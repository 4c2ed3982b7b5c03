/*
 * Small working replacement for the floatingsearchview library's FloatingSearchView
 * (com.arlib.floatingsearchview), written from the app's callers: a one-line search box that
 * reports the search action (IME "search" or Enter) to its OnSearchListener. android:hint in the
 * layout is shown as the hint. No suggestion list.
 */
package com.arlib.floatingsearchview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public class FloatingSearchView extends FrameLayout {

    public interface OnSearchListener {
        void onSuggestionClicked(SearchSuggestion searchSuggestion);

        void onSearchAction(String currentQuery);
    }

    private final EditText queryInput;
    private OnSearchListener searchListener;

    public FloatingSearchView(Context context) {
        this(context, null);
    }

    public FloatingSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        queryInput = new EditText(context);
        queryInput.setSingleLine(true);
        queryInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
            queryInput.setHint(a.getText(0));
            a.recycle();
        }
        queryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) {
                    return false;
                }
                // Enter arrives as down and up: search once, on the down.
                if (enter && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                if (searchListener != null) {
                    searchListener.onSearchAction(getQuery());
                }
                return true;
            }
        });
        addView(queryInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public String getQuery() {
        return queryInput.getText().toString();
    }

    public void setSearchText(CharSequence text) {
        queryInput.setText(text);
        queryInput.setSelection(queryInput.length());
    }

    public void clearQuery() {
        queryInput.setText("");
    }

    public void setOnSearchListener(OnSearchListener listener) {
        searchListener = listener;
    }
}
