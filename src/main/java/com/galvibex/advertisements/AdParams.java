/*
 * Collects ad-targeting values into one shared map: demographics, location, screen width, theme,
 * postal code, network type, battery percentage, a language code and a device or advertising id.
 * initAdvParams builds the whole map under a static lock. The controller later reads the map
 * through getAdvertismentTargetParams and refreshes battery and location before each load. A found
 * location is reverse-geocoded on a background thread into the stored country. A network fix may
 * also be requested to fill the stored last location for later calls.
 */
package com.galvibex.advertisements;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.view.Display;

import com.galvibex.UberSocialApplication;
import com.galvibex.GalvibexCustomization;
import com.galvibex.helper.AdvertismentHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.net.legacytasks.GPSUpdateTask;
import com.galvibex.tasks.TwidroydCheckInService;
import com.galvibex.ui.themes.UberSocialTheme;
import com.solronex.helper.DeviceHelper;
import com.solronex.helper.LocationHelper;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.Geocoder;

import java.util.HashMap;
import java.util.Locale;

public class AdParams {
    private static final String TAG = "AdParams";
    /**
     * Null until initAdvParams has run; callers check for null before refreshing entries.
     */
    public HashMap<String, Object> advertismentTargetParams;
    /**
     * Static, so it is shared by every AdParams instance; initAdvParams holds it for the whole
     * build.
     */
    private static Object lock = new Object();
    private final Handler handler;
    private UberSocialApplication application;
    private UberSocialPreferences prefs;
    Context context;

    public AdParams(Handler handler, Context context, UberSocialApplication application, UberSocialPreferences prefs) {
        this.handler = handler;
        this.context = context;
        this.application = application;
        this.prefs = prefs;
    }

    /**
     * Reverse geocoding blocks, so it runs on its own thread; a null location or an unresolved
     * address leaves the stored country unchanged.
     */
    private void tryToDetectCountry(final Location loc) {
        if (loc != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Address addr = Geocoder.reverseGeocode(loc);
                    if (addr != null) {
                        prefs.setLocationCountry(addr);
                    }
                }
            }).start();
        }
    }

    /**
     * Returns a shallow copy taken under the lock, or null when the map has not been built yet;
     * the values themselves are shared with the original map.
     */
    public HashMap<String, Object> cloneAdvertismentTargetParams() {
        HashMap<String, Object> result = null;
        if (advertismentTargetParams != null) {
            synchronized (lock) {
                result = (HashMap<String, Object>) advertismentTargetParams.clone();
            }
        }
        return result;
    }

    /**
     * Reads under the lock, which waits for a running initAdvParams to finish.
     */
    public HashMap<String, Object> getAdvertismentTargetParams() {
        HashMap<String, Object> result;
        synchronized (lock) {
            result = advertismentTargetParams; //requires to synch for case when quick return
        }
        return result;
    }

    /**
     * "bat" - battery level
     */
    protected void getBatteryLevelForAdvertismentTargeting() {
        //battery level:
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery intent returns the latest status
        // without subscribing.
        Intent batteryStatus = application.registerReceiver(null, iFilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The percentage is level over scale, truncated: level 45 of scale 50 gives 0.9, stored as
        // "90". If both extras are missing, -1 / -1 gives "100".
        float m = level / (float) scale;
        int m_int = (int) (m * 100);
        advertismentTargetParams.put("bat", String.valueOf(m_int));
    }

    /**
     * "GEOLOCATION" - Latitude, Longitude
     */
    protected void getLocationForAdvertismentTargeting(boolean currentAttempt) {
        // Prefers a live location, which also triggers country detection; otherwise it falls back
        // to the location saved in prefs.
        Location lastLocation = LocationHelper.getLocation(context);
        if (lastLocation != null) {
            advertismentTargetParams.put("GEOLOCATION", lastLocation.getLatitude() + "," + lastLocation.getLongitude());
            advertismentTargetParams.put("LOCATION_OBJECT", lastLocation);
            tryToDetectCountry(lastLocation);
        } else {
            lastLocation = prefs.getLastLocation();
            if (lastLocation != null) {
                advertismentTargetParams.put("GEOLOCATION", lastLocation.getLatitude() + "," + lastLocation.getLongitude());
            }
            if (lastLocation != null) {
                try {
                    advertismentTargetParams.put("LOCATION_OBJECT", lastLocation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            tryToDetectCountry(lastLocation);
            // Only with currentAttempt true, as initAdvParams passes, is a network-provider fix
            // requested. Only an exact fix is saved to prefs for later calls; approximate fixes
            // and failures just stop the task.
            if (currentAttempt) {
                // try to get location immediately
                new GPSUpdateTask(context, LocationManager.NETWORK_PROVIDER,
                        handler, new GPSUpdateTask.OnLocationFixListener() {
                    @Override
                    public void onLocationFix(GPSUpdateTask locTask, Address address) {
                        //add to preferences
                        prefs.setLastLocation(address);
                        locTask.stopService();
                    }

                    @Override
                    public void onApproxLocationFix(GPSUpdateTask locTask, Address address) {
                        locTask.stopService();
                    }

                    @Override
                    public void onLocationFailed(GPSUpdateTask locTask, CharSequence cs) {
                        locTask.stopService();
                        UCLogger.e(TAG, cs.toString());
                    }
                });
            }
        }
    }

    public void initAdvParams(Display display) {
        // Because the map is built inside the lock, readers using getAdvertismentTargetParams or
        // cloneAdvertismentTargetParams see either no map or a complete one.
        synchronized (lock) { //needs to be atomic

            //init of demografic data
            try {
                advertismentTargetParams = TwidroydCheckInService.getDemograpicsData(context.getApplicationContext(),
                        application.getPrefs().getSelectedTheme().replace("com.ubersocial.theme.", ""));
                getLocationForAdvertismentTargeting(true);
            } catch (VerifyError e) {
                // If the demographics lookup fails to verify, targeting continues with an empty
                // map, so the remaining keys are still filled, but the location step is skipped.
                advertismentTargetParams = new HashMap<String, Object>();
            }

            //screen width
            advertismentTargetParams.put("WIDTH", String.valueOf(display.getWidth()));


            //theme
            advertismentTargetParams.put("THEME", UberSocialTheme.getThemeName(application.getPrefs().getSelectedTheme()));
            advertismentTargetParams.put("POSTAL_CODE", prefs.getPostalCode());


            advertismentTargetParams.put("UBERAPI", "false");
            //network type
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // NT is "2" on Wi-Fi. It is "1" for any other connection type, with no active network,
            // or with no connectivity service.
            if (connManager != null) {
                NetworkInfo mWifi = connManager.getActiveNetworkInfo();
                if (mWifi != null) {
                    if (mWifi.getType() == android.net.ConnectivityManager.TYPE_WIFI) {
                        advertismentTargetParams.put("NT", "2");
                    } else {
                        advertismentTargetParams.put("NT", "1");
                    }
                } else {
                    advertismentTargetParams.put("NT", "1");
                }
            } else {
                advertismentTargetParams.put("NT", "1");
            }

            getBatteryLevelForAdvertismentTargeting();


            //language
            int loc_int = 1;
            Locale loc = Locale.getDefault();
            if (loc.getLanguage().equalsIgnoreCase("en")) {
                loc_int = 1;
            } else if (loc.getLanguage().equalsIgnoreCase("fr")) {
                loc_int = 2;
            } else if (loc.getLanguage().equalsIgnoreCase("it")) {
                loc_int = 3;
            } else if (loc.getLanguage().equalsIgnoreCase("de")) {
                loc_int = 4;
            } else if (loc.getLanguage().equalsIgnoreCase("es")) {
                loc_int = 5;
            } else if (loc.getLanguage().equalsIgnoreCase("pt")) {
                loc_int = 6;
            } else if (loc.getLanguage().equalsIgnoreCase("zh")) {
                loc_int = 7;
            } else if (loc.getLanguage().equalsIgnoreCase("ja")) {
                loc_int = 8;
            } else if (loc.getLanguage().equalsIgnoreCase("ar")) {
                loc_int = 9;
            }
            advertismentTargetParams.put("DPARAM26", loc_int); //language


            // The pro build sends a device id. Other builds send the advertising id plus
            // AD_TRACKING_ENABLED, which is the inverse of the limit-ad-tracking setting.
            if (GalvibexCustomization.IS_UBERSOCIAL_PRO) {
                advertismentTargetParams.put("UNIQUE_ID", DeviceHelper.getUniqueDeviceId(application));
            } else {
                // google adds id for advertisment ;
                String advertisementId = AdvertismentHelper.getAdvertisementId(application);
                advertismentTargetParams.put("UNIQUE_ID", advertisementId);

                advertismentTargetParams.put("AD_TRACKING_ENABLED", !AdvertismentHelper.isLimitAdTrackingEnabled(application));
            }
        }
    }
}
