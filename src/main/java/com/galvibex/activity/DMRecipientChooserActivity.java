/*
 * Lets the user pick a direct message recipient, either by tapping a follower in a list filtered
 * as they type or by typing a screen name and pressing Done. Both paths go through
 * goToConversation, which starts SingleDirectMessageActivity with the recipient, passes on any
 * shared stream or text from this activity's intent, and finishes with RESULT_OK. When
 * autocomplete is turned off in preferences, there is no list adapter and only the typed name path
 * is available.
 */
package com.galvibex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galvibex.R;
import com.galvibex.SingleDirectMessageActivity;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.User;
import com.galvibex.ui.adapter.AutoCompleteFollowersAdapter;
import com.solronex.helper.UCLogger;

/**
 * Allows user to choose which person to direct messages.
 * Uses an auto-complete text view.
 */
public class DMRecipientChooserActivity extends BaseActionBarActivity {

	private static final String TAG = "DMRecipientChooserActivity";

	private AutoCompleteTextView textRecipient;
	private UberSocialPreferences prefs;
	private ListView mListView;
	private AutoCompleteFollowersAdapter mAdapter;

    private class RecipientsAdapter extends AutoCompleteFollowersAdapter{

        public RecipientsAdapter(Context context) {
            super(context);
            // Sets how many matches the adapter holds per page, using a page size of 10000.
            setItemsPerPage(10000);
        }

        @Override protected int getItemLayoutResource() {
            return R.layout.list_item_dm_recipient;
        }
    }


    @Override protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar calls below depend on one existing once this layout is set.
        setContentView(R.layout.main_dm_recipient_chooser);

        getSupportActionBar().setTitle(R.string.dm_new);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textRecipient = (AutoCompleteTextView) findViewById(R.id.recipient);
        prefs = ((UberSocialApplication) getApplication()).getPrefs();


        mListView = (ListView) findViewById(android.R.id.list);

        if (prefs.isEnableAutocomplete()) {

            mAdapter = new RecipientsAdapter(this);

            // Allowing an empty search lets the filter("") call below fill the list with followers
            // before anything is typed.
            mAdapter.setEmptySearchAllowed(true);
            mAdapter.setShowRealName(true);

            mListView.setAdapter(mAdapter);
            mAdapter.getFilter().filter("");

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					User user = (User) mAdapter.getItem(position);
					// List picks carry the user's id, so the conversation opens with both screen
					// name and id.
					goToConversation(user.getScreenName(), user.getId());
				}

            });

            textRecipient.addTextChangedListener(new TextWatcher(){

                public void afterTextChanged(Editable s) {
                	// Every edit re-filters the list with the full current text; the match count
                	// is only logged.
                	mAdapter.getFilter().filter(textRecipient.getText(), new Filter.FilterListener() {

						public void onFilterComplete(int count) {
							UCLogger.d(TAG, "filtered "+count);
						}
                	});
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        textRecipient.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    // A typed name has no known id, so -1 is passed and only the screen name
                    // reaches the conversation.
                    goToConversation(textRecipient.getText().toString(), -1);
                }

                // Returning true consumes every editor action, including ones other than Done.
                return true;
            }
        });

    }

    private void goToConversation(String recipient, long recipientId){
        Intent sdm = new Intent(this, SingleDirectMessageActivity.class);
        // Needed because the activity is started from the application context below, which is not
        // an activity.
        sdm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sdm.putExtra("EXTRA_ACTION_SCREENNAME", recipient);

        // Only positive ids come from the list; the typed path's -1 leaves the id extra out.
        if (recipientId > 0) {
            // when given from auto-completer
            sdm.putExtra("EXTRA_ACTION_RECIPIENT_ID", recipientId);
        }
        // Asks the conversation screen to close once the message has been sent.
        sdm.putExtra("EXTRA_CLOSE_AFTER_SEND_FLAG", true);

        // Content shared into this chooser is passed on so that the conversation can send it.
        if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
            sdm.putExtra(Intent.EXTRA_STREAM, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
        }
        if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
            sdm.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(Intent.EXTRA_TEXT));
        }

        getApplication().startActivity(sdm);
        setResult(RESULT_OK);

        // The chooser is removed once the conversation starts, so going back does not return here.
        finish();
    }

    @Override public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation just closes the chooser; the superclass still receives the event
            // afterwards.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onPause() {
        super.onPause();
        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard when the screen is paused, using the recipient field's window
        // token.
        imm.hideSoftInputFromWindow(textRecipient.getWindowToken(), 0);
    }

}
