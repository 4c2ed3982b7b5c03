package com.galvibex.helpers;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;

/**
 * Readies a screen once its layout is set: an AppCompat screen whose layout has a toolbar gets it
 * as its action bar, as BaseActionBarActivity does for its screens.
 */
public class ActivityConfigurator {

    public static void configure(Activity activity, UberSocialApplication application) {
        View toolbar = activity.findViewById(R.id.toolbar);
        if (activity instanceof AppCompatActivity && toolbar instanceof Toolbar) {
            ((AppCompatActivity) activity).setSupportActionBar((Toolbar) toolbar);
        }
    }
}
