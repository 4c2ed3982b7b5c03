package com.galvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterApiWrapper.Tweet;
import com.galvibex.misc.TwitterException;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The G1 API layer (misc.TwitterApiWrapper) of a signed-in account, reaching the stand-in through api.twitter.com. */
@RunWith(AppTestRunner.class)
public class ApiWrapperTest {
    @Before
    public void setUp() {
        Fixtures.reset();
    }

    @Test
    public void postedStatusShowsInTheFollowersHomeTimeline() {
        TwitterAccount alice = Fixtures.signIn("alice"), bob = Fixtures.signIn("bob");
        Tweet sent = new TwitterApiWrapper(alice).sendTweet(alice, "Lunch at noon?", false, 0, 0, 0);
        List<Tweet> home = new TwitterApiWrapper(bob).getUserTimeline("bob", 20, 0);
        assertEquals(sent.getId(), home.get(0).getId());
        assertEquals("Lunch at noon?", home.get(0).getText());
        assertEquals("alice", home.get(0).user_screenname);
    }

    /** The server refuses a status equal to the user's last one; the wrapper turns that into its own reason. */
    @Test
    public void duplicateStatusIsRefused() {
        TwitterAccount alice = Fixtures.signIn("alice");
        TwitterApiWrapper api = new TwitterApiWrapper(alice);
        api.sendTweet(alice, "Fog again", false, 0, 0, 0);
        try {
            api.sendTweet(alice, "Fog again", false, 0, 0, 0);
            fail("a duplicate was posted");
        } catch (TwitterException e) {
            assertEquals(TwitterException.STATUS_IS_DUPLICATE, e.getReason());
            assertEquals("Status is a duplicate", e.getMessage());
        }
    }
}
