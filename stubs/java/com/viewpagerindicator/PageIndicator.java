/*
 * Small working replacement for the viewpagerindicator library's PageIndicator
 * (com.viewpagerindicator), written from the app's callers: a view that follows the pages of an
 * androidx ViewPager.
 */
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator {
    void setViewPager(ViewPager view);
}
