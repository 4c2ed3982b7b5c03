/*
 * Shows a photo or page from the intent's data URI and lets the user vote on it, report it, save
 * it and read or edit its comments. onStart runs a worker thread that fetches the photo details,
 * finds a direct image URL and then, on the UI thread, loads that image (or the link itself) into
 * the WebView; if the worker throws, the URI is handed to an external viewer instead. The radio
 * buttons switch between that WebView and a comment list. Every network action runs as an
 * AsyncTask that shares the lazily cached details and profile fields. Each such task starts a
 * watchdog thread in onPreExecute that cancels it after PLIXI_OPERATION_TIMEOUT, and onCancelled
 * then shows the timeout dialog.
 */
package com.galvibex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.Browser;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velratra.android.api.FlurryLogging;
import com.velratra.android.transport.HttpTransport;
import com.galvibex.misc.TwitterApiWrapper;
import com.velratra.android.ui.ImageCache;
import com.galvibex.R;
import com.galvibex.UberSocialActivity;
import com.galvibex.GalvibexCustomization;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.image.PhotoProvider;
import com.galvibex.misc.PlixiService;
import com.galvibex.misc.PlixiService.PlixiComment;
import com.galvibex.misc.PlixiService.PlixiDetails;
import com.galvibex.misc.PlixiService.PlixiException;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.ui.MyEditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class PlixiPreview extends UberSocialActivity
{
    WebView webView;
    ProgressBar actvitySpinner;
    TextView statusView;
    protected LayoutInflater mInflater;
    
    
    static final String TAG="PlixiPreview";
    
    /**
     * Full width, wrapped height, pinned to the bottom; used only when the zoom controls are moved
     * into the window's content frame on API levels below 5.
     */
    private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    /**
     * Milliseconds each task's watchdog thread sleeps before calling cancel(true), so 10000 gives
     * 10 seconds. If the task has already finished by then, AsyncTask.cancel has no effect and
     * onCancelled is not called.
     */
    static final int PLIXI_OPERATION_TIMEOUT = 10000;

    
    /**
     * Menu item ids. All items are added with order 0 except open-in-browser, which uses order 1
     * and so sorts after the others.
     */
    private static final int MENU_BACK=2;
    private static final int MENU_OPEN_IN_BROWSER=3;
    private static final int SAVE_IMAGE_TO_DISK=4;
    private static final int REPORT_ABUSE=5;

    
	/**
	 * Row holder most recently used by CommentsAdapter.getView; it is overwritten for every row
	 * that is drawn.
	 */
	protected ViewHolder holder;

    /**
     * Message code for mHandler; arg1 carries the progress value to raise the spinner bar to.
     */
    public static final int PROGRESS_UPDATE=18888;

    RadioButton photoRadioButton,commentRadioButton;
    /**
     * Keeps the handler's self-repeating progress messages going; onStart sets it to true and
     * showSpinner(false) sets it to false.
     */
    boolean isUpdating=false;
    
    /**
     * Direct image URL resolved in onStart. When it is null, the link itself is loaded as a page
     * and onPageFinished paints the WebView's background white.
     */
    String finalImage=null;
    /**
     * Cached by getPhotoDetails. LoadPhotoDetailsTask and the vote tasks replace it only when a
     * new fetch succeeds, so a failed refresh keeps the old values.
     */
    PlixiService.PlixiDetails details=null;
    /**
     * Sign-in result cached by ensurePlixiLogin; onItemClick compares its id with a comment's
     * profile_id to decide whether that comment may be deleted.
     */
    PlixiService.PlixiProfile profile=null;
    
	MyEditText textMessage;
	/**
	 * The intent's data URI. onStart and the menu actions call methods on it, so the activity
	 * expects it to be present.
	 */
	Uri myUri;
    /**
     * Sets up the preview's views, progress handler and listeners.
     */   
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // requestWindowFeature has to run before setContentView; the platform rejects the request
        // once content has been set.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.main_plixipreview);
        activityText = (TextView) findViewById(R.id.tabname);
        activityText.setText("Lockerz");
        
    	actvitySpinner=(ProgressBar)findViewById(R.id.activityspinner);
    	
        webView=(WebView)findViewById(R.id.webView);
        statusView=(TextView)findViewById(R.id.status_view);
        
        mInflater = LayoutInflater.from(this);
        
        FrameLayout mContentView;
        mContentView=(FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
		// A NullPointerException raised while moving the zoom controls is swallowed, so the
		// preview still opens, just without the relocated controls.
		try {
			// this block takes the zoom controls and places them in the window's decorview instead of webview or layout
			if (Integer.parseInt(Build.VERSION.SDK) < 5) // API levels below 5
			{
				Log.i(TAG,"Version detected: "+Build.VERSION.SDK);
	            View zoom = webView.getZoomControls();
	            mContentView.addView(zoom, ZOOM_PARAMS);
	            zoom.setVisibility(View.GONE);
			}
		} catch (NullPointerException e)
		{
			
		}
		// JavaScript is enabled and the built-in zoom is on; because the wide viewport is
		// disabled, pages are laid out at the screen width.
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(false);
		webSettings.setBuiltInZoomControls(true);
		
		// The comment box is added as a list header before any adapter is set. The list's own
		// adapter then wraps ours, so positions and ids in onItemClick pass through that wrapper.
		getListView().addHeaderView(mInflater.inflate(R.layout.partial_add_comment_box, null));
        myUri=getIntent().getData();
        
        // The handler raises the spinner to arg1 only when the bar is lower, then re-posts arg1+1
        // after 180 ms while isUpdating is true. For example, with the bar at 5, a message with
        // arg1 10 sets the bar to 10 and queues 11. The chain ends when showSpinner(false) clears
        // isUpdating, or when setProgress clamps at the bar's maximum and the next comparison
        // fails.
        mHandler = new Handler() {
       	 @Override
       	 public void handleMessage(Message msg) {
       		 switch(msg.what)
      		 {
      		 
      		 case PROGRESS_UPDATE:
      			 if (actvitySpinner.getProgress()<msg.arg1)
      			 {
      				 actvitySpinner.setProgress(msg.arg1);
      				 actvitySpinner.invalidate();
      			 
      			 
      				 Message msg2=new Message();
      				 msg2.what=PROGRESS_UPDATE;
      				 msg2.arg1=msg.arg1+1;
      				 msg2.obj=msg.obj;
      				 if (isUpdating)
      					 mHandler.sendMessageDelayed(msg2,180);
      				 
      			 }
      			 break;
      		 default:
      			 
      		 }
       	 }
        };
         
        
        assignDockLayouts(-1);
        
        photoRadioButton=(RadioButton)findViewById(R.id.option_photo);
        commentRadioButton=(RadioButton)findViewById(R.id.option_comments);
        // The photo button is checked before its listener is attached, so this initial check does
        // not trigger switchToImage.
        photoRadioButton.setChecked(true);
        // Checking one radio button also fires the other's listener with isChecked false; both
        // listeners act only on true, so each switch runs once.
        photoRadioButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        	
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView,
        			boolean isChecked) {
        		if (isChecked)
        			switchToImage();
        		
        	}
        });
        commentRadioButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
        	
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView,
        			boolean isChecked) {
        		if (isChecked)
        			switchToCommentsview();
        		
        	}
        });
        ImageButton updateButton=(ImageButton)findViewById(R.id.update);
        updateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
        			// The text is posted exactly as typed, even when it is empty. PostCommentsTask
        			// clears the box once the refreshed list arrives.
        			new PostCommentsTask().execute(textMessage.getText().toString());
			}
		});
        textMessage=(MyEditText)findViewById(R.id.updateText);
        textMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
        		boolean ret=false;

                // Only the send action is consumed (the method returns true); any other editor
                // action returns false so the default handling still runs.
                switch (actionId) {

                case EditorInfo.IME_ACTION_SEND:

                	new PostCommentsTask().execute(textMessage.getText().toString());
                	ret=true;
                	break;

                default:

                    break;

                }

                return ret;

            }

        });
		getListView().setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks do nothing until both the details and the profile exist; the profile is
				// filled by BackgroundLoginTask, which starts after the comments load.
				if (profile!=null && details!=null)
				{
					PlixiService.PlixiComment comment=(PlixiComment) getListView().getAdapter().getItem(position);
					// Only the signed-in user's own comments open the dialog. The id passed on
					// comes from CommentsAdapter.getItemId, which is the comment's id.
					if (comment.profile_id!=profile.id)
					{
						Toast.makeText(PlixiPreview.this, R.string.plixi_comment_not_your_comment, Toast.LENGTH_LONG).show();
						return;
					}
					CommentDialog d=new CommentDialog(PlixiPreview.this,id);
					d.show();
				}
				
			}
			
		});
		View view=findViewById(R.id.tabs_image);
		view.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// The voting dialog reads the cached details, so taps are ignored until they have
				// been fetched.
				if (details!=null)
				{
					VotingDialog d=new VotingDialog(PlixiPreview.this);
					d.show();
				}
				
			}
			
		});
    
    }
    /**
     * Takes care of making user wait and all other graphic magic
     */
    @Override
    public void onStart()
    {
        // The spinner is shown and isUpdating is set before the worker thread starts;
        // onPageFinished later hides the spinner, which also stops the progress chain.
        showSpinner(true);
        isUpdating=true;
        super.onStart();
        
        //Flurry 
        FlurryAgent.onStartSession(this, GalvibexCustomization.FLURRY_APP_KEY);        
    	FlurryAgent.onPageView();
        //end Flurry
    	
        Thread t=new Thread() {
            @Override
            public void run() {
                
                final ArrayList<String> imageList=new ArrayList<String>();
                
                try
                {
	                // For the host tested here, the page HTML is fetched only to collect image
	                // sources. The ImageGetter records each src and returns null, and the parsed
	                // text is thrown away.
	                if (myUri.getHost().equals("post.ly"))
	                {
	                	String source=HttpTransport.apiGet(TwitterApiWrapper.httpClient,myUri.toString(), null);
	                	
	                	Html.fromHtml(source, new ImageGetter()
	                	{

							@Override
							public Drawable getDrawable(String source) {
								imageList.add(source);
								return null;
							}
	                		
	                	}, null);
	                	
	                	
	                }
	                // The details are fetched here so that voting, comments and saving find them
	                // already cached. The return value is not used, and a failed fetch leaves
	                // details null without throwing.
	                getPhotoDetails();
	                finalImage=null;
	
	
	
	                mHandler.post( new Runnable(){
	                    @Override
	                    public void run() {
		                    if (myUri.getHost().equals("post.ly"))
		                    {
		                    	// Picks the first collected source containing the path fragment;
		                    	// if no source contains it, finalImage stays null and the link
		                    	// itself is loaded.
		                    	finalImage=searchForImage(imageList,"posterous.com/getfile/files.posterous.com");
		                    }
		                    else
		                    	finalImage=PhotoProvider.getDirectImageUrlForPhotoLink(myUri);
		
		                        // This first client shows each loaded resource URL in the status
		                        // view and hides the spinner when the first page finishes. Any
		                        // redirects during that initial load still happen inside the
		                        // WebView.
		                        webView.setWebViewClient(new WebViewClient() {
		                            @Override
		                            public void onLoadResource(WebView view, String url) {
		                                statusView.setText(url);
		                            }
		
		                            @Override
		                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
		                                Log.i(TAG,"Loading started..");
		                                showSpinner(true);
		                            }
		
		                            @Override
		                            public void onPageFinished(WebView view, String url) 
		                            {
		                                Log.i(TAG,"Loading finished..");
		                                
		                                getWindow().setLayout(
		                                        WindowManager.LayoutParams.FILL_PARENT,
		                                        WindowManager.LayoutParams.FILL_PARENT);
		                                statusView.setVisibility(View.GONE);
		                                if (finalImage==null)
		                                {
		                                	webView.setBackgroundColor(0xFFFFFFFF);
		                                	
		                                }
		                                showSpinner(false);
		                                
		                                // if user clicks a link inside plixi image webview we don't want for it to open in the applet
		                                webView.setWebViewClient(new WebViewClient(){

											@Override
											public boolean shouldOverrideUrlLoading(
													WebView view, String url) {
            									Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            									i.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
		                                		
            									startActivity(i);
            									
												return true;
											}
		                                	
		                                });
		                            }
		                        });
		                         
				                   
		                    	if (finalImage!=null)
		                        {
		                    		// Lockerz photos are shown wrapped in an HTML page
		                    		if (myUri.getHost().contains("tweetphoto.com")||myUri.getHost().contains("plixi.com")||myUri.getHost().contains("lockerz.com"))
		                    		{
		                    			webView.loadDataWithBaseURL(null, PhotoProvider.htmlImageWrapper("Lockerz",finalImage), "text/html", "utf-8", finalImage);
		                    		}
		                    		else
		                    			webView.loadUrl(finalImage);
		                    		FlurryAgent.onEvent("/preview/image");
		                        }
		                        else
		                        {                   
		                        		// No image URL was found, so the original link is loaded
		                        		// as a normal page and counted as a web preview.
		                        		webView.loadUrl(myUri.toString());
		                        		FlurryAgent.onEvent("/preview/web");
		                        	
		                        }
		                    }
	                   								});
                }
                catch(Exception e)
                {
                	// Any exception thrown on the worker thread (a network error, or a URI without
                	// the expected host) gives up on the in-app preview: the URI is sent to an
                	// external viewer and this activity finishes.
                	e.printStackTrace();
                	mHandler.post( new Runnable(){
	                    @Override
	                    public void run() {
	                         Intent intent;
	                            intent = new Intent(Intent.ACTION_VIEW, myUri);
	                         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
	                         startActivity(intent);
	                         finish();

		                    }
	                	});

                }
            }
        };
        t.start();
        FlurryLogging.trackPageView("/plixipreview");
    }
    
	/**
	 * Linear scan that returns the first source containing urlpart. It returns null when the list
	 * is empty or nothing matches. An exception during the scan, such as one from a null entry, is
	 * printed and also ends the search with null.
	 */
	public String searchForImage(ArrayList<String> imageList,String urlpart) {
	
		try
		{
			for (String img: imageList)
			{
				
				if (img.contains(urlpart))
				{
					return img;
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Returns the first source that is a relative path starting with /img and ending in .jpg, or
	 * null if there is none.
	 */
	public String searchForYFrogImage(ArrayList<String> imageList) {
	
		for (String img: imageList)
		{
			
			if (img.startsWith("/img") && img.endsWith(".jpg"))
			{
				return img;
			}
		}
		return null;
	}
    // handle menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        menu.add(0,MENU_BACK,0,getText(R.string.menu_back)).setIcon(R.drawable.icon_back);
        menu.add(0,SAVE_IMAGE_TO_DISK,0,
                        getText(R.string.plixi_save_to_sdcard)).setIcon(android.R.drawable.ic_menu_save);

        menu.add(0,REPORT_ABUSE,0,
                getText(R.string.plixi_save_report)).setIcon(android.R.drawable.ic_menu_report_image);
        menu.add(0,MENU_OPEN_IN_BROWSER,1,
        			getText(R.string.menu_open_in_browser)).setIcon(R.drawable.icon_browser);
        return true;
    }
    
    @Override
    protected Dialog onCreateDialog(int id)  
    {
        Log.i(TAG,"TwidroydClient.onCreateDialog: "+id);
        // The superclass is asked first; only DIALOG_CONNECTION_TIMEDOUT is built here, and every
        // other id yields null. This is the dialog that each task's onCancelled shows.
        Dialog d=super.onCreateDialog(id);
        if (d==null)
        {
            Log.i(TAG,"TwidroydActivity.onCreateDialog: (not found in superclass) "+id);

            switch(id)
            {
                case DIALOG_CONNECTION_TIMEDOUT:
                        d=new AlertDialog.Builder(this)
                            .setIcon(R.drawable.appicon_ut)
                            .setTitle(R.string.plixi_dialog_title_error)
                            .setMessage(R.string.plixi_connection_timeout)
                            .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	dialog.dismiss();
                                }
                            }).create();
                       break; 
                default:
                	d=null;

                
            }
        }
        return d;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled=true;
    	switch(item.getItemId()) 
        {

            case MENU_BACK:
            	// Back first steps through the WebView's history and finishes the activity only
            	// when there is nothing left to go back to.
            	if (webView.canGoBack())
            		webView.goBack();
            	else
            		finish();
            	break;
             case MENU_OPEN_IN_BROWSER:
              // If starting the viewer throws, the same intent is built again using the base
              // context's package name. The activity finishes after either path.
              try {
            	  Intent i = new Intent(Intent.ACTION_VIEW, myUri);
				  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				  i.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
					
					startActivity(i);
             } catch (Exception e) {
                Context c = getBaseContext();
                Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, c.getPackageName());
                startActivity(intent);
             }					
			
            finish();
            
            break;
            case SAVE_IMAGE_TO_DISK:
            	new SavePhotoToLocalStorageTask().execute();
            	break;
            case REPORT_ABUSE:
            	new FlagAbuseTask().execute();
            	break;
            default:
            	handled=super.onOptionsItemSelected(item);
            	break;
        }
        return handled;
    }

    public void switchToImage()
    {
        webView.setVisibility(View.VISIBLE);
        getListView().setVisibility(View.GONE);
        
    }
    /**
     * Every switch to the comments view starts a new ShowCommentsTask, so the list is fetched
     * again each time.
     */
    public void switchToCommentsview()
    {
        webView.setVisibility(View.GONE);
    	getListView().setVisibility(View.VISIBLE);
    	new ShowCommentsTask().execute();

    }
    @Override
    public void showSpinner(boolean show)
    {
    	// Showing resets the bar to 0. Hiding also clears isUpdating, which stops the handler's
    	// progress chain. Exceptions are printed rather than thrown to the caller.
    	try{
    		
	    	if (show)
	    	{
	    		setProgressBarVisibility(true);
	    		actvitySpinner.setProgress(0);
	    		actvitySpinner.setVisibility(View.VISIBLE);
	    		
	       	 
	    	}
	    	else
	    	{
	    		isUpdating=false;
	            setProgressBarVisibility(false);
	            actvitySpinner.setVisibility(View.GONE);
	    	}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Ends the analytics session that onStart opened.
        FlurryAgent.onEndSession(this);
        
    }
    @Override
    public void toggleTweetbox() 
    {
        finish();
    }
    
    @Override
    public void populateTitleBarDescription()
    {
    }
    
	/**
	 * Child views of one comment row, stored in the row's tag so that recycled rows skip the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		TextView text;
		TextView sender;
		ImageView icon;
		ImageView dot;
		View seperator;
	}

    

    

    
	/**
	 * Fetches the details lazily and caches them. A failed fetch returns null and is not cached,
	 * so the next call tries again. Tasks and the onStart worker call it from background threads.
	 */
	public PlixiDetails getPhotoDetails() {
		if (details==null)
		{
			details=fetchPhotoDetails();
		}
		return details;
	}
	/** Fetches the photo's details from the service; null when the fetch fails. */
	private PlixiDetails fetchPhotoDetails() {
		try {
			// The request is signed with headers for the account selected in accountSpinner. Only
			// PlixiException is turned into null; any other exception reaches the caller.
			return PlixiService.getDetailsFromUrl(TwitterApiWrapper.httpClient, TwitterApiPlus.getInstance().getTwitterApi().getSignatureHeaders(accountSpinner.getSelectedAccount(),true), myUri.toString() );
		} catch (PlixiService.PlixiException e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Signs in once and caches the profile. A failure throws and leaves profile null, so the next
	 * call tries again; the delete, post, vote and report tasks call this before each request.
	 */
	public PlixiService.PlixiProfile ensurePlixiLogin() throws PlixiException
	{
		if (profile==null)
			profile=PlixiService.signIn(TwitterApiWrapper.httpClient, TwitterApiPlus.getInstance().getTwitterApi().getSignatureHeaders(accountSpinner.getSelectedAccount(),true) );
		return profile;
	}
    @Override
    public void updateTweets()
    {
        // A refresh replaces the cached details in the background without clearing the old ones
        // first.
        new LoadPhotoDetailsTask().execute();
    }
	//Dialogs
    private class VotingDialog extends Dialog 
    {
    	long id;
        public VotingDialog(Context context) 
        {
            super(context);
        }
        /** 
         *  Called when the dialog is created; fills in the photo statistics.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_plixi_vote_image);
            setTitle(getText(R.string.plixi_voting_dialog_title));
            // The counts come from the cached details. Because the vote tasks refetch the details
            // after voting, reopening the dialog shows counts that include the new vote.
            if (details!=null)
        	{
        		((TextView)findViewById(R.id.plixi_photo_statistics_votes_up)).setText(""+details.like_votes);
        		((TextView)findViewById(R.id.plixi_photo_statistics_votes_down)).setText(""+details.unlike_votes);
        		((TextView)findViewById(R.id.plixi_photo_statistics_views)).setText(""+details.views);

        	}
            setListeners();
            
        }


        /**
         * Sets up the listeners for the buttons on the dialog
         */
        private void setListeners() 
        {
        	findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener(){
        		 @Override
        		 public void onClick(View v) 
                 {

      	            dismiss();
      	            
                 }
         	});
        	// Each vote button closes the dialog before starting its task; the task then reports
        	// its result as a toast.
        	findViewById(R.id.vote_up).setOnClickListener(new View.OnClickListener(){
       		 @Override
       		 public void onClick(View v) 
                {

     	            dismiss();
     	           new VoteUpTask().execute();
                }
       		
        	});

        	findViewById(R.id.vote_down).setOnClickListener(new View.OnClickListener(){
          		 @Override
          		 public void onClick(View v) 
                   {

        	            dismiss();
        	            new VoteDownTask().execute();


                   }
          		
           	});
        }

    }

    private class CommentDialog extends Dialog 
    {
    	/**
    	 * The id of the comment to delete; it stays 0 when the one-argument constructor is used.
    	 */
    	long id;
        public CommentDialog(Context context) {
            super(context);
        }
        public CommentDialog(Context context, long id) 
        {
            super(context);
            this.id=id;
        }
        /** 
         *  Called when the dialog is created.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_plixi_comment);
            setTitle(getText(R.string.plixi_comment_options));
            setListeners();
            
        }


        /**
         * Sets up the listener for the delete button on the dialog
         */
        private void setListeners() 
        {
        	findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener(){
        		 @Override
        		 public void onClick(View v) 
                 {

      	            dismiss();
      	            // Passes the comment id received from onItemClick to the delete task.
      	            new DeleteCommentTask().execute(id);
      	            
                 }
         	});
        }

    }

    public class CommentsAdapter extends BaseAdapter
    {

        ArrayList<PlixiService.PlixiComment> comments;
        PlixiService.PlixiComment comment;
    	ForegroundColorSpan appHighlightColor;
    	StyleSpan appHighlightStyle;
        public CommentsAdapter(ArrayList<PlixiService.PlixiComment> comments)
        {
        	this.comments=comments;
        	// The highlight span objects are fetched once per adapter and reused for every row.
        	appHighlightColor=application.getUberSocialTheme().getAppHighlightColor();
        	appHighlightStyle=application.getUberSocialTheme().getAppHighlightStyle();
        	
        }
		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the comment's own id, which onItemClick receives and passes on to
			// CommentDialog.
			return comments.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				
			View view = convertView;
			// A recycled view is reused only if it contains the text child; otherwise a new tweet
			// row is inflated. The font size is applied only at inflation, so a changed preference
			// affects new rows only.
			if (view != null && view.findViewById(R.id.text)!=null)
			{
				holder = (ViewHolder) view.getTag();
			} else {

				// Inflates a tweet row and stores references to its child views in a ViewHolder
				view = mInflater.inflate(R.layout.list_item_tweet, null);

				holder = new ViewHolder();
				holder.text = (TextView)view.findViewById(R.id.text);
				holder.seperator=view.findViewById(R.id.sep);
				holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, application.getPrefs().getFontSize());
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.sender = (TextView) view.findViewById(R.id.date);
				holder.dot = (ImageView) view.findViewById(R.id.dot);
				view.setTag(holder);
			}
				 comment=(PlixiService.PlixiComment)getItem(position);
				// fill data
				Spannable b = new SpannableString(comment.screen_name+" "+comment.message);
				// The highlight covers the screen name plus the following space. For example,
				// "bob" and "hi" give "bob hi", and the spans cover characters 0 to 4, which is
				// "bob ".
				int sumsetstyles=comment.screen_name.length()+1;
		        b.setSpan(appHighlightColor, 0, sumsetstyles ,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        b.setSpan(appHighlightStyle, 0,sumsetstyles, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				
				holder.text.setText(b);

	        // Show how many seconds/minutes/hours/days ago
				holder.sender.setText(TwitterApiPlus.getCreatedAsDistance(comment.created_at*1000L));
				
		
				File f=new File((UberSocialPreferences.imageCachePath + comment.getAvatarHash()));
				
				// A cached avatar is shown at once and fetched again only when it is stale. The
				// requested size is 48 dp in pixels, rounded; for example, density 1.5 gives 72.5,
				// which truncates to 72.
				if (f.exists())
				{
					try
					{
						holder.icon.setImageURI(Uri.parse(UberSocialPreferences.imageCachePath + f.getName()));
                        // reload the avatar if the cached copy is older than 170 minutes
                        if (f.lastModified() < System.currentTimeMillis() - 10200000L) {
                        	ImageCache.getImage(this, holder.icon, UberSocialPreferences.imageCachePath + comment.getAvatarHash(), comment.profile_image, mHandler,(int) (48 * getResources().getDisplayMetrics().density + 0.5f),use_high_res_avatars);

                        }
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}	
				}
				else
				{
					// If ImageCache.getImage returns false, the icon is cleared so that a recycled
					// row does not keep the previous row's avatar.
					if (!ImageCache.getImage(this, holder.icon, UberSocialPreferences.imageCachePath + comment.getAvatarHash(), comment.profile_image, mHandler,(int) (48 * getResources().getDisplayMetrics().density + 0.5f),use_high_res_avatars))
						holder.icon.setImageDrawable(null);
				}

			return view;
		}
    	
    }
    private class ShowCommentsTask extends AsyncTask<Void,Void,ArrayList>
    {

		@Override
		protected ArrayList doInBackground(Void... params) {
			try {
				PlixiDetails photoDetails=getPhotoDetails();
				// Without details there is no photo id, so null is returned. onPostExecute then
				// leaves the list as it was and shows no error.
				if (photoDetails==null)
					return null;
				return PlixiService.getComments(TwitterApiWrapper.httpClient, TwitterApiPlus.getInstance().getTwitterApi().getSignatureHeaders(accountSpinner.getSelectedAccount(),true), photoDetails.photo_id);
			} catch (PlixiException e) {
	            e.printStackTrace();
				
			}
			
			return null;
		}

        @Override
        protected void onCancelled()
        {
        	
        	Log.i(TAG,"::"+this.getClass().getSimpleName()+" Cancelled");
        	showSpinner(false);
        	myShowDialog(DIALOG_CONNECTION_TIMEDOUT);
        }
		@Override
		protected void onPreExecute()
		{
			showSpinner(true);
	        // Watchdog: after PLIXI_OPERATION_TIMEOUT it cancels the task with interruption, which
	        // routes the outcome to onCancelled and the timeout dialog. The same pattern is
	        // repeated in every task below.
	        new Thread()
	        {
	        	@Override
	        	public void run()
	        	{
	        		try 
	        		{
						sleep(PLIXI_OPERATION_TIMEOUT);
						ShowCommentsTask.this.cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        	}
	        }.start();
		}
		@Override
		
		protected void onPostExecute(ArrayList result) {
			showSpinner(false);
			if (result!=null)
			{
				getListView().setAdapter(new CommentsAdapter(result));
		        // Once the comments are shown, the sign-in starts in the background so that
		        // onItemClick can check whether a comment belongs to the user.
		        new BackgroundLoginTask().execute();
			}
		}
    	
    }
    private class LoadPhotoDetailsTask extends AsyncTask<Void,Void,String>
    {

		@Override
		protected String doInBackground(Void... params) {
			// Fresh details are fetched and replace the cached ones once they have arrived.
			PlixiDetails fresh=fetchPhotoDetails();
			if (fresh!=null)
				PlixiPreview.this.details=fresh;
			return null;
		}

        @Override
        protected void onCancelled()
        {
        	
        	Log.i(TAG,"::"+this.getClass().getSimpleName()+" Cancelled");
        	showSpinner(false);
        	myShowDialog(DIALOG_CONNECTION_TIMEDOUT);
        }
		@Override
		protected void onPreExecute()
		{
			showSpinner(true);
	        new Thread()
	        {
	        	@Override
	        	public void run()
	        	{
	        		try 
	        		{
						sleep(PLIXI_OPERATION_TIMEOUT);
						LoadPhotoDetailsTask.this.cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        	}
	        }.start();
		}
		@Override
		
		protected void onPostExecute(String result) {
			// Hides the spinner whether or not the refresh succeeded; a failed fetch leaves the
			// previous details in place.
			showSpinner(false);
		}
    	
    }

    private class DeleteCommentTask extends AsyncTask<Long,Void,ArrayList>
    {

		@Override
		protected ArrayList doInBackground(Long... params) {
			try {
				PlixiDetails photoDetails=getPhotoDetails();
				if (photoDetails==null)
					return null;
				// The sign-in must come before deleteComment, because that call is passed the
				// profile field that ensurePlixiLogin fills.
				ensurePlixiLogin();
				PlixiService.deleteComment(TwitterApiWrapper.httpClient, TwitterApiPlus.getInstance().getTwitterApi().getSignatureHeaders(accountSpinner.getSelectedAccount(),true), photoDetails,profile, params[0]);
				// After the delete, the full comment list is fetched again so that the adapter
				// shows what the server now holds.
				return PlixiService.getComments(TwitterApiWrapper.httpClient, TwitterApiPlus.getInstance().getTwitterApi().getSignatureHeaders(accountSpinner.getSelectedAccount(),true), photoDetails.photo_id);
			} catch (PlixiException e) {
	            e.printStackTrace();
				
			}
			return null;
		}

        @Override
        protected void onCancelled()
        {
        	
        	Log.i(TAG,"::DeleteComment Cancelled");
        	showSpinner(false);
        	myShowDialog(DIALOG_CONNECTION_TIMEDOUT);
        }
		@Override
		protected void onPreExecute()
		{
			showSpinner(true);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			IBinder mBinder = textMessage.getWindowToken();
			imm.hideSoftInputFromWindow(mBinder,0);  // hide soft keyboard before displaying dialog box
	        new Thread()
	        {
	        	@Override
	        	public void run()
	        	{
	        		try 
	        		{
						sleep(PLIXI_OPERATION_TIMEOUT);
						DeleteCommentTask.this.cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        	}
	        }.start();
		}
		@Override
		
		protected void onPostExecute(ArrayList result) {
			showSpinner(false);
			// A null result means the details, sign-in, delete or reload failed, and it is shown
			// as a connection failure. On success the list is replaced and the input box is
			// cleared.
			if (result!=null)
			{
				getListView().setAdapter(new CommentsAdapter(result));
				if (textMessage!=null)
					textMessage.setText("");
			}
			else
			{
				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(DIALOG_ERROR);
			}
		}
    	
    }

    private class PostCommentsTask extends AsyncTask<String,Void,ArrayList>
    {

		@Override
		protected ArrayList doInBackground(String... params) {
			try {
				PlixiDetails photoDetails=getPhotoDetails();
				if (photoDetails==null)
					return null;
				// The sign-in must come before postComment, because that call uses the cached
				// profile. params[0] is the text taken from the input box.
				ensurePlixiLogin();
				PlixiService.postComment(TwitterApiWrapper.httpClient, TwitterApiPlus.getInstance().getTwitterApi().getSignatureHeaders(accountSpinner.getSelectedAccount(),true), photoDetails,profile, params[0]);
				return PlixiService.getComments(TwitterApiWrapper.httpClient, TwitterApiPlus.getInstance().getTwitterApi().getSignatureHeaders(accountSpinner.getSelectedAccount(),true), photoDetails.photo_id);
			} catch (PlixiException e) {
	            e.printStackTrace();
				
			}
			return null;
		}

        @Override
        protected void onCancelled()
        {
        	
        	Log.i(TAG,"::"+this.getClass().getSimpleName()+" Cancelled");
        	showSpinner(false);
        	myShowDialog(DIALOG_CONNECTION_TIMEDOUT);
        }
		@Override
		protected void onPreExecute()
		{
			showSpinner(true);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			IBinder mBinder = textMessage.getWindowToken();
			imm.hideSoftInputFromWindow(mBinder,0);  // hide soft keyboard before displaying dialog box
	        new Thread()
	        {
	        	@Override
	        	public void run()
	        	{
	        		try 
	        		{
						sleep(PLIXI_OPERATION_TIMEOUT);
						PostCommentsTask.this.cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        	}
	        }.start();
		}
		@Override
		
		protected void onPostExecute(ArrayList result) {
			showSpinner(false);
			if (result!=null)
			{
				// The refreshed list replaces the adapter and the input box is cleared, which
				// happens only after a successful post.
				getListView().setAdapter(new CommentsAdapter(result));
				if (textMessage!=null)
					textMessage.setText("");
			}
			else
			{
				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(DIALOG_ERROR);
			}
		}
    	
    }

    private class BackgroundLoginTask extends AsyncTask<Void,Void,Void>
    {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A failed sign-in is only printed; profile stays null, so onItemClick keeps
				// ignoring comment clicks until a later sign-in succeeds.
				ensurePlixiLogin();
			} catch (PlixiException e) {
				e.printStackTrace();
			}
			return null;
		}
    }
    
    private class VoteUpTask extends AsyncTask<Void,Void,String>
    {

		@Override
		protected String doInBackground(Void... params) {
			try {
				PlixiDetails photoDetails=getPhotoDetails();
				if (photoDetails==null)
					return null;
				ensurePlixiLogin();
				int result=PlixiService.voteUp(TwitterApiWrapper.httpClient, TwitterApiPlus.getInstance().getTwitterApi().getSignatureHeaders(accountSpinner.getSelectedAccount(),true), photoDetails.photo_id);
				// The details are fetched again so that the vote counts shown in VotingDialog
				// include this vote; they replace the cached ones once they have arrived.
				PlixiDetails fresh=fetchPhotoDetails();
				if (fresh!=null)
					details=fresh;
                // The service status decides the message: 200 means the vote was counted, 409
                // already voted, and 404 not found. Any other status, such as 500, falls through
                // to the internal-error text.
                switch (result)
				{
					case 200:
						return getText(R.string.plixi_vote_counted).toString();
						
					case 409:
						return getText(R.string.plixi_already_voted).toString();

					case 404:
						return getText(R.string.plixi_not_found).toString();
						
						
				}
		        return getText(R.string.plixi_internal_error).toString();
	        
			} catch (PlixiException e) {
	            e.printStackTrace();
				// A PlixiException here still produces a message, so onPostExecute shows it as a
				// toast rather than the connection-failure dialog.
				return getText(R.string.plixi_internal_error).toString();
			}
		}

        @Override
        protected void onCancelled()
        {
        	
        	Log.i(TAG,"::VoteUp Cancelled");
        	showSpinner(false);
        	myShowDialog(DIALOG_CONNECTION_TIMEDOUT);
        }
		@Override
		protected void onPreExecute()
		{
			showSpinner(true);
	        new Thread()
	        {
	        	@Override
	        	public void run()
	        	{
	        		try 
	        		{
						sleep(PLIXI_OPERATION_TIMEOUT);
						VoteUpTask.this.cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        	}
	        }.start();
		}
		@Override
		
		protected void onPostExecute(String result) {
			showSpinner(false);
			if (result!=null)
			{
				Toast.makeText(PlixiPreview.this, result, Toast.LENGTH_LONG).show();
			}
			else
			{
				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(DIALOG_ERROR);
			}
		}
    	
    }

    private class VoteDownTask extends AsyncTask<Void,Void,String>
    {

		@Override
		protected String doInBackground(Void... params) {
			try {
				PlixiDetails photoDetails=getPhotoDetails();
				if (photoDetails==null)
					return null;
				ensurePlixiLogin();
				int result=PlixiService.voteDown(TwitterApiWrapper.httpClient, TwitterApiPlus.getInstance().getTwitterApi().getSignatureHeaders(accountSpinner.getSelectedAccount(),true), photoDetails.photo_id);
				PlixiDetails fresh=fetchPhotoDetails();
				if (fresh!=null)
					details=fresh;
                switch (result)
				{
					case 200:
						return getText(R.string.plixi_vote_counted).toString();
						
					case 409:
						return getText(R.string.plixi_already_voted).toString();

					case 404:
						return getText(R.string.plixi_not_found).toString();
						
						
				}
		        return getText(R.string.plixi_internal_error).toString();
	        
			} catch (PlixiException e) {
	            e.printStackTrace();
			}
			// Here a PlixiException leads to null, which onPostExecute reports with the
			// connection-failure dialog instead of a toast.
			return null;
		}

        @Override
        protected void onCancelled()
        {
        	
        	Log.i(TAG,"::VoteDown Cancelled");
        	showSpinner(false);
        	myShowDialog(DIALOG_CONNECTION_TIMEDOUT);
        }
		@Override
		protected void onPreExecute()
		{
			showSpinner(true);
	        new Thread()
	        {
	        	@Override
	        	public void run()
	        	{
	        		try 
	        		{
						sleep(PLIXI_OPERATION_TIMEOUT);
						VoteDownTask.this.cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        	}
	        }.start();
		}
		@Override
		
		protected void onPostExecute(String result) {
			showSpinner(false);
			if (result!=null)
			{
				Toast.makeText(PlixiPreview.this, result, Toast.LENGTH_LONG).show();
			}
			else
			{
				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(DIALOG_ERROR);
			}
		}
    	
    }

    private class FlagAbuseTask extends AsyncTask<Void,Void,String>
    {

		@Override
		protected String doInBackground(Void... params) {
			try {
				PlixiDetails photoDetails=getPhotoDetails();
				if (photoDetails==null)
					return null;
				ensurePlixiLogin();
				int result=PlixiService.flagAbuse(TwitterApiWrapper.httpClient, TwitterApiPlus.getInstance().getTwitterApi().getSignatureHeaders(accountSpinner.getSelectedAccount(),true), photoDetails.photo_id);
				// Only status 200 counts as a filed report; every other status gives the
				// internal-error text.
				switch (result)
				{
					case 200:
						return getText(R.string.plixi_save_report_done).toString();
						
					default:
						return getText(R.string.plixi_internal_error).toString();
						
						
				}
			} catch (PlixiException e) {
	            e.printStackTrace();
			}
			return null;
		}

        @Override
        protected void onCancelled()
        {
        	
        	Log.i(TAG,"::"+this.getClass().getSimpleName()+" Cancelled");
        	showSpinner(false);
        	myShowDialog(DIALOG_CONNECTION_TIMEDOUT);
        }
		@Override
		protected void onPreExecute()
		{
			showSpinner(true);
	        new Thread()
	        {
	        	@Override
	        	public void run()
	        	{
	        		try 
	        		{
						sleep(PLIXI_OPERATION_TIMEOUT);
						FlagAbuseTask.this.cancel(true);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        	}
	        }.start();
		}
		@Override
		
		protected void onPostExecute(String result) {
			showSpinner(false);
			if (result!=null)
			{
				Toast.makeText(PlixiPreview.this, result, Toast.LENGTH_LONG).show();
			}
			else
			{
				setPopUpMessage(getText(R.string.alert_connection_failed_sentence).toString());
				myShowDialog(DIALOG_ERROR);
			}
		}
    	
    }

    private class SavePhotoToLocalStorageTask extends AsyncTask<Void,Integer,String>
    {
    	ProgressDialog dialogLoading;
		@Override
		protected String doInBackground(Void... params) {
			InputStream is=null;
			FileOutputStream fout=null;
			Uri mPhotoVideoUri=null;
			boolean saved=false;
			try {
				getPhotoDetails();
				// Without details there is no image URL, so the save is reported as a
				// connection failure.
				if (details==null)
					return getText(R.string.alert_connection_failed_sentence).toString();
				// The large image URL from the cached details is downloaded as it stands.
				URL url=new URL(details.large_image_url);
				URLConnection conn=url.openConnection();
				conn.connect();
				is=conn.getInputStream();
				ContentValues values = new ContentValues(); 
				values.put(MediaStore.Images.Media.TITLE, "Image");
				values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
				values.put(MediaStore.Images.ImageColumns.LATITUDE,new Double( details.latitude));
				values.put(MediaStore.Images.ImageColumns.LONGITUDE,new Double( details.longitude));
				values.put("description", details.message);
				// An external media row is inserted first and the bytes are then written through
				// its file descriptor. A null insert means storage could not be reached.
				mPhotoVideoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				if (mPhotoVideoUri==null)
					return getText(R.string.alert_sdcard_access_failed).toString();
		        ParcelFileDescriptor fd= getContentResolver().openFileDescriptor(mPhotoVideoUri, "w");
		        fout=new ParcelFileDescriptor.AutoCloseOutputStream(fd);
				byte []b=new byte[4096];
				int read=0,totalread=0;
				// A length of 0 is raised to 1 so the percentage never divides by zero. For
				// example, 8192 bytes read of 20000 gives 8192 × 100 / 20000, which is 40.
				int totalsize=conn.getContentLength();
				if (totalsize==0)
					totalsize=1;
				while ((read=is.read(b))!=-1)
				{
					fout.write(b, 0, read);
					totalread+=read;
					this.publishProgress(new Integer(totalread*100/totalsize));
				}
				fout.flush();
				fout.close();
				// saved becomes true only after the stream is flushed and closed. The finally
				// block relies on it to avoid a second close and to delete the media row after any
				// failure, so a failed download leaves no empty entry.
				saved=true;
				
				return null;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return getText(R.string.plixi_not_found).toString();
			} catch (FileNotFoundException e) {
				// Before the media row exists this comes from the download itself.
				if (mPhotoVideoUri==null)
					return getText(R.string.plixi_not_found).toString();
				return getText(R.string.alert_sdcard_access_failed).toString();
			} catch (IOException e) {
				e.printStackTrace();
				// Any other I/O error during the download or write is reported with the timeout
				// message.
				return getText(R.string.plixi_connection_timeout).toString();
			} finally {
				try {
					if (is!=null)
						is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (!saved && fout!=null)
						fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (!saved && mPhotoVideoUri!=null)
					getContentResolver().delete(mPhotoVideoUri, null, null);
			}
		}

        @Override
        protected void onCancelled()
        {
        	// The progress dialog is dismissed here as well, so a watchdog cancel does not leave
        	// it on screen.
        	dialogLoading.dismiss();
        	Log.i(TAG,"::DeleteComment Cancelled");
        	showSpinner(false);
        	myShowDialog(DIALOG_CONNECTION_TIMEDOUT);
        }
		@Override
		protected void onPreExecute()
		{
			dialogLoading = new ProgressDialog(PlixiPreview.this);
			dialogLoading.setMessage(getText(R.string.plixi_info_saving_photo));
			dialogLoading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialogLoading.setMax(100);
			dialogLoading.setIndeterminate(false);
			// Because the dialog is not cancelable, the back key does not cancel it; the cancel
			// listener runs only if the dialog is cancelled from code.
			dialogLoading.setCancelable(false);
			dialogLoading.setOnCancelListener(new OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					SavePhotoToLocalStorageTask.this.cancel(true);
					
				}});
			dialogLoading.show();
			
			
		}

		
		@Override
		protected void onProgressUpdate(Integer...params)
		{
			dialogLoading.setProgress(params[0]);
		}
		@Override
		
		protected void onPostExecute(String result) {
			dialogLoading.dismiss();

			// A null result means the photo was written; any string is the error message to show.
			if (result==null)
				Toast.makeText(PlixiPreview.this, getText(R.string.plixi_save_to_disk_ok), Toast.LENGTH_LONG).show();
			else
			{
				setPopUpMessage(result);
				myShowDialog(DIALOG_ERROR);
			}
		}
    	
    }
    
}
