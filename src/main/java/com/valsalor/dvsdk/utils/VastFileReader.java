package com.valsalor.dvsdk.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the DV parameters out of a VAST document: the query string of each tracking URL, keyed by
 * its event ("start", "pause", "firstQuartile", ...), and of the impression whose id is "DV_TAG".
 */
public class VastFileReader {

    /**
     * The first URL of each key counts. A document that cannot be read gives the entries found
     * up to that point.
     */
    public static Map<String, String> GetVastUrlParams(InputStream vastContent) {
        Map<String, String> params = new HashMap<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(vastContent, null);
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("Tracking".equals(parser.getName())) {
                        key = parser.getAttributeValue(null, "event");
                    } else if ("Impression".equals(parser.getName())) {
                        key = parser.getAttributeValue(null, "id");
                    } else {
                        key = null;
                    }
                } else if (event == XmlPullParser.TEXT && key != null) {
                    String url = parser.getText().trim();
                    int query = url.indexOf('?');
                    if (query >= 0 && !params.containsKey(key)) {
                        params.put(key, url.substring(query + 1));
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    key = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }
}
