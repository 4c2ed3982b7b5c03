/*
 * Shows media from tweets the host activity has fetched, in a two-column grid. A refresh asks the
 * activity to fetch tweets. updateData passes the activity's fetched tweets to GetMediaLinksTask,
 * whose onLinksReady or onLinksFailed callback fills the adapter or shows the no-media text, then
 * clears task. The task field keeps at most one link task running at a time.
 */
package com.galvibex.fragments.twitterprofile;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galvibex.R;
import com.galvibex.async.GetMediaLinksTask;
import com.galvibex.fragments.base.BaseSwipeToRefreshFragment;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.RTLModeHelper;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.ui.adapter.MediaAdapter;
import com.galvibex.ui.widgets.UberPullToRefreshGridView;

import java.util.List;

public class MediaFragment extends BaseSwipeToRefreshFragment implements GetMediaLinksTask.MediaLinksListener, MediaAdapter.MediaClickListener, AdapterView.OnItemClickListener {

    private UberPullToRefreshGridView gridView;

    private MediaAdapter adapter;
    private GetMediaLinksTask task;

    private TweetFragment.OnTweetsFetchedListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener stays null for other activities. onCreateView calls it without a check, so
        // the host must implement OnTweetsFetchedListener.
        if (activity instanceof TweetFragment.OnTweetsFetchedListener) {
            listener = (TweetFragment.OnTweetsFetchedListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_grid_layout, null);

        gridView = (UberPullToRefreshGridView) view.findViewById(R.id.grid);
        RTLModeHelper.setRTLModeToView(gridView);

        adapter = new MediaAdapter(getActivity(), this);
        gridView.setAdapter(adapter);

        // Media is extracted at once only if tweets were already fetched; otherwise the grid waits
        // for a refresh.
        if (listener.getFetchedTweets() != null && !listener.getFetchedTweets().isEmpty()) {
            updateData();
        }

        hideRetryButton();

        gridView.setOnItemClickListener(this);
        gridView.setNumColumns(2);
        gridView.setRefreshableListListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MediaAdapter.Entry item = adapter.getItem(position);

        // A null entry at the tapped position is ignored.
        if (item == null)   return;

        ActivityHelper.openTweet(item.tweet, getActivity(), getFragmentManager(), true);

    }

    @Override
    public void onLinksFailed() {
        completeUpdate();
        showNoMedia();
    }

    @Override
    public void onLinksReady(List<MediaAdapter.Entry> urls) {
        adapter.updateUrls(urls);
        completeUpdate();
    }

    @Override
    public void onRefresh(boolean playAnimation) {
        super.onRefresh(playAnimation);
        if (listener != null) {
            listener.fetchTweets();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On resume, media is extracted again from the current tweets when the grid has entries;
        // an empty grid shows the no-media text instead.
        if (adapter != null && adapter.getCount() > 0) {
            updateData();
        } else {
            showNoMedia();
        }
    }

    public static MediaFragment newInstance() {
        return new MediaFragment();
    }

    @Override
    public void onMediaClicked(Tweet data) {
        ActivityHelper.openTweet(data, getActivity(), getChildFragmentManager(), false);
    }

    private void completeUpdate() {
        hideProgressBar();
        setRefreshCompleted();
        hideEmptyViews();
        // Clearing task lets the next updateData start a new extraction.
        task = null;
    }

    private void showNoMedia() {
        showEmptyViews();
        setEmptyText(R.string.no_media_found);
    }

    private void updateData() {
        setRefreshCompleted();

        // A running task blocks a second one, and without a listener nothing is extracted.
        if (listener != null && task == null) {
            task = new GetMediaLinksTask(this);
            task.execute(listener.getFetchedTweets());
        }
    }

    @Override
    protected void showContent() {
        updateData();
    }

    @Override
    public void updateContent() {
        updateData();
    }
}
