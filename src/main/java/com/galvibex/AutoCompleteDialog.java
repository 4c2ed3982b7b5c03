/*
 * Shows a dialog whose text field suggests followers from the local SQLite "followers" table as
 * the user types, and passes the chosen screen name or the typed text to the subclass through
 * onUserSelect. The constructor opens the database. onCreate inflates the layout and attaches a
 * FollowersAdapter. That adapter's FollowersFilter runs a prefix query off the UI thread and swaps
 * in the result list. onStart then prefills the field and wires the keyboard Done action. setText
 * and disableUpdateFollowers take effect only if called before the dialog is shown, because
 * onStart and onCreate read the fields they set.
 */
package com.galvibex;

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
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;

import java.util.ArrayList;

public abstract class AutoCompleteDialog extends Dialog {
	
	Context ctx;
	boolean showrealname = false;
	String preloadtext = "";
	SQLiteDatabase db;
	boolean disableRefresh = false;
	AutoCompleteTextView textRecipient; 
	
	public AutoCompleteDialog(Context context) {
		super(context);
		this.ctx = context;
		db = TwitterApiPlus.getDB(ctx);
	}
	
	public void setText(String text) {
		// A lone "@" counts as no prefill, so the field starts empty; text must not be null, since
		// equals is called on it.
		if (!text.equals("@"))
			preloadtext=text;	
		else 
			preloadtext="";
	}
	
	public void setShowRealName(boolean showrealname ) {
		this.showrealname = showrealname;
	}
	
	public abstract void onRefreshClick();
	public abstract void onUserSelect(String user);
	
	@Override
	public void onStart() {
		// onCreate has already assigned textRecipient by the time onStart runs, so the field is
		// set here.
		textRecipient.setText(preloadtext);
		textRecipient.requestFocus();
		try {
			// Puts the cursor after the prefilled text, e.g. "jo" gives offset 2, so typing
			// continues the prefix; any exception from the selection is ignored.
			textRecipient.setSelection(preloadtext.length(), preloadtext.length());
		} catch (Exception e) {
		}
		//when pressing enter key from the virtual keyboard
		textRecipient.setOnEditorActionListener(new TextView.OnEditorActionListener() {				
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action selects; returning false leaves other actions to default
				// handling.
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
			// The hardware Enter key reports the typed text but, unlike Done and item clicks,
			// leaves the dialog open.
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
        setTitle(ctx.getText(R.string.dialogtitle_autocomplete));
        textRecipient = (AutoCompleteTextView) this.findViewById(R.id.recipient);
        // Opens the soft keyboard together with the dialog so the user can type at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        final FollowersAdapter followersAdapter = new FollowersAdapter(ctx);        	
	   	textRecipient.setAdapter(followersAdapter);
	   	textRecipient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	   		public void onItemClick(AdapterView parent, View v, int position, long id) {
	   			// The screen name is reported even when the rows show real names.
	   			onUserSelect(((TwitterApiWrapper.User) followersAdapter.getItem(position)).screenName);
	   			dismiss();
	
	           }
	   	  });

	   	/*
	   	 *  REFRESH FOLLOWERS
	   	 */
	    Button buttonRefresh = (Button) this.findViewById(R.id.buttonRefresh);
	    // disableRefresh is read only here, so disableUpdateFollowers has an effect only if called
	    // before onCreate runs.
	    if (disableRefresh) 
	    	buttonRefresh.setVisibility(View.GONE);
	    else 
	    	buttonRefresh.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					onRefreshClick();
					// The subclass handles the refresh, and the dialog closes right after.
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
	 * AutoComplete UserAdapter
	 */
	public class FollowersAdapter extends BaseAdapter implements ListAdapter, Filterable {
	    private Context mContext;
	    FollowersFilter filter ;    
	    int mGalleryItemBackground;
	    
	    public FollowersAdapter(Context c) {
	    	mContext = c;
	    	filter = new FollowersFilter();
	    	}
	    
	    public int getCount() {
	    	// Reports zero until the first filter pass has published a list, because followers
	    	// starts null.
	    	return filter  != null && filter.followers!= null ? filter.followers.size() : 0;
	    }
	    public Object getItem(int position) {
	    	Object o = null;
	    	try {
	    		// An out-of-range position or a null list is caught, so callers get null instead
	    		// of an exception.
	    		o = filter.followers.get(position);
	    	} catch (Exception e) {
	    	}
	    	
	        return o;
	    }
	    public long getItemId(int position) {
	    	long l = 0;
	    	try {
	    		// Falls back to id 0 when the position has no follower.
	    		l = filter.followers.get(position).getId();
	    	} catch (Exception e) {
	    	}
	    	return l;
	    }
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// A new TextView is built on every call; convertView is not reused.
	    	TextView textView = new TextView(mContext);
	    	textView.setPadding(5, 15, 5, 10);
	    	textView.setHeight(60);
	    	textView.setTextSize(16);
	    	textView.setTextColor(mContext.getResources().getColor(R.color.listview_background));
	        
	    	try {
	        	TwitterApiWrapper.User follower = (TwitterApiWrapper.User)getItem(position);
	        	// showrealname picks the display name or the screen name; a missing item leaves
	        	// the row blank because the exception is swallowed.
	        	textView.setText(showrealname ? follower.name : follower.screenName);
	    	} catch (Exception e) {
		    }
	        
	        return textView;
	    }
	    
	    /**
	     * performFiltering runs on the Filter's worker thread and publishResults on the UI thread,
	     * so followers is replaced only on the UI thread.
	     */
	    public class FollowersFilter extends Filter {
	    	ArrayList<TwitterApiWrapper.User> followers;
	    	
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				ArrayList<TwitterApiWrapper.User> newfollowers = new ArrayList<TwitterApiWrapper.User>();
				
				if (constraint != null) {
					// Apostrophes become spaces, then % is appended for a prefix match: "o'n"
					// searches screenname or name LIKE "o n%". The pattern is passed as a bound
					// argument, not pasted into the SQL.
					String search = constraint.toString().replaceAll("'", " ");
					newfollowers.clear();
					
					String[] columns = {"_id", "name", "screenname", "location", "profileimageurl", "url", "lastupdate", "dirty"};
					Cursor c = db.query("followers",columns,"screenname LIKE ? or name LIKE ?", new String[] {search+"%", search+"%"}, null, null, "name asc");
					int numRows = c.getCount();
				    // The loop runs numRows times, so an empty result skips it entirely.
				    c.moveToFirst();
				    
				    for (int i = 0; i < numRows; ++i) {
				    	// Columns are read by their index in the columns array; dirty at index 7
				    	// is not read, and the flag is passed as false.
				    	TwitterApiWrapper.User follower = new TwitterApiWrapper.User(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), false);
				    	newfollowers.add(follower);
				    	c.moveToNext();
				    }
				    c.close();
					
					FilterResults filterResults = new FilterResults();
					filterResults.values = newfollowers;
					filterResults.count = newfollowers.size();
	
					return filterResults;
				}
				
				// A null constraint yields results with null values, which publishResults treats
				// as keeping the current list.
				return new FilterResults();
			}
	
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results!=null) {
					if (results.values != null)
						followers = (ArrayList<TwitterApiWrapper.User>) results.values;
					// Notifies even when the list was kept, so the dropdown redraws.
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
