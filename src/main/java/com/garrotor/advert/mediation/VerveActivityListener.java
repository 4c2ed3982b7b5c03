package com.garrotor.advert.mediation;

/**
 * Lifecycle of the activity that shows a mediated Verve ad.
 */
public interface VerveActivityListener {
    void onResume();

    void onPause();
}
