/*
 * Drives banner-ad rotation across the AppLovin plugin and, when data collection is enabled, the
 * AdMob plugin. initAds creates the plugins and makes this class their listener.
 * loadAdvertismentUnit or onResume then calls scheduleTimeThread, whose task picks the network
 * whose preference position matches a static cursor and asks it to load. Plugins report back
 * through onSuccess, onFail or onLastCallBackFailed. Each of these either runs the task again at
 * once to try the next network, or schedules it on a shared single-thread executor after the
 * linger time. onPause cancels the pending refresh.
 */
package com.galvibex.advertisements;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.GalvibexCustomization;
import com.galvibex.helper.TimerTaskEx;
import com.galvibex.helper.UberSocialPreferences;
import com.solronex.helper.UCLogger;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ADsController implements AdPluginListener {

    private static final String TAG = "ADsController";
    /**
     * Shared by every controller instance; delayed refreshes run on its one thread, not on the
     * handler's thread.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private static final int MEDIATION_TYPE_WATERFALL = 0;
    private static final int MEDIATION_TYPE_ROUNDROBIN = 1;
    /**
     * Static cursor into the network positions read from prefs; it outlives any one controller and
     * is advanced or reset by the update task.
     */
    private static int currentAdNetworkPosition = 0;
    /**
     * Set by plugins through onAdClicked and cleared in onStart; being static, all instances share
     * it.
     */
    public static boolean adClicked = false;
    /**
     * While false, the update task only sets timeOutDuringInvisibility and returns, so no ad is
     * loaded.
     */
    public boolean isVisible = false;
    public boolean timeOutDuringInvisibility = false;
    UberSocialApplication application;
    private final String PLUGIN_APPLOVIN = "plugin_applovin";
    private final String PLUGIN_VERVE = "plugin_ad_verve";
    private final String PLUGIN_ADMOB = "plugin_ad_admob";
    HashMap<String, BaseAdPlugin> plugins = new HashMap<String, BaseAdPlugin>();
    /**
     * Counts consecutive failures in round-robin mode; reset by onSuccess and whenever a full
     * round has failed.
     */
    AtomicInteger failsCounter = new AtomicInteger(0);
    private final Handler handler;

    private boolean adUpdateEnabled = true;
    /**
     * Holds the result reported through onLastCallBackFailed; in waterfall mode it decides whether
     * the next run advances the cursor or restarts from position 0.
     */
    private boolean lastCallFailed=false;
    /**
     * Guards loadAdvertismentUnit and onResume so neither runs before initAds has created the
     * plugins.
     */
    private boolean adsInitiated = false;
    Context context;

    AdmobPlugin admobPlugin;
    AppLovinPlugin appLovinPlugin;
    AdParams aDParams;
    UberSocialPreferences prefs;
    /**
     * Handle of the pending delayed refresh; it is cancelled before a new task is built and again
     * on pause.
     */
    private ScheduledFuture<?> updateFuture;
    TimerTaskEx adUpdateTask;

    public ADsController(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        // The context must be an Activity, since it is cast here.
        application = UberSocialApplication.getApp((((Activity) context)));
        prefs = UberSocialApplication.getApp((((Activity) context))).getPrefs();
        aDParams = new AdParams(handler, context, application, prefs);
    }

    public void destroy() {
        for (BaseAdPlugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
    }

    /**
     * AppLovin is always registered, but AdMob only when data collection is allowed, so
     * admobPlugin may stay null. Updates start here only if needToStar is true and
     * isInitializedPlugins passes.
     */
    public void initAds(Activity activity, boolean needToStar) {
        this.appLovinPlugin = new AppLovinPlugin(context, aDParams, handler);
        appLovinPlugin.setAdPluginListener(this);
        this.plugins.put(this.PLUGIN_APPLOVIN, appLovinPlugin);

        if(prefs.getDataCollectionEnabled()) {
            admobPlugin = new AdmobPlugin(context, aDParams, handler);
            admobPlugin.setAdPluginListener(this);
            plugins.put(PLUGIN_ADMOB, admobPlugin);
        }

        adsInitiated = true;

        if (needToStar && isInitializedPlugins()) {
            scheduleTimeThread(activity);
        }
    }

    public void loadAdvertismentUnit(final Activity activity) {
        if(!adsInitiated) {
            return;
        }
        // The pro build shows no ads and hides the holder view.
        if (GalvibexCustomization.IS_UBERSOCIAL_PRO) {
            activity.findViewById(R.id.adholder).setVisibility(View.GONE);
        } else {
            if (prefs != null && !prefs.isEnablePremium()) {
                final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                // Target params are built off the main thread. The task scheduled next reads them
                // through getAdvertismentTargetParams, which waits on the same lock while
                // initAdvParams runs. If the map is still null, that task skips the battery and
                // location refresh.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            aDParams.initAdvParams(display);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                scheduleTimeThread(activity);

            }
        }
    }


    @Override
    public void onAdUpdateTask() {
        if (adUpdateTask != null && adUpdateEnabled) {
            adUpdateTask.run();
        }
    }

    @Override
    public void onAdClicked(Boolean isClicked) {
        adClicked = isClicked;
    }

    @Override
    public void onFail(BaseAdPlugin adPlugin) {
        // Decides whether the failed network was the last one to try. In waterfall mode that is
        // when its position equals getMaxPosition. In round-robin mode it is when failsCounter
        // reaches getMaxPosition + 1: with max 1, the second failure in a row ends the round and
        // resets the counter.
        boolean isEndAdNetworks = false;
        if (prefs.getAdMediationType() == MEDIATION_TYPE_WATERFALL) {
            if (adPlugin instanceof AdmobPlugin) {
                if (prefs.getAdMobPos() == prefs.getMaxPosition()) {
                    isEndAdNetworks = true;
                }
            } else {
                if (adPlugin instanceof AppLovinPlugin) {
                    if (prefs.getMopubPos() == prefs.getMaxPosition()) {
                        isEndAdNetworks = true;
                    }
                }
            }
        } else {
            // here start new round
            if (failsCounter.incrementAndGet() == prefs.getMaxPosition() + 1) {
                isEndAdNetworks = true;
                failsCounter.set(0);
            }
        }

        // At the end of the list, the next attempt waits the linger time; otherwise runTask fires
        // at once so the next position is tried without delay. A rejected schedule leaves no
        // refresh pending.
        if (isEndAdNetworks) {
            try {
                updateFuture = worker.schedule(adUpdateTask, application.getPrefs().getAdLingerTimeInMilliseconds(), TimeUnit.MILLISECONDS);
            } catch (ConcurrentModificationException ignore) {
                ignore.printStackTrace();
            } catch (RejectedExecutionException ignore) {

            }
        } else {
            if ((adUpdateTask != null && adUpdateEnabled)) {
                adUpdateTask.runTask();
            }
        }
    }

    @Override
    public void onLastCallBackFailed(BaseAdPlugin adPlugin, Boolean isFail) {
        // Stored before dispatching, so the next runTask in waterfall mode knows whether to
        // advance the cursor.
        lastCallFailed = isFail;
        if (isFail) {
            onFail(adPlugin);
        } else {
            onSuccess(adPlugin);
        }
    }

    public void onResume(Activity activity) {
        UCLogger.d(TAG, "Advertisment start");
        if(!adsInitiated) {
            return;
        }
        // Premium users get neither a plugin resume nor a refresh.
        if (prefs.isEnablePremium() || application.getPrefs().isEnablePremium()) {
            return;
        }

        for (BaseAdPlugin plugin : plugins.values()) {
            plugin.onResume(activity);
        }

        if (isInitializedPlugins()) {
            scheduleTimeThread(activity);
        }
    }

    public void onStart() {
         adClicked=false;
    }


    public void onPause(Activity activity) {
        UCLogger.d(TAG, "Advertisment stop");
        if (prefs.isEnablePremium()) {
            return;
        }

        for (BaseAdPlugin plugin : plugins.values()) {
            plugin.onPause(activity);
        }

        // Interrupting cancel of the pending refresh. Nothing is rescheduled until onResume or
        // loadAdvertismentUnit calls scheduleTimeThread again.
        if (updateFuture != null && !updateFuture.isCancelled() && !updateFuture.isDone()) {
            updateFuture.cancel(true);
        }
    }

    public void stop(Activity activity) {
        for (BaseAdPlugin plugin : plugins.values()) {
            plugin.onStop(activity);
        }
    }

    public void resume(Activity activity) {
        for (BaseAdPlugin plugin : plugins.values()) {
            plugin.onResume(activity);
        }
    }

    /**
     * Replaces the update task: it cancels any pending refresh, builds a new task bound to this
     * activity, and runs it. Repeated calls, as onResume and loadAdvertismentUnit both make,
     * restart the cycle rather than add a second one.
     */
    public void scheduleTimeThread(final Activity activity) {
        if (updateFuture != null && !updateFuture.isCancelled() && !updateFuture.isDone()) {
            updateFuture.cancel(true);
        }

        adUpdateTask = new TimerTaskEx() {
            @Override
            public void runTask() {
                if (!adUpdateEnabled) {
                    return;
                }

                try {
                    // Non-interrupting cancel, so a pending delayed run does not fire right after
                    // this one.
                    if (updateFuture != null && !updateFuture.isCancelled() && !updateFuture.isDone()) {
                        updateFuture.cancel(false);
                    }

                    if (handler != null) {
                        // This Runnable is invoked with run() directly, so it executes on the
                        // thread that called runTask, not through the handler.
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!prefs.isEnablePremium()) {
                                        // Hidden ad area: the missed refresh is flagged and the
                                        // run ends, with no load and nothing rescheduled from this
                                        // path.
                                        if (!isVisible) {
                                            timeOutDuringInvisibility = true;
                                            return;
                                        }

                                        if (aDParams.getAdvertismentTargetParams() != null) {
                                            aDParams.getBatteryLevelForAdvertismentTargeting();
                                            aDParams.getLocationForAdvertismentTargeting(false);
                                        }
                                        Log.i(TAG, "current_country:" + prefs.getLocationCountry());
                                        // Waterfall: after a failure, move to the next position,
                                        // wrapping past getMaxPosition to 0; after a success, go
                                        // back to 0. With max 1, AdMob at 0 and AppLovin at 1, a
                                        // success loads AdMob. A failure then loads AppLovin, and
                                        // a further failure wraps back to AdMob.
                                        if (prefs.getAdMediationType() == MEDIATION_TYPE_WATERFALL) {
                                            if (lastCallFailed) {
                                                currentAdNetworkPosition++;
                                                if (currentAdNetworkPosition > prefs.getMaxPosition()) {
                                                    currentAdNetworkPosition = 0; // reseted to begin
                                                }

                                            } else {
                                                currentAdNetworkPosition = 0;
                                            }
                                            if (prefs.getMopubPos() == currentAdNetworkPosition) {
                                                WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                                                appLovinPlugin.adViewLoadAppLovin(window.getDefaultDisplay(), activity);
                                            }
                                            if (prefs.getAdMobPos() == currentAdNetworkPosition) {
                                                WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                                                // Without an AdMob plugin, its slot is served by
                                                // AppLovin and the cursor is reset to 0.
                                                if (admobPlugin != null) {
                                                    admobPlugin.loadAdmob(window.getDefaultDisplay());
                                                } else {
                                                    currentAdNetworkPosition=0;
                                                    appLovinPlugin.adViewLoadAppLovin(window.getDefaultDisplay(), activity);
                                                }
                                            }
                                        } else {
                                            // Round robin advances on every run whatever the last
                                            // result was, wrapping past getMaxPosition to 0.
                                            currentAdNetworkPosition++;
                                            if (currentAdNetworkPosition > prefs.getMaxPosition()) {
                                                currentAdNetworkPosition = 0; // reseted to begin
                                            }

                                            if (prefs.getMopubPos() == currentAdNetworkPosition) {
                                                WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                                                appLovinPlugin.adViewLoadAppLovin(window.getDefaultDisplay(), activity);
                                            }
                                            if (prefs.getAdMobPos() == currentAdNetworkPosition) {
                                                WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                                                if (admobPlugin != null) {
                                                    admobPlugin.loadAdmob(window.getDefaultDisplay());
                                                } else {
                                                    currentAdNetworkPosition=0;
                                                    appLovinPlugin.adViewLoadAppLovin(window.getDefaultDisplay(), activity);
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    UCLogger.i("MopubException", e.toString());
                                }
                            }
                        }.run();
                    }
                } catch (Exception e) {
                    UCLogger.e("mopub", Log.getStackTraceString(e));
                }
            }
            @Override
            public void run() {
                runTask();
            }
        };

        // The cancel above leaves any earlier future cancelled or done, so this check lets the new
        // task run immediately.
        if (updateFuture == null || updateFuture.isCancelled() || updateFuture.isDone()) {
            adUpdateTask.run();
        }
    }

    @Override
    public void onSuccess(final BaseAdPlugin adPlugin) {
        failsCounter.set(0);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Class-wide lock, so success callbacks from any controller instance swap
                // visibility one at a time.
                synchronized (ADsController.class) {
                    BaseAdPlugin adViews[] = {appLovinPlugin, admobPlugin};
                    for (int i = 0; i < adViews.length; i++) {
                        BaseAdPlugin adView = adViews[i];
                        if (adView != null) {
                            if (!adView.equals(adPlugin)) {
                                adView.setVisible(false);
                            }
                        }
                    }
                    adPlugin.setVisible(true);
                }

                try {
                    updateFuture = worker.schedule(adUpdateTask, application.getPrefs().getAdLingerTimeInMilliseconds(), TimeUnit.MILLISECONDS);
                } catch (ConcurrentModificationException ignore) {
                    ignore.printStackTrace();
                } catch (RejectedExecutionException e) {
                }
            }
        });

    }

    @Override
    public void removeView(FrameLayout view) {

    }

    /**
     * Returns false only when AppLovin is uninitialized and an AdMob plugin exists that is also
     * uninitialized. With AdMob absent, it returns true whatever AppLovin's state.
     */
    private boolean isInitializedPlugins() {
        if(!appLovinPlugin.isInitialized()) {
            if((admobPlugin != null) && (!admobPlugin.isInitialized())) {
                return false;
            }
        }
        return true;
    }
}
