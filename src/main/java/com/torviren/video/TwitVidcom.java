/*
 * Uploads a video from a content URI to one fixed endpoint and can tag it with coordinates.
 * uploadPhoto opens the inherited inputstream and builds the form fields. It moves header-based
 * authorization into those fields, adds latitude and longitude when the GPS preference is on, and
 * calls doUpload with no header. parseResponse reads the stat attribute of the rsp element: an
 * error reply becomes a TwitterException with its code and message, and otherwise the media_url
 * text is returned.
 */
package com.torviren.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.ImageColumns;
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
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TwitVidcom extends YFrogVideo 
{	

	/**
	 * One endpoint serves both credential uploads and header-based uploads.
	 */
	private String TWIDVIDCOM_POST_URL = "https://im.twitvid.com/api/upload";
	private static final String TAG = "TwitVidcom";

	public TwitVidcom(TwitterAccount account)	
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

		// Paths that are not content URIs are refused before any upload work.
		if ( filename.startsWith("content:"))	{	 			 	//File from sdcard
			ParcelFileDescriptor is = getFileDescriptorWithHeroWorkaround(galvibexActivity, filename);
			inputstream = new ParcelFileDescriptor.AutoCloseInputStream(is);
		} else {
			throw new TwitterException("RAW Files not support for video");
		}
		
		Map<String, String> vars;
		// Without a header array, the user name and password are sent as form fields.
		if ( header == null )
			vars = asMap("message",caption, "username", name, "password", password, "source", "twidroyd");
		else 
		{
			// the OAuth echo headers travel as form fields instead of HTTP headers
			vars = asMap("message",caption, "source", "twidroyd", "x_auth_service_provider",header[0].getValue(),"x_verify_credentials_authorization",header[1].getValue());
			// Cleared so that doUpload receives null and the authorization goes out only as form
			// fields.
			header = null;
		}
		// Coordinates are added only when the GPS preference is enabled. Otherwise the form is
		// sent without them.
		if ( prefs.isEnableGPS() )
		{
			Uri	allTweets = Uri.parse(filename); // URI of the selected media
			
			// The media's own row is looked up first, so stored coordinates take priority over the
			// device's current position.
			Cursor c = galvibexActivity.managedQuery(allTweets, null, null, null, null);
			if (c.getCount() > 0) {
				Log.i(TAG, "Image found in Media Library - using media library data ");
				c.moveToFirst();
				// Copies the LATITUDE and LONGITUDE columns of the first row as strings, exactly
				// as the cursor returns them.
				vars.put("geo_latitude", c.getString(c.getColumnIndex(ImageColumns.LATITUDE)));
				vars.put("geo_longitude", c.getString(c.getColumnIndex(ImageColumns.LONGITUDE)));
			} else {
				Log.i(TAG, "Image NOT found in Media Library - using current location ");
				try {	    								
					LocationManager lm = (LocationManager) galvibexActivity.getSystemService(Context.LOCATION_SERVICE);
					// Falls back to the last known fix from the best enabled provider. If there is
					// no fix, currentLocation is null and the exception is swallowed, so the
					// upload goes ahead without coordinates.
					Location currentLocation = 
						lm.getLastKnownLocation(lm.getBestProvider(new Criteria(), true));	    							    			   								
						// A latitude of 52.5 becomes the field value "52.5".
						vars.put("geo_latitude", new Double(currentLocation.getLatitude()).toString());
						vars.put("geo_longitude", new Double(currentLocation.getLongitude()).toString());
				} catch (Exception e1) {	    								
					// DO nothing
				}
			}
		}
		doUpload(TWIDVIDCOM_POST_URL, vars,"media",inputstream,"video/3gpp","video.3gp", textMessage,progressDialog,header);
		// Returns null, because the URL is only known after parseResponse.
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
			String mediaurl = null;
			Document doc = domparser.parse(new InputSource(new StringReader(xmlreponse)));

			NodeList rsp_elem = doc.getElementsByTagName("rsp");
			
 			// Any stat value other than exactly "ok" is treated as an error reply.
 			if (rsp_elem.item(0).getAttributes().getNamedItem("stat").getNodeValue().compareTo("ok") != 0) 
 			{	
 				NodeList elem = doc.getElementsByTagName("err");
 				// For <err code="1001" msg="Invalid"/> this throws a TwitterException carrying
 				// "Invalid" and 1001. A non-numeric code raises NumberFormatException instead.
 				// Both exceptions end up in the catch below.
 				int code = Integer.parseInt(elem.item(0).getAttributes().getNamedItem("code").getNodeValue());
 				throw new TwitterException(elem.item(0).getAttributes().getNamedItem("msg").getNodeValue(),code);
 			} else {
 				NodeList elem = rsp_elem.item(0).getChildNodes();
 				// Scans the direct children of the first rsp element. If several media_url
 				// children exist the last one wins, and if there is none null is returned.
 				for (int i=0; i<elem.getLength(); i++) {
 					if (elem.item(i).getNodeName().compareTo("media_url") == 0) {
 						mediaurl = elem.item(i).getFirstChild().getNodeValue();
 					}
 				}
 			}
	    	return mediaurl;
		} catch (Exception e) {
			// This also re-wraps the TwitterException thrown above for an error reply.
			throw new TwitterException(e);
		} 
	}
	
	@Override
	public String getServiceName()
	{
		return "TwidVidcom";		
	}
}
