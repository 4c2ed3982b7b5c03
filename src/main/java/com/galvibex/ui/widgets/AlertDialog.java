package com.galvibex.ui.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The app's alert dialog. Its Builder collects title, message, icon, buttons, view and listeners
 * and applies them to a new dialog on create().
 */
public class AlertDialog extends android.app.AlertDialog
{

    public AlertDialog(Context context)
    {
        super(context);
    }

    public static class Builder
    {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private int iconId;
        private Drawable icon;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private View view;
        private boolean cancelable = true;
        private DialogInterface.OnDismissListener onDismissListener;

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder setTitle(int titleId)
        {
            return setTitle(context.getText(titleId));
        }

        public Builder setTitle(CharSequence title)
        {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageId)
        {
            return setMessage(context.getText(messageId));
        }

        public Builder setMessage(CharSequence message)
        {
            this.message = message;
            return this;
        }

        public Builder setIcon(int iconId)
        {
            this.iconId = iconId;
            return this;
        }

        public Builder setIcon(Drawable icon)
        {
            this.icon = icon;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
        {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener)
        {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
        {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener)
        {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setView(View view)
        {
            this.view = view;
            return this;
        }

        public Builder setView(int layoutResId)
        {
            return setView(LayoutInflater.from(context).inflate(layoutResId, null));
        }

        public Builder setCancelable(boolean cancelable)
        {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener)
        {
            onDismissListener = listener;
            return this;
        }

        public AlertDialog create()
        {
            AlertDialog dialog = new AlertDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (icon != null) {
                dialog.setIcon(icon);
            } else if (iconId != 0) {
                dialog.setIcon(iconId);
            }
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            if (view != null) {
                dialog.setView(view);
            }
            dialog.setCancelable(cancelable);
            if (onDismissListener != null) {
                dialog.setOnDismissListener(onDismissListener);
            }
            return dialog;
        }

        public AlertDialog show()
        {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
