/*
 * Shows a dialog whose text field suggests hashtags from the local SQLite "hashtags" table as the
 * user types, and passes the picked or typed hashtag to the subclass through onUserSelect. The
 * constructor opens the database. onCreate inflates the autocomplete layout and attaches an
 * adapter. That adapter's HashtagsFilter runs a prefix query off the UI thread and stores a list
 * of strings. onStart prefills the field and wires the keyboard Done action.
 */
package com.galvibex;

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
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galvibex.misc.TwitterApiPlus;

import java.util.ArrayList;

public abstract class AutocompleteHashtagsDialog extends Dialog {
	
	Context ctx;
	boolean showrealname = false;
	String preloadtext = "";
	SQLiteDatabase db;
	/**
	 * Starts true, so onCreate hides the refresh button unless the field is set to false before
	 * the dialog is created.
	 */
	boolean disableRefresh = true;
	AutoCompleteTextView textRecipient; 
	
	public AutocompleteHashtagsDialog(Context context) {
		super(context);
		this.ctx = context;
		db = TwitterApiPlus.getDB(ctx);
	}
	
	public void setText(String text) {
		// Any text, including "@", is prefilled as given; it must not be null, because onStart
		// reads its length.
		preloadtext=text;
	}
	
	public void setShowRealName(boolean showrealname ) {
		this.showrealname = showrealname;
	}
	
	public abstract void onRefreshClick();
	public abstract void onUserSelect(String user);
	
	@Override
	public void onStart() {
		// textRecipient is assigned in onCreate, which runs before onStart.
		textRecipient.setText(preloadtext);
		textRecipient.requestFocus();
		try {
			// The cursor goes after the prefilled text, e.g. "#an" gives offset 3; selection
			// errors are ignored.
			textRecipient.setSelection(preloadtext.length(), preloadtext.length());
		} catch (Exception e) {
		}
		//when pressing enter key from the virtual keyboard
		textRecipient.setOnEditorActionListener(new TextView.OnEditorActionListener() {				
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only Done triggers a selection and closes the dialog; other actions return false
				// for default handling.
				if (actionId==EditorInfo.IME_ACTION_DONE) {
					onUserSelect(textRecipient.getText().toString());
					dismiss();
					return true;
				}
				return false;
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_ENTER) {
			// The hardware Enter key reports the typed text but leaves the dialog open, while Back
			// dismisses it.
			onUserSelect(textRecipient.getText().toString());
			return true;
		}else if(keyCode==KeyEvent.KEYCODE_BACK) {
			dismiss();
			return true;
		}
		return false;
	}
	
   @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_autocomplete);
        setTitle(ctx.getText(R.string.dialogtitle_autocompletehashtag));
        textRecipient = (AutoCompleteTextView) this.findViewById(R.id.recipient);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
         
        final FollowersAdapter followersAdapter = new FollowersAdapter(ctx);        	
	   	textRecipient.setAdapter(followersAdapter);
	   	textRecipient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	   		public void onItemClick(AdapterView parent, View v, int position, long id) {
	   			// Items are plain strings, so the hashtag text itself is handed to onUserSelect.
	   			onUserSelect((String) followersAdapter.getItem(position));
	   			dismiss();
	
	           }
	   	  });

	   	/*
	   	 *  REFRESH FOLLOWERS
	   	 */
	    Button buttonRefresh = (Button) this.findViewById(R.id.buttonRefresh);
	    // With the default of true, the button is removed from the layout and no refresh listener
	    // is set.
	    if (disableRefresh) 
	    	buttonRefresh.setVisibility(View.GONE);
	    else 
	    	buttonRefresh.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					onRefreshClick();
					dismiss();
				}
	        });

		/*
		 * CANCEL
		 */
		  Button buttonCancel = (Button) this.findViewById(R.id.buttonCancel);
		  buttonCancel.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					dismiss();
					}
		        });    
   }

	 
	 public void disableUpdateFollowers () {
		 disableRefresh = true;
	 }
	 
	/**
	 * AutoComplete hashtag adapter
	 */
	public class FollowersAdapter extends BaseAdapter implements ListAdapter, Filterable {
	    private Context mContext;
	    HashtagsFilter filter ;    
	    
	    public FollowersAdapter(Context c) {
	    	mContext = c;
	    	filter = new HashtagsFilter();
	    	}
	    
	    public int getCount() {
	    	// Counts the list last stored by publishResults.
	    	return filter.hashtags.size();
	    }
	    public Object getItem(int position) {
	    	Object o = null;
	    	try {
	    		// A bad position or a null list is caught and yields null.
	    		o = filter.hashtags.get(position);
	    	} catch (Exception e) {
	    	}
	    	
	        return o;
	    }
	    public long getItemId(int position) {
	    	// Rows carry no database id, so the position serves as the id.
	    	return position;
	    }
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// A fresh TextView is built for each row; convertView is ignored.
	    	TextView textView = new TextView(mContext);
	    	textView.setPadding(5, 15, 5, 10);
	    	textView.setHeight(60);
	    	textView.setTextSize(16);
	    	textView.setTextColor(mContext.getResources().getColor(R.color.listview_background));
	        
	    	try {
	    		// The row shows the hashtag string; any exception leaves it blank.
	    		textView.setText((String)getItem(position));
	    	} catch (Exception e) {
		    }
	        
	        return textView;
	    }
	    
	    public class HashtagsFilter extends Filter {
	    	ArrayList<String> hashtags;
	    	
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				ArrayList<String> newhashtags = new ArrayList<String>();
				
				if (constraint != null) {
					// Apostrophes become spaces and % is appended, so "rock'n" matches hashtag
					// LIKE "rock n%"; the pattern is passed as a bound argument.
					String search = constraint.toString().replaceAll("'", " ");
					newhashtags.clear();
					
					String[] columns = {"id", "hashtag"};
					Cursor c = db.query("hashtags",columns,"hashtag LIKE ?", new String[] {search+"%"}, null, null, "hashtag asc");
					int numRows = c.getCount();
				    c.moveToFirst();
				    // Logs the match count for each filter pass.
				    Log.i("AutoCompleteHashTags", "Found: "+numRows);
				    	
				    for (int i = 0; i < numRows; ++i) {
				    	// Index 1 is the hashtag column in the columns array; the id column is
				    	// selected but not used.
				    	newhashtags.add(c.getString(1));
				    	c.moveToNext();
				    }
				    c.close();
					
					// The list is replaced in one assignment in publishResults rather than filled in place.
					
					FilterResults filterResults = new FilterResults();
					filterResults.values = newhashtags;
					filterResults.count = newhashtags.size();
	
					return filterResults;
				}
				
				// A null constraint returns results with null values, so publishResults keeps the
				// current list.
				return new FilterResults();
			}
	
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results!=null) {
					if (results.values != null) {
						// Assigned on the UI thread, where the adapter's getCount and getItem also
						// run.
						hashtags = (ArrayList<String>) results.values;
					}
					// Notifies even when values were null, so the dropdown redraws with the list
					// it already had.
					FollowersAdapter.this.notifyDataSetChanged();
				}
			}
	    	
	    }

	  @Override
	  public Filter getFilter() {
	    return filter;
	  }
	    
	}//end follower adapter

}//dialog
