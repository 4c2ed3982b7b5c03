package com.galvibex;

import static com.galvibex.ComposeTest.await;
import static com.galvibex.ComposeTest.showing;
import static com.galvibex.ComposeTest.statusOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.standin.StandInServer;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Outbox: tweets that could not go out wait in the outbox and go when the connection returns; the free build
 * offers neither "send later" nor the outbox list (premium). "Offline" is the stand-in server stopped.
 */
@RunWith(AppTestRunner.class)
public class OutboxTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private TwitterApiPlus api;
    private int account;

    @Before
    public void setUp() {
        Fixtures.reset();
        Fixtures.signIn("alice");
        api = new TwitterApiPlus(app, 50);
        account = api.getAccounts().get(0).getAccount_id();
    }

    /** Lets a sending pass end, so that its guard is cleared before the next test's pass. */
    @After
    public void tearDown() throws Exception {
        await(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        ShadowLooper.idleMainLooper();
    }

    /** Offline, the free build tells of the failure and offers no "send later"; nothing is queued, the text stays. */
    @Test
    public void freeBuildOffersNoSendLaterWhenOffline() throws Exception {
        GalvibexClient home = Robolectric.buildActivity(GalvibexClient.class).setup().get();
        await(() -> showing(home.getString(R.string.alert_version_export) + "\n"));   // the start's expiry check has had its say
        home.findViewById(R.id.tweetbutton).performClick();
        EditText box = home.findViewById(R.id.updateText);
        box.setText("Written on the train");
        StandInServer.stop();
        try {
            home.findViewById(R.id.update).performClick();
            await(() -> showing("Twitter " + home.getString(R.string.alert_connection_failed) + "."));
        } finally {
            StandInServer.start();
        }
        AlertDialog failed = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("Twitter ")).findFirst().get();
        assertEquals(home.getString(R.string.dialogtitle_error), shadowOf(failed).getTitle().toString());
        assertEquals(home.getString(R.string.alert_dialog_ok), failed.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, failed.getButton(Dialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals("Written on the train", box.getText().toString());
        assertEquals(0, api.outboxCount());
    }

    /** Queued tweets (as "send later" stores them) go out when connectivity returns, a reply as a reply; the outbox empties. */
    @Test
    public void queuedTweetsAreSentWhenConnectivityReturns() throws Exception {
        long replyTo = statusOf("bob", "did you see").getLong("id");
        api.sendDeferred(app, 0, account, "Written on the train", false, 0, 0, null);
        api.sendDeferred(app, replyTo, account, "@bob Friday it is", false, 0, 0, null);
        assertEquals(2, api.outboxCount());
        ConnectionAvailableReceiver.register_CONNECTIVITY_CHANGE(app);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> api.outboxCount() == 0);
        assertNotNull(statusOf("alice", "Written on the train"));
        assertEquals(replyTo, statusOf("alice", "Friday it is").getLong("in_reply_to_status_id"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("2 " + app.getString(R.string.messages_have_been_sent),
                shadowOf(notifications).getNotification(TwitterApiPlus.OUTBOX_NOTIFICATIONS).extras.getCharSequence("android.title").toString());
    }

    /** A queued tweet the server refuses (the same text queued twice) stays; the one sent before it leaves the queue. */
    @Test
    public void sentTweetsLeaveTheQueueWhenALaterOneIsRefused() throws Exception {
        api.sendDeferred(app, 0, account, "Written on the train", false, 0, 0, null);
        api.sendDeferred(app, 0, account, "Written on the train", false, 0, 0, null);
        ConnectionAvailableReceiver.register_CONNECTIVITY_CHANGE(app);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> api.outboxCount() == 1);
        assertNotNull(statusOf("alice", "Written on the train"));
    }

    /** A connectivity broadcast while the servers still cannot be reached leaves the queue and waits for the next one. */
    @Test
    public void queueStaysWhileTheServersCannotBeReached() throws Exception {
        api.sendDeferred(app, 0, account, "Written on the train", false, 0, 0, null);
        ConnectionAvailableReceiver.register_CONNECTIVITY_CHANGE(app);
        StandInServer.stop();
        try {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();   // received: no longer watching, the sending task started
            await(() -> watchers() == 1);   // the probe failed: watching again
        } finally {
            StandInServer.start();
        }
        assertEquals(1, api.outboxCount());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> api.outboxCount() == 0);
        assertNotNull(statusOf("alice", "Written on the train"));
    }

    /** A broadcast that comes while a pass that could not reach the servers is still ending keeps the watch, so the next one sends. */
    @Test
    public void broadcastWhileAFailedPassEndsKeepsWatching() throws Exception {
        api.sendDeferred(app, 0, account, "Written on the train", false, 0, 0, null);
        ConnectionAvailableReceiver.register_CONNECTIVITY_CHANGE(app);
        Intent online = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        StandInServer.stop();
        try {
            app.sendBroadcast(online);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < 100 && watchers() == 0; i++) Thread.sleep(50);   // watching again; the pass's end not yet run
            shadowOf((Application) app).getRegisteredReceivers().stream().map(w -> w.getBroadcastReceiver())
                    .filter(r -> r instanceof ConnectionAvailableReceiver.ConnectionObserverReceiver).findFirst().get().onReceive(app, online);
        } finally {
            StandInServer.start();
        }
        ShadowLooper.idleMainLooper();
        app.sendBroadcast(online);
        await(() -> api.outboxCount() == 0);
    }

    private long watchers() {
        return shadowOf((Application) app).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver() instanceof ConnectionAvailableReceiver.ConnectionObserverReceiver).count();
    }

    /** The outbox list is premium: the grid menu shows the upgrade dialog instead. */
    @Test
    public void outboxListShowsTheUpgradeDialogInTheFreeBuild() throws Exception {
        GalvibexClient home = Robolectric.buildActivity(GalvibexClient.class).setup().get();
        home.findViewById(R.id.grid_menu_button).performClick();
        GridView grid = home.findViewById(R.id.gridmenu);
        grid.performItemClick(null, 4, 4);   // another gate first (Manage lists): the dialog then tells the outbox's own message
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        grid.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.dialog_limit_outbox), shadowOf(upgrade).getMessage().toString());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
