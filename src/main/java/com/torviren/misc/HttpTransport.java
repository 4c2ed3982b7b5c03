/*
 * Keeps one process-wide HTTP client plus helpers for building requests and reading responses as
 * text. Static initializers run in textual order: setup fills the scheme registry and default
 * parameters, createManager wraps both in a thread-safe connection manager, and the shared
 * httpClient is built on that manager, then given a retry handler and a cookie policy. apiGet
 * sends a GET with a given client and hands the entity to getResponse, which unzips gzip bodies;
 * failures come back as TwitterException. Instance helpers set Basic authentication and headers on
 * URLConnection objects and read streams into strings.
 */
package com.torviren.misc;

import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpTransport {
	/***************************************
	 * Constants
	 */
	static final String TAG = "TwidroydHttpClient";
	protected static final int connectTimeOutMilliSecs = 3 * 1000;
	protected static final int timeOutMilliSecs = 10 * 1000;

	/***************************************
	 * Some static HTTP processing stuff
	 */
	private static SchemeRegistry supportedSchemes;
	private static HttpParams defaultParameters;

	private static final void setup() {

		supportedSchemes = new SchemeRegistry();

		SocketFactory sf = PlainSocketFactory.getSocketFactory();

		// Plain sockets serve http on port 80 and the SSL factory serves https on 443; other
		// schemes have no registered factory.
		supportedSchemes.register(new Scheme("http", sf, 80));
		supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		defaultParameters = new BasicHttpParams();
		HttpProtocolParams.setVersion(defaultParameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(defaultParameters, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(defaultParameters, false);
		HttpConnectionParams.setSocketBufferSize(defaultParameters, 1024);
		HttpConnectionParams.setConnectionTimeout(defaultParameters, connectTimeOutMilliSecs);
		HttpConnectionParams.setSoTimeout(defaultParameters, timeOutMilliSecs);
		HttpConnectionParams.setTcpNoDelay(defaultParameters, true);
		// This later call replaces the 3-second value set above, so connections get 20 seconds
		// while reads keep the 10-second socket timeout.
		HttpConnectionParams.setConnectionTimeout(defaultParameters, new Integer(20 * 1000));

	}

	static {
		setup();
	}

	private static final ClientConnectionManager createManager() {
		// A thread-safe manager pools connections so several threads can share the one httpClient
		// at the same time.
		return new ThreadSafeClientConnManager(defaultParameters, supportedSchemes);
	}

	private static ClientConnectionManager clcm;

	static {
		// Runs after the setup block and before the httpClient field initializer below, which
		// needs both clcm and defaultParameters already set.
		clcm = createManager();
	}

	/** Global Http Client used by whole application. **/
	public static DefaultHttpClient httpClient = new DefaultHttpClient(clcm, defaultParameters);

	static {
		// Retries a failed request up to 6 times, including requests whose bytes were already
		// sent.
		DefaultHttpRequestRetryHandler retryhandler = new DefaultHttpRequestRetryHandler(6, true);
		httpClient.setHttpRequestRetryHandler(retryhandler);

		// browser compatibility cookie policy
		httpClient.getParams().setParameter("http.protocol.cookie-policy", "compatibility");
	}

	protected static CookieStore cookieStore = new BasicCookieStore();

	/***************************************
	 * Implementation of actual REST calling
	 * 
	 */

	protected void setBasicAuthentication(String name, String password, URLConnection connection) {

		// The assert runs only when assertions are enabled; otherwise a null name or password is
		// concatenated as the text "null".
		assert (name != null && password != null) : "Need name and password for this method";

		// Credentials are joined as name:password and Base64 encoded into the header value "Basic
		// <encoded>".
		String userPassword = name + ":" + password;
		String encoding = Base64.encode(userPassword);
		connection.setRequestProperty("Authorization", "Basic " + encoding);
	}

	protected void setRequestHeaders(Header[] header, URLConnection connection) {
		if (header != null) {
			for (int i = 0; i < header.length; i++) {
				// setRequestProperty replaces an existing value with the same name, so among
				// duplicate names in the array the last one wins.
				connection.setRequestProperty(header[i].getName(), header[i].getValue());
			}
		}
	}

	protected String getCredentials(String username, String password) {
		return Base64.encode(username + ":" + password);
	}

	protected String getMultiPart(String param, String value, String boundry) {

		// For param "status", value "hi" and boundary "B" this yields "--B", the
		// Content-Disposition line, a blank line, then "hi", each ended by CRLF; the closing
		// "--B--" delimiter is not added here.
		String start = "--" + boundry + "\r\n";
		String body = "Content-Disposition: form-data; name=\"" + param + "\"\r\n";

		return start + body + "\r\n" + value + "\r\n";
	}

	/*
	 * Creating a map from arrays of keys and values, for easier creation of hardcoded headers for internal use.
	 */
	public static <K, V> Map<K, V> asMap(Object... keyValuePairs) {
		// Pairs alternate key, value, e.g. asMap("a", 1, "b", 2); with assertions off an odd count
		// throws ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its
		// later value.
		assert keyValuePairs.length % 2 == 0;
		Map<K, V> m = new HashMap<K, V>(keyValuePairs.length / 2);
		for (int i = 0; i < keyValuePairs.length; i += 2) {
			// The casts are unchecked, so a wrong key or value type only fails where the map's
			// entries are used.
			m.put((K) keyValuePairs[i], (V) keyValuePairs[i + 1]);
		}
		return m;
	}

	/**
	 * Opens the content stream of the given URL.
	 * 
	 * @param url
	 *            file location.
	 * @return content stream or null.
	 */
	public static InputStream getInputStreamFromUrl(final String url) {
		InputStream content = null;
		try {
			final HttpGet httpGet = new HttpGet(url);
			final HttpResponse response = httpClient.execute(httpGet);
			// Any failure, including a missing entity, is printed and turns into a null return;
			// the caller owns and must close the returned stream.
			content = response.getEntity().getContent();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Converts an input stream, presumably containing UTF-8 text, into a String.
	 */
	protected String toString(InputStream inputStream) {
		if (inputStream == null) {
			return null; // fail quick if stream is null as input
		} else {
			InputStreamReader reader;
			try {
				// Falls back to the platform default charset if UTF-8 is reported unsupported.
				reader = new InputStreamReader(inputStream, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				reader = new InputStreamReader(inputStream);
			}
			return toString(reader);
		}
	}

	/**
	 * Gets as a string, closes.
	 * 
	 * @param reader
	 * @return complete text of reader
	 * @throws RuntimeException
	 *             wrapping an IOException
	 */
	protected String toString(Reader reader) throws RuntimeException {
		try {
			BufferedReader input;
			if (reader instanceof BufferedReader) {
				input = (BufferedReader) reader;
			} else {
				input = new BufferedReader(reader);
			}
			StringBuilder output = new StringBuilder();
			int character;
			// Reads one char at a time through the buffer until end of stream; the result is
			// trimmed of leading and trailing whitespace.
			while ((character = input.read()) != -1) {
				output.append((char) character);
			}
			return output.toString().trim();
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} finally {
			// Closes the reader on success and failure alike, which also closes the stream beneath
			// it.
			close(reader);
		}
	}

	protected void close(Closeable input) {
		if (input != null) {
			try {
				// Calls a public flush method by reflection when the class has one; any failure
				// there is ignored so close still runs.
				Method m = input.getClass().getMethod("flush");
				m.invoke(input);
			} catch (Exception e) {
			}
			try {
                input.close();
            } catch (IOException e) {
                /* Giving up */
            }
		}
	}

	/****************************************
	 * "Dirty" workarounds to avoid https certificate stuff
	 * 
	 */

	/**
	 * Trust manager that accepts every certificate.
	 */

	public static class _FakeX509TrustManager implements javax.net.ssl.X509TrustManager {
		private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[] {};

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return (_AcceptedIssuers);
		}

		public boolean isClientTrusted(X509Certificate[] chain) {
			return (true);
		}

		public boolean isServerTrusted(X509Certificate[] chain) {
			return (true);
		}
	}

	/*
	 * ******** more generic http rest ***************************************
	 */
	public static String apiGet(HttpClient httpClient, String url) throws TwitterException {
		final String s1 = url;
		try {
			final HttpGet method = new HttpGet(new URI(s1));
			// Asks for compressed bodies; getResponse unzips only when the server reports gzip.
			method.setHeader("Accept-Encoding", "deflate, gzip");
			method.setHeader(new BasicHeader("User-Agent",
					"Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.8.0.7) Gecko/20060909 Firefox/1.5.0.7"));

			HttpResponse response = null;
			try {
				response = httpClient.execute(method);
			} catch (final java.net.SocketTimeoutException ste) {
				Log.e(TAG, "!!! java.net.SocketTimeoutException" + " " + ste.getMessage());
				// A timeout during execute becomes a TwitterException with code 1 naming the URL.
				throw new TwitterException("Could not connect to " + url + ". (SocketTimeout)", 1);
			}

			String result = null;
			if (response != null) {
				// A null response gives a null result, while errors reading the body give an empty
				// string from getResponse.
				result = getResponse(response.getEntity());
			} else {
				Log.i(TAG, "got a null response");
			}

			return result;

		} catch (final UnknownHostException e) {
			// UnknownHostException is caught before the general IOException handler, and the last
			// handler maps any remaining exception, so every failure leaves as TwitterException
			// with code 1.
			e.printStackTrace();
			Log.e(TAG, "!!! java.net.UnknownHostException" + " " + e.getMessage());
			throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		} catch (final IOException e) {
			e.printStackTrace();
			Log.e(TAG, "!!! IOException" + " " + e.getMessage());
			throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		} catch (final URISyntaxException e) {
			Log.e(TAG, "!!! URISyntaxException" + " " + e.toString());
			throw new TwitterException("Could not connect to " + url + ":\n" + e.getMessage(), 1);
		} catch (final Exception e) {
			Log.e(TAG, "!!! Exception" + " " + e.toString());
			throw new TwitterException("Could not connect to " + url + ":\n" + e.getMessage(), 1);
		}
	}

	/**
	 * Reads the entity body as UTF-8 text, unzipping gzip encoded content.
	 * 
	 * @param entity
	 * @return body text, or an empty string on error
	 */
	public static String getResponse(HttpEntity entity) {
		String sHtml = "";
		final int len = 512;
		InputStream in = null;
		try {
			StringBuffer sb = new StringBuffer(len);
			InputStreamReader isr;
			in = entity.getContent();
			// Only the exact header value "gzip" triggers decompression; any other or missing
			// encoding is read as plain UTF-8.
			if (entity.getContentEncoding() != null && entity.getContentEncoding().getValue().equals("gzip")) {
				isr = new InputStreamReader(new GZIPInputStream(in), "UTF-8");
			} else {
				isr = new InputStreamReader(in, "UTF-8");
			}

			char[] buff = new char[len];
			int cnt = 0;
			// Each pass reads at most len - 1, that is 511, chars into the buffer and appends
			// exactly the count read, stopping at end of stream.
			while ((cnt = isr.read(buff, 0, len - 1)) > 0) {
				sb.append(buff, 0, cnt);
			}
			sHtml = sb.toString();
			isr.close();

		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the raw stream here too, covering the paths where an exception skipped the
			// reader's close.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					/* Giving up */
				}
			}
		}
		// sHtml is assigned only after the whole body is read, so any exception returns an empty
		// string rather than partial text.
		return sHtml;
	}

};
