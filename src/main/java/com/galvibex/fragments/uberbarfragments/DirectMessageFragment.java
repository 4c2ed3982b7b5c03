package com.galvibex.fragments.uberbarfragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.galvibex.R;
import com.galvibex.SingleDirectMessageActivity;
import com.galvibex.async.AbsAsyncTask;
import com.galvibex.dialog.DirectMessageDialog;
import com.galvibex.fragments.base.BaseTweetTimelineFragment;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.net.NetworkManager;
import com.galvibex.ui.adapter.TweetAdapter;

import java.util.List;

/**
 * Column of the direct messages of the current account, newest first. A tap opens the
 * conversation, a long press the message's actions; a refresh fetches the new messages into the
 * store. The column reads the store again when a message was deleted (DIRECT_MESSAGE_CHANGED).
 */
public class DirectMessageFragment extends BaseTweetTimelineFragment {

    public static final String DIRECT_MESSAGE_CHANGED = DirectMessageFragment.class.getPackage().getName() + ".DIRECT_MESSAGE_CHANGED";

    private static final String TAG = "DirectMessageFragment";

    private BroadcastReceiver messageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showContent();
        }
    };

    public DirectMessageFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public String getCaption() {
        return uiInteractionListener.getTxt(R.string.activity_title_dm).toString();
    }

    @Override
    protected String getTimelineTag() {
        return TAG;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.registerReceiver(messageChangedReceiver, new IntentFilter(DIRECT_MESSAGE_CHANGED));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(messageChangedReceiver);
    }

    @Override
    protected void setupAdapter() {
        TweetAdapter adapter = new TweetAdapter(getActivity(), null, true);
        adapter.init();
        setListAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.no_direct_messages);
        setLoadmoreEnabled(false);
    }

    @Override
    public int getUnreadItemsCount() {
        return getActivity() == null ? 0 : UberSocialPreferences.getDirectCount(getActivity());
    }

    @Override
    protected void clearUnreadCounters() {
        if (getActivity() != null) {
            prefs.resetDirectMessageCount(getActivity());
        }
    }

    /**
     * Shows the stored messages of the current account.
     */
    @Override
    protected void showContent() {
        initApp();
        if (app == null || getTweetAdapter() == null) {
            return;
        }
        List<DirectMessage> messages = app.getCachedApi().DBgetDirectMessages(app.getCachedApi().getAccount().getUser_id());
        items = messages;
        getTweetAdapter().setTweets(messages);
        if (messages.isEmpty()) {
            showEmptyViews();
        }
    }

    @Override
    public void updateContent() {
        onRefresh(false);
    }

    @Override
    public void onRefresh(boolean fromBottom) {
        super.onRefresh(fromBottom);
        if (updating) {
            return;
        }
        updating = true;
        new AbsAsyncTask<DirectMessageFragment, Void, Void, Void>(this) {

            @Override
            protected boolean shouldShowProgress() {
                return isAdapterEmpty(getTweetAdapter());
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    app.getCachedApi().UpdateAllDirectMessages(prefs.getLastDirectMessageCheck(db));
                } catch (Exception e) {
                    NetworkManager.broadcastError(DirectMessageFragment.this, e, getActivity(), isRefreshing());
                }
                return null;
            }

            @Override
            protected void onCancelled(DirectMessageFragment fragment) {
                super.onCancelled(fragment);
                updating = false;
                setRefreshCompleted();
            }

            @Override
            protected void onPostExecuteManaged(DirectMessageFragment fragment, Void result) {
                super.onPostExecuteManaged(fragment, result);
                updating = false;
                setRefreshCompleted();
                showContent();
            }
        }.execute();
    }

    @Override
    protected void openItem(Object item) {
        if (item instanceof DirectMessage) {
            Intent intent = new Intent(getActivity(), SingleDirectMessageActivity.class);
            intent.putExtra(SingleDirectMessageActivity.EXTRA_MESSAGE, (DirectMessage) item);
            startActivity(intent);
        }
    }

    @Override
    protected void showItemDialog(Object item) {
        if (item instanceof DirectMessage && getActivity() != null) {
            DirectMessageDialog dialog = new DirectMessageDialog(getActivity(), (DirectMessage) item, uiInteractionListener);
            dialog.setMessagesAdapter(getListAdapter());
            dialog.show();
        }
    }
}
