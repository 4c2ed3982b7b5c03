// Stand-in for the AltBeacon library's MonitorNotifier (android-beacon-library); only the ad SDK
// uses it.
package org.altbeacon.beacon;

public interface MonitorNotifier {
    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
