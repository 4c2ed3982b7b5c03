/*
 * Uploads a video to Posterous through the upload flow inherited from YFrogVideo, then reads the
 * resulting link out of the XML reply. uploadPhoto picks the endpoint and form fields by whether
 * authorization headers are given. parseResponseOAUTH extracts the text of the first url element.
 */
package com.galvibex.video;

import android.app.Activity;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterException;
import com.galvibex.image.PhotoProvider;
import com.galvibex.helper.UberSocialPreferences;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class PosterousVideo extends YFrogVideo {
	static String TAG = "Posterous";

	protected static String yfrog_POST_URL = "https://posterous.com/api/upload";
	protected static String TWITPIC_UPLOAD_URL_OAUTH = "http://posterous.com/api2/upload.xml";

	public PosterousVideo(TwitterAccount twitteraccount) {
		super(twitteraccount);
	}

	/**
	 * Unlike the YFrogVideo default of true, this service reports that no XML signature is needed.
	 */
	public boolean needXMLSignature() {
		return false;
	}

	public String uploadPhoto(TwitterAccount account, String filename, Activity galvibexActivity, UberSocialPreferences prefs, Handler m, String caption,
			Header[] header, PhotoProvider.OnPhotoUploadListener listener) throws TwitterException, IOException {

		ParcelFileDescriptor is = null;
		Map<String, String> vars;

		// Only content: URIs are accepted; plain file paths are rejected before any stream is
		// opened.
		if (!filename.startsWith("content:"))
			throw new TwitterException("RAW Files not support for video");

		is = getFileDescriptorWithHeroWorkaround(galvibexActivity, filename);

		Log.i(TAG, "Decode URI " + is.describeContents());

		inputstream = new ParcelFileDescriptor.AutoCloseInputStream(is);

		// Without headers, the account's name and password travel as form fields and the
		// api/upload URL is used. With headers, only source and message are sent to the api2
		// endpoint.
		if (header == null) {
			vars = asMap("username", name, "password", password, "source", "galvibex", "message", caption);
		} else {
			vars = asMap("source", "galvibex", "message", caption);
		}

		doUpload(header == null ? yfrog_POST_URL : TWITPIC_UPLOAD_URL_OAUTH, vars, "media", inputstream, "video/3gpp", "video.3gp", header, listener);

		return null;
	}

	public String parseResponseOAUTH(String xmlreponse) {
		String mediaurl = null;
		try {
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			dbfactory.setNamespaceAware(true);
			DocumentBuilder domparser = dbfactory.newDocumentBuilder();
			Document doc = domparser.parse(new InputSource(new StringReader(xmlreponse)));

			// Reads the text of the first url element; a reply without one throws inside the try
			// and surfaces as a TwitterException.
			mediaurl = doc.getElementsByTagName("url").item(0).getFirstChild().getNodeValue();

			Log.i(TAG, "mediaurl: " + mediaurl);
		} catch (Exception e) {
			e.printStackTrace();
			throw new TwitterException(e);
		}
		return mediaurl;
	}

	public String getServiceName() {
		return "Posterous";
	}

}
