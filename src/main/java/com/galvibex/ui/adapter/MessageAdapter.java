/*
 * Shows direct messages as chat bubbles, reusing the tweet list adapter it extends. Messages whose
 * sender_id equals currentUserId use the right-hand layout and the user's bubble color, and all
 * others use the left layout and the direct-message color. currentUserId comes from the account in
 * the constructor and can be replaced with setCurentUserId. getView binds the sender name, text,
 * date, avatar and media for each message. refresh posts notifyDataSetChanged to the handler
 * created with the adapter.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.GlideTools;
import com.galvibex.R;
import com.galvibex.UberSocialProfile;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.ui.drawable.BubbleDrawable;
import com.galvibex.ui.drawable.RoundedCornerInvertedDrawable;
import com.solronex.helper.util.TimeFormatUtils;

import java.util.List;

public class MessageAdapter extends TweetAdapter {

    private static final String TAG = "MessageAdapter";
    private static final int VIEW_TYPE_LEFT = 0;
    private static final int VIEW_TYPE_RIGHT = 1;

    /**
     * Created during construction, so it posts to the looper of the thread that built the adapter.
     */
    private Handler localHandler = new Handler();
    private long currentUserId = 0;

    public MessageAdapter(Activity a, List list, boolean asEntites) {
        super(a, list, asEntites);

        // Turns on the bubble background that getView draws behind each message.
        bubbleLayout = true;
        currentUserId = twitterApi.getAccount().getUser_id();
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= getCount()) {
            // Out-of-range positions get -1 instead of an exception.
            return -1;
        }
        return ((DirectMessage) entities.get(position)).getId();
    }


    @Override
    public int getItemViewType(int position) {
        // Example: with currentUserId 42, a message with sender_id 42 returns VIEW_TYPE_RIGHT (1),
        // and any other sender returns VIEW_TYPE_LEFT (0).
        return (((DirectMessage) entities.get(position)).sender_id == currentUserId ? VIEW_TYPE_RIGHT : VIEW_TYPE_LEFT);
    }

    @Override
    public View getView(int position, View v, ViewGroup viewGroup) {
        ViewHolder holder;
        final DirectMessage dm;

        if (v == null) {
            // The layout is chosen only when a view is inflated; a recycled view keeps the layout
            // it was built with.
            final int viewType = getItemViewType(position);

            switch (viewType) {
                case VIEW_TYPE_LEFT:
                    v = LayoutInflater.from(activity).inflate(R.layout.list_item_tweet, null);
                    break;

                case VIEW_TYPE_RIGHT:
                    v = LayoutInflater.from(activity).inflate(R.layout.list_item_tweet_right, null);
                    break;
            }

            holder = createViewHolder(v);

            if (holder.avatar_holder_overlay != null) {
                // This overlay uses bodyBgColor and is set once per inflated view, unlike the
                // image preview overlay below, which is redone on each bind.
                holder.avatar_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable(bodyBgColor, roundedCornerRadius));
            }

            //Set the holder to the view
            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        //Get the message at that position
        dm = (DirectMessage) getItem(position);

        // This listener is registered on every bind, so a reused view opens its current sender.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Start the user profile activity
                Intent intent = new Intent(viewGroup.getContext(), UberSocialProfile.class);
                intent.setData(Uri.parse("http://twitter.com/" + dm.user_screenname));
                viewGroup.getContext().startActivity(intent);
            }
        });

        // Messages never show the quoted-tweet area, so it is hidden on every bind.
        if (holder.quoteHolder != null) {
            //Update the rt text visibility
            holder.quoteHolder.setVisibility(View.GONE);
        }

        //Set some values to the ui elements
        DirectMessage entity = (DirectMessage) entities.get(position);

        //Select the color
        if (bubbleLayout) {
            // The last BubbleDrawable argument is true for the user's own messages, matching the
            // right-hand layout chosen by getItemViewType.
            int bubbleColor = entity.sender_id == currentUserId ? userBubbleColor : dmBubbleColor;
            View contentHolder = v.findViewById(R.id.tweet_content);

            //Create a new drawable for the bubble
            BubbleDrawable bg = new BubbleDrawable(bubbleCornerRadius, bubbleArrowWidth, Color.WHITE, bubbleColor, bubbleColor, bubbleShadeColor, entity.sender_id == currentUserId);

            //Set the bubble as the background of the tweet content
            contentHolder.setBackgroundDrawable(bg.setRightPadding(usernamePaddingLeft));
        }

        if (holder.image_preview_holder_overlay != null) {
            int bubbleColor = entity.sender_id == currentUserId ? userBubbleColor : dmBubbleColor;
            // Uses the same color as the bubble so the rounded corners of the image preview blend
            // into it.
            holder.image_preview_holder_overlay.setBackgroundDrawable(new RoundedCornerInvertedDrawable(bubbleColor, roundedCornerRadius));
        }

        //Set the user name
        if (realNamesEnabled && entity.user_name != null) {
            // The display name leads when real names are enabled and one is present; otherwise the
            // @screen name leads and the display name, possibly null, is passed as the second
            // part.
            holder.username.setText(TweetAdapter.getSpannable(entity.user_name, "@" + entity.user_screenname, textStyle, appHighlightColor, plainStyleSpan, displayNamePixelSize));
        } else {
            holder.username.setText(TweetAdapter.getSpannable("@" + entity.user_screenname, entity.user_name, textStyle, appHighlightColor, plainStyleSpan, displayNamePixelSize));
        }

        //Set the text
        holder.text.setText(appendMediaLinks(entity, entity.getDisplayText()));
        // Tags the text view with the message id as a Long.
        holder.text.setTag(new Long(entity.getId()));

        holder.date.setText(TimeFormatUtils.getCreatedAsDistance(entity.getCreatedAt()));

        //Check if avatars are enabled
        if (avatarsEnabled) {
            GlideTools.getGlide();
            Glide.with(activity).load(entity.getUserAvatarForResolution())
                    .apply(new RequestOptions()
                                .placeholder(R.drawable.ic_avatar_loading)
                                .centerCrop()
                                .priority(Priority.HIGH))
                    .into(holder.icon);
        } else {
            // With avatars off, the whole avatar area is hidden and no image is requested.
            v.findViewById(R.id.icon_holder).setVisibility(View.GONE);
        }

        thumbnailHelper.processMediaUrl(entity, holder, true);

        return v;
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    public void refresh() {
        // Can be called from any thread; the redraw itself runs on the handler's thread.
        localHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Changes which messages count as the user's own, but triggers no redraw, so existing rows
     * keep their side until the adapter is notified.
     */
    public void setCurentUserId(long currentUserId) {
        this.currentUserId = currentUserId;
    }
}
