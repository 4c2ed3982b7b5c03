package com.galvibex.oauth;

import android.util.Base64;

import com.galvibex.misc.TwitterAccount;
import com.solronex.net.HttpParameter;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;


/**
 * OAuth 1.0a request signing (HMAC-SHA1) for the account's token, and reading of token replies.
 */
public class OAuthHelper {

	// The same consumer as TwitterApiWrapper's signpost consumer
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	/**
	 * The Authorization header for a request: the oauth parameters and the signature over the
	 * method, the URL without its query, the query's parameters and the given form parameters.
	 * An account without a token (as before xAuth) signs with the consumer alone.
	 */
	public static String generateAuthorizationHeader(String method, String url, HttpParameter[] params,
			String nonce, String timestamp, TwitterAccount account) {
		String token = account != null ? account.getOAUTHToken() : null;
		String tokenSecret = account != null ? account.getOAUTHSecret() : null;

		List<HttpParameter> oauthParams = new ArrayList<HttpParameter>();
		oauthParams.add(new HttpParameter("oauth_consumer_key", CONSUMER_KEY));
		oauthParams.add(new HttpParameter("oauth_signature_method", "HMAC-SHA1"));
		oauthParams.add(new HttpParameter("oauth_timestamp", timestamp));
		oauthParams.add(new HttpParameter("oauth_nonce", nonce));
		oauthParams.add(new HttpParameter("oauth_version", "1.0"));
		if (token != null && token.length() > 0) {
			oauthParams.add(new HttpParameter("oauth_token", token));
		}

		List<HttpParameter> signatureParams = new ArrayList<HttpParameter>(oauthParams);
		if (params != null) {
			for (HttpParameter p : params) {
				if (p != null && !p.isFile()) {
					signatureParams.add(p);
				}
			}
		}
		int query = url.indexOf('?');
		if (query >= 0) {
			decodeTokenParameters(url.substring(query + 1), signatureParams);
		}
		String baseString = method.toUpperCase() + "&" + encode(normalizeUrl(url)) + "&" + encode(normalizeParameters(signatureParams));
		String key = encode(CONSUMER_SECRET) + "&" + encode(tokenSecret != null ? tokenSecret : "");
		oauthParams.add(new HttpParameter("oauth_signature", sign(baseString, key)));

		StringBuilder header = new StringBuilder("OAuth ");
		for (int i = 0; i < oauthParams.size(); i++) {
			if (i > 0) {
				header.append(", ");
			}
			header.append(encode(oauthParams.get(i).getName())).append("=\"").append(encode(oauthParams.get(i).getValue())).append('"');
		}
		return header.toString();
	}

	/**
	 * Adds each name=value pair of a reply such as "oauth_token=a&oauth_token_secret=b" to result.
	 */
	public static void decodeTokenParameters(String response, List<HttpParameter> result) {
		if (response == null) {
			return;
		}
		for (String pair : response.trim().split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq >= 0 ? pair.substring(0, eq) : pair;
			String value = eq >= 0 ? pair.substring(eq + 1) : "";
			result.add(new HttpParameter(decode(name), decode(value)));
		}
	}

	private static String normalizeUrl(String url) {
		URI uri = URI.create(url);
		String scheme = uri.getScheme().toLowerCase();
		String host = uri.getHost().toLowerCase();
		int port = uri.getPort();
		boolean defaultPort = port == -1 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
		return scheme + "://" + host + (defaultPort ? "" : ":" + port) + uri.getRawPath();
	}

	private static String normalizeParameters(List<HttpParameter> params) {
		List<String> pairs = new ArrayList<String>();
		for (HttpParameter p : params) {
			pairs.add(encode(p.getName()) + "=" + encode(p.getValue()));
		}
		Collections.sort(pairs);
		StringBuilder buf = new StringBuilder();
		for (String pair : pairs) {
			if (buf.length() > 0) {
				buf.append('&');
			}
			buf.append(pair);
		}
		return buf.toString();
	}

	private static String sign(String baseString, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			return Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Percent-encoding as OAuth wants it: spaces as %20, "~" kept.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
