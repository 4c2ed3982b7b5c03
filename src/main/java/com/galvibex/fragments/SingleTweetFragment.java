package com.galvibex.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.tabs.TabLayout;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.squareup.picasso.GlideTools;
import com.galvibex.R;
import com.galvibex.SingleTweetActivity;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.activity.LocationActivity;
import com.galvibex.activity.UberSocialBaseActivity;
import com.galvibex.async.AbsAsyncTask;
import com.galvibex.async.CheckQuotedTweetTask;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.dialog.AccountDialog;
import com.galvibex.dialog.AreYouSureDialog;
import com.galvibex.dialog.DialogFactory;
import com.galvibex.dialog.TweetActionsDialog;
import com.galvibex.dialog.TweetDialog;
import com.galvibex.dialog.TweetDialogAnonymous;
import com.galvibex.fragments.base.BaseSwipeToRefreshFragment;
import com.galvibex.fragments.preview.BasePreviewFragment;
import com.galvibex.fragments.preview.BaseVideoPreviewFragment;
import com.galvibex.fragments.preview.EmbeddedHtmlPreviewFragment;
import com.galvibex.fragments.preview.ImagePreviewFragment;
import com.galvibex.fragments.preview.VideoPreviewFragment;
import com.galvibex.fragments.preview.YoutubePreviewFragment;
import com.galvibex.fragments.preview.common.BaseFetcher;
import com.galvibex.fragments.preview.instagram.HTMLUrlFetcher;
import com.galvibex.fragments.preview.periscope.UrlFetcher;
import com.galvibex.fragments.uberbarfragments.FavoriteFragment;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.BlockedUsersCache;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.helper.RTLModeHelper;
import com.galvibex.helper.TweetMetadata;
import com.galvibex.helper.UIHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.helper.util.FileUtils;
import com.galvibex.misc.RuntimeCache;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.BroadcastHelper;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.net.legacytasks.TMIApi;
import com.galvibex.net.legacytasks.TwitlongerApi;
import com.galvibex.net.legacytasks.TwitterHandler;
import com.galvibex.net.tasks.ConversationLoader;
import com.galvibex.net.tasks.conversation.OnConversationLoadedListener;
import com.galvibex.service.BackgroundService;
import com.galvibex.ui.ImageCache;
import com.galvibex.ui.StringUrlSpan;
import com.galvibex.ui.adapter.ConversationAdapter;
import com.galvibex.ui.adapter.GalleryPagerAdapter;
import com.galvibex.ui.adapter.RetweetedByAdapter;
import com.galvibex.ui.adapter.TweetAdapter;
import com.galvibex.ui.drawable.RoundedCornerInvertedDrawable;
import com.galvibex.ui.thumbnails.ThumbnailHelper;
import com.galvibex.ui.widgets.AlertDialog;
import com.galvibex.ui.widgets.gesture.GestureImageView;
import com.solronex.async.AsyncTask;
import com.solronex.async.LoadMoreResult;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.TimeFormatUtils;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.MentionEntity;
import com.solronex.model.twitter.TweetEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.net.api.twitter.TwitterException;
import com.solronex.ui.MyLinkify;
import com.solronex.ui.MyURLSpan;
import com.solronex.ui.StringSpanInfo;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own click, long-click and dialog-dismiss listener, as the preview fragments' state
 * listener, and as the target CheckQuotedTweetTask reports a missing quoted tweet to, so most UI
 * callbacks in the layout land in this class.
 */
public class SingleTweetFragment extends BaseSwipeToRefreshFragment implements View.OnClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnDismissListener, BasePreviewFragment.OnStateChangedListener, CheckQuotedTweetTask.QuotedTwittNotFoundListener {
	/**
	 * Request code passed to requestPermissions in downloadPicture and matched again in
	 * onRequestPermissionsResult, which retries the download when the permission is granted.
	 */
	private static final int REQUEST_SDCARD_ACCESS = 0;
	/**
	 * Intent extra key read by stateChangedReceiver; only the value TWEET_STATE_REPLIED triggers
	 * any work there.
	 */
	public static final String TWEET_STATE = "TWEET_STATE";
	public static final String TWEET_STATE_REPLIED = "TWEET_STATE_REPLIED";
    public static final String EXTRA_USER = "EXTRA_USER";
    private static final int BLOCK_USER_MENU_ID = 200;
    private static final int OPEN_IN_BROWSER_MENU_ID = 206;
    private static final int SAVE_IMAGE_MENU_ID = 207;
    /**
     * Only OPEN_IN_BROWSER_MENU_ID and COLLAPSE_VIEW_ID are added in onCreateOptionsMenu and
     * handled in onOptionsItemSelected; the collapse item is also the "handle" that showHandle and
     * hideHandle toggle.
     */
    private static final int COLLAPSE_VIEW_ID = 208;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that constructed it;
	 * scheduleTimelineRefresh uses it for its delayed broadcast.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set through updateTweet or replaced by updateTweetInfo; most entry points return early while
	 * it is null.
	 */
	private Tweet currentTweet = null;
    /**
     * Set by UpdateContentAsyncTask when the tweet's author matches one of the stored accounts;
     * setFollowButton then hides the follow button whatever isFollowing holds.
     */
    boolean isMe = false;
	private boolean isBlocked = false;
	/**
	 * Integer code from isFriendship, copied out of the task bundles. onClick and setFollowButton
	 * treat 0 as "show follow button, clicking follows" and 1 or 3 as "hide it, clicking
	 * unfollows"; any other value leaves both untouched.
	 */
	private int isFollowing = 0;
	private TextView userName;
    private TextView date;
	private TextView realName;
	private ImageView icon;
	private ImageView protectedIcon;
	private TextView quotedScreenname;
	private TextView quotedText;
    private TextView source;
	private ImageView verifiedIcon;
	private Button btnFollow;
	private View mBirdLogo;
	/**
	 * Resolved from the theme in onViewCreated before initView runs, because initControls tints
	 * the verified and protected icons with it.
	 */
	private int iconTint;
	/**
	 * Remote image chosen by downloadPicture; its full URL and name, not the checked imageUrl
	 * string, are what FileUtils downloads.
	 */
	private ImagePreviewHelper.RemoteImage firstImage = null;
	private RuntimeCache cache = RuntimeCache.getInstance();
	private TextView tweetText;
	private RelativeLayout mHeaderInfo;
	private ImageButton btnReply;
	private ImageButton btnReTweet;
	private ImageButton btnFavorite;
	private ImageButton btnShare;
	private ImageButton btnMore;
	private GestureImageView pictureView_holder;
	private ImageView videoPreview;
	private WebView webView;
	/**
	 * When true, fillTweetInfo calls toggleHeader once after the tabs are built, flipping the
	 * header's visibility.
	 */
	public boolean hideDetails = false;
	private View btnUserInfoProfile;
	private View quoteImageOverlay;
	private TextView quotedUsername;
	private View quoteImagePreviewHolder;
	private ImageView quoteImgPreview;
	private MenuItem mCollapseMenuItem;
    /**
     * Page number handed to LoadMoreRetweetsAsyncTask; selectTab resets it to 1 for a fresh
     * retweets list and the task increments it after each successful page.
     */
    private int retweetsPage;
	private User user;
	/**
	 * Set only by enableConversationViewMode. It makes showContent build the conversation list
	 * instead of the tweet details, makes onResume re-run showContent, and turns updateContent
	 * into a no-op.
	 */
	private boolean conversationViewModeEnabled;
    private ViewPager galleryPager;
    private Button videoBtn;
    private FrameLayout videoView;
    private FrameLayout previewView;
    private RelativeLayout list_holder;
	private Menu menu;
	/**
	 * Fragment shown in the preview_fragment container; each replacement gets a timestamped tag so
	 * it never collides with the previous one.
	 */
	private BasePreviewFragment mPreviewFragment;
    /**
     * Fragment placed in the videoView container by initVideo, separate from mPreviewFragment so
     * both containers can hold their own player.
     */
    private BasePreviewFragment mVideoPreviewFragment;

    /**
     * Action built from this class's package name; onAttach registers stateChangedReceiver for it
     * with LocalBroadcastManager.
     */
    public static final String TWEET_STATE_CHANGED = SingleTweetFragment.class.getPackage().getName() + ".TWEET_STATE_CHANGED";
	/**
	 * Replaced by initTabs with the parsed pictures, videos and web pages of the current tweet;
	 * handleUrl and getCurrentMediaLink read its picture list afterwards.
	 */
	private TweetMetadata metadata = new TweetMetadata();
	/**
	 * Zero equals Typeface.NORMAL, so the StyleSpan built from it in getPosibleMediaUrls adds no
	 * bold or italic.
	 */
	int highlightStyleFlag = 0;
	/**
	 * Last tab the user opened; initTabs reselects it after the strip is rebuilt, falling back to
	 * the first tab when it is null or no longer present.
	 */
	private TabIds tabToSelect = null;
	private boolean readyToPlay = false;

	/**
	 * setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected here;
	 * setRetainInstance(false) means the fragment is rebuilt, not kept, across configuration
	 * changes.
	 */
	public SingleTweetFragment() {
		setHasOptionsMenu(true);
		setRetainInstance(false);
	}

	/**
	 * params[0] is the screen name and params[1] the user id as a string, because the task's
	 * varargs are Strings. The block call and the local tweet purge run in the background; a
	 * failure is broadcast and returns null, which the post step turns into an error toast.
	 */
	private static class BlockUserAsyncTask extends BaseAsyncTask<String, Bundle> {

        public BlockUserAsyncTask(SingleTweetFragment fragment) {
            super(fragment);
        }

        @Override
        protected Bundle doInBackground(String... params) {
            String screenName = params[0];
			try {
			    TwitterApiPlus api = fragmentRef.get().twitterApi;
                api.getTwitterApi().blockUser(screenName);
                api.removeAllTweetsByUsername(screenName);
                // Invalidated before buildUserBundle queries BlockedUsersCache.isBlocked for the
                // returned bundle.
                BlockedUsersCache.invalidate();
                return buildUserBundle(screenName, params[1]);
            } catch (Exception e) {
                NetworkManager.broadcastError(fragmentRef.get(), e, fragmentRef.get().getActivity());
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecuteManaged(SingleTweetFragment fragment, Bundle result) {
            super.onPostExecuteManaged(fragment, result);
            fragment.hideProgressBar();
            Activity activity = fragment.getActivity();

            // On success isBlocked is forced to true rather than read from the bundle, the
            // author's stored tweets are purged once more, and scheduleTimelineRefresh sends the
            // timeline update two seconds later.
            if (result != null) {
                showToast(
                    String.format("%s %s %s",
                        activity.getText(R.string.info_user_blocked_1),
                        fragment.currentTweet.user_screenname,
                        activity.getText(R.string.info_user_blocked_2)
                    )
                );

                fragment.twitterApi.removeAllTweetsByUsername(fragment.currentTweet.user_screenname);
                fragment.isBlocked = true;
                fragment.isFollowing = result.getInt("is_following", 0);
                fragment.scheduleTimelineRefresh();
            } else {
                showToast("Some error occured while blocking!");
            }
        }

        /**
         * Runs through the base task's progress step and additionally plays the theme's mute
         * sound.
         */
        @Override
        protected void showProgressIfNeeded(SingleTweetFragment fragment) {
            super.showProgressIfNeeded(fragment);
            fragment.uberSocialTheme.playMuteSound(fragment.getActivity());
        }
    }

	/**
	 * Same parameter layout as BlockUserAsyncTask. Unlike the block task, the post step takes both
	 * the username and is_blocked from the returned bundle.
	 */
	private static class UnblockUserAsyncTask extends BaseAsyncTask<String, Bundle> {

        public UnblockUserAsyncTask(SingleTweetFragment fragment) {
            super(fragment);
        }

        @Override
        protected Bundle doInBackground(String... params) {
            String screenName = params[0];
            try {
                TwitterApiWrapper api = fragmentRef.get().twitterApi.getTwitterApi();
                api.unblockUser(screenName);
                BlockedUsersCache.invalidate();

                return buildUserBundle(screenName, params[1]);
            } catch (Exception e) {
                e.printStackTrace();
                NetworkManager.broadcastError(fragmentRef.get(), e, fragmentRef.get().getActivity());
                return null;
            }
        }

        @Override
        protected void onPostExecuteManaged(SingleTweetFragment fragment, Bundle result) {
            super.onPostExecuteManaged(fragment, result);
            fragment.hideProgressBar();

            if (result != null) {
                String user = result.getString("username");
                // Both halves of the toast come from CrashAvoidanceHelper.getText; if either is
                // null the toast is skipped but the state fields are still updated.
                CharSequence u1 = CrashAvoidanceHelper.getText(fragment, R.string.info_user_unblocked_1);
                CharSequence u2 = CrashAvoidanceHelper.getText(fragment, R.string.info_user_unblocked_2);
                if (u1 != null && u2 != null) {
                    showToast(u1 + " " + user + " " + u2);
                }
                fragment.isBlocked = result.getBoolean("is_blocked");
                fragment.isFollowing = result.getInt("is_following", 0);
                fragment.scheduleTimelineRefresh();
            } else {
                showToast("Some error occured while unblocking!");
            }
        }
    }

	/**
	 * Calls befriend in the background and stores the returned User in the bundle under
	 * BUNDLE_USER next to the fields from buildUserBundle, so the post step can choose the message
	 * from it.
	 */
	private static class FollowAsyncTask extends BaseAsyncTask<String, Bundle> {
        private static final String BUNDLE_USER = "user";

        public FollowAsyncTask(SingleTweetFragment fragment) {
            super(fragment);
        }

        @Override
        protected Bundle doInBackground(String... params) {
            String screenName = params[0];

            try {
                User mResult = fragmentRef.get().twitterApi.getTwitterApi().befriend(screenName);
                Bundle out = buildUserBundle(screenName, params[1]);
                out.putParcelable(BUNDLE_USER, mResult);

                return out;

            } catch (Exception e) {
                e.printStackTrace();
                NetworkManager.broadcastError(fragmentRef.get(), e, fragmentRef.get().getActivity());
                return null;
            }
        }

        @Override
        protected void onPostExecuteManaged(SingleTweetFragment fragment, Bundle result) {
            super.onPostExecuteManaged(fragment, result);
            if (result == null) {
                showToast("Some error occured while following!");
            } else {
                fragment.isBlocked = result.getBoolean("is_blocked");
                fragment.isFollowing = result.getInt("is_following", 0);
                fragment.setFollowButton();

                User mResult = result.getParcelable(BUNDLE_USER);
                // A returned user without a name selects the "already following" message, where
                // replaceAll substitutes the screen name for %s (for example "x %s" with "abc"
                // becomes "x abc"); otherwise the "now following" message is shown and the
                // timeline refresh is scheduled.
                if (mResult.name == null) {
                    CharSequence text = CrashAvoidanceHelper.getText(fragment, R.string.suggested_users_already_follwing);
                    if (text != null) {
                        showToast(text.toString().replaceAll("%s", mResult.screenName));
                    }
                } else {
                    CharSequence text = CrashAvoidanceHelper.getText(fragment, R.string.info_now_following);
                    if (text != null) {
                        showToast(text + " " + mResult.screenName);
                    }
                    fragment.scheduleTimelineRefresh();
                }
            }
        }

        @Override
        protected void showProgressIfNeeded(SingleTweetFragment fragment) {
            super.showProgressIfNeeded(fragment);
            fragment.uberSocialTheme.playFollowSound(fragment.getActivity());
        }
    }

	/**
	 * The author's locally stored tweets are removed before breakFriendship is called, then
	 * buildUserBundle reads the new friendship state; the screen name is copied under
	 * BUNDLE_USERNAME for the toast.
	 */
	private static class UnfollowAsyncTask extends BaseAsyncTask<String, Bundle> {
        private static final String BUNDLE_USERNAME = "username";

        public UnfollowAsyncTask(SingleTweetFragment fragment) {
            super(fragment);
        }

        @Override
        protected Bundle doInBackground(String... params) {
            SingleTweetFragment fragment = fragmentRef.get();
            try {
                fragment.twitterApi.removeAllTweetsByUsername(params[0]);
                fragment.twitterApi.getTwitterApi().breakFriendship(params[0]);
                Bundle result = buildUserBundle(params[0], params[1]);
                result.putString(BUNDLE_USERNAME, params[0]);

                return result;
            } catch (Exception e) {

                UCLogger.i("UnFollowTask EXCEPTION", ": " + e.toString());
                e.printStackTrace();
                // Passes isRefreshing() through so the error broadcast knows whether a swipe
                // refresh is in progress.
                NetworkManager.broadcastError(fragment, e, fragment.getActivity(), fragment.isRefreshing());
                return null;
            }
        }

        @Override
        protected void onPostExecuteManaged(SingleTweetFragment fragment, Bundle result) {
            super.onPostExecuteManaged(fragment, result);
            // On success the header is refilled and setFollowButton re-evaluates the button from
            // the freshly read isFollowing.
            if (result != null) {
                CharSequence text = CrashAvoidanceHelper.getText(fragment, R.string.info_unfollow);
                if (text != null) {
                    showToast(text.toString() + " " + result.getString(BUNDLE_USERNAME) + ".");
                }
                fragment.scheduleTimelineRefresh();

                fragment.isBlocked = result.getBoolean("is_blocked");
                fragment.isFollowing = result.getInt("is_following", 0);
                fragment.fillUserInfo();
                fragment.setFollowButton();

            } else {
                showToast("Some error occured while following!");
            }
        }

        @Override
        protected void showProgressIfNeeded(SingleTweetFragment fragment) {
            super.showProgressIfNeeded(fragment);
            // Guarded because the fragment or its theme may be gone by the time the progress step
            // runs.
            if (fragment != null && fragment.uberSocialTheme != null) {
                fragment.uberSocialTheme.playUnfollowSound(fragment.getActivity());
            }
        }
    }

	/**
	 * Does nothing without a current tweet; the numeric id is turned into a string so both values
	 * fit the task's String varargs.
	 */
	public void blockuser(String screenname, long userid) {
		if (currentTweet != null) {
            new BlockUserAsyncTask(this).execute(screenname, String.valueOf(userid));
		}
	}

	/**
	 * Converts using xdpi, the physical horizontal density, divided by DENSITY_DEFAULT (160), not
	 * the logical density. Example: xdpi 320 and 12 dp give 12 × 2 = 24 px, the gallery page
	 * margin set in initView.
	 */
	public int dpToPx(int dp) {
		float px = dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
		return Math.round(px);
	}

	/**
	 * Without the storage permission a rationale dialog appears: OK requests it (the result comes
	 * back to onRequestPermissionsResult, which calls this again) and Cancel shows
	 * showPermissionWarning. With the permission the image is chosen and downloaded
	 * asynchronously.
	 */
	public void downloadPicture() {
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
            builder.setMessage(R.string.sdcard_permission_request_save)
                .setTitle(R.string.sdcard_permission_request_title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_SDCARD_ACCESS);
                        AnalyticsHelper.trackEvent("permission/SDCARD", AnalyticsHelper.asMap("permission", "allow"));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showPermissionWarning();
                        AnalyticsHelper.trackEvent("permission/SDCARD", AnalyticsHelper.asMap("permission", "later"));
                    }
                });
            builder.create().show();

        } else {
            String imageUrl;
            // Tweets with media entities download the picture currently shown (getCurrentMediaLink
            // follows the gallery page); otherwise the first URL in the text and the media link
            // extracted from the tweet are used.
            if (currentTweet.mediaEntities.length > 0) {
                imageUrl = getCurrentMediaLink();
                firstImage = ImagePreviewHelper.getPreviewImage(imageUrl, 200);
            } else {
                imageUrl = BaseSwipeToRefreshFragment.getFirstUrl(currentTweet.getDisplayText()).trim();
                firstImage = CommunicationEntity.extractMediaLink(currentTweet);
            }
            // An empty URL skips the download silently; no toast or dialog is shown.
            if (!TextUtils.isEmpty(imageUrl)) {
                try {
                    CrashAvoidanceHelper.showToast(getActivity(), CrashAvoidanceHelper.getText(getActivity(), R.string.info_downloading_media));
                    FileUtils.downloadFile(firstImage.getFullImageUrl(), firstImage.getImgName(), getActivity(), new FileUtils.DownloadFileListener() {
                        @Override
                        public void onError(int errorCode) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.dialog_title_error);
                            // An error code of 0 selects the not-enough-space message; any other
                            // code selects the generic download error.
                            if (errorCode == 0) {
                                builder.setMessage(R.string.dialog_not_enough_space_for_download);
                            } else {
                                builder.setMessage(R.string.dialog_download_unknown_error);
                            }
                            builder.setPositiveButton(R.string.ok, null);
                            CrashAvoidanceHelper.showDialog(builder.create());
                        }

                        @Override
                        public void downloadFinished() {
                            CrashAvoidanceHelper.showToast(getActivity(), CrashAvoidanceHelper.getText(getActivity(), R.string.info_download_finished));

                        }
                    });
                } catch (Exception e) {
                    UCLogger.e("SingleTweetFragment", "error downloading image from tweet", e);
                }
            }
        }
	}

	/**
	 * Only the confirmation dialog is shown here; FollowAsyncTask starts from the Runnable when
	 * the user confirms, and the null argument gives the other button no action.
	 */
	public void follow(String screenName, long id) {
		AreYouSureDialog.createAreYouSureDialog(
				getActivity(),
				CrashAvoidanceHelper.getString(this, R.string.menu_profile_follow),
				new Runnable() {
					@Override
					public void run() {
                        new FollowAsyncTask(SingleTweetFragment.this).execute(screenName, String.valueOf(id));
					}
				},
				null
		).show();
	}

	/**
	 * Paired with the unregister in onDetach, so the receiver lives as long as the fragment is
	 * attached to an activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

        LocalBroadcastManager.getInstance(activity).registerReceiver(stateChangedReceiver, new IntentFilter(TWEET_STATE_CHANGED));
	}

	/**
	 * The profile area and avatar are matched by view identity, the buttons by id. The avatar's
	 * tag holds the Tweet set in initControls or loadUserImage; a missing or non-Tweet tag makes
	 * the click do nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(btnUserInfoProfile) && currentTweet != null) {
            ActivityHelper.showProfile(getActivity(), currentTweet.user_screenname, currentTweet.account_id);
        } else if (v.equals(icon)) {
            Object tagObj = v.getTag();
			if (tagObj == null || !(tagObj instanceof Tweet)) return;

			Tweet tweet = (Tweet) tagObj;
            ActivityHelper.showProfile(getActivity(), tweet.user_screenname, tweet.account_id);
        } else if (v.getId() == R.id.btnFollow) {
            // With more than one stored account the user picks one first; the selection sets the
            // API's active account before follow runs, so the follow is made from that account.
            final ArrayList<TwitterAccount> accounts = twitterApi.getAccounts();
            UberSocialApplication app = ((UberSocialApplication) getActivity().getApplication());

            if (this.isFollowing == 0) {
                app.getSoundThemePlayer().playFollow();
                if (accounts.size() > 1) {
                    new AccountDialog(getActivity()) {
                        @Override
                        public void onSelectListener(int which) {
                            // The dialog reports an account id, which
                            // getAccountOrderIdFromAccountId maps to an index into the accounts
                            // list.
                            TwitterAccount account = accounts.get(twitterApi.getAccountOrderIdFromAccountId(which));
                            twitterApi.getTwitterApi().setAccount(account);
                            follow(currentTweet.user_screenname, currentTweet.user.id);
                            dismiss();
                        }

                        @Override
                        public void onCancelListener() {

                        }
                    }.show();
                } else {
                    follow(currentTweet.user_screenname, currentTweet.user.id);
                }
            } else if (this.isFollowing == 1 || this.isFollowing == 3) {
                app.getSoundThemePlayer().playUnfollow();
				unfollow(currentTweet.user_screenname, currentTweet.user.id);
			}
        } else if (v.getId() == R.id.btnReply) {
            replyToTweet();
        } else if (v.getId() == R.id.btnReTweet) {
            retweet();
        } else if (v.getId() == R.id.btnFavorite) {
            if (currentTweet != null) {
                if (currentTweet.favorite) {
                    unfavoriteTweet();
                } else {
                    favoriteTweet();
                }
            }
        } else if (v.getId() == R.id.btnShare) {
            TwitterHandler.tweetShare(getActivity(), currentTweet, null);
        } else if (v.getId() == R.id.btnMore) {
            // Extra actions go to TweetActionsDialog, which reports back through
            // uiInteractionListener.
            new TweetActionsDialog(this, currentTweet, uiInteractionListener).show();
        }
    }

	/**
	 * Rebuilt whenever updateOptionMenu invalidates the menu. The collapse item's icon and title
	 * describe the action it will take: a visible header offers collapse, a hidden one offers
	 * expand.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		boolean expanded = mHeaderInfo.getVisibility() == View.VISIBLE;
		int icon = expanded ? R.drawable.ic_menu_collapse
                            : R.drawable.ic_menu_expand;

		int title = expanded ? R.string.singletweet_collapse
                             : R.string.singletweet_expand;

        mCollapseMenuItem = menu.add(0, COLLAPSE_VIEW_ID, 0, title).setIcon(icon);
        MenuItemCompat.setShowAsAction(mCollapseMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

		// With no tabs hideHandle hides the collapse item again and shows the bottom spacer in its
		// place.
		if (tabs.getTabCount() == 0) {
			hideHandle();
        }
		// web preview shown or tweet contains a link => offer open in browser
		if (webView.getVisibility() == View.VISIBLE || (currentTweet != null && MyLinkify.WEB_URL_PATTERN2.matcher(currentTweet.getText()).find())) {
            // Opens BaseSwipeToRefreshFragment.getFirstUrl of the display text when chosen, not
            // the page loaded in the web view.
            MenuItem openURL = menu.add(0, OPEN_IN_BROWSER_MENU_ID, 0, R.string.menu_open_in_browser).setIcon(R.drawable.ic_menu_browser);
            MenuItemCompat.setShowAsAction(openURL, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

    /**
     * Inflated without a parent, so the layout root's layout_* attributes are not applied from the
     * container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_singletweetfragment, null);
    }

	@Override
	public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // Cleared so toggleHeader, showHandle and hideHandle do not touch an item from a destroyed
        // menu; all three skip a null item.
        mCollapseMenuItem = null;
    }

	@Override
	public void onDetach() {
        // Unregisters before super.onDetach(), while getActivity() still returns the host activity
        // used for LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateChangedReceiver);
        super.onDetach();
    }

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only TweetDialog dismissals are handled; their performedAction code decides in
		// handleDialogResult whether the empty view is needed.
		if (dialog instanceof TweetDialog) {
			handleDialogResult(((TweetDialog) dialog).performedAction);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Positions include list header views. Example: with one header, i = 3 becomes adapter
		// item 2; a long press on the header gives a negative value and is consumed without
		// action.
		i -= getListView().getHeaderViewsCount();
		if (i < 0) return true;
		Object item = getListAdapter().getItem(i);
		if (item instanceof Tweet) {
			showTweetDialog((Tweet) item);
		}
		return true;
    }

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		position -= getListView().getHeaderViewsCount();
		if (position < 0) return;

		// Users open their profile, tweets open a new SingleTweetActivity; other item types are
		// ignored.
		Object item = getListAdapter().getItem(position);

		String screenName = null;
		if (item instanceof User) {
			screenName = ((User) item).getScreenName();
        } else if (item instanceof Tweet) {
			openTweet((Tweet) item);
			return;
		}

		if (screenName == null) return;

        UberSocialApplication app = ((UberSocialApplication) getActivity().getApplication());
        // With the application available, the profile is opened for the account currently active
        // in the cached API.
        if (app != null) {
            ActivityHelper.showProfile(getActivity(), screenName, app.getCachedApi().getAccount().getAccountId());
        } else {
            ActivityHelper.showProfile(getActivity(), screenName);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Without a tweet every item, including the collapse toggle, goes to the superclass.
		if (currentTweet == null) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case OPEN_IN_BROWSER_MENU_ID: {
                String firstOtherUrl = BaseSwipeToRefreshFragment.getFirstUrl(currentTweet.getDisplayText());

                // A null first URL is normalised to "" so trim() can run; an empty result still
                // returns true without opening anything.
                if (TextUtils.isEmpty(firstOtherUrl)) {
                    firstOtherUrl = "";
                }
                firstOtherUrl = firstOtherUrl.trim();

                if (!TextUtils.isEmpty(firstOtherUrl)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(firstOtherUrl));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Marks the view intent with this app's package name as the browser
                    // application id.
                    i.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                    try {
                        // A direct ACTION_VIEW is tried first, then a chooser, and only when both
                        // fail is the no-clients toast shown.
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        try {
                            startActivity(Intent.createChooser(i, "..."));
                        } catch (ActivityNotFoundException e1) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.no_clients_found), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return true;
            }
            case COLLAPSE_VIEW_ID: {
                toggleHeader(item);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onPause() {
        super.onPause();
        // Cancels a retweeter page load still running, so its result is not applied while the
        // fragment is paused.
        consumeAsyncTask(loadingMoreRetweetsAsyncTask);
    }

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Hides the spinner and invalidates the menu so onCreateOptionsMenu can offer the browser item
	 * for the loaded preview.
	 */
	@Override
	public void onPreviewLoadFinished(BasePreviewFragment preview, String youtbeId) {
        hideProgressBar();

        updateOptionMenu();
    }

    @Override
    public void onClicked() {

    }

	@Override
	public void onRefresh(boolean loadMore) {
        // A plain refresh (loadMore false) re-runs updateContent; loadMore true extends whichever
        // list loadingMoreMode names.
        super.onRefresh(loadMore);
        if (currentTweet == null) return;

        if (loadMore) {
            switch (loadingMoreMode) {
                case RETWEET:
                    // The casts rely on selectTab or executeEnableConversationViewMode having
                    // installed the adapter that matches loadingMoreMode.
                    if (((RetweetedByAdapter) getListAdapter()).canLoadMore()) {
                        // For a retweet the original status id is queried, otherwise the tweet's
                        // own id. Example: retweeted_status_id 0 uses getId(); 555 uses 555.
                        LoadMoreRetweetsAsyncTask.LoadingMoreRetweersParam param = new LoadMoreRetweetsAsyncTask.LoadingMoreRetweersParam(retweetsPage,
                                currentTweet.retweeted_status_id <= 0 ? currentTweet.getId() : currentTweet.retweeted_status_id);
                        loadingMoreRetweetsAsyncTask = new LoadMoreRetweetsAsyncTask(this);
                        loadingMoreRetweetsAsyncTask.execute(param);
                    } else {
                        // With no more pages the swipe indicator is stopped without starting a
                        // task.
                        setRefreshCompleted();
                    }
                    break;

                case CONVERSATION:
                    if (((ConversationAdapter) getListAdapter()).isCanLoadMore()) {
                        loadConversation();
                    }
                    break;

                case OTHER:
                default:
                    break;
            }
        } else {
            updateContent();
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_SDCARD_ACCESS) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial
            // and shows the warning.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadPicture();
                AnalyticsHelper.trackEvent("permission/SDCARD", AnalyticsHelper.asMap("permission", "granted"));
            } else {
                showPermissionWarning();
                AnalyticsHelper.trackEvent("permission/SDCARD", AnalyticsHelper.asMap("permission", "denied"));
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	@Override
	public void onResume() {
        super.onResume();

        // Conversation mode redraws on every resume; the normal view is refreshed by onStart
        // instead.
        if (conversationViewModeEnabled) {
            showContent();
        }
    }

	@Override
	public void onStart() {
        super.onStart();
        // Starts the server refresh each time the fragment becomes visible.
        updateContent();
        AnalyticsHelper.trackEvent("config/display", AnalyticsHelper.asMap("auto-collapse", prefs.isAutoCollapseTweetView() ? "Yes" : "No"));
    }

	@Override
	public void onStateChanged(BasePreviewFragment f) {
	}

	@Override
	public void onTwittNotFound() {
        // The quoted section is shown even though the tweet is missing, with a blank name and the
        // not-found text.
        quoteHolder.setVisibility(View.VISIBLE);
        quotedScreenname.setText("");
        quotedText.setText(R.string.tweet_not_found_string);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Stored first because initView, initControls and the fill methods look up every view
		// through mainView.
		mainView = view;

        final Resources.Theme theme = getActivity().getTheme();

        // Colors are resolved before initView, which paints the rounded-corner overlay with
        // primaryColor and whose initControls tints icons with iconTint.
        primaryColor = getColorFromTheme(theme, R.attr.colorPrimary);
        quoteUsernameColor = getColorFromTheme(theme, android.R.attr.textColorPrimaryInverse);
        quoteTextColor = getColorFromTheme(theme, android.R.attr.textColorPrimaryInverse);
		appHighlightColor = new ForegroundColorSpan(quoteUsernameColor);
        appHighlightColor = new ForegroundColorSpan(quoteUsernameColor);
        quoteDisplaynameColor = getColorFromTheme(theme, android.R.attr.textColorSecondaryInverse);
        iconTint = getColorFromTheme(theme, android.R.attr.textColorPrimaryInverse);

        initView();
		webProgressBar = (ProgressBar) mainView.findViewById(R.id.progressweb);
		progressBar = (ProgressBar) mainView.findViewById(R.id.progress);
		mHeaderInfo = (RelativeLayout) mainView.findViewById(R.id.tweet_header);

		// The list view may not exist in the inflated layout, so the long-click listener is
		// attached only when it does.
		if (getListView() != null) {
            getListView().setOnItemLongClickListener(this);
        }

        // Looked up after initView because none of the work done there touches the tab strip.
        tabs = (TabLayout) view.findViewById(R.id.tabs);
        tabs.setBackgroundColor(primaryColor);
        tabs.setSelectedTabIndicatorHeight(getActivity().getResources().getDimensionPixelSize(R.dimen.default_title_indicator_footer_indicator_height));
	}

	/**
	 * Returns the raw data field; the return value of resolveAttribute is not checked, so an
	 * unresolved attribute yields the TypedValue default of 0.
	 */
	public static int getColorFromTheme(Resources.Theme theme, @AttrRes int attr) {
		TypedValue value = new TypedValue();
		theme.resolveAttribute(attr, value, true);
		return value.data;
	}

	/**
	 * Never forces a reload, so an existing YouTube preview is reused instead of being replaced.
	 */
	void showPreview(PREVIEW_TYPE type, final String url) {
	    showPreviewContent(type, url, false);
    }

    /**
     * VIDEO picks a preview by URL host: YouTube directly, while Instagram, Periscope, Moby and
     * Vine first fetch page data asynchronously and commit their fragment from the callback. Other
     * video URLs use the tweet's first media entity; IMAGE shows an image preview. Transactions
     * use commitAllowingStateLoss, which lets them run after state is saved at the cost of not
     * being restored.
     */
    void showPreviewContent(PREVIEW_TYPE type, final String url, boolean shouldSelect) {
		FragmentTransaction ft;
		switch (type) {
            case VIDEO:
                if (ImagePreviewHelper.isYoutubeVideo(url)) {
                    // With shouldSelect false an existing YouTube preview is kept and only the
                    // load-finished handling runs.
                    if ((mPreviewFragment != null) && (mPreviewFragment instanceof YoutubePreviewFragment) && !shouldSelect) {
                        onPreviewLoadFinished(mPreviewFragment, url);
                        return;
                    }
                    mPreviewFragment = YoutubePreviewFragment.instantiate(getActivity(), "video" + System.currentTimeMillis(), SingleTweetFragment.this);
                    mPreviewFragment.setUrl(url);
                    ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.preview_fragment, mPreviewFragment);
                    ft.commitAllowingStateLoss();
                    break;
                } else if (ImagePreviewHelper.isPosibleInstagramVideo(url)) {
                    // The fetch callbacks may run after the fragment has left its activity, so
                    // each checks getActivity() before starting a transaction.
                    HTMLUrlFetcher.getInstance().fetch(null, url, new BaseFetcher.OnHtmlFetchedListener() {
                        @Override
                        public void onFail() {
                            mPreviewFragment = ImagePreviewFragment.instantiate(getActivity(), "img" + System.currentTimeMillis(), SingleTweetFragment.this);
                            mPreviewFragment.setUrl(url);
                            if (getActivity() == null) return;
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.preview_fragment, mPreviewFragment);
                            ft.commitAllowingStateLoss();
                        }

                        @Override
                        public void onSuccess(BaseFetcher.ViewHolder holder, HashMap<String, Object> boundle) {
                            // A "video" entry builds a video preview from the fetched image and
                            // video URLs; without one, or when the fetch gives no bundle data, an
                            // image preview of the "image" entry is shown.
                            if ((boundle != null) && boundle.containsKey("video")) {
                                mPreviewFragment = VideoPreviewFragment.instantiate(getActivity(), "video" + System.currentTimeMillis(), SingleTweetFragment.this);
                                ((BaseVideoPreviewFragment) mPreviewFragment).setMediaEntity(new VideoEntity((String) boundle.get("image"), (String) boundle.get("video")));
                            } else {
                                mPreviewFragment = ImagePreviewFragment.instantiate(getActivity(), "img" + System.currentTimeMillis(), SingleTweetFragment.this);
                                mPreviewFragment.setUrl((String) boundle.get("image"));
                            }
                            if (getActivity() == null) return;
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.preview_fragment, mPreviewFragment);
                            ft.commitAllowingStateLoss();

                        }
                    });
                    // Asynchronous branches return here, so modifyMenu does not run for them.
                    return;
                } else if (ImagePreviewHelper.isPosiblePeriscopeVideo(url)) {
                    UrlFetcher.getInstance().fetch(null, url, new BaseFetcher.OnHtmlFetchedListener() {
                        @Override
                        public void onFail() {
                            hideProgressBar();
                            getActivity();
                        }

                        @Override
                        public void onSuccess(BaseFetcher.ViewHolder holder, HashMap<String, Object> boundle) {

                            if (boundle != null && boundle.containsKey("video")) {
                                mPreviewFragment = VideoPreviewFragment.instantiate(getActivity(), "video" + System.currentTimeMillis(), SingleTweetFragment.this);
                                // Fetched cookies are handed to the video preview when the bundle
                                // includes them.
                                if (boundle.containsKey("cookies")) {
                                    HashMap cookies = (HashMap) boundle.get("cookies");
                                    ((VideoPreviewFragment) mPreviewFragment).setCookies(cookies);
                                }
                                ((BaseVideoPreviewFragment) mPreviewFragment).setMediaEntity(new VideoEntity((String) boundle.get("image"), (String) boundle.get("video")));
                            } else {
                                mPreviewFragment = ImagePreviewFragment.instantiate(getActivity(), "img" + System.currentTimeMillis(), SingleTweetFragment.this);
                                mPreviewFragment.setUrl(url);
                            }

                            if (getActivity() == null) return;
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.preview_fragment, mPreviewFragment);
                            ft.commitAllowingStateLoss();
                        }
                    });

                    return;

                } else if (ImagePreviewHelper.isPosibleMobyVideo(url) || ImagePreviewHelper.isPosibleVineVideo(url)) {
                    BaseFetcher fetcher;
                    if (ImagePreviewHelper.isPosibleMobyVideo(url)) {
                        fetcher = com.galvibex.fragments.preview.moby.UrlFetcher.getInstance();
                    } else {
                        fetcher = com.galvibex.fragments.preview.vine.UrlFetcher.getInstance();
                    }

                    fetcher.fetch(null, url, new BaseFetcher.OnHtmlFetchedListener() {
                        @Override
                        public void onFail() {
                            hideProgressBar();
                            getActivity();
                        }

                        @Override
                        public void onSuccess(BaseFetcher.ViewHolder viewHolder, HashMap<String, Object> boundle) {

                            // Checks "video", then "html", then "image"; if none is present the
                            // previous mPreviewFragment is committed again.
                            if (boundle.containsKey("video")) {
                                mPreviewFragment = VideoPreviewFragment.instantiate(getActivity(), "video" + System.currentTimeMillis(), SingleTweetFragment.this);
                                ((BaseVideoPreviewFragment) mPreviewFragment).setMediaEntity(new VideoEntity((String) boundle.get("image"), (String) boundle.get("video")));
                            } else if (boundle.containsKey("html")) {
                                mPreviewFragment = EmbeddedHtmlPreviewFragment.instantiate(getActivity(), "video" + System.currentTimeMillis(), SingleTweetFragment.this);
                                mPreviewFragment.setUrl((String) boundle.get("html"));
                            } else if (boundle.containsKey("image")) {
                                mPreviewFragment = ImagePreviewFragment.instantiate(getActivity(), "img" + System.currentTimeMillis(), SingleTweetFragment.this);
                                mPreviewFragment.setUrl((String) boundle.get("image"));
                            }

                            if (getActivity() == null) return;
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.replace(R.id.preview_fragment, mPreviewFragment);
                            ft.commitAllowingStateLoss();
                        }
                    });

                    return;

                }

                // Falls back to the tweet's own first media entity, which this cast requires to be
                // a VideoEntity.
                mPreviewFragment = VideoPreviewFragment.instantiate(getActivity(), "video" + System.currentTimeMillis(), SingleTweetFragment.this);
                ((BaseVideoPreviewFragment) mPreviewFragment).setMediaEntity((VideoEntity) currentTweet.getMediaEntities()[0]);
                ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.preview_fragment, mPreviewFragment);
                ft.commitAllowingStateLoss();

                break;

            case IMAGE:
                mPreviewFragment = ImagePreviewFragment.instantiate(getActivity(), "img" + System.currentTimeMillis(), SingleTweetFragment.this);
                mPreviewFragment.setUrl(url);
                ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.preview_fragment, mPreviewFragment);
                ft.commitAllowingStateLoss();
                try {
                    // Forces the image fragment to attach immediately; a failure is only logged.
                    getActivity().getSupportFragmentManager().executePendingTransactions();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }

        // Reached only by the synchronous YouTube, media-entity and image paths.
        modifyMenu();
    }

	/**
	 * invalidateOptionsMenu makes the system call onCreateOptionsMenu again; if the method is
	 * missing at runtime, opening and closing the menu is used to refresh it instead.
	 */
	private void updateOptionMenu() {
		Activity activity = getActivity();
		if (activity == null) {
            return;
        }
		try {
			activity.invalidateOptionsMenu();
        } catch (NoSuchMethodError err) {
			activity.openOptionsMenu();
			activity.closeOptionsMenu();
		}
	}

	private void modifyMenu() {
        // Nothing is done until both a preview fragment and the stored menu exist.
        if (mPreviewFragment == null || menu == null) { return; }
        if (mPreviewFragment instanceof ImagePreviewFragment) {
            showOption(R.string.menu_download_picture);
        } else {
            hideOption(R.string.menu_download_picture);
        }
    }

	protected void replyToTweet() {
		if (currentTweet == null) {
            return;
        }

        AnalyticsHelper.trackEvent("tweet", "reply");

        MentionEntity[] mentions = currentTweet.getMentions();
        String mentionIds = null;
        if (mentions != null && mentions.length > 0) {
            mentionIds = "";
            for (TweetEntity me : mentions) {
                if (mentionIds.length() > 0) {
                    mentionIds += ",";
                }
                mentionIds += me.getOwnerId();
            }
        }

        if (currentTweet.retweeted_screenname != null && currentTweet.getQuotedId() > 0) {
            if (mentionIds == null) {
                mentionIds = "" + currentTweet.sender_id;
            } else {
                mentionIds += ", " + currentTweet.sender_id;
            }
            // In that case the reply targets the retweeted status when its id is positive,
            // otherwise the tweet itself.
            ActivityHelper.showTweetBox(getContext(), "@" + currentTweet.user_screenname, ((currentTweet.retweeted_status_id > 0) ? currentTweet.retweeted_status_id : currentTweet.id), currentTweet.account_id, -1, null, "@" + currentTweet.user_screenname + ": " + currentTweet.getText(), mentionIds, currentTweet.getMentions());
        } else {
            ActivityHelper.showTweetBox(getContext(), "@" + currentTweet.user_screenname, currentTweet.id, currentTweet.account_id, -1, null, "@" + currentTweet.user_screenname + ": " + currentTweet.getText(), mentionIds, currentTweet.getMentions());
        }
    }

	protected void retweet() {
		if (currentTweet == null)
            return;

        // With several accounts the user picks the retweeting account; with one, a confirmation
        // dialog uses the cached API's active account.
        final UberSocialApplication app = ((UberSocialApplication) getActivity().getApplication());
        if (app.getCachedApi().getAccounts().size() > 1) {
            new AccountDialog(getActivity()) {
                @Override
                public void onSelectListener(int which) {
                    TwitterAccount account = app.getCachedApi().getAccounts().get(app.getCachedApi().getAccountOrderIdFromAccountId(which));
                    TwitterHandler.reTweet(app, getActivity(), currentTweet, account, uiInteractionListener);
                    dismiss();
                }

                @Override
                public void onCancelListener() {

                }
            }.show();

        } else {
            DialogFactory.createRetweetAreYouSureDialog(getActivity(), currentTweet, app.getCachedApi().getAccount(), uiInteractionListener).show();
        }
        // Tracked as soon as the dialog is shown, whether or not the retweet is finally made.
        AnalyticsHelper.trackEvent("tweet", "retweet");
    }

    /**
     * Returns false only without a tweet; true means the request was handed to TwitterHandler, not
     * that it succeeded.
     */
    protected boolean favoriteTweet() {
        if (currentTweet == null) {
            return false;
        }

        UberSocialApplication app = ((UberSocialApplication) getActivity().getApplication());
        AnalyticsHelper.trackEvent("tweet", "favorite");
        // The message is resolved before the asynchronous call, so onDone needs no resource lookup
        // of its own.
        final String s = getString(R.string.info_added_to_likes);
        TwitterHandler.makeFavorite(app, getActivity(), currentTweet, uiInteractionListener, null, new TwitterHandler.ActionListener() {
            @Override
            public void onDone() {
                CrashAvoidanceHelper.showToast(getActivity(), s);
                // The icon is refreshed from currentTweet.favorite as it stands when onDone runs.
                toggleFavoriteButton();
            }
        });
        return true;
    }

	protected boolean unfavoriteTweet() {
		if (currentTweet == null) return false;
		UberSocialApplication app = ((UberSocialApplication) getActivity().getApplication());
        AnalyticsHelper.trackEvent("tweet", "unfavorite");
		final String s = getString(R.string.info_removed_liked);
        // Mirror of favoriteTweet, using destroyFavorite and the removed-like message.
        TwitterHandler.destroyFavorite(app, getActivity(), currentTweet, uiInteractionListener, null, new TwitterHandler.ActionListener() {
            @Override
            public void onDone() {
                CrashAvoidanceHelper.showToast(getActivity(), s);
                toggleFavoriteButton();
            }
        });
		return true;
	}

	protected void showTweetDialog(Tweet selectedTweet) {
		if (getActivity() == null) return;
		// Only lists backed by a TweetAdapter get the dialog; dismissing it leads to onDismiss and
		// handleDialogResult.
		if (!(getListAdapter() instanceof TweetAdapter)) return;

		TweetDialog dlg = new TweetDialog(getActivity(), selectedTweet, uiInteractionListener);
		dlg.setTweetAdapter((TweetAdapter) getListAdapter());
		dlg.setOnDismissListener(this);
		dlg.show();
	}

    public void unfollow(String screename, long id) {

        // Same confirmation pattern as follow; UnfollowAsyncTask starts only when the user
        // confirms.
        AreYouSureDialog.createAreYouSureDialog(
                getActivity(),
                CrashAvoidanceHelper.getString(this, R.string.menu_profile_unfollow),
                new Runnable() {
                    @Override
                    public void run() {
                        new UnfollowAsyncTask(SingleTweetFragment.this).execute(screename, String.valueOf(id));
                    }
                },
                null).show();
    }

    /**
     * Unlike follow and unfollow, this runs the task directly without a confirmation dialog.
     */
    public void unblockuser(String screename, long id) {
        new UnblockUserAsyncTask(this).execute(screename, String.valueOf(id));
    }

    void scheduleTimelineRefresh() {
        // After 2000 ms a local UBERSOCIAL_UPDATE_TIMELINE broadcast is sent; any exception, such
        // as from the fragment having lost its activity during the delay, is only logged.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(GalvibexClient.UBERSOCIAL_UPDATE_TIMELINE);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);
                } catch (Exception e) {
                    UCLogger.i("SingleTweetFragment", "Switched on/off very fast? View was not visible any more");
                }
            }
        }, 2000);
    }

    public void updateTweet(long id) {

        // Refetches the tweet off the UI thread. A TwitterException leads to the deleted-message
        // dialog; a null result without an exception does nothing visible.
        new AsyncTask<Long, Void, Tweet>() {
            // Carries the background exception to onPostExecute, since doInBackground can only
            // return the tweet or null.
            TwitterException ex = null;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressBar();
            }

            @Override
            protected Tweet doInBackground(Long... params) {
                try {
                    return UberSocialApplication.getApp().getCachedApi().getTwitterApi().getTweet(params[0]);
                } catch (TwitterException e) {
                    ex = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Tweet result) {
                super.onPostExecute(result);
                hideProgressBar();
                if (result == null) {
                    if (ex != null) {
                        Activity activity = getActivity();
                        if (activity == null) return;
                        androidx.appcompat.app.AlertDialog.Builder dlg = new androidx.appcompat.app.AlertDialog.Builder(activity);
                        dlg.setMessage(R.string.info_message_deleted)
                                .setCancelable(false)
                                .setIcon(R.drawable.appicon_ut)
                                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        Activity a = getActivity();
                                        // Inside SingleTweetActivity the screen closes; when
                                        // embedded elsewhere the fragment shows the deleted text
                                        // as its empty state.
                                        if (a instanceof SingleTweetActivity) {
                                            a.finish();
                                        } else {
                                            setEmptyText(R.string.info_message_deleted);
                                            showEmptyViews();
                                            hideRetryButton();
                                        }
                                    }
                                });

                        dlg.create().show();
                    }
                } else {
                    // initControls runs after updateTweet so the avatar tag and click handlers
                    // refer to the new tweet.
                    updateTweet(result);
                    initControls();
                }
            }
        }.execute(id);
    }

    public void updateTweet(Tweet tweet) {
        currentTweet = tweet;

        // When not attached the tweet is only stored; onStart's updateContent renders it later.
        if (isAdded())
            updateContent();
    }

    public void updateTweetInfo(final long id) {
        // Refetches the tweet for fresh counts. When a local copy exists, the copy's retweet
        // fields are reused if the server copy lacks them, the merged tweet is written back, a
        // favourite-state broadcast is sent and the retweets tab is re-rendered.
        new AsyncTask<Long, Void, Tweet>() {
            TwitterException ex = null;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressBar();
            }

            @Override
            protected Tweet doInBackground(Long... params) {
                try {
                    return UberSocialApplication.getApp().getCachedApi().getTwitterApi().getTweet(params[0]);
                } catch (TwitterException e) {
                    ex = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Tweet result) {
                super.onPostExecute(result);
                hideProgressBar();
                if (result != null) {
                    currentTweet = result;
                    TwitterApiPlus apiPlus = SingleTweetFragment.this.twitterApi;
                    final Tweet cachedTweet = apiPlus.getTweet(currentTweet.getId());
                    if (currentTweet != null && cachedTweet != null) {
                        // Example: server retweeted_status_id 0 and cached 77 makes the tweet take
                        // 77 with the cached retweeter names.
                        if ((currentTweet.retweeted_status_id <= 0 && cachedTweet.retweeted_status_id >= 0)) {
                            currentTweet.retweeted_status_id = cachedTweet.retweeted_status_id;
                            currentTweet.retweeted_screenname = cachedTweet.retweeted_screenname;
                            currentTweet.retweeted_username = cachedTweet.retweeted_username;
                        }
                    }

                    if (cachedTweet != null) {
                        // The second argument is 1 for mentions and -1 otherwise; the auto-expand
                        // preference is passed along.
                        apiPlus.insertTweet(currentTweet, currentTweet.isMention ? 1 : -1, UberSocialApplication.getApp().getPrefs().isEnableTwitlongerAutoExpand(), apiPlus.getAccount().getAccountId());
                        Intent i = new Intent(FavoriteFragment.TWEET_STATE_CHANGED);
                        i.putExtra("FAVORITE_STATE_LIKE_STATUS", "FAVORITE_STATE_LIKED");
                        i.putExtra("account", apiPlus.getAccount().getAccountId());
                        i.putExtra("tweet", result);
                        LocalBroadcastManager.getInstance(UberSocialApplication.getApp().getApplicationContext()).sendBroadcast(i);
                        // renderTabs adds the retweets tab if the refreshed retweet count is now
                        // non-zero.
                        if (isAdded()) renderTabs();
                    }
                }
            }
        }.execute(id);
    }

    private void updateWebProgressBar(int progress) {
        // Called from the web view's progress callback with values from 0 to 100.
        webProgressBar.setProgress(progress);
    }

    public void mute(String username, boolean mute) {
        // Requires the host to be an UberSocialBaseActivity; muting opens its mute picker,
        // unmuting its dialog for the active account.
        if (mute) {
            ((UberSocialBaseActivity) getActivity()).showUserToMute(username, "tweet details", null);
        } else {
            ((UberSocialBaseActivity) getActivity()).
                    showUnMuteDialog(username, twitterApi.getTwitterApi().getAccount().getAccountId(), "tweet details", null);
        }
    }

	protected void handleDialogResult(int performedAction) {
		// The callback is invoked directly with a null message rather than posted; it only shows
		// the empty views once the adapter has no items left.
		Handler.Callback callback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				ListAdapter adapter = getListAdapter();
				if (adapter != null && adapter.isEmpty()) {
					showEmptyViews();
                }
                return true;
            }
		};

		// Unfavourite has no break, so it also runs the deletion block. The callback only shows the empty
		// views, so the second run changes nothing further.
		switch (performedAction) {
            case TweetDialogAnonymous.PERFORMED_UNFAVOURITE: {
                callback.handleMessage(null);
            }
            case TweetDialogAnonymous.PERFORMED_ITEM_DELETION: {
                callback.handleMessage(null);
            }
		}
	}

	@Override
	protected void showContent() {
		UCLogger.d("SingleTweetFragment", "showTweet");
        handleColorTheming();

		if (conversationViewModeEnabled) {
            executeEnableConversationViewMode();
		} else {
            fillTweetInfo();
            fillUserInfo();
        }
	}

	protected void toggleHeader(MenuItem item) {
		// Header visibility flips before toShow is read, so toShow describes the new state.
		mHeaderInfo.setVisibility((mHeaderInfo.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
		final boolean toShow = mHeaderInfo.getVisibility() == View.VISIBLE;
        // The visible picture view is re-initialised and the gallery adapter notified after the
        // header changes the space left below it.
        if (pictureView_holder != null) {
            if (pictureView_holder.getVisibility() == View.VISIBLE) {
                pictureView_holder.init();
            }
        }

        if (galleryPager != null) {
            final PagerAdapter adapter = galleryPager.getAdapter();
            if (adapter != null) {
                galleryPager.getAdapter().notifyDataSetChanged();
            }
        }

		// A null item, before onCreateOptionsMenu or after onDestroyOptionsMenu, still lets the
		// views toggle; only the icon update is skipped.
		if (item == null) return;

		if (toShow) {
            item.setIcon(R.drawable.ic_menu_collapse);
            item.setTitle(R.string.singletweet_collapse);
        } else {
            item.setIcon(R.drawable.ic_menu_expand);
            item.setTitle(R.string.singletweet_expand);
		}
	}

	void applyTextSizes() {
		// Sizes come from the live-preview preferences: the real name is 2 sp larger and quoted
		// text 70%. Example: size 15 gives a real name of 17 sp and quoted text of 10.5 sp; the
		// date uses dip instead of sp.
		source.setTextSize(TypedValue.COMPLEX_UNIT_SP, getPrefs().getLivePreviewSmallFontSize());
		realName.setTextSize(TypedValue.COMPLEX_UNIT_SP, getPrefs().getLivePreviewFontSize() + 2);
		userName.setTextSize(TypedValue.COMPLEX_UNIT_SP, getPrefs().getLivePreviewFontSize());
		quotedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, getPrefs().getLivePreviewFontSize() * 0.7f);
		quotedScreenname.setTextSize(TypedValue.COMPLEX_UNIT_SP, getPrefs().getLivePreviewFontSize() * 0.7f);
		tweetText.setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.getLivePreviewFontSize());
		date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getLivePreviewSmallFontSize());
		getView().requestLayout();
	}

	private void handleUrl(final String url) {
	    handleUrl(url, false);
    }

	/**
	 * Chooses how a link from the tweet is shown. Links that ImagePreviewHelper cannot turn into a
	 * preview image open in the web view and web tab; known video hosts go to showPreviewContent;
	 * other videos open in the web view with the video tab; pictures load into the picture pane or
	 * defer to the gallery.
	 */
	private void handleUrl(final String url, boolean shouldSelect) {

		// A null URL only stops the spinner.
		if (url == null) {
            hideProgressBar();
			return;
		}

		Display display = getActivity().getWindow().getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		UCLogger.d("SingleTweetFragment", "Redirecting to " + url);
        ImagePreviewHelper.RemoteImage image = ImagePreviewHelper.getPreviewImage(url, width);

        // EMPTY_REMOTE_IMAGE is a shared sentinel, so identity comparison is enough to recognise
        // "no preview".
        if (image != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
            if (ImagePreviewHelper.isYoutubeVideo(url) || ImagePreviewHelper.isPosibleInstagramVideo(url) ||
                    ImagePreviewHelper.isPosiblePeriscopeVideo(url) ||
                    ImagePreviewHelper.isPosibleMobyVideo(url) || ImagePreviewHelper.isPosibleVineVideo(url)) {
                showPreviewContent(PREVIEW_TYPE.VIDEO, url, shouldSelect);

            } else if (ImagePreviewHelper.isVideo(url)) {
                if (tabByTag(tabs, TabIds.VIDEO) != null && shouldSelect) {
                    tabByTag(tabs, TabIds.VIDEO).select();
                }
                justOpenUrl(url);
            } else {
                hideWebProgressBar();
                showProgressBar();

                // With more than one picture the gallery pager already holds them, so the
                // single-picture pane is hidden and no image is loaded here.
                if (metadata.getPictures().size() > 1) {
                    pictureView_holder.setVisibility(View.GONE);
                    if (tabByTag(tabs, TabIds.GALLERY) != null && shouldSelect) {
                        tabByTag(tabs, TabIds.GALLERY).select();
                    }

                    hideProgressBar();
                    return;
                }

                GlideTools.getGlide();
                Glide.with(this).load(image.getFullImageUrl()).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // A missing drawable falls back to showing the URL in the web view.
                        if (resource == null) {
                            justOpenUrl(url);
                            return;
                        }

                        // The cast requires Glide to deliver a BitmapDrawable.
                        pictureView_holder.setImageBitmap(((BitmapDrawable)resource).getBitmap());
                        hideProgressBar();

                    }
                });

                // The pane is made visible right away while Glide is still loading; the bitmap
                // arrives in onResourceReady.
                setViewVisibility(pictureView_holder, list_holder, webView, previewView, videoView, galleryPager, videoBtn, videoPreview);
                tabToSelect = TabIds.PICTURE;
                if (tabByTag(tabs, TabIds.PICTURE) != null && shouldSelect) {
                    tabByTag(tabs, TabIds.PICTURE).select();
                }
                hideTweetDetails(false);
            }
        } else {
            // The web tab is created once with this URL; on later calls it is only selected, and
            // only when shouldSelect asks for it.
            if (tabByTag(tabs, TabIds.WEB) == null) {
                tabs.addTab(tabs.newTab().setText("Web").setTag(new TabTag(TabIds.WEB, url)));

            } else if (tabByTag(tabs, TabIds.WEB) != null && shouldSelect) {
                tabByTag(tabs, TabIds.WEB).select();

            }

            justOpenUrl(url);
        }
	}

	void showConversation() {
        // An existing loader only redisplays its result; without one, loadConversation creates the
        // loader and starts a load.
        if (conversationLoader != null) {
            conversationLoader.show();
		} else {
			loadConversation();
        }
    }

	private void executeEnableConversationViewMode() {
		// Tabs are hidden as well, since conversation mode shows only the thread list.
		hideTweetDetails(true);
		hideWebProgressBar();
		showProgressBar();

		ConversationAdapter adapter = new ConversationAdapter(getActivity(), currentTweet, true);
		// canLoadMore and the CONVERSATION mode are set before onRefresh(true), so the refresh
		// switch reaches loadConversation.
		adapter.setCanLoadMore(true);
		setListAdapter(adapter);
		getListView().setEmptyView(mEmptyView);
        setViewVisibility(list_holder, pictureView_holder, webView, previewView, videoView, galleryPager, videoBtn);
		loadingMoreMode = LoadingMoreMode.CONVERSATION;
		onRefresh(true);
	}

	public void enableConversationViewMode() {
		// Takes effect at the next showContent call (onResume) and stops updateContent from
		// starting the server refresh.
		conversationViewModeEnabled = true;
	}

	public int getIsFollowing() {
		return isFollowing;
	}

    private void fillUserInfo() {
        UCLogger.d("SingleTweetFragment", "Filling basic user info");
        // Views are looked up by id on each call; the protected icon shows for non-public tweets.
        if (currentTweet == null) return;

        ((TextView) mainView.findViewById(R.id.realname)).setText(currentTweet.user_name);
        mainView.findViewById(R.id.ic_stat_protected).setVisibility(currentTweet.is_public ? View.GONE : View.VISIBLE);
        mainView.findViewById(R.id.verified).setVisibility(currentTweet.verified ? View.VISIBLE : View.GONE);
        ((TextView) mainView.findViewById(R.id.username)).setText("@" + currentTweet.user_screenname);

        // The avatar is loaded only when the tweet has an avatar URL for the current resolution.
        if (currentTweet.getUserAvatarForResolution() != null) {
            loadUserImage(currentTweet);
        }
    }

    private void fillTweetInfo() {
        // Read before the null check, so the preference is refreshed even when no tweet is set.
        avatarsEnabled = prefs.isAvatarsEnabled();

        if (currentTweet == null) {
            return;
        }

        if (getActivity() == null || isDetached()) return;

        // The tab listener is removed while the strip is rebuilt, so tabs added or auto-selected
        // by renderMetadata do not run selectTab before loadTabs installs the listener again.
        tabs.setOnTabSelectedListener(null);
        // Same ids as the tweetText and date fields set in initView, so these locals point at the
        // same views.
        TextView tweetText = (TextView) mainView.findViewById(R.id.tweet_text);
        TextView date = (TextView) mainView.findViewById(R.id.date);

        tweetText.setText(getPosibleMediaUrls(currentTweet, currentTweet.getDisplayText()));
        // Shows "in reply to" with the reply user when it is set and not the literal string
        // "null", otherwise "from" with the client source, after a bullet character.
        source.setText("\u2022 " + (currentTweet.reply_user != null && !currentTweet.reply_user.equals("null") ? (getString(R.string.tweet_label_in_reply_to) + " " + currentTweet.reply_user) : (getString(R.string._from_) + " " + currentTweet.source)));
        date.setText(TimeFormatUtils.getCreatedAsTimestamp(currentTweet.createdAt));
        // The task reports a missing quoted tweet through onTwittNotFound.
        new CheckQuotedTweetTask(this).execute(currentTweet);

        quotedScreenname.setTextColor(quoteDisplaynameColor);
        quotedText.setText(getPosibleQuotedMediaUrls(currentTweet));
        quotedText.setTextColor(quoteTextColor);

        // Example for the style value: italic and bold both selected give 2 + 1 = 3, the same
        // value as Typeface.BOLD_ITALIC; with the real-names preference the quoted user's name
        // leads and the @screen name follows, otherwise the order is swapped.
        if (currentTweet.getQuotedId() > 0) {
            // italic adds 2, bold adds 1
            int style = (prefs.isItalicStyleSelectedForTweets() ? 2 : 0) + (prefs.isBoldStyleSelectedForTweets() ? 1 : 0);

            String userName;
            String screenName;
            if (prefs.isEnableRealNames()) {
                userName = currentTweet.getQuotedUserName();
                screenName = "@" + currentTweet.getQuotedScreenName();
            } else {
                userName = "@" + currentTweet.getQuotedScreenName();
                screenName = currentTweet.getQuotedUserName();
            }

            CharSequence span = TweetAdapter.getSpannable(userName, screenName, style, appHighlightColor, appHighlightStyle);
            quotedScreenname.setText(span);
            quoteHolder.setVisibility(View.VISIBLE);

            // Tapping the quoted block opens the quoted tweet in a new SingleTweetActivity.
            quoteHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openStatus(currentTweet.getQuotedId());
                }
            });
        }

        if (!TextUtils.isEmpty(currentTweet.getQuotedPicture()) && avatarsEnabled) {
            // Corner radius is an eighth of 48 dp in pixels, rounded then integer-divided.
            // Example: density 2.0 gives (int) 96.5 = 96, then 96 / 8 = 12 px; density 1.5 gives
            // 72 / 8 = 9 px.
            final int roundSz = (int)((48.0f *  getResources().getDisplayMetrics().density) + 0.5f) / 8;
            quoteImageOverlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable(primaryColor, roundSz));

            quoteImagePreviewHolder.setVisibility(View.VISIBLE);
            new ThumbnailHelper(true, getActivity(), "SingleTweetFragment")
                    .processQuotedMediaUrl(
                            currentTweet.getQuotedPicture(),
                            quotedViewHoldder,
                            currentTweet.getQuotedMediaCount(),
                            true,
                            currentTweet.isQuotedVideo()
                            );
        } else {
            quoteImagePreviewHolder.setVisibility(View.GONE);
        }

        // Handlers are attached to the spans already inside the display text: @ links open a
        // profile, # links start a search, mailto links open an email chooser and other
        // StringSpanInfo links go through handleUrl.
        URLSpan[] spans = currentTweet.getDisplayText().getSpans();
        tweetText.setMovementMethod(LinkMovementMethod.getInstance());

        for (URLSpan span : spans) {
            if (span instanceof MyURLSpan) {
                MyURLSpan mSpan = (MyURLSpan) span;
                if (mSpan.getURL().startsWith("@")) {
                    mSpan.setOnClickListener(new MyURLSpan.OnClickListener() {
                        @Override
                        public void onLinkClicked(View view, String url) {
                            // Example: "@abc " is trimmed and stripped to "abc" before the profile
                            // opens.
                            String username = url.trim();
                            if (username.startsWith("@")) {
                                username = username.substring(1);
                            }
                            ActivityHelper.showProfile(getActivity(), username);
                        }
                    });

                } else if (mSpan.getURL().startsWith("#")) {
                    mSpan.setOnClickListener(new MyURLSpan.OnClickListener() {
                        @Override
                        public void onLinkClicked(View view, String url) {
                            // A search started from the standalone tweet screen closes that screen
                            // behind it.
                            ActivityHelper.performSearch(getActivity(), url);
                            if (getActivity() instanceof SingleTweetActivity) {
                                getActivity().finish();
                            }
                        }
                    });
                }
            }

            if (span instanceof StringSpanInfo) {
                final StringSpanInfo spanInfo = (StringSpanInfo) span;
                if (spanInfo.getURL().startsWith("mailto:")) {
                    spanInfo.setOnClickListener(new StringSpanInfo.OnClickListener() {
                        @Override
                        public void onLinkClicked(View v, String url) {
                            Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", url.substring(url.indexOf("mailto:") + 7), null));
                            startActivity(Intent.createChooser(email, getString(R.string.label_send)));
                        }
                    });
                } else {
                    spanInfo.setOnClickListener(new StringSpanInfo.OnClickListener() {
                        @Override
                        public void onLinkClicked(View v, String url) {
                            handleUrl(spanInfo.getURL(), true);
                        }
                    });
                }
            }
        }

        // Tabs are rebuilt each time the tweet info is filled, after the text spans are wired.
        initTabs();

        if (hideDetails) {
            toggleHeader(mCollapseMenuItem);
        }

        RTLModeHelper.setupRTLGravityToTextView(mainView, tweetText);
        RTLModeHelper.setupRTLGravityToTextView(mainView, this.source);
        RTLModeHelper.setupRTLGravityToTextView(mainView, date);
        RTLModeHelper.setupRTLGravityToTextView(mainView, quotedText);
    }

    private void initTabs() {
		// Metadata is parsed before any tab is added, because renderMetadata and later
		// getCurrentMediaLink read the new lists.
		metadata = new TweetMetadata().parse(getActivity(), currentTweet);
		Log.e("SingleTweetFragment", metadata.toString());

		renderMetadata(metadata);
		loadTabs();

		// The remembered tab wins when it still exists; otherwise the first tab is selected, which
		// runs selectTab through the listener installed by loadTabs.
		if (tabs.getTabCount() > 0) {
			if (tabToSelect == null) {
                tabs.getTabAt(0).select();
			} else if (tabByTag(tabs, tabToSelect) != null) {
                tabByTag(tabs, tabToSelect).select();
			} else  {
                tabs.getTabAt(0).select();
			}
		}

		// With no tabs the strip and collapse handle are hidden; otherwise hideTweetDetails may
		// collapse the header according to the preferences.
		if (tabs.getTabCount() == 0) {
            tabs.setVisibility(View.GONE);
			hideHandle();
		} else {
            hideTweetDetails(false);
            tabs.setVisibility(View.VISIBLE);

		}

        hideProgressBar();
    }

    private void loadTabs() {
        // Reselecting a tab also calls selectTab, so tapping the current tab runs its loading
        // again.
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectTab(tab);
                UCLogger.d("SingleTweetFragment", "Tab select: " + tab.getTag().toString());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                selectTab(tab);
                UCLogger.d("SingleTweetFragment", "Tab REselect: " + tab.getTag().toString());

            }
        });
        renderTabs();

        // Both coordinates must be non-zero, so a location with a latitude or longitude of exactly
        // 0 gets no location tab.
        if (currentTweet.latitude != 0 && currentTweet.longitude != 0 && tabByTag(tabs, TabIds.LOCATION) == null) {
            tabs.addTab(tabs.newTab().setText(getString(R.string.singletweet_location)).setTag(new TabTag(TabIds.LOCATION)));
        }

        // A refetch through updateTweetInfo runs whenever either the conversation or the retweets
        // tab is still missing.
        if (tabByTag(tabs, TabIds.CONVERSATION) == null || tabByTag(tabs, TabIds.RETWEETS) == null) {
            updateTweetInfo(currentTweet.getId());
        }

        // A reply gets the conversation tab at once; other tweets are probed with
        // loadConversation, and the tab is added only when the loader reports
        // CONVERSATION_AVAILABLE.
        if (currentTweet.in_reply_to_status_id > 0 && tabByTag(tabs, TabIds.CONVERSATION) == null) {
            tabs.addTab(tabs.newTab().setText(R.string.view_conversation).setTag(new TabTag(TabIds.CONVERSATION)));
        } else {
            loadConversation();
        }

        updateOptionMenu();
    }

    protected void selectTab(TabLayout.Tab tab) {
		// Switching to a non-web tab while a web tab exists and is not selected removes the
		// YouTube player fragment if one is held.
		if (((TabTag) tab.getTag()).tag != TabIds.WEB && tabByTag(tabs, TabIds.WEB) != null && !tabByTag(tabs, TabIds.WEB).isSelected() && youtubeFragment != null) {
            FragmentTransaction ytTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            ytTransaction.remove(youtubeFragment);
            ytTransaction.commitAllowingStateLoss();
		}

        switch (((TabTag) tab.getTag()).tag) {
            case CONVERSATION:
                tabToSelect = TabIds.CONVERSATION;
                // The conversation adapter is rebuilt only when another list mode was active, so
                // reselecting keeps the loaded thread.
                if (loadingMoreMode != LoadingMoreMode.CONVERSATION) {
                    hideWebProgressBar();
                    showProgressBar();

                    ConversationAdapter adapter = new ConversationAdapter(getActivity(), currentTweet, true);
                    adapter.setCanLoadMore(true);
                    setListAdapter(adapter);
                    getListView().setEmptyView(mEmptyView);
                    loadingMoreMode = LoadingMoreMode.CONVERSATION;
                    showConversation();
                }
                setViewVisibility(list_holder, pictureView_holder, webView, previewView, videoView, galleryPager, videoBtn, videoPreview);
                break;

            // The map image is shown in the picture pane (lp_imgpreview), sized to the display
            // width and 200 dp high; no image loads when the tweet reports no location.
            case LOCATION:
                tabToSelect = TabIds.LOCATION;
                loadingMoreMode = LoadingMoreMode.OTHER;
                webView.stopLoading();
                hideWebProgressBar();
                showProgressBar();
                try {
                    if (currentTweet.hasLocation()) {
                        setViewVisibility(pictureView_holder, list_holder, webView, previewView, videoView, galleryPager, videoPreview);
                        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();

                        String url = LocationActivity.getMapUrlForLocation(
                                currentTweet.latitude,
                                currentTweet.longitude,
                                display.getWidth(),
                                UIHelper.dpValueToPixels(getActivity(), 200)
                        );

                        final ImageView mapImage = (ImageView) mainView.findViewById(R.id.lp_imgpreview);
                        mapImage.setImageBitmap(null);

                        GlideTools.getGlide();
                        Glide.with(this).load(url).into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(final Drawable resource, final Transition<? super Drawable> transition) {
                                if (getActivity() == null) return;

                                // The bitmap is set through runOnUiThread and skipped if the
                                // fragment has already lost its activity.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mapImage.setImageBitmap(((BitmapDrawable)resource).getBitmap());
                                        hideProgressBar();
                                    }
                                });
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UCLogger.e("SingleTweetFragment", "Click on location failed", e);
                    hideProgressBar();
                }

                break;

            case PICTURE: {
                tabToSelect = TabIds.PICTURE;
                // The URL stored in the tab tag by renderMetadata is loaded; the previous bitmap
                // is cleared first so it does not show during the load.
                final String url = ((TabTag) tab.getTag()).url;

                final GestureImageView holder = (GestureImageView) mainView.findViewById(R.id.lp_imgpreview);
                holder.setImageBitmap(null);

                GlideTools.getGlide();

                Glide.with(this).load(url).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(final Drawable resource, final Transition<? super Drawable> transition) {
                        if (resource == null) {
                            justOpenUrl(url);
                            return;
                        }

                        holder.setImageBitmap(((BitmapDrawable) resource).getBitmap());
                        hideProgressBar();

                    }
                });

                setViewVisibility(pictureView_holder, list_holder, webView, previewView, videoView, galleryPager, videoBtn, videoPreview);

                break;
            }

            case VIDEO:
                tabToSelect = TabIds.VIDEO;
                // initVideo fills the videoView container before it is made visible.
                initVideo();
                setViewVisibility(videoView, pictureView_holder, list_holder, webView, previewView, galleryPager);
                hideTweetDetails(false);
                break;

            case GALLERY:
                tabToSelect = TabIds.GALLERY;
                // The pager adapter was already set by renderMetadata, so selection only switches
                // visibility.
                setViewVisibility(galleryPager, pictureView_holder, list_holder, webView, previewView, videoView, videoBtn, videoPreview);
                hideProgressBar();
                break;

            case WEB: {
                tabToSelect = TabIds.WEB;
                String url = ((TabTag) tab.getTag()).url;
                // Known video hosts get the in-app preview pane; any other page goes to the web
                // view.
                if (ImagePreviewHelper.isYoutubeVideo(url) || ImagePreviewHelper.isPosibleInstagramVideo(url) ||
                        ImagePreviewHelper.isPosiblePeriscopeVideo(url) ||
                        ImagePreviewHelper.isPosibleMobyVideo(url) || ImagePreviewHelper.isPosibleVineVideo(url)) {
                    setViewVisibility(previewView, pictureView_holder, list_holder, webView, videoView, galleryPager, videoPreview);
                    showPreview(PREVIEW_TYPE.VIDEO, url);
                    hideTweetDetails(false);
                } else {
                    setViewVisibility(webView, pictureView_holder, list_holder, previewView, videoView, galleryPager, videoBtn, videoPreview);
                    justOpenUrl(url);
                }
                break;
            }

            case YOUTUBE:
                // Records WEB as the tab to reselect rather than YOUTUBE.
                tabToSelect = TabIds.WEB;
                break;

            case RETWEETS:
                tabToSelect = TabIds.RETWEETS;
                // A new RetweetedByAdapter starts at page 1 and onRefresh(true) fetches the first
                // page; reselecting while in RETWEET mode keeps the loaded list.
                if (loadingMoreMode != LoadingMoreMode.RETWEET) {
                    UCLogger.i("SingleTweetFragment", "::retweets touched");
                    webView.stopLoading();
                    hideWebProgressBar();
                    showProgressBar();

                    RetweetedByAdapter retweetsAdapter = new RetweetedByAdapter(getActivity());
                    retweetsAdapter.setCanLoadMore(true);
                    setListAdapter(retweetsAdapter);
                    getListView().setEmptyView(mEmptyView);

                    loadingMoreMode = LoadingMoreMode.RETWEET;
                    retweetsPage = 1;
                    onRefresh(true);
                }
                setViewVisibility(list_holder, pictureView_holder, webView, previewView, videoView, galleryPager, videoBtn, videoPreview);
                break;

            default:
                break;
        }
    }

    /**
     * When thumbnails are disabled, the quoted picture URL is appended so it stays reachable.
     * Example: text "hi" and picture "p" give "hi p"; a URL already in the text is not added
     * twice.
     */
    private CharSequence getPosibleQuotedMediaUrls(Tweet currentTweet) {
        CharSequence text = currentTweet.getQuotedText();

        if (!UberSocialApplication.getApp().getPrefs().isAvatarsEnabled()) {
            if ((currentTweet.getQuotedPicture() != null) && !currentTweet.getQuotedText().contains(currentTweet.getQuotedPicture())) {
                text = text + " " + currentTweet.getQuotedPicture();
            }
        }

        return text;
    }

    protected void openStatus(long quotedId) {
        Intent intent = new Intent(getActivity(), SingleTweetActivity.class);
        // Only the id is passed, so the new screen loads the quoted tweet itself.
        intent.putExtra("EXTRA_STATUS_ID", quotedId);
        getActivity().startActivity(intent);
    }

    /**
     * Only a first media entity of type 4 or 5 is placed in the videoView container; the method
     * reports true for those types even when the container is missing.
     */
    private boolean initVideo() {
        boolean isDisplayed = false;
        if (currentTweet.mediaEntities.length > 0) {
            TweetEntity entity = currentTweet.getMediaEntities()[0];
            if (entity.getType() == 4 || entity.getType() == 5) {
                isDisplayed = true;
                if (videoView != null) {
                    mVideoPreviewFragment = VideoPreviewFragment.instantiate(getActivity(), "video" + System.currentTimeMillis(), SingleTweetFragment.this);
                    ((BaseVideoPreviewFragment) mVideoPreviewFragment).setMediaEntity((VideoEntity) entity);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.videoView, mVideoPreviewFragment);
                    ft.commitAllowingStateLoss();
                }
            }
        }
        return isDisplayed;
    }

	protected void openTweet(Tweet tweet) {
		if (getActivity() == null || tweet == null) {
            return;
		}
		Intent intent = new Intent(getActivity(), SingleTweetActivity.class);
		// Both the id and the parcelled tweet are passed, so the new screen can render before
		// refetching.
		intent.putExtra("EXTRA_STATUS_ID", tweet.id);
		intent.putExtra("EXTRA_TWEET", tweet);
		getActivity().startActivity(intent);
	}

    public void setFollowButton() {
        // The bird logo ends up visible exactly when the follow button is invisible. Example:
        // isFollowing 2 leaves the button as it was, and the logo follows that state.
        if (isMe) {
            btnFollow.setVisibility(View.INVISIBLE);
        } else {
            if (this.isFollowing == 0) {
                btnFollow.setVisibility(View.VISIBLE);
            } else if (this.isFollowing == 1 || this.isFollowing == 3) {
                btnFollow.setVisibility(View.INVISIBLE);
            }
        }

        mBirdLogo.setVisibility(btnFollow.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
    }

	private void handleColorTheming() {
		// NORMAL is 0, BOLD 1 and ITALIC 2, so both preferences together give 3, bold italic, for
		// the tweet and quoted text.
		int flags = Typeface.NORMAL;
		if (prefs.isItalicStyleSelectedForLivePreview()) {
			flags |= Typeface.ITALIC;
        }

		if (prefs.isBoldStyleSelectedForLivePreview()) {
			flags |= Typeface.BOLD;
        }

		float scaledDensity = getResources().getDisplayMetrics().density;
        float extraPadding = getResources().getDimension(R.dimen.single_view_text_addition);
        double livePreviewFontSize = Math.ceil(extraPadding / scaledDensity) + prefs.getLivePreviewFontSize();
		tweetText.setTypeface(null, flags);
		quotedText.setTypeface(null, flags);
	}

	private void initView() {
        // Same radius formula as fillTweetInfo: an eighth of 48 dp in whole pixels.
        final int roundSz = (int)((48.0f * getActivity().getResources().getDisplayMetrics().density) + 0.5f) / 8;

        webView = mainView.findViewById(R.id.webview);
		previewView = (FrameLayout) mainView.findViewById(R.id.preview_fragment);
        list_holder = (RelativeLayout) mainView.findViewById(R.id.list_holder);

		pictureView_holder = mainView.findViewById(R.id.lp_imgpreview);
		mEmptyView = mainView.findViewById(R.id.empty);

		btnFollow = mainView.findViewById(R.id.btnFollow);
		mBirdLogo = mainView.findViewById(R.id.ic_twitter_bird);
        btnReply = (ImageButton) mainView.findViewById(R.id.btnReply);
        btnReTweet = (ImageButton) mainView.findViewById(R.id.btnReTweet);
        btnFavorite = mainView.findViewById(R.id.btnFavorite);
        btnShare = mainView.findViewById(R.id.btnShare);
        btnMore = mainView.findViewById(R.id.btnMore);
        icon = (ImageView) mainView.findViewById(R.id.icon);

        videoBtn = (Button) mainView.findViewById(R.id.video_button);
        videoPreview = (ImageView) mainView.findViewById(R.id.videoPreview);
        galleryPager = (ViewPager) mainView.findViewById(R.id.mediaPager);
        // Keeps up to four pages on each side of the current one alive, so swiping through a small
        // gallery does not reload images.
        galleryPager.setOffscreenPageLimit(4);
        galleryPager.setClipToPadding(false);
        galleryPager.setPageMargin(dpToPx(12));

        videoView = mainView.findViewById(R.id.videoView);

        // Depends on primaryColor, which onViewCreated resolves before calling initView.
        mainView.findViewById(R.id.rounded_corner_overlay).setBackgroundDrawable(new RoundedCornerInvertedDrawable(primaryColor, roundSz));

        // Collects the quote views in a TweetAdapter.ViewHolder so ThumbnailHelper can fill the
        // quoted thumbnail the same way as in a list row.
        quotedViewHoldder = new TweetAdapter.ViewHolder();
        quoteHolder = mainView.findViewById(R.id.quote_holder);
        quotedViewHoldder.quoteHolder = quoteHolder;

        quotedScreenname = mainView.findViewById(R.id.quote_screen_name);
        quotedViewHoldder.quotedScreenname = quotedScreenname;

        quotedText = mainView.findViewById(R.id.quote_text);
        quotedViewHoldder.quotedText = quotedText;

        quotedUsername = mainView.findViewById(R.id.quote_username);
        quotedViewHoldder.quotedUsername = quotedUsername;

        quoteImagePreviewHolder = mainView.findViewById(R.id.quote_image_holder);
        quotedViewHoldder.quoteImagePreviewHolder = quoteImagePreviewHolder;

        quoteImgPreview = mainView.findViewById(R.id.quote_image);
        quotedViewHoldder.quoteImgPreview = quoteImgPreview;

        quoteMediaCount = mainView.findViewById(R.id.quote_media_count);
        quotedViewHoldder.quoteMediaCount = quoteMediaCount;

        quoteImageOverlay = mainView.findViewById(R.id.quote_overlay_image);
        quotedViewHoldder.quoteImagePreviewHolderOverlay = quoteImageOverlay;

        verifiedIcon = mainView.findViewById(R.id.verified);
        protectedIcon = mainView.findViewById(R.id.ic_stat_protected);
		source = mainView.findViewById(R.id.source);
		realName = mainView.findViewById(R.id.realname);
		date = mainView.findViewById(R.id.date);
		userName = mainView.findViewById(R.id.username);
        tweetText = mainView.findViewById(R.id.tweet_text);
        RTLModeHelper.setupRTLGravityToTextView(quoteHolder, quotedText);

        // Runs last, after every view field it touches has been assigned.
        initControls();
        applyTextSizes();
	}

	/**
	 * True when the text matches either shortener pattern; an exception while matching is logged
	 * and treated as false.
	 */
	private static boolean isShortenedTweet(Tweet tweet) {
		if (tweet != null) {
			try {
				if (TwitlongerApi.TWITLONGER_PATTERN.matcher(tweet.getText()).find()) return true;
				if (TMIApi.TMI_API_PATTERN.matcher(tweet.getText()).find()) return true;
			} catch (Exception e) {

				UCLogger.printStackTrace(e);
			}
		}
		return false;
	}

	/**
	 * Replaces the text with the result of the matching API's get; it is called from
	 * UpdateContentAsyncTask.doInBackground, and the second check sees text already replaced by
	 * the first.
	 */
	private static void tweetExpander(Tweet tweet) {
		if (tweet != null) {
			try {
				if (TwitlongerApi.TWITLONGER_PATTERN.matcher(tweet.getText()).find()) tweet.setText(new TwitlongerApi().get(tweet.getDisplayText()));
				if (TMIApi.TMI_API_PATTERN.matcher(tweet.getText()).find()) {
					tweet.setText(new TMIApi().get(tweet.getDisplayText()));
				}
			} catch (Exception e) {

				UCLogger.printStackTrace(e);
			}
		}
	}

    private void justOpenUrl(final String url) {
		// mailto links are not loaded in the web view; the spinner and collapse handle are hidden
		// instead.
		if (url.startsWith("mailto")) {
            hideProgressBar();
			hideHandle();
			return;
		}

		hideProgressBar();
		loadWebUrl(url);
		setViewVisibility(webView, pictureView_holder, list_holder, previewView, videoView, galleryPager, videoBtn);

        hideTweetDetails(false);
    }

    /**
     * Avatars live in the image cache folder under the tweet's avatar hash at 72 px. A non-empty
     * cached file is shown at once and refreshed when stale; otherwise ImageCache loads it, and a
     * false return shows the loading placeholder.
     */
    private void loadUserImage(Tweet tweet) {
        icon = (ImageView) mainView.findViewById(R.id.icon);

        File file = new File(UberSocialPreferences.getImageCachePath() + tweet.getAvatarHash());
        String imagePath = UberSocialPreferences.getImageCachePath() + tweet.getAvatarHash();

        if (file.exists() && file.length() > 0) {
            try {
                // Clearing the URI first makes ImageView reload even when the same file URI is set
                // again.
                icon.setImageURI(null);
                icon.setImageURI(Uri.fromFile(file));
                icon.setTag(tweet);
                icon.setOnClickListener(this);

                // cached avatars older than 170 minutes are reloaded
                long timeout = 1000L * 60 * 170;

                // The 170-minute timeout is 10,200,000 ms, compared with the file's last-modified
                // time.
                if (file.lastModified() < (System.currentTimeMillis() - timeout)) {
                    ImageCache.getImage(null, icon, imagePath, tweet.getUserAvatarForResolution(), 72, prefs.useHighResAvatars(), true, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (!ImageCache.getImage(null, icon, imagePath, tweet.getUserAvatarForResolution(), 72, prefs.useHighResAvatars(), true, true)) {
                icon.setImageDrawable(null);
                icon.setImageResource(R.drawable.ic_avatar_loading);
            }
        }
    }

    private void loadWebUrl(String url) {
		// JavaScript, zoom and a wide viewport are enabled on every call, and the web pane is
		// shown before the page starts loading.
		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        setViewVisibility(webView, list_holder, pictureView_holder, previewView, videoView, galleryPager, videoBtn);
		showWebProgressBar();

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (URLUtil.isValidUrl(url)) {
					view.loadUrl(url);
				} else {
					if (url != null && url.startsWith("market://")) {
						try {
							view.stopLoading();
							if (isAdded()) {
								view.loadUrl(url.replace("market://", "http://play.google.com/store/apps/"));
							}
							return true;
						} catch (ActivityNotFoundException e) {
						}
					} else if (url != null) {

						try {
							new Intent();
							Intent intent;
							intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

							if (intent != null) {
								view.stopLoading();
								view.loadUrl(intent.getStringExtra("browser_fallback_url"));
								return true;
							}
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}

					}

				}
                showWebProgressBar();
                return false;
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The bar is re-shown on each progress step and hidden once progress reaches 100.
				webProgressBar.setVisibility(View.VISIBLE);
				updateWebProgressBar(progress);
				if (progress == 100) {
					hideWebProgressBar();
				}
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later, compatibility mode lets a secure page load some insecure
			// sub-resources.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

		// An invalid URL leaves the web view visible but loads nothing.
		if (URLUtil.isValidUrl(url)) {
			webView.loadUrl(sanitizeUrlForView(url));
        }

		webView.setScrollbarFadingEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	}

	public String sanitizeUrlForView(String url) {
		// With the preference on, the URL is URL-encoded (a space becomes "+") and appended to a
		// fixed transcoding prefix; URLs already carrying that prefix pass unchanged.
		return prefs.isEnableGWT() && !url.startsWith("http://www.google.com/gwt/n?u=")
				? "http://www.google.com/gwt/n?u=" + URLEncoder.encode(url) : url;
	}

	private void resetViews() {
		// Called from UpdateContentAsyncTask's progress step so a refresh starts from empty panes
		// before showContent renders them again.
		webView.clearView();
		((GestureImageView) mainView.findViewById(R.id.lp_imgpreview)).setImageBitmap(null);
		webView.setVisibility(View.GONE);
		pictureView_holder.setVisibility(View.GONE);
		list_holder.setVisibility(View.GONE);
		previewView.setVisibility(View.GONE);
	}

    @NonNull
    private String getCurrentMediaLink() {
        // One picture gives its URL, several give the gallery's current page and none gives "".
        // Example: three pictures on page 1 return the second URL.
        String imageUrl = metadata.getPictures().size() == 1 ? metadata.getPictures().get(0).getUrl() : "";
        if (metadata.getPictures().size() > 1 && galleryPager != null) {
            imageUrl = metadata.getPictures().get(galleryPager.getCurrentItem()).getUrl();
        }
        return imageUrl;
    }

    /**
     * The first view becomes VISIBLE and the rest GONE; null entries are skipped, so callers can
     * pass views missing from the layout.
     */
    private void setViewVisibility(View visibleView, View... otherViews) {
		visibleView.setVisibility(View.VISIBLE);
		if (otherViews != null && otherViews.length > 0) {
			for (View v : otherViews) {
				if (v != null) {
                    v.setVisibility(View.GONE);
                }
			}
		}
	}

	/**
	 * Both list modes show the same pane; other modes change nothing.
	 */
	private void showNeededViews() {
		if (loadingMoreMode == LoadingMoreMode.CONVERSATION) {
			setViewVisibility(list_holder, pictureView_holder, webView, previewView, videoView, galleryPager, videoBtn);
		} else if (loadingMoreMode == LoadingMoreMode.RETWEET) {
			setViewVisibility(list_holder, pictureView_holder, webView, previewView, videoView, galleryPager, videoBtn);
		}
	}

    void loadConversationFrom(Tweet tweet) {
        // The loader is created lazily; a null start tweet lets ConversationLoader choose its own
        // starting point.
        initConversationLoader();
        conversationLoader.load(currentTweet, tweet);
    }

    private void initConversationLoader() {
        if (conversationLoader == null) {
            // The listener sorts the thread, scrolls near the current tweet, fills the adapter and
            // disables further loading; spinner changes go through runOnUiThread.
            conversationLoader = new ConversationLoader(new OnConversationLoadedListener() {
                @Override
                public void onConversationLoaded(List<Tweet> result) {
                    if (getListAdapter() instanceof ConversationAdapter) {
                        if (result != null && !result.isEmpty()) {
                            Collections.sort(result, new Comparator<Tweet>() {
                                @Override
                                public int compare(Tweet lhs, Tweet rhs) {

                                    // Tweets with a higher in_reply_to_status_id come first;
                                    // within the same parent, older tweets come first. Example: A
                                    // replying to 10 and B replying to 20 order as B, A.
                                    if (lhs.in_reply_to_status_id == rhs.in_reply_to_status_id) {
                                        if (lhs.getCreatedAt() == rhs.getCreatedAt()) return 0;
                                        return (lhs.getCreatedAt() < rhs.getCreatedAt()) ? -1 : 1;
                                    }

                                    return (lhs.in_reply_to_status_id >= rhs.in_reply_to_status_id) ? -1 : 1;
                                }
                            });
                        }

                        int position = 0;
                        for (int i = 0; i < result.size(); i++) {
                            Tweet tweet = result.get(i);
                            if (tweet.getId() == currentTweet.getId()) {
                                position = i;
                                break;
                            }
                        }

                        // Position 0 (first, or the current tweet not found) leaves the scroll
                        // alone. Example: position 3 selects row 2 with its top pulled up by
                        // conversation_offset pixels.
                        if (position > 0) {
                            try {
                                getListView().setSelectionFromTop(position - 1, getResources().getDimensionPixelSize(R.dimen.conversation_offset) * -1);
                            } catch (Exception e) {
                                // ignored
                            }
                        }

                        ConversationAdapter adapter = (ConversationAdapter) getListAdapter();
                        adapter.clear();
                        adapter.addThreadedList(result, false, false);
                        adapter.notifyDataSetChanged();
                        // The thread arrives in one piece, so further load-more requests are
                        // turned off on the adapter and the refreshable adapter.
                        adapter.setCanLoadMore(false);

                        if (getRefreshableAdapter() != null) {
                            getRefreshableAdapter().setNoMoreTweets(true);
                        }
                    }

                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressBar();
                            }
                        });
                    }
                    setRefreshCompleted();
                }

                @Override
                public void onConversationLoadingFailed() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressBar();
                            }
                        });
                    }
                    setRefreshCompleted();
                }

                @Override
                public void onStateChanged(OnConversationLoadedListener.CONVERSATION_STATE state) {
                    switch (state) {
                        case START_LOADING:
                            // The spinner appears only when the list is still empty, so a reload
                            // over a shown thread does not cover it.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            if (getListAdapter() == null || getListAdapter().isEmpty()) {
                                                showProgressBar();
                                            }
                                        }
                                    }
                                });
                            }
                            break;

                        case CONVERSATION_UNAVAILABLE:
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            hideProgressBar();
                                            TabLayout.Tab tab = tabByTag(tabs, TabIds.CONVERSATION);
                                            if (tab != null) {
                                                // An unavailable conversation removes its tab and
                                                // stops the refresh indicator.
                                                tabs.removeTab(tab);
                                            }
                                        }
                                    }
                                });
                            }

                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setRefreshCompleted();
                                    }
                                });
                            }
                            break;

                        case CONVERSATION_AVAILABLE:
                            if (tabByTag(tabs, TabIds.CONVERSATION) == null) {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again inside the Runnable because another
                                            // posted Runnable may have added the tab in the
                                            // meantime.
                                            if (tabByTag(tabs, TabIds.CONVERSATION) == null) {
                                                tabs.addTab(
                                                        tabs.newTab().
                                                                setText(R.string.view_conversation).
                                                                setTag(new TabTag(TabIds.CONVERSATION))
                                                );

                                                // A strip hidden for having no tabs is shown again
                                                // once the conversation tab appears.
                                                if (tabs.getVisibility() == View.GONE) {
                                                    tabs.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
            });
        }
    }

    void loadConversation() {
        loadConversationFrom(null);
    }

    /**
     * An unfinished task is cancelled with interruption; finished or null tasks are left as they
     * are.
     */
    private void consumeAsyncTask(AsyncTask<?, ?, ?> task) {
        if (task != null) {
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }
    }

	private void showHandle() {
		// The handle is the collapse menu item; showing it hides the bottom spacer, and hideHandle
		// does the reverse.
		if (mCollapseMenuItem != null)
            mCollapseMenuItem.setVisible(true);
		mainView.findViewById(R.id.bottom_spacer).setVisibility(View.GONE);
    }

	private void hideHandle() {
		if (mCollapseMenuItem != null)
            mCollapseMenuItem.setVisible(false);
		mainView.findViewById(R.id.bottom_spacer).setVisibility(View.VISIBLE);
    }

	private void showOption(int r) {
		// Requires the menu field to be set; modifyMenu checks it before calling here.
		MenuItem item = menu.findItem(r);
		if (item != null) item.setVisible(true);
	}

	private void hideOption(int r) {
		MenuItem item = menu.findItem(r);
		if (item != null) item.setVisible(false);
	}

    public void showWebProgressBar() {
        webProgressBar.setVisibility(View.VISIBLE);
        // Reset to 0 so a new page does not start with the previous page's progress.
        webProgressBar.setProgress(0);
        webProgressBar.setProgressDrawable(uberSocialTheme.getProgressBarDrawable());
    }

    public void hideWebProgressBar() {
        webProgressBar.setVisibility(View.GONE);
    }

	public boolean isUserBlocked() {
		return isBlocked;
	}

	public boolean isUserMe() {
		return isMe;
	}

	private void setTextStyle(TextView view, int color, int style) {
        view.setTextColor(color);
        view.setTypeface(null, style);
	}

    private void setTextSizeAndStyle(TextView view, int color, int style, float size) {
        // TextView.setTextSize(float) interprets the value as sp.
        view.setTextSize(size);
        setTextStyle(view, color, style);
    }

	public void hideTweetDetails(boolean hideTabs) {
		// Acts only with auto-collapse on or in conversation mode. It collapses when conversation
		// mode is on or, with auto-collapse, when tabs exist; auto-collapse with no tabs only
		// hides the handle and returns before the analytics event.
		if (prefs.isAutoCollapseTweetView() || conversationViewModeEnabled) {
			if (!prefs.isAutoCollapseTweetView() || conversationViewModeEnabled || tabs.getTabCount() != 0) {
                // toggleHeader runs first so the collapse item's icon and title match, then the
                // header is forced to GONE.
                if (mHeaderInfo.getVisibility() != View.GONE) {
                    toggleHeader(mCollapseMenuItem);
                }
				mHeaderInfo.setVisibility(View.GONE);

                if (hideTabs) {
                    hideHandle();
					tabs.setVisibility(View.GONE);
				} else if (tabs.getTabCount() > 0) {
					tabs.setVisibility(View.VISIBLE);
				}

			} else {
				hideHandle();
				return;
			}
		}

		AnalyticsHelper.trackEvent("tweet_detail_view", AnalyticsHelper.asMap("auto-collapse", prefs.isAutoCollapseTweetView() ? "Yes" : "No"));
	}

	private void renderMetadata(TweetMetadata metadata) {
		// Tabs are inserted at index 0, so the last added comes first. Example: a web page, one
		// picture and a video give Video, Picture, Web, followed by any tabs added later.
		if (!metadata.getWebPages().isEmpty()) {
			if (tabByTag(tabs, TabIds.WEB) == null) {
				tabs.addTab(tabs.newTab().setText("Web").setTag(new TabTag(TabIds.WEB, metadata.getWebPages().get(0).getUrl())), 0);
			}
		}

		if (!metadata.getPictures().isEmpty()) {
			if (metadata.getPictures().size() > 1) {

				if (tabByTag(tabs, TabIds.GALLERY) == null) {
					tabs.addTab(tabs.newTab().setText("Pictures").setTag(new TabTag(TabIds.GALLERY)), 0);
				}

				ArrayList<String> urls = new ArrayList<String>();
				for (TweetMetadata.Item item : metadata.getPictures()) {
                    urls.add(item.getUrl());
                }

				// The gallery adapter is built from the picture URLs here, so the GALLERY tab only
				// needs to switch visibility.
				GalleryPagerAdapter adapter = new GalleryPagerAdapter(getActivity(), urls);
				galleryPager.setAdapter(adapter);
				hideTweetDetails(false);

			} else {
				if (tabByTag(tabs, TabIds.PICTURE) == null) {
					tabs.addTab(tabs.newTab().setText("Picture").setTag(new TabTag(TabIds.PICTURE, metadata.getPictures().get(0).getUrl())), 0);
				}
			}
		}

		if (!metadata.getVideos().isEmpty()) {
			if (tabByTag(tabs, TabIds.VIDEO) == null) {
				tabs.addTab(tabs.newTab().setText("Video").setTag(new TabTag(TabIds.VIDEO, metadata.getVideos().get(0).getUrl())), 0);
			}
		}
	}

	private CharSequence getPosibleMediaUrls(Tweet tweet, StringUrlSpan span) {
        CharSequence text = span;

        // When thumbnails are disabled, each media display URL not yet in the text is appended as
        // a highlighted, clickable link whose click opens the entity's media URL through
        // handleUrl. Example: two entities sharing one display URL add it once.
        if (!UberSocialApplication.getApp().getPrefs().isAvatarsEnabled()) {
            MediaEntity entities[] = tweet.getMediaEntities();
            List<String> urls = new ArrayList<String>();
            if ((entities != null) && (entities.length > 0)) {
                for (MediaEntity entity : entities) {
                    if (!urls.contains(entity.getDisplayUrl()) && (span.toString().indexOf(entity.getDisplayUrl()) == -1)) {
                        Spannable spannable = new SpannableString(" " + entity.getDisplayUrl());
                        spannable.setSpan(new StyleSpan(highlightStyleFlag), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new StyleSpan(Typeface.NORMAL), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        spannable.setSpan(appHighlightColor, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(appHighlightStyle, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        MyURLSpan span2 = new MyURLSpan(entity.getUrl());
                        span2.setOnClickListener(new MyURLSpan.OnClickListener() {
                            @Override
                            public void onLinkClicked(View v, String url) {
                                handleUrl(entity.getMediaUrl(), true);

                            }
                        });

                        spannable.setSpan(span2, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        text = TextUtils.concat(text, spannable);
                    }
                    // Recorded after the check for every entity, including ones already present in
                    // the text.
                    urls.add(entity.getDisplayUrl());
                }
            }
        }

        return text;
    }

	private TabLayout.Tab tabByTag(TabLayout tabLayout, @NonNull TabTag tag) {
        return tabByTag(tabLayout, tag.tag);
    }

	/**
	 * Linear search for the first tab whose TabTag id matches; every tab must carry a TabTag or
	 * the cast fails, and a null id returns null.
	 */
	private TabLayout.Tab tabByTag(TabLayout tabLayout, @NonNull TabIds tag) {
        if (tag == null) return null;
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab t = tabLayout.getTabAt(i);
            if (tag.equals(((TabTag) t.getTag()).tag)) {
                return t;
            }
        }

        return null;
    }

	enum PREVIEW_TYPE {
        IMAGE, VIDEO, YOUTUBE
    }

	/**
	 * Tells onRefresh(true) which list to extend; OTHER makes load-more do nothing.
	 */
	public enum LoadingMoreMode {
        RETWEET, CONVERSATION, OTHER
    }

    /**
     * Values stored in TabTag to find and switch tabs; selecting YOUTUBE records WEB as the tab to
     * reselect.
     */
    private enum TabIds {
        RETWEETS,
        CONVERSATION,
        WEB,
        YOUTUBE,
        PICTURE,
        VIDEO,
        GALLERY,
        LOCATION
    }

	/**
	 * Refreshes the author and relation state for the current tweet. The static flag is written in
	 * showProgressIfNeeded on the UI thread and read by doInBackground and onPostExecuteManaged,
	 * so it relies on the base task running the progress step first.
	 */
	private static class UpdateContentAsyncTask extends BaseAsyncTask<Tweet, Bundle> {
	    private static boolean IS_ENABLE_AUTO_EXPAND;

		private static final String BUNDLE_IS_ME = "is_me";
        private static final String BUNDLE_USER = "user";
        private User getUser(String screenName) {
            // Looks in the runtime cache first; a miss queries the API with the first stored
            // account, which must exist, and caches the result.
            User user = fragmentRef.get().cache.getUser(screenName);
            if (user == null) {
                user = fragmentRef.get().twitterApi.getTwitterApi().show(screenName, UberSocialApplication.getApp().getCachedApi().getAccounts().get(0));
                fragmentRef.get().cache.addUser(user);
            }

            return user;
        }

        public UpdateContentAsyncTask(SingleTweetFragment fragment) {
            super(fragment);
        }

        private User getUserToTweet(Tweet tweet) {
            if (tweet == null) return null;

            User user  = tweet.user;
            if (user == null) user = getUser(tweet.user_screenname);
            return user;
        }

        /**
         * A match also switches the active accounts to that account through
         * setAccountsByAccountId, besides returning true.
         */
        public boolean detectMyAccounts(User user) {
            UCLogger.d("SingleTweetFragment", "Detecting acounts");
            if (user == null) return false;

            for (TwitterAccount account : fragmentRef.get().twitterApi.getAccounts()) {
                if (account.getUser_id() == user.id) {
                    fragmentRef.get().twitterApi.setAccountsByAccountId(account.getAccountId());
                    return true;
                }
            }

            return false;
        }

        @Override
        protected Bundle doInBackground(Tweet... params) {
            Bundle out = new Bundle();
            Tweet tweet = params[0];

            try {
                // Text expansion runs here, off the UI thread, and an IndexOutOfBoundsException
                // from it is only logged.
                if (IS_ENABLE_AUTO_EXPAND) {
					try {
                        tweetExpander(tweet);

					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					}
                }
                User user = getUserToTweet(tweet);
                tweet.user = user;
                boolean isMe = detectMyAccounts(user);

                // For the user's own tweets no relation lookup runs, so the bundle lacks
                // is_blocked and is_following and the post step reads false and 0.
                if (!isMe) out = buildUserBundle(tweet.user_screenname, String.valueOf(tweet.user.id));

                out.putBoolean(BUNDLE_IS_ME, isMe);
                out.putParcelable(BUNDLE_USER, user);

                return out;

            } catch (Exception e) {
                SingleTweetFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    NetworkManager.broadcastError(fragment, e, fragment.getActivity(), fragment.isRefreshing());
                }

                return null;
            }
        }

        @Override
        protected void onPostExecuteManaged(SingleTweetFragment fragment, Bundle result) {
            // The tweet info is filled again so expanded text replaces the short form shown
            // earlier.
            if (IS_ENABLE_AUTO_EXPAND) {
			    fragment.hideProgressBar();
                fragment.fillTweetInfo();
            }

            if (result != null) {
                fragment.isMe = result.getBoolean(BUNDLE_IS_ME);
                fragment.user = (User) result.getParcelable(BUNDLE_USER);
                fragment.isBlocked = result.getBoolean("is_blocked");
                fragment.isFollowing = result.getInt("is_following", 0);
                fragment.currentTweet.user = (User) result.getParcelable(BUNDLE_USER);

                fragment.setFollowButton();
            }

            // Stops the refresh indicator even when the background step failed and returned null.
            fragment.setRefreshCompleted();
        }

        @Override
        protected void showProgressIfNeeded(SingleTweetFragment fragment) {
            super.showProgressIfNeeded(fragment);
            // Panes are cleared and the tweet is rendered from local data before the network work,
            // so the screen is filled at once.
            fragment.resetViews();

            fragment.showContent();
            IS_ENABLE_AUTO_EXPAND = fragment.prefs != null && fragment.prefs.isEnableTwitlongerAutoExpand();
            if (isShortenedTweet(fragment.currentTweet) && IS_ENABLE_AUTO_EXPAND) {
                fragment.showProgressBar();
            }
        }
    }

	/**
	 * Shared base for the tasks above, giving them the relation bundle and a toast helper that
	 * both tolerate a detached fragment.
	 */
	private abstract static class BaseAsyncTask<Params, Result> extends AbsAsyncTask<SingleTweetFragment, Params, Void,Result> {
	    public BaseAsyncTask(SingleTweetFragment fragment) {
            super(fragment);
        }

        protected Bundle buildUserBundle(String screenName, String userId) {
            // Bundle.EMPTY is returned when the fragment is gone; otherwise the bundle holds the
            // username, is_blocked from BlockedUsersCache (userId must parse as a long) and
            // is_following from isFriendship between the active account and screenName.
            Bundle out = Bundle.EMPTY;

            if (fragmentRef.get() != null) {
                TwitterApiPlus api = fragmentRef.get().twitterApi;
                TwitterApiWrapper twitterApi = api.getTwitterApi();
                String currentName = api.getAccount().getUsername();

                out = new Bundle();
                out.putString("username", screenName);
                out.putBoolean("is_blocked", BlockedUsersCache.isBlocked(Long.valueOf(userId), twitterApi));
                out.putInt("is_following", twitterApi.isFriendship(currentName, screenName));
            }

            return out;
        }

        protected void showToast(String message) {
            // Dropped when the fragment or its activity is gone.
            if (fragmentRef.get() == null || fragmentRef.get().getActivity() == null) return;
            CrashAvoidanceHelper.showToast(fragmentRef.get().getActivity(), message);
        }
    }

    /**
     * Fetches one page of users who retweeted the status; a failure is broadcast and wrapped in a
     * failed LoadMoreResult instead of being thrown.
     */
    private static class LoadMoreRetweetsAsyncTask extends BaseAsyncTask<LoadMoreRetweetsAsyncTask.LoadingMoreRetweersParam, LoadMoreResult<List<User>>> {

        public LoadMoreRetweetsAsyncTask(SingleTweetFragment fragment) {
            super(fragment);
        }

        @Override
        protected LoadMoreResult<List<User>> doInBackground(LoadingMoreRetweersParam... params) {
            SingleTweetFragment fragment = fragmentRef.get();
            try {
                List<User> list = fragment.twitterApi.getTwitterApi().getRetwetedBy(params[0].page, params[0].statusId, true);
                return new LoadMoreResult<List<User>>(list);
            } catch (Exception e) {
                e.printStackTrace();
                NetworkManager.broadcastError(fragment, e, fragment.getActivity(), fragment.isRefreshing());
                UCLogger.e("SingleTweetFragment", "Loading more retweets failed", e);
                return new LoadMoreResult<List<User>>(e);
            }
        }

        @Override
        protected void onPostExecuteManaged(SingleTweetFragment fragment, LoadMoreResult<List<User>> result) {
            super.onPostExecuteManaged(fragment, result);
            // The refresh indicator stops whether or not the page loaded.
            fragment.setRefreshCompleted();

			if (result.isSuccess()) {
                // If the user switched tabs meanwhile, the page is discarded because the list no
                // longer holds a RetweetedByAdapter.
                if (!(fragment.getListAdapter() instanceof RetweetedByAdapter)) return;
				RetweetedByAdapter adapter = (RetweetedByAdapter) fragment.getListAdapter();
				adapter.addThreadedList(result.result);
				// Loading continues until a page comes back empty. Example: page 1 with 20 users
				// moves to page 2; an empty page 3 turns load-more off.
				adapter.setCanLoadMore(!result.result.isEmpty());
				adapter.notifyDataSetChanged();
				fragment.retweetsPage++;
			}
        }

        @Override
        protected boolean shouldShowProgress() {
            // No progress UI is shown, since the swipe indicator already reflects the load.
            return false;
        }

        /**
         * Bundles the page number and status id the background call needs.
         */
        protected static class LoadingMoreRetweersParam {
            final int page;
            final long statusId;

            LoadingMoreRetweersParam(int page, long statusId) {
                this.page = page;
                this.statusId = statusId;
            }
        }
    }

    /**
     * Tab tag with the tab's id and, for web, picture and video tabs, the URL to open; other tabs
     * leave url null.
     */
    private class TabTag {
        public TabIds tag;
        public String url;

        public TabTag(TabIds tag, String url) {
            this.tag = tag;
            this.url = url;
        }

        public TabTag(TabIds tag) {
            this.tag = tag;
            this.url = null;
        }

    }

    protected ProgressBar webProgressBar;
    /**
     * Removed in selectTab when a non-web tab is chosen while a web tab exists.
     */
    private YouTubePlayerSupportFragment youtubeFragment;
	protected boolean avatarsEnabled;
    protected int primaryColor;
    private TextView mEmptyView;
    private TabLayout tabs;
    private int quoteTextColor;
    private int quoteDisplaynameColor;
    private int quoteUsernameColor;
    /**
     * ViewHolder filled in initView with the quote views so ThumbnailHelper can work on them.
     */
    private TweetAdapter.ViewHolder quotedViewHoldder;
    /**
     * Created once by initConversationLoader and reused by showConversation and later loads.
     */
    private ConversationLoader conversationLoader;
    /**
     * Binds the header and action buttons to this fragment's onClick. Non-public tweets get
     * disabled share and retweet buttons with the unavailable icons, and the favourite icon is set
     * from the tweet.
     */
    private void initControls() {
        btnUserInfoProfile = mainView.findViewById(R.id.layout_userinfo);
        btnUserInfoProfile.setOnClickListener(this);

        // A null tweet leaves a null tag, which onClick ignores.
        icon.setTag(currentTweet);
        icon.setOnClickListener(this);

        btnFollow.setOnClickListener(this);
        btnReply.setOnClickListener(this);
        btnReTweet.setOnClickListener(this);
        btnFavorite.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnMore.setOnClickListener(this);
        btnFollow.setText(R.string.follow);

        if (currentTweet != null && !currentTweet.is_public) {
            btnShare.setEnabled(false);
            btnShare.setImageResource(R.drawable.ic_menu_share_unavail);
            btnReTweet.setEnabled(false);
            btnReTweet.setImageResource(R.drawable.ic_menu_retweet_unavail);
        }

        toggleFavoriteButton();

        TextView dateTv = mainView.findViewById(R.id.date);
        if (dateTv != null) {
            dateTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String URL_FORMAT = "https://twitter.com/%1$s/status/%2$s";
                    // Fills the screen name and id into the status URL format; without a tweet the
                    // site's home page opens.
                    String url = currentTweet != null ? String.format(URL_FORMAT, currentTweet.user_screenname, currentTweet.id) : "https://twitter.com";
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
            });
        }

        DrawableCompat.setTint(verifiedIcon.getBackground(), iconTint);
        DrawableCompat.setTint(protectedIcon.getBackground(), iconTint);
    }

    private void toggleFavoriteButton() {
        // Without a tweet the icon is left unchanged.
        if (currentTweet != null) {
            if (currentTweet.favorite) {
                btnFavorite.setImageResource(R.drawable.ic_menu_like_active);
            } else {
                btnFavorite.setImageResource(R.drawable.ic_menu_like_inactive);
            }
        }
    }

    private void showPermissionWarning() {
        // Information only; the OK button closes the dialog without retrying.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.warning_sdcard_save)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
    }

    private void renderTabs() {
		// The retweets tab is added once, when the count is non-zero; a later count of 0 does not
		// remove it.
		if (currentTweet.retweet_count != 0) {
			if (tabByTag(tabs, TabIds.RETWEETS) == null) {
				tabs.addTab(tabs.newTab().setText(R.string.lp_caption_retweets).setTag(new TabTag(TabIds.RETWEETS)));
			}
		}
	}

    /**
     * Root view stored in onViewCreated; every findViewById in this class goes through it.
     */
    private View mainView;
    /**
     * On a replied state it registers unregisterReceiver for the app broadcast and enqueues the
     * background service, so the conversation reloads when that broadcast arrives.
     */
    BroadcastReceiver stateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null) {
                String state = intent.getStringExtra(TWEET_STATE);
                if (state != null && state.equals(TWEET_STATE_REPLIED)) {
                    Tweet reply = intent.getParcelableExtra("tweet");
                    BroadcastHelper.registerReceiver(getActivity(), unregisterReceiver, new String[]{"galvibex.broadcast"});
                    BackgroundService.enqueue(getContext());
                }
            }
        }
    };

    /**
     * One-shot: reloads the conversation, then unregisters itself; a NullPointerException during
     * unregistering is ignored.
     */
    BroadcastReceiver unregisterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadConversation();
            if (getActivity() != null && unregisterReceiver != null) {
                try {
                    BroadcastHelper.unregisterReceiver(getActivity(), unregisterReceiver);
                } catch (NullPointerException e) {
                    // do nothing
                }
            }
        }
    };
	/**
	 * Null until selectTab or executeEnableConversationViewMode sets it; selectTab compares
	 * against it to avoid rebuilding a list already shown.
	 */
	private LoadingMoreMode loadingMoreMode;
	private View quoteHolder;
	private TextView quoteMediaCount;
	private LoadMoreRetweetsAsyncTask loadingMoreRetweetsAsyncTask;
	/**
	 * Built in onViewCreated from the quote username color and applied to quoted names and
	 * appended media links.
	 */
	private ForegroundColorSpan appHighlightColor;
	private StyleSpan appHighlightStyle;

    /**
     * This method updates the content with server data
     */
    @Override
    public void updateContent() {
        // Skipped without a tweet or in conversation mode; otherwise UpdateContentAsyncTask
        // renders the stored tweet at once and then fills in the author and relation state.
        if (currentTweet == null || conversationViewModeEnabled) {
            return;
        }

        new UpdateContentAsyncTask(this).execute(currentTweet);
    }
}
