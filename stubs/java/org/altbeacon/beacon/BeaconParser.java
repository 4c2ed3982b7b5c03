// Stand-in for the AltBeacon library's BeaconParser (android-beacon-library); only the ad SDK uses
// it. Keeps the layout it is given.
package org.altbeacon.beacon;

public class BeaconParser {
    private String layout;

    public BeaconParser setBeaconLayout(String layout) {
        this.layout = layout;
        return this;
    }

    @Override
    public String toString() {
        return "BeaconParser[" + layout + "]";
    }
}
