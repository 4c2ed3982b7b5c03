package com.garrotor.advert.configuration;

/**
 * How often and how long the SDK asks for the device location. The defaults are one request every
 * 10 hours in the foreground and 15 in the background, 30 on low battery, each listening 15 seconds.
 */
public class LocationConfig {
    private static final long HOUR_MS = 60 * 60 * 1000;

    private long foregroundMs = 10 * HOUR_MS;
    private long backgroundMs = 15 * HOUR_MS;
    private long foregroundLowBattMs = 30 * HOUR_MS;
    private long backgroundLowBattMs = 30 * HOUR_MS;
    private long durationMs = 15000;
    private boolean forceAlternative;

    public long getForegroundMs() {
        return foregroundMs;
    }

    public long getBackgroundMs() {
        return backgroundMs;
    }

    public long getForegroundLowBattMs() {
        return foregroundLowBattMs;
    }

    public long getBackgroundLowBattMs() {
        return backgroundLowBattMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    /**
     * True to use the platform providers even where Google Play services are available.
     */
    public boolean isForceAlternative() {
        return forceAlternative;
    }
}
