/*
 * Shows a dialog for typing a hashtag, with suggestions taken from the local SQLite "hashtags"
 * table. onCreate attaches FollowersAdapter, whose HashtagsFilter runs a prefix query as the text
 * changes and publishes a list of strings that the adapter draws as text rows. Subclasses get the
 * typed text through onUserSelect on the keyboard Done action or Enter, or the chosen hashtag on a
 * list tap. Because disableRefresh starts true, onCreate hides the refresh button and its
 * onRefreshClick handler is never attached unless that field is set false before the dialog is
 * first shown.
 */
package com.torviren;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torviren.misc.TwitterApiPlus;

import java.util.ArrayList;

public abstract class AutocompleteHashtagsDialog extends Dialog {
	AutoCompleteTextView textRecipient;
	boolean showrealname = false;
	String preloadtext = "";
	Context ctx;
	/**
	 * Starts true, so the refresh button is hidden; disableUpdateFollowers only sets it true
	 * again.
	 */
	boolean disableRefresh = true;
	SQLiteDatabase db;

	public AutocompleteHashtagsDialog(Context context) {
		super(context);
		this.ctx = context; 
		db = TwitterApiPlus.getDB(context);
	}
	
	public void setText(String text) {
    	// Text is kept exactly as given, including a lone "@"; onStart loads it on each show.
    	preloadtext = text;
    }
	
	public void setShowRealName(boolean showrealname) {
		this.showrealname = showrealname;
	}
	
    @Override
    public void onStart(){
        textRecipient.setText(preloadtext);
        textRecipient.requestFocus();
        try {
          // Places the cursor after the last character; any exception from setSelection is
          // swallowed.
          textRecipient.setSelection(preloadtext.length(), preloadtext.length());
        }catch (Exception e) {}
        textRecipient.setOnEditorActionListener(new TextView.OnEditorActionListener() {	
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The Done action hands the raw typed text to onUserSelect, then closes the
				// dialog.
				if (actionId == EditorInfo.IME_ACTION_DONE) {	
					onUserSelect(textRecipient.getText().toString());
					dismiss();
					handled = true;
				}
				return handled;
		    }
		});
    }
  
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Consume the ENTER KEY just to make sure it
        // doesn't reach the parent activity
    	boolean handled = false;
		// Enter passes the typed text to onUserSelect but does not dismiss; other keys except Back
		// return false.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {	
			onUserSelect(textRecipient.getText().toString());
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
			handled = true;
		}
			
		return handled;
    }    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_autocomplete);
        setTitle(ctx.getText(R.string.dialogtitle_autocompletehashtag));
       
        textRecipient = (AutoCompleteTextView) findViewById(R.id.recipient);
        // Requests that the soft keyboard be shown when the window gets focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        final FollowersAdapter followersAdapter = new FollowersAdapter(ctx);
        textRecipient.setAdapter(followersAdapter);
        textRecipient.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
			   // The tapped row's hashtag string is passed on as-is, then the dialog closes.
			   onUserSelect((String) followersAdapter.getItem(position));
			   dismiss();
			}
        });
        
        Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
        // With the default true flag this branch hides the button, so the listener below is
        // attached only if disableRefresh was cleared before onCreate.
        if (disableRefresh)
        	buttonRefresh.setVisibility(View.GONE);
        else
	        buttonRefresh.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					onRefreshClick();
					dismiss();
				}
			});
        
        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
    }
    
    public abstract void onUserSelect(String user);
    public abstract void onRefreshClick();

    /**
     * Rows are whatever list HashtagsFilter last published into filter.hashtags.
     */
    public class FollowersAdapter extends BaseAdapter implements  ListAdapter, Filterable {
        private Context mContext;
        HashtagsFilter filter;

        public FollowersAdapter(Context c) {
            mContext = c;
            filter = new HashtagsFilter();
        }
        
        /**
         * return the amount of elements in the group to be displayed
         */
        public int getCount() {
            // The count is read straight from the last published list.
            return filter.hashtags.size();
        }
        /**
         * return one hashtag.
         */
        public Object getItem(int position) {
            Object item = null;
            try {
                // A position outside the list leaves item null instead of throwing.
                item = filter.hashtags.get(position);
            } catch (Exception ex) {};
            return item;
        }
        /**
         * the id for a hashtag is its position.
         */
        public long getItemId(int position) {
            // Ids are positions, so the same hashtag at different positions gets different ids
            // across filter results.
            return position;
        }
        
        /**
         * creates a new View for each item
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; a fresh row is built on every call, and a failing lookup
            // leaves it blank.
            TextView v = new TextView(mContext);
            v.setPadding(5, 15, 5, 10);
            v.setHeight(60);
            v.setTextSize(16);
            v.setTextColor(mContext.getResources().getColor(R.color.listview_background));

            try {
                String hashtag = (String) getItem(position);
                v.setText(hashtag);
            } catch (Exception ex) {};
            return v;
        }

		@Override
		public Filter getFilter() {
			return filter;
		}
		
		/**
		 * performFiltering runs on Filter's worker thread and publishResults on the UI thread;
		 * hashtags is written only in publishResults.
		 */
		public class HashtagsFilter extends Filter {
			ArrayList<String> hashtags;
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {	
				ArrayList<String> newhashtags = new ArrayList<String>();
				if (constraint != null) {
					// Apostrophes become spaces because search sits inside a single-quoted SQL
					// literal; e.g. "rock'n" becomes "rock n", matching hashtags that start with
					// it.
					String search = constraint.toString().replaceAll("'", " ");
					
					newhashtags.clear();
					
					Cursor c = db.query("hashtags",
							new String[] {"id", "hashtag"},
							"hashtag LIKE '" + search + "%'",
							null, null, null, "hashtag asc");
					int numRows = c.getCount();
					c.moveToFirst();
					Log.i("AutoCompleteHashTags", "Found: " + numRows);
					for (int i = 0; i < numRows; ++i) {
						// Only column 1, the hashtag text, is read; rows arrive in ascending
						// hashtag order.
						newhashtags.add(c.getString(1));
						c.moveToNext();
					}
					c.close();
				}
				FilterResults filterResults = new FilterResults();
				// For a null constraint values stays null, so publishResults keeps the old list
				// but still refreshes the view.
				if (constraint != null) {
					filterResults.values = newhashtags;
					filterResults.count = newhashtags.size();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if(results != null) {
					if (results.values != null)
						hashtags = (ArrayList<String>) results.values;
					FollowersAdapter.this.notifyDataSetChanged();
				}
			}
		}
    }
    
    
    public void disableUpdateFollowers() {
    	disableRefresh = true;
    }
    
    
}
