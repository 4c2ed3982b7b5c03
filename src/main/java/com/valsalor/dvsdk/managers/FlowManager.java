package com.valsalor.dvsdk.managers;

import android.view.View;

import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.FlowStateDefinition;

/**
 * Drives one ad's measurement through the player's events.
 */
public interface FlowManager {
    void load(String adId);

    void start(View adView, String adId);

    void adImpression();

    void paused(String adId);

    void resumed();

    void mute(String adId);

    void volumeChange();

    void durationChange();

    void linearChange();

    void firstQuartile(String adId);

    void midpoint(String adId);

    void thirdQuartile(String adId);

    void complete(String adId);

    void stop();

    FlowStateDefinition getStatus();

    void setBucketsManager(BucketsManager bucketsManager);

    BucketsManager getBucketsManager();

    void setViewabilityThread(ViewabilityThread viewabilityThread);
}
