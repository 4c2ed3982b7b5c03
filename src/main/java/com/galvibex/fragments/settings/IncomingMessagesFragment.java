/*
 * Incoming messages screen that controls background streaming. While resumed, a shared-preference
 * listener watches the streaming key. Turning it on asks DozeModeHelper to request a doze
 * exemption, and turning it off broadcasts a stop action. If the exemption is denied, a warning
 * offers the permission dialog, streaming is switched off in app prefs and the checkbox is
 * re-synced. Activity results are forwarded to the helper so it can learn the outcome of its
 * request.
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

import com.galvibex.R;
import com.galvibex.helper.DozeModeHelper;
import com.galvibex.helper.PermissionHelper;
import com.galvibex.helper.RTLModeHelper;

public class IncomingMessagesFragment extends BasePreferenceFragment {

    private DozeModeHelper dozeModeHelper;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    /**
     * Re-syncs the checkbox from app prefs, needed after code changes the stored value behind the
     * UI.
     */
    private void initSettings() {
        CheckBoxPreference bgStreamingCheckbox = (CheckBoxPreference) findPreference("pref_streaming_bg_streaming");
        if (bgStreamingCheckbox != null) {
            bgStreamingCheckbox.setChecked(app.getPrefs().isBgStreamingEnabled());
        }
    }

    @Override
    protected void setupPreferences() {
        super.setupPreferences();

        // Created in setupPreferences, which runs during onCreatePreferences before onResume or
        // onActivityResult can use it.
        dozeModeHelper = new DozeModeHelper(new DozeModeHelper.OnIgnoreDozeListener() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied() {
                PermissionHelper.showPermissionDozeWarning(getActivity(), R.string.warning_doze_mode_streaming, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        // The warning can be clicked after the fragment is detached or the
                        // activity is finishing, so the dialog is skipped then.
                        if (getActivity() == null || getActivity().isFinishing()) return;
                        dozeModeHelper.showPermissionsDialog(getActivity());
                    }
                });
                app.getPrefs().setEnableBgStreaming(false);
                initSettings();
            }
        });

        // Only built here; it receives callbacks only between onResume and onPause.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if("pref_streaming_bg_streaming".equals(key)) {
                    if (app.getPrefs().isBgStreamingEnabled()) {
                        dozeModeHelper.requestIgnoreDozeModeForStreaming(getActivity());
                    } else {
                        getActivity().sendBroadcast(new Intent("com.solronex.STOP_BG_STREAMING_ACTION"));
                    }
                }
            }
        };

    }

    @Override
    protected int getPreferencesXml() {
        return R.xml.preferences_incoming_messages;
    }

    @Override
    public int getTitleRes() {
        return R.string.prefs_header_incoming_messages;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the helper see the result of the permission request it started.
        dozeModeHelper.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause so no change callback reaches a paused fragment.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RTLModeHelper.setRTLModeToView(getView());
    }
}
