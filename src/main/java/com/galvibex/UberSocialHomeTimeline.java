/*
 * Drives the main home timeline screen. It loads stored tweets for the selected account, or for
 * all accounts, from the local database on a background thread, can merge stored direct messages
 * into that list by creation time, and hands the result to the list adapter on the UI thread
 * through mHandler. updateTweets fetches new tweets and messages on another thread and calls
 * showTweets again when anything new arrived; the flags isUpdating and in_showtweets hold each of
 * these to one run at a time. onResume reads a requested tweet id before showTweets, which then
 * scrolls to that tweet or to the remembered position. Dialogs, the options menu, hardware keys
 * and list clicks lead to tweet or message dialogs, the live link preview, setup and upgrade
 * prompts.
 */
package com.galvibex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velratra.android.api.FlurryLogging;
import com.velratra.android.api.PostUpService;
import com.velratra.android.api.UberChannelsAPI;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.activity.AskToFollow;
import com.galvibex.activity.LicenseManager;
import com.galvibex.SendTweet;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.dialog.DialogFactory;
import com.galvibex.misc.TwitterAccountManager;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.tasks.TwidroydCheckInService;
import com.galvibex.ui.TweetAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * This is the main Tweet Stream for UberSocial
 */
public class UberSocialHomeTimeline extends TimelineActivity {
  
    /**
     * Menu item id that onOptionsItemSelected uses to open AskToFollow; LICENSE_MANAGER is derived
     * from it as 22 + 2 = 24.
     */
    static final int ASKTOFOLLOW = 22;
    static final int DIALOG_SHOW_EULA = 287712;
    /**
     * Menu.FIRST is 1, so these two ids are 19 and 20.
     */
    final private static int JUMP_TO_TOP_MENU_ID = Menu.FIRST + 18;
    final private static int PURCHASE_SUBSCRIPTION_MENU_ID = Menu.FIRST + 19;
    final private static int LICENSE_MANAGER = ASKTOFOLLOW + 2;
    
    static final String TAG = "UberSocialHomeTimeline";
    
    /**
     * True while a showTweets loader thread runs; showTweets starts no second loader until that
     * thread clears the flag.
     */
    boolean in_showtweets = false;
    
    /**
     * Milliseconds (30 s) that must pass between onResume and onPause before onPause marks all
     * tweets read.
     */
    private static final long TIME_TO_MARK_READ = 30000;
    
    /**
     * Set at the start of every updateTweets call, including calls that then return early because
     * no account exists or an update is already running.
     */
    public static long lastUpdateTime = 0;
    /**
     * Written only at the end of onResume, and only when the default account has credentials.
     */
    private static long lastResumeTime = 0;
    
    /**
     * Stored direct messages sorted oldest first by getDMsToShow; mergeTimeline walks them in that
     * order.
     */
    private ArrayList<TwitterApiWrapper.DirectMessage> directMessages;
    /**
     * Lets the first merged-timeline update redraw the list without fetching direct messages over
     * the network.
     */
    private boolean firstTimeDirectsShow = true;

     /**
      * Shows a list of all the tweets for the logged in user.
      *
      * @see android.app.ListActivity#onCreate(android.os.Bundle)
      */
     @Override public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);  

         this.isLivePreviewEnabled = true;
         firstRefresh = true;
         
         // Messages are loaded before the layout so the first showTweets can merge them.
         if(application.getPrefs().isMergeDmIntoTimeline()){
           getDMsToShow();
         }
         
         setContentView(R.layout.main_timeline);
         
         layoutAssigments();
         
   	  	// A failure while restoring saved state is only logged, so the screen still opens with
   	  	// default state.
   	  	try {
   	  		restoreState();
   	  	} catch (Exception e) {
   	  	  Log.i(TAG, "TwidroydClient.onCreate restoreState Exception:  "+e.toString());
   		}
   	  	
   	  	// The hover info box stays visible until the user taps it once; the tap hides it and
   	  	// records that in preferences, so later launches skip it.
   	  	if(!application.getPrefs().isLinkExplorerAdsShown() && GalvibexCustomization.SDK_COMPAT_VERSION > 4 && findViewById(R.id.hover_info_box) != null){
          findViewById(R.id.hover_info_box).setVisibility(View.VISIBLE);
          findViewById(R.id.hover_info_box).setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                  findViewById(R.id.hover_info_box).setVisibility(View.GONE);
                  application.getPrefs().setLinkExplorerAdsShown();
                  
                }
            });
        }
           
       // Installs the list's click and long-click handlers; see initLivePreview for how they split
       // between dialogs and preview.
       initLivePreview();
       
       // Logs an upgrade event when isUpgrade returns true for the current version text.
       if(application.getPrefs().isUpgrade(getText(R.string.version_info).toString()))
         FlurryLogging.trackEvent("install", "upgrade", getText(R.string.version_info).toString());
          
     }

     /**
      * Replaces directMessages with every stored direct message, or with an empty list when the
      * database returns null, so mergeTimeline never iterates null. The comparator returns 1 when
      * the first message is newer, which gives ascending order: times 30, 10, 20 become 10, 20,
      * 30.
      */
     private void getDMsToShow() {
       directMessages = TwitterApiPlus.getInstance().DBgetAllDirectMessages();
       if(directMessages == null){
         directMessages = new ArrayList<TwitterApiWrapper.DirectMessage>();
       }else{
         Collections.sort(directMessages, new Comparator<TwitterApiWrapper.DirectMessage>(){

          @Override
          public int compare(TwitterApiWrapper.DirectMessage object1,
              TwitterApiWrapper.DirectMessage object2) {
                return object1.getCreatedAt() > object2.getCreatedAt()? 1:object1.getCreatedAt()==(object2.getCreatedAt())? 0:-1;
          }

          
        });
      }
    }

    @Override
    public void populateTitleBarDescription() {
    	this.setTitle(R.string.activity_title_tweets);
    	this.setColumnTitle(accountSpinner.toString());
    }
     
     /**
      * Items that are not Tweets are cast to DirectMessage, so the adapter must hold only those
      * two types. Selection stops without calling the superclass when the tweet id or message id
      * cannot be made current.
      */
     @Override
     public void selectItem(int position) {

       Object obj = listadapter.getItem(position);
       
       
       if(obj instanceof Tweet){
         if(!setCurrentStatus(((Tweet)listadapter.getItem(position)).id))
            return;
       }else{
         setCurrentMessage(((TwitterApiWrapper.DirectMessage)listadapter.getItem(position)).getId());
         if(currentMessage == null )
           return;
       }
       super.selectItem(position);
       
     }

    /**
     * Wires the account spinner, the list's D-pad handling and the adapter's load-more callback;
     * accountSpinner and listadapter must already exist.
     */
    public void layoutAssigments() {
       
     
      this.assignHoverButtonLayouts(accountSpinner);
     

      this.showSpinner(false);
       
        actvitySpinner = (ProgressBar)findViewById(R.id.activityspinner);
        activityText = (TextView)findViewById(R.id.progresstext);
        
        // On each account switch the column title changes and the list reloads. The merged view
        // also turns load more on, while switching back to one account leaves load more as it was.
        accountSpinner.setOnChangeListener(new TwitterAccountManager.OnChangeListener() {
           
           public void onAccountChanges(int position, TwitterAccount account, boolean isMergedView, boolean isMultiAccount) {
              
              if (isMergedView) {
                setColumnTitle(getText(R.string.all_accounts));
                setLoadMore(true);  
              }else{
                setColumnTitle(account.toString());
              }
              showTweets(true);
           }
        });

        
        
        getListView().setOnKeyListener(new android.view.View.OnKeyListener() {

          public boolean onKey(View v, int keyCode, KeyEvent event) {
          
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
              // The key is consumed, so the list does not also click the row. The dialog is
              // posted, so it opens after the key event is dispatched.
              if(event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                      && setCurrentStatus(getListView().getAdapter().getItemId(getListView().getSelectedItemPosition()))){
                   mHandler.post(new Runnable() {
                    public void run() {
                      // tweet dialog
                      myShowDialog(DIALOG_TWEET);
                    }
                  });
                }   
              return true;
            }
            
            return false;
          }
        
        });
        
        
        // home timeline dock
        assignDockLayouts(1);
        
        // Called by the adapter for older tweets. While no_user_scroll_interaction is set it
        // returns an empty list with no network call. Otherwise it fetches up to MAX_LOAD_MORE
        // tweets older than getMaxId() for the selected account and merges direct messages when
        // enabled. On a TwitterException it turns load more off and returns an empty list.
        listadapter.setLoadMoreAdapter(new TweetAdapter.LoadMoreAdapter(listadapter){
      
          public List loadmore() {
                
                List<Tweet> tweets;
                try {
                  
                    if (no_user_scroll_interaction){
                      tweets = new ArrayList<Tweet>();
                    }else{ 
                      FlurryLogging.trackPageView("/mainview");
                      
                      // The API account is set first, so the request goes out for the account
                      // shown in the spinner.
                      if(accountSpinner!=null)
                        TwitterApiPlus.getInstance().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
                      
                      tweets = TwitterApiPlus.getInstance().getTwitterApi().getUserTimelineBefore(accountSpinner.getSelectedAccount().getUsername(), MAX_LOAD_MORE, getMaxId());
                      if(application.getPrefs().isMergeDmIntoTimeline())
                        mergeTimeline(tweets, true);
                    }
                } catch (TwitterException e) {
                    Log.i(TAG, "::loadmore$setLoadMoreAdapter Exception "+e.toString());
                    listadapter.setLoadMore(false);
                    tweets = new ArrayList<Tweet>();
                }
                return tweets;
            }
        });
     }

     /**
      * Inserts direct messages into a tweet list ordered newest first. The first and last entries
      * must be Tweets; they fix the time range and are read once, before the loop. A message
      * inside that range goes before the first entry that is not newer than it: times 100, 80, 60
      * with a message at 70 become 100, 80, 70, 60. Messages older than the last entry are left
      * out.
      */
     protected void mergeTimeline(List destination, boolean loadMore) {
      
        if(destination == null || destination.size()==0)
          return;
      
        Tweet newestTweet = (Tweet) destination.get(0);
        Tweet oldestTweet = (Tweet) destination.get(destination.size() - 1);
          
       
        for(TwitterApiWrapper.DirectMessage dm:directMessages){
          
          if(dm.getCreatedAt()<=newestTweet.getCreatedAt() && dm.getCreatedAt()>=oldestTweet.getCreatedAt() ){
            
            for(int i=0;i<destination.size();i++){
              long created_at;
              
              if(destination.get(i) instanceof Tweet)
                created_at = ((Tweet) destination.get(i)).getCreatedAt();
              else
                created_at = ((TwitterApiWrapper.DirectMessage) destination.get(i)).getCreatedAt();
             
              // Entries are newest first, so the first one at or before the message time marks the
              // slot; break stops after one insert because the list has just grown.
              if(created_at<=dm.getCreatedAt()){
                destination.add(i, dm);
                break;
              }
            }
            
          }else if(dm.getCreatedAt()>newestTweet.getCreatedAt()){
            
             // For a message newer than the list's first entry: on a normal load it goes to the
             // top, and since directMessages is oldest first, the newest such message ends up
             // first. On load more it is added to the top only when the last row of tweetlists is
             // newer than it, and the method then returns, skipping all later messages.
             if(loadMore){
               
               Object item = tweetlists.get(tweetlists.size()-1);
               
               long created_at;
               
               if(item instanceof Tweet)
                 created_at = ((Tweet) item).getCreatedAt();
               else
                 created_at = ((TwitterApiWrapper.DirectMessage) item).getCreatedAt();
               if(created_at>dm.getCreatedAt()){
                 destination.add(0, dm);
                 return;
               }
             }else{
               destination.add(0,dm);
             }
          }
        }
      }

    /**
     * Shows the on-screen controls and schedules their hiding, and registers the update receiver
     * that onStop unregisters.
     */
    @Override 
    public void onStart() {
         super.onStart();
         
         showOnScreenControls();
         scheduleDismissOnScreenControls();
         firstRefresh = true;
         
         registerSNSUpdateReceiver();
    }

    @Override
    public void onStop() {
    	super.onStop();
    	// The position is saved here as well as in onPause and on the back key.
    	saveTimelineposition();
        unRegisterSNSUpdateReceiver();
    }

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
         super.onActivityResult(requestCode, resultCode, intent);
         // For request code 1, an empty account table together with RESULT_BACK_KEY finishes the
         // activity; otherwise the API is pointed at the current account and the timeline is
         // refreshed.
         if (requestCode == 1) {
        	 Cursor c = TwitterAccount.getAccountsCursor(TwitterApiPlus.getDB(getBaseContext()));
        	 if(c.getCount() == 0) {
        		 c.close();
        		 // setup asked to close the app
        		 if(resultCode == RESULT_BACK_KEY) finish();
        		 	
        	 }
        	 
        	 c.close();
        	 
        	 // If no usable account can be set, the storage error dialog is shown and the rest of
        	 // this refresh is skipped.
        	 try {
        	 	TwitterApiPlus.getInstance().getTwitterApi().setAccount(TwitterApiPlus.getInstance().getAccount());
        	 } catch (Exception e) {
        		 // no valid accounts dialog
        		 myShowDialog(DIALOG_SDCARD_ERROR);
        		 return;
        	 }
        	 // Stored as the error dialog's text, naming the account's service.
        	 popupMessage = TwitterApiPlus.getInstance().getTwitterApi().getAcount().serviceName()+" "+getText(R.string.alert_connection_failed)+".";
        	  
        	 application.getPrefs().setUpdateFollowers(TwitterApiPlus.getDB(this), true);
           
        	 TwitterApiPlus.getInstance().setMaxTweets(application.getPrefs().getMaxTweets());
        	 // isUpdating is cleared so the updateTweets call below is not refused as a second
        	 // concurrent update.
        	 isUpdating = false;
        	 if (resultCode == RESULT_OK) {
        		 updateTweets();
        	 } else {
        		 showTweets(true);
        	 }
         }
         //when called back from account screen
         if (requestCode == ACTIVITY_ACCOUNTS) {
          
           Log.i(TAG, "Returned from account setup");
           accountSpinner.updateAccounts();
         }
         
         // Posted so the spinner is hidden on the UI thread after any work already queued.
         mHandler.post(new Runnable() {
           public void run() {
             showSpinner(false);
           }
         });
     }
     
     @Override
     protected Dialog onCreateDialog(int id) {
       
       Log.i(TAG, "TwidroydClient.onCreateDialog: "+id);
       
       // The superclass builds the shared dialog ids first; only ids for which it returns null
       // reach this switch.
       Dialog d = super.onCreateDialog(id);
       if(d != null) return d;
       
       Log.i(TAG, "TwidroydActivity.onCreateDialog: (not found in superclass) "+id);
       
       
       switch (id) {
       
          // message popup
          case DIALOG_ERROR:
            return new AlertDialog.Builder(this)
                        .setIcon(R.drawable.appicon_ut)
                        .setMessage(popupMessage)
                        .setTitle(getText(R.string.dialogtitle))
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
            
          // tweet dialog
          case DIALOG_TWEET:
          { 
            Log.i(TAG, "Open Dialog for Tweet");
            // Returning null means no tweet dialog is built while no tweet is current.
            if(currentStatus == null){
              Log.i(TAG, "Open Dialog for Tweet failed - currentStatus is null");
              return null;
            }else{
              return new TweetDialog(this);
            }
          }
          
          case DIALOG_SHOW_EULA:
            return new AlertDialog.Builder(this)
              .setIcon(R.drawable.appicon_ut)
              .setTitle(R.string.info_eula_title)
              .setMessage(R.string.info_eula)
              .setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                    application.getPrefs().setEULAAcccept();
                    
                    // saving the last checking directmessage time so we dont send new install users
                    // every tweet ever sent!
                    application.getPrefs().setLastDirectMessageCheck(TwitterApiPlus.getDB(UberSocialHomeTimeline.this), (new GregorianCalendar().getTimeInMillis()));
                  }
              })
              .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                // Declining logs an event, explains with a toast and exits the app.
                public void onClick(DialogInterface dialog, int whichButton) {
                  FlurryLogging.trackEvent("eula", "denied");
                  Toast.makeText(UberSocialHomeTimeline.this, getText(R.string.info_existing_app_no_eula_accept), Toast.LENGTH_LONG).show();
                  exitApplication(false);  
                }
              })
              .create();
            
          default:
              return null;
       }
       
     }
     
     @Override
     protected void onPause(){
       super.onPause();
       
       saveTimelineposition();
       
       // This runs only when the screen stayed resumed for more than 30 s: resumed at 1,000 ms and
       // paused at 40,000 ms gives 39,000 > 30,000, so tweets are marked read if unread handling
       // is automatic.
       if(System.currentTimeMillis()-lastResumeTime > TIME_TO_MARK_READ){
         if(application.getPrefs() != null && application.getPrefs().isUnreadAutomanaged())
           markAllTweetsRead(); 
       }
     }
     

     protected void exitApplication() {
       saveTimelineposition();
       this.openTab(null, "exit");
     }

     @Override
     protected void onResume() {

       super.onResume();
       
       // Clears any update flag left from before the pause, so updates can start again.
       isUpdating = false;

       //handle the parameters passed to the activity when being launched
       handleStartupParams(getIntent());
       
       // While this is set, load more returns an empty list without a network call.
       no_user_scroll_interaction = true;
       
       accountSpinner.updateAccounts();  
       TwitterApiPlus.getInstance().reloadAccounts();
       
       // With no credentials on the default account, the setup hook runs and the rest of resume is
       // skipped, including the lastResumeTime update.
       if(!TwitterApiPlus.getInstance().reloadDefaultAccount().has_credentials() && !TwitterApiPlus.getInstance().reloadDefaultAccount().has_credentials()){
         startSetupDialog();
       }else{
         
         // The EULA dialog opens on every resume until it is accepted; declining exits.
         if(!application.getPrefs().isEulaAccepted()){
           myShowDialog(DIALOG_SHOW_EULA);    
         }
         
         
         checkForAlertMessage();
         
         if(!application.getPrefs().isSetupComplete()){
           application.getPrefs().setSetupComplete();
         }
         
         if (application.getPrefs().isAlwaysRefresh())
           updateTweets();

         this.setupDismissOnScreenControlRunnable();
         // finish() does not return from onResume, so the rest of this branch still runs.
         if (isExiting)
           finish();
         
         
         // The link preview starts only in landscape (width greater than height), above SDK compat
         // level 4, with the preference on, credentials present and not on one excluded device
         // model.
         Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         
         //Link Explorer is skipped on the MotoMB511
         if(!Build.MODEL.equals("MotoMB511") && TwitterApiPlus.getInstance().getDefaultAccount().has_credentials() && GalvibexCustomization.SDK_COMPAT_VERSION > 4 && display.getWidth() > display.getHeight() && application.getPrefs().isEnableLinkExplorer())
           this.startLinkPreview();
         
         FlurryLogging.trackPageView("/mainview");


         // Runs after handleStartupParams, so a requested tweet id is used for the jump.
         showTweets(true);
         
         checkRunAllowed();
         
         // Any orientation lock is released on resume.
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
         
         lastResumeTime = System.currentTimeMillis();
         
       }
     }
     

    /**
     * When preferences forbid running, it shows the stored system message. OK opens the upgrade
     * URL in a new task and exits the app.
     */
    private void checkRunAllowed() {
      
      if(!application.getPrefs().isAllowedToRun()){ 

          
          AlertDialog d = new AlertDialog.Builder(this)
          .setIcon(R.drawable.appicon_ut)
          .setMessage(application.getPrefs().getSystemMessage())
          .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(application.getPrefs().getUpgradeUrl()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("com.android.browser.application_id", getPackageName());
                startActivity(intent);
                
                exitApplication(false);
              }
          })
          .create();
          
          d.show();
          
          // The listener is set after show(); cancelling only finishes this activity, without
          // opening the upgrade page.
          d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            public void onCancel(DialogInterface dialogInterface) {
              finish();
            }
          });
          
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      // The orientation field is overwritten to portrait before the superclass sees the change;
      // the link preview check below still uses the real display size.
      newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
      super.onConfigurationChanged(newConfig);
      
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
       
      //Link Explorer is skipped on the MotoMB511
      if(!Build.MODEL.equals("MotoMB511") && TwitterApiPlus.getInstance().getDefaultAccount().has_credentials() && GalvibexCustomization.SDK_COMPAT_VERSION > 4 && display.getWidth() > display.getHeight()  && application.getPrefs().isEnableLinkExplorer())
        this.startLinkPreview();
      
    }


    /**
     * Hook called from onResume when the default account lacks credentials.
     */
    public void startSetupDialog(){  
    }

     /**
      * Camera opens the compose box in image mode and search opens an empty search, and both
      * consume the key. Back saves the position and, when the live preview is open, only closes
      * it; otherwise back reaches the superclass.
      */
     @Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
       
     //   Checks the hardware buttons.
       if( keyCode==KeyEvent.KEYCODE_CAMERA){
         showTweetBox(null, -2, -1, -1, "image");
         return true;
       }
       if( keyCode==KeyEvent.KEYCODE_SEARCH){
         performSearch("");
         return true;
       }
       if( keyCode== KeyEvent.KEYCODE_BACK ){
           saveTimelineposition();
           
           //close link preview if visible
           if(isLivePreviewWindowOpen()){
             this.showLivePreviewWindow(false);
             return true;
           }
       }
      
        return super.onKeyDown(keyCode, event);
     }

     @Override
     public void onNewIntent(Intent intent) {
       Log.i(TAG, "onNewIntent");

       handleStartupParams(intent);
     }

     /**
      * Jump to top has order 6; the purchase item, at order 10, is added only when premium is not
      * enabled. Returning true shows the menu.
      */
     public boolean onCreateOptionsMenu(Menu menu) {
      
      super.onCreateOptionsMenu(menu);
    
      addUnreadHandlingOptions(menu); 
       
      menu.add(0, JUMP_TO_TOP_MENU_ID, 6, getText(R.string.menu_jump_to_top)).setIcon(R.drawable.icon_jump_to_top);
      if(!application.getPrefs().isEnablePremium())
        menu.add(0, PURCHASE_SUBSCRIPTION_MENU_ID, 10, getText(R.string.purchase_subscription));
      
      return true;
    }
   
    /**
     * Ids 22 and 24 open AskToFollow and LicenseManager, though onCreateOptionsMenu here does not
     * add them. Ids not handled here go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
   
      switch (item.getItemId()) {
      
      case PURCHASE_SUBSCRIPTION_MENU_ID:
        // Opens the purchase URL in a new task; the browser extra passes this package name as the
        // calling application id.
        Intent intent = new Intent(Intent.ACTION_VIEW, TwidroydCheckInService.getPurchaseUrl(getApplicationContext()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.android.browser.application_id", getPackageName());
        startActivity(intent);
        return true;
        
      case JUMP_TO_TOP_MENU_ID:
        jump_to_top();
        return true;
      case ASKTOFOLLOW:
        startActivity(new Intent(this, AskToFollow.class));
        return true;
        
      case LICENSE_MANAGER:
        startActivity(new Intent(this, LicenseManager.class));
        return true;
      }
      return super.onOptionsItemSelected(item);
      
      
    }

    /**
     * Starts one background refresh. It returns at once if no account exists or an update is
     * running. isUpdating is set here and cleared on the UI thread after new data is shown, and
     * again when the thread ends. The spinner is shown through mHandler because later steps run
     * off the UI thread.
     */
    @Override
    public void updateTweets() {
      
       Log.i(TAG, "updating....");
       
       lastUpdateTime = System.currentTimeMillis();
       
       if(TwitterAccount.getAccounts(TwitterApiPlus.getDB(getBaseContext())).size() == 0) return;
       
       //only one update at a time
       if(!isUpdating){
         isUpdating=true;
       }else{
         Log.i(TAG, "Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
         return;
       }
       
       if(TwitterApiPlus.getInstance() == null) {
         Log.i(TAG, "++Update Tweets canceled -> capi null");
         return;
       }
      
       if(actvitySpinner!=null){
         mHandler.post(new Runnable() {
           public void run() {
             actvitySpinner.setProgress(0);
             showSpinner(true);
           }
         });
       }
       
       Thread background = new Thread(new Runnable() {
           public void run() {
            try {
              
              // Posts the error dialog when its fixed date has passed; the fetch below runs either
              // way.
              checkExpiredVersion();
      
              try {

                setProgressAndMessage(4, getText(R.string.info_updating_tweets));
                
                // Tweets newer than the last seen timestamp are drawn as new by the adapter.
                listadapter.setTreatAsNewTweet(application.getPrefs().getLastSeenTweetTimeStamp(TwitterApiPlus.getDB(UberSocialHomeTimeline.this), "last.tweet.timestamp"));

                
                // The first merged update redraws without fetching messages. Later updates fetch
                // messages since the last check and redraw only if any arrived.
                boolean invalidate_shown_directs = false;
                if(application.getPrefs().isMergeDmIntoTimeline()){
                  
                  if(firstTimeDirectsShow){
                    invalidate_shown_directs = true;
                    firstTimeDirectsShow = false;
                  }else{
                    invalidate_shown_directs = TwitterApiPlus.getInstance().UpdateAllDirectMessages(application.getPrefs().getLastDirectMessageCheck(TwitterApiPlus.getDB(UberSocialHomeTimeline.this))).size()>0;
                  }
                
                } 
               
                boolean invalidate_shown_tweets = TwitterApiPlus.getInstance().updateAllMessages(false).size()>0;
                
                // New tweets or new messages trigger a redraw that keeps the user's place: the
                // position is saved first and load more is paused through
                // no_user_scroll_interaction.
                final boolean invalidate = invalidate_shown_tweets || invalidate_shown_directs;
                mHandler.post(new Runnable() {
                  public void run() {
                      if(invalidate){
                        saveTimelineposition();
                        no_user_scroll_interaction = true;
                        showTweets(true);
                      }
                      
                      
                      checkMessageIndicators();
                      
                      showSpinner(false);
        
                      isUpdating=false;
                      notifyGalvibexUpdates();
                    }});
                
                // update ad requirement table
                if(application.getPrefs().timeToUpdateAdsConfiguration()){
                  PostUpService.updateAdConfiguration(getBaseContext());
                }
                
                setProgressAndMessage(100, getText(R.string.info_finishing));
                  
                checkDBCleanup();
                
              } catch (TwitterException e) {
                
                // API errors are handled only when checkApplicationStatusIsError returns false.
                if(!checkApplicationStatusIsError())
                  handleTwitterException_is_recoverable(e, 1);
                
              } catch (Exception e) {
              
                // Any other failure shows its text in the error dialog, still refreshes the ad
                // configuration, clears isUpdating and ends the thread before the first-run step.
                e.printStackTrace();
                popupMessage = e.toString();
                mHandler.post(new Runnable() {
                  public void run() {
                    showSpinner(false);
                    // message popup
                    myShowDialog(DIALOG_ERROR);
                  }});
                
                PostUpService.updateAdConfiguration(getBaseContext());
                isUpdating = false;
                return;
              }
              
              // On the first completed run, direct messages and mentions are fetched once; later
              // runs go to checkForUpdates.
              if(firstRun){
                firstRun = false;
                TwitterApiPlus.getInstance().UpdateAllDirectMessages(application.getPrefs().getLastDirectMessageCheck(TwitterApiPlus.getDB(UberSocialHomeTimeline.this)));
                TwitterApiPlus.getInstance().updateAllMentions(true);
              }else{
               checkForUpdates();
              }
              
            } catch (TwitterException e) {
              if(!checkApplicationStatusIsError())
                handleTwitterException_is_recoverable(e, 1);
           }
          isUpdating = false;
        }
        }); 
       
       background.start();
     }

    private void checkForUpdates() {
        // The branch is taken when more than a day has passed: now minus 24 × 60 × 60 × 1000 =
        // 86,400,000 ms is later than the stored last check.
        if ((System.currentTimeMillis() - (24 * 60 * 60 * 1000)) > application.getPrefs().getLastUpdateCheck(TwitterApiPlus.getDB(this))) {
                
        }
    }

    /**
     * Parses a fixed date string with pattern MM/dd/yy. When now is after that date it sets the
     * popup text, posts the error dialog and clears isUpdating. A ParseException is only printed.
     */
    private void checkExpiredVersion() {
      
     DateFormat format;
     Date date;

     format = new SimpleDateFormat("MM/dd/yy");
     try {
       date = format.parse("13/09/2020");
       if (date.before(new Date())) {
         setPopUpMessage(this.getText(R.string.alert_version_export).toString());
           mHandler.post(new Runnable() {
             public void run() {
               showSpinner(false);
               // message popup
               myShowDialog(DIALOG_ERROR);
             }
           });
           isUpdating = false;
           return;
       }
     } catch (ParseException e) {
       e.printStackTrace();
     }
    }

    /**
     * Runs cleanupdb whenever the stored cleanup time is more than 60 ms before now, then stores
     * now. Each step has its own try, so a failed cleanup is logged and the time is still saved.
     */
    private void checkDBCleanup() {
      // clean up the tweet database and remember when it was done
      GregorianCalendar now = new GregorianCalendar();
      if(now.getTimeInMillis() - 60 > application.getPrefs().getLastCleanupCheck(TwitterApiPlus.getDB(this))){
        try {
          TwitterApiPlus.getInstance().cleanupdb();
        } catch (Exception e) {
          Log.i(TAG, "::run cleanupdb failed: "+e.toString());
        }
        try {
          application.getPrefs().setLastCleanupCheck(TwitterApiPlus.getDB(this), now.getTimeInMillis());
        } catch (Exception e) {
          Log.i(TAG, "::run saving prefs failed: "+e.toString());
        }
      }
    }
    
    /**
     * Shows the what's-new dialog only when preferences allow it and the trimmed changelog text is
     * longer than 5 characters. The shown flag is set before posting, so a dialog that throws is
     * not retried. Returns whether the dialog was scheduled.
     */
    private boolean checkChangelogPopup() {
      
      if(application.getPrefs().canShowChangelogPopup() && getText(R.string.changelog_text).toString().trim().length()>5){
        
        application.getPrefs().setShowChangelogPopupShown();
        mHandler.post(new Runnable() {
          public void run() {
            try { 
              Dialog d = DialogFactory.createWhatsNewPopUp(getContext(), application.getPrefs());
              d.show();
            } catch (Exception e) {  
            }
          }});
        return true;
      }
      return false;
    }
    
    /**
     * Records that ask-to-follow was shown, then opens it with request code 100.
     */
    private void startAskToFollow(){
      
        application.getPrefs().setAskToFollowShown();
         
         Intent intent = new Intent(this, AskToFollow.class);
         startActivityForResult(intent,100);
    }
    
    /**
     * Counters are reset only when the stored tweet count is above zero, but the indicators are
     * always refreshed.
     */
    @Override
    protected void resetMessageCounterForCurrentTimeline() {
      
      if (UberSocialPreferences.getTweetsCount(getBaseContext()) > 0)
        application.getPrefs().resetMessageCounters(getBaseContext());
      
      updateIndicators();
    
    }
    

    
     /**
      * Checks the stored consumerKey preference against the built-in default, where a missing key
      * counts as the default. A different key marks it old, suppresses ask-to-follow and opens the
      * reauthorize dialog; otherwise ask-to-follow opens once. A loader thread is then started
      * only when none is running and listadapter exists.
      */
     @Override
     public void showTweets(boolean jump_to_timeline) {
       
       if(!application.getPrefs().getPreferences().getString("consumerKey", "pCun0Kilhc6VF7fno2g").equals("pCun0Kilhc6VF7fno2g")){
         application.getPrefs().setOldConsumerKey();
         application.getPrefs().setAskToFollowShown();
         myShowDialog(DIALOG_REAUTHORIZE);
       }else if(!application.getPrefs().isAskToFollowShown()){
         application.getPrefs().setAskToFollowShown();
         startAskToFollow();
       }
       
      
       // Reads the database off the UI thread and hands tweetlists to the adapter through
       // mHandler; the early returns and the normal end clear in_showtweets.
       Thread populate_timeline = new Thread() {
         
         
         public void run() { 
           
           try{
             try{
               // Without an API instance the load ends; an exception here shows the storage error
               // dialog instead.
               if(TwitterApiPlus.getInstance() == null){ 
                 in_showtweets= false;
                 return;
               }
             } catch (Exception e) {
               in_showtweets= false;
               // no valid accounts dialog
               mHandler.post(new Runnable() {
                 public void run() {
                   myShowDialog(DIALOG_SDCARD_ERROR);
                 }
               });
               return;
             }
           
             //if jump_to_tweet_id has been set jump to that tweet
             if(jump_to_tweet_id > 0){
               
               // A requested tweet missing from the database is fetched from the network before
               // the query below, behind a loading dialog.
               if(!setCurrentStatus(jump_to_tweet_id)){
                 Log.i(TAG,"Tweet id "+jump_to_tweet_id+" not found in database. Will try to get it from the network.");
                 mHandler.post(new Runnable() {
                   public void run() {
                     try{
                       showLoadingDialog(getText(R.string.info_loading).toString());
                     }catch(Exception ex){
                       
                     }
                   }});
                 
                 TwitterApiPlus.getInstance().getRemoteTweet(jump_to_tweet_id);
                 mHandler.post(new Runnable() {
                   public void run() {
                     try{
                       showSpinner(false);
                       hideLoadingDialog();
                     }catch(Exception ex){
                       
                     }
                   }});
                 }else
                   Log.i(TAG,"Tweet id "+jump_to_tweet_id+" found in database. Load and position list...");
               // The requested tweet is highlighted; -1 turns highlighting off.
               listadapter.setHighLightTweetId(jump_to_tweet_id);
             }else{
                 listadapter.setHighLightTweetId(-1);
               }
             
               
               // Column -1 loads the timeline of all accounts, otherwise only the current
               // account's; the jump id is passed to the query as well.
               if(accountSpinner.getSelectedColumn() == -1)
                 tweetlists = TwitterApiPlus.getInstance().DBgetTimeline(-1, jump_to_tweet_id,-1);
               else
                 tweetlists = TwitterApiPlus.getInstance().DBgetTimeline(accountSpinner.getCurrentAccountId(), jump_to_tweet_id,-1);
               
               // Messages are reloaded from the database on every load and merged into the fresh
               // list.
               if(application.getPrefs().isMergeDmIntoTimeline()){
                 getDMsToShow();
                 mergeTimeline(tweetlists,false);
               }
             
             // An empty timeline starts a network update and the channel download unless an update
             // is already running; the adapter still receives the empty list.
             if(tweetlists.size() == 0){
               if(!isUpdating){
                 updateTweets();
                 // load all topics and channels
                 UberChannelsAPI.getAllTopicsAndChannels(UberSocialHomeTimeline.this, UberSocialPreferences.imageCachePath, application.getPrefs().getChannelUrl(), 3);
               }
               
               mHandler.post(new Runnable() {
                 public void run() {
                   try{
                     
                     listadapter.setTweets(tweetlists);
                     showSpinner(false);
                   }catch(Exception ex){
                   }
                 }});
             }else{
               // A non-empty list also resets the message counters.
               mHandler.post(new Runnable() {
                 public void run() {
                   try{
                     
                     listadapter.setTweets(tweetlists);
                     showSpinner(false);
                     
                     application.getPrefs().resetMessageCounters(UberSocialHomeTimeline.this);
                     
                   }catch(Exception ex){
                     Log.i(TAG, "Switched on/off very fast? View was not visible any more");          
                   }
             }});
             
            
                 // Jumps to the requested tweet or, when enabled, to the remembered position;
                 // jump_to_tweetid_position posts its UI work through mHandler.
                 if(jump_to_tweet_id > 0)
                   jump_to_tweetid_position(jump_to_tweet_id);
                 else{
                   if(application.getPrefs().isEnableRememberTimeline())
                    jump_to_timeline_position();
                 }
               firstRefresh = false;
             } 
           
           // The rate prompt opens the store page for this package; the shown flag is saved only
           // after the dialog has been shown.
           if(application.getPrefs().canShowRateTwidroydDialog()){
             mHandler.post(new Runnable() {
               public void run() {
               
                   
                   try {
                     Dialog d = new AlertDialog.Builder(UberSocialHomeTimeline.this)
                         .setIcon(R.drawable.appicon_ut)
                         .setTitle(R.string.dialog_title_rate)
                         .setMessage(R.string.dialog_text_rate)
                         .setPositiveButton(R.string.dialog_button_rate, new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int whichButton) {
                                 
                             Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + UberSocialActivity.class.getPackage().getName().toString()));
                             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                             startActivity(intent);
                             
                             }
                           })
                         .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int whichButton) {
                             }
                           })
                         .create();
                     
                     d.show();
                     application.getPrefs().setRateTwidroydWindowShow();
                   } catch (Exception e) {
                     e.printStackTrace();
                   }
               }
             });
           }
           
           checkShowRecommendTwidroyd();
           
           checkChangelogPopup();
           
           } catch  (TwitterException e) {
             mHandler.post(new Runnable() {
               public void run() {
                 try{
                   showSpinner(false);
                 }catch(Exception ex){
                   Log.i(TAG, "Switched on/off very fast? View was not visible any more");          
                 }
               }});
             
             e.printStackTrace();
             
           }
           // Cleared at the end so the next showTweets can start a new loader.
           in_showtweets= false;
         }
         };  
         
         if(!in_showtweets && listadapter != null){
           in_showtweets= true;
           populate_timeline.start();
         }
         
     }

     
     /**
      * Opens SendTweet prefilled with promo text and a title message, with attachments disabled.
      * The shown flag is saved only after startActivity succeeds, so a failure leaves the prompt
      * eligible.
      */
     private void checkShowRecommendTwidroyd() {
       
       if(application.getPrefs().canShowRecommenTwidroydDialog()){
         mHandler.post(new Runnable() {
           public void run() {
           
               
               try {
                   
                   Intent intent = new Intent(UberSocialHomeTimeline.this, SendTweet.class);
                   
                   intent.putExtra(Intent.EXTRA_TEXT, PostUpService.getPromoText(getText(R.string.recommend_twidroyd_text_alternative).toString()));
                   intent.putExtra("twidroyd_display_message", getText(R.string.recommend_twidroyd_title).toString());
                   intent.putExtra("twidroyd_disable_attach_buttons", true);
                 
                   startActivity(intent);
                   
                 application.getPrefs().setRecommendTwidroydWindowShow();
               } catch (Exception e) {
                 e.printStackTrace();
               }
           }
         });
       }
     }
     

     /**
      * Scans from the oldest end toward index 0 for the first Tweet whose id is greater than the
      * target, then positions one row below it. This relies on ids growing with recency. Example:
      * ids [50, 40, 30, 20] and target 30 stop at i=1 (id 40), giving pos 2, which is the row of
      * 30. With no match, pos stays 0 (top).
      */
     public void jump_to_tweetid_position(long jump_to_tweet_id) {

       int pos = 0;
       for(int i=tweetlists.size()-1; i>=0; i--){
         if( tweetlists.get(i) instanceof Tweet && ((Tweet)tweetlists.get(i)).id > jump_to_tweet_id){
          pos = i+1;
          break;
         }
       }
       
       // Both fields receive pos, so later position restores and the posted selections below use
       // it.
       last_visibleItem_position = pos;
       selectable_item = pos;
    
       // When the live preview is open, the target row is also selected so the preview shows it.
       if(this.isLivePreviewWindowOpen()){
         mHandler.post(new Runnable() {
           public void run() {
             try {
               selectItem(selectable_item);
             } catch (Exception e) {

             }
           }});
       }
       
       
       // The same selection is posted at 40, 60, 80, 110 and 140 ms. Each run reads
       // selectable_item when it runs, so a change to that field before then redirects the pending
       // calls; each run catches the failure when the list is gone.
       mHandler.postDelayed(new Runnable() {
         
         public void run() {
           try {
           getListView().setSelection(selectable_item);}
           catch (Exception e){
             Log.i(TAG, "Switched on/off very fast? View was not visible any more");
           }
         }
       }, 40);
       
       mHandler.postDelayed(new Runnable() {
         
         public void run() {
           try {
             getListView().setSelection(selectable_item);}
           catch (Exception e){
             Log.i(TAG, "Switched on/off very fast? View was not visible any more");
           }
         }
       }, 60);   
       
       mHandler.postDelayed(new Runnable() {
         
         public void run() {
           try {
             getListView().setSelection(selectable_item);}
           catch (Exception e){
             Log.i(TAG, "Switched on/off very fast? View was not visible any more");
           }
         }
       }, 80);  
       
       mHandler.postDelayed(new Runnable() {
         
         public void run() {
           try {
             getListView().setSelection(selectable_item);}
           catch (Exception e){
             Log.i(TAG, "Switched on/off very fast? View was not visible any more");
           }
         }
       }, 110);  
       
       mHandler.postDelayed(new Runnable() {
         
         public void run() {
           try {
             getListView().setSelection(selectable_item);}
           catch (Exception e){
             Log.i(TAG, "Switched on/off very fast? View was not visible any more");
           }
         }
       }, 140);  

     }

     

     /**
      * An intent's tweet_id extra sets jump_to_tweet_id. A positive id stored in preferences then
      * overrides it and is reset to -1, so it is used once. Neither path clears an earlier jump
      * id.
      */
     public void handleStartupParams(Intent intent) {
       
       Bundle extras = intent.getExtras();       
       
       if (extras != null) {
         if (extras.containsKey("galvibex.timestamp")) {
         }

         if (extras.containsKey("tweet_id")) {
           Log.i(TAG, "Received bundle with tweet_id: "+extras.getLong("tweet_id"));
           jump_to_tweet_id = extras.getLong("tweet_id");
         }
       }
       
       if(UberSocialPreferences.getJumpToTweetId(getApplicationContext()) > 0){
         jump_to_tweet_id = UberSocialPreferences.getJumpToTweetId(getApplicationContext());
         UberSocialPreferences.setJumpToTweetId(getApplicationContext(), -1);
       }
       
     }

    /**
     * isInvertedContextClick swaps click and long-click. Normally a long-click on a tweet opens
     * the tweet dialog and closes the preview, and on a message opens the message dialog; a short
     * click on a tweet opens the preview and selects the tweet, and on a message opens the
     * sender's profile. Inverted, the short click gets the dialogs and the long click gets the
     * preview or profile.
     */
    @Override
    public void initLivePreview() {
      
      getListView().setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener(){

        public boolean onItemLongClick(AdapterView<?> arg0 , View arg1 , int position , long id) {
          
          final Object obj = getListView().getItemAtPosition(position);
          
          if(!application.getPrefs().isInvertedContextClick()){ 
            if(obj instanceof Tweet){
              if(setCurrentStatus(id)){
                // List positions include header rows, so the header count is subtracted to get the
                // adapter index.
                selectable_item = position - getListView().getHeaderViewsCount();
                // tweet dialog
                myShowDialog(DIALOG_TWEET);
                showLivePreviewWindow(false);
                return true;
              } 
            }else if(obj instanceof TwitterApiWrapper.DirectMessage){
              if(setCurrentMessage(id)){
                // message dialog
                myShowDialog(DIALOG_DIRECTMESSAGE); 
              }
              // A long-click on a message is consumed even when the message cannot be made
              // current.
              return true;
            }
          }else{
            if(obj instanceof Tweet){
              if(setCurrentStatus(id)){
                showLivePreviewWindow(true);
                 selectItem(position-getListView().getHeaderViewsCount());
                return true;
              }
            }else if(obj instanceof TwitterApiWrapper.DirectMessage){
               if(setCurrentMessage(id)){
                 showProfile(currentMessage.user_screenname, currentMessage.account_id);
                 return true;
               }
            }
          }
          // Returning false leaves an unhandled long-click unconsumed.
          return false;
        }
        
      });
      
      getListView().setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){

        public void onItemClick(  AdapterView<?> arg0 ,   View arg1 ,   int position ,   long id ){

           final Object obj = getListView().getItemAtPosition(position);
           
           if(application.getPrefs().isInvertedContextClick()){
             
             if(obj instanceof Tweet){
               if(setCurrentStatus(id)){
                 selectable_item = position - getListView().getHeaderViewsCount();
                 // tweet dialog
                 myShowDialog(DIALOG_TWEET);
                 showLivePreviewWindow(false);
               } 
             }else if(obj instanceof TwitterApiWrapper.DirectMessage){
               if(setCurrentMessage(id)){
                 // message dialog
                 myShowDialog(DIALOG_DIRECTMESSAGE); 
               }
             }
           
           }else{
             if(obj instanceof Tweet){
               if(setCurrentStatus(id)){
                 showLivePreviewWindow(true);
                 selectItem(position-getListView().getHeaderViewsCount());
               }
             }else if(obj instanceof TwitterApiWrapper.DirectMessage){
               if(setCurrentMessage(id)){
                 showProfile(currentMessage.user_screenname, currentMessage.account_id);
               }
             }
           }
        }
        
      });
    }

    @Override
    public void onNewThemeLoadedDuringRuntime() {
      // A new adapter is built on the current tweetlists and attached before the timeline reloads
      // and the themed list setup runs.
      listadapter = new TweetAdapter(tweetlists, this, application, true);
      setListAdapter(listadapter);
      showTweets(true);
      themedListSetup();
      
    }
     
}
