// Stand-in for Google Mobile Ads' CustomEvent (play-services-ads): an ad service. The host
// forwards its activity's lifecycle to the custom event.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEvent {
    void onDestroy();

    void onPause();

    void onResume();
}
