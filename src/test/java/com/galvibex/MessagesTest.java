package com.galvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.galvibex.helper.DMMediaCategory;
import com.galvibex.helper.NotificationHelper;
import com.galvibex.image.PhotoProvider;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.ui.adapter.MessageAdapter;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Direct messages: the threads and a conversation in DirectMessageGroup (from the dock), sending from them and from
 * SendDirect, and SingleDirectMessageActivity as a message's notification opens it, against the stand-in server.
 */
@RunWith(AppTestRunner.class)
public class MessagesTest {
    /**
     * DirectMessageGroup hosts its screens through LocalActivityManager, which Robolectric's SDK 35 lacks two things
     * for: the SDK-sandbox check of an embedded launch (it needs a system context; the flag is turned off, as on
     * devices without the sandbox), and the parent of an embedded activity (ShadowActivity keeps its own, copied here
     * from the one Android sets).
     */
    @Before
    public void setUp() {
        Fixtures.reset();
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
                        (proxy, method, args) -> {
                            Activity parent = method.getName().equals("onActivityPreCreated")
                                    ? ReflectionHelpers.getField(args[0], "mParent") : null;
                            if (parent != null) shadowOf((Activity) args[0]).setParent(parent);
                            return null;
                        }));
    }

    /** The dock's messages button opens the threads, one per correspondent; a thread opens the conversation. */
    @Test
    public void inboxFromTheDockShowsThreadsAndAConversation() throws Exception {
        Fixtures.signIn("alice");
        DirectMessageGroup group = openInbox();
        Activity threads = group.getLocalActivityManager().getCurrentActivity();
        List<String> thread = List.of("bob: Yes, 10am at the cafe.");
        assertNotNull(await(() -> rows(threads).equals(thread) ? threads : null));

        ListView list = threads.findViewById(android.R.id.list);
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Activity conversation = group.getLocalActivityManager().getCurrentActivity();
        assertTrue(conversation instanceof DirectMessageInbox);
        assertEquals(Arrays.asList("Alice Archer: Yes, 10am at the cafe.", "Bob Baker: Are we still on for Friday?"),
                rows(conversation));
    }

    /** A second notification gives the open conversation a new intent: its message's conversation shows, also once resumed. */
    @Test
    public void newIntentOpensTheConversationOfItsMessage() throws Exception {
        Fixtures.signIn("alice");
        DirectMessageGroup group = openInbox();
        Activity threads = group.getLocalActivityManager().getCurrentActivity();
        await(() -> rows(threads).size() == 1 ? threads : null);   // the messages, stored
        long fromBob = new JSONArray(get("alice", "direct_messages.json")).getJSONObject(0).getLong("id");
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<DirectMessageInbox> inbox = Robolectric.buildActivity(DirectMessageInbox.class,
                new Intent(app, DirectMessageInbox.class).putExtra("galvibex.sender_name", "dave"));
        shadowOf(inbox.get()).setParent(group);   // its account spinner is built on the group, as when the group hosts it
        inbox.setup();
        inbox.pause().newIntent(new Intent(app, DirectMessageInbox.class).putExtra("message_id", fromBob)).resume();
        assertEquals("Bob Baker", ((EditText) inbox.get().findViewById(R.id.recipient)).getText().toString());
        assertEquals(Arrays.asList("Alice Archer: Yes, 10am at the cafe.", "Bob Baker: Are we still on for Friday?"), rows(inbox.get()));
    }

    /** A message written in the threads' message box reaches its recipient: a second thread shows. */
    @Test
    public void sendFromTheThreadsMessageBox() throws Exception {
        Fixtures.signIn("alice");
        DirectMessageGroup group = openInbox();
        Activity threads = group.getLocalActivityManager().getCurrentActivity();
        await(() -> rows(threads).equals(List.of("bob: Yes, 10am at the cafe.")) ? threads : null);
        shadowOf(threads).clickMenuItem(Menu.FIRST + 40);   // new message: shows the message box
        assertEquals(View.VISIBLE, threads.findViewById(R.id.tweetentrybox).getVisibility());
        ((EditText) threads.findViewById(R.id.recipient)).setText("dave");
        ((EditText) threads.findViewById(R.id.updateText)).setText("Fog photos tonight?");
        threads.findViewById(R.id.update).performClick();
        List<String> both = Arrays.asList("dave: Fog photos tonight?", "bob: Yes, 10am at the cafe.");
        assertNotNull(await(() -> rows(threads).equals(both) ? threads : null));
        assertEquals(threads.getString(R.string.info_direct_sent), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A video attached to a direct message goes up as the message screen sends it (Twitter's chunked upload in the
     * DM video category, from the file the picker gave): it is declared as a video, so processing succeeds and its
     * media id comes back for the message.
     */
    @Test
    public void directMessageVideoUploadGivesItsMediaId() throws Exception {
        Fixtures.signIn("alice");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        File clip = new File(screen.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), "\0\0\0\030ftypmp42 a short clip".getBytes(StandardCharsets.ISO_8859_1));
        TwitterAccount account = UberSocialApplication.getApp().getAccount();
        PhotoProvider provider = PhotoProvider.getDMInstance(account, "native_video", 2, DMMediaCategory.VIDEO);
        String mediaId = provider.uploadPhoto(account, "file://" + clip.getAbsolutePath(), screen, null, null, null, null,
                new PhotoProvider.OnPhotoUploadListener() {
                    @Override public void onPhotoUploadComplete(String photoUrl) { }
                    @Override public void onProgress(int progress) { }
                    @Override public void onError(String errorMessage, Exception e) { }
                }, false, -1.0, -1.0, null, -1L);
        assertNotNull(mediaId);
        assertTrue(Long.parseLong(mediaId) > 0);
    }

    /** With no messages, the threads say so once the server has answered. */
    @Test
    public void noMessagesSaysSo() throws Exception {
        Fixtures.signIn("dave");
        Activity threads = openInbox().getLocalActivityManager().getCurrentActivity();
        TextView empty = threads.findViewById(R.id.empty);
        String none = threads.getString(R.string.no_direct_messages);
        assertNotNull(await(() -> none.contentEquals(empty.getText()) ? empty : null));
        assertEquals(List.of(), rows(threads));
    }

    /** SendDirect, as another app starts it with a recipient and a text, sends the message to bob. */
    @Test
    public void sendDirectFromAnotherApp() throws Exception {
        Fixtures.signIn("alice");
        SendDirect send = Robolectric.buildActivity(SendDirect.class, new Intent()
                .putExtra("com.galvibex.extra.TO", "bob").putExtra("com.galvibex.extra.MESSAGE", "Running ten minutes late")).setup().get();
        send.findViewById(R.id.send).performClick();
        assertNotNull(await(() -> send.isFinishing() ? send : null));
        assertEquals(send.getString(R.string.dm_message_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(get("bob", "direct_messages.json").contains("\"text\":\"Running ten minutes late\""));
    }

    /** A recipient the server does not know ends in SendDirect's error dialog; the screen stays open. */
    @Test
    public void sendDirectToAnUnknownUserShowsTheError() throws Exception {
        Fixtures.signIn("alice");
        SendDirect send = Robolectric.buildActivity(SendDirect.class, new Intent()
                .putExtra("com.galvibex.extra.TO", "nobody").putExtra("com.galvibex.extra.MESSAGE", "Hello there")).setup().get();
        send.findViewById(R.id.send).performClick();
        AlertDialog error = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("Twitter " + send.getString(R.string.alert_connection_failed) + ".", shadowOf(error).getMessage().toString());
        assertFalse(shadowOf(error).getMessage().toString().endsWith(".."));
        assertFalse(send.isFinishing());
    }

    /** A new message's notification opens its conversation in SingleDirectMessageActivity; a reply is sent there. */
    @Test
    public void notificationOpensTheConversationWhereAReplyIsSent() throws Exception {
        Fixtures.signIn("alice");
        Application app = RuntimeEnvironment.getApplication();
        // the call service/BackgroundService makes for the direct messages, then the tap on its notification
        List<DirectMessage> received = com.galvibex.dao.sqlite.TwitterApiPlus.getInstance(app).UpdateAllDirectMessages(0);
        Intent tap = shadowOf(NotificationHelper.getIntentforType(app, NotificationHelper.NOTIFICATION_TYPE.DM, received.get(0), false)).getSavedIntent();
        Activity single = Robolectric.buildActivity(SingleDirectMessageActivity.class, tap).setup().get();
        List<String> conversation = Arrays.asList("Are we still on for Friday?", "Yes, 10am at the cafe.");
        assertNotNull(await(() -> rows(single).equals(conversation) ? single : null));
        ((EditText) single.findViewById(R.id.message_edit_text)).setText("See you at 10");
        single.findViewById(R.id.sent_image_button).performClick();
        assertNotNull(await(() -> rows(single).size() == 3 ? single : null));
        assertEquals("See you at 10", rows(single).get(2));
        assertEquals(single.getString(R.string.info_direct_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(get("bob", "direct_messages.json").contains("\"text\":\"See you at 10\""));
    }

    /** A message row's view reused for another sender's message: its avatar opens that sender's profile. */
    @Test
    public void aReusedRowsAvatarOpensItsSendersProfile() throws Exception {
        Fixtures.signIn("alice");
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(BackgroundTest.call("POST", "https://api.twitter.com/1.1/direct_messages/new.json", "carol", "user=alice&text=Lunch%3F").startsWith("200"));
        List<DirectMessage> received = com.galvibex.dao.sqlite.TwitterApiPlus.getInstance(app).UpdateAllDirectMessages(0);
        Intent tap = shadowOf(NotificationHelper.getIntentforType(app, NotificationHelper.NOTIFICATION_TYPE.DM, received.get(0), false)).getSavedIntent();
        Activity single = Robolectric.buildActivity(SingleDirectMessageActivity.class, tap).setup().get();
        List<DirectMessage> fromBobAndCarol = new ArrayList<>();
        for (DirectMessage m : received) if (!m.user_screenname.equals("alice")) fromBobAndCarol.add(m);
        assertEquals(2, fromBobAndCarol.size());
        MessageAdapter adapter = new MessageAdapter(single, fromBobAndCarol, true);
        adapter.init();
        ListView list = single.findViewById(android.R.id.list);
        View row = adapter.getView(1, adapter.getView(0, null, list), list);   // the same side, so ListView reuses the view
        row.findViewById(R.id.icon).performClick();
        assertEquals("http://twitter.com/" + fromBobAndCarol.get(1).user_screenname, shadowOf(single).getNextStartedActivity().getDataString());
    }

    /** Opens the timeline, presses the dock's messages button and opens the screen it starts. */
    private static DirectMessageGroup openInbox() throws InterruptedException {
        GalvibexClient home = Robolectric.buildActivity(GalvibexClient.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        home.findViewById(R.id.inbox).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(DirectMessageGroup.class.getName(), next.getComponent().getClassName());
        DirectMessageGroup group = Robolectric.buildActivity(DirectMessageGroup.class, next).setup().get();
        Activity threads = group.getLocalActivityManager().getCurrentActivity();
        // the threads' update has ended: its later writes would reach the next test's database
        await(() -> ReflectionHelpers.<Boolean>getField(threads, "isUpdating2") ? null : group);
        return group;
    }

    /** A GET on the stand-in's API as the user (HTTP basic sign-in); returns the answer. */
    private static String get(String user, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.twitter.com/1.1/" + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + user + "-pw").getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Each row of the list as "sender: text". */
    private static List<String> rows(Activity a) {
        ListView list = a.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            android.view.View row = adapter.getView(i, null, list);
            TextView sender = row.findViewById(R.id.sender), text = row.findViewById(R.id.text);
            if (text != null) out.add((sender != null && sender.length() > 0 ? sender.getText() + ": " : "") + text.getText());
        }
        return out;
    }

    private static <T> T await(java.util.function.Supplier<T> done) throws InterruptedException {
        for (int i = 0; i < 100 && done.get() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return done.get();
    }
}
