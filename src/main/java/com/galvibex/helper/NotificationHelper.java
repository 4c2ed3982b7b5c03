/*
 * A static facade that forwards every notification call to one INotificationHelper, built lazily
 * and chosen by platform version. It also holds the notification type codes, both as int constants
 * and as the NOTIFICATION_TYPE enum, whose getType gives each type's group label.
 */
package com.galvibex.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.notification.INotificationHelper;
import com.galvibex.helper.notification.NotificationHelperNougat;
import com.galvibex.helper.notification.NotificationHelperPreNougat;
import com.galvibex.model.twitter.CommunicationEntity;

public class NotificationHelper
{

    /**
     * The shared instance behind every static method; getInstance sets it once while holding lock.
     */
    static INotificationHelper instance;
    static Object lock = new Object();

    /**
     * Creation is double-checked. The outer check skips locking once the instance exists, and the
     * inner check stops two threads that both saw null from each building one. Below API level N
     * the pre-Nougat helper is used; on N or later the Nougat one is used.
     */
    public static INotificationHelper getInstance()
    {
        if (instance == null)
        {
            synchronized (lock)
            {
                if(instance == null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                        instance = new NotificationHelperPreNougat();
                    else
                        instance = new NotificationHelperNougat();
                }
            }
        }

        return instance;
    }


    public static final String EXTRA_NOTIFICATION_TO_CANCEL = "notification_id";



    /**
     * These use the same numbers as getValue() of TWEET through FAVORITE in the enum below. START,
     * ERROR and REPLY have no int constant here.
     */
    public static final int NOTIFICATION_TYPE_TWEET = 1;
    public static final int NOTIFICATION_TYPE_MENTION = 2;
    public static final int NOTIFICATION_TYPE_DM = 3;
    public static final int NOTIFICATION_TYPE_RT = 4;
    public static final int NOTIFICATION_TYPE_FOLLOW= 5;
    public static final int NOTIFICATION_TYPE_FAVORITE = 6;


    public static void clearNotification(NOTIFICATION_TYPE type, int messageId, Context context)
    {
        getInstance().clearNotification(type, messageId, context);
    }


    public static void clearNotification(Context ctx, int notificationId[]) {
        getInstance().clearNotification(ctx, notificationId);
    }


    public static void clearAllCollapsedNotifications(Context context) {
        getInstance().clearAllCollapsedNotifications(context);
    }
    public static void clearAllNotifications(Context context) {
        getInstance().clearAllNotifications(context);
    }

    /**
     * Each constant carries a fixed code from 0 to 8, which getValue returns and getType switches
     * on.
     */
    public enum NOTIFICATION_TYPE {

        START(0),
        TWEET(1),
        MENTION(2),
        DM(3),
        RETWEET(4),
        FOLLOW(5),
        FAVORITE(6),
        ERROR(7),
        REPLY(8);

        private final int value;
        private NOTIFICATION_TYPE(int value){
            this.value=value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Codes 1 to 6 map to localized group names fetched through CrashAvoidanceHelper, and code
         * 7 maps to the fixed text "errors". START (0) and REPLY (8) fall through to "UberSocial".
         */
        public String getType(Context context){

            switch (value){
                case 1:
                    return CrashAvoidanceHelper.getString(context, R.string.notification_group_tweets);
                case 2:
                    return CrashAvoidanceHelper.getString(context, R.string.notification_group_mentions);
                case 3:
                    return CrashAvoidanceHelper.getString(context, R.string.notification_group_dms);
                case 4:
                    return CrashAvoidanceHelper.getString(context, R.string.notification_group_retweets);
                case 5:
                    return CrashAvoidanceHelper.getString(context, R.string.notification_group_follows);
                case 6:
                    return CrashAvoidanceHelper.getString(context, R.string.notification_group_likes);
                case 7:
                    return "errors";
            }

            return "UberSocial";
        }
    }


    public static void notify(int messageId,  CommunicationEntity communicationEntity, NOTIFICATION_TYPE type,  int userId,
                              UberSocialApplication application) {

        getInstance().notify(messageId, communicationEntity, type, userId, application);
    }

    /**
     * The long id comes back as an int from the version-specific helper.
     */
    public static int sanitizeMessageIdForNotification(NOTIFICATION_TYPE type, long message_id, SharedPreferences preferences)
    {
       return getInstance().sanitizeMessageIdForNotification(type, message_id, preferences);
    }

    public static boolean needDarkIcon()
    {
       return getInstance().needDarkIcon();
    }

    public static PendingIntent getIntentforType(Context ctx, NOTIFICATION_TYPE type, CommunicationEntity entity, boolean isGroup)
    {
        return getInstance().getIntentforType(ctx, type, entity, isGroup);
    }
}
