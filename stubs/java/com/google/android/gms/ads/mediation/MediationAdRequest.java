// Stand-in for Google Mobile Ads' MediationAdRequest (play-services-ads): an ad service. The
// adapters take it but read nothing from it.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
