/*
 * Plain holder for a url string with start and end int positions.
 */
package com.velratra.android.ui;

class LinkSpec {
    String url;
    int start;
    int end;
}
