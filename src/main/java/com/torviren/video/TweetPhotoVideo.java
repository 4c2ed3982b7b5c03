/*
 * Uploads a video from a content URI to one fixed endpoint, sending an API key in every form and
 * the flag isoauth when a header array is supplied. uploadPhoto opens the stream into this class's
 * own inputstream field and passes it, with the fields, to doUpload. parseResponse returns the
 * text of the first MediaUrl element in the XML reply.
 */
package com.torviren.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.EditText;

import com.torviren.GalvibexPreferences;
import com.torviren.misc.TwitterAccount;
import com.torviren.misc.TwitterException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.xml.sax.InputSource;

public class TweetPhotoVideo extends YFrogVideo 
{	
	
	private final String TAG = "TweetPhotoVideo";
	int increment;
	/**
	 * This field hides the parent's field of the same name, so the stream opened by uploadPhoto
	 * here is stored in this field and not in the inherited one.
	 */
	ParcelFileDescriptor.AutoCloseInputStream inputstream;

	private final String UPLOAD_URL = "http://tweetphotoapi.com/api/upload.aspx";
	
	
    protected static final int timeOutMilliSecs = 40 * 1000;
    protected static final int connectTimeOutMilliSecs = 40 * 1000;
    private final String apikey = "YOUR_TWEETPHOTO_API_KEY";
	
	public TweetPhotoVideo(TwitterAccount account)	
	{		
		super(account);	
	}
	
	@Override
	public boolean needXMLSignature() {	
		
		// Returns the same answer as the parent.
		return true;
	}

	@Override
	public String uploadPhoto(String filename, Activity galvibexActivity,
			GalvibexPreferences prefs, Handler handler,
			EditText textMessage, ProgressDialog progressDialog, String caption,
			Header[] header) throws TwitterException, IOException
	{
		Log.i(TAG,"FileUrl: " +filename);
		// Anything that does not start with "content:" is refused with a TwitterException.
		if ( filename.startsWith("content:"))	{	 			 	//File from sdcard

			ParcelFileDescriptor is = getFileDescriptorWithHeroWorkaround(galvibexActivity, filename);
			Log.i(TAG,"Decode URI " + is.describeContents());
			inputstream = new ParcelFileDescriptor.AutoCloseInputStream(is);
		} else {
			throw new TwitterException("RAW Files not support for video");
		}
		
		Map<String, String> vars;
		// Credentials go in the form only when no header array is given. When there is one, it is
		// forwarded to doUpload unchanged.
		if ( header == null )
			vars = asMap("username", name, "password", password,"message",caption,"api_key",apikey);
		else 
			vars = asMap("message",caption,"api_key",apikey,"isoauth", "true");

		// The same URL serves both the credential case and the header case.
		doUpload(UPLOAD_URL, vars,"media",inputstream,"video/3gpp","video.3gp", textMessage,progressDialog,header);
		// Returns null, because the URL only comes from parseResponse.
		return null;
	}


    @Override
    public String parseResponse(String xmlreponse)
    {
	    	try 
	    	{
	    		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
           		dbfactory.setNamespaceAware(true);
           		dbfactory.setExpandEntityReferences(false);
           		DocumentBuilder domparser = dbfactory.newDocumentBuilder();
           		// Given <MediaUrl>X</MediaUrl> this returns "X". A missing MediaUrl element, or
           		// one with no children, dereferences null, and that exception becomes a
           		// TwitterException below.
           		String mediaurl = domparser.parse(new InputSource(new StringReader(xmlreponse)))
           									.getElementsByTagName("MediaUrl")
           									.item(0).getChildNodes().item(0).getNodeValue();
	    		return mediaurl;
	    		
	    	} catch (Exception e) {
	    		throw new TwitterException(e);
	    	} 
    }

	@Override
	public String getServiceName()
	{
		return "TweetPhoto Video";
	}
}
