/*
 * Lays out a menu view under a content view and slides the content view right to uncover the menu,
 * with a transparent holder view over the strip of content left showing. showMenu and hideMenu
 * start a Scroller and set the state to animating. computeScroll, run on each draw, copies the
 * scroller's x into scrollOffset and requests layout, and onLayout then places the content view at
 * that offset. When the scroller finishes, computeScroll settles the state on closed or open
 * depending on whether the offset is zero, and hides or shows the menu and holder to match. Both
 * setContentView and setMenuView must run before the first measure, because onMeasure uses all
 * three children.
 */
package com.galvibex.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Scroller;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.solronex.util.DebugLog;

import java.util.ArrayList;

/**
 * A view group with a menu that is revealed by sliding the content view aside, exposing methods to show and hide the menu.
 */
public class SlideMenu extends ViewGroup {

    private static final String TAG              = "SlideMenu";
    private static final int    ANIMATION_DURATION = 500;

    private static final int    STATE_CLOSED     = 0;
    private static final int    STATE_ANIMATING  = 1;
    private static final int    STATE_OPEN       = 2;

    private Scroller            scroller;
    private View                menuView;
    private View                contentView;
    private View                holderView;
    private int                 contentWidthSpec;
    private int                 contentHeightSpec;
    /**
     * Width of the strip of content left visible at the right edge when the menu is open, and of
     * the holder view covering it. The menu itself gets the rest of the width.
     */
    private int                 menuWidth        = 100;
    /**
     * One of STATE_CLOSED, STATE_ANIMATING or STATE_OPEN. showMenu and hideMenu ignore calls while
     * animating, and only computeScroll moves the state out of animating.
     */
    private int                 state            = STATE_CLOSED;
    /**
     * Current x of the content view's left edge, 0 when closed; it is updated from the scroller
     * and applied in onLayout.
     */
    private int                 scrollOffset     = 0;

    public SlideMenu(Context context) {
        super(context);
        initScroller();
    }

    public SlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    private void initScroller() {
        scroller = new Scroller(getContext());
        updateMenuWidth();
    }

    private void updateMenuWidth() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // The screen width minus the slide_in_menu_max_width dimension in pixels, raised to at
        // least 100. For example, 480 - 300 gives 180, and 480 - 400 = 80 is raised to 100.
        menuWidth = windowManager.getDefaultDisplay().getWidth()
                - (int) getContext().getResources().getDimension(R.dimen.slide_in_menu_max_width);
        if (menuWidth < 100)
            menuWidth = 100;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Refreshed before measuring so the children are sized from the current display width.
        updateMenuWidth();
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        int childWidth = width - getPaddingLeft() - getPaddingRight();
        int childHeight = height - getPaddingTop() - getPaddingBottom();
        contentWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        contentHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);

        // With a child width of 480 and menuWidth 100, the menu is measured 380 wide, the content
        // 480 and the holder 100. The open menu therefore fills exactly the space the content
        // uncovers.
        int revealWidth = childWidth - menuWidth;
        menuView.measure(MeasureSpec.makeMeasureSpec(revealWidth, MeasureSpec.EXACTLY), contentHeightSpec);
        contentView.measure(contentWidthSpec, contentHeightSpec);
        holderView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), contentHeightSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches reaching this view during the slide are reported as consumed, so they have no
        // effect.
        if (state == STATE_ANIMATING)
            return true;
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // ------ Root ------

        right -= left;
        bottom -= top;

        // ------ Holder View ------

        if (holderView.getVisibility() != GONE) {
            // Pinned to the right edge: with width 480 and menuWidth 100 it covers 380..480, the
            // part of the content still showing when the menu is open.
            holderView.layout(right - menuWidth, 0, right, bottom);
        }

        // ------ Menu View ------

        if (menuView.getVisibility() != GONE) {
            int revealWidth = right - menuWidth;
            menuView.layout(0, 0, revealWidth, bottom);
        }

        // ------ Content View ------

        if (contentView != null) {
            try {
                // The content keeps its full width and is shifted by scrollOffset. At offset 380
                // it spans 380..860, so only its first 100 px stay on screen.
                contentView.layout(scrollOffset, 0, scrollOffset + right, bottom);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setMenuView(View menu) {
        this.menuView = menu;
        addView(menu);
        // If the content view was added first, it and the holder are raised again so the menu
        // stays underneath them.
        if (contentView != null) {
            contentView.bringToFront();
            holderView.bringToFront();
        }
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, each draw takes its next x and asks for another layout and
        // draw, which drives the animation frame by frame.
        if (!scroller.isFinished()) {
            if (scroller.computeScrollOffset()) {
                scrollOffset = scroller.getCurrX();
                invalidate();
                requestLayout();
            }
        } else {
            // This branch runs on every draw once the scroller is idle. With the initial offset of
            // 0, the first draw hides the menu and holder and sets the state to closed.
            if (scrollOffset == 0) {
                state = STATE_CLOSED;
                holderView.setVisibility(View.GONE);
                menuView.setVisibility(View.GONE);
            } else {
                state = STATE_OPEN;
                holderView.setVisibility(View.VISIBLE);
                menuView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setContentView(View contentView, final UberSocialApplication app) {
        this.contentView = contentView;
        addView(contentView);

        // A bare View with no background: it draws nothing, but it catches clicks on the visible
        // strip of content and closes the menu.
        holderView = new View(getContext());
        addView(holderView);

        holderView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu(app);
            }
        });

    }

    public synchronized void showMenu(UberSocialApplication app) {
        if (state == STATE_OPEN || state == STATE_ANIMATING) {
            DebugLog.debug(TAG, "Menu is shown or still animating. Ignoring call");
            return;
        } else {
            DebugLog.debug(TAG, "moving from 0 to " + menuView.getWidth());

            // The handler is told before any view changes or the animation starts.
            app.getSlideMenuHandler().onMenuOpening();

            holderView.setVisibility(View.VISIBLE);
            // The target offset leaves menuWidth of content visible, for example 480 - 100 = 380.
            int xOffset = contentView.getWidth() - menuWidth;

            // The menu is made visible before the slide so it shows as the content moves off it.
            menuView.setVisibility(View.VISIBLE);
            menuView.requestFocus();

            state = STATE_ANIMATING;
            scroller.startScroll(0, 0, xOffset, 0, ANIMATION_DURATION);
            invalidate();
            requestLayout();
        }
    }

    public int getMenuWidth() {
        return menuWidth;
    }

    public void setMenuWidth(int menuWidth) {
        // The value lasts only until the next onMeasure, which recomputes menuWidth from the
        // display.
        this.menuWidth = menuWidth;
        requestLayout();
    }

    public void hideMenu(UberSocialApplication app) {
        DebugLog.debug(TAG, "click on holder");
        if (state == STATE_CLOSED || state == STATE_ANIMATING) {
            DebugLog.debug(TAG, "Menu is hidden or still animating. Ignoring call");
            return;
        } else {
            app.getSlideMenuHandler().onMenuClosing();

            state = STATE_ANIMATING;
            // Scrolls from the content's current left edge back to 0; a start of 380 gives dx
            // -380. The menu and holder stay visible until computeScroll sees the scroller finish
            // at offset 0.
            scroller.startScroll(contentView.getLeft(), 0, -contentView.getLeft(), 0, ANIMATION_DURATION);
            requestLayout();
            invalidate();
        }
    }

    public boolean isMenuShown() {
        return (state == STATE_OPEN);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (isMenuShown()) {
            return menuView.requestFocus(direction, previouslyFocusedRect);
        } else {
            return contentView.requestFocus(direction, previouslyFocusedRect);
        }
    }

    @Override
    public void addTouchables(ArrayList views) {
        // Only visible children contribute touchables, so a GONE menu adds none.
        if (menuView.getVisibility() == VISIBLE) {
            menuView.addTouchables(views);
        }
        if (contentView.getVisibility() == VISIBLE) {
            contentView.addTouchables(views);
        }
    }

    @Override
    public void addFocusables(ArrayList views, int direction, int focusableMode) {
        // The size before children add theirs, used below to tell whether any focusable descendant
        // was found.
        int focusableCount = views.size();

        final int descendantFocusability = getDescendantFocusability();

        if (descendantFocusability != FOCUS_BLOCK_DESCENDANTS) {
            // Only the active pane is searched, so focus navigation cannot move into the covered
            // one.
            if (isMenuShown()) {
                menuView.addFocusables(views, direction, focusableMode);
            } else {
                contentView.addFocusables(views, direction, focusableMode);
            }
        }

        // we add ourselves (if focusable) in all cases except for when we are FOCUS_AFTER_DESCENDANTS
        // this is to avoid the focus search finding layouts when a more precise search
        // among the focusable children would be more interesting.
        if (descendantFocusability != FOCUS_AFTER_DESCENDANTS ||
        // No focusable descendants
                (focusableCount == views.size())) {
            if (isFocusable()) {
                // In a touch-mode search, this view is added only if it is focusable in touch mode
                // or the device is not in touch mode.
                if ((focusableMode & FOCUSABLES_TOUCH_MODE) != FOCUSABLES_TOUCH_MODE || !isInTouchMode() || isFocusableInTouchMode()) {
                    if (views != null) {
                        views.add(this);
                    }
                }
            }
        }
    }
}
