/*
 * Screen that loads the channel topic tree on a background thread and lets the user browse it.
 * showTweets fetches the root topics, retrying once if the list is empty, then on the UI handler
 * fills the horizontal gallery of roots and shows either the preselected topic, matched by id
 * against EXTRA_LIST_URI, or the first root. showUberChannel lists a topic's subtopics, applies
 * its theme through UberChannelsGroup.loadTopicTheme and records it in selectedTopic. Tapping an
 * entry either descends into it or, for a subtopic, replaces the group's content with an
 * UberChannels activity. It must run inside an UberChannelsGroup whose parent is a TabActivity.
 */
package com.galvibex.uberchannels;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velratra.android.api.FlurryLogging;
import com.velratra.android.api.PostUpService;
import com.velratra.android.api.UberChannelsAPI;
import com.velratra.android.models.UberTopic;
import com.galvibex.misc.TwitterException;
import com.galvibex.R;
import com.galvibex.TimelineActivity;
import com.galvibex.UberSocialActivity;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.ui.adapter.UberTopicAdapter;

import java.util.ArrayList;

public class UberChannelsSelectBrand extends TimelineActivity {

	static final String TAG = "UberChannelsSelectBrand";
	
	/**
	 * Topic id from EXTRA_LIST_URI; when set, the gallery is hidden and the title comes from the
	 * matching root topic.
	 */
	public String preSelectTopic;
	LayoutInflater inflater;
	/**
	 * The topic last shown or tapped; the Back key climbs from it to its parent.
	 */
	UberTopic selectedTopic;
	
	/**
	 * The loader thread replaces this list wholesale, and the UI thread reads it inside a posted
	 * runnable.
	 */
	ArrayList<UberTopic> rootTopicList = new ArrayList<UberTopic>();
	UberTopicAdapter rootTopicAdapter;
	HorizontalScrollView topicGallery;
	LinearLayout topicGalleryList;
	
	@Override
	protected TabActivity getGalvibexClient() {
		// Expects to be nested two levels deep, with the tab host as the grandparent activity.
		return (TabActivity) this.getParent().getParent();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These flags are assigned before super.onCreate, so they are already in place when the
		// base class's onCreate runs.
		this.activityRequireLogin = false;
		overrideInvertedBackground = true;
		inflater = LayoutInflater.from(this);
        super.onCreate(savedInstanceState);
        if (this.getIntent().hasExtra("EXTRA_LIST_URI"))
    		preSelectTopic = getIntent().getStringExtra("EXTRA_LIST_URI");

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.uberchannels_select_brand);

		topicGallery = (HorizontalScrollView)findViewById(R.id.topic_gallery);
		topicGalleryList = (LinearLayout)findViewById(R.id.topic_gallery_list);
		
		assignDockLayouts(-1);
		
		this.disableShake = true;
		// The list is still empty here, so the gallery built next has no views; the data arrives
		// when onStart calls showTweets.
		rootTopicAdapter = new UberTopicAdapter(this, rootTopicList);
		
		populateChannelGallery();
		
		getListView().setDivider(getResources().getDrawable(R.drawable.listview_divider_gradient_inverted));
		getListView().setDividerHeight(1);
		
		startFlurryLogger();
        // The dialog is attached to the parent activity because this screen is embedded in the
        // group.
        showLoadingDialog(getText(R.string.info_loading).toString(), this.getParent());
        
	}
	
	/**
	 * Rebuilds the gallery from scratch with one adapter view per root topic. A tap shows that
	 * topic, greys out every item, then marks the tapped one white and selected; for example, with
	 * three topics, tapping the third greys items 0 and 1 and highlights item 2.
	 */
	private void populateChannelGallery()
	{
		int position = 0;
		topicGalleryList.removeAllViews();
		for(final UberTopic topic : rootTopicList)
		{
			// A null convertView makes the adapter supply a fresh view for each position.
			View v = rootTopicAdapter.getView(position, null, topicGalleryList);
			topicGalleryList.addView(v);
			
			v.setOnClickListener(new OnClickListener() {
				
				public void onClick(View view) {
					showUberChannel(topic);
					for (int c=0;c<topicGalleryList.getChildCount();c++)
					{
						((TextView) topicGalleryList.getChildAt(c).findViewById(R.id.text1)).setTextColor(Color.GRAY);
						topicGalleryList.getChildAt(c).findViewById(R.id.image1).setBackgroundResource(R.drawable.uberchannel_unselected);
						
					}
					((TextView) view.findViewById(R.id.text1)).setTextColor(Color.WHITE);
					view.findViewById(R.id.image1).setBackgroundResource(R.drawable.uberchannel_selected);
				}
			});
			position++;
		}
		
		topicGalleryList.invalidate();
		topicGallery.invalidate();
		// Initial highlight: only the first item's text is white. The image backgrounds are not
		// changed here.
		for (int c=0;c<topicGalleryList.getChildCount();c++)
		{
			((TextView) topicGalleryList.getChildAt(c).findViewById(R.id.text1)).setTextColor(c==0?Color.WHITE:Color.GRAY);
		}
	}
	
	/**
	 * Back on a non-root topic shows its parent and consumes the key. For a path root/a/b, Back
	 * shows a, then root; at root level the key falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK)&&(selectedTopic!=null))
  	    {
  	      if (!selectedTopic.isRootLevel())
  	      {
  	    	  showUberChannel(selectedTopic.getParent());
  	    	  result = true;
  	      }
  	    }
  	    if (!result)
  	       result = super.onKeyDown(keyCode, event);

  	    return result;
	}

	/**
	 * Order matters: selectedTopic is set first, then the subtopics are listed, a root topic is
	 * recorded in the group, the theme is applied, and an event is tracked with the root, the path
	 * and the default account id.
	 */
	public void showUberChannel (UberTopic topic){
		selectedTopic = topic;
		showTopics(topic.subtopics);
		if (topic.isRootLevel())
			UberChannelsGroup.rootTopic = topic;
		UberChannelsGroup.loadTopicTheme(topic, this, mHandler);
		FlurryLogging.trackEvent("channels", "channels/" + topic.getRoot(),topic.getPath() , String.valueOf(application.getCachedApi().getDefaultAccount().getAccountId()));
	}

    /**
     * Clears the charity_list container, then adds one row per topic with its title and
     * description and a 10-pixel bottom margin. Tapping a row shows the topic's own subtopics
     * unless it is a subtopic, which opens instead.
     */
    public void showTopics (ArrayList<UberTopic> topics){
        LinearLayout campaign_holder = (LinearLayout)this.findViewById(R.id.charity_list);
        campaign_holder.removeAllViews();

        for (final UberTopic aTopic:topics)
        {
            View campaignView = inflater.inflate(R.layout.uberchannel_list_item, null);
            ((TextView)campaignView.findViewById(R.id.title)).setText(aTopic.title);
            ((TextView)campaignView.findViewById(R.id.text)).setText(aTopic.description);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0,0,0,10);

            campaign_holder.addView(campaignView, params);
            campaignView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Log.i(TAG, "Clicked: "+aTopic.toString());
					selectedTopic = aTopic;
					if (!aTopic.isSubTopic())
						showUberChannel(aTopic);
					else
						showSubTopic(aTopic);
				}
			});
        }

    }

    /**
     * Starts UberChannels with the subtopic's link as the data URI and forwards preSelectTopic.
     * The group's content is replaced by the new activity's decor view, so getParent must be an
     * UberChannelsGroup.
     */
    public void showSubTopic(UberTopic subtopic)
    {
        Log.i(TAG, "SubTopic Open");
    	FlurryLogging.trackEvent("channels", "channels/" + subtopic.getRoot(),subtopic.getPath() , String.valueOf(application.getCachedApi().getDefaultAccount().getAccountId()));
        final Intent intent = new Intent(getApplicationContext(), UberChannels.class);
        intent.setData(Uri.parse(subtopic.getLink()));
		intent.putExtra("EXTRA_LIST_URI", preSelectTopic);

        View view = ((UberChannelsGroup) getParent())
                .getGroup().getLocalActivityManager()
                .startActivity("UberChannels", intent)
                .getDecorView();
        ((UberChannelsGroup) getParent()).getGroup().setContentView(view);
    }

    /**
     * Results are ignored, overriding the base behaviour with nothing.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (application.isAnonymousUser())
		{
			FlurryLogging.trackEvent("anonymous", "channels");
		}
		
		FlurryLogging.trackPageView("/channels");
		
		// Loads only while the list is empty, so returning to the screen after a successful load
		// does not fetch again.
		if (rootTopicList == null || rootTopicList.size() == 0)
			showTweets(false);
	}
	
	/**
	 * The jump_to_timeline flag is not used. The network calls run on a new thread, and every view
	 * change is posted to mHandler.
	 */
	@Override
	public void showTweets(boolean jump_to_timeline)
	{
		
		showLoadingDialog(getText(R.string.info_loading).toString(), this.getParent());
        new Thread (new Runnable(){
        	
			public void run() {
				try{
					rootTopicList = UberChannelsAPI.getAllTopicsAndChannels(UberChannelsSelectBrand.this,UberSocialPreferences.imageCachePath,UberSocialActivity.application.getPrefs().getChannelUrl(), 3 );
					// One retry when the first load returned nothing
					if (rootTopicList.size() == 0)
						rootTopicList = UberChannelsAPI.getAllTopicsAndChannels(UberChannelsSelectBrand.this,UberSocialPreferences.imageCachePath,UberSocialActivity.application.getPrefs().getChannelUrl(), 3 );
						
					mHandler.post(new Runnable(){
						public void run() {
							// The gallery appears only with at least two roots and no
							// preselection; for example, a single root topic hides it.
							if (rootTopicList.size()>=2 && preSelectTopic == null)
								topicGallery.setVisibility(View.VISIBLE);
							else
								topicGallery.setVisibility(View.GONE);	
							
							hideLoadingDialog();
							// The adapter gets the new list before the gallery is rebuilt, because
							// the gallery's views come from the adapter.
							rootTopicAdapter.setTwitterLists(rootTopicList);
							populateChannelGallery();
							
							if (preSelectTopic!=null)
							{
								// The loop does not stop at the first match, so if several roots
								// share the id, the last one ends up shown.
								for (UberTopic topic:rootTopicList)
								{
									if (topic.id.equals(preSelectTopic))
									{
										showUberChannel(topic);
										rootTopicAdapter.setCurrentTopic(topic);
									}
								}
								populateTitleBarDescription();
							}
							else
							{
								// With an empty list, nothing is shown.
								if (!rootTopicList.isEmpty())
									showUberChannel(rootTopicList.get(0));
							}
						}
					});
					
					

				}catch (TwitterException e) {
					// The dialog is hidden on the UI thread, while the exception handler runs on
					// the loader thread.
					mHandler.post( new Runnable(){
						public void run() {
							hideLoadingDialog();
						}});
					handleTwitterException_is_recoverable(e, 1);
				} catch (Exception e) {
					e.printStackTrace();
					// Stores the exception text in popupMessage before dialog 1 is shown on the UI
					// thread.
					popupMessage = e.toString();
					mHandler.post(new Runnable(){
						public void run() {
							hideLoadingDialog();
							showSpinner(false);
							myShowDialog(1);
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Rebuilds the gallery from the current list, then reloads it from the network.
	 */
	@Override
	public void updateTweets() {
		Log.i(TAG, "Refresh clicked");
		populateChannelGallery();
		showTweets(false);
	}

	@Override
	public void toggleTweetbox() {
    	setReply();
    	finish();
	}
	

	@Override
	public void onNewThemeLoadedDuringRuntime() {
		
	}

	@Override
	public void populateTitleBarDescription() {
		if (preSelectTopic ==null)
			setTitle(R.string.menu_channels);
		else
		{
			for (UberTopic topic:rootTopicList)
			{
				if (topic.id.equals(preSelectTopic))
					setTitle(topic.title);
			}
		}	
			
		setColumnTitle("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(0, DIALOG_CHANNEL_FEEDBACK, 6, getText(R.string.menu_channel_feedback)).setIcon(R.drawable.gridmenu_suggest_a_feature);
		return super.onCreateOptionsMenu(menu);	
	}
	@Override
	public void onResume() {
		
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) 
		{
			case DIALOG_CHANNEL_FEEDBACK: {
				myShowDialog(DIALOG_CHANNEL_FEEDBACK);
				break;
				}
			default: result = super.onOptionsItemSelected(item);
		} 


		return result;
	}
	
	/**
	 * A final field with a constant initializer, so it can serve as a switch case; it is both the
	 * menu item id and the dialog id.
	 */
	public final int DIALOG_CHANNEL_FEEDBACK = 1665121;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The feedback dialog is built only when the base class returns no dialog for the id.
		Dialog d = super.onCreateDialog(id);
		if (d == null)
		{
			switch (id) {
			case DIALOG_CHANNEL_FEEDBACK: {
					final View textEntryView2 = LayoutInflater.from(this).inflate(R.layout.simple_text_entry, null);
					d = new AlertDialog.Builder(this).setIcon(R.drawable.appicon_ut)
					.setMessage(R.string.dialog_channel_feedback_description_channel).setTitle(R.string.menu_channel_feedback)
					.setView(textEntryView2).setPositiveButton(
							R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									EditText d = (EditText)textEntryView2.findViewById(R.id.text_edit); 
									submitFeatureSuggestion(d.getText().toString());
									// The dialog is kept for reuse, so clearing the field makes
									// the next opening start empty.
									d.setText("");
								}
							}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).create();
					break;
				}
			// Unknown ids yield null.
			default: d = null;
			}
		}

		return d;
	}
	
	public void submitFeatureSuggestion (String description)
	{
		// The thank-you toast is shown before the feedback is submitted with the cached account.
		Toast.makeText(this, this.getText(R.string.menu_suggest_feature_thank_you), Toast.LENGTH_SHORT).show();
		PostUpService.submitChannelFeedback(description, application.getCachedApi().getTwitterApi().getAccount());
		showSpinner(true);
	}

	@Override
	public Context getContext() {
		return this.getParent();
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// Takes the new intent's preselected topic, as onCreate does, then reloads only when a
		// topic is preselected; the loader ignores the flag passed.
		if (intent.hasExtra("EXTRA_LIST_URI"))
			preSelectTopic = intent.getStringExtra("EXTRA_LIST_URI");
		if (this.preSelectTopic!=null)
			this.showTweets(true);
	}
}
