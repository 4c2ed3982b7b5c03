/*
 * Shows a gallery of tour items and keeps the action-bar title at "n of total" for the selected
 * position. A menu item labelled Next advances the gallery one page and switches to Done on the
 * last item, where pressing it finishes the activity. Both that item and the back key report the
 * exit position to analytics. WhatsNewItemsAdapter binds each WhatsNewItem's title, description
 * and image into a recycled list_item_whats_new view. The label switch only takes effect once
 * onCreateOptionsMenu has set nextMenuItem.
 */
package com.galvibex.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.ui.widgets.MyGallery;

import java.util.ArrayList;

public class WhatsNewActivity extends UberSocialBaseActivity {
    /**
     * The menu id that onOptionsItemSelected switches on.
     */
    private final int MENU_ITEM_NEXT_DONE = 2;
    MyGallery gallery;
    /**
     * Null until onCreateOptionsMenu runs, so the selection listener checks it before relabelling.
     */
    MenuItem nextMenuItem;


    private void setupGallery() {

        // This one list is shared by the adapter and the listener, so the title's total and the
        // adapter count always agree.
        final ArrayList<WhatsNewItem> items =  new ArrayList<WhatsNewItem>();

        getSupportActionBar().setTitle("1 of " +items.size());

        WhatsNewItemsAdapter whatsNewAdapter = new WhatsNewItemsAdapter(items);
        gallery.setAdapter( whatsNewAdapter );

        gallery.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position is zero-based; for example, position 2 of 5 items shows "3 of 5", and
                // only position 4 relabels the item to Done.
                getSupportActionBar().setTitle( String.valueOf(position + 1) +  " of " +  items.size()  );

                if ( nextMenuItem != null )
                {
                    if ( position == items.size() - 1 )
                        nextMenuItem.setTitle( R.string.whats_new_done );
                    else
                        nextMenuItem.setTitle( R.string.whats_new_next );
                }
            }

            /**
             * Callback method to be invoked when the selection disappears from this
             * view. The selection can disappear for instance when touch is activated
             * or when the adapter becomes empty.
             *
             * @param parent The AdapterView that now contains no selected item.
             */
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        } );

    }

    @Override
    public void onBackPressed() {
        // The parent's back handling runs first, then the gallery's still-selected position is
        // tracked.
        super.onBackPressed();

        // Track the position at which the tour was left.
        AnalyticsHelper.trackEvent( "tour-exit", AnalyticsHelper.asMap( "exit-position",
                String.valueOf( gallery.getSelectedItemPosition() ) ) );
    }

    /**
     * Adapts the WhatsNewItem list to gallery views, reusing recycled views through a tag-stored
     * ViewHolder.
     */
    public class WhatsNewItemsAdapter
            extends BaseAdapter
    {
        protected ArrayList<WhatsNewItem> items;
        protected LayoutInflater inflater;

        class ViewHolder
        {
            TextView title;
            TextView description;
            ImageView image;
        }

        public WhatsNewItemsAdapter( ArrayList<WhatsNewItem> items )
        {
            // Keeps the caller's list reference, so later changes to that list show up in getCount
            // and getView.
            this.items = items;
        }

        @Override
        public View getView( int position, View source, ViewGroup parent )
        {
            ViewHolder holder;
            WhatsNewItem item = items.get( position );

            // A fresh view is inflated and its child views are looked up once; a recycled view
            // reuses the holder stored in its tag.
            if ( source == null )
            {
                // The inflater is created lazily from the parent's context on the first inflation.
                if ( inflater == null ) inflater = LayoutInflater.from( parent.getContext() );
                source = inflater.inflate( R.layout.list_item_whats_new, null );
                holder = new ViewHolder();

                holder.title = (TextView) source.findViewById( R.id.title );
                holder.description = (TextView) source.findViewById ( R.id.description ) ;
                holder.image = (ImageView) source.findViewById( R.id.image );
                source.setTag( holder );
            }
            else
                holder = (ViewHolder) source.getTag();

            holder.title.setText( item.title );
            holder.description.setText ( item.description );
            holder.image.setImageResource( item.imageResId );

            return source;
        }

        @Override
        public WhatsNewItem getItem( int position )
        {
            return items.get( position );
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public long getItemId( int position )
        {
            // Positions double as ids.
            return position;
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.main_whats_new );

        ThemeHelper.ActionBarStyling((UberSocialApplication) getApplication(),this, R.string.title_discovery, getSupportActionBar(), true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);        getSupportActionBar().setDisplayShowHomeEnabled( false );

        gallery = (MyGallery)findViewById( R.id.gallery );
        // Wide spacing between pages.
        gallery.setSpacing( 200 );

        setupGallery();

    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        super.onCreateOptionsMenu( menu );

        // Added with group -1 and order 1 and shown as an action at all times; its label starts as
        // Next.
        nextMenuItem = menu.add(-1, MENU_ITEM_NEXT_DONE, 1, R.string.whats_new_next);
        MenuItemCompat.setShowAsAction( nextMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS );

        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {

        switch ( item.getItemId() )
        {
            case MENU_ITEM_NEXT_DONE:
                // Tracked before moving, so the event records the position the user was on when
                // pressing.
                AnalyticsHelper.trackEvent( "tour-exit", AnalyticsHelper.asMap( "exit-position",
                        String.valueOf( gallery.getSelectedItemPosition() ) ) );
                // With 5 items, pressing at position 4 finishes the activity, while pressing at
                // position 1 animates the gallery to position 2.
                if ( gallery.getSelectedItemPosition() == gallery.getAdapter().getCount() - 1 )
                    finish();
                else
                    gallery.setSelection(  gallery.getSelectedItemPosition() + 1, true );
                break;
        }

        // Returns true for every item, including ids other than the Next item.
        return true;
    }


    /**
     * Plain holder for one tour page; getView reads its three fields directly.
     */
    private static class WhatsNewItem
    {
        CharSequence title;
        CharSequence description;
        int imageResId;

        public WhatsNewItem( CharSequence title, CharSequence description, int imageResId)
        {
            this.title = title;
            this.description = description;
            this.imageResId = imageResId;
        }
    }
}
