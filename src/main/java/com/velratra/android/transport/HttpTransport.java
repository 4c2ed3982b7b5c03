/*
 * Builds one process-wide Apache HttpClient over a thread-safe connection pool in the static
 * initializer, and offers static helpers for GET, form and raw-body POST, PUT and DELETE requests,
 * plus stream-to-string utilities and a background downloader thread. The static block must run
 * setup() before createManager(), because the manager and client are built from the registry and
 * parameters that setup() fills in. Every request helper then shares httpClient and its pool.
 * Response bodies either go through getResponse, which decodes gzip or deflate text, or through
 * consume, which discards them so the pooled connection can be reused. Several helpers wrap I/O
 * and URI errors in an exception with code 1, while others let them propagate.
 */
package com.velratra.android.transport;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.galvibex.misc.TwitterException;
import com.solronex.helper.util.Base64;
import com.solronex.helper.UCLogger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * All state is static and is built once when the class loads, so every instance and every thread
 * uses the same client, pool and parameters.
 */
public class HttpTransport {
	static final String TAG = "TwidroydHttpClient";
	
	public static final String URLENCODING = "UTF-8";
	
	/**
	 * Filled by setup() and passed both to the connection manager and to the client, so changing
	 * them after class loading has no effect on the manager already built.
	 */
	private static HttpParams defaultParameters;
	private static SchemeRegistry supportedSchemes;

	/**
	 * Read timeout (SO_TIMEOUT) applied by setup(): ten seconds of silence while waiting for data
	 * aborts the read.
	 */
	protected static final int timeOutMilliSecs = 10 * 1000;
	/**
	 * Connect timeout passed to setup(), but a later call in setup() replaces it.
	 */
	protected static final int connectTimeOutMilliSecs = 15 * 1000;

	public static String getTimeForLastModifiedHeader(long time){
    	// Uses English day and month names and GMT, whatever the device locale and time zone.
    	// The year has only two digits, as in the example.
    	String format = "EEE, dd-MMM-yy HH:mm:ss zzz"; // "Sat, 29-Feb-04 00:00:00 GMT".
    	SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
    	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    	return formatter.format( new Date(time) );
	}
	/**
	 * No time zone is set here, so the device's default zone is used and Z prints its numeric
	 * offset, such as -0500. The year has four digits and the day has no leading zero.
	 */
	public static String getTimeForLastModifiedHeaderForDealbox(long time){
    	String format = "EEE, d MMM yyyy HH:mm:ss Z";
    	SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
    	return formatter.format( new Date(time) );
	}
    private static final void setup() {

		// Create and initialize scheme registry
		supportedSchemes = new SchemeRegistry();

		// Register the "http" and "https" protocol schemes, they are
		// required by the default operator to look up socket factories.
		SocketFactory sf = PlainSocketFactory.getSocketFactory();
		// Port 80 and port 443 are the defaults used when a URL gives no port. https uses the
		// library's stock SSL socket factory.
		supportedSchemes.register(new Scheme("http", sf, 80));
		supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// Create the HTTP protocol parameters
		defaultParameters = new BasicHttpParams();
		HttpProtocolParams.setVersion(defaultParameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(defaultParameters, "UTF-8");

		// With expect-continue off, request bodies are sent at once instead of waiting for a 100
		// Continue reply from the server.
		HttpProtocolParams.setUseExpectContinue(defaultParameters, false);

		HttpConnectionParams.setSocketBufferSize(defaultParameters, 1024);

		// The timeout until a connection is etablished
		HttpConnectionParams.setConnectionTimeout(defaultParameters, connectTimeOutMilliSecs);

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(defaultParameters, timeOutMilliSecs);

		// Disables Nagle's algorithm so small requests are not held back to be merged with later
		// writes.
		HttpConnectionParams.setTcpNoDelay(defaultParameters, true);
		// This runs after the earlier setConnectionTimeout call and overwrites it, so the connect
		// timeout in effect is 20000 ms, not connectTimeOutMilliSecs.
		HttpConnectionParams.setConnectionTimeout(defaultParameters, new Integer(20000));
	}

	private static final ClientConnectionManager createManager() {
		return new ThreadSafeClientConnManager(defaultParameters, supportedSchemes);
	}

	private static ClientConnectionManager clcm;

    /**
     * Public and shared: parameter or handler changes made through it by any caller affect every
     * later request in the process.
     */
    public static DefaultHttpClient httpClient;
	
    
    static {
		setup();
		clcm = createManager();
		httpClient = new DefaultHttpClient(clcm, defaultParameters);

		// Retries a failed request up to six times. The true flag allows retrying even after the
		// request was already sent, so non-idempotent POST, PUT and DELETE calls may reach the
		// server more than once.
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(6, true));
		// The cookie policy is stored in the client's own parameter set, so it applies to every
		// request that goes through this client.
		httpClient.getParams().setParameter("http.protocol.cookie-policy", "compatibility");
    }
    
    /**
     * Mutable holder that callers pass in to receive the HTTP status, and, from the form-post
     * helper only, the body text. returncode stays 0 and response stays null until a helper sets
     * them.
     */
    public static class HttpReturnCode {
    	private String response;
    	private int returncode;
    	
    	public void setReturncode( int i ) { this.returncode = i; }
    	public int getReturncode() { return this.returncode; }
    	    	
    	@Override
    	public String toString() {
    		return String.valueOf( returncode );
    	}

		public void setResponse(String response) {
			this.response = response;
		}

		public String getResponse() {
			return response;
		}
    	
    }
    
       
    /**
     * The assert only runs when assertions are enabled. Otherwise a null argument is concatenated
     * as the text "null". For user "u" and pass "p", the header is "Basic " plus the Base64 of
     * "u:p".
     */
    protected void setBasicAuthentication( String user, String pass, URLConnection connection){
    	assert (user != null && pass != null) : "Need name and password for this method";
    	String userPass = user + ":" + pass;
    	String basicAuth = "Basic " + Base64.encode(userPass);
    	connection.setRequestProperty("Authorization", basicAuth);
    }
    
    /**
     * setRequestProperty replaces any earlier value with the same name, so when names repeat the
     * last header in the array wins. A null array sets nothing.
     */
    protected void setRequestHeaders( Header[] header, URLConnection connection ) {
    	if( header != null ) {
    		for(int i = 0; i< header.length; i++ ) {
    			connection.setRequestProperty(header[i].getName(), header[i].getValue() );
    		}
    	}
    }
    /**
     * Gives only the Base64 of "user:key", without the "Basic " prefix that setBasicAuthentication
     * adds.
     */
    protected String getCredentials( String user , String key ) {
    	return Base64.encode( user + ":" + key );
    }
    
    /**
     * Builds one form-data part. For name "a", value "1" and boundary "XY", the result is
     * "--XY\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n". The closing "--XY--"
     * delimiter is not added here.
     */
    protected String getMultiPart( String name, String value , String boundary) {
    	String encoded = "--" + boundary + "\r\n" +
    		"Content-Disposition: form-data; name=\"" + name +"\"\r\n" + 
    		"\r\n" +
    		value + "\r\n";
    	return encoded;
    }
    /** Return a map built with the values from 
	 * the supplied objects. Essentially does what map literals {"key":"value"} should do.
	 * @param objs must be key,value,key,value,...
	 */
	public static Map<String,String> asMap( Object... objs )  {
		// When assertions are disabled, an odd count reaches objs[i+1] past the end and throws
		// ArrayIndexOutOfBoundsException.
		assert( (objs.length % 2) ==0 );
		Map<String,String> result = new HashMap<String,String>( objs.length/2 );
		for( int i=0;i<objs.length;i+=2) {
			// Pairs with a null key or value are skipped, and a repeated key keeps its last value.
			// For example, asMap("a", 1, "b", null) gives {a=1}.
			if(objs[i+1]!=null && objs[i]!=null)
			result.put( objs[i].toString() , objs[i+1].toString() );
		}
		return result;
	}
	
    /**
     * Returns the raw body stream of a GET, or null on any exception or any status of 400 or
     * above. The caller owns a non-null stream and must close it, or the pooled connection stays
     * in use.
     */
    public static InputStream getInputStreamFromUrl(String url, Map<String, String> headers) {
        InputStream content = null;
        try {
            HttpGet httpGet = new HttpGet(url);
            if( headers != null ) {
				for( String key: headers.keySet() ) {
					httpGet.setHeader( new BasicHeader(key, headers.get(key) ) );
				}
			}            
            HttpResponse response;
            try {
            	response = httpClient.execute(httpGet);
            }
            catch ( SocketTimeoutException stimeout) {
            	response = httpClient.execute(httpGet);
            }
            if( response.getStatusLine().getStatusCode() >= 400 ) {
            	// The error body is drained so the connection goes back to the pool before null is
            	// returned.
            	consume( response.getEntity() );
            } else {
            	content = response.getEntity().getContent();
            }
        } catch (HttpHostConnectException e) {
            e.printStackTrace();
        } catch (ConnectException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }
    
    /**
     * Decodes as UTF-8. The stream is closed through the reader, and a null stream gives null.
     */
    public static String toString( InputStream inputStream ){
    	
    	InputStreamReader reader =null;
        if( inputStream == null ) {
            return null;
        }
        try {
            reader = new InputStreamReader( inputStream, HttpTransport.URLENCODING );
        }
        catch( UnsupportedEncodingException uee ) {
            // Falls back to the platform default charset only if UTF-8 were unsupported.
            reader = new InputStreamReader( inputStream );
        }
        return toString( reader );

    }
    
    /** Read a string from a reader
     * @param reader the reader
     * @return the string
     * @throws RuntimeException on error
     */
    protected static String toString( Reader reader ) throws RuntimeException {
        try {
            // Reading one char at a time is cheap only because of the buffer, so a plain reader is
            // wrapped while an existing BufferedReader is reused.
            reader = (reader instanceof BufferedReader) ? (BufferedReader) reader : new BufferedReader(reader);
            StringBuilder inputString = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                inputString.append((char) c);
            }
            // Leading and trailing whitespace is trimmed, so a body of "  ok\n" comes back as
            // "ok".
            return inputString.toString().trim();
        }
        catch(IOException ex ) {
            throw new RuntimeException(ex);
        } finally {
            // Runs on success and on failure, so the reader and the stream under it are always
            // closed.
            close( reader );
        }
    }
    
    /** Close the input stream
    *
    * @param input the stream
    */
    protected static void close( Closeable input ) {
        if(input!=null ) {
            try {
                // Flush first if the stream supports it
                Method flush = input.getClass().getMethod("flush");
                // Looked up by reflection, so any class with a public no-argument flush() is
                // flushed first. A missing method or a failed flush is ignored, and close still
                // runs.
                flush.invoke(input);
            }
            catch(Exception ex){
            }
            try {
                input.close();
            }
            catch(IOException ex) {
            }
        }
    }

    /**
     * Reads and discards whatever remains of the entity, which lets the connection manager reuse
     * the connection. A read failure is ignored.
     */
    private static void consume( HttpEntity entity ) {
        if( entity != null ) {
            try {
                entity.consumeContent();
            }
            catch(IOException ex) {
            }
        }
    }

	/**
	 * Runs one download on its own thread when started. Subclasses override onDownloadComplete and
	 * onDownloadError to learn the outcome, and both are called on this worker thread.
	 */
	public static class SaveResourceToLocalStorageTask extends Thread {
	    String uri;
		String targetFileLocation;
		private Map<String, String> headers;
		Context ctx;
	    /**
	     * With no Context, asset URIs cannot be opened and go to the HTTP path instead.
	     */
	    public SaveResourceToLocalStorageTask(String uri, String targetFileLocation,
				Map<String, String> headers) {
				this.uri = uri;
				this.targetFileLocation = targetFileLocation;
				this.headers = headers;
			}

		public SaveResourceToLocalStorageTask(Context ctx, String uri, String targetFileLocation, Map<String, String> headers) {
            this.uri = uri;
            this.targetFileLocation = targetFileLocation;
            this.headers = headers;
            this.ctx = ctx;
        }

		/**
		 * Called only after both streams are closed, so the file is complete when this runs.
		 */
		public void onDownloadComplete( String targetFileLocation ){}
	    public void onDownloadError(Exception e) {}

	    @Override
	    public void run() {

	        try {
	        	InputStream is;
	        	
	        	Log.i(HttpTransport.TAG, "Download URI: "+uri);
	        	
	            if( ctx != null && uri != null && uri.startsWith("file:///android_asset") ){
	    	    	AssetManager assetManager = ctx.getAssets();
	    	    	is = assetManager.open( uri.replaceAll("file:///android_asset/", "") );
	            } else {
	            	is = HttpTransport.getInputStreamFromUrl( uri, headers );
	            }
				
	            // A null stream means getInputStreamFromUrl hit an exception or a status of 400 or
	            // above. No file is created in that case.
	            if( is != null ) {
	                FileOutputStream fout = null;
	                try {
	                    fout = new FileOutputStream( targetFileLocation );
	                    // Copies in 2048-byte chunks until read returns -1, so the file is the
	                    // exact byte stream received.
	                    byte[] buffer = new byte[2048];
	                    int read = -1;

	                    while( (read=is.read(buffer) ) != -1 ) {
	                        fout.write(buffer, 0, read);
	                    }

	                    // Both streams are closed again in finally, where close() ignores errors
	                    // from a second close.
	                    is.close();
	                    fout.flush();
	                    fout.close();
	                } finally {
	                    close( is );
	                    close( fout );
	                }
	                onDownloadComplete(targetFileLocation);

	            } else {
	            	// This single message covers every case in which getInputStreamFromUrl
	            	// returned null, including HTTP error statuses.
	            	onDownloadError(new IOException("Connected Error: Connection refused"));
	            }
	        } catch (UnknownHostException e) {
	            e.printStackTrace();
	            onDownloadError(e);
	        } catch (SocketTimeoutException e) {
	            e.printStackTrace();
	            onDownloadError(e);
	        } catch( MalformedURLException ex ) {
	            ex.printStackTrace();
	            onDownloadError(ex);
	        } catch( FileNotFoundException ex ) {
	            ex.printStackTrace();
	            onDownloadError(ex);
	        } catch( IOException ex ) {
	            ex.printStackTrace();
	            onDownloadError(ex);
	        } catch (Exception e) {
				e.printStackTrace();
				onDownloadError(e);
			}
	    }
	}

	/** @deprecated */
	@Deprecated
	public static String apiGet( HttpClient client , String url, Map<String, String> headers ) throws TwitterException{ 
		// The client argument is ignored, and the shared httpClient runs the request with no
		// return-code holder.
		return apiGet( url, headers, null );
	}
	/**
	 * Performs a GET on the shared client and returns the decoded body whatever the status, so
	 * error pages come back as text too. The status is only visible through returnCode. A null
	 * entity gives null.
	 */
	public static String apiGet( String url, Map<String, String> headers, HttpReturnCode returnCode ) throws TwitterException{
		HttpResponse response = null;
        try {
            final HttpGet method = new HttpGet( new URI(url) );
            // Only advertises gzip. getResponse decodes it, and also decodes deflate if the server
            // sends that.
            method.setHeader("Accept-Encoding", "gzip");
            // Sends a fixed desktop-browser User-Agent string. A User-Agent in headers replaces
            // it, because setHeader overwrites a header with the same name.
            method.setHeader( new BasicHeader("User-Agent", "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.8.0.7) Gecko/20060909 Firefox/1.5.0.7"));
          
			if( headers != null ) {
				for( String key: headers.keySet() ) {
					method.setHeader( new BasicHeader(key, headers.get(key) ) );
				}
			}
            
          // Unlike getInputStreamFromUrl, a read timeout is not retried here and is reported with
          // code 1 at once.
          try{
  			response = httpClient.execute( method );
          }catch(SocketTimeoutException stimeout) {
        	  UCLogger.i( HttpTransport.TAG, "!!! java.net.SocketTimeoutException " + stimeout.getMessage() );
        	  throw new TwitterException("Could not connect to "+ url +". (SocketTimeout)", 1);
          }

          String responseText = null;
          if (response != null) {
  			if (returnCode != null)
  				returnCode.setReturncode(response.getStatusLine().getStatusCode());
  			if ( response.getEntity() == null )
  				responseText =  null;
  			else
  				responseText = getResponse(response.getEntity());
          } 
          else {
              UCLogger.i( HttpTransport.TAG, "got a null response" );
              responseText = null;
          }
  		  return responseText;
          
        } 
        catch (UnknownHostException e) {
            e.printStackTrace();
            UCLogger.i( HttpTransport.TAG, "!!! java.net.UnknownHostException " + e.getMessage() );
    		throw new TwitterException("Could not connect to "+ url +":\n" + e.toString(), 1);
        }
	    catch( IOException ex ) { 
	        ex.printStackTrace();
	        UCLogger.i( HttpTransport.TAG, "!!! IOException " + ex.getMessage() );
	        throw new TwitterException("Could not connect to "+ url +":\n" + ex.toString(), 1);
	    }
	    catch( URISyntaxException e ) {
	        UCLogger.i( HttpTransport.TAG, "!!! URISyntaxException " + e.toString() );
	        throw new TwitterException("Could not connect to "+ url +":\n" + e.getMessage(), 1);
	    }
	    catch( Exception e ) {
	        UCLogger.i( HttpTransport.TAG, "!!! Exception " + e.toString() );
	        throw new TwitterException("Could not connect to "+ url +":\n" + e.getMessage(), 1);
	    }

	}
	
	/**
	 * A failed read throws its IOException. Other errors are only printed and give "".
	 */
	public static String getResponse(HttpEntity entity) throws IOException {
		// Reads at most LENGTH - 1 = 1023 chars per call and appends them. The loop ends when read
		// returns -1, or 0.
		final int LENGTH = 1024;
		String response = "";
		StringBuffer sb = new StringBuffer (LENGTH);
		InputStreamReader isr = null;

		try {
			
			// Decode gzip or deflate compressed content
			if (entity.getContentEncoding() != null && entity.getContentEncoding().getValue().equals("gzip")){  
				// Content-Encoding is compared exactly, so "gzip" is unpacked but a value such as
				// "GZIP" is read as plain text.
				isr = new InputStreamReader( new GZIPInputStream(entity.getContent()), HttpTransport.URLENCODING );
		    } 
			else if (entity.getContentEncoding() != null && entity.getContentEncoding().getValue().equals("deflate")){		    
				isr = new InputStreamReader( new InflaterInputStream(entity.getContent()), HttpTransport.URLENCODING );
		    } 
			else {
				isr = new InputStreamReader( entity.getContent(), HttpTransport.URLENCODING );	
		    }			
			
			final char[] buff = new char[LENGTH];
			int cnt;
			while ( (cnt = isr.read(buff, 0, LENGTH - 1)) > 0 ) {
				sb.append(buff, 0, cnt);
			}

			response = sb.toString();
			isr.close();
		} catch (final IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        }
		catch( final Exception e ) { e.printStackTrace(); }
		finally {
			if (isr != null) {
				try { isr.close(); } catch (IOException e) {}
			}
		}
		
		return response;
	}
		
	/**
	 * Posts kv as a UTF-8 form body and returns the status code, or 0 when no response object is
	 * returned. When returnCode is given, it receives the body text and the status.
	 */
	public static int apiPostStatic( String url, Map<String,String> kv, Map<String, String> headers , HttpReturnCode returnCode)throws TwitterException { 
		int result = 0;
		ArrayList<BasicNameValuePair> postargs = new ArrayList<BasicNameValuePair>();
		
		if( kv != null ) {
			for( String key: kv.keySet() ) {
				postargs.add( new BasicNameValuePair( key, kv.get(key) ) );
			}
		}
		
		try{
			// Keys and values are percent-encoded as UTF-8. For example {a="x y"} becomes the body
			// "a=x+y".
			HttpEntity entity = new UrlEncodedFormEntity( postargs , HttpTransport.URLENCODING);
			HttpPost method = new HttpPost( new URI(url) );
			method.setEntity(entity);
			// Added before the custom headers, so a Content-Type in headers replaces this one.
			method.addHeader("Content-Type", "application/x-www-form-urlencoded");
	      
			if( headers != null ) {
				for( String key: headers.keySet() ) {
					method.setHeader( new BasicHeader(key, headers.get(key) ) );
				}
			}
				
			HttpResponse response = httpClient.execute( method );
			if (response != null) {
				if (returnCode != null) {
					// The body is read before consume, so when returnCode is given the entity is
					// already drained and consume has nothing left to read.
					returnCode.setResponse(getResponse(response.getEntity()));
					returnCode.setReturncode(response.getStatusLine().getStatusCode());
				}
				result = response.getStatusLine().getStatusCode();
				consume( response.getEntity() );
			} else {
				result = 0;
			}
			
		}
		catch( java.io.UnsupportedEncodingException uee ) {
			throw new TwitterException("Could not connect to "+ url +":\n" + uee.getMessage(), 1);
		}
		catch( IOException ex ) {
			Log.e( HttpTransport.TAG, "!!! IOException " + ex.getMessage() );
			throw new TwitterException("Could not connect to "+ url +":\n" + ex.getMessage(), 1);
		}
		catch( URISyntaxException e ) {
			Log.e( HttpTransport.TAG, "!!! URISyntaxException " + e.getMessage() );
			throw new TwitterException("Could not connect to "+ url +":\n" + e.getMessage(), 1);
		}
		
		return result;
	}
	
	/**
	 * Sends an optional UTF-8 text body. I/O and URI errors propagate unwrapped instead of being
	 * converted.
	 */
	public static HttpResponse apiPut( String url, String requestBody, Map<String, String> headers, HttpReturnCode returnCode) throws IOException, URISyntaxException{ 
		HttpResponse response = null;

	    HttpPut method = new HttpPut( new URI(url) );
	    
	    if( requestBody != null ) {
	    	StringEntity requestEntity = new StringEntity( requestBody, HttpTransport.URLENCODING );
	    	method.setEntity(requestEntity);
	    }
	    
		if( headers != null ) {
			for( String key: headers.keySet() ) {
				method.setHeader( new BasicHeader(key, headers.get(key) ) );
			}
		}

        response = httpClient.execute( method );
        if (response != null) {
			if (returnCode != null) {
				returnCode.setReturncode(response.getStatusLine().getStatusCode());
			}
			// The body text is read and dropped. This drains the entity and frees the connection,
			// so the returned response is useful for its status and headers only.
			getResponse(response.getEntity());
        } 
        else {
            Log.i( HttpTransport.TAG, "got a null response" );
        }
		
		return response;
	}
	
	public static String apiPostStaticForStringResponse( String url, String body, Map<String, String> headers) {
		// Same as the four-argument form, but without a holder for the status.
		return apiPostStaticForStringResponse(url, body, headers, null);
	}

	/**
	 * Posts a raw string body and returns the decoded response text for any status. Errors are
	 * wrapped with code 1.
	 */
	public static String apiPostStaticForStringResponse( String url, String body, Map<String, String> headers, HttpReturnCode returnCode) throws TwitterException {
		String response = null;
		try{
		HttpResponse httpResponse = HttpTransport.apiPostStatic(url, body, headers);
		
		if (httpResponse != null) {
			if (returnCode != null) {
				returnCode.setReturncode(httpResponse.getStatusLine().getStatusCode());
			}
			
			if (httpResponse.getEntity() == null)
				response = null;
			else
				response = getResponse(httpResponse.getEntity());
			
		} 
		else {
		    response = null;
		}
		}
		catch( java.io.UnsupportedEncodingException uee ) {
			throw new TwitterException("Could not connect to "+ url +":\n" + uee.getMessage(), 1);
		}
		catch( IOException ex ) {
			Log.e( HttpTransport.TAG, "!!! IOException " + ex.getMessage() );
			throw new TwitterException("Could not connect to "+ url +":\n" + ex.getMessage(), 1);
		}
		catch( URISyntaxException e ) {
			Log.e( HttpTransport.TAG, "!!! URISyntaxException " + e.getMessage() );
			throw new TwitterException("Could not connect to "+ url +":\n" + e.getMessage(), 1);
		}
		
		return response;
	}
	/**
	 * Posts a raw UTF-8 string as a StringEntity, whose default content type is text/plain unless
	 * headers set Content-Type. The caller owns the response and must read or consume its entity
	 * to free the pooled connection.
	 */
	public static HttpResponse apiPostStatic( String url, String postbody, Map<String, String> headers ) throws IOException, URISyntaxException{ 
		HttpResponse response;
	      
		HttpPost method = new HttpPost( new URI(url) );
	    
		if( postbody != null ) {
			StringEntity requestEntity = new StringEntity( postbody, HttpTransport.URLENCODING );
			method.setEntity(requestEntity);
		}
		
		if( headers != null ) {
			for( String key: headers.keySet() ) {
				method.setHeader( new BasicHeader(key, headers.get(key) ) );
			}
		}
		
		response = httpClient.execute( method );
		return response;
	}	
	
	/**
	 * Posts raw bytes unchanged. No Content-Type is set unless headers supply one, and exceptions
	 * propagate unwrapped.
	 */
	public static int apiPostStaticForPostupSpecialServerConfig( String url, byte[] data, Map<String, String> headers ) throws IOException, URISyntaxException{ 	  
		ByteArrayEntity baEntity = new ByteArrayEntity(data);
		HttpPost postrequest = new HttpPost( new URI(url) );
		postrequest.setEntity(baEntity);
		if( headers != null ) {
			for( String key: headers.keySet() ) {
				postrequest.setHeader( new BasicHeader(key, headers.get(key) ) );
			}
		}
		        
		HttpResponse response = httpClient.execute(postrequest);
		if( response != null ) {
			consume( response.getEntity() );
		}
		// -1 stands for "no response" here, unlike the 0 used by the other post and delete
		// variants. The body is discarded unread.
		return (response == null) ? -1 : response.getStatusLine().getStatusCode();
	}
	/**
	 * Same raw-string post as apiPostStatic, but returns only the status code, or 0, and consumes
	 * the body here. Errors are wrapped with code 1.
	 */
	public static int apiPostStaticForPostupSpecialServerConfig( String url, String postbody, Map<String, String> headers) throws TwitterException{ 
		int result = 0;
		
		try{
		HttpResponse response = apiPostStatic( url, postbody, headers );

		if (response != null) {
			result = response.getStatusLine().getStatusCode();
			consume( response.getEntity() );
		} 
		else {
			result = 0;
		}

		}
		catch( java.io.UnsupportedEncodingException uee ) {
			throw new TwitterException("Could not connect to "+ url +":\n" + uee.getMessage(), 1);
		}
		catch( IOException ex ) {
			Log.e( HttpTransport.TAG, "!!! IOException " + ex.getMessage() );
			throw new TwitterException("Could not connect to "+ url +":\n" + ex.getMessage(), 1);
		}
		catch( URISyntaxException e ) {
			Log.e( HttpTransport.TAG, "!!! URISyntaxException " + e.getMessage() );
			throw new TwitterException("Could not connect to "+ url +":\n" + e.getMessage(), 1);
		}
		
		return result;
	}
	
	/**
	 * DELETE that discards the body and returns the status code, or 0 when no response object is
	 * returned. It copies the status into returnCode when one is given.
	 */
	public static int apiDeleteStaticForPostupSpecialServerConfig( String url, Map<String, String> headers, HttpReturnCode returnCode)throws TwitterException { 
		int result = 0;
	    
		try{
	    HttpDelete method = new HttpDelete( new URI(url) );
	      
		if( headers != null ) {
			for( String key: headers.keySet() ) {
				method.setHeader( new BasicHeader(key, headers.get(key) ) );
			}
		}

		HttpResponse response = httpClient.execute( method );
		if (response != null) {
			if (returnCode != null) {
				returnCode.setReturncode(response.getStatusLine().getStatusCode());
			}
			result = response.getStatusLine().getStatusCode();
			consume( response.getEntity() );
		} else {
			result = 0;
		}
		
		}
		catch( java.io.UnsupportedEncodingException uee ) {
			throw new TwitterException("Could not connect to "+ url +":\n" + uee.getMessage(), 1);
		}
		catch( IOException ex ) {
			Log.e( HttpTransport.TAG, "!!! IOException " + ex.getMessage() );
			throw new TwitterException("Could not connect to "+ url +":\n" + ex.getMessage(), 1);
		}
		catch( URISyntaxException e ) {
			Log.e( HttpTransport.TAG, "!!! URISyntaxException " + e.getMessage() );
			throw new TwitterException("Could not connect to "+ url +":\n" + e.getMessage(), 1);
		}
		
		return result;
	}
	
	/** @deprecated */
	@Deprecated
	public static String apiGet( HttpClient client , String url, Map<String, String> vars, Map<String, String> headers ) { 
		// The client argument is ignored, and no return-code holder is passed.
		return apiGet( url, vars, headers, null );
	}
	
	/**
	 * Appends vars to url as a query string and then delegates to the three-argument apiGet, so
	 * that method's header, decoding and error rules apply.
	 */
	public static String apiGet( String url, Map<String, String> vars, Map<String, String> headers, HttpReturnCode returnCode ) throws TwitterException {
		String action = url;
		if ( (vars != null) && (vars.size() != 0 )) {
			action += "?";
			Iterator<Map.Entry<String, String>> it = vars.entrySet().iterator();
			
			while(it.hasNext()) {
				Map.Entry<String, String> pairs = it.next();
				// Pairs with null values are dropped. If every value is null, the URL ends in a
				// bare "?". The single-argument URLEncoder.encode uses the platform default
				// charset.
				if(pairs.getValue()!=null)
					action += URLEncoder.encode(pairs.getKey()) + "=" + URLEncoder.encode(pairs.getValue()) + "&";
			}
		}
		return apiGet( action, headers, returnCode );
	}

	/**
	 * Delegates every check to the platform's default X509 trust manager, so a chain is accepted
	 * only if that manager accepts it.
	 */
	public static class _FakeX509TrustManager implements X509TrustManager {
        private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[] {};

        /**
         * Builds a new default TrustManagerFactory on each call. Initialising with a null KeyStore
         * loads the system's default trusted certificates. The first X509TrustManager found is
         * returned.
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
            // Reached only when the factory produced no X509TrustManager. Callers of the check
            // methods then see a CertificateException.
            throw new CertificateException("No X509TrustManager available");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkClientTrusted(chain, authType);
        } 
      
        @Override 
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkServerTrusted(chain, authType);
        } 
      
        @Override 
        public X509Certificate[] getAcceptedIssuers() { 
            // If the platform manager cannot be obtained, an empty issuer list is returned instead
            // of throwing.
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return _AcceptedIssuers;
            }
        } 

        
        /**
         * A null or empty chain is untrusted. Otherwise the auth type is the first certificate's
         * key algorithm, for example "RSA", and any CertificateException is reported as false.
         */
        public boolean isClientTrusted(X509Certificate[] cert) {  
        	if (cert == null || cert.length == 0) {
        		return false;
        	}
        	try {
        		checkClientTrusted(cert, cert[0].getPublicKey().getAlgorithm());
        		return true;
        	} catch (CertificateException e) {
        		return false;
        	}
        }   
          
        /**
         * Same rules as isClientTrusted, but runs the server-side check. A null or empty chain, or
         * any CertificateException, gives false.
         */
        public boolean isServerTrusted(X509Certificate[] cert) { 
        	if (cert == null || cert.length == 0) {
        		return false;
        	}
        	try {
        		checkServerTrusted(cert, cert[0].getPublicKey().getAlgorithm());
        		return true;
        	} catch (CertificateException e) {
        		return false;
        	}
        }
            
    }
}
