package com.garrotor.advert.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.garrotor.advert.VerveHandler;
import com.garrotor.advert.adattribution.ScheduleHelper;
import com.garrotor.advert.internal.Logger;
import com.garrotor.advert.internal.Utils;
import com.garrotor.advert.internal.WakeLockManager;

import java.util.ArrayList;

/**
 * Base for one location source. A request subscribes for durationMs and collects fixes in
 * locations. It then delivers the most accurate fix and schedules the next request through
 * ScheduleHelper.
 */
abstract class LocationHandler {
    private static final String settingsName = "LocationHandler.Settings";
    private static final String lastRequestTimeKey = "LocationHandler.LastRequestTime";
    private PendingIntent pendingIntent;

    protected ArrayList<Location> locations = new ArrayList<>();
    protected LocationUpdateTask updateTask = new LocationUpdateTask();

    protected boolean backgroundMode;

    protected Context context;

    private int foregroundIntervalMs;
    private int backgroundIntervalMs;

    protected boolean requestActive;
    protected int durationMs;

    private int lockId;
    protected boolean hasLocationPermission;

    protected LocationUpdateListener listener;

    LocationHandler(int foregroundInterval, int backgroundInterval, int duration, LocationUpdateListener listener, Context context) {
        hasLocationPermission = Utils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        this.foregroundIntervalMs = foregroundInterval;
        this.backgroundIntervalMs = backgroundInterval;
        this.durationMs = duration;
        this.listener = listener;
        this.context = context;
        // init() runs from this constructor, before any subclass field initializers. It may rely
        // only on the fields assigned above, including hasLocationPermission.
        init();
    }

    protected void notifyLocationUpdated(Location location, boolean isCorrected) {
        if (listener != null) {
            listener.onLocationUpdated(location, isCorrected, getType());
        }
    }

    public void stop() {
        // The listener is cleared first, so a delivery that runs after stop reports nothing.
        listener = null;
        cancelScheduledRequest();
        stopUpdates();
    }

    enum LocationHandlerType {
        GOOGLE,
        ALTERNATIVE
    }

    protected abstract LocationHandlerType getType();

    private class LocationUpdateTask extends VerveHandler {
        @Override
        public void execute() {
            deliverBestLocation();
            // The lock is released only after the best fix has been delivered and the next request
            // scheduled.
            WakeLockManager.instance().releaseLock(lockId);
        }
    }

    private void scheduleRequest(int fromDelayMs) {
        pendingIntent = ScheduleHelper.scheduleEvent(context, pendingIntent, fromDelayMs, "start_location_request", getBackgroundIntervalMs());
    }

    private void cancelScheduledRequest() {
        ScheduleHelper.cancelEvent(context, pendingIntent);
        pendingIntent = null;
    }

    // -------------- Abstract methods

    protected abstract void init();

    abstract void release();

    protected abstract void startUpdates();

    protected abstract void stopUpdates();

    protected abstract Location getLastKnownLocation();

    protected abstract int getBackgroundIntervalMs();

    // -------------- stuff for mode change

    protected int getCurrentIntervalMs() {
        return backgroundMode ? backgroundIntervalMs : foregroundIntervalMs;
    }

    // plays with scheduler to avoid extra location update,
    // if we have already handled one recently
    public void setBackgroundMode(boolean background) {
        this.backgroundMode = background;

        long lastRequestTimeMs = getLastRequestTime();

        // A stored time of 0 means no request was ever saved, so one runs at once. Example: with a
        // 15 hr background interval and the last request 5 hr ago, the next one is scheduled in 10
        // hr (36,000,000 ms).
        if (background && lastRequestTimeMs != 0) {
            int intervalMs = backgroundIntervalMs;
            long sinceLastMs = System.currentTimeMillis() - lastRequestTimeMs;

            // if time since last update more than background interval - do update now
            if (sinceLastMs > intervalMs) {
                requestNow();
            } else {
                // schedule update at the moment when interval time
                // will be spent from last request
                scheduleNext((int)(intervalMs - sinceLastMs));
            }
        } else {
            requestNow();
        }
    }

    /**
     * Lock id 0 is used for requests that do not come with a lock id of their own.
     */
    void requestNow() {
        startLocationRequest(0);

    }

    void startLocationRequest(int lockId) {
        this.lockId = lockId;

        try {
            // While a request is active, a further call only overwrites lockId. No second
            // subscription or timeout is started.
            if (!requestActive) {
                WakeLockManager.instance().addNewLockedTask(lockId);

                requestActive = true;

                // schedule location handling after getting update timeout
                updateTask.single(durationMs);

                // The time is saved before subscribing. setBackgroundMode measures from this point
                // even if startUpdates throws.
                saveLastRequestTime();

                // subscribe to location updates
                startUpdates();
            }
        } catch (SecurityException hasNotLocationPermission) {
            Logger.logWarning("Please add/enable Location Permission");

            // don't do location request, it'll never succeed
            requestActive = false;

            // reschedule delivery attempt
            reschedule();
            WakeLockManager.instance().forceReleaseLock(lockId);
        }

        // Runs on both the success path and the SecurityException path.
        WakeLockManager.instance().releaseLock(lockId);
    }

    private void deliverBestLocation() {
        // unsubscribe from updates
        stopUpdates();

        // select the most accurate location (with accuracy)
        Location best = null;
        for (Location location : locations) {
            // Only fixes that report accuracy compete, and the smaller accuracy radius wins: 12 m
            // beats 40 m.
            if (location.hasAccuracy() && (best == null || location.getAccuracy() < best.getAccuracy())) {
                best = location;
            }
        }

        // if not locations - take last known
        if (best == null) {
            // The fallback is not checked for accuracy and may be null. In that case nothing is
            // delivered, but the next request is still scheduled.
            best = getLastKnownLocation();
        }

        // Cleared before delivery so the next request starts with an empty list.
        locations.clear();

        // return it as result
        if (listener != null && best != null) {
            // Passed as uncorrected, so LocationProxy rewrites its time.
            listener.onLocationUpdated(best, false, getType());
        }

        // schedule delivery next attempt
        scheduleNext(getCurrentIntervalMs());

        // mark if ready for next location update event
        requestActive = false;
    }

    void setIntervals(int foregroundIntervalMs, int backgroundIntervalMs) {
        this.foregroundIntervalMs = foregroundIntervalMs;
        this.backgroundIntervalMs = backgroundIntervalMs;
        // The wait restarts from now using the interval for the current mode, not from the last
        // request.
        reschedule();
    }

    void scheduleNext(int intervalMs) {
        scheduleRequest(intervalMs);
    }

    void reschedule() {
        scheduleNext(getCurrentIntervalMs());
    }

    private void saveLastRequestTime() {
        context.getSharedPreferences(settingsName, Context.MODE_PRIVATE).edit().putLong(lastRequestTimeKey, System.currentTimeMillis()).apply();
    }

    private long getLastRequestTime() {
        return context.getSharedPreferences(settingsName, Context.MODE_PRIVATE).getLong(lastRequestTimeKey, 0);
    }
}
