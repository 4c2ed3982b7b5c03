/*
 * Shows the queued outgoing messages stored in the local database and lets the user send them now,
 * delete them all, or delete one. updateAccountListing replaces the tweets list from
 * getCachedApi() and tells OutboxListAdapter to redraw, so every change to the queue is followed
 * by that call; it also runs in onStart and onResume. Sending and single deletes run on background
 * threads and post their toasts, list refresh and spinner changes back through mHandler. Tapping a
 * row opens DirectMessageDialog with that row's OutboxItem id, which the adapter returns from
 * getItemId.
 */
package com.galvibex;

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

import com.galvibex.misc.OutboxItem;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterException;
import com.galvibex.ui.AccountSpinner;

import java.util.ArrayList;

public class OutboxListing extends GalvibexActivity {
	/**
	 * Backing list for the adapter; updateAccountListing replaces it with a new list rather than
	 * changing it, so the adapter reads this field on each call instead of keeping its own
	 * reference.
	 */
	ArrayList<OutboxItem> tweets = new ArrayList<OutboxItem>();

	OutboxListAdapter listAdapter;
	static final String TAG = "TwidroydOutbox";
	protected LayoutInflater mInflater;

	/**
	 * Menu item ids; onOptionsItemSelected switches on these values.
	 */
	private static final int MENU_FORCE_SENDING = 2;
	private static final int MENU_DELETE_ALL= 3;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_followers);
		TextView title_text = (TextView) this.findViewById(R.id.title_text);

		TextView empty_list= (TextView) this.findViewById(R.id.empty);
		empty_list.setText(R.string.info_no_pending_requests);

		// With the inverted background the list container is darkened and the empty-state text
		// turned white so it stays readable.
		if (prefs.isInvertBackground()) {
			((FrameLayout)this.getListView().getParent()).setBackgroundResource(R.drawable.black);
			empty_list.setTextColor(Color.WHITE);
		}	
		// The empty view shows the no-pending text whenever the adapter reports zero rows.
		this.getListView().setEmptyView(empty_list);
				
		title_text.setText(getText(R.string.menu_outboxlisting));
		assignDockLayouts(-1);

		disableShake = true;

		// The adapter must exist before updateAccountListing runs, since that method calls
		// notifyDataSetChanged on it; swapping these two steps throws a NullPointerException.
		listAdapter = new OutboxListAdapter(this);

		updateAccountListing();
		accountSpinner = (AccountSpinner) findViewById(R.id.account_spinner);
		accountSpinner.setVisibility(View.GONE);
		this.setListAdapter(listAdapter);

		// The id passed here is the OutboxItem id returned by getItemId, not the row position, so
		// the dialog acts on that queued message.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DirectMessageDialog dialog = new DirectMessageDialog (OutboxListing.this,id);
				dialog.show();

			}
		});

		mInflater = LayoutInflater.from(this);
		actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);

		activityText = (TextView) findViewById(R.id.progresstext);
	}



	public void updateAccountListing() {
		tweets = getCachedApi().DBgetOutboxListing();
		listAdapter.notifyDataSetChanged();
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {	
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
    	menu.add(0, MENU_FORCE_SENDING, 1, getText(R.string.menu_force_sending)).setIcon(android.R.drawable.ic_menu_send);
    	menu.add(0, MENU_DELETE_ALL, 1, getText(R.string.menu_delete_all)).setIcon(R.drawable.icon_trash);

        return true;
    }
 
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DELETE_ALL:
            	// Clears the whole queue, then reloads so the list shows its empty state.
            	getCachedApi().cleanUpOutbox();
            	updateAccountListing();
            	break;
            case MENU_FORCE_SENDING:
            	// The loading dialog stays up until the refresh posted from the worker thread
            	// hides it.
            	showLoadingDialog(getText(R.string.info_sending).toString());
            	new Thread(new Runnable() {
            		
            		public void run() {
            			// Gives the worker thread its own Looper, so code reached from
            			// process_outbox that needs one, such as creating a Handler, does not
            			// throw.
            			Looper.prepare();
            			try {
            				// A false result means the queue could not be sent; the user gets a
            				// connection-failure toast, and the refresh below still runs.
            				if (!getCachedApi().process_outbox(OutboxListing.this)) {
            					OutboxListing.this.mHandler.post(new Runnable() {
            						public void run() {
            							try {
            								Toast.makeText(OutboxListing.this, getText(R.string.alert_connection_failed_sentence), Toast.LENGTH_LONG).show();
            							} catch (Exception e) {	}
            						}
            					});

            				}
        					// Posted through mHandler rather than called here, keeping adapter and
        					// dialog updates off the worker thread; it runs whether or not sending
        					// succeeded.
        					OutboxListing.this.mHandler.post(new Runnable() {
        						public void run() {
        							try {
        								updateAccountListing();
        								hideLoadingDialog();
        							} catch (Exception e) {	}
        						}

        					});	
            			} catch (TwitterException e) {
            				e.printStackTrace();
            				// Hands the exception to the inherited handler with argument 1.
            				handleTwitterException_is_recoverable(e,1);

            			}

            		}
            	}).start();
            	break;
            default:
            	break;
        }
        // Every item, handled here or not, is also passed to the superclass, whose return value is
        // used.
        return super.onOptionsItemSelected(item);
    }

  
	@Override
	void updateTweets() {
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch(id) {
        case DIALOG_ERROR:
        // OK closes the whole activity, not just the dialog.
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
            // Any other id is left to the inherited dialogs.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

  
	
	/**
	 * Reads the outer tweets field on every call, so it reflects whichever list
	 * updateAccountListing assigned last.
	 */
	private class OutboxListAdapter extends BaseAdapter{
		OutboxItem currentItem;

		protected ViewHolder holder;

		
		public OutboxListAdapter(Context context) {
		}
		
		public int getCount() {
			return tweets.size();
		}
	
		public Object getItem(int position) {
			return tweets.get(position);
		}
	
		/**
		 * Returns the message's stored id, which the click listener passes on to
		 * DirectMessageDialog.
		 */
		public long getItemId(int position) {
			return tweets.get(position).id;
		}


		public View getView(int position, View convertView, ViewGroup parent) {
			View tv;

			tv = mInflater.inflate(R.layout.list_item_tweet_textonly, null);
			currentItem = (OutboxItem) getItem(position);
			holder = new ViewHolder();
			holder.text = (TextView) tv.findViewById(R.id.text);
			holder.seperator = tv.findViewById(R.id.sep);
			// The font size preference is applied in dp units, so a value of 14 gives 14 dp text.
			holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,prefs.getFontSize());
			if (prefs.isInvertBackground()) {
				holder.text.setTextColor(Color.WHITE);
			}

			holder.icon = (ImageView) tv.findViewById(R.id.icon);
			holder.sender = (TextView) tv.findViewById(R.id.sender);
			holder.source = (TextView) tv.findViewById(R.id.source);
			holder.dot= (ImageView) tv.findViewById(R.id.dot);

			// The sender line shows the username of the account the message was queued from,
			// looked up by account_id.
			TwitterAccount ta = getCachedApi().getAccountsByAccountId(currentItem.account_id);
			holder.sender.setText(ta.getUsername());
			// messagetype 1 gives a direct-message label with the recipient, 0 gives Tweet and any
			// other value gives Reply; for example messagetype 2 shows a bullet followed by Reply.
			holder.source.setText("\u2022 " + (currentItem.messagetype==1 ?  "Directmessage to " + currentItem.recipient : (currentItem.messagetype==0 ? "Tweet" : "Reply") ) );
			holder.text.setText(currentItem.message);
			return tv;
		}
		
	}

	/**
	 * Holds the views looked up from one row layout.
	 */
	static class ViewHolder{
		TextView text;
		View seperator;
		ImageView icon;
		ImageView dot;

		TextView sender;
		TextView source;
		ImageView retweet;
	}


	
	
	/**
	 * Options dialog for one queued message; id is the OutboxItem id of the tapped row.
	 */
	public class DirectMessageDialog extends Dialog {
		Context ctx;
		long id;
		public DirectMessageDialog(Context context,long id) {
			super(context);
			ctx= context;
			this.id = id;
		}
	
		
  		@Override
  		public void onStart() {
  			// The button comes from dialog_outbox, which onCreate sets before onStart runs, so the
  			// lookup finds it here.
  			Button buttonDelete = (Button) findViewById(R.id.buttonDelete);
  			buttonDelete.setOnClickListener(new View.OnClickListener() {
  	
  				@Override
  				public void onClick(View v) {
  					// Spinner and progress text are shown on the activity; the worker thread turns
  					// the spinner off through mHandler on both success and failure.
  					showSpinner(true);
  					setProgressAndMessage(0, getText(R.string.info_deleting));
  					try {
		            	 new Thread(new Runnable() {
		            		 
		            		 public void run() {
		            			 try {
		            				 // Deletes by the queued message's id through the static capi,
		            				 // on the worker thread.
		            				 GalvibexActivity.capi.deleteOutboxMessage(id);
		            				 mHandler.post(new Runnable() {
		            					 public void run() {
		            						 Toast.makeText(OutboxListing.this, getText(R.string.info_message_deleted), Toast.LENGTH_LONG).show();
		            						// Reloads so the deleted row disappears from the list.
		            						updateAccountListing();
		            						 showSpinner(false);
		            						}
		            				 });
		            			 } catch(Exception e) {
		            				 // Any failure in the delete is reported as a connection
		            				 // failure and the spinner is cleared.
		            				 mHandler.post(new Runnable() {
		            					 public void run() {
		            					 	Toast.makeText(OutboxListing.this, getText(R.string.alert_connection_failed_sentence), Toast.LENGTH_LONG).show();
		            					 	showSpinner(false); } 
		            					 });
		            			 }
		            		 }
		            	 }).start();
		            	
  						
  					} catch (Exception e) {
  	 					// Reached only if starting the thread itself fails; shows the activity's
  	 					// DIALOG_ERROR, whose OK closes the activity.
  	 					mHandler.post(new Runnable() {public void run() { myShowDialog(DIALOG_ERROR); } });
  					} 
  					
  					
  					// The dialog closes at once, before the background delete finishes; the
  					// outcome arrives later as a toast.
  					DirectMessageDialog.this.dismiss();
  				}
  			});
  			
  		}

		@Override
  		public void onCreate(Bundle savedInstState) {
  			super.onCreate(savedInstState);
  			setContentView(R.layout.dialog_outbox);
  			setTitle(getText(R.string.dialogtitle_outbox_options));
  		}

	}
	
	/**
	 * Opening the tweet box from this screen starts the main client through setReply and closes
	 * the outbox.
	 */
	@Override
	protected void toggleTweetbox() {
		setReply();
		finish();
	}
	
	
	@Override
	public void setReply() {
		
		// Starts GalvibexClient and finishes, so the outbox does not stay on the back stack.
		Intent i=  new Intent(this,GalvibexClient.class);
        startActivity(i);
		finish();
		
	}
}
