/*
 * Uploads a photo to Flickr and turns the returned photo ID into a flic.kr short link. uploadPhoto
 * re-encodes the image as a temporary JPEG, signs the text parameters with calculateAPISig and
 * streams a multipart POST, reporting progress through the listener. parseResponse then reads the
 * XML reply, throws on an error status and shortens the ID with FLickrBase58Decoder.encode. The
 * totalSize field is shared by uploadPhoto and its progress callback, so it is set before any
 * bytes are written. getPhotoUrl separately looks up an image URL for an existing photo ID.
 */
package com.galvibex.net.api.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import com.galvibex.image.PhotoProvider;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.TwitterAccount;
import com.solronex.helper.UCLogger;
import com.solronex.net.ConnectionBuilder;
import com.solronex.net.HttpTransport;
import com.solronex.net.MultipartBuilder;
import com.solronex.net.ProgressListener;
import com.solronex.net.api.twitter.TwitterException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FlickrAPI extends PhotoProvider
{

    public static final String FLICKR_ENDPOINT = "https://api.flickr.com/services";
    /**
     * Byte length of the file being uploaded and the divisor for progress percentages; it starts
     * at 1 and is set to the temp file's size before writing begins.
     */
    long totalSize = 1;
    /**
     * api_sig is the prefix that calculateAPISig hashes in front of the parameters; api_key is
     * sent as a plain form field.
     */
    private String api_key, api_sig;

    public FlickrAPI(TwitterAccount acc, int sampleSize, String api_sig, String api_key)
    {
        super(acc, sampleSize);
        this.api_key = api_key;
        this.api_sig = api_sig;
    }

    /**
     * Builds the prefix followed by each key and its value in the map's iteration order, then
     * returns the MD5 digest as lowercase hex. With the upload's keys, the hashed string is prefix
     * + "api_key" + key + "auth_token" + token + "format" + "json". A null map returns the prefix
     * alone, and if MD5 is unavailable the unhashed string is returned.
     */
    public static String calculateAPISig(TreeMap<String, String> params, String api_sig)
    {

        StringBuilder sb = new StringBuilder(api_sig);
        if (params == null)
        {
            return sb.toString();
        }
        Set<String> set = params.keySet();
        for (String key : set)
        {
            sb.append(key);
            sb.append(params.get(key));
        }

        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return sb.toString();
        }
        md.update(sb.toString().getBytes(), 0, sb.toString().length());
        // The signum of 1 makes the digest bytes read as a positive number, so the hex string
        // never starts with a minus sign.
        return new BigInteger(1, md.digest()).toString(16);
    }

    /**
     * Calls flickr.photos.getSizes for the photo and returns the source URL of the first entry
     * labelled Large Square, or Original when fullSize is true; labels compare ignoring case. A
     * missing sizes or size field raises JSONException, and so does a list with no matching label.
     */
    public static String getPhotoUrl(String photoId, boolean fullSize) throws NullPointerException, JSONException
    {
        String stringURL = "https://api.flickr.com/services/rest/?method=flickr.photos.getSizes&api_key=YOUR_FLICKR_API_KEY&format=json&nojsoncallback=1&photo_id=" + photoId;

        String response = HttpTransport.httpGetString(stringURL, null, null);
        JSONObject jsonObj = new JSONObject(response);

        for (int i = 0; i < jsonObj.getJSONObject("sizes").getJSONArray("size").length(); i++)
        {
            JSONObject url_info = jsonObj.getJSONObject("sizes").getJSONArray("size").getJSONObject(i);
            String label = url_info.getString("label");
            if (!fullSize && label.equalsIgnoreCase("Large Square"))
            {
                return url_info.getString("source");
            }
            else
            {
                if (fullSize && label.equalsIgnoreCase("Original"))
                {
                    return url_info.getString("source");
                }
            }
        }
        //should never get here, some flickr sized would always be returned
        throw new JSONException("No sizes dat aavailable for this resource ID");
    }

    /**
     * Reads Flickr's XML upload reply. When the rsp element's stat or status attribute is ok, it
     * takes the text of the photoid child and returns a short link built from the ID's base-58
     * form; otherwise it throws using the err element's msg and code.
     */
    @Override
    public String parseResponse(String response) throws TwitterException
    {
        try
        {

            Document doc;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Entity references stay as reference nodes instead of being replaced by their
            // content.
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(new InputSource(new StringReader(response)));

            String photoId = null;
            NodeList nl = doc.getElementsByTagName("rsp");

            // Success is accepted under either attribute name, stat or status; the comparison is
            // exact and case-sensitive.
            if (((nl.item(0).getAttributes().getNamedItem("stat") != null) && (nl.item(0).getAttributes().getNamedItem("stat").getNodeValue().compareTo("ok") == 0))
                    || ((nl.item(0).getAttributes().getNamedItem("status") != null) && (nl.item(0).getAttributes().getNamedItem("status").getNodeValue()
                            .compareTo("ok") == 0)))
            {
                NodeList subnl = nl.item(0).getChildNodes();
                for (int i = 0; i < subnl.getLength(); i++)
                {
                    Node node = subnl.item(i);
                    {
                        if (node.getNodeName().compareTo("photoid") == 0)
                        {
                            // If several photoid elements appear, the last one wins; if none does,
                            // photoId stays null and Long.parseLong below throws, and the catch
                            // wraps that exception.
                            photoId = node.getFirstChild().getNodeValue();
                        }
                    }
                }
            }
            else
            {
                nl = doc.getElementsByTagName("err");

                int code = Integer.parseInt(nl.item(0).getAttributes().getNamedItem("code").getNodeValue());
                String apiError = nl.item(0).getAttributes().getNamedItem("msg").getNodeValue();

                // This throw is inside the try, so the catch below wraps it as the cause of a new
                // TwitterException.
                throw new TwitterException(apiError, code);
            }
            UCLogger.i("PhotoProvider", "::parseResponse: " + photoId);
            // Example: photo ID 58 encodes to "21", which is appended to the short-link prefix.
            return "https://flic.kr/p/" + FLickrBase58Decoder.encode(Long.parseLong(photoId));
        }
        catch (Exception e)
        {

            //if we can detect an invalid auth token, clear out our old one for next time.
            if (response != null && response.contains("Invalid auth token"))
            {
                UberSocialApplication.getApp().getPrefs().storeFlickrKey("");
            }

            throw new TwitterException(e);
        }
    }

    /**
     * Sends the image and the signed parameters as one multipart POST to the upload endpoint and
     * returns the short link from parseResponse. paramStatus entries are added as request headers.
     * The listener sees 0, then per-chunk percentages, then 100 and onPhotoUploadComplete, all
     * before the reply is parsed.
     */
    @Override
    public String uploadPhoto(TwitterAccount twitterAcct, String photoPath, Activity callingActivity, UberSocialPreferences prefs, Handler innerHandler,
            String status, Map<String, String> paramStatus, OnPhotoUploadListener onPhotoUploadListener) throws TwitterException, IOException, IllegalStateException
    {

        if (onPhotoUploadListener != null)
        {
            onPhotoUploadListener.onProgress(0);
        }

        String response;
        String url = "https://up.flickr.com/services/upload/";
        ConnectionBuilder cb = new ConnectionBuilder(url);
        // Keys are ordered and matched ignoring case, so the signature and the form fields follow
        // the same alphabetical order.
        TreeMap<String, String> parameters = new TreeMap<String, String>(new FlickrTreeMapComparator());
        parameters.put("api_key", api_key);
        String authToken = UberSocialApplication.getApp(callingActivity).getPrefs().getFlickrKey();
        parameters.put("auth_token", authToken);

        parameters.put("format", "json");
        // The signature is computed before api_sig itself is put in the map, so its own value is
        // not hashed into it; the photo part is not covered by the signature.
        parameters.put("api_sig", calculateAPISig(parameters, api_sig));

        //set up the connection
        cb.addHeaders(paramStatus);
        cb.setHttpMethod("POST");
        cb.setChunkLength(2048);// streaming mode enables upload progress detection
        HttpURLConnection conn = cb.create();
        conn.setDoOutput(true);
        conn.setDoInput(true);

        File f;
        try
        {
            // sampleMode is the inherited setting handed to getBitmapToPost; a null bitmap stops
            // the upload before any temp file exists.
            Bitmap bm = PhotoProvider.getBitmapToPost(callingActivity, photoPath, sampleMode);
            UCLogger.d("PhotoProvider", "compressing image...");
            if (bm == null)
            {
                throw new TwitterException("Image preprocessing failed.");
            }
            f = PhotoProvider.saveBitmapToTemporaryJPGFile(callingActivity, bm);
            // The bitmap is recycled once written, because only the JPEG file is streamed.
            bm.recycle();
        }
        catch (OutOfMemoryError e)
        {
            UCLogger.e("PhotoProvider", "", e);
            throw new TwitterException(e.getMessage());
        }

        totalSize = f.length();
        ProgressListener progressListener = new ProgressListener()
        {
            @Override
            public void transferred(long num)
            {
                if (onPhotoUploadListener != null)
                {
                    // Percent of the file written: 512 of 2048 bytes gives 0.25 * 100 = 25.
                    onPhotoUploadListener.onProgress((int) ((float) num / (float) totalSize * 100));
                }
            }
        };
        try
        {
        MultipartBuilder multipartBuilder = new MultipartBuilder(conn, progressListener);
        multipartBuilder.startMultipartMessage();

        // The photo part goes first, and the text fields follow in the comparator's order:
        // api_key, api_sig, auth_token, format.
        multipartBuilder.writePart(f, "photo", "image/jpeg");

        Set<String> set = parameters.keySet();
        for (String key : set)
        {

            multipartBuilder.writePart(parameters.get(key), key);
        }
        multipartBuilder.closeMultipartMessage();
        HttpTransport.HttpReturnCode rc = new HttpTransport.HttpReturnCode();

        rc.setReturncode(conn.getResponseCode());
        rc.setResponse(conn.getResponseMessage());

        // HttpURLConnection's getInputStream throws IOException for a status of 400 or above, so
        // such a reply exits through the finally block without reaching parseResponse.
        response = HttpTransport.getStringFromStream(conn.getInputStream());

        if (onPhotoUploadListener != null)
        {
            onPhotoUploadListener.onProgress(100);
            onPhotoUploadListener.onPhotoUploadComplete("");
        }

        }
        finally
        {
            // The temporary JPEG is removed once the upload ends, whether or not it succeeded.
            f.delete();

            conn.disconnect();
        }
        // Runs after the temp file is deleted and the connection is closed; only the response
        // string is needed.
        return parseResponse(response);
    }

    /**
     * Delegates to the overload above; none of the location arguments is passed along.
     */
    @Override
    public String uploadPhoto(TwitterAccount twitterAcct, String photoPath, Activity callingActivity, UberSocialPreferences prefs, Handler innerHandler,
            String status, Map<String, String> paramStatus, OnPhotoUploadListener onPhotoUploadListener, boolean shouldAttachGeo, double lat, double lon,
            String provider, long accuracy) throws TwitterException, IOException, IllegalStateException
    {

        return this.uploadPhoto(twitterAcct, photoPath, callingActivity, prefs, innerHandler, status, paramStatus, onPhotoUploadListener);
    }

    /**
     * Converts between longs and Flickr's base-58 text. Each character's position in the
     * 58-character alphabet gives its digit value, and the most significant digit comes first.
     */
    public static class FLickrBase58Decoder
    {

        protected static String alphabet = "123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";

        protected static char[] alphabetChars = alphabet.toCharArray();

        protected static int alphabetLength = alphabetChars.length;

        /**
         * Reads digits from the right, adding each character's alphabet index times the current
         * place value, which grows 58-fold per step. Example: "21" gives 0 * 1 + 1 * 58 = 58. An
         * empty string gives 0, and a character not in the alphabet counts as index -1.
         */
        public static long decode(String whole)
        {
            long num = 0;

            long multi = 1;
            while (whole.length() > 0)
            {
                String nextChar = whole.substring(whole.length() - 1);

                num += alphabet.lastIndexOf(nextChar) * multi;

                multi = multi * alphabetLength;

                whole = whole.substring(0, whole.length() - 1);
            }
            return num;

        }

        /**
         * Peels off the lowest digit by division and remainder while the value is at least 58,
         * prepending each character, then prepends the remaining digit if it is non-zero. Example:
         * for 58, div is 1 and mod is 0, giving "1"; the remaining 1 gives "21". Zero or a
         * negative value returns an empty string.
         */
        public static String encode(long num)
        {

            String ret = "";
            while (num >= alphabetLength)
            {

                long div = num / alphabetLength;

                // Equals num % alphabetLength, computed from the quotient already at hand.
                long mod = (num - (alphabetLength * div));

                ret = alphabetChars[(int) mod] + ret;

                num = div;

            }

            if (num > 0)
            {

                ret = alphabetChars[(int) num] + ret;
            }

            return ret;
        }
    }

    /**
     * Orders keys by their lower-cased form; keys that are equal after lower-casing compare as 0,
     * which a TreeMap treats as the same key.
     */
    public static class FlickrTreeMapComparator implements Comparator<String>
    {

        @Override
        public int compare(String s1, String s2)
        {
            return s1.toLowerCase().compareTo(s2.toLowerCase());
        }

    }

}
