package com.galvibex.fragments.settings;

import androidx.preference.Preference;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.solronex.async.AsyncTask;

import java.io.IOException;

/**
 * Reads the advertising ID and the limit-ad-tracking flag off the main thread. idPref, optOutPref
 * and fragment must be set before it runs.
 */
class AboutFragment$4 extends AsyncTask<Void, Void, Boolean> {

	/**
	 * 1 means ad tracking is limited, 0 means it is not, and -1 means the lookup failed.
	 */
	int adTrackingState;
	String advertisingId = null;
	Preference idPref;
	Preference optOutPref;
	AboutFragment fragment;

	@Override
	protected Boolean doInBackground(Void... voids) {
		try {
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
		// Always true. Success or failure is reported through advertisingId and adTrackingState.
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
		if (adTrackingState != -1) {
			if (adTrackingState == 0 || adTrackingState == 1) {
				// The summary reads "true" when limit-ad-tracking is enabled.
				optOutPref.setSummary(String.valueOf(adTrackingState > 0));
			}
		} else {
			optOutPref.setSummary("Can't get optOup value");
		}
	}
}
