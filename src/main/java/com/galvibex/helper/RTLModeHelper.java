/*
 * Applies right-to-left or left-to-right layout direction, text direction, gravity and
 * compound-drawable placement to views, deciding RTL from the application's current configuration
 * rather than from each view. Every setter first checks its target view for null; the boolean ones
 * return false for null and true once applied.
 */
package com.galvibex.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvibex.UberSocialApplication;

public class RTLModeHelper {

    /**
     * Resolved once at class load from the application object, which must exist before this class
     * is first used.
     */
    private static Context context = UberSocialApplication.getApp();

    public static boolean isRTLMode(View layout) {

        boolean isRTL = false;
        // The view is only null-checked; a null view gives false, otherwise the answer comes from
        // the app-wide layout direction.
        if (layout == null) return isRTL;

        Configuration config = context.getResources().getConfiguration();
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            isRTL = true;
        }
        return isRTL;
    }

    public static final boolean setRTLModeToView(View view) {
        return setRTLModeToView(view, true);
    }

    public static final boolean setRTLModeToView(View view, boolean isRtlToTextDirection) {
        if (view == null) return false;

        // LOCALE makes the view follow the current locale's direction instead of a fixed one.
        view.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        if (isRtlToTextDirection) {
            view.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }
        return true;
    }

    public static final boolean setLTRTextDirection(View view) {
        if (view == null) return false;

        view.setTextDirection(View.TEXT_DIRECTION_LTR);
        return true;
    }

    public static final boolean setupRTLModeToEditText(EditText view) {
        if (view == null) return false;

        // Unlike setRTLModeToView, this fixes an explicit direction taken from the current
        // configuration.
        if (isRTLMode(view)) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        return true;
    }

    public static void setupRTLModeToReplyTo(TextView replyToTxtView, Drawable replyDrawable) {
        if (replyToTxtView == null || replyDrawable == null) return;

        // The drawable goes in slot 2 (right of left, top, right, bottom) in RTL and slot 0
        // otherwise; alpha 150 of 255 dims it.
        if (RTLModeHelper.isRTLMode(replyToTxtView)) {
            replyToTxtView.setCompoundDrawablesWithIntrinsicBounds(null, null, replyDrawable, null);
            replyToTxtView.getCompoundDrawables()[2].setAlpha(150);
        } else {
            replyToTxtView.setCompoundDrawablesWithIntrinsicBounds(replyDrawable, null, null, null);
            replyToTxtView.getCompoundDrawables()[0].setAlpha(150);
        }
    }

    public static void setupRTLGravityToTextView(View layout, TextView textView) {
        if (textView == null) return;

        // A null layout reads as not RTL, so the text aligns to START.
        if (isRTLMode(layout)) {
            textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        } else {
            textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
    }

    public static void setupRTLGravityToEditText(View layout, EditText editText) {
        if (editText == null) return;

        if (isRTLMode(layout)) {
            editText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        } else {
            editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
    }
}
