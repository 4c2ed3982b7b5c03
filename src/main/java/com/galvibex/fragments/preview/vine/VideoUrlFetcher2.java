/*
 * Parses the downloaded embed page into a preview map. "image" is the src of the first element
 * with class "thumbnail", and "html" is the URL the page came from. It returns null for null
 * input.
 */
package com.galvibex.fragments.preview.vine;

import android.net.Uri;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VideoUrlFetcher2 {

	public VideoUrlFetcher2() {
	}

	public HashMap<String, Object> fetch(String html, Uri orginalUrl)
			throws XmlPullParserException, IOException {
		HashMap<String, Object> map = null;

		if (html != null) {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			StringReader sr = new StringReader(html);
			try {
				xpp.setInput(sr);
				Document doc = Jsoup.parse(html);

				Element el = doc.getElementsByClass("thumbnail").first();
				if (el != null) {
					String img = el.attr("src");
					if (img != null) {
						map = new HashMap<>();
						map.put("image", img);
					}
				}

                // The map is created here even with no thumbnail, so that the "html" entry is
                // still added.
                if (map == null) {
					map = new HashMap<>();
				}
				// The caller's Uri is stored as is, e.g. the ".../embed/simple" address that
				// UrlFetcher downloaded.
				map.put("html", orginalUrl.toString());

			} catch (Exception e) {
			} finally {
				sr.close();
			}
		}
		return map;
	}
}
