/*
 * Holds the settings a bootstrap JSON response carries and reads them once, in the constructor,
 * from short keys into typed fields that the getters then expose. Parsing runs key by key inside
 * one try block, so the first required key that is missing or has the wrong type stops it and
 * leaves every later field at its default. The optional values (location refresh, session end
 * time, content descriptions) read as 0 or are skipped when absent. The nested function-name
 * object is handed to BootstrapDataJsApiFunctions, which parses it the same way. After
 * construction only the session end time can be changed.
 */
package com.valsalor.dvsdk.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BootstrapData {

    private static final String TPS_DNS_NAME_KEY = "a";

    private static final String JS_RESPONSE_KEY = "js";

    private static final String JS_INTERVAL_KEY = "hi";
    private static final String JS_INTERVAL_RETRY_COUNT_KEY = "hir";

    private static final String LOCATION_MINIMUM_REFRESH_MINUTES = "lmrm";

    private static final String SESSION_ID_KEY = "sessid";
    private static final String SESSION_END_TIME_KEY = "set";

    private static final String MODE_DESCRIPTION_KEY = "mod";

    private static final String FEATURE_BITS_KEY = "fb";
    public static final String FEATURE_BIT_ERROR_REPORTING = "errfb";

    private static final String MAX_ERROR_REPORTING = "err";

    private static final String JS_FUNCTION_NAMES_KEY = "jse";

    private static final String VIEWABILITY_INTERVAL_KEY = "vi";
    private static final String CONTENT_DESCRIPTION_KEY = "cd";

	/**
	 * Each field carries the same key its manual parse uses, so a Gson mapping of this class reads
	 * and writes the same JSON names.
	 */
	@SerializedName(TPS_DNS_NAME_KEY)
	private String tpsDnsName;

	@SerializedName(JS_RESPONSE_KEY)
	private String jsResponse;

	@SerializedName(JS_INTERVAL_KEY)
	private long jsInterval;

	@SerializedName(JS_INTERVAL_RETRY_COUNT_KEY)
	private int jsRetryCount;

    @SerializedName(LOCATION_MINIMUM_REFRESH_MINUTES)
    private int locationMinimumRefreshTime;

	@SerializedName(SESSION_ID_KEY)
	private String sessionId;

    @SerializedName(SESSION_END_TIME_KEY)
    private long sessionEndTime;

	@SerializedName(MODE_DESCRIPTION_KEY)
	private ModeDefinition modeValue;

	@SerializedName(FEATURE_BITS_KEY)
	private ArrayList<String> featureBits;

    @SerializedName(MAX_ERROR_REPORTING)
    private int maxErrorReporting;

    @SerializedName(JS_FUNCTION_NAMES_KEY)
    private BootstrapDataJsApiFunctions bootstrapDataJsApiFunctions;

    @SerializedName(VIEWABILITY_INTERVAL_KEY)
    private long viewabilityInterval;

    @SerializedName(CONTENT_DESCRIPTION_KEY)
    private ArrayList<String> contentDescriptions;


    /**
     * A null object returns at once and leaves every field null or 0, contentDescriptions
     * included. A non-null one always gets a non-null, possibly empty, contentDescriptions list,
     * because the list is created before parsing can fail.
     */
    public BootstrapData(JSONObject json) {
        if (json == null)
            return;

        contentDescriptions = new ArrayList<>();

        try {
            // getString, getLong, getInt and getJSONObject throw JSONException on a missing key,
            // so these reads act as required; for example, a response without "hi" keeps
            // jsInterval and everything read after it at 0 or null.
            jsResponse = json.getString(JS_RESPONSE_KEY);
            tpsDnsName = json.getString(TPS_DNS_NAME_KEY);
            sessionId = json.getString(SESSION_ID_KEY);
            viewabilityInterval = json.getLong(VIEWABILITY_INTERVAL_KEY);
            jsInterval = json.getLong(JS_INTERVAL_KEY);
            jsRetryCount = json.getInt(JS_INTERVAL_RETRY_COUNT_KEY);
            // optInt and optLong give 0 when the key is absent, so these two reads never abort the
            // parse.
            locationMinimumRefreshTime = json.optInt(LOCATION_MINIMUM_REFRESH_MINUTES);
            JSONArray jsonArray = json.getJSONArray(FEATURE_BITS_KEY);
            if (jsonArray != null && jsonArray.length() > 0) {
                featureBits = new ArrayList<String>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    featureBits.add(jsonArray.getString(i));
                }
            }
            maxErrorReporting = json.getInt(MAX_ERROR_REPORTING);
            modeValue = ModeDefinition.fromString(json.getString(MODE_DESCRIPTION_KEY));
            sessionEndTime = json.optLong(SESSION_END_TIME_KEY);
            JSONObject bootstrapDataJsApiFunctionsJsonObject = json.getJSONObject(JS_FUNCTION_NAMES_KEY);
            bootstrapDataJsApiFunctions = new BootstrapDataJsApiFunctions(bootstrapDataJsApiFunctionsJsonObject);

            // The content-description array is optional: optJSONArray yields null when it is
            // absent, which leaves the list empty.
            JSONArray contentDescriptionsArray = json.optJSONArray(CONTENT_DESCRIPTION_KEY);
            if (contentDescriptionsArray != null) {
                for (int i = 0; i < contentDescriptionsArray.length(); i++) {
                    contentDescriptions.add(contentDescriptionsArray.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean containsFeatureBit(String featureBit) {
        // featureBits stays null when the response has no feature bits
        return featureBits != null && featureBits.contains(featureBit);
    }

    public BootstrapDataJsApiFunctions getBootstrapDataJsApiFunctions() {
        return bootstrapDataJsApiFunctions;
    }

    /**
     * The getters hand out the internal lists themselves, so changes a caller makes to them show
     * up in this object.
     */
    public ArrayList<String> getContentDescriptions() { return contentDescriptions; }

    public ArrayList<String> getFeatureBits() {
        return featureBits;
    }

    public long getJsInterval() {
        return jsInterval;
    }

    public String getJsResponse() {
        return jsResponse;
    }

    public int getJsRetryCount() {
        return jsRetryCount;
    }

    public int getLocationMinimumRefreshTime() {
        return locationMinimumRefreshTime;
    }

    public int getMaxErrorReporting() {
        return maxErrorReporting;
    }

    public ModeDefinition getMode() {
        return modeValue;
    }

    public long getSessionEndTime() {
        return sessionEndTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTpsDnsName() {
        return tpsDnsName;
    }

    public long getViewabilityInterval() {
        return viewabilityInterval;
    }

    public void setSessionEndTime(long sessionEndTime) {
        this.sessionEndTime = sessionEndTime;
    }
}
