/*
 * Reads the device advertising ID and limit-ad-tracking flag off the main thread, then shows them
 * as summaries on two preferences. The settings, idPreference and optOutPreference fields must be
 * set before execute. doInBackground fills limitAdTracking and advertisingId, and onPostExecute
 * reads them on the UI thread.
 */
package com.galvibex.activity;

import android.preference.Preference;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.solronex.async.AsyncTask;

import java.io.IOException;

class AdvertisingIdTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Tracking state: 1 means limiting is on, 0 means off, and -1 means the lookup failed.
         */
        int limitAdTracking;
        String advertisingId;
        UberSocialSettings20 settings;
        Preference idPreference;
        Preference optOutPreference;


        @Override
        protected Boolean doInBackground(Void ... params) {

            try {
                // The settings activity serves as the Context for the Play services lookup.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(settings);
                limitAdTracking = adInfo.isLimitAdTrackingEnabled() ? 1 : 0;
                advertisingId = adInfo.getId();
            } catch (IOException e) {
                e.printStackTrace();
                // Each failure path sets both fields to their sentinels, so onPostExecute shows
                // both error texts.
                limitAdTracking = -1;
                advertisingId = null;
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
                limitAdTracking = -1;
                advertisingId = null;
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
                limitAdTracking = -1;
                advertisingId = null;
            }

            // The result is always true. onPostExecute works from the fields, not from this value.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (advertisingId != null) {
                idPreference.setSummary(advertisingId);
            } else {
                idPreference.setSummary("Can't get ad ID");
            }
            if (limitAdTracking != -1) {
                if (limitAdTracking == 0 || limitAdTracking == 1) {
                    // For example, 1 gives the summary "true" and 0 gives "false".
                    optOutPreference.setSummary("" + (limitAdTracking > 0));
                }
            } else {
                optOutPreference.setSummary("Can't get optOup value");

            }
        }
    }
