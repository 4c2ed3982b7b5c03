package com.galvibex.standin;

import static com.galvibex.standin.TwitterJson.date;
import static com.galvibex.standin.TwitterJson.o;

import com.galvibex.standin.World.Dm;
import com.galvibex.standin.World.Media;
import com.galvibex.standin.World.Saved;
import com.galvibex.standin.World.TList;
import com.galvibex.standin.World.Tweet;
import com.galvibex.standin.World.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in server (see StandInServer). Stands in for Twitter's REST API on api.twitter.com - API
 * 1.1 (/1.1/...) and the older API 1 paths (/1/..., e.g. statuses/home_timeline/alice, favorites/alice,
 * alice/lists/friends/statuses) - and for the same API where the app also calls it: twitter.com (no version,
 * and friend_requests/accept|deny), search.twitter.com (search.json, trends), identi.ca/api and api.wozai.cc
 * (the other services an account may use) and api.TweetUp.com (user search). API 1 answers carry API 1's error
 * form {"error": ...}; API 1.1 answers {"errors": [{"code", "message"}]}. Paths ending in .xml are answered in XML.
 */
final class TwitterApi {
    static final int CALLS_PER_WINDOW = 180, OLD_HOURLY_LIMIT = 350;

    interface Fn { Object run(Call c) throws Exception; }

    private static final class Route {
        final String methods;
        final Pattern pattern;
        final Fn fn;
        Route(String methods, String regex, Fn fn) { this.methods = methods; this.pattern = Pattern.compile(regex); this.fn = fn; }
    }

    /** One call: the request, the groups of its route, the world and the user it is made as (or null). */
    static final class Call {
        final Req r;
        final World w;
        final Matcher m;
        final User me;
        final boolean old;
        Call(Req r, World w, Matcher m, User me, boolean old) { this.r = r; this.w = w; this.m = m; this.me = me; this.old = old; }

        User need() {
            if (me == null) throw new Req.Fail(401, 32, "Could not authenticate you.");
            return me;
        }
        String g(int i) { return i <= m.groupCount() ? m.group(i) : null; }
        long now() { return System.currentTimeMillis(); }

        /** The user a path segment or the user_id / screen_name / id parameter names; the caller when none is given. */
        User userOrMe(String segment) {
            return segment == null && r.get("user_id", r.get("screen_name", r.get("id"))) == null ? need() : user(segment);
        }

        /** The user a path segment or the user_id / screen_name / id parameter names. */
        User user(String segment) {
            String id = segment != null ? segment : r.get("user_id", r.get("screen_name", r.get("id")));
            if (id == null) throw new Req.Fail(403, 38, "Missing required parameter: screen_name.");
            User u = id.matches("\\d+") && w.user(Long.parseLong(id)) != null ? w.user(Long.parseLong(id)) : w.user(id.replaceFirst("^@", ""));
            if (u == null) throw new Req.Fail(404, 50, "User not found.");
            return u;
        }

        Tweet tweet(String id) {
            Tweet t = id == null || !id.matches("\\d+") ? null : w.tweets.get(Long.parseLong(id));
            if (t == null) throw new Req.Fail(404, 144, "No status found with that ID.");
            if (!w.canSee(me, t.user)) throw new Req.Fail(403, 179, "Sorry, you are not authorized to see this status.");
            return t;
        }

        Map<String, Object> json(Tweet t) { return TwitterJson.tweet(w, t, me); }
        Map<String, Object> json(User u) { return TwitterJson.user(w, u, me, true); }
        Map<String, Object> json(TList l) { return TwitterJson.list(w, l, me); }
        List<Object> tweets(List<Tweet> ts) { List<Object> out = new ArrayList<>(); for (Tweet t : page(ts, x -> x.id)) out.add(json(t)); return out; }
        List<Object> users(Collection<User> us) { List<Object> out = new ArrayList<>(); for (User u : us) out.add(json(u)); return out; }

        /** since_id, max_id (inclusive), count (or rpp, per_page; 20, at most 200) and page, over items newest first. */
        <T> List<T> page(List<T> items, ToLongFunction<T> id) {
            long since = r.getLong("since_id", -1), max = r.getLong("max_id", 0);
            int count = (int) Math.max(1, Math.min(200, r.getLong("count", r.getLong("rpp", r.getLong("per_page", 20)))));
            int skip = (int) Math.max(0, r.getLong("page", 1) - 1) * count;
            List<T> out = new ArrayList<>();
            for (T t : items) {
                long i = id.applyAsLong(t);
                if (i <= since || max > 0 && i > max) continue;
                if (skip-- > 0) continue;
                if (out.size() < count) out.add(t);
            }
            return out;
        }

        /**
         * Users in pages of count (20): no cursor parameter gives API 1's plain array, else {"users", "next_cursor"}.
         * A cursor is the index of a page's first user; -1 (or none) is the first page, 0 means no more pages.
         */
        Object cursored(List<User> us) {
            if (old && r.get("cursor") == null) return users(us);
            int start = (int) Math.max(0, r.getLong("cursor", -1)), count = (int) Math.max(1, Math.min(200, r.getLong("count", 20)));
            int end = Math.min(us.size(), start + count), next = end < us.size() ? end : 0, previous = start == 0 ? 0 : start > count ? start - count : -1;
            return o("users", users(us.subList(Math.min(start, end), end)), "next_cursor", next, "next_cursor_str", "" + next,
                    "previous_cursor", previous, "previous_cursor_str", "" + previous);
        }

        Map<String, Object> ids(Collection<Long> ids) {
            return o("ids", new ArrayList<>(ids), "next_cursor", 0, "next_cursor_str", "0", "previous_cursor", 0, "previous_cursor_str", "0");
        }
    }

    private static final List<Route> ROUTES = new ArrayList<>();
    private static final Pattern VERSION = Pattern.compile("^(1\\.1|1)/(.*)");

    private TwitterApi() { }

    private static void on(String methods, String regex, Fn fn) { ROUTES.add(new Route(methods, regex, fn)); }

    static void handle(Req r) {
        World w = World.get();
        if (r.path.startsWith("/oauth/")) { OAuth.handle(w, r, r.path); return; }
        String p = r.path.replaceFirst("^/", "");
        if (r.host.equals("identi.ca")) p = p.replaceFirst("^api/", "");
        String version = "";
        Matcher v = VERSION.matcher(p);
        if (v.matches()) { version = v.group(1); p = v.group(2); }
        boolean xml = p.endsWith(".xml"), old = !version.equals("1.1");
        p = p.replaceFirst("\\.(json|xml)$", "");
        if (r.host.equals("api.tweetup.com")) p = "users/search";
        try {
            User me = OAuth.user(w, r);
            for (Route route : ROUTES) {
                Matcher m = route.pattern.matcher(p);
                if (!m.matches() || !route.methods.contains(r.method)) continue;
                countCall(w, r, me, "/" + p.replaceAll("/\\d+(?=/|$)", "/:id"), old);
                Object out = route.fn.run(new Call(r, w, m, me, old));
                if (out == r) return;
                if (out == null) r.send(204, "text/plain", "");
                else if (xml) r.send(200, "application/xml; charset=utf-8", xml(out));
                else r.json(out);
                return;
            }
            throw new Req.Fail(404, 34, "Sorry, that page does not exist.");
        } catch (Req.Fail f) {
            Object err = old ? o("error", f.oldMessage, "request", r.path) : o("errors", List.of(o("code", f.code, "message", f.getMessage())));
            if (xml) r.send(f.status, "application/xml; charset=utf-8", xml(err));
            else r.json(err).status = f.status;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Counts the call in its 15-minute window (and API 1's hour) and reports the window in the X-Rate-Limit headers. */
    private static void countCall(World w, Req r, User me, String endpoint, boolean old) {
        long now = System.currentTimeMillis(), window = now / 900_000;
        int[] c = w.calls.computeIfAbsent((me == null ? "-" : "" + me.id) + " " + endpoint, k -> new int[] {0, (int) window});
        if (c[1] != window) { c[0] = 0; c[1] = (int) window; }
        int[] hour = w.calls.computeIfAbsent((me == null ? "-" : "" + me.id) + " hour", k -> new int[] {0, (int) (now / 3_600_000)});
        if (hour[1] != now / 3_600_000) { hour[0] = 0; hour[1] = (int) (now / 3_600_000); }
        if (!old && c[0] >= CALLS_PER_WINDOW) throw new Req.Fail(429, 88, "Rate limit exceeded");
        c[0]++;
        hour[0]++;
        if (!old) {
            r.headers.put("X-Rate-Limit-Limit", "" + CALLS_PER_WINDOW);
            r.headers.put("X-Rate-Limit-Remaining", "" + (CALLS_PER_WINDOW - c[0]));
            r.headers.put("X-Rate-Limit-Reset", "" + (window + 1) * 900);
        }
    }

    static String xml(Object v) {
        String root = v instanceof List ? "items" : v instanceof Map && ((Map<?, ?>) v).containsKey("error") ? "hash"
                : v instanceof Map && ((Map<?, ?>) v).containsKey("screen_name") ? "user" : v instanceof Map && ((Map<?, ?>) v).containsKey("uri") ? "list" : "status";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml(root, v);
    }

    private static String xml(String name, Object v) {
        StringBuilder s = new StringBuilder("<" + name + ">");
        if (v instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) s.append(xml(String.valueOf(e.getKey()), e.getValue()));
        else if (v instanceof List) for (Object e : (List<?>) v) s.append(xml(name.endsWith("s") ? name.substring(0, name.length() - 1) : "item", e));
        else if (v != null) s.append(String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        return s.append("</").append(name).append(">").toString();
    }

    // ---- what happens, told to the user streams ----

    private static String gson(Object o) { return Req.GSON.toJson(o); }

    /** A new tweet goes to its author's stream and to the streams of followers who may read it. */
    static void fanOut(World w, Tweet t, Function<User, Object> message) {
        for (User u : w.users.values())
            if (u == t.user || w.follows(u, t.user) && w.canSee(u, t.user)) World.push(u.id, gson(message.apply(u)));
    }

    /** A user stream event (follow, favorite, list_member_added ...) for its source and its target. */
    static void event(World w, String type, User source, User target, Function<User, Object> targetObject) {
        for (User u : new LinkedHashSet<>(List.of(source, target))) tell(w, u, type, source, target, targetObject);
    }

    /** A user stream event for one user only (unfollow, block, mute: the target is not told). */
    static void tell(World w, User to, String type, User source, User target, Function<User, Object> targetObject) {
        Map<String, Object> e = o("event", type, "created_at", date(System.currentTimeMillis()),
                "source", TwitterJson.user(w, source, to, false), "target", TwitterJson.user(w, target, to, false));
        if (targetObject != null) e.put("target_object", targetObject.apply(to));
        World.push(to.id, gson(e));
    }

    // ---- timelines ----

    static List<Tweet> home(World w, User u) {
        List<Tweet> out = new ArrayList<>();
        for (Tweet t : w.tweets.descendingMap().values())
            if ((t.user == u || w.follows(u, t.user)) && !u.muting.contains(t.user.id) && w.canSee(u, t.user)) out.add(t);
        return out;
    }

    private static List<Tweet> by(World w, User viewer, Function<Tweet, Boolean> keep) {
        List<Tweet> out = new ArrayList<>();
        for (Tweet t : w.tweets.descendingMap().values()) if (keep.apply(t) && w.canSee(viewer, t.user)) out.add(t);
        return out;
    }

    private static Object userTimeline(Call c, User u) {
        if (!c.w.canSee(c.me, u)) throw new Req.Fail(401, 179, "Not authorized.", "Not authorized");
        boolean rts = !c.r.get("include_rts", "true").matches("false|0");
        return c.tweets(by(c.w, c.me, t -> t.user == u && (rts || t.retweetOf == null)));
    }

    private static Object favorites(Call c, User u) {
        List<Tweet> out = new ArrayList<>();
        for (int i = u.favorites.size() - 1; i >= 0; i--) {
            Tweet t = c.w.tweets.get(u.favorites.get(i));
            if (t != null && c.w.canSee(c.me, t.user)) out.add(t);
        }
        return c.tweets(out);
    }

    // ---- statuses ----

    private static Object update(Call c) {
        User me = c.need();
        String text = c.r.get("status", "").trim();
        List<Media> media = new ArrayList<>();
        for (String id : c.r.list("media_ids")) {
            Media m = id.matches("\\d+") ? c.w.mediaById(Long.parseLong(id)) : null;
            if (m == null || m.ownerId != me.id || m.bytes.length == 0) throw new Req.Fail(400, 324, "Invalid media id " + id);
            media.add(m);
        }
        if (text.isEmpty() && media.isEmpty()) throw new Req.Fail(403, 170, "Missing required parameter: status.");
        int limit = c.old ? 140 : 280;
        if (text.codePointCount(0, text.length()) > limit) throw new Req.Fail(403, 186, "Status is over " + limit + " characters.");
        for (Tweet t : c.w.tweets.descendingMap().values())
            if (t.user == me && t.retweetOf == null) {
                if (t.text.equals(text) && t.media.isEmpty() && media.isEmpty()) throw new Req.Fail(403, 187, "Status is a duplicate.");
                break;
            }
        Tweet t = c.w.post(me, text, c.now());
        t.media.addAll(media);
        Tweet reply = c.w.tweets.get(c.r.getLong("in_reply_to_status_id", -1));
        if (reply != null && c.w.canSee(me, reply.user)) t.inReplyTo = reply.id;
        Matcher quote = Pattern.compile("/status(?:es)?/(\\d+)").matcher(c.r.get("attachment_url", ""));
        if (quote.find() && c.w.tweets.containsKey(Long.parseLong(quote.group(1)))) t.quotedId = Long.parseLong(quote.group(1));
        if (c.r.get("lat") != null && c.r.get("long") != null) {
            try { t.lat = Double.valueOf(c.r.get("lat")); t.lon = Double.valueOf(c.r.get("long")); } catch (NumberFormatException e) { t.lat = t.lon = null; }
        }
        t.source = c.r.get("source", "web");
        fanOut(c.w, t, u -> TwitterJson.tweet(c.w, t, u));
        return c.json(t);
    }

    private static Object destroy(Call c, Tweet t) {
        if (t.user != c.need()) throw new Req.Fail(403, 183, "You may not delete another user's status.");
        Map<String, Object> json = c.json(t);
        List<Tweet> gone = new ArrayList<>(List.of(t));
        for (Tweet r : c.w.tweets.values()) if (r.retweetOf == t) gone.add(r);
        for (Tweet g : gone) {
            fanOut(c.w, g, u -> o("delete", o("status", o("id", g.id, "id_str", "" + g.id, "user_id", g.user.id, "user_id_str", "" + g.user.id))));
            c.w.tweets.remove(g.id);
        }
        return json;
    }

    private static Object retweet(Call c, Tweet t) {
        User me = c.need();
        Tweet original = t.retweetOf != null ? t.retweetOf : t;
        if (original.user.isProtected && original.user != me) throw new Req.Fail(403, 328, "Retweet is not permissible for this status.",
                "sharing is not permissable for this status (Share validations failed)");
        for (Tweet r : c.w.tweets.values())
            if (r.retweetOf == original && r.user == me) throw new Req.Fail(403, 327, "You have already retweeted this Tweet.", "Share validations failed");
        Tweet rt = c.w.retweet(me, original, c.now());
        fanOut(c.w, rt, u -> TwitterJson.tweet(c.w, rt, u));
        return c.json(rt);
    }

    private static Object unretweet(Call c, Tweet t) {
        User me = c.need();
        Tweet original = t.retweetOf != null ? t.retweetOf : t;
        for (Tweet r : new ArrayList<>(c.w.tweets.values()))
            if (r.retweetOf == original && r.user == me) {
                fanOut(c.w, r, u -> o("delete", o("status", o("id", r.id, "id_str", "" + r.id, "user_id", me.id, "user_id_str", "" + me.id))));
                c.w.tweets.remove(r.id);
            }
        return c.json(original);
    }

    private static Object favorite(Call c, Tweet t, boolean create) {
        User me = c.need();
        if (create == t.favoritedBy.contains(me.id))
            throw create ? new Req.Fail(403, 139, "You have already favorited this status.") : new Req.Fail(404, 144, "No status found with that ID.");
        if (create) c.w.favorite(me, t);
        else { t.favoritedBy.remove(me.id); me.favorites.remove(t.id); }
        event(c.w, create ? "favorite" : "unfavorite", me, t.user, u -> TwitterJson.tweet(c.w, t, u));
        return c.json(t);
    }

    // ---- direct messages ----

    private static List<Dm> dms(Call c, Function<Dm, Boolean> keep) {
        User me = c.need();
        List<Dm> out = new ArrayList<>();
        for (Dm d : c.w.dms.descendingMap().values()) if (!d.deletedFor.contains(me.id) && keep.apply(d)) out.add(d);
        return out;
    }

    private static Dm send(Call c, User to, String text, Media media) {
        User me = c.need();
        if (text == null || text.isBlank()) throw new Req.Fail(403, 151, "There was an error sending your message: text is empty.");
        if (!c.w.follows(to, me) || to.blocking.contains(me.id))
            throw new Req.Fail(403, 150, "You cannot send messages to users who are not following you.");
        Dm d = c.w.dm(me, to, text, c.now());
        d.media = media;
        for (User u : new LinkedHashSet<>(List.of(me, to))) World.push(u.id, gson(o("direct_message", TwitterJson.dm(c.w, d, u))));
        return d;
    }

    private static Object newDmEvent(Call c) {
        JsonObject create = JsonParser.parseString(c.r.text()).getAsJsonObject().getAsJsonObject("event").getAsJsonObject("message_create");
        User to = c.user(create.getAsJsonObject("target").get("recipient_id").getAsString());
        JsonObject data = create.getAsJsonObject("message_data");
        Media media = null;
        if (data.has("attachment")) {
            media = c.w.mediaById(data.getAsJsonObject("attachment").getAsJsonObject("media").get("id").getAsLong());
            if (media == null || media.ownerId != c.need().id) throw new Req.Fail(400, 324, "Invalid media id");
        }
        return o("event", TwitterJson.dmEvent(c.w, send(c, to, data.get("text").getAsString(), media)));
    }

    private static Object dmEvents(Call c) {
        List<Dm> all = dms(c, d -> d.from == c.me || d.to == c.me);
        int start = (int) Math.max(0, c.r.getLong("cursor", 0)), count = (int) Math.max(1, Math.min(50, c.r.getLong("count", 20)));
        int end = Math.min(all.size(), start + count);
        List<Object> events = new ArrayList<>();
        for (Dm d : all.subList(Math.min(start, end), end)) events.add(TwitterJson.dmEvent(c.w, d));
        Map<String, Object> out = o("events", events);
        if (end < all.size()) out.put("next_cursor", "" + end);
        return out;
    }

    private static Dm ownDm(Call c, String id) {
        Dm d = id == null || !id.matches("\\d+") ? null : c.w.dms.get(Long.parseLong(id));
        if (d == null || d.from != c.need() && d.to != c.me || d.deletedFor.contains(c.me.id)) throw new Req.Fail(404, 34, "Sorry, that page does not exist.");
        return d;
    }

    // ---- friendships, blocks, mutes ----

    private static Object follow(Call c, User target) {
        User me = c.need();
        if (target == me) throw new Req.Fail(403, 158, "You can't follow yourself.");
        if (target.blocking.contains(me.id)) throw new Req.Fail(403, 162, "You have been blocked from following this account at the request of the user.");
        if (!c.w.follows(me, target)) {
            if (target.isProtected) target.requestsFrom.add(me.id);
            else { c.w.follow(me, target); event(c.w, "follow", me, target, null); }
        }
        return c.json(target);
    }

    private static Object unfollow(Call c, User target) {
        User me = c.need();
        me.following.remove(target.id);
        target.requestsFrom.remove(me.id);
        tell(c.w, me, "unfollow", me, target, null);
        return c.json(target);
    }

    private static Object block(Call c, User target, boolean on) {
        User me = c.need();
        if (on) {
            me.blocking.add(target.id);
            me.following.remove(target.id); target.following.remove(me.id);
            me.requestsFrom.remove(target.id); target.requestsFrom.remove(me.id);
        } else me.blocking.remove(target.id);
        tell(c.w, me, on ? "block" : "unblock", me, target, null);
        return c.json(target);
    }

    private static Object mute(Call c, boolean on) {
        User me = c.need(), target = c.user(null);
        if (on) me.muting.add(target.id); else me.muting.remove(target.id);
        tell(c.w, me, on ? "mute" : "unmute", me, target, null);
        return c.json(target);
    }

    private static Object relationship(Call c) {
        String sid = c.r.get("source_id", c.r.get("source_screen_name")), tid = c.r.get("target_id", c.r.get("target_screen_name"));
        User s = sid == null ? c.need() : c.user(sid), t = c.user(tid);
        return o("relationship", o(
                "source", o("id", s.id, "id_str", "" + s.id, "screen_name", s.screenName, "following", c.w.follows(s, t),
                        "followed_by", c.w.follows(t, s), "live_following", false, "following_received", s.requestsFrom.contains(t.id),
                        "following_requested", t.requestsFrom.contains(s.id), "notifications_enabled", c.w.follows(s, t) && !s.quiet.contains(t.id),
                        "can_dm", c.w.follows(t, s), "blocking", s.blocking.contains(t.id), "blocked_by", t.blocking.contains(s.id),
                        "muting", s.muting.contains(t.id), "want_retweets", true, "all_replies", false, "marked_spam", false),
                "target", o("id", t.id, "id_str", "" + t.id, "screen_name", t.screenName, "following", c.w.follows(t, s),
                        "followed_by", c.w.follows(s, t), "following_received", t.requestsFrom.contains(s.id),
                        "following_requested", s.requestsFrom.contains(t.id))));
    }

    private static Object lookupFriendships(Call c) {
        User me = c.need();
        List<Object> out = new ArrayList<>();
        for (User u : named(c)) {
            List<String> conn = new ArrayList<>();
            if (c.w.follows(me, u)) conn.add("following");
            if (u.requestsFrom.contains(me.id)) conn.add("following_requested");
            if (c.w.follows(u, me)) conn.add("followed_by");
            if (me.blocking.contains(u.id)) conn.add("blocking");
            if (me.muting.contains(u.id)) conn.add("muting");
            if (conn.isEmpty()) conn.add("none");
            out.add(o("name", u.name, "screen_name", u.screenName, "id", u.id, "id_str", "" + u.id, "connections", conn));
        }
        return out;
    }

    /** The users named in the user_id and screen_name lists (unknown names are left out). */
    private static List<User> named(Call c) {
        LinkedHashSet<User> out = new LinkedHashSet<>();
        for (String id : c.r.list("user_id")) if (id.matches("\\d+") && c.w.user(Long.parseLong(id)) != null) out.add(c.w.user(Long.parseLong(id)));
        for (String name : c.r.list("screen_name")) if (c.w.user(name) != null) out.add(c.w.user(name));
        return new ArrayList<>(out);
    }

    private static List<User> followers(World w, User u) {
        List<User> out = new ArrayList<>();
        for (User f : w.users.values()) if (w.follows(f, u)) out.add(f);
        return out;
    }

    private static List<User> friends(World w, User u) {
        List<User> out = new ArrayList<>();
        for (long id : u.following) out.add(w.user(id));
        return out;
    }

    private static List<User> users(World w, Collection<Long> ids) {
        List<User> out = new ArrayList<>();
        for (long id : ids) out.add(w.user(id));
        return out;
    }

    private static List<Long> ids(List<User> us) {
        List<Long> out = new ArrayList<>();
        for (User u : us) out.add(u.id);
        return out;
    }

    private static User readable(Call c, User u) {
        if (!c.w.canSee(c.me, u)) throw new Req.Fail(401, 179, "Not authorized.", "Not authorized");
        return u;
    }

    private static Object friendRequest(Call c, User from, boolean accept) {
        User me = c.need();
        if (!me.requestsFrom.remove(from.id)) throw new Req.Fail(404, 34, "There is no follow request from this user.");
        if (accept) { c.w.follow(from, me); event(c.w, "follow", from, me, null); }
        return c.json(from);
    }

    // ---- users ----

    private static Object search(Call c) {
        String q = c.r.get("q", "").trim();
        String term = q.replaceFirst("^@", "").toLowerCase();
        List<User> out = new ArrayList<>();
        for (User u : c.w.users.values())
            if (!term.isEmpty() && (u.screenName.toLowerCase().contains(term) || u.name.toLowerCase().contains(term)
                    || u.description.toLowerCase().contains(term))) out.add(u);
        List<Object> page = c.users(c.page(out, u -> u.id));
        return c.r.host.equals("api.tweetup.com") ? o("users", page) : page;
    }

    /** Suggestion categories: one per hashtag, holding the users who tweeted it. */
    private static Map<String, List<User>> categories(World w) {
        Map<String, List<User>> out = new TreeMap<>();
        Matcher m;
        for (Tweet t : w.tweets.values())
            for (m = Pattern.compile("#(\\w+)").matcher(t.text); m.find(); ) {
                List<User> us = out.computeIfAbsent(m.group(1).toLowerCase(), k -> new ArrayList<>());
                if (!us.contains(t.user) && !t.user.isProtected) us.add(t.user);
            }
        return out;
    }

    private static Object reportSpam(Call c) {
        User me = c.need();
        String id = c.r.get("user_id", c.r.get("screen_name", c.r.get("id")));
        User u = id == null ? null : id.matches("\\d+") ? c.w.user(Long.parseLong(id)) : c.w.user(id);
        if (u == null && id != null && id.matches("\\d+") && c.w.tweets.containsKey(Long.parseLong(id))) u = c.w.tweets.get(Long.parseLong(id)).user;
        if (u == null || u == me) throw new Req.Fail(404, 34, "Sorry, that page does not exist.");
        return block(c, u, true);
    }

    private static Object updateProfile(Call c) {
        User me = c.need();
        String[][] fields = {{"name", "50"}, {"url", "100"}, {"location", "30"}, {"description", "160"}};
        for (String[] f : fields)
            if (c.r.get(f[0]) != null && c.r.get(f[0]).length() > Integer.parseInt(f[1]))
                throw new Req.Fail(403, 120, "Account update failed: " + f[0] + " is too long (maximum is " + f[1] + " characters).");
        if (c.r.get("name") != null) me.name = c.r.get("name");
        if (c.r.get("url") != null) me.url = c.r.get("url").isEmpty() ? null : c.r.get("url");
        if (c.r.get("location") != null) me.location = c.r.get("location");
        if (c.r.get("description") != null) me.description = c.r.get("description");
        event(c.w, "user_update", me, me, null);
        return c.json(me);
    }

    private static Media upload(Call c, String part) {
        User me = c.need();
        byte[] bytes = c.r.files.get(part);
        if (bytes == null || !Images.isImage(bytes)) throw new Req.Fail(400, 131, "Image updates failed: no valid image was given.");
        Media m = c.w.newMedia("pbs.twimg.com", Images.size(bytes)[0] > 0 && bytes[1] == 'P' ? "image/png" : "image/jpeg", me);
        m.bytes = bytes;
        return m;
    }

    private static Object rateLimits(Call c) {
        String who = c.me == null ? "-" : "" + c.me.id;
        Map<String, Object> resources = new TreeMap<>();
        long window = System.currentTimeMillis() / 900_000;
        for (Map.Entry<String, int[]> e : c.w.calls.entrySet()) {
            if (!e.getKey().startsWith(who + " /")) continue;
            String endpoint = e.getKey().substring(who.length() + 1), family = endpoint.split("/")[1];
            int used = e.getValue()[1] == window ? e.getValue()[0] : 0;
            ((Map<String, Object>) resources.computeIfAbsent(family, k -> new TreeMap<>()))
                    .put(endpoint, o("limit", CALLS_PER_WINDOW, "remaining", CALLS_PER_WINDOW - used, "reset", (window + 1) * 900));
        }
        return o("rate_limit_context", o("access_token", c.r.oauth.get("oauth_token")), "resources", resources);
    }

    // ---- lists ----

    /** The list a call names: list_id (a number, or - as the app sends it - the slug), or slug with owner. */
    private static TList list(Call c, String ownerName, String slug) {
        String id = c.r.get("list_id");
        TList found = null;
        if (id != null && id.matches("\\d+")) found = c.w.lists.get(Long.parseLong(id));
        else {
            if (slug == null) slug = c.r.get("slug", id);
            String owner = ownerName != null ? ownerName : c.r.get("owner_screen_name", c.r.get("owner_id"));
            User o = owner == null ? c.me : c.user(owner);
            for (TList l : c.w.lists.values()) if (l.slug.equalsIgnoreCase(String.valueOf(slug)) && (o == null || l.owner == o)) { found = l; break; }
            if (found == null && owner == null)
                for (TList l : c.w.lists.values()) if (l.slug.equalsIgnoreCase(String.valueOf(slug)) && (l.isPublic || l.owner == c.me)) { found = l; break; }
        }
        if (found == null || !found.isPublic && found.owner != c.me) throw new Req.Fail(404, 34, "Sorry, that page does not exist.");
        return found;
    }

    private static TList ownList(Call c, String ownerName, String slug) {
        TList l = list(c, ownerName, slug);
        if (l.owner != c.need()) throw new Req.Fail(403, 110, "You are not the owner of this list.");
        return l;
    }

    private static List<Object> lists(Call c, Function<TList, Boolean> keep) {
        List<Object> out = new ArrayList<>();
        for (TList l : c.w.lists.values()) if ((l.isPublic || l.owner == c.me) && keep.apply(l)) out.add(c.json(l));
        return out;
    }

    private static Object cursoredLists(List<Object> lists) { return o("lists", lists, "next_cursor", 0, "next_cursor_str", "0", "previous_cursor", 0, "previous_cursor_str", "0"); }

    private static Object createList(Call c) {
        User me = c.need();
        String name = c.r.get("name", "").trim();
        if (name.isEmpty()) throw new Req.Fail(403, 38, "Missing required parameter: name.");
        TList l = c.w.list(me, name, !"private".equals(c.r.get("mode")), c.now());
        for (TList other : c.w.lists.values()) if (other != l && other.owner == me && other.slug.equals(l.slug)) l.slug += "-" + l.id % 100;
        l.description = c.r.get("description", "");
        event(c.w, "list_created", me, me, u -> TwitterJson.list(c.w, l, u));
        return c.json(l);
    }

    private static Object updateList(Call c, TList l) {
        if (c.r.get("name") != null && !c.r.get("name").isBlank()) l.rename(c.r.get("name").trim());
        if (c.r.get("mode") != null) l.isPublic = !"private".equals(c.r.get("mode"));
        if (c.r.get("description") != null) l.description = c.r.get("description");
        event(c.w, "list_updated", c.me, c.me, u -> TwitterJson.list(c.w, l, u));
        return c.json(l);
    }

    private static Object destroyList(Call c, TList l) {
        Map<String, Object> json = c.json(l);
        c.w.lists.remove(l.id);
        event(c.w, "list_destroyed", c.me, c.me, u -> json);
        return json;
    }

    private static Object members(Call c, TList l, boolean add, String ids) {
        for (String id : ids == null ? List.of(c.user(null).screenName) : List.of(ids.split(","))) {
            User u = c.user(id.trim());
            if (add ? l.members.add(u.id) : l.members.remove(u.id))
                event(c.w, add ? "list_member_added" : "list_member_removed", c.me, u, v -> TwitterJson.list(c.w, l, v));
        }
        return c.json(l);
    }

    private static Object subscribe(Call c, TList l, boolean on) {
        User me = c.need();
        if (on ? l.subscribers.add(me.id) : l.subscribers.remove(me.id))
            event(c.w, on ? "list_user_subscribed" : "list_user_unsubscribed", me, l.owner, u -> TwitterJson.list(c.w, l, u));
        return c.json(l);
    }

    private static Object member(Call c, TList l, User u) {
        if (!l.members.contains(u.id)) throw new Req.Fail(404, 109, "The specified user is not a member of this list.");
        return c.json(u);
    }

    private static List<Tweet> listTweets(Call c, TList l) {
        return by(c.w, c.me, t -> l.members.contains(t.user.id));
    }

    // ---- saved searches, search, trends ----

    private static Map<String, Object> saved(Saved s) {
        return o("id", s.id, "id_str", "" + s.id, "query", s.query, "name", s.query, "position", null, "created_at", date(s.at));
    }

    private static Saved ownSaved(Call c, String id) {
        Saved s = c.w.saved.get(Long.parseLong(id));
        if (s == null || s.user != c.need()) throw new Req.Fail(404, 34, "Sorry, that page does not exist.");
        return s;
    }

    /** Tweets matching a query: every word (case ignored), from:/to:/@name, -filter:retweets, and a geocode circle. */
    static List<Tweet> matching(World w, User viewer, String query, String geocode) {
        List<String> words = new ArrayList<>(List.of(query.toLowerCase().trim().split("\\s+")));
        boolean noRetweets = words.remove("-filter:retweets");
        double[] circle = null;
        if (geocode != null && geocode.matches("-?[\\d.]+,-?[\\d.]+,[\\d.]+(km|mi)")) {
            String[] g = geocode.replaceAll("(km|mi)$", "").split(",");
            circle = new double[] {Double.parseDouble(g[0]), Double.parseDouble(g[1]), Double.parseDouble(g[2]) * (geocode.endsWith("mi") ? 1.609 : 1)};
        }
        List<Tweet> out = new ArrayList<>();
        next:
        for (Tweet t : w.tweets.descendingMap().values()) {
            if (!w.canSee(viewer, t.user) || noRetweets && t.retweetOf != null) continue;
            String text = t.text.toLowerCase();
            for (String word : words) {
                if (word.isEmpty()) continue;
                boolean ok = word.startsWith("from:") ? t.user.screenName.equalsIgnoreCase(word.substring(5))
                        : word.startsWith("to:") ? text.startsWith("@" + word.substring(3)) : text.contains(word);
                if (!ok) continue next;
            }
            if (circle != null) {
                double[] at = t.lat != null ? new double[] {t.lat, t.lon} : Places.coordinates(t.user.location);
                if (at == null || Places.km(at[0], at[1], circle[0], circle[1]) > circle[2]) continue;
            }
            out.add(t);
        }
        return out;
    }

    private static Object searchTweets(Call c) {
        String q = c.r.get("q", "");
        List<Tweet> all = matching(c.w, c.me, q, c.r.get("geocode")), found = c.page(all, t -> t.id);
        List<Object> statuses = new ArrayList<>();
        for (Tweet t : found) statuses.add(c.old ? TwitterJson.searchResult(c.w, t) : c.json(t));
        long max = found.isEmpty() ? 0 : found.get(0).id, since = c.r.getLong("since_id", 0);
        if (c.old)
            return o("results", statuses, "max_id", max, "max_id_str", "" + max, "since_id", since, "since_id_str", "" + since,
                    "refresh_url", "?since_id=" + max + "&q=" + q, "results_per_page", found.size(), "page", c.r.getLong("page", 1),
                    "completed_in", 0.01, "query", q);
        Map<String, Object> meta = o("completed_in", 0.01, "max_id", max, "max_id_str", "" + max, "query", q,
                "refresh_url", "?since_id=" + max + "&q=" + q + "&include_entities=1", "count", found.size(), "since_id", since, "since_id_str", "" + since);
        if (!found.isEmpty() && all.indexOf(found.get(found.size() - 1)) < all.size() - 1)
            meta.put("next_results", "?max_id=" + (found.get(found.size() - 1).id - 1) + "&q=" + q + "&count=" + found.size() + "&include_entities=1");
        return o("statuses", statuses, "search_metadata", meta);
    }

    /** Hashtags by how many tweets carry them - everywhere (woeid 1) or from users and tweets at that place. */
    static List<Object> trends(World w, long woeid) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Tweet t : w.tweets.values()) {
            if (t.retweetOf != null || t.user.isProtected || woeid != 1 && !Places.isAt(woeid, t.user.location, t.lat, t.lon)) continue;
            for (Matcher m = Pattern.compile("#(\\w+)").matcher(t.text); m.find(); ) counts.merge("#" + m.group(1).toLowerCase(), 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort((a, b) -> b.getValue() - a.getValue() != 0 ? b.getValue() - a.getValue() : a.getKey().compareTo(b.getKey()));
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : sorted)
            out.add(o("name", e.getKey(), "url", "http://twitter.com/search?q=" + e.getKey().replace("#", "%23"), "promoted_content", null,
                    "query", e.getKey().replace("#", "%23"), "tweet_volume", e.getValue()));
        return out;
    }

    private static Object trendsAt(Call c, long woeid) {
        Map<String, Object> place = Places.place(woeid);
        if (place == null) throw new Req.Fail(404, 34, "Sorry, that page does not exist.");
        String now = date(System.currentTimeMillis());
        return List.of(o("trends", trends(c.w, woeid), "as_of", now, "created_at", now, "locations", List.of(o("name", place.get("name"), "woeid", woeid))));
    }

    static {
        // timelines
        on("GET", "statuses/(?:home|friends)_timeline(?:/([^/]+))?", c -> c.tweets(home(c.w, c.g(1) == null ? c.need() : c.user(c.g(1)))));
        on("GET", "statuses/mentions(?:_timeline)?", c -> { List<Tweet> m = c.w.mentions(c.need()); return c.tweets(by(c.w, c.me, m::contains)); });
        on("GET", "statuses/user_timeline(?:/([^/]+))?", c -> userTimeline(c, c.userOrMe(c.g(1))));
        on("GET", "statuses/public_timeline", c -> c.tweets(by(c.w, c.me, t -> !t.user.isProtected)));
        on("GET", "statuses/retweets_of_me", c -> c.tweets(by(c.w, c.me, t -> t.user == c.need() && c.w.tweets.values().stream().anyMatch(r -> r.retweetOf == t))));
        on("GET", "statuses/retweeted_by_me", c -> c.tweets(by(c.w, c.me, t -> t.retweetOf != null && t.user == c.need())));
        on("GET", "statuses/retweeted_to_me", c -> c.tweets(by(c.w, c.me, t -> t.retweetOf != null && c.w.follows(c.need(), t.user))));
        on("GET", "statuses/retweeted_by_user", c -> { User u = c.user(null); return c.tweets(by(c.w, c.me, t -> t.retweetOf != null && t.user == u)); });
        on("GET", "statuses/retweets/(\\d+)", c -> { Tweet o = c.tweet(c.g(1)); return c.tweets(by(c.w, c.me, t -> t.retweetOf == o)); });
        on("GET", "favorites/list|favorites(?:/([^/]+))?", c -> favorites(c, c.userOrMe(c.g(1))));
        on("GET", "lists/statuses", c -> c.tweets(listTweets(c, list(c, null, null))));
        on("GET", "([^/]+)/lists/([^/]+)/statuses", c -> c.tweets(listTweets(c, list(c, c.g(1), c.g(2)))));
        // statuses
        on("GET", "statuses/show(?:/(\\d+))?", c -> c.json(c.tweet(c.g(1) != null ? c.g(1) : c.r.get("id"))));
        on("GET", "statuses/lookup", c -> {
            List<Object> out = new ArrayList<>();
            for (String id : c.r.list("id")) if (id.matches("\\d+") && c.w.tweets.containsKey(Long.parseLong(id)) && c.w.canSee(c.me, c.w.tweets.get(Long.parseLong(id)).user)) out.add(c.json(c.w.tweets.get(Long.parseLong(id))));
            return out;
        });
        on("POST", "statuses/update", TwitterApi::update);
        on("POST DELETE", "statuses/destroy(?:/(\\d+))?", c -> destroy(c, c.tweet(c.g(1) != null ? c.g(1) : c.r.get("id"))));
        on("POST", "statuses/retweet(?:/(\\d+))?", c -> retweet(c, c.tweet(c.g(1) != null ? c.g(1) : c.r.get("id"))));
        on("POST", "statuses/unretweet(?:/(\\d+))?", c -> unretweet(c, c.tweet(c.g(1) != null ? c.g(1) : c.r.get("id"))));
        on("POST", "favorites/(create|destroy)(?:/(\\d+))?", c -> favorite(c, c.tweet(c.g(2) != null ? c.g(2) : c.r.get("id")), c.g(1).equals("create")));
        // direct messages
        on("GET", "direct_messages", c -> { List<Object> out = new ArrayList<>(); for (Dm d : c.page(dms(c, d -> d.to == c.me), d -> d.id)) out.add(TwitterJson.dm(c.w, d, c.me)); return out; });
        on("GET", "direct_messages/sent", c -> { List<Object> out = new ArrayList<>(); for (Dm d : c.page(dms(c, d -> d.from == c.me), d -> d.id)) out.add(TwitterJson.dm(c.w, d, c.me)); return out; });
        on("POST", "direct_messages/new", c -> TwitterJson.dm(c.w, send(c, c.user(c.r.get("user")), c.r.get("text"), null), c.me));
        on("POST DELETE", "direct_messages/destroy(?:/(\\d+))?", c -> {
            Dm d = ownDm(c, c.g(1) != null ? c.g(1) : c.r.get("id"));
            d.deletedFor.add(c.me.id);
            return TwitterJson.dm(c.w, d, c.me);
        });
        on("GET", "direct_messages/events/list", TwitterApi::dmEvents);
        on("POST", "direct_messages/events/new", TwitterApi::newDmEvent);
        on("DELETE", "direct_messages/events/destroy", c -> { ownDm(c, c.r.get("id")).deletedFor.add(c.me.id); return null; });
        // friendships, followers, friends, blocks, mutes
        on("POST", "friendships/create(?:/([^/]+))?", c -> follow(c, c.user(c.g(1))));
        on("POST DELETE", "friendships/destroy(?:/([^/]+))?", c -> unfollow(c, c.user(c.g(1))));
        on("GET", "friendships/show", TwitterApi::relationship);
        on("GET", "friendships/lookup", TwitterApi::lookupFriendships);
        on("GET", "friendships/incoming", c -> c.ids(c.need().requestsFrom));
        on("POST", "friend_requests/(accept|deny)/([^/]+)", c -> friendRequest(c, c.user(c.g(2)), c.g(1).equals("accept")));
        on("POST", "notifications/leave/([^/]+)", c -> { User u = c.user(c.g(1)); c.need().quiet.add(u.id); return c.json(u); });
        on("GET", "followers/ids", c -> c.ids(ids(followers(c.w, readable(c, c.userOrMe(null))))));
        on("GET", "friends/ids", c -> c.ids(readable(c, c.userOrMe(null)).following));
        on("GET", "followers/list|statuses/followers(?:/([^/]+))?", c -> c.cursored(followers(c.w, readable(c, c.userOrMe(c.g(1))))));
        on("GET", "friends/list|statuses/friends(?:/([^/]+))?", c -> c.cursored(friends(c.w, readable(c, c.userOrMe(c.g(1))))));
        on("POST", "blocks/(create|destroy)(?:/([^/]+))?", c -> block(c, c.user(c.g(2)), c.g(1).equals("create")));
        on("GET", "blocks/exists/([^/]+)", c -> {
            User u = c.user(c.g(1));
            if (!c.need().blocking.contains(u.id)) throw new Req.Fail(404, 34, "You are not blocking this user.", "You are not blocking this user.");
            return c.json(u);
        });
        on("GET", "blocks/ids", c -> c.ids(c.need().blocking));
        on("GET", "blocks/list", c -> c.cursored(users(c.w, c.need().blocking)));
        on("POST", "mutes/users/(create|destroy)", c -> mute(c, c.g(1).equals("create")));
        on("GET", "mutes/users/ids", c -> c.ids(c.need().muting));
        on("GET", "mutes/users/list", c -> c.cursored(users(c.w, c.need().muting)));
        // users, account
        on("GET", "users/show(?:/([^/]+))?", c -> c.json(c.user(c.g(1))));
        on("GET POST", "users/lookup", c -> {
            List<User> found = named(c);
            if (found.isEmpty()) throw new Req.Fail(404, 17, "No user matches for specified terms.");
            return c.users(found);
        });
        on("GET", "users/search|search/users", TwitterApi::search);
        on("GET", "users/suggestions", c -> {
            List<Object> out = new ArrayList<>();
            categories(c.w).forEach((slug, us) -> out.add(o("name", "#" + slug, "slug", slug, "size", us.size())));
            return out;
        });
        on("GET", "users/suggestions/([^/]+)(?:/members)?", c -> {
            List<User> us = categories(c.w).get(c.g(1).toLowerCase());
            if (us == null) throw new Req.Fail(404, 34, "Sorry, that page does not exist.");
            return o("name", "#" + c.g(1).toLowerCase(), "slug", c.g(1).toLowerCase(), "size", us.size(), "users", c.users(us));
        });
        on("POST", "users/report_spam|report_spam", TwitterApi::reportSpam);
        on("GET", "users/profile_banner", c -> {
            User u = c.userOrMe(null);
            if (u.bannerKey == null) throw new Req.Fail(404, 34, "Sorry, that page does not exist.");
            String base = "https://pbs.twimg.com/profile_banners/" + u.id + "/" + u.bannerKey;
            return o("sizes", o("web", o("w", 520, "h", 260, "url", base + "/web"), "mobile", o("w", 320, "h", 160, "url", base + "/mobile"),
                    "mobile_retina", o("w", 640, "h", 320, "url", base + "/mobile_retina"), "600x200", o("w", 600, "h", 200, "url", base + "/600x200")));
        });
        on("GET", "account/verify_credentials", c -> c.json(c.need()));
        on("POST", "account/update_profile|account/update_location", TwitterApi::updateProfile);
        on("POST", "account/update_profile_image", c -> {
            c.need().avatarKey = upload(c, "image").key;
            event(c.w, "user_update", c.me, c.me, null);
            return c.json(c.me);
        });
        on("POST", "account/update_profile_banner", c -> {
            c.need().bannerKey = upload(c, "banner").key;
            return c.r.send(201, "text/plain", "");
        });
        on("GET", "account/rate_limit_status", c -> {
            int used = c.w.calls.getOrDefault((c.me == null ? "-" : "" + c.me.id) + " hour", new int[2])[0];
            long reset = (System.currentTimeMillis() / 3_600_000 + 1) * 3600;
            return o("remaining_hits", Math.max(0, OLD_HOURLY_LIMIT - used), "hourly_limit", OLD_HOURLY_LIMIT,
                    "reset_time_in_seconds", reset, "reset_time", date(reset * 1000));
        });
        on("GET", "application/rate_limit_status", TwitterApi::rateLimits);
        on("GET", "help/configuration", c -> o("photo_size_limit", 3145728, "max_media_per_upload", 4, "characters_reserved_per_media", 24,
                "short_url_length", 23, "short_url_length_https", 23, "dm_text_character_limit", 10000,
                "photo_sizes", o("thumb", o("w", 150, "h", 150, "resize", "crop"), "small", o("w", 680, "h", 680, "resize", "fit"),
                        "medium", o("w", 1200, "h", 1200, "resize", "fit"), "large", o("w", 2048, "h", 2048, "resize", "fit")),
                "non_username_paths", List.of("about", "account", "search", "settings", "signup")));
        // lists (API 1.1)
        on("GET", "lists/list", c -> { User u = c.userOrMe(null); return lists(c, l -> l.owner == u || l.subscribers.contains(u.id)); });
        on("GET", "lists/show", c -> c.json(list(c, null, null)));
        on("GET", "lists/members", c -> c.cursored(users(c.w, list(c, null, null).members)));
        on("POST", "lists/members/(create|destroy)(_all)?", c -> members(c, ownList(c, null, null), c.g(1).equals("create"), c.r.get("user_id", c.r.get("screen_name"))));
        on("GET", "lists/members/show", c -> member(c, list(c, null, null), c.user(null)));
        on("GET", "lists/subscribers", c -> c.cursored(users(c.w, list(c, null, null).subscribers)));
        on("POST", "lists/subscribers/(create|destroy)", c -> subscribe(c, list(c, null, null), c.g(1).equals("create")));
        on("GET", "lists/subscriptions", c -> { User u = c.userOrMe(null); return cursoredLists(lists(c, l -> l.subscribers.contains(u.id))); });
        on("GET", "lists/memberships", c -> { User u = c.userOrMe(null); return cursoredLists(lists(c, l -> l.members.contains(u.id))); });
        on("GET", "lists/ownerships", c -> { User u = c.userOrMe(null); return cursoredLists(lists(c, l -> l.owner == u)); });
        on("POST", "lists/create", TwitterApi::createList);
        on("POST", "lists/update", c -> updateList(c, ownList(c, null, null)));
        on("POST", "lists/destroy", c -> destroyList(c, ownList(c, null, null)));
        // lists (API 1: /owner/lists..., /owner/slug/members...)
        on("GET", "([^/]+)/lists/subscriptions", c -> { User u = c.user(c.g(1)); return cursoredLists(lists(c, l -> l.subscribers.contains(u.id))); });
        on("GET", "([^/]+)/lists/memberships", c -> { User u = c.user(c.g(1)); return cursoredLists(lists(c, l -> l.members.contains(u.id))); });
        on("GET", "([^/]+)/lists", c -> { User u = c.user(c.g(1)); return cursoredLists(lists(c, l -> l.owner == u)); });
        on("POST", "([^/]+)/lists", TwitterApi::createList);
        on("GET", "([^/]+)/lists/([^/]+)", c -> c.json(list(c, c.g(1), c.g(2))));
        on("POST", "([^/]+)/lists/([^/]+)", c -> updateList(c, ownList(c, c.g(1), c.g(2))));
        on("DELETE", "([^/]+)/lists/([^/]+)", c -> destroyList(c, ownList(c, c.g(1), c.g(2))));
        on("GET", "([^/]+)/([^/]+)/members", c -> c.cursored(users(c.w, list(c, c.g(1), c.g(2)).members)));
        on("POST DELETE", "([^/]+)/([^/]+)/members", c -> members(c, ownList(c, c.g(1), c.g(2)), c.r.method.equals("POST"), c.r.get("id")));
        on("GET", "([^/]+)/([^/]+)/members/([^/]+)", c -> member(c, list(c, c.g(1), c.g(2)), c.user(c.g(3))));
        on("GET", "([^/]+)/([^/]+)/subscribers", c -> c.cursored(users(c.w, list(c, c.g(1), c.g(2)).subscribers)));
        on("POST DELETE", "([^/]+)/([^/]+)/subscribers", c -> subscribe(c, list(c, c.g(1), c.g(2)), c.r.method.equals("POST")));
        // saved searches, search, trends
        on("GET", "saved_searches(?:/list)?", c -> {
            List<Object> out = new ArrayList<>();
            for (Saved s : c.w.saved.values()) if (s.user == c.need()) out.add(saved(s));
            return out;
        });
        on("POST", "saved_searches/create", c -> {
            String q = c.r.get("query", "").trim();
            for (Saved s : c.w.saved.values())
                if (s.user == c.need() && s.query.equalsIgnoreCase(q)) throw new Req.Fail(403, 172, "You cannot perform a saved search with the same query.");
            if (q.isEmpty()) throw new Req.Fail(403, 38, "There was an error creating your search.");
            Saved s = new Saved(c.w.newId(), c.me, q, c.now());
            c.w.saved.put(s.id, s);
            return saved(s);
        });
        on("POST DELETE", "saved_searches/destroy/(\\d+)", c -> { Saved s = ownSaved(c, c.g(1)); c.w.saved.remove(s.id); return saved(s); });
        on("GET", "search/tweets|search", TwitterApi::searchTweets);
        on("GET", "trends/place", c -> trendsAt(c, c.r.getLong("id", 1)));
        on("GET", "trends/(\\d+)", c -> trendsAt(c, Long.parseLong(c.g(1))));
        on("GET", "trends/available", c -> Places.available());
        on("GET", "trends(?:/(?:current|daily|weekly))?", c -> o("trends", o(date(System.currentTimeMillis()), trends(c.w, 1)), "as_of", System.currentTimeMillis() / 1000));
    }
}
