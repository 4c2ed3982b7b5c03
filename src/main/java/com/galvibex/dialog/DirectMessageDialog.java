/*
 * A context dialog for one direct message that offers profile, share and delete actions, plus one
 * button for each link, mention, hashtag, email address and phone number found in the message.
 * onCreate sets the layout, and onStart builds the link buttons through populateLinks before
 * wiring the fixed buttons. setHideDelete and setMessagesAdapter are only read later, by onStart
 * and by the delete task, so they must be called before the dialog is shown. Delete calls the API
 * off the main thread and then removes the message from whichever adapter was supplied. The
 * overridden findViewById gives every Button the user's font size, which is cached in textSizePx,
 * and the remoteImage field carries the chosen preview image from a download button to saveImage.
 */
package com.galvibex.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.fragments.uberbarfragments.DirectMessageFragment;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.HashtagHelper;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.helper.PermissionHelper;
import com.galvibex.helper.UIHelper;
import com.galvibex.helper.util.FileUtils;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.legacytasks.base.UIInteractionListener;
import com.galvibex.ui.adapter.MessageAdapter;
import com.galvibex.ui.adapter.MessageThreadsdapter;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.ui.MyLinkify;
import com.solronex.ui.StringSpanInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Dialog class for the context menu for direct messages
 *
 */
public class DirectMessageDialog extends AppCompatDialog {

    /**
     * Request code passed to ActivityCompat.requestPermissions when asking for storage access; the
     * result is delivered to the hosting activity, not to this dialog.
     */
    final public static int REQUEST_CSDCARD_PERMISSIONS_CODE = 1112;

    private static final String TAG = "DirectMessageDialog";
    private ListAdapter adapter;
    /**
     * -1 means the pixel size has not been computed yet; applyFontSize fills it on the first
     * button and reuses it afterwards.
     */
    int textSizePx = -1;
    private Activity activity;
    private DirectMessage currentMessage;
    private TwitterApiPlus api;
    /**
     * Read only in onStart, so it must be set before the dialog starts; when true, the delete
     * button is hidden but still has its listener.
     */
    private boolean hideDelete = false;
    private UIInteractionListener uiInteractionListener;

    /**
     * The cached API object serves three purposes here: deleting on the server, deleting the local
     * row, and looking up the account a message belongs to.
     */
    public DirectMessageDialog(Activity activity, DirectMessage message, UIInteractionListener uiInteractionListener) {
        super(activity);
        this.activity = activity;
        currentMessage = message;
        this.uiInteractionListener = uiInteractionListener;
        api = UberSocialApplication.getApp(activity).getCachedApi();
    }

    /**
     * Every Button looked up by id passes through here and picks up the configured font size,
     * including the buttons wired in onStart; other views are returned unchanged.
     */
    @Override
    @Nullable
    public View findViewById(@IdRes int id) {
        View view = super.findViewById(id);

        if (view instanceof Button) {
            Button button = (Button) view;
            applyFontSize(button);
        }

        return view;
    }

    /**
     * The preference is in dp, so it is converted to pixels once and then applied in pixel units,
     * which keeps the converted value from being scaled a second time.
     */
    void applyFontSize(Button button) {
        if (textSizePx == -1) {
            final int fontSizeDp = UberSocialApplication.getApp().getPrefs().getFontSize();
            textSizePx = UIHelper.dpValueToPixels(getContext(), fontSizeDp);
        }
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
    }

    /**
     * Overwritten for each link while populateLinks runs; each download button reassigns it to its
     * own image on click before saveImage reads it.
     */
    private ImagePreviewHelper.RemoteImage remoteImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before onStart, which looks up the buttons, the links
        // container and the dividers in it.
        setContentView(R.layout.directmessagedialog);
        setTitle(R.string.dialogtitle_dm_options);

    }

    /**
     * Link texts in display order: URL spans, media URLs, mentions, hashtags, email addresses,
     * then phone numbers. The list is rebuilt on each populateLinks call.
     */
    private ArrayList<CharSequence> tweetlinkarr;

    @Override
    public void onStart() {

        // Runs on every start; populateLinks clears the container first, so showing the dialog
        // again does not duplicate buttons.
        populateLinks((LinearLayout) findViewById(R.id.links));

        // Any exception during wiring, such as a missing view or a failure while comparing
        // accounts, is printed, and the remaining setup steps are skipped.
        try {
            Button profile = (Button) findViewById(R.id.buttonProfile);
            profile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A profile only opens when account_user_id is positive; otherwise a toast is
                    // shown and the dialog stays open.
                    if (currentMessage == null) return;
                    Log.i(TAG, "show profile clicked : " + currentMessage.user_screenname);
                    if (currentMessage.account_user_id > 0) {
                        ActivityHelper.showProfile(getContext(), currentMessage.user_screenname, currentMessage.account_user_id);
                        dismiss();
                    } else {
                        Toast.makeText(getContext(), "Cant't find account", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            Button share = (Button) findViewById(R.id.buttonShare);
            share.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (currentMessage != null) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        // The shared text is "@screenname:", a blank line, the full message text,
                        // a blank line, and the app's share suffix; the extras carry the raw
                        // fields for receivers that read them.
                        share.putExtra(Intent.EXTRA_TEXT, "@" + currentMessage.user_screenname + ":" + "\n\n" + currentMessage.getTextWithoutShrinking() + "\n\n" + getContext().getText(R.string.dialog_button_share_text1));
                        share.putExtra("direct_message", currentMessage.getText());
                        share.putExtra("direct_message_id", currentMessage.getId());
                        share.putExtra("name", currentMessage.user_name);
                        share.putExtra("screenname", currentMessage.user_screenname);
                        share.putExtra("avatar", currentMessage.getUserAvatarForResolution());
                        share.setType("text/plain");
                        getContext().startActivity(Intent.createChooser(share, null));
                    }
                    // The dialog is dismissed even when there is no message to share.
                    dismiss();
                }
            });

            final Button delete = (Button) findViewById(R.id.buttonDelete);
            if (hideDelete) delete.setVisibility(View.GONE);
            delete.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // The override of i shows the loading bar; e returns null on success or the
                    // caught exception, and onPostExecute branches on that value.
                    new AsyncTask<DirectMessage, Void, Exception>() {

                        @Override
                        protected void onPreExecute() {
                            uiInteractionListener.showLoadingBar(R.string.info_deleting, null);
                        }

                        @SuppressWarnings("unchecked")
                        @Override
                        protected Exception doInBackground(DirectMessage... params) {
                            try {
                                // The message is removed on the server first, and the local row is
                                // deleted only when the server reports success; a false result
                                // becomes an Exception, so onPostExecute shows the error branch.
                                boolean removed = api.getTwitterApi().destroyDirectMessage(params[0].getId());
                                if (removed) {
                                    api.deleteMessage(params[0].getId());
                                } else {
                                    return new Exception("Message not deleted");
                                }

                                // doInBackground runs off the main thread, so the adapter's list
                                // is edited inside runOnUiThread.
                                if (adapter != null && removed) {
                                    activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                    // remove the tweet from current list
                                    if (adapter instanceof MessageThreadsdapter) {
                                        ((MessageThreadsdapter) adapter).getMessages().remove(currentMessage);
                                        ((MessageThreadsdapter) adapter).refresh();
                                    } else if (adapter instanceof MessageAdapter) {
                                        // Matching is by id rather than by object identity. The
                                        // loop breaks right after removing the entry, so iteration
                                        // never continues over a list it has just changed.
                                        MessageAdapter messageAdapter = (MessageAdapter) adapter;
                                        for (CommunicationEntity dm : messageAdapter.getTweets()) {
                                            if (dm.id == currentMessage.id) {
                                                messageAdapter.getTweets().remove(dm);
                                                messageAdapter.refresh();

                                                uiInteractionListener.redrawTimeline();
                                                break;
                                            }
                                        }

                                    } else if (adapter instanceof TweetAdapter) {

                                        // The list can hold mixed entity types, and only
                                        // DirectMessage entries are compared by id. This branch
                                        // calls redrawTimeline and not refresh on the adapter.
                                        TweetAdapter tweetAdapter = (TweetAdapter) adapter;
                                        List<? extends CommunicationEntity> list = tweetAdapter.getTweets();
                                        for (CommunicationEntity entity : list) {
                                            if (entity instanceof DirectMessage) {
                                                DirectMessage dm = (DirectMessage) entity;
                                                if (dm.id == currentMessage.id) {
                                                    tweetAdapter.getTweets().remove(dm);

                                                    uiInteractionListener.redrawTimeline();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Failures are returned instead of thrown, so onPostExecute on the
                                // main thread can report them.
                                return e;
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Exception result) {
                            super.onPostExecute(result);
                            // The dismiss and the hidden loading bar happen on both outcomes. On
                            // success, the listener is told to update, and the
                            // DIRECT_MESSAGE_CHANGED broadcast lets DirectMessageFragment react.
                            dismiss();
                            uiInteractionListener.hideLoadingBar();
                            if (result == null) {
                                uiInteractionListener.showMessage(R.string.info_message_deleted, null);
                                uiInteractionListener.updateTimeline();
                                activity.sendBroadcast(new Intent(DirectMessageFragment.DIRECT_MESSAGE_CHANGED));
                            } else {
                                // Every failure, including the server refusing the delete, shows
                                // this same toast.
                                Toast.makeText(activity, "Network error", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute(currentMessage);
                }
            });

            /*
             * If this message sent by me, i can't view my profile, nor send message to me
             */
            if (api.getTwitterApi().getAccount().getUsername().equals(currentMessage.user_screenname)) {
                // When the sender is the signed-in account, the profile button and both dividers
                // are hidden. The else branch restores them, so the state from an earlier start
                // does not carry over.
                profile.setVisibility(View.GONE);
                findViewById(R.id.referenceDivider).setVisibility(View.GONE);
                findViewById(R.id.directDivider).setVisibility(View.GONE);
            } else {
                profile.setVisibility(View.VISIBLE);
                findViewById(R.id.referenceDivider).setVisibility(View.VISIBLE);
                findViewById(R.id.directDivider).setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects link candidates from the message and adds a button and a divider for each. Links
     * that have a preview image also get an extra download button. Mentions, hashtags and email
     * addresses are matched against the display text, and phone numbers against the raw text.
     */
    public void populateLinks(LinearLayout linkLayout) {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        URLSpan[] spans = currentMessage.getDisplayText().getSpans();
        tweetlinkarr = new ArrayList<CharSequence>();
        for (URLSpan spane : spans) {
            if (spane instanceof StringSpanInfo) {
                StringSpanInfo span = (StringSpanInfo) spane;
                // Only spans of the app's StringSpanInfo type whose URL fully matches the web
                // pattern are kept.
                if (MyLinkify.WEB_URL_PATTERN.matcher(span.getURL()).matches()) {
                    tweetlinkarr.add(span.getURL());
                }
            }
        }


        MediaEntity[] mediaEntities = currentMessage.getMediaEntities();
        // A null or empty media array is skipped. Only media URLs are checked for duplicates, so a
        // media URL that is already present as a span is not added twice.
        if (null != mediaEntities && mediaEntities.length > 0) {
            for (MediaEntity mediaEntity : mediaEntities) {
                String url = mediaEntity.getMediaUrlHttps();
                if (MyLinkify.WEB_URL_PATTERN.matcher(url).matches()) {
                    if (!tweetlinkarr.contains(url)) {
                        tweetlinkarr.add(url);
                    }
                }
            }
        }

        Matcher userMatcher = TwitterApiPlus.USER_MATCHER.matcher(currentMessage.getDisplayText());
        // The loop stops at the first match whose trimmed length is 1 or less, so later matches
        // after it are not collected; the same holds for the last two loops below. The hashtag
        // loop skips such a match instead.
        while (userMatcher.find() && (userMatcher.group().trim().length() > 1)) {
            tweetlinkarr.add(userMatcher.group());

        }
        Matcher hashMatcher = HashtagHelper.HASHTAG_MATCHER.matcher(currentMessage.getDisplayText());
        while (hashMatcher.find()) {
            if (hashMatcher.group().trim().length() <= 1) continue;
            tweetlinkarr.add(hashMatcher.group());

        }
        Matcher emailMatcher = MyLinkify.EMAIL_ADDRESS_PATTERN.matcher(currentMessage.getDisplayText());
        while (emailMatcher.find() && (emailMatcher.group().trim().length() > 1)) {
            tweetlinkarr.add(emailMatcher.group());
        }

        // Matched against getText rather than getDisplayText, unlike the mention, hashtag and
        // email scans above.
        Matcher phoneMatcher = MyLinkify.PHONE_PATTERN.matcher(currentMessage.getText());
        while (phoneMatcher.find() && (phoneMatcher.group().trim().length() > 1)) {
            tweetlinkarr.add(phoneMatcher.group());
        }
        linkLayout.removeAllViews();
        /*
         * put the links
         */
        for (Object link : tweetlinkarr.toArray()) {
            // Inflated without a parent, so the root attributes from the XML layout are not
            // applied; addView supplies the container's default params.
            Button button = (Button) inflater.inflate(R.layout.referencebutton, null);
            String linkString = (String) link;
            Log.i(TAG, "Button: " + linkString.trim());
            applyFontSize(button);
            button.setIncludeFontPadding(false);
            button.setText(linkString.trim());
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dialog closes on every click, before the address is routed.
                    dismiss();

                    // Routing by the button text: "@" without "/" opens a profile, "@" with "/"
                    // opens a list, "#" runs a search, a phone match without "http" dials, an
                    // email match opens mail, and anything else goes to the browser.
                    String address = ((Button) v).getText().toString();
                    if (address.trim().startsWith("@")) {
                        if (!address.trim().contains("/")) {
                            try {
                                address = "twitter://com.galvibex.twidroidprofile/" + address.trim().substring(1);
                                // if you use multiple twitter accounts, and you're not signed in with the right one, the link does not open profile
                                TwitterAccount account = api.getAccountByUserId(currentMessage.account_user_id);
                                if (account != null) {
                                    ActivityHelper.showProfile(getContext(), address, account.getAccountId());
                                } else {
                                    // open signed with current account
                                    ActivityHelper.showProfile(getContext(), address);
                                    UCLogger.e(TAG, "Profile null for accountUserId: " + currentMessage.account_user_id);
                                }
                            } catch (Exception e) {
                                UCLogger.e(TAG, "error opening profile", e);
                            }

                        } else {
                            try {
                                // For example, "@bob/friends" becomes "/bob/friends" before it is
                                // passed to openList.
                                address = "/" + address.trim().substring(1);
                                ActivityHelper.openList(getContext(), address);
                            } catch (Exception e) {
                                UCLogger.e(TAG, "error opening list");
                            }
                        }
                    } else if (address.trim().startsWith("#")) {
                        ActivityHelper.performSearch(getContext(), address.trim());
                        //If hashtag pressed, force close current activity
                        activity.finish();
                    } else if (MyLinkify.PHONE_PATTERN.matcher(address).find() && !address.trim().contains("http")) {
                        // The phone test uses find, so a match anywhere in the text counts.
                        // Excluding "http" keeps URLs that contain digit runs from being dialed.
                        Uri uri = Uri.parse("tel:" + address);
                        Context context = getContext();
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                        context.startActivity(intent);
                        return;
                    } else if (MyLinkify.EMAIL_ADDRESS_PATTERN.matcher(address).find()) {
                        Uri uri = Uri.parse("mailto:" + address);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                        return;
                    } else {

                        if (address.startsWith("https://ton.twitter.com/1.1/ton/data/dm/")) { //check if the link contain twitter priv lnk
                            // Addresses under this prefix are swapped for a signed URL when one is
                            // returned; a null result leaves the address unchanged.
                            String signedUrl = api.getTwitterApi().getSignedUrl(address);
                            if (signedUrl != null) { // signed url recived
                                address = signedUrl;
                            }
                        }
                        if (!address.startsWith("http")) {
                            address = "http://" + address;

                        }
                        Uri uri = Uri.parse(address);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
                        getContext().startActivity(intent);
                    }
                    // Reached by the profile, list, hashtag and browser branches; the tel and
                    // mailto branches return before this line.
                    Log.i(TAG, "Url after parsing: " + address);
                }
            });
            linkLayout.addView(button);
            View divider = new View(getContext());
            // The divider copies the layout params of the layout's referenceDivider, so it matches
            // that divider's size.
            divider.setLayoutParams(findViewById(R.id.referenceDivider).getLayoutParams());
            linkLayout.addView(divider);
            linkLayout.invalidate();

            remoteImage = ImagePreviewHelper.getPreviewImage(linkString, 200);
            // Both null and EMPTY_REMOTE_IMAGE mean there is no preview, and in that case no
            // download button is added for the link.
            if (remoteImage != null && remoteImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                // A final copy is needed because later loop iterations overwrite the remoteImage
                // field; the click puts this link's image back into the field.
                final ImagePreviewHelper.RemoteImage linkImage = remoteImage;
                button = (Button) inflater.inflate(R.layout.referencebutton, null);
                applyFontSize(button);

                button.setText(CrashAvoidanceHelper.getString(activity, R.string.menu_download_picture));

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        remoteImage = linkImage;
                        // Both read and write storage permissions are required. When they are
                        // granted, saveImage runs on a new thread; otherwise an explanation dialog
                        // comes first.
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    saveImage();
                                }
                            }).start();
                        } else {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                            dialog.setMessage(R.string.sdcard_permission_request_save)
                                    .setTitle(R.string.sdcard_permission_request_title)
                                    .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Asks the hosting activity for both permissions; this
                                            // click handler does not itself call saveImage after
                                            // the request.
                                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CSDCARD_PERMISSIONS_CODE);
                                        }
                                    })
                                    .setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Declining shows the app's storage warning instead of
                                            // the system permission prompt.
                                            PermissionHelper.showPermissionWarning(activity, R.string.warning_sdcard_save);
                                        }
                                    });
                            dialog.create().show();
                        }
                    }
                });

                linkLayout.addView(button);
                divider = new View(getContext());
                divider.setLayoutParams(findViewById(R.id.referenceDivider).getLayoutParams());
                linkLayout.addView(divider);
                linkLayout.invalidate();
            }
        }
    }

    /**
     * Reads the remoteImage that the download button set. An empty full URL does nothing. URLs
     * under the direct-message host are replaced by their signed form, and an empty signed result
     * also stops the download. The dismiss callback is registered with handleDownloadFile before
     * downloadFile starts.
     */
    public void saveImage() {

        String url = remoteImage.getFullImageUrl();
        if (!TextUtils.isEmpty(url)) {

            //check if the link contain twitter priv lnk
            if (url.startsWith("https://ton.twitter.com/1.1/ton/data/dm/")) {
                url = TwitterApiPlus.getInstance().getTwitterApi().getSignedUrl(url);
            }

            if (!TextUtils.isEmpty(url)) {
                FileUtils.handleDownloadFile(activity, new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
                FileUtils.downloadFile(url, remoteImage.getImgName(), activity, null);
            }
        }
    }

    /**
     * Takes effect at the next onStart.
     */
    public void setHideDelete(boolean hideDelete) {
        this.hideDelete = hideDelete;
    }

    /**
     * The adapter whose list the delete action edits; with null, deletion only touches the server
     * and the local data and sends the broadcast.
     */
    public void setMessagesAdapter(ListAdapter a) {
        adapter = a;
    }
}
