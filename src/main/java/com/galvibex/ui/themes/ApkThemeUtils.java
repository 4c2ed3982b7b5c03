/*
 * Scans installed applications for package names containing a fixed theme prefix and reports each
 * match as the text after that prefix plus the app's display label. getThemeIcon rebuilds the full
 * package name from that trailing text, so the two methods must agree on the same prefix and dot.
 */
package com.galvibex.ui.themes;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ApkThemeUtils {

    private static final String TAG = "ThemeUtils";

    public static class ThemeItem
    {
        public String getThemeSubpackage() {
            return themeSubpackage;
        }

        public String getThemeName() {
            return themeName;
        }

        private String themeSubpackage;
        private String themeName;

        public ThemeItem(String themeSubpackage, String themeName) {
            this.themeSubpackage = themeSubpackage;
            this.themeName = themeName;
        }
    }

    public static final  List<ThemeItem> getInstalledThemes(PackageManager manager) {
        ArrayList<ThemeItem> themes = new ArrayList<ThemeItem>();

        // Flag 0 asks for no extra metadata; only the package name and label are used.
        List<ApplicationInfo> apps = manager.getInstalledApplications(0);
        for (ApplicationInfo info : apps) {
            if (info.packageName.contains("com.ubersocial.theme")) {
                Log.d(TAG, info.packageName);

                // Strips the prefix and its trailing dot; for "com.ubersocial.theme.dark" the
                // prefix is 20 characters, so substring(21) yields "dark".
                String themePackage = info.packageName.substring("com.ubersocial.theme".length() + 1);// +1 for the period after the root
                String themeName = manager.getApplicationLabel(info).toString();
                ThemeItem item = new ThemeItem(themePackage, themeName);
                themes.add(item);
            }
        }

        return themes;
    }

    public static Drawable getThemeIcon(String themeSubpackage, PackageManager manager)
    {
        Drawable d = null;
        try {
            // When no such package is installed, the stack trace is printed and null is returned,
            // so callers must handle a null icon.
            d = manager.getApplicationIcon("com.ubersocial.theme." + themeSubpackage);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return d;
    }
}
