/*
 * Shows a dialog where the user picks a recipient by typing a name or choosing one of the friend
 * suggestions, and hands the result to the subclass through onUserSelect. onCreate wires the
 * views, the suggestion adapter and the buttons, and onStart puts the preset text into the input
 * each time the dialog is shown. The Refresh button toggles a friends sync started by
 * onRefreshClick. That sync reports back through the listener built in setupUIInteractionListener,
 * which shows the progress panel, hides Done and Cancel, and disables the input until the sync
 * ends. setText, disableUpdateFollowers and setShowkeyboard take effect only if called before the
 * dialog is created or shown.
 */
package com.galvibex.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.AutoCompleteHelper;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.legacytasks.SyncFriendsTask;
import com.galvibex.net.legacytasks.base.UIInteractionListener;
import com.galvibex.ui.adapter.AutoCompleteFriendsAdapter;
import com.galvibex.ui.widgets.AutoCompliteTextView;

public abstract class AutoCompleteDialog extends AppCompatDialog {

   ProgressBar progressBar;
   FrameLayout progressLayout;
   Button doneButton, refreshButton, cancelButton;
   TextView progressText;
   Context context;

   /**
    * Text placed in the input by onStart; an empty string leaves the input blank with the caret at
    * position 0.
    */
   String pendingText = "";
   AutoCompliteTextView recipientInput;
   AutoCompleteFriendsAdapter friendsAdapter;
   /**
    * Read only in onCreate, so disableUpdateFollowers has to be called before the dialog is
    * created to hide the Refresh button.
    */
   boolean updatesDisabled = false;
   private UberSocialApplication application;
   UIInteractionListener interactionListener;
   /**
    * Non-null while a sync started from the Refresh button is running; the Refresh handlers use it
    * to choose between stopping and starting.
    */
   SyncFriendsTask syncTask;
   /**
    * Read on every adapter refresh, so changing it while the dialog is open affects the next
    * suggestion update.
    */
   boolean showKeyboard = true;

   public AutoCompleteDialog(Context context) {
      super(context);

      this.context = context;
   }

   /**
    * The account is null when there is no application or cached API, and it is still passed to the
    * helper. The returned task is kept so the Refresh button can cancel it, and the shared
    * interaction listener is what lets the task drive the progress views.
    */
   private void onRefreshClick() {
      TwitterApiPlus api = application != null ? application.getCachedApi() : null;
      TwitterAccount account = api != null ? api.getAccount() : null;
      syncTask = AutoCompleteHelper.updateFriends(interactionListener, null, null, account);
   }

   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Replaces any application passed to setApplication before the dialog was created.
      application = UberSocialApplication.getApp();
      application.getCachedApi();

      setContentView(R.layout.dialog_autocomplete);
      // Must run before any Refresh click, because onRefreshClick passes interactionListener to
      // the sync task.
      setupUIInteractionListener();
      setTitle(context.getText(R.string.dialogtitle_autocomplete));

      recipientInput = findViewById(R.id.recipient);

      progressBar = findViewById(R.id.progressbar);
      progressLayout = findViewById(R.id.progress_layout);
      progressText = findViewById(R.id.progresstext);


      // Asks for the soft keyboard to open with the dialog; the adapter override below can hide it
      // again when showKeyboard is false.
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

      final AutoCompleteFriendsAdapter adapter = new AutoCompleteFriendsAdapter(getContext()) {
         @Override
         public void notifyDataSetChanged() {
            // Only when the keyboard is not wanted and there is at least one suggestion is the
            // keyboard closed, so the list is not covered; with zero results nothing changes.
            if (!showKeyboard && getCount() > 0) {
               InputMethodManager imm =
                     (InputMethodManager) AutoCompleteDialog.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
               View view = getCurrentFocus();
               if (view != null) {
                  imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
               }
            }
            super.notifyDataSetChanged();
         }
      };

      adapter.setShowRealName(application.getPrefs().isEnableRealNames());


      recipientInput.setAdapter(adapter);
      recipientInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(@SuppressWarnings("rawtypes") AdapterView listView, View view, int position, long id) {
            if (adapter != null && adapter.getItem(position) != null) {
               // Passes the selected User's screenName, not the text typed in the input.
               onUserSelect(((User) adapter.getItem(position)).screenName);

               // Post this to delay dismiss
               recipientInput.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     dismiss();
                  }
               }, 100);
            }
         }
      });

      doneButton = findViewById(R.id.buttonDone);
      doneButton.setOnClickListener(new android.view.View.OnClickListener() {
         public void onClick(View view) {
            // Uses the raw typed text, so an empty input reaches onUserSelect as an empty string.
            onUserSelect(recipientInput.getText().toString());
            dismiss();
         }
      });

      refreshButton = findViewById(R.id.buttonRefresh);

      if (updatesDisabled) {
         refreshButton.setVisibility(View.GONE);
      } else {
         refreshButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {

               // if sync is running, stop it
               if (syncTask != null) {
                  syncTask.cancel(true);
                  syncTask = null;
                  refreshButton.setText(R.string.refresh_list_of_followers);

                  // if there is no sync - start it
               } else {
                  AutoCompleteDialog.this.onRefreshClick();
                  refreshButton.setText(R.string.dialogtitle_autocomplete_stop);
               }
            }
         });
      }

      cancelButton = findViewById(R.id.buttonCancel);

      cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
         public void onClick(View view) {
            dismiss();
         }
      });
   }

   /*
    * Enter selects the typed text, back dismisses the dialog.
    */
   public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
      // Enter calls onUserSelect but leaves the dialog open, unlike the Done button and the IME
      // done action.
      if (keyCode == KeyEvent.KEYCODE_ENTER) {
         onUserSelect(recipientInput.getText().toString());
         return true;
      } else if (keyCode == KeyEvent.KEYCODE_BACK) {
         dismiss();
         return true;
      }
      return false;
   }

   @Override public void onStart() {
      // Runs on every show, so text typed in an earlier showing is replaced by pendingText.
      recipientInput.setText(pendingText);
      recipientInput.requestFocus();

      try {
         // Puts the caret after the preset text, for example at offset 4 for "@bob"; any failure
         // is ignored and the caret stays where setText left it.
         recipientInput.setSelection(pendingText.length(), pendingText.length());
      } catch (Exception ignore) {}

      recipientInput.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
         public boolean onEditorAction(android.widget.TextView textView, int actionID, android.view.KeyEvent keyEvent) {
            if (actionID == EditorInfo.IME_ACTION_DONE) {
               onUserSelect(recipientInput.getText().toString());
               dismiss();
               return true;
            }
            return false;
         }
      });
   }

   /**
    * If set to true, will show real names for users.
    */
   public void setShowRealName(boolean shown ) {
      if(this.friendsAdapter != null ) {
         this.friendsAdapter.setShowRealName(shown);
      }
   }

   public abstract void onUserSelect(String username);

   public void setText(String textToSet) {
      // A lone "@" is dropped so the input starts empty, while "@bob" is kept unchanged. textToSet
      // must not be null because equals is called on it.
      if (!textToSet.equals("@")) {
         pendingText = textToSet;
      } else {
         pendingText = "";
      }
   }

   public void setApplication(UberSocialApplication application) {
      this.application = application;
   }

   private void setupUIInteractionListener() {
      this.interactionListener = new UIInteractionListener() {


         @Override
         public void showLoadingBar(int progress, String textToDisplay) {
         }

         @Override
         public void showMessage(int messageText, String txt) {
         }

         @Override
         public void updateTimeline() {
         }

         @Override
         public void hideLoadingBar() {
         }

         @Override
         public void updateLoadingBarProgress(int progress) {
            // For example, progress 40 sets the bar to 40 and the label to "40%".
            Log.i("AutoCompleteDialog","Progess "+progress );
            progressBar.setProgress(progress);
            progressText.setText(progress+"%");

         }

         @Override
         public void redrawTimeline() {
         }

         @Override
         public void showErrorDialog(int messageResID, int actionResID, String txt) {
         }

         @Override
         public void showModalLoadingDialog(int messageText, String messageCustomText) {
            // show the progress layout and hide the dialog buttons
            progressLayout.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);

            // disable username edit box while syncing
            recipientInput.setEnabled(false);
         }

         @Override
         public void hideModalLoadingDialog() {
            progressLayout.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            // Clears the flag that hid the Refresh button, so a later onCreate would show it
            // again.
            updatesDisabled = false;
            syncTask = null;

            refreshButton.setText(R.string.refresh_list_of_followers);
            // Installs the same start and stop toggle as onCreate, with syncTask already null, so
            // the next click starts a new sync.
            refreshButton.setOnClickListener(new android.view.View.OnClickListener() {
               public void onClick(View view) {
                  // if sync is running, stop it
                  if (syncTask != null) {
                     syncTask.cancel(true);
                     syncTask = null;
                     refreshButton.setText(R.string.refresh_list_of_followers);

                     // if there is no sync - start it
                  } else {
                     AutoCompleteDialog.this.onRefreshClick();
                     refreshButton.setText(R.string.dialogtitle_autocomplete_stop);
                  }
               }
            });


            // enable username edit box after sync is done
            recipientInput.setEnabled(true);

         }

         @Override
         public CharSequence getTxt(int id) {
            // Resolves strings through the Context given to the constructor.
            return context.getText(id);
         }
      };

   }

   public void disableUpdateFollowers() {
      updatesDisabled = true;
   }

   public void setShowkeyboard(boolean showKeyboard){
      this.showKeyboard = showKeyboard;
   }
}
