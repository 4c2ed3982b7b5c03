package com.galvibex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in server: stands in for every outside server the app calls, none of which can be reached here.
 * stubs/hosts sends all their names to 127.0.0.1 (the JVM's -Djdk.net.hosts.file); this server answers them on
 * HTTP :80 and HTTPS :443 with a certificate for all of them (target/standin.p12, made by build/standin-cert.sh
 * and trusted through -Djavax.net.ssl.trustStore). It routes by Host header to the service that stands in for
 * that host - Twitter's API, sign-in, media and user stream; photo hosts and Flickr; shorteners and long-text
 * services; place services; the app maker's hosts - which keep their state in memory ({@link World}) and
 * compute each answer from it and from the request. One per JVM: AppTestRunner starts it before the first
 * Robolectric sandbox, and its package stays out of the sandboxes; {@link #main} runs it on its own.
 */
public final class StandInServer {
    interface Handler { void handle(Req r) throws Exception; }

    private static final Map<String, Handler> HOSTS = new LinkedHashMap<>();
    private static HttpServer http, https;

    static {
        for (String h : List.of("api.twitter.com", "twitter.com", "search.twitter.com", "identi.ca", "api.wozai.cc", "api.tweetup.com"))
            HOSTS.put(h, TwitterApi::handle);
        for (String h : List.of("upload.twitter.com", "pbs.twimg.com", "p.twimg.com", "ton.twitter.com", "pic.twitter.com", "static.twitter.com"))
            HOSTS.put(h, TwitterMedia::handle);
        HOSTS.put("userstream.twitter.com", Streaming::handle);
        HOSTS.put("tps.vendor.example", Viewability::handle);
        for (String h : List.of("api.bit.ly", "bit.ly", "tinyurl.com", "is.gd", "www.twitlonger.com", "api.twitlonger.com", "tl.gd",
                "tmi.me", "tweetshrink.com", "www.instapaper.com", "twittersphere.com"))
            HOSTS.put(h, TextServices::handle);
        for (String h : List.of("flickr.com", "api.flickr.com"))
            HOSTS.put(h, PhotoHosts::handle);
        for (String[] h : PhotoHosts.HOSTS) HOSTS.put(h[0], PhotoHosts::handle);
        for (String h : List.of("ws.geonames.org", "maps.googleapis.com"))
            HOSTS.put(h, Places::handle);
        for (String h : List.of("api.vendor.example", "license.example", "reg1.vendor.example", "api.versioncheck.example", "api.users.example",
                "sapi.users.example", "theme-api.example", "themes.example", "themeshop.example", "vendor.example", "api.crashreports.example",
                "sapi.adnetwork.example"))
            HOSTS.put(h, Vendor::handle);
    }

    private StandInServer() { }

    /** Runs the stand-in server on its own until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server: http://127.0.0.1:80 and https://127.0.0.1:443 for " + HOSTS.size() + " hosts");
        new CountDownLatch(1).await();
    }

    /** Binds 127.0.0.1:80 and :443 (once per JVM; needs root or CAP_NET_BIND_SERVICE); fails loudly if a port is taken. */
    public static synchronized void start() throws Exception {
        if (http != null) return;
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/standin.p12"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");   // not Robolectric's Conscrypt
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        tls.createSSLEngine();   // SunJSSE's statics must initialise before Robolectric puts Conscrypt first (see AppTestRunner)
        HttpServer plain;
        HttpsServer secure;
        try { plain = HttpServer.create(new InetSocketAddress(loopback, 80), 50); } catch (BindException e) { throw taken(80, e); }
        try { secure = HttpsServer.create(new InetSocketAddress(loopback, 443), 50); } catch (BindException e) { plain.stop(0); throw taken(443, e); }
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer s : new HttpServer[] {plain, secure}) {
            String scheme = s == secure ? "https" : "http";
            s.createContext("/", x -> handle(scheme, x));
            s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-" + scheme); t.setDaemon(true); return t; }));
            s.start();
        }
        http = plain;
        https = secure;
        Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stop));
    }

    public static synchronized void stop() {
        if (http != null) { http.stop(0); https.stop(0); http = https = null; }
    }

    /** Puts every stand-in service back to its seed state (users, tweets, tokens, uploads ...). */
    public static void reset() { World.reset(); }

    /**
     * Signs a seed user in as the sign-in stand-in would after the right password: returns {oauth_token,
     * oauth_token_secret, user_id}. For tests and the start, which begin with an account already added.
     */
    public static String[] signIn(String screenName) {
        synchronized (World.LOCK) {
            World.User u = World.get().user(screenName);
            if (u == null) throw new IllegalArgumentException("the stand-in knows no user " + screenName);
            World.Token t = OAuth.grant(World.get(), u);
            return new String[] {t.key, t.secret, "" + u.id};
        }
    }

    private static BindException taken(int port, BindException e) {
        return new BindException("stand-in server cannot bind 127.0.0.1:" + port + " (" + e.getMessage() + "): another test"
            + " JVM or server holds it (see: ss -ltnp 'sport = :" + port + "'), or this user may not bind ports < 1024");
    }

    private static void handle(String scheme, HttpExchange x) throws IOException {
        try {
            Req r = new Req(scheme, x);
            Handler h = HOSTS.get(r.host);
            try {
                if (h == null) r.send(404, "text/plain", "stand-in: no service for host " + r.host);
                else if (r.host.equals("userstream.twitter.com")) h.handle(r);   // waits for messages, outside the lock
                else synchronized (World.LOCK) { h.handle(r); }
            } catch (Req.Fail f) {
                r.send(f.status, "text/plain", f.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                r.send(500, "text/plain", "stand-in: " + e);
            }
            if (r.answered) return;
            r.headers.forEach((k, v) -> x.getResponseHeaders().set(k, v));
            x.getResponseHeaders().set("Content-Type", r.type);
            x.sendResponseHeaders(r.status, r.status == 204 || r.status == 304 || r.out.length == 0 ? -1 : r.out.length);
            try (OutputStream out = x.getResponseBody()) { out.write(r.out); }
        } finally {
            x.close();
        }
    }
}
