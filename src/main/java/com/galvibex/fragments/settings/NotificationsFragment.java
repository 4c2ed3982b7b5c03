/*
 * Notification settings screen. Its XML depends on whether StreamWatchDog reports streaming as
 * retired. initNotificationSettings enables or disables the checkboxes from two flags: Wi-Fi
 * streaming and background notifications. It runs on every resume and whenever the
 * background-notification or interval preference changes. Enabling background notifications
 * requests a doze exemption, and a vibration change rebuilds the notification channels.
 */
package com.galvibex.fragments.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.galvibex.R;
import com.galvibex.helper.DozeModeHelper;
import com.galvibex.helper.PermissionHelper;
import com.galvibex.helper.RTLModeHelper;
import com.galvibex.helper.StreamWatchDog;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.helper.notification.NotificationHelperNougat;
import com.galvibex.ui.preferences.UberCheckBoxPreference;

public class NotificationsFragment extends BasePreferenceFragment {

    private DozeModeHelper dozeModeHelper;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    /**
     * Trace: with both flags false, all six checkboxes are disabled and the method returns. With
     * Wi-Fi off and background on, retweet, favorite and follow are disabled while the three basic
     * ones are enabled. With Wi-Fi on, all six are enabled.
     */
    private void initNotificationSettings() {
        UberSocialPreferences preferences = app.getPrefs();
        StreamWatchDog watchDog = StreamWatchDog.getInstance();
        // These three basic checkboxes are dereferenced without checks, so both XML variants must
        // contain them.
        Preference tweetNotifyPref = (CheckBoxPreference) findPreference("enable_tweetnotification");
        Preference replyNotifyPref = (CheckBoxPreference) findPreference("enable_replynotification");
        Preference dmNotifyPref = (CheckBoxPreference) findPreference("enable_dmnotification");
        UberCheckBoxPreference retweetNotifyPref = (UberCheckBoxPreference) findPreference("enable_retweet_notification");
        UberCheckBoxPreference favoriteNotifyPref = (UberCheckBoxPreference) findPreference("enable_favorite_notification");
        UberCheckBoxPreference followNotifyPref = (UberCheckBoxPreference) findPreference("enable_follow_notification");


        final boolean enableStreamingOnWifi = preferences.useStreamingOnWifi();
        final boolean enableBackgroundNotifications = preferences.isEnableBackgroundNotifications();

        //disable special push notifications prefs if watchdog retired
        if (watchDog.isStreamingRetired() && retweetNotifyPref != null) {
            retweetNotifyPref.disable();
            favoriteNotifyPref.disable();
            followNotifyPref.disable();
        }

        //disable all switches if streaming is disabled
        if (!enableStreamingOnWifi && !enableBackgroundNotifications) {
            replyNotifyPref.setEnabled(false);
            dmNotifyPref.setEnabled(false);
            tweetNotifyPref.setEnabled(false);
            if (retweetNotifyPref != null) {
                retweetNotifyPref.setEnabled(false);
                favoriteNotifyPref.setEnabled(false);
                followNotifyPref.setEnabled(false);
            }
            return;

        } else {
            if (retweetNotifyPref != null) {
                // The retweet, favorite and follow checkboxes follow only the Wi-Fi streaming
                // flag.
                retweetNotifyPref.setEnabled(enableStreamingOnWifi);
                favoriteNotifyPref.setEnabled(enableStreamingOnWifi);
                followNotifyPref.setEnabled(enableStreamingOnWifi);
            }
        }

        //enable the basic notification switches
        if (enableStreamingOnWifi || enableBackgroundNotifications) {
            replyNotifyPref.setEnabled(true);
            dmNotifyPref.setEnabled(true);
            tweetNotifyPref.setEnabled(true);
            return;
        }


    }

    @Override
    protected void setupPreferences() {
        // Unlike the incoming messages screen, a denial here only shows the warning and leaves the
        // stored preference as it is.
        dozeModeHelper = new DozeModeHelper(new DozeModeHelper.OnIgnoreDozeListener() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied() {
                PermissionHelper.showPermissionDozeWarning(getActivity(), R.string.warning_doze_mode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        if (getActivity() == null || getActivity().isFinishing()) return;
                        dozeModeHelper.showPermissionsDialog(getActivity());
                    }
                });
            }
        });
        super.setupPreferences();

        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                // An interval change also re-runs the enable logic and, if background
                // notifications are on, asks again for the doze exemption.
                if ("enable_background_notifications".equals(s) || "notif_update_interval".equals(s)) {
                    initNotificationSettings();
                    if (app.getPrefs().isEnableBackgroundNotifications()) {
                        dozeModeHelper.requestIgnoreDozeMode(getActivity());
                    }
                } else if ("enable_vibrator".equals(s)) {
                    boolean vibrate = app.getPrefs().isEnableVibrate();
                    // Channels are recreated so the new vibration choice applies, since an app
                    // cannot change a channel's vibration once the channel exists.
                    NotificationHelperNougat.reCreateChannels(getActivity(), null, vibrate);
                }
            }
        };
    }

    @Override
    protected int getPreferencesXml() {
        // Chosen once, when the screen is inflated; a later change of the retired state needs the
        // fragment to be recreated.
        return StreamWatchDog.getInstance().isStreamingRetired() ? R.xml.preferences_notifications_disabled
                : R.xml.preferences_notifications;
    }

    @Override
    public int getTitleRes() {
        return R.string.prefs_header_notifications;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dozeModeHelper.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
        // Re-run on resume so the enable states reflect prefs changed while the screen was paused.
        initNotificationSettings();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the right-to-left layout setting to the inflated view.
        RTLModeHelper.setRTLModeToView(getView());
    }
}
