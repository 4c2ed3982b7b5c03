/*
 * Declares what a notification helper must offer: showing a notification for a communication
 * entity of a given type under an account index, building the PendingIntent for a notification
 * type, and clearing notifications in several ways (all at once, collapsed ones, by type, or by an
 * array of ids).
 */
package com.galvibex.helper.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import com.galvibex.UberSocialApplication;
import com.galvibex.helper.NotificationHelper;
import com.galvibex.model.twitter.CommunicationEntity;

public interface INotificationHelper {

    /**
     * Clears any previous notifications
     */
    void clearAllNotifications(Context c);

    void clearAllCollapsedNotifications(Context c);

    void clearNotification(NotificationHelper.NOTIFICATION_TYPE type, int updateCount, Context context);

    void clearNotification(Context context, int[] notifications);

    /**
     * Turns a long message id into an int for the given type, with a SharedPreferences store
     * passed in as well.
     */
    int sanitizeMessageIdForNotification(NotificationHelper.NOTIFICATION_TYPE type, long messageId, SharedPreferences twitterRangePrefs);

    void notify(int accountIndex, CommunicationEntity entity, NotificationHelper.NOTIFICATION_TYPE type, int notificationsToShow, UberSocialApplication app);

    PendingIntent getIntentforType(Context ctx, NotificationHelper.NOTIFICATION_TYPE notificationType, CommunicationEntity entity, boolean clearFlag);

    boolean needDarkIcon();
}
