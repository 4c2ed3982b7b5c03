/*
 * Widget size variant that takes all behavior from BaseScrollableWidget.
 */
package com.galvibex.widget;

public class Widget4X3 extends BaseScrollableWidget
{
}
