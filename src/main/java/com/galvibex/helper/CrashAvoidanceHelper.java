/*
 * Wraps Android string lookups, dialogs and toasts so that any exception they throw is logged and
 * swallowed. String lookups fall back to the text "Activity not attached." when the lookup throws,
 * and the Context versions return null for a null context or the id -1. Toast methods that take an
 * Activity post to its UI thread; the Context ones show on the calling thread.
 */
package com.galvibex.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.galvibex.fragments.base.BaseUberSocialFragment;
import com.solronex.helper.UCLogger;

public class CrashAvoidanceHelper {

    private static final String TAG = CrashAvoidanceHelper.class.getSimpleName();

    /**
     * The id -1 is treated as "no resource" and yields null, as does a null context.
     */
    public static String getString(final Context context, final int id) {
        Object val;
        if (context != null && id != -1) {
            try {
                val = context.getString(id);
            } catch (Exception e) {
                UCLogger.i(TAG, "Get String by id failed");
                e.printStackTrace();
                val = "Activity not attached.";
            }
        } else {
            val = null;
        }

        // val only ever holds a String or null, so this cast cannot fail.
        return (String) val;
    }

    public static CharSequence getText(final Context context, final int id) {

        CharSequence val;

        if (context != null && id != -1) {
            try {
                val = context.getText(id);
            } catch (Exception e) {
                UCLogger.i(TAG, "Get text by id failed");
                e.printStackTrace();
                val = "Activity not attached.";
            }
        } else
            val = null;

        return val;
    }

    /**
     * A null activity throws inside the try and is only logged.
     */
    public static void showDialog(final Activity activity, final int id) {
        try {
            activity.showDialog(id);
        } catch (Exception e) {
            e.printStackTrace();
            UCLogger.i(TAG, "Show dialog failed " + id);
        }
    }

    /**
     * Posts the toast to the activity's UI thread so it can be called from any thread; a null
     * activity or empty text does nothing.
     */
    public static void showToast(final Activity activity, final CharSequence text) {
        if (activity != null && !TextUtils.isEmpty(text))
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                UCLogger.i(TAG, "Show toast failed");
                e.printStackTrace();
            }
    }

    public static String getString(final BaseUberSocialFragment fragment, final int id) {
        Object val;
        if (fragment != null && id != -1) {

            try {
                val = fragment.getString(id);
            } catch (Exception e) {
                UCLogger.i(TAG, "Get String by id failed");
                e.printStackTrace();
                val = "Activity not attached.";
            }
        } else {
            val = null;
        }

        return (String) val;
    }

    /**
     * Unlike the Context version, the id -1 is not filtered out here and goes straight to
     * fragment.getText; any exception there becomes the fallback text.
     */
    public static CharSequence getText(final BaseUberSocialFragment fragment, final int id) {
        CharSequence val = null;

        if (fragment != null) {

            try {
                val = fragment.getText(id);
            } catch (Exception e) {
                UCLogger.i(TAG, "Get text by id failed");
                e.printStackTrace();
                val = "Activity not attached.";
            }
        }

        return val;
    }

    /**
     * Any exception from show, including one caused by a null dialog, is logged and swallowed.
     */
    public static void showDialog(final Dialog dialog) {
        try {
            dialog.show();
        } catch (Exception e) {
            UCLogger.i(TAG, "Show dialog failed");
            e.printStackTrace();
        }
    }

    public static void showToast(final Activity activity, final String text) {

        if (activity != null && !TextUtils.isEmpty(text)) {

            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                UCLogger.i(TAG, "Show toast failed");
                e.printStackTrace();
            }
        }
    }


    /**
     * Only positive resource ids are shown; 0 and negative values are ignored.
     */
    public static void showToast(final Activity activity, @StringRes final int text) {

        if (activity != null && text > 0) {

            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                UCLogger.i(TAG, "Show toast failed");
                e.printStackTrace();
            }
        }
    }

    /**
     * Defaults to Toast.LENGTH_LONG.
     */
    public static void showToast(final Context context, final CharSequence text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    /**
     * Shows without posting to a UI thread; an exception thrown on a thread that cannot show
     * toasts is caught and printed.
     */
    public static void showToast(final Context context, final CharSequence text, final int duration) {
        if (context != null && !TextUtils.isEmpty(text)) {
            try {
                Toast.makeText(context, text, duration).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
