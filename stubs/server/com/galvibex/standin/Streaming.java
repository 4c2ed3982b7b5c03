package com.galvibex.standin;

import com.galvibex.standin.World.User;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Part of the stand-in server (see StandInServer). Stands in for Twitter's user stream,
 * userstream.twitter.com/1.1/user.json: for the signed-in user, first the ids of the users they follow
 * ({"friends": [...]}), then - one JSON message per line, as it happens - new tweets of theirs and of those
 * they follow, deletions, direct messages and events (follow, favorite, list_member_added ...), with an empty
 * line now and then to keep the connection open. It runs outside World's lock, waiting for messages.
 */
final class Streaming {
    static final int KEEP_ALIVE_SECONDS = 20;

    private Streaming() { }

    static void handle(Req r) throws IOException {
        User me;
        ArrayList<Long> friends;
        synchronized (World.LOCK) {
            try {
                me = OAuth.user(World.get(), r);
            } catch (Req.Fail f) {
                me = null;
            }
            friends = me == null ? null : new ArrayList<>(me.following);
        }
        if (!r.path.equals("/1.1/user.json")) { r.send(404, "text/plain", "Not Found"); return; }
        if (me == null) { r.send(401, "text/html", "<html><body><h1>401 Unauthorized</h1></body></html>"); return; }
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        World.subscribe(me.id, queue);
        r.answered = true;
        r.exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        r.exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = r.exchange.getResponseBody()) {
            String message = Req.GSON.toJson(TwitterJson.o("friends", friends));
            while (true) {
                out.write(((message == null ? "" : message) + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                message = queue.poll(KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (or the server stops): the stream ends
        } finally {
            World.unsubscribe(me.id, queue);
        }
    }
}
