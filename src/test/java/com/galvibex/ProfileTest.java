package com.galvibex;

import static com.galvibex.ListsTest.await;
import static com.galvibex.ListsTest.dialogView;
import static com.galvibex.ListsTest.get;
import static com.galvibex.ListsTest.menu;
import static com.galvibex.ListsTest.screen;
import static com.galvibex.ListsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Set;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The profile screen from the grid and from the tweet menu: info, tweets, followers, following, and the actions on it. */
@RunWith(AppTestRunner.class)
public class ProfileTest {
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
    public void gridOpensOwnProfileToEditBioLocationAndWebsite() throws Exception {
        Activity profile = ListsTest.open(shadowOf(ListsTest.gridItem(0)).getNextStartedActivity());
        await(() -> screen(profile).contains("Coffee, code and long walks."));
        edit(profile, "Edit bio", "Tea now.");
        await(() -> screen(profile).contains("Tea now."));
        edit(profile, "Edit location", "Hamburg");
        await(() -> screen(profile).contains("Hamburg"));
        edit(profile, "Edit website", "http://example.org/tea");
        await(() -> screen(profile).contains("http://example.org/tea"));
        JSONObject alice = new JSONObject(get("alice", "users/show.json?screen_name=alice"));
        assertEquals("Tea now.", alice.getString("description"));
        assertEquals("Hamburg", alice.getString("location"));
        assertEquals("http://example.org/tea", alice.getString("url"));
    }

    /** A banner of the user's own photo under 5 MB is uploaded as it is, and the photo stays where it was. */
    @Test
    public void bannerUploadKeepsTheUsersPhoto() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.jpg");
        Bitmap bitmap = Bitmap.createBitmap(600, 200, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(photo)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("ok", UberSocialApplication.getApp().getCachedApi().getTwitterApi().updateBannerImage(activity, photo.getPath()));
        assertTrue(new JSONObject(get("alice", "users/show.json?screen_name=alice")).has("profile_banner_url"));
        assertTrue(photo.exists());
    }

    @Test
    public void tweetMenuOpensProfileToUnfollowFollowAndBlock() throws Exception {
        GalvibexClient client = TweetViewTest.tapStoredTweet("Oak Street");
        dialogView().findViewById(R.id.buttonProfile).performClick();
        ActivityController<GalvibexProfile> controller = Robolectric.buildActivity(GalvibexProfile.class,
                shadowOf(client).getNextStartedActivity()).setup();
        Activity profile = controller.get();
        await(() -> screen(profile).contains("You follow each other"));
        assertTrue(screen(profile).contains("Baker by trade, tweeter by night."));

        menu(profile, "Unfollow");
        await(() -> "You unfollowed bob.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(false, following("bob"));
        controller.pause().stop().restart().resume();   // back to the profile: it loads again
        await(() -> screen(profile).contains("bob follows you"));
        menu(profile, "Follow");
        await(() -> "You are now following bob".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(true, following("bob"));

        menu(profile, "Block");
        await(() -> "User bob has been blocked.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(get("alice", "blocks/ids.json").contains("1002"));
    }

    @Test
    public void profileShowsTheUsersTweetsFollowersAndFollowing() throws Exception {
        GalvibexProfile profile = bobsProfile();
        column(profile, 1, "Oak Street");
        assertTrue(screen(profile).contains("Brewing the first #coffee"));
        column(profile, 2, "Dave Diaz");
        assertTrue(screen(profile).contains("Alice Archer"));
        column(profile, 3, "Carol Chen");
        assertTrue(!screen(profile).contains("Dave Diaz"));
        Activity dave = ListsTest.open(ListsTest.screenFor(UberSocialProfile.class, "http://twitter.com/dave"));
        await(() -> screen(dave).contains("37.8199/-122.4783"));   // the newer profile screen: where a tweet was posted
    }

    @Test
    public void reportSpamFromAProfilesTweet() throws Exception {
        GalvibexProfile profile = bobsProfile();
        column(profile, 1, "Oak Street");
        TweetViewTest.tap(profile.getListView(), "Oak Street");
        dialogView().findViewById(R.id.buttonSpam).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Tweet reported as spam".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(get("alice", "blocks/ids.json").contains("1002"));
    }

    @Test
    public void unknownUserIsReported() throws Exception {
        ListsTest.open(ListsTest.screenFor(GalvibexProfile.class, "http://twitter.com/nosuchuser"));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(dialogView()).contains("User nosuchuser was not found."));
    }

    private static GalvibexProfile bobsProfile() throws Exception {
        GalvibexProfile profile = (GalvibexProfile) ListsTest.open(ListsTest.screenFor(GalvibexProfile.class, "http://twitter.com/bob"));
        await(() -> screen(profile).contains("You follow each other"));
        return profile;
    }

    /**
     * Taps the overview's row (1 tweets, 2 followers, 3 following) until the column shows the text: the overview comes
     * back with each of the screen's loads (it loads when created and again when started).
     */
    private static void column(GalvibexProfile profile, int row, String text) throws Exception {
        ListView list = profile.getListView();
        list.getAdapter().getView(1, null, list).performClick();   // the column title: back to the overview
        await(() -> {
            if (((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getClass().getSimpleName().equals("UserColumnsAdapter"))
                list.performItemClick(null, row + 1, 0);
            return screen(profile).contains(text);
        });
    }

    /** Picks the menu item, writes the text into its dialog and confirms. */
    private static void edit(Activity profile, String item, String text) {
        menu(profile, item);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static boolean following(String user) throws Exception {
        return new JSONObject(get("alice", "friendships/show.json?source_screen_name=alice&target_screen_name=" + user))
                .getJSONObject("relationship").getJSONObject("source").getBoolean("following");
    }
}
