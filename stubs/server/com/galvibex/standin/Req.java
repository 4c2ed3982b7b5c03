package com.galvibex.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in server (see StandInServer): one request as received - its query, form-encoded and
 * multipart parameters, uploaded parts and OAuth header - and the answer the handler builds for it.
 */
final class Req {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    final String scheme, method, host, path;
    final byte[] body;
    final HttpExchange exchange;
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, String> oauth = new LinkedHashMap<>();
    String basicUser, basicPassword;

    /** Set by a handler that has written the whole answer to the exchange itself (the user stream). */
    boolean answered;
    int status = 200;
    String type = "application/json; charset=utf-8";
    byte[] out = new byte[0];
    final Map<String, String> headers = new LinkedHashMap<>();

    Req(String scheme, HttpExchange x) throws IOException {
        this.scheme = scheme;
        this.exchange = x;
        method = x.getRequestMethod();
        host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        path = x.getRequestURI().getPath();
        body = x.getRequestBody().readAllBytes();
        form(x.getRequestURI().getRawQuery());
        String ct = String.valueOf(header("Content-Type"));
        if (ct.startsWith("application/x-www-form-urlencoded")) form(text());
        else if (ct.startsWith("multipart/")) multipart(ct.replaceFirst(".*boundary=\"?([^\";]+).*", "$1"));
        String auth = header("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) readOAuth(auth);
        if (auth != null && auth.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            basicUser = up[0];
            basicPassword = up.length > 1 ? up[1] : "";
        }
    }

    String header(String name) { return exchange.getRequestHeaders().getFirst(name); }
    String text() { return new String(body, StandardCharsets.UTF_8); }
    String get(String name) { return params.get(name); }
    String get(String name, String dflt) { String v = params.get(name); return v == null || v.isEmpty() ? dflt : v; }
    long getLong(String name, long dflt) {
        try { return Long.parseLong(get(name, "").trim()); } catch (NumberFormatException e) { return dflt; }
    }
    /** A parameter's comma-separated values, blanks dropped ("1,2," gives 1 and 2). */
    List<String> list(String name) {
        List<String> out = new ArrayList<>();
        for (String s : get(name, "").split(",")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    /** Reads the OAuth parameters of an "Authorization: OAuth k="v", ..." header, e.g. oauth_token. */
    void readOAuth(String auth) {
        Matcher m = OAUTH_PARAM.matcher(auth);
        while (m.find()) oauth.put(m.group(1), decode(m.group(2)));
    }

    Req json(Object o) { return send(200, "application/json; charset=utf-8", GSON.toJson(o)); }
    Req send(int status, String type, String text) { return send(status, type, text.getBytes(StandardCharsets.UTF_8)); }
    Req send(int status, String type, byte[] bytes) { this.status = status; this.type = type; out = bytes; return this; }
    Req redirect(String location) { headers.put("Location", location); return send(302, "text/plain", location); }

    private void form(String encoded) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /**
     * Splits a multipart body at its boundary. A part with a file name, or with a content type other than text,
     * is an uploaded file; the others are parameters. Names may be quoted or not ("name=media; filename=x").
     */
    private void multipart(String boundary) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, sep, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            Matcher name = Pattern.compile("(?i)[; ]name=\"?([^\";\r\n]+)").matcher(head);
            Matcher ctype = Pattern.compile("(?i)content-type:\\s*([^\r\n;]+)").matcher(head);
            boolean file = head.toLowerCase().contains("filename=") || ctype.find() && !ctype.group(1).startsWith("text/");
            if (name.find()) {
                if (file) files.put(name.group(1).trim(), content);
                else params.putIfAbsent(name.group(1).trim(), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /**
     * A thrown answer: status, error code and message, rendered by the host's handler in its own error format.
     * oldMessage is the text Twitter's API v1 gave instead ("Not found" for every 404 unless told otherwise).
     */
    static final class Fail extends RuntimeException {
        final int status, code;
        final String oldMessage;
        Fail(int status, int code, String message) { this(status, code, message, status == 404 ? "Not found" : message); }
        Fail(int status, int code, String message, String oldMessage) {
            super(message);
            this.status = status; this.code = code; this.oldMessage = oldMessage;
        }
    }
}
