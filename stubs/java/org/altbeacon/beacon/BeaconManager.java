// Stand-in for the AltBeacon library's BeaconManager (android-beacon-library); only the ad SDK
// uses it. This host has no Bluetooth radio to scan with: consumers bind and regions are kept,
// but no beacon is ever seen, so the notifier is never called.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BeaconManager {
    private static BeaconManager instance;

    private final List<BeaconParser> parsers = new ArrayList<>();
    private final Set<BeaconConsumer> consumers = new LinkedHashSet<>();
    private final Set<Region> monitoredRegions = new LinkedHashSet<>();
    private MonitorNotifier monitorNotifier;
    private boolean backgroundMode;
    private long foregroundScanPeriod, backgroundScanPeriod, foregroundBetweenScanPeriod, backgroundBetweenScanPeriod;

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    public List<BeaconParser> getBeaconParsers() {
        return parsers;
    }

    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public void setForegroundBetweenScanPeriod(long period) {
        foregroundBetweenScanPeriod = period;
    }

    public void setBackgroundBetweenScanPeriod(long period) {
        backgroundBetweenScanPeriod = period;
    }

    public void setForegroundScanPeriod(long period) {
        foregroundScanPeriod = period;
    }

    public void setBackgroundScanPeriod(long period) {
        backgroundScanPeriod = period;
    }

    public boolean isBound(BeaconConsumer consumer) {
        return consumers.contains(consumer);
    }

    public void bind(final BeaconConsumer consumer) {
        if (consumers.add(consumer)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    consumer.onBeaconServiceConnect();
                }
            });
        }
    }

    public void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
    }

    public boolean isAnyConsumerBound() {
        return !consumers.isEmpty();
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.add(region);
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.remove(region);
    }

    public Collection<Region> getMonitoredRegions() {
        return new ArrayList<>(monitoredRegions);
    }
}
