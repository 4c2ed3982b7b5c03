/*
 * Shows Facebook comments in a list, one row per comment with the author's avatar, name, a
 * relative age and the message. The theme used for text colours is taken from the application once
 * in the constructor and applied on every bind. Avatars come from the Graph API square picture URL
 * built from the author id, the age label from setCreatedTime, and addComment appends a comment
 * and refreshes the list.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.model.facebook.FacebookCommentModel;
import com.galvibex.ui.themes.UberSocialTheme;
import com.galvibex.ui.widgets.CachedImageView;

import java.util.Date;
import java.util.List;

public class FacebookCommentsAdapter extends ArrayAdapter<FacebookCommentModel> {

    private static final String TAG = "FacebookNewsAdapter";
    private UberSocialTheme theme;
    private Activity context;

    public FacebookCommentsAdapter(Activity context, List<FacebookCommentModel> comments) {
        // The -1 resource id is never used for inflation, because getView inflates
        // list_item_simple_comment itself.
        super(context, -1, comments);
        this.context = context;
        // The activity's Application must be an UberSocialApplication, or this cast throws.
        this.theme = ((UberSocialApplication) context.getApplication()).getUberSocialTheme();
    }

    public void addComment(FacebookCommentModel comment) {
        add(comment);
        // ArrayAdapter.add notifies by default; the explicit call refreshes the list even if
        // notify-on-change has been turned off.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.list_item_simple_comment, parent, false);
        }

        TextView userNameTextView = (TextView) view.findViewById(R.id.simple_comment_user_name);
        TextView createdDateTextView = (TextView) view.findViewById(R.id.simple_comment_time);
        TextView commentTextView = (TextView) view.findViewById(R.id.simple_comment_text);
        CachedImageView profileImageView = (CachedImageView) view.findViewById(R.id.simple_comment_profile_image);

        // Colours are applied on every bind, so recycled rows also carry the theme colours.
        userNameTextView.setTextColor(theme.getTweetNameColor());
        createdDateTextView.setTextColor(theme.getSmallTextColor());
        commentTextView.setTextColor(theme.getTweetPlainTextColor());

        FacebookCommentModel comment = getItem(position);

        // The avatar URL is the Graph API square picture for the comment author's id.
        setProfileImage(profileImageView, "http://graph.facebook.com/v2.7/" + comment.getFromId() + "/picture?type=square");
        userNameTextView.setText(comment.getFromName());
        setCreatedTime(createdDateTextView, comment.getCreatedTime());
        commentTextView.setText(comment.getMessage());


        return view;
    }

    /**
     * Picks the largest whole unit of elapsed time, trying days, hours, minutes and seconds in
     * turn, each truncated by integer division. For example a comment 90 minutes old is 5,400,000
     * ms, which is 0 days but 1 hour, so it shows 1 followed by the hours label. Less than one
     * second, or a date in the future giving a negative difference, falls through to Now. A null
     * date throws on getTime.
     */
    public void setCreatedTime(TextView textView, Date date) {
        long current_time = System.currentTimeMillis();
        long newsTime = date.getTime();
        long timeDifference = current_time - newsTime;

        // 1000 * 60 * 60 * 24 is 86,400,000, which fits in an int, so the int product does not
        // overflow before the long division.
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
                    } else {
                        textView.setText("Now");
                    }

                }


            }


        }


    }

    /**
     * Asks the CachedImageView to download the URL and invalidates that view in the download
     * callback so the new image is drawn.
     */
    public void setProfileImage(CachedImageView avatar, String url) {
        avatar.downloadFromUrl(url, new CachedImageView.ImageDownloadListener() {
            @Override
            public void imageDownloaded(CachedImageView imageview) {
                imageview.invalidate();
            }
        });

    }
}
