// Stand-in for the AltBeacon library's BeaconManager (android-beacon-library); only the ad SDK
// uses it. Carries the R8-renamed members the SDK calls, which no release has:
// a(boolean) background mode; a(long)/b(long) foreground/background between-scan periods and
// c(long)/d(long) foreground/background scan periods; a/b(BeaconConsumer) bind/unbind; c() any
// consumer bound; a/b(Region) start/stop monitoring; g() monitored regions; a(MonitorNotifier).
// This host has no Bluetooth radio to scan with: consumers bind and regions are kept, but no
// beacon is ever seen, so the notifier is never called.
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

    public void a(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public void a(long period) {
        foregroundBetweenScanPeriod = period;
    }

    public void b(long period) {
        backgroundBetweenScanPeriod = period;
    }

    public void c(long period) {
        foregroundScanPeriod = period;
    }

    public void d(long period) {
        backgroundScanPeriod = period;
    }

    public boolean isBound(BeaconConsumer consumer) {
        return consumers.contains(consumer);
    }

    public void a(final BeaconConsumer consumer) {
        if (consumers.add(consumer)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    consumer.onBeaconServiceConnect();
                }
            });
        }
    }

    public void b(BeaconConsumer consumer) {
        consumers.remove(consumer);
    }

    public boolean c() {
        return !consumers.isEmpty();
    }

    public void a(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public void a(Region region) throws RemoteException {
        monitoredRegions.add(region);
    }

    public void b(Region region) throws RemoteException {
        monitoredRegions.remove(region);
    }

    public Collection<Region> g() {
        return new ArrayList<>(monitoredRegions);
    }
}
