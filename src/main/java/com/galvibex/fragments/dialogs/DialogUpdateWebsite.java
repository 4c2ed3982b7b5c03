/*
 * Shows an editable text dialog prefilled with a user's website and, on OK, hands the entered text
 * to the listener. The User object itself is not modified, so applying the value is left to the
 * listener. setArguments must run before the dialog is created, because the user is dereferenced
 * unconditionally.
 */
package com.galvibex.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.galvibex.R;
import com.galvibex.model.twitter.User;
import com.galvibex.ui.widgets.AlertDialog;

public class DialogUpdateWebsite extends AppCompatDialogFragment {

    private User user;

    private UpdateProfileWebsiteInterface listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.simple_text_entry, null);
        EditText editText = (android.widget.EditText) view.findViewById(R.id.text_edit);
        // A null website shows as an empty field, and the cursor is then placed after any existing
        // text.
        editText.setText((user.website==null)?"":user.website);
        editText.setSelection(editText.getText().length());
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.appicon_ut)
                .setTitle(R.string.dialogtitle_url)
                .setView(view)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Reads the text at click time, so the listener receives what was typed.
                        EditText textField = (android.widget.EditText) view.findViewById(R.id.text_edit);
                        // Without a listener, pressing OK drops the entered text.
                        if(listener!=null){
                            listener.updateUrl(textField.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .create();
    }

    /**
     * Keeps both values in fields, not in the argument Bundle; call it before the dialog is shown.
     */
    public void setArguments(User user, UpdateProfileWebsiteInterface listener){
        this.user = user;
        this.listener = listener;
    }

    public interface UpdateProfileWebsiteInterface{
        public void updateUrl(String text);
    }
}
