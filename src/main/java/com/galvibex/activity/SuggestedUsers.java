/*
 * Lets the user browse suggestion categories and then the users suggested in one of them, using
 * one list view that swaps between two adapters. onStart points the API at the selected account
 * and fetches the categories on a background thread, then hands them to the categories adapter
 * through mHandler. Tapping a category, or picking one in the drop-down spinner, calls
 * showUserSuggestionsForCategory, which swaps in the users adapter and reloads it; tapping a user
 * then opens the user options dialog. Back swaps the categories adapter in again, and the options
 * menu offers an account switch when more than one account exists.
 */
package com.galvibex.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velratra.android.api.PostUpSuggestions;
import com.velratra.android.models.TwitterSuggestionCategory;
import com.galvibex.misc.TwitterApiWrapper.User;
import com.velratra.android.models.marketplace.SuggestedUser;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterException;
import com.velratra.android.ui.PostUpFollowerView;
import com.galvibex.R;
import com.galvibex.UberSocialActivity;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.ui.SuggestedUsersAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays suggestion categories and the suggested users of a selected category.
 */
public class SuggestedUsers extends UberSocialActivity {

	/**
	 * Dialog id for the account picker, built in onCreateDialog and titled in onPrepareDialog.
	 */
	static final int DIALOG_MY_PROFILES = 704;
	private static String TAG = "SuggestedUsers";
	/**
	 * Menu item id for the account switch entry, added in onCreateOptionsMenu and handled in
	 * onOptionsItemSelected.
	 */
	private static final int MY_PROFILES =13;
	
    /**
     * Starts empty so the categories adapter can be built before any fetch; layoutAssignment
     * replaces it with the fetched list and passes that to the adapter.
     */
    ArrayList<TwitterSuggestionCategory> twitterLists = new ArrayList<TwitterSuggestionCategory>();
    
    protected LayoutInflater mInflater;
    
    Spinner mySpinner;
    
    /**
     * Users adapter for the selected category; it is shown in the list, and reloaded, only after
     * showUserSuggestionsForCategory runs.
     */
    SuggestedUsersAdapter listadapter;
    SuggestionCategoriesAdapter suggestionCategoriesAdapter;
    
    PostUpFollowerView featuredView1 = null;
    PostUpFollowerView featuredView2 = null;
    LinearLayout featuredUsersList = null;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        assignLayout();
    }

    /**
     * Builds the whole screen once, from onCreate: views, listeners, both adapters and the
     * featured user views, ending with the categories adapter as the list's content.
     */
    public void assignLayout() {

        mInflater = LayoutInflater.from(this);
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_retweets);

        actvitySpinner = (ProgressBar) findViewById(R.id.activityspinner);
        activityText = (TextView) findViewById(R.id.progresstext);
        
        assignDockLayouts(-1);
        
        mySpinner = (Spinner) findViewById(R.id.selection_spinner);
        // The spinner holds the same categories adapter as the list, so a spinner position and a
        // list position name the same category.
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Show user suggestions for the selected category
            	showUserSuggestionsForCategory((TwitterSuggestionCategory)suggestionCategoriesAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            	// Don't expand the list again till category selected
            	mySpinner.setVisibility(Spinner.GONE);
            	
            	// Set top of list back to categories list as well
            	setListAdapter(suggestionCategoriesAdapter);
            }
        });
        
        // The adapter is bound to the default account's username when it is built; switching
        // accounts later does not rebuild it.
        listadapter = new SuggestedUsersAdapter(this, TwitterApiPlus.getInstance().getDefaultAccount().getUsername()) 
        {
			@Override
			public void onUserSelected(String username) {
				showProfile(username, -1);
			}
        };
        listadapter.setAdapterListener(new SuggestedUsersAdapter.AdapterListener() {

			@Override
			public void onFeaturedFinished(List<User> featuredusers) {
			}
			
			@Override
			public void onLoadFinished() {
				showSpinner(false);
			}
        });
        
        // Stays hidden until a category is tapped in the list.
        mySpinner.setVisibility(Spinner.GONE);

        getListView().setOnItemClickListener( new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long id) {
            	
            	// Shown on both paths below; only the category path reloads the users adapter,
            	// whose onLoadFinished hides it again.
            	showSpinner(true);
            	Log.i(TAG, "item clicked at position " + position);
            	
            	// Lookup goes through the adapter the list is showing. Any exception from it or
            	// from the cast sends the click down the category path, using the same position
            	// in the categories adapter.
            	try {
            		// While categories are shown, getItem returns a TwitterSuggestionCategory, so
            		// this cast throws and control moves to the catch block. While users are
            		// shown, the cast succeeds and the options dialog opens.
            		current_username = ((User)getListAdapter().getItem(position)).screenName;
            		// Succeeds only when the clicked item is a user
            		myShowDialog(DIALOG_USER_OPTIONS);
            	} catch (Exception e) {
            		
            		// Reveals the spinner and moves it to the tapped category, so the user can
            		// switch categories from the users list later.
            		mySpinner.setVisibility(Spinner.VISIBLE);
            		mySpinner.setSelection(position);
            		showUserSuggestionsForCategory((TwitterSuggestionCategory)suggestionCategoriesAdapter.getItem(position));
            	}
            }
        }); 
        
        suggestionCategoriesAdapter = new SuggestionCategoriesAdapter(this, twitterLists);
 
        PostUpFollowerView.PostUpAdViewListener featuredViewListener  = new PostUpFollowerView.PostUpAdViewListener(){

			@Override
			public void onNewAdLoaded(PostUpFollowerView postUpFollowerView,
					SuggestedUser adShown) {
			}

			@Override
			public void onAdClicked(SuggestedUser adClicked) {
			}

			@Override
			public void onRequestAdfailed(PostUpFollowerView postUpFollowerView) {
			}
        };
        
        
        // Only the first two entries are used below, each guarded by a size check, so a list with
        // zero or one users leaves the remaining views unassigned.
        List<SuggestedUser> featuredusers = PostUpSuggestions.getFeaturedUsers(TwitterApiPlus.getDB(this), 3);
        
        featuredUsersList = (LinearLayout) mInflater.inflate(
				R.layout.partial_featured_users, null);
        
        featuredView1 = (PostUpFollowerView) featuredUsersList.findViewById(R.id.featured_user_1);
        featuredView1.setBackgroundDrawable(null);
        
        featuredView1.setPostUpAdViewListener(featuredViewListener);
        
        if(featuredusers.size() > 0)
        	featuredView1.assignUser(featuredusers.get(0));
        
        featuredView2 = (PostUpFollowerView) featuredUsersList.findViewById(R.id.featured_user_2);
        
        featuredView2.setBackgroundDrawable(null);
        
        // Runs before assignUser, so with two or more featured users the second entry is assigned
        // after it.
        featuredView2.displayNewUser();
        
        if(featuredusers.size() > 1)
        	featuredView2.assignUser(featuredusers.get(1));
        
        featuredView2.setPostUpAdViewListener(featuredViewListener);
        
        setListAdapter(suggestionCategoriesAdapter);
        
        // Add list to spinner
        mySpinner.setAdapter(suggestionCategoriesAdapter);
    }

	/**
	 * Every category change goes through here: it shows the progress spinner, swaps the users
	 * adapter into the list, sets the category on it and reloads through updateTweets.
	 */
	public void showUserSuggestionsForCategory(TwitterSuggestionCategory category) {
        showSpinner(true);
        setListAdapter(listadapter);
		listadapter.setSlug(category);
        updateTweets();
	}

	@Override
	public void showTweets(boolean jump_to_timeline) {
        showSpinner(true);
        TwitterApiPlus.getInstance().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
	}
    
    @Override
    public void onStart() {
        // Runs on every start, so categories are fetched again each time the screen comes back
        // into view while the categories list is showing.
        super.onStart();
        layoutAssignment();
        showLoadingDialog(getText(R.string.info_loading).toString());
    }

	@Override
	public void populateTitleBarDescription() {
        setTitle(R.string.suggested_users);
        setColumnTitle("");
	}

	@Override
	public void updateTweets() {
		listadapter.reload();
	}
    
    /**
     * Sets the account on the calling thread, then does the network work on a new thread. Every UI
     * change is posted through mHandler, and each path, including both failure paths, hides the
     * loading dialog that onStart shows.
     */
    public void layoutAssignment(){

        TwitterApiPlus.getInstance().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
    	
    	new Thread(new Runnable() {

    		public void run() {
    			try {
    				// When the users list is showing, no fetch happens and only the loading dialog
    				// is closed.
    				if (getListAdapter() instanceof SuggestionCategoriesAdapter) {
    					twitterLists = PostUpSuggestions.getSuggestedCategories();
    					
    					mHandler.post(new Runnable() {
    						public void run() {
    							hideLoadingDialog();
    							// setTwitterLists ignores null, so a null result keeps the current
    							// categories.
    							suggestionCategoriesAdapter.setTwitterLists(twitterLists);
    						}
    					});
    				} else {
    					mHandler.post(new Runnable() {

							@Override
							public void run() {
    							hideLoadingDialog();								
							}
    					});
    				}
    				
                } catch (TwitterException e) {
                    // Both catch blocks do the same thing: keep the message text for the error
                    // dialog, close the loading UI, show DIALOG_ERROR and clear isUpdating.
                    popupMessage = e.toString();
                    mHandler.post(new Runnable() {
                        public void run() {
                            hideLoadingDialog();
                            showSpinner(false);
                            myShowDialog(DIALOG_ERROR);
                        }});
                    isUpdating = false;
                } catch (Exception e) {
                    popupMessage = e.toString();
                    mHandler.post(new Runnable() {
                        public void run() {
                            hideLoadingDialog();
                            showSpinner(false);
                            myShowDialog(DIALOG_ERROR);
                        }});
                    isUpdating = false;
                }
    		}}).start();
    }
    
    
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Log.i(TAG, "TwitterSearch.onCreateDialog: " + id);
    	// The base class gets the first chance to build the dialog; this activity builds only the
    	// account picker, and only when the base returns null.
    	Dialog d = super.onCreateDialog(id);
        if (d == null)
        	switch (id) {
                case DIALOG_MY_PROFILES:
                	d = new AccountDialog(this) {
                        // Converts the account id to its position in the account order, selects
                        // that position in accountSpinner, and points the API at the same account
                        // before showTweets runs.
                        public void onSelectListener(int account_id) {
                        	TwitterAccount acc = TwitterApiPlus.getInstance().getAccounts().get(
                                    TwitterApiPlus.getInstance().getAccountOrderIdFromAccountId(account_id));
                        	accountSpinner.setSelection(TwitterApiPlus.getInstance().getAccountOrderIdFromAccountId(account_id));
                            TwitterApiPlus.getInstance().getTwitterApi().setAccount(acc);
                            showTweets(true);
                            dismiss();
                        }
                    };
                    break;
                default:
                    d = null;
                    break;
            }
        return d;
    }


    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_MY_PROFILES:
                // Set each time the dialog is shown, not only when it is built.
                dialog.setTitle(getText(R.string.dialog_complete_action_using));
                break;
        }
    }
    
    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MY_PROFILES:
            	myShowDialog(DIALOG_MY_PROFILES);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	// The account switch entry is added only with two or more accounts; with one account the
    	// menu has no switch entry.
    	if(TwitterApiPlus.getInstance().getAccounts().size()>1)
    		menu.add(0, MY_PROFILES, 6, getText(R.string.menu_profile_myprofiles)).setIcon(R.drawable.icon_account_list);
        return true;
    }
    
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    		// Back is always consumed: from the users list it returns to the categories, and on
    		// the categories list it does nothing, so it never reaches the default handling.
    		if (keyCode == android.view.KeyEvent.KEYCODE_BACK){

    			if (getListAdapter() == listadapter) {
    				setListAdapter(suggestionCategoriesAdapter);
    			}
    			
    			return true;
    		} else {
    			return super.onKeyDown(keyCode, event);
    		}
    }
    
    
    /**
     * A row view for one category: the description goes in the first text view, and the second
     * text view and the private icon are hidden. The title argument is stored only as the slug.
     */
    private class TwitterListView extends LinearLayout {
    	private TextView mTitle;
    	private TextView mTitle2;
    	private String slug;
    	
    	public TwitterListView(Context context, String title, String description) {
    		super(context);

    		this.setOrientation(LinearLayout.VERTICAL);
    		
    		View view = mInflater.inflate(
    				R.layout.list_item_twitterlist, null);
    		
    		setSlug(title);
    		
    		view.setBackgroundDrawable(null);
    		
    		mTitle = (TextView) view.findViewById(R.id.text1);
    		mTitle.setText(description);
    		
    		view.findViewById(R.id.private_icon).setVisibility(View.GONE);
    		
    		this.addView(view, new LinearLayout.LayoutParams(
    				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

    		mTitle2 = (TextView) view.findViewById(R.id.text2);
    		mTitle2.setVisibility(View.GONE);
    	}

    	/**
    	 * Convenience method to set the title of a TwitterListItemView
    	 */
    	public void setTitle(String title, String description) {
    		mTitle.setText(description);
    		
    		// The slug is updated on every bind, so a reused view holds the slug of the row it now
    		// shows.
    		this.slug = title;
    	}
    	
    	public void setDialogue(String title) {
    		setSlug(title);
    	}
    	
    	public void setSlug(String slug) {
    		this.slug = slug;
    	}
    	
    	public String getSlug() {
    		return slug;
    	}

    }

    /**
     * Serves the category list to both the list view and the spinner; items are
     * TwitterSuggestionCategory objects, which the click handler relies on to tell a category tap
     * from a user tap.
     */
    private class SuggestionCategoriesAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<TwitterSuggestionCategory> twitterLists;

        public SuggestionCategoriesAdapter(Context context, ArrayList<TwitterSuggestionCategory> twitterLists) {
            mContext = context;
            this.twitterLists = twitterLists;
        }
        
        public void setTwitterLists(ArrayList<TwitterSuggestionCategory> _twitterLists) {
        	// A null list leaves the current data and skips the change notification.
        	if(_twitterLists != null) {
        		this.twitterLists = _twitterLists;
        		notifyDataSetChanged();
        	}
        }

        public int getCount() {
            return twitterLists.size();
        }

        public Object getItem(int position) {
            return twitterLists.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable when the list is replaced.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	TwitterListView sv;
        	TwitterSuggestionCategory mList = twitterLists.get(position);
        	if (convertView == null) {
        		sv = new TwitterListView(mContext, mList.getTwitterSlug(), mList.getName());
        	} else {
        		// A recycled view is assumed to be a TwitterListView made by this adapter, then
        		// rebound below.
        		sv = (TwitterListView) convertView;
        	}
        	sv.setTitle(mList.getTwitterSlug(), mList.getName());
        	sv.setTag(mList);
            return sv;
        }
    }
}
