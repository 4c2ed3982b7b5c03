package com.galvibex.fragments.base;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.galvibex.R;
import com.galvibex.fragments.uberbarfragments.ItemSelectionHolder;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.ui.StringUrlSpan;
import com.galvibex.ui.adapter.RefreshableAdapter;
import com.galvibex.ui.widgets.RefreshableListListener;
import com.galvibex.ui.widgets.UberPullToRefreshListView;

/**
 * Base for lists that refresh when pulled down and load more when scrolled to the last row. Both
 * end in onRefresh(fromBottom); the subclass loads and then calls setRefreshCompleted.
 * <p>
 * The default view (fragment_swipe_list) holds the list inside a SwipyRefreshLayout, the empty
 * view with its text and retry button, and the progress bar. Subclasses with their own layout
 * keep whichever of these views they contain.
 */
public abstract class BaseSwipeToRefreshFragment extends BaseUberSocialFragment implements SwipyRefreshLayout.OnRefreshListener, RefreshableListListener {

    protected SwipyRefreshLayout refreshLayout;

    /**
     * Set when the last row asked for the next page, cleared by setRefreshCompleted, so the page
     * is asked for once.
     */
    protected boolean isLoading;

    private boolean loadmoreEnabled = true;

    /**
     * Returns the URL of the first link in the text, or null when it holds none.
     */
    public static String getFirstUrl(StringUrlSpan text) {
        if (text == null) {
            return null;
        }
        URLSpan first = null;
        for (URLSpan span : text.getSpans()) {
            if (first == null || text.getSpanStart(span) < text.getSpanStart(first)) {
                first = span;
            }
        }
        return first == null ? null : first.getURL();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_swipe_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = view.findViewById(R.id.swipe_refresh_widget);
        if (refreshLayout != null) {
            Resources.Theme theme = getActivity().getTheme();
            refreshLayout.setOnRefreshListener(this);
            // Older items come through bottomReached, so only the top edge is pulled.
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
            refreshLayout.setColorSchemeColors(ThemeHelper.getColorFromTheme(theme, R.attr.loadingIndicatorArrowColor));
            refreshLayout.setProgressBackgroundColor(ThemeHelper.getDrawableIdFromTheme(theme, R.attr.loadingIndicatorBackgroundColor));
            refreshLayout.setEnabled(isRefreshEnabled());
        }

        View empty = view.findViewById(R.id.empty_view);
        if (empty instanceof RelativeLayout) {
            emptyView = (RelativeLayout) empty;
        }
        View emptyText = view.findViewById(R.id.empty);
        if (emptyText instanceof TextView) {
            emptyTextView = (TextView) emptyText;
        }
        View retry = view.findViewById(R.id.retry_button);
        if (retry instanceof Button) {
            retryButton = (Button) retry;
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    manualUpdateContent();
                }
            });
        }

        View list = view.findViewById(android.R.id.list);
        if (list instanceof UberPullToRefreshListView) {
            ((UberPullToRefreshListView) list).setRefreshableListListener(this);
        }
        // The empty view shows only while the list has no rows; showEmptyViews fills it.
        if (list instanceof ListView && emptyView != null) {
            ((ListView) list).setEmptyView(emptyView);
        }

        refreshBackground();
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        onRefresh(direction == SwipyRefreshLayoutDirection.BOTTOM);
    }

    /**
     * Loads newer items, or older ones when fromBottom is true. Overriders call this first.
     */
    public void onRefresh(boolean fromBottom) {
        hideEmptyViews();
    }

    @Override
    public void bottomReached() {
        RefreshableAdapter adapter = getRefreshableAdapter();
        if (isLoading || (adapter != null && adapter.isNoMoreTweets())) {
            return;
        }
        isLoading = true;
        if (adapter != null) {
            adapter.setLoading(true);
        }
        onRefresh(true);
    }

    /**
     * Ends a refresh: hides the pull indicator and the loading row.
     */
    public void setRefreshCompleted() {
        isLoading = false;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        RefreshableAdapter adapter = getRefreshableAdapter();
        if (adapter != null) {
            adapter.setLoading(false);
        }
    }

    /**
     * True while the user's pull is being refreshed.
     */
    public boolean isRefreshing() {
        return refreshLayout != null && refreshLayout.isRefreshing();
    }

    public SwipyRefreshLayout getSwipeRefreshLayout() {
        return refreshLayout;
    }

    public void setSwipeRefreshEnabled(boolean enabled) {
        if (refreshLayout != null) {
            refreshLayout.setEnabled(enabled);
        }
    }

    /**
     * Turns loading more at the last row on or off; when off, the list shows no loading row, also
     * for adapters set later.
     */
    public void setLoadmoreEnabled(boolean enabled) {
        loadmoreEnabled = enabled;
        View list = getView() == null ? null : getView().findViewById(android.R.id.list);
        if (list instanceof UberPullToRefreshListView) {
            ((UberPullToRefreshListView) list).setPullUpEnabled(enabled);
        }
        RefreshableAdapter adapter = getRefreshableAdapter();
        if (adapter != null) {
            adapter.setNoMoreTweets(!enabled);
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        RefreshableAdapter refreshableAdapter = getRefreshableAdapter();
        if (!loadmoreEnabled && refreshableAdapter != null) {
            refreshableAdapter.setNoMoreTweets(true);
        }
    }

    /**
     * The adapter that shows the loading row, or null when the list has none.
     */
    public RefreshableAdapter getRefreshableAdapter() {
        View list = getView() == null ? null : getView().findViewById(android.R.id.list);
        if (list instanceof UberPullToRefreshListView) {
            return ((UberPullToRefreshListView) list).getRefreshableAdapter();
        }
        return null;
    }

    /**
     * Whether pulling the list down refreshes it.
     */
    protected boolean isRefreshEnabled() {
        return true;
    }

    /**
     * Lets the background image show through the list, or paints the background colour.
     */
    protected void refreshBackground() {
        View list = getView() == null ? null : getView().findViewById(android.R.id.list);
        if (list != null) {
            list.setBackgroundColor(ItemSelectionHolder.hasBackgroundImage() ? Color.TRANSPARENT : ItemSelectionHolder.getBackgroundColor());
        }
    }
}
