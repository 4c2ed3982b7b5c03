/*
 * Extends the AppCompat auto-complete text view so that suggestion filtering can be switched off
 * and on at runtime, while typing keeps working normally.
 */
package com.galvibex.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class AutoCompliteTextView extends AppCompatAutoCompleteTextView {

    /**
     * Filtering is on by default; while false, typed text produces no new suggestion lookups.
     */
    private boolean mIsSearchEnabled = true;

    public AutoCompliteTextView(Context context) {
        super(context);
    }

    public AutoCompliteTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AutoCompliteTextView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    protected void performFiltering(CharSequence charSequence, int i) {
        // When disabled, the superclass is never asked to filter, so the suggestion list is not
        // refreshed.
        if (mIsSearchEnabled) {
            super.performFiltering(charSequence, i);
        }
    }

    public void setSearchEnabled(boolean isSearchEnabled) {
        mIsSearchEnabled = isSearchEnabled;
    }
}
