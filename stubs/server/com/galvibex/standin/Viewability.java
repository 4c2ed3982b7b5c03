package com.galvibex.standin;

import static com.galvibex.standin.TwitterJson.o;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (see StandInServer). Stands in for the viewability measurement service that the DV
 * SDK (com.valsalor.dvsdk) calls at tps.vendor.example: mobinit.json opens a session for an API key and answers its
 * bootstrap data (the event host, the tag script's function names, intervals, mode); mobVisit.json gives a visit in
 * a session the key opened a new impression id; event.gif records an event of an impression of that session and
 * answers a 1x1 GIF. Anything else is refused.
 */
final class Viewability {
    private static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1, 33, -7, 4, 1, 0, 0, 0, 0,
        44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59};

    private Viewability() { }

    @SuppressWarnings("unchecked")
    static void handle(Req r) {
        Map<String, Object> extra = World.get().extra;
        Map<String, String> sessions = (Map<String, String>) extra.computeIfAbsent("dv sessions", k -> new HashMap<String, String>());
        Map<String, List<Map<String, String>>> impressions =
            (Map<String, List<Map<String, String>>>) extra.computeIfAbsent("dv impressions", k -> new HashMap<String, List<Map<String, String>>>());
        String key = r.get("apikey"), session = r.get("sessid", "");
        switch (r.path) {
            case "/mobinit.json":
                if (key == null) { r.send(400, "text/plain", "apikey missing"); return; }
                session = "s" + (sessions.size() + 1) + "-" + Integer.toHexString(key.hashCode());
                sessions.put(session, key);
                r.json(o("a", r.host, "js", "var dvtag = {};", "hi", 500, "hir", 5, "lmrm", 10, "sessid", session,
                    "set", System.currentTimeMillis() + 3600000L, "mod", "publisher", "fb", List.of("errfb"), "err", 3, "vi", 250,
                    "jse", o("gimp", "dvtag.impId()", "comp", "dvtag.companion({SDKImpId})", "inf", "dvtag.info()",
                        "infq", "dvtag.info({TagImpId})", "fipx", "dvtag.rendered({SDKImpId},{tpsServerAddress})"),
                    "cd", List.of()));
                return;
            case "/mobVisit.json":
                if (key == null || !key.equals(sessions.get(session))) { r.send(400, "text/plain", "unknown session"); return; }
                String impression = session + "-" + (impressions.size() + 1);
                impressions.put(impression, new ArrayList<>());
                r.json(o("impid", impression));
                return;
            case "/event.gif":
                List<Map<String, String>> events = impressions.get(r.get("impid", ""));
                if (events == null || !r.get("impid").startsWith(session + "-")) { r.send(400, "text/plain", "unknown impression"); return; }
                events.add(new HashMap<>(r.params));
                r.send(200, "image/gif", GIF);
                return;
            default:
                r.send(404, "text/plain", "Not Found");
        }
    }
}
