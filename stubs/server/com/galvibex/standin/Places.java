package com.galvibex.standin;

import static com.galvibex.standin.TwitterJson.o;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (see StandInServer). Stands in for the place services, from one small gazetteer:
 * GeoNames (ws.geonames.org findNearbyJSON, findNearestIntersectionJSON), Google's reverse geocoder and static
 * maps (maps.googleapis.com/maps/api/geocode/json, /maps/api/staticmap), and the places Twitter's trends know
 * (trends/available; a woeid's tweets are those of users living there or posted near it).
 */
final class Places {
    /** name, country, country code, admin code, postal code, woeid, parent woeid, lat, lon, street 1, street 2 */
    private static final Object[][] CITIES = {
        {"Berlin", "Germany", "DE", "16", "10117", 638242L, 23424829L, 52.5200, 13.4050, "Unter den Linden", "Friedrichstrasse"},
        {"London", "United Kingdom", "GB", "ENG", "WC2N 5DU", 44418L, 23424975L, 51.5074, -0.1278, "Strand", "Villiers Street"},
        {"New York", "United States", "US", "NY", "10007", 2459115L, 23424977L, 40.7128, -74.0060, "Broadway", "Chambers Street"},
        {"San Francisco", "United States", "US", "CA", "94103", 2487956L, 23424977L, 37.7749, -122.4194, "Market Street", "Van Ness Avenue"},
    };
    private static final double CITY_RADIUS_KM = 60;

    private Places() { }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Object[] nearest(double lat, double lon) {
        return java.util.Arrays.stream(CITIES).min(Comparator.comparingDouble(c -> km(lat, lon, (double) c[7], (double) c[8]))).orElseThrow();
    }

    private static Object[] city(String name) {
        for (Object[] c : CITIES) if (String.valueOf(name).equalsIgnoreCase((String) c[0])) return c;
        return null;
    }

    /** The coordinates of a city the gazetteer knows (a user's location), or null. */
    static double[] coordinates(String name) {
        Object[] c = city(name);
        return c == null ? null : new double[] {(double) c[7], (double) c[8]};
    }

    /** Is a tweet posted at lat/lon (near a known city), or else its author living at location, at the place woeid? */
    static boolean isAt(long woeid, String location, Double lat, Double lon) {
        Object[] c = city(location);
        if (lat != null && lon != null && km(lat, lon, (double) nearest(lat, lon)[7], (double) nearest(lat, lon)[8]) <= CITY_RADIUS_KM) c = nearest(lat, lon);
        return c != null && ((long) c[5] == woeid || (long) c[6] == woeid);
    }

    /** The place with this woeid - the world (1), a country or a city - or null. */
    static Map<String, Object> place(long woeid) {
        if (woeid == 1) return o("name", "Worldwide", "country", "", "countryCode", null, "woeid", 1L, "parentid", 0L, "placeType", o("code", 19, "name", "Supername"));
        for (Object[] c : CITIES) {
            if ((long) c[6] == woeid) return o("name", c[1], "country", c[1], "countryCode", c[2], "woeid", woeid, "parentid", 1L, "placeType", o("code", 12, "name", "Country"));
            if ((long) c[5] == woeid) return o("name", c[0], "country", c[1], "countryCode", c[2], "woeid", woeid, "parentid", c[6], "placeType", o("code", 7, "name", "Town"));
        }
        return null;
    }

    static List<Object> available() {
        List<Object> out = new ArrayList<>(List.of(place(1)));
        for (Object[] c : CITIES) {
            if (!out.contains(place((long) c[6]))) out.add(place((long) c[6]));
            out.add(place((long) c[5]));
        }
        for (Object p : out) ((Map<String, Object>) p).put("url", "http://where.yahooapis.com/v1/place/" + ((Map<?, ?>) p).get("woeid"));
        return out;
    }

    static void handle(Req r) {
        double lat = number(r.get("lat", r.get("latitude")), Double.NaN), lon = number(r.get("lng", r.get("longitude")), Double.NaN);
        if (r.host.equals("ws.geonames.org")) {
            if (Double.isNaN(lat) || Double.isNaN(lon)) { r.json(o("status", o("message", "missing parameter lat or lng", "value", 14))); return; }
            if (r.path.startsWith("/findNearbyJSON")) {
                List<Object[]> sorted = new ArrayList<>(List.of(CITIES));
                sorted.sort(Comparator.comparingDouble(c -> km(lat, lon, (double) c[7], (double) c[8])));
                List<Object> names = new ArrayList<>();
                for (Object[] c : sorted.subList(0, (int) Math.max(1, Math.min(sorted.size(), r.getLong("maxRows", 5)))))
                    names.add(o("name", c[0], "toponymName", c[0], "countryName", c[1], "countryCode", c[2], "adminCode1", c[3],
                            "lat", "" + c[7], "lng", "" + c[8], "fcode", "PPLA", "fcl", "P", "distance", String.format("%.3f", km(lat, lon, (double) c[7], (double) c[8]))));
                r.json(o("geonames", names));
            } else if (r.path.startsWith("/findNearestIntersectionJSON")) {
                Object[] c = nearest(lat, lon);
                r.json(o("intersection", o("street1", c[9], "street2", c[10], "placename", c[0], "adminCode1", c[3], "countryCode", c[2],
                        "postalcode", c[4], "lat", "" + c[7], "lng", "" + c[8], "distance", String.format("%.2f", km(lat, lon, (double) c[7], (double) c[8])))));
            } else r.send(404, "text/plain", "unknown service");
        } else if (r.path.equals("/maps/api/geocode/json")) {
            geocode(r);
        } else if (r.path.equals("/maps/api/staticmap")) {
            String[] size = r.get("size", "320x240").split("x");
            int w = (int) Math.max(1, Math.min(640, number(size[0], 320))), h = (int) Math.max(1, Math.min(640, number(size.length > 1 ? size[1] : "", 240)));
            r.send(200, "image/png", Images.png(w, h, (x, y) -> {
                int dx = x - w / 2, dy = y - h / 2;
                if (dx * dx + dy * dy < 36) return 0xD93025;                       // the marker at the centre
                return x % 40 == 0 || y % 40 == 0 ? 0xFFFFFF : 0xE8EAED;          // streets on a grey ground
            }));
        } else r.send(404, "text/plain", "Not Found");
    }

    /** Reverse geocoding (latlng): the nearest known city within reach, with postal code, city and country. */
    private static void geocode(Req r) {
        String[] ll = r.get("latlng", "").split(",");
        double lat = number(ll[0], Double.NaN), lon = number(ll.length > 1 ? ll[1] : "", Double.NaN);
        Object[] c = r.get("address") != null ? city(r.get("address").replaceFirst(",.*", "").trim()) : Double.isNaN(lat) || Double.isNaN(lon) ? null : nearest(lat, lon);
        if (c == null || !Double.isNaN(lat) && km(lat, lon, (double) c[7], (double) c[8]) > CITY_RADIUS_KM) {
            r.json(o("results", List.of(), "status", c == null && Double.isNaN(lat) && r.get("address") == null ? "INVALID_REQUEST" : "ZERO_RESULTS"));
            return;
        }
        List<Object> parts = List.of(o("long_name", c[4], "short_name", c[4], "types", List.of("postal_code")),
                o("long_name", c[0], "short_name", c[0], "types", List.of("locality", "political")),
                o("long_name", c[1], "short_name", c[2], "types", List.of("country", "political")));
        r.json(o("results", List.of(o("address_components", parts, "formatted_address", c[4] + " " + c[0] + ", " + c[1],
                "geometry", o("location", o("lat", c[7], "lng", c[8]), "location_type", "APPROXIMATE"), "types", List.of("postal_code"))), "status", "OK"));
    }

    private static double number(String s, double dflt) {
        try { return Double.parseDouble(s.trim()); } catch (RuntimeException e) { return dflt; }
    }
}
