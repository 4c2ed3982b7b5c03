package com.galvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** TwitterSearch from the dock and from the grid's trends item, against the stand-in's search and saved searches. */
@RunWith(AppTestRunner.class)
public class SearchTest {
    private final Set<Thread> earlier = ListsTest.appThreads();

    @Before
    public void setUp() {
        Fixtures.reset();
        Fixtures.signIn("alice");
    }

    @After
    public void tearDown() throws Exception {
        ListsTest.settle(earlier);   // the next page and avatars the lists load end here, not in the next test
    }

    /** The saved searches come from the server on the first visit; a query finds the tweets that hold it. */
    @Test
    public void searchFromTheDockFindsTweets() throws Exception {
        TwitterSearch search = open(home -> home.findViewById(R.id.search).performClick());
        assertNotNull(await(() -> rows(search).equals(List.of("#coffee")) ? search : null));
        query(search, "coffee");
        assertNotNull(await(() -> rows(search).size() == 3 ? search : null));
        assertEquals(Arrays.asList("Long day. Reading about the history of #coffee tonight.",
                "@alice did you see the new #coffee place on Oak Street? http://example.org/oak-street",
                "Morning all! Brewing the first #coffee of the day."), rows(search));
    }

    @Test
    public void searchForUsers() throws Exception {
        TwitterSearch search = open(home -> home.findViewById(R.id.search).performClick());
        await(() -> rows(search).isEmpty() ? null : search);
        ((RadioButton) search.findViewById(R.id.option_users)).setChecked(true);
        await(() -> rows(search).isEmpty() ? null : search);   // with no query yet, users shows the saved searches again
        query(search, "er");
        assertNotNull(await(() -> rows(search, R.id.sender).size() == 2 ? search : null));
        assertEquals(Arrays.asList("Alice Archer", "Bob Baker"), rows(search, R.id.sender));
    }

    /** The newer API layer sends a users query encoded once: a full name with a space finds its user. */
    @Test
    public void userSearchWithASpaceFindsTheFullName() {
        List<String> names = new ArrayList<>();
        for (com.galvibex.model.twitter.User u : UberSocialApplication.getApp().getTwitterApi().getSearchUsers(0, "Bob Baker")) names.add(u.name);
        assertEquals(List.of("Bob Baker"), names);
    }

    /** The grid's trends item opens the search on the trends; a tapped trend is searched for. */
    @Test
    public void trendsFromTheGridAndATappedTrendIsSearched() throws Exception {
        TwitterSearch search = open(home -> grid(home, 9));
        assertNotNull(await(() -> rows(search).size() == 2 ? search : null));
        assertEquals(Arrays.asList("#coffee", "#sanfrancisco"), rows(search));
        ListView list = search.findViewById(android.R.id.list);
        int header = list.getHeaderViewsCount();
        list.performItemClick(null, header + 1, list.getAdapter().getItemId(header + 1));
        assertNotNull(await(() -> rows(search).size() == 1 ? search : null));
        assertEquals(List.of("Golden Gate in the fog this morning. #sanfrancisco"), rows(search));
    }

    /** Save stores the query on the server and in the list; the manage dialog deletes one; sync brings in one saved elsewhere. */
    @Test
    public void savedSearchesSaveDeleteAndSync() throws Exception {
        TwitterSearch search = open(home -> home.findViewById(R.id.search).performClick());
        await(() -> rows(search).isEmpty() ? null : search);
        ((EditText) search.findViewById(R.id.updateText)).setText("fog");
        shadowOf(search).clickMenuItem(6);
        assertNotNull(await(() -> rows(search).size() == 2 ? search : null));
        assertEquals(Arrays.asList("#coffee", "fog"), rows(search));
        assertEquals(search.getString(R.string.info_saved), ShadowToast.getTextOfLatestToast());

        shadowOf(search).clickMenuItem(5);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertNotNull(await(() -> rows(search).equals(List.of("fog")) ? search : null));

        post("alice", "saved_searches/create.json", "query=tea");
        shadowOf(search).clickMenuItem(63);
        assertNotNull(await(() -> rows(search).size() == 2 ? search : null));
        assertEquals(Arrays.asList("fog", "tea"), rows(search));
    }

    /** Nearby searches around the device's location: dave's tweets from San Francisco. */
    @Test
    public void nearbyFindsTweetsAroundTheLocation() throws Exception {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(37.80);
        here.setLongitude(-122.45);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        TwitterSearch search = open(home -> home.findViewById(R.id.search).performClick());
        await(() -> rows(search).isEmpty() ? null : search);
        ((RadioButton) search.findViewById(R.id.option_nearby)).setChecked(true);
        search.findViewById(R.id.update).performClick();
        assertNotNull(await(() -> rows(search).size() == 2 ? search : null));
        assertEquals(Arrays.asList("Long day. Reading about the history of #coffee tonight.",
                "Golden Gate in the fog this morning. #sanfrancisco"), rows(search));
    }

    /** With no location known, nearby asks for one and sends no search. */
    @Test
    public void nearbyWithoutALocationAsksForOne() throws Exception {
        TwitterSearch search = open(home -> home.findViewById(R.id.search).performClick());
        await(() -> rows(search).isEmpty() ? null : search);
        ((RadioButton) search.findViewById(R.id.option_nearby)).setChecked(true);
        search.findViewById(R.id.update).performClick();
        String message = search.getString(R.string.alert_determine_location);
        assertNotNull(await(() -> dialog(message)));
        assertEquals(List.of(), rows(search));
    }

    private static TwitterSearch open(java.util.function.Consumer<GalvibexClient> action) {
        GalvibexClient home = Robolectric.buildActivity(GalvibexClient.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        action.accept(home);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(TwitterSearch.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(TwitterSearch.class, next).setup().get();
    }

    private static void grid(Activity a, int position) {
        a.findViewById(R.id.grid_menu_button).performClick();
        GridView grid = a.findViewById(R.id.gridmenu);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** A call on the stand-in's API as the user from elsewhere (HTTP basic sign-in). */
    private static void post(String user, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.twitter.com/1.1/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + user + "-pw").getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    private static void query(TwitterSearch search, String text) {
        ((EditText) search.findViewById(R.id.updateText)).setText(text);
        search.findViewById(R.id.update).performClick();
    }

    /** The texts the list shows: a tweet's text, or a saved search's or trend's line. */
    private static List<String> rows(Activity a) {
        return rows(a, R.id.text);
    }

    /** The text of this view in each row of the list (a saved search's or trend's one line where the row has none). */
    private static List<String> rows(Activity a, int id) {
        ListView list = a.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            android.view.View row = adapter.getView(i, null, list);
            TextView text = row.findViewById(id) != null ? row.findViewById(id) : row.findViewById(android.R.id.text1);
            if (text != null) out.add(text.getText().toString());
        }
        return out;
    }

    private static Dialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && message.contentEquals(shadowOf((AlertDialog) d).getMessage())) return d;
        }
        return null;
    }

    private static <T> T await(java.util.function.Supplier<T> done) throws InterruptedException {
        for (int i = 0; i < 100 && done.get() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return done.get();
    }
}
