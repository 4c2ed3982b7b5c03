package com.garrotor.advert.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.text.TextUtils;

import com.garrotor.advert.AdError;
import com.garrotor.advert.adattribution.VerveSupportReceiver;
import com.garrotor.advert.mediation.DFPExtras;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the SDK's parts.
 */
public class Utils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean isLocationsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Google mediation error codes: 0 internal error, 1 invalid request, 2 network error.
     */
    public static int getDfpError(AdError error) {
        switch (error) {
            case INVALID_REQUEST:
                return 1;
            case NETWORK_ERROR:
                return 2;
            default:
                return 0;
        }
    }

    public static String getDfpPartnerKeyword(Context context, String adapterName, DFPExtras extras) {
        String keyword = extras.getPartnerKeyword();
        if (TextUtils.isEmpty(keyword)) {
            Logger.logWarning(adapterName + " - no partner keyword in DfpExtras either");
        }
        return keyword;
    }

    /**
     * Reads the dates an ad's script sends (JavaScript's toUTCString, e.g. "Tue, 15 Nov 1994
     * 08:12:31 GMT"). Returns null for a missing or unreadable date.
     */
    public static Date parseLocalNotificationDate(String dateString) {
        if (isNullOrEmpty(dateString)) {
            return null;
        }
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Shows the text as a notification at the given time, through VerveSupportReceiver.
     */
    public static void scheduleLocalNotification(Context context, String text, Date date) {
        Intent intent = new Intent(context, VerveSupportReceiver.class);
        intent.setAction(VerveSupportReceiver.ACTION_SHOW_NOTIFICATION);
        intent.putExtra(VerveSupportReceiver.EXTRA_NOTIFICATION_TEXT, text);
        int requestCode = (int) (date.getTime() ^ text.hashCode());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
    }
}
