package com.galvibex.standin;

import static com.galvibex.standin.TwitterJson.o;

import com.galvibex.standin.World.Token;
import com.galvibex.standin.World.Tweet;
import com.galvibex.standin.World.User;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in server (see StandInServer). Stands in for the link and text services: the shorteners
 * bit.ly (api.bit.ly shorten and errors; an account per user: login = screen name, apiKey = "R_" + screen
 * name), tinyurl.com and is.gd, whose short links then redirect to the long URL; the long-text services
 * Twitlonger (www.twitlonger.com api_post / api_set_id / api_read, api.twitlonger.com/2/posts, tl.gd links)
 * and tmi.me; TweetShrink (tweetshrink.com/shrink); Instapaper (www.instapaper.com/api/authenticate, /api/add,
 * for the users the stand-in knows); and TwitterSphere (twittersphere.com/j/, the links of recent tweets).
 */
final class TextServices {
    private static final String[][] SHRINK = {
        {"without", "w/o"}, {"because", "b/c"}, {"tomorrow", "2moro"}, {"tonight", "2nite"}, {"before", "b4"}, {"people", "ppl"},
        {"please", "pls"}, {"thanks", "thx"}, {"great", "gr8"}, {"with", "w/"}, {"you", "u"}, {"are", "r"}, {"for", "4"},
        {"and", "&"}, {"to", "2"}, {"be", "b"}, {"see", "c"}, {"at", "@"},
    };
    private static final Pattern LINK = Pattern.compile("https?://\\S+");

    private TextServices() { }

    static void handle(Req r) {
        World w = World.get();
        String host = r.host, path = r.path;
        switch (host) {
            case "api.bit.ly": bitly(w, r); return;
            case "tinyurl.com":
            case "is.gd":
                if (path.equals("/api-create.php") || path.equals("/api.php")) {
                    String url = r.get("url", r.get("longurl", ""));
                    if (!url.matches("https?://\\S+")) r.send(400, "text/plain", "Error: Please enter a valid URL to shorten");
                    else r.send(200, "text/plain", shorten(w, host, url));
                } else resolve(w, r);
                return;
            case "bit.ly":
            case "tl.gd": resolve(w, r); return;
            case "www.twitlonger.com": twitlonger(w, r); return;
            case "api.twitlonger.com": twitlongerV2(w, r); return;
            case "tmi.me": tmi(w, r); return;
            case "tweetshrink.com": {
                String text = r.get("text", ""), shrunk = text;
                for (String[] s : SHRINK) shrunk = shrunk.replaceAll("(?i)(?<![\\w/])" + s[0] + "(?![\\w/])", Matcher.quoteReplacement(s[1]));
                shrunk = shrunk.replaceAll("\\s+", " ").trim();
                r.json(o("text", shrunk, "difference", "" + (text.length() - shrunk.length())));
                return;
            }
            case "www.instapaper.com": instapaper(w, r); return;
            case "twittersphere.com": {
                List<Object> links = new ArrayList<>();
                Set<String> seen = new LinkedHashSet<>();
                for (Tweet t : w.tweets.descendingMap().values())
                    for (Matcher m = LINK.matcher(t.text); !t.user.isProtected && m.find(); )
                        if (seen.add(m.group()))
                            links.add(o("link", m.group(), "title", t.text.replace(m.group(), "").trim() + " (@" + t.user.screenName + ")"));
                r.json(links);
                return;
            }
            default: r.send(404, "text/plain", "Not Found");
        }
    }

    /** The short link of a URL on a shortener: the same URL keeps its link. */
    static String shorten(World w, String host, String url) {
        for (Map.Entry<String, String> e : w.shortLinks.entrySet())
            if (e.getKey().startsWith(host + "/") && e.getValue().equals(url)) return "http://" + e.getKey();
        String key = host + "/" + w.newKey();
        w.shortLinks.put(key, url);
        return "http://" + key;
    }

    private static void resolve(World w, Req r) {
        String url = w.shortLinks.get(r.host + r.path);
        if (url == null) { r.send(404, "text/plain", "This short link does not exist."); return; }
        r.headers.put("Location", url);
        r.send(301, "text/plain", url);
    }

    private static void bitly(World w, Req r) {
        User u = w.user(r.get("login", ""));
        boolean known = u != null && ("R_" + u.screenName).equals(r.get("apiKey"));
        String op = r.path.replaceFirst("^/(v3/)?", "");
        if (!known) {
            r.json(o("errorCode", 203, "errorMessage", "You must be authenticated to access " + op, "statusCode", "ERROR"));
        } else if (op.equals("errors")) {
            r.json(o("errorCode", 0, "errorMessage", "", "results", List.of(o("errorCode", 203, "errorMessage", "You must be authenticated to access this")), "statusCode", "OK"));
        } else if (op.equals("shorten")) {
            String url = r.get("longUrl", "");
            if (!url.matches("https?://\\S+")) {
                r.json(o("errorCode", 1206, "errorMessage", "URL you tried to shorten was invalid.", "statusCode", "ERROR"));
                return;
            }
            String shortUrl = shorten(w, "bit.ly", url), key = shortUrl.substring(shortUrl.lastIndexOf('/') + 1);
            r.json(o("errorCode", 0, "errorMessage", "", "results", o(url, o("hash", key, "shortKeywordUrl", "", "shortUrl", shortUrl, "userHash", key)), "statusCode", "OK"));
        } else r.send(404, "text/plain", "Not Found");
    }

    /** A long text stored under service; the returned text fits a tweet: its start, then " (cont) " and the link. */
    private static String[] storeLong(World w, String service, String link, User u, String text, int max) {
        String id = w.newKey(), url = link + id, tail = " (cont) " + url;
        String start = text.length() + tail.length() <= max ? text : text.substring(0, Math.max(0, max - tail.length())).replaceFirst("\\s+\\S*$", "");
        String[] post = {text, u == null ? "" : u.screenName, "", start + tail};
        w.longTexts.put(service + "/" + id, post);
        return new String[] {id, post[3]};
    }

    private static String xml(String... kv) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><twitlonger><post>");
        for (int i = 0; i < kv.length; i += 2)
            s.append('<').append(kv[i]).append('>').append(kv[i + 1].replace("&", "&amp;").replace("<", "&lt;")).append("</").append(kv[i]).append('>');
        return s.append("</post></twitlonger>").toString();
    }

    private static void twitlonger(World w, Req r) {
        String path = r.path;
        if (path.equals("/api_post")) {
            User u = w.user(r.get("username", ""));
            if (u == null || r.get("message", "").isBlank()) {
                r.send(400, "application/xml", "<?xml version=\"1.0\"?><twitlonger><error>Unknown user or empty message</error></twitlonger>");
                return;
            }
            String[] id = storeLong(w, "twitlonger", "http://tl.gd/", u, r.get("message"), 140);
            w.shortLinks.put("tl.gd/" + id[0], "http://www.twitlonger.com/show/" + id[0]);
            r.send(200, "application/xml", xml("id", id[0], "link", "http://www.twitlonger.com/show/" + id[0], "short", "http://tl.gd/" + id[0], "content", id[1]));
        } else if (path.equals("/api_set_id")) {
            String[] post = w.longTexts.get("twitlonger/" + r.get("message_id", ""));
            if (post == null) { r.send(404, "application/xml", "<?xml version=\"1.0\"?><twitlonger><error>Not found</error></twitlonger>"); return; }
            post[2] = r.get("twitter_id", "");
            r.send(200, "application/xml", xml("id", r.get("message_id"), "twitter_id", post[2]));
        } else if (path.matches("/(api_read|show)/\\w+")) {
            String id = path.replaceFirst(".*/", "");
            String[] post = w.longTexts.get("twitlonger/" + id);
            if (post == null) r.send(404, "text/plain", "Not found");
            else if (path.startsWith("/show/")) r.send(200, "text/html; charset=utf-8", "<html><body><p>@" + post[1] + "</p><p>" + post[0] + "</p></body></html>");
            else r.send(200, "application/xml", xml("id", id, "content", post[0], "user", post[1]));
        } else r.send(404, "text/plain", "Not Found");
    }

    /** Twitlonger's API 2: the poster is the user of the OAuth Echo header (X-Verify-Credentials-Authorization). */
    private static void twitlongerV2(World w, Req r) {
        Matcher m = Pattern.compile("/2/posts(?:/(\\w+))?").matcher(r.path);
        if (!m.matches()) { r.send(404, "text/plain", "Not Found"); return; }
        String[] post = m.group(1) == null ? null : w.longTexts.get("twitlonger/" + m.group(1));
        if (r.method.equals("GET")) {
            if (post == null) r.send(404, "application/json", "{\"error\":\"Post not found\"}");
            else r.json(o("id", m.group(1), "content", post[0], "tweet_content", post[3], "twitter_status_id", post[2], "user", o("screen_name", post[1])));
            return;
        }
        Token echo = null;
        String header = r.header("X-Verify-Credentials-Authorization");
        if (header != null) {
            Matcher t = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(header);
            if (t.find()) echo = w.tokens.get(Req.decode(t.group(1)));
        }
        if (echo == null || !echo.access) { r.send(401, "application/json", "{\"error\":\"Could not verify the Twitter credentials\"}"); return; }
        if (r.method.equals("PUT") && post != null && post[1].equals(echo.user.screenName)) {
            post[2] = r.get("twitter_status_id", "");
            r.json(o("id", m.group(1), "content", post[0], "tweet_content", post[3], "twitter_status_id", post[2]));
        } else if (r.method.equals("POST") && m.group(1) == null && !r.get("content", "").isBlank()) {
            String[] id = storeLong(w, "twitlonger", "http://tl.gd/", echo.user, r.get("content"), 140);
            w.shortLinks.put("tl.gd/" + id[0], "http://www.twitlonger.com/show/" + id[0]);
            r.json(o("id", id[0], "content", r.get("content"), "tweet_content", id[1], "link", "http://tl.gd/" + id[0],
                    "reply_to_id", r.get("reply_to_id"), "reply_to_screen_name", r.get("reply_to_screen_name"))).status = 201;
        } else r.send(400, "application/json", "{\"error\":\"Bad request\"}");
    }

    private static void tmi(World w, Req r) {
        if (r.path.equals("/api/new.php")) {
            User u = w.user(r.get("username", ""));
            if (u == null || r.get("message", "").isBlank()) { r.send(400, "application/json", "{\"error\":\"Unknown user or empty message\"}"); return; }
            String[] id = storeLong(w, "tmi", "http://tmi.me/", u, r.get("message"), 140);
            r.json(o("id", id[0], "short", id[1], "url", "http://tmi.me/" + id[0]));
            return;
        }
        String id = r.path.substring(1);
        String[] post = w.longTexts.get("tmi/" + id);
        if (post == null) r.send(404, "application/json", "{\"error\":\"Not found\"}");
        else if ("json".equals(r.get("format"))) r.json(o("id", id, "tweet", post[0], "username", post[1]));
        else r.send(200, "text/html; charset=utf-8", "<html><body><p>@" + post[1] + "</p><p>" + post[0] + "</p></body></html>");
    }

    /** Instapaper's simple API: 200 (authenticate) or 201 (add) for a known user and password, else 403. */
    @SuppressWarnings("unchecked")
    private static void instapaper(World w, Req r) {
        User u = w.signIn(r.get("username", ""), r.get("password", ""));
        if (u == null) { r.send(403, "text/plain", "403: Invalid username or password."); return; }
        if (r.path.equals("/api/authenticate")) { r.send(200, "text/plain", "200: OK"); return; }
        if (!r.path.equals("/api/add")) { r.send(404, "text/plain", "Not Found"); return; }
        if (!r.get("url", "").matches("https?://\\S+")) { r.send(400, "text/plain", "400: Bad request or exceeded the rate limit."); return; }
        ((List<String>) w.extra.computeIfAbsent("instapaper " + u.id, k -> new ArrayList<String>())).add(r.get("url"));
        r.headers.put("Content-Location", r.get("url"));
        r.send(201, "text/plain", "201: URL successfully added.");
    }
}
