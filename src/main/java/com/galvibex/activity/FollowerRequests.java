/*
 * Shows the pending follower requests for the selected account in a list, with accept and decline
 * buttons on each row. onStart, a change in the account spinner and updateTweets each start
 * ShowFollowerRequestsTask, which fetches the requests on a background thread and installs a new
 * UsersAdapter. Each row's buttons start their own accept or deny task for that row's screen name.
 * Every task's onPreExecute calls preTwitterRequest, which sets the shared Twitter API to the
 * spinner's account and starts a thread that cancels the task after a delay. Failures and
 * cancellations all end in the same connection-failed popup.
 */
package com.galvibex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvibex.R;
import com.galvibex.UberSocialProfile;
import com.galvibex.dialog.AccountDialog;
import com.galvibex.helper.ActivityHelper;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.ui.ImageCache;
import com.galvibex.ui.widgets.AccountSpinner;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

public class FollowerRequests extends UberSocialBaseListActivity
{
    /**
     * Avatar edge length in pixels, computed in onCreate from 48 dp and passed to ImageCache for
     * each row.
     */
    int avatarSize;
    TextView emptyView;
    ProgressBar progressBar;
    protected AccountSpinner accountSpinner;

    private static final int MY_PROFILES = 13;

    /**
     * Inflates the layout and stores the progress bar and empty view in fields. Those fields are
     * read by the loading-bar and content helpers, so this has to run before onStart launches any
     * task.
     */
    public void assignLayout()
    {
        setContentView(R.layout.main_followers_requests);
        ThemeHelper.ActionBarStyling(app, this, R.string.menu_follower_requests, getSupportActionBar(),true);
        setEmptyTextView((TextView) findViewById(R.id.empty));
        getEmptyTextView().setText(R.string.info_no_pending_requests);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        statusText = (TextView) findViewById(R.id.progresstext);

        accountSpinner = ((AccountSpinner) findViewById(R.id.account_spinner));
        // Picking an account only reloads the list; the account switch itself happens in
        // preTwitterRequest, which reads the spinner's selection.
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                new ShowFollowerRequestsTask().execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // With the empty view attached, a load that returns no users shows the no-pending-requests
        // text instead of a blank list.
        getListView().setEmptyView(getEmptyTextView());
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try
                {
                    // The tapped row's User supplies the screen name, and the profile opens under
                    // the API's current account id; any exception is printed and the tap does
                    // nothing else.
                    username = ((User) getListView().getAdapter().getItem(position)).screenName;
                    ActivityHelper.showProfile(FollowerRequests.this, username, app.getCachedApi().getTwitterApi().getAccount().getAccountId());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // Converts 48 dp to pixels, rounding to nearest: at density 1.5 it is (int)(72 + 0.5) =
        // 72, and at 1.33 it is (int)(63.84 + 0.5) = 64.
        avatarSize = (int) (48 * getResources().getDisplayMetrics().density + 0.5f);
        assignLayout();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        UCLogger.i("FollowerRequests", "TwitterSearch.onCreateDialog: " + id);
        // The base activity gets the first chance at each dialog id; only ids it returns null for
        // reach the switch below.
        Dialog dialog = super.onCreateDialog(id);
        if (dialog != null)
        {
            return dialog;
        }

        switch (id)
        {
            // account chooser
            case 704:
                // Account chooser: sets the picked account on the shared API, then calls
                // showTweets, which sets the account again from the spinner's selection.
                return new AccountDialog(this)
                {
                    @Override
                    public void onSelectListener(int accountId)
                    {
                        // Account ids are not list positions, so the id is first mapped to its
                        // order index before indexing the account list.
                        TwitterAccount account = (TwitterAccount) FollowerRequests.this.app.getCachedApi().getAccounts().get(FollowerRequests.this.app.getCachedApi().getAccountOrderIdFromAccountId(accountId));
                        FollowerRequests.this.app.getCachedApi().getTwitterApi().setAccount(account);
                        FollowerRequests.this.showTweets(true);

                        dismiss();
                    }

                    @Override
                    public void onCancelListener()
                    {
                    }
                };
        }
        // Ids neither the base class nor this switch knows give no dialog.
        return null;
    }

    @Override
    public void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        // Managed dialogs are created once per id, so the title is applied here each time the
        // chooser is shown.
        switch (dialogId)
        {
            case 704:
                dialog.setTitle(getTxt(R.string.dialog_complete_action_using));
                break;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Refreshes the spinner's accounts before the task below reads its selection in
        // preTwitterRequest.
        accountSpinner.updateAccounts();
        // Reloads on every start, so coming back to the screen shows the current requests.
        new ShowFollowerRequestsTask().execute();
    }

    @Override
    public void showTweets(boolean append)
    {
        // Loads nothing itself: it only shows the spinner and points the API at the spinner's
        // account.
        showSpinner(true);

        app.getCachedApi().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());
    }

    private TextView getEmptyTextView()
    {
        return emptyView;
    }

    private void setEmptyTextView(TextView emptyView)
    {
        this.emptyView = emptyView;
    }

    @Override
    public void hideLoadingBar()
    {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void showLoadingBar(int max, String maxHumanReadable)
    {
        // Both arguments are ignored; the bar is only made visible.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateLoadingBarProgress(int progress)
    {
        progressBar.setProgress(progress);
    }

    @Override
    public void updateTweets()
    {
        // A refresh from the base class reloads the whole list.
        new ShowFollowerRequestsTask().execute();
    }

    /**
     * Backs the list with the given users; the list passed in replaces the empty default and is
     * used as is.
     */
    public class UsersAdapter extends BaseAdapter
    {
        protected List<User> users = new ArrayList<User>();
        /**
         * Text size in dip, applied to the description view of each newly inflated row.
         */
        private int fontSize = 12;
        protected boolean showAvatars = true;
        protected LayoutInflater inflater = LayoutInflater.from(FollowerRequests.this);

        public UsersAdapter(List<User> users)
        {
            this.users = users;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled view is reused only if it has the expected text view; anything else is
            // inflated anew, so the ViewHolder cast from the tag holds.
            if (convertView == null || convertView.findViewById(R.id.text) == null)
            {
                convertView = inflater.inflate(R.layout.list_item_user_folowers_requests, null);

                // holder is a field overwritten on every call; it only carries the current row's
                // views while this call runs, and each row keeps its own holder in its tag.
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.sender = (TextView) convertView.findViewById(R.id.sender);
                holder.source = (TextView) convertView.findViewById(R.id.source);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.acceptButton = (Button) convertView.findViewById(R.id.accept);
                holder.declineButton = (Button) convertView.findViewById(R.id.decline);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            // A null entry leaves a recycled row showing its previous user.
            final User user = users.get(position);
            if (user != null)
            {
                // The screen name is stored on the icon so the click listener can build the
                // profile URI from the tapped view itself.
                holder.icon.setTag(user.screenName);
                // Builds, for example, "Hi\n\nFollowers: 10 / Following: 5\n" followed by the
                // website; website must be non-null because toString() is called on it.
                holder.text.setText(user.getDescription()  +"\n\nFollowers: "+ user.followers_count + " / Following: "+ user.friends_count + "\n"+ user.website.toString());

                holder.icon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startActivity(new Intent(FollowerRequests.this, UberSocialProfile.class).setData(Uri.parse("http://twitter.com/" + v.getTag().toString())));
                    }
                });

                // Captured per bind, so each button acts on the user shown in that row now;
                // recycled rows get fresh listeners.
                final String userName = user.screenName;
                holder.acceptButton.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v) {
                        new AcceptFolowerUserTask(userName).execute();
                    }
                });

                holder.declineButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        new DenyFolowerUserTask(userName).execute();
                    }
                });

                holder.sender.setText(user.getName());
                // The date view shows the screen name.
                holder.date.setText(user.getScreenName());

                try
                {
                    // sender and date are set before this try, so an exception from the image
                    // lookup leaves only the avatar affected.
                    boolean foundAvatar = ImageCache.getImage(this, holder.icon,UberSocialPreferences.getImageCachePath() + user.getAvatarHash(), user.getProfileImageUrl(), avatarSize, false, true, true);
                    // When getImage reports false, the icon is cleared so a recycled row does not
                    // keep another user's avatar.
                    if (!foundAvatar)
                    {
                        holder.icon.setImageDrawable(null);
                    }

                }
                catch (Exception ex)
                {
                }
            }

            return convertView;
        }

        @Override
        public int getCount()
        {
            return users.size();
        }

        @Override
        public Object getItem(int position)
        {
            return users.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Uses the user's id as the row id; a position past the end falls back to the position
            // itself.
            try
            {
                return users.get(position).id;
            }
            catch (IndexOutOfBoundsException e)
            {
                return position;
            }
        }

        /**
         * Scratch holder for the row being bound in getView.
         */
        protected ViewHolder holder;

        class ViewHolder
        {
            TextView text;
            ImageView icon; // avatar
            TextView sender; //name
            TextView source;
            TextView date;
            Button acceptButton;
            Button declineButton;
        }
    }

    /**
     * onCancelled() logs "Cancelled" and runs on cancellation, including the 12 s timeout from
     * preTwitterRequest. onPreExecute() runs preTwitterRequest before the request, and onPostExecute()
     * hides the spinner.
     */
    private class AcceptFolowerUserTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Screen name to accept, fixed when the row's button was pressed.
         */
        private final String mName;
        /**
         * Set on the background thread when the API call throws, and read in onPostExecute.
         */
        private boolean mFailed;

        public AcceptFolowerUserTask(String userName) {
            super();
            mName = userName;
        }

        @Override
        protected void onCancelled()
        {
            UCLogger.i("FollowerRequests", "::AcceptFolowerUserTask Cancelled");
            // A cancellation, including the timeout, is reported exactly like a failed request.
            showSpinner(false);
            setPopUpMessage(getTxt(R.string.alert_connection_failed_sentence).toString());
            CrashAvoidanceHelper.showDialog(FollowerRequests.this, 1);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A TwitterException is printed and then reported by onPostExecute(). The list is
                // not reloaded afterwards.
                app.getCachedApi().getTwitterApi().acceptFollower(mName);
            } catch (TwitterException e) {
                e.printStackTrace();
                mFailed = true;
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            preTwitterRequest(this);
        }

        @Override
        protected void onPostExecute(Void v)
        {
            showSpinner(false);
            if (mFailed)
            {
                setPopUpMessage(getTxt(R.string.alert_connection_failed_sentence).toString());
                CrashAvoidanceHelper.showDialog(FollowerRequests.this, 1);
            }
        }
    }

    /**
     * Same as the accept task but calls denyFollower, with the same setup, timeout and failure
     * reporting.
     */
    private class DenyFolowerUserTask extends AsyncTask<Void, Void, Void>
    {
        private final String mName;
        private boolean mFailed;

        public DenyFolowerUserTask(String userName) {
            super();
            mName = userName;
        }

        @Override
        protected void onCancelled()
        {
            UCLogger.i("FollowerRequests", "::DenyFolowerUserTask Cancelled");
            showSpinner(false);
            setPopUpMessage(getTxt(R.string.alert_connection_failed_sentence).toString());
            CrashAvoidanceHelper.showDialog(FollowerRequests.this, 1);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Failure is handled as in the accept task: it is printed and reported, and the
                // list stays as it was.
                app.getCachedApi().getTwitterApi().denyFollower(mName);
            } catch (TwitterException e) {
                e.printStackTrace();
                mFailed = true;
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            preTwitterRequest(this);
        }

        @Override
        protected void onPostExecute(Void v)
        {
            showSpinner(false);
            if (mFailed)
            {
                setPopUpMessage(getTxt(R.string.alert_connection_failed_sentence).toString());
                CrashAvoidanceHelper.showDialog(FollowerRequests.this, 1);
            }
        }
    }

    /**
     * Fetches the pending requests for the spinner's account and replaces the list's adapter with
     * the result.
     */
    private class ShowFollowerRequestsTask extends AsyncTask<Void, Void, List<User>>
    {
        @Override
        protected void onCancelled()
        {
            UCLogger.i("FollowerRequests", "::ShowFollowerRequestsTask Cancelled");
            // On timeout the hidden list and empty text are shown again before the failure popup.
            hideLoadingBar();
            showContent();
            setPopUpMessage(getTxt(R.string.alert_connection_failed_sentence).toString());
            CrashAvoidanceHelper.showDialog(FollowerRequests.this, 1);
        }

        @Override
        protected void onPreExecute()
        {
            // The arguments are ignored by showLoadingBar; list and empty text are hidden so old
            // rows and the empty message don't show while loading.
            showLoadingBar(-1,null);
            hideContent();
            // Called in onPreExecute, so the spinner's account is set on the API before
            // doInBackground reads it.
            preTwitterRequest(this);
        }

        @Override
        protected List<User> doInBackground(Void... params)
        {
            try
            {
                return app.getCachedApi().getTwitterApi().getIncomingFriendRequests();
            }
            catch (TwitterException e)
            {
                e.printStackTrace();
            }
            // A null result marks failure, and onPostExecute() then shows the connection-failed
            // dialog. An empty list instead shows the empty view.
            return null;
        }

        @Override
        protected void onPostExecute(List<User> result)
        {
            hideLoadingBar();
            showContent();
            if (result != null)
            {
                // A fresh adapter per load; an empty list leaves the empty view showing.
                UsersAdapter adapter = new UsersAdapter(result);
                getListView().setAdapter(adapter);
            }
            else
            {
                setPopUpMessage(getTxt(R.string.alert_connection_failed_sentence).toString());
                CrashAvoidanceHelper.showDialog(FollowerRequests.this, 1);
            }


        }

    }

    /**
     * Shows the spinner, sets the API account from the spinner, and starts a thread that calls
     * cancel(true) on the task after 12000 ms. It runs from onPreExecute, before the background
     * work begins.
     */
    private void preTwitterRequest(final AsyncTask task)
    {
        showSpinner(true);
        app.getCachedApi().getTwitterApi().setAccount(accountSpinner.getSelectedAccount());

        // set a timeout here.
        Thread timeout = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(12000);
                    // The thread is not stopped when the task finishes early, so it always sleeps
                    // the full 12 s and then calls cancel.
                    task.cancel(true);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        };
        timeout.start();
    }

    private void hideContent()
    {
        // Hides both views during a load; showContent makes them visible again.
        getEmptyTextView().setVisibility(View.GONE);
        getListView().setVisibility(View.GONE);
    }

    private void showContent()
    {
        getEmptyTextView().setVisibility(View.VISIBLE);
        getListView().setVisibility(View.VISIBLE);
    }

}
