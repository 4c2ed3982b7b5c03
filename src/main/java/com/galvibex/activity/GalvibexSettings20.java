/*
 * Loads the preferences screen from preferences_pro and adjusts it to the build flags and stored
 * data before the user sees it. It removes, disables or rewires individual preferences by key,
 * fills the startup-list choice from the subscribed lists in the cached API, and attaches change
 * listeners. Some listeners veto a change by returning false, others update summaries or the
 * enabled state of the bit.ly fields, and a fixed set of display keys prompts for a restart.
 * bitlyUsername and bitlyPassword hold the latest values entered, so the API-key listener can
 * verify both together.
 */
package com.galvibex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.galvibex.model.twitter.TwitterList;
import com.galvibex.R;
import com.galvibex.GalvibexCustomization;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.GalvibexPreferences;
import com.galvibex.misc.ShortenLinks;
import com.galvibex.tasks.TwidroydCheckInService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Displays preferences screen.
 *
 */
public class GalvibexSettings20 extends PreferenceActivity {



    public final static String PREFS_NAME = "GalvibexPrefs";
    public static String TAG="PreferencesView";
    /**
     * Current bit.ly login and API key. They are seeded from the stored preferences in onCreate
     * and updated by their change listeners, and the API-key listener verifies with both.
     */
    String bitlyUsername;
    String bitlyPassword;

    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	this.addPreferencesFromResource(R.xml.preferences_pro);
    	UberSocialApplication application = UberSocialApplication.getApp(this);
    	Preference devId = findPreference("device_id");
    	// Read-only display: the summary shows the device id from TwidroydCheckInService.
    	devId.setSummary(TwidroydCheckInService.getDeviceID(GalvibexSettings20.this));

    	// Custom builds drop the media-caption option and the 100-character option from their
    	// categories.
    	if (GalvibexCustomization.IS_CUSTOM_BUILD) {
    		PreferenceCategory catMedia = (PreferenceCategory)findPreference("pref_videophoto");
    		Preference mediaCaptions = findPreference("enable_media_captions");
    		catMedia.removePreference(mediaCaptions);
    		PreferenceCategory utilities = (PreferenceCategory)findPreference("preference_category_notifications");
    		Preference chars = findPreference("limit_to_100_chars");
    		utilities.removePreference(chars);
    	}
    	if (!GalvibexCustomization.PREMIUM_ENABLE) {
    		// dealbox background setting no longer depends on another preference and defaults to on
    		PreferenceScreen screen = (PreferenceScreen)findPreference("pref_dealbox");
    		CheckBoxPreference bk_enable = (CheckBoxPreference) screen.findPreference("pref_dealbox_enable_background");
    		if (bk_enable!=null) {
    			bk_enable.setDependency(null);
    			
    		}
    		bk_enable = (CheckBoxPreference) screen.findPreference("pref_dealbox_enable_background");
    		if (bk_enable!=null) {
    			bk_enable.setDefaultValue(true);
    		}
    	
    	}
    	if (GalvibexCustomization.IS_SAMSUNG_CUSTOM) {
    		PreferenceCategory utilities = (PreferenceCategory)findPreference("preference_category_notifications");
    	}
    	// At compatibility level 4 or lower, the link explorer screen stays visible but disabled,
    	// with a not-available summary.
    	if (GalvibexCustomization.SDK_COMPAT_VERSION <= 4) {
    		PreferenceScreen screen = (PreferenceScreen)findPreference("pref_link_explorer_settings");
    		screen.setEnabled(false);
    		screen.setSummary(R.string.feature_not_available_on_this_device);
    	}
    	
    	final Preference externalStoragePref = findPreference("other_externalStorage");
    	externalStoragePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    	{
			@Override
			public boolean onPreferenceChange(Preference arg0, Object arg1) {
				Boolean change = (Boolean)arg1;
				if(change)
				{
					File file_test = new File("/sdcard/data");
					if(file_test.isFile())
					{
						Toast.makeText(GalvibexSettings20.this, R.string.alert_sdcard_data_file_exists, Toast.LENGTH_LONG).show();
						return false;
					}
				}
				return true;
			}
        
    	});
    	if(GalvibexCustomization.IS_SAMSUNG_CUSTOM) {
    		// Samsung custom builds lock the notification and always-refresh options.
    		findPreference("notifications_preference").setEnabled(false);
    		findPreference("is_always_refresh").setEnabled(false);    		
    	}
    	
    	//set the default startup list based on what the user has chosen.
    	applaunchlist_preference = (ListPreference) findPreference("default_list_for_startup");
    
    	if (applaunchlist_preference != null) {
    		// Builds labels as owner@name and values as the list URI, in the order the subscribed
    		// lists are iterated. For example, owner team with list news gives the label
    		// team@news.
    		Iterator<TwitterList> it = application.getCachedApi().DBgetSubscribedTwitterLists().iterator();
    		ArrayList<CharSequence> list_entries = new ArrayList<CharSequence>();
    		ArrayList<CharSequence> list_values = new ArrayList<CharSequence>();
    		while(it.hasNext()){
    			TwitterList tl = it.next();
    			list_entries.add(tl.getListowner() + "@" + tl.getListname());
    			list_values.add(tl.getUri());
    		}
    		// With no lists, both startup-list preferences are disabled and explained; the empty
    		// entry arrays are still set below.
    		if (list_entries.size() == 0) {
    			//disable it for users with no lists.
    			applaunchlist_preference.setSummary(R.string.dialogtitle_selectlist_no_lists);
    			applaunchlist_preference.setEnabled(false);
    			Preference isOnListOnStartup = findPreference("enable_list_on_startup");
    			isOnListOnStartup.setEnabled(false);
    			isOnListOnStartup.setSummary(R.string.dialogtitle_selectlist_no_lists);
    		}
    		applaunchlist_preference.setEntries(TwitterApiPlus.arrayList2charsequence(list_entries));
    		applaunchlist_preference.setEntryValues(TwitterApiPlus.arrayList2charsequence(list_values));
    		// The summary shows the stored value, which is a list URI, not the owner@name label.
    		if (list_entries.size() > 0) applaunchlist_preference.setSummary(applaunchlist_preference.getValue());
        	applaunchlist_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
    			@Override
    			public boolean onPreferenceChange(Preference preference,
    					Object newValue) {
    				// newValue is the chosen entry value, that is, the URI, so the summary keeps
    				// showing URIs.
    				CharSequence listName = ((CharSequence)newValue);
    				preference.setSummary(listName);    			
    				return true;
    			}
            });
    	}   	
    	
    	/*
         * Bitly Settings and Vars
         * */
        url_shortener_preference = (ListPreference)findPreference("urlshortener_provider");
        bitly_username_preference = (EditTextPreference)findPreference("bitly.login");
        bitly_password_preference = (EditTextPreference)findPreference("bitly.apikey");
        // Changes to these keys take effect only after a restart, so each one gets a listener that
        // offers one.
        final String[] restartNeededPreferences = {
        		"high_res_avatars","show_timestamp","ui_fontsize"
        		,"pref_light_menu_mode","ui_fontsize","pref_disable_background_images"
        		,"is_avatars_disabled","pref_dealbox_enable","disable_swipe_gesture"
        		,"buttonset","tweet_layout","pref_pulltorefresh"        			
        		};
        for (String entry : restartNeededPreferences) {
    		Preference pref = findPreference(entry);
    		// Keys missing from the loaded XML are skipped.
    		if (pref!=null) {
    		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    		       public boolean onPreferenceChange(Preference arg0, Object arg1) {
    		          // The dialog opens without blocking and true is returned at once, so the new
    		          // value is stored whatever the user picks in the dialog.
    		          showRestartDialog();
    		          return true;
    		       }
    		    });
    		}
    	}
        //for bitly verification.
        bitlyUsername = bitly_username_preference.getText();
        bitlyPassword = bitly_password_preference.getText();
        url_shortener_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
               // The bit.ly fields are editable only while bit.ly is the chosen shortener; the
               // same rule is applied to the stored value at the end of onCreate.
               if (((String)newValue).equals("bit.ly")) {
            	   bitly_username_preference.setEnabled(true);
            	   bitly_password_preference.setEnabled(true);
               }
               else {
            	   bitly_username_preference.setEnabled(false);
            	   bitly_password_preference.setEnabled(false);
               }
               return true;
           }
        });
        bitly_username_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
  			@Override
  			public boolean onPreferenceChange(Preference preference,
  					Object newValue) {
  				// Updates the field too, so the next API-key change is verified against this
  				// login.
  				preference.setSummary((String)newValue);
  				bitlyUsername = (String) newValue;
  				return true;
  			}
          });
        bitly_password_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
           public boolean onPreferenceChange(Preference preference, Object newValue) {
        		// The change is accepted only when both the login and the key are non-empty, and
        		// then ShortenLinks verification runs inside this listener. The key is kept even
        		// when verification returns false or throws; only the summary and a toast report
        		// the failure. An empty login or key is refused with a prompt.
        		if(newValue!=null)
        			preference.setSummary((String)newValue);
        		bitlyPassword = (String) newValue;
        		if(bitlyUsername!=null&&bitlyUsername.length()>0&&bitlyPassword!=null&&bitlyPassword.length()>0) {
        			Toast.makeText(GalvibexSettings20.this, getText(R.string.acccount_verifiying), Toast.LENGTH_LONG).show();
            		try {
						if (ShortenLinks.verfiyBitlyLogin(bitlyUsername,(String) newValue)) {
							Toast.makeText(GalvibexSettings20.this, getText(R.string.acccount_verified), Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(GalvibexSettings20.this,getText(R.string.cant_verify_bitly_acccount), Toast.LENGTH_LONG).show();
							bitly_password_preference.setSummary(getText(R.string.acccount_not_verified));
						}
					} catch (Exception e) {
						Log.i("Bitly", "Verification failed: "+e.toString());
						e.printStackTrace();
					}
        			return true;
        		}
        		else {
        			Toast.makeText(GalvibexSettings20.this,getText(R.string.please_enter_bitly_username), Toast.LENGTH_LONG).show();
        			return false;
        		}
           }
        });
        // Applies the shortener listener's enable rule to the stored value, and shows the stored
        // login and key as summaries when they are non-empty.
        if (url_shortener_preference.getValue().toString().equals("bit.ly")) {
        	bitly_username_preference.setEnabled(true);
        	bitly_password_preference.setEnabled(true);
        	if (bitly_username_preference.getText() != null && bitly_username_preference.getText().length()>0 ) 
        		bitly_username_preference.setSummary(bitly_username_preference.getText());
        	if (bitly_password_preference.getText() != null && bitly_password_preference.getText().length()>0 )
        		bitly_password_preference.setSummary(bitly_password_preference.getText());
        }
        else {
        	 bitly_username_preference.setEnabled(false);
     	     bitly_password_preference.setEnabled(false);
        }
    }

    ListPreference applaunchlist_preference;
    ListPreference url_shortener_preference;
    EditTextPreference bitly_username_preference;
    EditTextPreference bitly_password_preference;


    
    @Override
	public void onContentChanged() {
		super.onContentChanged();
		Log.i(TAG,"onContentChanged");
	}
    /**
     * Both buttons close the dialog. Restart now finishes this screen and sends the
     * Twidroyd.Tabswitch broadcast with Action set to exit. Cancel leaves the already-saved value
     * in place without restarting.
     */
    public void showRestartDialog() {
		Dialog alertDialog = new AlertDialog.Builder(GalvibexSettings20.this)
		.setIcon(R.drawable.appicon_ut)
		.setTitle(R.string.info_change_restart_needed_title)
		.setMessage(R.string.info_change_restart_needed)
		.setPositiveButton(R.string.info_change_restart_restart_now, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
				finish();	
				final Intent messagingIntent = new Intent("Twidroyd.Tabswitch");
				messagingIntent.putExtra("Action", "exit");
				sendBroadcast(messagingIntent);
			}		
		})
		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){
			}			
		})
		.create();
		
		alertDialog.show();
	}
}
