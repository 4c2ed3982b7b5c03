package com.galvibex.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.galvibex.R;
import com.galvibex.ui.adapter.RefreshableAdapter;

/**
 * Wraps a list's adapter and adds one trailing "loading more" row after its items until the list
 * is told there are no more tweets. The trailing row is not clickable.
 */
public class LoadmoreAdapter extends BaseAdapter implements RefreshableAdapter, WrapperListAdapter {

    private final Context mContext;
    private final ListAdapter mAdapter;
    private boolean mLoading;
    private boolean mNoMoreTweets;

    public LoadmoreAdapter(Context context, ListAdapter adapter) {
        mContext = context;
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    private boolean showsMoreRow() {
        return !mNoMoreTweets && mAdapter.getCount() > 0;
    }

    private boolean isMoreRow(int position) {
        return position >= mAdapter.getCount();
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

    @Override
    public int getCount() {
        return mAdapter.getCount() + (showsMoreRow() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isMoreRow(position) ? null : mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isMoreRow(position) ? -1 : mAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isMoreRow(position)) {
            return mAdapter.getViewTypeCount();
        }
        return mAdapter.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isMoreRow(position) && mAdapter.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isMoreRow(position)) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_load_more, parent, false);
            }
            return convertView;
        }
        return mAdapter.getView(position, convertView, parent);
    }

    @Override
    public boolean isLoading() {
        return mLoading;
    }

    @Override
    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    @Override
    public boolean isNoMoreTweets() {
        return mNoMoreTweets;
    }

    @Override
    public void setNoMoreTweets(boolean noMoreTweets) {
        if (mNoMoreTweets != noMoreTweets) {
            mNoMoreTweets = noMoreTweets;
            notifyDataSetChanged();
        }
    }
}
