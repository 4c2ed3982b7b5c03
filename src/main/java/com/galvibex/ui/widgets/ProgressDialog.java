/*
 * Platform progress dialog that, below API 21, makes its window background transparent each time
 * the dialog starts.
 */
package com.galvibex.ui.widgets;

import android.content.Context;
import android.os.Build;

public class ProgressDialog extends android.app.ProgressDialog
{

    public ProgressDialog(Context context)
    {
        super(context);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            super.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    public ProgressDialog(Context context, int theme) {
        super(context, theme);
    }
}
