package com.galvibex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import com.galvibex.activity.TwitlongerViewer;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.standin.StandInServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Compose: the tweet box of the timeline with its tweet dialog, SendTweet with the plug-ins and the photo and
 * video hosts, SendDirect; against the stand-in server. The helpers at the end serve TweetActionsTest and OutboxTest.
 */
@RunWith(AppTestRunner.class)
public class ComposeTest {
    @Before
    public void setUp() {
        Fixtures.reset();
    }

    /** The counter, a link shortened by the shorten button, a place from a plug-in, a photo: the tweet posted with them. */
    @Test
    public void tweetBoxPostsTheTweetWithItsShortenedLinkAndLocation() throws Exception {
        Fixtures.signIn("alice");
        GalvibexClient home = Robolectric.buildActivity(GalvibexClient.class).setup().get();
        home.findViewById(R.id.tweetbutton).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.tweetentrybox).getVisibility());
        EditText box = home.findViewById(R.id.updateText);
        box.setText("Look at http://example.org/a/rather/long/path/to/the/page");
        assertEquals("83", text(home, R.id.charsleft));

        home.findViewById(R.id.shorten).performClick();
        await(() -> box.getText().toString().startsWith("Look at http://tinyurl.com/"));
        home.findViewById(R.id.photo).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals("application/galvibex-plugin.get", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("latitude", 52.5).putExtra("longitude", 13.4));
        assertEquals(home.getString(R.string.info_location_added_to_tweet), ShadowToast.getTextOfLatestToast());
        attachFromGallery(home);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        await(() -> box.getText().toString().contains(" http://plixi.com/p/"));
        String sent = box.getText().toString();

        home.findViewById(R.id.update).performClick();
        awaitToast(home.getString(R.string.info_tweet_sent));
        assertEquals("", box.getText().toString());
        JSONObject tweet = latest("alice");
        assertEquals(sent, tweet.getString("text"));
        assertEquals("[52.5,13.4]", tweet.getJSONObject("geo").getJSONArray("coordinates").toString());
        assertTrue(get("http://" + sent.substring(sent.indexOf("tinyurl.com"))).startsWith("301 http://example.org/a/rather/long"));
    }

    /** Reply, reply to all (without the user's own name) and retweet with comment fill the box; the reply is sent as one. */
    @Test
    public void tweetDialogRepliesToTheTweet() throws Exception {
        Fixtures.signIn("alice");
        api("bob", "POST", "statuses/update.json", "status=%40alice+%40carol+lunch+at+noon%3F");
        GalvibexClient home = timeline();
        EditText box = home.findViewById(R.id.updateText);
        tweetDialog(home, "lunch at noon?").findViewById(R.id.buttonReplyAll).performClick();
        assertEquals("@bob  @carol ", box.getText().toString());
        tweetDialog(home, "lunch at noon?").findViewById(R.id.buttonReTweetwithComment).performClick();
        assertEquals("RT @bob @alice @carol lunch at noon? ", box.getText().toString());

        tweetDialog(home, "did you see").findViewById(R.id.buttonReply).performClick();
        assertEquals("@bob ", box.getText().toString());
        box.append("Friday works");
        home.findViewById(R.id.update).performClick();
        awaitToast(home.getString(R.string.info_tweet_sent));
        JSONObject reply = latest("alice");
        assertEquals("@bob Friday works", reply.getString("text"));
        assertEquals(statusOf("bob", "did you see").getLong("id"), reply.getLong("in_reply_to_status_id"));
    }

    /** Over 140 characters the tweet is refused and marked; Twitlonger shortens it, and its viewer shows the whole text. */
    @Test
    public void tooLongTweetIsRefusedAndGoesOutThroughTwitlonger() throws Exception {
        Fixtures.signIn("alice");
        GalvibexClient home = Robolectric.buildActivity(GalvibexClient.class).setup().get();
        home.findViewById(R.id.tweetbutton).performClick();
        EditText box = home.findViewById(R.id.updateText);
        StringBuilder words = new StringBuilder("A long story:");
        for (int i = 1; i <= 30; i++) words.append(" part").append(i);
        String story = words.toString();
        box.setText(story);
        assertEquals("" + (140 - story.length()), text(home, R.id.charsleft));

        home.findViewById(R.id.update).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(140, box.getText().getSpanStart(box.getText().getSpans(0, box.length(), ForegroundColorSpan.class)[0]));
        AlertDialog ask = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof AlertDialog
                && home.getString(R.string.twitlonger_shorten_text).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).findFirst().get();
        assertFalse(latest("alice").getString("text").startsWith("A long story"));

        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> box.getText().toString().contains("http://tl.gd/"));
        String shortened = box.getText().toString();
        assertTrue(shortened, shortened.length() <= 140 && shortened.startsWith("A long story: part1 part2"));
        home.findViewById(R.id.update).performClick();
        awaitToast(home.getString(R.string.info_tweet_sent));
        assertEquals(shortened, latest("alice").getString("text"));

        Uri link = Uri.parse(shortened.substring(shortened.indexOf("http://tl.gd/")));
        TwitlongerViewer viewer = Robolectric.buildActivity(TwitlongerViewer.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        await(() -> story.equals(text(viewer, R.id.webView)));
    }

    /** Two characters or fewer are not sent. */
    @Test
    public void tweetOfTwoCharactersIsNotSent() throws Exception {
        Fixtures.signIn("alice");
        GalvibexClient home = Robolectric.buildActivity(GalvibexClient.class).setup().get();
        home.findViewById(R.id.tweetbutton).performClick();
        EditText box = home.findViewById(R.id.updateText);
        box.setText(" ok ");
        home.findViewById(R.id.update).performClick();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(null, ShadowToast.getLatestToast());
        assertEquals(" ok ", box.getText().toString());
        assertEquals("@bob Not yet, let's go on Friday.", latest("alice").getString("text"));
    }

    /** A photo from the gallery plug-in: captioned, uploaded to the photo host the settings name, its link tweeted. */
    @Test
    public void sendTweetUploadsThePhotoFromTheGalleryPlugin() throws Exception {
        Fixtures.signIn("alice");
        SendTweet compose = Robolectric.buildActivity(SendTweet.class, new Intent(RuntimeEnvironment.getApplication(), SendTweet.class)).setup().get();
        EditText box = compose.findViewById(R.id.updateText);
        box.setText("The harbour");
        attachFromGallery(compose);

        Dialog caption = ShadowDialog.getLatestDialog();
        assertEquals("The harbour", ((EditText) caption.findViewById(R.id.caption)).getText().toString());
        caption.findViewById(R.id.buttonOk).performClick();
        await(() -> box.getText().toString().startsWith("The harbour http://plixi.com/p/"));
        assertEquals(compose.getString(R.string.photo_uploaded), ShadowToast.getTextOfLatestToast());
        String link = box.getText().toString().substring(12);

        compose.findViewById(R.id.update).performClick();
        awaitToast(compose.getString(R.string.info_tweet_sent));
        assertTrue(compose.isFinishing());
        assertEquals("The harbour " + link, latest("alice").getString("text"));
        byte[] served = bytes(link);   // the photo as the app posts it: decoded and sent again as a JPEG
        assertEquals("ffd8", String.format("%02x%02x", served[0], served[1]));
    }

    /** With another service's account selected, the photo goes to the photo host as the default Twitter account. */
    @Test
    public void sendTweetUploadsThePhotoAsTheTwitterAccountForAnotherServicesAccount() throws Exception {
        new TwitterAccount("erin", "erin-pw", "identi.ca/api", false, false, 0, null, null, false).save(TwitterApiPlus.init(RuntimeEnvironment.getApplication()));
        Fixtures.signIn("alice");   // the default account; the free build lists the first one stored, erin's
        SendTweet compose = Robolectric.buildActivity(SendTweet.class, new Intent(RuntimeEnvironment.getApplication(), SendTweet.class)).setup().get();
        EditText box = compose.findViewById(R.id.updateText);
        box.setText("The harbour");
        attachFromGallery(compose);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        await(() -> box.getText().toString().startsWith("The harbour http://plixi.com/p/"));
    }

    /** The photo button pressed, and a photo picked in the gallery plug-in it offers: handed back to the screen. */
    private static void attachFromGallery(Activity screen) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "harbour.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (OutputStream out = new FileOutputStream(photo)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        screen.findViewById(R.id.photo).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        GalleryPicker gallery = Robolectric.buildActivity(GalleryPicker.class, (Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).setup().get();
        Intent system = shadowOf(gallery).getNextStartedActivity();
        shadowOf(gallery).receiveResult(system, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(app, "com.galvibex.fileProvider", photo)));
        assertTrue(gallery.isFinishing());
        shadowOf(screen).callOnActivityResult(chooser.requestCode, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
    }

    /** A video from the recorder plug-in goes to the video host the settings name, and its link into the tweet. */
    @Test
    public void sendTweetUploadsTheVideoFromTheRecorderPlugin() throws Exception {
        Fixtures.signIn("alice");
        Context app = RuntimeEnvironment.getApplication();
        MediaStoreProvider.file = new File(app.getCacheDir(), "recording.3gp");
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        SendTweet compose = Robolectric.buildActivity(SendTweet.class, new Intent(app, SendTweet.class)).setup().get();
        EditText box = compose.findViewById(R.id.updateText);
        box.setText("Waves");
        compose.findViewById(R.id.photo).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(compose).getNextStartedActivityForResult();

        PluginVideoRecorder recorder = Robolectric.buildActivity(PluginVideoRecorder.class, (Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).setup().get();
        Intent camera = shadowOf(recorder).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        byte[] video = "\0\0\0\030ftyp3gp4 a recorded clip".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(MediaStoreProvider.file.toPath(), video);   // what the camera writes to EXTRA_OUTPUT
        shadowOf(recorder).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shadowOf(recorder).getResultIntent().getData());
        shadowOf(compose).callOnActivityResult(chooser.requestCode, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());

        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        await(() -> box.getText().toString().startsWith("Waves http://yfrog.com/"));
        String link = box.getText().toString().substring(6);
        assertArrayEquals(video, bytes(link));
    }

    /** A tweet box opened for a reply (as the notifications and the newer tweet dialogs open it) sends a reply. */
    @Test
    public void sendTweetOpenedForAReplySendsOne() throws Exception {
        Fixtures.signIn("alice");
        long replyTo = statusOf("bob", "did you see").getLong("id");
        Context app = RuntimeEnvironment.getApplication();
        SendTweet compose = Robolectric.buildActivity(SendTweet.class, new Intent(app, SendTweet.class)
                .putExtra("EXTRA_REPLY_STATUS_ID", replyTo).putExtra(Intent.EXTRA_TEXT, "@bob")).setup().get();
        EditText box = compose.findViewById(R.id.updateText);
        assertEquals("@bob ", box.getText().toString());
        box.append("on my way");
        compose.findViewById(R.id.update).performClick();
        awaitToast(compose.getString(R.string.info_tweet_sent));
        JSONObject reply = latest("alice");
        assertEquals("@bob on my way", reply.getString("text"));
        assertEquals(replyTo, reply.getLong("in_reply_to_status_id"));
    }

    /** A direct message to the recipient the intent names; without one nothing is sent. */
    @Test
    public void sendDirectSendsTheMessageAndWantsARecipient() throws Exception {
        Fixtures.signIn("alice");
        Context app = RuntimeEnvironment.getApplication();
        SendDirect direct = Robolectric.buildActivity(SendDirect.class, new Intent(app, SendDirect.class)).setup().get();
        ((EditText) direct.findViewById(R.id.updateText)).setText("See you at 10");
        direct.findViewById(R.id.send).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.send_direct_recipient_info_not_set), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.send_direct_recipient_needed), text(direct, R.id.statusmessage));

        direct = Robolectric.buildActivity(SendDirect.class, new Intent(app, SendDirect.class).putExtra("com.galvibex.extra.TO", "bob")).setup().get();
        ((EditText) direct.findViewById(R.id.updateText)).setText("See you at 10");
        direct.findViewById(R.id.send).performClick();
        awaitToast(app.getString(R.string.dm_message_sent));
        assertTrue(direct.isFinishing());
        JSONObject dm = new JSONArray(api("bob", "GET", "direct_messages.json?count=1", null)).getJSONObject(0);
        assertEquals("See you at 10", dm.getString("text"));
        assertEquals("alice", dm.getString("sender_screen_name"));
    }

    /** Too short a message is not sent, and delete shortens one over the limit; the next press of send sends it. */
    @Test
    public void sendDirectAfterTooShortAndTooLongMessages() throws Exception {
        Fixtures.signIn("alice");
        Context app = RuntimeEnvironment.getApplication();
        SendDirect direct = Robolectric.buildActivity(SendDirect.class, new Intent(app, SendDirect.class).putExtra("com.galvibex.extra.TO", "bob")).setup().get();
        EditText box = direct.findViewById(R.id.updateText);
        box.setText("k");
        direct.findViewById(R.id.send).performClick();
        box.setText("x".repeat(141));
        box.setSelection(141);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(140, box.length());
        box.setText("See you at 10");
        direct.findViewById(R.id.send).performClick();
        awaitToast(app.getString(R.string.dm_message_sent));
        assertEquals("See you at 10", new JSONArray(api("bob", "GET", "direct_messages.json?count=1", null)).getJSONObject(0).getString("text"));
    }

    /** With GPS on but no location known yet, the tweet goes out without coordinates. */
    @Test
    public void sendTweetWithGpsOnAndNoLocationHasNoCoordinates() throws Exception {
        Fixtures.signIn("alice");
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableGPS", true).commit();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SendTweet compose = Robolectric.buildActivity(SendTweet.class, new Intent(app, SendTweet.class)).setup().get();
        ((EditText) compose.findViewById(R.id.updateText)).setText("No fix yet");
        compose.findViewById(R.id.update).performClick();
        awaitToast(compose.getString(R.string.info_tweet_sent));
        JSONObject tweet = latest("alice");
        assertEquals("No fix yet", tweet.getString("text"));
        assertTrue(tweet.isNull("geo"));
    }

    /** Android's media store, which a device has: inserts get a row id, and every row reads the one file given. */
    public static class MediaStoreProvider extends ContentProvider {
        static File file;
        private long rows;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return new MatrixCursor(new String[] {"_id"}); }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 1; }
        @Override public String getType(Uri uri) { return "video/3gpp"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    // ---- helpers (also used by TweetActionsTest and OutboxTest) ----

    /**
     * The timeline with the tweets the background update stored, shown as its broadcast shows them; once the start's
     * expiry check has shown its dialog (the error dialog, built once).
     */
    static GalvibexClient timeline() throws Exception {
        new TwitterApiPlus(RuntimeEnvironment.getApplication(), 80).updateAllMessages(true);
        GalvibexClient home = Robolectric.buildActivity(GalvibexClient.class).setup().get();
        await(() -> showing(home.getString(R.string.alert_version_export) + "\n"));
        home.sendBroadcast(new Intent("galvibex.broadcast.timeline").setPackage(home.getPackageName()));
        await(() -> home.getListView().getAdapter().getItem(0) instanceof TwitterApiWrapper.Tweet);
        return home;
    }

    /** Clicks the timeline row whose text contains the words and returns the tweet dialog it opens. */
    static Dialog tweetDialog(GalvibexActivity screen, String words) {
        screen.removeDialog(GalvibexActivity.DIALOG_TWEET);
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof TwitterApiWrapper.Tweet && ((TwitterApiWrapper.Tweet) row).getText().contains(words)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row with " + words);
    }

    /** Whether a dialog with this message is showing. */
    static boolean showing(String message) {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && d.isShowing()
                && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void awaitToast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The user's newest tweet on the stand-in. */
    static JSONObject latest(String user) throws Exception {
        return new JSONArray(api(user, "GET", "statuses/user_timeline.json?count=1", null)).getJSONObject(0);
    }

    /** The user's tweet on the stand-in whose text contains the words. */
    static JSONObject statusOf(String user, String words) throws Exception {
        JSONArray tweets = new JSONArray(api(user, "GET", "statuses/user_timeline.json?count=50", null));
        for (int i = 0; i < tweets.length(); i++) if (tweets.getJSONObject(i).getString("text").contains(words)) return tweets.getJSONObject(i);
        return null;
    }

    /** A call to the stand-in's Twitter API 1.1 as the user. */
    static String api(String user, String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.twitter.com/1.1/" + path).openConnection();
        c.setReadTimeout(10000);
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "OAuth oauth_token=\"" + StandInServer.signIn(user)[0] + "\"");
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What a link on the stand-in answers: its status and redirect, without following it. */
    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setReadTimeout(10000);
        return c.getResponseCode() + " " + c.getHeaderField("Location");
    }

    static byte[] bytes(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
    }
}
