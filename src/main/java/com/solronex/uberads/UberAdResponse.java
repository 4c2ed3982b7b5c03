package com.solronex.uberads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad server's answer: the ads in its "ads" array, none when it has no such array.
 */
public class UberAdResponse {

    private final List<UberAd> ads = new ArrayList<UberAd>();

    public static UberAdResponse fromJSON(JSONObject json) throws JSONException {
        UberAdResponse response = new UberAdResponse();
        JSONArray ads = json.optJSONArray("ads");
        if (ads != null) {
            for (int i = 0; i < ads.length(); i++) {
                response.ads.add(new UberAd(ads.getJSONObject(i)));
            }
        }
        return response;
    }

    public List<UberAd> getAds() {
        return ads;
    }
}
