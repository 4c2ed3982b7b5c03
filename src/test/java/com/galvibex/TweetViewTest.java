package com.galvibex;

import static com.galvibex.ListsTest.await;
import static com.galvibex.ListsTest.dialogView;
import static com.galvibex.ListsTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import androidx.viewpager.widget.ViewPager;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.model.twitter.Tweet;
import com.velratra.android.ui.ImageCache;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** A tweet's conversation, live preview and single view; the link explorer; TwitterSphere. */
@RunWith(AppTestRunner.class)
public class TweetViewTest {
    private final Set<Thread> earlier = ListsTest.appThreads();

    @Before
    public void setUp() {
        Fixtures.reset();
        Fixtures.signIn("alice");
    }

    @After
    public void tearDown() throws Exception {
        ListsTest.settle(earlier);
    }

    @Test
    public void conversationFromTheTweetMenu() throws Exception {
        GalvibexClient client = tapStoredTweet("Not yet, let's go on Friday.");
        dialogView().findViewById(R.id.buttonViewConv).performClick();
        Activity conversation = ListsTest.open(shadowOf(client).getNextStartedActivity());
        await(() -> screen(conversation).contains("Oak Street"));   // the reply, then the tweet it answers
        assertTrue(screen(conversation).indexOf("Not yet") < screen(conversation).indexOf("Oak Street"));
    }

    @Test
    public void livePreviewOfAListsTweetShowsItsLinkThenItsAuthor() throws Exception {
        ListTimeline list = (ListTimeline) ListsTest.open(ListsTest.screenFor(ListTimeline.class, "/alice/friends"));
        await(() -> screen(list).contains("Oak Street"));
        tap(list.getListView(), "Oak Street");
        Activity preview = ListsTest.open(shadowOf(list).getNextStartedActivity());
        WebView page = preview.findViewById(R.id.webview);
        await(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals("http://example.org/oak-street", shadowOf(page).getLastLoadedUrl());
        preview.findViewById(R.id.show_profile_button).performClick();
        await(() -> screen(preview).contains("Baker by trade"));
        assertTrue(screen(preview).contains("You follow bob"));
    }

    @Test
    public void notificationsTweetOpensItsAuthorsProfile() throws Exception {
        long id = new JSONArray(ListsTest.get("alice", "statuses/user_timeline.json?screen_name=bob")).getJSONObject(0).getLong("id");
        Tweet tweet = UberSocialApplication.getApp().getCachedApi().getTwitterApi().getTweet(id);
        Activity single = ListsTest.open(new Intent(RuntimeEnvironment.getApplication(), SingleTweetActivity.class).putExtra("EXTRA_TWEET", tweet));
        await(() -> screen(single).contains("Oak Street"));
        single.findViewById(R.id.layout_userinfo).performClick();
        Activity profile = ListsTest.open(shadowOf(single).getNextStartedActivity());
        await(() -> screen(profile).contains("Brewing the first #coffee"));
        assertTrue(screen(profile).contains("Baker by trade, tweeter by night."));
        assertTrue(screen(profile).contains("You follow each other"));
    }

    /** The live preview's avatar cache: an avatar that is gone (404) does not hold back the one queued after it. */
    @Test
    public void anAvatarQueuedAfterAGoneOneStillLoads() throws Exception {
        String url = new JSONObject(ListsTest.get("alice", "users/show.json?screen_name=bob")).getString("profile_image_url_https");
        String dir = RuntimeEnvironment.getApplication().getCacheDir() + "/", bob = dir + "bob";
        String gone = dir + "gone";
        for (int i = 0; ((gone.hashCode() ^ gone.hashCode() >>> 16) & 63) != 0; i++) gone = dir + "gone" + i;   // first in the queue's order
        ImageCache.getImage(null, null, gone, url.replaceFirst("/[^/]+_normal", "/gone_normal"), null, 72, false);
        ImageCache.getImage(null, null, bob, url, null, 72, false);
        await(() -> new File(bob).length() > 0);
    }

    /** A tweet's six pictures in the gallery: the first, swiped away and back to, still draws. */
    @Test
    public void galleryPageSwipedAwayAndBackStillDraws() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String form = "media_data=" + URLEncoder.encode(Base64.getEncoder().encodeToString(png.toByteArray()), "UTF-8"), ids = "";
        for (int i = 0; i < 6; i++)
            ids += (i == 0 ? "" : ",") + new JSONObject(BackgroundTest.call("POST", "https://upload.twitter.com/1.1/media/upload.json", "bob", form).substring(4)).getLong("media_id");
        long id = new JSONObject(ListsTest.post("bob", "statuses/update.json", "status=Six+loaves&media_ids=" + ids)).getLong("id");
        Tweet tweet = UberSocialApplication.getApp().getCachedApi().getTwitterApi().getTweet(id);
        Activity single = ListsTest.open(new Intent(RuntimeEnvironment.getApplication(), SingleTweetActivity.class).putExtra("EXTRA_TWEET", tweet));
        ViewPager pager = single.findViewById(R.id.mediaPager);
        await(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        pager.setCurrentItem(5, false);
        ShadowLooper.idleMainLooper();
        pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < pager.getChildCount(); i++) pager.getChildAt(i).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void linkExplorerInLandscapeListsTheStoredTweetsWithLinks() throws Exception {
        ListsTest.post("dave", "statuses/update.json", "status=Fog+report+http%3A%2F%2Fexample.org%2Ffog");
        new TwitterApiPlus(RuntimeEnvironment.getApplication(), 80).updateAllMessages(true);
        ActivityController<GalvibexClient> client = Robolectric.buildActivity(GalvibexClient.class).setup();
        RuntimeEnvironment.setQualifiers("+land");
        client.configurationChange();
        LinkExplorer explorer = (LinkExplorer) ListsTest.open(shadowOf(client.get()).getNextStartedActivity());
        await(() -> screen(explorer).contains("Oak Street"));
        assertTrue(screen(explorer).contains("Fog report"));
        assertTrue(!screen(explorer).contains("Not yet"));   // no link
        tap(explorer.getListView(), "Fog report");
        assertEquals("http://example.org/fog", shadowOf((WebView) explorer.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void linkExplorerWithNothingStored() throws Exception {
        Activity explorer = ListsTest.open(new Intent(RuntimeEnvironment.getApplication(), LinkExplorer.class));
        await(() -> screen(explorer).contains("No tweets"));
    }

    @Test
    public void twitterSphereFromTheGridShowsTheLinksTalkedAbout() throws Exception {
        ListsTest.post("dave", "statuses/update.json", "status=Fog+report+http%3A%2F%2Fexample.org%2Ffog");
        Activity sphere = ListsTest.open(shadowOf(ListsTest.gridItem(7)).getNextStartedActivity());
        WebView page = sphere.findViewById(R.id.webview);
        await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<a href=\"http://example.org/fog\">Fog report (@dave)</a>"));
        assertTrue(html, html.contains("<a href=\"http://example.org/oak-street\">"));
    }

    /** The timeline, showing the tweets the background update stored, with the row that shows the text tapped. */
    static GalvibexClient tapStoredTweet(String text) throws Exception {
        new TwitterApiPlus(RuntimeEnvironment.getApplication(), 80).updateAllMessages(true);
        GalvibexClient client = Robolectric.buildActivity(GalvibexClient.class).setup().get();
        client.sendBroadcast(new Intent("galvibex.broadcast.timeline").setPackage(client.getPackageName()));
        await(() -> screen(client).contains(text));
        tap(client.getListView(), text);
        return client;
    }

    /** Taps the list's row that shows the text. */
    static void tap(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (ListsTest.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no row shows " + text);
    }
}
