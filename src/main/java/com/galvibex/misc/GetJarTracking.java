package com.galvibex.misc;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velratra.android.transport.HttpTransport;

public class GetJarTracking {

    public static final String TAG = "GetJarTracking";
    public static final String GET_JAR_BUILD_ID = "YOUR_GETJAR_BUILD_KEY";

    /**
     * Reports the open tracking call to GetJar.
     */
    public static void trackOpen(Context ctx, String user_id){
        try{

            TelephonyManager telephonyManager = (TelephonyManager) ctx
                                        .getSystemService(Context.TELEPHONY_SERVICE);
            String urlWithParams = "http://conversion.api.getjar.com/log?event=conversion" +
                    "&build_key=" + GET_JAR_BUILD_ID +
                    "&launch_number=1" +
                    "&user_id=" + user_id +
                    "&device=" + telephonyManager.getDeviceId();
            String response = HttpTransport.apiGet(HttpTransport.httpClient, urlWithParams, null);
            Log.i(TAG, "GetJar Tracking(open) OK: " + response);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reports the conversion tracking call to GetJar.
     */
    public static void trackConversion(Context ctx, String user_id){
        try{
            TelephonyManager telephonyManager = (TelephonyManager) ctx
                                        .getSystemService(Context.TELEPHONY_SERVICE);
            String urlWithParams = "http://conversion.api.getjar.com/log?event=conversion" +
                    "&build_key=" + GET_JAR_BUILD_ID +
                    "&launch_number=1" +
                    "&user_id=" + user_id +
                    "&device=" + telephonyManager.getDeviceId();
            String response = HttpTransport.apiGet(HttpTransport.httpClient, urlWithParams, null);
            Log.i(TAG, "GetJar Tracking(conversion) OK: " + response);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    
}
