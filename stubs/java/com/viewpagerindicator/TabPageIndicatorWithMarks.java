/*
 * Small working replacement for the viewpagerindicator-style TabPageIndicatorWithMarks
 * (com.viewpagerindicator), written from the app's callers: a horizontally scrolling row of tabs,
 * one per page of an androidx ViewPager, labelled with the adapter's page titles. Tapping a tab
 * shows its page; the current tab is underlined and scrolled into view. Setters: all labels bold
 * (else only the current one), labels in capitals, delimiters between tabs, one highlighted tab
 * (-1: none) and the colour of the faders at the scrolling edges (0: the tabs fade out).
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TabPageIndicatorWithMarks extends HorizontalScrollView implements PageIndicator {

    private static final int HIGHLIGHT_COLOR = 0x33888888;

    private final LinearLayout tabLayout;
    private final Paint underlinePaint = new Paint();
    private final float density;
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    private ViewPager viewPager;
    private int selectedTab = -1;
    private int highlightPosition = -1;
    private int fadersColor;
    private boolean allBold = true;
    private boolean allCaps = true;

    public TabPageIndicatorWithMarks(Context context) {
        this(context, null);
    }

    public TabPageIndicatorWithMarks(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setHorizontalScrollBarEnabled(false);
        setHorizontalFadingEdgeEnabled(true);
        setFadingEdgeLength((int) (24 * density));
        setWillNotDraw(false);
        tabLayout = new LinearLayout(context);
        GradientDrawable delimiter = new GradientDrawable();
        delimiter.setColor(Color.GRAY);
        delimiter.setSize(Math.max(1, (int) density), 1);
        tabLayout.setDividerDrawable(delimiter);
        tabLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        tabLayout.setDividerPadding((int) (8 * density));
        addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = view;
        view.addOnPageChangeListener(pageListener);
        tabLayout.removeAllViews();
        PagerAdapter adapter = view.getAdapter();
        int count = adapter != null ? adapter.getCount() : 0;
        int padding = (int) (16 * density);
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title != null ? title : "");
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setAllCaps(allCaps);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabLayout.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        selectedTab = -1;
        selectTab(view.getCurrentItem());
    }

    private void selectTab(int position) {
        selectedTab = position;
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            TextView tab = (TextView) tabLayout.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTypeface(null, allBold || i == position ? Typeface.BOLD : Typeface.NORMAL);
            tab.setBackgroundColor(i == highlightPosition ? HIGHLIGHT_COLOR : Color.TRANSPARENT);
        }
        if (position >= 0 && position < tabLayout.getChildCount()) {
            final View tab = tabLayout.getChildAt(position);
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
        invalidate();
    }

    public void settabLabelTextAllBold(boolean allBold) {
        this.allBold = allBold;
        selectTab(selectedTab);
    }

    public void setHighlightPosition(int position) {
        highlightPosition = position;
        selectTab(selectedTab);
    }

    public void setFadersBackgroundColor(int color) {
        fadersColor = color;
        invalidate();
    }

    public void setTabIndicatorLabelTextAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            ((TextView) tabLayout.getChildAt(i)).setAllCaps(allCaps);
        }
    }

    public void setAddTabDelimiters(boolean addDelimiters) {
        tabLayout.setShowDividers(addDelimiters ? LinearLayout.SHOW_DIVIDER_MIDDLE : LinearLayout.SHOW_DIVIDER_NONE);
    }

    /** The faders at the scrolling edges are drawn in this colour; 0 fades the tabs themselves out. */
    @Override
    public int getSolidColor() {
        return fadersColor;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (selectedTab < 0 || selectedTab >= tabLayout.getChildCount()) {
            return;
        }
        TextView tab = (TextView) tabLayout.getChildAt(selectedTab);
        underlinePaint.setColor(tab.getCurrentTextColor());
        float height = 3 * density;
        canvas.drawRect(tab.getLeft(), getHeight() - height, tab.getRight(), getHeight(), underlinePaint);
    }
}
