/*
 * Shows an editable text dialog prefilled with a user's location and, on OK, passes the entered
 * text to the listener. Unlike the bio dialog it leaves the User unchanged, so applying the value
 * is up to the listener. setArguments must run before the dialog is created, since the user is
 * read without a null check.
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

public class DialogUpdateLocation extends AppCompatDialogFragment {

    private User user;

    private UpdateProfileLocationInterface listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.simple_text_entry, null);
        EditText editText = (android.widget.EditText) view.findViewById(R.id.text_edit);
        // A null location shows as empty, and the next line moves the cursor to the end of the
        // text.
        editText.setText((user.location==null)?"":user.location);
        editText.setSelection(editText.getText().length());
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.appicon_ut)
                .setTitle(R.string.dialogtitle_location)
                .setView(view)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Reads the field when OK is pressed, so the listener gets the edited text
                        // rather than the prefilled value.
                        EditText textField = (android.widget.EditText) view.findViewById(R.id.text_edit);
                        // With a null listener the entered text is simply discarded.
                        if(listener!=null){
                            listener.updateManualLocation(textField.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .create();
    }

    /**
     * Stores both values in fields rather than in the argument Bundle; user must be non-null
     * before onCreateDialog runs.
     */
    public void setArguments(User user, UpdateProfileLocationInterface listener){
        this.user = user;
        this.listener = listener;
    }

    public interface UpdateProfileLocationInterface{
        public void updateManualLocation(String text);
    }
}
