/*
 * Shows a "more" dialog of extra actions for one tweet shown in a SingleTweetFragment and runs the
 * chosen action through that fragment. onCreate builds every action label from string resources
 * into static fields, then drops labels that don't apply to the tweet, its author or its media.
 * The remaining labels go to TweetActionsAdapter, and each row sends its clicks back to onClick.
 * onClick reads the row's text and matches it against the same static labels to pick reply-all,
 * quote, block, unblock, mute, unmute, unfollow, download or copy-URL. processMediaUrl is a static
 * helper that finds the tweet's preview image, and onCreate uses it to decide which media actions
 * to keep.
 */
package com.galvibex.dialog;

import android.os.Bundle;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.fragments.SingleTweetFragment;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.helper.RTLModeHelper;
import com.galvibex.helper.TweetMetadata;
import com.galvibex.helper.UIHelper;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.net.legacytasks.TwitterHandler;
import com.galvibex.net.legacytasks.base.UIInteractionListener;
import com.galvibex.ui.StringUrlSpan;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.helper.UCLogger;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.MentionEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.ui.MyLinkify;
import com.solronex.ui.StringSpanInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment passed in must be a SingleTweetFragment, because onCreate and onClick cast it to
 * that type to read user state and to run the actions.
 */
public class TweetActionsDialog extends AppCompatDialog implements OnClickListener {

    private static final String TAG = "TweetActionsDialog";

    /**
     * Static, so every instance shares it, and each constructor call overwrites it with the
     * application's cached API.
     */
    private static TwitterApiPlus twApiPlus;
    /**
     * Label fields are static and are filled in onCreate. onClick identifies an action only by
     * comparing row text against these values, so the match depends on the labels the most recent
     * onCreate wrote.
     */
    private static String REPLY_TO_ALL;
    private static String QUOTE;
    private static String BLOCK_USER;
    private static String UNBLOCK_USER;
    private static String UNFOLLOW_USER;
    private static String MUTE_USER;
    private static String UNMUTE_USER;
    private Tweet currentStatus;
    /**
     * Copied from the fragment in onCreate and used only there to choose between block and
     * unblock, and to hide the user actions for the signed-in user's own tweets.
     */
    private boolean isBlocked, isMe;
    private Fragment frag;
    private TweetAdapter adapter;
    private static String DOWNLOAD_PICTURE;
    private static String COPY_IMAGE_URL;
    private static String COPY_VIDEO_URL;

    private UIInteractionListener uiInteractionListener;

    public static interface AccountDialogCallbackListener {
        public void onCancel();

        public void onSuccess();
    }

    private TwitterAccount account;
    private UberSocialApplication application;
    private boolean showDownloadOption = false;

    /**
     * Needs the fragment to be attached, since it reads the activity and the application from it;
     * the account is the one currently set on the cached API.
     */
    public TweetActionsDialog(Fragment frag, Tweet currentStatus, UIInteractionListener uiInteractionListener) {
        super(frag.getActivity());
        this.uiInteractionListener = uiInteractionListener;
        this.currentStatus = currentStatus;
        this.frag = frag;
        application = (UberSocialApplication)this.frag.getActivity().getApplication();
        twApiPlus = application.getCachedApi();
        this.account = twApiPlus.getAccount();
    }

    /**
     * Counts the spans whose URL begins with "@" or " @", so a display text holding two mention
     * links and one web link gives 2. A null detail gives 0.
     */
    private int getMentionsCount(StringUrlSpan detail) {

        int mentions = 0;

        if (detail != null) {

            URLSpan[] urls = detail.getSpans();
            for (URLSpan urlSpan : urls) {

                String mention = urlSpan.getURL();
                if (mention.startsWith("@") || mention.startsWith(" @")) {
                    mentions++;
                }
            }
        }

        return mentions;
    }

    /**
     * Builds one tweet_action_item row per label. Every row gets the same click listener, which is
     * the dialog, so the dialog can read the label back from the row's tag.
     */
    public static class TweetActionsAdapter extends ArrayAdapter<String> {

        private Fragment frag;

        private ArrayList<String> mActions = new ArrayList<>();
        private LayoutInflater mInflater;
        private View.OnClickListener listener;
        static class ViewHolder {

            TextView actionText;

        }

        /**
         * -1 means the size has not been read yet; applyFontSize loads it once and reuses it for
         * later rows.
         */
        private int fontSize = -1;

        public TweetActionsAdapter(Fragment frag, int textViewResourceId, ArrayList<String> actions, View.OnClickListener listener) {
            super(frag.getActivity(), textViewResourceId, actions);
            this.frag = frag;
            this.listener = listener;
            mInflater = LayoutInflater.from(frag.getActivity());
            mActions = actions;
        }

        void applyFontSize(TextView txtMain) {
            if (fontSize == -1) {
                fontSize = UberSocialApplication.getApp().getPrefs().getFontSize();

                // The stored preference is treated as dp and converted here, so setTextSize below
                // must use COMPLEX_UNIT_PX to avoid scaling it twice.
                fontSize = UIHelper.dpValueToPixels(this.getContext(), fontSize);
            }
            txtMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unnecessary calls to findViewById() on each row.
            ViewHolder holder;

            final String action = mActions.get(position);

            // When convertView is not null, we can reuse it directly, there is
            // no need to reinflate it. We only inflate a new View when the
            // convertView supplied by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.tweet_action_item, null);

                // Creates a ViewHolder and stores a reference to the
                // child view we want to bind data to.
                holder = new ViewHolder();

                TextView txtMain = (TextView)convertView.findViewById(R.id.tweet_action);
                applyFontSize(txtMain);

                holder.actionText = txtMain;

                convertView.setTag(holder);
            } else {

                // Get the ViewHolder back to get fast access to the TextView.
                holder = (ViewHolder)convertView.getTag();
            }

            holder.actionText.setText(action);
            // The listener is attached to the row view that carries the ViewHolder tag, and
            // onClick relies on that tag to get the label text.
            convertView.setOnClickListener(listener);
            return convertView;
        }

        @Override
        public int getCount() {
            return mActions.size();
        }

        public String getItem(String position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id; rows carry no other identity.
            return position;
        }
    }

    /**
     * True when the prefix or the display text contains at least one mention span.
     */
    private boolean showReplyAll() {
        return getMentionsCount(currentStatus.getDisplayPrefix()) > 0 ||
                getMentionsCount(currentStatus.getDisplayText()) > 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_tweet_actions);

        setTitle(frag.getActivity().getText(R.string.dialog_more));

        // These assignments must run before the list is built and before any click, because
        // onClick compares against these fields. The block, unfollow, mute and unmute labels
        // include the author's "@" screen name.
        REPLY_TO_ALL = frag.getString(R.string.dialog_reply_to_all);
        QUOTE = frag.getString(R.string.dialog_quote);
        BLOCK_USER = frag.getString(R.string.menu_profile_block, "@" + currentStatus.getUser_screenname());
        UNBLOCK_USER = frag.getString(R.string.menu_profile_unblock);
        DOWNLOAD_PICTURE = frag.getString(R.string.menu_download_picture);
        UNFOLLOW_USER = frag.getString(R.string.menu_unfollow_user, "@" + currentStatus.getUser_screenname());
        MUTE_USER = frag.getString(R.string.menu_mute_username, "@" + currentStatus.getUser_screenname());
        UNMUTE_USER = frag.getString(R.string.menu_unmute_username, "@" + currentStatus.getUser_screenname());
        COPY_IMAGE_URL = frag.getString(R.string.menu_image_copy_url);
        COPY_VIDEO_URL = frag.getString(R.string.menu_copy_video_url);

        // The list starts with all ten actions in this order, and the checks below remove the ones
        // that don't apply. ArrayList.remove(Object) drops the first equal string.
        List<String> actionsList = Arrays.asList(REPLY_TO_ALL, QUOTE, UNFOLLOW_USER, MUTE_USER, UNMUTE_USER, BLOCK_USER,
                UNBLOCK_USER, DOWNLOAD_PICTURE, COPY_IMAGE_URL, COPY_VIDEO_URL);

        ArrayList<String> actions = new ArrayList<>(actionsList);
        isBlocked = ((SingleTweetFragment)frag).isUserBlocked();
        isMe = ((SingleTweetFragment)frag).isUserMe();

        // For the signed-in user's own tweet, all five user-directed actions go; otherwise exactly
        // one of block/unblock stays, and exactly one of mute/unmute.
        if (isMe || currentStatus == null) {
            actions.remove(BLOCK_USER); // you can't block yourself
            actions.remove(UNBLOCK_USER); // you can't block yourself
            actions.remove(UNFOLLOW_USER); // you can't unfollow yourself or don't have info about user
            actions.remove(MUTE_USER); // you can't mute yourself or don't have info about user
            actions.remove(UNMUTE_USER); // you can't unmute yourself or don't have info about user
        } else {
            if (isBlocked) {
                actions.remove(BLOCK_USER);
            } else {
                actions.remove(UNBLOCK_USER);
            }
            // A following state of 0 hides unfollow; any other value keeps it.
            if (((SingleTweetFragment)frag).getIsFollowing() == 0) {
                actions.remove(UNFOLLOW_USER);
            }
            // The muted check uses the author's screen name together with the current account id.
            if (TwitterApiPlus.getInstance().isMutedU(currentStatus.getUser_screenname(), account.getAccountId())) {
                actions.remove(MUTE_USER);
            } else {
                actions.remove(UNMUTE_USER);
            }
        }

        // remove reply to all if there is none
        if (!showReplyAll() && currentStatus.in_reply_to_status_id <= 0 && currentStatus.retweeted_status_id <= 0 && currentStatus.getQuotedId()<=0) {
            // Reply-to-all is kept if the tweet mentions anyone, or if it is a reply, a retweet or
            // a quote, because reply() has a branch for each of those cases.
            actions.remove(REPLY_TO_ALL);
        }
        // Quoting is offered only for public tweets that are not themselves quotes.
        if (!currentStatus.is_public || currentStatus.getQuotedId() > 0) {
            // also, quote not possible if tweet protected or already quoting
            actions.remove(QUOTE);
        }
        // A null or EMPTY_REMOTE_IMAGE result means no preview was found, and then all three media
        // actions are removed in the else branch.
        final ImagePreviewHelper.RemoteImage remoteImage = TweetActionsDialog.processMediaUrl(currentStatus);
        if (remoteImage != null && remoteImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE ) {
            final String url = remoteImage.getSourceUrl();
            if (url != null) {
                // A preview URL that points at one of these video hosts removes all three media
                // actions. A Twitter picture keeps download and copy-image but drops copy-video.
                if (ImagePreviewHelper.isYoutubeVideo(url) ||
                        ImagePreviewHelper.isPosibleInstagramVideo(url) ||
                        ImagePreviewHelper.isPosiblePeriscopeVideo(url) ||
                        ImagePreviewHelper.isPosibleMobyVideo(url) ||
                        ImagePreviewHelper.isPosibleVineVideo(url)) {
                    actions.remove(DOWNLOAD_PICTURE);
                    actions.remove(COPY_IMAGE_URL);
                    actions.remove(COPY_VIDEO_URL);
                } else if (ImagePreviewHelper.isTwitterPicture(url)){
                    actions.remove(COPY_VIDEO_URL);
                }
            }
        } else {
            actions.remove(DOWNLOAD_PICTURE);
            actions.remove(COPY_IMAGE_URL);
            actions.remove(COPY_VIDEO_URL);
        }

        // The attached media entities narrow the choice again: one video keeps only copy-video,
        // one non-video drops copy-video, and two or more also drop copy-video.
        final MediaEntity[] mediaEntities = currentStatus.mediaEntities;
        if (mediaEntities.length == 1) {
            if (mediaEntities[0] instanceof VideoEntity) {
                actions.remove(DOWNLOAD_PICTURE);
                actions.remove(COPY_IMAGE_URL);
            } else {
                actions.remove(COPY_VIDEO_URL);
            }
        } else if (mediaEntities.length > 1) {
            actions.remove(COPY_VIDEO_URL);
        }

        ListView lv = (ListView)findViewById(R.id.tweet_list);
        lv.setAdapter(new TweetActionsAdapter(frag, R.layout.tweet_action_item, actions, this));
        // A null divider removes the separator lines between rows; the RTL helper then adjusts the
        // list for right-to-left layouts.
        lv.setDivider(null);
        RTLModeHelper.setRTLModeToView(lv);
    }

    /**
     * Finds a preview image in three passes: attached media entities first, then StringSpanInfo
     * link spans, then bare web addresses in the text. imgPreviewUrl only records whether a usable
     * image was found, and the later passes check it to decide whether to run. The result may be
     * null, EMPTY_REMOTE_IMAGE or a real image.
     */
    public static ImagePreviewHelper.RemoteImage processMediaUrl(CommunicationEntity t) {
        String imgPreviewUrl = null;
        ImagePreviewHelper.RemoteImage img = null;
        StringUrlSpan detail = t.getDisplayText();
        URLSpan[] urlSpans = detail.getSpans();

        // Collects the media URLs already tried, so the span pass doesn't look up the same link a
        // second time.
        List<String> previewedMediaUrl = new ArrayList<String>();

        // First of all, then check if it is entity based tweet
        if (t instanceof Tweet) {
            Tweet t2 = (Tweet)t;
            MediaEntity[] mediaEntities = t2.getMediaEntities();
            if (mediaEntities != null) {
                for (MediaEntity mediaUrlInTweet : mediaEntities) {

                    // img is overwritten for every entity, so after this loop it holds the last
                    // entity's result. imgPreviewUrl keeps the first non-empty one. With two
                    // entities where only the first has a preview, imgPreviewUrl is set, img ends
                    // as EMPTY_REMOTE_IMAGE, and the third pass is skipped.
                    img = ImagePreviewHelper.getPreviewImage(mediaUrlInTweet.getMediaUrl(),
                            200);
                    if (img != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                        if (imgPreviewUrl == null) {
                            imgPreviewUrl = img.getImgName();
                        }
                    }
                    previewedMediaUrl.add(mediaUrlInTweet.getMediaUrl());
                }
            }
        }

        // Now let's check for other urls
        for (URLSpan uSpan : urlSpans) {

            // Only StringSpanInfo spans that were not already tried are looked up, and a result is
            // taken only while img is still null. The first span with a preview therefore wins,
            // and the spans are used only when the entity pass set no img.
            boolean linkPreviewed = previewedMediaUrl.contains(uSpan.getURL());
            if (!linkPreviewed && uSpan instanceof StringSpanInfo) {

                ImagePreviewHelper.RemoteImage spanImg = ImagePreviewHelper.getPreviewImage(uSpan.getURL(),
                        200);
                if (spanImg != ImagePreviewHelper.EMPTY_REMOTE_IMAGE && img == null) {
                    if (imgPreviewUrl == null) {
                        imgPreviewUrl = spanImg.getFullImageUrl();
                    }
                    img = spanImg;
                }
            }
        }

        // if still no url, then let's check for image urls without http/s:
        if (imgPreviewUrl == null) {

            Pattern p = MyLinkify.WEB_URL_PATTERN2;
            Matcher m = p.matcher(t.getText());

            while (m.find()) {

                // Each failed attempt also overwrites img, so if every match fails the method
                // returns EMPTY_REMOTE_IMAGE rather than an earlier value.
                img = ImagePreviewHelper.getPreviewImage("http://" + m.group(),
                        200);
                if (img != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                    if (imgPreviewUrl == null) {
                        imgPreviewUrl = img.getImgName();
                        break;
                    }
                }
            }
        }
        return img;
    }

    @Override
    public void onClick(View v) {

        // v is the row view from TweetActionsAdapter.getView, whose tag is the ViewHolder; its
        // text is the label the dialog set.
        final TweetActionsAdapter.ViewHolder evh = (TweetActionsAdapter.ViewHolder)v.getTag();
        String action = evh.actionText.getText().toString();

        SingleTweetFragment frg = (SingleTweetFragment)frag;

        if (action.equals(REPLY_TO_ALL)) {

            reply(true);

        } else if (action.equals(BLOCK_USER)) {

            // With more than one signed-in account, the user first picks which account blocks the
            // author; with one account, the block runs at once.
            final ArrayList<TwitterAccount> accounts = twApiPlus.getAccounts();

            if (accounts.size() > 1) {
                    AccountDialog accountDialog = new AccountDialog(frg.getActivity()) {
                    @Override
                    public void onSelectListener(int position) {
                        // The chosen position is mapped to an account order index before the list
                        // lookup, and that account is then set on the Twitter API before blockuser
                        // runs.
                        TwitterAccount acc = accounts.get(twApiPlus.getAccountOrderIdFromAccountId(position));
                        twApiPlus.getTwitterApi().setAccount(acc);

                        if (currentStatus != null) {
                            frg.blockuser(currentStatus.user_screenname, currentStatus.user.id);
                        }

                        dismiss();
                    }

                    @Override
                    public void onCancelListener() {

                    }
                };
                accountDialog.show();
            } else {
                try {
                    if (currentStatus != null && frg != null) {
                        frg.blockuser(currentStatus.user_screenname, currentStatus.user.id);
                    }
                } catch (Exception e) {
                    UCLogger.e(TAG, "NPE", e);
                }
            }
            // Runs on both paths, so this dialog closes right after the account picker is shown,
            // without waiting for a choice.
            dismiss();
        } else if (action.equals(UNBLOCK_USER)) {
            frg.unblockuser(currentStatus.user_screenname, currentStatus.user.id);
            dismiss();
        } else if (action.equals(DOWNLOAD_PICTURE)) {
            frg.downloadPicture();
            dismiss();
        } else if (action.equals(UNFOLLOW_USER)) {
            // Unfollow passes the sender id as the user id, while block and unblock pass the
            // embedded user object's id.
            frg.unfollow(currentStatus.getUser_screenname(), currentStatus.getSender_id());
            dismiss();
        } else if (action.equals(MUTE_USER)) {
            frg.mute("@" + currentStatus.getUser_screenname(), true);
            dismiss();
        } else if (action.equals(UNMUTE_USER)) {
            frg.mute("@" + currentStatus.getUser_screenname(), false);
            dismiss();
        } else if (action.equals(QUOTE)) { // quote tweet
            if (currentStatus == null) {
                return;
            }

            // Parses the tweet's preview metadata so the quote box can show the quoted tweet's
            // link preview next to its display text.
            final TweetMetadata tweetMetadata = new TweetMetadata().parse(frg.getActivity(), currentStatus);
            ActivityHelper.showTweetBoxQuoted(frg.getActivity(), null, -1L, currentStatus.account_id, -1, null, null,
                    currentStatus.getDisplayText().toString(), currentStatus.id, currentStatus.user_name, currentStatus.user_screenname,
                    tweetMetadata.getPreviewMetadada());

            AnalyticsHelper.trackEvent("tweet", "quote_tweet");

            dismiss();
        } else if (action.equals(COPY_IMAGE_URL)) {
            // Copy-image and copy-video both run the same handler; which URL it copies is decided
            // inside TwitterHandler from the tweet.
            TwitterHandler.tweetCopyMediaUrl(getContext(), currentStatus);
            dismiss();
        } else if (action.equals(COPY_VIDEO_URL)) {
            TwitterHandler.tweetCopyMediaUrl(getContext(), currentStatus);
            dismiss();
        }

    }

    /**
     * Opens the tweet box to reply to the current tweet. With replyAll the ids
     * of the mentioned users are passed along as well.
     */
    private void reply(boolean replyAll) {

        // Builds the reply prefix. The author is added unless the author is one of the signed-in
        // accounts, then each mention in prefix plus text is added unless it names a signed-in
        // account. For author "ann" and text "@bob @me hi", where "me" is signed in, the result is
        // "@ann @bob ". Duplicates are not removed.
        String reply = "";
        boolean be_owner = false;

        ArrayList<TwitterAccount> accounts = twApiPlus.getAccounts();

        for (TwitterAccount acc : accounts) {
            if (currentStatus.user_screenname.equals(acc.getUsername())) {
                be_owner = true;
            }
        }

        if (!be_owner) {
            reply += "@" + currentStatus.user_screenname + " ";
        }

        Matcher mentions = TwitterApiPlus.USER_MATCHER.matcher(currentStatus
                .getPrefix() + currentStatus.getText());

        // stops at the first match that is too short to be a username
        while (mentions.find() && mentions.group().trim().length() > 1) {
            String username = mentions.group();

            boolean mention_owner = false;

            for (TwitterAccount acc : accounts) {

                if (username.trim().equals("@" + acc.getUsername())) {
                    mention_owner = true;
                }
            }

            if (!mention_owner) {
                reply += username.trim() + " ";
            }
        }

        // Trimming removes the trailing separator from the last name, then one space is added back
        // so typing starts after it; with no names the prefix becomes a single space.
        reply = reply.trim();

        reply += " ";

        String repToIdsStatus = null;
        // onClick only calls this with true. The false branch opens the box without reply ids or
        // mention entities.
        if (replyAll) {

            MentionEntity[] ents = currentStatus.getMentions();

            if (ents != null && ents.length > 0) {

                repToIdsStatus = "";

                // Joins the mentioned user ids with commas, so ids 11 and 22 give "11,22". The
                // value stays null when the tweet has no mentions.
                for (MentionEntity repToUId : ents) {

                    if (repToIdsStatus.length() > 0) {
                        repToIdsStatus += ",";
                    }

                    repToIdsStatus += repToUId.getId();
                }
            }

            // Checked before the plain-retweet branch. Quoted retweets must address both screen
            // names and add the sender id to the reply ids.
            if (currentStatus.retweeted_status_id > 0 && currentStatus.getQuotedId() > 0) {

                     // Adds the sender id after ", ", so "11,22" becomes "11,22, 33" with sender
                     // 33, or just "33" when there were no mentions.
                     repToIdsStatus = repToIdsStatus == null?"" + currentStatus.sender_id:repToIdsStatus+", "+currentStatus.sender_id;
                    ActivityHelper.showTweetBox(frag.getActivity(),
                            "@" + currentStatus.retweeted_screenname +", @"+ currentStatus.user_screenname, currentStatus.id,
                            currentStatus.account_id, -1, null, "@" + currentStatus.user_screenname + ": " + currentStatus.getText(),
                            repToIdsStatus, currentStatus.getMentions());
            } else if (currentStatus.retweeted_status_id > 0) {

                // A retweet addresses both the retweeter and the original author, unless both
                // screen names are the same, in which case it addresses one.
                if (!currentStatus.retweeted_screenname.equals(currentStatus.user_screenname)) {
                    ActivityHelper.showTweetBox(frag.getActivity(),
                            "@" + currentStatus.retweeted_screenname +", @"+ currentStatus.user_screenname, currentStatus.id,
                            currentStatus.account_id, -1, null, "@" + currentStatus.user_screenname + ": " + currentStatus.getText(),
                            repToIdsStatus, currentStatus.getMentions());
                } else {
                    ActivityHelper.showTweetBox(frag.getActivity(),
                            "@" + currentStatus.retweeted_screenname, currentStatus.id, currentStatus.account_id, -1, null, "@" + currentStatus.user_screenname + ": " + currentStatus.getText(),
                            repToIdsStatus, currentStatus.getMentions());
                }
            } else if (currentStatus.getQuotedId() > 0) {
                // A quote tweet addresses only its author but still passes the mention ids.
                ActivityHelper.showTweetBox(frag.getActivity(),
                        "@" + currentStatus.user_screenname, currentStatus.id, currentStatus.account_id, -1, null, "@" + currentStatus.user_screenname + ": " + currentStatus.getText(),
                        repToIdsStatus, currentStatus.getMentions());
            } else {
                // For a plain tweet, the box gets the prefix built above and no reply ids.
                ActivityHelper.showTweetBox(frag.getActivity(),
                        reply, currentStatus.id, currentStatus.account_id, -1, null, "@" + currentStatus.user_screenname + ": " + currentStatus.getText(),
                        null, currentStatus.getMentions());
            }
        } else {
            ActivityHelper.showTweetBox(frag.getActivity(),
                    reply, currentStatus.id, currentStatus.account_id, -1, null, "@" + currentStatus.user_screenname + ": " + currentStatus.getText(),
                    null);
        }

        // Tracked as reply_all whichever branch opened the box, including the plain-reply branch.
        AnalyticsHelper.trackEvent("tweet", "reply_all");

        dismiss();
    }

}
