/*
 * Uploads a video picked through a content URI, reusing the parent's stream handling and upload
 * call and changing only the endpoint, the form fields and how the reply is read. uploadPhoto
 * fills the inherited inputstream and passes it to doUpload. The reply from the header-based
 * endpoint is read by parseResponseOAUTH, which returns the text of the first url element.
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

public class PosterousVideo extends YFrogVideo 
{	
	
	/**
	 * Used when header is null, in which case the form also carries the user name and password.
	 */
	protected static String yfrog_POST_URL = "https://posterous.com/api/upload";
	/**
	 * Used when a header array is given, in which case the form carries no credentials.
	 */
	protected static String TWITPIC_UPLOAD_URL_OAUTH = "http://posterous.com/api2/upload.xml";
	static String TAG = "Posterous";
	public PosterousVideo(TwitterAccount account)	
	{		
		super(account);	
		
	}
	
	
	@Override
	public boolean needXMLSignature() {	
		// Returns false, overriding the parent's true.
		return false;
	}
	@Override
	public String uploadPhoto(String filename, Activity galvibexActivity,
			GalvibexPreferences prefs, Handler handler,
			EditText textMessage, ProgressDialog progressDialog, String caption,
			Header[] header) throws TwitterException, IOException
	{
		
		// Only content URIs are accepted. A plain path such as "/sdcard/a.3gp" throws a
		// TwitterException before any network work starts.
		if ( filename.startsWith("content:"))	{	 			 	//File from sdcard

			ParcelFileDescriptor is = getFileDescriptorWithHeroWorkaround(galvibexActivity, filename);
			Log.i(TAG,"Decode URI " + is.describeContents());

			inputstream = new ParcelFileDescriptor.AutoCloseInputStream(is);
		} else {
			throw new TwitterException("RAW Files not support for video");
		}
		
		Map<String, String> vars;
		if ( header == null )
			vars = asMap("username", name, "password", password, "source", "galvibex","message",caption);
		else 
			vars = asMap("source", "galvibex","message",caption);
		
		doUpload((header==null)?yfrog_POST_URL:TWITPIC_UPLOAD_URL_OAUTH, vars,"media",inputstream,"video/3gpp","video.3gp", textMessage,progressDialog,header);
		// Always returns null, because the media URL only comes later from the reply.
		return null;
	}
	


	@Override
	public String parseResponseOAUTH(String xmlreponse)
	{
		try 
		{
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();	 	
			dbfactory.setNamespaceAware(true);
			dbfactory.setExpandEntityReferences(false);
			DocumentBuilder domparser = dbfactory.newDocumentBuilder();
			// For a reply containing <url>X</url> this returns "X". If there is no url element,
			// item(0) is null and the resulting NullPointerException is wrapped below.
			String mediaurl = domparser.parse(new InputSource(new StringReader(xmlreponse)))
	 	.getElementsByTagName("url").item(0).getFirstChild().getNodeValue();

			Log.i(TAG,"mediaurl: " + mediaurl);
		return mediaurl;
		
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including parser setup, prints its stack trace and then surfaces as a
			// TwitterException.
			throw new TwitterException(e);
		} 
	}

	
	@Override
	public String getServiceName()
	{
		return "Posterous";
	}
}
