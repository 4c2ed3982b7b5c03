/*
 * Widget size variant that takes all behavior from BaseScrollableWidget.
 */
package com.galvibex.widget;

public class Widget4X4 extends BaseScrollableWidget
{
}
