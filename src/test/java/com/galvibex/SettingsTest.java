package com.galvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.galvibex.activity.GalvibexClearCache;
import com.galvibex.activity.MutedUsers;
import com.galvibex.activity.ThemeSelectorActivity;
import com.galvibex.activity.UberSocialSettings20;
import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.themes.ThemeSelector;
import com.galvibex.ui.themes.ThemeAPI;
import com.galvibex.ui.themes.UberSocialTheme;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Settings: GalvibexSettings20 from the grid menu of GalvibexClient, the screens its preferences open (theme
 * selector, clear cache), and UberSocialSettings20 as TimelineActivity's settings menu opens it.
 */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() {
        Fixtures.reset();
    }

    /** The interval chosen in the notification settings is the one the background update's alarm repeats at. */
    @Test
    public void updateIntervalFromTheGridSetsTheAlarm() {
        Fixtures.signIn("alice");
        ActivityController<GalvibexClient> home = home();
        PreferenceActivity settings = settingsFromTheGrid(home.get());
        click(settings.getListView(), "notifications_preference");
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.list), "notif_update_interval");
        choose(1);   // 15 minutes
        backHome(home, settings);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(home.get()).getNextScheduledAlarm();
        assertEquals(15 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(BackgroundService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /** With background updates turned off no alarm is left. */
    @Test
    public void backgroundUpdatesOffLeaveNoAlarm() {
        Fixtures.signIn("alice");
        ActivityController<GalvibexClient> home = home();
        PreferenceActivity settings = settingsFromTheGrid(home.get());
        click(settings.getListView(), "notifications_preference");
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.list), "enable_background_notifications");
        backHome(home, settings);
        assertNull(alarms(home.get()).getNextScheduledAlarm());
    }

    /** The font size chosen is the size the timeline shows tweets at. */
    @Test
    public void fontSizeShowsInTheTimeline() throws Exception {
        Fixtures.signIn("alice");
        PreferenceActivity settings = settingsFromTheGrid(home().get());
        click(settings.getListView(), "ui_fontsize");
        choose(5);   // 20
        new TwitterApiPlus(RuntimeEnvironment.getApplication(), 80).updateAllMessages(true);
        GalvibexClient home = home().get();
        home.sendBroadcast(new Intent("galvibex.broadcast.timeline").setPackage(home.getPackageName()));
        ListView list = home.findViewById(android.R.id.list);
        TextView text = await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                ? (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text) : null);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, home.getResources().getDisplayMetrics()),
                text.getTextSize(), 0.01);
    }

    /** A bit.ly key needs a user name; with one, bit.ly is asked, and a key it does not know is kept but marked. */
    @Test
    public void bitlyKeyNeedsAUserNameAndIsCheckedWithBitly() throws Exception {
        Fixtures.signIn("alice");
        PreferenceActivity settings = settingsFromTheGrid(home().get());
        click(settings.getListView(), "urlshortener_provider");
        choose(0);   // bit.ly
        EditTextPreference key = (EditTextPreference) settings.findPreference("bitly.apikey");
        enter(settings, "bitly.apikey", "R_alice");
        assertEquals(settings.getString(R.string.please_enter_bitly_username), ShadowToast.getTextOfLatestToast());
        assertNull(key.getText());

        enter(settings, "bitly.login", "alice");
        enter(settings, "bitly.apikey", "R_bob");
        await(() -> settings.getString(R.string.cant_verify_bitly_acccount).equals(ShadowToast.getTextOfLatestToast()) ? key : null);   // bit.ly's answer
        assertEquals(settings.getString(R.string.acccount_not_verified), key.getSummary().toString());
        assertEquals("R_bob", new GalvibexPreferences(settings).getBitLyPassword());
    }

    /** Choose theme lists the installed theme packs, the account's themes from the theme store, and the built-in
     * ones; choosing a pack stores it after the restart notice. */
    @Test
    public void themeSelectorListsPacksStoreAndBuiltInThemes() throws Exception {
        Fixtures.signIn("alice");
        PackageInfo pack = new PackageInfo();
        pack.packageName = "com.ubersocial.theme.dusk";
        pack.applicationInfo = new ApplicationInfo();
        pack.applicationInfo.packageName = pack.packageName;
        pack.applicationInfo.nonLocalizedLabel = "Dusk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pack);

        PreferenceActivity settings = settingsFromTheGrid(home().get());
        click(settings.getListView(), "themeselectorscreen");
        ThemeSelector selector = open(ThemeSelector.class, settings);
        ListView list = selector.getListView();
        await(() -> names(list).contains("Paper") ? list : null);
        assertEquals(Arrays.asList("Installed themes", "Dusk", "Your themes", "Paper", "Bookmarked themes", "Night",
                "Create a theme", "Official themes", "ÜberSocial", "Twidroyd Blue", "Aviator Black", "Papaya Orange",
                "Spring Lime", "Bistro Brown", "Coral Red", "Pink Theme"), names(list));

        list.getAdapter().getView(1, null, list).findViewById(R.id.menubutton).performClick();
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("dusk", UberSocialApplication.getApp().getPrefs().getSelectedTheme());
    }

    /** Clear cache, confirmed, empties the cached images and the saved data, then closes with a notice. */
    @Test
    public void clearCacheFromSettings() throws Exception {
        Fixtures.signIn("alice");
        TwitterApiPlus api = TwitterApiPlus.getInstance();
        api.getAllSavedSearches();
        api.updateAllMessages(true);
        assertEquals(1, api.listSavedSearch().size());
        File avatar = new File(GalvibexPreferences.imageCachePath, "avatar_alice");
        assertTrue(avatar.createNewFile());

        PreferenceActivity settings = settingsFromTheGrid(home().get());
        click(settings.getListView(), "pref_clearcache");
        GalvibexClearCache clear = open(GalvibexClearCache.class, settings);
        press(Dialog.BUTTON_POSITIVE);
        await(() -> clear.isFinishing() ? clear : null);
        assertEquals(clear.getString(R.string.info_cache_cleared), ShadowToast.getTextOfLatestToast());
        assertFalse(avatar.exists());
        assertEquals(0, api.listSavedSearch().size());
        assertEquals(0, DatabaseUtils.queryNumEntries(TwitterApiPlus.getDB(), "messages") + DatabaseUtils.queryNumEntries(TwitterApiPlus.getDB(), "dmmessages"));
    }

    /** UberSocialSettings20 opens the theme selector; the theme picked is stored and both screens close. */
    @Test
    public void uberSocialSettingsPickABuiltInTheme() {
        Fixtures.signIn("alice");
        PreferenceActivity settings = Robolectric.buildActivity(UberSocialSettings20.class,
                new Intent(RuntimeEnvironment.getApplication(), UberSocialSettings20.class)).setup().get();
        click(settings.getListView(), "themeselectorscreen");
        ThemeSelectorActivity selector = open(ThemeSelectorActivity.class, settings);
        ListView list = selector.findViewById(android.R.id.list);
        assertEquals("Mint Leaf", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.name)).getText());
        list.performItemClick(null, 2, 2);
        assertEquals("Mint Leaf", com.galvibex.helper.ThemeHelper.getCurrentThemeName(UberSocialApplication.getApp()));
        assertTrue(selector.isFinishing());
        shadowOf(settings).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(), null);
        assertTrue(settings.isFinishing());
    }

    /** A theme specification sets the theme's colours; a setting outside the theme that it carries is left as it was. */
    @Test
    @SuppressWarnings("unchecked")
    public void aThemeSetsOnlyThemeSettings() throws Exception {
        UberSocialApplication app = UberSocialApplication.getApp();
        ThemeAPI.RemoteConfiguration theme = new ThemeAPI.RemoteConfiguration(app, "file:///sdcard/night.json") {
            @Override public void onError(ThemeAPI.RemoteConfiguration r, Exception e) { }
            @Override public void onSuccess(ThemeAPI.RemoteConfiguration r, String name, String description, String icon) { }
        };
        Field values = ThemeAPI.RemoteConfiguration.class.getDeclaredField("configurationValues");   // as download() fills it
        values.setAccessible(true);
        ((Map<String, String>) values.get(theme)).putAll(Map.of("global_color", "#336699", "ui_fontsize", "30"));
        theme.apply(app);
        assertEquals(Color.parseColor("#336699"), app.getPrefs().getThemeBaseColor());
        assertEquals(15, app.getPrefs().getFontSize());
    }

    /** A theme sound that cannot be played leaves no player behind. */
    @Test
    public void aThemeSoundThatCannotPlayReleasesItsPlayer() {
        UberSocialTheme theme = UberSocialApplication.getApp().getUberSocialTheme();
        theme.muteSound = "sound/themes/normal/mute.mp3";
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        DataSource.setFileDescriptorTransform((fd, offset) -> "mute.mp3");
        ShadowMediaPlayer.addException(DataSource.toDataSource("mute.mp3"), new IOException("unplayable"));
        theme.playMuteSound(RuntimeEnvironment.getApplication());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    /** The rate limits screen lists what the server reports for the calls made in this window. */
    @Test
    public void uberSocialSettingsShowTheRateLimits() throws Exception {
        Fixtures.signIn("alice");
        new TwitterApiPlus(RuntimeEnvironment.getApplication(), 80).updateAllMessages(true);
        PreferenceActivity settings = Robolectric.buildActivity(UberSocialSettings20.class,
                new Intent(RuntimeEnvironment.getApplication(), UberSocialSettings20.class)).setup().get();
        PreferenceScreen limits = (PreferenceScreen) settings.findPreference("rate_limits");
        await(() -> limits.getPreferenceCount() == 2 ? limits : null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < limits.getPreferenceCount(); i++) {
            rows.add(limits.getPreference(i).getTitle() + " " + limits.getPreference(i).getSummary());
        }
        rows.sort(null);   // equal limits come in no fixed order
        assertEquals(Arrays.asList("/application/rate_limit_status 179", "/statuses/home_timeline/alice 179"), rows);
    }

    /** The muted users screen, reloaded after a new mute on the server, lists both mutes and lays its list out. */
    @Test
    public void mutedUsersReloadShowsANewMute() throws Exception {
        Fixtures.signIn("alice");
        BackgroundTest.call("POST", "https://api.twitter.com/1.1/mutes/users/create.json", "alice", "screen_name=bob");
        MutedUsers muted = Robolectric.buildActivity(MutedUsers.class).setup().get();
        ListView list = muted.getListView();
        await(() -> list.getAdapter() != null ? list : null);
        BackgroundTest.call("POST", "https://api.twitter.com/1.1/mutes/users/create.json", "alice", "screen_name=carol");
        muted.updateTweets();
        for (int i = 0; i < 1000 && list.getAdapter().getCount() < 2; i++) {
            if (shadowOf(muted.getMainLooper()).isIdle()) Thread.sleep(10); else shadowOf(muted.getMainLooper()).runOneTask();
        }
        list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);   // moved, as when a view above it changes
        assertEquals(2, list.getChildCount());
    }

    private static ActivityController<GalvibexClient> home() {
        return Robolectric.buildActivity(GalvibexClient.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** Opens the grid menu and its settings item, and starts the settings screen it asks for. */
    private static PreferenceActivity settingsFromTheGrid(GalvibexClient home) {
        home.findViewById(R.id.grid_menu_button).performClick();
        GridView grid = home.findViewById(R.id.gridmenu);
        grid.performItemClick(grid.getAdapter().getView(10, null, grid), 10, 10);
        return open(GalvibexSettings20.class, home);
    }

    private static <T extends Activity> T open(Class<T> type, Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Settings closed: the timeline gets its result, then pauses as the user leaves it. */
    private static void backHome(ActivityController<GalvibexClient> home, Activity settings) {
        settings.finish();
        shadowOf(home.get()).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
        home.pause();
    }

    private static ShadowAlarmManager alarms(Context c) {
        return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE));
    }

    /** Taps the row of the preference with this key. */
    private static void click(ListView list, String key) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no preference " + key);
    }

    /** Picks an entry of the list dialog shown. */
    private static void choose(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Types into a text preference's dialog and presses OK. */
    private static void enter(PreferenceActivity settings, String key, String text) {
        click(settings.getListView(), key);
        ((EditTextPreference) settings.findPreference(key)).getEditText().setText(text);
        press(Dialog.BUTTON_POSITIVE);
    }

    /** Presses a button of the dialog shown. */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The names the theme list shows, its footer left out. */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.name))).getText().toString());
        }
        return out;
    }

    /** Waits up to 10 s, running the main looper, for a non-null answer, and returns it. */
    private static <T> T await(Supplier<T> done) throws InterruptedException {
        for (int i = 0; i < 100 && done.get() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        T value = done.get();
        assertNotNull(value);
        return value;
    }
}
