/*
 * Turns a JSON embed description into a preview map. "image" comes from thumbnail_url, and when
 * type is "video", "html" is the src attribute of the first iframe in the JSON's html markup. It
 * returns null for null input, or when the JSON has neither a thumbnail nor type "video".
 */
package com.galvibex.fragments.preview.vine;

import com.solronex.helper.util.JsonUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VideoUrlFetcher {

	public VideoUrlFetcher() {
	}

	public HashMap<String, Object> fetch(String jsonInput)
			throws XmlPullParserException, IOException {
		HashMap<String, Object> map = null;

		if (jsonInput != null) {
			try {
				// Any exception from parsing or reading fields is printed and swallowed, and the
				// map built up to that point is returned.
				JSONObject json = new JSONObject(jsonInput);
				String thumbnail = JsonUtils.jsonGet("thumbnail_url", json);
				if (thumbnail != null) {
					map = new HashMap<>();
					map.put("image", thumbnail);
				}
				String type = JsonUtils.jsonGet("type", json);
				// A "video" type creates the map even without a thumbnail, so the result can be an
				// empty, non-null map.
				if (type != null && type.equals("video")) {
					if (map == null) {
						map = new HashMap<>();
					}
					String html = JsonUtils.jsonGet("html", json);
					if (html != null) {

						XmlPullParserFactory factory = XmlPullParserFactory
								.newInstance();
						factory.setNamespaceAware(true);
						XmlPullParser xpp = factory.newPullParser();
						StringReader sr = new StringReader(html);
						try {
							xpp.setInput(sr);
							// The iframe is located with Jsoup on the same markup; errors here are
							// swallowed without clearing entries already in the map.
							Document doc = Jsoup.parse(html);

							if (doc != null) {
								Element refEl = doc.getElementsByTag("iframe")
										.first();
								if (refEl != null) {
									String ref = refEl.attr("src");
									if (ref != null) {
										map.put("html", ref);
									}
								}
							}

						} catch (Exception e) {
						} finally {
							sr.close();
						}
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return map;
	}
}
