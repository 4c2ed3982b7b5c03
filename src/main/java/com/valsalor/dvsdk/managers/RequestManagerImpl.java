/*
 * Sends tracking HTTP GET requests through a Volley queue and passes their bookkeeping to
 * RequestService through intents. addRequest turns a BaseRequest into RequestData and hands it to
 * the service with the action "add_requests_to_que". sendRequest picks a URL builder by request
 * type and enqueues the request. Each request's listeners report back through requestSucceeded or
 * requestFailed, and both of those start RequestService again with the outcome. A local broadcast
 * receiver restarts pending-request processing when connectivity returns and records that a
 * bootstrap arrived. The bootstrap flag, the pending-request map and the database are shared with
 * the service through getters.
 */
package com.valsalor.dvsdk.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.valsalor.dvsdk.DVCallback;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.requests.BaseRequest;
import com.valsalor.dvsdk.requests.BootstrapRequest;
import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.requests.RequestType;
import com.valsalor.dvsdk.utils.LogsDispatcher;
import com.valsalor.dvsdk.utils.RequestUrlBuilder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @exclude
 */
public class RequestManagerImpl implements RequestManager, RequestManagerCallback {
    /**
     * Broadcast action that sets bootstrapExists in the receiver below. It is public so that
     * senders can use the same string as the receiver's filter.
     */
    public static final String BOOTSTRAP_RECEIVED = "bootstrap_received";
    private final LogsDispatcher logsDispatcher;
    private DBHelper mHelper;
    private RequestQueue queue;
    private final RequestUrlBuilder requestUrlBuilder;
    /**
     * Can become true through the local broadcast or through setBootstrapReceived; nothing in this
     * class sets it back to false.
     */
    private boolean bootstrapExists = false;
    private SQLiteDatabase mDb;
    private Context mContext;
    /**
     * Handed out by reference through getPendingRequests. This class never adds or removes entries
     * itself, so whoever holds the returned map maintains its contents.
     */
    private LinkedHashMap<Integer, RequestData> offlineRequestsQueue;
    /**
     * Set together with dvCallback in setDVCallback. When it is null, the viewed and measured
     * callbacks in sendRequest are skipped, but the visit impression callback in requestSucceeded
     * is not.
     */
    private String adId;
    private DVCallback dvCallback;
    private final String userAgent;
    /**
     * Optional listener; it is checked for null before each use in getVisitRequest.
     */
    private VisitRequestCallback visitRequestCallback;


    /**
     * Order matters here: the manager is given to RequestService before the service is started at
     * the end. The writable database is opened on the calling thread before the first refresh is
     * requested.
     */
    RequestManagerImpl(Context context, LogsDispatcher logsDispatcher,
                       RequestUrlBuilder requestUrlBuilder, String userAgent) {
        this.logsDispatcher = logsDispatcher;
        queue = Volley.newRequestQueue(context);
        offlineRequestsQueue = new LinkedHashMap<>();
        IntentFilter statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction("connectivity_status_changed");
        statusIntentFilter.addAction(BOOTSTRAP_RECEIVED);
        RequestService.setManagerCallback(this);
        BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if ("connectivity_status_changed".equals(action)) {

                    // A missing extra defaults to false, so such a broadcast starts no refresh.
                    boolean connected = intent.getBooleanExtra("connectivity_status", false);
                    // A refresh is requested on every broadcast that reports connected, not only
                    // when the state changes.
                    if (connected) {
                        Intent intent1 = new Intent(context, RequestService.class);
                        intent1.setAction("refresh_pending_requests");
                        context.startService(intent1);
                    }
                } else if (BOOTSTRAP_RECEIVED.equals(action)) {
                    bootstrapExists = true;
                }
            }
        };
        // The receiver is registered with LocalBroadcastManager, so it sees only broadcasts sent
        // inside this process.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                mBroadcastReceiver,
                statusIntentFilter);
        mContext = context;
        mHelper = new DBHelper(context);
        // The same database handle is returned by getDatabase for the service to use.
        mDb = mHelper.getWritableDatabase();
        this.requestUrlBuilder = requestUrlBuilder;
        Intent intent = new Intent(context, RequestService.class);
        intent.setAction("refresh_pending_requests");
        // Asks the service to process pending requests right away, rather than waiting for a
        // connectivity broadcast.
        context.startService(intent);
        this.userAgent = userAgent;

    }

    /**
     * Every builder below follows one pattern. A URL already stored in the data is reused.
     * Otherwise the URL is built from the data's fields and written back, so resending the same
     * RequestData sends the same URL.
     */
    private Request getBucketsRequest(final RequestData data) {
        String url;
        if (data.getRequestUrl() != null) url = data.getRequestUrl();
        else {
            url = requestUrlBuilder.buildBucketsUrl(data.getImpressionId(), data.getMeasuredMilliseconds(), data.getBuckets(), data.getLongitude(), data.getLatitude(), data.getViewablePortraitAccumulation(), data.getViewableLandscapeAccumulation(), data.getPortraitAccumulation(), data.getLandscapeAccumulation());
        }
        data.setRequestUrl(url);
        return getGenericVolleyRequest("BUCKETS", data, url);
    }

    /**
     * Unlike the plain buckets URL, this one also carries the quarter number, the audio bucket and
     * the additional params. It is logged under the same "BUCKETS" tag.
     */
    private Request getBucketsVideoRequest(final RequestData data) {
        String url;
        if (data.getRequestUrl() != null) url = data.getRequestUrl();
        else {
            url = requestUrlBuilder.buildVideoBucketsUrl(data.getImpressionId(), data.getQuarterNumber(),
                    data.getMeasuredMilliseconds(), data.getBuckets(), data.getAudioBucket(), data.getAdditionalParams(), data.getLongitude(), data.getLatitude(), data.getViewablePortraitAccumulation(), data.getViewableLandscapeAccumulation(), data.getPortraitAccumulation(), data.getLandscapeAccumulation());
        }
        data.setRequestUrl(url);
        return getGenericVolleyRequest("BUCKETS", data, url);
    }


    /**
     * The error message becomes part of the URL, together with the impression id, the measured
     * time and the location.
     */
    private Request getErrorRequest(final RequestData data) {
        String url;
        if (data.getRequestUrl() != null) url = data.getRequestUrl();
        else {
            url = requestUrlBuilder.buildErrorUrl(data.getImpressionId(),
                    data.getMeasuredMilliseconds(), data.getErrorMessage(),
                    data.getLongitude(), data.getLatitude());
        }
        data.setRequestUrl(url);
        return getGenericVolleyRequest("ERROR", data, url);
    }

    /**
     * The response body is never read. parseNetworkResponse wraps the raw NetworkResponse as a
     * success, and deliverResponse only reports success. The tag is used only in log text.
     */
    @NonNull
    private Request getGenericVolleyRequest(final String tag, final RequestData data, String url) {
        return new Request(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logsDispatcher.dispatchMessage(tag + " FAILED", LogLevel.ERROR);
                // Failure is reported before the body is decoded, so the report does not depend on
                // whether logging the body works.
                requestFailed(data.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        // UTF-8 is a charset every Java platform must support, so the catch below
                        // is not reached in practice.
                        final String s = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage(tag + " LOG:" + s, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
        }) {

            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {

                // Volley sends error statuses to the error listener, so this runs only for
                // responses that Volley treats as successful.
                return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));

            }

            @Override
            protected void deliverResponse(Object response) {
                // The second argument is null because these endpoints return no impression id.
                // requestSucceeded does not read that argument anyway.
                requestSucceeded(data, null);

            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                // HTTP header names are case-insensitive, so this spelling reaches the server as
                // the standard User-Agent header.
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    /**
     * The measured URL also carries the ad's width and height and the additional params.
     */
    private Request getMeasuredRequest(final RequestData data) {
        String url;
        if (data.getRequestUrl() != null) url = data.getRequestUrl();
        else {
            url = requestUrlBuilder.buildMeasuredUrl(data.getImpressionId(),
                    data.getAdWidth(), data.getAdHeight(), data.getAdditionalParams(),
                    data.getMeasuredMilliseconds(), data.getLongitude(), data.getLatitude(),
                    data.getViewablePortraitAccumulation(), data.getViewableLandscapeAccumulation(),
                    data.getPortraitAccumulation(), data.getLandscapeAccumulation());
        }
        data.setRequestUrl(url);
        return getGenericVolleyRequest("MEASURED", data, url);
    }

    /**
     * The mute URL carries no measured time, only the impression id, params, location and
     * orientation totals.
     */
    private Request getMuteRequest(final RequestData data) {
        String url;
        if (data.getRequestUrl() != null) url = data.getRequestUrl();
        else {
            url = requestUrlBuilder.buildMuteUrl(data.getImpressionId(),
                    data.getAdditionalParams(), data.getLongitude(),
                    data.getLatitude(), data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(), data.getPortraitAccumulation(),
                    data.getLandscapeAccumulation());
        }
        data.setRequestUrl(url);
        return getGenericVolleyRequest("MUTE", data, url);
    }

    /**
     * Same set of fields as the mute URL, sent under the PAUSE tag.
     */
    private Request getPauseRequest(final RequestData data) {
        String url;
        if (data.getRequestUrl() != null) url = data.getRequestUrl();
        else {
            url = requestUrlBuilder.buildPauseUrl(data.getImpressionId(), data.getAdditionalParams(),
                    data.getLongitude(), data.getLatitude(), data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(), data.getPortraitAccumulation(),
                    data.getLandscapeAccumulation());
        }
        data.setRequestUrl(url);
        return getGenericVolleyRequest("PAUSE", data, url);
    }

    /**
     * The start message is logged each time the request object is built, including on resends that
     * reuse the stored URL.
     */
    private Request getSyncRequest(final RequestData data) {
        logsDispatcher.dispatchMessage("STARTING SYNC REQUEST", LogLevel.INFO);
        String url;
        if (data.getRequestUrl() != null) url = data.getRequestUrl();
        else {
            url = requestUrlBuilder.buildSyncUrl(data.getImpressionId(),
                    data.getJsImpressionId(), data.getLongitude(), data.getLatitude());
        }
        data.setRequestUrl(url);
        return getGenericVolleyRequest("SYNC", data, url);
    }

    /**
     * Same fields as the viewed URL plus the quartile.
     */
    private Request getViewedQuartileRequest(final RequestData data) {
        String url;
        if (data.getRequestUrl() != null) url = data.getRequestUrl();
        else {
            url = requestUrlBuilder.buildViewedQuartileUrl(data.getImpressionId(),
                    data.getInitTimeMilliseconds(), data.getMeasuredMilliseconds(),
                    data.getLongitude(), data.getLatitude(), data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(), data.getPortraitAccumulation(),
                    data.getLandscapeAccumulation(), data.isNative(), data.getQuartile());
        }
        data.setRequestUrl(url);
        return getGenericVolleyRequest("VIEWED QUARTILE", data, url);
    }

    /**
     * Carries both the init time and the measured time, plus the native flag.
     */
    private Request getViewedRequest(final RequestData data) {
        String url;
        if (data.getRequestUrl() != null) url = data.getRequestUrl();
        else {
            url = requestUrlBuilder.buildViewedUrl(data.getImpressionId(),
                    data.getInitTimeMilliseconds(), data.getMeasuredMilliseconds(),
                    data.getLongitude(), data.getLatitude(), data.getViewablePortraitAccumulation(),
                    data.getViewableLandscapeAccumulation(), data.getPortraitAccumulation(),
                    data.getLandscapeAccumulation(), data.isNative());
        }
        data.setRequestUrl(url);
        return getGenericVolleyRequest("VIEWED", data, url);
    }

    /**
     * Unlike the generic requests, this one parses a Visit from the response, because the
     * impression id later requests need arrives here.
     */
    private Request getVisitRequest(final RequestData data) {
        String url;
        if (data.getRequestUrl() != null) {
            // A stored URL already holds the additional params, which a freshly built URL gets
            // through buildVisitUrl, so a resend does not add them again.
            url = data.getRequestUrl();
        } else {
            url = requestUrlBuilder.buildVisitUrl(data.getApiKey(), data.getWebViewUrl(),
                    data.getMainWindowName(), data.getViewsFoundCount(),
                    data.isJavaScriptEnabled(), data.getLongitude(), data.getLatitude(),
                    data.getAdditionalParams());
        }
        data.setRequestUrl(url);
        return new Request<Visit>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logsDispatcher.dispatchMessage("VISIT FAILED", LogLevel.ERROR);
                requestFailed(data.getRequestId(), error);
                try {
                    if (error.networkResponse != null) {
                        final String s = new String(error.networkResponse.data, "UTF-8");
                        logsDispatcher.dispatchMessage("VISIT LOG:" + s, LogLevel.DEBUG);
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
        }
        ) {

            @Override
            protected Response<Visit> parseNetworkResponse(NetworkResponse response) {

                // The body is decoded with the platform's default charset, not the charset named
                // in the response headers.
                String jsonString = new String(response.data);
                Visit visit = null;
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    visit = new Visit(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not valid JSON becomes a Volley error. The error listener
                    // then runs and calls requestFailed, and no Visit is delivered.
                    return Response.error(new VolleyError(e.getMessage()));
                }
                return Response.success(visit, HttpHeaderParser.parseCacheHeaders(response));

            }

            @Override
            protected void deliverResponse(Visit response) {
                // Without a Visit there is nothing to report, so neither success nor failure is
                // sent to the service.
                if (response==null)return;
                //runs on UI
                data.setImpressionId(response.getImpressionId());
                // The impression id was written into the data on the line above, so the
                // RequestData passed to the service already carries it.
                requestSucceeded(data, response.getImpressionId());
                logsDispatcher.dispatchMessage("VISIT SUCCEEDED " + data.getViewId(), LogLevel.INFO);
                logsDispatcher.dispatchMessage("(ID: " + response.getImpressionId() + ")", LogLevel.DEBUG);
                // Called last, after the service has been told about the success.
                if (visitRequestCallback != null)
                    visitRequestCallback.visitRequestFinished(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-agent", userAgent);
                return headers;
            }
        };
    }

    @Override
    public void sendBootstrapRequest(BootstrapRequest bootstrapRequest) {
        // Bootstrap requests go straight to the Volley queue. They skip the service and the
        // success and failure reporting of the other requests.
        queue.add(bootstrapRequest.getRequest());
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return mDb;
    }


    @Override
    public LinkedHashMap<Integer, RequestData> getPendingRequests() {
        // Returns the live map, not a copy, so callers' changes show up here.
        return offlineRequestsQueue;
    }

    @Override
    public boolean isBootstrapExists() {
        return bootstrapExists;
    }

    @Override
    public void requestFailed(Integer requestId, VolleyError error) {
        // Only the request id travels to the service; the VolleyError itself is not passed on.
        Intent intent = new Intent(mContext, RequestService.class);
        intent.setAction("request_sent_failed");
        intent.putExtra("extra_request_id", requestId);
        mContext.startService(intent);
    }

    @Override
    public void requestSucceeded(RequestData requestData, String response) {
        RequestType requestType = requestData.getRequestType();
        logsDispatcher.dispatchMessage("REQUEST " + requestType + " SENT SUCCESSFULLY ", LogLevel.INFO);
        // Only VisitRequest triggers a callback here, and adId may still be null at that point
        // because only dvCallback is checked. Every other type falls through with nothing but the
        // log line.
        if (dvCallback != null)
            switch (requestType) {
                case VisitRequest:
                    dvCallback.onAdVideoImpression(adId);
                    break;
            }
        Intent intent = new Intent(mContext, RequestService.class);
        intent.setAction("request_sent_successfully");
        // The whole RequestData goes out as an intent extra, so it has to be Parcelable or
        // Serializable for putExtra to accept it.
        intent.putExtra("get_saved_requests_count", requestData);
        mContext.startService(intent);
    }

    @Override
    public boolean addRequest(final BaseRequest request) {
        // prepareRequestData is called once here, and the resulting RequestData is what gets sent
        // and resent afterward.
        RequestData data = request.prepareRequestData();
        Intent intent = new Intent(mContext, RequestService.class);
        intent.setAction("add_requests_to_que");
        intent.putExtra("get_saved_requests_count", data);
        mContext.startService(intent);
        logsDispatcher.dispatchMessage("ADDING REQUEST TYPE " + data.getRequestType(), LogLevel.DEBUG);
        return true;
    }

    @Override
    public void sendRequest(RequestData offlineRequest) {
        logsDispatcher.dispatchMessage("SENDING REQUEST " + offlineRequest.getRequestType(), LogLevel.INFO);
        // A type missing from these cases sends nothing and fires no callback.
        switch (offlineRequest.getRequestType()) {

            case ErrorRequest:
                queue.add(getErrorRequest(offlineRequest));
                break;
            case PauseRequest:
                queue.add(getPauseRequest(offlineRequest));
                break;
            case MuteRequest:
                queue.add(getMuteRequest(offlineRequest));
                break;
            case VisitRequest:
                queue.add(getVisitRequest(offlineRequest));
                break;
            case ViewedRequest:
                //report viewed event
                if (dvCallback != null && adId != null) dvCallback.onAdVideoViewed(adId);
                queue.add(getViewedRequest(offlineRequest));
                break;
            case MeasureRequest:
                //add measured event
                if (dvCallback != null && adId != null) dvCallback.onAdVideoMeasured(adId);
                queue.add(getMeasuredRequest(offlineRequest));
                break;
            case BucketsRequest:
                queue.add(getBucketsRequest(offlineRequest));
                break;
            case BucketsVideoRequest:
                queue.add(getBucketsVideoRequest(offlineRequest));
                break;
            case ViewedQuartileRequest:
                queue.add(getViewedQuartileRequest(offlineRequest));
                break;
            case SyncOperation:
                queue.add(getSyncRequest(offlineRequest));
                break;
        }
    }

    @Override
    public void setBootstrapReceived() {
        // Sets the same flag as the BOOTSTRAP_RECEIVED broadcast does.
        bootstrapExists = true;
    }

    @Override
    public void setDVCallback(String adId, DVCallback dvCallback) {
        // Replaces any earlier pair; passing a null callback turns off all callbacks from this
        // class.
        this.dvCallback = dvCallback;
        this.adId = adId;
    }

    @Override
    public void setVisit(Integer impressionId, String viewId) {
        // Only logs; the impression id and view id are not stored.
        logsDispatcher.dispatchMessage("VISIT RECEIVED " + impressionId + " " + viewId, LogLevel.DEBUG);

    }

    @Override
    public void setVisitRequestCallback(VisitRequestCallback visitRequestCallback) {
        // Replaces any earlier listener; null turns off the notification after a visit.
        this.visitRequestCallback = visitRequestCallback;
    }

}
