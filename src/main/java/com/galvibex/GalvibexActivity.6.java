package com.galvibex;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;
import com.galvibex.image.PhotoProvider;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.ui.AccountSpinner;
import com.galvibex.ui.MyEditText;
import com.galvibex.video.YFrogVideo;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * List screen whose follow, unfollow and block actions share one static busy flag, so across
 * instances only one such request runs at a time.
 */
public class GalvibexActivity extends ListActivity implements SensorEventListener {

    static String TAG = "TwidroydActivity";
    /**
     * Set on the UI thread before a follow, unfollow or block worker starts. Cleared either on the
     * worker or in a runnable posted to mHandler.
     */
    static boolean isUpdating = false;
    static  boolean isExiting = false;

    int last_visibleItem_position;
    String uploaded_photo_url;
    List tweetlists = new ArrayList();

    static boolean is_sending = false;

    static TwitterApiPlus capi = null;

    public GalvibexPreferences prefs;

    MyEditText textMessage;

    public Handler mHandler;
    ProgressDialog mProgressDialog ;
    private ProgressDialog dialogLoading;

    AccountSpinner accountSpinner;

    protected String popupMessage = "Connection failed.";
    String customDialogTitle = "Twidroyd";



    /**
     * Dismisses any dialog that is still showing before creating a new one, so the field only ever
     * refers to the latest dialog. Back can cancel it.
     */
    protected void showLoadingDialog(String message) {
        if(dialogLoading != null && dialogLoading.isShowing()) {
            dialogLoading.dismiss();
            dialogLoading = null;
        }
        dialogLoading = new ProgressDialog(this);
        dialogLoading.setMessage(message);
        dialogLoading.setIndeterminate(true);
        dialogLoading.setCancelable(true);
        dialogLoading.show();
    }

    public void hideLoadingDialog(){
        // Any exception from dismiss is swallowed, and the field is then left set.
        if(dialogLoading != null) {
            try{
                dialogLoading.dismiss() ;
                dialogLoading = null;
            }catch(Exception e){}
        }
    }

    PhotoProvider photoapi;
    public void uploadImage(final TwitterAccount selected_account, final String photoFilename, final String caption) {

        // Custom builds refuse to upload for a non-Twitter account before touching the shared API.
        if(GalvibexCustomization.IS_CUSTOM_BUILD && ! selected_account.isTwitter() ) {
            setPopUpMessage(getText(R.string.twitter_account_needed).toString() );
            myShowDialog(61);
            return ;
        }

        // The selected account goes onto the shared API first. If it is not a Twitter account, the
        // default Twitter account from the database replaces it. If there is none, the upload
        // stops.
        capi.getTwitterApi().setAccount( selected_account );
        if( ! getCachedApi().getTwitterApi().getAcount().isTwitter() ) {
            TwitterAccount acct = TwitterAccount.getDefaultTwitterAccount( TwitterApiPlus.getDB(getBaseContext() ) );
            if( acct == null ) {
                Log.i(TAG, getText(R.string.twitter_account_needed).toString() );
                setPopUpMessage(getText(R.string.twitter_account_needed).toString() );
                myShowDialog(1);
          
                return ;
            }
            Log.i(TAG, "Using existing Twitter Account" );
            // This fallback only changes the account on the shared API. The provider and the
            // signature headers below are still built from selected_account.
            capi.getTwitterApi().setAccount(acct);
        }
        
        // Videos go to the "video_provider" preference (default "yfrogvideo"). Everything else
        // goes to "image_provider2" (default "tweetphoto") at the preferred image quality.
        if (YFrogVideo.isVideo(photoFilename)) {
        	photoapi = YFrogVideo.getInstance(selected_account, prefs.getStringPref("video_provider", "yfrogvideo") );
        	
        }
        else {
        	photoapi = PhotoProvider.getInstance(selected_account, prefs.getStringPref( "image_provider2"  , "tweetphoto"), prefs.getImageQuality() );
        }
        	
        // The title is set before the dialog is shown, so the dialog carries the service name.
        customDialogTitle = photoapi.getServiceName();
        myShowDialog( 2, photoapi.getServiceName() );
        
        // Providers with a frontend task upload from the calling thread and drive their own UI
        // through the handler and dialog passed in. Their return value is discarded and exceptions
        // are only printed.
        if( photoapi.requireFrontendTask() ) {
            try {
                // OAuth accounts get signature headers. Other accounts pass null.
                if( selected_account.isOAUTH() ) {
                    photoapi.uploadPhoto(photoFilename, this,prefs, mHandler, textMessage, mProgressDialog
                            , caption, capi.getTwitterApi().getSignatureHeaders(selected_account, photoapi.needXMLSignature() ));
                }
                else {
                    photoapi.uploadPhoto(photoFilename, this,prefs, mHandler, textMessage, mProgressDialog, caption, null);
                }

            } catch (TwitterException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // Without a frontend task the upload runs in the background with a progress bar
            mProgressDialog.setProgress(10);
            new Thread(new Runnable(){
                public void run() {
                                try {

                                    if( selected_account.isOAUTH() ) {
                                        // uploaded_photo_url is a field written here on the worker
                                        // and read later in the posted runnable.
                                        uploaded_photo_url= photoapi.uploadPhoto(photoFilename, GalvibexActivity.this,prefs,
                                                mHandler, textMessage, mProgressDialog
                                                , caption , capi.getTwitterApi().getSignatureHeaders(selected_account, photoapi.needXMLSignature() ) );
                                    }
                                    else {
                                        uploaded_photo_url= photoapi.uploadPhoto(photoFilename, GalvibexActivity.this,prefs,
                                        mHandler, textMessage, mProgressDialog, caption, null );
                                    }
                            // is_sending is cleared as soon as the upload returns, and again in
                            // every posted runnable, so each path ends with it false.
                            is_sending=false;

                            // A null URL leaves the message text untouched. The dismissal posted
                            // below still runs.
                            if(uploaded_photo_url != null ) {
                                mHandler.post(new Runnable(){
                                            public void run() {
                                                // With text "hi" and URL U, the box becomes "hi U".
                                                textMessage.setText( textMessage.getText() + " " + uploaded_photo_url );
                                                showTweetBox(true);
                                                Toast.makeText(GalvibexActivity.this, getText(R.string.photo_uploaded ) , Toast.LENGTH_LONG).show();
                                        }
                                });

                            }
                        } catch (TwitterException e) {
                            Log.i(TAG , ": " + e.toString() );
                            popupMessage=getText(R.string.alert_connection_failed_sentence).toString();
                            e.printStackTrace();
                             mHandler.post(new Runnable(){
                                    public void run() {
                                        myShowDialog(3);
                                        is_sending=false;
                                    }});

                        } catch (IOException e) {
                            Log.i(TAG, ": " + e.toString() );
                            e.printStackTrace();
                            popupMessage=getText(R.string.alert_connection_failed_sentence).toString();
                            mHandler.post(new Runnable(){
                                public void run() {
                                    myShowDialog(3);
                                    is_sending=false;
                                }});
                        }

                        // Runs after success or after either caught exception, so the spinner and
                        // progress dialog are dismissed whenever the upload returns or throws one
                        // of those two.
                        mHandler.post(new Runnable(){
                                    public void run() {
                                       showSpinner(false);
                                        mProgressDialog.dismiss();
                                        is_sending=false;
                                }});

                        // Sent from the worker thread on both the success and the failure path.
                        trackEvent("attach", photoapi.getServiceName() );

                }}).start();

        }

    }

    public void exitApplication( boolean clearPersonalSettings ) {

        // Set before anything else so it already reads true while the position is saved and the
        // API logs out.
        isExiting = true;
        saveTimelineposition();

        capi.logout( getApplicationContext() );

        finish();
    }

    /**
     * An empty list writes nothing. If last_visibleItem_position is past the end (say 5 with 3
     * tweets), the current time in milliseconds is stored instead of a tweet time.
     */
    protected void saveTimelineposition() {
        if( tweetlists.size() > 0 ) {
            try {
                TwitterApiWrapper.Tweet t = (TwitterApiWrapper.Tweet)tweetlists.get( last_visibleItem_position );
                // The stored value is createdAt of the last visible tweet.
                prefs.setLastSeenTweetTimeStamp(TwitterApiPlus.getDB(this), t.createdAt);
            }catch( IndexOutOfBoundsException e ) {
                prefs.setLastSeenTweetTimeStamp(TwitterApiPlus.getDB(this), System.currentTimeMillis());
            }
        }
    }

    protected int mCurrentPosition = 0;

    protected Animation mHideNextImageViewAnimation = new AlphaAnimation(1,0);
    protected Animation mHidePrevImageViewAnimation = new AlphaAnimation(1,0);
    protected Animation mShowNextImageViewAnimation = new AlphaAnimation(0,1);
    protected Animation mShowPrevImageViewAnimation = new AlphaAnimation(0,1);


    protected View mNextImageView;
    protected View mPrevImageView;


    protected Runnable mDismissOnScreenControlsRunnable;


    protected void updateNextPrevControls() {
        // With 20, both 20 > 0 and 20 < 100 hold, so both controls end up shown if they are not
        // already visible.
        mCurrentPosition = 20;

        boolean showPrev = (mCurrentPosition > 0) ;
        boolean showNext = (mCurrentPosition < 100) ;

        Animation a;

        // Nothing happens until both views have been assigned.
        if(mPrevImageView != null && mNextImageView != null){
            boolean prevIsVisible = mPrevImageView.getVisibility() == View.VISIBLE;
            boolean nextIsVisible = mNextImageView.getVisibility() == View.VISIBLE;

            // A fade starts only when the visibility actually changes, so repeated touches do not
            // restart it. The four Animation fields are reused on every call.
            if(showPrev  && !prevIsVisible){

                a = mShowPrevImageViewAnimation;
                a.setDuration(500);
                a.startNow();
                mPrevImageView.setAnimation(a);
                mPrevImageView.setVisibility(View.VISIBLE);

            } else if(!showPrev && prevIsVisible){
                a = mHidePrevImageViewAnimation;
                a.setDuration(500);
                a.startNow();
                mPrevImageView.setAnimation(a);
                mPrevImageView.setVisibility(View.GONE);
            }

            if(showNext && !nextIsVisible){
                a = mShowNextImageViewAnimation;
                a.setDuration(500);
                a.startNow();

                mNextImageView.setAnimation(a);
                mNextImageView.setVisibility(View.VISIBLE);
            } else if(!showNext && nextIsVisible){
                a = mHideNextImageViewAnimation;
                a.setDuration(500);
                a.startNow();
                mNextImageView.setAnimation(a);
                mNextImageView.setVisibility(View.GONE);
            }
        }
    }

    protected void showOnScreenControls(){
        // Controls appear only with a multi-account spinner, hover buttons enabled and the dismiss
        // flag unset. Removing the pending dismiss keeps a hide scheduled by an earlier ACTION_UP
        // from firing while the finger is down.
        if (mHandler != null && accountSpinner != null && accountSpinner.isMultiAccount()  && ! prefs.isDisableHoverButtons() &&! dismiss_onscreen_controls ) {
            mHandler.removeCallbacks(mDismissOnScreenControlsRunnable);
            updateNextPrevControls();
        }
    }

    protected void scheduleDismissOnScreenControls(){
        if(mHandler != null){
            // Removing before posting leaves at most one pending dismiss, 1500 ms after the last
            // ACTION_UP.
            mHandler.removeCallbacks(mDismissOnScreenControlsRunnable);
            mHandler.postDelayed(mDismissOnScreenControlsRunnable, 1500);
        }
    }

    /**
     * Must be called before the first dismiss is scheduled. The runnable dereferences both views,
     * so both must be set by the time it runs.
     */
    protected void setupDismissOnScreenControlRunnable() {
        mDismissOnScreenControlsRunnable = new Runnable() {
            @Override
            public void run() {
                Animation a;

                {
                    if(mNextImageView.getVisibility() == View.VISIBLE){
                        a = mHideNextImageViewAnimation;
                        a.setDuration(500);
                        a.startNow();

                        mNextImageView.setAnimation(a);
                        // INVISIBLE is not VISIBLE, so updateNextPrevControls treats the view as
                        // hidden and fades it back in on the next touch.
                        mNextImageView.setVisibility(View.INVISIBLE);
                    }
                    if(mPrevImageView.getVisibility() == View.VISIBLE){
                        a = mHidePrevImageViewAnimation;
                        a.setDuration(500);
                        a.startNow();

                        mPrevImageView.setAnimation(a);
                        mPrevImageView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };
    }

    public boolean dismiss_onscreen_controls = false;
    @Override
    public boolean dispatchTouchEvent(MotionEvent m){

        // Touches are only observed and never consumed. Dispatch always continues to super.
        if(! prefs.isDisableHoverButtons() ) {

        switch(m.getAction()){
            case MotionEvent.ACTION_DOWN:
                showOnScreenControls();
                break;

            case MotionEvent.ACTION_UP:
                scheduleDismissOnScreenControls();
                break;

            default:
                break;
        }
        }

        return super.dispatchTouchEvent(m);
    }

    boolean isFollowing = false;
    public void follow(final  String the_username ) {

        // If another follow, unfollow or block is running, the call returns without feedback.
        if (!isUpdating) {
            showSpinner(true);
            isUpdating = true;
        } else {
            return;
        }

        final Thread background = new Thread(new Runnable() {

            public void run() {

                try {

                    getCachedApi().getTwitterApi().befriend(the_username);
                    mHandler.post(new Runnable() {
                                    public void run() {
                                        try {
                                              isFollowing = true;
                                              Toast.makeText(GalvibexActivity.this,
                                                      getText(R.string.info_now_following) + " " + the_username, Toast.LENGTH_LONG).show();                       showSpinner(false);                                        
                                          isUpdating = false;
                                        } catch (Exception e) {
                                            isUpdating = false;
                                        }
                                    }
                                });
                } catch (Exception e) {
                    Log.i("BeFriend EXEPTION", ": " + e.toString());
                    // Written on the worker before the post, so it is already in place when the
                    // posted runnable shows the dialog.
                    popupMessage = capi.getAccount().serviceName() + " Error";
                    mHandler.post(new Runnable() {
                                public void run() {
                                    try {
                                        myShowDialog(1);
                                        showSpinner(false);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                    // On failure the flag is cleared on the worker right away, before the posted
                    // dialog appears.
                    isUpdating = false;
                     e.printStackTrace();

                }
            }
        });

        background.start();

    }

    /**
     * Neither checks nor sets isUpdating, so it can run alongside follow, unfollow or block. Both
     * outcomes reset isUpdating to false.
     */
    public void refreshSubscribedLists() {

        showLoadingDialog(getText(R.string.info_dialog_refreshing).toString());
        final Thread background = new Thread(new Runnable() {

            public void run() {

                try {
                    getCachedApi().syncSubscribedLists();
                    mHandler.post(new Runnable() {
                                    public void run() {
                                        try {
                                              myShowDialog(87);
                                              hideLoadingDialog() ;
                                          isUpdating = false;
                                        } catch (Exception e) {
                                            isUpdating = false;
                                        }
                                    }
                                });
                } catch (Exception e) {
                    Log.i(TAG, "refreshSubscribedLists: " + e.toString());
                    popupMessage = capi.getAccount().serviceName() + " Error";
                    mHandler.post(new Runnable() {
                                public void run() {
                                    try {
                                        myShowDialog(1);
                                        hideLoadingDialog();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                    isUpdating = false;
                     e.printStackTrace();

                }
            }
        });

        background.start();

    }

    public String getRateLimitMessage() {

        // The reset value is in seconds and is multiplied by 1000L in long arithmetic, so
        // 1300000000 becomes 1300000000000 ms without int overflow. It is printed in the device's
        // default time zone, for example "3:05 PM".
        SimpleDateFormat formatter   = new SimpleDateFormat("h:mm a");
        return  getText(R.string.alert_rate_limit) +
                "\n\nMaximum Requests: " + TwitterApiWrapper.server_rate_max +
                "\nRequests Left: " + TwitterApiWrapper.server_rate_limit +
                "\nReset at: " +  formatter.format( TwitterApiWrapper.server_rate_reset * 1000L );

    }

    public void unfollow(final String the_username) {

        if (!isUpdating) {
            isUpdating = true;
            showSpinner(true);
            // The toast names the current account before the request is sent.
            Toast.makeText(this, getText(R.string.info_unfollow_account)+": " + getCachedApi().getAccount().toString() , Toast.LENGTH_LONG).show();
        } else {
            return;
        }

        final Thread background = new Thread(new Runnable() {

            public void run() {

                try {

                    getCachedApi().getTwitterApi().breakFriendship(the_username);
                    mHandler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            isFollowing = false;
                                            showSpinner(false);
                                          isUpdating = false;
                                          Toast.makeText(GalvibexActivity.this,
                                              getText(R.string.info_unfollow).toString() + " " + the_username + ".", Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            isUpdating = false;
                                        }
                                    }
                                });
                } catch (Exception e) {
                    Log.i("BeFriend EXEPTION", ": " + e.toString());
                    setPopUpMessage(getText( R.string.alert_connection_failed_sentence).toString() );
                    mHandler.post(new Runnable() {
                                public void run() {
                                    try {
                                        myShowDialog(1);
                                        showSpinner(false);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                    isUpdating = false;
                     e.printStackTrace();

                }
            }
        });
        background.start();

    }

    public void blockuser(final String the_username) {

        if (!isUpdating) {
            showSpinner(true);
            isUpdating = true;
        } else {
            return;
        }

        final Thread background = new Thread(new Runnable() {

            public void run() {

                try {

                    getCachedApi().getTwitterApi().blockUser(the_username);
                    // Cached tweets are removed only after blockUser returns. If the block throws,
                    // the cache is left as it was.
                    getCachedApi().removeAllTweetsByUsername(the_username);

                    mHandler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            showSpinner(false);
                                          isUpdating = false;
                                          Toast.makeText(GalvibexActivity.this,
                                              getText(R.string.info_user_blocked_1) + " " + the_username + " " + getText(R.string.info_user_blocked_2), Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            isUpdating = false;
                                        }
                                    }
                                });
                } catch (Exception e) {
                    Log.i("Block user EXEPTION", ": " + e.toString());
                    // The service name and "Twitter Error" are joined with no space.
                    popupMessage = capi.getAccount().serviceName()+"Twitter Error";
                    mHandler.post(new Runnable() {
                                public void run() {
                                    try {
                                        myShowDialog(1);
                                        showSpinner(false);
                                    } catch (Exception e) {
                                    }
                                }
                            });
                    isUpdating = false;
                     e.printStackTrace();

                }
            }
        });
        background.start();

    }
}
