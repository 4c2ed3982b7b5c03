/*
 * Shows a user's profile screen and lets the signed-in user act on it: follow, block, mute,
 * message, reply, manage list membership and uberbar entries, and, on an own profile, change
 * avatar, banner, location, bio and website. handleIntentData either takes a User from the intent
 * or loads one through showUser, and both paths end in fillUserInfo. That method runs a
 * FillUserInfoTask: the background step loads images and friendship state, then the UI step
 * rebuilds the pager and follow controls. Image changes flow picker → onActivityResult → optional
 * crop or filter dialog → UpdateUserImagesTask. Other network work runs on plain threads and posts
 * UI changes through handler.
 */
package com.galvibex;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.galvibex.SendTweet;
import com.galvibex.activity.UberSocialBaseActivity;
import com.galvibex.dialog.AccountDialog;
import com.galvibex.dialog.AttachedMediaDialog;
import com.galvibex.dialog.DialogFactory;
import com.galvibex.fragments.PicturePreviewDialogFragment;
import com.galvibex.fragments.adapter.ProfileFragmentsAdapter;
import com.galvibex.fragments.dialogs.DialogUpdateBio;
import com.galvibex.fragments.dialogs.DialogUpdateLocation;
import com.galvibex.fragments.dialogs.DialogUpdateWebsite;
import com.galvibex.fragments.twitterprofile.AboutFragment;
import com.galvibex.fragments.twitterprofile.MediaFragment;
import com.galvibex.fragments.twitterprofile.TweetFragment;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.helper.PermissionHelper;
import com.galvibex.helper.PreviewImageHelper;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.TwitterList;
import com.galvibex.model.twitter.TwitterListArray;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.net.api.twitter.TwitterAccountManager;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.net.legacytasks.GPSUpdateTask;
import com.galvibex.net.tasks.GetUserAsyncTask;
import com.galvibex.ui.ImageCache;
import com.galvibex.ui.uberbar.SlideMenuSettings;
import com.galvibex.ui.uberbar.UserMenuItem;
import com.galvibex.ui.widgets.CachedImageView;
import com.solronex.async.AsyncTask;
import com.solronex.helper.MediaContentHelper;
import com.solronex.helper.ThumbnailUtilsHelper;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.GeoFormatting;
import com.solronex.helper.util.Geocoder;
import com.solronex.model.twitter.FriendshipStatus;
import com.solronex.net.HttpTransport;
import com.solronex.net.api.twitter.TwitterException;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicatorWithMarks;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the pager, website and location callbacks itself, so the About fragment and the
 * update dialogs call straight back into this activity. app, cachedApi, handler, username,
 * menuItem, muted, isFollowing, busy, errorMessage, progressBar and statusText are inherited
 * rather than declared here.
 */
public class UberSocialProfile extends UberSocialBaseActivity implements AboutFragment.PagerInteractionListener, DialogUpdateWebsite.UpdateProfileWebsiteInterface, DialogUpdateLocation.UpdateProfileLocationInterface, TweetFragment.OnTweetsFetchedListener {

    private static final String TAG = "com.galvibex.activity.UberSocialProfile";

    // AppKeys

    public static final String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";
    /**
     * Parcelable User extra. When present, handleIntentData shows that user at once instead of
     * loading by name. The uberbar broadcast in onOptionsItemSelected reuses this key for the user
     * it sends.
     */
    public static final String EXTRA_USER = "EXTRA_USER";


    /**
     * Log tag shared by the block, friendship-status and menu-refresh messages, so that flow can
     * be filtered apart from the rest of the screen's logging.
     */
    private static final String BLOCK_TAG = "BLOCK_TAG";
    /**
     * Request code for the combined coarse and fine location request; onRequestPermissionsResult
     * expects two grant results for it.
     */
    private static final int REQUEST_LOCATION_CODE = 1;
    /**
     * Request code for the storage permission asked by checkWritePermissions; a grant opens the
     * image picker from onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_SDCARD_CODE = 214;

    // AppConstants
    public static final int PROFILE_IMAGE_UPLOAD_OPERATION_TIMEOUT = 24000;// 24 sec
    public static final int ACTIVITY_SELECT_PICTURE = 8;
    /**
     * Dialog id passed to CrashAvoidanceHelper.showDialog on every error path here; callers set
     * errorMessage or a pop-up message just before showing it.
     */
    public static final int DIALOG_ERROR = 1;
    /**
     * Menu id for adding the shown user to the uberbar; it is offered only on other users'
     * profiles while canAddToUberbar holds.
     */
    private static final int ADD_USER_TO_UBERBAR = 65;

    // Identifiers unique within the context of this Activity

    private static final int UPDATE_PROFILE_IMAGE_MENU_ID = 2;
    /**
     * Menu item ids handled in onOptionsItemSelected. The mute, block and collapse items use
     * string resource ids as item ids instead, so these small numbers must stay distinct from each
     * other within the menu.
     */
    private static final int SEND_DIRECT_MESSAGE_MENU_ID = 7;
    private static final int UPDATE_PROFILE_LOCATION_GPS = 8;
    private static final int UPDATE_PROFILE_LOCATION_MANUAL = 9;
    private static final int UPDATE_PROFILE_BIO = 10;
    private static final int UPDATE_PROFILE_URL = 11;
    private static final int MY_PROFILES = 13;
    private static final int SEND_TWEET_MENU_ID = 17;


    /**
     * Built from the class's package, so in package com.galvibex it reads
     * com.galvibex.USER_STATE_CHANGED_BROADCAST. updateAccount sends it through
     * LocalBroadcastManager with the updated User stored under USER_STATE.
     */
    public static final String USER_STATE_CHANGED_BROADCAST = UberSocialProfile.class.getPackage().getName() + ".USER_STATE_CHANGED_BROADCAST";
    public static final String USER_STATE = UberSocialProfile.class.getPackage().getName() + ".USER_STATE";
    /**
     * The banner long-click also stores this id in selectedAction, which makes onActivityResult
     * send the picked image to the cropper instead of treating it as an avatar.
     */
    private static final int UPDATE_PROFILE_BANNER_MENU_ID = 3;


    // Activity Members.
    private CachedImageView mProfileBanner;
    /**
     * Static, so it is shared by every instance of this screen. It is true from an upload task's
     * onPreExecute until onPostExecute or onCancelled, and fillUserInfo also clears it on its
     * rate-limit error path.
     */
    protected static boolean profileUploadInProgress = false;
    private TextView userNameView;
    TextView screenNameView;
    GPSUpdateTask gpsUpdateTask;
    public TwitterAccountManager accountSpinner;
    private ImageView iconProtected;
    private ImageView iconVerified;
    int accountId;
    /**
     * Filter dialog currently on screen, or null. closeAttachmentsDialog clears it. The Back key
     * and configuration changes consult it through the getter.
     */
    private AttachedMediaDialog mAttachmentsDialog;
    private final int DEFAULT_ATTACHMENT_IMAGE_SIZE = 360;
    /**
     * Which image change the user asked for, set just before the picker opens. onActivityResult
     * treats UPDATE_PROFILE_IMAGE_MENU_ID as an avatar and any other value as a banner to crop.
     */
    private int selectedAction = -1;
    private final int REFRESH_MENU_ID = 61;
    private final int ADD_TO_LIST_MENU_ID = 63;

    User user;
    String locationName;
    MenuItem blockMenuItem;
    MenuItem collapseMenuItem;
    private ActionMenuItemView blockView;
    private ActionMenuItemView muteView;
    TwitterListArray userLists;
    /**
     * Maps a list URI to whether the shown user is a member. showLoadMembershipsDialog fills it on
     * a background thread. ListMemberDialog reads it to preset checkboxes and to detect which ones
     * changed.
     */
    HashMap<String, Boolean> listMemberships = new HashMap<String, Boolean>();
    /**
     * Mirrors the server's blocking state. checkFollowStatus and the block callbacks write it, and
     * fillProfileNavigation and handleBlock read it to choose captions and actions.
     */
    protected boolean blocked = false;
    /**
     * Set true by detectMyAccounts when a stored account has the shown user's id. showUser resets
     * it to false before each load. It switches the menu, action buttons and follow controls
     * between the own-profile and visitor layouts.
     */
    protected boolean ownProfile = false;
    /**
     * Written by checkFollowStatus. It is true only when the autocomplete preference is on and the
     * cached API reports that the current account does not follow the user; otherwise it is false.
     */
    public boolean isDM = true;
    /**
     * Taken from the friendship lookup's can-DM flag in checkFollowStatus.
     */
    public boolean isDMSendingAvail = false;
    private int mStatusBarHeight;
    private Toolbar toolbar;
    private View profileHeader;
    int viewState = 0;
    private String profileBannerUrl;
    ViewPager viewPager;
    PageIndicator pageIndicator;
    /**
     * Starts true. fillUserInfo's background step clears it when the uberbar already holds an item
     * titled with this screen name, which hides the add option on the next menu rebuild.
     */
    boolean canAddToUberbar = true;

    /**
     * Posted to handler once the account is settled. It calls the base class's one-argument
     * follow, bypassing this class's override, then advances isFollowing and forces the button
     * caption to Unfollow.
     */
    private final Runnable followUserCallback = new Runnable() {
        @Override
        public void run() {
            UberSocialProfile.super.follow(user.screenName);
            isFollowing = getNextFollowStatus(isFollowing);
            assignFollowStatus();
            ((Button) findViewById(R.id.btnFollow)).setText(R.string.unfollow);
        }
    };

    /**
     * Passed to blockuser as its completion callback. Besides retitling the menu item, it calls
     * fillUserInfo, which restarts the whole load so friendship state is read again from the
     * server.
     */
    private final Runnable blockUserCallback = new Runnable() {
        @Override
        public void run() {
            UCLogger.d(BLOCK_TAG, "block user task");
            blockMenuItem.setTitle(R.string.unblock);
            blocked = true;
            fillUserInfo();
        }
    };

    /**
     * Counterpart of blockUserCallback for unblockuser. It restores the Block caption and also
     * reloads the profile through fillUserInfo.
     */
    private final Runnable unblockUserCallback = new Runnable() {
        @Override
        public void run() {
            UCLogger.d(BLOCK_TAG, "un-block user task");
            blockMenuItem.setTitle(R.string.block);
            blocked = false;
            fillUserInfo();
        }
    };

    /**
     * Posted from the mute dialog's finish listener. The status re-read runs on a new thread
     * because checkFollowStatus makes blocking network calls.
     */
    private final Runnable muteUserCallback = new Runnable() {
        @Override
        public void run() {
            menuItem.setTitle(R.string.unmute);
            muted = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkFollowStatus();
                }
            }).start();
        }
    };

    /**
     * Counterpart of muteUserCallback. It restores the Mute caption and re-reads friendship state
     * off the UI thread.
     */
    private final Runnable unmuteUserCallback = new Runnable() {
        @Override
        public void run() {
            menuItem.setTitle(R.string.mute);
            muted = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkFollowStatus();
                }
            }).start();
        }
    };

    /**
     * Result of UpdateUserImagesTask. Success and failure are told apart only by error being null.
     * The three-argument constructor, used on every error return, leaves isProfileImage false;
     * only the success return sets it, so onPostExecute can pick avatar or banner handling.
     */
    private static class UpdateProfileImageResponse{
        SendTweet.MediaModel media;
        String error;
        User user;
        boolean isProfileImage;

        public UpdateProfileImageResponse(SendTweet.MediaModel media, String error,  User user){
            this(media, error, user, false);
        }

        public UpdateProfileImageResponse(SendTweet.MediaModel media, String error, User user, boolean isProfileImage){
            this.media = media;
            this.error = error;
            this.user = user;
            this.isProfileImage = isProfileImage;
        }

        public String getError() {
            return error;
        }

        public SendTweet.MediaModel getMedia() {
            return media;
        }


        public User getUser() {
            return user;
        }

        /**
         * Any non-null error string counts as failure, including the one returned when no media
         * was passed.
         */
        public boolean hasError(){
            return error != null;
        }
    }

    /**
     * Input for UpdateUserImagesTask, of which only the first element is read. isProfileImage
     * selects avatar (true) or banner (false). For avatars, user supplies the avatar hash used to
     * replace the locally cached image after upload.
     */
    private static class UpdateProfileImageParams{
        SendTweet.MediaModel media;
        User user;
        TwitterAccount account;
        boolean isProfileImage;

        UpdateProfileImageParams(SendTweet.MediaModel media, User user, TwitterAccount account, boolean isProfileImage){
            this.media = media;
            this.user = user;
            this.account = account;
            this.isProfileImage = isProfileImage;
        }
    }

    /**
     * Loaded in onCreate. fillUserInfo checks it for a user item with the shown screen name to
     * decide canAddToUberbar.
     */
    SlideMenuSettings uberbarSettings;

    /**
     * Builds a preview for the filter dialog and uploads whatever media that dialog hands back.
     * orientation -1 marks a banner; onActivityResult's crop branch passes it. Any positive
     * orientation rotates the preview. accuracy is handed to MediaStore as the original image id
     * for a micro thumbnail, with -1 meaning none.
     */
    private void addFilterForSelectedProfileAvatar(final Uri originImageUri, final String imagePath, int orientation, int accuracy) {
        final boolean isProfileBanner = orientation == -1;
        int viewportWidth = SendTweet.determineFilterPreviewSizeForCurrentDisplaySize(this);

        /** fit bitmap to a portrait/landscape state */
        Bitmap previewBitmap = PreviewImageHelper.getImagePreview(this, imagePath, viewportWidth);
        // A failed preview decode drops the selection silently: no dialog opens and nothing is
        // uploaded.
        if (previewBitmap == null) return;

        if (orientation > 0) {
            previewBitmap = PreviewImageHelper.correctOrientation(previewBitmap, orientation);
        }

        final Bitmap finalBitmap = previewBitmap;
        // The preview is saved as PNG under a hash of the source path, so the same source always
        // maps to the same temporary file name.
        final String mediaModelPath = PreviewImageHelper.saveBitmapInTemporaryStorage(finalBitmap, ImageCache.getStringHash(imagePath), Bitmap.CompressFormat.PNG, getBaseContext());
        // savedCorrectly is true exactly when saveBitmapInTemporaryStorage returned null, meaning
        // no temporary path exists. It chooses the branch below and is also stored in the
        // MediaModel.
        final boolean savedCorrectly = mediaModelPath == null ? true : false;
        String previewPath = imagePath;

        // With no temporary file, an avatar's full bitmap is freed. The preview then falls back to
        // a MediaStore micro thumbnail, or to nothing when no id is known. With a file, a
        // thumbnail scaled to filter_preview_height becomes the preview and the file becomes the
        // preview path. The full bitmap is recycled only when that thumbnail was made; otherwise
        // it serves as the preview.
        if (!isProfileBanner) {
            if (savedCorrectly) {
                finalBitmap.recycle();
                if (accuracy != -1) {
                    previewBitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), accuracy, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                } else {
                    previewBitmap = null;
                    previewPath = null;
                }
            } else {
                previewBitmap = ThumbnailUtilsHelper.createProportionalThumbnail(finalBitmap, this.getResources().getDimensionPixelSize(R.dimen.filter_preview_height));
                previewPath = mediaModelPath;
                if (previewBitmap != null) {
                    finalBitmap.recycle();
                } else {
                    previewBitmap = finalBitmap;
                }
            }
        } else {
            // A banner keeps the full-size preview bitmap and points the preview path at the
            // temporary file, which is null when nothing was saved.
            previewPath = mediaModelPath;
        }

        /** reference media item */
        SendTweet.MediaModel media = new SendTweet.MediaModel(originImageUri, imagePath, previewBitmap, previewPath, savedCorrectly, false);
        ImagePreviewHelper.deleteFilteredPreviewFromStorage(media);


        // Skipped while the activity is finishing, so the popup is never attached to a window that
        // is going away.
        if (!isFinishing()) {
            showAttachmentsDialog(media, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // A close with arg2 == 1 returns before closeAttachmentsDialog, so the dialog
                    // stays open. Any other close uploads a returned MediaModel, as banner or
                    // avatar by isProfileBanner, and then closes the dialog.
                    if (msg.arg2 == 1) {
                        return true;
                    } else if (msg.obj != null && msg.obj instanceof SendTweet.MediaModel) {
                        SendTweet.MediaModel media = (SendTweet.MediaModel) msg.obj;
                        // The upload uses the cached account current when the dialog closes, which
                        // may differ from the one current when it opened.
                        TwitterAccount account = app.getCachedApi().getAccount();
                        if (isProfileBanner) {
                            updateBannerImage(account, media, user);
                        } else {
                            uploadProfileImage(account, media, user);
                        }
                    }

                    closeAttachmentsDialog();
                    return true;
                }
            });
        }
    }

    private void assignFollowStatus() {
        if (!ownProfile) {
            Button followbtn = (Button) findViewById(R.id.btnFollow);
            TextView status = (TextView) findViewById(R.id.following_status);
            String followStatusMessage = "";
            switch (isFollowing) {
                case FRIENDS:
                    followStatusMessage = String.format(getResources().getString(R.string.profile_following_each_other));
                    break;
                case FOLLOWING:
                    followStatusMessage = String.format(getResources().getString(R.string.profile_you_follow),  "@" + user.getScreenName());
                    break;
                case FOLLOWED:
                    followStatusMessage = String.format(getResources().getString(R.string.profile_user_is_following_you), "@" + user.getScreenName());

                    break;
                default:
                    followStatusMessage = getResources().getString(R.string.profile_strangers);
                    break;
            }
            switch (isFollowing) {
                case FOLLOWING:
                case FRIENDS:
                    followbtn.setText(R.string.unfollow);
                    followbtn.setTextColor(ThemeHelper.getColorFromTheme(getTheme(), R.attr.unfollowButtonTextColor));
                    break;
                default:
                    followbtn.setText(R.string.follow);
                    followbtn.setTextColor(ThemeHelper.getColorFromTheme(getTheme(), R.attr.followButtonTextColor));
                    break;
            }

            status.setText(followStatusMessage);
        }
    }

    /**
     * Makes blocking calls: one friendship lookup sets isFollowing, blocked and isDMSendingAvail,
     * and the cached API supplies muted and isDM. All three callers run it off the UI thread,
     * either in FillUserInfoTask's background step or on a new thread.
     */
    private void checkFollowStatus() {
        if (!ownProfile) {
            FriendshipStatus status = app.getCachedApi().getTwitterApi().isFriendship(user.getScreenName());
            UCLogger.d(BLOCK_TAG, "got frierndship status");
            isFollowing = status.getFollowStatus();
            blocked = status.isBlocking();
            UCLogger.d(BLOCK_TAG, "isBlocking - " + blocked);
            // The mute lookup uses the username field, which holds the requested name, together
            // with the current account's id.
            muted = app.getCachedApi().isMutedU(username, app.getCachedApi().getAccount().getAccountId());
            UCLogger.i(TAG, " Is Friend? " + app.getCachedApi().getAccount().getUsername() + " <> " + user.getScreenName());
            isDMSendingAvail =  status.isCanDm();
            isDM = app.getPrefs().isEnableAutocomplete() ? !app.getCachedApi().isFollowing(user.getId()) : false;
        }
    }

    /**
     * Returns true when the storage permission is missing and a rationale dialog has been shown.
     * Callers then stop, and a later grant opens the picker from onRequestPermissionsResult.
     * Returns false when the permission is already granted, so callers open the picker
     * immediately. Cancel shows a warning instead of asking.
     */
    private boolean checkWritePermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.sdcard_permission_request_profile)
                    .setTitle(R.string.sdcard_permission_request_title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(UberSocialProfile.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_READ_SDCARD_CODE);
                            AnalyticsHelper.trackEvent("permission/SDCARD",
                                    AnalyticsHelper.asMap("permission", "allow"));
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    showPermissionWarning(R.string.warning_sdcard_profile);
                    AnalyticsHelper.trackEvent("permission/SDCARD",
                            AnalyticsHelper.asMap("permission", "later"));
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Blanks the header while showUser loads. The screen-name view gets the raw requested name
     * without the @ that fillUserName adds once the user arrives.
     */
    private void clearUserView() {
        ((ImageView) findViewById(R.id.user_avatar)).setImageDrawable(null);
        ((TextView) findViewById(R.id.user_fullname)).setText("");
        ((TextView) findViewById(R.id.user_screen_name)).setText(username);
        findViewById(R.id.ic_stat_verified).setVisibility(View.GONE);
        findViewById(R.id.ic_stat_protected).setVisibility(View.GONE);
    }

    /**
     * Returns whether a dialog was open, which lets onKeyDown consume Back. The attachment is
     * removed before dismissal, and a failing dismiss is only logged. The field is cleared either
     * way, so a second call returns false.
     */
    private boolean closeAttachmentsDialog() {
        if (getAttachmentsDialog() != null) {
            getAttachmentsDialog().performAttachmentRemove();
            try {
                getAttachmentsDialog().dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            setAttachmentsDialog(null);
            return true;
        }
        return false;
    }

    /**
     * Acts only once the user is loaded and onPrepareOptionsMenu has created the mute and block
     * items. Until then, and always on an own profile, the follow button is hidden. That is why
     * onPrepareOptionsMenu calls this again right after adding those items.
     */
    private void fillProfileNavigation() {
        if (!ownProfile && user != null && blockMenuItem != null && menuItem != null) {

            UCLogger.d(BLOCK_TAG, "fillProfileNavigation()");
            UCLogger.d(BLOCK_TAG, "is blocked: " + blocked);
            String blockCaption = getString(blocked ? R.string.unblock : R.string.block);
            blockMenuItem.setTitle(blockCaption);
            Button followbtn = (Button) findViewById(R.id.btnFollow);
            followbtn.setVisibility(View.VISIBLE);
            if (isFollowing != FriendshipStatus.STATUS.FOLLOWING && isFollowing != FriendshipStatus.STATUS.FRIENDS) {
                ((Button) findViewById(R.id.btnFollow)).setText(R.string.follow);
            } else {
                ((Button) findViewById(R.id.btnFollow)).setText(R.string.unfollow);
            }

            ((Button) findViewById(R.id.btnFollow)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    handleFollowUnfollow(user);
                }
            });


            // The mute item doubles as an unmute item; its caption follows muted, and
            // onOptionsItemSelected reads muted again to decide which dialog to show.
            String muteCaption = getString(muted ? R.string.unmute : R.string.mute);
            menuItem.setTitle(muteCaption);
        } else {
            ((Button) findViewById(R.id.btnFollow)).setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the whole profile for the current user: header text, ownership, action buttons,
     * then a FillUserInfoTask. Its background step loads images and friendship state, and its UI
     * step rebuilds the pager and follow controls. It runs on first load, after block changes and
     * after an avatar upload, and requires user to be non-null.
     */
    private void fillUserInfo() {
        UCLogger.d(BLOCK_TAG, "fill user info called");
        fillUserName(user);

        // Must run before the ownProfile test below. When a stored account matches, it also makes
        // that account the active one.
        detectMyAccounts();

        if (!ownProfile) {

            ImageButton tweetButton = (ImageButton) findViewById(R.id.btnTweet);
            ImageButton dmButton = (ImageButton) findViewById(R.id.btnDM);
            Button followBtn = (Button) findViewById(R.id.btnFollow);
            TextView followStatusText = (TextView) findViewById(R.id.following_status);
            tweetButton.setVisibility(View.VISIBLE);
            dmButton.setVisibility(View.VISIBLE);
            followBtn.setVisibility(View.VISIBLE);
            followStatusText.setVisibility(View.VISIBLE);

            tweetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setReply();
                }
            });

            dmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendDirect();
                }
            });
        } else {
            findViewById(R.id.btnTweet).setVisibility(View.GONE);
            findViewById(R.id.btnDM).setVisibility(View.GONE);
            findViewById(R.id.btnFollow).setVisibility(View.GONE);
            findViewById(R.id.following_status).setVisibility(View.GONE);
        }
        FillUserInfoTask task = new FillUserInfoTask();
        task.FillUserInfoTaskListener(new FillUserInfoTaskListener() {
            @Override
            public void performActionsInBackground() {
                try {
                    UserMenuItem item = new UserMenuItem();
                    item.setThemeItem(false);
                    item.setTitle(user.getScreenName());
                    // A user item with this screen name already in the uberbar clears
                    // canAddToUberbar, which removes the add option on the next menu rebuild.
                    if (uberbarSettings.contains(item)) {
                        canAddToUberbar = false;
                    }

                    loadProfileImage();

                    UCLogger.d(BLOCK_TAG, "background check status");
                    // Friendship state is read after the image downloads are started, still on the
                    // background thread, so updateInterface sees fresh values.
                    checkFollowStatus();

                } catch (final TwitterException e) {
                    e.printStackTrace();
                    // Twitter errors go to the base error handler with the general error dialog
                    // id; the UI step still runs afterwards.
                    UberSocialProfile.this.handleTwitterError(e, DIALOG_ERROR);
                } catch (final Exception e9) {
                    e9.printStackTrace();
                    // When the rate-limit status is below 2, a different dialog, id 10, replaces
                    // the connection error and the method returns early. The finally block still
                    // clears busy.
                    if (app.getCachedApi().getTwitterApi().getRateLimitStatus() < 2) {
                        profileUploadInProgress = false;
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                hideLoadingDialog();
                                showSpinner(false);
                                CrashAvoidanceHelper.showDialog(UberSocialProfile.this, 10);
                            }
                        });
                        return;
                    }
                    errorMessage = getTxt(R.string.alert_connection_failed_sentence).toString();
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingDialog();
                                CrashAvoidanceHelper.showDialog(UberSocialProfile.this, DIALOG_ERROR);
                                showSpinner(false);
                            }
                        });
                    }
                    e9.printStackTrace();
                } finally {
                    // Runs on every path out of the background step, including the early return
                    // above.
                    busy = false;
                }
            }

            @Override
            public void updateInterface() {
                try {
                    // Rebuilds the pager for the loaded user; setUpFragmentPager keeps whichever
                    // page was showing.
                    setUpFragmentPager(user);
                    assignFollowStatus();
                    UCLogger.d(BLOCK_TAG, " updating interface ");
                    fillProfileNavigation();
                    showSpinner(false);
                } catch (IllegalStateException ex) {
                    UCLogger.e(TAG, "activity destroyed", ex);
                }
            }
        });
        task.execute();


    }

    /**
     * Tapping either name opens the user's web profile through UserNameClickListener. The badges
     * follow the user's verified and protected flags.
     */
    private void fillUserName(User user) {
        userNameView.setText(user.name);
        screenNameView.setText("@" + user.screenName);
        UserNameClickListener userNameClickListener = new UserNameClickListener(user.screenName);

        userNameView.setOnClickListener(userNameClickListener);
        screenNameView.setOnClickListener(userNameClickListener);

        final ImageView iconVerified = (ImageView) findViewById(R.id.ic_stat_verified);
        final ImageView iconProtected = (ImageView) findViewById(R.id.ic_stat_protected);

        iconVerified.setVisibility(user.verified ? View.VISIBLE : View.GONE);
        iconProtected.setVisibility(user.protectedUser ? View.VISIBLE : View.GONE);
    }

    private void handleBlock(final ArrayList<TwitterAccount> accounts) {
        com.galvibex.ui.widgets.AlertDialog.Builder builder = new com.galvibex.ui.widgets.AlertDialog.Builder(this);
        // Set up the alert dialog.
        if (blocked) {
            builder.setTitle(R.string.menu_profile_unblock);
        } else {
            builder.setTitle(getResources().getString(R.string.menu_profile_block, user != null ? "@" + user.screenName : "user"));
        }


        builder.setPositiveButton(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (blocked) {
                    unblockuser(user.screenName, unblockUserCallback);
                } else {
                    blockuser(user.screenName, blockUserCallback);
                }
            }
        });
        builder.setNegativeButton(R.string.alert_dialog_n_no, null);
        builder.setMessage(getString(R.string.dialog_are_you_sure));


        builder.create().show();
    }

    /**
     * Styles the tab indicator: normal-weight labels, no highlighted tab and no fader background.
     * It returns early while the application object is missing.
     */
    private void handleColorTheming() {
        if (app == null) return;

        TabPageIndicatorWithMarks indicator = (TabPageIndicatorWithMarks) findViewById(R.id.indicator);
        indicator.settabLabelTextAllBold(false);
        indicator.setHighlightPosition(-1);
        indicator.setFadersBackgroundColor(0);
    }

    /**
     * Decides whose profile to show and with which account. The name comes from the intent's data
     * path, else its action, else the default account; the first two drop their first character,
     * so a data path of /alice yields alice. A name still holding // is parsed again as a Uri and
     * reduced to its path the same way.
     */
    private void handleIntentData(final Intent intent) {
        if (intent.getData() != null) {
            username = intent.getData().getPath();
            username = username.substring(1);
        } else if (intent.getAction() != null) {
            username = intent.getAction();
            username = username.substring(1);
        } else {
            username = app.getCachedApi().getDefaultAccount().getUsername();
        }
        if (username.contains("//")) {
            username = Uri.parse(username).getPath();
            username = username.substring(1);// drop the leading slash of the path
        }

        // With no stored accounts there is nothing to act with, so the activity finishes before
        // touching the API.
        if (app.getCachedApi().getAccounts().size() == 0) {
            finish();
            return;
        }

        // Without EXTRA_ACCOUNT_ID, accountId is 0, which still goes through the account-id
        // lookup. Only a negative id falls back to the first stored account.
        accountId = intent.getIntExtra(EXTRA_ACCOUNT_ID, 0);
        if (app.getCachedApi().getAccounts().size() == 0) {
            app.getCachedApi().reloadAccounts();
        }
        if (accountId > -1) {
            app.getCachedApi().getTwitterApi().setAccount(app.getCachedApi().getAccounts().get(app.getCachedApi().getAccountOrderIdFromAccountId(accountId)));
        } else {
            app.getCachedApi().getTwitterApi().setAccount(app.getCachedApi().getAccounts().get(0));
        }

        user = null;
        // A User passed in the intent is shown immediately. Otherwise showUser fetches the user by
        // name from the network.
        if (intent.hasExtra(EXTRA_USER)) {
            user = intent.getParcelableExtra(EXTRA_USER);
        }
        if (user != null) {
            fillUserInfo();
            showTweets(true);
        } else {
            showUser(username);
        }
    }

    /**
     * Resolves a picked content or file Uri to a local path, checks the format and then either
     * opens the filter dialog or uploads directly as the avatar. Resolution failures show the
     * upload-failed error.
     */
    private void handleMediaSelect(Uri originUri) {
        UCLogger.i(TAG, "Got Filename + " + originUri.getPath());

        MediaContentHelper.handleMediaSelection(originUri, new String[]{
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.MIME_TYPE,
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.ORIENTATION},
                false, this, new MediaContentHelper.MediaHandlerListener() {
                    @Override
                    public void result(Uri originUri, String imagePath, int accuracy, int orientation, boolean isVideo) {
                        // Videos and files that are neither a listed image type nor decodable as
                        // an image are rejected with the unsupported-format error.
                        if (isVideo || !allowedFormat(imagePath)) {
                            errorMessage = getString(R.string.unsupported_file_format);
                            CrashAvoidanceHelper.showDialog(UberSocialProfile.this, DIALOG_ERROR);
                            return;
                        }

                        SendTweet.MediaModel mediaForUpload = new SendTweet.MediaModel(originUri, imagePath, null, imagePath, true, false);

                        // convert gif to png
                        if (mediaForUpload.isGif()) {
                            // A GIF is flattened to a PNG copy. When conversion returns null, the
                            // original GIF model is kept and uploaded as it is.
                            SendTweet.MediaModel processedMedia = processGifMediaModel(imagePath);
                            if (processedMedia != null) {
                                mediaForUpload = processedMedia;
                            }
                        }

                        // The filter dialog is used only when filters are enabled and the media is
                        // not a GIF; otherwise the upload starts at once.
                        if (app.getPrefs().isFiltersEnabled() && !mediaForUpload.isGif()) {
                            addFilterForSelectedProfileAvatar(mediaForUpload.getOriginUri(), mediaForUpload.getFullPath(), orientation, accuracy);
                        } else {
                            uploadProfileImage(app.getCachedApi().getAccount(), mediaForUpload, user);
                        }
                    }

                    @Override
                    public void fail(int cause) {
                        errorMessage = getTxt(R.string.alert_profileimageupload_failed).toString();
                        CrashAvoidanceHelper.showDialog(UberSocialProfile.this, DIALOG_ERROR);
                    }

                    @SuppressWarnings("deprecation")
                    private boolean allowedFormat(String imagePath) {
                        String extension = imagePath.lastIndexOf(".") >= 0 ? imagePath.substring(imagePath.lastIndexOf(".")) : "";
                        boolean isAllowed = extension.equalsIgnoreCase(".gif") || extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".jpeg");
                        if (isAllowed) return isAllowed;

                        try {
                            ParcelFileDescriptor image = ParcelFileDescriptor.open(new File(imagePath), ParcelFileDescriptor.MODE_READ_ONLY);
                            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                            bitmapOptions.inJustDecodeBounds = true;
                            BitmapFactory.decodeFileDescriptor(image.getFileDescriptor(), null, bitmapOptions);
                            image.close();

                            isAllowed = bitmapOptions.outWidth > 0 && bitmapOptions.outHeight > 0;
                            return isAllowed;
                        } catch (Exception e) {
                            UCLogger.d(TAG, "Error decoding file to image " + imagePath);
                        }
                        return false;
                    }
                },
                null
        );
    }


    /**
     * True only when the content resolver reports a MIME type beginning with image/. A null cursor
     * gives false, and an open cursor is closed on both outcomes.
     */
    private boolean isImageUri(Uri uri) {
        String[] projection = {
                MediaStore.Images.Media.MIME_TYPE
        };

        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        String mimeType = null;
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            int mimeTypeColumn = cursor.getColumnIndex(projection[0]);
            if (mimeTypeColumn >= 0) {
                mimeType = cursor.getString(mimeTypeColumn);
            }
            if (mimeType != null && mimeType.startsWith("image/")) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Runs on FillUserInfoTask's background thread, so every view change is pushed to the UI
     * thread. With high-res avatars on, the first _normal is stripped (photo_normal.jpg →
     * photo.jpg) and the file is cached under the avatar hash. Otherwise normal becomes bigger and
     * -48- becomes -96-, cached under bigger_ plus the hash.
     */
    private void loadProfileImage() {
        if (user.getProfileImageUrl() != null) {
            Log.d("image>",user.getProfileImageUrl()+" : "+UberSocialApplication.getApp().getCachedApi().getAccount().getAvatarUrl());
            final String imagePath;
            final String imageUrl;

            if (app.getPrefs().useHighResAvatars()) {
                imagePath = UberSocialPreferences.getImageCachePath() + user.getAvatarHash();
                imageUrl = user.profileImageUrl.replaceFirst("_normal", "");
            } else {
                imagePath = UberSocialPreferences.getImageCachePath() + "bigger_" + user.getAvatarHash();
                imageUrl = user.profileImageUrl.replaceFirst("normal", "bigger").replaceFirst("-48-", "-96-");
            }

            HttpTransport.SaveResourceToLocalStorageTask saveImageTask = new HttpTransport.SaveResourceToLocalStorageTask(imageUrl, imagePath, null) {
                @Override
                public void onDownloadComplete(final String localUri) {

                    // The download finishes off the UI thread, so the avatar view is updated from
                    // runOnUiThread.
                    UberSocialProfile.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final ImageView userImage = (ImageView) findViewById(R.id.user_avatar);
                            // Clearing the Uri first makes ImageView reload the file; setting the
                            // same Uri it already shows would be ignored.
                            userImage.setImageURI(null);
                            userImage.setImageURI(Uri.parse(imagePath));
                            userImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The full-size preview strips every known size suffix from
                                    // the avatar URL, so it asks for the largest variant.
                                    PicturePreviewDialogFragment.instantiate(user.getProfileImageUrl().replaceFirst("_normal", "").replaceFirst("_reasonably_small", "").replaceFirst("-48-", "-96-"), true)
                                                               .show(getSupportFragmentManager(),
                                                                     "PicturePreviewDialogFragment");
                                }
                            });
                        }
                    });
                }
            };
            saveImageTask.start();
        }
        // A known, non-empty banner URL is downloaded into the header. The name texts get a shadow
        // once the banner arrives so they stay readable over the image.
        if (user != null && this.profileBannerUrl != null && this.profileBannerUrl.length() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProfileBanner.downloadFromUrl(profileBannerUrl, new CachedImageView.ImageDownloadListener() {
                        @Override
                        public void imageDownloaded(CachedImageView image) {
                            userNameView.setShadowLayer(0.5f,0f,0f,0xFF444444);
                            screenNameView.setShadowLayer(0.5f,0f,0f,0xFF444444);
                        }
                    });

                    mProfileBanner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PicturePreviewDialogFragment.instantiate(profileBannerUrl,
                                                                     true)
                                                        .show(getSupportFragmentManager(), "PicturePreviewDialogFragment");
                        }
                    });

                    mProfileBanner.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Only an own profile reacts to a long press. The banner is then
                            // chosen through the same permission check and picker as the banner
                            // menu item.
                            if (!ownProfile) return false;
                            selectedAction = UPDATE_PROFILE_BANNER_MENU_ID;
                            if (checkWritePermissions()) return true;
                            openImagePicker();
                            return true;
                        }
                    });
                }
            });
        }
        else {
            // Without a banner URL a fixed default banner is downloaded, so the header still shows
            // an image.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProfileBanner.downloadFromUrl("https://pbs.twimg.com/profile_banners/783214/1347405327/600x200", new CachedImageView.ImageDownloadListener() {
                        @Override
                        public void imageDownloaded(CachedImageView image) {
                            userNameView.setShadowLayer(0.5f,0f,0f,0xFF444444);
                            screenNameView.setShadowLayer(0.5f,0f,0f,0xFF444444);
                        }
                    });
                }
            });
        }
    }

    /**
     * Adopts the User the API returned, updates stored accounts and broadcast listeners, then
     * reloads the profile. Afterwards it deletes the uploaded file when the model is not marked as
     * the original. Any exception here is swallowed.
     */
    private void onAvatarUploaded(SendTweet.MediaModel media, User updatedUser) {
        try {
            if (updatedUser != null) {
                user = updatedUser;
                updateAccount(updatedUser);
                fillUserInfo();
            }

            if (media != null && !media.isOrigin()) {
                ImagePreviewHelper.deleteFilteredPreviewFromStorage(media);
                File file = new File(media.getFullPath());
                if (file.exists()) {
                    file.delete();
                }
            }

        } catch (Exception e) {
        }
    }


    /**
     * Reloads the user by name so that profileBannerUrl picks up the new banner from the server;
     * banner uploads return no User to adopt.
     */
    private void onBannerImageUploaded(SendTweet.MediaModel media){
        try {

            showUser(username);

            if (media != null && !media.isOrigin()) {
                ImagePreviewHelper.deleteFilteredPreviewFromStorage(media);
                File file = new File(media.getFullPath());
                if (file.exists()) {
                    file.delete();
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Decodes the GIF into one static bitmap and writes it as PNG into the image cache, named by
     * the current time in milliseconds; the PNG format ignores the quality value of 80. Returns a
     * model with a FileProvider content Uri, or null when decoding or writing fails.
     */
    @Nullable
    private SendTweet.MediaModel processGifMediaModel(String imagePath) {
        Bitmap gif = BitmapFactory.decodeFile(imagePath);
        if (gif == null) return null;

        File f = new File(UberSocialPreferences.getImageCachePath(getBaseContext()), System.currentTimeMillis() + ".png");
        try {
            if (!f.exists()) {
                f.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(f);
            gif.compress(Bitmap.CompressFormat.PNG, 80, out);
            out.close();
            gif.recycle();

            // The authority string has to match the file provider declared for the app, or
            // getUriForFile throws and the conversion is abandoned.
            Uri fileUri = FileProvider.getUriForFile(getBaseContext(), "com.galvibex.fileProvider", f);
            return new SendTweet.MediaModel(fileUri, f.getAbsolutePath(), null, f.getAbsolutePath(), true, false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces the adapter with one for the given user, which is null when called from onCreate,
     * and rebinds the tab indicator. Other methods cast items 0, 1 and 2 to AboutFragment,
     * TweetFragment and MediaFragment. A first call opens page 1, the tweets; later calls keep the
     * page that was showing.
     */
    private void setUpFragmentPager(User user) {
        // Find the ViewPager
        viewPager = (ViewPager) findViewById(R.id.pager);

        // keep the current page if an adapter was set before
        int currentItem = 1;

        if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
            currentItem = viewPager.getCurrentItem();
        }

        pagerAdapter = new ProfileFragmentsAdapter(getSupportFragmentManager(), user, this, ownProfile);
        viewPager.setAdapter(pagerAdapter);

        // Bind the title indicator to the view pager
        TabPageIndicatorWithMarks indicator = (TabPageIndicatorWithMarks) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        indicator.setTabIndicatorLabelTextAllCaps(false);

        indicator.setAddTabDelimiters(false);

        pageIndicator = indicator;

        viewPager.setCurrentItem(currentItem, false);
    }

    /**
     * Null until setUpFragmentPager first runs. showTweets checks for null, while fetchTweets and
     * onTweetsFetched use it directly.
     */
    private ProfileFragmentsAdapter pagerAdapter;

    /**
     * Uses full width, and a height equal to screen height minus status bar: a 1920-pixel screen
     * with a 72-pixel status bar gives 1848. The dialog is shown 100 ms later through handler,
     * placed just below the status bar. The close callback receives the filter result.
     */
    private void showAttachmentsDialog(SendTweet.MediaModel media, Handler.Callback handlerCallback) {
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_filters, null);
        setAttachmentsDialog(new AttachedMediaDialog(this, dialogLayout, media, !media.isOrigin(), true, true));
        getAttachmentsDialog().setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        int[] screenSize = ActivityHelper.getScreenSize(this);
        getAttachmentsDialog().setHeight(screenSize[1] - ActivityHelper.getStatusBarHeight(this));

        getAttachmentsDialog().setOnCloseListener(handlerCallback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getAttachmentsDialog().showAtLocation((View) UberSocialProfile.this.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.CENTER_HORIZONTAL, 0, ActivityHelper.getStatusBarHeight(UberSocialProfile.this));
            }
        }, 100);
    }

    /**
     * Shows an information-only dialog whose OK button just dismisses it.
     */
    private void showPermissionWarning(@StringRes int warningResId) {
        new com.galvibex.ui.widgets.AlertDialog.Builder(this).setMessage(warningResId)
                                                             .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(DialogInterface dialog, int which) {

                                                                 }
                                                             }).create().show();
    }

    /**
     * Loads a user by name in the background and restarts the profile from the result. The name is
     * trimmed and stored as username, then the header is cleared and ownProfile reset before the
     * request. detectMyAccounts sets ownProfile again once the user arrives.
     */
    private void showUser(String screenName) {
        GetUserAsyncTask task = new GetUserAsyncTask();
        task.setUserLoadedListener(new GetUserAsyncTask.UserLoadedListener() {
            @Override
            public void loadFailed(Exception ex, String username) {
                // Reason 15 leads to the API shutdown dialog. Other Twitter errors mean an unknown
                // user when the network is up, or a connection error when it is down. Any other
                // exception type only hides the spinner.
                if (ex instanceof TwitterException && ((TwitterException) ex).getReason() == 15) {
                    showApiShutdownDialog();
                } else if (ex instanceof TwitterException) {
                    if (NetworkManager.getInstance().isNetworkAvailable()) {
                        showUserNotFoundAlert();
                    } else {
                        errorMessage = CrashAvoidanceHelper.getString(app, R.string.alert_connection_failed_sentence);
                        CrashAvoidanceHelper.showDialog(UberSocialProfile.this, DIALOG_ERROR);
                    }
                }
                showSpinner(false);
            }

            @Override
            public void userLoaded(User loadedUser) {
                // The banner URL is kept apart from the user because loadProfileImage reads the
                // field rather than the User.
                user = loadedUser;
                profileBannerUrl = loadedUser.profileBannerUrl;
                fillUserInfo();
            }
        });

        String username = screenName.trim();
        this.username = username;
        clearUserView();
        ownProfile = false;
        showSpinner(true);

        task.execute(new GetUserAsyncTask.GetUserAsyncTaskParams(app, username));
    }

    /**
     * Builds the message from two string parts around the requested name. Confirming finishes the
     * activity. Nothing is shown once the activity is already finishing.
     */
    private void showUserNotFoundAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = getTxt(R.string.info_user_not_found_1) + " " + username + " " + getTxt(R.string.info_user_not_found_2);
                if (!isFinishing()) {
                    new com.galvibex.ui.widgets.AlertDialog.Builder(UberSocialProfile.this)
                            .setIcon(R.drawable.appicon_ut).setMessage(message + "\n")
                            .setTitle(R.string.dialogtitle_galvibex_error)
                            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).create().show();
                }
            }
        });
    }

    /**
     * Opens the cropper on the picked image, writing the result as a PNG into the image cache
     * under a millisecond timestamp. The toolbar and background follow the current theme. The
     * result returns to onActivityResult under UCrop.REQUEST_CROP.
     */
    private void startBannerCrop(Uri imageUri) {
        UCrop uCrop = UCrop.of(imageUri, Uri.fromFile(new File(UberSocialPreferences.getImageCachePath(this), System.currentTimeMillis() + ".png")));

        int primaryColor = ThemeHelper.getColorFromTheme(getTheme(), R.attr.colorPrimary);
        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(primaryColor);
        options.setToolbarCancelDrawable(ThemeHelper.getDrawableIdFromTheme(getTheme(), R.attr.homeAsUpIndicator));
        options.setStatusBarColor(ThemeHelper.getColorFromTheme(getTheme(), R.attr.colorPrimaryDark));
        options.setToolbarTitle(getString(R.string.banner_selection));
        options.setRootViewBackgroundColor(app.getUberSocialTheme().bodyBackgroundColor);

        uCrop = uCrop.withOptions(options);
        uCrop.start(this);
    }

    /**
     * Copies the new avatar URL into the first stored account with the same user id and saves it,
     * then updates the cached avatar. Finally it broadcasts USER_STATE_CHANGED_BROADCAST with the
     * User to local receivers.
     */
    private void updateAccount(User user) {
        List<TwitterAccount> accounts = cachedApi.getAccounts();

        if (accounts != null && !accounts.isEmpty()) {
            TwitterAccount account;
            for (Iterator<TwitterAccount> it = accounts.iterator(); it.hasNext(); ) {
                account = it.next();
                if (account.getUser_id() == user.getId()) {
                    account.setAvatarUrl(user.getProfileImageUrl());
                    account.save(cachedApi.getDB());
                    break;
                }
            }
        }

        cachedApi.updateUsetAvatar(user.getId(), user.getProfileImageUrl());

        Intent updateReceivedIntent = new Intent(USER_STATE_CHANGED_BROADCAST);
        updateReceivedIntent.putExtra(USER_STATE, user);
        LocalBroadcastManager.getInstance(UberSocialApplication.getApp().getApplicationContext()).sendBroadcast(updateReceivedIntent);

    }

    /**
     * Checks every stored account against the shown user's id. It only ever sets ownProfile to
     * true and makes the matching account active; resetting to false is left to showUser.
     */
    public void detectMyAccounts() {
        for (TwitterAccount account : app.getCachedApi().getAccounts()) {
            UCLogger.i(TAG, account.toString() + " user_id: " + account.getUser_id() + " show user_id: " + user.id);
            if (account.getUser_id() == user.id) {
                ownProfile = true;
                app.getCachedApi().setAccountsByAccountId(account.getAccountId());
            }
        }
        UCLogger.i(TAG, ">>>>Is this my account? " + ownProfile);
    }

    /**
     * Refreshes the tweets page, item 1, without a user-initiated pull.
     */
    @Override
    public void fetchTweets() {
        TweetFragment fragment = (TweetFragment) pagerAdapter.getItem(1);
        if (fragment != null) fragment.onRefresh(false);
    }

    /**
     * Routes through the base follow with a completion callback that advances isFollowing and
     * repaints the follow controls.
     */
    @Override
    public void follow(String username) {
        super.follow(username, new Runnable() {
            @Override
            public void run() {
                isFollowing = getNextFollowStatus(isFollowing);
                assignFollowStatus();
            }
        });
    }

    /**
     * Plays the follow sound first. With several accounts and selectAccount set, the user picks an
     * account; the switch happens on a network task, and followUserCallback is then posted to the
     * UI thread. With a single account, the follow is posted at once. Several accounts with
     * selectAccount false do nothing more.
     */
    public void follow(String username, final boolean selectAccount) {
        app.getSoundThemePlayer().playFollow();
        if (app.getCachedApi().getAccounts().size() > 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (selectAccount) {
                        new AccountDialog(UberSocialProfile.this) {
                            @Override
                            public void onCancelListener() {

                            }

                            @Override
                            public void onSelectListener(final int i) {
                                NetworkManager.getInstance().executeTask(new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TwitterAccount account = UberSocialProfile.this.app.getCachedApi().getAccounts().get(UberSocialProfile.this.app.getCachedApi().getAccountOrderIdFromAccountId(i));
                                        UberSocialProfile.this.app.getCachedApi().getTwitterApi().setAccount(account);
                                        UberSocialProfile.this.handler.post(followUserCallback);
                                        dismiss();
                                    }
                                }));
                            }
                        }.show();
                    }
                }
            });
        } else {
            handler.post(followUserCallback);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 84 is the request code used by openImagePicker.
        if (requestCode == 84) {
            try {
                if (resultCode == RESULT_OK) {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        // A picked avatar must come from a content or file Uri, since
                        // handleMediaSelect resolves only those. Every other selectedAction value
                        // is treated as a banner and cropped first.
                        if (selectedAction == UPDATE_PROFILE_IMAGE_MENU_ID) {
                            final String scheme = selectedImage.getScheme();
                            if (scheme != null && (scheme.equals("content") || scheme.equals("file"))) {
                                handleMediaSelect(selectedImage);
                            } else {
                                errorMessage = getTxt(R.string.alert_profileimageupload_failed).toString();
                                CrashAvoidanceHelper.showDialog(UberSocialProfile.this, DIALOG_ERROR);
                            }
                        } else { // UPDATE_PROFILE_BANNER_MENU_ID
                            startBannerCrop(selectedImage);
                        }
                    }
                }
            } catch (Exception ew) {
                UCLogger.i(TAG, "uploading photo extension " + ew);
                ew.printStackTrace();
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                final Uri resultUri = UCrop.getOutput(data);
                String originalPath = resultUri.getPath();
                SendTweet.MediaModel mediaForUpload = new SendTweet.MediaModel(resultUri, originalPath, null, originalPath, true, false);
                if (app.getPrefs().isFiltersEnabled() && !mediaForUpload.isGif()) {
                    addFilterForSelectedProfileAvatar(resultUri, originalPath, -1, 0);
                } else {
                    updateBannerImage(app.getCachedApi().getAccount(), mediaForUpload, user);
                }

            } else if (data != null) {
                final Throwable cropError = UCrop.getError(data);
                errorMessage = getTxt(R.string.alert_profileimageupload_failed).toString();
                // A crop IllegalArgumentException whose message mentions Bounds is reported as an
                // unsupported format rather than a failed upload.
                if (cropError instanceof IllegalArgumentException && !TextUtils.isEmpty(cropError.getMessage()) && cropError.getMessage().contains("Bounds")) {
                    errorMessage = getText(R.string.unsupported_file_format).toString();
                }
                CrashAvoidanceHelper.showDialog(UberSocialProfile.this, DIALOG_ERROR);
                if (cropError != null) {
                    cropError.printStackTrace();
                    UCLogger.d(TAG, "Error cropping! " + cropError);
                }
            }
        }
    }

    /**
     * Resizes an open filter dialog to the new screen size minus the status bar, so rotation keeps
     * it filling the screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AttachedMediaDialog attachmentsDialog = getAttachmentsDialog();
        if (attachmentsDialog != null) {
            int[] screenSize = ActivityHelper.getScreenSize(this);
            attachmentsDialog.onConfigurationChanged(screenSize[0], screenSize[1] - ActivityHelper.getStatusBarHeight(this));
        }
    }

    /**
     * setContentView must come before the view lookups. The header views must be bound before
     * handleIntentData, because a User passed in the intent makes it call fillUserInfo, which
     * writes to userNameView and screenNameView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final float scale = getResources().getDisplayMetrics().density;
        int pixels = (int)(48 * scale + 0.5f);
        int statusBarHeight = pixels / 8;

        setContentView(R.layout.main_profile);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ThemeHelper.ActionBarStyling((UberSocialApplication) getApplication(), this, getSupportActionBar(), true);
        getSupportActionBar().setTitle("");

        profileHeader = findViewById(R.id.header);

        progressBar = (ProgressBar) findViewById(R.id.activityspinner);
        statusText = (TextView) findViewById(R.id.progresstext);
        uberbarSettings = app.getUberbarSettings();

        mProfileBanner = (CachedImageView) findViewById(R.id.profile_banner);
        userNameView = (TextView) findViewById(R.id.user_fullname);
        screenNameView = (TextView) findViewById(R.id.user_screen_name);
        iconProtected = (ImageView) findViewById(R.id.ic_stat_protected);
        iconVerified = (ImageView) findViewById(R.id.ic_stat_verified);
        initControls();

        handleColorTheming();
        handleIntentData(getIntent());
        // Creates the first adapter with a null user. The later call from fillUserInfo's UI step
        // keeps whatever page this one set.
        setUpFragmentPager(null);

        AnalyticsHelper.trackEvent("viewed profile", AnalyticsHelper.asMap());
    }

    /**
     * The base class gets the first chance at each id. The ids handled here are 705, 704 and 707;
     * 704 comes from the My Profiles menu item and 707 from showLoadMembershipsDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        UCLogger.i(TAG, "TwidroydProfile.onCreateDialog: " + id);
        Dialog dialog = super.onCreateDialog(id);
        if (dialog != null) {
            return dialog;
        }

        switch (id) {
            // Makes the chosen account active, then follows the shown user through this class's
            // follow override.
            case 705:
                return new AccountDialog(this) {
                    @Override
                    public void onSelectListener(int i) {
                        TwitterAccount account = UberSocialProfile.this.app.getCachedApi().getAccounts().get(UberSocialProfile.this.app.getCachedApi().getAccountOrderIdFromAccountId(i));
                        UberSocialProfile.this.app.getCachedApi().getTwitterApi().setAccount(account);
                        UberSocialProfile.this.follow(UberSocialProfile.this.user.screenName);
                        dismiss();
                    }

                    @Override
                    public void onCancelListener() {

                    }
                };
            // Makes the chosen account active and opens its own profile in a new activity,
            // finishing this one. accountId takes the dialog's value, which the lookup treats as
            // an account id.
            case 704:
                return new AccountDialog(this) {
                    @Override
                    public void onSelectListener(int i) {
                        TwitterAccount account = UberSocialProfile.this.app.getCachedApi().getAccounts().get(UberSocialProfile.this.app.getCachedApi().getAccountOrderIdFromAccountId(i));
                        UberSocialProfile.this.username = account.getUsername();
                        UberSocialProfile.this.accountId = i;
                        UberSocialProfile.this.app.getCachedApi().getTwitterApi().setAccount(account);
                        ActivityHelper.showProfile(UberSocialProfile.this, UberSocialProfile.this.username);
                        UberSocialProfile.this.finish();
                        dismiss();
                    }

                    @Override
                    public void onCancelListener() {

                    }

                };
            case 707:
                return new ListMemberDialog(this);
            default:
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        UCLogger.i(TAG, "::onCreateOptionsMenu");
        return true;
    }

    private void initControls() {
    }

    /**
     * Back first closes an open filter dialog; only when none is open does it reach the base
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && closeAttachmentsDialog()) return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles both the numbered items and the resource-id items added in onPrepareOptionsMenu.
     * Cases that break, rather than return, fall through to the base handler after their own work.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        ArrayList<TwitterAccount> accounts = cachedApi.getAccounts();
        switch (item.getItemId()) {
            // Remembers which image is wanted before the permission check, because the picker may
            // open later from onRequestPermissionsResult.
            case UPDATE_PROFILE_IMAGE_MENU_ID:
            case UPDATE_PROFILE_BANNER_MENU_ID:
                selectedAction = item.getItemId();
                if (checkWritePermissions()) return true;
                openImagePicker();
                return true;
            case UPDATE_PROFILE_LOCATION_GPS:
                // The rationale dialog appears only when both coarse and fine location are denied.
                // Holding either one goes straight to the GPS update.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.location_permission_request)
                            .setTitle(R.string.location_permission_request_title)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(UberSocialProfile.this,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_LOCATION_CODE);
                            AnalyticsHelper.trackEvent("permission/LOCATION",
                                    AnalyticsHelper.asMap("permission", "allow"));
                        }
                    })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    PermissionHelper.showPermissionWarning(UberSocialProfile.this, R.string.permission_location_error);
                                    AnalyticsHelper.trackEvent("permission/LOCATION",
                                            AnalyticsHelper.asMap("permission", "later"));
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return true;
                }

                showSpinner(true);
                updateLocationProfileGPS();
                return true;
            case UPDATE_PROFILE_LOCATION_MANUAL:
                // Each edit dialog gets the current user and this activity as listener; its result
                // comes back through updateManualLocation or updateUrl.
                DialogUpdateLocation dialogUpdateLocation = new DialogUpdateLocation();
                dialogUpdateLocation.setArguments(user, this);
                dialogUpdateLocation.show(getSupportFragmentManager(), "locationdialogfragment");

                return true;
            case UPDATE_PROFILE_BIO:
                DialogUpdateBio dialogUpdateBio = new DialogUpdateBio();
                dialogUpdateBio.setArguments(user, this);
                dialogUpdateBio.show(getSupportFragmentManager(), "bioupdatefragmentdialog");
                return true;
            case UPDATE_PROFILE_URL:
                DialogUpdateWebsite dialogUpdateWebsite = new DialogUpdateWebsite();
                dialogUpdateWebsite.setArguments(user, this);
                dialogUpdateWebsite.show(getSupportFragmentManager(), "websitedialogfragment");
                return true;
            case SEND_DIRECT_MESSAGE_MENU_ID:
                sendDirect();
                return true;
            case MY_PROFILES:
                CrashAvoidanceHelper.showDialog(this, 704);
                return true;
            // Breaks instead of returning, so the item is also passed to the base handler after
            // the tweet box opens.
            case SEND_TWEET_MENU_ID:
                setReply();
                break;
            case REFRESH_MENU_ID:
                updateTweets();
                return true;
            case ADD_TO_LIST_MENU_ID:
                showLoadMembershipsDialog();
                return true;
            case ADD_USER_TO_UBERBAR:
                final Intent i = new Intent();
                // The attached tweet is dropped from the user before it goes into the broadcast.
                // The app then returns to the main client screen with CLEAR_TOP and this activity
                // finishes.
                user.tweet = null;
                i.putExtra(EXTRA_USER, user).setAction("ubersocial.broadcast.uberbar.adduser");
                sendBroadcast(i);
                Intent intent2 = new Intent(UberSocialProfile.this, GalvibexClient.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent2);
                finish();
                break;
            case R.string.block:
                handleBlock(accounts);
                break;
            case R.string.mute:
                // muted decides between the mute and unmute dialogs. Both post the matching
                // callback to handler once the change finishes, and cancelling leaves everything
                // as it was.
                if (!muted) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUserToMute("@" + username, "profile", new MuteListener() {

                                @Override
                                public void onMuteUnmuteFinished() {
                                    handler.post(muteUserCallback);
                                }

                                @Override
                                public void onMuteCancelled() {
                                }
                            });

                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUnMuteDialog("@" + username, cachedApi.getAccount().getAccountId(), "profile", new MuteListener() {
                                @Override
                                public void onMuteUnmuteFinished() {
                                    handler.post(unmuteUserCallback);
                                }

                                @Override
                                public void onMuteCancelled() {
                                }
                            });
                        }
                    });

                }


                break;
            case R.string.unfollow:
                handleFollowUnfollow(user);
                break;
            // Toggles the header. Collapsed, the toolbar takes the primary theme colour; expanded,
            // it takes the profile app-bar colour. invalidateOptionsMenu then rebuilds the menu so
            // the mute and block items move to or from the action bar.
            case R.string.singletweet_collapse:
                int visibility = profileHeader.getVisibility();
                boolean setGone = visibility == View.VISIBLE;
                profileHeader.setVisibility(setGone ? View.GONE : View.VISIBLE);
                int colorToSet;
                if (setGone) {
                    colorToSet = ThemeHelper.getColorFromTheme(getTheme(), R.attr.colorPrimary);
                    item.setIcon(R.drawable.ic_menu_expand).setTitle(R.string.singletweet_collapse);
                }
                else {
                    colorToSet = ContextCompat.getColor(this, R.color.appbar_profile_background);
                    item.setIcon(R.drawable.ic_menu_collapse).setTitle(R.string.singletweet_expand);
                }
                toolbar.setBackgroundColor(colorToSet);
                invalidateOptionsMenu();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the whole menu on every call from current state, so captions never lag behind
     * blocked, muted or ownProfile.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        UCLogger.i(TAG, "::onPrepareOptionsMenu");
        menu.clear();
        boolean expanded = profileHeader.getVisibility() == View.VISIBLE;

        if (!ownProfile) {
            // Expanded, mute and block sit in group -1 and always show as actions. Collapsed, they
            // move to group 1 without the show-as-action flag.
            if (expanded) {
                menuItem = menu.add(-1, R.string.mute, 0, "");
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                blockMenuItem = menu.add(-1, R.string.block, 0, "");
                blockMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            else {
                menuItem = menu.add(1, R.string.mute, 0, "");
                blockMenuItem = menu.add(1, R.string.block, 0, "");
            }
            UCLogger.d(BLOCK_TAG, " options invalidated - refilling profile ui");
            // Called after the items exist, so their captions match blocked and muted.
            fillProfileNavigation();
        }

        collapseMenuItem = menu.add(-1, R.string.singletweet_collapse, 0, expanded ? R.string.singletweet_collapse : R.string.singletweet_expand).setIcon(expanded ? R.drawable.ic_menu_collapse : R.drawable.ic_menu_expand);
        collapseMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


        // Until a user is loaded, only the mute, block and collapse items exist.
        if (user == null) {
            return super.onPrepareOptionsMenu(menu);
        }

        // An own profile gets the edit items, while other profiles may get the uberbar item
        // instead. The switch-profile item needs more than one stored account, and the lists item
        // needs the API account to be a Twitter one.
        if (ownProfile) {
            menu.add(1, UPDATE_PROFILE_BANNER_MENU_ID, 1, getTxt(R.string.menu_profile_banner));
            menu.add(1, UPDATE_PROFILE_IMAGE_MENU_ID, 1, getTxt(R.string.menu_profile_image)).setIcon(R.drawable.icon_profile_photo);
            menu.add(1, UPDATE_PROFILE_LOCATION_GPS, 2, getTxt(R.string.menu_profile_gpsupdate)).setIcon(R.drawable.icon_geo);
            menu.add(1, UPDATE_PROFILE_LOCATION_MANUAL, 3, getTxt(R.string.menu_profile_editlocation)).setIcon(R.drawable.icon_profile_location);
            menu.add(1, UPDATE_PROFILE_BIO, 3, getTxt(R.string.menu_profile_editbio)).setIcon(R.drawable.icon_profile_bio);
            menu.add(1, UPDATE_PROFILE_URL, 3, getTxt(R.string.menu_profile_editwebiste)).setIcon(R.drawable.icon_profile_website);
        }
        else if (canAddToUberbar) {
            menu.add(1, ADD_USER_TO_UBERBAR, 5, R.string.add_to_uberbar).setIcon(android.R.drawable.ic_menu_add);
        }

        if (ownProfile && app.getCachedApi().getAccounts().size() > 1) {
            menu.add(1, MY_PROFILES, 6, getTxt(R.string.menu_profile_myprofiles)).setIcon(R.drawable.icon_account_list);
        }

        if (app.getCachedApi().getTwitterApi().getAccount().isTwitter()) {
            menu.add(1, ADD_TO_LIST_MENU_ID, 6, getTxt(R.string.menu_profile_add_to_lists)).setIcon(R.drawable.icon_list_add);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION_CODE: {
                // An interrupted request gives empty results; it is ignored.
                if (grantResults.length < 2) break;
                // The warning appears only when both location permissions are denied; either grant
                // starts the GPS update.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED && grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.showPermissionWarning(UberSocialProfile.this, R.string.permission_location_error);
                    AnalyticsHelper.trackEvent("permission/LOCATION",
                            AnalyticsHelper.asMap("permission", "denied"));
                } else {
                    showSpinner(true);
                    updateLocationProfileGPS();
                    AnalyticsHelper.trackEvent("permission/LOCATION",
                            AnalyticsHelper.asMap("permission", "granted"));
                }
                break;
            }
            case REQUEST_READ_SDCARD_CODE: {
                // A grant opens the picker for the action stored in selectedAction; an empty or
                // denied result shows the storage warning.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openImagePicker();
                    AnalyticsHelper.trackEvent("permission/SDCARD",
                            AnalyticsHelper.asMap("permission", "granted"));
                } else {
                    showPermissionWarning(R.string.warning_sdcard_profile);
                    AnalyticsHelper.trackEvent("permission/SDCARD",
                            AnalyticsHelper.asMap("permission", "denied"));
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UCLogger.i(TAG, "Resume: " + getIntent().getAction());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Analytics session boundaries follow the activity's visible lifetime, opened here and
        // closed in onStop.
        AnalyticsHelper.startSession(this, GalvibexCustomization.FLURRY_APP_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();

        AnalyticsHelper.endSession(this);
    }

    /**
     * Every batch handed to onTweetsFetched is appended here. getFetchedTweets gives out this same
     * list, which the media page reads.
     */
    private List<Tweet> currentTweets = new ArrayList<>();

    /**
     * A non-empty batch is appended and the media page (item 2) told to refresh. A null or empty
     * batch only ends that page's refresh indicator.
     */
    @Override
    public void onTweetsFetched(List<Tweet> tweets) {
        MediaFragment tabImages = (MediaFragment) pagerAdapter.getItem(2);

        if (tweets != null && !tweets.isEmpty() ) {
            currentTweets.addAll(tweets);
            tabImages.updateContent();
        }
        else tabImages.setRefreshCompleted();
    }

    @Override
    public List<Tweet> getFetchedTweets() {
        return currentTweets;
    }

    /**
     * Uploads an avatar or banner in the background with a 24-second timeout, then updates the
     * profile or shows an error. onPreExecute, onPostExecute and onCancelled all reset the
     * spinner, loading dialog and profileUploadInProgress.
     */
    private class UpdateUserImagesTask extends AsyncTask<UpdateProfileImageParams, Void, UpdateProfileImageResponse> {


        /**
         * Reports the upload as failed with a toast. It resets the same UI state as onPostExecute.
         */
        @Override
        protected void onCancelled() {
            errorMessage = getTxt(R.string.alert_profileimageupload_failed).toString();
            UCLogger.i(TAG, "::Upload Photo Cancelled");
            showSpinner(false);
            hideLoadingDialog();
            profileUploadInProgress = false;
            Toast.makeText(UberSocialProfile.this, R.string.alert_profileimageupload_failed, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPreExecute() {
            showSpinner(true);
            showLoadingDialog(getTxt(R.string.info_uploading).toString());
            profileUploadInProgress = true;
            Toast.makeText(UberSocialProfile.this, R.string.info_uploading, Toast.LENGTH_LONG).show();
            // A separate thread sleeps for PROFILE_IMAGE_UPLOAD_OPERATION_TIMEOUT (24000 ms) and
            // then cancels this task with interruption.
            Thread timeouter = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(PROFILE_IMAGE_UPLOAD_OPERATION_TIMEOUT);
                        UpdateUserImagesTask.this.cancel(true);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            };
            timeouter.start();
        }

        @Override
        protected UpdateProfileImageResponse doInBackground(UpdateProfileImageParams... params) {

            SendTweet.MediaModel media = null;
            try {

                if (params.length > 0) media = params[0].media;
                boolean isProfileImage = params[0].isProfileImage;

                // A missing media model returns a non-null error, so onPostExecute shows the error
                // dialog.
                if (media == null) return new UpdateProfileImageResponse(null, "", null);


                String filePath;

                // A name with a dot is joined to its directory. Otherwise the path comes from the
                // attachment dialog, falling back to the original path when that yields null.
                String filename = media.getName();
                if(filename.contains(".")) {
                    filePath = media.getPath() + filename;
                } else {
                    filePath = AttachedMediaDialog.extractImagePath(media);
                    if (filePath == null) {
                        filePath = media.getOriginalPath();
                    }
                }

                TwitterApiWrapper twitterApi = cachedApi.getTwitterApi();
                User user = null;

                if (!isProfileImage) {
                    // Check the banner's dimensions before uploading
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filePath, options);
                        // Banner bounds are width 200–8192 and height 100–8192. A 1500×500 image
                        // passes, while a 150×400 one fails on width. A file that fails to decode
                        // reports -1 dimensions and is also rejected.
                        if (options.outWidth < 200 || options.outWidth > 8192 || options.outHeight < 100 || options.outHeight > 8192) {
                            return new UpdateProfileImageResponse(null, "Image too small or big", null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        UCLogger.d(TAG, "Error decoding image for sending " + e);
                    }
                }

                // Only an avatar upload returns a User; for banners user stays null.
                if (isProfileImage) {
                    user = twitterApi.updateProfileImage(UberSocialProfile.this, filePath);
                } else {
                    twitterApi.updateBannerImage(UberSocialProfile.this, filePath);
                }

                // Give Twitter some time to process the update.
                try {
                    // These 5000 ms count against the 24-second timeout started in onPreExecute.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    UCLogger.i(TAG, "Profile API wait -- sleep interrupted");
                    e.printStackTrace();
                }

                // Replaces the cached avatar under the old avatar hash with the uploaded image, so
                // the new picture can appear before the server copy is downloaded.
                if (isProfileImage) {
                    ImageCache.deleteCacheFor(params[0].user.getAvatarHash());
                    ImageCache.fakeProfileImage(getBaseContext(), media.getOriginUri(), UberSocialPreferences.getImageCachePath() + params[0].user.getAvatarHash());
                }

                return new UpdateProfileImageResponse(media, null, user, isProfileImage);
            } catch (TwitterException twitterExeption) {
                UCLogger.i(TAG, "Upload Twitter Exception");
                twitterExeption.printStackTrace();
                // Twitter and missing-file failures both show the connection-failed text, while
                // other I/O and general exceptions show the exception's own text.
                return new UpdateProfileImageResponse(null, getTxt(R.string.alert_connection_failed).toString(), null);
            } catch (FileNotFoundException e) {
                UCLogger.i(TAG, "Upload FileNotFoundException Exception");
                e.printStackTrace();
                return new UpdateProfileImageResponse(null, getTxt(R.string.alert_connection_failed).toString(), null);
            } catch (IOException e) {
               UCLogger.i(TAG, "Upload IOException Exception");
                e.printStackTrace();
                return new UpdateProfileImageResponse(null, e.toString(), null);
            } catch (Exception exc) {
                UCLogger.i(TAG, "Upload Exception Exception");
                exc.printStackTrace();
                return new UpdateProfileImageResponse(null, exc.toString(), null);
            }
        }

         /**
          * On success, avatar and banner get their own follow-up and message, then the About page
          * is refreshed. On failure, the response's error becomes errorMessage for the error
          * dialog.
          */
         @Override
        protected void onPostExecute(UpdateProfileImageResponse updateProfileImageResponse) {
            showSpinner(false);
            hideLoadingDialog();
            profileUploadInProgress = false;
             if (!updateProfileImageResponse.hasError()) {
                 CharSequence message;
                 if(updateProfileImageResponse.isProfileImage){
                     onAvatarUploaded(updateProfileImageResponse.getMedia(), updateProfileImageResponse.getUser());
                     message = getText(R.string.info_profile_image_updated);
                 } else {
                     onBannerImageUploaded(updateProfileImageResponse.media);
                     message = getText(R.string.info_profile_banner_updated);
                 }
                Toast.makeText(UberSocialProfile.this, message,Toast.LENGTH_LONG).show();
                showTweets(true);
             } else {
                 UberSocialProfile.this.errorMessage = updateProfileImageResponse.getError();
                 UCLogger.i(TAG, "Show error dialog with message: " + updateProfileImageResponse);
                 CrashAvoidanceHelper.showDialog(UberSocialProfile.this, DIALOG_ERROR);
             }
        }
    }

    /**
     * Uses the username field and the loaded user's id; the argument only appears in the log.
     * Nothing happens while no user is loaded.
     */
    public void sendDirectMessage(String username2) {
        UCLogger.i(TAG, "Send Direct Message to username = " + username2 + ", userId = " + (user == null ? 0 : user.getId()));
        if (user != null) {
            ActivityHelper.sendDirectMessage(this, username, user.getId(), getInteractionListener());
        }
    }

    /**
     * Lets the About fragment switch pages; calls arriving before the pager exists are ignored.
     */
    @Override
    public void setCurrentItem(int position, boolean smoothScroll) {
        if(viewPager != null){
            viewPager.setCurrentItem(position, smoothScroll);
        }
    }

    public void setReply() {

        String rusername = username;
        if (rusername == null) return;
        if (!rusername.contains("@")) rusername = "@" + rusername;
        ActivityHelper.showTweetBox(UberSocialProfile.this, rusername, -1, accountId, -1, null, "", null, true);
    }

    /**
     * Collects, on a background thread, every list of the user's accounts and whether the shown
     * user is in each. Then it opens ListMemberDialog (id 707) on the UI thread. The memberships
     * map is cleared first, so stale entries never mix with the new lookup.
     */
    public void showLoadMembershipsDialog() {
        showLoadingDialog(getTxt(R.string.info_dialog_loading_userlists).toString());
        listMemberships.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    userLists = app.getCachedApi().getAllMyLists();
                    for (TwitterList list : userLists) {
                        // Each list is checked with the account named as its owner, falling back
                        // to the current account when no stored account has that name.
                        TwitterAccount account = app.getCachedApi().getAccountByUserName(list.getListowner());
                        account = account == null ? app.getCachedApi().getAccount() : account;
                        listMemberships.put(list.getUri(), app.getCachedApi().getTwitterApi().showListMember(account, list, user.id));
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingDialog();
                            CrashAvoidanceHelper.showDialog(UberSocialProfile.this, 707);
                        }
                    });
                } catch (TwitterException e) {
                    e.printStackTrace();
                    handleTwitterError(e, DIALOG_ERROR);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UberSocialProfile.this.hideLoadingDialog();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Refreshes the follow controls and, once the pager exists, passes the current user to the
     * About page (item 0).
     */
    @Override
    public void showTweets(boolean follow) {
        fillProfileNavigation();
        if (pagerAdapter != null && pagerAdapter.getCount() > 0) {
            ((AboutFragment) pagerAdapter.getItem(0)).updateUser(user);
        }
    }

    /**
     * Opens a chooser for any image content; the result arrives in onActivityResult under request
     * code 84.
     */
    void openImagePicker() {
        startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), null), 84);
    }

    /**
     * Ignores both arguments and unfollows the shown user with the current account. The button
     * caption and the follow status are then repainted on the UI thread.
     */
    @Override
    public void unfollow(String username, TwitterAccount account) {
        super.unfollow(user.screenName, app.getCachedApi().getAccount());
        app.getSoundThemePlayer().playFollow();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Button) findViewById(R.id.btnFollow)).setText(R.string.follow);
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isFollowing = getNextFollowStatus(isFollowing);
                assignFollowStatus();
            }
        });
    }

    /**
     * Turns coordinates into a location name and stores it on the profile, all on a new thread.
     * Order of attempts: nearest intersection if that preference is on; otherwise a place name,
     * then the platform reverse geocoder; if all fail, degrees-minutes-seconds coordinates.
     */
    public void updateLocation(final Double lat, final Double lon) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showSpinner(true);
                if (app.getPrefs().isEnableIntersection()) {
                    Toast.makeText(UberSocialProfile.this, getTxt(R.string.info_location_intersection), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(UberSocialProfile.this, getTxt(R.string.info_location_search), Toast.LENGTH_SHORT).show();
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception failure = null;
                try {

                    if (app.getPrefs().isEnableIntersection()) {
                        locationName = app.getCachedApi().getNearestIntersection(lat, lon);
                    } else {
                        // We'll try free place name first, if it fails, fall
                        // back to Android Geocode
                        try {
                            locationName = app.getCachedApi().getNearestPlaceName(lat, lon);
                        } catch (Exception e) {
                            // Try to Geocode
                            Location l = new Location("gps");
                            l.setLatitude(lat);
                            l.setLongitude(lon);
                            Address addr = Geocoder.reverseGeocode(l);

                            // The geocoder result is used only with both a non-empty locality and
                            // a non-empty country, giving a name such as City, Country. Otherwise
                            // the place-name error is rethrown to the outer handler.
                            if (addr != null && addr.getLocality() != null && addr.getLocality().length() > 0 && addr.getCountryName() != null && addr.getCountryName().length() > 0) {
                                locationName = addr.getLocality() + ", " + addr.getCountryName();
                            } else {
                                throw e;
                            }
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UberSocialProfile.this, getTxt(R.string.info_setting_location) + " " + locationName, Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    // Unknown location
                    try {
                        e.printStackTrace();
                        // The coordinate fallback means a name is found almost always; failure is
                        // recorded only when this formatting itself throws.
                        locationName = GeoFormatting.getDMSLat(lat) + " / " + GeoFormatting.getDMSLon(lon);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(UberSocialProfile.this, getTxt(R.string.info_setting_unknownlocation).toString() + " " + locationName, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception formatError) {
                        failure = formatError;
                    }
                }
                // Only a usable name is sent to the server. An API failure joins the formatting
                // failure in the error dialog below.
                if (failure == null) {
                    try {
                        app.getCachedApi().getTwitterApi().updateLocation(locationName);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // user.location is changed only after the server accepted
                                        // the update, then the About page is refreshed.
                                        user.location = locationName;
                                        showTweets(true);
                                        showSpinner(false);
                                    }
                                });
                            }
                        });
                    } catch (Exception e) {
                        failure = e;
                    }
                }
                if (failure != null) {
                    UCLogger.i(TAG, ": " + failure.toString());
                    failure.printStackTrace();
                    setPopUpMessage(getTxt(R.string.alert_geonames_failed).toString());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CrashAvoidanceHelper.showDialog(UberSocialProfile.this, DIALOG_ERROR);
                            showSpinner(false);
                        }
                    });
                    failure.printStackTrace();
                }
                busy = false;
            }
        }).start();
    }

    /**
     * Starts a GPSUpdateTask with the preferred provider. Each outcome stops the task's service:
     * an approximate fix goes through updateLocation, a full fix prefers its own address text, and
     * a failure shows either the enable-location dialog or the failure reason.
     */
    private void updateLocationProfileGPS() {
        gpsUpdateTask = new GPSUpdateTask(this, app.getPrefs().getLocationProvider(), handler, new GPSUpdateTask.OnLocationFixListener() {
            @Override
            public void onApproxLocationFix(GPSUpdateTask task, Address address) {
                updateLocation(address.getLatitude(), address.getLongitude());
                gpsUpdateTask.stopService();
            }

            @Override
            public void onLocationFailed(GPSUpdateTask task, final CharSequence reason) {
                gpsUpdateTask.stopService();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showSpinner(false);
                        // Only the LOCATION_DISABLED reason opens the system location settings
                        // dialog; any other reason is shown as a toast.
                        if (reason.equals("LOCATION_DISABLED")) {
                            try {
                                DialogFactory.createEnableLocationDialog(UberSocialProfile.this).show();
                            } catch (Exception e) {
                                UCLogger.e(TAG, "error showing location settings dialog", e);
                            }
                        } else {
                            Toast.makeText(UberSocialProfile.this, reason, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            // Joins locality and country with a comma, skipping empty parts: locality null and
            // country Norway gives Norway. When both are empty, the coordinates go through
            // updateLocation instead.
            @Override
            public void onLocationFix(GPSUpdateTask task, Address address) {
                StringBuilder locationText = new StringBuilder();
                if (address.getLocality() != null && address.getLocality().length() > 0) {
                    locationText.append(address.getLocality());
                }
                if (address.getCountryName() != null && address.getCountryName().length() > 0) {
                    if (locationText.length() > 0) {
                        locationText.append(", ");
                    }
                    locationText.append(address.getCountryName());
                }
                if (locationText.length() > 0) {
                    updateManualLocation(locationText.toString());
                } else {
                    updateLocation(address.getLatitude(), address.getLongitude());
                }
                gpsUpdateTask.stopService();
            }
        });
    }

    /**
     * Sends a typed or derived location text to the server on a new thread. user.location changes
     * only after success, and a failure shows the general error dialog.
     */
    @Override
    public void updateManualLocation(final String locationName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UberSocialProfile.this, getTxt(R.string.info_updating_profile), Toast.LENGTH_SHORT).show();
            }
        });
        showSpinner(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    app.getCachedApi().getTwitterApi().updateLocation(locationName);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            user.location = locationName;
                            showTweets(true);
                            showSpinner(false);
                        }
                    });

                } catch (final Exception e) {
                    UCLogger.i(TAG, ": " + (e).toString());
                    e.printStackTrace();
                    setPopUpMessage(getTxt(R.string.alert_twitter_general).toString());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CrashAvoidanceHelper.showDialog(UberSocialProfile.this, DIALOG_ERROR);
                            showSpinner(false);
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends a new website URL from the website dialog on a new thread. Only a TwitterException is
     * caught and shown; busy is cleared after either outcome.
     */
    @Override
    public void updateUrl(final String newurl) {
        Toast.makeText(this, getTxt(R.string.info_updating_profile), Toast.LENGTH_SHORT).show();
        showSpinner(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The profile update sends the new URL. user.website changes only after success.
                    app.getCachedApi().getTwitterApi().updateUrl(newurl);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            user.website = newurl;

                            showTweets(true);
                            showSpinner(false);
                        }
                    });

                } catch (final TwitterException twitterExeption) {
                    UCLogger.i(TAG, "URL EXEPTION " + twitterExeption.toString());
                    twitterExeption.printStackTrace();
                    setPopUpMessage(getTxt(R.string.alert_twitter_general).toString());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CrashAvoidanceHelper.showDialog(UberSocialProfile.this, DIALOG_ERROR);
                            showSpinner(false);
                        }
                    });
                }
                UberSocialProfile.this.busy = false;
            }
        }).start();
    }

    public boolean isMyAccount() {
        return ownProfile;
    }

    public void sendDirect() {
        sendDirectMessage(username);
    }

    /**
     * Reloads the screen for the given name. The account id is not used; the active account stays
     * as it is.
     */
    public void showProfile(String name, int accountId) {
        showUser(name);
    }


    /**
     * Runs a listener's background step and then its UI step, once. The listener is dropped after
     * the UI step, so a reused task would do nothing. It is static, so it holds this activity only
     * through the listener.
     */
    private static class FillUserInfoTask extends AsyncTask<Void, Void, Void> {
        private FillUserInfoTaskListener listener;

        /**
         * Despite the capitalised name, this is the setter for the listener and must be called
         * before execute; without a listener both steps are skipped.
         */
        public void FillUserInfoTaskListener(FillUserInfoTaskListener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(listener != null) listener.performActionsInBackground();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(listener != null) listener.updateInterface();

            listener = null;
        }
    }

    interface FillUserInfoTaskListener {
        void performActionsInBackground();

        void updateInterface();
    }

    /**
     * Hops to the UI thread so background threads can call it directly. Showing forces
     * indeterminate mode.
     */
    @Override
    protected void showSpinner(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void updateTweets() {
        showTweets(false);
    }

    /**
     * Avatar and banner uploads share UpdateUserImagesTask and differ only in the isProfileImage
     * flag passed along.
     */
    protected void uploadProfileImage(final TwitterAccount account, SendTweet.MediaModel media, User user) {
        new UpdateUserImagesTask().execute(new UpdateProfileImageParams(media, user, account, true));
    }

    private void updateBannerImage(TwitterAccount account, SendTweet.MediaModel media, User user) {
        new UpdateUserImagesTask().execute(new UpdateProfileImageParams(media, user, account, false));
    }


    private AttachedMediaDialog getAttachmentsDialog() {
        return mAttachmentsDialog;
    }

    private void setAttachmentsDialog(AttachedMediaDialog attachmentsDialog) {
        this.mAttachmentsDialog = attachmentsDialog;
    }

    /**
     * Lets the user tick which of their lists contain the shown user and saves the differences. It
     * relies on userLists and listMemberships having been filled by showLoadMembershipsDialog
     * before it opens.
     */
    public class ListMemberDialog extends AppCompatDialog {

        LinearLayout buttonContainer;

        public ListMemberDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle s) {
            super.onCreate(s);
            setContentView(R.layout.dialog_subscribedlists);
            setTitle(getTxt(R.string.dialog_list_memberships_title));
            ((TextView) findViewById(R.id.dialog_description)).setText(getTxt(R.string.dialog_list_memberships_description));
        }

        /**
         * Rebuilds the checkboxes on every start, each tagged with its list URI and preset from
         * listMemberships, so each reopening reflects the latest lookup.
         */
        @Override
        public void onStart() {
            ((Button) findViewById(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    dismiss();
                }
            });
            buttonContainer = (LinearLayout) findViewById(R.id.buttonBox);
            buttonContainer.removeAllViews();
            for (TwitterList list : userLists) {
                CheckBox checkBox = new CheckBox(UberSocialProfile.this);
                final int padding =  (int) UberSocialProfile.this.getResources().getDimension(R.dimen.dialog_content_padding);
                checkBox.setPaddingRelative(0, padding, 0, padding);
                checkBox.setTag(list.getUri());
                checkBox.setText(list.toString());
                checkBox.setTextColor(ThemeHelper.getColorFromTheme(UberSocialProfile.this.getTheme(), android.R.attr.textColorPrimary));
                checkBox.setChecked(listMemberships.get(list.getUri()));
                UCLogger.i(TAG, "ListMemberDialog ::onStart >> " + list.toString());

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_VERTICAL;
                buttonContainer.addView(checkBox, params);
            }

            Button refresh = (Button) findViewById(R.id.buttonRefresh);
            refresh.setText(getTxt(R.string.info_lists_savesubscriptions));
            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View p1) {
                    showLoadingDialog(getTxt(R.string.info_lists_savingmemberships).toString());
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Compares each checkbox with its stored membership and calls the
                                // API only for changed ones. Each change is made as the list's
                                // owner account and is announced with
                                // BROADCAST_LIST_USERS_MODIFIED carrying the list URI.
                                int buttons = buttonContainer.getChildCount();
                                for (int i = 0; i < buttons; i++) {
                                    TwitterList list = userLists.getByUri((String) buttonContainer.getChildAt(i).getTag());
                                    // setAccountByUserName switches the active account per list,
                                    // so after saving the active account is the owner of the last
                                    // list processed.
                                    app.getCachedApi().setAccountByUserName(list.getListowner());
                                    boolean buttonState = ((CheckBox) buttonContainer.getChildAt(i)).isChecked();
                                    if (buttonState != listMemberships.get(list.getUri())) {
                                        if (buttonState) {
                                            app.getCachedApi().getTwitterApi().addListMember(list, user.id);
                                            AnalyticsHelper.trackEvent("list", "addmember");
                                        } else {
                                            app.getCachedApi().getTwitterApi().removeListMember(list, user.id);
                                            AnalyticsHelper.trackEvent("list", "removemember");
                                        }
                                        Intent updateReceivedIntent = new Intent("BROADCAST_LIST_USERS_MODIFIED");
                                        updateReceivedIntent.putExtra("EXTRA_LIST_URI", list.getUri());
                                        LocalBroadcastManager.getInstance(UberSocialProfile.this.getApplicationContext()).sendBroadcast(updateReceivedIntent);
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            hideLoadingDialog();
                                            busy = false;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            busy = false;
                                        }
                                    }
                                });
                                // Subscribed lists are synced after the loading dialog is hidden,
                                // still on the background thread.
                                app.getCachedApi().syncSubscribedLists();
                            } catch (Exception e) {
                                UCLogger.i("SaveSubscription EXEPTION", ": " + (e).toString());
                                // Any failure shows a service-named error. Changes made before the
                                // failure stay on the server.
                                errorMessage = app.getCachedApi().getAccount().serviceName() + " Error";
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            CrashAvoidanceHelper.showDialog(UberSocialProfile.this, DIALOG_ERROR);
                                            hideLoadingDialog();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                busy = false;
                                e.printStackTrace();
                            }
                        }

                    }).start();
                    // The dialog closes at once while the save keeps running on its thread, with
                    // the loading dialog showing progress.
                    dismiss();
                }
            });
        }
    }

    /**
     * Opens the user's profile page on the web with ACTION_VIEW. If no app can handle it, only a
     * warning is logged.
     */
    private class UserNameClickListener implements View.OnClickListener {

        private String userName;

        public UserNameClickListener(String userName) {
            this.userName = userName;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://twitter.com/" + userName));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                UCLogger.w(TAG, "No browser found");
            }
        }
    }
}
