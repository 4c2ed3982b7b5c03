/*
 * Carries out tweet actions for the UI: copying tweet text or a media link to the clipboard,
 * sharing, retweeting or undoing a retweet, liking and unliking, deleting and reporting. Network
 * work goes through the shared TwitterApiWrapper and TwitterApiPlus held in static fields and runs
 * on a new Thread or an AsyncTask. UI effects from those workers are posted back through
 * invokeOnUI, which queues a main Runnable and then any follow-up Runnables on the activity's UI
 * thread in that order. Several actions switch the active account on the shared API objects before
 * calling them, so the account in use afterwards is whichever one was set last. Changes to a
 * Tweet's favorite or retweet fields are made in place on the passed object and announced with a
 * local FavoriteFragment.TWEET_STATE_CHANGED broadcast.
 */
package com.galvibex.net.legacytasks;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.dialog.AccountDialog;
import com.galvibex.dialog.DialogFactory;
import com.galvibex.fragments.uberbarfragments.FavoriteFragment;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.net.legacytasks.base.UIInteractionListener;
import com.galvibex.ui.StringUrlSpan;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

public class TwitterHandler {
    /**
     * Upper bound used by tweetShare to decide whether the share suffix still fits after the tweet
     * text, quote link and media links.
     */
    public static final int TWITTER_CHARACHTER_LIMIT = 280;

    /**
     * Both API objects are fetched once, when the class loads, and are shared by every action
     * here; api comes from apiPlus at that moment.
     */
    private static final TwitterApiPlus apiPlus = TwitterApiPlus.getInstance();
    private static final TwitterApiWrapper api = apiPlus.getTwitterApi();

    /**
     * Returns each media display URL that is not already part of displayedUrl's text, each one
     * prefixed by a space and appended in entity order. Example: display URLs a, a, b with b
     * already in the displayed text yield " a", because the second a is a repeat and b is already
     * shown. Returns an empty sequence when the tweet has no media entities.
     */
    public static@NonNull
    CharSequence getPosibleMediaUrls(@NonNull Tweet aTweet, @NonNull StringUrlSpan displayedUrl) {
        // decide if we shall append media urls
        CharSequence mediaTxt = "";
        MediaEntity[] me = aTweet.getMediaEntities();
        List<String> list = new ArrayList();
        if (me != null && me.length > 0) {
            for (MediaEntity aMe : me) {
                // A URL is skipped when an earlier entity had the same display URL or when the
                // visible tweet text already contains it, so a link never appears twice in the
                // result.
                if (!list.contains(aMe.getDisplayUrl()) && !displayedUrl.toString().contains(aMe.getDisplayUrl())) {
                    CharSequence cs = aMe.getDisplayUrl();
                    // The leading space keeps each URL apart from the text or URL it is appended
                    // after.
                    Spannable span = new SpannableString(" " + cs);
                    span.setSpan(new StyleSpan(Typeface.NORMAL), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mediaTxt = TextUtils.concat(mediaTxt, span);
                }
                // Every display URL is recorded, including skipped ones, so the repeat check also
                // covers URLs that were skipped because they were already displayed.
                list.add(aMe.getDisplayUrl());
            }
        }

        return mediaTxt;
    }

    /**
     * Builds a quote link from the quoted screen name and status id, starting with a space so it
     * can be appended straight after the tweet text. Returns an empty string when the quoted id is
     * zero or negative, which the copy and share methods rely on to append nothing.
     */
    public static String getQuoteUrl(@NonNull Tweet aTweet) {
        String quoteUrl = "";
        if (aTweet.getQuotedId() > 0)
            quoteUrl = " https://twitter.com/" + aTweet.getQuotedScreenName() +
                    "/status/" + String.valueOf(aTweet.getQuotedId());

        return quoteUrl;
    }

    /**
     * Copies the full tweet text, then the quote link, then any media URLs that are not shown in
     * the display text, using the older text-based clipboard API, and shows a short confirmation
     * toast. A null tweet returns before the clipboard is touched and nothing is tracked.
     */
    public static void tweetCopyToClipBoard(@NonNull Context activity, @Nullable Tweet aTweet) {
        if (aTweet == null) return;

        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.
                getSystemService(Context.CLIPBOARD_SERVICE);
        StringBuilder tweetText = new StringBuilder();

        // The order is text, then quote link, then media URLs; each appended part already starts
        // with its own space, so no separators are added here.
        tweetText.append(aTweet.getTextWithoutShrinking())
                .append(getQuoteUrl(aTweet))
                .append(getPosibleMediaUrls(aTweet, aTweet.getDisplayText()));

        clipboard.setText(tweetText.toString());
        Toast.makeText(activity, activity.getText(R.string.info_copiedtoclipboard),
                Toast.LENGTH_SHORT).show();

        AnalyticsHelper.trackEvent(
                "tweet", "copy_to_clipboard");
    }// tweetCopyToClipBoard


    /**
     * Copies a link for the first media entity only: a video's own URL, or otherwise the source
     * URL of the preview image looked up for the entity's media URL. Nothing is copied and no
     * error is shown when there are no entities, the preview lookup returns EMPTY_REMOTE_IMAGE, or
     * the URL is empty.
     */
    public static void tweetCopyMediaUrl(@NonNull Context activity, @Nullable Tweet aTweet) {

        if (aTweet == null) return;

        MediaEntity[] mEntities = aTweet.getMediaEntities();
        String urlToCopy = null;
        if (mEntities != null && mEntities.length > 0) {
            MediaEntity mediaEntity = mEntities[0];
            if (mediaEntity instanceof VideoEntity) {
                urlToCopy = mediaEntity.getUrl();
            } else {
                ImagePreviewHelper.RemoteImage rm = ImagePreviewHelper.getPreviewImage(mediaEntity.getMediaUrl(), 100);
                // The lookup result is compared by reference with the shared EMPTY_REMOTE_IMAGE
                // object, which stands for no preview.
                if (rm != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                    urlToCopy = rm.getSourceUrl();
                }
            }
        }

        // Unlike tweetCopyToClipBoard, this uses ClipData on the content clipboard and shows no
        // toast.
        if (!TextUtils.isEmpty(urlToCopy)) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("media_url", urlToCopy);
            clipboard.setPrimaryClip(clip);
        }

    }// tweetCopyMediaUrl

    /**
     * Opens the system chooser with the tweet as plain text, built the same way as the clipboard
     * copy, plus raw tweet fields under fixed extra keys for receivers that read them. A null
     * tweet returns without starting anything.
     */
    public static void tweetShare(Context context, @Nullable Tweet aTweet, UIInteractionListener uIInteractionListener) {
        if (aTweet == null) return;

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        StringBuilder tweetText = new StringBuilder();
        tweetText.append(aTweet.getTextWithoutShrinking())
                .append(getQuoteUrl(aTweet))
                .append(getPosibleMediaUrls(aTweet, aTweet.getDisplayText()));

        // The suffix starts with two blank lines, and those characters count toward the limit
        // below.
        String addText = "\n\n" + context.getString(R.string.dialog_button_share_text1);
        // The suffix is added only when the total is strictly under the limit. Example: 250
        // characters of tweet plus a 32-character suffix gives 282, which is not below 280, so the
        // suffix is left off.
        if (tweetText.length() + addText.length() < TWITTER_CHARACHTER_LIMIT)
            tweetText.append(addText);

        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, tweetText.toString());

        // This extra carries getText() rather than the unshortened text that is placed in
        // EXTRA_TEXT.
        shareIntent.putExtra("tweet", aTweet.getText());
        shareIntent.putExtra("tweet_id", aTweet.id);
        shareIntent.putExtra("name", aTweet.user_name);
        shareIntent.putExtra("screenname", aTweet.user_screenname);
        shareIntent.putExtra("avatar", aTweet.getUserAvatarForResolution());
        shareIntent.putExtra("latitude", aTweet.latitude);
        shareIntent.putExtra("longitude", aTweet.longitude);
        shareIntent.putExtra("uri", "http://twitter.com/" + aTweet.user_screenname + "/statuses/" + aTweet.getId());

        shareIntent.setType("text/plain");
        // A null chooser title leaves the chooser's heading to the system default.
        context.startActivity(Intent.createChooser(shareIntent, null));
        AnalyticsHelper.trackEvent("tweet", "share");
    }

    /**
     * With more than one account, asks which account to use and calls reTweet right away; with one
     * account, shows the confirm dialog from DialogFactory for the current account. The analytics
     * event is recorded as soon as a dialog is shown, whether or not the user goes on.
     */
    public static void tweetRetweet(final UberSocialApplication application,
                                    @NonNull final Activity context,
                                    @Nullable final Tweet aTweet,
                                    @Nullable final UIInteractionListener uIInteractionListener) {
        if (aTweet == null) return;
        final ArrayList<TwitterAccount> accounts = apiPlus.getAccounts();
        if (accounts.size() > 1) {
            AccountDialog ad = new AccountDialog(context) {
                @Override
                public void onSelectListener(int selected_account) {
                    // The dialog reports an account id, which is mapped to the account's position
                    // in the list returned by getAccounts.
                    TwitterAccount selectedAccount = accounts.get(apiPlus.getAccountOrderIdFromAccountId(selected_account));
                    reTweet(application, context, aTweet, selectedAccount, uIInteractionListener);
                    dismiss();
                }

                @Override
                public void onCancelListener() {
                    // nothing do do here
                }
            };
            ad.show();
        } else {
            DialogFactory.createRetweetAreYouSureDialog(context, aTweet, api.getAccount(), uIInteractionListener).show();
        }

        AnalyticsHelper.trackEvent("tweet", "retweet");
    }

    /**
     * Toggles the retweet state of aTweet for anAccount on a worker thread. It undoes the retweet
     * when isMyRetweet is true and sends one otherwise, then updates the local store, the tweet
     * fields, the timeline and the broadcast. The loading bar is shown first, and every exit path
     * hides it again, either through the rate-limit branch, through showError, or through the
     * redraw.
     */
    public static void reTweet(final UberSocialApplication application,
                               @NonNull final Activity activity,
                               @Nullable final Tweet aTweet,
                               @Nullable final TwitterAccount anAccount,
                               @Nullable final UIInteractionListener uiInteractionListener) {

        uiShowLoadingBar(activity, uiInteractionListener, R.string.info_sending, null);
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The null check runs inside the worker after the loading bar is up;
                        // showError hides the bar as part of showing the dialog.
                        if (aTweet == null) {
                            showError(activity, uiInteractionListener, R.string.dialog_title_error, R.string.error_retweeting_tweet_try_again_later_, null);
                            return;
                        }

                        // A non-null account becomes the shared api's account for this call and
                        // for any later calls that use api.
                        if (anAccount != null) api.setAccount(anAccount);

                        // make sure we're not over rate limits
                        if (api.getRateLimitStatusUncaught() < 2) {
                            hideLoadingBar(activity, uiInteractionListener, new Runnable() {
                                @Override
                                public void run() {
                                    DialogFactory.createRateLimitDialog(activity).show();
                                }
                            });
                            return;
                        }

                        UCLogger.i("TwitterHandler", "rate limit ok - starting send");

                        // send the retweet
                        try {

                            // The direction of the toggle is decided from the in-memory tweet
                            // fields before any request is made, and the same flag picks the toast
                            // text.
                            boolean isMyRetweet = isMyRetweet(aTweet, anAccount);
                            int retweetStrId = isMyRetweet ? R.string.info_unretweet : R.string.info_retweet_sent;

                            if (isMyRetweet) {
                                // Undo path: the server call, the local store and then the
                                // in-memory fields. Resetting the id to -1 makes isMyRetweet false
                                // for the next tap.
                                api.unRetweet(anAccount, aTweet.id);
                                apiPlus.unMarkRetweeted(aTweet.id);
                                aTweet.retweeted_status_id = -1;
                                aTweet.retweeted_screenname = "";
                            } else {
                                // Send path: after the retweet, the account's user is fetched so
                                // the local store can record who retweeted. The tweet's own id and
                                // the account name are then stored so isMyRetweet is true for the
                                // next tap.
                                api.sendReTweet(anAccount, aTweet.id);
                                User user = api.show(anAccount.getUsername());
                                apiPlus.markAsRetweeted(aTweet.id, user);
                                aTweet.retweeted_status_id = aTweet.id;
                                aTweet.retweeted_screenname = anAccount.getUsername();
                            }
                            //fire another update timeline if prefs say so
                            if (application.getPrefs().isUpdateAfterTweet()) {
                                // Queued before the redraw below, so on the UI thread the timeline
                                // update runs first.
                                updateTimeline(activity, uiInteractionListener);
                            }
                            // The toast runs after the redraw and plays the retweet sound for both
                            // directions of the toggle, because playTweetSound is passed as true.
                            redrawTimeline(activity, uiInteractionListener, new ShowToastRunnable(application, retweetStrId, true));

                            // Receivers get the changed tweet object with its updated retweet
                            // fields, plus a flag marking this as a retweet change.
                            Intent i = new Intent(FavoriteFragment.TWEET_STATE_CHANGED);
                            i.putExtra("RETWEET_STATE_CHANGED", true);
                            i.putExtra("tweet", aTweet);
                            LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(i);
                        } catch (TwitterException te) {
                            // The reason code picks the alert: 8 shows the already-sent alert, 17
                            // the deleted-tweet alert and 10 the protected-tweet message. Any
                            // other code shows connection failed.
                            if (te.getReason() == 8)
                                showError(activity, uiInteractionListener, R.string.dialogtitle_galvibex_error, R.string.alert_retweet_already_sent, null);
                            else if (te.getReason() == 17)
                                showError(activity, uiInteractionListener, R.string.dialogtitle_galvibex_error, R.string.alert_retweet_deleted_tweet, null);
                            else if (te.getReason() == 10)
                                showError(activity, uiInteractionListener, R.string.dialog_title_error, R.string.cant_retweet_protected_tweets, null);
                            else
                                showError(activity, uiInteractionListener, R.string.dialog_title_error, R.string.alert_connection_failed, null);

                            UCLogger.i("TwitterHandler", "retweet throws twitterexception: " + te.toString());
                        }

                    } catch (TwitterException e) {
                        // Covers failures thrown before the send block, such as the rate-limit
                        // query.
                        UCLogger.i("TwitterHandler", "update message throws twitterexception: " + e.toString());
                        showError(activity, uiInteractionListener, R.string.dialog_title_error, R.string.alert_connection_failed, null);
                    }
                }
            }).start();
        } catch (TwitterException e) {
            uiShowError(activity, uiInteractionListener, R.string.dialog_title_error, R.string.alert_connection_failed, null);
            UCLogger.i("TwitterHandler", "Twitter Exception while sending" + e.toString());
        }
    }

    /**
     * Plays the favorite sound first, even if the user later cancels the account dialog. With more
     * than one account, the chosen account becomes apiPlus's current account before liking;
     * otherwise the current account is used.
     */
    public static void makeFavorite(final UberSocialApplication application,
                                    @NonNull final Activity activity,
                                    @Nullable final Tweet aTweet,
                                    @Nullable final UIInteractionListener uIInteractionListener,
                                    final TweetAdapter adapter,
                                    final ActionListener actionListener) {
        application.getUberSocialTheme().playFavoriteSound(activity);

        if (apiPlus.getAccounts().size() > 1) {
            AccountDialog ad = new AccountDialog(activity) {
                @Override
                public void onSelectListener(int selected_account) {
                    // The dialog reports an account id, which is converted to an order index
                    // because setAccountById takes that index.
                    apiPlus.setAccountById(apiPlus.getAccountOrderIdFromAccountId(selected_account));
                    doMakeFavorite(application, activity, aTweet, uIInteractionListener, adapter, actionListener);
                    dismiss();
                }

                @Override
                public void onCancelListener() {
                }
            };

            ad.show();
        } else {
            makeFavoriteReal(application, activity, aTweet, uIInteractionListener, adapter, actionListener);
        }
    }// make favorite

    /**
     * Forwards unchanged to makeFavoriteReal, giving the dialog path and other classes in this
     * package a non-private entry point.
     */
    static void doMakeFavorite(final UberSocialApplication application,
                               @NonNull final Activity activity,
                               @Nullable final Tweet aTweet,
                               @Nullable final UIInteractionListener uIInteractionListener,
                               final TweetAdapter adapter,
                               final ActionListener actionListener) {
        makeFavoriteReal(application, activity, aTweet, uIInteractionListener, adapter, actionListener);
    }

    /**
     * Shows the loading bar and a toast on the calling thread, then likes the tweet on a worker
     * thread. The flag is set before the request, so on success it stays true. On failure it is
     * reset unless the reason is 16, and an error is shown. The finally block broadcasts LIKED
     * when the flag is still true, then redraws and calls onDone.
     */
    private static void makeFavoriteReal(final UberSocialApplication application,
                                         @NonNull final Activity activity,
                                         @Nullable final Tweet aTweet,
                                         @Nullable final UIInteractionListener uIInteractionListener,
                                         final TweetAdapter adapter,
                                         final ActionListener actionListener) {
        uiShowLoadingBar(activity, uIInteractionListener);
        Toast.makeText(activity, activity.getString(R.string.info_adding_to_likes), Toast.LENGTH_SHORT).show();

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Setting the flag first lets the finally block use one test for success and
                    // for reason 16.
                    aTweet.favorite = true;
                    apiPlus.createFavorite(aTweet);
                } catch (TwitterException te) {
                    // Reason 16: the tweet is liked already, so it stays marked.
                    if (te.getReason() != 16) aTweet.favorite = false;
                    te.printStackTrace();
                    UCLogger.i("TwidroydClient", ": " + te.toString());
                    try {
                        String msg = null;
                        // 19 shows the deleted-tweet alert and 17 the not-found message. 16 shows
                        // connection failed with "Already liked." as detail. Any other reason may
                        // add the rate-limit text.
                        switch (te.getReason()) {
                            case 19:
                                showError(activity, uIInteractionListener, R.string.dialog_title_error, R.string.alert_like_deleted_tweet,
                                        activity.getString(R.string.alert_like_deleted_tweet));
                                break;
                            case 17:
                                showError(activity, uIInteractionListener, R.string.dialog_title_error, R.string.tweet_not_found_string,
                                        activity.getString(R.string.tweet_not_found_string));
                                break;
                            case 16:
                                showError(activity, uIInteractionListener, R.string.dialog_title_error, R.string.alert_connection_failed,
                                        "Already liked.");
                                break;
                            default:
                                // add the rate limit message when the limit is used up
                                if (getApi().getRateLimitStatus() < 1)
                                    msg = DialogFactory.getRateLimitMessage(activity);
                                showError(activity, uIInteractionListener, R.string.dialog_title_error, R.string.alert_connection_failed, msg);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // The return still runs the finally block, so the redraw and onDone happen on
                    // failure too.
                    return;
                } finally {
                    // Example: a reason-16 failure leaves favorite true, so the LIKED broadcast
                    // goes out even though an error dialog was shown.
                    if (aTweet.favorite) {
                        Intent i = new Intent(FavoriteFragment.TWEET_STATE_CHANGED);
                        i.putExtra("FAVORITE_STATE_LIKE_STATUS", "FAVORITE_STATE_LIKED");
                        // The account id is read from apiPlus's current account, which is the one
                        // chosen in the dialog when several exist.
                        i.putExtra("account", apiPlus.getAccount().getAccountId());
                        i.putExtra("tweet", aTweet);
                        LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(i);
                    }
                    // onDone is called only when uIInteractionListener is non-null, because
                    // uiRedrawTimeline checks the listener first.
                    redrawTimelineAndNotify(activity, uIInteractionListener, actionListener);
                }

            }
        }).start();
        // Recorded right after the worker starts, before the outcome is known.
        AnalyticsHelper.trackEvent("tweet", "favorite");
    }

    /**
     * Queues uiAction, when non-null, and then each follow-up Runnable on the activity's UI thread
     * in argument order. When called on the UI thread, runOnUiThread runs each action at once, so
     * an exception from one is caught here and the later ones are skipped.
     */
    private static void invokeOnUI(Activity activity, Runnable uiAction, Runnable... runnables) {
        try {
            if (uiAction != null) activity.runOnUiThread(uiAction);
            for (Runnable r : runnables) activity.runOnUiThread(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void uiShowLoadingBar(final Activity activity, final UIInteractionListener uInteractionListener, Runnable... afterLoader) {
        // Callers here, makeFavoriteReal and destroyFavorite, pass no follow-up Runnables to this
        // overload.
        uiShowLoadingBar(activity, uInteractionListener, -1, null, new Runnable[0]);
    }

    /**
     * With a null listener nothing is shown, but the afterLoader Runnables are still queued after
     * the empty main action.
     */
    private static void uiShowLoadingBar(final Activity activity, final UIInteractionListener uInteractionListener, final int style, final String msg, Runnable... afterLoader) {
        invokeOnUI(activity,
                new Runnable() {
                    @Override
                    public void run() {
                        if (uInteractionListener != null) uInteractionListener.showLoadingBar(-1, null);
                    }
                },
                afterLoader);
    }

    private static void uiHideLoadingBar(final Activity activity, final UIInteractionListener uInteractionListener, Runnable... afterLoader) {
        invokeOnUI(activity,
                new Runnable() {
                    @Override
                    public void run() {
                        if (uInteractionListener != null) uInteractionListener.hideLoadingBar();
                    }
                },
                afterLoader);
    }

    /**
     * Shows the error dialog and then hides the loading bar, so error paths need no separate hide
     * call. The follow-ups run even when the listener is null.
     */
    private static void uiShowError(final Activity activity, final UIInteractionListener uInteractionListener, final int titleId, final int msgId, final String msg, Runnable... afterLoader) {
        invokeOnUI(activity,
                new Runnable() {
                    @Override
                    public void run() {
                        if (uInteractionListener != null) {
                            uInteractionListener.showErrorDialog(titleId, msgId, msg);
                            uInteractionListener.hideLoadingBar();
                        }
                    }
                },
                afterLoader);
    }

    /**
     * Hides the bar before asking the listener to reload the timeline.
     */
    private static void uiUpdateTimeline(Activity context, final UIInteractionListener listener, Runnable... afterLoader) {
        invokeOnUI(context, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.hideLoadingBar();
                    listener.updateTimeline();
                }
            }
        }, afterLoader);
    }

    private static void uiRedrawTimeline(Activity context, final UIInteractionListener listener, Runnable... afterLoader) {
        uiRedrawTimeline(context, listener, null, afterLoader);
    }

    /**
     * actionListener.onDone runs only inside the listener null check, so a null UI listener also
     * suppresses onDone.
     */
    private static void uiRedrawTimeline(Activity context, final UIInteractionListener listener,final ActionListener actionListener, Runnable... afterLoader) {
        invokeOnUI(context, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.hideLoadingBar();
                    listener.redrawTimeline();
                    if(actionListener != null) actionListener.onDone();
                }
            }
        }, afterLoader);
    }

    /**
     * Gives other classes in this package the shared api instance.
     */
    static TwitterApiWrapper getApi() {
        return api;
    }

    static TwitterApiPlus getApiPlus() {
        return apiPlus;
    }

    /**
     * These package-level wrappers forward to the private ui* helpers, and each of them posts its
     * work to the activity's UI thread.
     */
    static void redrawTimeline(final Activity activity, @Nullable final UIInteractionListener listener, Runnable... afterLoader) {
        uiRedrawTimeline(activity, listener, afterLoader);
    }

    static void showError(final Activity activity, @Nullable final UIInteractionListener listener, final int titleResId, final int errorMsgResId, final String errorMsgDetail, Runnable... afterLoader) {
        uiShowError(activity, listener, titleResId, errorMsgResId, errorMsgDetail, afterLoader);
    }

    static void updateTimeline(final Activity activity, @Nullable final UIInteractionListener listener, Runnable... afterLoader) {
        uiUpdateTimeline(activity, listener, afterLoader);
    }

    /**
     * Used after a like so the caller's ActionListener fires once the timeline has been redrawn.
     */
    static void redrawTimelineAndNotify(final Activity activity,
                                                @Nullable final UIInteractionListener listener,ActionListener actionListener, Runnable... afterLoader) {
        uiRedrawTimeline(activity, listener, actionListener, afterLoader);
    }

    static void hideLoadingBar(final Activity activity, @Nullable final UIInteractionListener listener, Runnable... afterLoader) {
        uiHideLoadingBar(activity, listener, afterLoader);
    }

    /**
     * Passing null as uiAction queues only the follow-ups, as doReportSpam and destroyFavorite do
     * for toasts.
     */
    static void runOnUi(Activity activity,Runnable uiAction, Runnable... afterLoader) {
        invokeOnUI(activity, uiAction, afterLoader);
    }

    /**
     * Shows a long toast from a string resource through the application context and can also play
     * the retweet sound.
     */
    private static class ShowToastRunnable implements Runnable {
        private int rStr;
        private UberSocialApplication context;
        private boolean playTweetSound;

        public ShowToastRunnable(UberSocialApplication context, int resourceId, boolean playTweetSound) {
            rStr = resourceId;
            this.context = context;
            this.playTweetSound = playTweetSound;
        }

        @Override
        public void run() {
            Toast.makeText(context, context.getString(rStr), Toast.LENGTH_LONG).show();
            if (playTweetSound) context.getUberSocialTheme().playRetweetSound(context);
        }
    }// ShowToastRunnable

    /**
     * Deletes the tweet on the server in doInBackground and returns any exception instead of
     * throwing it, so onPostExecute can choose what to show. On success the tweet is removed from
     * the local store and the adapter, and a message and redraw follow only when a listener is
     * given.
     */
    public static void deleteTweet(final UberSocialApplication application,
                                   @NonNull final Activity a,
                                   @Nullable final Tweet aTweet,
                                   @Nullable final UIInteractionListener uIInteractionListener,
                                   @Nullable final TweetAdapter adapter) {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                // Prefers the account whose user id matches the tweet's sender. When none matches,
                // it falls back to the account the tweet was loaded under, mapped to its order
                // index.
                if (!getApiPlus().setAccountByUserId((int) aTweet.sender_id)) {
                    int selected_account = apiPlus.getAccountOrderIdFromAccountId(aTweet.account_id);
                    apiPlus.setAccountById(selected_account);
                }
                try {
                    getApi().destroyTweet(aTweet.id);
                    // Reached only when destroyTweet returns normally, so failed deletes are not
                    // tracked.
                    AnalyticsHelper.trackEvent(
                            "tweet", "delete");

                } catch (TwitterException e) {
                    // Both catch branches hand the exception to onPostExecute as the result; null
                    // is returned only on success.
                    try {
                        e.printStackTrace();
                        return e;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        return e1;
                    }
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                        return e;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        return e1;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception re) {
                if (re == null) {
                    deleteCachedTweet(application, a, aTweet, uIInteractionListener, adapter);

                    if (uIInteractionListener != null) {
                        uIInteractionListener.showMessage(R.string.info_tweet_deleted, null);
                        redrawTimeline(a, uIInteractionListener);
                    }
                } else {
                    if (uIInteractionListener != null) {
                        // The case is detected by text in the exception's string form; any other
                        // failure shows connection failed.
                        if (re.toString().contains("You may not delete another user's status.")) {
                            showError(a,uIInteractionListener, R.string.dialogtitle_galvibex_error, R.string.alert_cant_delete_others_tweets, null);
                        } else {
                            showError(a,uIInteractionListener, R.string.dialogtitle_galvibex_error, R.string.alert_connection_failed, null);
                        }
                    }
                }
            }

        }.execute();
    }

    /**
     * Deletes the tweet from the local store on the calling thread. When both adapter and activity
     * are given, it then removes the first Tweet with the same id from the adapter's list on the
     * UI thread. A null adapter or activity leaves the adapter untouched.
     */
    public static void deleteCachedTweet(final UberSocialApplication application,
                                         final Activity a,
                                         @Nullable final Tweet aTweet,
                                         @Nullable final UIInteractionListener uIInteractionListener,
                                         @Nullable final TweetAdapter adapter) {
        // The id is boxed because deleteTweet on apiPlus takes a Long here.
        apiPlus.deleteTweet(new Long(aTweet.id));
        if (adapter == null || a == null) return;

        // The adapter list is searched and changed on the UI thread, because callers such as
        // doReportSpam run this on a worker thread.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final List<? extends CommunicationEntity> messages = adapter.getTweets();
                for (final Object o : messages) {
                    // Entries that are not Tweets, such as other CommunicationEntity kinds, are
                    // passed over.
                    if (!(o instanceof Tweet)) continue;
                    else {
                        final Tweet t = (Tweet) o;
                        if (t.id == aTweet.id) {
                            try {
                                // Removal goes through a fresh getTweets call, so it acts on the
                                // list the adapter returns at this moment.
                                adapter.getTweets().remove(t);
                                adapter.notifyDataSetChanged();
                                redrawTimeline(a, uIInteractionListener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Leaving the loop right after the removal keeps the for-each from
                            // stepping on after the list was changed; only the first matching id
                            // is removed.
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Reports by sender id, then drops the tweet locally and shows a toast. A TwitterException
     * whose text contains "Reporting failed." shows the reporting error; other failures show
     * connection failed.
     */
    public static void doReportSpam(final UberSocialApplication application,
                                    final Activity a,
                                    @NonNull final Tweet aTweet,
                                    @Nullable final UIInteractionListener uIInteractionListener,
                                    final TweetAdapter adapter) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // deleteCachedTweet runs here on the worker thread; its store delete happens
                    // now, while its adapter change is posted to the UI thread.
                    getApi().reportTweet(aTweet.sender_id);
                    deleteCachedTweet(application, a, aTweet, uIInteractionListener, adapter);
                    // The toast is posted as a follow-up with no main action and plays no sound.
                    runOnUi(a, null, new ShowToastRunnable(application, R.string.info_tweet_reported, false));
                } catch (TwitterException e) {
                    try {
                        e.printStackTrace();
                        if (e.toString().contains("Reporting failed.")) {
                            // The same string resource is used for both the title and the message.
                            showError(a,uIInteractionListener, R.string.alert_reporting_failed, R.string.alert_reporting_failed, null);
                        } else {
                            showError(a, uIInteractionListener, R.string.alert_connection_failed, R.string.alert_connection_failed_sentence, null);
                        }
                    } catch (Exception e1) {
                        showError(a, uIInteractionListener, R.string.alert_connection_failed, R.string.alert_connection_failed_sentence, null);
                    }
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                        showError(a, uIInteractionListener, R.string.alert_connection_failed, R.string.alert_connection_failed_sentence, null);
                    } catch (Exception e1) {
                        showError(a, uIInteractionListener, R.string.alert_connection_failed, R.string.alert_connection_failed_sentence, null);
                    }
                }
            }
        }).start();
    }

    /**
     * Removes the like on a worker thread for the account the tweet was loaded under. The loading
     * bar is shown and a toast is posted before the request. The favorite flag is cleared only
     * after the request succeeds, and that flag decides in the finally block whether the UNLIKED
     * broadcast is sent.
     */
    public static void destroyFavorite(final UberSocialApplication application,
                                       @NonNull final Activity activity,
                                       @Nullable final Tweet aTweet,
                                       @Nullable final UIInteractionListener uIInteractionListener,
                                       final TweetAdapter adapter,
                                       final ActionListener actionListener) {
        uiShowLoadingBar(activity, uIInteractionListener);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    runOnUi(activity,
                            null,
                            new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, activity.getString(R.string.info_removing_liked), Toast.LENGTH_SHORT).show();
                                }
                            });

                    // Like deleteTweet's fallback, the tweet's account id is converted to an order
                    // index, and that account stays current on apiPlus afterwards.
                    int selected_account = apiPlus.getAccountOrderIdFromAccountId(aTweet.account_id);
                    apiPlus.setAccountById(selected_account);
                    apiPlus.destroyFavorite(aTweet.id);

                    aTweet.favorite = false;
                } catch (TwitterException te) {
                    te.printStackTrace();
                    UCLogger.i("TwitterHandler", ": " + te.toString());
                    try {
                        // 17 shows the not-found message; any other reason shows connection failed
                        // and adds the rate-limit text when no calls remain.
                        if (te.getReason() == 17)
                            showError(activity, uIInteractionListener, R.string.dialog_title_error, R.string.tweet_not_found_string, activity.getString(R.string.tweet_not_found_string));
                        else {
                            String msg = null;
                            // add the rate limit message when the limit is used up
                            if (getApi().getRateLimitStatus() < 1)
                                msg = DialogFactory.getRateLimitMessage(activity);
                            showError(activity, uIInteractionListener, R.string.dialog_title_error, R.string.alert_connection_failed, msg);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    return;
                } finally {
                    // Runs on success and after the return in the catch. onDone is called without
                    // a null check, so actionListener must not be null. The UNLIKED broadcast
                    // follows it when the like was removed.
                    final boolean unliked = !aTweet.favorite;
                    // The flag is captured before the redraw is queued, so the follow-up sees the
                    // outcome of this attempt. Example: a failure leaves favorite as it was; if it
                    // was true, unliked is false and only onDone runs.
                    redrawTimeline(activity, uIInteractionListener, new Runnable[]{new Runnable() {
                        @Override
                        public void run() {
                                actionListener.onDone();
                                if (!unliked) return;
                                try {

                                    Intent i = new Intent(FavoriteFragment.TWEET_STATE_CHANGED);
                                    i.putExtra("FAVORITE_STATE_LIKE_STATUS", "FAVORITE_STATE_UNLIKED");
                                    i.putExtra("tweet", aTweet);
                                    LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(i);
                                } catch (Exception e) {
                                    UCLogger.e("TwitterHandler","",e);
                                }
                        }
                    }});
                }
            }
        }).start();

        // Recorded as soon as the worker starts, whatever the result.
        AnalyticsHelper.trackEvent("tweet", "unfavorite");
    }

    /**
     * True only when a retweet id has been recorded, meaning it is above zero, and the stored
     * screen name equals the account's username exactly. Example: after the undo path sets the id
     * to -1, this returns false for any account.
     */
    public static boolean isMyRetweet(@NonNull Tweet tweet, TwitterAccount anAccount) {
        return tweet.retweeted_status_id > 0 && tweet.retweeted_screenname.equals(anAccount.getUsername());
    }

    /**
     * Callback that makeFavoriteReal and destroyFavorite run on the UI thread after their timeline
     * redraw.
     */
    public interface ActionListener{
        void onDone();
    }
}
