package com.galvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.NotificationHelper;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.provider.TweetProvider;
import com.galvibex.service.BootService;
import com.galvibex.service.StreamingService;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Streaming, started as the boot receiver starts it when background streaming is on, against the stand-in's user stream. */
@RunWith(AppTestRunner.class)
public class StreamingTest {
    private Application app;

    @Before
    public void setUp() {
        Fixtures.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Boot starts and binds StreamingService, which connects bob's user stream; alice's new tweet comes down it, stored and notified. */
    @Test
    public void bootStartsTheStreamThatStoresAndNotifiesNewTweets() throws Exception {
        ServiceController<StreamingService> service = startedAtBoot(ConnectivityManager.TYPE_WIFI);
        try {
            TwitterAccount bob = TwitterApiPlus.getInstance().getAccount();
            BackgroundTest.await(() -> service.get().isStreamingActive(bob));

            BackgroundTest.post("alice", "Streaming now, are you there?");
            BackgroundTest.await(() -> count("message = 'Streaming now, are you there?'") == 1);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            BackgroundTest.await(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(
                    n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith("Streaming now, are you there?")));
        } finally {
            service.destroy();   // ends the stream: the service keeps its streams in a static map
        }
    }

    /** Tweets written in emoji come down the stream whole, wherever the stream's reads cut them. */
    @Test
    public void streamedTweetsKeepTheirCharacters() throws Exception {
        ServiceController<StreamingService> service = startedAtBoot(ConnectivityManager.TYPE_WIFI);
        try {
            TwitterAccount bob = TwitterApiPlus.getInstance().getAccount();
            BackgroundTest.await(() -> service.get().isStreamingActive(bob));

            String[] texts = new String[4];
            for (int i = 0; i < texts.length; i++) {   // each a byte longer: the reads cut them at different places
                texts[i] = "Sunny" + "!".repeat(i) + " " + "\uD83C\uDF1E\uD83C\uDF0A".repeat(130);
                BackgroundTest.post("alice", texts[i]);
            }
            for (String text : texts) {
                BackgroundTest.await(() -> count("message = '" + text + "'") == 1);
            }
        } finally {
            service.destroy();
        }
    }

    /** Streams run on Wi-Fi only: started on a mobile network, the stream connects when Wi-Fi comes. */
    @Test
    public void offWifiTheStreamWaitsForWifi() throws Exception {
        ServiceController<StreamingService> service = startedAtBoot(ConnectivityManager.TYPE_MOBILE);
        try {
            TwitterAccount bob = TwitterApiPlus.getInstance().getAccount();
            ShadowLooper.idleMainLooper();   // bound: the stream is set up, and waits
            assertFalse(service.get().isStreamingActive(bob));

            network(ConnectivityManager.TYPE_WIFI);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            BackgroundTest.await(() -> service.get().isStreamingActive(bob));
        } finally {
            service.destroy();
        }
    }

    /** A conversation opened after another one was closed: its stream stops when streaming is turned off and the conversation shown again. */
    @Test
    public void aLaterConversationStopsItsStreamWhenStreamingIsTurnedOff() throws Exception {
        conversationStopsItsStreamWhenStreamingIsTurnedOff(true);
    }

    /** A conversation still open after a later one was closed: its stream stops when streaming is turned off and it is shown again. */
    @Test
    public void anEarlierConversationStopsItsStreamAfterALaterOneClosed() throws Exception {
        conversationStopsItsStreamWhenStreamingIsTurnedOff(false);
    }

    /** alice's conversation from a message's notification, another one opened and closed before it (off Wi-Fi) or after it. */
    private void conversationStopsItsStreamWhenStreamingIsTurnedOff(boolean otherClosedBefore) throws Exception {
        Fixtures.signIn("alice");
        network(ConnectivityManager.TYPE_MOBILE);
        ServiceController<StreamingService> service = Robolectric.buildService(StreamingService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamingService.class), service.get().onBind(null));
        ActivityController<SingleDirectMessageActivity> shown = null;
        try {
            List<DirectMessage> received = TwitterApiPlus.getInstance(app).UpdateAllDirectMessages(0);
            Intent tap = shadowOf(NotificationHelper.getIntentforType(app, NotificationHelper.NOTIFICATION_TYPE.DM, received.get(0), false)).getSavedIntent();
            if (otherClosedBefore) Robolectric.buildActivity(SingleDirectMessageActivity.class, tap).setup().destroy();

            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_streaming_on_wifi", true).commit();
            network(ConnectivityManager.TYPE_WIFI);
            shown = Robolectric.buildActivity(SingleDirectMessageActivity.class, tap).setup();
            TwitterAccount alice = TwitterApiPlus.getInstance().getAccount();
            BackgroundTest.await(() -> service.get().isStreamingActive(alice));
            if (!otherClosedBefore) Robolectric.buildActivity(SingleDirectMessageActivity.class, tap).setup().pause().stop().destroy();

            shown.pause().stop();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_streaming_on_wifi", false).commit();
            shown.restart().resume();
            BackgroundTest.await(() -> !service.get().isStreamingActive(alice));
        } finally {
            if (shown != null) shown.pause().stop().destroy();
            service.destroy();
        }
    }

    /** bob signed in with background streaming on; the boot broadcast, and the service Android creates for its start and binding. */
    private ServiceController<StreamingService> startedAtBoot(int networkType) throws Exception {
        Fixtures.signIn("bob");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_streaming_on_wifi", true).putBoolean("pref_streaming_bg_streaming", true).commit();
        network(networkType);
        ServiceController<StreamingService> service = Robolectric.buildService(StreamingService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamingService.class), service.get().onBind(null));
        new BootService().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        BackgroundTest.await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(StreamingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.startCommand(0, 1);
        return service;
    }

    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private int count(String where) {
        try (Cursor c = app.getContentResolver().query(TweetProvider.CONTENT_URI, null, where, null, null)) {
            return c.getCount();
        }
    }
}
