/*
 * Acts as the single entry point through which a host app drives ad measurement: init builds the
 * shared helpers and asks for bootstrap data, and each ad call is checked and then forwarded to a
 * per-ad flow manager. Flow managers live in one map keyed by an int hash. Display ads started
 * with startMeasuringAd use the view's hash, and video ads created in adLoaded use the hash of the
 * ad id string. A second map tracks whether each video ad id is loaded or started. Every ad method
 * and stopTracking return early until bootstrap data arrives, either from the server, from a
 * retry, or from the copy saved in shared preferences after the last success. Video calls are
 * accepted in the order adLoaded, adStarted, then pause, resume, quartile and complete;
 * stopTracking drops the instance so getInstance builds a fresh one.
 */
package com.valsalor.dvsdk.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valsalor.dvsdk.DVCallback;
import com.valsalor.dvsdk.DVException;
import com.valsalor.dvsdk.DVSDKInitCallback;
import com.valsalor.dvsdk.LoggerMode;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.ModeDefinition;
import com.valsalor.dvsdk.entities.ViewWrapper;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.BucketsSelector;
import com.valsalor.dvsdk.utils.DisplayBucketsSelectorImpl;
import com.valsalor.dvsdk.utils.FlowStateDefinition;
import com.valsalor.dvsdk.utils.GZipUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtilImpl;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.LogsDispatcherImpl;
import com.valsalor.dvsdk.utils.NetworkUtils;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;
import com.valsalor.dvsdk.utils.RequestUrlBuilderImpl;
import com.valsalor.dvsdk.utils.VastFileReader;
import com.valsalor.dvsdk.utils.VideoBucketsSelectorImpl;
import com.valsalor.dvsdk.utils.ViewUtils;
import com.valsalor.dvsdk.utils.ViewUtilsImpl;
import com.google.gson.Gson;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * DVSDKService Implementation
 *
 * Handling all public service calls
 *
 */
public class DVSDKServiceImpl implements Application.ActivityLifecycleCallbacks, BootstrapRequestCallback {

    /**
     * Counted against bootstrapRetryCount with a strict less-than: the 1st to 4th failures each
     * send another request, and the 5th falls back to the saved bootstrap data.
     */
    private static final int BOOTSTRAP_MAX_RETRY_COUNT = 5;
    /**
     * Preferences file and key under which bootstrapRequestFinished saves the bootstrap data as
     * JSON; bootstrapRequestFailed reads it back once retries are used up.
     */
    private final static String DV_SHARED_PREFERENCES_KEY = "DV_SHARED_PREFERENCES";
    private final static String DV_BOOTSTRAP_DATA_KEY = "DV_BOOTSTRAP_DATA_KEY";
    /**
     * Static, so it outlives the instance. handleBootstrapReturn and resumeTracking set it true
     * and stopTracking sets it false; clear() does not touch it.
     */
    private static boolean sdkRunning = false;
    /**
     * Makes every init after the first complete one return at once. Only clear() sets it back to
     * false.
     */
    private static boolean wasInit=false;
    @SuppressLint("StaticFieldLeak")
    private static DVSDKServiceImpl instance = null;
    /**
     * Keyed by int hash. Video ads use adId.hashCode() and display ads use the View's hashCode(),
     * so both kinds share one key space.
     */
    private Map<Integer, FlowManager> flowManagers;
    private APIManager apiManager;
    private Application appContext;
    private BootstrapData bootstrapData;
    private RequestUrlBuilder requestUrlBuilder;
    private RequestManager requestManager;
    /**
     * The last display view given to startMeasuringAd. stopMeasuringAd uses it to decide which
     * views to accept, and clears it after a stop.
     */
    private WeakReference<View> detectedView = null;
    private LogsDispatcher logsDispatcher;
    /**
     * Wall-clock time in milliseconds taken when init ran; it is passed to APIManagerImpl and to
     * every flow manager.
     */
    private long initializedMs;
    private ViewUtils viewUtils;
    private LayoutTraverserUtil layoutTraverserUtil;
    private ViewabilityManager viewabilityManager;
    private String apiKey;
    private AudioManager audioManager;
    private LocationService locationService;
    /**
     * For each ad id, maps VAST event names such as "start", "pause" or "DV_TAG" to parameter
     * strings parsed from the ad's VAST content.
     */
    private Map<String, Map<String,String>> adVastMap;
    private ErrorManagerImpl errorManager;
    private GZipUtil gZipUtil;
    /**
     * Holds FlowStateDefinition ordinals per ad id. adLoaded writes the loaded state, adStarted
     * writes the started state, and adStopped removes the entry.
     */
    private Map<String, Integer> adidToVideoStateMap;
    /**
     * Held weakly, so a callback that nothing else references can be collected, and then
     * initFinished is never called on it.
     */
    private WeakReference<DVSDKInitCallback> initCallback;
    private BucketsSelector displayBucketsSelector;
    private BucketsSelector videoBucketsSelector;
    private NetworkStateReceiver networkStateReceiver;
    /**
     * The WeakReference object itself is handed to the video components. onActivityStarted
     * replaces this field with a new reference, so components built earlier keep pointing at the
     * activity that was current when they were created.
     */
    private WeakReference<Activity> currentActivity;
    /**
     * Counts failed bootstrap requests; it is compared with BOOTSTRAP_MAX_RETRY_COUNT in
     * bootstrapRequestFailed.
     */
    private int bootstrapRetryCount;

    /**
     * Requests the bootstrap data once the network becomes available.
     */
    public class NetworkStateReceiver extends BroadcastReceiver {
        /**
         * Runs for every connectivity broadcast. Each one that finds the device online sends
         * another bootstrap request, until bootstrapRequestFinished unregisters this receiver. As
         * an inner class it reads the outer instance's apiManager and apiKey.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean networkAvailable = NetworkUtils.isOnline(appContext);
            if(networkAvailable) {
                apiManager.executeBootstrapRequest(apiKey, DVSDKServiceImpl.this);
            }
        }
    }

    /**
     * Private, so instances only come from getInstance. Only the map and the two bucket selectors
     * are built here; everything else is created in init, so the other instance methods expect
     * init to have run.
     */
    private DVSDKServiceImpl() {
        flowManagers = new HashMap<>();
        displayBucketsSelector = new DisplayBucketsSelectorImpl();
        videoBucketsSelector = new VideoBucketsSelectorImpl();
    }

    /**
     * Each assert helper logs the reason and returns false. Callers chain them with ||, so the
     * first failing check logs once and the rest are skipped.
     */
    private boolean assertNonEmptyBootstrap() {
        if(bootstrapData == null) {
            logsDispatcher.dispatchMessage("Ad actions called before SDK initialization finished", LogLevel.ERROR);
            return false;
        }
        return true;
    }

    private boolean assertExistingFlowManager(String adId) {
        // Uses the same hash that adLoaded uses to store the manager. Two ad ids whose strings
        // hash alike therefore resolve to the same entry.
        int adIdHash = adId.hashCode();
        if (!flowManagers.containsKey(adIdHash)) {
            logsDispatcher.dispatchMessage("No video found for this AdId: "+adId, LogLevel.DEBUG);
            return false;
        }
        return true;
    }

    private boolean assertNonEmptyPlayerView(View playerView) {
        if(playerView == null) {
            logsDispatcher.dispatchMessage("Empty player view passed", LogLevel.ERROR);
            return false;
        }

        return true;
    }

    private boolean assertNonEmptyAdid(String adId) {
        if(adId == null || adId.isEmpty()) {
            logsDispatcher.dispatchMessage("Empty AdId passed", LogLevel.ERROR);
            return false;
        }

        return true;
    }

    private boolean assertAdidToVideoStateMap(String adId) {
        if(!adidToVideoStateMap.containsKey(adId)) {
            logsDispatcher.dispatchMessage("No state for this AdId: "+adId, LogLevel.DEBUG);
            return false;
        }

        return true;
    }

    private boolean assertAdIdHasLoaded(String adid) {
        // Callers run assertAdidToVideoStateMap first, so get() finds a stored ordinal here, which
        // fromInteger turns back into a state.
        FlowStateDefinition videoState = FlowStateDefinition.fromInteger(
                adidToVideoStateMap.get(adid));
        if (FlowStateDefinition.adLoadedDef != videoState) {
            logsDispatcher.dispatchMessage("Ad associated to AdId " + adid +
                    " was not loaded yet", LogLevel.DEBUG);
            return false;
        }

        return true;
    }

    /**
     * Same check as assertAdIdHasLoaded, but it passes only in the started state that adStarted
     * records.
     */
    private boolean assertAdIdHasStarted(String adid) {
        FlowStateDefinition videoState = FlowStateDefinition.fromInteger(
                adidToVideoStateMap.get(adid));
        if (FlowStateDefinition.adStartedDef != videoState) {
            logsDispatcher.dispatchMessage("Ad associated to AdId " + adid +
                    " was not started yet", LogLevel.DEBUG);
            return false;
        }

        return true;
    }

    /**
     * Resets only the init flag and the singleton. stopTracking stops the managers and unregisters
     * the lifecycle callbacks before calling this.
     */
    private static void clear() {
        wasInit = false;
        DVSDKServiceImpl.instance = null;
    }

    /**
     * Lazily creates the instance on the first call and again after clear(); the check-then-create
     * step uses no locking.
     */
    public static DVSDKServiceImpl getInstance() {
        if (null == DVSDKServiceImpl.instance) {
            DVSDKServiceImpl.instance = new DVSDKServiceImpl();
        }

        return DVSDKServiceImpl.instance;
    }

    public static boolean isRunning() {
        return sdkRunning;
    }

    public static boolean isInitialized() {
        return wasInit;
    }

    /**
     * Delegates to a static setter, so it works before an instance exists or init has run.
     */
    public static void setLoggerMode(LoggerMode state) {
        LogsDispatcherImpl.setLoggerMode(state);
    }

    /**
     * Parses a constant string on each call.
     */
    public static float getVersion() {
        return Float.parseFloat("1.581");
    }

    /**
     * Calls stop() on every manager but leaves the entries in the map.
     */
    private void stopFlowManagers() {
        if(null == flowManagers) {
            return;
        }

        Iterator it = flowManagers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            FlowManager manager = (FlowManager) pair.getValue();
            manager.stop();
        }
    }

    /**
     * Handles the necessary initializations after the bootstrap's data has been received
     */
    private void handleBootstrapReturn() {
        /*
         * notify error manager
         */
        errorManager.setBootstrapData(this.bootstrapData);
        /*
         * notify apiManager
         */
        apiManager.setBootstrapData(this.bootstrapData);
        /*
         * notify all adIds that bootstrap has been received
         */
        Intent bootstrapIntent = new Intent("bootstrap_received");
        // This uses the application context recorded by init.
        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(bootstrapIntent);
        /*
         * notify request manager that bootstrap received
         */
        if( null != requestManager) {
            // requestManager is null only if init has not built it yet.
            requestManager.setBootstrapReceived();
        }
        /*
         * finally update the sdk running flag
         */
        sdkRunning = true;
        /*
         * if init callback was defined a notification is sent
         */
        if(null != this.initCallback && null != this.initCallback.get()) {
            // sdkRunning is already true at this point, so a callback that queries isRunning sees
            // the SDK running. If the weakly held callback was collected, nobody is notified.
            this.initCallback.get().initFinished();
        }
    }

    /**
     * Initializes the SDK without an init callback.
     * @param context - the context
     * @param apiKey - the advertisers api key
     */
    public void init(Context context, String apiKey) {
        // Passes a null callback, so initCallback becomes a WeakReference whose get() returns
        // null.
        this.init(context, apiKey,  null);
    }

    /**
     *
     * @param context - the context
     * @param apiKey - the advertisers api key
     * @param initCallback - the callback that will be called once init is finished
     */
    public void init(final Context context, String apiKey, DVSDKInitCallback initCallback) {
        // Stored before the wasInit check, so calling init again on an initialized SDK still
        // replaces the callback that handleBootstrapReturn will notify.
        this.initCallback = new WeakReference<>(initCallback);

        if (wasInit) {
            return;
        }

        /*
         * save the input params
         */
        this.apiKey = apiKey;

        // A non-Activity context throws after apiKey and the callback are stored, but wasInit
        // stays false, so a later init with an Activity runs in full.
        if (!(context instanceof Activity)) {
            throw new DVException("Context passed is not the activity context");
        }

        currentActivity = new WeakReference<>((Activity)context);

        // The Application serves as the context for long-lived helpers and for registering the
        // receiver and lifecycle callbacks; the activity itself is kept only weakly.
        this.appContext = ((Activity) context).getApplication();
        logsDispatcher = new LogsDispatcherImpl(this.appContext);


        initializedMs = System.currentTimeMillis();
        // A single AudioManager from the activity context is shared by every viewability thread
        // this class creates.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        adVastMap = new HashMap<>();

        /*
         * Request Url Builder init
         */
        this.requestUrlBuilder = new RequestUrlBuilderImpl(this.appContext);
        this.requestUrlBuilder.fetchAdvertising();

        /*
         * Init Request Manager
         */
        WebView webView = new WebView(context);
        // The WebView is used only to read its default user agent string, which RequestManagerImpl
        // receives.
        WebSettings settings = webView.getSettings();
        String sUserAgent = settings.getUserAgentString();
        RequestManagerImpl requestManagerImpl = new RequestManagerImpl(this.appContext, logsDispatcher, requestUrlBuilder, sUserAgent);
        requestManager = requestManagerImpl;

        /*
         * Init API Manager
         */
        apiManager = new APIManagerImpl( this.appContext, null, initializedMs, this.requestUrlBuilder, logsDispatcher, requestManagerImpl);

        // When online, the request goes out now and its result arrives through
        // bootstrapRequestFinished or bootstrapRequestFailed. When offline, NetworkStateReceiver
        // sends it once connectivity broadcasts report a network.
        if(NetworkUtils.isOnline(this.appContext)) {
            apiManager.executeBootstrapRequest(apiKey, this);
        }else {
            final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            networkStateReceiver = new NetworkStateReceiver();
            this.appContext.registerReceiver(networkStateReceiver, filter);
        }

        // A single GZipUtil instance is created and handed to the error manager.
        gZipUtil = new GZipUtil();

        /*
         * Init Error Manager
         */
        errorManager = new ErrorManagerImpl(apiManager, gZipUtil);

        /*
         * Init Utils
         */
        viewUtils = new ViewUtilsImpl();
        layoutTraverserUtil = new LayoutTraverserUtilImpl();

        /*
         * Init all managers requiring Bootstrap
         */
        viewabilityManager = new ViewabilityManagerImpl(viewUtils);
        // The location service, viewability manager and state map are shared by all flow managers
        // created later.
        locationService = new LocationService(logsDispatcher);
        adidToVideoStateMap = new HashMap<>();

        /*
         * add activity lifecycle listener
         */
        this.appContext.registerActivityLifecycleCallbacks(this);
        // Set only after every step above finished, so an exception earlier leaves init able to
        // run again.
        wasInit = true;
    }

    /**
     * API to be called in order to resume tracking activities
     * @param context activity context
     * @param apiKey Client's API Key
     * @param initCallback Initalization status callback
     */
    public void resumeTracking(Context context, String apiKey, DVSDKInitCallback initCallback) {
        /*
         * first init the sdk
         * this method will not initialize the sdk again if it was initialized
         */
        if(!wasInit) {
            // Only the first init applies; if the SDK is already initialized, the callback given
            // here is not stored.
            this.init(context, apiKey, initCallback);
        }

        logsDispatcher.dispatchMessage("resumeTracking call", LogLevel.VERBOSE);

        // This returns early until a bootstrap has been applied, so a fresh instance is
        // initialized here but starts only once its bootstrap arrives.
        if(bootstrapData == null) {
            return;
        }

        /* and run it (if it is not already running) */
        if(!sdkRunning && wasInit) {
            // With bootstrap data present, this turns the running flag back on.
            sdkRunning = true;
        }
    }

    /**
     * API to be called on specific Ad start
     * @param activity
     * @param adView
     */
    public void startMeasuringAd(Activity activity, View adView) {
        // Measures display ads, keyed by the view's hash. Calling again with a view that already
        // has a manager builds nothing and only records that view as detectedView.
        logsDispatcher.dispatchMessage("startMeasuringAd call", LogLevel.VERBOSE);

        if(this.bootstrapData == null) {
            return;
        }

        /*Start measuring only if Ad View is detected*/
        if ((activity != null) && (adView != null)) {
            int adIdHash = adView.hashCode();

            if (!flowManagers.containsKey(adIdHash)) {
                // Each display ad gets its own three single-thread schedulers, all handed to its
                // flow manager.
                ScheduledExecutorService viewableExecutor = Executors.newSingleThreadScheduledExecutor();
                ScheduledExecutorService viewStateExecutor = Executors.newSingleThreadScheduledExecutor();
                ScheduledExecutorService ninetyExecutor = Executors.newSingleThreadScheduledExecutor();

                //create view wrapper
                WeakReference<View> weakPlayerView = new WeakReference<>(adView);
                // The ad view is held weakly, so measuring does not keep it alive.
                ViewWrapper viewWrapper = new ViewWrapper(weakPlayerView, false);

                // A single buckets manager is given to both the viewability thread and the flow
                // manager, so both see the same bucket data.
                DisplayBucketsManagerImpl bucketsManager = new DisplayBucketsManagerImpl(
                        this.appContext,
                        this.bootstrapData,
                        this.apiManager,
                        this.displayBucketsSelector,
                        this.logsDispatcher);

                //Set and Start new Viewability thread
                ViewabilityThread viewabilityThread = new ViewabilityThread(
                        this.bootstrapData,
                        new WeakReference<>(activity),
                        viewWrapper,
                        this.apiManager,
                        bucketsManager,
                        this.viewabilityManager,
                        this.audioManager,
                        this.logsDispatcher,
                        this.errorManager,
                        1000,
                        null,
                        false);

                // Receives the thread, buckets manager and executors built above, plus the shared
                // helpers.
                FlowManager manager = new DisplayFlowManagerImpl(
                        this.appContext,
                        this.locationService,
                        this.apiManager,
                        viewabilityThread,
                        bucketsManager,
                        this.apiKey,
                        this.bootstrapData,
                        viewableExecutor, viewStateExecutor, ninetyExecutor,
                        this.initializedMs,
                        weakPlayerView,
                        new WeakReference<>(activity),
                        this.requestUrlBuilder,
                        this.displayBucketsSelector,
                        this.viewabilityManager,
                        this.logsDispatcher,
                        this.layoutTraverserUtil,
                        this.errorManager,
                        1,
                        null);

                // Stored under the view's hash and then loaded with null, because display ads have
                // no ad id or VAST parameters.
                flowManagers.put(adIdHash, manager);

                manager.load(null);
            }

            // Recorded whether the manager is new or existing; stopMeasuringAd checks views
            // against it.
            detectedView = new WeakReference<>(adView);
        }else{
            // Either argument being null logs this and changes no state.
            logsDispatcher.dispatchMessage("Empty Ad ID ", LogLevel.ERROR);
        }
    }

    /**
     * API to be called on specific Ad stop
     * @param adView
     */
    public void stopMeasuringAd(View adView) {
        logsDispatcher.dispatchMessage("stopMeasuringAd call", LogLevel.VERBOSE);

        if(this.bootstrapData == null) {
            return;
        }
        // While a display view is recorded, only that view or a view with a measured ad is
        // accepted. If the recorded view has been collected, get() returns null and every other
        // view without a measured ad is rejected until startMeasuringAd records a new one.
        if(adView == null || (detectedView != null && detectedView.get() != adView
                && !flowManagers.containsKey(adView.hashCode()))) {
            logsDispatcher.dispatchMessage("Wrong Ad ID ", LogLevel.ERROR);
        } else {
            // An accepted view with no manager still clears detectedView.
            int adIdHash = adView.hashCode();
            if(flowManagers.containsKey(adIdHash)) {
                FlowManager manager = flowManagers.get(adIdHash);
                manager.stop();
                flowManagers.remove(adIdHash);
            }
            // Cleared after a stop, so the restriction described above no longer applies until
            // startMeasuringAd records another view.
            detectedView = null;
        }
    }

    /**
     * API to be called in order to pause tracking activities
     */
    public void stopTracking() {
        logsDispatcher.dispatchMessage("stopTracking call", LogLevel.VERBOSE);

        // Before bootstrap data arrives this returns without unregistering anything, and the
        // instance remains in place.
        if(bootstrapData == null) {
            return;
        }

        // The managers are stopped only when the SDK is running, but the callbacks are
        // unregistered and the instance is cleared either way.
        if(sdkRunning) {
            this.stopFlowManagers();
            sdkRunning = false;
        }

        this.appContext.unregisterActivityLifecycleCallbacks(this);
        // After this, getInstance returns a new instance that needs init and fresh bootstrap data
        // before any ad method does anything.
        clear();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    /*
     * save reference to most current activity
     */
    @Override
    public void onActivityStarted(Activity activity) {
        // Logs through android.util.Log at error level directly, without going through
        // logsDispatcher or its logger mode.
        Log.e("DV", " onActivityStarted "+activity.getClass().getSimpleName());
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /*
     * BootstrapRequestCallback interface methods
     */
    @Override
    public void bootstrapRequestFinished(BootstrapData result) {
        // The receiver exists only when init found the device offline. Nulling it after
        // unregistering means a second result does not unregister it twice.
        this.bootstrapData = result;
        if(null != networkStateReceiver) {
            this.appContext.unregisterReceiver(networkStateReceiver);
            networkStateReceiver = null;
        }

        /* persist the bootstrap data as the last good one */
        SharedPreferences sharedPreferences = this.appContext.getSharedPreferences(DV_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // The data is saved as Gson JSON before the success handling, so later runs have a
        // fallback if their requests fail.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(this.bootstrapData);
        editor.putString(DV_BOOTSTRAP_DATA_KEY, json);
        // apply() commits to memory at once and writes to disk in the background.
        editor.apply();

        this.handleBootstrapReturn();
    }

    @Override
    public void bootstrapRequestFailed(String failureReason) {
        // Trace: failures 1 to 4 give counts 1 to 4, which are below 5 and send a new request;
        // failure 5 gives a count of 5 and takes the fallback branch.
        bootstrapRetryCount++;

        if(bootstrapRetryCount < BOOTSTRAP_MAX_RETRY_COUNT) {
            apiManager.executeBootstrapRequest(apiKey, this);
        } else {
            /* read last good bootstrap data if exists */
            SharedPreferences sharedPreferences = this.appContext.getSharedPreferences(DV_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            Gson gson = new Gson();
            // Uses "" as the default, so an empty result means no bootstrap data was ever saved.
            String json = sharedPreferences.getString(DV_BOOTSTRAP_DATA_KEY, "");

            if(!json.isEmpty()) {
                logsDispatcher.dispatchMessage("TAKING LAST SUCCESSFUL BOOTSTRAP DATA", LogLevel.DEBUG);

                // The parsed object is checked for null before use; if it is null, nothing further
                // happens.
                BootstrapData bootstrapData = gson.fromJson(json, BootstrapData.class);
                if(bootstrapData != null) {
                    this.bootstrapData = bootstrapData;
                    this.handleBootstrapReturn();
                }
            }else {
                /* NO PREVIOUS GOOD BOOTSTRAP -> BAILLING OUT*/
                logsDispatcher.dispatchMessage("NO PREVIOUS BOOTSTRAP DATA - BAILING", LogLevel.DEBUG);
            }
        }
    }
    /*
     * end of BootstrapRequestCallback interface methods
     */

    private String getParamsForEvent(String adid, String event) {
        // Returns "" when there is no VAST map for the ad or no entry for the event, so callers
        // never need to handle a missing key.
        if(null == adVastMap || !adVastMap.containsKey(adid)) {
            return "";
        }

        Map<String, String> assets = adVastMap.get(adid);

        if(!assets.containsKey(event)) {
            return "";
        }

        return assets.get(event);
    }

    /**
     * Only validates the ad id; no further action is taken.
     */
    public void adPlaying(String adid) {
        // Needs bootstrap data, a non-empty id and an existing flow manager, and makes no state
        // change.
        logsDispatcher.dispatchMessage("adPlaying call", LogLevel.VERBOSE);

        if(!assertNonEmptyBootstrap() || !assertNonEmptyAdid( adid)) {
            return;
        }

        if(!assertExistingFlowManager(adid)) {
            return;
        }
    }


    /**
     * Requires the ad to be in the loaded state. It records the started state first, so the pause,
     * quartile and complete calls that follow pass assertAdIdHasStarted.
     */
    public void adStarted(View adView, String adid) {
        logsDispatcher.dispatchMessage("adStarted call", LogLevel.VERBOSE);

        if(!assertNonEmptyBootstrap() || !assertNonEmptyAdid( adid) || !assertNonEmptyPlayerView(adView)) {
            return;
        }

        if(!assertExistingFlowManager(adid)) {
            return;
        }

        if(!assertAdidToVideoStateMap(adid)) {
            return;
        }

        if(!assertAdIdHasLoaded(adid)) {
            return;
        }

        // Stored as an ordinal, matching what the assert helpers decode with fromInteger.
        adidToVideoStateMap.put(adid, FlowStateDefinition.adStartedDef.ordinal());
        int adIdHash = adid.hashCode();
        FlowManager manager = flowManagers.get(adIdHash);
        String vastURLParams = getParamsForEvent(adid, "start");
        WeakReference<View> weakPlayerView = new WeakReference<>(adView);

        //create view wrapper
        ViewWrapper viewWrapper = new ViewWrapper(weakPlayerView, false);

        // This is a fresh video buckets manager for each start. adResumed reuses it later through
        // getBucketsManager.
        VideoBucketsManagerImpl bucketsManager = new VideoBucketsManagerImpl(
                currentActivity,
                this.bootstrapData,
                this.apiManager,
                this.videoBucketsSelector,
                this.logsDispatcher);

        //Set and Start new Viewability thread
        ViewabilityThread viewabilityThread = new ViewabilityThread(
                this.bootstrapData,
                currentActivity,
                viewWrapper,
                this.apiManager,
                bucketsManager,
                this.viewabilityManager,
                this.audioManager,
                this.logsDispatcher,
                this.errorManager,
                2000,
                adid,
                true);

        // The flow manager's thread and buckets manager are replaced before start() is called with
        // the VAST "start" parameters.
        manager.setViewabilityThread(viewabilityThread);
        /* share bucketsManager with the flowManager */
        manager.setBucketsManager(bucketsManager);

        manager.start(adView, vastURLParams);
    }

    /**
     * Only accepted in the loaded state. After adStarted has moved the ad to started, an
     * impression call is logged and dropped.
     */
    public void adImpression(String adid) {
        logsDispatcher.dispatchMessage("adImpression call", LogLevel.VERBOSE);

        if(!assertNonEmptyBootstrap() || !assertNonEmptyAdid( adid)) {
            return;
        }

        if(!assertExistingFlowManager(adid)) {
            return;
        }

        if(!assertAdidToVideoStateMap(adid)) {
            return;
        }

        if(!assertAdIdHasLoaded(adid)) {
            return;
        }

        int adIdHash = adid.hashCode();
        FlowManager flowManager = flowManagers.get(adIdHash);
        flowManager.adImpression();
    }

    /**
     * Only accepted in the started state, and the state is left unchanged. A resume therefore
     * needs a prior adStarted, not just a pause.
     */
    public void adResumed(View adView, String adid) {
        logsDispatcher.dispatchMessage("adResumed call", LogLevel.VERBOSE);

        if(!assertNonEmptyBootstrap()) {
            return;
        }

        if(!assertExistingFlowManager(adid)) {
            return;
        }

        if(!assertAdidToVideoStateMap(adid)) {
            return;
        }

        if(!assertAdIdHasStarted(adid)) {
            return;
        }

        int adIdHash = adid.hashCode();
        FlowManager manager = flowManagers.get(adIdHash);

        WeakReference<View> weakPlayerView = new WeakReference<>(adView);
        ViewWrapper viewWrapper = new ViewWrapper(weakPlayerView, false);

        // Reuses the buckets manager that adStarted stored, so bucket data carries over a pause; a
        // new one is built only if none is set.
        BucketsManager bucketsManager = manager.getBucketsManager();

        if(null == bucketsManager) {
            bucketsManager = new VideoBucketsManagerImpl(
                    currentActivity,
                    this.bootstrapData,
                    this.apiManager,
                    this.videoBucketsSelector,
                    this.logsDispatcher);
        }

        //Set and Start new Viewability thread
        int framesPerSecond = 2000;
        // Built with the same value, ad id and flag that adStarted uses, so the resumed thread is
        // set up like the original.
        ViewabilityThread viewabilityThread = new ViewabilityThread(
                this.bootstrapData,
                currentActivity,
                viewWrapper,
                this.apiManager,
                bucketsManager,
                this.viewabilityManager,
                this.audioManager,
                this.logsDispatcher,
                this.errorManager,
                framesPerSecond,
                adid,
                true);

        /*set viewability and bucketsManager (belonging to the FlowManager) on the FlowManager */
        manager.setViewabilityThread(viewabilityThread);
        manager.setBucketsManager(bucketsManager);

        manager.resumed();
    }

    /**
     * Requires the started state and leaves it unchanged, so adResumed, quartiles and complete
     * stay possible after a pause.
     */
    public void adPaused(String adid) {
        logsDispatcher.dispatchMessage("adPaused call", LogLevel.VERBOSE);

        if(!assertNonEmptyBootstrap() || !assertNonEmptyAdid( adid)) {
            return;
        }

        if(!assertExistingFlowManager(adid)) {
            return;
        }
        if(!assertAdidToVideoStateMap(adid)) {
            return;
        }

        if(!assertAdIdHasStarted(adid)) {
            return;
        }

        int adIdHash = adid.hashCode();
        String vastURLParams = getParamsForEvent(adid, "pause");
        FlowManager manager = flowManagers.get(adIdHash);
        manager.paused(vastURLParams);
    }

    /**
     * Each quartile method checks the same way and forwards the parameters for its VAST event
     * name. None of them changes the state, so repeated calls are all accepted while the ad is
     * started.
     */
    public void adVideoFirstQuartile(String adid) {
        logsDispatcher.dispatchMessage("adVideoFirstQuartile call", LogLevel.VERBOSE);

        if(!assertNonEmptyBootstrap() || !assertNonEmptyAdid( adid)) {
            return;
        }

        if(!assertExistingFlowManager(adid)) {
            return;
        }

        if(!assertAdidToVideoStateMap(adid)) {
            return;
        }

        if(!assertAdIdHasStarted(adid)) {
            return;
        }

        int adIdHash = adid.hashCode();
        String vastURLParams = getParamsForEvent(adid, "firstQuartile");
        FlowManager manager = flowManagers.get(adIdHash);
        manager.firstQuartile(vastURLParams);
    }

    public void adVideoMidpoint(String adid) {
        logsDispatcher.dispatchMessage("adVideoMidpoint call", LogLevel.VERBOSE);

        if(!assertNonEmptyBootstrap() || !assertNonEmptyAdid( adid)) {
            return;
        }

        if(!assertExistingFlowManager(adid)) {
            return;
        }

        if(!assertAdidToVideoStateMap(adid)) {
            return;
        }

        if(!assertAdIdHasStarted(adid)) {
            return;
        }

        int adIdHash = adid.hashCode();
        String vastURLParams = getParamsForEvent(adid, "midpoint");
        FlowManager manager = flowManagers.get(adIdHash);
        manager.midpoint(vastURLParams);
    }

    public void adVideoThirdQuartile(String adid) {
        logsDispatcher.dispatchMessage("adVideoThirdQuartile call", LogLevel.VERBOSE);

        if(!assertNonEmptyBootstrap() || !assertNonEmptyAdid( adid)) {
            return;
        }

        if(!assertExistingFlowManager(adid)) {
            return;
        }

        if(!assertAdidToVideoStateMap(adid)) {
            return;
        }

        if(!assertAdIdHasStarted(adid)) {
            return;
        }

        int adIdHash = adid.hashCode();
        String vastURLParams = getParamsForEvent(adid, "thirdQuartile");
        FlowManager manager = flowManagers.get(adIdHash);
        manager.thirdQuartile(vastURLParams);
    }


    /**
     * Forwards the "complete" parameters and then stops the ad. The manager and state entry are
     * removed, so later events for this id are rejected until adLoaded runs again.
     */
    public void adVideoComplete(String adid) {
        logsDispatcher.dispatchMessage("adVideoComplete call", LogLevel.VERBOSE);

        if(!assertNonEmptyBootstrap() || !assertNonEmptyAdid( adid)) {
            return;
        }

        if(!assertExistingFlowManager(adid)) {
            return;
        }

        if(!assertAdidToVideoStateMap(adid)) {
            return;
        }

        if(!assertAdIdHasStarted(adid)) {
            return;
        }

        int adIdHash = adid.hashCode();
        String vastURLParams = getParamsForEvent(adid, "complete");
        FlowManager manager = flowManagers.get(adIdHash);
        manager.complete(vastURLParams);

        adStopped(adid);
    }

    /**
     * Loaded and started ads are removed here, together with their flow manager and state
     * entry.
     */
    public void adStopped(String adid) {
        logsDispatcher.dispatchMessage("adStopped call", LogLevel.VERBOSE);

        if(!assertNonEmptyBootstrap() || !assertNonEmptyAdid( adid)) {
            return;
        }

        if(!assertExistingFlowManager(adid)) {
            return;
        }

        if(!assertAdidToVideoStateMap(adid)) {
            return;
        }

        // Trace: in the loaded state the first operand is false, so the stop goes ahead without
        // calling the helper. In the started state the helper returns true and the stop goes
        // ahead. In any other state the helper logs and the method returns.
        if(FlowStateDefinition.adLoadedDef.ordinal() != adidToVideoStateMap.get(adid)
                && !assertAdIdHasStarted(adid)) {
            return;
        }

        int adIdHash = adid.hashCode();
        FlowManager manager = flowManagers.get(adIdHash);
        manager.stop();
        flowManagers.remove(adIdHash);
        // Removing the state entry means later adStarted or event calls for this id fail
        // assertAdidToVideoStateMap.
        adidToVideoStateMap.remove(adid);
    }

    /**
     * Mute, linear, duration and volume changes need only an existing flow manager, not a
     * particular state, so they are accepted while the ad is loaded or started.
     */
    public void adMute(String adid) {
        logsDispatcher.dispatchMessage("adMute call", LogLevel.VERBOSE);

        if(!assertNonEmptyBootstrap() || !assertNonEmptyAdid( adid)) {
            return;
        }

        if(!assertExistingFlowManager(adid)) {
            return;
        }

        int adIdHash = adid.hashCode();
        String vastURLParams = getParamsForEvent(adid, "mute");
        FlowManager manager = flowManagers.get(adIdHash);
        manager.mute(vastURLParams);
    }

    public void adLinearChange(String adid) {
        logsDispatcher.dispatchMessage("adLinearChange call", LogLevel.VERBOSE);

        if(!assertNonEmptyBootstrap() || !assertNonEmptyAdid( adid)) {
            return;
        }

        if(!assertExistingFlowManager(adid)) {
            return;
        }

        int adIdHash = adid.hashCode();
        FlowManager manager = flowManagers.get(adIdHash);
        manager.linearChange();
    }

    public void adDurationChange(String adid) {
        logsDispatcher.dispatchMessage("adDurationChange call", LogLevel.VERBOSE);

        if(!assertNonEmptyBootstrap() || !assertNonEmptyAdid( adid)) {
            return;
        }

        if(!assertExistingFlowManager(adid)) {
            return;
        }

        int adIdHash = adid.hashCode();
        FlowManager manager = flowManagers.get(adIdHash);
        manager.durationChange();
    }

    public void adVolumeChange(String adid) {
        logsDispatcher.dispatchMessage("adVolumeChange call", LogLevel.VERBOSE);

        if(!assertNonEmptyBootstrap() ||!assertNonEmptyAdid( adid)) {
            return;
        }

        if(!assertExistingFlowManager(adid)) {
            return;
        }

        int adIdHash = adid.hashCode();
        FlowManager manager = flowManagers.get(adIdHash);
        manager.volumeChange();
    }

    /**
     * Bypasses the flow manager: the event data goes straight to apiManager under the ad id's
     * hash, and the manager's existence is the only gate.
     */
    public void adVideoEvent(String eventName, Dictionary eventData, String adid) {
        logsDispatcher.dispatchMessage("adVideoEvent call", LogLevel.VERBOSE);

        if(!assertNonEmptyBootstrap() || !assertNonEmptyAdid( adid)) {
            return;
        }

        if(!assertExistingFlowManager(adid)) {
            return;
        }

        int adIdHash = adid.hashCode();
        apiManager.executeVideoRequest(adIdHash, eventData);
    }

    public void adLoaded(View adView, DVCallback dvCallback, InputStream vastContent, String adid) {
        logsDispatcher.dispatchMessage("adLoaded call adid "+adid, LogLevel.VERBOSE);

        if(!assertNonEmptyBootstrap()) {
            return;
        }

        if(!assertNonEmptyAdid( adid)) {
            return;
        }

        // VAST parameters are parsed only when a stream is given and the bootstrap mode is
        // advertiser mode.
        if(null != vastContent && bootstrapData.getMode() == ModeDefinition.AdvertiserMode) {
            Map<String,String> vastParams = VastFileReader.GetVastUrlParams(vastContent);
            adVastMap.put(adid, vastParams);
        }

        // Written before the manager check. A repeated adLoaded for an existing ad therefore puts
        // a started ad back into the loaded state, and adStarted must be called again before pause
        // or quartile events are accepted.
        adidToVideoStateMap.put(adid, FlowStateDefinition.adLoadedDef.ordinal());

        int adIdHash = adid.hashCode();

        // On a first load this check fails, logging its debug message, and that is the path that
        // creates the manager.
        if(!assertExistingFlowManager(adid)) {

            // Each video ad gets its own scheduled pool with a core size of three threads.
            ScheduledThreadPoolExecutor playerExecutor = new ScheduledThreadPoolExecutor( 3);
            WeakReference<View> weakPlayerView = new WeakReference<>(adView);
            String vastURLParams = getParamsForEvent(adid, "DV_TAG");

            // Without a "DV_TAG" parameter no manager is created, but the loaded state above stays
            // recorded, so later calls stop at the flow manager check. Unless an earlier adLoaded
            // stored parameters for this id, this is always the outcome outside advertiser mode or
            // when no stream is given.
            if(null == vastURLParams || vastURLParams.isEmpty()) {
                logsDispatcher.dispatchMessage("DV tag was not found in VAST", LogLevel.VERBOSE);
                return;
            }

            FlowManager manager = new VideoFlowManagerImpl(
                    this.appContext,
                    this.locationService,
                    this.apiManager,
                    this.apiKey,
                    this.bootstrapData,
                    playerExecutor,
                    this.initializedMs,
                    weakPlayerView,
                    currentActivity,
                    this.requestUrlBuilder,
                    this.videoBucketsSelector,
                    this.viewabilityManager,
                    this.logsDispatcher,
                    this.layoutTraverserUtil,
                    this.errorManager,
                    1,
                    adid);
            // The manager is stored first, then the caller's callback is registered under the ad
            // id, and then loading starts with the VAST "start" parameters.
            flowManagers.put(adIdHash, manager);
            requestManager.setDVCallback(adid, dvCallback);
            manager.load(getParamsForEvent(adid, "start"));
        }
    }

}
