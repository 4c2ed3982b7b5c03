package com.renlarix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galvibex.AppTestRunner;
import com.renlarix.sdk.config.ObservableConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class StabilityHelperTest {

    @Test
    public void exceptionsAreReportedWithBreadcrumbsUntilDisabled() {
        StabilityHelper.initialize(RuntimeEnvironment.getApplication(), "2.0");
        StabilityHelper.logAdLoadRequest(new AdInstanceInfo("unit-7", "banner"));
        ObservableConfig config = new ObservableConfig();
        List<Object> events = new ArrayList<>();
        config.addObserver((o, event) -> events.add(event));

        StabilityHelper.logAdErrorException(this, new IllegalStateException("boom"), config, AdError.LOAD_FAILED);

        String report = ShadowLog.getLogsForTag("RenlaRixTelemetry").get(0).msg;
        assertTrue(report, report.contains("release 2.0") && report.contains("loadAd() called") && report.contains("unit-7"));
        assertEquals(List.of(AdError.LOAD_FAILED), events);

        StabilityHelper.disable();
        assertThrows(RuntimeException.class, () -> StabilityHelper.logException(this, new IllegalStateException("later")));
    }
}
