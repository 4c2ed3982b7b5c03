package com.garrotor.advert.location;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.garrotor.advert.configuration.LocationConfig;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;
import com.garrotor.advert.payload.BatteryPayloadHandler;

/**
 * Chooses a Google or alternative LocationHandler and picks its intervals by battery level. Each
 * delivered fix with accuracy is persisted to the "verveapi" preferences, so getLocation can read
 * it without a live handler.
 */
public final class LocationProxy implements LocationUpdateListener {
    private static final String locTimeKey = "LocationProxy_locTime";
    private static final String locAccuracyKey = "LocationProxy_locAccuracy";
    private static final String locLongKey = "LocationProxy_locLong";
    private static final String locLatKey = "LocationProxy_locLat";
    private static final String locProviderKey = "LocationProxy_locProvider";
    private static final String locSpeedKey = "LocationProxy_locSpeed";
    private static final String locAltitudeKey = "LocationProxy_locAltitude";
    private static final String locBearingKey = "LocationProxy_locBearing";

    private LocationListener locationListener;

    //--- Config ---
    private int foregroundIntervalMs = 10 * 60 * 60 * 1000; // default 10 hr
    /**
     * The constructor replaces these defaults with config values. 30 hr is 108,000,000 ms, well
     * inside int range.
     */
    private int backgroundIntervalMs = 15 * 60 * 60 * 1000; // default 15 hr
    private int foregroundLowBattIntervalMs = 30 * 60 * 60 * 1000; // default 30 hr
    private int backgroundLowBattIntervalMs = 30 * 60 * 60 * 1000; // default 30 hr
    private int durationMs = 15000; // default 15 sec
    private boolean backgroundMode;
    private boolean forceAlternative;
    //--------------  Handler  ---------------
    private volatile LocationHandler handler;

    private final boolean googlePlayServicesAvailable;
    //--- battery ---/
    private float batteryLevel;
    private float batteryThreshold;

    private BatteryLevelReceiver batteryReceiver;
    private boolean receiverRegistered = false;
    private static final boolean debugLogging = false;

    private Context context;

    public LocationProxy(Context context, LocationConfig config, float batteryThreshold) {
        this.context = context;
        this.batteryThreshold = batteryThreshold;
        googlePlayServicesAvailable = isGooglePlayServicesAvailable(context);

        foregroundIntervalMs = (int)config.getForegroundMs();
        backgroundIntervalMs = (int)config.getBackgroundMs();
        foregroundLowBattIntervalMs = (int)config.getForegroundLowBattMs();
        backgroundLowBattIntervalMs = (int)config.getBackgroundLowBattMs();
        durationMs = (int)config.getDurationMs();

        // With a null receiver, only the sticky battery intent is returned. This gives the current
        // level before the first broadcast arrives.
        batteryLevel = (float) BatteryPayloadHandler.getBatteryLevel(context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        batteryReceiver = new BatteryLevelReceiver();
        // Stays registered for the life of this proxy; clear() unregisters it.
        context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private boolean isGooglePlayServicesAvailable(Context context) {
        boolean result = false;
        try {
            // Any exception thrown by the check counts as unavailable, which selects the
            // alternative handler.
            result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        }
        catch (Exception e) {
            Logger.logWarning("GooglePlayServices not available", e);
        }
        return result;
    }

    public void init(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
        this.handler = createHandler();
    }

    private LocationHandler createHandler() {
        if (handler != null) {
            // The old handler is stopped first, so its scheduled request is cancelled before the
            // new handler schedules its own.
            handler.stop();
        }

        // if Google Play Services available and alternative isn't forced - use Google handler,
        // otherwise the alternative one
        return googlePlayServicesAvailable && !forceAlternative
            ? new GoogleLocationHandler(
                getForegroundIntervalMs(), getBackgroundIntervalMs(), durationMs, this, context)
            : new AlternativeLocationHandler(
                getForegroundIntervalMs(), getBackgroundIntervalMs(), durationMs, this, context);
    }


    //------------------  LocationUpdateListener ----------------

    @Override
    public void onLocationUpdated(Location location, boolean isCorrected, LocationHandler.LocationHandlerType type) {
        // Handler deliveries pass false, so their time is corrected here. Fixes already marked
        // corrected are stored unchanged.
        if (!isCorrected) {
            location = correctLocationTime(location);
        }

        saveLocation(location);
        if (locationListener != null) {
            locationListener.onLocationUpdated(location);
        }
    }
    //-------------- private methods --------------
    @SuppressLint("NewApi")
    static Location correctLocationTime(Location location) {
        // getElapsedRealtimeNanos needs API 17; older devices keep the provider time. Age comes
        // from the monotonic clock. Example: a fix taken 3,000,000,000 ns ago gives an age of 3000
        // ms, so its time becomes now minus 3000 ms. The Location passed in is modified in place.
        if (location != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long age = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000;
            long absTime = System.currentTimeMillis() - age;
            Logger.logDebug("LocationProxy - time correction for " + location.getProvider() + " location: " + location.getTime() + " -> " + absTime + " (~" + (location.getTime() - absTime) + "ms)");
            location.setTime(absTime);
        }

        return location;
    }

    private void clearHandler() {
        Logger.logDebug("LocationProxy - clearLocationHandler");
        if (handler != null) {
            handler.stop();
            handler = null;
        }
    }

    private void saveLocation(Location location) {
        // Fixes without accuracy are not stored and leave the previous saved fix in place.
        if (location != null && location.hasAccuracy()) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(locProviderKey, String.valueOf(location.getProvider()));
            // Latitude and longitude are kept as strings because SharedPreferences has no double
            // type. String.valueOf output parses back with Double.parseDouble.
            editor.putString(locLatKey, String.valueOf(location.getLatitude()));
            editor.putString(locLongKey, String.valueOf(location.getLongitude()));
            editor.putFloat(locAccuracyKey, location.getAccuracy());
            editor.putLong(locTimeKey, location.getTime());
            editor.putFloat(locSpeedKey, location.getSpeed());
            editor.putFloat(locBearingKey, location.getBearing());
            // Altitude is stored as raw double bits in a long and reversed by longBitsToDouble on
            // load.
            editor.putLong(locAltitudeKey, Double.doubleToLongBits(location.getAltitude()));
            editor.apply();
        }
    }

    private static Location loadSavedLocation(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);
        Location location = null;
        // The presence of the latitude key marks a stored fix; otherwise null is returned.
        if (sharedPreferences.contains(locLatKey)) {
            String providerName = sharedPreferences.getString(locProviderKey, "Storage");
            // Marks the fix as restored: "gps" becomes "gps Storage". A name that already contains
            // "Storage" is kept as is, so repeated save and load cycles do not stack suffixes.
            if (!providerName.contains("Storage")) {
                providerName = providerName + " Storage";
            }
            location = new Location(providerName);
            location.setLatitude(Double.parseDouble(sharedPreferences.getString(locLatKey, "0")));
            location.setLongitude(Double.parseDouble(sharedPreferences.getString(locLongKey, "0")));
            location.setAccuracy(sharedPreferences.getFloat(locAccuracyKey, 0));
            location.setTime(sharedPreferences.getLong(locTimeKey, 0));
            location.setSpeed(sharedPreferences.getFloat(locSpeedKey, 0));
            location.setBearing(sharedPreferences.getFloat(locBearingKey, 0));
            location.setAltitude(Double.longBitsToDouble(sharedPreferences.getLong(locAltitudeKey, 0)));
        }
        return location;
    }

    //------------- public methods -------------------

    public void setBackgroundMode(boolean background) {
        // Forwarded only on an actual change, so repeated calls do not trigger a request or
        // reschedule.
        if (this.backgroundMode != background) {
            Logger.logDebug("LocationProxy - startLocationUpdate");
            this.backgroundMode = background;

            if (handler != null) {
                handler.setBackgroundMode(this.backgroundMode);
            }
        }
    }

    public static Location getLocation(Context context) {
        return loadSavedLocation(context);
    }

    public void onLocationRequestCommand(int lockId) {
        if (handler != null) {
            // With location services off, no request is started and only the next attempt is
            // scheduled.
            if (Utils.isLocationsEnabled(context)) {
                // The provider's cached fix is offered first, so a newer one is saved even if the
                // request then yields nothing.
                appendLastLocation();
                WakeLockManager.instance().addNewLockedTask(lockId);
                handler.startLocationRequest(lockId);
            } else {
                handler.reschedule();
            }
        }

        // The lock passed with the command is released in every branch.
        WakeLockManager.instance().releaseLock(lockId);
    }

    public void clear() {
        context.unregisterReceiver(batteryReceiver);
        clearHandler();
    }

    public void reInit(LocationConfig config, float batteryThreshold) {
        Logger.logDebug("LocationProxy - reinit");

        this.foregroundIntervalMs = (int)config.getForegroundMs();
        this.backgroundIntervalMs = (int)config.getBackgroundMs();
        this.foregroundLowBattIntervalMs = (int)config.getForegroundLowBattMs();
        this.backgroundLowBattIntervalMs = (int)config.getBackgroundLowBattMs();
        this.batteryThreshold = batteryThreshold;
        this.durationMs = (int)config.getDurationMs();

        boolean recreated = false;

        // The handler is rebuilt only when the forced source changes and the current handler is of
        // the other type.
        if (forceAlternative != config.isForceAlternative()) {
            forceAlternative = config.isForceAlternative();

            if (handler != null) {
                if ((forceAlternative && handler.getType() != LocationHandler.LocationHandlerType.ALTERNATIVE)
                        || (!forceAlternative && handler.getType() != LocationHandler.LocationHandlerType.GOOGLE)) {
                    handler = createHandler();
                    recreated = true;
                }
            } else {
                handler = createHandler();
                recreated = true;
            }
        }

        // if location handler wasn't recreated - just reset
        // intervals on existing one
        if (!recreated && handler != null) {
            handler.setIntervals(getForegroundIntervalMs(), getBackgroundIntervalMs());
        }
    }

    private int getForegroundIntervalMs() {
        // Above the threshold the normal intervals apply. At or below it the low-battery ones
        // apply, which is the same boundary isLowBattery uses.
        return (batteryLevel > batteryThreshold) ? foregroundIntervalMs : foregroundLowBattIntervalMs;
    }

    private int getBackgroundIntervalMs() {
        return (batteryLevel > batteryThreshold) ? backgroundIntervalMs : backgroundLowBattIntervalMs;
    }

    private void appendLastLocation() {
        if (handler != null) {
            //correct time
            Location lastLocation = correctLocationTime(handler.getLastKnownLocation());

            Location savedLocation = loadSavedLocation(context);

            // A fix is saved and forwarded only if it is strictly newer than the stored one; an
            // equal time does not count as newer.
            if (lastLocation != null && (savedLocation == null || lastLocation.getTime() > savedLocation.getTime())) {
                saveLocation(lastLocation);
                if (locationListener != null)
                    locationListener.onLocationUpdated(lastLocation);
            }
        }
    }

    private boolean isLowBattery(float level) {
        return level <= batteryThreshold;
    }

    private class BatteryLevelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Level divided by scale gives a fraction, e.g. 15 of 100 is 0.15. It is compared with
            // batteryThreshold on that scale.
            float newLevel = level / (float)scale;
            Logger.logDebug("Battery Level Changed: " + newLevel);
            if (batteryLevel != newLevel) {
                boolean oldIsLowBat = isLowBattery(batteryLevel);
                boolean isLowBat = isLowBattery(newLevel);
                batteryLevel = newLevel;
                // Intervals are pushed only when the threshold is crossed, not on every level
                // change.
                if (oldIsLowBat != isLowBat) {
                    Logger.logDebug("Battery Mode Changed reschedule. Threshold mode: " + isLowBat);
                    handler.setIntervals(getForegroundIntervalMs(), getBackgroundIntervalMs());
                }
            }
        }
    }

    private void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }
}
