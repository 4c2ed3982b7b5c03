package com.galvibex.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.galvibex.model.twitter.Tweet;

import java.util.List;

/**
 * One reload of the medium widget's tweet cache: where to draw the widget afterwards, and the
 * tweets that UpdateRunner read.
 */
public class UpdateTask {
    final Context context;
    final AppWidgetManager appWidgetManager;
    final int appWidgetId;
    List<Tweet> tweets;

    public UpdateTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        this.context = context;
        this.appWidgetManager = appWidgetManager;
        this.appWidgetId = appWidgetId;
    }
}
