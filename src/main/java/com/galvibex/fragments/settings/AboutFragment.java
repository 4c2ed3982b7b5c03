/*
 * Builds the About settings screen from preferences_about. It shows the version name and always
 * drops the device ID entry. It shows the consent and EU policy entries only when GDPRDHelper
 * reports an EU user, and otherwise removes them. It wires every policy entry to open
 * SingleWebUriActivity with a URL and title, then removes the ad ID and opt-out entries.
 * AdvertisingIdTask reads the advertising ID and the limit-ad-tracking flag off the main thread
 * and writes them into two preference summaries.
 */
package com.galvibex.fragments.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.galvibex.R;
import com.galvibex.SingleWebUriActivity;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.misc.GDPRDHelper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.solronex.async.AsyncTask;

import java.io.IOException;

public class AboutFragment extends BasePreferenceFragment {

    private static final String PRIVACY_POLICY_LINK_OPTOUT = "https://vendor.example/consumer-choices-and-opt-out-options";
    private static final String EU_PRIVACY_POLICY_LINK = "http://vendor.example/products-privacy-policy/#ADDITIONAL_NOTICE";

    private static final String PRIVACY_POLICY_LINK = "http://vendor.example/privacy-policy/";
    private static final String PRIVACY_POLICY_LINK_CCPA = "https://vendor.example/ccpa-notice";

    /**
     * Takes both ad entries off the about screen so neither is shown. If the screen itself is
     * missing, nothing is removed. Runs last in setupPreferences.
     */
    private void fillInAdSettings() {
        final Preference idPref = findPreference("ad_id");
        final Preference optOutPref = findPreference("opt_out");
        PreferenceScreen about_galvibex = (PreferenceScreen) findPreference("about_galvibex");
        if (about_galvibex != null) {
            about_galvibex.removePreference(idPref);
            about_galvibex.removePreference(optOutPref);
        }
    }

    @Override
    protected void setupPreferences() {
        // The base hook is empty, but calling it keeps the chain intact if the base ever adds
        // setup.
        super.setupPreferences();
        // The "about_galvibex" screen is used without a null check, so it must exist in
        // preferences_about.
        final PreferenceScreen about_galvibex = (PreferenceScreen) findPreference("about_galvibex");
        // Skipped when the XML has no version entry; the name is read through the application
        // context.
        Preference p = findPreference("version_name");
        if (p != null) {
            p.setSummary(UberSocialPreferences.getVersionName(getActivity().getApplicationContext()));
        }
        p = findPreference("device_id");
        about_galvibex.removePreference(p);

        Preference consentDialog = findPreference("consent_dialog");
        Preference privacyPolicyEu = findPreference("pref_privacy_policy_eu");
        // Outside the EU both entries are removed. Inside it, consentDialog is dereferenced, so
        // that key must exist in the XML for EU users.
        if (!GDPRDHelper.isUserInEU()) {
            about_galvibex.removePreference(consentDialog);
            about_galvibex.removePreference(privacyPolicyEu);
        } else {
            setWebLinkForPolicy("pref_privacy_policy_eu", EU_PRIVACY_POLICY_LINK, getString(R.string.pref_privacy_policy_eu));

            consentDialog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openConsentDialog(AboutFragment.this);
                    // Returning false lets the preference's default click handling run after the
                    // dialog is opened.
                    return false;
                }
            });
        }
        // These three policy links are wired for every region, so their keys must exist in the
        // XML.
        setWebLinkForPolicy("pref_privacy_policy", PRIVACY_POLICY_LINK, getString(R.string.pref_privacy_policy));
        setWebLinkForPolicy("pref_privacy_policy_ccpa", PRIVACY_POLICY_LINK_CCPA, getString(R.string.pref_privacy_policy_ccpa));
        setWebLinkForPolicy("pref_privacy_policy_optout", PRIVACY_POLICY_LINK_OPTOUT, getString(R.string.pref_privacy_policy_optout));


        fillInAdSettings();
    }


    @Override
    protected int getPreferencesXml() {
        return R.xml.preferences_about;
    }

    @Override
    public int getTitleRes() {
        return R.string.pref_about;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Static bridge that lets the anonymous click listener reach the private showConsentDialog.
     */
    static void openConsentDialog(AboutFragment fragment) {
        fragment.showConsentDialog();
    }

    /**
     * findPreference(key) is dereferenced unchecked, so an unknown key throws here during setup.
     * The listener captures link and title, and each click starts a fresh SingleWebUriActivity
     * carrying them as EXTRA_URL and EXTRA_TITLE.
     */
    private void setWebLinkForPolicy(String key, String link, String title) {
        findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getContext(), SingleWebUriActivity.class);
                intent.putExtra("EXTRA_URL", link);
                intent.putExtra("EXTRA_TITLE", title);
                startActivity(intent);
                return false;
            }
        });
    }

    /**
     * Once the consent dialog is dismissed, the restart prompt follows. Its restart button exits
     * the process through the base class, while its cancel button calls GDPRDHelper.revert.
     */
    private void showConsentDialog() {
        GDPRDHelper.showDialog(getContext(), null, null, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showRestartDialog(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        GDPRDHelper.revert();
                    }
                });
            }
        });
    }

    /**
     * Callers must set fragment before executing, because doInBackground uses its activity. idPref
     * and optOutPref must also be set, because onPostExecute writes to both without null checks.
     */
    static class AdvertisingIdTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * 1 means limit ad tracking is on, 0 means it is off, and -1 means the lookup threw.
         */
        int adTrackingState;
        String advertisingId = null;
        Preference idPref;
        Preference optOutPref;
        AboutFragment fragment;

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // This is a blocking lookup, which is why it runs in doInBackground rather than on
                // the main thread.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(fragment.getActivity());
                adTrackingState = adInfo.isLimitAdTrackingEnabled() ? 1 : 0;
                advertisingId = adInfo.getId();
            } catch (IOException e) {
                e.printStackTrace();
                advertisingId = null;
                adTrackingState = -1;
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
                advertisingId = null;
                adTrackingState = -1;
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
                advertisingId = null;
                adTrackingState = -1;
            }
            // Always returns true; the outcome travels through the fields instead of this result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (advertisingId != null) {
                idPref.setSummary(advertisingId);
            } else {
                idPref.setSummary("Can't get ad ID");
            }
            // For example, state 1 gives the summary "true", 0 gives "false", and -1 gives the
            // error text.
            if (adTrackingState != -1) {
                if (adTrackingState == 0 || adTrackingState == 1) {
                    optOutPref.setSummary(String.valueOf(adTrackingState > 0));
                }
            } else {
                optOutPref.setSummary("Can't get optOup value");
            }
        }
    }
}
