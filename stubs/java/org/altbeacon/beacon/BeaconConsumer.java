// Stand-in for the AltBeacon library's BeaconConsumer (android-beacon-library); only the ad SDK
// uses it.
package org.altbeacon.beacon;

public interface BeaconConsumer {
    void onBeaconServiceConnect();
}
