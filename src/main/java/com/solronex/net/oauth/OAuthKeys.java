/*
 * Builds OAuth 1.0 HMAC-SHA1 Authorization headers for Twitter requests, with the consumer key and
 * secret supplied by a subclass and the user token supplied by an OauthClient.
 * generateAuthorizationHeader gathers the oauth_* fields, the body parameters and the URL query
 * parameters, sorts them, and builds the signature base string from method, normalized URL and
 * parameters. generateSignature then signs that string with a key made from both secrets, and the
 * header lists the oauth_* fields plus the signature. The class also holds helpers for parsing
 * token responses and query strings, and a repeating-key XOR plus Base64 pair for storing strings.
 */
package com.solronex.net.oauth;

import android.net.Uri;

import com.solronex.helper.util.Base64;
import com.solronex.helper.util.SimpleMD5;
import com.solronex.net.HttpParameter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Contains api tokens, keys, etc. Generates OAuth signatures. Constructs authorization headers for
 * each Twitter request.
 */
public abstract class OAuthKeys {

	/**
	 * Shared by all instances and used only to vary the nonce.
	 */
	private static Random RAND = new Random();;

	private static final String HMAC_SHA1 = "HmacSHA1";
	private static final String TAG = "OAuthHelper";
	/**
	 * Added as the same instance to every header.
	 */
	private static final HttpParameter OAUTH_SIGNATURE_METHOD = new HttpParameter("oauth_signature_method", "HMAC-SHA1");
	public static final String REQUEST_TOKEN = "request_token";
	public static final String REQUEST_SECRET = "request_secret";
	public static final String USER_TOKEN = "user_token";
	public static final String USER_SECRET = "user_secret";
	public final static Uri CALLBACK_URI = Uri.parse("echofon-app://twitt");
	public final static String TWITTER_REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
	public final static String TWITTER_ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
	public final static String TWITTER_AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";

	public abstract String getConsumerKey();

	public abstract String getConsumerSecret();

	private static String constructRequestURL(String url) {
		int index = url.indexOf("?");
		if (-1 != index) {
			url = url.substring(0, index);
		}
		int slashIndex = url.indexOf("/", 8);
		String baseURL = url.substring(0, slashIndex).toLowerCase();
		int colonIndex = baseURL.indexOf(":", 8);
		if (-1 != colonIndex) {
			// url contains port number
			if (baseURL.startsWith("http://") && baseURL.endsWith(":80")) {
				// http GET/POST should always be on 80
				baseURL = baseURL.substring(0, colonIndex);
			} else if (baseURL.startsWith("https://") && baseURL.endsWith(":443")) {
				// https GET/POST should always be on 443
				baseURL = baseURL.substring(0, colonIndex);
			}
		}
		url = baseURL + url.substring(slashIndex);

		return url;
	}

	/**
	 * Parses a form-encoded token response such as "a=1&b" into (a,1) and (b,""). A pair with more
	 * than one '=' also gets an empty value, and decoding is UTF-8.
	 */
	public static void decodeTokenParameters(String tokenString, List<HttpParameter> params) {
		String[] keyValuePairs = tokenString.split("&");
		try {
			for (String parameter : keyValuePairs) {
				String[] keyValue = parameter.split("=");
				if (keyValue.length == 2) {
					// Decode parameter values
					params.add(new HttpParameter(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8")));
				} else {
					params.add(new HttpParameter(URLDecoder.decode(keyValue[0], "UTF-8"), ""));
				}
			}
		} catch (UnsupportedEncodingException ex) {
		}
	}

	/**
	 * Reverses encryptString by Base64-decoding the input and then XORing each char with the key
	 * char at index i mod key length. It returns null for null input or on any exception.
	 */
	public static String decryptString(String encrypted, String keys) {
		if (encrypted == null || keys == null) {
			return null;
		}
		try {
			char[] keysArray = keys.toCharArray();
			String enc = new String(Base64.decode(encrypted));
			char[] dataArray = enc.toCharArray();
			int dataLen = dataArray.length;
			int keysLen = keysArray.length;
			char[] out = new char[dataLen];
			for (int i = 0; i < dataLen; i += 1) {
				out[i] = (char) (dataArray[i] ^ keysArray[i % keysLen]);
			}
			return new String(out);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Percent-encodes text in the form OAuth requires. URLEncoder output is adjusted so that '*'
	 * becomes %2A, '+' becomes %20 and %7E goes back to '~'. For example, "a b*~" becomes
	 * "a+b*%7E" and then "a%20b%2A~".
	 */
	private static String encode4OAuth(String text) {
		String encodedText = null;
		try {
			encodedText = URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException ignore) {
		}

		StringBuffer buf = new StringBuffer(encodedText.length());
		for (int i = 0; i < encodedText.length(); i++) {
			char focus = encodedText.charAt(i);
			if (focus == '*') {
				buf.append("%2A");
			} else if (focus == '+') {
				buf.append("%20");
			} else if (focus == '%' && (i + 1) < encodedText.length()
					&& encodedText.charAt(i + 1) == '7' && encodedText.charAt(i + 2) == 'E') {
				// Skips the two hex digits of the consumed %7E.
				buf.append('~');
				i += 2;
			} else {
				buf.append(focus);
			}
		}
		return buf.toString();
	}

	/**
	 * Joins the parameters with '&' and no quotes, which is the form used inside the signature
	 * base string.
	 */
	public static String encodeParameters(List<HttpParameter> httpParams) {
		return encodeParameters(httpParams, "&", false);
	}

	/**
	 * Appends the decoded query parameters of the URL to params so that they are signed too. A URL
	 * without '?' adds nothing.
	 */
	public static void parseGetParameters(String url, List<HttpParameter> params) {
		int index = url.indexOf("?");
		if (-1 != index) {
			String[] keyValuePairs = url.substring(index + 1).split("&");
			try {
				for (String parameter : keyValuePairs) {
					String[] keyValue = parameter.split("=");
					if (keyValue.length == 2) {
						params.add(new HttpParameter(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8")));
					} else {
						params.add(new HttpParameter(URLDecoder.decode(keyValue[0], "UTF-8"), ""));
					}
				}
			} catch (UnsupportedEncodingException ignore) {
			}
		}
	}

	private static List<HttpParameter> toParamList(HttpParameter[] params) {
		List<HttpParameter> paramList = new ArrayList<>(params.length);
		paramList.addAll(Arrays.asList(params));
		return paramList;
	}

	/**
	 * File parameters are skipped. With quot set, each value is wrapped in double quotes, giving
	 * a="1",b="2" for the header.
	 */
	private static String encodeParameters(List<HttpParameter> parameters, String splitter, boolean quot) {
		StringBuffer buf = new StringBuffer();
		for (HttpParameter param : parameters) {
			if (!param.isFile()) {
				if (buf.length() != 0) {
					if (quot) {
						buf.append("\"");
					}
					buf.append(splitter);
				}
				buf.append(encode4OAuth(param.getName())).append("=");
				if (quot) {
					buf.append("\"");
				}
				buf.append(encode4OAuth(param.getValue()));
			}
		}
		if (buf.length() != 0) {
			if (quot) {
				buf.append("\"");
			}
		}
		return buf.toString();
	}

	/**
	 * Sorts the caller's list in place by HttpParameter's natural order, because OAuth signs the
	 * parameters in sorted order.
	 */
	private static String normalizeRequestParameters(List<HttpParameter> params) {
		Collections.sort(params);
		return encodeParameters(params);
	}

	/**
	 * XORs each char with the key repeated over the input, then Base64-encodes the result's bytes
	 * in the platform default charset. Only decryptString with the same key restores the text, and
	 * it returns null for null input or on any exception.
	 */
	public static String encryptString(String secret, String keys) {
		if (secret == null || keys == null) {
			return null;
		}
		try {
			char[] keysArray = keys.toCharArray();
			char[] dataArray = secret.toCharArray();
			int dataLen = dataArray.length;
			int keysLen = keysArray.length;
			char[] out = new char[dataLen];
			for (int i = 0; i < dataLen; i += 1) {
				out[i] = (char) (dataArray[i] ^ keysArray[i % keysLen]);
			}
			String enc = new String(out);

			return new String(Base64.encode(enc.getBytes()));

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Signs the base string with HMAC-SHA1 and returns the result as Base64. The key is the
	 * encoded consumer secret, '&', and the encoded token secret, or just the secret plus '&' when
	 * the client has no token secret.
	 */
	private String generateSignature(String signatureBase, OauthClient oauthClient) {
		byte[] bytes = null;
		try {
			Mac mac = Mac.getInstance(HMAC_SHA1);
			SecretKeySpec secretKeySpec;
			if (oauthClient != null && oauthClient.getOAUTHSecret() != null) {
				secretKeySpec = oauthClient.getSecretKeySpec();
				if (secretKeySpec == null) {
					// The built key is cached on the client and reused as long as the client
					// returns it, so the client decides when a changed secret takes effect.
					secretKeySpec = new SecretKeySpec((encode4OAuth(getConsumerSecret()) + "&" + encode4OAuth(oauthClient.getOAUTHSecret())).getBytes(), HMAC_SHA1);
					oauthClient.setSecretKeySpec(secretKeySpec);
				}
			} else {
				secretKeySpec = new SecretKeySpec((encode4OAuth(getConsumerSecret()) + "&").getBytes(), HMAC_SHA1);
			}
			mac.init(secretKeySpec);
			bytes = mac.doFinal(signatureBase.getBytes());
		} catch (InvalidKeyException e) {
			e.printStackTrace();

		} catch (NoSuchAlgorithmException e) {
			// should never happen
		}
		return Base64.encode(bytes);
	}

	private static String normalizeAuthorizationHeaders(List<HttpParameter> params) {
		Collections.sort(params);
		return encodeParameters(params);
	}

	private static String normalizeRequestParameters(HttpParameter[] params) {
		return normalizeRequestParameters(toParamList(params));
	}

	/**
	 * Returns the full "OAuth ..." header value for one request. The timestamp is supplied by the
	 * caller and goes into both the header and the signed fields.
	 */
	public String generateAuthorizationHeader(String method, String url, HttpParameter[] params,
			long timestamp, OauthClient oauthClient) {

		if (params == null) {
			params = new HttpParameter[0];
		}

		// The nonce is the MD5 of a random int plus the timestamp, so it differs between requests
		// that share a timestamp.
		long nonce = RAND.nextInt() + timestamp;

		List<HttpParameter> oauthHeaderParams = new ArrayList<HttpParameter>(5);
		oauthHeaderParams.add(new HttpParameter("oauth_consumer_key", getConsumerKey()));
		oauthHeaderParams.add(OAUTH_SIGNATURE_METHOD);
		oauthHeaderParams.add(new HttpParameter("oauth_timestamp", timestamp));
		oauthHeaderParams.add(new HttpParameter("oauth_nonce", SimpleMD5.MD5(Long.toString(nonce))));
		oauthHeaderParams.add(new HttpParameter("oauth_version", "1.0"));
		if (oauthClient != null && oauthClient.getOAUTHToken() != null) {
			oauthHeaderParams.add(new HttpParameter("oauth_token", oauthClient.getOAUTHToken()));
		}

		List<HttpParameter> signatureBaseParams = new ArrayList<HttpParameter>(oauthHeaderParams.size() + params.length);
		signatureBaseParams.addAll(oauthHeaderParams);

		// If any parameter is a file (multipart), none of the body parameters are signed; only the
		// oauth_* fields and the URL query are.
		if (!HttpParameter.containsFile(params)) {
			signatureBaseParams.addAll(toParamList(params));
		}
		parseGetParameters(url, signatureBaseParams);
		StringBuffer base = new StringBuffer(method).append("&")
				.append(encode4OAuth(constructRequestURL(url))).append("&");
		// The base string has the form METHOD&enc(url)&enc(sorted params), so the parameter string
		// is encoded a second time here.
		base.append(encode4OAuth(normalizeRequestParameters(signatureBaseParams)));

		String oauthBaseString = base.toString();
		String signature = generateSignature(oauthBaseString, oauthClient);

		// The signature is added after the base string is built, so it is not part of what is
		// signed.
		oauthHeaderParams.add(new HttpParameter("oauth_signature", signature));
		// Header fields keep the order in which they were added and are not sorted.
		return "OAuth " + encodeParameters(oauthHeaderParams, ",", true);
	}
}
