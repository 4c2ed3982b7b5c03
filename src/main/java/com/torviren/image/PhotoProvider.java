/*
 * Base class for uploading a photo or file to an image-hosting service and reading back the hosted
 * link. In the usual flow, openPhotoConnection opens a multipart POST, writes the form fields and
 * returns the body stream. uploadFile or uploadBitmap then append the image part and the closing
 * boundary, and getConnectionResponse reads the reply, which parseResponse turns into a media URL.
 * The isOpenSSLConnection flag set while opening decides which of the two stored connections the
 * reply is read from, so these calls must run in that order on one instance. doUpload takes a
 * separate route: it posts through an HTTP client in a background task and writes the result into
 * a text field.
 */
package com.torviren.image;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.torviren.GalvibexPreferences;
import com.torviren.misc.HttpTransport;
import com.torviren.misc.TwitterAccount;
import com.torviren.misc.TwitterApiWrapper;
import com.torviren.misc.TwitterException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.james.mime4j.MimeException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Service subclasses override uploadPhoto, getServiceName and the flag and parsing hooks; the
 * defaults here return false or null, or reuse parseResponse.
 */
public class PhotoProvider extends HttpTransport {

	private final static String TAG = "PhotoProvider";
	/**
	 * the account used for uploads.
	 */
	TwitterAccount account;
	protected final String name;
	protected final String password;
	/**
	 * number of milliseconds before the http request times out.
	 */
	protected static final int timeOutMilliSecs = 190000;
	/**
	 * number of milliseconds before the http connection attempt times out.
	 */
	protected static final int connectTimeOutMilliSecs = 12000;
	/**
	 * Progress amount added per 8000-byte chunk in uploadFile; it is set before the copy thread
	 * starts and read from inside it.
	 */
	int increment;
	/**
	 * Filled by getBitmapToPost and consumed by uploadBitmap, which recycles it and sets it back
	 * to null, so it must be decoded again before another bitmap upload.
	 */
	protected Bitmap bitmap_to_post;

	/**
	 * Set true only by the secure branch of openPhotoConnection and never reset here;
	 * getConnectionResponse combines it with the account's SSL setting to pick httpsurlconnection
	 * over connection.
	 */
	private boolean isOpenSSLConnection = false;

	HttpURLConnection connection;
	HttpsURLConnection httpsurlconnection;
	protected final int imageQuality;
	static final int bufferlength = 16 * 1024;

	/**
	 * User name and password are copied once here, so basic authentication keeps using the values
	 * the account had at construction.
	 */
	public PhotoProvider(final TwitterAccount account, int imageQuality)  {
		this.account = account;
		this.name = account.getUsername();
		this.password = account.getPassword();
		this.imageQuality = imageQuality;
	}

	// generate html wrapper to display an image in the webview
	public static String htmlImageWrapper(String title, String image_url){
		// Title and URL are both HTML-escaped, and a null becomes an empty string, so a null URL
		// still yields a page whose img source is empty.
		return "<html><head><title>" + TextUtils.htmlEncode(title == null ? "" : title) + "</title></head><body style=\"margin:0;border:0;\">" +
	    "<img src=\"" + TextUtils.htmlEncode(image_url == null ? "" : image_url) + "\" border=\"0\" /></body></html>";
	}

	// direct image url for a photo service link
	public static String getDirectImageUrlForPhotoLink(Uri myUri){
		// Chooses the direct address by exact host match. Some hosts get a fixed prefix plus the
		// URI path, others a suffix on the full URI, and one gets a query-string wrapper. Hosts
		// ending in twimg.com pass through unchanged, and any other host yields null. For example,
		// path "/abc" on the first host gives the prefix followed by "/abc".
		return (myUri.getHost().equals("twitpic.com")) ? "http://twitpic.com/show/large" + myUri.getPath() :
			(myUri.getHost().equals("twitgoo.com") ? myUri.toString()+"/img" :
			(myUri.getHost().equals("phodroid.com") ? "http://phodroid.s3.amazonaws.com" + myUri.getPath() + ".jpg" :
			(myUri.getHost().equals("yfrog.com")?myUri.toString()+":iphone": 
			(myUri.getHost().contains("tweetphoto.com") || myUri.getHost().contains("plixi.com") ?  "http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=big&url="+myUri.toString() : 
			(myUri.getHost().endsWith("twimg.com") ? myUri.toString() :null))))) ;
	}

	// flags if this PhotoProvider uses it's own frontent upload implementation
	public boolean requireFrontendTask() { 
		return false;
	}

	public boolean needXMLSignature() {
		return false;
	}
	
	/**
	 * doInBackground calls this variant only when request headers were supplied, so a subclass can
	 * parse a differently shaped reply on that path.
	 */
	public String parseResponseOAUTH(String xmlreponse){
		return parseResponse(xmlreponse);
	}

	/**
	 * Default does no upload and returns null.
	 */
	public String uploadPhoto(String filename, Activity galvibexActivity, GalvibexPreferences prefs, Handler m,
			EditText textMessage, ProgressDialog progressDialog, String caption, Header[] header)
		throws TwitterException, IOException {
		return null;
	}

	/**
	 * 
	 * workaround for devices (HTC Hero/Magic) that report a file size of 0:
	 * the last modified file in the camera folder is used instead.
	 * 
	 * @param ctx  The activity context.
	 * @param filename The filename to get as a content uri.
	 */

	public static ParcelFileDescriptor getFileDescriptorWithHeroWorkaround(Context ctx, String filename)
			throws FileNotFoundException {
		// A URI the resolver cannot open throws FileNotFoundException to the caller.
		ParcelFileDescriptor fd = ctx.getContentResolver().openFileDescriptor(
				Uri.parse(filename), "r");

		// The fallback applies only when the reported size is zero and the upper-cased model name
		// contains one of the three listed markers; otherwise the first descriptor is returned as
		// is.
		if (fd.getStatSize() == 0
				&& (Build.MODEL.toUpperCase().contains("HERO")
						|| Build.MODEL.toUpperCase().contains("HTC")
						|| Build.MODEL.toUpperCase().contains("MAGIC"))) {
			Log.i(TAG,"Filesize is 0 for file " + filename);
			File lastModifiedFile = null;
			// If this folder is missing or unreadable, list returns null and the original
			// zero-size descriptor is kept.
			File dir = new File("/sdcard/DCIM/100MEDIA");

			String[] children = dir.list();
			if (children == null) {
				Log.i(TAG, " " + dir.getAbsolutePath()
								+ "  has no children  exist: " + dir.exists());
			} else {
				// Keeps the newest file by modification time; because the comparison is strict, a
				// tie goes to the file listed first.
				for (int i = 0; i < children.length; i++) {
					File f = new File(dir.getAbsolutePath() + "/" + children[i]);
					if (lastModifiedFile == null
							|| (f.lastModified() > lastModifiedFile
									.lastModified())) {
						lastModifiedFile = f;
					}
				}
			}
			if (lastModifiedFile != null) {
				Log.i(TAG, "Using last modified file "
								+ lastModifiedFile.getName());
				
				// The first descriptor is closed before it is replaced; a failure while closing is
				// ignored so the fallback still opens.
				try {
					fd.close();
				} catch (IOException e) {
				}
				fd = ctx.getContentResolver().openFileDescriptor(
						Uri.fromFile(lastModifiedFile), "r");
				
			}
		}
		return fd;
	}
	
	/**
	 * Opens the image and downscale if necessary.
	 * 
	 * @param ctx
	 *            The activity context.
	 * @param filename
	 *            The filename to downscale.
	 * @return A bitmap object
	 */
	protected Bitmap getBitmapToPost(final Context ctx, final String filename) throws IOException {
		// Quality 1 skips decoding entirely and returns null without touching bitmap_to_post.
		if(imageQuality == 1) {
			return null;
		}
		BitmapFactory.Options decode_opts = new BitmapFactory.Options();

		Log.i(TAG,"FileUrl: " + filename);
		// Content URIs take the descriptor path with downscaling; any other string is decoded as a
		// file path at full size, because decode_opts keeps its default sample size there.
		if (filename.startsWith("content:")) {
			try {
				ParcelFileDescriptor fd = getFileDescriptorWithHeroWorkaround(ctx, filename);
				try {
				
				Log.i(TAG,"InSampleSize: " + decode_opts.inSampleSize);
				// getSampleSize reads only the image bounds from this descriptor and returns a
				// power of two, which the full decode below uses.
				decode_opts.inSampleSize = getSampleSize(fd, imageQuality);
				
				Log.i(TAG,"InSampleSizeAfter Decode: "
						+ decode_opts.inSampleSize + " for filesize: "
						+ fd.getStatSize());
				bitmap_to_post = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, decode_opts);

				// retry with a larger sample size if decoding failed
				if(bitmap_to_post ==null){
					// A sample size of 16 decodes at one sixteenth of each dimension, which cuts
					// the memory needed when the first decode returned null.
					decode_opts.inSampleSize = 16;
					bitmap_to_post = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, decode_opts);
				}

				Log.i(TAG,"FinalSampleSizeAfter Decode: "
						+ decode_opts.inSampleSize);
				} finally {
					// The descriptor is closed even when decoding throws.
					fd.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// A file that cannot be opened is reported as a generic upload failure.
				throw new TwitterException("Upload failed");
			}
		} else {
			Log.i(TAG, "Open File");
			bitmap_to_post = BitmapFactory.decodeFile(filename, decode_opts);
		}

		return bitmap_to_post;
		
	}
		
	protected String getConnectionResponse() throws TwitterException {
		try {
			// Reads from the HTTPS connection only when the account enables SSL and
			// openPhotoConnection took its secure branch, so openPhotoConnection and the body
			// writes must come first.
			return (account.isEnableSSL() && isOpenSSLConnection) ? toString(httpsurlconnection
					.getInputStream()) : toString(connection.getInputStream());
		} catch (IOException ex) {
			throw new TwitterException(ex);
		}
	}
	/**
	 * Fills vars with latitude, longitude and a tags value of the form "geo:lat=X geo:lon=Y". The
	 * values come from the first media-library row for the URI, or from the last known device
	 * location when the query returns no rows.
	 */
	protected void getGPSLocationFromUri(Activity ctx, Map<String, String> vars, String fileUrl){
		Uri allTweets = Uri.parse(fileUrl);

		Cursor c = ctx.managedQuery(allTweets, null, null,
				null, null);
		
		if (c.getCount() > 0) {
			
			Log.i(TAG,"Image found in Media Library - using media library data ");
			
			c.moveToFirst();
			vars.put("latitude", c.getString(c
					.getColumnIndex("latitude")));
			vars.put("longitude", c.getString(c
					.getColumnIndex("longitude")));

			vars.put("tags", "geo:lat="
					+ c.getString(c
							.getColumnIndex("latitude"))
					+ " geo:lon="
					+ c.getString(c
							.getColumnIndex("longitude")));

		}
		else{
			Log.i(TAG,"Image NOT found in Media Library - using current location ");
			//use location at this point
			try{
			LocationManager lm = (LocationManager) ctx
					.getSystemService(Context.LOCATION_SERVICE);
			// Passing true to getBestProvider considers only enabled providers.
			Location currentLocation = lm.getLastKnownLocation(lm
					.getBestProvider(new Criteria(), true));

			vars.put("latitude", new Double(
					currentLocation.getLatitude())
					.toString());
			vars.put("longitude", new Double(
					currentLocation.getLongitude())
					.toString());

			vars.put("tags", "geo:lat="
					+ new Double(currentLocation
							.getLatitude()).toString()
					+ " geo:lon="
					+ new Double(currentLocation
							.getLongitude()).toString());
			} catch (Exception ex){}
		}
		// The cursor is closed after either branch.
		c.close();	
	}
	
	/**
	 * Writes one multipart file part for postName onto a body stream already opened by
	 * openPhotoConnection. A worker thread copies the file while progress values go to m. Only
	 * content: and file: URIs are accepted.
	 */
	public void uploadFile(final String postName, String filename, final OutputStream os, final Handler m, Activity galvibexActivity) throws IOException {

		if (filename.startsWith("content:") ||  filename.startsWith("file:")) {
			final ParcelFileDescriptor is  = getFileDescriptorWithHeroWorkaround(galvibexActivity, filename);

			final ParcelFileDescriptor.AutoCloseInputStream inputstream = new ParcelFileDescriptor.AutoCloseInputStream(is);
			try {
			// The part uses the fixed boundary AaB03x that openPhotoConnection declares in
			// Content-Type; changing one requires changing the other.
			os.write(("--AaB03x\r\n").toString().getBytes());
			os.write(("Content-Disposition: form-data; name=\""+postName+"\"; filename=\"image.jpg\"\r\n").toString().getBytes());
			os.write(("Content-Type: image/jpeg\r\n").toString().getBytes());
			os.write(("\r\n").toString().getBytes());
			
			// Example: 40000 bytes available gives 100 / (5 + 1) = 16, so each 8000-byte chunk
			// adds 16. A stream reporting 0 gives 100 per chunk. available() is only an estimate,
			// so the final value can miss 100.
			increment = 100 / ((inputstream.available() / 8000) + 1);

			m.sendEmptyMessage(0);
			// A one-element array lets the worker thread report failure back to this thread, which
			// reads it after join.
			final boolean[] failed = new boolean[1];
			Thread thread = new Thread(
					new Runnable() {
						public void run() {
							byte[] buffer = new byte[8000];
							int count = 0;
							int read;
							try {
								while ((read = inputstream
										.read(buffer)) > 0) {
									os.write(buffer, 0, read);
									// Each message's what code is the running progress, starting
									// at one increment for the first chunk.
									m.sendEmptyMessage(++count
											* increment);
									os.flush();
								}
							} catch (IOException e) {
								Log.i(TAG, "IOException " + e);
								e.printStackTrace();
								failed[0] = true;
								return;
							}

							try {
								// The trailing double dash after the boundary ends the multipart
								// body.
								os
										.write(("\r\n--AaB03x--\r\n")
												.toString()
												.getBytes());

								os.flush();
							} catch (IOException ex) {
								failed[0] = true;
							}
						}
					});
			thread.start();

			// not allowed in UI Thread
			try {
				// The caller waits for the copy to finish; an interrupt ends the wait early and is
				// ignored, and the flag is read anyway.
				thread.join();
			} catch (InterruptedException e) {
			}
			if (failed[0]) {
				throw new TwitterException("Upload failed");
			}
			// Sent only when the copy and the closing boundary were written without failure.
			m.sendEmptyMessage(90);	
			} finally {
				// Closing the auto-close stream also closes the underlying descriptor, on success
				// and on failure.
				inputstream.close();
			}

		} else {
			throw new TwitterException("RAW Files not support for video");
		}
	}


	/**
	 * Writes bitmap_to_post as a JPEG file part at fixed quality 60, compressing in a worker
	 * thread onto the open body stream. getBitmapToPost must have set the bitmap first; after a
	 * successful write it is recycled and cleared.
	 */
	public void uploadBitmap(final String dataname,final Handler m, final OutputStream os)
			throws TwitterException {
		try {


			os.write(("--AaB03x\r\n").toString().getBytes());
			os.write(("Content-Disposition: form-data; name=\""+dataname+"\"; filename=\"image.jpg\"\r\n").toString().getBytes());
			os.write(("Content-Type: image/jpeg\r\n").toString().getBytes());
			os.write(("\r\n").toString().getBytes());
			
			// Progress jumps from 10 before compression to 90 afterwards, with no values in
			// between.
			m.sendEmptyMessage(10);
			
			Thread thread = new Thread(
					new Runnable() {
						public void run() {
							bitmap_to_post.compress(
									Bitmap.CompressFormat.JPEG,
									60, os); // hardcoded here

							try {
								os
										.write(("\r\n--AaB03x--\r\n")
												.toString()
												.getBytes());
								os.flush();
							
								bitmap_to_post.recycle();
								bitmap_to_post=null;
								
							} catch (IOException ex) {
								throw new TwitterException("Upload failed");
							}
						}
						
					});
			thread.start();

			// not allowed in UI Thread
			try {
				thread.join();
			} catch (InterruptedException e) {
			}

			m.sendEmptyMessage(90);
			
			
		} catch (IOException ex) {
			throw new TwitterException(ex);
		}

	}

	/**
	 * Packs the arguments into an UploadTask and starts UploadFileTask asynchronously. The outcome
	 * reaches the user only through textMessage, and this method returns null at once.
	 */
	public HttpEntity doUpload(final String uploadUrl,
			final Map<String, String> vars, final String filenameString,
			final InputStream in, final String mimeType, final String filename,
			final EditText textMessage, final ProgressDialog progressDialog,
			final Header[] header) {

		UploadTask myTask = new UploadTask();
		myTask.uploadUrl = uploadUrl;
		myTask.vars = vars;
		myTask.filenameString = filenameString;
		myTask.in = in;
		myTask.mimeType = mimeType;
		myTask.filename = filename;
		myTask.textMessage = textMessage;
		myTask.progressDialog = progressDialog;
		myTask.headers = header;

		UploadFileTask uploadTask = new UploadFileTask();
		uploadTask.execute(myTask);
		return null;
	}
	
	/**
	 * Opens a POST with a multipart body, writes one part per entry of vars and returns the
	 * still-open body stream for the file part and closing boundary. The secure URL is used only
	 * when the account enables SSL and secureUrl is non-null; otherwise uploadUrl is used.
	 */
	public OutputStream openPhotoConnection(final Map<String, String> vars,
			final String uploadUrl, String secureUrl, int content_length,
			final Header[] header){

		OutputStream os;

		// use ssl version of the request
		if (account.isEnableSSL() && secureUrl != null) {
			isOpenSSLConnection = true;

			try {
				URL url = new URL(secureUrl);

				httpsurlconnection = (HttpsURLConnection) url.openConnection();
				httpsurlconnection.setRequestMethod("POST");
				httpsurlconnection.setDoOutput(true);
				httpsurlconnection.setDoInput(true);
				httpsurlconnection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=AaB03x");
				httpsurlconnection.setReadTimeout(timeOutMilliSecs);
				httpsurlconnection.setConnectTimeout(connectTimeOutMilliSecs);

				// Basic authentication is added only when no custom headers are given;
				// setRequestHeaders is called in both cases, even with null.
				if(header==null)
					setBasicAuthentication(name, password,
							httpsurlconnection);

				setRequestHeaders(header, httpsurlconnection);
				
				StringBuilder encodedData = new StringBuilder();
				// Parts are written in the map's iteration order.
				for (String key : vars.keySet()) {
					encodedData.append(getMultiPart(key,
							vars.get(key), "AaB03x"));
				}
			
				Log.i(TAG, encodedData.toString());

				os = httpsurlconnection.getOutputStream();
				// getBytes encodes the field text with the platform default charset.
				os.write(encodedData.toString().getBytes());

				return os;

			} catch (IOException ex) {
				throw new TwitterException(ex);
			}

		} else {

			try {
				// Same request setup as the secure branch, but the flag stays unchanged, so an
				// earlier secure open on this instance still steers getConnectionResponse.
				connection = (HttpURLConnection) new URL(uploadUrl)
						.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=AaB03x");
				connection.setReadTimeout(timeOutMilliSecs);
				connection.setConnectTimeout(connectTimeOutMilliSecs);

				if(header==null)
					setBasicAuthentication(name, password, connection);

				setRequestHeaders(header, connection);
				StringBuilder encodedData = new StringBuilder();
				for (String key : vars.keySet()) {

					encodedData.append(getMultiPart(key, vars
							.get(key), "AaB03x"));
				}

				os = connection.getOutputStream();
				os.write(encodedData.toString().getBytes());

				return os;

			} catch (IOException ex) {
				throw new TwitterException(ex);
			}
		}

	}

     public String getServiceName() {
    	 return null;
     }


	/**
	 * Returns the largest power of two not above the image-to-limit ratio along one chosen
	 * dimension. The limit is 1024 pixels for quality 1, 640 for quality 3 and 320 for anything
	 * else. An image within both limits gets 1.
	 */
	public static int getSampleSize(ParcelFileDescriptor fd, int imageQuality)
			throws IOException {

		int maxHeight, maxWidth;
		
		switch(imageQuality) {

			case 1:
				maxHeight = maxWidth = 1024;
				break;
	
			case 3:
				maxHeight = maxWidth = 640;
				break;
	
			default:
				maxHeight = maxWidth = 320;
				break;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outHeight and outWidth without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null,
				options);
		int inSample = 1;

		if (options.outHeight > maxHeight || options.outWidth > maxWidth) {

			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;
			double inSampleSize;

			// scale by the dimension that differs most from its limit
			Boolean scaleByHeight = Math.abs(imageHeight - maxHeight) >= Math
					.abs(imageWidth - maxWidth);
			// Ties go to height. Example: outHeight 2048 and outWidth 1536 with limit 640 give
			// excesses of 1408 and 896, so height is used. The integer division 2048 / 640 gives
			// 3, log2 of 3 is about 1.58, the floor is 1 and the sample size is 2.
			if (scaleByHeight) {
				inSampleSize = imageHeight / maxHeight;
			} else {
				inSampleSize = imageWidth / maxWidth;
			}

			Log.i(TAG, "inSample: "+(int) Math.pow(2, Math
					.floor(Math.log(inSampleSize) / Math.log(2))));

			// If the chosen dimension is below its limit the ratio is 0, log gives negative
			// infinity and the result is 0, which BitmapFactory treats like 1.
			inSample = (int) Math.pow(2, Math
					.floor(Math.log(inSampleSize) / Math.log(2)));
		}
		return inSample;
	}

	/**
	 * Expects a root rsp carrying stat or status. When neither equals ok, it throws with the msg
	 * text and numeric code of the first err element. Otherwise it returns the text of the last
	 * mediaurl child of rsp, or null when there is none.
	 */
	public String parseResponse(String xmlreponse) {

			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();

			String mediaurl=null;
			try {
				dbfactory.setNamespaceAware(true);
				// refuse doctype declarations where the parser supports it
				try {
					// Parsers that lack this feature throw ParserConfigurationException, which is
					// ignored so that parsing still goes ahead.
					dbfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
				}
				DocumentBuilder domparser = dbfactory.newDocumentBuilder();
				Document doc = domparser.parse(new InputSource(new StringReader(xmlreponse)));

				NodeList rsp_elem = doc.getElementsByTagName("rsp");

				// Success needs stat or status to equal ok exactly; the comparison is
				// case-sensitive.
				if (rsp_elem.item(0).getAttributes().getNamedItem("stat") == null || rsp_elem.item(0).getAttributes().getNamedItem("stat").getNodeValue().compareTo("ok") != 0) {
					if(rsp_elem.item(0).getAttributes().getNamedItem("status") == null || rsp_elem.item(0).getAttributes().getNamedItem("status").getNodeValue().compareTo("ok") != 0) {
						
							NodeList elem = doc.getElementsByTagName("err");
						int code = Integer.parseInt(elem.item(0).getAttributes().getNamedItem("code").getNodeValue());
						throw new TwitterException(elem.item(0).getAttributes().getNamedItem("msg").getNodeValue(),code);
					}
				}

				NodeList elem = rsp_elem.item(0).getChildNodes();

				for (int i = 0; i < elem.getLength(); i++) {
					if(elem.item(i).getNodeName().compareTo("mediaurl")==0){
						// A later mediaurl element overwrites an earlier one.
						mediaurl= elem.item(i).getFirstChild().getNodeValue();
					}
				}
				Log.i(TAG, "::parseResponse: " + mediaurl);
				return mediaurl;

			} catch (Exception e){
				// Every failure, including the error-reply exception thrown above and a missing
				// rsp element, is rethrown wrapped in a new TwitterException.
				throw new TwitterException(e);
			}
			
		
	}
	
	/**
	 * Class for handling updates to the UI for long running uploading tasks. We
	 * don't want the UI to block or funny things can happen
	 */
	private class UploadFileTask extends AsyncTask<UploadTask, Integer, String> {
		/**
		 * Both are copied from the task in doInBackground and read on the UI thread by
		 * onProgressUpdate and onPostExecute.
		 */
		EditText textMessage;
		ProgressDialog mProgressDialog;

		@Override
		protected String doInBackground(UploadTask... params) {
			UploadTask myTask = params[0];
			this.textMessage = myTask.textMessage;
			this.mProgressDialog = myTask.progressDialog;

			// Cancelling the dialog cancels this task with interruption, removes the listener and
			// dismisses the dialog.
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface arg0) {
							UploadFileTask.this.cancel(true);
							UploadFileTask.this.mProgressDialog
									.setOnCancelListener(null);
							UploadFileTask.this.mProgressDialog.dismiss();
						}
					});

			PowerManager pm = (PowerManager) textMessage.getContext()
					.getSystemService(Context.POWER_SERVICE);

			// A full wake lock keeps the device awake for the whole upload; it is released in the
			// finally block.
			PowerManager.WakeLock wl = pm.newWakeLock(
					PowerManager.FULL_WAKE_LOCK, "Android.Uploader");

			wl.acquire();

			HttpParams my_httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(my_httpParams,
					connectTimeOutMilliSecs);
			HttpConnectionParams.setSoTimeout(my_httpParams, timeOutMilliSecs);
			HttpConnectionParams.setTcpNoDelay(my_httpParams, true);
			DefaultHttpClient httpClient = new DefaultHttpClient(my_httpParams);

			// Retries up to three times, including requests that were already sent.
			httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
					3, true));

			try {
				

				// This replaces the socket timeout set above, so reads time out after 90 seconds
				// instead of timeOutMilliSecs.
				httpClient.getParams().setParameter("http.socket.timeout",
						new Integer(90000));

				MultipartEntity reqEntity = new MultipartEntity();

				Charset chars = Charset.forName("UTF-8");
				for (String key : myTask.vars.keySet()) {
					reqEntity.addPart(key, new StringBody(
							myTask.vars.get(key), chars));
				}

				// Streams myTask.in as the file part and publishes percentage progress while the
				// entity is written.
				ByteArrayBody body = new ByteArrayBody(myTask.in,
						myTask.mimeType, myTask.filename);
				Log.i(TAG, "input body length: " + body.getContentLength() + " filename:  "
					+ body.getFilename());

				reqEntity.addPart(myTask.filenameString, body);

				HttpPost post = new HttpPost(new URI(myTask.uploadUrl));

				// useful to send the oauthservice Auth request
				if (myTask.headers != null){
					for (int i = 0; i < myTask.headers.length; i++) {
						post.setHeader(myTask.headers[i]);
					}
				}

				post.setEntity(reqEntity);

				HttpResponse response = httpClient.execute(post);

				// Any status other than 200 logs the body and returns the failure text.
				if (response.getStatusLine().getStatusCode() != 200) {
					Log.e(TAG,"--------Error--------Response Status line code:"
										+ String.valueOf(response.getStatusLine()));
					String result = TwitterApiWrapper.getResponse(response
							.getEntity());
					Log.i(TAG, "Response: " + result);
					return "Upload failed";
				}
				String result = TwitterApiWrapper.getResponse(response
						.getEntity());

				httpClient.getConnectionManager().shutdown();
				
				// Requests that carried custom headers use parseResponseOAUTH and the rest use
				// parseResponse; a parse exception falls to the catch and yields the failure text.
				if(myTask.headers==null){
					return parseResponse(result);
				}
				else{
					return parseResponseOAUTH(result);
				}

			} catch (Exception ex) {
				Log.e(TAG,"---------Error-----" +ex.getMessage());
				ex.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
				if (wl != null) {
					Log.i(TAG,"++WakeLock released++");
					wl.release();
				}
			}

			// Reached only after an exception.
			return "Upload failed";

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result) {
			// Appends the media URL or the failure text to the field's current text, separated by
			// a space.
			textMessage.setText(textMessage.getText() + " " + result);
			mProgressDialog.dismiss();
		}

		/**
		 * A content body that streams an InputStream instead of holding bytes; its length comes
		 * from available(), so it is exact only for streams that know their remaining size.
		 */
		private class ByteArrayBody extends AbstractContentBody {

			InputStream is;

			public ByteArrayBody(InputStream is, String mimeType,
					String fileName) {
				super(mimeType);
				this.is = is;
				this.fileName = fileName;
			}

			@Override
			public String getCharset() {
				return null;
			}

			@Override
			public long getContentLength() {
				long length = 0;
				try {
					// An IOException here leaves the length at 0.
					length = is.available();
				} catch (IOException e) {

				}

				return length;
			}

			@Override
			public String getTransferEncoding() {
				return "binary";
			}

			private final String fileName;

			public String getFilename() {
				return fileName;
			}

			byte[] buffer = new byte[8 * 1024]; // hard-coded here.

			@Override
			public void writeTo(OutputStream out,int i) throws IOException,MimeException {
				// total is read once before copying. Example: with a total of 16384 and 8 KB
				// reads, progress is published as 50 and then 100.
				int count, total = is.available(), cur = 0;
				while ((count = is.read(buffer)) > 0) {
					out.write(buffer, 0, count);
					cur += count;
					publishProgress(new Integer[] { (cur * 100) / total });
				}
			}

		}
	}

	/**
	 * Plain holder that carries doUpload's arguments into the background task.
	 */
	static class UploadTask {
		String uploadUrl;
		Map<String, String> vars;
		String filenameString;
		InputStream in;
		String mimeType;
		String filename;
		EditText textMessage;
		ProgressDialog progressDialog;
		Header[] headers;
	}

	/**
	 * Selects a subclass by exact service name; any unrecognized name, including an empty one,
	 * falls back to TwitPic, and a null name throws.
	 */
	public static final PhotoProvider getInstance(final TwitterAccount account, String servicename, int imageQuality)	{

		return servicename.equals("twitpic")?new TwitPic(account, imageQuality):
			servicename.equals("twitgoo")? new Twitgoo(account, imageQuality):
			servicename.equals("yfrog")?new YFrog(account, imageQuality):
			servicename.equals("posterous")?new Posterous(account, imageQuality):
			servicename.equals("tweetphoto")?new TweetPhoto(account, imageQuality):
			new TwitPic(account, imageQuality);
	}
}
