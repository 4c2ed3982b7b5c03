/*
 * Lets the user choose the notification sound with the system ringtone picker. The choice is
 * stored in the app prefs as a URI string, with an empty string meaning silent, and
 * NotificationHelperNougat.reCreateChannels rebuilds the notification channels with that sound.
 * onPreferenceTreeClick starts the picker with the stored value preselected, and onActivityResult
 * matches the result by REQUEST_CODE_ALERT_RINGTONE. Tapping "enable_ringtone" rebuilds the
 * channels from the stored value.
 */
package com.galvibex.fragments.settings;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.galvibex.R;
import com.galvibex.helper.RTLModeHelper;
import com.galvibex.helper.notification.NotificationHelperNougat;

public class SoundFragment extends BasePreferenceFragment {

    /**
     * The request code that lets onActivityResult tell the picker's result apart from others.
     */
    public static int REQUEST_CODE_ALERT_RINGTONE = 35345;



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other codes, or this code without data, go to the base class and leave the
        // stored sound unchanged.
        if (requestCode == REQUEST_CODE_ALERT_RINGTONE && data != null) {
            Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            if (ringtone != null) {
                setRingtonPreferenceValue(ringtone.toString());
                NotificationHelperNougat.reCreateChannels(getActivity(),ringtone,null);
            } else {
                // "Silent" was selected
                setRingtonPreferenceValue("");
                // Uri.EMPTY carries the silent choice to the channel rebuild, matching the empty
                // string that was just stored.
                NotificationHelperNougat.reCreateChannels(getActivity(), Uri.EMPTY,null);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        final String key = preference.getKey();
        // Read once for both cases; null, empty and non-empty values are treated differently
        // below.
        final String uriString = getRingtonePreferenceValue();

        switch (key) {
            case "ringtone":

                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,Settings.System.DEFAULT_NOTIFICATION_URI);

                // A null value preselects the system default notification sound, an empty value
                // preselects nothing (silent), and any other value is parsed and preselected.
                if (uriString != null) {
                    if (uriString.length() == 0) {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                    } else {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(uriString));
                    }
                } else {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                }

                startActivityForResult(intent, REQUEST_CODE_ALERT_RINGTONE);

                return true;

            case "enable_ringtone":

                // TextUtils.isEmpty treats null and "" alike, so both give Uri.EMPTY here, whereas
                // the picker branch treats null as the default sound.
                final Uri notificationUri = TextUtils.isEmpty(uriString)? Uri.EMPTY : Uri.parse(uriString);
                NotificationHelperNougat.reCreateChannels(getContext(), notificationUri,null);
                // Returning true marks the click as handled without calling the base class.
                return true;
        }

        // Keys other than the two above are left to the base class.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RTLModeHelper.setRTLModeToView(getView());
    }

    private void setRingtonPreferenceValue(String value) {
        // Saved as plain text: a URI string or "" for silent.
        app.getPrefs().setRingtone(value);
    }

    @Override
    protected int getPreferencesXml() {
        return R.xml.preferences_sound;
    }



    @Override
    protected void setupPreferences() {
        super.setupPreferences();
    }

    public String getRingtonePreferenceValue() {
        return app.getPrefs().getRingtone();
    }

    @Override
    public int getTitleRes() {
        return R.string.prefs_header_sound;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
