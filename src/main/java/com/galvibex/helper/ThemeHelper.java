/*
 * Resolves theme-dependent presentation: the display name of the selected built-in theme, action
 * bar and menu icons found by resource name from the theme's module and icon set, list divider
 * values read from a theme's list view style, and colours and resource ids from theme attributes.
 * Most lookups read the selected theme or button set from the application's preferences, and most
 * icon lookups fall back to a default or do nothing when an exception is raised.
 */
package com.galvibex.helper;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.appcompat.app.ActionBar;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.ui.themes.UberSocialTheme;
import com.galvibex.ui.themes.UberSocialThemeFactory;
import com.solronex.helper.UCLogger;

public class ThemeHelper {
    private static final String TAG = "ThemeHelper";

    /**
     * Pairs the key matched against the stored theme selection with the theme's display name.
     */
    public static class ThemeItem {
        private String themeSubpackage;
        private String themeName;

        public ThemeItem(String theme_subpackage, String theme_name) {
            themeSubpackage = theme_subpackage;
            themeName = theme_name;
        }

        public String getThemeName() {
            return themeName;
        }

        public String getThemeSubpackage() {
            return themeSubpackage;
        }
    }

    /**
     * Returns the display name of the first built-in theme whose subpackage equals the stored
     * selection, ignoring case; null when none matches or the lookup throws.
     */
    public static String getCurrentThemeName(UberSocialApplication app) {
        try {
            String currentTheme = app.getPrefs().getSelectedTheme();
            for (ThemeItem theme_name : UberSocialThemeFactory.builtinThemes) {
                if (theme_name.getThemeSubpackage().equalsIgnoreCase(currentTheme))
                    return theme_name.getThemeName();
            }
        } catch (Exception ex) {
            // catch all for currentThemes
            UCLogger.e(TAG, "error getting themes", ex);
        }

        return null;
    }

    /**
     * Runs the base styling first, then sets the title from a string resource and removes the
     * bar's elevation.
     */
    public static void ActionBarStyling(UberSocialApplication app, Activity context, int titleId, ActionBar actionbar, boolean homeUp) {
        ThemeHelper.ActionBarStyling(app, context, actionbar, homeUp);
        if (actionbar != null) {
            actionbar.setTitle(titleId);
            actionbar.setElevation(0);
        }
    }

    /**
     * Only turns home-as-up on; passing false leaves the action bar's current setting.
     */
    public static void ActionBarStyling(UberSocialApplication app, Activity context, ActionBar actionbar, boolean homeUp) {


        if (actionbar != null) {
            if (homeUp)
                actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static void setThemeUberIcon(ActionBar actionbar, UberSocialTheme theme, UberSocialApplication app, Activity context) {
        // Only built-in themes get a per-theme icon; any other theme gets the default logo. For a
        // module named "Blue" with the dark icon set, the name is
        // "com.galvibex:drawable/ic_menu_blue_dark".
        if (UberSocialTheme.isBuiltinTheme(app.getPrefs().getSelectedTheme())) {
            try {
                Resources res = context.getResources();
                String pkgName = "com.galvibex";
                String type = "drawable";
                String drawablename = pkgName + ":" + type + "/ic_menu_" + theme.moduleName.toLowerCase();
                if (UberSocialTheme.getIconSet().equals("dark"))
                    drawablename = drawablename + "_dark";
                // getIdentifier parses the fully qualified name itself, hence the null type and
                // package; it returns 0 when no drawable has that name.
                actionbar.setIcon(res.getIdentifier(drawablename, null, null));
            } catch (Exception ex) {
                // Any exception, for example from a null module name, falls back to the default
                // logo.
                actionbar.setLogo(R.drawable.ic_menu_ubersocial);
            }
        } else {
            actionbar.setLogo(R.drawable.ic_menu_ubersocial);
        }
    }

    public static void setThemeUberIcon(MenuItem menuitem, String icon_name, UberSocialApplication app, Activity context) {
        try {
            Resources res = context.getResources();
            String pkgName = "com.galvibex";
            String type = "drawable";
            String drawablename = pkgName + ":" + type + "/" + icon_name;
            // Every button set except bright uses the _dark variant, so ic_menu_x becomes
            // ic_menu_x_dark; exceptions are swallowed and leave the icon unchanged.
            if (!app.getPrefs().getThemeButtonset().equals("bright"))
                drawablename = drawablename + "_dark";

            menuitem.setIcon(res.getIdentifier(drawablename, null, null));
        } catch (Exception ex) {
        }
    }

    public static Drawable getListViewDividerColorFromTheme(Resources.Theme theme) {
        int attrs[] = new int[]{android.R.attr.divider};
        TypedValue outValue = new TypedValue();
        // The divider is read from the theme's list view style resource rather than from the theme
        // itself; the drawable is taken out before the TypedArray is recycled.
        theme.resolveAttribute(android.R.attr.listViewStyle, outValue, true);
        TypedArray ta = theme.obtainStyledAttributes(outValue.resourceId, attrs);
        Drawable output = ta.getDrawable(0);
        ta.recycle();
        return output;
    }

    public static Drawable getListViewDividerColorBgFromTheme(Resources.Theme theme) {
        int attrs[] = new int[]{android.R.attr.background};
        TypedValue outValue = new TypedValue();
        theme.resolveAttribute(android.R.attr.listViewStyle, outValue, true);
        TypedArray ta = theme.obtainStyledAttributes(outValue.resourceId, attrs);
        Drawable output = ta.getDrawable(0);
        ta.recycle();
        return output;
    }

    public static int getListViewDividerHeightTheme(Resources.Theme theme) {
        int attrs[] = new int[]{android.R.attr.dividerHeight};
        TypedValue outValue = new TypedValue();
        theme.resolveAttribute(android.R.attr.listViewStyle, outValue, true);
        TypedArray ta = theme.obtainStyledAttributes(outValue.resourceId, attrs);
        // Defaults to 1 pixel when the style defines no divider height.
        int output = ta.getDimensionPixelSize(0, 1);
        ta.recycle();
        return output;
    }


    /**
     * Image buttons and image views get the drawable as their image, other views as background; a
     * null view or drawable changes nothing.
     */
    public static void applyIcon(View v, Drawable d) {
        try {
            if (v != null) {
                if (v instanceof ImageButton && d != null) {
                    ((ImageButton) v).setImageDrawable(d);
                } else if (v instanceof ImageView && d != null) {
                    ((ImageView) v).setImageDrawable(d);
                } else {
                    if (d != null) {
                        v.setBackgroundDrawable(d);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static String ColorToHex(int color) {
        // Masking drops the alpha byte and pads to six digits, so 0x80FF0000 becomes #FF0000.
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static int getDrawableIdFromTheme(final Resources.Theme theme, @AttrRes final int attributeColor) {
        final TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(attributeColor, typedValue, true);
        // The resource id the attribute resolves to after following references; 0 when it is not a
        // resource.
        return typedValue.resourceId;
    }

    public static int getColorFromTheme(final Resources.Theme theme, @AttrRes final int attributeColor) {
        final TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(attributeColor, typedValue, true);
        // The raw data word, which is a colour only when the attribute resolves to a colour value.
        return typedValue.data;
    }


    public static int getSendIconId(UberSocialApplication app) {
        try {
            // The name test is case-sensitive: a name containing dark gets the plain send icon,
            // while other names and any failure get the _dark one.
            if (UberSocialTheme.getThemeName(app.getPrefs().getSelectedTheme()).contains("dark"))
                return R.drawable.ic_menu_send;
            else
                return R.drawable.ic_menu_send_dark;
        } catch (Exception ex) {
            return R.drawable.ic_menu_send_dark;
        }
    }

    public static void setSendIcon(ImageButton send, UberSocialApplication app) {
        send.setImageResource(getSendIconId(app));
    }

    public static void setWhatsHotIcon(MenuItem whats_hot, UberSocialApplication app) {

    }

}
