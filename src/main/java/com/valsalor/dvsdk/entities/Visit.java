/*
 * Keeps the impression id from a visit response's "impid" key; a null object or missing key leaves
 * it null, and tagInfo is not set here.
 */
package com.valsalor.dvsdk.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Visit {

    private static final String IMPRESSION_ID_KEY = "impid";

    private String impressionId;

    public String tagInfo;

    public Visit(JSONObject json) {
        if (json == null)
            return;

        try {
            impressionId = json.getString(IMPRESSION_ID_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getImpressionId() {
        return impressionId;
    }
}
