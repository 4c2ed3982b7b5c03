/*
 * Shows direct messages as one row per conversation. updateList copies the given messages and runs
 * UpdateListAsyncTask in the background. The task keys each message by its two user ids and keeps
 * the first message per key as the row. It also records, per key, the first later message whose
 * sender is not the account owner as that thread's response. When the task finishes it replaces
 * messages, threadKeys and mResponses together, notifies the list and calls the listener. getView
 * reads rows by position from messages and, when a response exists for the row's key, takes the
 * name it shows from that response.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.GlideTools;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.RTLModeHelper;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.ui.drawable.RoundedCornerInvertedDrawable;
import com.solronex.async.AsyncTask;
import com.solronex.helper.util.TimeFormatUtils;
import com.solronex.ui.widgets.TextViewCrashSafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MessageThreadsdapter extends TweetAdapter {
    /**
     * Thread rows in display order, filled only by UpdateListAsyncTask.onPostExecute and read by
     * getCount, getItem, getItemId and getView.
     */
    ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
    /**
     * Every thread key seen by the last rebuild, stored as both key and value.
     */
    HashMap<String, String> threadKeys = new HashMap<String, String>();

    /**
     * Per thread key, the first message after the thread's first message whose sender is not the
     * account owner; getView takes the row's name from it.
     */
    private HashMap<String, DirectMessage> mResponses = new HashMap<String, DirectMessage>();

    private UberSocialApplication application;

    /**
     * Created on the constructing thread, so refresh posts its notify to that thread's looper.
     */
    private Handler localHandler;

    /**
     * The last task started by updateList, kept so one that is still running can be cancelled
     * before the next starts.
     */
    private UpdateListAsyncTask updateListAsyncTask;

    public MessageThreadsdapter(Activity a, List tweets, boolean threading) {
        super(a, tweets, threading);
        application = UberSocialApplication.getApp(a);
        localHandler = new Handler();
        // The list starts empty; rows appear only once the background rebuild has been applied.
        updateList(tweets, null);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ViewHolder holder;

        if (row == null) {
            // The layout follows getItemViewType: the full tweet layout with avatars on, the
            // text-only one otherwise, so a recycled row of the same type already has the right
            // layout.
            if (getItemViewType(position) == 0) {
                row = inflater.inflate(R.layout.list_item_tweet, null);
            } else {
                row = inflater.inflate(R.layout.list_item_tweet_textonly, null);
            }

            holder = new ViewHolder();
            holder.context_holder = row.findViewById(R.id.context_holder);
            holder.text = (TextViewCrashSafe) row.findViewById(R.id.text);
            holder.username = (TextView) row.findViewById(R.id.username);
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            // Anchoring the name to the left of the date keeps a long name from running under the
            // date.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.username.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, R.id.date);
            holder.username.setLayoutParams(params);

            holder.date = (TextView) row.findViewById(R.id.date);
            holder.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            holder.date.setTypeface(null, textStyle);

            // The name is drawn 2 units larger than the text and the date.
            holder.username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize + 2);
            holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            holder.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            holder.icon = (ImageView) row.findViewById(R.id.icon);
            holder.imgPreview = (ImageView) row.findViewById(R.id.tweet_image);

            holder.image_preview_holder = row.findViewById(R.id.tweet_image_holder);
            holder.image_preview_holder_overlay = row.findViewById(R.id.rounded_corner_overlay_image);
            holder.avatar_holder_overlay = row.findViewById(R.id.rounded_corner_overlay);

            holder.mediaCount = (TextView) row.findViewById(R.id.media_count);

            holder.quoteHolder = row.findViewById(R.id.quote_holder);
            holder.quotedScreenname = (TextView) row.findViewById(R.id.quote_screen_name);
            holder.quotedText = (TextView) row.findViewById(R.id.quote_text);
            holder.quotedUsername = (TextView) row.findViewById(R.id.quote_username);
            // hide quoted tweet container

            if (holder.quoteHolder != null) {
                holder.quoteHolder.setVisibility(View.GONE);
            }
            if (holder.avatar_holder_overlay != null) {
                holder.avatar_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable(bodyBgColor,
                        roundedCornerRadius));
            }

            if (holder.image_preview_holder_overlay != null) {
                holder.image_preview_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable(
                        bodyBgColor, roundedCornerRadius));
            }

            if (!avatarsEnabled) {
                holder.icon.setVisibility(View.GONE);
            }

            // The holder is cached on the row, so a recycled row skips the lookups above.
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        DirectMessage tweet = messages.get(position);

        holder.date.setText(TimeFormatUtils.getCreatedAsDistance(tweet.getCreatedAt()));

        String key;

        // Thread key: both ids joined, larger first, so both directions share one key. Sender 42
        // to 7 and sender 7 to 42 both give "42:7". This must match the key built in
        // doInBackground.
        if (tweet.sender_id > tweet.recipient_id) {
            key = "" + tweet.sender_id + ":" + tweet.recipient_id;
        } else {
            key = "" + tweet.recipient_id + ":" + tweet.sender_id;
        }

        // A recorded response for this thread supplies the name; otherwise the row's own display
        // name is used. With real names on, the real name leads and the @screen name follows;
        // otherwise the order is swapped.
        if (mResponses.containsKey(key)) {
            CommunicationEntity entity = mResponses.get(key);
            if (realNamesEnabled) {
                holder.username.setText(TweetAdapter.getSpannable(entity.user_name, "@" + entity.user_screenname,
                        textStyle, appHighlightColor, plainStyleSpan, displayNamePixelSize));
            } else {
                holder.username.setText(TweetAdapter.getSpannable("@" + entity.user_screenname, entity.user_name,
                        textStyle, appHighlightColor, plainStyleSpan, displayNamePixelSize));
            }
        } else {
            if (realNamesEnabled) {
                holder.username.setText(getSpannable(tweet.getDisplayUsername(), "@" + tweet.getDisplayUserScreenName(),
                        textStyle, appHighlightColor, plainStyleSpan, displayNamePixelSize));
            } else {
                holder.username.setText(getSpannable("@" + tweet.getDisplayUserScreenName(), tweet.getDisplayUsername(),
                        textStyle, appHighlightColor, plainStyleSpan, displayNamePixelSize));
            }
        }

        if (avatarsEnabled) {
            GlideTools.getGlide();
            Glide.with(activity) //
                    .load(tweet.getDisplayAvatar()) //
                    .apply(new RequestOptions() //
                            .placeholder(R.drawable.ic_avatar_loading) //
                            .centerCrop() //
                            .priority(Priority.HIGH)) //
                    .into(holder.icon);
        }

        // Style is rebuilt from preferences on every bind: italic gives ITALIC (2), and bold adds
        // BOLD (1), so both together give 3, BOLD_ITALIC.
        textStyle = (prefs.isItalicStyleSelectedForTweets()) ? Typeface.ITALIC : 0;
        textStyle += prefs.isBoldStyleSelectedForTweets() ? Typeface.BOLD : 0;

        holder.text.setTypeface(null, textStyle);

        // Unread messages not sent by the signed-in account are bold in text, date and name. Every
        // other row resets its name and date, so a recycled row does not keep the bold.
        if (!tweet.isRead && tweet.sender_id != application.getCachedApi().getAccount().getUser_id()) {
            holder.text.setTypeface(holder.text.getTypeface(), Typeface.BOLD);
            holder.date.setTypeface(holder.date.getTypeface(), Typeface.BOLD);
            holder.username.setTypeface(holder.username.getTypeface(), Typeface.BOLD);
        } else {
            holder.username.setTypeface(null);
            holder.date.setTypeface(null, textStyle);
        }

        // Longer than 140 characters: the first 135 plus " ..." (139 in all) are shown as plain
        // text, without appendMediaLinks. The length test guarantees subSequence has 135
        // characters to take.
        if (tweet.getDisplayText().length() > 140) {
            SpannableStringBuilder truncatedText = new SpannableStringBuilder(tweet.getDisplayText().subSequence(0,
                    135));
            truncatedText.append(" ...");
            holder.text.setText(truncatedText.toString());

        } else {
            holder.text.setText(appendMediaLinks(tweet, tweet.getDisplayText()));
        }
        // The message id is stored on the text view as a Long tag.
        holder.text.setTag(new Long(tweet.getId()));

        thumbnailHelper.processMediaUrl(tweet, holder, true);
        RTLModeHelper.setupRTLGravityToTextView(holder.quoteHolder, holder.quotedText);
        RTLModeHelper.setupRTLGravityToTextView(holder.context_holder, holder.text);
        return row;
    }

    /**
     * Rebuilds the thread list from the given messages in the background.
     */
    public void updateList(List<DirectMessage> tweets, final UpdateListListener listener) {
        // Only a task that is still running is cancelled; a finished one is simply replaced.
        if (updateListAsyncTask != null && updateListAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            updateListAsyncTask.cancel(true);
        }
        updateListAsyncTask = new UpdateListAsyncTask(this, listener);
        // The task iterates this copy, so later changes to the caller's list do not affect the
        // running loop.
        ArrayList<DirectMessage> clone = new ArrayList<DirectMessage>(tweets);
        updateListAsyncTask.execute(clone);
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public int getCount() {
        return messages.size();
    }

    public Object getItem(int location) {
        return messages.get(location);
    }

    public long getItemId(int position) {
        try {
            // An index outside messages falls back to the position itself as the id.
            return messages.get(position).getId();
        } catch (IndexOutOfBoundsException e) {
            return position;
        }
    }

    public int getItemViewType(int position) {
        // Every row shares one type chosen by avatarsEnabled, matching the two layouts in getView
        // and the count of 2 in getViewTypeCount.
        return (avatarsEnabled) ? 0 : 1;
    }

    public ArrayList<DirectMessage> getMessages() {
        return messages;
    }

    public int getViewTypeCount() {
        return 2;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Used when refreshing adapter manually
     */
    public void refresh() {
        localHandler.post(new Runnable() {
            public void run() {
                MessageThreadsdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * A new instance is made for each updateList call, so its temporary collections always start
     * empty.
     */
    private static class UpdateListAsyncTask extends AsyncTask<List<DirectMessage>, Void, List<DirectMessage>> {

        private final MessageThreadsdapter mAdapter;
        private final UpdateListListener mListener;

        public UpdateListAsyncTask(MessageThreadsdapter adapter, UpdateListListener listener) {
            mAdapter = adapter;
            mListener = listener;
        }

        // temp fields filled in the background and copied to the adapter
        // fields once the work is done
        ArrayList<DirectMessage> filteredMessages = new ArrayList<DirectMessage>();
        HashMap<String, String> seenKeys = new HashMap<String, String>();
        HashMap<String, DirectMessage> replies = new HashMap<String, DirectMessage>();

        @SafeVarargs
        @Override
        protected final List<DirectMessage> doInBackground(List<DirectMessage>... params) {
            if (mAdapter == null) {
                return Collections.emptyList();
            }
            // With account 7, a message from 42 to 7 arriving first becomes the row for "42:7"
            // unless its filter user id is 7. A later message from 7 to 42 is skipped as the
            // account's own. A later message from 42 to 7 becomes the response if none is set yet.
            for (DirectMessage message : params[0]) {
                String key;

                if (message.sender_id > message.recipient_id) {
                    key = "" + message.sender_id + ":" + message.recipient_id;
                } else {
                    key = "" + message.recipient_id + ":" + message.sender_id;
                }

                // A thread whose first message is filtered out still has its key marked as seen,
                // so its later messages never become rows.
                if (!seenKeys.containsKey(key)) {
                    seenKeys.put(key, key);
                    if (message.getFilterUserId() != message.account_user_id) {
                        filteredMessages.add(message);
                    }
                } else {
                    if (message.account_user_id != message.sender_id) {
                        if (!replies.containsKey(key)) {
                            replies.put(key, message);
                        }
                    }
                }
            }
            // onPostExecute reads the task's own collections, not this return value.
            return params[0];
        }

        @Override
        protected void onPostExecute(List<DirectMessage> directMessages) {
            super.onPostExecute(directMessages);
            if (mAdapter != null) {
                // All three collections are cleared and then refilled before the notify, so rows,
                // keys and responses always come from the same rebuild.
                mAdapter.threadKeys.clear();
                mAdapter.messages.clear();
                getResponses(mAdapter).clear();

                mAdapter.threadKeys.putAll(seenKeys);
                mAdapter.messages.addAll(filteredMessages);
                getResponses(mAdapter).putAll(replies);

                mAdapter.notifyDataSetChanged();

                // The listener runs only after the adapter holds the new data and has been
                // notified.
                if (mListener != null) {
                    mListener.onComplete(mAdapter);
                }
            }
        }
    }

    /**
     * Gives the nested static task access to the private responses map.
     */
    static HashMap getResponses(MessageThreadsdapter adapter) {
        return adapter.mResponses;
    }

    /**
     * Callback passed to updateList and called after that rebuild has been applied to the adapter.
     */
    public interface UpdateListListener {
        void onComplete(MessageThreadsdapter adapter);
    }
}
