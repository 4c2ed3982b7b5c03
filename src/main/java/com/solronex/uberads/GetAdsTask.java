/*
 * Fetches ad data with a GET request and stores the first ad it returns. doInBackground builds the
 * connection from the caller's parameter map, reads the body only on HTTP 200 and parses it into
 * an UberAdResponse. onPostExecute then records the check time in the app preferences and writes
 * the first ad through AdUtils.
 */
package com.solronex.uberads;

import android.text.TextUtils;

import com.galvibex.UberSocialApplication;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.ConnectionBuilder;
import com.solronex.net.HttpTransport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAdsTask extends AsyncTask<Map<String, String>, Void, UberAdResponse>{

    public static final String TAG = "GetAdsTask";

    @Override
    protected UberAdResponse doInBackground(Map<String, String>... maps) {

        ConnectionBuilder builder = new ConnectionBuilder("https://ads-server.example/request/json/YOUR_APP_ID");

        // Only the first map passed to execute is used, and its entries become the request
        // parameters.
        Map<String, String> param = maps[0];
        builder.setHttpMethod("GET");
        builder.addParameters(param);

        HttpURLConnection c = null;
        try {
            c = builder.create();
            c.connect();

            int responseCode = c.getResponseCode();
            // Any status other than 200, redirects included, ends the task with no result, and the
            // finally block still disconnects.
            if (responseCode!=HttpURLConnection.HTTP_OK) {
                UCLogger.e(TAG,  "Response code is "+responseCode);
                return null;
            }

            String jsonData = HttpTransport.getStringFromStream(c.getInputStream());
            if (TextUtils.isEmpty(jsonData)) {
                return null;
            }

            UberAdResponse response = UberAdResponse.fromJSON(new JSONObject(jsonData));
            c.disconnect();
            return response;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }

        // Reached after a URL, I/O or JSON failure, which is printed and otherwise swallowed.
        return null;
    }

    @Override
    protected void onPostExecute(UberAdResponse response) {
        super.onPostExecute(response);

        if (response!=null) {
            UberSocialApplication app = UberSocialApplication.getApp();
            // The time is saved whenever a response parsed, even one with no ads, so a null result
            // leaves the last check time unchanged.
            app.getPrefs().setLastAdCheck(System.currentTimeMillis());
            if (response.getAds().size()>0) {
                UCLogger.d(TAG, "Got "+response.getAds().size()+" ads");
                // Only the first ad is saved, however many arrive.
                AdUtils.saveAdToFile(app, response.getAds().get(0));
            } else {
                UCLogger.d(TAG, "No ads was received.");
            }
        }
    }
}
