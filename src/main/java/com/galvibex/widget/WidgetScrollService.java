package com.galvibex.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.galvibex.R;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds the scrollable list of the 4x2, 4x3 and 4x4 widgets with the items that
 * WidgetsItemsContainer holds for the widget's current mode. A tap on a row fills the widget's
 * WidgetsContextMenu template with that row's item.
 */
public class WidgetScrollService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ScrollFactory(getApplicationContext(),
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    static class ScrollFactory implements RemoteViewsFactory {
        private final Context context;
        private final int appWidgetId;
        private final BaseScrollableWidget rows = new BaseScrollableWidget();
        private List<CommunicationEntity> items = new ArrayList<CommunicationEntity>();

        ScrollFactory(Context context, int appWidgetId) {
            this.context = context;
            this.appWidgetId = appWidgetId;
        }

        public void onCreate() {
        }

        /**
         * Called after notifyAppWidgetViewDataChanged. The list is copied, so the container may
         * change while the list view reads the rows.
         */
        public void onDataSetChanged() {
            items = new ArrayList<CommunicationEntity>(WidgetsItemsContainer.getInstance().getItems(appWidgetId));
        }

        public void onDestroy() {
            items.clear();
        }

        public int getCount() {
            return items.size();
        }

        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_scroll_item);
            if (position >= items.size()) {
                return row;
            }
            CommunicationEntity entity = items.get(position);
            rows.populateEntryView(row, entity, 0, context, null);

            // the same extras populateEntryView gives a fixed row's menu intent
            Intent fillIn = new Intent();
            if (entity instanceof Tweet) {
                fillIn.putExtra("EXTRA_STATUS_ID", entity.id);
                fillIn.putExtra("EXTRA_TWEET", entity);
                fillIn.putExtra(WidgetsContextMenu.INTENT_MODE, WidgetsContextMenu.MODE.TWEET);
            }
            if (entity instanceof DirectMessage) {
                fillIn.putExtra("EXTRA_MESSAGE", entity);
                fillIn.putExtra(WidgetsContextMenu.INTENT_MODE, WidgetsContextMenu.MODE.DM);
            }
            switch (WidgetsItemsContainer.getInstance().getWidgetMode(appWidgetId)) {
                case WidgetsItemsContainer.WIDGET_MODE_TWEETS:
                    fillIn.putExtra("TabName", "TAB_TIMELINE");
                    break;
                case WidgetsItemsContainer.WIDGET_MODE_MENTIONS:
                    fillIn.putExtra("TabName", "TAB_MENTIONS");
                    break;
                case WidgetsItemsContainer.WIDGET_MODE_DM:
                    fillIn.putExtra("TabName", "TAB_DIRECT_MESSAGES");
                    break;
            }
            row.setOnClickFillInIntent(R.id.LinearLayoutTweet1, fillIn);
            return row;
        }

        public RemoteViews getLoadingView() {
            return null;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public long getItemId(int position) {
            return position < items.size() ? items.get(position).id : position;
        }

        public boolean hasStableIds() {
            return false;
        }
    }
}
