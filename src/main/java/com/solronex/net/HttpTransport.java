/*
 * Static HTTP helpers built on HttpURLConnection. The request methods open a connection through
 * openConnection2 or ConnectionBuilder and add headers before connecting. They then write any
 * body, record the status in an optional HttpReturnCode holder, read the reply as text and
 * disconnect in a finally block, wrapping every failure in a TwitterException with code 1. The
 * download paths stream a response or an app asset into a file and delete the file when the copy
 * does not finish, and SaveResourceToLocalStorageTask runs that copy on its own thread with
 * overridable callbacks. Smaller helpers turn streams and HttpEntity bodies into strings, build
 * parameter maps and form fields, format dates and check certificate chains against the platform
 * trust store.
 */
package com.solronex.net;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.solronex.helper.UCLogger;
import com.solronex.helper.util.Base64;
import com.solronex.net.api.twitter.TwitterException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;

/**
 * Collection of helper methods for retrieval of content via HTTP.
 */
public class HttpTransport {

    static {
        setup();
    }

	/**
	 * Charset name used both to URL-encode form values in httpPost and to decode text in
	 * getResponse and toString.
	 */
	public static final String URLENCODING = "UTF-8";

    /**
     * Best-effort close: a null argument returns at once, and any failure in the flush or close
     * step is swallowed, so this can run in finally blocks without hiding the exception that got
     * there first.
     */
    protected static void closeQuietly(Closeable closeable) {
    	if (closeable == null) return;

        try {
            // getMethod finds only public methods, inherited ones included; a class with no flush
            // throws NoSuchMethodException, which the catch below ignores, and close still runs.
            Method method = closeable.getClass().getMethod("flush");
            method.invoke(closeable);
        } catch (Exception e) {
            // ignore
        }

    	try {
    		closeable.close();
    	} catch (IOException e) {
    		// ignore
    	}
    }

    /**
     * Builds a single multipart form-data field.
     *
     * @param name Field name.
     * @param value Field value.
     * @param boundary Multipart boundary.
     * @return Encoded form-data field.
     */
    protected static String buildFormField(String name, String value, String boundary) {
        // Example: name "a", value "b" and boundary "X" give "--X\r\nContent-Disposition:
        // form-data; name=\"a\"\r\n\r\nb\r\n"; no closing "--X--" line is added, so the caller
        // must append it after the last field.
        String boundaryLine = "--" + boundary + "\r\n";
        String disposition = "Content-Disposition: form-data; name=\"" + name + "\"\r\n";
        String valueLine = value + "\r\n";
        return boundaryLine + disposition + "\r\n" + valueLine;
    }

	/**
	 * Opens an HTTP connection.
	 *
	 * @param method Request method (DELETE, GET, POST, PUT)
	 * @param urlString URL string.
	 * @return Connection instance.
	 * @throws IOException
	 * @throws ProtocolException
	 * @throws MalformedURLException
	 */
    protected static HttpURLConnection openConnection2(String method, String urlString) throws IOException, ProtocolException, MalformedURLException {
		// new URL throws MalformedURLException for a bad string; the cast assumes an http or https
		// URL, since other schemes do not yield an HttpURLConnection and would raise
		// ClassCastException.
		URL url = new URL(urlString);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // Only the read timeout is set here (10 000 ms while waiting for data); the connect step
        // keeps the platform default.
        con.setReadTimeout(10*1000);

        // Methods that may carry a body get output enabled, and GET leaves it off; the connection
        // is returned unconnected, so callers can still add headers before connect.
        if ("POST".equals(method) || "DELETE".equals(method) || "PUT".equals(method) ) {
            con.setDoOutput(true);
        }

        con.setRequestMethod(method);
		return con;
	}

    /**
     * Downloads a resource and stores it in the local file system.
     *
     * @param uri URI to retrieve.
     * @param localPath Path in local file system to store fetched data.
     * @throws IOException
     */
    public static void downloadFile(String uri, String localPath) throws IOException {
        downloadFile(uri, localPath, null);
    }

    /** As downloadFile(uri, localPath), sending the given request headers (null: none). */
    public static void downloadFile(String uri, String localPath, Map<String, String> headers) throws IOException {
        
        // Headers are added after create() but before connect(), because request properties can no
        // longer be changed once the connection is open.
        ConnectionBuilder builder = new ConnectionBuilder(uri);

		HttpURLConnection con = builder.create();
        addHeaders(headers, con);
        con.connect();
                
        // An error status makes getInputStream throw IOException before saveStreamToFile runs, so
        // the exception reaches the caller and no file is created.
        saveStreamToFile(con.getInputStream(), localPath);
    }

    /**
     * Disables http.keepAlive
     */
    private static void disableConnectionReuseIfNecessary() {
    	// Work around pre-Froyo bugs in HTTP connection reuse.
    	if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
	        System.setProperty("http.keepAlive", "false");
	}

    /**
     * Adds headers to HttpURLConnection.
     *
     * @param headers Headers mapping.
     * @param request URLConnection instance.
     */
    protected static void addHeaders(Map<String, String> headers, URLConnection request) {
    	// A null map adds nothing; setRequestProperty replaces any earlier value for the same key,
    	// and only header names, not values, are logged.
    	if (headers == null) return;
    	for (String key: headers.keySet()) {
            UCLogger.i("HttpTransport", "Add Header: " + key);
    		request.setRequestProperty(key, headers.get(key));
		}
    }

    /**
     * Copies the stream into localPath in 2048-byte chunks, creating or truncating the file, and
     * takes ownership of inputStream. A missing parent directory makes FileOutputStream throw
     * FileNotFoundException. If any read, write or close fails, complete stays false and the
     * partial file is deleted before the exception propagates.
     */
    protected static void saveStreamToFile(InputStream inputStream, String localPath) throws IOException {
    	final File file = new File(localPath);
    	FileOutputStream outStream = null;
    	boolean complete = false;
    	try {
    		outStream = new FileOutputStream(file);

    		int bytesRead = -1;
    		byte[] buffer = new byte[2048];

    		while ((bytesRead = inputStream.read(buffer)) != -1) {
    			outStream.write(buffer, 0, bytesRead);
    		}
    		// Closing explicitly here lets a close error surface as an exception, so the file gets
    		// deleted; the quiet closes in finally then run again on already closed streams.
    		inputStream.close();
    		outStream.flush();
    		outStream.close();
    		complete = true;
    	} finally {
    		closeQuietly(inputStream);
    		closeQuietly(outStream);
    		if (!complete) file.delete();
    	}
    }

    /**
     * Helper method to read the whole text content of a reader.
     *
     * @param reader Reader instance.
     *
     * @return Return trimmed content of the reader as string.
     *
     * @throws RuntimeException
     */
	protected static String readAllText(Reader reader, Handler progressHandler) throws RuntimeException {
		// Reads char by char through a BufferedReader, reusing the given one if it already is
		// buffered, and trims the result, so "  ok\n" becomes "ok"; an IOException is rethrown
		// unchecked, and the reader is closed in every case.
		try {
			BufferedReader buffered = ((reader instanceof BufferedReader) ? (BufferedReader) reader : new BufferedReader(reader));
	        StringBuilder sb = new StringBuilder();

        	for (int c = buffered.read(); c != -1; c = buffered.read()) {
            	sb.append((char)c);
            }
            return sb.toString().trim();
        } catch (IOException ex) {
        	throw new RuntimeException(ex);
        } finally {
            closeQuietly(reader);
        }
	}

	/**
	 * Converter method from HttpEntity to String
	 *
	 * @param entity Entity instance.
	 *
	 * @return Return content of a HttpEntity as string.
	 */
	public static String getResponse(HttpEntity entity) {
		
		InputStreamReader reader = null;
		StringBuffer sb = new StringBuffer(1024);
		String output = "";
		
		UCLogger.i("HttpTransport", "Response length: " + entity.getContentLength());
		
		// The decoder follows the Content-Encoding header: gzip and deflate bodies are inflated
		// and anything else is read as is, but all three are decoded as UTF-8 whatever charset the
		// server declared.
		try {
			// default charset
			if (entity.getContentEncoding() != null && entity.getContentEncoding().getValue().equals("gzip")) {
				reader = new InputStreamReader(new GZIPInputStream(entity.getContent()), URLENCODING);
			} else if (entity.getContentEncoding() != null && entity.getContentEncoding().getValue().equals("deflate")) {
				reader = new InputStreamReader(new InflaterInputStream(entity.getContent()), URLENCODING);
			} else {
				reader = new InputStreamReader(entity.getContent(), URLENCODING);
			}

			char[] buffer = new char[1024];
			int charsRead;
			// At most 1023 chars are read per call, and the loop ends when read returns -1 at the
			// end of the stream.
			while ((charsRead = reader.read(buffer,0,buffer.length-1)) > 0) {
				sb.append(buffer, 0, charsRead);
			}
			output = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
            UCLogger.i("HttpTransport", "getResponse: " + e.toString());
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
            UCLogger.i("HttpTransport", "getResponse: (Exception) " + e.toString());
		} finally {
			// consumeContent runs even after a failure, so the entity's content is finished and
			// the underlying connection can be released.
			try {
				if (reader!=null) reader.close();
				entity.consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

        UCLogger.i("HttpTransport", "getResponse: " + output);
		return output;
	}

    /**
     * Reads line by line with the platform default charset and appends "\n" after every line, so
     * "a\r\nb" becomes "a\nb\n" and an empty stream gives ""; closing the reader also closes the
     * stream, even when reading fails.
     */
    public static String getStringFromStream(InputStream inputstr) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputstr));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }


	/**
	 * Helper method to build key/value mapping from an argument list of alternating key value pairs. Pairs with a null key or value are skipped.
	 *
	 * @param params Arguments to convert to a map.
	 * @return Return key, value mapping of a argument list.
	 */
    public static Map<String, String> asMap(Object... params) {
    	// Keys sit at even positions and values at odd ones, and each pair with no null becomes
    	// toString() of both, so asMap("id", 5, "x", null) gives {"id"="5"}. A repeated key keeps
    	// its last value. An odd count makes params[i+1] run past the end and throws
    	// ArrayIndexOutOfBoundsException.
    	Map<String, String> paramsToSend = new HashMap<String, String>(params.length/2);
    	for (int i=0; i < params.length; i+=2) {
    		if (params[i+1] != null && params[i] != null)
    			paramsToSend.put(params[i].toString(), params[i+1].toString());
		}
    	return paramsToSend;
    }

    /**
     * Background asynchronous file download and save.
     */
    public static class SaveResourceToLocalStorageTask extends Thread {
        String uri;
        String localPath;
        /**
         * Needed only to read app assets; the constructor without a Context leaves it null, and
         * asset URIs are then passed to downloadFile like any other.
         */
        Context context;

        private Map<String, String> headers;

        public SaveResourceToLocalStorageTask(String uri, String localPath, Map<String, String> headers) {
            super();
            this.uri = uri;
            this.localPath = localPath;
            this.headers = headers;
        }

        public SaveResourceToLocalStorageTask(Context context, String uri, String localPath, Map<String, String> headers) {
            super();
            this.uri = uri;
            this.localPath = localPath;
            this.headers = headers;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                UCLogger.i("HttpTransport", "Download URI: " + uri);
                if(context != null && uri != null && uri.startsWith("file:///android_asset")) {
                    InputStream inputStream = context.getAssets().open(uri.replaceAll("file:///android_asset/", ""));
                    saveStreamToFile(inputStream, localPath);
                }
                else {
                 downloadFile(uri, localPath, headers);
                }
                // Reached only when the copy ends without an exception; both callbacks run on this
                // worker thread, not the main thread.
                onDownloadComplete(localPath);
            }
            catch(UnknownHostException ex) {
                ex.printStackTrace();
                onDownloadError(ex);
            } catch(SocketTimeoutException ex) {
                ex.printStackTrace();
                onDownloadError(ex);
            } catch(MalformedURLException ex) {
                ex.printStackTrace();
                onDownloadError(ex);
            } catch(FileNotFoundException ex) {
                ex.printStackTrace();
                onDownloadError(ex);
            } catch(IOException ex) {
                ex.printStackTrace();
                onDownloadError(ex);
            } catch(Exception ex) {
                ex.printStackTrace();
                onDownloadError(ex);
            }
        }

        /**
         * No-op hooks for subclasses; an exception thrown by onDownloadComplete itself is also
         * caught and passed to onDownloadError.
         */
        public void onDownloadComplete(String localPath) { }
        public void onDownloadError(Exception e) { }

    }


    /**
     * A null input returns null; the bytes are decoded as UTF-8, with the platform default only as
     * a fallback if that charset were unsupported, and readAllText trims the text and closes the
     * stream.
     */
    public static String toString(InputStream input, Handler progressHandler) {
		if (input == null) return null;
		Reader reader = null;
		try {
			reader = new InputStreamReader(input, URLENCODING);
		} catch (UnsupportedEncodingException e) {
			reader = new InputStreamReader(input);
		}
		return readAllText(reader, progressHandler);
	}


	/**
	 * Submits Basic Auth header
	 *
	 * @param user
	 *     Username
	 * @param password
	 *     Password
	 * @param con
	 *     URLConnection instance
	 */
    protected void setBasicAuth(String user, String password, URLConnection con) {
        // Sends "user:password" passed through Base64.encode, prefixed with "Basic "; a null user
        // or password becomes the text "null" through string concatenation. Unlike its neighbours
        // this is an instance method.
        String creds = user + ":" + password;
        String encodedCreds = Base64.encode(creds);
        con.setRequestProperty("Authorization", "Basic " + encodedCreds);
    }

    /**
     * HTTP connect utilities.
     */
    public static HttpURLConnection createDELETERequest(String url) throws ProtocolException, MalformedURLException, IOException {
    	// Each create*Request returns an unconnected connection from openConnection2, with output
    	// already enabled for DELETE, POST and PUT.
    	return openConnection2("DELETE", url);
    }
    public static HttpURLConnection createGETRequest(String url) throws ProtocolException, MalformedURLException, IOException {
    	return  openConnection2("GET", url);
    }
    public static HttpURLConnection createPOSTRequest(String url) throws ProtocolException, MalformedURLException, IOException {
    	return openConnection2("POST", url);
    }
    public static HttpURLConnection createPUTRequest(String url) throws ProtocolException, MalformedURLException, IOException {
    	return openConnection2("PUT", url);
    }

    /**
     * Called only from the static initializer, so it runs once, before any helper here can open a
     * connection.
     */
    private static final void setup() {
        disableConnectionReuseIfNecessary();
    }


	/**
	 * Mutable out-parameter for the request helpers. httpPost stores the status code and the
	 * response body, while httpPostString, httpDelete and httpPut store the status code and the
	 * HTTP status message rather than the body. httpGetString stores only the code. Fields stay
	 * null and 0 if a request fails before the status is read.
	 */
	public static class HttpReturnCode {
		private String res;
		private int returncode;


		public String getResponse() {
			return res;
		}

		public int getReturncode() {
			return returncode;
		}

		public void setResponse(String response) {
			res = response;
		}

		public void setReturncode(int returncode) {
			this.returncode = returncode;
		}

		@Override
		public String toString() {
			// Shows only the status, for example "404", never the response text.
			return String.valueOf(returncode);
		}
	}


	/**
	 * HTTP POST with urlencoded form parameters.
	 *
	 * @param paramsToSend Parameters to submit as urlencoded key, value pairs.
	 *
	 * @throws TwitterException
	 */
	public static String httpPost( final String url, final Map<String, String> paramsToSend, final Map<String, String> headers, HttpReturnCode statusCode ) throws TwitterException {
		try {
            // Any Content-Type already set on the connection is replaced by the setRequestProperty
            // call after create(), because that call overwrites existing values for the key.
            ConnectionBuilder builder = new ConnectionBuilder(url);
            builder.setHttpMethod("POST");
            builder.addHeaders(headers);

            HttpURLConnection connection =  builder.create();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			connection.connect();

			// Builds key=value pairs joined by '&'. Values are URL-encoded as UTF-8 but keys are
			// written unchanged, so {"q": "a b"} gives "q=a+b". The trailing '&' is cut off, a
			// null or empty map sends an empty body, and pair order follows the map's iteration.
			StringBuilder parameters = new StringBuilder();
			if (paramsToSend != null && !paramsToSend.isEmpty()) {
				for (String key : paramsToSend.keySet()) {
					parameters.append(key)
					.append("=")
					.append(URLEncoder.encode(paramsToSend.get(key), URLENCODING))
					.append('&');
				}
				parameters.delete(parameters.length() - 1, parameters.length());
			}

			// OutputStreamWriter uses the platform default charset; the encoded values are plain
			// ASCII, so only non-ASCII keys depend on that charset.
			OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());
			os.write(parameters.toString());
			os.flush();
			os.close();

			try {
				// The status is read before the body: getInputStream throws IOException for
				// statuses of 400 and above, so such replies end as a TwitterException while
				// statusCode already holds the code.
				if (statusCode != null) statusCode.setReturncode(connection.getResponseCode());

				String result = HttpTransport.getStringFromStream(connection.getInputStream());
				if (statusCode != null) statusCode.setResponse(result);

				return result;
			} finally { connection.disconnect(); }
		} catch (UnknownHostException e) {
			// UnknownHostException is an IOException, so this branch differs from the next one
			// only in its log text; each branch rethrows as a TwitterException with code 1 and the
			// URL in the message.
			UCLogger.printStackTrace(e);
            UCLogger.i("HttpTransport", "!!! java.net.UnknownHostException " + e.getMessage());
            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		} catch (IOException e) {
			UCLogger.printStackTrace(e);
            UCLogger.i("HttpTransport", "!!! IOException " + e.getMessage());
            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		} catch ( Exception e ) {
            UCLogger.i("HttpTransport", "!!! Exception " + e.toString());
            throw new TwitterException("Could not connect to " + url + ":\n" + e.getMessage(), 1);
		}
	}

	/**
	 * Submits a String as post body
	 *
	 * @param url
	 * @param paramsToSend
	 * @param headers
	 * @param statusCode
	 * @return
	 * @throws TwitterException
	 */
    public static String httpPostString( final String url, final String paramsToSend, final Map<String, String> headers, HttpReturnCode statusCode ) throws TwitterException {
        try {


            ConnectionBuilder builder = new ConnectionBuilder(url);
            builder.setHttpMethod("POST");
            builder.addHeaders(headers);

            // No Content-Type is set in this method, so any type the server needs must come in
            // through headers.
            HttpURLConnection connection =  builder.create();
            connection.setDoOutput(true);
            connection.setDoInput(true);


            connection.connect();

            OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());
            // A null body sends nothing after connect; a non-null one is encoded with the platform
            // default charset.
            if(paramsToSend != null) {
                os.write(paramsToSend);
            }

            os.flush();
            os.close();
            try {
                connection.getOutputStream().close();
                if (statusCode != null) {
                    statusCode.setReturncode(connection.getResponseCode());
                    statusCode.setResponse(connection.getResponseMessage());
                }

                String result = HttpTransport.getStringFromStream(connection.getInputStream());

                return result;
            } finally { connection.disconnect(); }
        } catch (UnknownHostException e) {
			UCLogger.printStackTrace(e);
            UCLogger.i("HttpTransport", "!!! java.net.UnknownHostException " + e.getMessage());
            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		} catch (IOException e) {
			UCLogger.printStackTrace(e);
            UCLogger.i("HttpTransport", "!!! IOException " + e.getMessage());
            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		}  catch ( Exception e ) {
			UCLogger.printStackTrace(e);
            UCLogger.i("HttpTransport", "!!! Exception " + e.toString());
            throw new TwitterException("Could not connect to " + url + ":\n" + e.getMessage(), 1);
		}
	}

	/**
	 * Submits a DELETE
	 *
	 * @param url
	 * @param paramsToSend
	 * @param headers
	 * @param statusCode
	 * @return
	 * @throws TwitterException
	 */
    public static String httpDelete( final String url, final Map<String, String> paramsToSend, final Map<String, String> headers, HttpReturnCode statusCode ) throws TwitterException {
        try {
            ConnectionBuilder builder = new ConnectionBuilder(url);
            builder.setHttpMethod("DELETE");
            builder.addHeaders(headers);
            // Parameters are handed to ConnectionBuilder, and nothing is written to a request body
            // in this method.
            builder.addParameters(paramsToSend);
            HttpURLConnection conn =  builder.create();
            conn.setDoInput(true);
            conn.connect();

            try {
                if (statusCode != null) {
                    statusCode.setReturncode(conn.getResponseCode());
                    statusCode.setResponse(conn.getResponseMessage());
                }

                return HttpTransport.getStringFromStream(conn.getInputStream());
            } finally { conn.disconnect(); }
        } catch (UnknownHostException e) {
			UCLogger.printStackTrace(e);
            UCLogger.i("HttpTransport", "!!! java.net.UnknownHostException " + e.getMessage());
            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		} catch (IOException e) {
			UCLogger.printStackTrace(e);
            UCLogger.i("HttpTransport", "!!! IOException " + e.getMessage());
            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		} catch ( Exception e ) {
			UCLogger.printStackTrace(e);
            UCLogger.i("HttpTransport", "!!! Exception " + e.toString());
			throw new TwitterException("Could not connect to " + url + ":\n" + e.getMessage(), 1);
		}
    }

    /**
     * Submits a PUT
     *
     * @param url
     * @param paramsToSend
     * @param headers
     * @param statusCode
     * @return
     * @throws TwitterException
     */
    public static String httpPut( final String url, final Map<String, String> paramsToSend, final Map<String, String> headers, HttpReturnCode statusCode ) throws TwitterException {
        try {
            ConnectionBuilder builder = new ConnectionBuilder(url);
            builder.setHttpMethod("PUT");
            builder.addHeaders(headers);
            // As in httpDelete, parameters go only to ConnectionBuilder and no body is written.
            builder.addParameters(paramsToSend);
            HttpURLConnection conn =  builder.create();
            conn.setDoInput(true);
            conn.connect();

            try {
                if (statusCode != null) {
                    statusCode.setReturncode(conn.getResponseCode());
                    statusCode.setResponse(conn.getResponseMessage());
                }

                return HttpTransport.getStringFromStream(conn.getInputStream());
            } finally { conn.disconnect(); }
        } catch (UnknownHostException e) {
            UCLogger.printStackTrace(e);
            UCLogger.i("HttpTransport", "!!! java.net.UnknownHostException " + e.getMessage());
            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
        } catch (IOException e) {
			UCLogger.printStackTrace(e);
            UCLogger.i("HttpTransport", "!!! IOException " + e.getMessage());
            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		} catch ( Exception e ) {
            UCLogger.i("HttpTransport", "!!! Exception " + e.toString());
            UCLogger.printStackTrace(e);
            throw new TwitterException("Could not connect to " + url + ":\n" + e.getMessage(), 1);
		}
    }
    
    public static String httpGetString( final String url, final Map<String, String> headers, HttpReturnCode statusCode ) throws TwitterException {
		try {   			
			// Uses openConnection2 directly rather than ConnectionBuilder, so the GET method and
			// the 10 s read timeout come from there.
			HttpURLConnection connection = createGETRequest(url);
            addHeaders(headers, connection);
			connection.connect();
			try {
				// Only the code is recorded; the holder's response is left as it was, unlike in
				// httpPost.
				if (statusCode != null) statusCode.setReturncode(connection.getResponseCode());
				return getStringFromStream(connection.getInputStream());
			} finally { connection.disconnect(); }
		} catch (UnknownHostException e) {
			UCLogger.printStackTrace(e);
            UCLogger.i("HttpTransport", "!!! java.net.UnknownHostException " + e.getMessage());
            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		} catch (IOException e) {
			UCLogger.printStackTrace(e);
            UCLogger.i("HttpTransport", "!!! IOException " + e.getMessage());
            throw new TwitterException("Could not connect to " + url + ":\n" + e.toString(), 1);
		} catch ( Exception e ) {
			UCLogger.printStackTrace(e);
            UCLogger.i("HttpTransport", "!!! Exception " + e.toString());
			throw new TwitterException("Could not connect to " + url + ":\n" + e.getMessage(), 1);
		}
    }

	public static String getTimeForLastModifiedHeader(long timeInMs)
	{
		// Uses an English locale, the GMT time zone and a two-digit year. Example: 0 ms with an
		// English locale and a GMT zone gives "Thu, 01-Jan-70 00:00:00 GMT".
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd-MMM-yy HH:mm:ss zzz", Locale.US);
		// Without this the formatter would use the device's default zone; with GMT set, both the
		// time and the printed zone name are GMT.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter.format(new Date(timeInMs));
	}

	// begin of: trust manager for connecting to servers using https /////////////////////
	/**
	 * FakeX509TrustManager manager that validates https servers with the platform's default trust store.
	 *
	 */
	public static class _FakeX509TrustManager implements X509TrustManager {
		// Empty Certificate
		private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[]{};

		/**
		 * Looks up the platform trust manager on every call: init with a null KeyStore makes the
		 * factory use the system trust store, and the first X509TrustManager it offers is
		 * returned. Lookup failures become CertificateException, so the check methods reject a
		 * chain when no trust manager can be obtained.
		 */
		private static X509TrustManager platformTrustManager() throws CertificateException {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("No X509TrustManager available");
		}

		/**
		 * Both check methods delegate to a freshly obtained platform trust manager, which throws
		 * CertificateException for a chain it does not trust.
		 */
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			platformTrustManager().checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			platformTrustManager().checkServerTrusted(chain, authType);
		}

		/**
		 * Falls back to the empty array when no platform manager can be obtained, since this
		 * method cannot throw CertificateException.
		 */
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			try {
				return platformTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				return _AcceptedIssuers;
			}
		}

		/**
		 * Returns false for a null or empty chain. The auth type passed on is the first
		 * certificate's key algorithm, for example "RSA", and any exception from the check,
		 * checked or not, maps to false.
		 */
		public boolean isClientTrusted(X509Certificate[] cert) {
			if (cert == null || cert.length == 0) return false;
			try {
				checkClientTrusted(cert, cert[0].getPublicKey().getAlgorithm());
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Same as isClientTrusted, but checks the chain as a server chain.
		 */
		public boolean isServerTrusted(X509Certificate[] cert) {
			if (cert == null || cert.length == 0) return false;
			try {
				checkServerTrusted(cert, cert[0].getPublicKey().getAlgorithm());
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}
	// end of: trust manager for connecting to servers using https ///////////////////////
}
