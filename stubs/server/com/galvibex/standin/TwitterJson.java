package com.galvibex.standin;

import com.galvibex.standin.World.Dm;
import com.galvibex.standin.World.Media;
import com.galvibex.standin.World.TList;
import com.galvibex.standin.World.Tweet;
import com.galvibex.standin.World.User;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in server (see StandInServer): Twitter's objects as the REST API, the user stream and the
 * old search API render them - tweets (with "text" and "full_text", entities and extended_entities), users,
 * direct messages in the old form and the events form, lists - always as seen by one viewer.
 */
final class TwitterJson {
    private static final Pattern HASHTAG = Pattern.compile("(?<![\\w&])#(\\w+)");
    private static final Pattern MENTION = Pattern.compile("(?<!\\w)@(\\w{1,15})");
    private static final Pattern URL = Pattern.compile("https?://[^\\s]+");

    private TwitterJson() { }

    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static String avatar(User u) {
        return "https://pbs.twimg.com/profile_images/" + u.id + "/" + (u.avatarKey == null ? u.screenName : u.avatarKey) + "_normal.png";
    }

    static Map<String, Object> user(World w, User u, User viewer, boolean withStatus) {
        int followers = 0, listed = 0, statuses = 0;
        for (User f : w.users.values()) if (f.following.contains(u.id)) followers++;
        for (TList l : w.lists.values()) if (l.members.contains(u.id)) listed++;
        Tweet latest = null;
        for (Tweet t : w.tweets.values()) if (t.user == u) { statuses++; latest = t; }
        Map<String, Object> urls = o("urls", u.url == null ? List.of()
                : List.of(o("url", u.url, "expanded_url", u.url, "display_url", u.url.replaceFirst("^https?://", ""), "indices", List.of(0, u.url.length()))));
        Map<String, Object> j = o("id", u.id, "id_str", "" + u.id, "name", u.name, "screen_name", u.screenName,
                "location", u.location, "description", u.description, "url", u.url,
                "entities", u.url == null ? o("description", o("urls", List.of())) : o("url", urls, "description", o("urls", List.of())),
                "protected", u.isProtected, "followers_count", followers, "friends_count", u.following.size(),
                "listed_count", listed, "created_at", date(u.createdAt), "favourites_count", u.favorites.size(),
                "utc_offset", 0, "time_zone", "UTC", "geo_enabled", true, "verified", u.verified, "statuses_count", statuses,
                "lang", "en", "profile_background_color", "C0DEED", "profile_background_tile", false,
                "profile_image_url", avatar(u).replace("https:", "http:"), "profile_image_url_https", avatar(u),
                "profile_link_color", "1DA1F2", "default_profile", true, "default_profile_image", u.avatarKey == null,
                "following", viewer != null && w.follows(viewer, u), "follow_request_sent", viewer != null && u.requestsFrom.contains(viewer.id),
                "notifications", viewer != null && w.follows(viewer, u) && !viewer.quiet.contains(u.id),
                "muting", viewer != null && viewer.muting.contains(u.id), "blocking", viewer != null && viewer.blocking.contains(u.id));
        if (u.bannerKey != null) j.put("profile_banner_url", "https://pbs.twimg.com/profile_banners/" + u.id + "/" + u.bannerKey);
        if (withStatus && latest != null && w.canSee(viewer, u)) {
            Map<String, Object> s = tweet(w, latest, viewer);
            s.remove("user");
            j.put("status", s);
        }
        return j;
    }

    /** The text as rendered: the tweet's own text, then one link per attached medium. */
    static String fullText(Tweet t) {
        StringBuilder s = new StringBuilder(t.text);
        for (Media m : t.media) s.append(" https://pic.twitter.com/").append(m.key);
        return s.toString();
    }

    static Map<String, Object> tweet(World w, Tweet t, User viewer) {
        String text = fullText(t);
        List<Object> media = new ArrayList<>();
        for (Media m : t.media) {
            int start = text.codePointCount(0, text.indexOf("https://pic.twitter.com/" + m.key));
            media.add(media(m, start, "https://pic.twitter.com/" + m.key, "https://twitter.com/" + t.user.screenName + "/status/" + t.id + "/photo/1",
                    "https://pbs.twimg.com/" + (m.type.startsWith("image") ? "media/" + m.key + ext(m) : "tweet_video_thumb/" + m.key + ".png")));
        }
        Map<String, Object> entities = entities(w, t.text);
        entities.put("media", media);
        Tweet reply = w.tweets.get(t.inReplyTo);
        boolean retweeted = false;
        int retweets = 0;
        for (Tweet r : w.tweets.values()) if (r.retweetOf == t) { retweets++; retweeted |= viewer != null && r.user == viewer; }
        Map<String, Object> j = o("created_at", date(t.at), "id", t.id, "id_str", "" + t.id, "text", text, "full_text", text,
                "truncated", false, "display_text_range", List.of(0, t.text.codePointCount(0, t.text.length())), "entities", entities,
                "source", "<a href=\"http://example.org/" + t.source + "\" rel=\"nofollow\">" + t.source + "</a>",
                "in_reply_to_status_id", reply == null ? null : reply.id, "in_reply_to_status_id_str", reply == null ? null : "" + reply.id,
                "in_reply_to_user_id", reply == null ? null : reply.user.id, "in_reply_to_user_id_str", reply == null ? null : "" + reply.user.id,
                "in_reply_to_screen_name", reply == null ? null : reply.user.screenName,
                "user", user(w, t.user, viewer, false),
                "geo", t.lat == null ? null : o("type", "Point", "coordinates", List.of(t.lat, t.lon)),
                "coordinates", t.lat == null ? null : o("type", "Point", "coordinates", List.of(t.lon, t.lat)),
                "place", null, "contributors", null, "is_quote_status", t.quotedId > 0,
                "retweet_count", retweets, "favorite_count", t.favoritedBy.size(),
                "favorited", viewer != null && t.favoritedBy.contains(viewer.id), "retweeted", retweeted,
                "possibly_sensitive", false, "lang", "en");
        if (!media.isEmpty()) j.put("extended_entities", o("media", media));
        if (t.retweetOf != null) j.put("retweeted_status", tweet(w, t.retweetOf, viewer));
        Tweet quoted = w.tweets.get(t.quotedId);
        if (quoted != null) {
            j.put("quoted_status_id", quoted.id);
            j.put("quoted_status_id_str", "" + quoted.id);
            if (w.canSee(viewer, quoted.user)) j.put("quoted_status", tweet(w, quoted, viewer));
        }
        return j;
    }

    static String ext(Media m) { return m.type.startsWith("video") ? ".mp4" : m.type.endsWith("png") ? ".png" : m.type.endsWith("gif") ? ".gif" : ".jpg"; }

    /** A media entity; its link runs from start in the text. */
    static Map<String, Object> media(Media m, int start, String url, String expanded, String mediaUrl) {
        int[] wh = Images.size(m.bytes);
        Map<String, Object> size = o("w", wh[0], "h", wh[1], "resize", "fit");
        String type = m.type.startsWith("image") ? "tweet_gif".equals(m.category) ? "animated_gif" : "photo" : "video";
        Map<String, Object> j = o("id", m.id, "id_str", "" + m.id, "indices", List.of(start, start + url.length()),
                "media_url", mediaUrl.replace("https:", "http:"), "media_url_https", mediaUrl, "url", url,
                "display_url", url.replaceFirst("^https?://", ""), "expanded_url", expanded, "type", type,
                "sizes", o("thumb", size, "small", size, "medium", size, "large", size));
        if (!type.equals("photo")) {
            String video = type.equals("video") ? "https://pbs.twimg.com/tweet_video/" + m.key + ".mp4" : mediaUrl;
            j.put("video_info", o("aspect_ratio", List.of(16, 9), "duration_millis", 0,
                    "variants", List.of(o("bitrate", 832000, "content_type", type.equals("video") ? "video/mp4" : m.type, "url", video))));
        }
        return j;
    }

    /** Hashtags, mentions of known users and links of a text, with their code-point indices. */
    static Map<String, Object> entities(World w, String text) {
        List<Object> tags = new ArrayList<>(), mentions = new ArrayList<>(), urls = new ArrayList<>();
        for (Matcher m = HASHTAG.matcher(text); m.find(); ) tags.add(o("text", m.group(1), "indices", span(text, m)));
        for (Matcher m = MENTION.matcher(text); m.find(); ) {
            User u = w.user(m.group(1));
            if (u != null) mentions.add(o("screen_name", u.screenName, "name", u.name, "id", u.id, "id_str", "" + u.id, "indices", span(text, m)));
        }
        for (Matcher m = URL.matcher(text); m.find(); )
            urls.add(o("url", m.group(), "expanded_url", m.group(), "display_url", m.group().replaceFirst("^https?://", ""), "indices", span(text, m)));
        return o("hashtags", tags, "symbols", List.of(), "user_mentions", mentions, "urls", urls);
    }

    private static List<Integer> span(String text, Matcher m) {
        return Arrays.asList(text.codePointCount(0, m.start()), text.codePointCount(0, m.end()));
    }

    /** A direct message in the old form (direct_messages.json, the user stream). */
    static Map<String, Object> dm(World w, Dm d, User viewer) {
        return o("id", d.id, "id_str", "" + d.id, "text", d.text, "created_at", date(d.at),
                "sender_id", d.from.id, "sender_id_str", "" + d.from.id, "sender_screen_name", d.from.screenName,
                "recipient_id", d.to.id, "recipient_id_str", "" + d.to.id, "recipient_screen_name", d.to.screenName,
                "sender", user(w, d.from, viewer, false), "recipient", user(w, d.to, viewer, false), "entities", entities(w, d.text));
    }

    /** A direct message in the events form (direct_messages/events). */
    static Map<String, Object> dmEvent(World w, Dm d) {
        Map<String, Object> data = o("text", d.text, "entities", entities(w, d.text));
        if (d.media != null) {
            String ton = "https://ton.twitter.com/1.1/ton/data/dm/" + d.id + "/" + d.media.id + "/" + d.media.key + ext(d.media);
            data.put("attachment", o("type", "media", "media", media(d.media, 0, ton, ton, ton)));
        }
        return o("type", "message_create", "id", "" + d.id, "created_timestamp", "" + d.at,
                "message_create", o("target", o("recipient_id", "" + d.to.id), "sender_id", "" + d.from.id, "message_data", data));
    }

    static Map<String, Object> list(World w, TList l, User viewer) {
        return o("id", l.id, "id_str", "" + l.id, "name", l.name, "slug", l.slug, "full_name", "@" + l.owner.screenName + "/" + l.slug,
                "uri", "/" + l.owner.screenName + "/" + l.slug, "mode", l.isPublic ? "public" : "private", "description", l.description,
                "member_count", l.members.size(), "subscriber_count", l.subscribers.size(), "created_at", date(l.createdAt),
                "following", viewer != null && l.subscribers.contains(viewer.id), "user", user(w, l.owner, viewer, false));
    }

    /** A tweet as the old search API (search.twitter.com/search.json) gave it. */
    static Map<String, Object> searchResult(World w, Tweet t) {
        Tweet reply = w.tweets.get(t.inReplyTo);
        return o("id", t.id, "id_str", "" + t.id, "text", fullText(t), "created_at", date(t.at),
                "from_user", t.user.screenName, "from_user_id", t.user.id, "from_user_id_str", "" + t.user.id, "from_user_name", t.user.name,
                "to_user", reply == null ? null : reply.user.screenName, "to_user_id", reply == null ? null : reply.user.id,
                "profile_image_url", avatar(t.user).replace("https:", "http:"), "location", t.user.location,
                "source", "&lt;a href=&quot;http://example.org/" + t.source + "&quot;&gt;" + t.source + "&lt;/a&gt;",
                "iso_language_code", "en", "geo", t.lat == null ? null : o("type", "Point", "coordinates", List.of(t.lat, t.lon)),
                "entities", entities(w, t.text));
    }
}
