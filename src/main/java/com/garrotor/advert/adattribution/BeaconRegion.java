package com.garrotor.advert.adattribution;

/**
 * A monitored iBeacon: its proximity UUID with major and minor numbers.
 */
public class BeaconRegion extends Region
{
    private final String guid;
    private final int majorNumber;
    private final int minorNumber;

    public BeaconRegion(String id, String guid, int majorNumber, int minorNumber)
    {
        super(id, 0, 0, 0);
        this.guid = guid;
        this.majorNumber = majorNumber;
        this.minorNumber = minorNumber;
    }

    public String getGuid()
    {
        return guid;
    }

    public int getMajorNumber()
    {
        return majorNumber;
    }

    public int getMinorNumber()
    {
        return minorNumber;
    }
}
