/*
 * Shows the Twitter lists of the selected account in a TwitterListAdapter. Each refresh cancels
 * any unfinished LoadListsTask and starts a new one. The task fetches the account's lists, splits
 * them into lists the account owns and lists it follows, and puts a title entry before each
 * non-empty group. It also collects the uris of lists already pinned as items in the slide menu
 * settings. The result callback marks those uris as checked, hands the list array to the adapter,
 * and shows empty views when nothing came back.
 */
package com.galvibex.fragments.uberbarfragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.async.AbsAsyncTask;
import com.galvibex.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.TwitterList;
import com.galvibex.model.twitter.TwitterListArray;
import com.galvibex.net.NetworkManager;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.ui.adapter.TwitterListAdapter;
import com.galvibex.ui.uberbar.ListMenuItem;
import com.galvibex.ui.uberbar.SlideMenuSettings;
import com.galvibex.ui.uberbar.UberBarItem;
import com.solronex.async.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the Twitter lists of the selected account
 *
 */
public class ListsFragment extends BaseTweetTimelineWithAccountSelection
{
    private static final String TAG = "ListsFragment";
    private static final int MAX_TITLE_CHARS = 20;

    TwitterListAdapter listAdapter;
    /**
     * getCaption falls back to a fixed title while this is null.
     */
    TwitterList currentList = null;

    /**
     * Kept so the next refresh can cancel a load that has not finished.
     */
    private LoadListsTask loadListsTask;

    /**
     * Jump-to-top is off while there is no adapter or while the adapter is the list overview.
     */
    @Override protected boolean isJumpToTopEnabled()
    {
        if (getListAdapter()==null) return false;
        return !(getListAdapter() instanceof TwitterListAdapter);
    }

    @Override
    protected void handleAccountChanged(TwitterAccount acc)
    {
        super.handleAccountChanged(acc);
        this.twitterAccount=acc;
        if (getActivity()!=null)
        {
            // Rebuilding can throw IllegalStateException when the fragment's views are not ready.
            // The same work is then posted to the list view's queue, and if even the list view is
            // unavailable the change is dropped.
            try
            {
                setupAdapter();
                updateContent();
            }
            catch (IllegalStateException e)
            {
                try
                {
                    getListView().post(new Runnable()
                    {
                        @Override public void run()
                        {
                            setupAdapter();
                            updateContent();
                        }
                    });
                }
                catch (IllegalStateException ee)
                {

                } //the list view is not attached - nothing to do
            }
        }

    }

    @Override
    public String getCaption()
    {
        if (getListAdapter() instanceof TwitterListAdapter)
        {
            return uiInteractionListener.getTxt(R.string.menu_manage_lists).toString();
        }
        // Outside the overview adapter, the caption is the selected list's name, or a fixed title
        // when no list is set.
        return currentList == null ? "Twitter List" : currentList.getListname();
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle)
    {
        //get current account
        twitterAccount = twitterApi.getAccount();
        return super.onCreateView(inflater, viewGroup, bundle);
    }

    @Override
    public void onRefresh(boolean loadMore)
    {
        super.onRefresh(loadMore);

        // Cancels with interruption any task that is pending or running, so an older account's
        // result does not overwrite a newer one.
        if (loadListsTask != null && loadListsTask.getStatus() != AsyncTask.Status.FINISHED )
        {
            loadListsTask.cancel(true);
        }

        Params params = new Params(twitterAccount, loadMore, app);
        loadListsTask = new LoadListsTask(this);
        loadListsTask.execute(params);
    }



    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.dialogtitle_selectlist_no_lists);
        // Load more is disabled because each load fetches and replaces the whole set of lists at
        // once.
        setLoadmoreEnabled(false);
    }

    @Override protected void setupAdapter()
    {
        if (getActivity()==null) return;    //without an activity the resources can not be accessed
        // Also assigns the listAdapter field, which the task callback writes results into; returns
        // early without an activity.
        setListAdapter(listAdapter = new TwitterListAdapter(this.getActivity(), true));
        getListView().setClickable(false);
    }



    public ListsFragment()
    {

    }

    public ListsFragment(TwitterAccount account)
    {
        this.twitterAccount = account;
    }


    public String getListUrl()
    {
        return currentList.getUri();
    }


    @Override
    public void showContent()
    {
        onRefresh(false);
    }

    @Override
    public void updateContent()
    {
        onRefresh(false);
    }


    private class Params
    {
        public TwitterAccount account;
        public boolean isAppending;
        public UberSocialApplication app;

        public Params(TwitterAccount twitterAccount, boolean appending, UberSocialApplication app)
        {
            this.account = twitterAccount;
            this.isAppending = appending;
            this.app = app;
        }
    }

    private class LoadListsTask extends AbsAsyncTask<ListsFragment, Params, Void, LoadListsResult>
    {
        public LoadListsTask(ListsFragment fragment)
        {
            super(fragment);
        }

        @Override
        protected boolean shouldShowProgress()
        {
            return fragmentRef.get() != null && AbsAsyncTask.isAdapterEmpty(fragmentRef.get().getListAdapter());
        }

        /**
         * A missing parameter, account or username yields an empty result, which the callback
         * treats as no lists. If no application object can be found, the method returns null
         * instead.
         */
        @Override protected LoadListsResult loadInBackground(Params... params)
        {
            LoadListsResult result = new LoadListsResult();

            if (params == null || params.length == 0) return result;

            if (params[0].account == null) return result;

            String username = params[0].account.getUsername();
            if (TextUtils.isEmpty(username)) return result;

            try
            {
                if (app == null)
                {
                    if (getActivity() != null)
                    {
                        app = (UberSocialApplication) getActivity().getApplication();
                    }

                    if (app == null) return null;
                }

                TwitterApiWrapper api= app.getCachedApi().getTwitterApi();
                ArrayList<TwitterList> lists=new TwitterListArray(api.getUserLists(username));

                ArrayList<TwitterList> followingLists = new TwitterListArray();
                ArrayList<TwitterList> yourLists = new TwitterListArray();

                for (TwitterList curList : lists) {
                    // skip bad lists
                    if (curList == null || TextUtils.isEmpty(curList.getListowner())) continue;

                    // Owner names are compared ignoring case, so a list owned by "Alice" counts as
                    // the account's own when the username is "alice".
                    if (curList.getListowner().equalsIgnoreCase(username))
                    {
                        yourLists.add(curList);
                    }
                    else
                    {
                        followingLists.add(curList);
                    }
                }

                // Title entries are added only for non-empty groups, so result.lists stays empty
                // when the account has no usable lists.
                if (yourLists.size() > 0)
                {
                    result.lists.add(new TwitterList(getText(R.string.lists_your_lists).toString()));
                    result.lists.addAll(yourLists);
                }
                if (followingLists.size() > 0)
                {
                    result.lists.add(new TwitterList(getText(R.string.lists_following).toString()));
                    result.lists.addAll(followingLists);
                }

            }
            catch (Exception e)
            {
                // A failed fetch is reported but not rethrown; the pinned uris below are still
                // collected.
                ListsFragment fragment=fragmentRef.get();
                if (fragment!=null) NetworkManager.broadcastError(fragment, e, fragment.getActivity(), fragment.isRefreshing());
            }

            ListsFragment frag = fragmentRef.get();
            if(frag == null) return result;
            if(frag.app == null) return result;

            // ui related stuff
            SlideMenuSettings uberBarSettings = frag.app.getUberbarSettings();
            int numItems = uberBarSettings.getItemCount();

            for(int i = 0; i < numItems; ++i)
            {
                UberBarItem item = uberBarSettings.getItem(i);
                int type = item.getType();
                // Items of type 2 are treated as list items and cast to ListMenuItem; contains
                // keeps each uri only once.
                if(2 == type) // list item
                {
                    String uri = ((ListMenuItem)item).getUri();

                    if(!result.checkedLists.contains(uri))
                    {
                        result.checkedLists.add(uri);
                    }
                }
            }

            return result;
        }

        @Override protected void onPostExecuteManaged(ListsFragment fragment, LoadListsResult result)
        {
            super.onPostExecuteManaged(fragment, result);


            // Without a fragment or list view the refresh indicator is left as is.
            if (fragment==null || fragment.getListView() == null) return;

            fragment.setRefreshCompleted();

            if (result==null)
            {
                fragment.showEmptyViews();
                return;
            }

            // Checked uris are set before the array, so the adapter already knows which lists are
            // pinned when it receives them.
            listAdapter.setCheckedItems(result.checkedLists);
            listAdapter.setTwitterListArray(result.lists);

            if (result.lists.isEmpty()) fragment.showEmptyViews();
        }
    }

    /**
     * Holds the fetched lists, with their title entries, and the uris of lists pinned in the slide
     * menu; both start empty.
     */
    private class LoadListsResult
    {
        public TwitterListArray lists;
        public List<String> checkedLists;

        public LoadListsResult()
        {
            lists = new TwitterListArray();
            checkedLists = new ArrayList<String>();
        }
    }
}
