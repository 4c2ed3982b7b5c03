package com.galvibex.helper;

import com.galvibex.UberSocialApplication;

/**
 * Class helps to decide what state we are in regarding the streaming retirement.
 */
public class StreamWatchDog {

    private static final StreamWatchDog INSTANCE = new StreamWatchDog();

    /**
     * When true, both checks report retired and removed, regardless of stored preferences.
     */
    private boolean isDebug = false;

    private StreamWatchDog() {
    }

    public static StreamWatchDog getInstance() {
        return INSTANCE;
    }

    /**
     * streaming is retired
     */
    public boolean isStreamingRetired() {
        return isDebug || UberSocialApplication.getApp().getPrefs().isStreamingRetired();
    }

    /**
     * is after 30 days grace period
     */
    public boolean isStreamingWasRemoved() {
        // Removal implies retirement: without debug, this is true only when the retirement flag is
        // also set.
        return isDebug || (isStreamingRetired() && UberSocialApplication.getApp().getPrefs().isAfter30DaysRetirement());
    }

    /**
     * forces the retired and removed states, for testing
     */
    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }
}
