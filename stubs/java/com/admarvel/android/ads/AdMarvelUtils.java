// Stand-in for the AdMarvel SDK's AdMarvelUtils (no release is served): an ad service.
package com.admarvel.android.ads;

public class AdMarvelUtils {

    public enum ErrorReason {
        NO_AD_FOUND, AD_REQUEST_IN_PROCESS_EXCEPTION
    }
}
