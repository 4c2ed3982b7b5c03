package com.garrotor.advert;

/**
 * The calls an ad's script makes on the vrvsdk object, plus the two steps of a share that the
 * Java side resumes itself.
 */
public interface VRVSDKJavascriptInterface {
    void canOpen(String url, String callbackId);

    void share(String service, String text, String url, String imageUrl, String callbackId);

    void handleDownload(String service, String text, String url, String imageUrl, String callbackId);

    void runShareIntent(String service, String text, String url, String imageFileName, String callbackId);

    void scheduleLocalNotification(String text, String dateString, String callbackId);

    void setWindowTransparent(String callbackId);

    void onSubscribeScrollDataListener(String callbackId);

    void onUnsubscribeScrollDataListener(String callbackId);

    void sendScrollDataEvent(String result, String eventName);

    void getMediaPlaybackRequiresUserAction(String callbackId);
}
