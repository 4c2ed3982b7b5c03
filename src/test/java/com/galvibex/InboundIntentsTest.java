package com.galvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import com.galvibex.activity.DMRecipientChooserActivity;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.service.UpdateReceiver;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** What other apps and Android hand the app - shares, text/twitter broadcasts, twitter.com links, Samsung SNS updates. */
@RunWith(AppTestRunner.class)
public class InboundIntentsTest {
    private static final String SNS_ACTIVITY = "com.sec.android.app.sns.action.UPDATE_ACTIVITY_TWITTER";
    private Application app;

    @Before
    public void setUp() {
        Fixtures.reset();
        app = RuntimeEnvironment.getApplication();
        Fixtures.signIn("alice");
    }

    @Test
    public void sharedTextOpensComposeAndIsTweeted() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared from the browser");
        SendTweet compose = Robolectric.buildActivity(SendTweet.class, share).setup().get();
        EditText box = compose.findViewById(R.id.updateText);
        assertEquals("Shared from the browser ", box.getText().toString());

        compose.findViewById(R.id.update).performClick();
        assertTrue(await(() -> box.getText().length() == 0));
        assertEquals("Tweet sent", ShadowToast.getTextOfLatestToast());
        assertTrue(latestTweetOf("alice").contains("\"text\":\"Shared from the browser\""));
    }

    @Test
    public void sharedImageIsUploadedIntoTheTweet() throws Exception {
        File png = new File(app.getCacheDir(), "shared.png");
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(png)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
        SendTweet compose = Robolectric.buildActivity(SendTweet.class, share).setup().get();

        Dialog caption = ShadowDialog.getLatestDialog();   // caption and account, then the upload
        caption.findViewById(R.id.buttonOk).performClick();
        EditText box = compose.findViewById(R.id.updateText);
        assertTrue(await(() -> box.getText().toString().contains("http://plixi.com/p/")));
        assertEquals("Photo uploaded", ShadowToast.getTextOfLatestToast());
        String link = box.getText().toString().trim();
        HttpURLConnection served = (HttpURLConnection) new URL(link).openConnection();
        assertEquals(200, served.getResponseCode());
    }

    @Test
    public void sharedTextGoesToTheChosenDirectMessageRecipient() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this");
        DMRecipientChooserActivity chooser = Robolectric.buildActivity(DMRecipientChooserActivity.class, share).setup().get();
        AutoCompleteTextView to = chooser.findViewById(R.id.recipient);
        to.setText("bob");
        to.onEditorAction(EditorInfo.IME_ACTION_DONE);

        Intent conversation = shadowOf(app).getNextStartedActivity();
        assertEquals(SingleDirectMessageActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("bob", conversation.getStringExtra(SingleDirectMessageActivity.EXTRA_SCREENNAME));
        assertTrue(chooser.isFinishing());
        SingleDirectMessageActivity dm = Robolectric.buildActivity(SingleDirectMessageActivity.class, conversation).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Look at this", ((EditText) dm.findViewById(R.id.message_edit_text)).getText().toString());   // ready to send
    }

    @Test
    public void textTwitterBroadcastIsTweeted() throws Exception {
        Robolectric.buildActivity(GalvibexClient.class).setup();   // registers the receiver
        app.sendBroadcast(new Intent(Intent.ACTION_SEND).setType("text/twitter").putExtra(Intent.EXTRA_TEXT, "Sent by another app"));
        assertTrue(await(() -> latestTweetOf("alice").contains("\"text\":\"Sent by another app\"")));
    }

    @Test
    public void textTwitterLongerThan140IsRefused() {
        String long141 = "x".repeat(141);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/twitter").putExtra(Intent.EXTRA_TEXT, long141);
        new MessageReceiver().onReceive(app, send);   // refused without an exception, which would end the app
        assertFalse(latestTweetOf("alice").contains(long141));
    }

    @Test
    public void twitterLinksOpenTheProfileOrTheList() {
        Robolectric.buildActivity(GalvibexClient.class, link("http://twitter.com/bob")).setup();
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(GalvibexProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals("/bob", profile.getData().getPath());

        Robolectric.buildActivity(GalvibexClient.class, link("https://twitter.com/alice/friends")).setup();
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(ListTimeline.class.getName(), list.getComponent().getClassName());
        assertEquals("/alice/friends", list.getData().getPath());
    }

    @Test
    public void samsungSnsUpdateFetchesCountsAndTellsTheApp() throws Exception {
        new UpdateReceiver().onReceive(app, new Intent("com.sec.android.app.sns.action.UPDATE_ACTIVITY_FACEBOOK"));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());   // not for Twitter: nothing fetched

        int tweets = UberSocialPreferences.getTweetsCount(app), mentions = UberSocialPreferences.getMentionsCount(app);
        new UpdateReceiver().onReceive(app, new Intent(SNS_ACTIVITY).putExtra(SNS_ACTIVITY, true));
        assertTrue(await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "galvibex.broadcast.timeline".equals(i.getAction()))));
        assertEquals(mentions + 1, UberSocialPreferences.getMentionsCount(app));
        assertEquals(tweets + 4, UberSocialPreferences.getTweetsCount(app));   // the timeline less alice's own tweets
        assertFalse(com.galvibex.misc.TwitterApiPlus.getInstance().DBgetTimeline(-1, 0L, 0).isEmpty());
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("com.android.browser.application_id", "com.android.browser");
    }

    /** The user's newest tweet as the stand-in's API 1.1 renders it. */
    private static String latestTweetOf(String user) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://api.twitter.com/1.1/statuses/user_timeline.json?count=1&screen_name=" + user).openConnection();
            c.setReadTimeout(10000);
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "-pw").getBytes(StandardCharsets.UTF_8)));
            try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    /** An SNS update that carries both Twitter extras runs one update: the app is told once. */
    @Test
    public void samsungSnsUpdateWithBothTwitterExtrasUpdatesOnce() {
        String snsMessage = "com.sec.android.app.sns.action.UPDATE_MESSAGE_TWITTER";
        new UpdateReceiver().onReceive(app, new Intent(SNS_ACTIVITY).putExtra(SNS_ACTIVITY, true).putExtra(snsMessage, true));
        CompletableFuture.runAsync(() -> { }, AsyncTask.SERIAL_EXECUTOR).orTimeout(30, TimeUnit.SECONDS).join();   // after every update task
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "galvibex.broadcast.timeline".equals(i.getAction())).count());
    }
}
