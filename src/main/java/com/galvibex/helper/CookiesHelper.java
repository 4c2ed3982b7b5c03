/*
 * Reads and clears WebView cookies by parsing the "name=value; name=value" strings that
 * CookieManager returns. Clearing removes session cookies, then overwrites every cookie visible
 * for the URL, and for the dot-prefixed host on http and https, with the value -1. A sync follows
 * each URL that had cookies.
 */
package com.galvibex.helper;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Vector;

public class CookiesHelper {

    public static void clearCookieByUrl(String url, CookieManager cookieManager, CookieSyncManager cookieSyncManager) {
        if (url != null) {
            String host = Uri.parse(url).getHost();

            cookieManager.removeSessionCookie();

            clearCookieByUrlInternal(url, cookieManager, cookieSyncManager);

            clearCookieByUrlInternal("http://." + host, cookieManager, cookieSyncManager);
            clearCookieByUrlInternal("https://." + host, cookieManager, cookieSyncManager);
        }
    }

    private static void clearCookieByUrlInternal(String url, CookieManager cookieManager, CookieSyncManager cookieSyncManager) {

        if (TextUtils.isEmpty(url)) return;

        Vector<String> cookies = getCookieNamesByUrl(cookieManager.getCookie(url));
        if (cookies != null && !cookies.isEmpty()) {

            for (int i = 0, size = cookies.size(); i < size; i++) {
                // Setting each name to "-1" replaces its value rather than deleting the cookie.
                cookieManager.setCookie(url, cookies.get(i) + "=-1");
            }

            cookieSyncManager.sync();
        }

    }

    public static String getAuthCookie(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);

        // Returns null when the URL has no cookies or none is named auth_token.
        return getCookieValueByName(cookies, "auth_token");
    }

    private static Vector<String> getCookieNamesByUrl(String cookie) {

        // Returns null rather than an empty Vector when there is no cookie string or no name=value
        // pair; the caller checks for both.
        if (TextUtils.isEmpty(cookie)) return null;

        String[] details = cookie.split(";");

        for (int i = 0, size = details.length; i < size; i++) {
            details[i] = details[i].trim();
        }

        Vector<String> result = new Vector<String>();

        for (int i = 0, size = details.length; i < size; i++) {

            if (!TextUtils.isEmpty(details[i]) && details[i].contains("=")) {
                result.add(details[i].split("=")[0]);
            }
        }

        if (result.isEmpty())
            return null;

        return result;
    }

    private static String getCookieValueByName(String cookie, String name) {
        if (TextUtils.isEmpty(cookie)) return null;

        String result = null;

        String[] details = cookie.split(";");

        for (int i = 0, size = details.length; i < size; i++) {
            details[i] = details[i].trim();
        }

        for (int i = 0, size = details.length; i < size; i++) {

            if (!TextUtils.isEmpty(details[i]) && details[i].contains("=")) {
                String cn = details[i];
                // The -1 limit keeps a trailing empty value, so "a=" yields an empty string
                // instead of running past the array. When a name repeats, the last occurrence
                // wins.
                String[] ov = cn.split("=", -1);
                if (ov[0].equals(name))
                    result = ov[1];
            }
        }

        return result;
    }
}
