/*
 * Lists Twitter users, one row per user with avatar, display and screen name, description,
 * protected and verified icons, and follower and following counts. The constructor reads display
 * preferences and theme colours once into fields, and initViewHolder applies them to each newly
 * inflated row and caches its views in a ViewHolder stored as the row's tag, so getView can rebind
 * recycled rows. The user list is replaced by setUsers or extended by addThreadedList, both of
 * which post the change to the activity's UI thread before notifying the list; avatars are loaded
 * with Glide.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.squareup.picasso.GlideTools;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.helper.UIHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.User;
import com.galvibex.ui.drawable.RoundedCornerInvertedDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class FollowersAdapter extends BaseAdapter {


    /**
     * Holds a row's child views so a recycled row can be rebound without looking them up again; it
     * is stored as the row view's tag.
     */
    public static class ViewHolder {
        TextView username;
        TextView description;
        ImageView avatar;
        TextView sourceText;
        ImageView protectedIcon;
        ImageView verifiedIcon;
        View overlay;

        /**
         * The user last bound to this row, replaced on each bind with a non-null item.
         */
        User user;

    }

    private static final String TAG = FollowersAdapter.class.getName();
    private final UberSocialPreferences prefs;
    protected int fontSize;
    protected Activity activity;
    protected String label;
    private UberSocialApplication app;
    private LayoutInflater layoutInflater;
    private boolean enableAvatars;
    private int avatar_image_size;
    private final boolean use_high_res_avatars;
    private int textStyle;
    /**
     * Backs getCount, getItem and getItemId; setUsers and addThreadedList change it only on the UI
     * thread.
     */
    protected List<User> users = new ArrayList<User>();
    /**
     * Set and read only by callers through setCanLoadMore and canLoadMore.
     */
    private boolean canLoadMore;
    protected Linkify.TransformFilter urlFilter;
    private boolean bubbleLayout;
    private int bodyBackgroundColor;
    private int genericBgColor;
    private int tintColor;

    private ForegroundColorSpan appHighlightColor;
    private StyleSpan appHighlightStyle;
    private int secondaryFontSize;


    private int cornerRadius;


    public FollowersAdapter(Activity activity, String label) {
        this.layoutInflater = LayoutInflater.from(activity);
        this.app = UberSocialApplication.getApp(activity);
        this.prefs = app.getPrefs();
        // The bubble layout choice decides which theme colour fills the rounded-corner overlay on
        // each row.
        this.bubbleLayout = prefs.getThemeTweetLayout().equals("bubble");
        this.enableAvatars = prefs.isAvatarsEnabled();
        this.fontSize = prefs.getFontSize();

        // 48 dp converted to pixels and rounded to nearest, e.g. density 1.5 gives 72.5, cast to
        // 72.
        this.avatar_image_size = (int) (48 * activity.getResources().getDisplayMetrics().density + 0.5f);
        this.use_high_res_avatars = prefs.useHighResAvatars();
        this.activity = activity;
        this.label = label;


        // Calculate text style
        boolean italic = prefs.isItalicStyleSelectedForTweets();
        boolean bold = prefs.isBoldStyleSelectedForTweets();
        // Typeface.BOLD is 1 and ITALIC is 2, so the sum is BOLD_ITALIC (3) when both are chosen
        // and NORMAL (0) when neither is.
        this.textStyle = (italic ? Typeface.ITALIC : 0) + (bold ? Typeface.BOLD : 0);

        urlFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher matcher, String s) {
                // Trims the matched text and drops its first character, so a match of " @name"
                // becomes "name"; an all-whitespace match makes substring throw.
                return s.trim().substring(1);
            }
        };

        // Colours are resolved from the application's theme, not the activity's.
        Resources.Theme th = app.getTheme();

        bodyBackgroundColor = ThemeHelper.getColorFromTheme(th, R.attr.bodyBgColor);
        genericBgColor = ThemeHelper.getColorFromTheme(th, R.attr.genericBgColor);
        tintColor = ThemeHelper.getColorFromTheme(th, R.attr.iconTintColor);

        // Appearance highlight span
        appHighlightColor = new ForegroundColorSpan(ThemeHelper.getColorFromTheme(th, R.attr.usernameTextColor)); // enable the hilight color
        appHighlightStyle = new StyleSpan(Typeface.NORMAL); // disable bold style
        // The font size preference converted from dp to pixels, passed with the highlight spans to
        // TweetAdapter.getSpannable for the username label.
        secondaryFontSize = UIHelper.dpValueToPixels(activity, fontSize);

        // An eighth of the avatar size, e.g. 72 px gives 9 px corners.
        this.cornerRadius = avatar_image_size / 8;


    }


    /**
     * Runs only for newly inflated rows: finds the child views, applies font sizes, text style,
     * icon tints and the corner overlay once, and stores the holder as the view's tag for getView
     * to fetch on reuse.
     */
    private ViewHolder initViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.description = (TextView) v.findViewById(R.id.text);
        holder.description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        holder.avatar = (ImageView) v.findViewById(R.id.icon);
        holder.username = (TextView) v.findViewById(R.id.username);
        holder.username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        holder.sourceText = (TextView) v.findViewById(R.id.source);
        holder.sourceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getSmallFontSize());
        holder.protectedIcon = (ImageView) v.findViewById(R.id.ic_stat_protected);
        holder.verifiedIcon = (ImageView) v.findViewById(R.id.verified);
        // The avatar view stays hidden for the life of the row when avatars are off, since reuse
        // never shows it again.
        if (!enableAvatars) {
            holder.avatar.setVisibility(View.GONE);
        }
        holder.overlay = v.findViewById(R.id.rounded_corner_overlay);
        // apply text style
        holder.sourceText.setTypeface(null, textStyle);
        holder.description.setTypeface(null, textStyle);

        DrawableCompat.setTint(holder.verifiedIcon.getBackground(), tintColor);
        DrawableCompat.setTint(holder.protectedIcon.getBackground(), tintColor);

        // apply rounded corner background
        holder.overlay.setBackground(new RoundedCornerInvertedDrawable(bubbleLayout ? bodyBackgroundColor : genericBgColor, cornerRadius));

        v.setTag(holder);
        return holder;
    }


    /**
     * Clears on the calling thread and notifies at once, whereas setUsers and addThreadedList post
     * their changes to the UI thread.
     */
    public void clear() {
        users.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;

        // The item is fetched before the view, so position must be in range or getItem throws
        // IndexOutOfBoundsException.
        final User item = (User) getItem(position);
        if (view == null) {
            // Inflated with no parent; the holder is built only here, and recycled views reuse the
            // holder from their tag.
            view = layoutInflater.inflate(R.layout.list_item_user_new, null);
            holder = initViewHolder(view);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // A null entry in the list leaves the row showing whatever it was last bound to.
        if (item != null) {
            holder.user = item;

            // Display name and @screen name go into one styled label using the highlight colour,
            // style and pixel size prepared in the constructor.
            holder.username.setText(TweetAdapter.getSpannable(item.name, "@"+item.screenName, textStyle, appHighlightColor, appHighlightStyle, secondaryFontSize));

            holder.protectedIcon.setVisibility(item.protectedUser ? View.VISIBLE : View.GONE);
            holder.verifiedIcon.setVisibility(item.verified ? View.VISIBLE : View.GONE);
            holder.description.setText(item.description);
            // A null or empty description hides the description view so the row collapses.
            holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // Follower and following counts share one line, with the website on the line below.
            holder.sourceText.setText(app.getString(R.string.followers) + ": " + item.followers_count + " / " + app.getString(R.string.following) + ": " + item.friends_count + "\n" + item.website);

            // Any exception while loading the avatar is logged so the rest of the row still binds.
            try {
                String avatarUrl = item.getProfileImageUrl();

                GlideTools.getGlide();
                // Glide is tied to the avatar view's context and loads straight into the view; a
                // new load into the same view replaces the earlier request for that view.
                Glide.with(holder.avatar.getContext()).load(avatarUrl).into(holder.avatar);

            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "FollowersAdapter::getView failed ", ex);
            }

        }

        return view;
    }


    public boolean canLoadMore() {
        return canLoadMore;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids come from each user's id field.
        return users.get(i).id;
    }

    /**
     * Raw List: its elements are cast to User in getView, so anything else fails there. The
     * caller's list is read when the runnable runs, which is later when called off the UI thread,
     * so changes made to it in between are included.
     */
    public void setUsers(final List usersIn) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                users.clear();
                users.addAll(usersIn);
                notifyDataSetChanged();

            }
        });

    }

    /**
     * Appends on the UI thread without removing existing users, so passing the same users twice
     * lists them twice.
     */
    public void addThreadedList(final List usersIn) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                users.addAll(usersIn);
                notifyDataSetChanged();

            }
        });

    }

}
