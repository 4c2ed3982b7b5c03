package com.galvibex.standin;

import static com.galvibex.standin.TwitterJson.o;

import com.galvibex.standin.World.Media;
import com.galvibex.standin.World.Token;
import com.galvibex.standin.World.User;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in server (see StandInServer). Stands in for the photo and video hosts: an upload (a POST
 * with a file, made as a user the stand-in knows - by user name and password, HTTP Basic or OAuth Echo) is kept
 * and answered in the host's own XML with the link of its page; that page, and the preview forms the app
 * derives from it (twitpic.com/show/thumb/KEY, yfrog.com/KEY:small, api.plixi.com imagefromurl?url=...,
 * llphotos.twitvid.com thumbnails ...), serve the upload - a video's previews a drawn thumbnail. Links to
 * media these hosts never received are not found. Flickr: the sign-in page (flickr.com/services/auth), the
 * REST methods flickr.auth.getToken and flickr.photos.getSizes, up.flickr.com uploads and flic.kr links.
 * Lockerz (Plixi) JSON API on api.plixi.com: a photo's details by its page link, its comments, votes and
 * abuse flags, and the sign-in, all made as the OAuth Echo user.
 */
final class PhotoHosts {
    /** Host, the family of hosts that share its media, and the page link of an upload to it. */
    static final String[][] HOSTS = {
        {"twitpic.com", "twitpic", "http://twitpic.com/"}, {"www.twitpic.com", "twitpic", "http://twitpic.com/"},
        {"yfrog.com", "yfrog", "http://yfrog.com/"}, {"twitgoo.com", "twitgoo", "http://twitgoo.com/"},
        {"posterous.com", "posterous", "http://posterous.com/"}, {"mypict.me", "mypict", "http://mypict.me/"},
        {"tweetphotoapi.com", "plixi", "http://plixi.com/p/"}, {"api.plixi.com", "plixi", "http://plixi.com/p/"},
        {"plixi.com", "plixi", "http://plixi.com/p/"}, {"tweetphoto.com", "plixi", "http://plixi.com/p/"},
        {"mobile.tweetphoto.com", "plixi", "http://plixi.com/p/"},
        {"im.twitvid.com", "twitvid", "http://twitvid.com/"}, {"twitvid.com", "twitvid", "http://twitvid.com/"},
        {"llphotos.twitvid.com", "twitvid", "http://twitvid.com/"}, {"api.vid.ly", "vidly", "http://vid.ly/"}, {"vid.ly", "vidly", "http://vid.ly/"},
        {"api.mobypicture.com", "moby", "http://moby.to/"}, {"moby.to", "moby", "http://moby.to/"},
        {"phodroid.s3.amazonaws.com", "phodroid", ""}, {"img.youtube.com", "youtube", ""}, {"i.imgur.com", "imgur", ""},
        {"instagr.am", "instagram", ""}, {"vine.co", "vine", ""}, {"www.dropbox.com", "dropbox", ""},
        {"up.flickr.com", "flickr", ""}, {"flic.kr", "flickr", ""},
    };
    private static final Pattern FLICKR_PHOTO = Pattern.compile("/photos/(\\d+)_\\w+\\.\\w+");
    private static final Pattern PLIXI_API = Pattern.compile("(?i)/api/+tpapi\\.svc/json(/.*)");

    /** What Lockerz keeps about an uploaded photo besides the file. */
    private static final class PlixiPhoto {
        int views;
        final Set<Long> up = new LinkedHashSet<>(), down = new LinkedHashSet<>(), flaggedBy = new LinkedHashSet<>();
        final List<Object[]> comments = new ArrayList<>();   // {id, user, message, at}
    }
    private static final String BASE58 = "123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";

    private PhotoHosts() { }

    static String[] host(String name) {
        for (String[] h : HOSTS) if (h[0].equals(name)) return h;
        return new String[] {name, "", ""};
    }

    static void handle(Req r) {
        World w = World.get();
        String[] host = host(r.host);
        Media m;
        if (r.host.equals("flickr.com") || r.host.equals("api.flickr.com")) { flickr(w, r); return; }
        if (r.host.equals("up.flickr.com") && r.method.equals("POST")) { flickrUpload(w, r); return; }
        Matcher api = PLIXI_API.matcher(r.path);
        if (r.host.equals("api.plixi.com") && api.matches()) { plixi(w, r, api.group(1)); return; }
        if (r.method.equals("POST") && !r.files.isEmpty()) { upload(w, r, host); return; }
        if (r.host.equals("flic.kr")) {
            m = r.path.startsWith("/p/") ? w.mediaById(decode58(r.path.substring(3))) : null;
            if (m == null || !m.host.equals("up.flickr.com")) r.send(404, "text/plain", "Not Found");
            else r.redirect("https://up.flickr.com/photos/" + m.id + "_o" + TwitterJson.ext(m));
            return;
        }
        Matcher photo = FLICKR_PHOTO.matcher(r.path);
        if (r.host.equals("up.flickr.com")) m = photo.matches() ? w.mediaById(Long.parseLong(photo.group(1))) : null;
        else m = find(w, r, host[1]);
        if (m == null || !host(m.host)[1].equals(host[1])) r.send(404, "text/plain", "Not Found");
        else if (m.type.startsWith("video") && !r.path.equals("/" + m.key) && !r.path.equals("/p/" + m.key))
            r.send(200, "image/png", Images.badge(m.id, 160));   // a video's previews: a drawn thumbnail
        else r.send(200, m.type, m.bytes);
    }

    /** The medium a preview or page URL names: a path segment or the id / url parameter, without ":size" or extension. */
    private static Media find(World w, Req r, String family) {
        List<String> names = new ArrayList<>(List.of(r.path.split("/")));
        if (r.get("url") != null) names.addAll(List.of(r.get("url").split("/")));
        if (r.get("id") != null) names.add(r.get("id"));
        for (String name : names) {
            Media m = w.media.get(name.replaceFirst("[:.].*$", "").replaceFirst("_\\w+$", ""));
            if (m != null && !family.isEmpty() && host(m.host)[1].equals(family)) return m;
        }
        return null;
    }

    /** The user an upload is made as: username/password fields, HTTP Basic, or the OAuth Echo header. */
    private static User uploader(World w, Req r) {
        if (r.get("username") != null) return w.signIn(r.get("username"), r.get("password", ""));
        if (r.basicUser != null) return w.signIn(r.basicUser, r.basicPassword);
        String echo = r.header("X-Verify-Credentials-Authorization");
        Matcher m = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(echo == null ? "" : echo);
        Token t = m.find() ? w.tokens.get(Req.decode(m.group(1))) : null;
        return t != null && t.access ? t.user : null;
    }

    private static void upload(World w, Req r, String[] host) {
        User u = uploader(w, r);
        if (u == null || host[2].isEmpty()) {
            r.send(401, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rsp stat=\"fail\" status=\"fail\"><err code=\"1001\" msg=\"Invalid twitter username or password\"/></rsp>");
            return;
        }
        byte[] bytes = r.files.values().iterator().next();
        Media m = w.newMedia(r.host, TwitterMedia.type(bytes, Images.isImage(bytes) ? "image/jpeg" : "video/3gpp"), u);
        m.bytes = bytes;
        m.finalizedAt = System.currentTimeMillis();
        String page = host[2] + m.key;
        String xml;
        switch (host[1]) {
            case "vidly": xml = "<response status=\"ok\"><url>" + page + "</url></response>"; break;
            case "plixi": xml = "<TweetPhotoResponse><MediaId>" + m.key + "</MediaId><MediaUrl>" + page + "</MediaUrl><UserId>" + u.id + "</UserId></TweetPhotoResponse>"; break;
            default: xml = "<rsp stat=\"ok\" status=\"ok\"><mediaid>" + m.key + "</mediaid><mediaurl>" + page + "</mediaurl><media_id>" + m.key
                    + "</media_id><media_url>" + page + "</media_url><url>" + page + "</url></rsp>";
        }
        r.send(200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
    }

    private static long decode58(String s) {
        long n = 0;
        for (char c : s.toCharArray()) {
            if (BASE58.indexOf(c) < 0) return -1;
            n = n * 58 + BASE58.indexOf(c);
        }
        return n;
    }

    /** Flickr: sign-in page, REST methods (JSON, wrapped in jsonFlickrApi(...) unless nojsoncallback=1) and uploads. */
    private static void flickr(World w, Req r) {
        if (r.host.equals("flickr.com") && r.path.startsWith("/services/auth")) {
            User u = r.get("username") == null ? null : w.signIn(r.get("username"), r.get("password", ""));
            if (u == null) {
                r.send(r.get("username") == null ? 200 : 401, "text/html", "<html><body><p>" + (r.get("username") == null ? "Sign in to Flickr" : "Wrong user name or password")
                        + "</p><form method=\"post\" action=\"/services/auth/\"><input type=\"hidden\" name=\"api_key\" value=\"" + r.get("api_key", "")
                        + "\"/><input name=\"username\"/><input type=\"password\" name=\"password\"/><input type=\"submit\"/></form></body></html>");
                return;
            }
            String frob = UUID.randomUUID().toString();
            w.extra.put("flickr frob " + frob, u);
            r.redirect("http://app-callback.example/callback?frob=" + frob);
            return;
        }
        if (!r.path.startsWith("/services/rest")) { r.send(404, "text/plain", "Not Found"); return; }
        Object answer;
        String method = r.get("method", "");
        if (method.equals("flickr.auth.getToken")) {
            User u = (User) w.extra.remove("flickr frob " + r.get("frob", ""));
            if (u == null) answer = o("stat", "fail", "code", 108, "message", "Invalid frob");
            else {
                String token = u.id + "-" + UUID.randomUUID().toString().replace("-", "");
                w.extra.put("flickr token " + token, u);
                answer = o("auth", o("token", o("_content", token), "perms", o("_content", "write"),
                        "user", o("nsid", u.id + "@N00", "username", u.screenName, "fullname", u.name)), "stat", "ok");
            }
        } else if (method.equals("flickr.photos.getSizes")) {
            Media m = w.mediaById(r.getLong("photo_id", -1));
            if (m == null || !m.host.equals("up.flickr.com")) answer = o("stat", "fail", "code", 1, "message", "Photo not found");
            else {
                int[] wh = Images.size(m.bytes);
                String base = "https://up.flickr.com/photos/" + m.id;
                List<Object> sizes = List.of(o("label", "Large Square", "width", 150, "height", 150, "source", base + "_q" + TwitterJson.ext(m), "media", "photo"),
                        o("label", "Original", "width", wh[0], "height", wh[1], "source", base + "_o" + TwitterJson.ext(m), "media", "photo"));
                answer = o("sizes", o("canblog", 0, "canprint", 0, "candownload", 1, "size", sizes), "stat", "ok");
            }
        } else answer = o("stat", "fail", "code", 112, "message", "Method \"" + method + "\" not found");
        String json = Req.GSON.toJson(answer);
        r.send(200, "application/json", "1".equals(r.get("nojsoncallback")) ? json : "jsonFlickrApi(" + json + ")");
    }

    /** Lockerz JSON API (path after /api/tpapi.svc/json), as the user of the OAuth Echo header. */
    private static void plixi(World w, Req r, String path) {
        User u = uploader(w, r);
        if (u == null) { r.send(401, "text/plain", "Unauthorized"); return; }
        if (path.equalsIgnoreCase("/oauthsignin")) {
            r.json(o("Id", u.id, "Comments", "", "Description", u.description, "Favorites", "", "FirstName", u.name, "Friends", "",
                    "Homepage", u.url == null ? "" : u.url, "ProfileImage", TwitterJson.avatar(u), "ScreenName", u.screenName, "ServiceId", 1));
            return;
        }
        Matcher m = Pattern.compile("(?i)/metadatafromurl|/photos/(\\d+)/(comments|thumbsup|thumbsdown|flag)|/users/(\\d+)/comments/(\\d+)(?:/(\\d+))?").matcher(path);
        Media photo = !m.matches() ? null : m.group(1) != null || m.group(4) != null ? w.mediaById(Long.parseLong(m.group(1) != null ? m.group(1) : m.group(4)))
                : r.get("url") == null ? null : find(w, r, "plixi");
        if (photo == null || !host(photo.host)[1].equals("plixi")) { r.send(404, "text/plain", "Not Found"); return; }
        PlixiPhoto p = (PlixiPhoto) w.extra.computeIfAbsent("plixi " + photo.id, k -> new PlixiPhoto());
        String action = m.group(2) == null ? "" : m.group(2).toLowerCase();
        if (m.group(3) != null && r.method.equals("POST")) {
            if (Long.parseLong(m.group(3)) != u.id) { r.send(403, "text/plain", "Forbidden"); return; }
            p.comments.add(new Object[] {w.newId(), u, r.text(), System.currentTimeMillis() / 1000});
            r.send(201, "text/plain", "Created");
        } else if (m.group(3) != null && r.method.equals("DELETE")) {
            boolean gone = p.comments.removeIf(c -> c[0].equals(Long.parseLong(String.valueOf(m.group(5)))) && c[1] == u);
            r.send(gone ? 200 : 404, "text/plain", gone ? "OK" : "Not Found");
        } else if (action.equals("thumbsup") || action.equals("thumbsdown")) {
            boolean counted = !p.up.contains(u.id) && !p.down.contains(u.id) && (action.equals("thumbsup") ? p.up : p.down).add(u.id);
            r.send(counted ? 200 : 409, "text/plain", counted ? "OK" : "Conflict");
        } else if (action.equals("flag")) {
            p.flaggedBy.add(u.id);
            r.send(200, "text/plain", "OK");
        } else if (action.equals("comments")) {
            List<Object> list = new ArrayList<>();
            for (Object[] c : p.comments)
                list.add(o("Id", c[0], "Date", c[3], "Message", c[2], "ProfileImage", TwitterJson.avatar((User) c[1]), "ScreenName", ((User) c[1]).screenName, "ProfileId", ((User) c[1]).id));
            r.json(o("List", list));
        } else {
            p.views++;
            String image = "http://api.plixi.com/api/TPAPI.svc/imagefromurl?url=" + host(photo.host)[2] + photo.key + "&size=";
            r.json(o("Id", photo.id, "UploadDate", photo.finalizedAt / 1000, "BigImageUrl", image + "big", "MediumImageUrl", image + "medium", "LargeImageUrl", image + "large",
                    "LikedVotes", p.up.size(), "UnLikedVotes", p.down.size(), "UserId", photo.ownerId, "CommentCount", p.comments.size(), "Views", p.views));
        }
    }

    /** up.flickr.com: an upload with a valid auth_token; the answer is XML whatever format was asked. */
    private static void flickrUpload(World w, Req r) {
        User u = (User) w.extra.get("flickr token " + r.get("auth_token", ""));
        byte[] photo = r.files.get("photo");
        if (u == null) r.send(200, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?><rsp stat=\"fail\"><err code=\"98\" msg=\"Invalid auth token\" /></rsp>");
        else if (photo == null || !Images.isImage(photo)) r.send(200, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?><rsp stat=\"fail\"><err code=\"2\" msg=\"No photo specified\" /></rsp>");
        else {
            Media m = w.newMedia("up.flickr.com", TwitterMedia.type(photo, "image/jpeg"), u);
            m.bytes = photo;
            r.send(200, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?><rsp stat=\"ok\"><photoid>" + m.id + "</photoid></rsp>");
        }
    }
}
