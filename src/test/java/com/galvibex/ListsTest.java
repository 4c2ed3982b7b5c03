package com.galvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A list's tweets from the list dialog and from list links, its members and subscribers; the list manager's gate. */
@RunWith(AppTestRunner.class)
public class ListsTest {
    private final Set<Thread> earlier = appThreads();

    @Before
    public void setUp() {
        Fixtures.reset();
        Fixtures.signIn("alice");
    }

    @After
    public void tearDown() throws Exception {
        settle(earlier);
    }

    @Test
    public void listDialogOpensTheListsTweets() throws Exception {
        GalvibexClient client = gridItem(3);
        assertTrue(texts(dialogView()).contains("You don't have any lists yet."));
        dialogView().findViewById(R.id.buttonRefresh).performClick();
        await(() -> texts(dialogView()).contains("@alice/friends"));
        ((ViewGroup) dialogView().findViewById(R.id.buttonBox)).getChildAt(0).performClick();
        assertEquals("Opening List /alice/friends", ShadowToast.getTextOfLatestToast());

        Activity list = open(shadowOf(client).getNextStartedActivity());
        await(() -> screen(list).contains("Oak Street"));
        assertTrue(screen(list).contains("Working on the slides for Thursday's meetup."));
        assertTrue(screen(list).contains("Retweeted by carol"));   // the members' tweets: bob's, carol's and her retweet
    }

    @Test
    public void twitterComListLinkOpensTheList() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/alice/friends"))
                .putExtra("com.android.browser.application_id", "com.android.browser");
        GalvibexClient client = Robolectric.buildActivity(GalvibexClient.class, link).setup().get();
        Activity list = open(shadowOf(client).getNextStartedActivity());
        await(() -> screen(list).contains("Oak Street"));
    }

    @Test
    public void listLinkInATweetOpensTheList() throws Exception {
        post("bob", "statuses/update.json", "status=Join+%40alice%2Ffriends+today");
        GalvibexClient client = TweetViewTest.tapStoredTweet("Join @alice/friends today");
        withText(dialogView(), "@alice/friends").performClick();
        Activity list = open(shadowOf(client).getNextStartedActivity());
        await(() -> screen(list).contains("Oak Street"));
    }

    @Test
    public void listMenuShowsMembersAndSubscribers() throws Exception {
        ListTimeline list = (ListTimeline) open(screenFor(ListTimeline.class, "/alice/friends"));
        await(() -> screen(list).contains("Oak Street"));
        menu(list, "Members");
        Activity members = open(shadowOf(list).getNextStartedActivity());
        await(() -> screen(members).contains("Carol Chen") && screen(members).contains("Bob Baker"));

        menu(list, "Subscribers");
        Activity subscribers = open(shadowOf(list).getNextStartedActivity());
        await(() -> screen(subscribers).contains("Dave Diaz"));
        assertTrue(!screen(subscribers).contains("Bob Baker"));
    }

    @Test
    public void unknownListIsReportedNotFound() throws Exception {
        open(screenFor(ListTimeline.class, "http://com.galvibex.list/alice/nosuchlist"));
        await(() -> ShadowDialog.getLatestDialog() != null && texts(dialogView()).contains("not found"));
        assertTrue(texts(dialogView()).contains("List /alice/nosuchlist not found"));
    }

    @Test
    public void listManagerNeedsTheProVersion() throws Exception {
        GalvibexClient client = gridItem(4);
        assertTrue(texts(dialogView()).contains("Managing lists is available in the Pro version."));
        assertNull(shadowOf(client).getNextStartedActivity());
    }

    // ---- shared by the screen tests of lists, profiles and tweets ----

    /** The timeline screen with its grid menu's item tapped. */
    static GalvibexClient gridItem(int position) {
        GalvibexClient client = Robolectric.buildActivity(GalvibexClient.class).setup().get();
        client.findViewById(R.id.grid_menu_button).performClick();
        GridView grid = client.findViewById(R.id.gridmenu);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        ShadowLooper.idleMainLooper();
        return client;
    }

    /** Starts the screen the intent names, as Android does. */
    static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The intent that opens the screen, with data. */
    static Intent screenFor(Class<? extends Activity> screen, String data) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).setData(Uri.parse(data));
    }

    /** Runs the main looper while background threads answer, until the condition holds; fails after 8 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 80) fail("timed out waiting");
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The app's plain background threads (new Thread(...)) alive now. */
    static Set<Thread> appThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().matches("Thread-\\d+")).collect(Collectors.toSet());
    }

    /** Lets the threads a test started end, running what they post, so that none reaches the next test's app. */
    static void settle(Set<Thread> earlier) throws InterruptedException {
        await(() -> earlier.containsAll(appThreads()));
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the visible views under a view (list headers and rows included), one a line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                out.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    /** The view under root that shows exactly this text. */
    static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Picks the options-menu item whose title starts so, as the user does; fails when the menu lacks it. */
    static void menu(Activity a, String title) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().startsWith(title)) {
                shadowOf(a).clickMenuItem(menu.getItem(i).getItemId());
                return;
            }
        fail(title + " is not in the menu");
    }

    static String screen(Activity a) { return texts(a.getWindow().getDecorView()); }

    static View dialogView() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** A stand-in API 1.1 call made as the user (HTTP Basic): the answer's body. */
    static String api(String user, String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.twitter.com/1.1/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "-pw").getBytes(StandardCharsets.UTF_8)));
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String get(String user, String path) throws Exception { return api(user, "GET", path, null); }

    static String post(String user, String path, String form) throws Exception { return api(user, "POST", path, form); }
}
