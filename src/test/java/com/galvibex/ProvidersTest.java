package com.galvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.provider.DirectMessageProvider;
import com.galvibex.provider.MentionsProvider;
import com.galvibex.provider.TweetProvider;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The content providers answer queries on their authorities with what the app stored. */
@RunWith(AppTestRunner.class)
public class ProvidersTest {
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Fixtures.reset();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Fixtures.signIn("alice");
    }

    @Test
    public void storedTweetsMentionsAndMessagesAreAnswered() {
        TwitterApiPlus api = TwitterApiPlus.getInstance();   // stores as the background update does
        api.updateAllMessages(false, UberSocialApplication.getApp().getPrefs(), false, -1L, null);
        api.updateAllMentions(false, UberSocialApplication.getApp().getPrefs(), false, -1L);
        api.UpdateAllDirectMessages(0);
        String[] columns = {"id", "user_screenname", "message"};

        List<String> tweets = rows(resolver.query(TweetProvider.CONTENT_URI, columns, "deleted=0 and is_public=1", null, null));
        assertEquals(6, tweets.size());   // carol is protected: her tweet and her retweet are not public
        assertTrue(tweets.get(0).endsWith("|dave|Long day. Reading about the history of #coffee tonight."));
        String id = tweets.get(1).substring(0, tweets.get(1).indexOf('|'));
        assertEquals(List.of(tweets.get(1)), rows(resolver.query(Uri.withAppendedPath(TweetProvider.CONTENT_URI, id), columns, null, null, null)));

        List<String> mentions = rows(resolver.query(MentionsProvider.CONTENT_URI, columns, null, null, null));
        assertEquals(1, mentions.size());
        assertTrue(mentions.get(0).endsWith("|bob|@alice did you see the new #coffee place on Oak Street? example.org/oak-street"));

        List<String> received = rows(resolver.query(DirectMessageProvider.CONTENT_URI, columns, "is_outbox=0 and deleted=0", null, null));
        assertEquals(1, received.size());
        assertTrue(received.get(0).endsWith("|bob|Are we still on for Friday?"));
    }

    @Test
    public void settingsProviderKeepsTheUnreadCountersUnderBothNames() {
        UberSocialPreferences prefs = UberSocialApplication.getApp().getPrefs();
        int before = GalvibexPreferences.getMentionsCount(app);
        prefs.addMentionsCount(app, 2);
        prefs.addMentionsCount(app, 3);
        assertEquals(before + 5, GalvibexPreferences.getMentionsCount(app));   // written under one authority, read under the other
        assertTrue(prefs.resetMentionCounters(app));
        assertEquals(0, UberSocialPreferences.getMentionsCount(app));
    }

    @Test
    public void anUnknownPathIsRefused() {
        Uri users = Uri.parse("content://" + TweetProvider.AUTHORITY + "/users");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(users, null, null, null, null));
    }

    private static List<String> rows(Cursor c) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) b.append(i == 0 ? "" : "|").append(c.getString(i));
            out.add(b.toString());
        }
        c.close();
        return out;
    }

    /** Asked for its whole list without a selection, the tweet provider still leaves out messages and protected tweets. */
    @Test
    public void tweetListWithoutASelectionHoldsOnlyPublicTweets() {
        TwitterApiPlus api = TwitterApiPlus.getInstance();
        api.updateAllMessages(false, UberSocialApplication.getApp().getPrefs(), false, -1L, null);
        api.UpdateAllDirectMessages(0);
        String[] columns = {"id", "user_screenname", "message"};
        List<String> tweets = rows(resolver.query(TweetProvider.CONTENT_URI, columns, null, null, null));
        assertEquals(6, tweets.size());   // not carol's tweet and retweet, nor the direct messages
        assertEquals(rows(resolver.query(TweetProvider.CONTENT_URI, columns, "deleted=0 and is_public=1", null, null)), tweets);
    }
}
