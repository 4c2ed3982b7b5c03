/*
 * Shows a dialog for inserting a hashtag, with suggestions read from the hashtag database, and
 * returns the chosen or typed text through onUserSelect. onCreate wires the input, adapter and
 * buttons, and onStart fills the input with pendingText without starting a suggestion search. The
 * Refresh button rebuilds the stored hashtag list in the background from the cached timeline and
 * then shows a toast. Done, the IME done, go and next actions, and a list selection all call
 * onUserSelect and then dismiss the dialog, while Enter only calls onUserSelect.
 */
package com.galvibex.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.HashtagHelper;
import com.galvibex.ui.adapter.AutoCompleteHashTagsAdapter;
import com.galvibex.ui.widgets.AutoCompliteTextView;
import com.solronex.async.AsyncTask;

import java.util.List;

/**
 * Dialog for hashtag insertion, used instead of {@link com.galvibex.dialog.AutoCompleteDialog}.
 */
public abstract class AutocompleteHashtagsDialog extends AppCompatDialog   {

   AutoCompliteTextView recipientInput;
   Context context;
   /**
    * Unlike AutoCompleteDialog, setText stores the text as given, so a lone "@" is kept.
    */
   String pendingText = "";
   boolean realNameShown = false;
   private UberSocialApplication application;
   /**
    * True by default, so the Done button is relabelled OK unless the flag is cleared before
    * onCreate.
    */
   boolean okLabelEnabled = true;

   public AutocompleteHashtagsDialog(Context context) {
      super(context);

      this.context = context;
   }



   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.dialog_autocomplete);
      setTitle(context.getText(R.string.dialogtitle_autocompletehashtag));

      recipientInput = (AutoCompliteTextView)findViewById(R.id.recipient);

      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


      // Suggestions come from the database returned by the shared TwitterApiPlus instance, not
      // from the application passed to setApplication.
      final AutoCompleteHashTagsAdapter adapter = new AutoCompleteHashTagsAdapter(context,
            TwitterApiPlus.getInstance().getDB());


      recipientInput.setAdapter(adapter);
      recipientInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(@SuppressWarnings("rawtypes") AdapterView listView, View view, int position, long id) {
            // Adapter items are cast to String, so the hashtag text itself goes to onUserSelect.
            AutocompleteHashtagsDialog.this.onUserSelect((String) adapter.getItem(position));

            // Post this to delay dismiss
            recipientInput.postDelayed(new Runnable() {
               @Override
               public void run() {
                  dismiss();
               }
            }, 100);
         }
      });

      Button doneButton =(Button) findViewById(R.id.buttonDone);
      if(okLabelEnabled){
         doneButton.setText(R.string.general_ok);
      }
      doneButton.setOnClickListener(new android.view.View.OnClickListener() {
         public void onClick(View view) {
            onUserSelect(recipientInput.getText().toString());
            dismiss();
         }
      });

      Button refreshButton =(Button) findViewById(R.id.buttonRefresh);
      refreshButton.setText(R.string.dialog_update_hashtags );
      refreshButton.setOnClickListener(new android.view.View.OnClickListener() {

         public void onClick(View view) {
            // Database work runs off the UI thread, and only the toast runs on it afterwards.
            new AsyncTask<Void, Void, List>() {

               @Override
               protected List doInBackground(Void... voids) {
                  // Relies on application having been set through setApplication. Any exception,
                  // including a failure partway through reinsertion, is printed and swallowed,
                  // which can leave the table cleared or only partly refilled.
                  try {

                     // The table is emptied first, so tags no longer found in the stored timeline
                     // disappear from the suggestions.
                     application.getCachedApi().clearHashTags();
                     for (String hashtag : HashtagHelper.extractHashtagsFromTimeline(
                           application.getCachedApi().DBgetTimeline(-1, 0))) {
                        application.getCachedApi().insertHashTag(hashtag);
                     }

                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  return null;
               }

               @Override
               protected void onPostExecute(List o) {
                  // Shown after every run, because doInBackground returns null whether or not it
                  // failed.
                  CrashAvoidanceHelper.showToast(context, CrashAvoidanceHelper.getText(context,R.string.dialog_hashtags_updated), Toast.LENGTH_LONG);

               }
            }.execute();
         }
      });

      Button cancelButton =(Button) findViewById(R.id.buttonCancel);
      cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
         public void onClick(View view) {
            dismiss();
         }
      });
   }


   /**
    * Shared by the editor-action handler and available to subclasses; an empty input is passed on
    * as an empty string.
    */
   public void acceptAndClose(){
      onUserSelect(recipientInput.getText().toString());
      dismiss();
   }

   /*
    * Enter selects the typed text, back dismisses the dialog.
    */
   public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
      // Enter calls onUserSelect but does not dismiss, unlike acceptAndClose.
      if(keyCode == KeyEvent.KEYCODE_ENTER) {
         onUserSelect(recipientInput.getText().toString());
         return true;
      } else if (keyCode == KeyEvent.KEYCODE_BACK) {
         dismiss();
         return true;
      }
      return false;
   }


   @Override
   public void onStart() {

      // We have to avoid autoComplete when setting text. So we set flag and reset it
      // after setting text
      recipientInput.setSearchEnabled(false);
      recipientInput.setText(pendingText);
      recipientInput.requestFocus();
      recipientInput.setSearchEnabled(true);


      try{
         // Puts the caret after the preset text; any failure is ignored.
         recipientInput.setSelection(pendingText.length(),pendingText.length() );
      }catch(Exception ignore){}

      recipientInput.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
         public boolean onEditorAction(android.widget.TextView textView, int actionID,	android.view.KeyEvent keyEvent) {
           // Done, Go and Next all finish the dialog, so whichever action the keyboard shows
           // accepts the text.
           if(actionID == EditorInfo.IME_ACTION_DONE || actionID == EditorInfo.IME_ACTION_GO || actionID == EditorInfo.IME_ACTION_NEXT){
              acceptAndClose();
              return true;
           }
            return false;
         }
      });

    }


  abstract public void onUserSelect(String username);


   abstract public void onRefreshClick();

   public void setText(String textToSet) {
         pendingText = textToSet;
   }


   public void setApplication(UberSocialApplication application) {
      this.application = application;
   }


   /**
    * Stores the flag only; nothing in this dialog reads it.
    */
   public void setShowRealName(boolean shown) {
      realNameShown = shown;
   }


   public void disableUpdateFollowers() {
      okLabelEnabled = true;
   }


}
