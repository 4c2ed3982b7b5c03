/*
 * Abstract base for settings screens. onCreatePreferences fixes the order: app lookup, then XML
 * inflation from the subclass's getPreferencesXml, then restart watchers, then the subclass hook
 * setupPreferences. Each key in restartRequiredKeys present on the screen gets a change listener.
 * It logs analytics for some keys and always asks for a restart. The restart dialog's positive
 * button broadcasts a theme reload, relaunches GalvibexClient, broadcasts a tab exit and kills the
 * process. Its negative button runs whatever listener the caller passed.
 */
package com.galvibex.fragments.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.galvibex.R;
import com.galvibex.GalvibexClient;
import com.galvibex.UberSocialApplication;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.ui.widgets.AlertDialog;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
    protected UberSocialApplication app;
    /**
     * Keys whose change needs an app restart. A key absent from the current screen's XML is simply
     * skipped.
     */
    String[] restartRequiredKeys = {
            "isShowOwnTweetsInverted",
            "enableRealNames",
            "high_res_avatars",
            "show_timestamp",
            "ui_fontsize",
            "use_italic_style",
            "use_bold_style",
            "ui_singleview_fontsize",
            "singleview_use_italic_style",
            "singleview_use_bold_style",
            "pref_light_menu_mode",
            "is_avatars_disabled",
            "pref_dealbox_enable",
            "disable_swipe_gesture",
            "buttonset",
            "tweet_layout",
            "pref_pulltorefresh",
            "merge_direct_messages_into_hometimeline",
            "invert_context_click",
            "unread_options",
            "unread_clearing_options",
            "color_tweets_in_timeline",
            "show_source",
    };

    /**
     * Any change listener a subclass later sets on one of these keys replaces this one, since a
     * preference holds only one change listener.
     */
    private void AddRestartRequiredWatcher() {
        for (String key : restartRequiredKeys) {
            Preference p = findPreference(key);
            if (p != null) {

                p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (preference.hasKey()) {
                            /** Track analytics - Settings category */
                            String key = preference.getKey();
                            // Only seven keys are logged. Booleans go out as "Yes"/"No", for
                            // example bold set to true sends bold=Yes. Font sizes are cast to
                            // String, so those entries must store string values.
                            switch (key) {
                                case "use_italic_style":
                                    AnalyticsHelper.trackEvent("configuration", AnalyticsHelper.asMap("italic", ((boolean) newValue) ? "Yes" : "No"));
                                    break;
                                case "ui_fontsize":
                                    AnalyticsHelper.trackEvent("configuration", AnalyticsHelper.asMap("font_size", (String) newValue));
                                    break;
                                case "use_bold_style":
                                    AnalyticsHelper.trackEvent("configuration", AnalyticsHelper.asMap("bold", ((boolean) newValue) ? "Yes" : "No"));
                                    break;
                                case "ui_singleview_fontsize":
                                    AnalyticsHelper.trackEvent("configuration", AnalyticsHelper.asMap("font_size_Detailview", (String) newValue));
                                    break;
                                case "singleview_use_italic_style":
                                    AnalyticsHelper.trackEvent("configuration", AnalyticsHelper.asMap("italic_Detailview", ((boolean) newValue) ? "Yes" : "No"));
                                    break;
                                case "singleview_use_bold_style":
                                    AnalyticsHelper.trackEvent("configuration", AnalyticsHelper.asMap("bold_Detailview", ((boolean) newValue) ? "Yes" : "No"));
                                    break;
                                case "invert_context_click":
                                    AnalyticsHelper.trackEvent("configuration", AnalyticsHelper.asMap("menu_on_touch", ((boolean) newValue) ? "Yes" : "No"));
                                    break;

                            }
                        }
                        // Runs for every watched key, not just the logged ones. Returning true
                        // lets the new value be saved.
                        promptRestart();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * clickListener runs on cancel and may be null, as promptRestart passes.
     */
    protected void showRestartDialog(DialogInterface.OnClickListener clickListener) {
        new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.appicon_ut)
                .setTitle(R.string.info_change_restart_needed_title).setMessage(R.string.info_change_restart_needed)
                .setPositiveButton(R.string.info_change_restart_restart_now, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        // Broadcasts are sent before the exit, because System.exit(0) ends the
                        // process and nothing after it runs.
                        Intent in = new Intent(GalvibexClient.UBERSOCIAL_BROADCAST_NEWTHEMELOADED);
                        getActivity().sendBroadcast(in);

                        Intent i = new Intent(getActivity().getApplicationContext(), GalvibexClient.class);
                        // CLEAR_TOP drops activities above an existing GalvibexClient instance in
                        // the task.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);

                        Intent intent = new Intent("Twidroyd.Tabswitch");
                        intent.putExtra("Action", "exit");
                        getActivity().sendBroadcast(intent);

                        System.exit(0);
                    }
                }).setNegativeButton(R.string.alert_dialog_cancel, clickListener).create().show();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // app is set first so that subclass setupPreferences code can call app.getPrefs().
        app = UberSocialApplication.getApp(getActivity());
        addPreferencesFromResource(getPreferencesXml());
        // Watchers must be added after inflation, or findPreference finds nothing. They also come
        // before setupPreferences, so a subclass can still override a watched key's listener.
        AddRestartRequiredWatcher();
        setupPreferences();
    }

    protected abstract int getPreferencesXml();

    protected void setupPreferences() {
    }

    public abstract int getTitleRes();

    /**
     * Passes no cancel listener, so cancelling performs no extra action.
     */
    protected void promptRestart() {
        showRestartDialog(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
