/*
 * Shows a dialog where the user types a name and picks a follower from suggestions read from the
 * local SQLite "followers" table. onCreate builds the views and attaches FollowersAdapter, whose
 * FollowersFilter queries the database as the text changes and hands the matching users back to
 * the adapter, which draws them as plain text rows. Subclasses get the result through
 * onUserSelect: the typed text on the keyboard Done action or Enter, or the chosen user's screen
 * name on a list tap. setText and disableUpdateFollowers only set fields that onStart and onCreate
 * read later, so they must be called before the dialog is shown.
 */
package com.torviren;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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
import com.torviren.misc.TwitterApiWrapper.User;

import java.util.ArrayList;

public abstract class AutoCompleteDialog extends Dialog {
	AutoCompleteTextView textRecipient;
	/**
	 * Chooses whether rows show the user's name (true) or screen name (false); read by getView
	 * each time a row is built.
	 */
	boolean showrealname = false;
	/**
	 * Placed in the field, with the cursor at its end, every time onStart runs.
	 */
	String preloadtext = "";
	Context ctx;
	boolean disableRefresh = false;
	SQLiteDatabase db;

	public AutoCompleteDialog(Context context) {
		super(context);
		this.ctx = context; 
		// The same database handle is used later by every filter query.
		db = TwitterApiPlus.getDB(context);
	}
	
	public void setText(String text) {
    	if (!text.equals("@")) 
    		preloadtext = text;
    	else
    		preloadtext = "";
    }
	
	public void setShowRealName(boolean showrealname) {
		this.showrealname = showrealname;
	}
	
    @Override
    public void onStart(){
        // onStart runs after onCreate, so textRecipient exists here; it runs again on each show,
        // re-applying preloadtext.
        textRecipient.setText(preloadtext);
        textRecipient.requestFocus();
        // Puts the cursor after the last character, e.g. "@ann" gives selection (4,4); any
        // exception from setSelection is swallowed.
        try {
          textRecipient.setSelection(preloadtext.length(), preloadtext.length());
        }catch (Exception e) {}
        // The keyboard Done action passes the raw typed text, not a list choice, to onUserSelect
        // and then closes the dialog.
        textRecipient.setOnEditorActionListener(new TextView.OnEditorActionListener() {	
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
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
		// Enter passes the typed text to onUserSelect without dismissing; any key other than Enter
		// or Back returns false so default handling continues.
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
        setTitle(ctx.getText(R.string.dialogtitle_autocomplete));
       
        textRecipient = (AutoCompleteTextView) findViewById(R.id.recipient);
        // Requests that the soft keyboard be shown when the dialog window gets focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        final FollowersAdapter followersAdapter = new FollowersAdapter(ctx);
        textRecipient.setAdapter(followersAdapter);
        textRecipient.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
			   // A tap always passes the screen name, even when rows display real names.
			   onUserSelect(((User) followersAdapter.getItem(position)).screenName);
			   dismiss();
			}
        });
        
        Button buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
        // disableRefresh is read only here, so disableUpdateFollowers has an effect only if called
        // before the dialog is first shown.
        if (disableRefresh)
        	buttonRefresh.setVisibility(View.GONE);
        else
	        buttonRefresh.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// The subclass callback runs before the dialog closes.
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
     * Acts as both the row source and the filter for textRecipient; its rows are whatever list the
     * filter last published into filter.followers.
     */
    public class FollowersAdapter extends BaseAdapter implements  ListAdapter, Filterable {
        private Context mContext;
        int mGalleryItemBackground;
        FollowersFilter filter;

        public FollowersAdapter(Context c) {
            mContext = c;
            filter = new FollowersFilter();
        }
        
        /**
         * return the amount of elements in the group to be displayed
         */
        public int getCount() {
            if (filter == null) return 0;
            // Before the first filter result, followers is null and the list counts as empty.
            if (filter.followers == null) return 0;
            return filter.followers.size();
        }
        /**
         * return one Follower.
         */
        public Object getItem(int position) {
            Object item = null;
            try {
                // A position outside the list leaves item null instead of throwing.
                item = filter.followers.get(position);
            } catch (Exception ex) {};
            return item;
        }
        /**
         * the id for a Follower, that means it returns the follower id always.
         */
        public long getItemId(int position) {
            long id = 0l;
            try {
                // Positions with no follower report id 0.
                id = filter.followers.get(position).getId();
            } catch (Exception ex) {};
            return id;
        }
        
        /**
         * creates a new View for each item
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; a fresh row is built on every call.
            TextView v = new TextView(mContext);
            v.setPadding(5, 15, 5, 10);
            v.setHeight(60);
            v.setTextSize(16);
            v.setTextColor(mContext.getResources().getColor(R.color.listview_background));

            try {
                // A null item throws inside the try, leaving that row blank rather than failing.
                User follower = (User) getItem(position);
                v.setText(showrealname ? follower.name : follower.screenName);
            } catch (Exception ex) {};
            return v;
        }

		@Override
		public Filter getFilter() {
			return filter;
		}
		
		/**
		 * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
		 * thread; followers is written only in publishResults.
		 */
		public class FollowersFilter extends Filter {
			ArrayList<User> followers;
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {	
				ArrayList<User> newfollowers = new ArrayList<User>();
				if (constraint != null) {
					// Apostrophes become spaces because search is pasted inside single-quoted SQL
					// literals; e.g. "o'br" becomes "o br" and the clause matches screen names or
					// names starting with "o br".
					String search = constraint.toString().replaceAll("'", " ");
					
					newfollowers.clear();
					
					Cursor c = db.query("followers",
							new String[] {"_id", "name", "screenname", "location", "profileimageurl", "url", "lastupdate", "dirty"},
							"screenname LIKE '" + search + "%' or name LIKE '" + search + "%'",
							null, null, null, "name asc");
					int numRows = c.getCount();
					c.moveToFirst();
					for (int i = 0; i < numRows; ++i) {
						// Each row becomes a User from columns 0 to 6, sorted by name; the fetched
						// "dirty" column is not read and false is passed instead.
						User follower = new User(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), false);
						newfollowers.add(follower);
						c.moveToNext();
					}
					c.close();
				}
				FilterResults filterResults = new FilterResults();
				// For a null constraint values stays null, so publishResults keeps the previous
				// list but still refreshes the view.
				if (constraint != null) {
					filterResults.values = newfollowers;
					filterResults.count = newfollowers.size();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if(results != null) {
					if (results.values != null)
						followers = (ArrayList<User>) results.values;
					FollowersAdapter.this.notifyDataSetChanged();
				}
			}
		}
    }
    
    
    public void disableUpdateFollowers() {
    	// Read only in onCreate, so calling this after the first show leaves the refresh button
    	// visible.
    	disableRefresh = true;
    }
    
    
}
