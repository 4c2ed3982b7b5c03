/*
 * Widget size variant that takes all behavior from BaseScrollableWidget.
 */
package com.galvibex.widget;

public class Widget4X2 extends BaseScrollableWidget {
    private static final String TAG = "Widget4X2";

}
