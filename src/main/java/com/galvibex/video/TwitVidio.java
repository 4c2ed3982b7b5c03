/*
 * Uploads a video to vid.ly with the account name and password as form fields, then parses the
 * response/error XML reply for its url. It inherits needXMLSignature from YFrogVideo, which
 * returns true.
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
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TwitVidio extends YFrogVideo {
	private static final String TAG = "TwitVideoApi";

	/**
	 * Endpoint used for every upload this class makes.
	 */
	private final String TwitVidioUrl = "https://api.vid.ly/0.1/upload.xml";

	public TwitVidio(TwitterAccount twitteraccount) {
		super(twitteraccount);
	}

	public String uploadPhoto(TwitterAccount account, String filename, Activity galvibexActivity, UberSocialPreferences prefs, Handler m, String caption,
			Header[] header, PhotoProvider.OnPhotoUploadListener listener) throws TwitterException, IOException {

		ParcelFileDescriptor is = null;
		Map<String, String> vars;

		Log.i(TAG, "FileUrl: " + filename);

		// Plain file paths are rejected; only content: URIs can be opened here.
		if (!filename.startsWith("content:"))
			throw new TwitterException("RAW Files not support for video");

		is = getFileDescriptorWithHeroWorkaround(galvibexActivity, filename);

		Log.i(TAG, "Decode URI " + is.describeContents());

		inputstream = new ParcelFileDescriptor.AutoCloseInputStream(is);

		// Credentials are always sent in the form; the header argument is ignored and doUpload
		// receives null.
		vars = asMap("username", name, "password", password, "source", "twidroyd");
		vars.put("message", caption);

		doUpload(TwitVidioUrl, vars, "media", inputstream, "video/3gpp", "video.3gp", null, listener);

		return null;
	}

	public String parseResponse(String xmlreponse) {
		String mediaurl = null;

		try {
			Log.i(TAG, xmlreponse);
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			dbfactory.setNamespaceAware(true);
			DocumentBuilder domparser = dbfactory.newDocumentBuilder();
			Document doc = domparser.parse(new InputSource(new StringReader(xmlreponse)));

			NodeList rsp_elem = doc.getElementsByTagName("response");
			// A status attribute other than ok raises a TwitterException built from the error
			// element's code and msg; the catch below wraps it again.
			if (0 != rsp_elem.item(0).getAttributes().getNamedItem("status").getNodeValue().compareTo("ok")) {
				NodeList elem = doc.getElementsByTagName("error");
				// A non-numeric code makes parseInt throw, which the same catch also wraps.
				int code = Integer.parseInt(elem.item(0).getAttributes().getNamedItem("code").getNodeValue());

				throw new TwitterException(elem.item(0).getAttributes().getNamedItem("msg").getNodeValue(), code);
			}

			NodeList elem = rsp_elem.item(0).getChildNodes();
			// Keeps the text of the last url child of response; if there is none, the method
			// returns null.
			for (int i = 0; i < elem.getLength(); i++) {
				if (0 == elem.item(i).getNodeName().compareTo("url")) {
					mediaurl = elem.item(i).getFirstChild().getNodeValue();
				}
			}

			Log.i(TAG, "::parseResponse: " + mediaurl);

		} catch (Exception e) {
			throw new TwitterException(e);
		}

		return mediaurl;
	}

	@Override
	public String getServiceName() {
		return "Vid.ly";
	}

}
