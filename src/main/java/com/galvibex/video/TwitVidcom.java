/*
 * Uploads a video to TwitVid, optionally tagging it with coordinates, and parses the service's
 * rsp/err XML reply. With OAuth headers, the credentials are moved into form fields and the
 * request is sent without headers. When GPS is enabled in preferences, coordinates come from the
 * media store row for the URI, or else from the device's last known location.
 */
package com.galvibex.video;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;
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

public class TwitVidcom extends YFrogVideo {
	private final static String TAG = "TwitVidcom";

	/**
	 * Used for both credential styles, since the OAuth details travel in the form.
	 */
	private String TWIDVIDCOM_POST_URL = "https://im.twitvid.com/api/upload";

	public TwitVidcom(TwitterAccount twitteraccount) {
		super(twitteraccount);
	}

	public boolean needXMLSignature() {
		return false;
	}

	public String uploadPhoto(TwitterAccount account, String filename, Activity galvibexActivity, UberSocialPreferences prefs, Handler m, String caption,
			Header[] header, PhotoProvider.OnPhotoUploadListener listener) throws TwitterException, IOException {

		ParcelFileDescriptor is = null;
		Map<String, String> vars;

		if (!filename.startsWith("content:"))
			throw new TwitterException("RAW Files not support for video");

		is = getFileDescriptorWithHeroWorkaround(galvibexActivity, filename);

		inputstream = new ParcelFileDescriptor.AutoCloseInputStream(is);

		if (header == null) {
			vars = asMap("message", caption, "username", name, "password", password, "source", "twidroyd");
		} else {
			vars = asMap("message", caption, "source", "twidroyd");

			// The headers array must hold at least two entries: the first value names the service
			// provider and the second carries the authorization.
			vars.put("x_auth_service_provider", header[0].getValue());
			vars.put("x_verify_credentials_authorization", header[1].getValue());
			// credentials travel as form fields, so the upload itself is sent unsigned
			header = null;
		}

		if (prefs.isEnableGPS()) {
			Uri allTweets = Uri.parse(filename);
			// Looks up the content URI in the media store; a row found there supplies its stored
			// latitude and longitude as strings.
			Cursor c = galvibexActivity.managedQuery(allTweets, null, null, null, null);
			if (c.getCount() > 0) {
				Log.i(TAG, "Image found in Media Library - using media library data ");

				c.moveToFirst();
				vars.put("geo_latitude", c.getString(c.getColumnIndex(Images.Media.LATITUDE)));
				vars.put("geo_longitude", c.getString(c.getColumnIndex(Images.Media.LONGITUDE)));
			} else {
				Log.i(TAG, "Image NOT found in Media Library - using current location ");

				try {
					LocationManager lm = (LocationManager) galvibexActivity.getSystemService(Context.LOCATION_SERVICE);

					// Falls back to the last fix from the best enabled provider; if there is none
					// or anything fails, the exception is swallowed and the upload goes ahead
					// without geo fields.
					Location currentLocation = lm.getLastKnownLocation(lm.getBestProvider(new Criteria(), true));
					vars.put("geo_latitude", (new Double(currentLocation.getLatitude())).toString());
					vars.put("geo_longitude", (new Double(currentLocation.getLongitude())).toString());
				} catch (Exception e) {
				}
			}

		}

		doUpload(TWIDVIDCOM_POST_URL, vars, "media", inputstream, "video/3gpp", "video.3gp", header, listener);

		return null;
	}

	public String parseResponse(String xmlreponse) {
		String mediaurl = null;
		try {
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			dbfactory.setNamespaceAware(true);
			DocumentBuilder domparser = dbfactory.newDocumentBuilder();
			Document doc = domparser.parse(new InputSource(new StringReader(xmlreponse)));
			NodeList rsp_elem = doc.getElementsByTagName("rsp");

			// A stat other than ok turns the err element's code and msg into a TwitterException;
			// it is thrown inside the try, so the catch below wraps it again.
			if (0 != rsp_elem.item(0).getAttributes().getNamedItem("stat").getNodeValue().compareTo("ok")) {
				NodeList elem = doc.getElementsByTagName("err");
				int code = Integer.parseInt(elem.item(0).getAttributes().getNamedItem("code").getNodeValue());
				throw new TwitterException(elem.item(0).getAttributes().getNamedItem("msg").getNodeValue(), code);
			}

			NodeList elem = rsp_elem.item(0).getChildNodes();
			// Scans the direct children of rsp; if several media_url elements exist the last one
			// wins, and with none the result stays null.
			for (int i = 0; i < elem.getLength(); i++) {
				if (0 == elem.item(i).getNodeName().compareTo("media_url")) {
					mediaurl = elem.item(i).getFirstChild().getNodeValue();
				}
			}
		} catch (Exception e) {
			throw new TwitterException(e);
		}
		return mediaurl;
	}

	public String getServiceName() {
		return "TwidVidcom";
	}

}
