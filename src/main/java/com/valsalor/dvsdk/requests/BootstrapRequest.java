/*
 * Builds the Volley GET that fetches bootstrap settings for an API key and reports the outcome to
 * a BootstrapRequestCallback. getRequest parses the response body as JSON into BootstrapData,
 * stores it on this request and delivers it. A network error or a JSON parse error ends in the
 * error listener, which logs the failure and passes the error message on.
 */
package com.valsalor.dvsdk.requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.managers.BootstrapRequestCallback;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class BootstrapRequest extends BaseRequest {

    private final String apiKey;
    private final BootstrapRequestCallback bootstrapRequestCallback;

    public BootstrapRequest(Context context, Integer requestId, String apiKey, LogsDispatcher logsDispatcher, BootstrapRequestCallback callback, RequestUrlBuilder urlBuilder) {
        super(context);
        this.urlBuilder = urlBuilder;
        this.logsDispatcher = logsDispatcher;
        this.bootstrapRequestCallback = callback;
        this.apiKey = apiKey;
        this.requestId = requestId;
    }

    public Request getRequest() {
        String url = urlBuilder.buildBootstrapUrl(apiKey);

        Response.ErrorListener listener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logsDispatcher.dispatchMessage("BOOTSTRAP FAILED", LogLevel.ERROR);
                if (bootstrapRequestCallback != null) {
                    bootstrapRequestCallback.bootstrapRequestFailed(error.getMessage());
                }


            }
        };

        Request request = new Request<BootstrapData>(Request.Method.GET, url, listener) {
            @Override
            protected Response<BootstrapData> parseNetworkResponse(NetworkResponse response) {

                // Volley runs this parse step off the main thread. A JSONException becomes a
                // VolleyError, which Volley hands to the error listener above.
                String json = new String(response.data);

                try {
                    JSONObject jsonResponse = new JSONObject(json);
                    BootstrapData bootstrapData = new BootstrapData(jsonResponse);

                    setBootstrapData(bootstrapData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    VolleyError error = new VolleyError(e.getMessage());
                    return Response.error(error);
                }

                // bootstrapData here is the outer request's field, just set by setBootstrapData,
                // so the parsed object is both kept on the request and delivered.
                return Response.success(bootstrapData, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(BootstrapData response) {
                // Without a callback, the success is neither logged nor reported, while the error
                // path still logs and only skips the callback.
                if (bootstrapRequestCallback != null) {
                    logsDispatcher.dispatchMessage("BOOTSTRAP SUCCEEDED", LogLevel.INFO);
                    bootstrapRequestCallback.bootstrapRequestFinished(response);
                }
            }
        };

        return request;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.BootstrapRequest;
    }


    /**
     * Returns null because bootstrap goes out through getRequest rather than as RequestData, so
     * callers must not expect data for this type.
     */
    @Override
    public RequestData prepareRequestData() {
        return null;
    }

}
