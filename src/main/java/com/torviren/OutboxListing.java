/*
 * Shows the pending outbox messages in a list and lets the user send them now, delete them all, or
 * delete one. The outbox listing from the cached API is copied into the tweets field, and the
 * adapter reads that field by position; updateAccountListing replaces it and then tells the list
 * to redraw. Refreshes happen in onCreate, onStart and onResume, after delete-all, and, via
 * mHandler posts, after background sending or single deletion. Tapping a row opens
 * DirectMessageDialog with that row's outbox id. The dialog's delete button deletes on a worker
 * thread and reports back on the handler.
 */
package com.torviren;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torviren.misc.OutboxItem;
import com.torviren.misc.TwitterAccount;
import com.torviren.misc.TwitterException;
import com.torviren.ui.AccountSpinner;

import java.util.ArrayList;

public class OutboxListing extends GalvibexActivity {

	private static final int MENU_DELETE_ALL = 3;
	private static final int MENU_FORCE_SENDING = 2;

	static final String TAG = "TwidroydOutbox";
	
	/**
	 * Replaced as a whole by updateAccountListing rather than edited in place; the adapter always
	 * reads this field, so it sees the new list.
	 */
	ArrayList<OutboxItem> tweets = new ArrayList<OutboxItem>();
	
	OutboxListAdapter listAdapter;

	protected LayoutInflater mInflater;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set window layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_followers);
        
        // assign layout texts
        TextView title_text = (TextView) findViewById(R.id.title_text);
        
        TextView empty_list = (TextView) findViewById(R.id.empty);
        // The same view serves as the list's empty view below, so this text is shown whenever the
        // outbox listing has no rows.
        empty_list.setText(R.string.info_no_pending_requests); 
        
        if(prefs.isInvertBackground()) {
        	FrameLayout mainScreen = (FrameLayout) getListView().getParent(); 
        	mainScreen.setBackgroundResource(R.drawable.black);
        	empty_list.setTextColor(Color.WHITE);         	
        }
        getListView().setEmptyView(empty_list);  
        title_text.setText(getText(R.string.menu_outboxlisting));
        
        assignDockLayouts(-1);  
        
        // init listadapter
        disableShake = true;
        // Must be created before updateAccountListing runs, because that method calls
        // notifyDataSetChanged on it.
        listAdapter = new OutboxListAdapter(this);
        updateAccountListing();
        
        accountSpinner = (AccountSpinner)findViewById(R.id.account_spinner);
  		accountSpinner.setVisibility(View.GONE);

		setListAdapter(listAdapter);

  		// open the options dialog for the clicked outbox message
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The id passed here comes from OutboxListAdapter.getItemId, which is the
				// OutboxItem's own id rather than its position, so the dialog deletes by database
				// id.
				DirectMessageDialog dialog = new DirectMessageDialog(OutboxListing.this, id);
				dialog.show();
					
			}
			
		});
		
		// getView depends on this inflater, so it has to be set before the list first draws its
		// rows.
		mInflater= LayoutInflater.from(this);
		actvitySpinner = (ProgressBar)findViewById(R.id.activityspinner);
		activityText = (TextView)findViewById(R.id.progresstext);
	}

	/**
	 * Reloads the outbox from the database and redraws; it is called on the UI thread, either
	 * directly or through mHandler posts from worker threads.
	 */
	public void updateAccountListing() {

		tweets = getCachedApi().DBgetOutboxListing();
		
		listAdapter.notifyDataSetChanged();
	}
	
	protected void onActivityResult(int requestCode,
			int resultCode, Intent intent) {
		
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        updateAccountListing();
    }
	
	@Override
	public void onStart() {
		super.onStart();
		updateAccountListing();
    }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
 
	    // The item ids 2 and 3 are the values that onOptionsItemSelected switches on; both items
	    // use the same order value, 1.
	    menu.add(0, MENU_FORCE_SENDING, 1, getText(R.string.menu_force_sending)).setIcon(android.R.drawable.ic_menu_send);
	    menu.add(0, MENU_DELETE_ALL, 1, getText(R.string.menu_delete_all)).setIcon(R.drawable.icon_trash);
	    return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case MENU_DELETE_ALL:
        	getCachedApi().cleanUpOutbox();
        	updateAccountListing();        	
        	break;
            
        case MENU_FORCE_SENDING:
        	
        	// The loading dialog is closed only by the refresh runnable posted after
        	// process_outbox returns.
        	showLoadingDialog(getText(R.string.info_sending).toString());
        	
    		new Thread(new Runnable() { 
    				public void run() {
    					// Gives this worker thread its own Looper, so code that creates a Handler
    					// while process_outbox runs can do so off the UI thread.
    					Looper.prepare();
    					try {
    						boolean result_ok = getCachedApi().process_outbox(OutboxListing.this);
    						// A false result queues the failure toast; the refresh below is still
    						// queued after it, so the list and dialog update in both cases.
    						if(!result_ok)
    							mHandler.post(new Runnable() {
        							public void run() {
        									 try {
        										 Toast.makeText(OutboxListing.this, OutboxListing.this.getText(R.string.alert_connection_failed_sentence), Toast.LENGTH_LONG).show();
        									} catch(Exception ex) {}
    										}});    						
    						
    						mHandler.post(new Runnable() {
    								public void run() {
    										 try {
    											 updateAccountListing();
    											 hideLoadingDialog();
    										} catch(Exception ex) {}
    									}});    						
    					} catch(TwitterException e) {
    						e.printStackTrace();
    						// On a TwitterException nothing is posted to mHandler, so this call is
    						// left to deal with the failure.
    						handleTwitterException_is_recoverable(e, 1);
    					}
    				}
    		}).start();
            
    		break;
    		
        }
 
        // Both handled items also fall through to the superclass, whose return value becomes the
        // result.
        return super.onOptionsItemSelected(item);
    }
	
	private class OutboxListAdapter extends BaseAdapter {
		
		protected ViewHolder holder;
	    OutboxItem currentItem;
	    
		public OutboxListAdapter(Context context) {

		}

		public int getCount() {
			return tweets.size();
		}

		public Object getItem(int position) {
			return tweets.get(position);
		}

		public long getItemId(int position) {
			return tweets.get(position).id;
		}

		/**
		 * A new row view and holder are built on every call, and convertView is ignored, so no
		 * recycled view ever carries stale text or colours.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

	    	View v = mInflater.inflate(R.layout.list_item_tweet_textonly, null);
	        currentItem = (OutboxItem) getItem(position);
	        holder = new ViewHolder();
		    holder.text = (TextView) v.findViewById(R.id.text);
		    holder.seperator = (View) v.findViewById(R.id.sep);
		    holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getFontSize());
		    if(prefs.isInvertBackground()) {
		    	holder.text.setTextColor(Color.WHITE);         	
		    }		    
		    holder.icon = (ImageView) v.findViewById(R.id.icon);
		    holder.sender = (TextView) v.findViewById(R.id.sender);
		    holder.source = (TextView) v.findViewById(R.id.source);
		    holder.dot = (ImageView) v.findViewById(R.id.dot);
		    
		    // The sender label shows the username of the account that owns the queued message,
		    // looked up by its account_id.
		    TwitterAccount account = getCachedApi().getAccountsByAccountId(currentItem.account_id);
	    	holder.sender.setText(account.getUsername());
	    	String messageprefix = "";
	    	// message types: 1 = direct message, 0 = tweet, anything else = reply
	    	if(currentItem.messagetype==1) {
	    		messageprefix = "Directmessage to "+ currentItem.recipient;
	    	} else if(currentItem.messagetype==0) {
	    		messageprefix = "Tweet";
	    	} else  {
	    		messageprefix = "Reply";
	    	}
	    	// For example, messagetype 1 with recipient "news" gives "• Directmessage to news",
	    	// and messagetype 2 gives "• Reply".
	    	holder.source.setText("\u2022 "+messageprefix);
		
	    	holder.text.setText(currentItem.message);
		    
		    return v;
		}
		
	}
	
	/**
	 * Holds the child views that getView looks up for one row; the adapter keeps only the most
	 * recent holder.
	 */
	static class ViewHolder {
	   	ImageView icon;
	   	TextView sender;
	   	TextView text;
	   	TextView source;
	   	ImageView dot, retweet;
	    View seperator;
	}

	
	void updateTweets() {
	}

	/**
	 * Create Dialog
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Id 1 is the dialog that the delete button's outer catch requests; its OK button closes
		// this whole activity.
		switch(id) {
		case 1:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setMessage("Connection failed")
            .setTitle("Twidroyd")
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	finish();
                }
            })
          .create();
		
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
    }

	return dialog;
}
	
	/**
	 * setReply already opens GalvibexClient and finishes this activity.
	 */
	protected void toggleTweetbox() {
		setReply();
		finish();
	}
	
	/**
	 * Opens GalvibexClient and closes this list.
	 */
	public void setReply() {		
		Intent i = new Intent(this, GalvibexClient.class);
		startActivity(i);
		this.finish();
	}


/**
 * Dialog with options for a pending outbox message
 */
public class DirectMessageDialog extends Dialog {

	/**
	 * id is the outbox message id to delete, passed in from the list's click handler.
	 */
	Context ctx;
	long id;
	
    public DirectMessageDialog(Context context, long id) {
            super(context);
            ctx = context;
            this.id = id;
    }
    
    @Override
    public void onStart() {
    	 // The button exists only once onCreate has set dialog_outbox as the content view; Dialog
    	 // runs onCreate before onStart.
    	 Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
    	 
    	 
    	buttonDelete.setOnClickListener(new View.OnClickListener() { 
    			public void onClick(View v) {
    				// The spinner and progress text belong to the activity, so they stay in view
    				// after this dialog is dismissed below.
    				showSpinner(true);
    				setProgressAndMessage(0, OutboxListing.this.getText(R.string.info_deleting));
    				
    				try {
    					new Thread(new Runnable() { 
    							public void run() {
    								try {
        								// Runs off the UI thread; the list refresh and toast are
        								// posted back through mHandler because they touch views.
        								capi.deleteOutboxMessage(id);
        								mHandler.post(new Runnable() {
        											public void run() {
        												 Toast.makeText(OutboxListing.this, OutboxListing.this.getText(R.string.info_message_deleted), Toast.LENGTH_LONG).show();
        												 updateAccountListing();
        												 showSpinner(false);
        											}});
        								
        							} catch(Exception e) {
        								mHandler.post(new Runnable() {
        											public void run() {
        													showSpinner(false);
        													Toast.makeText(OutboxListing.this, OutboxListing.this.getText(R.string.alert_connection_failed_sentence), Toast.LENGTH_LONG).show();
        											}});
        								
        							}
    						}
    					}).start();
    				} catch(Exception e) {
    					// Reached only if creating or starting the thread throws, and it shows the
    					// activity's dialog 1.
    					mHandler.post(new Runnable() {
    								public void run() {
    										 myShowDialog(1);
    									}});    						
    					
    				}
    				
    				// The dialog closes at once, without waiting for the worker thread, which
    				// reports through the activity's handler.
    				dismiss();

    				
    				
    			}
    	});

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_outbox);
            setTitle(OutboxListing.this.getText(R.string.dialogtitle_outbox_options));       
    }

	
};

}
