// Stand-in for MoPub's PersonalInfoManager (mopub-sdk-base): an ad service. Keeps the user's
// consent to personalised ads.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    private boolean consentGranted;

    public void grantConsent() {
        consentGranted = true;
    }

    public void revokeConsent() {
        consentGranted = false;
    }
}
