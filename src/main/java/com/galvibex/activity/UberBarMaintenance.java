/*
 * Lets the user reorder the side-bar items held in the application's shared settings object by
 * dragging rows of a list. onCreate fetches those settings, binds them to the list through an
 * adapter and hooks drop, remove and drag listeners; only drop changes the data, while remove and
 * drag just log. Edits stay in the shared object until the activity finishes, which saves them,
 * whereas the menu's reset restores defaults and saves at once. RESULT_OK with the config-changed
 * action is set up front, so the caller receives it however the screen closes.
 */
package com.galvibex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.ui.adapter.CustomizationAdapter;
import com.galvibex.ui.uberbar.SlideMenuSettings;
import com.galvibex.ui.uberbar.UberBarItem;
import com.galvibex.ui.widgets.DragableList;
import com.solronex.helper.UCLogger;

public class UberBarMaintenance extends BaseActionBarActivity {


    private static final String TAG = "UberBarConfiguration";

    private static final int M_RESET_UBERBAR = 2;

    private static final int FIXED_ITEMS_COUNT = 3;

    /**
     * Settings related stuff
     */
    private SlideMenuSettings uberbarSettings;

    private DragableList mListView;


    @Override
    public void finish() {
        // Saving here means every exit that goes through finish, including the home button handled
        // below, writes the edited order to storage.
        uberbarSettings.save();
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_uberbar_customization);
        ThemeHelper.ActionBarStyling(
    			((UberSocialApplication) getApplication()), this,
    			R.string.title_uberbarmaintenance, getSupportActionBar(), true);



        uberbarSettings = ((UberSocialApplication) getApplication()).getUberbarSettings();
		mListView = (DragableList) findViewById(android.R.id.list);
		mListView.setAdapter(new CustomizationAdapter(this, uberbarSettings ));

		// Zero leaves no rows pinned, so every item can be dragged.
		mListView.setFixedItemsCount(0);
		mListView.setDropListener(new DragableList.DropListener() {
			public void drop(int from, int to) {
                UCLogger.d( TAG, "drop from " + from + " to " + to );

                // The item is looked up before it is removed so that the index from still points
                // at it; it is then added back at the drop position and the adapter is told to
                // redraw.
                final UberBarItem item = uberbarSettings.getItem( from );
                uberbarSettings.removeItem( item );
                uberbarSettings.addItemAtPosition( to, item );

                ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
			}
		});

		mListView.setRemoveListener(new DragableList.RemoveListener() {
			public void remove(int which) {
                UCLogger.d( TAG, "remove " + which );


			}
		});

		mListView.setDragListener(new DragableList.DragListener() {
			public void drag(int from, int to) {
                UCLogger.d( TAG, "drag from " + from + " to " + to );
			}
		});


        setTitle(R.string.customize_twidroyd_bar);
		setResult(RESULT_OK, new Intent("ubersocial.broadcast.uberbar.configchanged"));

		AnalyticsHelper.trackEvent("menu", "customization");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);

    	menu.add(Menu.NONE, M_RESET_UBERBAR, 1, R.string.uberbarmaintainance_reset_to_defaults).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Item id 0 is treated like the action-bar home button and closes the screen, which also
    	// saves.
    	if(item.getItemId() == android.R.id.home || item.getItemId() == 0) {
    		finish();
    		return true;
    	} else if( item.getItemId() == M_RESET_UBERBAR) {
            // Reset overwrites the shared settings with defaults and saves immediately; a new
            // adapter is then set on the list so the rows show the restored order.
            uberbarSettings.initWithDefaultConfig();
            uberbarSettings.save();

    		// reset the whole uberbar set
    		mListView.setAdapter(new CustomizationAdapter(this, uberbarSettings));
    		return true;
    	}
    	
    	return super.onOptionsItemSelected(item);
    }
}
