// Stand-in for Google Mobile Ads' CustomEventBannerListener (play-services-ads): an ad service.
// The members carry the R8-renamed names the Verve adapter calls, which no release has:
// a(int) failed to load (error code), a(View) loaded, a() clicked, d() left the application.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    void a(int errorCode);

    void a(View view);

    void a();

    void d();
}
