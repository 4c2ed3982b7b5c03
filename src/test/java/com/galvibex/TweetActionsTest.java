package com.galvibex;

import static com.galvibex.ComposeTest.api;
import static com.galvibex.ComposeTest.await;
import static com.galvibex.ComposeTest.awaitToast;
import static com.galvibex.ComposeTest.latest;
import static com.galvibex.ComposeTest.showing;
import static com.galvibex.ComposeTest.statusOf;
import static com.galvibex.ComposeTest.timeline;
import static com.galvibex.ComposeTest.tweetDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import com.galvibex.activity.ImagePreview;
import com.galvibex.activity.PlixiPreview;
import com.galvibex.misc.PlixiService;
import com.galvibex.model.twitter.Tweet;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Tweet actions from the tweet dialog of the timeline, the previews its links open, against the stand-in. */
@RunWith(AppTestRunner.class)
public class TweetActionsTest {
    @Before
    public void setUp() {
        Fixtures.reset();
        Fixtures.signIn("alice");
    }

    /** Retweet, after the question; a protected user's tweet is refused with the reason. */
    @Test
    public void retweetOnceFromTheTweetDialog() throws Exception {
        GalvibexClient home = timeline();
        retweet(home, "Golden Gate");
        awaitToast(home.getString(R.string.info_retweet_sent));
        assertEquals("RT @dave: Golden Gate in the fog this morning. #sanfrancisco", latest("alice").getString("text"));

        // The error dialog is built afresh: the start has shown it for the expiry date, and Robolectric prepares a
        // managed dialog only when it builds it, where Android prepares it (onPrepareDialog) at every showing.
        home.removeDialog(GalvibexActivity.DIALOG_ERROR);
        retweet(home, "Working on the slides");   // carol's
        await(() -> showing(home.getString(R.string.cant_retweet_protected_tweets) + "\n"));
        assertEquals("RT @dave: Golden Gate in the fog this morning. #sanfrancisco", latest("alice").getString("text"));
    }

    /** Favourite, then the dialog offers to undo it, which removes it again. */
    @Test
    public void favouriteAndUndo() throws Exception {
        GalvibexClient home = timeline();
        Dialog dialog = tweetDialog(home, "Golden Gate");
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonUnFavorite).getVisibility());
        dialog.findViewById(R.id.buttonFavorite).performClick();
        await(() -> favourites().contains("Golden Gate"));

        dialog = tweetDialog(home, "Golden Gate");
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonFavorite).getVisibility());
        dialog.findViewById(R.id.buttonUnFavorite).performClick();
        await(() -> !favourites().contains("Golden Gate"));
    }

    /** Delete is offered for the user's own tweet and removes it; a retweet of it by another user cannot be deleted. */
    @Test
    public void deleteOwnTweet() throws Exception {
        GalvibexClient home = timeline();
        Dialog dialog = tweetDialog(home, "Not yet, let's go");
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonSpam).getVisibility());
        dialog.findViewById(R.id.buttonDelete).performClick();
        assertEquals(home.getString(R.string.info_tweet_deleted), ShadowToast.getTextOfLatestToast());
        assertNull(statusOf("alice", "Not yet, let's go"));
        assertEquals(-1, rowOf(home.getListView(), "Not yet, let's go"));

        home.removeDialog(GalvibexActivity.DIALOG_ERROR);   // built afresh, as in retweetOnceFromTheTweetDialog
        tweetDialog(home, "Trying out the new client").findViewById(R.id.buttonDelete).performClick();   // carol's retweet
        assertTrue(showing(home.getString(R.string.alert_cant_delete_others_tweets) + "\n"));
        assertTrue(rowOf(home.getListView(), "Trying out the new client") >= 0);
    }

    /** Copy to the clipboard, share to another app, answer by direct message. */
    @Test
    public void copyShareAndReplyByDirectMessage() throws Exception {
        GalvibexClient home = timeline();
        tweetDialog(home, "did you see").findViewById(R.id.buttonCopy).performClick();
        String tweet = "@alice did you see the new #coffee place on Oak Street? http://example.org/oak-street";
        assertEquals("@bob" + tweet, ((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        tweetDialog(home, "did you see").findViewById(R.id.buttonShare).performClick();
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("@bob:\n\n" + tweet + "\n\n" + home.getString(R.string.dialog_button_share_text1), share.getStringExtra(Intent.EXTRA_TEXT));

        tweetDialog(home, "did you see").findViewById(R.id.buttonDirect).performClick();
        assertEquals(DirectMessageGroup.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("bob", home.getIPCUsername());
    }

    /** The tweet's links: the user's profile, a search for the hashtag, the page in the browser or in the image preview. */
    @Test
    public void linksOpenProfileSearchBrowserAndImagePreview() throws Exception {
        api("bob", "POST", "statuses/update.json", "status=Sunset+http%3A%2F%2Ftwitpic.com%2Fabc12+%40carol+%23sky");
        GalvibexClient home = timeline();
        assertEquals("[http://twitpic.com/abc12, @carol, #sky]", linkLabels(tweetDialog(home, "Sunset")));

        Intent opened = clickLink(home, "Sunset", 1);
        assertEquals(GalvibexProfile.class.getName(), opened.getComponent().getClassName());
        assertEquals("twitter://com.galvibex.twidroidprofile/carol", home.getIPCUsername());
        opened = clickLink(home, "Sunset", 2);
        assertEquals("#sky", opened.getStringExtra(TwitterSearch.EXTRA_SEARCH_STRING));
        opened = clickLink(home, "Sunset", 0);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://twitpic.com/abc12", opened.getDataString());

        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("enable_inlinewebview2", true).commit();
        opened = clickLink(home, "Sunset", 0);
        assertEquals(ImagePreview.class.getName(), opened.getComponent().getClassName());
        ImagePreview preview = Robolectric.buildActivity(ImagePreview.class, opened).setup().get();
        WebView page = preview.findViewById(R.id.webView);
        await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertEquals("http://twitpic.com/show/large/abc12", shadowOf(page).getLastLoadDataWithBaseURL().historyUrl);
    }

    /** A tweet that is nothing but a link: the tweet dialog still offers the link. */
    @Test
    public void aTweetThatIsOnlyALinkOffersTheLink() throws Exception {
        api("bob", "POST", "statuses/update.json", "status=http%3A%2F%2Fexample.org%2Fonly-a-link");
        GalvibexClient home = timeline();
        assertEquals("[http://example.org/only-a-link]", linkLabels(tweetDialog(home, "only-a-link")));
    }

    /** A lone '#' in a tweet is no link, and the hashtags after it still are. */
    @Test
    public void aLoneHashKeepsTheLaterHashtags() throws Exception {
        api("bob", "POST", "statuses/update.json", "status=Dawn+%23+over+the+%23sea");
        GalvibexClient home = timeline();
        assertEquals("[#sea]", linkLabels(tweetDialog(home, "Dawn")));
    }

    /** A Lockerz (Plixi) photo link opens its preview: the photo, its statistics, a vote (only one) and a comment. */
    @Test
    public void plixiLinkOpensThePreview() throws Exception {
        String link = uploadToPlixi("bob", "bob-pw");
        api("bob", "POST", "statuses/update.json", "status=Harbour+" + link.replace(":", "%3A").replace("/", "%2F"));
        GalvibexClient home = timeline();
        Intent opened = clickLink(home, "Harbour", 0);
        assertEquals(PlixiPreview.class.getName(), opened.getComponent().getClassName());

        PlixiPreview preview = Robolectric.buildActivity(PlixiPreview.class, opened).setup().get();
        WebView page = preview.findViewById(R.id.webView);
        await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertEquals("http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=big&url=" + link, shadowOf(page).getLastLoadDataWithBaseURL().historyUrl);
        preview.findViewById(R.id.tabs_image).performClick();
        Dialog votes = ShadowDialog.getLatestDialog();
        assertEquals("1", ((TextView) votes.findViewById(R.id.plixi_photo_statistics_views)).getText().toString());
        votes.findViewById(R.id.vote_up).performClick();
        awaitToast(preview.getString(R.string.plixi_vote_counted));
        preview.findViewById(R.id.tabs_image).performClick();
        assertEquals("1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.plixi_photo_statistics_votes_up)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.vote_down).performClick();
        awaitToast(preview.getString(R.string.plixi_already_voted));

        ((TextView) preview.findViewById(R.id.updateText)).setText("Lovely light");
        preview.findViewById(R.id.update).performClick();
        await(() -> preview.getListView().getAdapter() != null && preview.getListView().getAdapter().getCount() > 1);
        PlixiService.PlixiComment comment = (PlixiService.PlixiComment) preview.getListView().getAdapter().getItem(1);
        assertEquals("alice: Lovely light", comment.screen_name + ": " + comment.message);
    }

    /** A photo picked from the menu of the user's own live preview becomes the profile image on the service. */
    @Test
    public void livePreviewSendsTheNewProfileImage() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        try (OutputStream out = new FileOutputStream(photo)) { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out); }
        UberSocialActivity.setIPCUsername("alice");   // as showProfile opens it
        LivePreview preview = Robolectric.buildActivity(LivePreview.class).setup().get();
        ListsTest.await(() -> ListsTest.screen(preview).contains("Coffee, code and long walks."));
        ListsTest.menu(preview, "Change profile image");
        shadowOf(preview).receiveResult(shadowOf(preview).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(preview, "com.galvibex.fileProvider", photo)));
        ListsTest.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(preview.getString(R.string.info_profile_image_updated), ShadowToast.getTextOfLatestToast());
        assertFalse(new JSONObject(api("alice", "GET", "users/show.json?screen_name=alice", null)).getBoolean("default_profile_image"));
    }

    /** The actions dialog of a single tweet (as a notification opens it): quote, which opens the tweet box to retweet with a comment. */
    @Test
    public void quoteFromTheSingleTweetsActionsDialog() throws Exception {
        long id = statusOf("bob", "did you see").getLong("id");
        Tweet tweet = UberSocialApplication.getApp().getCachedApi().getTwitterApi().getTweet(id);
        SingleTweetActivity single = Robolectric.buildActivity(SingleTweetActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SingleTweetActivity.class).putExtra(SingleTweetActivity.EXTRA_TWEET, tweet)).setup().get();
        await(() -> single.findViewById(R.id.btnMore) != null && single.findViewById(R.id.btnMore).isShown());
        single.findViewById(R.id.btnMore).performClick();
        ListView actions = ShadowDialog.getLatestDialog().findViewById(R.id.tweet_list);
        shadowOf(actions).populateItems();
        int quote = actions.getAdapter().getCount() - 1;
        while (!single.getString(R.string.dialog_quote).equals(actions.getAdapter().getItem(quote))) quote--;
        actions.getChildAt(quote).performClick();

        SendTweet compose = Robolectric.buildActivity(SendTweet.class, shadowOf(single).getNextStartedActivity()).setup().get();
        TextView box = compose.findViewById(R.id.updateText);
        assertEquals("RT @bob @alice did you see the new #coffee place on Oak Street? example.org/oak-street ", box.getText().toString());
        box.setText("Yes! " + box.getText());
        compose.findViewById(R.id.update).performClick();
        awaitToast(compose.getString(R.string.info_tweet_sent));
        assertEquals("Yes! RT @bob @alice did you see the new #coffee place on Oak Street? example.org/oak-street", latest("alice").getString("text"));
    }

    private static void retweet(GalvibexClient home, String words) {
        tweetDialog(home, words).findViewById(R.id.buttonReTweet).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog sure = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof AlertDialog
                && home.getString(R.string.dialog_are_you_sure).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).findFirst().get();
        ShadowToast.reset();
        sure.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    private static String favourites() {
        try {
            return api("alice", "GET", "favorites/list.json", null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int rowOf(ListView list, String words) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).contains(words)) return i;
        return -1;
    }

    private static String linkLabels(Dialog dialog) {
        LinearLayout links = dialog.findViewById(R.id.links);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < links.getChildCount(); i++)
            if (links.getChildAt(i) instanceof Button) labels.append(labels.length() == 0 ? "" : ", ").append(((Button) links.getChildAt(i)).getText());
        return "[" + labels + "]";
    }

    /** Clicks the n-th link button of the tweet's dialog and returns the activity it starts. */
    private static Intent clickLink(GalvibexClient home, String words, int n) {
        LinearLayout links = tweetDialog(home, words).findViewById(R.id.links);
        for (int i = 0, b = 0; i < links.getChildCount(); i++)
            if (links.getChildAt(i) instanceof Button && b++ == n) links.getChildAt(i).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    /** Uploads a small picture to Lockerz as a user, the way the photo hosts take one; returns its page link. */
    private static String uploadToPlixi(String user, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://tweetphotoapi.com/api/upload.aspx").openConnection();
        c.setDoOutput(true);
        c.setReadTimeout(10000);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        String head = "--XyZ\r\nContent-Disposition: form-data; name=\"username\"\r\n\r\n" + user + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"password\"\r\n\r\n"
                + password + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"media\"; filename=\"a.png\"\r\nContent-Type: image/png\r\n\r\n";
        byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        try (OutputStream out = c.getOutputStream()) {
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(png);
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return xml.replaceFirst("(?s).*<MediaUrl>([^<]+)</MediaUrl>.*", "$1");
        }
    }
}
