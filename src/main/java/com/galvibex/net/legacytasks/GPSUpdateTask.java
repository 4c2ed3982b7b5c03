package com.galvibex.net.legacytasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.solronex.helper.UCLogger;

import java.util.List;
import java.util.Locale;

/**
 * Locates the device as soon as it is created: the last known position is reported at once as an
 * approximate fix, then each new position from the provider as a fix, until stopService(). Each
 * position is turned into an Address (with place names where the geocoder knows them) on a worker
 * thread, and the listener is called there; a failure is reported on the main thread. Both come
 * after the constructor has returned. A provider the device lacks, such as "wps", falls back
 * to the network provider, then to GPS; with neither enabled the task fails with
 * "LOCATION_DISABLED".
 */
public class GPSUpdateTask implements LocationListener {

    private static final String TAG = "GPSUpdateTask";
    private static final long MIN_TIME = 60000;
    private static final float MIN_DISTANCE = 100;

    public interface OnLocationFixListener {
        void onLocationFix(GPSUpdateTask task, Address address);

        void onApproxLocationFix(GPSUpdateTask task, Address address);

        void onLocationFailed(GPSUpdateTask task, CharSequence reason);
    }

    private final Context context;
    private final OnLocationFixListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private volatile boolean stopped;

    public GPSUpdateTask(Context context, String provider, OnLocationFixListener listener) {
        this(context, provider, null, listener);
    }

    /**
     * @param handler its looper receives the provider's updates; without one, the main looper
     */
    public GPSUpdateTask(Context context, String provider, Handler handler, OnLocationFixListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        try {
            locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            String usedProvider = chooseProvider(provider);
            if (usedProvider == null) {
                fail("LOCATION_DISABLED");
                return;
            }
            Location last = locationManager.getLastKnownLocation(usedProvider);
            if (last != null) {
                report(last, true);
            }
            Looper looper = handler != null ? handler.getLooper() : Looper.getMainLooper();
            locationManager.requestLocationUpdates(usedProvider, MIN_TIME, MIN_DISTANCE, this, looper);
        } catch (Exception e) {
            UCLogger.e(TAG, "cannot start locating", e);
            fail(String.valueOf(e.getMessage()));
        }
    }

    private void fail(final CharSequence reason) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLocationFailed(GPSUpdateTask.this, reason);
            }
        });
    }

    private String chooseProvider(String provider) {
        List<String> all = locationManager.getAllProviders();
        if (provider != null && all.contains(provider) && locationManager.isProviderEnabled(provider)) {
            return provider;
        }
        if (all.contains(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        if (all.contains(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        return null;
    }

    private void report(final Location location, final boolean approximate) {
        final Thread lookup = new Thread(new Runnable() {
            @Override
            public void run() {
                Address address = toAddress(location);
                if (stopped) {
                    return;
                }
                if (approximate) {
                    listener.onApproxLocationFix(GPSUpdateTask.this, address);
                } else {
                    listener.onLocationFix(GPSUpdateTask.this, address);
                }
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                lookup.start();
            }
        });
    }

    private Address toAddress(Location location) {
        try {
            if (Geocoder.isPresent()) {
                List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    address.setLatitude(location.getLatitude());
                    address.setLongitude(location.getLongitude());
                    return address;
                }
            }
        } catch (Exception e) {
            UCLogger.e(TAG, "no address for the position", e);
        }
        Address address = new Address(Locale.getDefault());
        address.setLatitude(location.getLatitude());
        address.setLongitude(location.getLongitude());
        return address;
    }

    /**
     * Stops the updates; a fix still being looked up is not reported.
     */
    public void stopService() {
        stopped = true;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!stopped) {
            report(location, false);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
