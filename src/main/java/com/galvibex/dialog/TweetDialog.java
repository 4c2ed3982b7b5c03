/*
 * Builds the options dialog for one tweet, offering retweet, quote, conversation, direct message,
 * delete, spam report, reply, reply-all and favorite actions. The constructor caches the
 * application and its cached API. onStart then looks up every button, attaches click handlers and
 * sets which buttons show, using the tweet's ids, flags and ownership. Most handlers hand the work
 * to TwitterHandler, ActivityHelper or DialogFactory and then dismiss the dialog. Some also record
 * the inherited performedAction. An adapter supplied through setTweetAdapter is passed to the
 * delete, spam and unfavorite actions, and the favorite callback checks it too.
 */
package com.galvibex.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.TweetMetadata;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.net.legacytasks.TwitterHandler;
import com.galvibex.net.legacytasks.base.UIInteractionListener;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.model.twitter.MentionEntity;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class TweetDialog extends TweetDialogAnonymous {

    private static final String TAG = "TweetDialog";
    private UberSocialApplication application;
    private TwitterApiPlus twApiPlus;
    private TweetAdapter adapter;


    /**
     * Keeps the application and its cached API so that onStart can check retweet ownership, the
     * user's accounts and whether the tweet's sender is one of them.
     */
    public TweetDialog(Activity activity, Tweet tweet, UIInteractionListener listener) {
        super(activity, tweet, listener);

        application = (UberSocialApplication) activity.getApplication();
        twApiPlus = application.getCachedApi();

    }

    /**
     * Supplies the layout resource that holds every button id looked up in onStart.
     */
    @Override
    protected void setDialogLayout() {
        setContentView(R.layout.dialog_tweet);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(activity.getText(R.string.dialogtitle_tweet_options));
    }


    /**
     * Wires all handlers and sets visibility each time the dialog starts, so both reflect the
     * tweet's current flags. Every findViewById result is used without a null check, so the layout
     * must contain each id.
     */
    @Override
    public void onStart() {
        super.onStart();
        // ReTweet
        final Button buttonReTweet = (Button) findViewById(R.id.buttonReTweet);
        // Only the label depends on whether the current account already retweeted this tweet. Both
        // labels use the same handler below, which calls tweetRetweet.
        if (TwitterHandler.isMyRetweet(tweet,twApiPlus.getTwitterApi().getAccount()))
        {
            buttonReTweet.setText(R.string.unretweet);
        }
        else
        {
            buttonReTweet.setText(R.string.dialog_retweet);
        }
        buttonReTweet.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                TwitterHandler.tweetRetweet(application, activity, tweet, listener);
                dismiss();
            }
        });


        // Quote Tweet
        final Button buttonQuote = (Button) findViewById(R.id.buttonQuote);
        buttonQuote.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {

                // Opens the quote composer with the tweet's display text, id, author name and
                // screen name, plus preview metadata parsed from the tweet.
                ActivityHelper.showTweetBoxQuoted(activity,
                                                    null,
                                                    -1,
                                                    tweet.account_id,
                                                    -1,
                                                    null,
                                                    null,
                                                    tweet.getDisplayText().toString(),
                                                    tweet.id,
                                                    tweet.user_name,
                                                    tweet.user_screenname,
                                                    new TweetMetadata().parse(activity,tweet).getPreviewMetadada()
                                                );

                AnalyticsHelper.trackEvent("tweet", "quote_tweet");

                dismiss();
            }
        });


        // Conversation
        final Button buttonConversation = (Button) findViewById(R.id.buttonConversation);
        buttonConversation.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                // Returns without dismissing if no tweet is set.
                if (tweet == null)
                    return;

                ActivityHelper.showConversation(activity,tweet);

                AnalyticsHelper.trackEvent("tweet", "view_conversation");

                dismiss();
            }
        });
        // Conversation is offered only for tweets that reply to another status. An id of 0 or
        // below hides it.
        if (tweet.in_reply_to_status_id > 0)
            buttonConversation.setVisibility(View.VISIBLE);
        else
            buttonConversation.setVisibility(View.GONE);

        // send Direct message
        final Button buttonDirect = (Button) findViewById(R.id.buttonDirect);
        buttonDirect.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {

                ActivityHelper.sendDirectMessage(activity,
                        tweet.user_screenname,
                        tweet.getSender_id(),
                        listener);
                dismiss();
            }
        });


        // Delete tweet
        final Button buttonDelete = (Button) findViewById(R.id.buttonDelete);

        buttonDelete.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {

                // The dialog is dismissed before the delete request starts. The adapter passed
                // along is null unless setTweetAdapter was called first.
                dismiss();
                TwitterHandler.deleteTweet(application, activity, tweet,
                        listener, adapter);
                performedAction = PERFORMED_ITEM_DELETION;
            }
        });


        // report Spam
        final Button buttonSpam = (Button) findViewById(R.id.buttonSpam);


        buttonSpam.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                // Opens a separate report-spam dialog and dismisses this one. The action is
                // recorded as a deletion because the report may remove the item.
                Dialog dlg = DialogFactory.createReportSpamDialog(activity, tweet, listener, adapter);
                dlg.show();

                AnalyticsHelper.trackEvent("tweet", "report_spam");


                performedAction = PERFORMED_ITEM_DELETION;
                dismiss();
            }
        });


        // Reply
        final Button buttonReply = (Button) findViewById(R.id.buttonReply);
        buttonReply.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                if (tweet == null)
                    return;

                // Mentions stay null when the tweet has none, so the composer gets null rather
                // than an empty list.
                String mentions = null;
                MentionEntity [] mentionss = tweet.getMentions();

                // Builds a comma-joined id list. For mention ids 11 and 22 the loop gives "11",
                // then "11,22".
                if (mentionss != null && mentionss.length > 0)
                {
                    mentions = "";
                    for (MentionEntity mention : mentionss) {
                        if (mentions.length() > 0)
                           mentions = mentions + ",";
                        mentions =  mentions + mention.getId();
                    }
                }

                AnalyticsHelper.trackEvent("tweet", "reply");

                // For a retweet that also quotes, the reply targets retweeted_status_id rather
                // than tweet.id, and the sender id is appended with ", ". With mentions "11,22"
                // and sender 33 this gives "11,22, 33".
                if (tweet.retweeted_status_id > -1 && tweet.getQuotedId() > 0)
                {
                    if (mentions == null)
                    {
                        mentions = ""+tweet.sender_id;
                    }
                    else{
                        mentions = mentions+", "+tweet.sender_id;
                    }


                    ActivityHelper.showTweetBox(activity, "@"+ tweet.user_screenname,
                            tweet.retweeted_status_id, tweet.account_id,
                            -1, null,  "@"+tweet.user_screenname+": " + tweet.getText(), mentions , tweet.getMentions() );
                }
                else{
                    ActivityHelper.showTweetBox(activity,"@"+tweet.user_screenname, tweet.id, tweet.account_id,
                            -1, null,  "@"+tweet.user_screenname+": " + tweet.getText(), mentions , tweet.getMentions() );
                }
                dismiss();
            }
        });


        // reply all
        final Button buttonReplyAll = (Button) findViewById(R.id.buttonReplyAll);
        buttonReplyAll.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                // containsOwn becomes true when the author's screen name equals any of the user's
                // account usernames. In that case the author is left out of the prefix.
                boolean containsOwn= false;

                for (TwitterAccount myacc : twApiPlus.getAccounts()){
                    if (tweet.user_screenname.equals(myacc.getUsername())){
                        containsOwn =  true;
                    }
                }


                // With author "bob" who is not the user, the prefix starts as "@bob ". For the
                // text "@carol @me hi" with a "me" account, the loop below gives "@bob @carol".
                String prefix = "";
                if(!containsOwn){
                	prefix =  "@"+tweet.user_screenname+" ";

                }

                ArrayList<String> builder = new ArrayList<String>();
                ArrayList<String> turfs = new ArrayList<String>();

                // Matches that trim to one character or less, such as a bare "@", are skipped and
                // later names are still collected. A name already in prefix is appended
                // again, because nothing removes duplicates.
                Matcher atMatcherQT = TwitterApiPlus.USER_MATCHER.matcher(tweet.getPrefix() + " " + tweet.getText());

                // collect mentioned users, skipping the user's own accounts
                while (atMatcherQT.find()) {
                    // own is reset for each match, so one of the user's accounts drops only its
                    // own handle and not later ones.
                    boolean own = false;
                    String w = atMatcherQT.group();
                    if (w.trim().length() <= 1)
                        continue;
                    for (TwitterAccount myacc : twApiPlus.getAccounts()){

                        // Compares the trimmed match with "@" plus each account username. Matching
                        // is exact and case-sensitive.
                        if(w.trim().equals("@"+myacc.getUsername())){
                            own = true;
                        }
                    }
                    if(!own){
                        prefix =  prefix.trim()+ " "+ w.trim();
                    }
                }

                // Trims the trailing space left when the author was added but no other handle was.
                prefix = prefix.trim();

                String mentions = null;
                MentionEntity [] mentionss = tweet.getMentions();

                if (mentionss != null && mentionss.length > 0)
                {
                    mentions = "";
                    for (MentionEntity mention : mentionss) {
                        if (mentions.length() > 0)
                            mentions = mentions + ",";
                        mentions =  mentions + mention.getId();
                    }
                }

                // Branch order matters. A quoted retweet is caught here before the plain retweet
                // check. The computed prefix is used only by the quote and fallback branches.
                if (tweet.retweeted_status_id > 0 && tweet.getQuotedId() > 0)
                {
                    if (mentions == null)
                    {
                        mentions = ""+tweet.sender_id;
                    }
                    else{
                        mentions = mentions+", "+tweet.sender_id;
                    }


                    ActivityHelper.showTweetBox(activity, "@"+ tweet.retweeted_screenname+", @"+tweet.user_screenname,
                            tweet.id, tweet.account_id,
                            -1, null,  "@"+tweet.user_screenname+": " + tweet.getText(), mentions , tweet.getMentions() );
                }
                else if (tweet.retweeted_status_id > 0){
                    // When the retweeter and the original author have the same screen name, only
                    // one handle is prefilled, which avoids "@x, @x".
                    if (!tweet.retweeted_screenname.equals(tweet.user_screenname)) {
                        ActivityHelper.showTweetBox(activity, "@"+ tweet.retweeted_screenname+", @"+tweet.user_screenname,
                                tweet.id, tweet.account_id,
                                -1, null, "@" + tweet.user_screenname + ": " + tweet.getText(), mentions, tweet.getMentions());
                    }
                    else
                    {
                        ActivityHelper.showTweetBox(activity, "@"+ tweet.retweeted_screenname,
                                tweet.id, tweet.account_id,
                                -1, null,  "@"+tweet.user_screenname+": " + tweet.getText(), mentions , tweet.getMentions() );

                    }
                }
                else if (tweet.getQuotedId() > 0) {
                    // For a quote that is not a retweet, the reply prefills the prefix collected
                    // from the mentions.
                    ActivityHelper.showTweetBox(activity, prefix,
                            tweet.id, tweet.account_id,
                            -1, null, "@" + tweet.user_screenname + ": " + tweet.getText(), mentions, tweet.getMentions());
                }
                else if (tweet.in_reply_to_status_id > -1 && tweet.getPrefix() != null){
                    // A reply to a status with a known prefix prefills the author plus that
                    // prefix, and passes no mention ids or entities.
                    ActivityHelper.showTweetBox(activity, "@"+tweet.user_screenname+", "+tweet.getPrefix(), tweet.id, tweet.account_id,
                            -1, null,  "@"+tweet.user_screenname+": " + tweet.getText(), null, null);
                }
                else{
                    // The fallback uses the collected prefix but passes no mention id string, only
                    // the mention entities.
                    ActivityHelper.showTweetBox(activity, prefix, tweet.id, tweet.account_id,
                               -1, null,  "@"+tweet.user_screenname+": " + tweet.getText(), null, tweet.getMentions());
                }

                AnalyticsHelper.trackEvent("tweet", "reply_all");

                dismiss();
            }
        });



        // One listener serves both favorite buttons and tells them apart by view id. It also acts
        // as TwitterHandler's ActionListener so the request can report completion through onDone.
        class FavListener implements android.view.View.OnClickListener, TwitterHandler.ActionListener {

            public void onClick(android.view.View view) {

                // Makes the dialog non-cancelable while the request is running. Any other view id
                // still dismisses without recording an action.
                setCancelable(false);
                if (R.id.buttonFavorite == view.getId()) {

                    // makeFavorite is given no adapter, while destroyFavorite below gets the
                    // adapter, so only unfavoriting can update the list through it.
                    TwitterHandler.makeFavorite(application,activity, tweet, listener,null, this);

                    performedAction = PERFORMED_FAVOURITE;

                } else if (R.id.buttonUnFavorite == view.getId()) {

                    TwitterHandler.destroyFavorite(application, activity, tweet, listener, adapter,this);

                    performedAction = PERFORMED_UNFAVOURITE;
                }

                dismiss();
            }

            /**
             * Dismisses again only when an adapter was set. Exceptions are printed rather than
             * thrown, so a failure here does not propagate out of the callback.
             */
            public void onDone() {
                try{
                    if (adapter != null)
                        dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }


        // Favorite this
        FavListener favListener = new FavListener();
        final Button buttonFavorite = (Button) findViewById(R.id.buttonFavorite);
        buttonFavorite.setOnClickListener(favListener);

        final Button buttonUnFavorite = (Button) findViewById(R.id.buttonUnFavorite);
        buttonUnFavorite.setOnClickListener(favListener);

        // Only one of Favorite and UnFavorite is ever visible, chosen by the tweet's current
        // favorite flag.
        if (tweet.favorite) {
            buttonFavorite.setVisibility(View.GONE);
            buttonUnFavorite.setVisibility(View.VISIBLE);
        } else {
            buttonFavorite.setVisibility(View.VISIBLE);
            buttonUnFavorite.setVisibility(View.GONE);
        }
        // Hide delete button unless tweet belongs to user
        if( (twApiPlus != null && twApiPlus.getAccountByUserId(tweet.sender_id) != null) ) {
            buttonDelete.setVisibility(View.VISIBLE);
            buttonSpam.setVisibility(View.GONE);
        } else {
            buttonDelete.setVisibility(View.GONE);
            buttonSpam.setVisibility(View.VISIBLE);
        }


        // mentionCount is inherited. Reply-all is hidden only when the tweet has no mentions and
        // is not a quote, retweet or reply, because then no one but the author could be addressed.
        if (mentionCount <= 0 && tweet.getQuotedId() <= 0 && tweet.retweeted_status_id <= 0 && tweet.in_reply_to_status_id <= 0)
            buttonReplyAll.setVisibility(View.GONE);
        else
            buttonReplyAll.setVisibility(View.VISIBLE);

        // Retweet is first made visible and then hidden again below for tweets that are not
        // public.
        buttonReTweet.setVisibility(View.VISIBLE);
        if (tweet.is_public) {

            buttonReTweet.setVisibility(View.VISIBLE);

            // A public tweet that already quotes another cannot be quoted again, so only retweet
            // is offered for it.
            if (tweet.getQuotedId() <= 0)
                buttonQuote.setVisibility(View.VISIBLE);
            else
                buttonQuote.setVisibility(View.GONE);
        }
        else {

            buttonReTweet.setVisibility(View.GONE);
            buttonQuote.setVisibility(View.GONE);
        }

        buttonDirect.setVisibility(View.VISIBLE);

        buttonReply.setVisibility(View.VISIBLE);

        ((ScrollView)findViewById(R.id.scrollView)).scrollTo(0,0);
    }

    /**
     * Must be called before a button is clicked for the delete, spam and unfavorite actions and
     * the favorite callback to get the adapter. Until then they receive null.
     */
    public void setTweetAdapter(TweetAdapter adapter) {
        this.adapter = adapter;
    }
}
