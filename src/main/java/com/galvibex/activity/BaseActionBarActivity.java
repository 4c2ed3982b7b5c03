/*
 * Base activity that applies the app's chosen theme before creation and, whenever a layout is set
 * by resource id, installs that layout's toolbar view as the support action bar.
 */
package com.galvibex.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;

/**
 * Base class for activities which use an app compat toolbar as action bar.
 */

public class BaseActionBarActivity extends AppCompatActivity {

    protected void setupToolbar() {
        View toolbarView = findViewById(R.id.toolbar);

        // Layouts without R.id.toolbar keep whatever action bar the theme provides.
        if (null != toolbarView) {
            Toolbar toolbar = (Toolbar) toolbarView;

            setSupportActionBar(toolbar);
        }
    }


    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        final UberSocialApplication app = UberSocialApplication.getApp(this);
        // The theme has to be set before super.onCreate so that views inflated later pick it up.
        setTheme(app.getUberSocialTheme().themeId);

        super.onCreate(savedInstanceState);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if ("LGE".equalsIgnoreCase(Build.BRAND)) {
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if ("LGE".equalsIgnoreCase(Build.BRAND)) {
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Only this layout-id overload triggers toolbar setup; the other setContentView overloads
        // are not overridden.
        setupToolbar();
    }
}
