/*
 * Holds an application's name, token and status, either set directly or parsed from JSON. The
 * appContents list starts empty and is filled by callers.
 */
package com.velratra.android.models.collegehoops;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UberApplication {
    String name;
    String status;
    String launchDate;
    String client;
    String token;
    String platform;
    public ArrayList<UberAppContents> appContents = new ArrayList<UberAppContents>();

    public UberApplication(String name,String token){
        this.name = name;
        this.token = token;
    }

    /**
     * Status is read from the top level, and name and token from the nested applicationType
     * object; a JSONException leaves the remaining fields null.
     */
    public UberApplication(JSONObject jApplication)  {
        try {
            this.status = jApplication.getString("status");
            JSONObject jApplicationType = jApplication.getJSONObject("applicationType");
            this.name = jApplicationType.getString("name");
            this.token = jApplicationType.getString("token");

        } catch (JSONException e) {

        }
    }
}
