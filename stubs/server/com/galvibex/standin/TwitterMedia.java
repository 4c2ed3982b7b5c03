package com.galvibex.standin;

import static com.galvibex.standin.TwitterJson.o;

import com.galvibex.standin.World.Dm;
import com.galvibex.standin.World.Media;
import com.galvibex.standin.World.User;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in server (see StandInServer). Stands in for Twitter's media hosts: upload.twitter.com
 * (media/upload.json, a whole image at once or a video in chunks: INIT, APPEND, FINALIZE, STATUS),
 * pbs.twimg.com and p.twimg.com (the uploaded media, profile images and banners; a user without a profile
 * image gets a drawn one), ton.twitter.com (a direct message's attachment, for its sender and recipient only),
 * pic.twitter.com (a tweet's media link) and static.twitter.com (the default profile image).
 */
final class TwitterMedia {
    private static final Pattern PROFILE_IMAGE = Pattern.compile("/profile_images/(\\d+)/([^/]+?)(?:_normal|_bigger|_mini|_400x400)?\\.\\w+");
    private static final Pattern BANNER = Pattern.compile("/profile_banners/(\\d+)/([^/]+)(?:/.*)?");
    private static final Pattern MEDIA = Pattern.compile("/(?:media|tweet_video|tweet_video_thumb)/([^/.:]+)[^/]*|/([^/.:]+)(?::\\w+)?");
    private static final Pattern TON = Pattern.compile("/1\\.1/ton/data/dm/(\\d+)/(\\d+)/([^/.:]+)[^/]*");
    private static final int PROCESSING_MILLIS = 1000;

    private TwitterMedia() { }

    static void handle(Req r) {
        World w = World.get();
        try {
            switch (r.host) {
                case "upload.twitter.com": upload(w, r); break;
                case "ton.twitter.com": ton(w, r); break;
                case "static.twitter.com": r.send(200, "image/png", Images.badge(0, 48)); break;
                case "pic.twitter.com": {
                    Media m = w.media.get(r.path.substring(1));
                    if (m == null) r.send(404, "text/plain", "Not Found");
                    else r.redirect("https://pbs.twimg.com/" + (m.type.startsWith("image") ? "media/" + m.key + TwitterJson.ext(m) : "tweet_video/" + m.key + ".mp4"));
                    break;
                }
                default: image(w, r);
            }
        } catch (Req.Fail f) {
            r.json(o("errors", List.of(o("code", f.code, "message", f.getMessage())))).status = f.status;
        }
    }

    /** pbs.twimg.com and p.twimg.com: profile images, banners, media, video thumbnails. */
    private static void image(World w, Req r) {
        Matcher m;
        if ((m = PROFILE_IMAGE.matcher(r.path)).matches()) {
            User u = w.user(Long.parseLong(m.group(1)));
            if (u != null && m.group(2).equals(u.avatarKey)) serve(r, w.media.get(u.avatarKey));
            else if (u != null && m.group(2).equals(u.screenName)) r.send(200, "image/png", Images.badge(u.id, 48));
            else r.send(404, "text/plain", "Not Found");
        } else if ((m = BANNER.matcher(r.path)).matches()) {
            User u = w.user(Long.parseLong(m.group(1)));
            serve(r, u != null && m.group(2).equals(u.bannerKey) ? w.media.get(u.bannerKey) : null);
        } else if ((m = MEDIA.matcher(r.path)).matches()) {
            Media media = w.media.get(m.group(1) != null ? m.group(1) : m.group(2));
            if (media != null && r.path.startsWith("/tweet_video_thumb/")) r.send(200, "image/png", Images.badge(media.id, 180));
            else serve(r, media);
        } else r.send(404, "text/plain", "Not Found");
    }

    private static void serve(Req r, Media m) {
        if (m == null || m.bytes.length == 0) r.send(404, "text/plain", "Not Found");
        else r.send(200, m.type, m.bytes);
    }

    /** ton.twitter.com: a DM's attachment, signed by the message's sender or recipient. */
    private static void ton(World w, Req r) {
        Matcher m = TON.matcher(r.path);
        Dm d = m.matches() ? w.dms.get(Long.parseLong(m.group(1))) : null;
        if (d == null || d.media == null || !d.media.key.equals(m.group(3))) { r.send(404, "text/plain", "Not Found"); return; }
        User me = OAuth.user(w, r);
        if (me == null) throw new Req.Fail(401, 32, "Could not authenticate you.");
        if (me != d.from && me != d.to) throw new Req.Fail(403, 200, "Forbidden.");
        serve(r, d.media);
    }

    private static void upload(World w, Req r) {
        User me = OAuth.user(w, r);
        if (me == null) throw new Req.Fail(401, 32, "Could not authenticate you.");
        String command = r.get("command", "");
        byte[] bytes = r.files.containsKey("media") ? r.files.get("media")
                : r.get("media_data") != null ? Base64.getMimeDecoder().decode(r.get("media_data")) : null;
        Media m = command.isEmpty() || command.equals("INIT") ? null : w.mediaById(r.getLong("media_id", -1));
        if (!command.isEmpty() && !command.equals("INIT") && (m == null || m.ownerId != me.id)) throw new Req.Fail(400, 324, "Invalid media id.");
        switch (command) {
            case "": {
                if (bytes == null || !Images.isImage(bytes)) throw new Req.Fail(400, 324, "media type unrecognized.");
                m = w.newMedia("pbs.twimg.com", type(bytes, "image/jpeg"), me);
                m.bytes = bytes;
                m.finalizedAt = System.currentTimeMillis();
                int[] wh = Images.size(bytes);
                r.json(o("media_id", m.id, "media_id_string", "" + m.id, "size", bytes.length, "expires_after_secs", 86400,
                        "image", o("image_type", m.type, "w", wh[0], "h", wh[1])));
                return;
            }
            case "INIT": {
                long total = r.getLong("total_bytes", -1);
                String type = r.get("media_type", "");
                if (total <= 0 || !type.matches("(image|video)/.+")) throw new Req.Fail(400, 324, "Invalid total_bytes or media_type.");
                m = w.newMedia("pbs.twimg.com", type, me);
                m.totalBytes = total;
                m.category = r.get("media_category");
                r.json(o("media_id", m.id, "media_id_string", "" + m.id, "expires_after_secs", 86400)).status = 202;
                return;
            }
            case "APPEND": {
                if (bytes == null || m.finalizedAt > 0) throw new Req.Fail(400, 324, "No media segment, or the upload is finalized.");
                m.segments.put((int) r.getLong("segment_index", 0), bytes);
                r.send(204, "text/plain", "");
                return;
            }
            case "FINALIZE": {
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (byte[] s : m.segments.values()) all.writeBytes(s);
                if (all.size() != m.totalBytes) throw new Req.Fail(400, 324, "Segments do not add up to provided total file size.");
                m.bytes = all.toByteArray();
                m.segments.clear();
                m.finalizedAt = System.currentTimeMillis();
                Map<String, Object> out = o("media_id", m.id, "media_id_string", "" + m.id, "size", m.bytes.length, "expires_after_secs", 86400);
                if (needsProcessing(m)) out.put("processing_info", o("state", "pending", "check_after_secs", 1));
                r.json(out).status = 201;
                return;
            }
            case "STATUS": {
                r.json(o("media_id", m.id, "media_id_string", "" + m.id, "expires_after_secs", 86400, "processing_info", processing(m)));
                return;
            }
            default: throw new Req.Fail(400, 324, "Unknown command " + command + ".");
        }
    }

    private static boolean needsProcessing(Media m) {
        return m.type.startsWith("video") || m.category != null && !m.category.equals("dm_image");
    }

    /** Processing takes a second after FINALIZE; a video that is no MP4, or an image that is none, fails. */
    private static Map<String, Object> processing(Media m) {
        if (m.finalizedAt < 0) return o("state", "pending", "check_after_secs", 1);
        boolean valid = m.type.startsWith("video") ? m.bytes.length > 8 && new String(m.bytes, 4, 4).equals("ftyp") : Images.isImage(m.bytes);
        if (!valid) return o("state", "failed", "progress_percent", 0, "error", o("code", 1, "name", "InvalidMedia", "message", "Invalid or Unsupported media"));
        long since = System.currentTimeMillis() - m.finalizedAt;
        if (since < PROCESSING_MILLIS) return o("state", "in_progress", "check_after_secs", 1, "progress_percent", (int) (since * 100 / PROCESSING_MILLIS));
        return o("state", "succeeded", "progress_percent", 100);
    }

    static String type(byte[] b, String dflt) {
        if (b.length > 3 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 8 && new String(b, 4, 4).equals("ftyp")) return "video/mp4";
        return dflt;
    }
}
