package com.galvibex.standin;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.galvibex.AppTestRunner;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The stand-in server reached through the real host name (stubs/hosts) and its trusted certificate, as the app reaches it. */
@RunWith(AppTestRunner.class)
@Config(application = Application.class)   // the check needs no app classes
public class StandInServerTest {
    @Test
    public void postedStatusShowsInTheFollowersHomeTimeline() throws Exception {
        StandInServer.reset();
        String alice = StandInServer.signIn("alice")[0], bob = StandInServer.signIn("bob")[0];
        String posted = call("POST", "https://api.twitter.com/1.1/statuses/update.json", alice, "status=Lunch%20at%20noon%3F");
        assertTrue(posted, posted.startsWith("200 ") && posted.contains("\"full_text\":\"Lunch at noon?\""));
        String home = call("GET", "https://api.twitter.com/1.1/statuses/home_timeline.json?count=1", bob, null);
        assertTrue(home, home.startsWith("200 [{") && home.contains("\"text\":\"Lunch at noon?\"") && home.contains("\"screen_name\":\"alice\""));
    }

    private static String call(String method, String url, String token, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "OAuth oauth_consumer_key=\"key\", oauth_token=\"" + token + "\"");
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
