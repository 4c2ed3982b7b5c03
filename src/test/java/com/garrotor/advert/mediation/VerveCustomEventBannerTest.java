package com.garrotor.advert.mediation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.galvibex.AppTestRunner;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class VerveCustomEventBannerTest {

    public static class HostActivity extends Activity implements VerveAdHandler {
        @Override
        public void setVerveActivityListener(VerveActivityListener listener) {
        }
    }

    private final List<String> calls = new ArrayList<>();
    private final CustomEventBannerListener listener = new CustomEventBannerListener() {
        public void onAdFailedToLoad(int errorCode) { calls.add("failed " + errorCode); }
        public void onAdLoaded(View view) { calls.add("loaded"); }
        public void onAdClicked() { calls.add("clicked"); }
        public void onAdLeftApplication() { calls.add("left"); }
    };

    @Test
    public void bannerRequestIsAnsweredNoFillAndOddSizesAreRefused() {
        Activity activity = Robolectric.buildActivity(HostActivity.class).create().get();
        Bundle extras = new Bundle();
        extras.putParcelable("Verve Ad Network", new DFPExtras("news", null));

        new VerveCustomEventBanner().requestBannerAd(activity, listener, "", AdSize.BANNER, null, extras);
        shadowOf(Looper.getMainLooper()).idle();
        new VerveCustomEventBanner().requestBannerAd(activity, listener, "news", new AdSize(100, 100), null, extras);

        assertEquals(List.of("failed 3", "failed 0"), calls);
    }

    @Test
    public void bannerRequestFromANonActivityContextIsAnsweredFailed() {
        Bundle extras = new Bundle();
        extras.putParcelable("Verve Ad Network", new DFPExtras("news", null));

        new VerveCustomEventBanner().requestBannerAd(RuntimeEnvironment.getApplication(), listener, "news", AdSize.BANNER, null, extras);

        assertEquals(List.of("failed 0"), calls);
    }
}
