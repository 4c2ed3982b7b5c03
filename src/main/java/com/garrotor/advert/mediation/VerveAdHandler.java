package com.garrotor.advert.mediation;

/**
 * Implemented by the activity that hosts mediated Verve banners: it forwards its lifecycle to the
 * listener set here.
 */
public interface VerveAdHandler {
    void setVerveActivityListener(VerveActivityListener listener);
}
