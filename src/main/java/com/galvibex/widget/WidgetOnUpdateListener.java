package com.galvibex.widget;

/**
 * One-shot callback that WidgetsItemsContainer calls when a successful update of a mode's items
 * has finished.
 */
public interface WidgetOnUpdateListener {
    void onUpdateFinished();
}
