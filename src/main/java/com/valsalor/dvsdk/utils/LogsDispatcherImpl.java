/*
 * Sends SDK events to in-process listeners as local broadcast Intents, each with its own action
 * string, and logs messages. Bucket arrays, visible milliseconds and viewability percentages are
 * broadcast with the ad view tag attached. Log messages may go to logcat, to a broadcast, or to
 * both, depending on the static logger mode and on the message's level.
 */
package com.valsalor.dvsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valsalor.dvsdk.LoggerMode;
import com.valsalor.dvsdk.entities.LogLevel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogsDispatcherImpl implements LogsDispatcher {

    public static final String EXTRA_PARAM_BUCKETS = "buckets";
    public static final String EXTRA_PARAM_MILLISECONDS = "milliseconds";
    public static final String EXTRA_PARAM_LOG = "log";
    public static final String EXTRA_PARAM_PCT = "pct";
    public static final String EXTRA_PARAM_ADVIEW = "adview";

    /**
     * Static, so one mode is shared by every dispatcher instance; while it is unset (null), no
     * logcat output is written.
     */
    private static LoggerMode loggerMode;

    public static LoggerMode getLoggerMode() {
        return loggerMode;
    }

    public static void setLoggerMode(LoggerMode loggerMode) {
        LogsDispatcherImpl.loggerMode = loggerMode;
    }

    private Context context;

    /**
     * The context is needed only to obtain the LocalBroadcastManager for each broadcast.
     */
    public LogsDispatcherImpl(Context context) {
        this.context = context;
    }

    @Override
    public void dispatchBucketsEvent(long[] array, int adViewTag) {
        Intent intent = new Intent("BUCKETS_ARRAY_CHANGED_NOTIFICATION");
        intent.putExtra(EXTRA_PARAM_BUCKETS, array);
        intent.putExtra(EXTRA_PARAM_ADVIEW, adViewTag);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void dispatchViewabilityStateChangedNotification(long mseconds, int adViewTag) {
        Intent intent = new Intent("VIEWABILITY_STATE_CHANGED_NOTIFICATION");
        intent.putExtra(EXTRA_PARAM_MILLISECONDS, mseconds);
        intent.putExtra(EXTRA_PARAM_ADVIEW, adViewTag);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void dispatchViewabilityChangedNotification(float pct, int adViewTag) {
        Intent intent = new Intent("VIEWABILITY_PCT_CHANGED_NOTIFICATION");
        intent.putExtra(EXTRA_PARAM_PCT, pct);
        intent.putExtra(EXTRA_PARAM_ADVIEW, adViewTag);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * logLevel must not be null, because ordinal() is called on it in both checks.
     */
    @Override
    public void dispatchMessage(final String message, LogLevel logLevel) {

        if (loggerMode == LoggerMode.DEBUG) {

            // Levels declared at or before DEBUG in the LogLevel enum go to Log.d, and later ones
            // go to Log.v; each write is posted to the main looper, so it runs after this call
            // returns.
            if (logLevel.ordinal() <= LogLevel.DEBUG.ordinal()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("DVLOG", message);
                    }
                });

            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.v("DVLOG", message);
                    }
                });
            }
        }

        // The comparison is strict, so DEBUG messages are never broadcast; only levels declared
        // before DEBUG in the enum reach listeners.
        if (logLevel.ordinal() < LogLevel.DEBUG.ordinal()) {
            // The timestamp holds only minutes, seconds and milliseconds, so for example
            // 14:07:09.042 becomes "07-09_042".
            String strDate = new SimpleDateFormat("mm-ss_SSS", Locale.US).format(new Date());

            com.valsalor.dvsdk.entities.Log log = new com.valsalor.dvsdk.entities.Log(message, logLevel, strDate);

            Intent intent = new Intent("MESSAGE_SENT_NOTIFICATION");

            intent.putExtra(EXTRA_PARAM_LOG, log);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }


    }
}
