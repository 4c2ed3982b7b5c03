/*
 * Uploads a 3GPP video to TweetPhoto using the YFrogVideo upload flow, sending an API key with
 * every request, and pulls the media link from the MediaUrl element of the XML reply.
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
import org.xml.sax.InputSource;

public class TweetPhotoVideo extends YFrogVideo {
	int increment;
	/**
	 * Declares its own inputstream, hiding the inherited field of the same name; uploadPhoto here
	 * assigns this one.
	 */
	ParcelFileDescriptor.AutoCloseInputStream inputstream;

	private final String TAG = "TweetPhotoVideo";

	private final String UPLOAD_URL = "https://tweetphotoapi.com/api/upload.aspx";
	
	private final String apikey = "YOUR_TWEETPHOTO_API_KEY";
	
	public TweetPhotoVideo(TwitterAccount twitteraccount) {
		super(twitteraccount);
	}

	@Override
	public boolean needXMLSignature() {
		return true;
	}

	
	@Override
	public String uploadPhoto(TwitterAccount account, String filename, Activity galvibexActivity, UberSocialPreferences prefs, Handler m, String caption,
			Header[] header, PhotoProvider.OnPhotoUploadListener listener) throws TwitterException, IOException {

		ParcelFileDescriptor is = null;
		Map<String, String> vars;

		Log.i(TAG, "FileUrl: " + filename );
		
		// Non-content URIs are refused with a TwitterException before any descriptor is opened.
		if (!filename.startsWith("content:"))
				throw new TwitterException("RAW Files not support for video");
		
		is = getFileDescriptorWithHeroWorkaround(galvibexActivity, filename);

		Log.i(TAG, "Decode URI " + is.describeContents());

		inputstream = new ParcelFileDescriptor.AutoCloseInputStream(is);

		// Without headers, name and password go as form fields; with headers, isoauth marks the
		// request as OAuth instead. Both variants post to the same UPLOAD_URL.
		if (header == null) {
			vars = asMap("username", name, "password", password, "message", caption, "api_key", apikey);
		} else {
			vars = asMap("message", caption, "api_key", apikey, "isoauth", "true");
		}

		doUpload(UPLOAD_URL, vars, "media", inputstream, "video/3gpp", "video.3gp", header, listener);

		return null;
	}

	public String parseResponse(String xmlreponse) {
		try {

			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			dbfactory.setNamespaceAware(true);
			DocumentBuilder domparser = dbfactory.newDocumentBuilder();
			// Takes the first child text of the first MediaUrl element; a missing element or
			// malformed XML is wrapped in a TwitterException.
			String mediaurl = domparser.parse(new InputSource(new StringReader(xmlreponse))).getElementsByTagName("MediaUrl").item(0).getChildNodes().item(0)
					.getNodeValue();

			return mediaurl;

		} catch (Exception e) {
			throw new TwitterException(e);
		}
	}

	@Override
	public String getServiceName() {
		return "TweetPhoto Video";
	}
	
}
