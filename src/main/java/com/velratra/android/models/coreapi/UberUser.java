/*
 * Parses a user's account fields and the nested userDemographicType object (date of birth, gender,
 * zip code) from JSON.
 */
package com.velratra.android.models.coreapi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UberUser {
    public String email;
    public String zipCode;
    public String gender;
    public Date dateOfBirth;
    String screenName;
    long twitterId;
    final SimpleDateFormat dobFormatter = new SimpleDateFormat("yyyy/MM/dd");

    /**
     * A date that does not match yyyy/MM/dd is caught by its own handler, so gender and zipCode
     * are still read. Any JSONException stops parsing and leaves the later fields null or 0.
     */
    public UberUser(JSONObject jScreen)  {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        try {
            this.email = jScreen.getString("email");
            this.twitterId = jScreen.getLong("twitterId");
            this.screenName = jScreen.getString("screenName");

            JSONObject jDemo = jScreen.getJSONObject("userDemographicType");
            try {
                this.dateOfBirth = sdf.parse(jDemo.getString("dateOfBirth"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            this.gender = jDemo.getString("gender");
            this.zipCode = jDemo.getString("zipCode");
        } catch (JSONException e) {

        }
    }
}
