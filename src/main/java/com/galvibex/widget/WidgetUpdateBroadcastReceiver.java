package com.galvibex.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galvibex.UberSocialApplication;
import com.solronex.helper.UCLogger;

/**
 * Tells the widgets that read the stored timeline, mentions and direct messages that new items
 * were stored, by sending each placed widget the system update broadcast. The medium and full
 * screen widgets are refreshed by the app's own "galvibex.broadcast" instead.
 */
public class WidgetUpdateBroadcastReceiver {
    private static final String TAG = "WidgetUpdateBroadcastReceiver";
    private static final Class<?>[] WIDGETS = {Widget3X1.class, Widget4X2.class, Widget4X3.class, Widget4X4.class};

    public static void sendWidgetUpdateBroadcast(long accountId) {
        Context context = UberSocialApplication.getApp();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        for (Class<?> widget : WIDGETS) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, widget));
            if (ids != null && ids.length > 0) {
                UCLogger.d(TAG, "new items of account " + accountId + " for " + ids.length + " " + widget.getSimpleName());
                Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, widget);
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(update);
            }
        }
    }
}
