// Stand-in for MoPub's MoPubErrorCode (mopub-sdk-base): an ad service.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NETWORK_NO_FILL, NETWORK_INVALID_STATE
}
