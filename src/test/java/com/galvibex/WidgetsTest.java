package com.galvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.widget.FullScreenWidget;
import com.galvibex.widget.MediumWidget;
import com.galvibex.widget.SmallWidget;
import com.galvibex.widget.Widget3X1;
import com.galvibex.widget.Widget4X2;
import com.galvibex.widget.WidgetScrollService;
import com.galvibex.widget.WidgetsContextMenu;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The home screen widgets as the launcher places, updates and clicks them, against the stand-in. */
@RunWith(AppTestRunner.class)
public class WidgetsTest {
    private Application app;
    private AppWidgetManager widgets;

    @Before
    public void setUp() {
        Fixtures.reset();
        app = RuntimeEnvironment.getApplication();
        widgets = AppWidgetManager.getInstance(app);
    }

    @Test
    public void scrollableWidgetListsTheTimelineAndSwitchesTabs() throws Exception {
        Fixtures.signIn("alice");
        int id = shadowOf(widgets).createWidget(Widget4X2.class, R.layout.widget_4x2_new);
        List<String> timeline = loaded(id);
        assertEquals("Dave Diaz @dave: Long day. Reading about the history of #coffee tonight.", timeline.get(0));
        assertEquals(8, timeline.size());

        click(id, R.id.ButtonMentions);
        assertEquals("mentions", text(widgets(id), R.id.widget_mode_label));
        assertEquals(List.of("Bob Baker @bob: @alice did you see the new #coffee place on Oak Street? example.org/oak-street"), loaded(id));

        click(id, R.id.ButtonMessages);
        assertEquals(List.of("Alice Archer @alice: Yes, 10am at the cafe.", "Bob Baker @bob: Are we still on for Friday?"), loaded(id));

        click(id, R.id.ButtonNewTweet);
        assertEquals(SendTweet.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowMenuRetweetsTheTweet() throws Exception {
        Fixtures.signIn("alice");
        int id = shadowOf(widgets).createWidget(Widget4X2.class, R.layout.widget_4x2_new);
        loaded(id);
        row(id, 0).findViewById(R.id.TextTouitText0).performClick();
        WidgetsContextMenu menu = Robolectric.buildActivity(WidgetsContextMenu.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView items = menu.getListView();
        assertEquals(4, items.getCount());   // open, profile, share, retweet: the tweet has no links
        assertEquals("Retweet", items.getItemAtPosition(3));

        items.performItemClick(null, 3, 3);
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(menu::isFinishing));
        assertEquals("Retweet sent", ShadowToast.getTextOfLatestToast());
        assertTrue(standIn("alice", "GET", "statuses/user_timeline.json?count=1", null)
                .contains("\"text\":\"RT @dave: Long day. Reading about the history of #coffee tonight.\""));
    }

    @Test
    public void refreshButtonFetchesNewTweets() throws Exception {
        Fixtures.signIn("alice");
        int id = shadowOf(widgets).createWidget(Widget4X2.class, R.layout.widget_4x2_new);
        loaded(id);
        standIn("bob", "POST", "statuses/update.json", "status=Fresh%20bread%20at%20noon");

        click(id, R.id.ButtonRefresh);
        assertEquals(app.getString(R.string.widget_updating), ShadowToast.getTextOfLatestToast());
        assertTrue(await(() -> rows(id).get(0).equals("Bob Baker @bob: Fresh bread at noon")));
    }

    @Test
    public void widgetWithoutAccountOpensTheApp() throws Exception {
        int id = shadowOf(widgets).createWidget(Widget4X2.class, R.layout.widget_4x2_new);
        View clear = widgets(id);
        assertNull(clear.findViewById(R.id.list_scrollable));   // the plain layout, no list
        clear.findViewById(R.id.tweetholder).performClick();
        assertEquals(GalvibexClient.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void olderWidgetsShowStoredTweetsAndScroll() throws Exception {
        Fixtures.signIn("alice");
        TwitterApiPlus api = TwitterApiPlus.getInstance();   // stores the timeline and mentions as the background update does
        api.updateAllMessages(false, UberSocialApplication.getApp().getPrefs(), false, -1L, null);
        api.updateAllMentions(false, UberSocialApplication.getApp().getPrefs(), false, -1L);
        shadowOf(widgets).createWidget(FullScreenWidget.class, R.layout.widget_4x4);
        shadowOf(widgets).createWidget(MediumWidget.class, R.layout.widget_4x3);
        shadowOf(widgets).createWidget(SmallWidget.class, R.layout.widget_4x1);
        app.sendBroadcast(new Intent("galvibex.broadcast").setPackage(app.getPackageName()));   // what the background check sends
        assertTrue(await(() -> shown(MediumWidget.class, R.id.tweet1_text).startsWith("dave ")));
        assertEquals("alice Trying out the new client. Hello world!", shown(MediumWidget.class, R.id.tweet2_text));
        assertEquals("dave Long day. Reading about the history of #coffee tonight.", shown(FullScreenWidget.class, R.id.tweet1_text));

        shown(MediumWidget.class).findViewById(R.id.scroll_down).performClick();
        assertTrue(await(() -> shown(MediumWidget.class, R.id.tweet1_text).startsWith("alice @bob Not yet")));

        shown(FullScreenWidget.class).findViewById(R.id.mentions).performClick();
        assertTrue(await(() -> shown(FullScreenWidget.class, R.id.tweet1_text).startsWith("bob @alice did you see")));
        assertEquals("", shown(FullScreenWidget.class, R.id.tweet2_text));

        shown(SmallWidget.class).findViewById(R.id.statusmessage).performClick();
        assertEquals(SendTweet.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void barWidgetCountsNewTweetsAndOpensTheirTab() throws Exception {
        Fixtures.signIn("alice");
        int id = shadowOf(widgets).createWidget(Widget3X1.class, R.layout.widget_3x1);
        assertTrue(await(() -> text(widgets(id), R.id.tweetcount).equals("8")));   // the whole timeline is new
        assertEquals("@alice", text(widgets(id), R.id.widget_account_label));
        assertEquals(View.INVISIBLE, widgets(id).findViewById(R.id.dmscount).getVisibility());

        click(id, R.id.ButtonTimeline);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(GalvibexClient.class.getName(), open.getComponent().getClassName());
        assertEquals("TAB_TIMELINE", open.getStringExtra("TabName"));
        assertEquals(View.INVISIBLE, widgets(id).findViewById(R.id.tweetcount).getVisibility());
    }

    /** The views that these widgets push to all their instances at once (the host has no per-id copy of them). */
    private View shown(Class<?> widget) {
        RemoteViews views = ReflectionHelpers.getStaticField(widget, widget == SmallWidget.class ? "remoteViews" : "views");
        return views == null ? null : views.apply(app, null);
    }

    private String shown(Class<?> widget, int view) {
        View shown = shown(widget);
        return shown == null ? "" : text(shown, view);
    }

    private View widgets(int id) {
        return shadowOf(widgets).getViewFor(id);
    }

    /** Taps a view of the placed widget, and lets what its intent starts run. */
    private void click(int id, int view) throws InterruptedException {
        widgets(id).findViewById(view).performClick();
        await(() -> false, 10);
    }

    /** The widget's list once the widget has loaded it. */
    private List<String> loaded(int id) throws InterruptedException {
        await(() -> factory(id).getCount() > 0);
        return rows(id);
    }

    /** The widget's list as the launcher reads it from WidgetScrollService. */
    private List<String> rows(int id) {
        List<String> out = new ArrayList<>();
        RemoteViewsFactory f = factory(id);
        for (int i = 0; i < f.getCount(); i++) {
            View row = f.getViewAt(i).apply(app, null);
            out.add(text(row, R.id.TextTouitSender0) + ": " + text(row, R.id.TextTouitText0));
        }
        return out;
    }

    private View row(int id, int position) {
        return factory(id).getViewAt(position).apply(app, null);
    }

    private RemoteViewsFactory factory(int id) {
        Intent bind = new Intent(app, WidgetScrollService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsFactory f = Robolectric.buildService(WidgetScrollService.class, bind).create().get().onGetViewFactory(bind);
        f.onCreate();
        f.onDataSetChanged();
        return f;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** A call on the stand-in's API 1.1 as that user (basic auth): what another client of the user would do. */
    private static String standIn(String user, String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.twitter.com/1.1/" + path).openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(10000);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "-pw").getBytes(StandardCharsets.UTF_8)));
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        return await(done, 100);
    }

    private static boolean await(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    /** Removing the last 4x3 widget (Android then sends it APPWIDGET_DISABLED) leaves it in the launcher's list. */
    @Test
    public void mediumWidgetStaysAddableAfterTheLastOneIsRemoved() {
        new MediumWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, MediumWidget.class)));
    }
}
