// Stand-in for AppLovin MAX's MaxAd (applovin-sdk): an ad service.
package com.applovin.mediation;

public interface MaxAd {
}
