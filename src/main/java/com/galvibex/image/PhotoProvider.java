/*
 * Sends photos and videos from the device to photo hosts as multipart HTTP POSTs and turns each
 * host's reply into a link to the posted media. The base uploadPhoto returns null, so the
 * providers built by getInstance and getDMInstance supply the upload, using one of two paths shown
 * here. The first path is postPhoto: it decodes the photo with getBitmapToPost and opens a
 * URLConnection with openPhotoConnection. It then writes the photo part with uploadBitmap or
 * uploadFile and reads the reply with getConnectionResponse and parseResponse. That path keeps the
 * open connection, decoded bitmap and progress step in instance fields, so its calls must follow
 * that order and must not overlap on one provider. The second path, doUpload, runs a whole request
 * on an AsyncTask with HttpClient and reports through a listener or a progress dialog and text
 * field.
 */
package com.galvibex.image;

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
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.galvibex.GalvibexPreferences;
import com.galvibex.helper.DMMediaCategory;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.misc.HttpTransport;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.misc.TwitterException;
import com.galvibex.net.api.image.FlickrAPI;
import com.galvibex.net.api.image.NativeImage;
import com.galvibex.net.api.video.NativeVideo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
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
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.james.mime4j.MimeException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PhotoProvider extends HttpTransport {

    /**
     * Read by openPhotoConnection and getConnectionResponse for the account's SSL setting; set by
     * the constructor that takes this account type.
     */
    protected TwitterAccount account;

    /**
     * With password, sent as basic authentication by openPhotoConnection whenever it gets no
     * headers.
     */
    protected final String name;
    protected final String password;

    /**
     * Shared between getBitmapToPost, which fills it, and uploadBitmap's worker thread, which
     * compresses, recycles and clears it; uploadBitmap needs it non-null.
     */
    protected Bitmap bitmap_to_post;
    static final int bufferlength = 16384;

    private static final String TAG = "PhotoProvider";
    /**
     * Percent added per 8000-byte chunk in uploadFile; written before its worker thread starts and
     * read by that thread.
     */
    int increment;

    /**
     * Only one of the two connections is opened per openPhotoConnection call, chosen by SSL;
     * getConnectionResponse and cancelUpload read them.
     */
    HttpURLConnection connection;
    HttpsURLConnection httpsurlconnection;

    /**
     * Set once openPhotoConnection takes the SSL branch; getConnectionResponse then reads from the
     * HTTPS connection while the account still has SSL on.
     */
    private boolean isOpenSSLConnection = false;

    /**
     * Quality 1 makes postPhoto stream the file unchanged; otherwise getSampleSize fits the
     * decoded photo to a 640-pixel box for 3 and a 320-pixel box for other values.
     */
    protected final int imageQuality;

    /**
     * The image quality the newer providers decode photos at, as getSampleSize reads it.
     */
    protected int sampleMode;

    /**
     * Connect timeout of 12 seconds; the read timeout below works out to (160 + 30) * 1000 =
     * 190000 ms, that is 190 seconds.
     */
    protected static final int connectTimeOutMilliSecs = 12 * 1000;
    protected static final int timeOutMilliSecs = (16 * 10 + 30) * 1000;

    /**
     * Reads name and password from the account at once, so the account must be non-null;
     * sampleMode starts equal to the quality.
     */
    public PhotoProvider(TwitterAccount _account, int imageQuality) {
        account = _account;
        name = account.getUsername();
        password = account.getPassword();
        this.imageQuality = imageQuality;
        this.sampleMode = imageQuality;
    }

    /**
     * Sets the credentials, quality and sampleMode from the newer account type; the account field
     * is not assigned here.
     */
    public PhotoProvider(com.galvibex.model.twitter.TwitterAccount _account, int sampleMode) {
        name = _account.getUsername();
        password = _account.getPassword();
        this.imageQuality = sampleMode;
        this.sampleMode = sampleMode;
    }

    /**
     * Builds a bare HTML page showing the image at image_url, with the title and URL HTML-escaped
     * so quotes or angle brackets cannot break out of the attribute or title.
     */
    public static String htmlImageWrapper(String title, String image_url) {
    

        String wrapped = "<html><head><title>" + htmlText(title) + "</title></head><body style=\"margin:0;border:0;\"><img src=\"" + htmlText(image_url) + "\" border=\"0\" /></body></html>";
        return wrapped;
    }

    /**
     * A null value becomes the literal text "null" instead of throwing.
     */
    private static String htmlText(String value) {
        return value == null ? "null" : TextUtils.htmlEncode(value);
    }

    /**
     * Rewrites a share-page link from a known photo host into a link to its image file. Depending
     * on the host, it adds a fixed prefix before the path, adds a suffix to the whole link, or
     * passes the link as a query parameter. Links whose host ends in the image CDN domain pass
     * through unchanged, and any other host gives null. Host matching is exact for most cases and
     * uses contains or endsWith for the last three.
     */
    public static String getDirectImageUrlForPhotoLink(Uri myUri) {
        if (myUri.getHost().equals("twitpic.com")) {
            return "http://twitpic.com/show/large" + myUri.getPath();
        } else if (myUri.getHost().equals("twitgoo.com")) {
            return myUri.toString() + "/img";
        } else if (myUri.getHost().equals("phodroid.com")) {
            return "http://phodroid.s3.amazonaws.com" + myUri.getPath() + ".jpg";
        } else if (myUri.getHost().equals("yfrog.com")) {
            return myUri.toString() + ":iphone";
        } else if (myUri.getHost().contains("tweetphoto.com") || myUri.getHost().contains("plixi.com")) {
            return "http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=big&url=" + myUri.toString();
        } else if (myUri.getHost().endsWith("twimg.com")) {
            return myUri.toString();
        }
        return null;
    }

    //by default - service will not require frontend task
    public boolean requireFrontendTask() {
        return false;
    }

    //by default - not needed
    public boolean needXMLSignature() {
        return false;
    }

    /**
     * postPhoto and UploadFileTask use this form whenever signature headers were given; the
     * default parses the same way.
     */
    public String parseResponseOAUTH(String xmlreponse) {
        return parseResponse(xmlreponse);
    }

    /**
     * The listener form below calls this with null prefs, text field, dialog and caption holder,
     * so an override reached through that form must accept those nulls.
     */
    public String uploadPhoto(String filename, Activity galvibexActivity, GalvibexPreferences prefs, Handler m, EditText textMessage, ProgressDialog progressDialog, String caption, Header[] header) throws TwitterException, IOException {
        return null;

    }

    /**
     * Uploads as the account, telling the listener the progress, and returns the photo's link. The
     * photo hosts do the upload in the form above.
     */
    public String uploadPhoto(TwitterAccount account, String filename, Activity galvibexActivity, UberSocialPreferences prefs, Handler m, String caption,
            Header[] header, OnPhotoUploadListener listener) throws TwitterException, IOException {
        if (listener != null) {
            listener.onProgress(0);
        }
        // Progress is only 0 before and 100 after, because this form has no finer progress to
        // report.
        String url = uploadPhoto(filename, galvibexActivity, null, m, null, null, caption, header);
        if (listener != null) {
            listener.onProgress(100);
        }
        return url;
    }

    /**
     * The newer screens' form, with the signature headers as a map; the providers of those
     * screens upload in it.
     */
    public String uploadPhoto(com.galvibex.model.twitter.TwitterAccount twitterAcct, String photoPath, Activity callingActivity, UberSocialPreferences prefs,
            Handler innerHandler, String status, Map<String, String> paramStatus, OnPhotoUploadListener listener) throws TwitterException, IOException {
        Header[] header = null;
        // A null map gives null headers, which makes openPhotoConnection fall back to basic
        // authentication. The array follows the map's key iteration order.
        if (paramStatus != null) {
            header = new Header[paramStatus.size()];
            int i = 0;
            for (String key : paramStatus.keySet()) {
                header[i++] = new BasicHeader(key, paramStatus.get(key));
            }
        }
        return uploadPhoto(account, photoPath, callingActivity, prefs, innerHandler, status, header, listener);
    }

    /**
     * As above, with a place to attach; the providers that take none upload without it.
     */
    public String uploadPhoto(com.galvibex.model.twitter.TwitterAccount twitterAcct, String photoPath, Activity callingActivity, UberSocialPreferences prefs,
            Handler innerHandler, String status, Map<String, String> paramStatus, OnPhotoUploadListener listener, boolean shouldAttachGeo, double lat,
            double lon, String provider, long accuracy) throws TwitterException, IOException {
        // The geo arguments are dropped here; only providers that override this form use them.
        return uploadPhoto(twitterAcct, photoPath, callingActivity, prefs, innerHandler, status, paramStatus, listener);
    }

    /**
     * Posts the photo as the multipart part "media" after the given fields, to secureUrl when the
     * account uses SSL and there is one, else to uploadUrl, and returns the photo's link from the
     * answer. Photos are sent re-encoded at the image quality, at quality 1 as they are. Progress
     * goes to m.
     */
    protected String postPhoto(String filename, Activity activity, Handler m, Map<String, String> vars, String uploadUrl, String secureUrl, Header[] header)
            throws TwitterException, IOException {
        // The photo is decoded before the connection opens, so a decode failure throws without
        // leaving a request half-written.
        Bitmap bitmap = getBitmapToPost(activity, filename);
        OutputStream os = openPhotoConnection(vars, uploadUrl, secureUrl, 0, header);
        // getBitmapToPost returns null at quality 1, which sends the raw file bytes instead of a
        // re-encoded JPEG.
        if (bitmap != null) {
            uploadBitmap("media", m, os);
        } else {
            uploadFile("media", filename, os, m, activity);
        }
        // The multipart body is complete at this point, because uploadBitmap and uploadFile both
        // write the closing boundary; reading the reply sends the request.
        String response = getConnectionResponse();
        return header == null ? parseResponse(response) : parseResponseOAUTH(response);
    }

    /**
     * Opens the content URI read-only and returns a descriptor that the caller must close. When
     * the reported size is 0 on certain device models, it closes that descriptor and opens the
     * most recently modified file in the fixed camera folder instead. If that folder is missing or
     * empty, it returns the original zero-size descriptor.
     */
    public static ParcelFileDescriptor getFileDescriptorWithHeroWorkaround(Context ctx, String filename) throws FileNotFoundException {
        ParcelFileDescriptor is = ctx.getContentResolver().openFileDescriptor(Uri.parse(filename), "r");

        if (is.getStatSize() == 0) {
            // On Hero/HTC/Magic devices the filesize may be 0; fall back to the newest file in the camera folder
            if (Build.MODEL.toUpperCase().contains("HERO") ||
                Build.MODEL.toUpperCase().contains("HTC") ||  Build.MODEL.toUpperCase().contains("MAGIC")) {
                Log.i(TAG, "Filesize is 0 for file " + filename);
                File dir = new File("/sdcard/DCIM/100MEDIA");
                File finalFile = null;
                String[] children = dir.list();
                if (children == null) {
                    Log.i(TAG, " " + dir.getAbsolutePath() + "  has no children "
                            + " exist: " + dir.exists());
                } else {
                    // Keeps the entry with the greatest lastModified; the first entry seeds the
                    // comparison, so a one-file folder picks that file.
                    for (int i = 0; i < children.length; i++) {
                        File thefile = new File(dir.getAbsolutePath() + "/" + children[i]);
                        if ((finalFile == null) || thefile.lastModified() > finalFile.lastModified())
                            finalFile = thefile;
                    }
                }
                if (finalFile != null) {
                    Log.i(TAG,"Using last modified file " + finalFile.getName());
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.i(TAG, "IOException " + e);
                    }
                    is = ctx.getContentResolver().openFileDescriptor(Uri.fromFile(finalFile), "r");
                }
            }
        }
        // Any FileNotFoundException from either open reaches the caller.
        return is;
    }

    /**
     * Decodes the photo into bitmap_to_post for uploadBitmap, or returns null at quality 1 so
     * postPhoto streams the file instead. Content URIs are decoded through a descriptor here, and
     * paths are passed to the static overload.
     */
    protected Bitmap getBitmapToPost(Context ctx, String filename) throws IOException {
        if (imageQuality != 1) {
            BitmapFactory.Options decode_opts = new BitmapFactory.Options();
            Log.i(TAG, "FileUrl: " + filename);
            if (filename.startsWith("content:")) {

                try {
                    // Take a look at the actual file on the file system if not returning a filedescriptor to obtain image size
                    ParcelFileDescriptor is = getFileDescriptorWithHeroWorkaround(ctx, filename);

                    Log.i(TAG, "InSampleSize: " + decode_opts.inSampleSize);
                    // The bounds pass and the full decode both read from this one descriptor.
                    decode_opts.inSampleSize = getSampleSize(is, imageQuality);
                    Log.i(TAG, "InSampleSizeAfter Decode: " + decode_opts.inSampleSize + " for filesize: " + is.getStatSize());
                    bitmap_to_post = BitmapFactory.decodeFileDescriptor(is.getFileDescriptor(), null, decode_opts);
                    // A null decode is retried once at sample size 16, which is 1/16 of each side
                    // and 1/256 of the pixels. A second null is returned as is.
                    if (bitmap_to_post == null) {
                        //try it again
                        decode_opts.inSampleSize = 16;
                        bitmap_to_post = BitmapFactory.decodeFileDescriptor(is.getFileDescriptor(), null, decode_opts);
                    }
                    is.close();

                    Log.i(TAG, "FinalSampleSizeAfter Decode: " + decode_opts.inSampleSize);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A missing file surfaces as TwitterException, the same type the rest of the
                    // upload throws.
                    throw new TwitterException("Upload failed");
                }
            } else {
                Log.i(TAG, "Open File");
                bitmap_to_post = getBitmapToPost(ctx, filename, imageQuality);
            }
        } else {
            // quality 1 posts no decoded bitmap
            return null;
        }
        return bitmap_to_post;
    }


    /**
     * Reads from whichever connection openPhotoConnection opened. Any IOException, including an
     * error status, is wrapped in a TwitterException.
     */
    protected String getConnectionResponse() throws TwitterException {
        try {
            return account.isEnableSSL() && isOpenSSLConnection ? toString(httpsurlconnection.getInputStream()) : toString(connection.getInputStream());

        } catch (IOException ex) {
            throw new TwitterException(ex);
        }
    }

    /**
     * Adds latitude, longitude and a tags value like "geo:lat=… geo:lon=…" to vars. It must run
     * before openPhotoConnection, which writes vars into the body. Values come from the photo's
     * media store row, or from the device's last known location if the query returns no rows.
     */
    protected void getGPSLocationFromUri(Activity ctx, Map<String, String> vars, String filename) {
        //get information from media store
        Uri allTweets = Uri.parse(filename);
        Cursor c = ctx.getContentResolver().query(allTweets, null, null, null, null);
        if (c.getCount() > 0) {
            Log.i(TAG, "Image found in Media Library - using media library data ");
            c.moveToFirst();
            vars.put("latitude", c.getString(c.getColumnIndex(ImageColumns.LATITUDE)));
            vars.put("longitude", c.getString(c.getColumnIndex(ImageColumns.LONGITUDE)));
            vars.put("tags", "geo:lat=" + c.getString(c.getColumnIndex(ImageColumns.LATITUDE)) + " geo:lon=" + c.getString(c.getColumnIndex(ImageColumns.LONGITUDE)));
        } else {
            Log.i(TAG, "Image NOT found in Media Library - using current location ");
            try {
                LocationManager lm;
                lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                // getBestProvider with true picks only enabled providers. A null provider or
                // location throws here and is swallowed, leaving vars without geo fields.
                Location currentLocation = lm.getLastKnownLocation(lm.getBestProvider(new Criteria(), true));
                vars.put("latitude", new Double(currentLocation.getLatitude()).toString());
                vars.put("longitude", new Double(currentLocation.getLongitude()).toString());
                vars.put("tags", "geo:lat=" + new Double(currentLocation.getLatitude()).toString() + " geo:lon=" + new Double(currentLocation.getLongitude()).toString());
            } catch (Exception ex) {
            }
        }
        // Closed on both branches; the cursor is used only to read the first row.
        c.close();
    }

    /**
     * Writes the media part's headers, then copies the file from a content: or file: URI into os
     * in 8000-byte chunks on a worker thread, and writes the closing boundary. It must follow
     * openPhotoConnection, whose stream already holds the form fields under the same boundary.
     * Progress messages go to m, and a copy failure becomes a TwitterException once the thread
     * ends.
     */
    public void uploadFile(final String postName, String filename, final OutputStream os, final Handler m, final Activity galvibexActivity) throws IOException {


        // Plain paths are rejected; only URIs can be opened through the content resolver below.
        if (!filename.startsWith("content:") && !filename.startsWith("file:")) {
            throw new TwitterException("RAW Files not support for video");
        } else {
            // Take a look at the actual file on the file system if not returning a filedescriptor to obtain image size
            ParcelFileDescriptor is = getFileDescriptorWithHeroWorkaround(galvibexActivity, filename);

            // The wrapping stream owns the descriptor, so closing it in the finally block also
            // closes the descriptor.
            final ParcelFileDescriptor.AutoCloseInputStream inputstream = new ParcelFileDescriptor.AutoCloseInputStream(is);
            try {
            // Part headers use the boundary AaB03x that openPhotoConnection declares in
            // Content-Type. A blank line ends the headers.
            os.write("--AaB03x\r\n".toString().getBytes());
            os.write(("Content-Disposition: form-data; name=\"" + postName + "\"; filename=\"image.jpg\"\r\n").toString().getBytes());
            os.write("Content-Type: image/jpeg\r\n".toString().getBytes());
            os.write("\r\n".toString().getBytes());
            //will be estimated to 100% while image is uploaded (available() will return 0 near the end -so be safe)
            increment = 100 / (inputstream.available() / 8000 + 1);

            // With the step computed above, a file reporting 40000 available bytes gives 40000 /
            // 8000 + 1 = 6 and 100 / 6 = 16, so six chunks report 16 through 96. available() may
            // report less than the file size, so later chunks can pass 100.
            m.sendEmptyMessage(0);
            // A one-slot array lets the worker thread hand its IOException back to this thread,
            // which reads it after join.
            final IOException[] failure = new IOException[1];
            Thread uploadThread = new Thread(new Runnable() {

                public void run() {
                    byte[] buffer = new byte[8000];
                    int count = 0;
                    int read;
                    try {
                        // Stops at end of stream, where read returns -1. Each chunk is flushed
                        // after its progress message.
                        while ((read = inputstream.read(buffer)) > 0) {
                            os.write(buffer, 0, read);
                            m.sendEmptyMessage(++count * increment);
                            os.flush();
                        }

                    } catch (IOException e) {
                        Log.i(TAG, "IOException " + e);
                        e.printStackTrace();
                        failure[0] = e;
                        return;
                    }

                    try {
                        // The closing boundary, written only after the whole file copied, ends the
                        // multipart body.
                        os.write("\r\n--AaB03x--\r\n".toString().getBytes());
                        os.flush();
                    } catch (IOException e) {
                        failure[0] = e;
                    }
                }
            });
            uploadThread.start();

            try {
                // join makes the upload synchronous for the caller. An interrupt ends the wait
                // early, and the failure check and close then run even if the thread is still
                // writing.
                uploadThread.join();
            } catch (InterruptedException e) {
                //do nothing
            }
            if (failure[0] != null) {
                throw new TwitterException("Upload failed");
            }
            } finally {
                inputstream.close();
            }
        }
        // 90 marks the body sent; reading the reply still remains.
        m.sendEmptyMessage(90);


    }

    /**
     * Writes the media part headers, then compresses bitmap_to_post as a JPEG at quality 60
     * straight into os on a worker thread and ends the body with the closing boundary. It requires
     * getBitmapToPost to have filled the field and openPhotoConnection to have opened os.
     */
    public void uploadBitmap(final String dataname, final Handler m, final OutputStream os) throws TwitterException {
        try {
            os.write("--AaB03x\r\n".toString().getBytes());
            os.write(("Content-Disposition: form-data; name=\"" + dataname + "\"; filename=\"image.jpg\"\r\n").toString().getBytes());
            os.write("Content-Type: image/jpeg\r\n".toString().getBytes());
            os.write("\r\n".toString().getBytes());

            m.sendEmptyMessage(10);
            Thread uploadThread = new Thread(new Runnable() {

                public void run() {
                    // The JPEG quality here is fixed at 60, independent of imageQuality, which
                    // only set the decode size.
                    bitmap_to_post.compress(Bitmap.CompressFormat.JPEG, 60, os);
                    try {
                        os.write("\r\n--AaB03x--\r\n".toString().getBytes());
                        os.flush();
                        // The bitmap is recycled and the field cleared only after a successful
                        // write. An IOException is raised as a TwitterException on the worker
                        // thread, not on the caller's.
                        bitmap_to_post.recycle();
                        bitmap_to_post = null;
                    } catch (IOException e) {
                        throw new TwitterException("Upload failed");
                    }
                }
            });
            uploadThread.start();

            try {
                uploadThread.join();
            } catch (InterruptedException e) {
                //do nothing
            }
            // Reported after join returns, as in uploadFile.
            m.sendEmptyMessage(90);
        } catch (IOException ex) {
            throw new TwitterException(ex);
        }
    }


    /**
     * Starts the upload on an AsyncTask and returns null at once. The link is appended to
     * textMessage in onPostExecute, and the dialog, if given, shows progress and can cancel the
     * task.
     */
    public HttpEntity doUpload(String uploadUrl, Map<String, String> vars, String filenameString, InputStream in, String mimeType, String filename, EditText textMessage, ProgressDialog progressDialog, Header[] header) {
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

        // An AsyncTask can run only once, so each call makes a new task.
        UploadFileTask uploadTask = new UploadFileTask();
        uploadTask.execute(myTask);

        return null;
    }

    /**
     * Uploads in the background; the listener hears the progress, then the photo's link or the
     * error, and a cancelled listener stops the upload.
     */
    public void doUpload(String uploadUrl, Map<String, String> vars, String filenameString, InputStream in, String mimeType, String filename, Header[] header,
            OnPhotoUploadListener listener) {
        // The same request as above, reporting through the listener instead of a text field and
        // dialog.
        UploadTask myTask = new UploadTask();
        myTask.uploadUrl = uploadUrl;
        myTask.vars = vars;
        myTask.filenameString = filenameString;
        myTask.in = in;
        myTask.mimeType = mimeType;
        myTask.filename = filename;
        myTask.headers = header;
        myTask.listener = listener;

        new UploadFileTask().execute(myTask);
    }

    /**
     * Opens a multipart POST to secureUrl when the account has SSL on and secureUrl is non-null,
     * otherwise to uploadUrl. It writes each var as a part and returns the open request stream, so
     * the caller must write the media part and closing boundary before reading the reply.
     * content_length is not used. IOExceptions become TwitterException.
     */
    public OutputStream openPhotoConnection(Map<String, String> vars, String uploadUrl, String secureUrl, int content_length, Header[] header) {
        // If the account has SSL on but no secureUrl is given, the plain branch is used and
        // uploadUrl is contacted without TLS.
        if (account.isEnableSSL() && secureUrl != null) {
            isOpenSSLConnection = true;
            /*
                * setup TLS with the platform's default trust managers
                */
            SSLContext context = null;

            try {
                context = SSLContext.getInstance("TLS");
                // With null key and trust managers, init uses the platform's default ones.
                context.init(null, null, new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                Log.e("allowAllSSL", e.toString());
            } catch (KeyManagementException e) {
                Log.e("allowAllSSL", e.toString());
            }
            // This replaces the default socket factory for every HttpsURLConnection in the
            // process, not only this one.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

            try {
                //write the stream with the standard http based stuff
                URL url = new URL(secureUrl);
                httpsurlconnection = (HttpsURLConnection) url.openConnection();

                //some connection properties
                httpsurlconnection.setRequestMethod("POST");
                httpsurlconnection.setDoOutput(true);
                httpsurlconnection.setDoInput(true);
                // Declares the boundary that uploadBitmap and uploadFile write by hand; the two
                // must match.
                httpsurlconnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=AaB03x");
                httpsurlconnection.setReadTimeout(timeOutMilliSecs);
                httpsurlconnection.setConnectTimeout(connectTimeOutMilliSecs);
                // Basic auth has to be set only if headers param is null
                if (header == null)
                    setBasicAuthentication(name, password, httpsurlconnection);
                // Headers are applied on both paths; basic auth is added only when there are none.
                setRequestHeaders(header, httpsurlconnection);

                StringBuilder encodedData = new StringBuilder();

                // Parts follow the map's key iteration order; an empty map writes no field parts.
                for (String key : vars.keySet()) {
                    encodedData.append(getMultiPart(key, vars.get(key), "AaB03x"));
                }
                Log.i("PhotoProvider", encodedData.toString());


                // getOutputStream connects, so the connect timeout applies from here on.
                OutputStream os = httpsurlconnection.getOutputStream();
                os.write(encodedData.toString().getBytes());
                return os;

            } catch (IOException ex) {
                throw new TwitterException(ex);
            }
        } else {
            try {

                //write the stream with the standard http based stuff
                URL url = new URL(uploadUrl);
                connection = (HttpURLConnection) url.openConnection();

                //some connection properties
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=AaB03x");
                connection.setReadTimeout(timeOutMilliSecs);
                connection.setConnectTimeout(connectTimeOutMilliSecs);

                // Same rule as the SSL branch: basic auth only when no headers are given.
                if (header == null)
                    setBasicAuthentication(name, password, connection);
                setRequestHeaders(header, connection);

                StringBuilder encodedData = new StringBuilder();

                for (String key : vars.keySet()) {
                    encodedData.append(getMultiPart(key, vars.get(key), "AaB03x"));
                }

                // The caller continues the body on this stream; it is not closed here.
                OutputStream os = connection.getOutputStream();
                os.write(encodedData.toString().getBytes());
                return os;

            } catch (IOException ex) {
                throw new TwitterException(ex);
            }
        }
    }

    /**
     * The base has no service name; providers return their own.
     */
    public String getServiceName() {
        return null;
    }

    /**
     * The host that the service's photo links start with; the service name unless a provider
     * says otherwise.
     */
    public String getServiceDomainName() {
        return getServiceName();
    }

    /**
     * Stops an upload that runs over this provider's connection.
     */
    public void cancelUpload() {
        // Only the URLConnection path is stopped here; a doUpload task stops through its
        // listener's cancelled flag.
        if (connection != null) {
            connection.disconnect();
        }
        if (httpsurlconnection != null) {
            httpsurlconnection.disconnect();
        }
    }

    /**
     * The bitmap as a JPEG in a new file of the app's cache folder.
     */
    public static File saveBitmapToTemporaryJPGFile(Activity activity, Bitmap bitmap) {
        try {
            // The file gets a unique name with the prefix "upload_" in the cache folder; nothing
            // here deletes it.
            File file = File.createTempFile("upload_", ".jpg", activity.getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                // The stream is closed even if compress throws; an IOException becomes a
                // TwitterException.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return file;
        } catch (IOException e) {
            throw new TwitterException(e);
        }
    }

    /**
     * The power of two to sample the image file down by so that its longer side stays at least
     * pixelSize.
     */
    public static int getSampleSizeForPixelSize(File file, int pixelSize) throws IOException {
        // inJustDecodeBounds reads only the image's width and height, without allocating pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // A file that cannot be decoded leaves outWidth at -1, which becomes an IOException.
        if (options.outWidth <= 0) {
            throw new IOException("Not a readable image: " + file);
        }
        int longer = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // Doubles while halving again still keeps the longer side at least pixelSize. For 4000
        // pixels and pixelSize 1000: 4000/2 = 2000 gives 2, 4000/4 = 1000 gives 4, and 4000/8 =
        // 500 stops, so the result is 4. A pixelSize of 0 or less gives 1.
        while (pixelSize > 0 && longer / (sampleSize * 2) >= pixelSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * How far the photo at the path or content URI is turned, in degrees, as its EXIF data or the
     * media store says.
     */
    public static int getRotation(Activity activity, String fileOrUri) {
        try {
            // Content URIs use the media store's ORIENTATION column, which holds degrees; a null
            // or empty cursor gives 0.
            if (fileOrUri.startsWith("content:")) {
                Cursor c = activity.getContentResolver().query(Uri.parse(fileOrUri), new String[] { ImageColumns.ORIENTATION }, null, null, null);
                try {
                    // The return value is computed before the finally block closes the cursor.
                    return c != null && c.moveToFirst() ? c.getInt(0) : 0;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            switch (new ExifInterface(fileOrUri.startsWith("file://") ? fileOrUri.substring(7) : fileOrUri)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flip and transpose orientations, like normal, give 0.
                default:
                    return 0;
            }
        } catch (Exception e) {
            Log.i(TAG, "no rotation for " + fileOrUri + ": " + e);
            return 0;
        }
    }

    /**
     * The sample size for the photo file at the given image quality, as for its descriptor.
     */
    public static int getSampleSize(File file, int imageQuality) throws IOException {
        // Opens the file read-only so the descriptor overload can read its bounds; the descriptor
        // is closed in the finally block.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            return getSampleSize(fd, imageQuality);
        } finally {
            fd.close();
        }
    }

    /**
     * The photo at the content URI or path, decoded at the image quality.
     */
    public static Bitmap getBitmapToPost(Context ctx, String filename, int imageQuality) throws IOException {
        BitmapFactory.Options decode_opts = new BitmapFactory.Options();
        if (filename.startsWith("content:")) {
            ParcelFileDescriptor is = getFileDescriptorWithHeroWorkaround(ctx, filename);
            try {
                decode_opts.inSampleSize = getSampleSize(is, imageQuality);
                return BitmapFactory.decodeFileDescriptor(is.getFileDescriptor(), null, decode_opts);
            } finally {
                is.close();
            }
        }
        String path = filename.startsWith("file://") ? filename.substring(7) : filename;
        decode_opts.inSampleSize = getSampleSize(new File(path), imageQuality);
        return BitmapFactory.decodeFile(path, decode_opts);
    }

    /**
     * Returns a power of two to pass as inSampleSize, so the decoded photo roughly fits a square
     * box of 1024 pixels for quality 1, 640 for 3, and 320 for any other value. Only the bounds
     * are decoded here.
     */
    public static int getSampleSize(ParcelFileDescriptor fd, int imageQuality) throws IOException {
        int targetWidth;
        int targetHeight;
        switch (imageQuality) {
            case 1:
                targetWidth = 1024;
                targetHeight = 1024;
                break;
            case 3:
                targetWidth = 640;
                targetHeight = 640;
                break;
            default:
                targetWidth = 320;
                targetHeight = 320;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);

        // Photos already within the box in both dimensions decode at full size.
        if (options.outHeight > targetHeight || options.outWidth > targetWidth) {
            // Picks the side that is further from its target. For 3000x2000 at quality 3,
            // |2000-640| = 1360 and |3000-640| = 2360, so width is used.
            Boolean scaleByHeight = Math.abs(options.outHeight - targetHeight) >= Math.abs(options.outWidth - targetWidth);
            // The division is on ints and is truncated before it becomes a double: 3000 / 640
            // gives 4.
            double sampleSize = scaleByHeight.booleanValue()
                    ? options.outHeight / targetHeight
                    : options.outWidth / targetWidth;
            Log.i(TAG, "inSample: " + (int) Math.pow(2d, Math.floor(Math.log(sampleSize) / Math.log(2d))));
            // Rounds down to a power of two: log2(4) = 2 gives 4, and a ratio of 5 also gives 4. A
            // ratio of 0 (the chosen side within its target) gives log of 0, negative infinity and
            // 0, which the decoder treats like 1.
            return (int) Math.pow(2d, Math.floor(Math.log(sampleSize) / Math.log(2d)));
        }
        return 1;
    }

    /**
     * Parses replies shaped like <rsp stat="ok"><mediaurl>…</mediaurl></rsp>. The reply counts as
     * success if either a stat or a status attribute of the first rsp element is "ok". Otherwise,
     * the code and msg attributes of the first err element become a TwitterException. It returns
     * the text of the last mediaurl child, or null if there is none.
     */
    public String parseResponse(String xmlreponse) {
        try {
            // parse the xml
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
            dbfactory.setNamespaceAware(true);
            try {
                // Refusing DOCTYPE declarations keeps the parser from expanding entities in a
                // host's reply. Parsers without the feature go on without it.
                dbfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // parser does not support the feature
            }
            DocumentBuilder domparser = dbfactory.newDocumentBuilder();
            Document doc = domparser.parse(new InputSource(new StringReader(xmlreponse)));

            NodeList rsp_elem = doc.getElementsByTagName("rsp");

            String mediaurl = null;

            if ((rsp_elem.item(0).getAttributes().getNamedItem("stat") == null || rsp_elem.item(0).getAttributes().getNamedItem("stat").getNodeValue().compareTo("ok") != 0) &&
                (rsp_elem.item(0).getAttributes().getNamedItem("status") == null || rsp_elem.item(0).getAttributes().getNamedItem("status").getNodeValue().compareTo("ok") != 0)) {
                NodeList elem = doc.getElementsByTagName("err");
                int code = Integer.parseInt(elem.item(0).getAttributes().getNamedItem("code").getNodeValue());
                throw new TwitterException(elem.item(0).getAttributes().getNamedItem("msg").getNodeValue(), code);
            }

            // Only direct children of rsp are checked, so a nested mediaurl is not found.
            NodeList elem = rsp_elem.item(0).getChildNodes();
            for (int i = 0; i < elem.getLength(); i++) {
                if (elem.item(i).getNodeName().compareTo("mediaurl") == 0) {
                    mediaurl = elem.item(i).getFirstChild().getNodeValue();
                }
            }

            Log.i(TAG, "::parseResponse: " + mediaurl);
            return mediaurl;
        } catch (Exception e) {
            throw new TwitterException(e);
        }
    }

    /**
     * Carries one request's inputs from doUpload to UploadFileTask. textMessage and progressDialog
     * are set only by the first doUpload, and listener only by the second.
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
        OnPhotoUploadListener listener;
    }

    /**
     * Runs one multipart POST with HttpClient off the UI thread and returns the parsed link. Its
     * fields are copied from the UploadTask in doInBackground so that the UI-thread callbacks and
     * ByteArrayBody can reach the dialog, text field and listener.
     */
    private class UploadFileTask extends AsyncTask<UploadTask, Integer, String> {

        EditText textMessage;
        ProgressDialog mProgressDialog;
        OnPhotoUploadListener listener;
        /**
         * Set on a non-200 reply or an exception. onPostExecute then calls onError, with error
         * holding the exception when there is one.
         */
        boolean failed;
        Exception error;

        protected String doInBackground(UploadTask... uploads) {

            UploadTask myTask = uploads[0];
            textMessage = myTask.textMessage;
            mProgressDialog = myTask.progressDialog;
            listener = myTask.listener;
            if (mProgressDialog != null) {
                // Cancelling the dialog cancels the task and interrupts its thread, then detaches
                // itself so it runs only once.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        UploadFileTask.this.cancel(true);
                        mProgressDialog.setOnCancelListener(null);
                        mProgressDialog.dismiss();
                    }
                });
            }

            // The listener's uploads keep the device awake only when it has a context.
            Context context = textMessage != null ? textMessage.getContext() : listener.context;
            PowerManager.WakeLock wl = null;
            // The wake lock is held only while the request runs and is released in the finally
            // block.
            if (context != null) {
                PowerManager pm = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
                wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Android.Uploader");
                wl.acquire();
            }

            // Upload image.
            HttpParams my_httpParams = new BasicHttpParams();
            // The socket timeout set here is replaced below, through the same parameter, by 90
            // seconds.
            HttpConnectionParams.setConnectionTimeout(my_httpParams, connectTimeOutMilliSecs);
            HttpConnectionParams.setSoTimeout(my_httpParams, timeOutMilliSecs);
            HttpConnectionParams.setTcpNoDelay(my_httpParams, true);

            DefaultHttpClient httpClient = new DefaultHttpClient(my_httpParams);
            // Retries up to 3 times, including requests that were already sent.
            DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(3, true);
            httpClient.setHttpRequestRetryHandler(retryHandler);

            try {
                // Sets the same parameter as setSoTimeout above, so the read timeout for this
                // request is 90000 ms.
                httpClient.getParams().setParameter("http.socket.timeout", new Integer(90000));

                // Each var becomes a UTF-8 text part, followed by the file part under the field
                // name filenameString.
                MultipartEntity reqEntity = new MultipartEntity();

                Charset chars = Charset.forName("UTF-8");
                for (String key : myTask.vars.keySet()) {
                    reqEntity.addPart(key, new StringBody(myTask.vars.get(key), chars));
                }

                ByteArrayBody body = new ByteArrayBody(myTask.in, myTask.mimeType, myTask.filename);
                Log.i(TAG, "input body length: " + body.getContentLength() + " filename:  " + body.getFilename());
                reqEntity.addPart(myTask.filenameString, body);


                HttpPost post = new HttpPost(new URI(myTask.uploadUrl));
                // When headers are given, no basic auth is added; the headers alone authorize the
                // request.
                if (myTask.headers != null) {
                    for (int i = 0; i < myTask.headers.length; i++) {
                        post.setHeader(myTask.headers[i]);
                    }
                }
                post.setEntity(reqEntity);

                HttpResponse response = httpClient.execute(post);
                // Any status other than 200 is logged and returns the text "Upload failed" with
                // failed set, so a listener gets onError.
                if (response.getStatusLine().getStatusCode() != 200) {
                    Log.e(TAG, "--------Error--------Response Status line code:" + response.getStatusLine());
                    String result = TwitterApiWrapper.getResponse(response.getEntity());
                    Log.i(TAG, "Response: " + result);
                    failed = true;
                    return "Upload failed";
                }

                String result = TwitterApiWrapper.getResponse(response.getEntity());

                // The client is shut down here and again in the finally block.
                httpClient.getConnectionManager().shutdown();

                // Signed requests use parseResponseOAUTH, as in postPhoto.
                if (myTask.headers == null)
                    return parseResponse(result);
                else return parseResponseOAUTH(result);
            } catch (Exception ex) {
                // An exception leaves error set and falls through to the null return.
                Log.e(TAG, "---------Error-----" + ex.getMessage());
                ex.printStackTrace();
                failed = true;
                error = ex;
            } finally {
                httpClient.getConnectionManager().shutdown();

                if (wl != null) {
                    Log.i(TAG, "++WakeLock released++");
                    wl.release();
                }
            }

            // Reached only after an exception; a null result also makes onPostExecute call
            // onError.
            return null;
        }

        /**
         * Runs on the UI thread with the percentage published from ByteArrayBody.writeTo.
         */
        protected void onProgressUpdate(Integer... progress) {
            if (mProgressDialog != null) {
                mProgressDialog.setProgress(progress[0]);
            }
            if (listener != null) {
                listener.onProgress(progress[0]);
            }
        }

        protected void onPreExecute() {
        }

        /**
         * Runs on the UI thread. Any non-null result is appended to the text field after a space,
         * the dialog closes, and the listener gets either the link or the error.
         */
        protected void onPostExecute(String result) {
            if (textMessage != null && result != null) {
                textMessage.setText(textMessage.getText() + " " + result);
            }
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if (listener != null) {
                if (failed || result == null) {
                    listener.onError("Upload failed", error);
                } else {
                    listener.onPhotoUploadComplete(result);
                }
            }
        }

        /**
         * A file part that streams from an InputStream in 8192-byte chunks, publishing progress
         * and honouring the listener's cancelled flag.
         */
        private class ByteArrayBody extends AbstractContentBody {

            private final String fileName;
            InputStream is;
            byte[] buffer = new byte[8192];



            public ByteArrayBody(InputStream is, String mimeType, String fileName) {
                super(mimeType);
                this.is = is;
                this.fileName = fileName;
            }

            @Override
            public String getFilename() {
                return fileName;
            }

            /**
             * total is read once from available() before writing, and each chunk's progress is
             * cur*100/total. For total 20000, the first 8192-byte chunk reports 819200/20000 = 40.
             */
            public void writeTo(OutputStream out, int mode) throws IOException, MimeException {

                int total =  is.available();
                int cur = 0 ;
                int count = 0;


                while ((count = is.read(buffer)) > 0) {
                    // Checked before each chunk; throwing ends the request, and doInBackground
                    // records it as the error.
                    if (listener != null && listener.cancelled) {
                        throw new IOException("Upload cancelled");
                    }
                    out.write(buffer,0,count);
                    cur += count;
                    publishProgress(cur*100 / total);
                }
            }

            @Override
            public String getCharset() {
                return null;
            }

            @Override
            public long getContentLength() {
                // Reported from available() at call time; an IOException reports 0.
                long l = 0;
                try {
                    l = is.available();
                } catch (IOException e) {
                }
                return l;
            }

            @Override
            public String getTransferEncoding() {
                return "binary";
            }
        }
    }

    /**
     * Progress (0 to 100) and result of an upload. Cancelling only flags the listener.
     */
    public static abstract class OnPhotoUploadListener {

        /**
         * Used by UploadFileTask for the wake lock; the no-argument constructor leaves it null, so
         * no wake lock is taken.
         */
        protected Context context;
        /**
         * Read by ByteArrayBody before each chunk; setting it stops a doUpload request at the next
         * chunk.
         */
        protected boolean cancelled;

        public OnPhotoUploadListener() {
        }

        public OnPhotoUploadListener(Context context) {
            this.context = context;
        }

        public abstract void onProgress(int progress);

        public abstract void onPhotoUploadComplete(String photoUrl);

        public abstract void onError(String errorMessage, Exception e);

        /**
         * Same as setCancelled(true); passing false clears the flag again.
         */
        public void setCancelled() {
            setCancelled(true);
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

    /**
     * Maps a service name to the provider for that host. Any name not matched here gets the same
     * provider as the first name.
     */
    public static final PhotoProvider getInstance(TwitterAccount account, String servicename, int imageQuality) {
        if (servicename.equals("twitpic")) {
            return new TwitPic(account, imageQuality);
        } else if (servicename.equals("twitgoo")) {
            return new Twitgoo(account, imageQuality);
        } else if (servicename.equals("yfrog")) {
            return new YFrog(account, imageQuality);
        } else if (servicename.equals("posterous")) {
            return new Posterous(account, imageQuality);
        } else if (servicename.equals("tweetphoto")) {
            return new TweetPhoto(account, imageQuality);
        } else {
            return new TwitPic(account, imageQuality);
        }
    }

    /**
     * The newer screens' providers: Twitter's own video and photo upload, and Flickr.
     */
    public static final PhotoProvider getInstance(com.galvibex.model.twitter.TwitterAccount account, String servicename, int imageQuality) {
        // Names other than "native_video" and "flickr" get the native image provider.
        if (servicename.equals("native_video")) {
            return new NativeVideo(account, imageQuality);
        } else if (servicename.equals("flickr")) {
            return new FlickrAPI(account, imageQuality, "YOUR_FLICKR_API_SECRET", "YOUR_FLICKR_API_KEY");
        } else {
            return new NativeImage(account, imageQuality);
        }
    }

    /**
     * A provider for direct message media of the given category.
     */
    public static final PhotoProvider getDMInstance(com.galvibex.model.twitter.TwitterAccount account, String servicename, int imageQuality,
            DMMediaCategory mediaCategory) {
        // Only video gets the media category; every other name goes to getInstance, which ignores
        // the category.
        if (servicename.equals("native_video")) {
            return new NativeVideo(account, imageQuality, mediaCategory);
        }
        return getInstance(account, servicename, imageQuality);
    }
}
