package com.galvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.standin.StandInServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Reading jobs: the home timeline, mentions, favourites and follower requests, each reached the way
 * its user reaches it from GalvibexClient (dock, grid menu), against the stand-in server.
 */
@RunWith(AppTestRunner.class)
public class TimelinesTest {
    private final Set<Thread> earlier = ListsTest.appThreads();

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    /** The expiry date in updateTweets has passed: opening the timeline shows the expiry dialog and fetches nothing. */
    @Test
    public void homeTimelineShowsTheExpiryDialogAndFetchesNothing() throws Exception {
        Fixtures.signIn("alice");
        GalvibexClient home = launch();
        String expired = home.getString(R.string.alert_version_export);
        assertNotNull(await(() -> dialog(expired)));
        assertEquals(0, TwitterApiPlus.getInstance().DBgetTimeline(-1, -1, -1).size());
        assertEquals(List.of(), rows(home));
    }

    /** Tweets the background update stored show in the timeline when the update's broadcast reaches it. */
    @Test
    public void homeTimelineShowsTheTweetsTheBackgroundUpdateStored() throws Exception {
        Fixtures.signIn("alice");
        // the call BackgroundService makes for the home timeline
        new TwitterApiPlus(RuntimeEnvironment.getApplication(), 80).updateAllMessages(true);
        GalvibexClient home = launch();
        home.sendBroadcast(new Intent("galvibex.broadcast.timeline").setPackage(home.getPackageName()));
        await(() -> rows(home).size() == 8 ? home : null);
        assertEquals("Long day. Reading about the history of #coffee tonight.", rows(home).get(0));
        assertEquals("Morning all! Brewing the first #coffee of the day.", rows(home).get(7));
    }

    @Test
    public void mentionsFromTheDock() throws Exception {
        Fixtures.signIn("alice");
        post("dave", "statuses/update.json", "status=%40alice+the+fog+is+back");
        Activity mentions = open(GalvibexMentions.class, home -> home.findViewById(R.id.replies).performClick());
        assertNotNull(await(() -> rows(mentions).size() == 2 ? mentions : null));
        assertEquals(Arrays.asList("@alice the fog is back",
                "@alice did you see the new #coffee place on Oak Street? http://example.org/oak-street"), rows(mentions));
        ListsTest.settle(earlier);   // what the mentions update posts ends here, not in the next test's set-up
    }

    @Test
    public void mentionsNoneSaysSo() throws Exception {
        Fixtures.signIn("dave");
        Activity mentions = open(GalvibexMentions.class, home -> home.findViewById(R.id.replies).performClick());
        TextView empty = mentions.findViewById(R.id.empty);
        String none = mentions.getString(R.string.no_mentions);
        assertNotNull(await(() -> none.contentEquals(empty.getText()) ? empty : null));
        assertEquals(List.of(), rows(mentions));
        ListsTest.settle(earlier);   // what the mentions update posts ends here, not in the next test's set-up
    }

    @Test
    public void favoritesFromTheGrid() throws Exception {
        Fixtures.signIn("alice");
        long fog = new JSONObject(post("dave", "statuses/update.json", "status=Fog+again")).getLong("id");
        post("alice", "favorites/create/" + fog + ".json", "");
        Activity favorites = open(Favorites.class, home -> grid(home, 5));
        assertNotNull(await(() -> rows(favorites).size() == 2 ? favorites : null));
        assertEquals(Arrays.asList("Fog again", "Morning all! Brewing the first #coffee of the day."), rows(favorites));
    }

    @Test
    public void favoritesNoneLeavesTheListEmptyAndStopsTheSpinner() throws Exception {
        Fixtures.signIn("dave");
        Activity favorites = open(Favorites.class, home -> grid(home, 5));
        View spinner = (View) favorites.findViewById(R.id.activityspinner).getParent();
        await(() -> spinner.getVisibility() == View.GONE ? spinner : null);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(List.of(), rows(favorites));
    }

    /** carol (protected) has requests from dave and bob; approving and denying go to the Twitter website. */
    @Test
    public void followerRequestsFromTheGrid() throws Exception {
        Fixtures.signIn("carol");
        post("bob", "friendships/destroy/carol.json", "");
        post("bob", "friendships/create/carol.json", "");
        Activity requests = open(FollowerRequests.class, home -> grid(home, 6));
        ListView list = requests.findViewById(android.R.id.list);
        assertNotNull(await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 ? list : null));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.sender)).getText().toString());
        }
        assertEquals(Arrays.asList("Dave Diaz", "Bob Baker"), names);
        for (int button : new int[] {R.id.approve_follower, R.id.deny_follower}) {
            list.performItemClick(null, 0, 0);
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            AlertDialog limitation = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(requests.getString(R.string.approve_follower_api_limitation), shadowOf(limitation).getMessage());
            limitation.getButton(Dialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent web = shadowOf(requests).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals(Uri.parse("http://twitter.com/friend_requests"), web.getData());
        }
        requests.getWindowManager().removeViewImmediate(requests.getWindow().getDecorView());   // closed: what its threads post late lays out no list before the next test
    }

    /** A request the server refuses (the token was revoked) ends in the connection-failed dialog. */
    @Test
    public void followerRequestsFailingShowsTheConnectionFailedDialog() throws Exception {
        Fixtures.signIn("carol");
        StandInServer.reset();
        Activity requests = open(FollowerRequests.class, home -> grid(home, 6));
        assertNotNull(await(() -> dialog(requests.getString(R.string.alert_connection_failed_sentence))));
    }

    private static GalvibexClient launch() {
        return Robolectric.buildActivity(GalvibexClient.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Launches the timeline, does what the user does there, and opens the screen that it starts. */
    private static <T extends Activity> T open(Class<T> type, Consumer<GalvibexClient> action) {
        GalvibexClient home = launch();
        action.accept(home);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void grid(Activity a, int position) {
        a.findViewById(R.id.grid_menu_button).performClick();
        GridView grid = a.findViewById(R.id.gridmenu);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** A call on the stand-in's API as another user (HTTP basic sign-in); returns the answer. */
    private static String post(String user, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.twitter.com/1.1/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + user + "-pw").getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The tweet texts the list shows. */
    private static List<String> rows(Activity a) {
        ListView list = a.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView text = adapter.getView(i, null, list).findViewById(R.id.text);
            if (text != null) out.add(text.getText().toString());
        }
        return out;
    }

    /** The dialog showing this message, if one has been shown. */
    private static Dialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && message.equals(shadowOf((AlertDialog) d).getMessage().toString().trim())) return d;
        }
        return null;
    }

    /** Waits up to 10 s, running the main looper, for a non-null answer, and returns it (null if none came). */
    private static <T> T await(Supplier<T> done) throws InterruptedException {
        for (int i = 0; i < 100 && done.get() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return done.get();
    }
}
