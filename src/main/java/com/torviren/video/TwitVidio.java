/*
 * Uploads a video from a content URI to one fixed endpoint, always authenticating with the user
 * name and password in the form. uploadPhoto ignores its header argument and passes a null header
 * to doUpload. parseResponse checks the status attribute of the response element and either throws
 * with the error element's code and message or returns the text of a url child.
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
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TwitVidio extends YFrogVideo 
{
	private static final String TAG = "TwitVideoApi";
	private final String TwitVidioUrl = "https://api.vid.ly/0.1/upload.xml";
	
	public TwitVidio(TwitterAccount account)
	{		
		super(account);		
	}

	@Override
	public String uploadPhoto(String FileUrl,Activity thread, GalvibexPreferences prefs,Handler httpHandler,EditText statusEditText2, ProgressDialog progress,String message, Header[] header)
		throws IOException,TwitterException
	{		
		// Always null, so the header parameter never reaches doUpload.
		Header [] null_header = null;
		Log.i(TAG,"FileUrl: " +FileUrl);
		// Only content URIs are accepted, and other paths throw before anything is read.
		if ( FileUrl.startsWith("content:"))	{	 			 	//File from sdcard
		
			ParcelFileDescriptor is = getFileDescriptorWithHeroWorkaround(thread, FileUrl);
			Log.i(TAG,"Decode URI " + is.describeContents());

			inputstream = new ParcelFileDescriptor.AutoCloseInputStream(is);
		} else {
			throw new TwitterException("RAW Files not support for video");
		}					
		// Credentials are always included, even when a header array was passed in.
		Map<String, String> vars = asMap("username", name, "password", password,  "source", "twidroyd");
    	// Added after asMap, so the map that asMap returns must accept put.
    	vars.put("message",message);
		doUpload(TwitVidioUrl,vars,"media",inputstream,"video/3gpp","video.3gp",statusEditText2 ,progress,null_header);

		// Returns null, because the media URL is read later by parseResponse.
		return null;
	}
	
    @Override
    public String parseResponse(String xmlreponse)
    {
    	try 
    	{    		
    		// The raw reply is logged in full before it is parsed.
    		Log.i(TAG,xmlreponse);
    		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();	 	
    		dbfactory.setNamespaceAware(true);
    		dbfactory.setExpandEntityReferences(false);
    		DocumentBuilder domparser = dbfactory.newDocumentBuilder();
			String mediaurl = null;
			Document doc = domparser.parse(new InputSource(new StringReader(xmlreponse)));

			NodeList rsp_elem = doc.getElementsByTagName("response");
			
 			// Only the exact status "ok" counts as success. A missing response element or status
 			// attribute causes a NullPointerException, which is wrapped below.
 			if (rsp_elem.item(0).getAttributes().getNamedItem("status").getNodeValue().compareTo("ok") != 0) 
 			{	
 				NodeList elem = doc.getElementsByTagName("error");
 				int code = Integer.parseInt(elem.item(0).getAttributes().getNamedItem("code").getNodeValue());
 				// For <error code="5" msg="Bad"/> this throws a TwitterException with "Bad" and 5,
 				// which the catch below then wraps again.
 				throw new TwitterException(elem.item(0).getAttributes().getNamedItem("msg").getNodeValue(),code);
 			} else {
 				NodeList elem = rsp_elem.item(0).getChildNodes();
 				// Only direct children named url are checked. The last one found wins, and null is
 				// returned if there is none.
 				for (int i=0; i<elem.getLength(); i++) {
 					if (elem.item(i).getNodeName().compareTo("url") == 0) {
 						mediaurl = elem.item(i).getFirstChild().getNodeValue();
 					}
 				}
 			}
	    	Log.i(TAG,"::parseResponse: " + mediaurl);
	    	return mediaurl;
    	} catch (Exception e) {
    		throw new TwitterException(e);
    	} 
    }

	@Override
	public String getServiceName()
	{
		return "Vid.ly";		
	}
}
