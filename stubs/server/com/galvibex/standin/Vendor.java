package com.galvibex.standin;

import static com.galvibex.standin.TwitterJson.o;

import com.galvibex.standin.World.User;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (see StandInServer). Stands in for the app maker's own hosts: the licence servers
 * (api.vendor.example/l/, license.example/l/ - a plain stand-in that always refuses: INVALID_LICENSE), the
 * device check-in (reg1.vendor.example/do_reg.php), the version check (api.versioncheck.example/v/: the newest
 * version it knows of the product), the app status (api.users.example/twitterclient/v1/status/...) and the
 * e-mail address store (sapi.users.example/users/v1/USER/EMAIL), the theme store (theme-api.example,
 * themes.example, themeshop.example and the theme specifications at vendor.example/config/), the crash report
 * collector (api.crashreports.example) and the ad network's suggestions (sapi.adnetwork.example, a plain
 * stand-in that has no ads: its categories are empty).
 */
final class Vendor {
    /** The theme store: id, name, description, owner (user id, or 0 for the store's own), then key/value pairs. */
    private static final String[][] THEMES = {
        {"night", "Night", "Dark background, light text.", "0", "theme_name", "Night", "theme_description", "Dark background, light text.",
            "custom_menubar_text_color", "#FFFFFF", "custom_menubar_shadow_color", "#000000"},
        {"paper", "Paper", "Black on white.", "1001", "theme_name", "Paper", "theme_description", "Black on white.",
            "custom_menubar_text_color", "#000000", "custom_menubar_shadow_color", "#CCCCCC"},
    };

    private Vendor() { }

    @SuppressWarnings("unchecked")
    static void handle(Req r) {
        World w = World.get();
        String path = r.path;
        switch (r.host) {
            case "api.vendor.example":
            case "license.example":
                if (path.equals("/l/")) r.send(200, "text/plain", "INVALID_LICENSE");
                else r.send(404, "text/plain", "Not Found");
                return;
            case "reg1.vendor.example": {
                String device = r.get("bb_pin", "unknown") + "/" + r.get("twitter_user", "");
                int checkIns = (int) w.extra.merge("checkin " + device, 1, (a, b) -> (int) a + (int) b);
                r.json(o("CALL_HOME_INTERVAL", "120", "CHECKINS", "" + checkIns, "LAST_CHECKIN", "" + System.currentTimeMillis() / 1000));
                return;
            }
            case "api.versioncheck.example": {
                String asked = r.get("v", "").replaceFirst("^v", ""), key = "version " + r.get("p", ""), latest = (String) w.extra.get(key);
                if (latest == null || newer(asked, latest)) w.extra.put(key, latest = asked);
                r.send(200, "text/plain", latest);
                return;
            }
            case "api.users.example": {
                if (!path.startsWith("/twitterclient/v1/status/")) { r.send(404, "text/plain", "Not Found"); return; }
                String[] status = (String[]) w.extra.getOrDefault("status " + path.substring(25) + "/" + r.get("platform", ""), new String[] {"", "0"});
                r.json(o("status", status[0], "code", Integer.parseInt(status[1])));
                return;
            }
            case "sapi.users.example": {
                String[] parts = path.replaceFirst("^/users/v1/", "").split("/");
                User u = parts.length == 2 ? OAuth.user(w, r) : null;
                if (u == null || !u.screenName.equalsIgnoreCase(parts[0]) || !parts[1].matches("[^@\\s]+@[^@\\s]+")) r.send(400, "application/json", "{\"error\":\"bad request\"}");
                else { u.email = parts[1]; r.json(o("user", u.screenName, "email", u.email)); }
                return;
            }
            case "theme-api.example":
            case "themeshop.example":
                if (path.equals("/u/activate")) {
                    String id = r.get("themeid", "");
                    if (theme(id) == null) { r.send(404, "application/json", "{\"error\":\"no such theme\"}"); return; }
                    w.extra.put("theme " + r.get("userid", ""), id);
                    r.json(o("userid", r.get("userid"), "active", id));
                } else if (path.startsWith("/u/")) {
                    String user = path.substring(3);
                    List<Object> own = new ArrayList<>(), bookmarks = new ArrayList<>();
                    for (String[] t : THEMES) (t[3].equals(user) ? own : bookmarks).add(themeJson(t));
                    r.json(o("own", own, "bookmarks", bookmarks, "active", w.extra.get("theme " + user)));
                } else spec(r, path.replaceFirst("^/get/", ""));
                return;
            case "themes.example":
                if (path.startsWith("/icon/")) {
                    String[] t = theme(path.substring(6).replaceFirst("\\.png$", ""));
                    if (t == null) r.send(404, "text/plain", "Not Found");
                    else r.send(200, "image/png", Images.badge(t[0].hashCode(), 72));
                } else spec(r, path.replaceFirst("^/get/", ""));
                return;
            case "vendor.example":
                if (path.startsWith("/config/")) spec(r, path.substring(8));
                else r.send(404, "text/plain", "Not Found");
                return;
            case "api.crashreports.example":
                ((List<String>) w.extra.computeIfAbsent("crash reports", k -> new ArrayList<String>())).add(r.text());
                r.send(200, "text/plain", "OK");
                return;
            case "sapi.adnetwork.example":
                if (r.method.equals("POST")) r.json(o("status", "ok"));
                else r.json(o("categories", List.of()));
                return;
            default: r.send(404, "text/plain", "Not Found");
        }
    }

    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0, q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    private static String[] theme(String id) {
        for (String[] t : THEMES) if (t[0].equals(id)) return t;
        return null;
    }

    private static Map<String, Object> themeJson(String[] t) {
        return o("id", t[0], "name", t[1], "description", t[2], "remote_icon", "http://themes.example/icon/" + t[0] + ".png");
    }

    /** A theme's specification: its key/value pairs, with its icon. */
    private static void spec(Req r, String id) {
        String[] t = theme(id.replaceFirst("\\.json$", ""));
        if (t == null) { r.send(404, "text/plain", "Not Found"); return; }
        List<Object> values = new ArrayList<>(List.of(o("key", "remote_icon", "value", "http://themes.example/icon/" + t[0] + ".png")));
        for (int i = 4; i + 1 < t.length; i += 2) values.add(o("key", t[i], "value", t[i + 1]));
        r.json(values);
    }
}
