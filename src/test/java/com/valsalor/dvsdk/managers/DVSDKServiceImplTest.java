package com.valsalor.dvsdk.managers;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvibex.AppTestRunner;
import com.valsalor.dvsdk.DVSDKInitCallback;
import com.valsalor.dvsdk.entities.Log;
import com.valsalor.dvsdk.utils.LogsDispatcherImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.Reference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(AppTestRunner.class)
public class DVSDKServiceImplTest {

    private static void await(BooleanSupplier done, List<String> log) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out, SDK log: " + log);
    }

    /** The messages the SDK logs from now on. */
    private static List<String> sdkLog(Activity activity) {
        List<String> log = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                log.add(((Log) intent.getSerializableExtra(LogsDispatcherImpl.EXTRA_PARAM_LOG)).message);
            }
        }, new IntentFilter("MESSAGE_SENT_NOTIFICATION"));
        return log;
    }

    @Test
    public void displayAdIsMeasuredInTheSessionTheBootstrapOpened() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout adView = new FrameLayout(activity);
        activity.setContentView(adView);
        List<String> log = sdkLog(activity);
        boolean[] initialized = {false};

        DVSDKServiceImpl sdk = DVSDKServiceImpl.getInstance();
        DVSDKInitCallback onInit = () -> initialized[0] = true; // the SDK holds it weakly: keep it until called
        sdk.init(activity, "key-1", onInit);
        await(() -> initialized[0], log);
        Reference.reachabilityFence(onInit);
        sdk.startMeasuringAd(activity, adView);

        RequestService service = Robolectric.setupService(RequestService.class);
        await(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (RequestService.class.getName().equals(i.getComponent().getClassName())) {
                    service.onHandleIntent(i);
                }
            }
            return log.contains("REQUEST MeasureRequest SENT SUCCESSFULLY ");
        }, log);
        sdk.stopMeasuringAd(adView);

        assertTrue(log.toString(), log.contains("BOOTSTRAP SUCCEEDED") && log.contains("VISIT SUCCEEDED " + adView.hashCode()));
    }

    /** A host stops tracking on pause and resumes it on resume: the new instance opens a new session. */
    @Test
    public void trackingResumesAfterItWasStopped() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> log = new CopyOnWriteArrayList<>();
        boolean[] initialized = {false};
        DVSDKInitCallback onInit = () -> initialized[0] = true;
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().stopTracking(); // the session another test left open
        }
        DVSDKServiceImpl.getInstance().init(activity, "key-1", onInit);
        await(() -> initialized[0], log);
        DVSDKServiceImpl.getInstance().stopTracking();

        initialized[0] = false;
        DVSDKServiceImpl.getInstance().resumeTracking(activity, "key-1", onInit);
        await(() -> initialized[0], log);
        Reference.reachabilityFence(onInit);

        assertTrue(DVSDKServiceImpl.isRunning());
        DVSDKServiceImpl.getInstance().stopTracking();
    }

    /** Two display ads are measured on one screen; stopping the first stops it and sends its buckets. */
    @Test
    public void firstOfTwoDisplayAdsStops() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout first = new FrameLayout(activity), second = new FrameLayout(activity);
        FrameLayout screen = new FrameLayout(activity);
        screen.addView(first);
        screen.addView(second);
        activity.setContentView(screen);
        List<String> log = sdkLog(activity);
        boolean[] initialized = {false};
        DVSDKInitCallback onInit = () -> initialized[0] = true;
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().stopTracking(); // the session another test left open
        }
        DVSDKServiceImpl sdk = DVSDKServiceImpl.getInstance();
        sdk.init(activity, "key-1", onInit);
        await(() -> initialized[0], log);
        Reference.reachabilityFence(onInit);
        sdk.startMeasuringAd(activity, first);
        sdk.startMeasuringAd(activity, second);

        sdk.stopMeasuringAd(first);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(log.toString(), log.contains("STARTED DISPLAY BUCKETS REQUEST "));
        sdk.stopTracking();
    }
}
