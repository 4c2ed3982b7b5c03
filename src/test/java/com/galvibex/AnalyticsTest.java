package com.galvibex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import com.galvibex.activity.ImagePreview;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Crash reporting and analytics as the screens start them, against the stand-in's crash-report host. */
@RunWith(AppTestRunner.class)
public class AnalyticsTest {
    @Before
    public void setUp() {
        Fixtures.reset();
    }

    /**
     * The link preview (opened from a tweet's link) registers the crash reporter, which sends the stack trace that
     * an earlier run saved; the screen's start opens a Flurry session, and showing the link logs its kind.
     */
    @Test
    public void linkPreviewSendsTheSavedCrashAndOpensAFlurrySession() throws Exception {
        File trace = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1.0-1700000000000.stacktrace");
        Files.write(trace.toPath(), "java.lang.IllegalStateException: boom\n\tat com.galvibex.X.y(X.java:1)\n".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(ImagePreview.class, new Intent(RuntimeEnvironment.getApplication(), ImagePreview.class)
                .setData(Uri.parse("http://example.org/oak-street"))).setup();
        // the trace is deleted once the crash-report host has accepted it (kept when the post fails)
        await(() -> trace.exists() || !logged("event #", "/preview/web") ? null : trace);
        assertFalse("the saved trace was not accepted by the crash-report host", trace.exists());
        assertTrue(logged("session start", "ImagePreview"));
        assertTrue(logged("event #", "/preview/web"));   // the link is no photo: shown as a web page
    }

    private static boolean logged(String start, String part) {
        return ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.startsWith(start) && l.msg.contains(part));
    }

    private static <T> T await(Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            T t = found.get();
            if (t != null) return t;
            Thread.sleep(50);
        }
        return null;
    }
}
