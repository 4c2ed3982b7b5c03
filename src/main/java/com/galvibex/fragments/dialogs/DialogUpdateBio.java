/*
 * Shows an editable text dialog prefilled with a user's description. On OK it writes the entered
 * text back into that User and then passes it to the listener. Callers must call setArguments
 * before the dialog is created, because onCreateDialog reads the user without a null check.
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

public class DialogUpdateBio extends AppCompatDialogFragment {

    /**
     * Shared with the caller, and OK changes its description in place.
     */
    private User user;

    /**
     * Optional; when it is null, OK updates only the User.
     */
    private UpdateProfileBioInterface listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.simple_text_entry, null);
        EditText editText = (android.widget.EditText) view.findViewById(R.id.text_edit);
        // A null description shows as an empty field.
        editText.setText((user.description==null)?"":user.description);
        // Puts the cursor after the existing text so that typing appends to it.
        editText.setSelection(editText.getText().length());
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.appicon_ut)
                .setTitle(R.string.dialogtitle_bio)
                .setView(view)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Reads the field at click time, so the edited text is used rather than
                        // the prefilled value.
                        EditText textField = (android.widget.EditText) view.findViewById(R.id.text_edit);
                        // Assigned before the listener is notified, so the User holds the new text
                        // even when no listener is set.
                        user.description = textField.getText().toString();
                        if(listener!=null){
                            listener.updateBio(textField.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .create();
    }

    /**
     * Stores both values in fields, not in the fragment's argument Bundle, and must run before the
     * dialog is shown.
     */
    public void setArguments(User user, UpdateProfileBioInterface listener){
        this.user = user;
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public interface UpdateProfileBioInterface{
        public void updateBio(String text);
    }
}
