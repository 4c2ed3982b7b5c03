/*
 * Shows one direct-message conversation as a list and hosts a composer panel for writing,
 * attaching media to and sending a new direct message. New messages arrive through a stream
 * listener registered in onCreate, which posts list updates to the main thread, while showContent
 * reloads the stored thread from the database whenever filterUserId is positive. Attachments come
 * from a chooser started by launchMediaPicker (request code 84), pass through onActivityResult,
 * addImage or addVideo and handleMediaSelection, and end in addMediaForUpload, which adds both a
 * preview view and a MediaModel to attachedMedia. sendDirectMessage uploads the first attachment
 * and sends the text on a background task, guarded by the busy flag, a cooldown and a
 * duplicate-text check kept in preferences. Storage permission requests use codes 213, 214 and
 * 215, whose grants re-enter attachVideo, attachPhoto or the sticker path in
 * onRequestPermissionsResult.
 */
package com.galvibex.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.activity.FlickrAccessActivity;
import com.galvibex.SendTweet;
import com.galvibex.async.GetImagePreviewAsyncTask;
import com.galvibex.dialog.AttachedMediaDialog;
import com.galvibex.dialog.DialogFactory;
import com.galvibex.dialog.DirectMessageDialog;
import com.galvibex.fragments.base.BaseTimelineWithStreaming;
import com.galvibex.fragments.uberbarfragments.DirectMessageFragment;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.DMMediaCategory;
import com.galvibex.helper.FilterHelper;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.helper.PermissionHelper;
import com.galvibex.helper.PreviewImageHelper;
import com.galvibex.helper.STLogger;
import com.galvibex.helper.UIHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.DirectMessageParam;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.net.api.image.FlickrAPI;
import com.galvibex.net.api.image.NativeImage;
import com.galvibex.image.PhotoProvider;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.net.api.twitter.streaming.SimpleTwitterStreamListener;
import com.galvibex.misc.ShortenLinks;
import com.galvibex.ui.DirectMessageSentPanel;
import com.galvibex.ui.adapter.AutoCompleteFollowersAdapter;
import com.galvibex.ui.adapter.MessageAdapter;
import com.galvibex.ui.adapter.TweetAdapter;
import com.galvibex.ui.widgets.AccountSpinner;
import com.galvibex.ui.widgets.MyEditText;
import com.galvibex.ui.widgets.RoundedImageView;
import com.solronex.async.AsyncTask;
import com.solronex.helper.MediaContentHelper;
import com.solronex.helper.UCLogger;
import com.solronex.model.twitter.TweetEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.net.HttpTransport;
import com.solronex.net.api.twitter.TwitterException;
import com.solronex.ui.StringSpanInfo;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Fills the base timeline's hooks (showContent, setupAdapter, updateContent, clearUnreadCounters,
 * openItem) with direct-message behaviour; most composer methods read directMessageSentPanel and
 * accountSpinner, so they expect onCreateView to have run first.
 */
public class SingleDirectMessageFragment extends BaseTimelineWithStreaming {

    private static final String TAG = "SingleDirectMessageFragment";
    /**
     * Conversation this screen was opened for; ChooseAccountTask matches its account_user_id
     * against the cached accounts to preselect the sending account.
     */
    DirectMessage directMessage;
    /**
     * User id of the other party. showContent loads the thread only while it is positive, the
     * stream listener drops messages from other senders while it is positive, and
     * sendDirectMessage falls back to it as the recipient id, refusing to send when it is 0.
     */
    long filterUserId;
    /**
     * Name put into the recipient field and the action bar title; sendDirectMessage uses it as the
     * recipient name unless a user was picked from the autocomplete list.
     */
    String recipientName;
    /**
     * User picked from the autocomplete list; when set it overrides recipientName and filterUserId
     * in sendDirectMessage, and it is dropped again if the recipient field loses focus holding a
     * different screen name.
     */
    User selectedRecipient;
    /**
     * Minimum number of milliseconds between two sent direct messages.
     */
    public static final long SEND_COOLDOWN = 5000;

    /**
     * Created on the first showContent that has a positive filterUserId, through setupAdapter; the
     * stream listener and the send task reach it only once that has happened and getView() is
     * non-null.
     */
    MessageAdapter messageAdapter;
    private static final int NEW_TWEET_MENU_ID = 41;
    private static final int SHOW_DIRECT_SENT = 51;
    private static final int REFRESH_MENU_ID = 61;
    /**
     * Only DELETE_THREAD is added to the menu in onCreateOptionsMenu; onOptionsItemSelected
     * answers it with a confirmation dialog and answers REFRESH_MENU_ID by calling updateContent.
     */
    private static final int DELETE_THREAD = 11;

    /**
     * Raw list of DirectMessage objects, oldest first, since new ones are appended and the list
     * view scrolls to the last index. showContent replaces the whole list from the database; the
     * stream listener and a successful send append to it; every reader casts its elements to
     * DirectMessage.
     */
    List directMessages = new ArrayList();
    /**
     * Media handed in through setmSharedMedia before the view exists; onCreateView attaches it as
     * an image, first asking for storage permission if both read and write are missing.
     */
    private Uri mSharedMedia;
    private String activity_result_upload_image_path;
    /**
     * When true, finishActivity closes the host activity three seconds after a successful send;
     * set only through setCloseAfterSendFlag.
     */
    private boolean closeAfterSend = false;
    private DirectMessageDialog dmDialog;
    /**
     * While positive, attachPhoto and attachVideo refuse to add media and show an alert instead.
     */
    private long quotedId;
    /**
     * Leading @-words gathered by extractMentions; the same list object is handed to the edit
     * text's mentions field, and each call appends to it.
     */
    private List<String> mentions = new ArrayList<String>();
    /**
     * Attachments in the order they were added. Index 0 is the one sendDirectMessage uploads with
     * the message, and its type decides which further attachments handleMediaSelection and
     * attachPhoto allow.
     */
    private ArrayList<SendTweet.MediaModel> attachedMedia = new ArrayList<SendTweet.MediaModel>();
    private String popupMessage = "Twitter connection failed";

    /**
     * URI strings of every image and video offered through addImage and addVideo; being sets, a
     * URI offered twice is stored once.
     */
    private Set<String> images = new HashSet<String>();
    private Set<String> videos = new HashSet<String>();
    private AutoCompleteFollowersAdapter followersAdapter;

    /**
     * Upload bar with a maximum of 100, made visible by showMediaUploadProgress and hidden again
     * when MediaSenderThread finishes or cancelMediaUpload runs.
     */
    private ProgressBar mediaUploadProgress;
    /**
     * Paths already attached, used to warn on a second attach of the same file; deleteAttachment
     * removes the model's original path from it.
     */
    private ArrayList<String> filePaths = new ArrayList<>();
    /**
     * Uploaded URLs recorded after each successful MediaSenderThread run; deleteAttachment drops
     * the URL of the attachment it removes.
     */
    private List<String> photosToDelete = new ArrayList<String>();

    /**
     * Raised by the four-argument uploadImage before MediaSenderThread starts and lowered by the
     * shared upload listener on error; while false the thread marks the listener cancelled and
     * skips each unsent attachment.
     */
    private boolean is_sending = false;
    /**
     * Current upload service; reassigned by uploadImage, by MediaSenderThread for every unsent
     * attachment and by addMediaForUpload, so its value depends on whichever of these ran last.
     */
    PhotoProvider photoProvider;
    private boolean isProcessingMedia = false;
    /**
     * When non-null, MediaSenderThread builds image providers from this name instead of
     * getImageProviderName().
     */
    private String desiredPhotoService = null;

    /**
     * Latest preview task started by addImageForUpload; onDestroy clears its callback so a late
     * result does not call back into a destroyed fragment.
     */
    private GetImagePreviewAsyncTask imagePreviewAsyncTask;
    private ProgressDialog mProgressDialog;
    protected AccountSpinner accountSpinner;
    /**
     * Files queued by queueTempFileDeletion; ThumbnailCacheExpireAsyncTask deletes them in the
     * background when onDestroy calls clearThumbnailCache.
     */
    private List<String> mTempFilesList = new ArrayList<String>();
    /**
     * Text given through setMessageText before the view exists; onCreateView copies it into the
     * composer when it is not empty.
     */
    private String savedText = "";

    private AttachedMediaDialog mAttachmentsDialog;
    /**
     * Static, so the busy state reported by the preview task is shared by every instance of this
     * fragment.
     */
    private static boolean mIsBusy;
    private DirectMessageSentPanel directMessageSentPanel;
    private SimpleTwitterStreamListener streamListener;
    /**
     * Last file name produced by getMediaFileName. sendDirectMessage's background task uploads
     * this field, so it must still hold the first attachment's name when that task runs.
     */
    private String photoFilename;
    /**
     * Written by photoUploadListener.onPhotoUploadComplete and by MediaSenderThread; after a
     * successful run it is added to photosToDelete.
     */
    private String uploaded_photo_url;
    /**
     * At most one upload runs at a time: the four-argument uploadImage starts a new thread only
     * when this is null or its status is FINISHED.
     */
    private MediaSenderThread mediaSenderThread;


    /**
     * Receives every user action from the composer panel and routes it to the attach, send and
     * shortening code below.
     */
    private DirectMessageSentPanel.DirectMessageSentPanelListener directMessageSentPanelListener = new DirectMessageSentPanel.DirectMessageSentPanelListener() {
        @Override
        public void onRecipientFocusChanged(boolean hasFocus, String recipient) {
            // Keeps selectedRecipient only while the field still shows that user's screen name, so
            // editing the name by hand after picking a suggestion makes sendDirectMessage fall
            // back to recipientName and filterUserId.
            if (!hasFocus) {
                if (selectedRecipient != null && !selectedRecipient.getScreenName().equals(recipient)) {
                    selectedRecipient = null;
                }
            }
        }

        @Override
        public void onRecipientClick(int position) {
            selectedRecipient = (User) followersAdapter.getItem(position);
        }

        @Override
        public void onAddVideoButtonClick() {
            // If the storage permission is missing, checkPermissions shows the request dialog and
            // returns true; a grant for code 213 comes back through onRequestPermissionsResult,
            // which calls attachVideo then.
            if (checkPermissions(213)) return;
            attachVideo();
        }

        @Override
        public void onAddPhotoButtonClick() {
            // Same flow as the video button, with code 214 leading back to attachPhoto.
            if (checkPermissions(214)) return;
            attachPhoto();
        }

        @Override
        public void onKeyCodeEnterClick() {
            // Enter sends only while the preference that disables send-on-enter is off; the send
            // button and the keyboard send action always send.
            if (!prefs.isDisableSendOnEnter()) {
                sendDirectMessage(accountSpinner.getSelectedAccount());
            }
        }

        @Override
        public void onSentButtonClick() {
            sendDirectMessage(accountSpinner.getSelectedAccount());
        }

        @Override
        public void onIMEActionSendClick() {
            sendDirectMessage(accountSpinner.getSelectedAccount());
        }

        @Override
        public void onShortenButtonClick(final MyEditText messageEditText) {
            // Runs a ShortenLinks task on the edit text itself, so the shortened links replace the
            // typed ones in the composer once the task ends.
            Toast.makeText(getActivity(), getText(R.string.info_shortening_urls), Toast.LENGTH_LONG).show();
            ShortenLinks.ShortenTweetParams stp = ShortenLinks.getInstance(getActivity(), prefs.getUrlService(), messageEditText, null, null);
            ShortenLinks.ShortenLinksTask dmshortenLinksTask = new ShortenLinks.ShortenLinksTask();
            dmshortenLinksTask.execute(stp);
        }

        @Override
        public void onStickerSelected(Uri uri) {
            // Without permission the URI is kept in sharedUri, and a grant for code 215 hands it
            // to processKeyBoardGif from onRequestPermissionsResult.
            if (checkPermissions(215)) {
                sharedUri = uri;
                return;
            }
            processKeyBoardGif(uri);
        }
    };

    /**
     * Checks only the write-storage permission. Returns true when it is missing and a rationale
     * dialog was shown; pressing OK requests it under permissionCode, and the answer arrives in
     * onRequestPermissionsResult. Returns false when already granted, letting the caller go on at
     * once.
     */
    private boolean checkPermissions(final int permissionCode) {
        if (ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.sdcard_permission_request_media)
                    .setTitle(R.string.sdcard_permission_request_title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{WRITE_EXTERNAL_STORAGE}, permissionCode);
                            AnalyticsHelper.trackEvent("permission/SDCARD", AnalyticsHelper.asMap("permission", "allow"));
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            PermissionHelper.showPermissionWarning(getActivity(), R.string.warning_sdcard_media);
                            AnalyticsHelper.trackEvent("permission/SDCARD", AnalyticsHelper.asMap("permission", "later"));
                        }
                    });
            builder.create().show();
            return true;
        }
        return false;
    }

    private void processKeyBoardGif(Uri uri) {
        // Turns the keyboard content URI into a local file and feeds a file URI for it through the
        // normal image path; when no file results, nothing is attached and no message is shown.
        File file = com.galvibex.helper.MediaContentHelper.createMediaFile(uri, false);

        if (file != null && file.exists()) {
            addImage(Uri.fromFile(file));
        }
    }

    /**
     * Sticker URI waiting for the storage permission; read by the code-215 branch of
     * onRequestPermissionsResult.
     */
    private Uri sharedUri;

    /**
     * Created in onCreateView on the main thread, so showError can post dialogs through it from
     * the send task's background thread; mainHandler is created in onCreate for the same purpose.
     */
    private Handler handler;
    private Handler mainHandler;
    /**
     * Guards sendDirectMessage and updateContent from starting while another network task of
     * theirs runs; set in onPreExecute and cleared in onPostExecute or by showError.
     */
    private boolean busy;

    /**
     * Listener shared by every MediaSenderThread upload; MediaSenderThread and cancelMediaUpload
     * switch it between cancelled and active around each upload.
     */
    final PhotoProvider.OnPhotoUploadListener photoUploadListener = new PhotoProvider.OnPhotoUploadListener() {
        @Override
        public void onProgress(int progress) {
            UCLogger.i(TAG, "Upload progress: " + progress);
            // Progress values land directly on the 0–100 bar, and on the progress dialog when one
            // is showing.
            mediaUploadProgress.setProgress(progress);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.setProgress(progress);
            }
            // At 100 the upload is finished on the client side, so the dialog can no longer be
            // dismissed by back while the service answers.
            if (progress == 100 && mProgressDialog != null) {
                mProgressDialog.setCancelable(false);
            }
        }

        @Override
        public void onPhotoUploadComplete(String photoUrl) {
            uploaded_photo_url = photoUrl;
            if (mediaSenderThread != null) {
                // Ends the video wait loop of the running thread once the service reports a URL.
                mediaSenderThread.runWhileVideoDownloads = false;
            }
        }

        @Override
        public void onError(String errorMessage, Exception e) {
            // Stops the whole upload, not only the failing item, and closes the progress dialog.
            is_sending = false;
            cancelMediaUpload();
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            if (e != null) {
                // Skips the generic error dialog while the activity is finishing, and for
                // InvalidContent errors, because MediaSenderThread.onPostExecute shows its own
                // dialog for that case right after calling onError.
                if (getActivity().isFinishing() || (e.getMessage() != null && e.getMessage().contains("InvalidContent"))) return;
                CrashAvoidanceHelper.showDialog(getActivity(), 375);
            }
        }
    };

    public SingleDirectMessageFragment() {
        // Only this constructor turns on the options menu, so the delete-thread item appears only
        // for fragments built with it.
        setHasOptionsMenu(true);
        setRetainInstance(false);
    }

    public SingleDirectMessageFragment(DirectMessage dm) {
        setRetainInstance(false);
        // Copies the message's filter user id and display title into filterUserId and
        // recipientName.
        setDirectMessage(dm);
    }

    public SingleDirectMessageFragment(String screenName) {
        setRetainInstance(false);
        recipientName = screenName;
    }

    /**
     * Result handed from MediaSenderThread.doInBackground to onPostExecute: the outcome, plus the
     * exception that caused a failure when there was one.
     */
    private class MediaSenderResult {
        private final Exception exception;
        private final SendTweet.MEDIA_SENDER_RESULT result;
        private boolean nativeImage;

        public MediaSenderResult(Exception exception, SendTweet.MEDIA_SENDER_RESULT result, boolean nativeImage) {
            this.exception = exception;
            this.result = result;
            this.nativeImage = nativeImage;
        }

        public Exception getException() {
            return exception;
        }

        public SendTweet.MEDIA_SENDER_RESULT getResult() {
            return result;
        }

        public boolean isNativeImage() {
            return nativeImage;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so Runnables posted from the stream listener or from
        // cancelMediaUpload run where views may be touched.
        mainHandler = new Handler();
        // Asks for storage permission up front under code 215; if it is granted here,
        // onRequestPermissionsResult finds sharedUri still null and attaches nothing.
        checkPermissions(215);
        streamListener = new SimpleTwitterStreamListener() {
            @Override
            public void onDirectMessage(TwitterAccount account, final DirectMessage message) throws RemoteException {
                super.onDirectMessage(account, message);
                STLogger.log(SingleDirectMessageFragment.class.getSimpleName() + " onDirectMessage");
                // When a conversation is open, messages whose sender is not the other party are
                // ignored.
                if (filterUserId > 0 && filterUserId != message.sender_id) {
                    STLogger.log(SingleDirectMessageFragment.class.getSimpleName()
                            + " onDirectMessage break #1 currentUserId != message.sender_id");
                    return;
                }
                // The log text treats a user id of -1 on the fragment's account as the
                // all-accounts selection; no update is made for it.
                if (SingleDirectMessageFragment.this.account.getUser_id() == -1) {
                    UCLogger.i(TAG, "Not notifying anyone because all accounts was selected");
                    STLogger.log(SingleDirectMessageFragment.class.getSimpleName()
                            + " onDirectMessage break #2 Not notifying anyone because all accounts was selected");
                    return;
                }
                // Compares only with the first element of the list; a message equal to it is
                // treated as already known and dropped.
                if (directMessages != null && directMessages.size() > 0
                        && ((DirectMessage) directMessages.get(0)).getId() == message.getId()) {
                    STLogger.log(SingleDirectMessageFragment.class.getSimpleName()
                            + " onDirectMessage break #3 old message");
                    return;
                }
                // The direct message column is told to reload before the account check below, so
                // it refreshes even when this screen ignores the message.
                reloadMessages();
                if (message.account_user_id != twitterApi.getAccount().getUser_id()) {
                    UCLogger.d(TAG, "wrong acount, doing nothing(TODO: should write to db and skip UI)");
                    STLogger.log(SingleDirectMessageFragment.class.getSimpleName()
                            + " onDirectMessage break #4 wrong acount, doing nothing(TODO: should write to db and skip UI)");
                    return;
                }
                // List and adapter work is posted to mainHandler, so it runs on the main thread
                // whatever thread delivers the stream callback.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Messages sent from the active account are skipped here; the send task
                        // appends those itself after a successful send.
                        if (message.sender_id != app.getCachedApi().getAccount().getUser_id()) {
                            STLogger.log(SingleDirectMessageFragment.class.getSimpleName()
                                    + " onDirectMessage add new message to tweetlists: new msg = " + String.valueOf(message));
                            directMessages.add(message);
                            if (getView() != null) {
                                // Measured before the adapter changes: with 10 rows and row 9 the
                                // last visible, the user was at the bottom, so the list then jumps
                                // to the new last row. The pinToTop preference forces the jump as
                                // well.
                                boolean atBottom = getListView().getLastVisiblePosition() == getListView().getCount() - 1;
                                messageAdapter.setTweets(directMessages);
                                messageAdapter.notifyDataSetChanged();
                                STLogger.log(SingleDirectMessageFragment.class.getSimpleName()
                                        + " onDirectMessage add update list view");
                                if (atBottom || app.getPrefs().pinToTop()) {
                                    getListView().setSelection(directMessages.size() - 1);
                                }
                            }
                        } else {
                            STLogger.log(SingleDirectMessageFragment.class.getSimpleName()
                                    + " onDirectMessage break #5 message.sender_id != cachedUserId");
                        }
                    }
                });
            }

            @Override
            public void streamingStarted(TwitterAccount account) throws RemoteException {
                super.streamingStarted(account);
            }

            @Override
            public void streamingStopped(TwitterAccount account) throws RemoteException {
                super.streamingStopped(account);
            }
        };
        try {
            // A RemoteException from registration is only logged, leaving the screen without live
            // updates until onStreamingStateChanged registers the listener again.
            addStreamListener(streamListener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void removeMediaIfAlreadyUploaded(final SendTweet.MediaModel model, final Handler.Callback callback) {
        if (model != null && model.isSent()) {
            new Thread(new Runnable() {
                public void run() {
                }
            }).start();
        } else if (callback != null) {
            callback.handleMessage(null);
        }
    }

    /**
     * A path already attached only raises a toast; handleMediaSelection still goes on to
     * addAttachment afterwards.
     */
    private void addPathToAttached(String path) {
        if (filePaths != null) {
            if (!filePaths.contains(path)) {
                filePaths.add(path);
            } else {
                Toast.makeText(getContext(), "This file already being attached", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true to accept the video. Missing video info also counts as acceptance. The checks
     * run in order and a later failing check overwrites an earlier code: a clip with duration
     * 40000 and width 2000 first gets 3, then 1, so the resolution toast is the one shown.
     */
    private boolean chechDropBoxVideo(Uri intentData) {
        MediaContentHelper.VideoInfo videoInfo = null;
        try {
            videoInfo = MediaContentHelper.retriveVideoDurationFromVideo(intentData.toString());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        if (videoInfo == null) {
            return true;
        }
        int error = -1;
        if (videoInfo.getDuration() >= 30000) {
            error = 3;
        }
        long width = videoInfo.getWidth();
        long height = videoInfo.getHeight();
        if (width > 1280 || height > 1024) {
            error = 1;
        }
        if (videoInfo.getSize() >= 15728640) {
            error = 2;
        }
        if (width < 32 || height < 32) {
            error = 5;
        }
        switch (error) {
            case 1:
                CrashAvoidanceHelper.showToast(getActivity(), R.string.alert_video_resolution);
                return false;
            case 2:
                CrashAvoidanceHelper.showToast(getActivity(), R.string.alert_video_size);
                return false;
            case 3:
                CrashAvoidanceHelper.showToast(getActivity(), R.string.alert_video_duration);
                return false;
            case 4:
                Toast.makeText(getActivity(), "Can't process an image", Toast.LENGTH_SHORT).show();
                return false;
            case 5:
                CrashAvoidanceHelper.showToast(getActivity(), R.string.alert_minimum_video_resolution);
                return false;
            default:
                return true;
        }
    }

    /**
     * The flag named isGif receives handleMediaSelection's isVideo value. Non-video items go to
     * the asynchronous preview task; video items get a thumbnail here and are added straight away.
     * An id of -1 means no media store id, so the first video frame is read from the URI instead
     * of the store thumbnail.
     */
    private void addAttachment(final Uri uri, final int id, final String path, final int rotation, boolean isGif) {
        Bitmap iconBitmap = null;
        if (id == -1) {
            if (!isGif) {
                addImageForUpload(uri, path, 0, id);
            } else {
                try {
                    iconBitmap = SendTweet.retriveVideoFrameFromVideo(uri.toString());
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                addMediaForUpload(new SendTweet.MediaModel(uri, path, iconBitmap, path, true, true));
            }
        } else {
            if (!isGif) {
                addImageForUpload(uri, path, rotation, id);
            } else {
                // Thumbnail comes from the media store by id, then is rotated by the reported
                // orientation when that is not 0.
                iconBitmap = MediaStore.Video.Thumbnails.getThumbnail(getActivity().getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                if (iconBitmap != null && rotation != 0) {
                    iconBitmap = PreviewImageHelper.correctOrientation(iconBitmap, rotation);
                }
                // Media store may return no thumbnail; the first frame read from the file path is
                // used instead, and a failure there leaves the preview without an image.
                if (iconBitmap == null && isGif) {
                    String videoPath = path;
                    try {
                        iconBitmap = SendTweet.retriveVideoFrameFromVideo(videoPath);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // Videos for which MediaContentHelper.isDropBoxDriveDocument is true must pass
                // chechDropBoxVideo's limits; other videos are added without these checks.
                if (isGif && MediaContentHelper.isDropBoxDriveDocument(uri)) {
                    if (chechDropBoxVideo(uri))
                        addMediaForUpload(new SendTweet.MediaModel(uri, path, iconBitmap, path, true, true));
                } else {
                    addMediaForUpload(new SendTweet.MediaModel(uri, path, iconBitmap, path, true, true));
                }
            }
        }

    }

    /**
     * MediaContentHelper resolves the URI to a path, store id, rotation and video flag. Failure
     * codes 1 to 5 become the same alerts as in chechDropBoxVideo; a result is checked against
     * what is already attached before it is added.
     */
    private void handleMediaSelection(final Uri intentData, String[] proj, final boolean isGif, final String authority) {
        MediaContentHelper.handleMediaSelection(intentData, proj, isGif, getContext(), new MediaContentHelper.MediaHandlerListener() {
            @Override
            public void fail(int error) {
                switch (error) {
                    case 1:
                        CrashAvoidanceHelper.showToast(getActivity(), R.string.alert_video_resolution);
                        break;
                    case 2:
                        CrashAvoidanceHelper.showToast(getActivity(), R.string.alert_video_size);
                        break;
                    case 3:
                        CrashAvoidanceHelper.showToast(getActivity(), R.string.alert_video_duration);
                        break;
                    case 4:
                        Toast.makeText(getActivity(), "Can't process an image", Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        CrashAvoidanceHelper.showToast(getActivity(), R.string.alert_minimum_video_resolution);
                        break;
                }
            }

            @Override
            public void result(Uri uri, String path, int id, int rotation, boolean isVideo) {
                SendTweet.MediaModel firstAttached = null;
                if (attachedMedia != null && attachedMedia.size() > 0) {
                    firstAttached = attachedMedia.get(0);
                }

                // Only the file extension decides this; e.g. "/sdcard/a.gif" counts as a GIF and
                // "/sdcard/a.png" does not.
                boolean isPathGif = path != null && path.endsWith(".gif");
                int attachedSize = (attachedMedia == null ? 0 : attachedMedia.size());
                // With nothing attached, firstAttached is null, so only a .gif path can raise the
                // Flickr notice. With one item, a second is refused when either the existing one
                // is a GIF or the new one is a GIF or video. With more, a new .gif is refused when
                // the first is a GIF or the new item is a video.
                switch (attachedSize) {
                    case 0:
                        if ((firstAttached != null && firstAttached.isGif()) || isPathGif) {
                            String provider = getImageProviderName();
                            if (provider.equals("flickr")) {
                                CrashAvoidanceHelper.showToast(getActivity(), R.string.alert_flickr_gif);
                            }
                        }
                        break;
                    case 1:
                        if ((firstAttached != null && (firstAttached.isGif() || isPathGif || isVideo)) && isNativeProvider()) {
                            popupMessage = getString(R.string.alert_only_one_animated_entity);
                            CrashAvoidanceHelper.showDialog(getActivity(), 402);
                            return;
                        }
                        break;
                    default:
                        if (isPathGif && isNativeProvider() && firstAttached != null) {
                            if (firstAttached.isGif() || isVideo) {
                                popupMessage = getString(R.string.alert_only_one_single_animated_entity);
                                CrashAvoidanceHelper.showDialog(getActivity(), 402);
                                return;
                            }
                        }
                        break;
                }

                // Path is recorded before the model is built, so deleteAttachment can remove it
                // later by the model's original path.
                addPathToAttached(path);
                addAttachment(uri, id, path, rotation, isVideo);
            }
        }, authority);
    }

    private void addVideo(Uri returnUri) {
        UCLogger.d("+++===", "addVideo returnUri: " + returnUri);
        // Dropbox documents are queried with a "path" column instead of the media store data
        // column; the last argument to handleMediaSelection is null for videos.
        videos.add(returnUri.toString());
        String[] proj = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media._ID};
        if (returnUri.getAuthority() != null && MediaContentHelper.isDropBoxDriveDocument(returnUri)) {
            proj = new String[]{"path", MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media._ID};
        }
        handleMediaSelection(returnUri, proj, true, null);
    }

    private void addImage(Uri returnUri) {
        UCLogger.d("+++===", "addImage returnUri: " + returnUri);

        // Passes getGifFormat's result as the authority argument, so a URI ending in .gif is
        // marked for handleMediaSelection.
        images.add(returnUri.toString());
        handleMediaSelection(returnUri, new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION}, false, getGifFormat(returnUri));
    }

    private String getGifFormat(Uri uri) {
        String authority = null;
        if (uri != null) {
            String result = null;
            result = uri.getLastPathSegment();
            if (result != null && result.endsWith(".gif")) {
                authority = ".gif";
            }
        }

        return authority;
    }

    private void addImageForUpload(Uri imageUri, String data, int orientation, int imageId) {
        // Preview work runs asynchronously; the finished MediaModel returns through
        // getImagePreviewAsyncTaskCallback into addMediaForUpload.
        imagePreviewAsyncTask = new GetImagePreviewAsyncTask(getImagePreviewAsyncTaskCallback, getActivity());
        // Arguments travel in this fixed order: file path, orientation, media store id, URI
        // string.
        String[] params = new String[4];
        params[0] = data;
        params[1] = String.valueOf(orientation);
        params[2] = String.valueOf(imageId);
        params[3] = imageUri.toString();

        imagePreviewAsyncTask.execute(params);
    }

    /**
     * Bridges the preview task back into this fragment: finished models go through the normal
     * addMediaForUpload path, and busy changes land in the static mIsBusy.
     */
    private GetImagePreviewAsyncTask.GetImagePreviewAsyncTaskCallback getImagePreviewAsyncTaskCallback = new GetImagePreviewAsyncTask.GetImagePreviewAsyncTaskCallback() {
        @Override
        public void addPreviewMediaForUpload(final SendTweet.MediaModel media) {
            SingleDirectMessageFragment.this.addMediaForUpload(media);
        }

        @Override
        public void setPreviewBusy(boolean isBusy) {
            setBusy(isBusy);
        }
    };

    private void setBusy(boolean isBusy) {
        mIsBusy = isBusy;
    }

    private void showMediaUploadProgress() {
        // Starting at 1 makes the bar show some fill before the first progress callback arrives.
        mediaUploadProgress.setVisibility(View.VISIBLE);
        mediaUploadProgress.setProgress(1);
    }

    /**
     * Checks run in this order: quoting under the native provider, an existing GIF, an existing
     * video, the protected-account warning, then the preference count limit. Only when all pass
     * does the photo picker open.
     */
    private void attachPhoto() {
        SendTweet.MediaModel firstAttached = null;

        if (attachedMedia != null && attachedMedia.size() > 0) {
            firstAttached = attachedMedia.get(0);
        }

        if (isNativeProvider() && quotedId > 0) {
            popupMessage = getString(R.string.alert_cant_add_image_quote);
            CrashAvoidanceHelper.showDialog(getActivity(), 402);
            return;
        } else {
            if (firstAttached != null && photoProvider != null && isNativeProvider() && firstAttached.isGif()) {
                popupMessage = getString(R.string.alert_only_one_animated_entity);
                CrashAvoidanceHelper.showDialog(getActivity(), 402);
                return;
            } else if (firstAttached != null && firstAttached.isVideo()) {
                popupMessage = getString(R.string.alert_cant_add_image);
                CrashAvoidanceHelper.showDialog(getActivity(), 402);
                return;
            } else {
                // On a protected account the warning dialog opens the picker itself from its OK
                // button, so the count limit below is not checked on that path.
                if (getSelectedAccount().isprotected() && !prefs.isDisableProtectAccountPrivacyWarning()) {
                    showProtectedDialog(false);
                } else {
                    // Only allow 1 picture in sent box if it's Twitter image service
                    if (attachedMedia != null && attachedMedia.size() >= prefs.getNativeImageMediaCount()
                            && photoProvider != null && photoProvider instanceof NativeImage) {
                        // Reached when the preference limit is met: with a limit of 4 and four
                        // items attached, a fifth photo is refused.
                        popupMessage = getString(R.string.alert_only_one_photo);
                        CrashAvoidanceHelper.showDialog(getActivity(), 402);
                    } else {
                        launchMediaPicker(".photo");
                    }
                }
            }
        }
        // Runs after the picker has been launched, so the Flickr GIF notice appears alongside it
        // rather than instead of it.
        if (firstAttached != null && photoProvider != null && photoProvider instanceof FlickrAPI) {
            if (firstAttached.isGif()) {
                CrashAvoidanceHelper.showToast(getActivity(), R.string.alert_flickr_gif);
            }
        }
    }

    private boolean isNativeProvider() {
        // getImageProviderName returns "native", so this returns true.
        return getImageProviderName().equals("native") || getImageProviderName().equals("native_video");
    }

    private String getImageProviderName() {
        // The name is fixed here; the image_provider4 preference is read only by the
        // three-argument uploadImage.
        return "native";
    }

    private TwitterAccount getSelectedAccount() {
        // The spinner's choice counts only when there is more than one account; otherwise the
        // cached default account is used.
        if (app.getCachedApi().getAccounts().size() > 1) {
            return accountSpinner.getSelectedAccount();
        }
        return app.getCachedApi().getDefaultAccount();
    }

    private void attachVideo() {
        // The protected-account warning is checked before the quote rule here, the reverse of
        // attachPhoto, and its OK button launches the video picker directly.
        if (getSelectedAccount().isprotected() && !prefs.isDisableProtectAccountPrivacyWarning()) {
            showProtectedDialog(true);
        } else if (quotedId > 0) {
            popupMessage = getString(R.string.alert_cant_add_video_quote);
            CrashAvoidanceHelper.showDialog(getActivity(), 402);
        } else {

            // Any video already attached blocks a new video, and attachPhoto blocks photos once a
            // video is attached.
            if (hasNativeVideosToPost() && attachedMedia.size() > 0) {
                popupMessage = getString(R.string.alert_only_one_video);
                CrashAvoidanceHelper.showDialog(getActivity(), 402);
            } else {
                launchMediaPicker(".video");
            }
        }
    }

    private boolean hasNativeVideosToPost() {
        for (SendTweet.MediaModel media : attachedMedia) {
            if (media.isVideo()) {
                return true;
            }
        }
        return false;
    }

    private void showProtectedDialog(final boolean isVideo) {
        // The checkbox starts checked; unchecking it stores true for the disable-warning
        // preference, so the warning stops appearing for later attachments.
        Context context = getContext();
        CheckBox checkbox = new CheckBox(context);
        checkbox.setText(getText(R.string.post_to_protected_account_show_message_in_future));
        checkbox.setTextColor(Color.GRAY);
        checkbox.setChecked(true);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.getPrefs().setDisableProtectAccountPrivacyWarning(!isChecked);
            }
        });

        new com.galvibex.ui.widgets.AlertDialog.Builder(context)
                .setIcon(R.drawable.appicon_ut)
                .setMessage(R.string.post_to_protected_account_warning_message)
                .setTitle(R.string.post_to_protected_account_warning_title)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        launchMediaPicker(isVideo ? ".video" : ".photo");

                    }
                }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setView(checkbox).show();
    }

    /**
     * Makes sure a temporary image file exists in the app's file directory and passes its URI as
     * EXTRA_OUTPUT for pickers that write a capture there; the chooser's result returns to
     * onActivityResult under request code 84.
     */
    void launchMediaPicker(String providerType) {
        File imagePath = getActivity().getFileStreamPath("ec_temp_image.png");

        if(!imagePath.exists()) {
            try {
                imagePath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        // On devices whose manufacturer string matches this check the intent uses plain image or
        // video MIME types; elsewhere it uses a plugin MIME type built from providerType, with the
        // plain type in EXTRA_MIME_TYPES as an alternative.
        if (Build.MANUFACTURER.toLowerCase().contains("amazon")) {
            if (providerType.contains("photo"))
                intent.setType("image/*");
            else
                intent.setType("video/*");
        } else {
            intent.setType("application/ubersocial-plugin.get" + providerType);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, providerType.contains("photo") ? new String[]{"image/*"} : new String[]{"video/*"});
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imagePath));
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.PNG.name());
        startActivityForResult(Intent.createChooser(intent, null), 84);

    }

    public void addTweetText(String text) {
        // Text is scanned for leading mentions before being added to the composer's edit text.
        UIHelper.addTweetText(directMessageSentPanel.getMessageEditText(), extractMentions(text));
    }

    public String getMessageText() {
        return directMessageSentPanel.getMessageText();
    }

    private String extractMentions(String text) {
        String[] mentions = text != null ? text.split("\\s+") : null;
        if (mentions != null) {
            for (String part : mentions) {
                if (part.length() > 0 && part.substring(0, 1).equals("@")) {
                    this.mentions.add(part);
                } else {
                    break;
                }
            }
        }
        directMessageSentPanel.getMessageEditText().mentions = this.mentions;
        return text;
    }

    /**
     * Finds the account to send from in the background and returns its account id, or -1 when none
     * matches or an exception was logged.
     */
    private class ChooseAccountTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            try {

                UberSocialApplication application = (UberSocialApplication) getActivity().getApplication();
                // With an opened conversation, the account that received it wins; otherwise the
                // first account that has a friendship with recipientName wins, at the cost of one
                // network call per account checked.
                if (directMessage != null) {
                    for (TwitterAccount account : application.getCachedApi().getAccounts()) {
                        if (directMessage.account_user_id == account.getUser_id()) {
                            return account.getAccountId();
                        }
                    }
                } else {
                    for (TwitterAccount account : application.getCachedApi().getAccounts()) {
                        boolean isFreiendship = application.getCachedApi().getTwitterApi().isFriendship(account.getUsername(), recipientName) > 0;

                        if (isFreiendship) {
                            return account.getAccountId();
                        }
                    }
                }

            } catch (Exception e) {
                UCLogger.e(TAG, "", e);
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The spinner keeps its current account when nothing matched; showContent runs in
            // either case.
            if (result > -1) {
                accountSpinner.setAccountByAccountId(result);
            }

            showContent();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the composer, the spinner and the upload bar; nearly every other method
        // dereferences directMessageSentPanel, so they rely on this having run.
        LinearLayout composer = (LinearLayout) inflater.inflate(R.layout.fragment_directmessage_fragment, container, false);

        directMessageSentPanel = composer.findViewById(R.id.direct_message_sent_panel);
        directMessageSentPanel.setCallback(directMessageSentPanelListener);
        followersAdapter = new AutoCompleteFollowersAdapter(getContext());
        directMessageSentPanel.setupRecipientText(followersAdapter);

        mediaUploadProgress = (ProgressBar) composer.findViewById(R.id.send_media_progress);
        mediaUploadProgress.setMax(100);

        // Visible and invisible requests for the spinner become VISIBLE only when there is more
        // than one account and GONE otherwise; GONE and INVISIBLE pass through unchanged.
        accountSpinner = new AccountSpinner(getActivity(), false) {
            @Override
            public void setVisibility(int visibility) {
                if (visibility != View.GONE && visibility != View.INVISIBLE) {
                    // SHOW IF MORE THAN ONE ACCOUNT
                    super.setVisibilitySuper(accounts != null && accounts.size() > 1 ? View.VISIBLE : View.GONE);
                } else
                    super.setVisibilitySuper(visibility);
            }
        };
        accountSpinner.setAccountChangeListener(new AccountSpinner.OnAccountChangeListener() {
            @Override
            public void onAccountChanged(TwitterAccount account) {
                // Switches the API to the chosen account and reloads the thread for it.
                if (twitterApi != null) {
                    TwitterApiWrapper twapi = twitterApi.getTwitterApi();
                    if (twapi != null) {
                        twapi.setAccount(account);

                        showContent();
                    }
                }
            }
        });

        if (prefs.getThemeButtonset().equals("bright")) {
            accountSpinner.setBackgroundResource(R.drawable.sherlock_spinner_bg_holo_dark);
        } else {
            accountSpinner.setBackgroundResource(R.drawable.sherlock_spinner_bg_holo_light);
        }
        if (recipientName != null)
            directMessageSentPanel.setRecipientText(recipientName);

        LinearLayout contentFrame = (LinearLayout) composer.findViewById(R.id.content_frame);
        // Index 0 puts the spinner above the other children of the content frame.
        contentFrame.addView(accountSpinner, 0);

        if (mSharedMedia != null) {

            // Asks for both storage permissions only when both are missing; if either one is
            // granted the shared media is attached at once.
            if (ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage(R.string.sdcard_permission_request_media)
                        .setTitle(R.string.sdcard_permission_request_title)
                        .setPositiveButton(R.string.general_ok, (dialog, which) -> {
                            // User clicked OK button
                            ActivityCompat.requestPermissions(getActivity(), new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, 214);
                        })
                        .setNegativeButton(R.string.general_cancel, (dialog, id) -> {
                            // User cancelled the dialog
                            PermissionHelper.showPermissionWarning(getActivity(), R.string.warning_sdcard_media);
                        });
                builder.create().show();
            } else {
                addImage(mSharedMedia);
            }
        }
        // Must exist before any send can fail, since showError posts through it.
        handler = new Handler();

        if (!TextUtils.isEmpty(savedText)) {
            directMessageSentPanel.setMessageText(savedText);
        }

        return composer;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(directMessageSentPanel.getMessageEditText().getWindowToken(), 0);
    }

    @Override
    protected void onStreamingStateChanged(boolean connected) throws RemoteException {
        super.onStreamingStateChanged(connected);
        if (connected) {
            addStreamListener(streamListener);
        } else {
            removeStreamListener(streamListener);
        }
    }

    /**
     * Uploads one image through the provider named by the image_provider4 preference and puts the
     * resulting URL into the composer text. A non-Twitter account switches the API to the default
     * Twitter account, and the upload is abandoned with an error dialog when there is none.
     */
    public void uploadImage(final TwitterAccount account, String imagePath, String message) {
        twitterApi.getTwitterApi().setAccount(account);
        if (!twitterApi.getTwitterApi().getAccount().isTwitter()) {
            UCLogger.i(TAG, "Current account is no twitter account");
            TwitterAccount defaultTwitterAccount = TwitterAccount.getDefaultTwitterAccount(db);
            if (defaultTwitterAccount == null) {
                uiInteractionListener.showErrorDialog(R.string.twitter_account_needed, R.string.twitter_account_needed, null);
                return;
            }
            UCLogger.i(TAG, "Using existing Twitter Account");
            twitterApi.getTwitterApi().setAccount(defaultTwitterAccount);
        }
        UCLogger.i(TAG, "photo provider: " + prefs.getStringPref("image_provider4", "native"));
        photoProvider = PhotoProvider.getInstance(account, prefs.getStringPref("image_provider4", "native"),
                prefs.getImageQuality(getActivity()));
        uiInteractionListener.showLoadingBar(-1, photoProvider.getServiceName());
        PhotoProvider.OnPhotoUploadListener uploadListener = new PhotoProvider.OnPhotoUploadListener(getActivity()) {
            @Override
            public void onError(String errorMessage, Exception e) {
                NetworkManager.broadcastError(SingleDirectMessageFragment.this, e, getActivity());
                uiInteractionListener.hideModalLoadingDialog();
            }

            @Override
            public void onPhotoUploadComplete(String photoUrl) {
                directMessageSentPanel.setResultMessageText(photoUrl);
                uiInteractionListener.hideLoadingBar();
            }

            @Override
            public void onProgress(int progress) {
                UCLogger.i(TAG, "Upload progress: " + progress);
                uiInteractionListener.updateLoadingBarProgress(progress);
            }
        };
        // Providers that need the front end get the upload called directly on this thread; the
        // others run it inside an AsyncTask. Both paths pass OAuth signature headers only for
        // OAuth accounts.
        if (photoProvider.requireFrontendTask()) {
            try {
                if (account.isOAUTH()) {
                    photoProvider.uploadPhoto(account, imagePath, getActivity(), prefs, new Handler(), message,
                            twitterApi.getTwitterApi().getSignatureHeaders(account), uploadListener);
                } else {
                    photoProvider.uploadPhoto(account, imagePath, getActivity(), prefs, new Handler(), message, null,
                            uploadListener);
                }
            } catch (TwitterException e) {
                e.printStackTrace();
                NetworkManager.broadcastError(SingleDirectMessageFragment.this, e, getActivity());
                uiInteractionListener.hideLoadingBar();
            } catch (IOException e) {
                e.printStackTrace();
                NetworkManager.broadcastError(SingleDirectMessageFragment.this, e, getActivity());
                uiInteractionListener.hideLoadingBar();
            }
        } else {
            // Local holder so the account, path, message and listener reach the background task as
            // one argument.
            class PostPhotoData {
                TwitterAccount account;
                String imagePath;
                String message;
                PhotoProvider.OnPhotoUploadListener listener;
            }
            PostPhotoData data = new PostPhotoData();
            data.account = account;
            data.message = message;
            data.imagePath = imagePath;
            data.listener = uploadListener;
            new AsyncTask<PostPhotoData, Void, String>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showProgressBar();
                    uiInteractionListener.updateLoadingBarProgress(0);
                }

                @Override
                protected String doInBackground(PostPhotoData... params) {
                    PostPhotoData postData = params[0];
                    try {
                        if (account.isOAUTH()) {
                            return photoProvider.uploadPhoto(postData.account, postData.imagePath, getActivity(),
                                    prefs, new Handler(), postData.message,
                                    twitterApi.getTwitterApi().getSignatureHeaders(account), postData.listener);
                        }
                        return photoProvider.uploadPhoto(postData.account, postData.imagePath, getActivity(),
                                prefs, new Handler(), postData.message, null, postData.listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Errors are broadcast only while the fragment is attached; the task then
                        // returns null, so onPostExecute shows no success toast.
                        if (getActivity() != null) {
                            NetworkManager.broadcastError(SingleDirectMessageFragment.this, e, getActivity());
                        }
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    hideProgressBar();
                    AnalyticsHelper.trackEvent("attach", HttpTransport.asMap("service", photoProvider.getServiceName()));
                    if (result != null) {
                        directMessageSentPanel.setResultMessageText(result);
                        CharSequence text = CrashAvoidanceHelper.getText(SingleDirectMessageFragment.this, R.string.photo_uploaded);
                        CrashAvoidanceHelper.showToast(getActivity(), text);
                    }
                }
            }.execute(data);
        }
    }


    /**
     * Starts a MediaSenderThread for the given account only when none exists or the last one has
     * finished, so repeated taps while an upload runs are ignored; is_sending is raised first so
     * the thread does not skip the unsent attachments.
     */
    public void uploadImage(TwitterAccount account, String imagePath, String message, boolean sendTweetAfterUpload) {
        if (mediaSenderThread == null || mediaSenderThread.getStatus() == AsyncTask.Status.FINISHED) {
            mediaSenderThread = new MediaSenderThread(false);
            is_sending = true;
            showMediaUploadProgress();
            mediaSenderThread.execute(account);
        }
    }

    /**
     * Stops the provider's transfer and the running thread, clearing both thread flags so its
     * loops exit, and marks the shared listener cancelled. Hiding the bar is posted to mainHandler
     * because this can be called from the listener's error callback.
     */
    private void cancelMediaUpload() {
        if (photoProvider != null) {
            photoProvider.cancelUpload();
        }
        if (mediaSenderThread != null) {
            mediaSenderThread.run = false;
            mediaSenderThread.cancelUpload();
            mediaSenderThread.cancel(true);
            isProcessingMedia = false;
        }
        photoUploadListener.setCancelled();

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mediaUploadProgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Uploads, for the chosen account, every attachment not yet marked sent, one after another,
     * making up to two passes. It reports SUCCESS, FAIL or WAIT to onPostExecute.
     */
    public class MediaSenderThread extends AsyncTask<Object, Integer, MediaSenderResult> {

        private TwitterAccount selected_account;
        public boolean run = true;
        public boolean runWhileVideoDownloads = true;
        private boolean sendTweetAfterUpload;

        private boolean dismissDialog = true;

        public MediaSenderThread(boolean sendTweetAfterUpload) {
            this.sendTweetAfterUpload = sendTweetAfterUpload;
        }

        public void cancelUpload() {
            runWhileVideoDownloads = false;
            cancel(true);
        }

        @Override
        protected MediaSenderResult doInBackground(Object... params) {
            selected_account = (TwitterAccount) params[0];

            // At most two passes: an exception in the first pass starts a second one, which skips
            // media already marked sent. Only success or an OutOfMemoryError ends the loop early,
            // and each early return inside it leaves at once.
            boolean retry = true;
            int retries = 2;
            SendTweet.MEDIA_SENDER_RESULT finalResult = null;
            Exception exception = null;
            while (retry && retries > 0) {
                retries--;
                try {
                    for (SendTweet.MediaModel media : attachedMedia) {
                        if (!media.isSent()) {
                            isProcessingMedia = true;
                            if (media.isVideo()) {
                                UCLogger.i(TAG, "Video found");
                                // Videos always use the native_video provider at quality 100,
                                // whatever image service is set.
                                photoProvider = PhotoProvider.getInstance(selected_account, "native_video", 100);
                                runWhileVideoDownloads = true;
                            } else {

                                UCLogger.i(TAG, "photo provider: " + getImageProviderName());
                                // Filtered images use quality 0, since the filter step already
                                // wrote a JPEG at the preference quality; unfiltered images use
                                // the preference quality.
                                photoProvider = PhotoProvider.getInstance(selected_account, desiredPhotoService != null ? desiredPhotoService : getImageProviderName(), media.getAppliedFilter() == 0 ? app.getPrefs().getImageQuality(getContext()) : 0);
                            }
                            if (photoProvider instanceof NativeImage) {
                                // Until the upload finishes, the media carries a placeholder URL
                                // of the expected length so the character counter can allow for
                                // it; native images use a blank string of
                                // getNativeImageUrlLength() characters.
                                media.setUploadedUrl(new String(new char[app.getPrefs().getNativeImageUrlLength()]));
                            } else {
                                media.setUploadedUrl("http://" + photoProvider.getServiceDomainName() + "/xxxxxx");
                            }

                            // Counter updates are posted to the edit text so they run on the main
                            // thread, not on this background thread.
                            directMessageSentPanel.getMessageEditText().post(new Runnable() {
                                public void run() {
                                    directMessageSentPanel.getMessageEditText().attachedMediaLength = calculateAttachmentsLength();
                                    directMessageSentPanel.getMessageEditText().updateLengthCounter();
                                }
                            });
                            // A Flickr upload without a stored key opens the access activity and
                            // returns WAIT; onPostExecute then neither records a success nor
                            // reports an error.
                            if (photoProvider instanceof FlickrAPI && prefs.getFlickrKey().length() == 0 && is_sending) {
                                Bundle bundle = new Bundle();
                                bundle.putString("PARMAAPISIG", "YOUR_FLICKR_API_SECRET");
                                bundle.putString("PARMAAPIKEY", "YOUR_FLICKR_API_KEY");

                                Intent intent = new Intent(getActivity(), FlickrAccessActivity.class);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, FlickrAccessActivity.ACTIVITY_REQUEST_CODE);

                                // Wait for activity result
                                return new MediaSenderResult(null, SendTweet.MEDIA_SENDER_RESULT.WAIT, false);
                            } else if (!is_sending) {
                                // Not sending: the listener is marked cancelled and this item is
                                // skipped, so it stays unsent for a later run.
                                photoUploadListener.setCancelled();
                                continue;
                            } else {
                                photoUploadListener.setCancelled(false);
                            }
                            AnalyticsHelper.trackEvent("attach", HttpTransport.asMap("service", photoProvider.getServiceName()));

                            uploaded_photo_url = null;
                            UCLogger.d(TAG, "Loading photo from MediaUploader");
                            String photoFileName = getMediaFileName(media);
                            String originalPath = media.getOriginalPath();

                            boolean isFiltered = !TextUtils.isEmpty(photoFileName) &&
                                    !TextUtils.isEmpty(originalPath) &&
                                    photoFileName.equals("file://" + originalPath);

                            if (!media.isVideo() && !media.isOrigin() && !isFiltered) {
                                queueTempFileDeletion(photoFileName);
                            }
                            if (selected_account.isOAUTH()) {
                                Map<String, String> mHeaders_credentials = app.getCachedApi().getTwitterApi().getSignatureHeaders(selected_account);
                                uploaded_photo_url = photoProvider.uploadPhoto(selected_account, photoFileName, getActivity(), prefs, mainHandler, directMessageSentPanel.getMessageText(), mHeaders_credentials, photoUploadListener);
                            } else {
                                uploaded_photo_url = photoProvider.uploadPhoto(selected_account, photoFileName, getActivity(), prefs, mainHandler, directMessageSentPanel.getMessageText(), null, photoUploadListener);
                            }
                            // A null URL ends the run as FAIL for images; for videos the loop goes
                            // on and the null URL is stored.
                            if (uploaded_photo_url == null && !media.isVideo()) {
                                return new MediaSenderResult(null, SendTweet.MEDIA_SENDER_RESULT.FAIL, false);
                            }
                            // run is cleared by cancelMediaUpload, so a cancel during the upload
                            // reports FAIL instead of marking the media sent.
                            if (run) {
                                media.setIsSent(true);
                                media.setUploadedUrl(uploaded_photo_url);

                                directMessageSentPanel.getMessageEditText().post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getContext(), getText(R.string.photo_uploaded), Toast.LENGTH_LONG).show();
                                        directMessageSentPanel.getMessageEditText().attachedMediaLength = calculateAttachmentsLength();
                                        directMessageSentPanel.getMessageEditText().updateLengthCounter();
                                    }
                                });
                            } else {
                                return new MediaSenderResult(null, SendTweet.MEDIA_SENDER_RESULT.FAIL, false);
                            }
                        }
                    }
                    finalResult = SendTweet.MEDIA_SENDER_RESULT.SUCCESS;
                    retry = false;
                } catch (TwitterException e) {
                    e.printStackTrace();
                    finalResult = SendTweet.MEDIA_SENDER_RESULT.FAIL;
                    exception = e;
                    UCLogger.e(TAG, ": " + e.toString());
                } catch (SocketTimeoutException e) {
                    UCLogger.e(TAG, ": " + e.toString());
                    e.printStackTrace();
                    finalResult = SendTweet.MEDIA_SENDER_RESULT.FAIL;
                    exception = e;
                } catch (Exception e) {
                    UCLogger.e(TAG, ": " + e.toString());
                    finalResult = SendTweet.MEDIA_SENDER_RESULT.FAIL;
                    exception = e;
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    UCLogger.e(TAG, e.toString());
                    finalResult = SendTweet.MEDIA_SENDER_RESULT.FAIL;
                    exception = new Exception(e.toString());
                    retry = false;
                }
            }

            // After two failed passes the exception of the last pass is reported.
            return new MediaSenderResult(exception, finalResult, false);
        }

        @Override
        protected void onPostExecute(MediaSenderResult result) {
            mediaUploadProgress.setVisibility(View.GONE);
            isProcessingMedia = false;
            // The progress dialog stays up when the thread was started with sendTweetAfterUpload
            // true.
            if (mProgressDialog != null && mProgressDialog.isShowing() && dismissDialog && !this.sendTweetAfterUpload) {
                mProgressDialog.dismiss();
            }

            // On success the stored photo file name is cleared and the last uploaded URL is
            // recorded once in photosToDelete.
            if (result.getResult() == SendTweet.MEDIA_SENDER_RESULT.SUCCESS) {
                setPhotoFilename(null, false);
                if (!photosToDelete.contains(uploaded_photo_url)) {
                    photosToDelete.add(uploaded_photo_url);
                }
            } else if (result.getResult() != SendTweet.MEDIA_SENDER_RESULT.WAIT) {
                // onError cancels the upload and, except for InvalidContent, shows dialog 375;
                // InvalidContent gets its own dialog 376 here, with popupMessage set first.
                photoUploadListener.onError("", result.exception);
                if (result.getException() != null) {
                    if (result.getException().getMessage() != null
                            && result.getException().getMessage().contains("InvalidContent")) {
                        popupMessage = getString(R.string.alert_invalid_content);
                        CrashAvoidanceHelper.showDialog(getActivity(), 376);
                    } else {
                        CrashAvoidanceHelper.showDialog(getActivity(), 375);
                    }
                }
            }
        }

        /**
         * Synchronized so the flag can be changed from another thread while the task runs.
         */
        public synchronized void setSendTweetAfterUpload(
                boolean sendTweetAfterUpload) {
            this.sendTweetAfterUpload = sendTweetAfterUpload;
        }

    }

    private void addMediaForUpload(SendTweet.MediaModel media) {
        addMediaForUpload(media, false);
    }

    /**
     * Builds a rounded preview view for the model and adds it to the composer. When syncUpload is
     * false the model is also added to attachedMedia. Original media returns early with a notice
     * if filters are on; otherwise filters open the attachments dialog, and without filters the
     * provider and length counter are set up here.
     */
    private void addMediaForUpload(final SendTweet.MediaModel model, boolean syncUpload) {
        final float size = getResources().getDimension(R.dimen.attachment_def_preview_size);
        if (model != null) {
            final ImageView previewImage = new RoundedImageView(getContext());
            previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int sizeInt = (int) size;
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(sizeInt, sizeInt);
            lp1.setMargins(5, 0, 5, 0);
            previewImage.setLayoutParams(lp1);

            if (model.getImage() != null) {
                previewImage.setImageBitmap(model.getImage());
            } else {
                previewImage.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_camera));
            }
            previewImage.setAdjustViewBounds(false);
            previewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Images open the attachments dialog: arg2 of 1 on close deletes the
                    // attachment, any other value marks it unsent and starts a new upload from the
                    // dialog's image path. Videos only offer removal.
                    if (!model.isVideo()) {
                        if (getActivity() == null) {
                            return;
                        }
                        showAttachmentsDialog(model, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (msg.arg2 == 1) {
                                    deleteAttachment(previewImage);
                                } else {
                                    String path = AttachedMediaDialog.extractImagePath(model);
                                    model.setIsSent(false);
                                    uploadImage(getSelectedAccount(), path, directMessageSentPanel.getMessageText(), false);
                                }
                                return true;
                            }
                        });
                    } else {
                        showRemoveMediaDialog(v);
                    }
                }
            });
            previewImage.setTag(model);// need for proper removing data from adnroid FS

            if (!syncUpload) {
                attachedMedia.add(model);
            }
            previewImage.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            directMessageSentPanel.addAttachment(previewImage);
            // Original media skips both the filter dialog and the provider and counter setup
            // below.
            if (model.isOrigin()) {
                if (prefs.isFiltersEnabled()) {
                    Toast.makeText(getContext(), R.string.filters_unavailable, Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // New media with filters on opens the dialog at once; on close it is deleted or
            // uploaded with sendTweetAfterUpload true.
            if (prefs.isFiltersEnabled() && !syncUpload) {
                showAttachmentsDialog(model, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.arg2 == 1) {
                            deleteAttachment(previewImage);
                        } else {
                            String path = AttachedMediaDialog.extractImagePath(model);
                            model.setIsSent(false);
                            uploadImage(getSelectedAccount(), path, directMessageSentPanel.getMessageText(), true);
                        }
                        return true;
                    }
                });
            } else {
                String service = getImageProviderName();
                int quality = model.getAppliedFilter() == 0 ? app.getPrefs().getImageQuality(getContext()) : 0;
                photoProvider = PhotoProvider.getInstance(getSelectedAccount(), service, quality);
                directMessageSentPanel.getMessageEditText().attachedMediaLength = calculateAttachmentsLength();
                directMessageSentPanel.getMessageEditText().updateLengthCounter();
            }
        }
    }

    private void showRemoveMediaDialog(final View view) {
        final com.galvibex.ui.widgets.AlertDialog.Builder builder = new com.galvibex.ui.widgets.AlertDialog.Builder(getContext());
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(R.string.remove_photo_message_dm);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteAttachment(view);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    private int calculateAttachmentsLength() {
        int result = 0;
        if (attachedMedia != null) {
            if (attachedMedia.size() == 1) {
                result = getImageProviderName().equals("native") ? 0 : 24;
            } else if (attachedMedia.size() > 1) {
                if (!getImageProviderName().equals("native")) {
                    for (SendTweet.MediaModel media : attachedMedia) {
                        if (!media.isSent()) {
                            result += 24;
                        } else {
                            result += media.getUploadedUrl().length() + 1;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Ignores views without a MediaModel tag. Any running upload is cancelled first, then the
     * model is removed from attachedMedia, its uploaded URL is cut out of the trimmed text, the
     * counter is updated, the view removed, preview files deleted and the URL and path forgotten.
     */
    private void deleteAttachment(View view) {
        Object tag = view.getTag();
        if (tag == null || !(tag instanceof SendTweet.MediaModel)) {
            return;
        }
        SendTweet.MediaModel model = (SendTweet.MediaModel) tag;
        cancelMediaUpload();
        attachedMedia.remove(model);
        String message = directMessageSentPanel.getMessageText().trim();
        if (model.isSent() && message.contains(model.getUploadedUrl())) {
            directMessageSentPanel.getMessageEditText().setText(message.replace(model.getUploadedUrl(), ""));
        }
        directMessageSentPanel.getMessageEditText().attachedMediaLength = calculateAttachmentsLength();
        directMessageSentPanel.getMessageEditText().updateLengthCounter();
        directMessageSentPanel.removeAttachment(view);
        removeMediaIfAlreadyUploaded(model, null);
        try {
            // Preview files are deleted only for non-original media, and any failure while
            // deleting is ignored.
            if (!model.isOrigin()) {
                deletePreviewFromStorage(model, true);
            }
        } catch (Exception e) {
        }
        if (photosToDelete.contains(model.getUploadedUrl())) {
            photosToDelete.remove(model.getUploadedUrl());
        }
        if (filePaths != null) {
            if (filePaths.contains(model.getOriginalPath())) {
                filePaths.remove(model.getOriginalPath());
            }
        }
    }

    private void clearThumbnailCache() {
        if (attachedMedia != null) {
            // Copies attachedMedia into an array so the background task does not read the live
            // list.
            new ThumbnailCacheExpireAsyncTask().execute(attachedMedia.toArray(new SendTweet.MediaModel[attachedMedia.size()]));
        }
    }

    /**
     * Deletes preview files of non-original media and every queued temp file, off the main thread;
     * a failure on one preview is ignored and the rest are still processed.
     */
    private class ThumbnailCacheExpireAsyncTask extends AsyncTask<SendTweet.MediaModel, Void, Void> {
        @Override
        protected Void doInBackground(SendTweet.MediaModel... media) {
            if (media != null && media.length > 0) {
                for (SendTweet.MediaModel mediaModel : media) {
                    try {
                        if (!mediaModel.isOrigin()) {
                            deletePreviewFromStorage(mediaModel, true);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            if (mTempFilesList != null) {
                for (String filePath : mTempFilesList) {
                    deleteFileSilently(filePath);
                }
            }
            return null;
        }
    }

    private void showAttachmentsDialog(final SendTweet.MediaModel model, final Handler.Callback onCloseCallback) {
        // Does nothing when nothing is attached; the keyboard is hidden and the dialog is built
        // 100 ms later on mainHandler.
        if (attachedMedia == null || attachedMedia.size() < 1) {
            return;
        }

        hideKeyboard();

        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                final View contentView = getLayoutInflater().inflate(R.layout.dialog_filters, null);
                AttachedMediaDialog dialogg = new AttachedMediaDialog(getActivity(), contentView, model, true, true, false, true);
                setAttachmentsDialog(dialogg);
                getAttachmentsDialog().setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                int[] size = ActivityHelper.getScreenSize(getActivity());
                // Height is the screen height minus the status bar, and the dialog is placed just
                // below the status bar.
                getAttachmentsDialog().setHeight(size[1] - ActivityHelper.getStatusBarHeight(getActivity()));
                getAttachmentsDialog().setOnCloseListener(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // On close, the preview whose tag equals the returned model gets the
                        // model's current bitmap, and the replaced bitmap is recycled unless it is
                        // the same object.
                        int count = directMessageSentPanel.getAttachmentCount();

                        SendTweet.MediaModel media = null;
                        if (msg != null && msg.obj != null && msg.obj instanceof SendTweet.MediaModel) {
                            media = (SendTweet.MediaModel) msg.obj;
                        }

                        for (int i = 0; i < count; i++) {
                            View view = directMessageSentPanel.getAttachmentChildByNumber(i);
                            if (view != null && view instanceof ImageView) {
                                ImageView image = (ImageView) view;
                                Object tag = view.getTag();
                                if (tag != null && tag instanceof SendTweet.MediaModel) {
                                    SendTweet.MediaModel aModel = (SendTweet.MediaModel) tag;
                                    if (aModel.equals(media)) {
                                        Bitmap previousBitmap = null;
                                        Drawable previousDrawable = image.getDrawable();
                                        if (!(previousDrawable == null) && previousDrawable instanceof BitmapDrawable) {
                                            previousBitmap = ((BitmapDrawable) previousDrawable).getBitmap();
                                        }
                                        Bitmap iconBitmap = aModel.getImage();

                                        image.setImageBitmap(iconBitmap);
                                        image.invalidate();
                                        // release the replaced bitmap
                                        if (!(previousBitmap == null) && !(previousBitmap == iconBitmap)) {
                                            previousBitmap.recycle();
                                        }
                                    }
                                }
                            }
                        }
                        // The reference is cleared before the caller's callback runs, so a
                        // callback that opens a new dialog is not overwritten.
                        setAttachmentsDialog(null);
                        if (onCloseCallback != null) {
                            onCloseCallback.handleMessage(msg);
                        }
                        return true;
                    }
                });
                // Skipped while the activity is finishing; other show failures are only logged.
                if (!getActivity().isFinishing()) {
                    try {
                        getAttachmentsDialog().showAtLocation((View) getActivity().getWindow().getDecorView().findViewById(android.R.id.content),
                                Gravity.CENTER_HORIZONTAL, 0, ActivityHelper.getStatusBarHeight(getActivity()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 100);
    }

    private boolean deleteFileSilently(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return false;
        }
        filename = filename.replace("file://", "");
        File file = new File(filename);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    private AttachedMediaDialog getAttachmentsDialog() {
        return mAttachmentsDialog;
    }

    private void setAttachmentsDialog(AttachedMediaDialog dialog) {
        mAttachmentsDialog = dialog;
    }

    private void deletePreviewFromStorage(SendTweet.MediaModel m, boolean need_filtered_file) {
        // The filtered copy is removed first when asked, then the model's full-path file.
        if (need_filtered_file) ImagePreviewHelper.deleteFilteredPreviewFromStorage(m);
        deleteFileSilently(m.getFullPath());
    }


    private String getMediaFileName(SendTweet.MediaModel media) {

        int appliedFilter = media.getAppliedFilter();

        if (appliedFilter == 0) {
            if (media.getOriginalPath() != null) {
                photoFilename = "file://" + (media.getOriginalPath().startsWith("http") ? media.getmTmpPath() : media.getOriginalPath());
            } else if (media.getmOriginUri() != null) {
                photoFilename = media.getmOriginUri().toString();
            } else {
                photoFilename = null;
            }
            AnalyticsHelper.trackEvent("usedPhotoFilter", AnalyticsHelper.asMap("filterType", "original"));
        } else {
            photoFilename = FilterHelper.applyFilterToGeTJPEGImagePath(getActivity(), media.getOriginalPath(),
                    appliedFilter, app.getPrefs().getImageQuality(getContext()), true);

            AnalyticsHelper.trackEvent("usedPhotoFilter", AnalyticsHelper.asMap("filterType", String.valueOf(appliedFilter)));
        }
        return photoFilename;
    }

    /**
     * Empty names and names already queued are ignored, so each file is deleted at most once.
     */
    private void queueTempFileDeletion(String filename) {
        if (!TextUtils.isEmpty(filename) && !mTempFilesList.contains(filename)) {
            mTempFilesList.add(filename);
        }
    }

    protected void setPhotoFilename(String photoFilename, boolean remove_file) {
        // Only the name is stored; remove_file is not read here.
        this.photoFilename = photoFilename;
    }

    /**
     * Guards run in this order: length limit, counter refresh, busy, empty recipient field,
     * missing name, id 0; every guard after the length check returns silently. A typed recipient
     * with no picked user and filterUserId 0 therefore sends nothing.
     */
    public void sendDirectMessage(final TwitterAccount account) {
        if (directMessageSentPanel.isCharLimitExceeded()) {
            DialogFactory.createMsgTooLongDialog(this.getActivity()).show();
            UCLogger.d(TAG, "sendDirectMessage Error message is too long");
            return;
        }

        refreshEditText(directMessageSentPanel.getMessageEditText());

        if (busy) {
            UCLogger.d(TAG, "::sendDirectMessage  -Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
            return;
        }

        DirectMessageParam param = new DirectMessageParam();

        if (TextUtils.isEmpty(directMessageSentPanel.getRecipientText())) {
            return;
        }
        // The typed name is set first and overwritten below by the picked user's name or
        // recipientName.
        param.setRecipientScreenName(directMessageSentPanel.getRecipientText());

        String name = recipientName;
        long id = filterUserId;
        if (selectedRecipient != null) {
            name = selectedRecipient.getScreenName();
            id = selectedRecipient.getId();
        }
        if (name == null) {
            return;
        }
        if (id == 0) {
            return;
        }
        param.setRecipientScreenName(name);
        param.setRecipientId(id);

        param.setMessageText(directMessageSentPanel.getMessageText());

        // Only attachedMedia's first item goes with the message; getMediaFileName also leaves its
        // path in photoFilename for the background task.
        if (attachedMedia != null && attachedMedia.size() > 0) {
            SendTweet.MediaModel sendModel = attachedMedia.get(0);

            if (sendModel != null) {
                String photoFile = getMediaFileName(sendModel);
                param.setMediaFileName(photoFile);
                String originalPath = sendModel.getOriginalPath();

                // Reads the field photoFilename, which the getMediaFileName call above has just
                // set to the same value as photoFile.
                boolean isFiltered = !TextUtils.isEmpty(photoFilename) &&
                        !TextUtils.isEmpty(originalPath) &&
                        photoFilename.equals("file://" + originalPath);
                param.setDeleteAfterUploading(!sendModel.isOrigin() && !isFiltered);
                param.setVideo(sendModel.isVideo());
                param.setGif(sendModel.isGif());
            }
        }

        UCLogger.d(TAG, "diff for canSend " + (System.currentTimeMillis() - prefs.getLastDMSentTimestamp()));
        // Strictly greater than the 5000 ms cooldown: a message 3000 ms after the last is refused,
        // and one at exactly 5000 ms is refused as well.
        boolean canSend = (System.currentTimeMillis() - prefs.getLastDMSentTimestamp()) > SEND_COOLDOWN;
        String lastDMMessage = prefs.getLastDMMessage();

        if (!canSend) {
            CharSequence cooldownText = CrashAvoidanceHelper.getText(this, R.string.dialog_cooldown_text);
            CrashAvoidanceHelper.showToast(getActivity(), cooldownText.toString());
        } else if (TextUtils.equals(lastDMMessage, directMessageSentPanel.getMessageText())) {
            CharSequence duplicateText = CrashAvoidanceHelper.getText(this, R.string.dialog_duplicated_dm_text);
            CrashAvoidanceHelper.showToast(getActivity(), duplicateText.toString());
        } else {
            new AsyncTask<DirectMessageParam, Void, Object>() {

                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    busy = false;
                    hideProgressBar();
                    // Only a DirectMessage result counts as success; a failed send returns the
                    // exception, leaving the composer and attachments as they were for another
                    // try.
                    if (result != null && result instanceof DirectMessage) {
                        directMessageSentPanel.clear();
                        if (attachedMedia != null) attachedMedia.clear();

                        CharSequence info = CrashAvoidanceHelper.getText(SingleDirectMessageFragment.this, R.string.info_direct_sent);
                        CrashAvoidanceHelper.showToast(getActivity(), info);

                        directMessages.add((DirectMessage) result);
                        messageAdapter.setTweets(directMessages);
                        messageAdapter.notifyDataSetChanged();
                        if (getView() != null) {
                            getListView().setSelection(messageAdapter.getCount() - 1);
                        }

                        // Closing is delayed and happens only when closeAfterSend is set.
                        finishActivity();
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showProgressBar();
                    busy = true;
                }

                @Override
                protected Object doInBackground(DirectMessageParam... params) {
                    String media = null;
                    String mediaId = null;
                    try {
                        twitterApi.getTwitterApi().setAccount(account);
                        final DirectMessageParam aParam = params[0];
                        // Media category is VIDEO when the param is a video, else GIF when it is a
                        // GIF, else IMAGE; the upload returns a media id that goes into
                        // sendNewDirectMessage along with the string "media".
                        if (aParam.getMediaFileName() != null) {
                            DMMediaCategory mediaCategory = DMMediaCategory.IMAGE;
                            if (aParam.isVideo()) {
                                mediaCategory = DMMediaCategory.VIDEO;
                            } else if (aParam.isGif()) {
                                mediaCategory = DMMediaCategory.GIF;
                            }
                            PhotoProvider dmPhotoProvider = PhotoProvider.getDMInstance(account, "native_video", prefs.getImageQuality(getActivity()), mediaCategory);
                            mediaId = dmPhotoProvider.uploadPhoto(account, photoFilename, getActivity(), null, null, null, null, new PhotoProvider.OnPhotoUploadListener() {
                                @Override
                                public void onPhotoUploadComplete(String photoUrl) {
                                    UCLogger.d(SingleDirectMessageFragment.class.getSimpleName(), "onPhotoUploadComplete : " + photoUrl);
                                }

                                @Override
                                public void onProgress(int progress) {

                                }

                                @Override
                                public void onError(String errorMessage, Exception e) {
                                    UCLogger.d(SingleDirectMessageFragment.class.getSimpleName(), "onError : " + e.getMessage());
                                }
                            }, false, -1.0, -1.0, null, -1L);
                            UCLogger.d(SingleDirectMessageFragment.class.getSimpleName(), "Get mediaId = " + mediaId);
                            media = "media";

                        }

                        DirectMessage dm = twitterApi.getTwitterApi().sendNewDirectMessage(account, aParam.getRecipientId(), aParam.getRecipientScreenName(), aParam.getMessageText(), media, mediaId);
                        // Stamped with the active account's user id before being stored, so thread
                        // queries for this account find it.
                        dm.account_user_id = twitterApi.getAccount().getUser_id();

                        twitterApi.insertMessage(dm, 1);
                        AnalyticsHelper.trackEvent("directmessage", "send");

                        twitterApi.parseAndInsertHashTags(directMessageSentPanel.getMessageText());

                        // Last text and time are saved only after a send succeeds, feeding the
                        // cooldown and duplicate checks of the next send.
                        prefs.setLastDMMessage(params[0].getMessageText());
                        prefs.setLastDMSentTimestamp(System.currentTimeMillis());

                        // Temp media is queued for deletion only when the file was neither the
                        // original nor the unchanged picked file.
                        if (params[0].isDeleteAfterUploading()) {
                            queueTempFileDeletion(photoFilename);
                        }
                        return dm;

                    } catch (Exception e) {
                        UCLogger.i(TAG, "::sendDirectMessage DM message failed reason: " + e.getMessage() + " Exception:  " + e);
                        e.printStackTrace();
                        // Runs on the background thread; specific reasons go through showError,
                        // which posts its dialog to the main thread.
                        handleSendDMErrors(e, params[0].getRecipientScreenName());
                        return e;
                    }
                }
            }.execute(param);
        }
    }

    private void finishActivity() {
        // A plain Handler created here posts the finish three seconds later; the activity is
        // re-checked then, since the user may already have left.
        if (closeAfterSend) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }, 3 * 1000);
        }
    }

    /**
     * Does nothing without an activity. TwitterException reason 14 shows the cannot-send text with
     * the recipient name between its two parts, reason 21 shows the unsupported-media text, and
     * every other error goes to NetworkManager.broadcastError.
     */
    private void handleSendDMErrors(Exception e, String recipientName) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (e instanceof TwitterException) {
            TwitterException te = (TwitterException) e;
            int errorCode = te.getReason();
            switch (errorCode) {
                case 14:
                    showError(getString(R.string.dm_message_cantsend1) + " " + recipientName + " " + getString(R.string.dm_message_cantsend2));
                    break;
                case 21:
                    showError(getString(R.string.unsupported_media));
                    break;
                default:
                    NetworkManager.broadcastError(this, e, activity);
                    break;
            }
        } else {
            NetworkManager.broadcastError(this, e, activity);
        }
    }

    private void showError(String error) {
        try {
            // Posting to handler lets this be called from a background thread; busy is cleared
            // right away, not when the dialog shows.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        busy = false;
    }

    public void showErrorDialog(String error) {
        if (getActivity() != null) {
            com.galvibex.ui.widgets.AlertDialog.Builder builder = new com.galvibex.ui.widgets.AlertDialog.Builder(getActivity());
            builder.setMessage(error);
            builder.setPositiveButton(R.string.alert_dialog_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            dialog.cancel();
                        }
                    });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.create().show();
        }
    }

    @Override
    protected void showContent() {
        // The thread is read from the database only for a positive filterUserId; the recipient
        // field and progress bar are updated in any case.
        if (filterUserId > 0) {
            directMessages = twitterApi.DBgetDirectMessagesThread(filterUserId, twitterApi.getAccount().getUser_id());

            if (messageAdapter == null) {
                // Created on first use; later calls only tell the adapter which user id is the
                // active account.
                setupAdapter();
            } else {
                messageAdapter.setCurentUserId(twitterApi.getAccount().getUser_id());
            }
            messageAdapter.setTweets(directMessages);
            clearUnreadCounters();
            if (getView() != null) {
                // Jumps to the newest message, and only that newest id is marked read.
                getListView().setSelection(directMessages.size() - 1);

                if (!directMessages.isEmpty()) {
                    twitterApi.setDirectsRead(new ArrayList<Long>(Arrays.asList(((DirectMessage) directMessages.get(directMessages.size() - 1)).getId())));
                }
            }
        }
        if (recipientName != null) {
            directMessageSentPanel.setRecipientText(recipientName);
        }
        hideProgressBar();
    }

    @Override
    protected void setupAdapter() {
        // Load-more is turned off, since the whole thread is read at once.
        messageAdapter = new MessageAdapter(getActivity(), directMessages, true);
        messageAdapter.init();
        setLoadmoreEnabled(false);
        setListAdapter(messageAdapter);
    }

    @Override
    protected void clearUnreadCounters() {
        super.clearUnreadCounters();
        if (getActivity() == null) {
            return;
        }
        int count = UberSocialPreferences.getDirectCount(getActivity());
        // Only when a stored unread count exists and resetting it succeeds is the direct message
        // column told to reload.
        if (count > 0 && prefs.resetDirectMessageCount(getActivity())) {
            reloadMessages();
        }
    }

    /**
     * Tells the direct message column that the stored messages changed, so it reads them again.
     */
    private void reloadMessages() {
        app.sendBroadcast(new Intent(DirectMessageFragment.DIRECT_MESSAGE_CHANGED));
    }

    /**
     * Brings the character counter up to the text and the attached media.
     */
    private void refreshEditText(MyEditText editText) {
        editText.updateLengthCounter();
    }

    @Override
    public void updateContent() {
        // Skipped while another network task of this screen runs; the fetch asks for all direct
        // messages since the last check time stored in preferences.
        if (busy) {
            UCLogger.i(TAG, "::updateInbox Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
            return;
        }
        AsyncTask<Void, Void, Exception> updaterThread = new AsyncTask<Void, Void, Exception>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                busy = true;
                if (messageAdapter != null && messageAdapter.getCount() == 0) {
                    showProgressBar();
                }
            }

            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    twitterApi.UpdateAllDirectMessages(prefs.getLastDirectMessageCheck(db));
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() != null) {
                        // Passes isRefreshing() along with the error to
                        // NetworkManager.broadcastError.
                        NetworkManager.broadcastError(SingleDirectMessageFragment.this, e, getActivity(), isRefreshing());
                    }
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                super.onPostExecute(error);
                busy = false;
                hideProgressBar();

                // The API account is set back to the spinner's account even after an error, but
                // the thread is reloaded only on success.
                twitterApi.setAccountByUserId(accountSpinner.getSelectedAccount().getUser_id());
                if (error == null) {
                    showContent();
                }
                setRefreshCompleted();
            }
        };
        updaterThread.execute();
    }

    @Override
    protected void showItemDialog(Object item) {
        openDirectMessageDialog((DirectMessage) item);
    }

    /**
     * Shows the message in a dialog bound to the current list adapter; the dialog is kept only in
     * a local variable.
     */
    protected void openDirectMessageDialog(DirectMessage dmsg) {
        if (getActivity() == null) {
            return;
        }

        DirectMessageDialog dmDialog = new DirectMessageDialog(getActivity(), dmsg, uiInteractionListener);

        dmDialog.setMessagesAdapter(getListAdapter());
        dmDialog.show();
    }

    protected void hideListDivider() {
        // Both divider drawable and height are cleared so no gap remains between rows.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the chooser's code 84 is handled. Title, subject and text extras are appended to
        // the composer first; the URI scheme then decides the route. Exceptions, such as those
        // from a URI without a scheme, are logged.
        if (requestCode == 84) {
            // Any result other than RESULT_OK, including a cancel, is ignored.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Uri returnUri = intent.getData();
                    if (returnUri != null) {
                        try {
                            if (intent.hasExtra(Intent.EXTRA_TITLE)) {
                                addTweetText(intent.getStringExtra(Intent.EXTRA_TITLE) + " ");
                            }

                            if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
                                addTweetText(intent.getStringExtra(Intent.EXTRA_SUBJECT)
                                        + " ");
                            }

                            if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                                addTweetText(intent.getStringExtra(Intent.EXTRA_TEXT) + " ");
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                        // An http URI is added as text and returns before the focus request below.
                        if (returnUri.getScheme().equals("http")) {
                            addTweetText(returnUri.toString());
                            return;
                        } else if (returnUri.getScheme().equals("content") || returnUri.getScheme().equals("file")) {
                            activity_result_upload_image_path = returnUri.toString();
                            if (MediaContentHelper.isVideo(getActivity(), returnUri)) {
                                addVideo(returnUri);
                            } else {
                                addImage(returnUri);
                            }
                        } else if (returnUri.getScheme().equals("https") && returnUri.getHost().contains("googleusercontent.com")) {
                            activity_result_upload_image_path = returnUri.toString();

                            addImage(returnUri);
                        } else {
                            Toast.makeText(getContext(), "Plugin did not return URI", Toast.LENGTH_LONG).show();
                        }
                    }
                    directMessageSentPanel.getMessageEditText().requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1112 needs both of the two requested permissions; it saves the image of the message
        // dialog opened through openItem when that dialog is still showing.
        if (requestCode == 1112) {
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (dmDialog != null && dmDialog.isShowing()) {
                    dmDialog.saveImage();
                }
            } else {
                PermissionHelper.showPermissionWarning(getActivity(), R.string.warning_sdcard_save);
            }
            return;
        }
        switch (requestCode) {
            case 213:
            case 214:
            case 215:
                // A grant re-runs the action that asked: 213 video, 214 photo, 215 the waiting
                // sticker. A denial, or an empty result array when the request was interrupted,
                // shows the warning instead.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 213:
                            UCLogger.d(TAG, "Attach video");
                            attachVideo();
                            break;
                        case 214:
                            UCLogger.d(TAG, "Attach image");
                            attachPhoto();
                            break;
                        case 215:
                            if (sharedUri != null) {
                                processKeyBoardGif(sharedUri);
                            }
                            break;
                        default:
                            break;
                    }
                    AnalyticsHelper.trackEvent("permission/SDCARD", AnalyticsHelper.asMap("permission", "granted"));
                    break;
                }
                PermissionHelper.showPermissionWarning(getContext(), R.string.warning_sdcard_media);
                AnalyticsHelper.trackEvent("permission/SDCARD", AnalyticsHelper.asMap("permission", "denied"));
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void setDirectMessage(DirectMessage dm) {
        // Null leaves the current conversation unchanged.
        if (dm == null) {
            return;
        }

        filterUserId = dm.getFilterUserId();
        recipientName = dm.getDisplayTitle(false);
        directMessage = dm;
    }

    public void updateContent(DirectMessage dm) {

        // Ignored while the fragment is not visible.
        if (!isVisible()) {
            return;
        }

        setDirectMessage(dm);

        if (directMessageSentPanel != null) {
            directMessageSentPanel.setRecipientText(recipientName);
        }
        try {

            // When the sender is not one of the user's accounts, the account that received the
            // message is looked up by account_user_id, selected in the API and, through
            // mainHandler, in the spinner.
            if (dm != null && !twitterApi.setAccountByUserId((int) dm.sender_id)) {

                final int orderId = twitterApi.getAccountOrderIdFromAccountId(
                        twitterApi.getAccountByUserId(dm.account_user_id).getAccountId());

                if (accountSpinner != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            accountSpinner.setSelection(orderId);
                        }
                    });
                }

                twitterApi.setAccountById(orderId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        showContent();
    }

    public void updateContent(String idString) {
        // Unknown ids leave the current conversation and only refresh the view.
        DirectMessage dm = twitterApi.getDirectMessage(idString);
        if (dm != null) {
            setDirectMessage(dm);
        }
        showContent();
    }

    public void setCurrentUserId(long id) {
        filterUserId = id;

    }

    public void setCloseAfterSendFlag(boolean closeAfterSend) {
        this.closeAfterSend = closeAfterSend;
    }

    public void setmSharedMedia(Uri mSharedMedia) {
        this.mSharedMedia = mSharedMedia;
    }

    public void setMessageText(String message) {
        savedText = message;
    }

    @Override
    public void onResume() {

        // Passes VISIBLE through the spinner's override, which shows it only with more than one
        // account.
        accountSpinner.setVisibility(View.VISIBLE);

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the recipient field's window token.
        inputManager.hideSoftInputFromWindow(directMessageSentPanel.getRecipientWindowToken(),
                0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the callback stops a late preview result from reaching this fragment.
        if (imagePreviewAsyncTask != null) {
            imagePreviewAsyncTask.setCallback(null);
        }

        clearThumbnailCache();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pull-to-refresh comes from the bottom, where the newest messages sit with
        // stackFromBottom set below.
        refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);

        accountSpinner.updateAccounts();
        // Account choice runs after updateAccounts so the spinner can find the returned account
        // id.
        new ChooseAccountTask().execute();

        this.getListView().setStackFromBottom(true);

        // no empty view
        getListView().setEmptyView(null);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // idle ( 0 = idle, 1 = touch scroll, 2 = fling)
                if (scrollState == 0 && getListAdapter() instanceof TweetAdapter) {
                    if (SingleDirectMessageFragment.this.isVisible()) {
                        // Header rows are subtracted to get adapter indices: with one header and
                        // rows 3 to 7 visible, items 2 to 6 are handled.
                        int firstItem = view.getFirstVisiblePosition() - getListView().getHeaderViewsCount();
                        int lastItem = view.getLastVisiblePosition() - getListView().getHeaderViewsCount();

                        handleUnreadMarks(firstItem, lastItem);
                        // Clear the badge count
                        clearUnreadCounters();
                        isLoading = false;
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        hideEmptyViews();

        // Set the action bar title
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Title is formatted with recipientName, which may still be null here.
        actionBar.setTitle(getResources().getString(R.string.dm_composer_title, recipientName));
    }

    /**
     * Marks messages from startIndex up to, but not including, endIndex as read, both locally and
     * in the database. The range is clamped to the adapter, so items 2 to 6 mark 2 to 5. Does
     * nothing unless unread handling is automatic.
     */
    private void handleUnreadMarks(int startIndex, int endIndex) {

        if (prefs.isUnreadAutomanaged() && getListAdapter() != null) {
            ArrayList<Long> unreadItems = new ArrayList<>();
            ListAdapter adapter = getListAdapter();
            for (int i = Math.max(0, startIndex), n = Math.min(endIndex, adapter.getCount()); i < n; i++) {
                Object adapterItem = adapter.getItem(i);
                if (adapterItem != null) {
                    DirectMessage item = (DirectMessage) adapterItem;
                    unreadItems.add(item.getId());
                    item.isRead = true;
                }
            }
            twitterApi.setDirectsRead(unreadItems);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        if (menu != null && isAdded()) {
            // Added only while the fragment is attached.
            menu.add(Menu.NONE, DELETE_THREAD, 1, getText(R.string.menu_delete_allhreads)).setIcon(R.drawable.ic_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

    }

    @Override
    protected void openItem(Object item) {
        super.openItem(item);

        showDirectMessageDialog((DirectMessage) item);
    }

    private void showDirectMessageDialog(DirectMessage dm) {
        // Kept in dmDialog so a later grant for code 1112 can save its image.
        dmDialog = new DirectMessageDialog(getActivity(), dm, uiInteractionListener);
        dmDialog.setMessagesAdapter(getListAdapter());
        dmDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case DELETE_THREAD:
                // Deletion runs only after the user confirms.
                com.galvibex.ui.widgets.AlertDialog.Builder builder = new com.galvibex.ui.widgets.AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dm_delete_confirmation_title);
                builder.setMessage(R.string.dm_delete_confirmation_text);
                builder.setNegativeButton(R.string.general_cancel, null);
                builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllDirectMessages();
                    }
                });
                builder.create().show();
                return true;

            case REFRESH_MENU_ID:
                updateContent();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Deletes every message of the thread on the server and removes locally only those the server
     * confirmed. A TwitterException stops the loop, leaving the rest in place. On success the
     * unread count is reset, the thread reloaded and the column told to refresh.
     */
    public void deleteAllDirectMessages() {

        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                busy = true;
                showProgressBar();
            }

            @Override
            protected Exception doInBackground(Void... voids) {
                try {
                    for (Object directMessage : directMessages) {
                        if (twitterApi.getTwitterApi().destroyDirectMessage(((DirectMessage) directMessage).getId())) {
                            twitterApi.deleteMessage(((DirectMessage) directMessage).getId());
                        }
                    }
                    prefs.resetDirectMessageCount(getActivity());
                    return null;
                } catch (TwitterException e) {
                    e.printStackTrace();
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                super.onPostExecute(error);
                hideProgressBar();
                busy = false;
                if (error == null) {
                    showContent();
                    reloadMessages();
                }
            }
        }.execute();
    }

    /**
     * With a media URL on the message, the first media entity opens as a video when
     * isVideoInAttachment is true, otherwise the image opens from its source URL. Without one, the
     * display text's link spans are searched and the first with a preview image is shown.
     */
    protected void showItemPreview(Object item) {
        DirectMessage dm = (DirectMessage) item;
        ImagePreviewHelper.RemoteImage image = TweetAdapter.extractMediaUrl(dm);
        boolean simpleImagePreviewShown = false;
        if (image != null && image != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
            PicturePreviewDialogFragment previewDialogFragment;

            if (isVideoInAttachment(dm)) {
                previewDialogFragment = new PicturePreviewDialogFragment();
                previewDialogFragment.setVideoEntity((VideoEntity) dm.getMediaEntities()[0]);

            } else {
                previewDialogFragment = new PicturePreviewDialogFragment();
                previewDialogFragment.setUrl(image.getSourceUrl());
                previewDialogFragment.setIsPrivateUrl(true);
            }
            previewDialogFragment.setItsAVideoUrl(isVideoInAttachment(dm));
            previewDialogFragment.show(getFragmentManager(), "PicturePreviewDialogFragment");
            simpleImagePreviewShown = true;
        }

        if (!simpleImagePreviewShown) {
            URLSpan[] urls = dm.getDisplayText().getSpans();
            for (URLSpan span : urls) {
                if (span instanceof StringSpanInfo) {
                    image = ImagePreviewHelper.getPreviewImage(span.getURL(), 200);
                    if (image != null && image != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                        PicturePreviewDialogFragment previewDialogFragment = new PicturePreviewDialogFragment();
                        previewDialogFragment.setUrl(span.getURL());
                        previewDialogFragment.setIsPrivateUrl(true);
                        previewDialogFragment.show(getFragmentManager(), "PicturePreviewDialogFragment");
                        break;
                    }
                }
            }
        }

    }

    /**
     * Only the first media entity is examined; types 4 and 5 count as video, and a message without
     * entities is not a video.
     */
    private boolean isVideoInAttachment(DirectMessage dm) {
        boolean isVideo = false;
        if (dm.getMediaEntities().length > 0) {
            TweetEntity TEentity = dm.getMediaEntities()[0];
            isVideo = TEentity.getType() == 4
                    || TEentity.getType() == 5;
        }
        return isVideo;
    }
}
