/*
 * Shows users one row each, with the @screen name, the name and an avatar loaded through Glide.
 * The adapter keeps the list passed to it rather than a copy, so add and remove change the
 * caller's list as well as refreshing the view. Rows are reused when given, and their child views
 * are looked up again on each bind.
 */
package com.galvibex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.GlideTools;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.User;
import com.galvibex.ui.themes.UberSocialTheme;
import com.galvibex.ui.widgets.ThumbView;

import java.util.List;

public class SimpleUserAdapter extends BaseAdapter {
    private Context context;
    private List<User> items;
    private UberSocialTheme theme;
    /**
     * Starts at 10 and is replaced in the constructor by the avatar dimension in pixels.
     */
    protected int avatarSize = 10;

    public SimpleUserAdapter(Context context, List<User> list) {
        this.context = context;
        items = list;
        theme = UberSocialApplication.getApp().getUberSocialTheme();
        avatarSize = context.getResources().getDimensionPixelSize(R.dimen.innercircle_manage_avatar_size);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Each row's id is its user's id.
        return items.get(i).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View row = view;

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated against the parent for its layout params but not attached, because the list
            // view attaches the row itself.
            row = inflater.inflate(R.layout.list_item_simple_user_view, viewGroup, false);
        }
        User user = items.get(position);
        ThumbView avatar = (ThumbView) row.findViewById(R.id.icon);
        TextView name1 = (TextView) row.findViewById(R.id.text_name1);
        TextView name2 = (TextView) row.findViewById(R.id.text_name2);
        name1.setText("@" + user.screenName);
        name2.setText(user.name);


        // Any failure while building the avatar request, such as a null profile image URL, is
        // printed and the row's avatar is cleared.
        try{
            String avatarUrl = user.getProfileImageUrl().toString();

            String path = UberSocialPreferences.getImageCachePath();
            String hash = user.getAvatarHash();

            float scale = context.getResources().getDisplayMetrics().density;
            boolean highResAvatar = UberSocialApplication.getApp().getPrefs().useHighResAvatars();

            GlideTools.getGlide();
            Glide.with(context) //
                    .load(avatarUrl) //
                    .apply(new RequestOptions() //
                            .fitCenter() //
                            .centerCrop() //
                            .placeholder(R.drawable.ic_avatar_loading)) //
                    .into(avatar);
        }catch (Exception e){
            e.printStackTrace();
            Glide.with(context).clear(avatar);
        }

    return row;
    }

    /**
     * Matches by id rather than by equals, so a different User object with the same id counts as
     * contained; null always gives false.
     */
    public boolean isContain(User obj) {
        if (obj==null){
            return false;
        }
        for(User item: items){
            if (item.getId()==obj.getId() )return true;
        }
        return false;
    }

    public void add(User object) {
        items.add(object);
        notifyDataSetChanged();
    }

    public void remove(Object object) {
        // Unlike isContain, this uses the list's equals-based removal.
        items.remove(object);
        notifyDataSetChanged();
    }
}
