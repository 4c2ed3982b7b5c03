package com.galvibex.standin;

import com.galvibex.standin.World.Token;
import com.galvibex.standin.World.User;
import java.util.UUID;

/**
 * Part of the stand-in server (see StandInServer). Stands in for Twitter's sign-in, api.twitter.com/oauth/*: a
 * plain sign-in stand-in, not OAuth cryptography. request_token issues a request token; authorize shows a
 * sign-in form and, for a user it knows with the right password, sends the browser to the callback with a
 * verifier; access_token exchanges an authorised request token - or, with xAuth, a user name and password -
 * for an access token. A wrong password is refused. Every other Twitter request is made as the user whose
 * access token it carries (the signature itself is not checked), or by HTTP Basic name and password.
 */
final class OAuth {
    private OAuth() { }

    /** The user a request is made as, or null when it carries no credentials. Unknown credentials fail with 401. */
    static User user(World w, Req r) {
        String token = r.oauth.getOrDefault("oauth_token", r.get("oauth_token"));
        if (token != null && !token.isEmpty()) {
            Token t = w.tokens.get(token);
            if (t == null || !t.access) throw new Req.Fail(401, 89, "Invalid or expired token.", "Could not authenticate with OAuth.");
            return t.user;
        }
        if (r.basicUser != null) {
            User u = w.signIn(r.basicUser, r.basicPassword);
            if (u == null) throw new Req.Fail(401, 32, "Could not authenticate you.");
            return u;
        }
        return null;
    }

    /** An access token for the user, as tests and the start use to sign in without the sign-in screens. */
    static Token grant(World w, User u) {
        Token t = new Token(u.id + "-" + UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString().replace("-", ""), true);
        t.user = u;
        w.tokens.put(t.key, t);
        return t;
    }

    static void handle(World w, Req r, String path) {
        String op = path.replaceFirst("^/oauth/", "");
        if (op.equals("request_token")) {
            Token t = new Token(UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString().replace("-", ""), false);
            t.callback = r.oauth.getOrDefault("oauth_callback", r.get("oauth_callback", "oob"));
            w.tokens.put(t.key, t);
            r.send(200, "text/plain", "oauth_token=" + t.key + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true");
        } else if (op.equals("authorize") || op.equals("authenticate")) {
            authorize(w, r);
        } else if (op.equals("access_token")) {
            User u;
            if (r.get("x_auth_username") != null) {
                u = w.signIn(r.get("x_auth_username"), r.get("x_auth_password", ""));
                if (u == null) { r.send(401, "text/plain", "Invalid user name or password"); return; }
            } else {
                Token rt = w.tokens.get(r.oauth.getOrDefault("oauth_token", r.get("oauth_token", "")));
                String verifier = r.oauth.getOrDefault("oauth_verifier", r.get("oauth_verifier"));
                if (rt == null || rt.access || rt.verifier == null || !rt.verifier.equals(verifier)) {
                    r.send(401, "text/plain", "Invalid request token.");
                    return;
                }
                w.tokens.remove(rt.key);
                u = rt.user;
            }
            Token t = grant(w, u);
            r.send(200, "text/plain", "oauth_token=" + t.key + "&oauth_token_secret=" + t.secret + "&user_id=" + u.id
                    + "&screen_name=" + u.screenName + "&x_auth_expires=0");
        } else {
            r.send(404, "text/plain", "Sorry, that page does not exist.");
        }
    }

    /** The sign-in page: a form, then (right password) a redirect to the callback or the PIN for "oob". */
    private static void authorize(World w, Req r) {
        Token rt = w.tokens.get(r.get("oauth_token", ""));
        if (rt == null || rt.access) { r.send(400, "text/html", page("This request token is invalid or has expired.", "")); return; }
        String name = r.get("session[username_or_email]"), password = r.get("session[password]");
        if (name == null) { r.send(200, "text/html", page("Sign in to authorise the application.", rt.key)); return; }
        User u = w.signIn(name, password == null ? "" : password);
        if (u == null) { r.send(401, "text/html", page("The user name and password did not match.", rt.key)); return; }
        rt.user = u;
        rt.verifier = UUID.randomUUID().toString().substring(0, 7).replace("-", "0");
        if ("oob".equals(rt.callback))
            r.send(200, "text/html", "<html><body><p>Authorised. Enter this PIN in the application:</p><code>" + rt.verifier + "</code></body></html>");
        else
            r.redirect(rt.callback + (rt.callback.contains("?") ? "&" : "?") + "oauth_token=" + rt.key + "&oauth_verifier=" + rt.verifier);
    }

    private static String page(String message, String token) {
        return "<html><body><p>" + message + "</p>" + (token.isEmpty() ? "" : "<form method=\"post\" action=\"/oauth/authorize\">"
                + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\"/>"
                + "<input name=\"session[username_or_email]\"/><input type=\"password\" name=\"session[password]\"/>"
                + "<input type=\"submit\" value=\"Sign in\"/></form>") + "</body></html>";
    }
}
