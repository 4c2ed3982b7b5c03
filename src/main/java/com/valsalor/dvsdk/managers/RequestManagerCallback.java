package com.valsalor.dvsdk.managers;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.VolleyError;
import com.valsalor.dvsdk.requests.RequestData;

import java.util.LinkedHashMap;

/**
 * What RequestService needs of the request manager: its store of pending requests and the sending.
 */
public interface RequestManagerCallback {
    SQLiteDatabase getDatabase();

    LinkedHashMap<Integer, RequestData> getPendingRequests();

    boolean isBootstrapExists();

    void sendRequest(RequestData requestData);

    void requestFailed(Integer requestId, VolleyError error);

    void requestSucceeded(RequestData requestData, String response);
}
