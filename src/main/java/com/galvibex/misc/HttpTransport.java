/*
 * Provides shared HTTP plumbing: a static initializer builds one DefaultHttpClient over a
 * thread-safe pooled connection manager, with HTTP and HTTPS schemes, fixed timeouts and a retry
 * handler. The static helpers run GET requests through it. apiGet sends a GET that accepts gzip,
 * turns the body into a string via getResponse, and wraps every failure in a TwitterException.
 * Instance helpers set Basic authentication and headers on URLConnection objects, build multipart
 * fields, and read streams into strings, closing them afterwards. A nested trust manager hands
 * each certificate check to the platform's default X509 trust manager.
 */
package com.galvibex.misc;

import android.util.Log;

import com.solronex.helper.util.Base64;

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
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.CookiePolicy;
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

/**
 * This class encapsulates the HTTP communication code.
 */
public class HttpTransport {
	
	static final String TAG = "TwidroydHttpClient";
	
	// cache client
	private static ClientConnectionManager clcm;
    private static HttpParams defaultParameters;
    private static SchemeRegistry supportedSchemes;
    
    /**
     * Created in the static block as its own BasicCookieStore, separately from httpClient.
     */
    protected static CookieStore cookieStore;
    
    /**
     * Shared by every caller of getInputStreamFromUrl; the pooled ThreadSafeClientConnManager lets
     * several threads use it at once.
     */
    public static DefaultHttpClient httpClient ;
    
    
	// Default connect timeout
    protected static final int connectTimeOutMilliSecs = 3000;

    // Default socket timeout
    protected static final int timeOutMilliSecs = 10000;

	public HttpTransport() { }
	
	static {
		// setup() must run first because createManager reads the schemes and parameters it fills
		// in. The retry handler retries a failed request up to 6 times, including requests already
		// sent.
		setup();
        clcm = createManager();
        httpClient = new DefaultHttpClient(clcm, defaultParameters);
        httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(6, true));
        httpClient.getParams().setParameter("http.protocol.cookie-policy",
                CookiePolicy.BROWSER_COMPATIBILITY);
        cookieStore = new BasicCookieStore();
	}
	
    private static final void setup() {
        supportedSchemes = new SchemeRegistry();
        
        // Register the "http" protocol scheme, it is required
        // by the default operator to look up socket factories.
        final SocketFactory sf = PlainSocketFactory.getSocketFactory();
        supportedSchemes.register(new Scheme("http", sf, 80));
        // HTTPS on port 443 uses the library's default SSLSocketFactory.
        supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        defaultParameters = new BasicHttpParams();
        HttpProtocolParams.setVersion(defaultParameters, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(defaultParameters, "UTF-8");
        // Expect: 100-continue is off, so request bodies go out without waiting for an interim
        // response.
        HttpProtocolParams.setUseExpectContinue(defaultParameters, false);
        
        HttpConnectionParams.setSocketBufferSize(defaultParameters, 1024);
        HttpConnectionParams.setConnectionTimeout(defaultParameters, connectTimeOutMilliSecs);
        HttpConnectionParams.setSoTimeout(defaultParameters, timeOutMilliSecs);
        HttpConnectionParams.setTcpNoDelay(defaultParameters, true);
        // This sets the same connection-timeout parameter as the call above, so the effective
        // connect timeout is 20000 ms rather than 3000.
        HttpConnectionParams.setConnectionTimeout(defaultParameters, new Integer(20000));
    }

    private static final ClientConnectionManager createManager() {
        return new ThreadSafeClientConnManager(defaultParameters, supportedSchemes);
    }
    
    // request helper for basic authentication
    protected void setBasicAuthentication(String name, String password, URLConnection connection) {
        // The assert only runs with assertions enabled. The header value is Basic followed by
        // Base64 of name:password; for example, user a with password b gives Base64 of a:b.
        assert (name != null && password != null) : "Need name and password for this method";
        String userPassword = name + ":" + password;
        String encoding = Base64.encode(userPassword);
        connection.setRequestProperty("Authorization", "Basic " + encoding);
    }

    /* request helper for headers */
    protected void setRequestHeaders(Header[] header, URLConnection connection) {
        // check if there are any headers
        if (header != null) {
            // Each header is set with setRequestProperty, so a later header with the same name
            // replaces an earlier one.
            for (int i = 0; i < header.length; i++) {
                connection.setRequestProperty(header[i].getName(), header[i].getValue());
            }
        }
    }
    
    /**
     * Returns credentials for authentication.
     * @param digestUsername    The username.
     * @param digestPassword    The password.
     * @return                  The credentials.
     */
    protected String getCredentials(String digestUsername, String digestPassword) {
        // Gives the same Base64 of username:password as setBasicAuthentication, but without the
        // Basic prefix, which the caller must add.
        String username = digestUsername + ":";
        return Base64.encode(username + digestPassword);
    }
    
    /* request helper for multipart */
    protected String getMultiPart(String key, String value, String boundary) {
        // For key a, value 1 and boundary B, this yields --B, a CRLF, Content-Disposition:
        // form-data; name="a", a blank line, then 1 and a final CRLF. The closing boundary is left
        // to the caller.
        String result = "--" + boundary + "\r\n";
        String header = "Content-Disposition: form-data; name=\"" + key + "\"\r\n";
        result += header + "\r\n" + value + "\r\n";

        return result;
    }
    
	/**
	  * Returns a Map given a sequence of objects. The objects are alternately key and value. 
	  * <br/>asMap("a", "b", "c", "d") returns a Map with two mappings, as follows:
	  * <br/>{<b>"a"</b> => <b>"b"</b>,   <b>"c"</b> => <b>"d"</b>}
	  * 
	  * @param keyValuePairs key0, value0, key1, value1, ...
	  * @return A Map with the objects.
	**/
	public static <K,V> Map<K,V> asMap(Object... keyValuePairs) {
		assert(keyValuePairs.length % 2 == 0);
		// Capacity is half the argument count, and a repeated key keeps its last value. With
		// assertions off, an odd count fails with an ArrayIndexOutOfBoundsException on the
		// unpaired key. The unchecked casts mean wrong types only surface when the caller reads
		// the map.
		Map<K,V> m = new HashMap<K,V>(keyValuePairs.length/2);
		for (int i=0; i<keyValuePairs.length; i+=2) {
			m.put( (K) keyValuePairs[i], (V) keyValuePairs[i+1]);
		}
		return m;
	}

	/**
	 * Returns an input stream upon downloading from the given URL.
	 * @param urlString  The URL to download the stream from
	 * @return           The stream (or null if error).
	 */
	public static InputStream getInputStreamFromUrl(String urlString) {

		InputStream content = null;
		try {
			// Any failure, including a malformed URL or no network, is printed and yields null. On
			// success the caller owns the stream and should close it so the pooled connection is
			// released.
			HttpGet httpGet = new HttpGet(urlString);
			HttpResponse response = httpClient.execute(httpGet);
			 content= response.getEntity().getContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	
    /**
     * Returns a String given an input stream.
     * @param inputStream    The input stream to read from.
     * @return               The corresponding String (or null if the stream is null).
     */
    protected String toString(InputStream inputStream) {
        String s;
        // A null stream gives null; otherwise the bytes are decoded as UTF-8, falling back to the
        // platform charset if UTF-8 is unsupported.
        if (inputStream == null) {
            s = null;
        } else {
            Reader reader;
            try {
            	reader = new InputStreamReader(inputStream, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                reader = new InputStreamReader(inputStream);
            }
            s = this.toString(reader);
        }
        return s;
    }

    /**
     * Returns a String given an input stream reader.
     * @param reader    The input stream reader
     * @return          The result string.
     * @throws RuntimeException on IOExceptions.
     */
    protected String toString(Reader reader) throws RuntimeException {
        try {
            // The cast changes nothing; only unbuffered readers get wrapped. The text is read char
            // by char and trimmed, so leading and trailing whitespace is lost, and the reader and
            // its underlying stream are closed in every case.
            if (reader instanceof BufferedReader) {
                reader = (BufferedReader)reader;
            } else {
                reader = new BufferedReader(reader);
            }
            StringBuilder output = new StringBuilder();
            while (true) {
                int c = reader.read();
                if (c == -1) {
                    break;
                }
                output.append((char)c);
            }
            return output.toString().trim();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            this.close(reader);
        }
    }

    /**
     * Flushes (if it has a flush method) and closes a Closeable object, ignoring errors.
     * @param input   The closeable item to close.
     */
    protected void close(Closeable input) {
        if (input != null) {
            try {
            	// getMethod finds only a public no-argument flush, so objects without one go
            	// straight to close; errors from either step are swallowed.
            	Method m = input.getClass().getMethod("flush");
            	m.invoke(input);
            } catch (Exception ex2) {
                // quietly ignore
            }
            try {
                input.close();
            } catch (IOException ex) {
                // quietly ignore
            }
        }
    }
	 
	 /**
	  * Send an HTTP GET to the given URL.
	  * @param url URL to get from.
	  * @return The response body, or null if there was no response.
	  */
	 public static String apiGet(HttpClient httpClient, String url) throws TwitterException {
		 try {
			 
			 // An invalid URL throws URISyntaxException before any request is made.
			 // Accept-Encoding invites gzip, which getResponse unpacks, and a fixed desktop
			 // Firefox User-Agent string is sent.
			 HttpGet method = new HttpGet(new URI(url));
			 method.setHeader("Accept-Encoding", "deflate, gzip");
			 method.setHeader(new BasicHeader("User-Agent", "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.8.0.7) Gecko/20060909 Firefox/1.5.0.7"));
			 
			 HttpResponse response = null;
			 try {
				 // A socket timeout becomes a TwitterException with code 1 that names the URL;
				 // every catch below also uses code 1, with the exception text appended.
				 response = httpClient.execute(method);
			 } catch (SocketTimeoutException e) {
				 Log.e(TAG, "!!! java.net.SocketTimeoutException " + e.getMessage());
				 throw new TwitterException("Could not connect to " + url + ". (SocketTimeout)", 1);
			 }
			 
			 String page = null;
			 // With no response, null is logged and returned instead of a page.
			 if (response != null) {
				 page = getResponse(response.getEntity());
			 } else {
				 Log.i(TAG, "got a null response");
			 }
			 
			 return page;
	 
		 } catch (UnknownHostException e) {
			 e.printStackTrace();
			 Log.e(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
			 throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
	 		
		 } catch (IOException e) {
				 e.printStackTrace();
			 Log.e(TAG, "!!! IOException " + e.getMessage());
			 throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
	 		
		 } catch (URISyntaxException e) {
			 Log.e(TAG, "!!! URISyntaxException " + e.toString());
			 throw new TwitterException("Could not connect to " + url + ":\n" + e.getMessage(), 1);
	 		
		 } catch (Exception e) {
			 Log.e(TAG, "!!! Exception " + e.toString());
			 throw new TwitterException("Could not connect to " + url + ":\n" + e.getMessage(), 1);
		 }
	 }
	 
	 /*
	  * Get response from server
	  * 
	  * @return the response to the status operation as a string
	  */
	 public static String getResponse (HttpEntity entity) throws IOException {
		 // The body is decoded as UTF-8, first through a GZIPInputStream when Content-Encoding is
		 // exactly gzip; other encodings such as deflate are read as they are.
		 String response = "";
		 final int length = 512;			 
		 InputStreamReader isr = null;
		 // An IOException is rethrown, but any other exception is only printed, and the method
		 // then returns the empty string, because response is only assigned after the loop
		 // completes.
		 try {
			 StringBuffer sb = new StringBuffer(length);

			 if ((entity.getContentEncoding() != null) && (entity.getContentEncoding().getValue().equals("gzip"))){
				 isr = new InputStreamReader(new GZIPInputStream(entity.getContent()), "UTF-8");	    		
			 } else {
				 isr = new InputStreamReader(entity.getContent(), "UTF-8");
			 }

			 char buff[] = new char[length];
			 int cnt;
			 // Each read asks for at most 511 chars, one less than the buffer size; the loop ends
			 // when read returns -1 at end of stream, or 0.
			 while (0 < (cnt = isr.read(buff, 0, length -1))) {
				 sb.append(buff, 0, cnt);
			 }

			 response = sb.toString();
			 isr.close();
			 
		 } catch (IOException ioe) {
			 ioe.printStackTrace();
			 throw ioe;
	
		 } catch (Exception e) {
			 e.printStackTrace();
		 } finally {
			 // isr may already be closed on the normal path; closing it again here covers the
			 // exception paths.
			 if (isr != null) {
				 try {
					 isr.close();
				 } catch (IOException e) {
					 // quietly ignore
				 }
			 }
		 }			
		 return response;
	 }

	/**
	 * Every check delegates to the platform's default X509 trust manager, so a chain passes only
	 * when the system trust store accepts it.
	 */
	public static class _FakeX509TrustManager implements X509TrustManager {
	    private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[] {};

	    /**
	     * Builds a fresh factory on each call, initialised with a null KeyStore so it uses the
	     * system default trust store, and returns its first X509TrustManager. Lookup failures
	     * become a CertificateException.
	     */
	    private static X509TrustManager platformTrustManager() throws CertificateException {
	        try {
	            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	            tmf.init((KeyStore) null);
	            for (TrustManager tm : tmf.getTrustManagers()) {
	                if (tm instanceof X509TrustManager) {
	                    return (X509TrustManager) tm;
	                }
	            }
	        } catch (GeneralSecurityException e) {
	            throw new CertificateException(e);
	        }
	        throw new CertificateException("No X509TrustManager available");
	    }

	    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException{
	        platformTrustManager().checkClientTrusted(chain, authType);
	    }
	    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException{
	        platformTrustManager().checkServerTrusted(chain, authType);
	    }

	    public boolean isClientTrusted(X509Certificate[] chain) {
	        // In both is...Trusted methods, a null or empty chain is untrusted. Otherwise the
	        // first certificate's key algorithm, such as RSA, is passed as the auth type, and any
	        // CertificateException maps to false.
	        if (chain == null || chain.length == 0) {
	            return (false);
	        }
	        try {
	            checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
	            return (true);
	        } catch (CertificateException e) {
	            return (false);
	        }
	    }
	    public boolean isServerTrusted(X509Certificate[] chain) {
	        if (chain == null || chain.length == 0) {
	            return (false);
	        }
	        try {
	            checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm());
	            return (true);
	        } catch (CertificateException e) {
	            return (false);
	        }
	    }

	    /**
	     * Falls back to an empty issuer array when the platform trust manager cannot be obtained.
	     */
	    public X509Certificate[] getAcceptedIssuers() {
	        try {
	            return platformTrustManager().getAcceptedIssuers();
	        } catch (CertificateException e) {
	            return (_AcceptedIssuers);
	        }
	    }
	}
}
