package com.galvibex.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the stand-in server (see StandInServer): everything the stand-in hosts know, in memory. A few
 * Twitter users who follow each other, with tweets, direct messages, favourites, lists and saved searches;
 * the tokens the sign-in stand-in issued; uploaded media; shortened links and long texts. Every answer is
 * computed from this and from the request. {@link #reset} puts it back to the seed.
 */
final class World {
    /** Handlers run one at a time under this lock (the user stream waits outside it). */
    static final Object LOCK = new Object();
    private static World world = new World();

    static World get() { return world; }

    /** Back to the seed state: for tests that need to start from it. Open user streams stay connected. */
    static void reset() { synchronized (LOCK) { world = new World(); } }

    static final class User {
        final long id;
        String screenName, name, password, email, location, description, url;
        boolean isProtected, verified;
        final long createdAt;
        String avatarKey, bannerKey;   // uploaded profile image / banner in media, or null
        final Set<Long> following = new LinkedHashSet<>(), requestsFrom = new LinkedHashSet<>();
        final Set<Long> blocking = new LinkedHashSet<>(), muting = new LinkedHashSet<>(), quiet = new LinkedHashSet<>();
        final List<Long> favorites = new ArrayList<>();
        User(long id, String screenName, String name, String password, String location, String description, long createdAt) {
            this.id = id; this.screenName = screenName; this.name = name; this.password = password;
            this.email = screenName + "@example.org"; this.location = location; this.description = description;
            this.createdAt = createdAt;
        }
    }

    static final class Tweet {
        final long id, at;
        final User user;
        final String text;             // without the media links, which are appended when rendered
        long inReplyTo = -1, quotedId = -1;
        Tweet retweetOf;
        Double lat, lon;
        String source = "galvibex";
        final List<Media> media = new ArrayList<>();
        final Set<Long> favoritedBy = new LinkedHashSet<>();
        Tweet(long id, User user, String text, long at) { this.id = id; this.user = user; this.text = text; this.at = at; }
    }

    static final class Dm {
        final long id, at;
        final User from, to;
        final String text;
        Media media;
        final Set<Long> deletedFor = new LinkedHashSet<>();
        Dm(long id, User from, User to, String text, long at) { this.id = id; this.from = from; this.to = to; this.text = text; this.at = at; }
    }

    static final class TList {
        final long id, createdAt;
        final User owner;
        String slug, name, description = "";
        boolean isPublic;
        final Set<Long> members = new LinkedHashSet<>(), subscribers = new LinkedHashSet<>();
        TList(long id, User owner, String name, boolean isPublic, long createdAt) {
            this.id = id; this.owner = owner; this.isPublic = isPublic; this.createdAt = createdAt; rename(name);
        }
        void rename(String newName) { name = newName; slug = newName.toLowerCase().replaceAll("[^a-z0-9_-]+", "-"); }
    }

    static final class Saved {
        final long id, at;
        final User user;
        final String query;
        Saved(long id, User user, String query, long at) { this.id = id; this.user = user; this.query = query; this.at = at; }
    }

    /** An uploaded file: a tweet photo or video, a DM attachment, a profile image, a photo host's upload. */
    static final class Media {
        final long id;
        final String key, host;        // served under this host
        String type;                   // MIME type
        byte[] bytes = new byte[0];
        long ownerId = -1, totalBytes = -1, finalizedAt = -1;
        String category;               // media_category of a chunked upload
        final TreeMap<Integer, byte[]> segments = new TreeMap<>();
        Media(long id, String key, String host, String type) { this.id = id; this.key = key; this.host = host; this.type = type; }
    }

    /** An OAuth token: a request token until authorised (verifier set), or an access token. */
    static final class Token {
        final String key, secret;
        final boolean access;
        User user;
        String callback, verifier;
        Token(String key, String secret, boolean access) { this.key = key; this.secret = secret; this.access = access; }
    }

    final long startedAt = System.currentTimeMillis();
    private long nextId = 1_000_000_000L;
    final Map<Long, User> users = new LinkedHashMap<>();
    final TreeMap<Long, Tweet> tweets = new TreeMap<>();
    final TreeMap<Long, Dm> dms = new TreeMap<>();
    final Map<Long, TList> lists = new LinkedHashMap<>();
    final Map<Long, Saved> saved = new LinkedHashMap<>();
    final Map<String, Media> media = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    /** Short links, keyed "host/key" (e.g. "bit.ly/3f"), to the long URL. */
    final Map<String, String> shortLinks = new HashMap<>();
    /** Long texts of Twitlonger and tmi.me, keyed "service/id", with the poster and the tweet id once set. */
    final Map<String, String[]> longTexts = new LinkedHashMap<>();
    /** Calls per user (or "-") and endpoint in the current rate-limit window, for the rate-limit answers. */
    final Map<String, int[]> calls = new HashMap<>();
    /** Everything else a vendor or third-party stand-in keeps (check-ins, themes, Flickr tokens, Instapaper). */
    final Map<String, Object> extra = new HashMap<>();

    /** Open user streams per user id (survive {@link #reset}: they belong to connections). */
    static final Map<Long, List<BlockingQueue<String>>> STREAMS = new HashMap<>();

    long newId() { return nextId += 1 + (long) (Math.random() * 7); }

    String newKey() { return Long.toString(newId(), 36); }

    private long ago(int minutes) { return startedAt - minutes * 60_000L; }

    World() {
        User alice = add(new User(1001, "alice", "Alice Archer", "alice-pw", "Berlin", "Coffee, code and long walks.", ago(900_000)));
        User bob = add(new User(1002, "bob", "Bob Baker", "bob-pw", "London", "Baker by trade, tweeter by night.", ago(800_000)));
        User carol = add(new User(1003, "carol", "Carol Chen", "carol-pw", "New York", "Slides, talks and meetups.", ago(700_000)));
        User dave = add(new User(1004, "dave", "Dave Diaz", "dave-pw", "San Francisco", "Photos of fog.", ago(600_000)));
        // the app's own account (GalvibexCustomization.GALVIBEX_TWITTER_NAME), which the app asks its users to follow
        add(new User(1005, "example_account", "Galvibex", "example_account-pw", "", "News about the app.", ago(1_000_000)));
        alice.url = "http://example.org/alice";
        carol.isProtected = true;
        dave.verified = true;
        follow(alice, bob); follow(bob, alice); follow(alice, carol); follow(carol, alice);
        follow(bob, carol); follow(dave, alice); follow(dave, bob); follow(alice, dave);
        carol.requestsFrom.add(dave.id);

        Tweet t1 = post(bob, "Morning all! Brewing the first #coffee of the day.", ago(300));
        Tweet t2 = post(alice, "Trying out the new client. Hello world!", ago(240));
        post(carol, "Working on the slides for Thursday's meetup.", ago(200));
        Tweet t4 = post(dave, "Golden Gate in the fog this morning. #sanfrancisco", ago(180));
        t4.lat = 37.8199; t4.lon = -122.4783;
        Tweet t5 = post(bob, "@alice did you see the new #coffee place on Oak Street? http://example.org/oak-street", ago(120));
        Tweet t6 = post(alice, "@bob Not yet, let's go on Friday.", ago(90));
        t6.inReplyTo = t5.id;
        retweet(carol, t2, ago(60));
        post(dave, "Long day. Reading about the history of #coffee tonight.", ago(30));
        favorite(alice, t1);
        favorite(bob, t6);

        dm(bob, alice, "Are we still on for Friday?", ago(80));
        dm(alice, bob, "Yes, 10am at the cafe.", ago(70));

        TList friends = list(alice, "friends", true, ago(5000));
        friends.members.add(bob.id); friends.members.add(carol.id); friends.subscribers.add(dave.id);
        TList coffee = list(bob, "coffee people", false, ago(4000));
        coffee.members.add(alice.id); coffee.members.add(dave.id);
        long id = newId();
        saved.put(id, new Saved(id, alice, "#coffee", ago(3000)));
    }

    private User add(User u) { users.put(u.id, u); return u; }

    User user(long id) { return users.get(id); }

    User user(String screenName) {
        for (User u : users.values()) if (u.screenName.equalsIgnoreCase(screenName)) return u;
        return null;
    }

    /** The user whose screen name or e-mail this is and whose password matches, else null. */
    User signIn(String name, String password) {
        for (User u : users.values())
            if ((u.screenName.equalsIgnoreCase(name) || u.email.equalsIgnoreCase(name)) && u.password.equals(password)) return u;
        return null;
    }

    boolean follows(User a, User b) { return a.following.contains(b.id); }

    void follow(User a, User b) { a.following.add(b.id); b.requestsFrom.remove(a.id); }

    /** May viewer read the user's tweets? Public users, the user themself and followers of a protected one. */
    boolean canSee(User viewer, User u) {
        if (viewer != null && (u.blocking.contains(viewer.id))) return false;
        return !u.isProtected || viewer != null && (viewer.id == u.id || follows(viewer, u));
    }

    Tweet post(User u, String text, long at) {
        Tweet t = new Tweet(newId(), u, text, at);
        tweets.put(t.id, t);
        return t;
    }

    Tweet retweet(User u, Tweet original, long at) {
        Tweet t = post(u, "RT @" + original.user.screenName + ": " + original.text, at);
        t.retweetOf = original;
        return t;
    }

    void favorite(User u, Tweet t) { t.favoritedBy.add(u.id); u.favorites.remove(t.id); u.favorites.add(t.id); }

    Dm dm(User from, User to, String text, long at) {
        Dm d = new Dm(newId(), from, to, text, at);
        dms.put(d.id, d);
        return d;
    }

    TList list(User owner, String name, boolean isPublic, long at) {
        TList l = new TList(newId(), owner, name, isPublic, at);
        lists.put(l.id, l);
        return l;
    }

    Media newMedia(String host, String type, User owner) {
        Media m = new Media(newId(), newKey(), host, type);
        if (owner != null) m.ownerId = owner.id;
        media.put(m.key, m);
        return m;
    }

    Media mediaById(long id) {
        for (Media m : media.values()) if (m.id == id) return m;
        return null;
    }

    /** The tweets that mention the user by screen name, newest first. */
    List<Tweet> mentions(User u) {
        List<Tweet> out = new ArrayList<>();
        for (Tweet t : tweets.descendingMap().values())
            if (t.user != u && t.retweetOf == null && t.text.toLowerCase().matches("(?s).*@" + u.screenName.toLowerCase() + "\\b.*")) out.add(t);
        return out;
    }

    /** Sends a message down every open user stream of the user. */
    static void push(long userId, String json) {
        synchronized (STREAMS) {
            for (BlockingQueue<String> q : STREAMS.getOrDefault(userId, List.of())) q.offer(json);
        }
    }

    static void subscribe(long userId, BlockingQueue<String> q) {
        synchronized (STREAMS) { STREAMS.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(q); }
    }

    static void unsubscribe(long userId, BlockingQueue<String> q) {
        synchronized (STREAMS) { STREAMS.getOrDefault(userId, new ArrayList<>()).remove(q); }
    }
}
