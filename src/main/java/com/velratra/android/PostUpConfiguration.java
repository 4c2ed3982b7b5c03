package com.velratra.android;

public class PostUpConfiguration {
    /* UberGiving API Settings */
    public final static String UBERGIVING_API_ENDPOINT = "https://sapi.vendor-two.example/client/v1/ug";
    /* UberChannels API Settings */
    public final static String UBERCHANNELS_API_ENDPOINT = "http://api.channels-vendor.example";
    /* UberCore API Settings */
    public final static String UBERCORE_API_ENDPOINT = "https://sapi.vendor-two.example/users/v1";

    /* CollegeHoops API Settings */
    public final static String UBERCOLLEGEHOOPS_API_ENDPOINT = "https://sapi.vendor-two.example/choops/v1";

    /* Flurry Logger */
    public final static boolean ENABLE_FLURRY_LOGGER = true;

    public final static boolean ENABLE_DEBUG = false;
}
