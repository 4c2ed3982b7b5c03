/*
 * Queues ad measurement requests and hands them to the callback for sending from a worker thread,
 * keeping a copy of each request in a SQLite table named requests. Callers start the service with
 * one of four action strings, and onHandleIntent then does one of four things: it adds a request
 * to the callback's in-memory map, resends pending work, resets a failed request to NotSent, or
 * drops a finished request from both the map and the table. sendPendingRequests sends the table
 * rows and map entries that are ready and marks them Sending. All shared state is static: the
 * callback, the cached row count and the visitOfView map. The callback must be set with
 * setManagerCallback before any intent arrives.
 */
package com.valsalor.dvsdk.managers;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valsalor.dvsdk.requests.RequestData;
import com.valsalor.dvsdk.requests.RequestType;

import java.util.LinkedHashMap;

/**
 * Service for handling server communication tasks
 */
public class RequestService extends IntentService {

    /**
     * Action strings read by onHandleIntent; an intent with any other action is only logged.
     */
    public static final String ADD_REQUESTS_TO_QUEUE = "add_requests_to_que";
    public static final String REFRESH_PENDING_REQUESTS = "refresh_pending_requests";
    public static final String REQUEST_SENT_FAILED = "request_sent_failed"; //send when request sent failed
    public static final String REQUEST_SENT_SUCCESSFULLY = "request_sent_successfully";
    /**
     * Int extra naming the request whose send failed; 0 is read as absent.
     */
    public static final String EXTRA_REQUEST_ID = "extra_request_id";
    /**
     * Key for the serialized RequestData carried by both the add action and the success action.
     */
    public static final String EXTRA_REQUEST_DATA = "get_saved_requests_count";

    /**
     * Cached number of rows in the requests table; -1 means not yet counted, in which case
     * getPendingSavedRequestsCount queries the table once.
     */
    private static int mPendingSavedRequestsCount = -1;
    /**
     * Filled by updateVisit after a visit succeeds, so requests for the same view can borrow its
     * impression id in sendPendingRequests; entries are only added or replaced, never removed.
     */
    private static LinkedHashMap<Integer, String> visitOfView = new LinkedHashMap<>(); //<viewId, impressionId> of visit requests sent successfully
    /**
     * Statuses are stored as enum ordinals, so reordering RequestData.RequestStatus would change
     * which stored rows this filter selects.
     */
    private static final String QUERY_REQUESTS_READY_NOT_SENT = "impressionId IS NOT NULL AND " +
                                "requestStatusColumn = " + RequestData.RequestStatus.NotSent.ordinal();
    /**
     * Supplies the database, the pending-request map and the sender; while it is null every method
     * here returns early.
     */
    private static RequestManagerCallback mRequestManagerCallback;
    private static String TAG = RequestService.class.getSimpleName();
    private static final int MAX_PENDING_REQUESTS = 10;

    /**
     * The no-argument form lets the platform create the service; the worker thread is named after
     * the class.
     */
    public RequestService(){
        super(TAG);
    }

    public RequestService(String name) {
        super(name);
    }

    /**
     * Counts rows with a full query only while the cache is negative; later calls return the
     * cached value, which savePendingRequests raises by one per insert and the success action
     * lowers by the number of rows deleted.
     */
    private int getPendingSavedRequestsCount(){
        if (mRequestManagerCallback == null) return 0;
        if (mPendingSavedRequestsCount < 0){
            SQLiteDatabase database = mRequestManagerCallback.getDatabase();
            Cursor cursor = null;
            try{
                cursor = database.query("requests", new String[]{"_Id"}, null, null, null, null, null);
                mPendingSavedRequestsCount = cursor.getCount();
            }finally {
                if (cursor != null) cursor.close();
            }
        }
        Log.d(TAG, " getPendingSavedRequestsCount " + mPendingSavedRequestsCount);
        return mPendingSavedRequestsCount;
    }
    /**
     * Copies every in-memory pending request into the table inside one transaction, one row each.
     * The map is cleared only after setTransactionSuccessful, so on SQLException the
     * endTransaction in finally rolls the inserts back, the map keeps its entries and false is
     * returned.
     */
    private boolean savePendingRequests() {
        Log.d(TAG, " savePendingRequests still waiting " + mPendingSavedRequestsCount);
        if (mRequestManagerCallback == null) return false;
        SQLiteDatabase database = mRequestManagerCallback.getDatabase();
        LinkedHashMap<Integer, RequestData> pendingRequests = mRequestManagerCallback.getPendingRequests();
        try {

            database.beginTransaction();
            //save all request in pendingRequests to database
            for (RequestData requestData : pendingRequests.values()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("apiKey", requestData.getApiKey());
                contentValues.put("requestUrl", requestData.getRequestUrl());
                contentValues.put("webViewUrl", requestData.getWebViewUrl());
                contentValues.put("mainWindowName", requestData.getMainWindowName());
                contentValues.put("viewsFoundCount", requestData.getViewsFoundCount());
                contentValues.put("javaScriptEnabled", requestData.isJavaScriptEnabled());
                contentValues.put("requestId", requestData.getRequestId());
                contentValues.put("adWidth", requestData.getAdWidth());
                contentValues.put("adHeight", requestData.getAdHeight());
                contentValues.put("measuredMilliseconds", requestData.getMeasuredMilliseconds());
                contentValues.put("initTimeMilliseconds", requestData.getInitTimeMilliseconds());
                // Type and status are stored as ordinals, matching RequestType.fromInt on the read
                // side.
                contentValues.put("type", requestData.getRequestType().ordinal());
                contentValues.put("errorMessage", requestData.getErrorMessage());
                // A non-null buckets array must hold at least 13 entries, since indices 0 to 12
                // are written; a null array leaves those columns unset.
                if (requestData.getBuckets() != null) {
                    contentValues.put("buckets" + "0", requestData.getBuckets()[0]);
                    contentValues.put("buckets" + "1", requestData.getBuckets()[1]);
                    contentValues.put("buckets" + "2", requestData.getBuckets()[2]);
                    contentValues.put("buckets" + "3", requestData.getBuckets()[3]);
                    contentValues.put("buckets" + "4", requestData.getBuckets()[4]);
                    contentValues.put("buckets" + "5", requestData.getBuckets()[5]);
                    contentValues.put("buckets" + "6", requestData.getBuckets()[6]);
                    contentValues.put("buckets" + "7", requestData.getBuckets()[7]);
                    contentValues.put("buckets" + "8", requestData.getBuckets()[8]);
                    contentValues.put("buckets" + "9", requestData.getBuckets()[9]);
                    contentValues.put("buckets" + "10", requestData.getBuckets()[10]);
                    contentValues.put("buckets" + "11", requestData.getBuckets()[11]);
                    contentValues.put("buckets" + "12", requestData.getBuckets()[12]);
                }
                contentValues.put("impressionId", requestData.getImpressionId());
                contentValues.put("requestStatusColumn", requestData.getRequestStatus().ordinal());
                contentValues.put("viewId", requestData.getViewId());
                contentValues.put("longitude", requestData.getLongitude());
                contentValues.put("latitude", requestData.getLatitude());
                contentValues.put("orientation", requestData.getOrientation());
                contentValues.put("audioBucket", requestData.getAudioBucket());
                contentValues.put("videoRequestType", requestData.getQuarterNumber());
                contentValues.put("isNative", requestData.isNative());
                contentValues.put("additionalParams", requestData.getAdditionalParams());
                database.insert("requests", null, contentValues); // insert row for each request
                mPendingSavedRequestsCount++;
            }
            database.setTransactionSuccessful();
            //requests are saved in the database now
            pendingRequests.clear();
            Log.d(TAG, " savePendingRequests still waiting in DB " + mPendingSavedRequestsCount + " in list "+ pendingRequests.size());

        }catch (SQLException e){
            Log.e(TAG, " savePendingRequests error ", e);
            return false;
        }finally {
            database.endTransaction();
        }
        return true;
    }

    /**
     * Returns false without sending when there is no callback or no bootstrap yet; table rows and
     * map entries then stay as they are for a later refresh.
     */
    private boolean sendPendingRequests(){
        if (mRequestManagerCallback == null || !mRequestManagerCallback.isBootstrapExists()) {
            Log.d(TAG, " sendPendingRequests no bootstrap");
            return false;
        }
        SQLiteDatabase database = mRequestManagerCallback.getDatabase();
        Cursor cursor = null;
        try {
            // get saved requests that have an impression id and are not sent yet
            cursor = database.query("requests", null, QUERY_REQUESTS_READY_NOT_SENT, null,
                    "requestId", null, null, null);
            // Grouping by requestId yields one row per id, so duplicate rows saved for the same
            // request are sent once.
            while (cursor.moveToNext()) {
                RequestData requestData = new RequestData();
                requestData.setApiKey(cursor.getString(cursor.getColumnIndex("apiKey")));
                requestData.setWebViewUrl(cursor.getString(cursor.getColumnIndex("webViewUrl")));
                requestData.setMainWindowName(cursor.getString(cursor.getColumnIndex("mainWindowName")));
                requestData.setViewsFoundCount(cursor.getInt(cursor.getColumnIndex("viewsFoundCount")));
                // Booleans go into the table as 1 or 0, so only 1 reads back as true.
                requestData.setJavaScriptEnabled(cursor.getInt(cursor.getColumnIndex("javaScriptEnabled")) == 1 ? true : false);
                requestData.setAdWidth(cursor.getInt(cursor.getColumnIndex("adWidth")));
                requestData.setAdHeight(cursor.getInt(cursor.getColumnIndex("adHeight")));
                requestData.setMeasuredMilliseconds(cursor.getInt(cursor.getColumnIndex("measuredMilliseconds")));
                requestData.setInitTimeMilliseconds(cursor.getInt(cursor.getColumnIndex("initTimeMilliseconds")));
                requestData.setRequestType(RequestType.fromInt(cursor.getInt(cursor.getColumnIndex("type"))));
                requestData.setErrorMessage(cursor.getString(cursor.getColumnIndex("errorMessage")));
                requestData.setBuckets(new long[]{cursor.getLong(cursor.getColumnIndex("buckets" + "0")),
                        cursor.getLong(cursor.getColumnIndex("buckets" + "1")),
                        cursor.getLong(cursor.getColumnIndex("buckets" + "2")),
                        cursor.getLong(cursor.getColumnIndex("buckets" + "3")),
                        cursor.getLong(cursor.getColumnIndex("buckets" + "4")),
                        cursor.getLong(cursor.getColumnIndex("buckets" + "5")),
                        cursor.getLong(cursor.getColumnIndex("buckets" + "6")),
                        cursor.getLong(cursor.getColumnIndex("buckets" + "7")),
                        cursor.getLong(cursor.getColumnIndex("buckets" + "8")),
                        cursor.getLong(cursor.getColumnIndex("buckets" + "9")),
                        cursor.getLong(cursor.getColumnIndex("buckets" + "10")),
                        cursor.getLong(cursor.getColumnIndex("buckets" + "11")),
                        cursor.getLong(cursor.getColumnIndex("buckets" + "12"))
                });
                requestData.setImpressionId(cursor.getString(cursor.getColumnIndex("impressionId")));
                requestData.setViewId(cursor.getInt(cursor.getColumnIndex("viewId")));
                requestData.setRequestUrl(cursor.getString(cursor.getColumnIndex("requestUrl")));
                requestData.setRequestType(RequestType.fromInt(cursor.getInt((cursor.getColumnIndex("type")))));
                requestData.setRequestId(cursor.getInt(cursor.getColumnIndex("requestId")));
                requestData.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                requestData.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                requestData.setOrientation(cursor.getInt(cursor.getColumnIndex("orientation")));
                requestData.setAudioBucket(cursor.getInt(cursor.getColumnIndex("audioBucket")));
                // The videoRequestType column carries the quarter number written from
                // getQuarterNumber.
                requestData.setQuarterNumber(BucketsManager.BucketsType.fromInteger(cursor.getInt(cursor.getColumnIndex("videoRequestType"))));
                requestData.setNative(cursor.getInt(cursor.getColumnIndex("isNative")) == 1 ? true : false);
                requestData.setAdditionalParams(cursor.getString(cursor.getColumnIndex("additionalParams")));
                mRequestManagerCallback.sendRequest(requestData);
            }
            // All rows still matching the filter are set to Sending in one update after the loop,
            // so the next call does not pick them up again; a failure report later sets a row back
            // to NotSent by requestId.
            ContentValues values = new ContentValues();
            values.put("requestStatusColumn", RequestData.RequestStatus.Sending.ordinal());
            database.update("requests", values, QUERY_REQUESTS_READY_NOT_SENT, null);

        } finally {
            if (cursor != null) cursor.close();
        }
        LinkedHashMap<Integer, RequestData> pendingRequests = mRequestManagerCallback.getPendingRequests();
        // A request is sent when it is NotSent and either has an impression id or is a visit. Any
        // other request is still sent if it has no impression id and a visit for its view already
        // succeeded, once that id is copied in. Example: a NotSent non-visit request for view 5
        // with no id is sent with id X once visitOfView maps 5 to X.
        for (RequestData requestData: pendingRequests.values()){
            //non-visit request without impression id, or request already sending
            if ((requestData.getImpressionId() == null && requestData.getRequestType() != RequestType.VisitRequest) ||
                    requestData.getRequestStatus() != RequestData.RequestStatus.NotSent)
            {
                if (requestData.getImpressionId() == null && visitOfView.containsKey(requestData.getViewId())) {
                    requestData.setImpressionId(visitOfView.get(requestData.getViewId()));
                } else {
                    continue;
                }
            }
            mRequestManagerCallback.sendRequest(requestData);
            // Marked Sending right after it is handed off, so the NotSent test of the next scan
            // excludes it until a failure report resets it.
            requestData.setRequestStatus(RequestData.RequestStatus.Sending);
        }
        return true;
    }

    /**
     * Sets the request manager callback.
     * @param requestManagerCallback The new callback.
     */
    public static void setManagerCallback(RequestManagerCallback requestManagerCallback){
        // Static and shared by every instance of the service; if it is not set before intents are
        // handled, onHandleIntent drops them.
        mRequestManagerCallback = requestManagerCallback;
    }

    /**
     * Spreads a visit's impression id. In-memory requests of that view get the id only when viewId
     * is positive and the id is non-empty, while the table update and the visitOfView entry happen
     * in every case where a callback exists.
     */
    private void updateVisit(int viewId, String impressionId) {
        if (mRequestManagerCallback == null) return;
        SQLiteDatabase database = mRequestManagerCallback.getDatabase();
        LinkedHashMap<Integer, RequestData> pendingRequests = mRequestManagerCallback.getPendingRequests();
        //update all pending requests impressionId in received visit corresponds viewId
        if (viewId > 0 && impressionId != null && !impressionId.isEmpty()) {
            for (RequestData requestData: pendingRequests.values()){
                if (requestData.getViewId() == viewId) {
                    requestData.setImpressionId(impressionId);
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put("impressionId", impressionId);
        database.update("requests", values, "viewId =? ", new String[]{String.valueOf(viewId)});
        visitOfView.put(viewId, impressionId);
    }

    /**
     * Handles the queue, refresh, failure and success actions on the worker thread.
     *
     * @param intent The intent with the action and its extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the IntentService worker thread, so these steps
        // never overlap one another; a missing intent or callback drops the call.
        if (intent == null || mRequestManagerCallback == null) return;
        SQLiteDatabase database = mRequestManagerCallback.getDatabase();
        LinkedHashMap<Integer, RequestData> pendingRequests = mRequestManagerCallback.getPendingRequests();
        String action = intent.getAction();
        Log.d(TAG, " RequestService onHandleIntent " + action);
        // The action must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (action) {
            case ADD_REQUESTS_TO_QUEUE:
                RequestData requestData = (RequestData) intent.getSerializableExtra(EXTRA_REQUEST_DATA);
                if (requestData != null) {
                    // The map is keyed by requestId, so a second request with the same id replaces
                    // the first.
                    pendingRequests.put(requestData.getRequestId(), requestData);
                    sendPendingRequests();
                }
                break;
            case REFRESH_PENDING_REQUESTS:
                sendPendingRequests();
                break;
            case REQUEST_SENT_FAILED:
                // mark request status to indicate not sent for the request with request ID from intent
                int requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0);
                if (requestId != 0) {
                    // A request still in memory is reset there, otherwise its table rows are
                    // reset; either way the next sendPendingRequests from an add, refresh or
                    // success action picks it up again.
                    if (pendingRequests.containsKey(requestId)) {
                        pendingRequests.get(requestId).setRequestStatus(RequestData.RequestStatus.NotSent);
                    }else{ // request already saved in db
                        ContentValues values = new ContentValues();
                        values.put("requestStatusColumn", RequestData.RequestStatus.NotSent.ordinal());
                        String selection = "requestId =? ";
                        String[] selectionArgs = new String[]{String.valueOf(requestId)};
                        database.update("requests", values, selection, selectionArgs);
                    }
                }
                break;
            case REQUEST_SENT_SUCCESSFULLY:
                requestData = (RequestData) intent.getSerializableExtra(EXTRA_REQUEST_DATA);
                if (requestData != null){
                    // A successful visit with an impression id first hands that id to waiting
                    // requests of its view, so they can go out in the resend below.
                    if (requestData.getRequestType() == RequestType.VisitRequest && requestData.getImpressionId() != null){
                        updateVisit(requestData.getViewId(), requestData.getImpressionId());
                    }
                    if (pendingRequests.containsKey(requestData.getRequestId()))
                        pendingRequests.remove(requestData.getRequestId());
                    // Rows are deleted even when the request was only in memory; the count drops
                    // by the number actually deleted, which is 0 in that case.
                    int deleteResults = database.delete("requests", "requestId =? ", new String[]{String.valueOf(requestData.getRequestId())});
                    mPendingSavedRequestsCount -= deleteResults;
                    // send the remaining pending requests
                    sendPendingRequests();
                }
                break;
        }
        Log.d(TAG, " RequestService onHandleIntent " + action + " is finished ");
    }
}
