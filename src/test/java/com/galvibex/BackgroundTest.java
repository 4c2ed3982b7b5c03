package com.galvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.core.app.JobIntentService;
import androidx.core.app.RemoteInput;
import com.galvibex.activity.AccountDialogActivity;
import com.galvibex.broadcast.ServiceActionReceiver;
import com.galvibex.provider.MentionsProvider;
import com.galvibex.service.BootService;
import com.galvibex.service.FavoriteService;
import com.galvibex.service.MuteSyncService;
import com.galvibex.service.ReplyService;
import com.galvibex.service.RetweetService;
import com.galvibex.ui.ImageCache;
import com.galvibex.standin.StandInServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Background update and notifications, the boot receiver: as the alarm, the boot broadcast and a notification's buttons reach them. */
@RunWith(AppTestRunner.class)
public class BackgroundTest {
    private Application app;

    @Before
    public void setUp() {
        Fixtures.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Boot sets the update alarm; its broadcast enqueues the update, which stores alice's mention, notifies it, checks in
     * with the vendor server and enqueues the mute sync, which takes bob's mutes from the server.
     */
    @Test
    public void bootAlarmRunsTheUpdateThatStoresAndNotifiesAMention() throws Exception {
        int bob = Fixtures.signIn("bob").getAccountId();
        post("alice", "Lunch at noon, @bob?");
        call("POST", "https://api.twitter.com/1.1/mutes/users/create.json", "bob", "screen_name=dave");
        new BootService().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        await(() -> shadowOf(am).peekNextScheduledAlarm() != null);
        ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(5 * 60 * 1000L, alarm.interval);

        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        runJob(com.galvibex.service.BackgroundService.class, new Intent());
        try (Cursor c = app.getContentResolver().query(MentionsProvider.CONTENT_URI, null, "deleted=0", null, "id desc")) {
            assertTrue(c.moveToFirst());
            assertEquals("Lunch at noon, @bob?", c.getString(c.getColumnIndex("message")));
        }
        Notification n = awaitNotification("Alice Archer: Lunch at noon, @bob?");
        assertEquals("2 new mention(s)", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(3, n.actions.length);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("CHECKINS", null));

        runJob(MuteSyncService.class, new Intent());
        assertEquals("@dave", com.galvibex.dao.sqlite.TwitterApiPlus.getInstance().getMutedUsers(bob).get(0).screen_name);
    }

    /** The boot broadcast as Android sends it is held open until the alarm is set; the status icon it then shows has a channel. */
    @Test
    public void bootBroadcastLastsUntilTheAlarmIsSetAndItsStatusIconHasAChannel() throws Exception {
        Fixtures.signIn("bob");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_notification_icon", true).commit();
        org.robolectric.util.ReflectionHelpers.setStaticField(com.galvibex.helper.NotificationHelper.class, "instance", null);   // as in the process a boot starts
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(boot).stream().filter(r -> r instanceof BootService).findFirst().get();
        app.sendBroadcast(boot);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        await(() -> shadowOf(am).peekNextScheduledAlarm() != null);
        assertTrue(shadowOf(receiver).wentAsync());
        ShadowBroadcastPendingResult result = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
        assertTrue(result.getFuture().isDone());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = shadowOf(nm).getNotification(R.string.info_new_tweets).getChannelId();
        assertTrue(channel != null && nm.getNotificationChannel(channel) != null);
    }

    /** With two accounts, a mute that has run out on the server and locally is lifted on the server for the account that holds it. */
    @Test
    public void muteSyncLiftsAnExpiredMuteForItsOwnAccount() throws Exception {
        int bob = Fixtures.signIn("bob").getAccountId();
        Fixtures.signIn("dave");
        call("POST", "https://api.twitter.com/1.1/mutes/users/create.json", "bob", "screen_name=alice");
        com.galvibex.dao.sqlite.TwitterApiPlus.getInstance().muteUser("@alice", System.currentTimeMillis() - 1000, null, false, bob);

        new ServiceActionReceiver().onReceive(app, new Intent(ServiceActionReceiver.MUTE_SERVICE_ACTION));
        runJob(MuteSyncService.class, new Intent());
        String muted = call("GET", "https://api.twitter.com/1.1/mutes/users/list.json", "bob", null);
        assertFalse(muted, muted.contains("\"screen_name\":\"alice\""));
        assertTrue(com.galvibex.dao.sqlite.TwitterApiPlus.getInstance().getMutedUsers(bob).isEmpty());
    }

    /** The notification's reply, retweet and like buttons go through ServiceActionReceiver to their services and post on the stand-in. */
    @Test
    public void notificationButtonsReplyRetweetAndLike() throws Exception {
        Fixtures.signIn("bob");
        long id = post("alice", "Lunch at noon, @bob?");
        Notification.Action[] buttons = notifiedMention().actions;
        press(buttons[0], "See you there", ReplyService.class);
        press(buttons[1], null, RetweetService.class);
        press(buttons[2], null, FavoriteService.class);

        String shown = call("GET", "https://api.twitter.com/1.1/statuses/show.json?id=" + id, "bob", null);
        assertTrue(shown, shown.contains("\"favorited\":true") && shown.contains("\"retweeted\":true"));
        String reply = call("GET", "https://api.twitter.com/1.1/statuses/user_timeline.json?screen_name=bob&count=3", "bob", null);
        assertTrue(reply, reply.contains("See you there") && reply.contains("\"in_reply_to_status_id\":" + id));
    }

    /** With full notifications on, a new tweet's notification opens it in SingleTweetActivity. */
    @Test
    public void fullNotificationOpensTheTweet() throws Exception {
        Fixtures.signIn("bob");
        long id = post("alice", "Tea at four");   // the only new tweet: the timeline before it was seen
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_fullnotification", true).putLong("timeline.timestamp", id - 1).commit();
        update();
        android.app.Activity single = ListsTest.open(shadowOf(awaitNotification("Tea at four").contentIntent).getSavedIntent());
        assertEquals(SingleTweetActivity.class, single.getClass());
        ListsTest.await(() -> ListsTest.screen(single).contains("Tea at four"));
    }

    /** With two accounts the retweet button asks which account (AccountDialogActivity); the one chosen retweets. */
    @Test
    public void retweetWithSeveralAccountsAsksForTheAccount() throws Exception {
        Fixtures.signIn("bob");
        int dave = Fixtures.signIn("dave").getAccountId();
        long id = post("alice", "Lunch at noon, @bob?");
        press(notifiedMention().actions[1], null, RetweetService.class);

        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountDialogActivity.class.getName(), asked.getComponent().getClassName());
        AccountDialogActivity dialog = Robolectric.buildActivity(AccountDialogActivity.class, asked).setup().get();
        ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(R.id.buttonBox);
        assertEquals(2, buttons.getChildCount());   // bob and dave
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((TextView) buttons.getChildAt(i)).getText().toString().contains("dave")) buttons.getChildAt(i).performClick();
        }
        assertTrue(dialog.isFinishing());
        runJob(RetweetService.class, new Intent().putExtra(RetweetService.EXTRA_ACCOUNT_ID, dave).putExtra(RetweetService.EXTRA_TWEET_ID, id));
        String shown = call("GET", "https://api.twitter.com/1.1/statuses/show.json?id=" + id, "dave", null);
        assertTrue(shown, shown.contains("\"retweeted\":true"));
    }

    /** A new direct message is notified, and its reply button answers it by DM. */
    @Test
    public void directMessageIsNotifiedAndAnsweredFromItsNotification() throws Exception {
        Fixtures.signIn("bob");
        call("POST", "https://api.twitter.com/1.1/direct_messages/new.json", "alice", "screen_name=bob&text=Running%20late");
        update();
        press(awaitNotification("Running late").actions[0], "No problem", ReplyService.class);
        String dms = call("GET", "https://api.twitter.com/1.1/direct_messages.json", "alice", null);
        assertTrue(dms, dms.contains("\"text\":\"No problem\""));
    }

    /** With background notifications turned off (and an empty outbox) the update removes its own alarm and fetches nothing. */
    @Test
    public void updateWithNotificationsOffRemovesItsAlarm() throws Exception {
        Fixtures.signIn("bob");
        post("alice", "Lunch at noon, @bob?");
        new BootService().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        await(() -> shadowOf(am).peekNextScheduledAlarm() != null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_background_notifications", false).commit();

        update();
        assertEquals(null, shadowOf(am).peekNextScheduledAlarm());
        try (Cursor c = app.getContentResolver().query(MentionsProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** G1: leaving the timeline sets the BackgroundService alarm; the service it starts fetches and notifies the mention. */
    @Test
    public void leavingTheTimelineSchedulesTheOlderBackgroundService() throws Exception {
        Fixtures.signIn("bob");
        post("alice", "Tea later, @bob?");
        Robolectric.buildActivity(GalvibexClient.class).setup().pause();
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(5 * 60 * 1000L, alarm.interval);

        alarm.operation.send();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, started).create();
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(x -> "Tea later, @bob?".equals(String.valueOf(x.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    /** With background notifications off and an empty outbox, the older service removes its alarm and stops itself. */
    @Test
    public void olderBackgroundServiceStopsWhenBackgroundNotificationsAreOff() throws Exception {
        Fixtures.signIn("bob");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_background_notifications", false).commit();
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, new Intent(app, BackgroundService.class)).create();
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /** The notifications' avatar cache: an avatar asked for while another one downloads still reaches its own listener. */
    @Test
    public void anAvatarAskedForWhileAnotherDownloadsReachesItsListener() throws Exception {
        String[] users = {"alice", "dave"}, urls = new String[2];
        Bitmap[] got = new Bitmap[2];
        for (int i = 0; i < 2; i++) urls[i] = new JSONObject(call("GET", "https://api.twitter.com/1.1/users/show.json?screen_name=" + users[i], "bob", null).substring(4)).getString("profile_image_url_https");
        for (int i = 0; i < 2; i++) {
            int at = i;
            ImageCache.getImage(new ImageCache.OnImageLoadedListener() {
                public void onLoaded(Bitmap image) { got[at] = image; }
                public void onFail() { }
            }, app.getCacheDir() + "/" + users[i], urls[i], 72, false, true, true);
        }
        await(() -> got[0] != null && got[1] != null);
    }

    /** The update as the alarm's broadcast runs it, and the notification it posts for the mention. */
    private Notification notifiedMention() throws Exception {
        update();
        return awaitNotification("Lunch at noon, @bob?");
    }

    private void update() throws Exception {
        new ServiceActionReceiver().onReceive(app, new Intent(ServiceActionReceiver.BACKGROUND_SERVICE_ACTION));
        runJob(com.galvibex.service.BackgroundService.class, new Intent());
    }

    /** A notification button pressed (with the text typed into its reply field): its broadcast, then the job it enqueues. */
    private void press(Notification.Action button, String typed, Class<? extends JobIntentService> service) throws Exception {
        Intent pressed = shadowOf(button.actionIntent).getSavedIntent();
        if (typed != null) {
            Bundle results = new Bundle();
            results.putCharSequence("TWEET_KEY_REPLY", typed);
            RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("TWEET_KEY_REPLY").build()}, pressed, results);
        }
        new ServiceActionReceiver().onReceive(app, pressed);
        runJob(service, pressed);
    }

    /** The job enqueued for this service, run as the JobScheduler runs it, with the work it was given. */
    private void runJob(Class<? extends JobIntentService> service, Intent work) throws Exception {
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(js.getAllPendingJobs().stream().anyMatch(job -> job.getService().getClassName().equals(service.getName())));
        js.cancelAll();
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(service).create().get(), work);
        ShadowLooper.idleMainLooper();
    }

    /** The notification (with buttons) that shows this text. */
    private Notification awaitNotification(String text) throws InterruptedException {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.function.Supplier<java.util.Optional<Notification>> find = () -> shadowOf(nm).getAllNotifications().stream()
                .filter(x -> x.actions != null && String.valueOf(x.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith(text)).findFirst();
        await(() -> find.get().isPresent());
        return find.get().get();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static long post(String user, String text) throws Exception {
        String posted = call("POST", "https://api.twitter.com/1.1/statuses/update.json", user,
                "status=" + java.net.URLEncoder.encode(text, "UTF-8"));
        Matcher m = Pattern.compile("\"id\":(\\d+)").matcher(posted);
        assertTrue(posted, m.find());
        return Long.parseLong(m.group(1));
    }

    static String call(String method, String url, String user, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "OAuth oauth_consumer_key=\"key\", oauth_token=\"" + StandInServer.signIn(user)[0] + "\"");
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
