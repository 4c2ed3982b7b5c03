/*
 * Hosts a ListsFragment for the cached API's current account in a container view built in code
 * instead of from a layout file.
 */
package com.galvibex.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvibex.R;
import com.galvibex.fragments.uberbarfragments.ListsFragment;

public class ListsActivity extends UberSocialBaseActivity {
    public static final int FRAGMENT_ID = (ListsActivity.class.getPackage() + ".lists.fragment").hashCode();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout f = new FrameLayout(this);
        // The layout resource id serves as the container's view id, and the fragment is added
        // under that same id.
        f.setId(R.layout.fragment_list_layout);
        setContentView(f);

        // Only on first creation; after recreation the FragmentManager restores the existing
        // fragment itself.
        if (savedInstanceState == null) {


            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = supportFragmentManager.beginTransaction();

            ListsFragment fragment = new ListsFragment(app.getCachedApi().getAccount());
            ft.add(R.layout.fragment_list_layout, fragment);
            ft.commit();
        }


    }
}
