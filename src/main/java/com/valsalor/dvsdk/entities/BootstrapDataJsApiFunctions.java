/*
 * Holds five function-name strings read from the nested bootstrap object, one per short key, each
 * exposed through a getter. The constructor reads them in a fixed order inside one try block, so a
 * missing key stops the parse there. Without "infq", which is read first, all five stay null, and
 * a null object leaves them null as well.
 */
package com.valsalor.dvsdk.entities;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class BootstrapDataJsApiFunctions {

    private static final String GET_IMPRESSION_ID_KEY = "gimp";
    private static final String ADD_COMPANION_ID_KEY = "comp";
    private static final String GET_TAG_INFO_KEY = "inf";
    private static final String GET_TAG_INFO_QUERY_KEY = "infq";
    private static final String FIRE_SDK_RENDERED_KEY = "fipx";

    /**
     * The annotations name the same keys the constructor reads, for a Gson mapping of the class.
     */
    @SerializedName(GET_IMPRESSION_ID_KEY)
    private String getImpressionIdFunction;

    @SerializedName(ADD_COMPANION_ID_KEY)
    private String addCompanionIdFunction;

    @SerializedName(GET_TAG_INFO_KEY)
    private String getTagInfoFunction;

    @SerializedName(GET_TAG_INFO_QUERY_KEY)
    private String getTagInfoQueryFunction;

    @SerializedName(FIRE_SDK_RENDERED_KEY)
    private String fireSdkRenderedFunction;


    public BootstrapDataJsApiFunctions(JSONObject json) {
        if (json == null)
            return;

        try {
            getTagInfoQueryFunction = json.getString(GET_TAG_INFO_QUERY_KEY);
            getImpressionIdFunction = json.getString(GET_IMPRESSION_ID_KEY);
            addCompanionIdFunction = json.getString(ADD_COMPANION_ID_KEY);
            getTagInfoFunction = json.getString(GET_TAG_INFO_KEY);
            fireSdkRenderedFunction = json.getString(FIRE_SDK_RENDERED_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAddCompanionIdFunction() {
        return addCompanionIdFunction;
    }

    public String getFireSdkRenderedFunction() { return fireSdkRenderedFunction; }

    public String getGetImpressionIdFunction() {
        return getImpressionIdFunction;
    }

    public String getGetTagInfoFunction() {
        return getTagInfoFunction;
    }

    /**
     * Returns the value read from the "infq" key, the same string the field holds.
     */
    public String getGetTagInfoQueryKey() {
        return getTagInfoQueryFunction;
    }
}
