/*
 * Feeds a list of slide-menu entries held in a SlideMenuSettings, drawing each entry as a row with
 * its title, a show checkbox, a delete button and a drag handle. Count and items are read straight
 * from the settings object, so row controls edit it in place: ticking the checkbox flips an item's
 * hidden flag, and the delete button, offered only for user and list entries, removes the item and
 * refreshes the list. Fixed entries and the search entry get no checkbox, so they cannot be hidden
 * here.
 */
package com.galvibex.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.RTLModeHelper;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.ui.uberbar.ListMenuItem;
import com.galvibex.ui.uberbar.SlideMenuSettings;
import com.galvibex.ui.uberbar.UberBarItem;
import com.galvibex.ui.uberbar.UserMenuItem;

public class CustomizationAdapter extends BaseAdapter {
    private SlideMenuSettings settings;
    private Context context;

    public CustomizationAdapter(Context context, SlideMenuSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public View getView(int position, View v, final ViewGroup parent) {
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            v = vi.inflate(R.layout.item_menucustomization, null);
        } else {
            // hack to force the same height!
            int height = parent.getContext().getResources().getDimensionPixelSize(R.dimen.normal_height);
            // A recycled row is reset to the normal_height dimension and made visible before it is
            // rebound, whatever height or visibility it was given earlier.
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            layoutParams.height = height;
            v.setLayoutParams(layoutParams);
            v.setVisibility(View.VISIBLE);
            v.invalidate();
        }
        final TextView itemText = (TextView) v.findViewById(R.id.item_text);
        // Only the theme named exactly Midnight Blue gets the secondary midnight text colour;
        // other themes keep the colour the row already has.
        String themeName = ThemeHelper.getCurrentThemeName(UberSocialApplication.getApp());
        if (themeName.equals("Midnight Blue")) {
            // The context must be an Activity here, or this cast throws ClassCastException
            // whenever the Midnight Blue theme is active.
            itemText.setTextColor(ResourcesCompat.getColorStateList(((Activity) context).getResources(), R.color.textColorSecondaryMidnight, null));
        }

        // Alignment is decided per row from the text view's own layout direction: end in
        // right-to-left mode, start otherwise.
        if (RTLModeHelper.isRTLMode(itemText)) {
            itemText.setGravity(Gravity.END);
        } else {
            itemText.setGravity(Gravity.START);
        }

        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.cb_show);
        final Button deleteButton = (Button) v.findViewById(R.id.delete);
        final ImageView dragHandle = (ImageView) v.findViewById(R.id.drag_handle);
        final UberBarItem menuItem = settings.getItem(position);
        // The delete button is hidden on every bind because rows are recycled; only user and list
        // entries turn it back on below.
        deleteButton.setVisibility(View.GONE);
        // The search entry is found by comparing its title with the localised title_search string,
        // so it matches by displayed text, not by type.
        if (menuItem.isFixed() || menuItem.getTitle().equals(parent.getContext().getText(R.string.title_search).toString())) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
        }
        // An unchecked box marks the item hidden. setChecked below does not fire this click
        // listener, so binding a row never changes the item.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuItem.setHidden(!((CheckBox) v).isChecked());
            }
        });
        checkBox.setChecked(!menuItem.isHidden());
        itemText.setText(menuItem.getTitle());
        // User and list entries swap the checkbox for the delete button, overriding the checkbox
        // visibility chosen above.
        if (menuItem instanceof UserMenuItem || menuItem instanceof ListMenuItem) {
            checkBox.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing the item changes getCount and the positions of later items, so the
                    // list is told to redraw at once.
                    getSettings().removeItem(menuItem);
                    CustomizationAdapter.this.notifyDataSetChanged();
                }
            });
        }
        return v;
    }

    private SlideMenuSettings getSettings() {
        return settings;
    }

    @Override
    public int getCount() {
        return settings.getItemCount();
    }

    @Override
    public Object getItem(int position) {
        return settings.getItem(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }
}
