// Stand-in for Google Mobile Ads' CustomEventInterstitialListener (play-services-ads): an ad
// service. The members carry the R8-renamed names the Verve adapter calls, which no release has:
// a(int) failed to load (error code), b() opened, c() closed, d() left the application, e() loaded.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
    void a(int errorCode);

    void b();

    void c();

    void d();

    void e();
}
