package com.garrotor.advert.internal;

import android.webkit.JavascriptInterface;

import com.garrotor.advert.VRVSDKJavascriptInterface;

/**
 * The object an ad's script calls. Each call goes on to the implementation; an exception there is
 * logged instead of reaching the web view's thread.
 */
public class VRVSDKJavascriptCallsProxy implements VRVSDKJavascriptInterface {
    private final VRVSDKJavascriptInterface implementation;

    public VRVSDKJavascriptCallsProxy(VRVSDKJavascriptInterface implementation) {
        this.implementation = implementation;
    }

    private void failed(String call, Exception e) {
        Logger.logWarning("VRVSDK " + call + " failed", e);
    }

    @Override
    @JavascriptInterface
    public void canOpen(String url, String callbackId) {
        try {
            implementation.canOpen(url, callbackId);
        } catch (Exception e) {
            failed("canOpen", e);
        }
    }

    @Override
    @JavascriptInterface
    public void share(String service, String text, String url, String imageUrl, String callbackId) {
        try {
            implementation.share(service, text, url, imageUrl, callbackId);
        } catch (Exception e) {
            failed("share", e);
        }
    }

    @Override
    public void handleDownload(String service, String text, String url, String imageUrl, String callbackId) {
        try {
            implementation.handleDownload(service, text, url, imageUrl, callbackId);
        } catch (Exception e) {
            failed("handleDownload", e);
        }
    }

    @Override
    public void runShareIntent(String service, String text, String url, String imageFileName, String callbackId) {
        try {
            implementation.runShareIntent(service, text, url, imageFileName, callbackId);
        } catch (Exception e) {
            failed("runShareIntent", e);
        }
    }

    @Override
    @JavascriptInterface
    public void scheduleLocalNotification(String text, String dateString, String callbackId) {
        try {
            implementation.scheduleLocalNotification(text, dateString, callbackId);
        } catch (Exception e) {
            failed("scheduleLocalNotification", e);
        }
    }

    @Override
    @JavascriptInterface
    public void setWindowTransparent(String callbackId) {
        try {
            implementation.setWindowTransparent(callbackId);
        } catch (Exception e) {
            failed("setWindowTransparent", e);
        }
    }

    @Override
    @JavascriptInterface
    public void onSubscribeScrollDataListener(String callbackId) {
        try {
            implementation.onSubscribeScrollDataListener(callbackId);
        } catch (Exception e) {
            failed("onSubscribeScrollDataListener", e);
        }
    }

    @Override
    @JavascriptInterface
    public void onUnsubscribeScrollDataListener(String callbackId) {
        try {
            implementation.onUnsubscribeScrollDataListener(callbackId);
        } catch (Exception e) {
            failed("onUnsubscribeScrollDataListener", e);
        }
    }

    @Override
    @JavascriptInterface
    public void sendScrollDataEvent(String result, String eventName) {
        try {
            implementation.sendScrollDataEvent(result, eventName);
        } catch (Exception e) {
            failed("sendScrollDataEvent", e);
        }
    }

    @Override
    @JavascriptInterface
    public void getMediaPlaybackRequiresUserAction(String callbackId) {
        try {
            implementation.getMediaPlaybackRequiresUserAction(callbackId);
        } catch (Exception e) {
            failed("getMediaPlaybackRequiresUserAction", e);
        }
    }
}
