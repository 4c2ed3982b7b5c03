package com.solronex.uberads;

import org.json.JSONObject;

/**
 * One ad as the ad server sent it; toJSON gives it back for storing.
 */
public class UberAd {

    private final JSONObject json;

    UberAd(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJSON() {
        return json;
    }
}
