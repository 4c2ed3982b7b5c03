package com.garrotor.advert;

/**
 * SDK-wide settings.
 */
public class VerveAdSDK {
    private static final VerveAdSDK INSTANCE = new VerveAdSDK();

    public static VerveAdSDK instance() {
        return INSTANCE;
    }

    /**
     * The SDK asks for the storage permission itself when an ad shares an image.
     */
    public boolean handleStoragePermission() {
        return true;
    }
}
