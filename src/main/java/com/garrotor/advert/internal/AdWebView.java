/*
 * Shows ad markup in a web view and wraps all markup except the offline error page so that a
 * script defining the vrvsdk and mraid JavaScript objects sits at the top of its head. Remote
 * expand URLs are fetched by a background task whose result comes back through LoadResultHandler.
 * Because pages arrive as data rather than as navigations, the view keeps its own back/forward
 * list. The view registers itself as the page-finished listener of its AdWebViewClient, and
 * onPageFinished appends URLs through addToHistory. goBack and goForward move historyPosition and
 * set skipHistoryRecord so that the page they load is not recorded again, and position 0 is
 * rebuilt from lastData and firstUrl. At most one load task is kept, and each public data load,
 * new fetch or destroy cancels it.
 */
package com.garrotor.advert.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;

import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrotor.advert.internal.webvideo.VideoWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Web view for displaying ads.
 */
public class AdWebView extends VideoWebView implements AdWebViewClient.PageFinishedListener {
    /**
     * Markup last passed to the public loadDataWithBaseURL; goBack and goForward reload it to
     * rebuild history position 0.
     */
    private String lastData;
    /**
     * URLs of finished pages in visit order; the entries after historyPosition are forward
     * entries.
     */
    private final ArrayList<String> history = new ArrayList<String>();
    /**
     * Index of the current entry in history; -1 means nothing is recorded yet, and 0 is the first
     * ad page.
     */
    private int historyPosition = -1;
    /**
     * JavaScript source placed at the start of the injected script element, ahead of the
     * controller definitions; null or empty adds nothing.
     */
    private String environmentInfo;
    /**
     * Set by goBack and goForward so that the next onPageFinished leaves the history unchanged;
     * onPageFinished clears it after one use.
     */
    private boolean skipHistoryRecord = false;
    /**
     * First non-null base or expand URL loaded into the view; it is never reset and serves as the
     * base URL when position 0 is rebuilt.
     */
    private String firstUrl = null;
    /**
     * The single pending fetch, or null; cancelLoadTask clears it.
     */
    private AdWebViewLoadTask loadTask = null;

    /**
     * Held weakly, so the view does not keep its client alive; getWebViewClient can return null
     * once the client is collected.
     */
    private WeakReference<WebViewClient> webViewClientRef = new WeakReference<WebViewClient>(null);
    /**
     * Held weakly; the listener has to stay reachable elsewhere, or size changes stop being
     * reported.
     */
    private WeakReference<OnSizeChangeListener> sizeChangeListenerRef = new WeakReference<OnSizeChangeListener>(null);

    public interface OnSizeChangeListener {
        public void onWebViewSizeChanged(int newSizeW, int newSizeH, int oldSizeW, int oldSizeH);
    }

    public AdWebView(Activity activity) {
        super(activity);
    }

    private AdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private AdWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEnvironmentInfo(String environmentInfo) {
        this.environmentInfo = environmentInfo;
    }

    @Override
    public void destroy() {
        // Cancels a pending fetch first so that its result is not loaded into a destroyed view.
        cancelLoadTask();
        super.destroy();
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    private void cancelLoadTask() {
        if (loadTask != null) {
            // cancel(true) may interrupt the running fetch; clearing the field makes a repeated
            // call do nothing.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @SuppressLint("NewApi")
    private void startLoadTask(String url) {
        // Drops any earlier fetch so that only one task is held at a time.
        cancelLoadTask();
        loadTask = new AdWebViewLoadTask(new LoadResultHandler(), url);
        // From API 11 a plain execute runs tasks one at a time on a shared serial executor, so the
        // thread pool is requested explicitly; before API 11, execute already used a pool.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            loadTask.execute();
        } else {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Receives the fetch result; as an inner class it reaches the enclosing view to load either
     * the page or an error page.
     */
    private class LoadResultHandler implements AdWebViewLoadTask.LoadTaskListener {
        @Override
        public void loadFailed(String url) {
            String html =
                    "<!DOCTYPE html>\r\n" +
                    "<html>\r\n" +
                    "<head>\r\n" +
                    "\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">\r\n" +
                    "\t<title>Webpage not available</title>\r\n" +
                    "\t<style type=\"text/css\">\r\n" +
                    "\t\tbody { margin-top: 0px; padding-top: 0px; }\r\n" +
                    "\t\th2   { margin-top: 5px; padding-top: 0px; }\r\n" +
                    "\t</style>\r\n" +
                    "</head>\r\n" +
                    "<body>\r\n" +
                    "\t<h2>Webpage not available</h2>\r\n" +
                    "\t<p>The webpage at <a href=\"###URL###\">###URL###</a> might be temporarily down or it may have moved permanently to a new web address.</p>\r\n" +
                    "\t<p><b>Suggestions:</b></p>\r\n" +
                    "\t<ul>\r\n" +
                    "\t\t<li>Make sure you have a data connection</li>\r\n" +
                    "\t\t<li>Reload this webpage later</li>\r\n" +
                    "\t\t<li>Check the address you entered</li>\r\n" +
                    "\t</ul>\r\n" +
                    "</body>\r\n" +
                    "</html>";
            // The URL is HTML-escaped before both placeholder copies are replaced, and a null URL
            // becomes empty text; for example a&b is shown as a&amp;b.
            html = html.replace("###URL###", TextUtils.htmlEncode(url != null ? url : ""));

            // Loaded raw, with no injected scripts and no base URL; lastData is left alone, so
            // goBack still rebuilds any ad markup given directly.
            loadDataWithBaseUrlRaw(null, html, "text/html", "UTF-8", null);
        }

        @Override
        public void loadSuccesfull(String url, String html) {
            // The fetched URL serves as both base and history URL, so relative links resolve
            // against it; lastData is not set, so a return to position 0 fetches firstUrl again
            // when no markup was given directly.
            loadDataWithInjectedScripts(url, html, "text/html", "UTF-8", url);
        }
    }

    /**
     * Keeps only the first non-null URL; later calls do nothing.
     */
    private void recordFirstUrl(String url) {
        if (this.firstUrl == null && url != null)
            this.firstUrl = url;
    }

    /**
     * Public entry for ad markup: it stops any pending fetch so that a late result cannot replace
     * this content, and it stores the markup for history position 0 before injecting the scripts.
     */
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        cancelLoadTask();
        this.lastData = data;
        loadDataWithInjectedScripts(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * Injects the required javascripts into the head of the html, wrapping it in a full html document if needed.
     */
    private void loadDataWithInjectedScripts(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // A null baseUrl leaves firstUrl unchanged.
        recordFirstUrl(baseUrl);

        StringBuilder injectedScriptsBuilder = new StringBuilder();
        injectedScriptsBuilder.append("<script type=\"text/javascript\">");

        // environmentInfo shares the script element with the controllers, so it has to be valid
        // JavaScript.
        if (!TextUtils.isEmpty(environmentInfo)) {
            injectedScriptsBuilder.append(environmentInfo);
        }

        // Defines the vrvsdk object. Its methods pass their arguments to the global
        // inova_android_vrvsdk along with the callback's source text, or '' when no callback is
        // given. executeCallback takes a JSON string and callback source, rebuilds the function
        // with new Function and calls it with the parsed JSON. Subscribing stores a scroll
        // listener only if that same function, compared by identity, is not already in
        // eventListeners. executeListener parses the size and offset JSON and calls each stored
        // listener with both values.
        injectedScriptsBuilder.append("function VRVSDKController() {\r\n" +
            "\tvar thisInstance = this;\r\n" +
            "   this.eventListeners = new Array();\r\n" +
            "\t\r\n" +
            "\tthis.executeCallback = function(sJson, sCallback) {\r\n" +
            "\t\tvar json = JSON.parse(sJson);\r\n" +
            "\t\tvar callback = new Function('return ' + sCallback + ';')();\r\n" +
            "\t\tcallback(json);\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.executeListener = function(sSize, sOffset) {\r\n" +
            "    \tvar size = JSON.parse(sSize);\r\n" +
            "    \tvar offset = JSON.parse(sOffset);\r\n" +
            "    \tfor(var i = 0; i < thisInstance.eventListeners.length; i++) {\r\n" +
            "    \t\tthisInstance.eventListeners[i](size, offset);\r\n" +
            "    \t}\r\n" +
            "    };\r\n" +
            "\t\r\n" +
            "\tthis.canOpen = function(url, callback) {\r\n" +
            "\t\tif (callback == undefined) {\r\n" +
            "\t\t\tinova_android_vrvsdk.canOpen(url, '');\r\n" +
            "\t\t} else {\r\n" +
            "\t\t\tinova_android_vrvsdk.canOpen(url, callback.toString());\r\n" +
            "\t\t}\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.share = function(service, text, url, imageUrl, callback) {\r\n" +
            "\t\tif (callback == undefined) {\r\n" +
            "\t\t\tinova_android_vrvsdk.share(service, text, url, imageUrl, '');\r\n" +
            "\t\t} else {\r\n" +
            "\t\t\tinova_android_vrvsdk.share(service, text, url, imageUrl, callback.toString());\r\n" +
            "\t\t}\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.scheduleLocalNotification = function(text, date, callback) {\r\n" +
            "\t\tif (callback == undefined) {\r\n" +
            "\t\t\tinova_android_vrvsdk.scheduleLocalNotification(text, date.toUTCString(), '');\r\n" +
            "\t\t} else {\r\n" +
            "\t\t\tinova_android_vrvsdk.scheduleLocalNotification(text, date.toUTCString(), callback.toString());\r\n" +
            "\t\t}\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.setWindowTransparent = function(callback) {\r\n" +
            "\t\tif (callback == undefined) {\r\n" +
            "\t\t\tinova_android_vrvsdk.setWindowTransparent('');\r\n" +
            "\t\t} else {\r\n" +
            "\t\t\tinova_android_vrvsdk.setWindowTransparent(callback.toString());\r\n" +
            "\t\t}\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.subscribeScrollDataListener = function(listener, callback) {\r\n" +
            "   \tif(callback == undefined) {\r\n" +
            "    \t\tinova_android_vrvsdk.subscribeScrollDataListener(listener.toString(), '');\r\n" +
            "    \t} else {\r\n" +
            "    \t\tinova_android_vrvsdk.subscribeScrollDataListener(listener.toString(), callback.toString());\r\n" +
            "    \t}\r\n" +
            "    };\r\n" +
            "\t\r\n" +
            "   this.unsubscribeScrollDataListener = function(listener, callback) {\r\n" +
            "        if(callback == undefined) {\r\n" +
            "        \tinova_android_vrvsdk.unsubscribeScrollDataListener(listener.toString(), '');\r\n" +
            "        } else {\r\n" +
            "        \tinova_android_vrvsdk.unsubscribeScrollDataListener(listener.toString(), callback.toString());\r\n" +
            "        }\r\n" +
            "    };\r\n" +
            "\t\r\n" +
            "    this.sendScrollDataEvent = function(size, offset) {\r\n" +
            "        inova_android_vrvsdk.sendScrollDataEvent(size.toString(), offset.toString());\r\n" +
            "    };\r\n" +
            "\t\r\n" +
            "    this.subscribeScrollDataListener = function(listener, callback) {\r\n" +
            "    if (listener == undefined) {\r\n" +
            "                return;\r\n" +
            "            }\r\n" +
            "\t\r\n" +
            "    if (thisInstance.listenerExists(listener)) {\r\n" +
            "    \tmraid.notifyErrorEventListeners(\"Listener is already registered. Ignoring call.\", \"addEventListener\");\r\n" +
            "    \treturn;\r\n" +
            "    }\r\n" +
            "\t\r\n" +
            "    thisInstance.eventListeners.push(listener);\r\n" +
            "    \tinova_android_vrvsdk.onSubscribeScrollDataListener(callback == undefined ? '' : callback.toString());\r\n" +
            "    };\r\n" +
            "\t\r\n" +
            "    this.unsubscribeScrollDataListener = function(listener, callback) {\r\n" +
            "    if (listener == undefined) {\r\n" +
            "    return;\r\n" +
            "    }\r\n" +
            "\t\r\n" +
            "    var arr = thisInstance.eventListeners;\r\n" +
            "    if (arr == undefined) {\r\n" +
            "    return;\r\n" +
            "    }\r\n" +
            "\t\r\n" +
            "    for (var i = 0; i < arr.length; i++) {\r\n" +
            "    \tif (arr[i] === listener) {\r\n" +
            "    \t\tarr.splice(i, 1);\r\n" +
            "    \t\tbreak;\r\n" +
            "    \t}\r\n" +
            "    }\r\n" +
            "\t\r\n" +
            "    inova_android_vrvsdk.onUnsubscribeScrollDataListener(callback == undefined ? '' : callback.toString());\r\n" +
            "    };\r\n" +
            "\t\r\n" +
            "   this.listenerExists = function(listener) {\r\n" +
            "   \tvar arr = thisInstance.eventListeners;\r\n" +
                "        \tif (arr === undefined || arr.length == 0) {\r\n" +
                "        \t\treturn false;\r\n" +
                "        }\r\n" +
            "\t\r\n" +
                "        for (var i = 0; i < arr.length; i++) {\r\n" +
                "        \tif (arr[i] === listener) {\r\n" +
                "        \t\treturn true;\r\n" +
                "        \t\t}\r\n" +
                "        \t}\r\n" +
                "  \t\t};\r\n" +
                "this.getMediaPlaybackRequiresUserAction = function(callback) {\n" +
                "        \tif (callback == undefined) {\n" +
                "            \t\tinova_android_vrvsdk.getMediaPlaybackRequiresUserAction('');\n" +
                "        \t} else {\n" +
                "            \t\tinova_android_vrvsdk.getMediaPlaybackRequiresUserAction(callback.toString());\n" +
                "       \t}\n" +
                "   };\r\n" +
                "}\r\n" +
            "var vrvsdk = new VRVSDKController();\r\n");
        // Defines the mraid object. Getters return values from inova_android_mraid and parse the
        // JSON strings for positions, sizes and properties; setters send objects as JSON strings.
        // Listeners are stored in arrays keyed by event name. eventListenersLength counts the
        // names that have an array: it rises for a new name and falls when a name's last listener
        // is removed and its array deleted. A duplicate add fires an error event instead of
        // storing the listener. expand with no argument or an empty one calls the native expand
        // without a URL, and two or more arguments fire an error event.
        injectedScriptsBuilder.append(
            "function MRAIDController() {\r\n" +
            "\tvar thisInstance = this;\r\n" +
            "\t\r\n" +
            "\tthis.eventListeners = new Array(); // ['event'] = Array(listener1, listener2, ...)\r\n" +
            "\tthis.eventListenersLength = 0;\r\n" +
            "\t\r\n" +
            "\t/**** MRAID methods ****/\r\n" +
            "\tthis.getState = function() {\r\n" +
            "\t\treturn inova_android_mraid.getState();\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.getVersion = function() {\r\n" +
            "\t\treturn inova_android_mraid.getVersion();\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.getPlacementType = function() {\r\n" +
            "\t\treturn inova_android_mraid.getPlacementType();\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.isViewable = function() {\r\n" +
            "\t\treturn inova_android_mraid.isViewable();\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.open = function(url) {\r\n" +
            "\t\tinova_android_mraid.open(url);\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.close = function() {\r\n" +
            "\t\tinova_android_mraid.close();\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.useCustomClose = function(useCustom) {\r\n" +
            "\t\tinova_android_mraid.useCustomClose(useCustom);\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.expand = function() {\r\n" +
            "\t\tvar countArgs = arguments.length;\r\n" +
            "\t\tif (countArgs == 0) {\r\n" +
            "\t\t\tinova_android_mraid.expand();\r\n" +
            "\t\t} else if (countArgs == 1) {\r\n" +
            "\t\t\tif (arguments[0] == undefined || arguments[0].length == 0) {\r\n" +
            "\t\t\t\tinova_android_mraid.expand();\r\n" +
            "\t\t\t} else {\r\n" +
            "\t\t\t\tinova_android_mraid.expand(arguments[0]);\r\n" +
            "\t\t\t}\r\n" +
            "\t\t} else {\r\n" +
            "\t\t\tthisInstance.notifyErrorEventListeners(\"Invalid number of arguments\", \"expand\");\r\n" +
            "\t\t}\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.resize = function() {\r\n" +
            "\t\tinova_android_mraid.resize();\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.getDefaultPosition = function() {\r\n" +
            "\t\treturn JSON.parse(inova_android_mraid.getDefaultPosition());\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.getCurrentPosition = function() {\r\n" +
            "\t\treturn JSON.parse(inova_android_mraid.getCurrentPosition());\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.getMaxSize = function() {\r\n" +
            "\t\treturn JSON.parse(inova_android_mraid.getMaxSize());\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.getScreenSize = function() {\r\n" +
            "\t\treturn JSON.parse(inova_android_mraid.getScreenSize());\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.getExpandProperties = function() {\r\n" +
            "\t\treturn JSON.parse(inova_android_mraid.getExpandProperties());\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.setExpandProperties = function(properties) {\r\n" +
            "\t\tinova_android_mraid.setExpandProperties(JSON.stringify(properties));\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.getResizeProperties = function() {\r\n" +
            "\t\treturn JSON.parse(inova_android_mraid.getResizeProperties());\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.setResizeProperties = function(properties) {\r\n" +
            "\t\tinova_android_mraid.setResizeProperties(JSON.stringify(properties));\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.getOrientationProperties = function() {\r\n" +
            "\t\treturn JSON.parse(inova_android_mraid.getOrientationProperties());\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.setOrientationProperties = function(properties) {\r\n" +
            "\t\tinova_android_mraid.setOrientationProperties(JSON.stringify(properties));\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.supports = function(value) {\r\n" +
            "\t\treturn inova_android_mraid.supports(value);\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.storePicture = function(uri) {\r\n" +
            "\t\tinova_android_mraid.storePicture(uri);\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.createCalendarEvent = function(parameters) {\r\n" +
            "\t\tinova_android_mraid.createCalendarEvent(JSON.stringify(parameters));\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.playVideo = function(uri) {\r\n" +
            "\t\tinova_android_mraid.playVideo(uri);\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\t/**\r\n" +
            "\t *  @param1 event - string, name of event to listen for\r\n" +
            "\t *  @param2 listener - function to execute\r\n" +
            "\t */\r\n" +
            "\tthis.addEventListener = function(event, listener) {\r\n" +
            "\t\tif (thisInstance.listenerExists(event, listener)) {\r\n" +
            "\t\t\tthisInstance.notifyErrorEventListeners(\"Listener is already registered. Ignoring call.\", \"addEventListener\");\r\n" +
            "\t\t\tinova_android_mraid.onAddEventListener();\r\n" +
            "\t\t\treturn;\r\n" +
            "\t\t}\r\n" +
            "\t\t\r\n" +
            "\t\tif (thisInstance.eventListeners[event] == undefined) {\r\n" +
            "\t\t\tthisInstance.eventListeners[event] = new Array();\r\n" +
            "\t\t\tthisInstance.eventListenersLength++;\r\n" +
            "\t\t}\r\n" +
            "\t\t\r\n" +
            "\t\tthisInstance.eventListeners[event].push(listener);\r\n" +
            "\t\tinova_android_mraid.onAddEventListener();\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\t/**\r\n" +
            "\t * If no listener function is specified, then all functions listening to the event will be removed. \r\n" +
            "\t */\r\n" +
            "\tthis.removeEventListener = function(event, listener) {\r\n" +
            "\t\tif (listener == undefined) {\r\n" +
            "\t\t\tthisInstance.removeAllEventListeners(event);\r\n" +
            "\t\t\tinova_android_mraid.onRemoveEventListener();\r\n" +
            "\t\t\treturn;\r\n" +
            "\t\t}\r\n" +
            "\t\t\r\n" +
            "\t\tvar arr = thisInstance.eventListeners[event];\r\n" +
            "\t\tif (arr == undefined) {\r\n" +
            "\t\t\tinova_android_mraid.onRemoveEventListener();\r\n" +
            "\t\t\treturn;\r\n" +
            "\t\t}\r\n" +
            "\t\t\r\n" +
            "\t\tvar removed = false;\r\n" +
            "\t\tfor (var i = 0; i < arr.length; i++) {\r\n" +
            "\t\t\tif (arr[i] === listener) {\r\n" +
            "\t\t\t\tif (arr.length == 1) {\r\n" +
            "\t\t\t\t\tthisInstance.removeAllEventListeners(event);\r\n" +
            "\t\t\t\t} else {\r\n" +
            "\t\t\t\t\tarr.splice(i, 1);\r\n" +
            "\t\t\t\t}\r\n" +
            "\t\t\t\tremoved = true;\r\n" +
            "\t\t\t\tbreak;\r\n" +
            "\t\t\t}\r\n" +
            "\t\t}\r\n" +
            "\t\t\r\n" +
            "\t\tinova_android_mraid.onRemoveEventListener();\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\t/**** end of MRAID methods ****/\r\n" +
            "\t\r\n" +
            "\tthis.removeAllEventListeners = function(event) {\r\n" +
            "\t\tif (thisInstance.eventListeners.hasOwnProperty(event)) {\r\n" +
            "\t\t\tdelete this.eventListeners[event];\r\n" +
            "\t\t\tthisInstance.eventListenersLength--;\r\n" +
            "\t\t}\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.listenerExists = function(event, listener) {\r\n" +
            "\t\tvar arr = thisInstance.eventListeners[event];\r\n" +
            "\t\tif (arr === undefined || arr.length == 0) {\r\n" +
            "\t\t\treturn false;\r\n" +
            "\t\t}\r\n" +
            "\t\t\r\n" +
            "\t\tfor (var i = 0; i < arr.length; i++) {\r\n" +
            "\t\t\tif (arr[i] === listener) {\r\n" +
            "\t\t\t\treturn true;\r\n" +
            "\t\t\t}\r\n" +
            "\t\t}\r\n" +
            "\t};\r\n" +
            "\t\t\r\n" +
            "\tthis.notifyEventListeners = function(event, callObject) {\r\n" +
            "\t\tvar arr = thisInstance.eventListeners[event];\r\n" +
            "\t\tif (arr === undefined) {\r\n" +
            "\t\t\treturn;\r\n" +
            "\t\t}\r\n" +
            "\t\t\r\n" +
            "\t\tfor (var i = 0; i < arr.length; i++) {\r\n" +
            "\t\t\tcallObject.call(arr[i]);\r\n" +
            "\t\t}\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.notifyReadyEventListeners = function() {\r\n" +
            "\t\tthisInstance.notifyEventListeners(\"ready\", new function() {\r\n" +
            "\t\t\tthis.call = function(ref) {\r\n" +
            "\t\t\t\tref();\r\n" +
            "\t\t\t};\r\n" +
            "\t\t});\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.notifyErrorEventListeners = function(message, error) {\r\n" +
            "\t\tthisInstance.notifyEventListeners(\"error\", new function() {\r\n" +
            "\t\t\tthis.call = function(ref) {\r\n" +
            "\t\t\t\tref(message, error);\r\n" +
            "\t\t\t};\r\n" +
            "\t\t});\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.notifyStateChangeEventListeners = function(state) {\r\n" +
            "\t\tthisInstance.notifyEventListeners(\"stateChange\", new function() {\r\n" +
            "\t\t\tthis.call = function(ref) {\r\n" +
            "\t\t\t\tref(state);\r\n" +
            "\t\t\t};\r\n" +
            "\t\t});\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.notifyViewableChangeEventListeners = function(onScreen) {\r\n" +
            "\t\tthisInstance.notifyEventListeners(\"viewableChange\", new function() {\r\n" +
            "\t\t\tthis.call = function(ref) {\r\n" +
            "\t\t\t\tref(onScreen);\r\n" +
            "\t\t\t};\r\n" +
            "\t\t});\r\n" +
            "\t};\r\n" +
            "\t\r\n" +
            "\tthis.notifySizeChangeEventListeners = function(width, height) {\r\n" +
            "\t\tthisInstance.notifyEventListeners(\"sizeChange\", new function() {\r\n" +
            "\t\t\tthis.call = function(ref) {\r\n" +
            "\t\t\t\tref(width, height);\r\n" +
            "\t\t\t};\r\n" +
            "\t\t});\r\n" +
            "\t};\r\n" +
            "}\r\n" +
            "var mraid = new MRAIDController();");

        injectedScriptsBuilder.append("</script>");

        Logger.logDebug("MRAID injecting javascript");

        // The check looks for the exact text <html>; matching markup gets the script after each
        // <head> tag, and anything else is wrapped in a new document. For example, <b>Hi</b>
        // becomes <!DOCTYPE
        // html><html><head><script…></script></head><body><b>Hi</b></body></html>, and <html
        // lang="en"> does not match, so it is wrapped too.
        String html = (data.contains("<html>")) ?
            data.replace("<head>", "<head>" + injectedScriptsBuilder.toString()) :
            ("<!DOCTYPE html><html><head>" + injectedScriptsBuilder.toString() + "</head><body>" + data + "</body></html>");

        // Calls the superclass directly so that lastData and the pending fetch are left as they
        // are.
        super.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl);
    }

    /**
     * Loads markup unchanged, without the injected scripts; the offline error page uses this path.
     */
    private void loadDataWithBaseUrlRaw(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        recordFirstUrl(baseUrl);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * A null URL is ignored. about:blank loads empty markup through the public path, which also
     * cancels any fetch and sets lastData to an empty string. Any other URL is fetched in the
     * background and becomes firstUrl if none is recorded yet.
     */
    public void loadExpandUrl(String url) {
        if (url != null) {
            if (url.equals("about:blank")) {
                this.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
            } else {
                recordFirstUrl(url);
                startLoadTask(url);
            }
        }
    }

    /**
     * Example: with history [a, b, c] and position 0 after two goBack calls, adding d moves the
     * position to 1, removes indexes 2 and then 1, and appends d, which leaves [a, d].
     */
    private void addToHistory(String url) {

        int len = history.size();
        // If the view is at the end and the finished URL equals the last entry, the URL is not
        // stored again, so reloading a page does not grow the list.
        if (len > 0 && historyPosition == len - 1 && url.equals(history.get(len - 1)))
            return;

        historyPosition++;

        // Drop forward entries beyond the new position
        if (history.size() != historyPosition)
            for (int i = history.size() - 1; i >= historyPosition; i--) {
                Logger.logDebug("remove item from history list - pos:" + i);
                history.remove(i);
            }
        history.add(url);
    }

    @Override
    public boolean canGoBack() {
        // Position 0 is the first ad page and -1 means the list is empty, so only positions above
        // 0 have an entry behind them.
        return historyPosition > 0;
    }

    @Override
    public boolean canGoForward() {
        // True while forward entries remain; at position -1, any recorded entry counts.
        return (historyPosition + 1 < history.size());
    }

    @Override
    public void goBack() {
        // Callers have to check canGoBack first: from position 0 or -1 the index becomes negative
        // and get throws.
        historyPosition--;
        String url = history.get(historyPosition);
        // The page loaded below will finish and reach onPageFinished; this flag keeps it from
        // being added as a new entry, which would drop the forward entries.
        skipHistoryRecord = true;
        // Position 0 is rebuilt from the markup given directly, or fetched again from firstUrl
        // when the ad came from a URL.
        if (historyPosition == 0) {
            Logger.logDebug("goBack to pos:" + historyPosition + " - show currentad_html");
            if (lastData != null)
                loadDataWithBaseURL(firstUrl, lastData, "text/html", "utf-8", firstUrl);
            else
                startLoadTask(firstUrl);
        } else {
            Logger.logDebug("goBack to pos:" + historyPosition + " url:" + url);
            loadUrl(url);
        }
    }

    @Override
    public void goForward() {
        // Callers have to check canGoForward first, or get throws past the end of the list.
        historyPosition++;
        String url = history.get(historyPosition);
        skipHistoryRecord = true;
        // This branch is taken only when the position was -1 before the step.
        if (historyPosition == 0) {
            Logger.logDebug("goForward to pos:" + historyPosition + " - show currentad_html");
            loadDataWithBaseURL(firstUrl, lastData, "text/html", "utf-8", firstUrl);
        } else {
            Logger.logDebug("goForward to pos:" + historyPosition + " url:" + url);
            loadUrl(url);
        }
    }

    @Override
    public WebViewClient getWebViewClient() {
        // Returns null if no client has been applied or if the client has been collected.
        return webViewClientRef.get();
    }

    @Override
    protected void applyWebViewClient(WebViewClient client) {
        // The client has to be an AdWebViewClient, or the cast below throws ClassCastException;
        // the view registers itself through that cast so that finished pages reach onPageFinished.
        super.applyWebViewClient(client);
        webViewClientRef = new WeakReference<WebViewClient>(client);
        ((AdWebViewClient) client).setPageFinishedListener(new WeakReference<AdWebViewClient.PageFinishedListener>(this));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Each finished page either records its URL or uses up the skip flag set by goBack or
        // goForward, never both.
        if (!skipHistoryRecord) {
            addToHistory(url);
        }
        else
            skipHistoryRecord = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Nothing is reported once the listener has been collected; the reference itself must not
        // be null, because get is called on it.
        OnSizeChangeListener listener = sizeChangeListenerRef.get();
        if (listener != null) {
            listener.onWebViewSizeChanged(w, h, oldw, oldh);
        }
    }

    public void setOnSizeChangeListener(WeakReference<OnSizeChangeListener> ref) {
        this.sizeChangeListenerRef = ref;
    }

    public void setBackgroundTransparent() {
        setBackgroundColor(Color.TRANSPARENT);
    }
}
