/*
 * An activity group that embeds the brand-selection screen as a child activity and offers a shared
 * helper that applies a topic's theme. onCreate stores this instance in the static group field,
 * starts UberChannelsSelectBrand through the local activity manager, forwarding any EXTRA_LIST_URI
 * extra, and shows the child's decor view as its own content. The child calls loadTopicTheme to
 * style its views and sets rootTopic whenever it shows a root-level topic.
 */
package com.galvibex.uberchannels;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.velratra.android.models.UberTopic;
import com.velratra.android.models.ubergiving.LoyaltyCampaign;
import com.velratra.android.ui.ImageCache;
import com.galvibex.R;
import com.galvibex.TimeLineActivityGroup;
import com.galvibex.TimelineActivity;

import java.util.ArrayList;

public class UberChannelsGroup extends TimeLineActivityGroup
{
	private ArrayList<View> history;
	
	/**
	 * The most recently created instance; each onCreate overwrites it, and getGroup returns it.
	 */
	public static UberChannelsGroup group;
	/**
	 * Set by UberChannelsSelectBrand.showUberChannel each time a root-level topic is shown.
	 */
	static UberTopic rootTopic;
	public static LoyaltyCampaign currentLoyaltyCampaign;

    /**
     * Returns the static field, so the result is the latest group created, which need not be this
     * instance; UberChannelsSimpleGroup overrides this to return itself.
     */
    public UberChannelsGroup getGroup() {
		return group;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The window feature must be requested before any content view is set, which happens
            // further down.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            history = new ArrayList<View>();
            group = this;
            try
            {
            	final Intent intent = new Intent(this, UberChannelsSelectBrand.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	if (this.getIntent().hasExtra("EXTRA_LIST_URI"))
            		intent.putExtra("EXTRA_LIST_URI", getIntent().getStringExtra("EXTRA_LIST_URI"));
            		
                // The child's window decor view becomes this group's content, so the child screen
                // draws inside the group.
                View view = getLocalActivityManager()
                        .startActivity("UberChannelsSelectBrand", intent)
                        .getDecorView();
                setContentView(view);
            } catch (Exception e)
            {
            	// Any failure while starting the child closes the group rather than leaving it
            	// without content.
            	finish();
            }
    }
    
    /**
     * Does nothing when topic.theme is null. The logo view is optional and is touched only if the
     * layout has channel_image, and a null logo clears it. The activity's layout must contain
     * channel_background_image, because that view is used without a null check.
     */
    public static void loadTopicTheme(UberTopic topic, final TimelineActivity activity, final android.os.Handler mHandler )
    {
    	if (topic.theme != null)
   		{
    		if (activity.findViewById(R.id.channel_image)!=null)
    		{
    			if (topic.theme.getLogo() != null)
    				ImageCache.assignRemoteImageToIcon(topic.theme.getLogoHash(), topic.theme.getLogo(), (ImageView) activity.findViewById(R.id.channel_image), mHandler);
    			else
    				((ImageView)activity.findViewById(R.id.channel_image)).setImageDrawable(null);
    		}
    		
    		// Colour 0 is fully transparent, so the background image view behind the list shows
    		// through.
    		activity.getListView().setBackgroundColor(0);
    		activity.getListView().setCacheColorHint(Color.BLACK);
   			
    		
    		// The remote background is used only when the theme has one and the preferences do not
    		// disable background images; otherwise the background view is filled with black.
    		if ((topic.theme.getBackgroundImage()!=null) && !(application.getPrefs().isDisableBackgroundImages()))
			{
				ImageCache.assignRemotBackgroundImage(topic.theme.getBackgroundImageHash(), topic.theme.getBackgroundImage(), activity.findViewById(R.id.channel_background_image), mHandler);
			}
    		else
    		{
    			activity.findViewById(R.id.channel_background_image).setBackgroundColor(Color.BLACK);
    		}
   		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are only logged and are not acted on.
		Log.i("UberChannelsGroup", "UberChannelsGroup.onActivityResult: "+ requestCode+" / "+resultCode);
	}
}
