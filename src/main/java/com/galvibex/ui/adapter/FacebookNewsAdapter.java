/*
 * Shows a Facebook news feed, one row per post with the poster's avatar and name, message text, an
 * optional link description with thumbnail or a larger preview image, comment and like counts and
 * a relative age. getView chooses the message line from the post's message, story and type, and
 * chooses between the link and preview images depending on whether a styled link description and a
 * picture URL exist. Every image is cleared and then downloaded through CachedImageView with one
 * listener supplied by the caller and shared by all rows. The posts live in items, which can be
 * searched by id, extended and updated in place.
 */
package com.galvibex.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.model.facebook.FacebookNewsModel;
import com.galvibex.ui.drawable.VerticalDividerLine;
import com.galvibex.ui.themes.UberSocialTheme;
import com.galvibex.ui.widgets.CachedImageView;

import java.util.ArrayList;
import java.util.List;

public class FacebookNewsAdapter extends ArrayAdapter<FacebookNewsModel> {

    private Context context;
    private final UberSocialTheme theme;
    private static final String TAG = "FacebookNewsAdapter";
    /**
     * Supplied by the caller and passed to every image download, so one callback hears about all
     * rows.
     */
    private CachedImageView.ImageDownloadListener imageDownloadListener;
    private List<FacebookNewsModel> items;


    public FacebookNewsAdapter(Context context, List<FacebookNewsModel> newsList, UberSocialApplication ubersocialApp, CachedImageView.ImageDownloadListener imageDownloadListener) {
        // The resource id 1 is never used for inflation, because getView inflates
        // list_item_facebook_news itself.
        super(context, 1, newsList);
        this.theme = ubersocialApp.getUberSocialTheme();
        this.imageDownloadListener = imageDownloadListener;

        // When newsList is null, items is a new empty list of its own; otherwise items is the very
        // list given to the base adapter, which ArrayAdapter keeps without copying, so its
        // getCount sees what addMoreNews and updateItem change.
        if (newsList == null) {
            this.items = new ArrayList<FacebookNewsModel>();
        } else {
            this.items = newsList;
        }

        this.context = context;
    }

    /**
     * Appends in place to items; news must be non-null or addAll throws.
     */
    public void addMoreNews(List<FacebookNewsModel> news) {
        items.addAll(news);
        notifyDataSetChanged();
    }

    /**
     * Linear search by post id; every item must have a non-null id, since equals is called on the
     * item's id.
     */
    public int getItemPosition(String id) {
        for (int i = 0; i < items.size(); i++) {
            String current = items.get(i).getId();
            if (current.equals(id)) {
                return i;
            }
        }
        //item not Found
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            view = inflater.inflate(R.layout.list_item_facebook_news, parent, false);
        }

        CachedImageView profileImageView = (CachedImageView) view.findViewById(R.id.fb_profile_image);
        TextView userNameTextView = (TextView) view.findViewById(R.id.fb_user_name);
        TextView messageTextView = (TextView) view.findViewById(R.id.fb_message_text);
        TextView linkTextView = (TextView) view.findViewById(R.id.fb_link_text);

        CachedImageView linkImageView = (CachedImageView) view.findViewById(R.id.fb_link_image);
        TextView commentsTextView = (TextView) view.findViewById(R.id.fb_comments_text);
        TextView dateTextView = (TextView) view.findViewById(R.id.fb_created_date_text);
        TextView likesTextView = (TextView) view.findViewById(R.id.fb_likes_text);

        CachedImageView previewImageView = (CachedImageView) view.findViewById(R.id.fb_preview_image);


        // Avoid to show wrong image
        profileImageView.setImageDrawable(null);

        // This getItem is the override below, reading from items.
        FacebookNewsModel news = getItem(position);


        // The avatar is the Graph API square picture for the poster's id; setUrlImage clears the
        // view again before downloading.
        setUrlImage("http://graph.facebook.com/v2.7/" + news.getFromId() + "/picture?type=square", profileImageView);


        // The user name colour is resolved from the context's theme attribute, while the divider
        // colour below comes from UberSocialTheme.
        Resources.Theme th = context.getTheme();
        int userNameColor = ThemeHelper.getColorFromTheme(th, R.attr.usernameTextColor);
        int textColor = theme.getSmallTextColor();

        userNameTextView.setTextColor(userNameColor);

        // Sizes are in dp taken from UberSocialTheme; the date uses the smaller size.
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.fontSize);
        dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.smallfontSize);

        userNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.fontSize);
        linkTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.fontSize);
        userNameTextView.setText(news.getFromName());
        // Message line precedence: the post's message, else the story for status posts, else the
        // line is hidden. Branches below can still overwrite it with the story.
        if (news.getMessage() != null) {
            messageTextView.setText(news.getMessage());
            messageTextView.setVisibility(View.VISIBLE);
        } else {
            if ("status".equals(news.getType()) && !TextUtils.isEmpty(news.getStory())) {
                messageTextView.setText(news.getStory());
                messageTextView.setVisibility(View.VISIBLE);
            } else {
                messageTextView.setVisibility(View.GONE);
            }
        }

        // A non-empty styled link description selects the link layout: the link text is shown and
        // the large preview image is cleared and hidden.
        if (news.getStyledLinkDescription(theme.getLinkColor()).length() > 0) {
            linkTextView.setText(news.getStyledLinkDescription(theme.getLinkColor()));
            previewImageView.setImageBitmap(null);
            previewImageView.setVisibility(View.GONE);

            // Without a picture, the link text gets a VerticalDividerLine background sized from 6
            // dp and rounded to nearest, e.g. (int)(6 × 2 + 0.5) = 12 px at density 2, in the
            // small text colour.
            if (news.getPictureUrl() == null) {
                linkTextView.setBackgroundDrawable(new VerticalDividerLine((int) (6.0f * getContext().getResources().getDisplayMetrics().density + 0.5f), textColor, textColor));
                linkImageView.setVisibility(View.GONE);
            } else {
                // With a picture, the thumbnail is shown and the background is reset to
                // transparent, since a recycled row may still carry the divider.
                linkImageView.setVisibility(View.VISIBLE);
                linkTextView.setBackgroundColor(Color.TRANSPARENT);
                float imageWidth = getContext().getResources().getDisplayMetrics().density;


                setUrlImage(news.getPictureUrl(), linkImageView);

                // Photo posts with no message but a story show the story instead.
                if ("photo".equals(news.getType())) {
                    if (TextUtils.isEmpty(news.getMessage()) && !TextUtils.isEmpty(news.getStory())) {
                        messageTextView.setText(news.getStory());
                        messageTextView.setVisibility(View.VISIBLE);
                    }
                }
            }

            linkTextView.setVisibility(View.VISIBLE);


        } else {
            // Without a link description, both link views are hidden and the picture, if there is
            // one, is shown as the large preview instead.
            linkTextView.setVisibility(View.GONE);
            linkImageView.setVisibility(View.GONE);
            if (news.getPictureUrl() == null) {
                previewImageView.setVisibility(View.GONE);
            } else {
                previewImageView.setVisibility(View.VISIBLE);
                float imageWidth = getContext().getResources().getDisplayMetrics().density;
                setUrlImage(news.getPictureUrl(), previewImageView);
                // Photo posts with no message but a story show the story instead.
                if ("photo".equals(news.getType())) {
                    if (TextUtils.isEmpty(news.getMessage()) && !TextUtils.isEmpty(news.getStory())) {
                        messageTextView.setText(news.getStory());
                        messageTextView.setVisibility(View.VISIBLE);
                    }
                } else if ("link".equals(news.getType()) && TextUtils.isEmpty(news.getMessage())) {
                    // Link posts with no message show the story, or failing that the poster's name
                    // followed by the facebook_action_posted_a_link string.
                    if (!TextUtils.isEmpty(news.getStory())) {
                        messageTextView.setText(news.getStory());
                        messageTextView.setVisibility(View.VISIBLE);
                    } else {
                        messageTextView.setText(news.getFromName() + getContext().getText(R.string.facebook_action_posted_a_link));
                        messageTextView.setVisibility(View.VISIBLE);
                    }


                }
            }
            // This runs after the choices above and whether or not there is a picture, so for any
            // link post with a story the story replaces the message line, even a non-empty
            // message. For example a link post with message hi and story X shared a link shows X
            // shared a link.
            if ("link".equals(news.getType()) && !TextUtils.isEmpty(news.getStory())) {
                messageTextView.setText(news.getStory());
                messageTextView.setVisibility(View.VISIBLE);
            }
        }

        commentsTextView.setText(String.valueOf(news.getCommentsCount()));

        likesTextView.setText(String.valueOf(news.getLikesCount()));

        // The created time is passed as epoch milliseconds.
        setCreatedTime(dateTextView, news.getCreatedTime());

        return view;
    }

    /**
     * Same day, hour, minute and second ladder as the comments list, truncating by integer
     * division. Under one second, or for a future time, no branch matches and the view keeps
     * whatever text it already had, which on a recycled row is the previous post's age.
     */
    public void setCreatedTime(TextView textView, long newsDate) {
        long current_time = System.currentTimeMillis();
        long timeDifference = current_time - newsDate;

        // Example: a post 3 days 5 hours old is 277,200,000 ms, and 277,200,000 / 86,400,000 is 3,
        // so it shows 3 followed by the days label.
        long difference = timeDifference / (1000 * 60 * 60 * 24);

        if (difference >= 1) {
            textView.setText(String.valueOf(difference) + " " + getContext().getResources().getString(R.string.time_days));
        } else {
            //Show hour
            difference = timeDifference / (1000 * 60 * 60);

            if (difference >= 1) {
                textView.setText(String.valueOf(difference) + " " + getContext().getResources().getString(R.string.time_hours));
            } else {
                //Show minute
                difference = timeDifference / (1000 * 60);

                if (difference >= 1) {
                    textView.setText(String.valueOf(difference) + " " + getContext().getResources().getString(R.string.time_minutes));
                } else {

                    //Show second
                    difference = timeDifference / (1000);

                    if (difference >= 1) {
                        textView.setText(String.valueOf(difference) + " " + getContext().getResources().getString(R.string.time_seconds));
                    }

                }

            }

        }


    }

    /**
     * Clearing first stops a recycled view from showing the previous row's image while the new one
     * downloads.
     */
    public void setUrlImage(String url, CachedImageView imageView) {
        imageView.setImageDrawable(null);
        imageView.downloadFromUrl(url, imageDownloadListener);
    }

    /**
     * Reads from items rather than the base adapter's storage, so location must be below
     * items.size() or get throws.
     */
    @Override
    public FacebookNewsModel getItem(int location) {
        return items.get(location);
    }

    /**
     * Unlike getItemPosition, a missing id gives null here.
     */
    public FacebookNewsModel getItem(String id) {
        for (FacebookNewsModel item : items) {
            String current = item.getId();
            if (current.equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Replaces the item in place without notifying the list, so the row redraws only after
     * notifyDataSetChanged or a rebind; an index out of range throws IndexOutOfBoundsException.
     */
    public void updateItem(FacebookNewsModel item, int index) {
        items.set(index, item);
    }
}
