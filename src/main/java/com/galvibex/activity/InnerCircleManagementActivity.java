/*
 * Manages the user's inner circle, a saved subset of followers kept in the local database. On
 * creation two LoadUsersTask runs read the database off the main thread: one fills the list of
 * current circle members, the other feeds the username autocomplete with followers. Adding goes
 * through addUserToInnerCircle, either directly with an entry picked from the dropdown or after a
 * background lookup that walks the accounts to find one the typed user follows. The field
 * selectedItemPosition links the autocomplete listeners to the add button, and tapping a list row
 * opens a dialog that removes that member. Load tasks are registered with a task manager that is
 * released in onStop.
 */
package com.galvibex.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;

import com.squareup.picasso.GlideTools;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.async.AsyncTaskManager;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.helper.AutoCompleteHelper;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.model.twitter.User;
import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.galvibex.ui.adapter.AutoCompleteFriendsAdapter;
import com.galvibex.ui.adapter.SimpleUserAdapter;
import com.galvibex.ui.widgets.AlertDialog;
import com.solronex.async.AsyncTask;
import com.solronex.net.api.twitter.TwitterException;

import java.lang.ref.WeakReference;
import java.util.List;

public class InnerCircleManagementActivity extends UberSocialBaseListActivity {

    private AutoCompleteTextView usernameText;
    private ImageButton addToListBtn;
    private TwitterApiPlus apiPlus;
    private int mAutocompleteAvatarSize;
    private int mAvatarSize;
    /**
     * Index of the dropdown entry picked since the last edit, or -1 when the name was typed.
     * onItemClick sets it, and afterTextChanged and addUserToInnerCircle reset it to -1.
     */
    private int selectedItemPosition = -1;
    private FrameLayout progressIndicator;
    private ProgressBar progressbar;
    /**
     * Tracks the load tasks started here so onStop can release them together.
     */
    private AsyncTaskManager taskManager;

    /**
     * Result of the add-by-name lookup: holds the found user, or the exception that stopped the
     * search. Both stay null when no account returned the user at all.
     */
    private static class FollowUserResponse {
        public User user;
        public TwitterException e;

        public FollowUserResponse(User user, TwitterException e) {
            super();
            this.user = user;
            this.e = e;
        }

        public FollowUserResponse(User user) {
            this(user, null);
        }

        public FollowUserResponse(TwitterException e) {
            this(null, e);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inner_circle_management_view);
        // Shared cached API; the add-by-name lookup switches its current account while searching.
        apiPlus = ((UberSocialApplication) getApplication()).getCachedApi();
        usernameText = (AutoCompleteTextView) findViewById(R.id.username_text);
        addToListBtn = (ImageButton) findViewById(R.id.add_btn);

        // initialize progressbar
        progressIndicator = (FrameLayout) findViewById(R.id.progress_layout);
        progressbar = (ProgressBar) findViewById(R.id.activityspinner);
        // A determinate drawable lets updateLoadingBarProgress show actual progress values instead
        // of a spinner.
        progressbar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_1));
        progressbar.setIndeterminate(false);
        TextView progresstext = (TextView) findViewById(R.id.progresstext);
        progresstext.setText(R.string.updating_followers);

        taskManager = new AsyncTaskManager();

        // Starts disabled because the field is empty; afterTextChanged enables it once text is
        // entered.
        addToListBtn.setEnabled(false);
        tintAddToListButton();

        ThemeHelper.ActionBarStyling(app, this, R.string.inner_circle_management_title, getSupportActionBar(), true);

        initListeners();
        initAdapters();
    }

    private void initAdapters() {
        // list adapter
        AsyncTask<Boolean, Void, List<User>> taskLoadUsers = new LoadUsersTask(this);
        // Registering before execute lets onStop release the task. The Boolean argument picks the
        // source: true loads circle members for the list adapter.
        taskManager.manageAsynkTask(taskLoadUsers);
        taskLoadUsers.execute(true);

        // autocomplete adapter
        AsyncTask<Boolean, Void, List<User>> taskLoadAutocomplete = new LoadUsersTask(this);
        taskManager.manageAsynkTask(taskLoadAutocomplete);
        // false loads all stored followers, which go to the autocomplete adapter.
        taskLoadAutocomplete.execute(false);
    }

    /**
     * Reads users from the local database off the main thread and hands them to the activity on
     * completion. The activity is held weakly so a finished task does not keep a closed screen
     * alive, and onPostExecute returns without touching it once the reference is cleared.
     */
    private static class LoadUsersTask extends AsyncTask<Boolean, Void, List<User>> {
        private WeakReference<InnerCircleManagementActivity> activity;
        /**
         * Copied from the execute argument in doInBackground and read back in onPostExecute to
         * choose which adapter receives the result.
         */
        private boolean isLoadFromCircle = false;

        public LoadUsersTask(InnerCircleManagementActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected void onPostExecute(List<User> friends) {
            super.onPostExecute(friends);
            if (activity.get() == null) {
                return;
            }
            if (isLoadFromCircle) {
                activity.get().setUsersListAdapter(friends);
            } else {
                activity.get().setAutoCompleteAdapter(friends);
            }
        }

        @Override
        protected List<User> doInBackground(Boolean... params) {
            // Expects exactly one Boolean. Calling execute with no argument fails here on the
            // array access, and a null Boolean fails on unboxing.
            isLoadFromCircle = params[0];
            // Taken from the application rather than the activity so the background work holds no
            // strong activity reference.
            TwitterApiPlus cachedApi = UberSocialApplication.getApp().getCachedApi();
            if (isLoadFromCircle) {
                return cachedApi.DBgetFollowersFromCircle();
            } else {
                return cachedApi.DBgetFollowers();// get from database
            }
        }
    }

    private void initListeners() {
        addToListBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View view) {
                final AutoCompleteFriendsAdapter adapter = (AutoCompleteFriendsAdapter) usernameText.getAdapter();
                final String username = usernameText.getText().toString();

                // no user selected from autocomplete, but we might find such a
                // user by API
                if (selectedItemPosition == -1) {

                    // Nothing was picked from the dropdown, so the typed name is looked up through
                    // the API instead.
                    AsyncTask<Void, Void, FollowUserResponse> task = new AsyncTask<Void, Void, FollowUserResponse>() {

                        @Override
                        protected FollowUserResponse doInBackground(Void... params) {
                            // 1. get the current account so that we can get
                            // back to it later
                            TwitterAccount initialAccount = apiPlus.getAccount();
                            // The loop below switches the shared account, so the starting account
                            // is kept to restore when no match is found or a request fails.
                            try {

                                User user = null;
                                List<TwitterAccount> accounts = apiPlus.getAccounts();
                                // Makes each account current in turn and asks it about the
                                // username, stopping at the first account that user follows
                                // (following == 1), which then stays current. Example with
                                // accounts A, B, C and a user following only B: A returns the user
                                // with following 0 and the loop goes on; B returns following 1,
                                // that result replaces the saved one and the loop breaks with B
                                // current. If no account qualifies, user keeps the first non-null
                                // result and the last account stays current until the revert
                                // below.
                                for (TwitterAccount acc : accounts) {

                                    // 2. iterate through all accounts and try to
                                    // get the user's details
                                    apiPlus.setAccountById(acc.getAccountId());
                                    TwitterApiWrapper api = apiPlus.getTwitterApi();
                                    // save the first-found User
                                    if (user == null) {
                                        user = api.show(username);
                                        // only if user was found and if user is following
                                        // current account
                                        if (user == null || user.following != 1) {
                                            // we will try to show that user on the next account
                                            continue;
                                        }
                                    } else { // for the rest, make sure the
                                        // User
                                        // is following current account
                                        User neetToCheck = api.show(username);
                                        if (neetToCheck == null || neetToCheck.following != 1) {
                                            // not following the current account, try the next one
                                            continue;
                                        } else {
                                            user = neetToCheck; // save
                                        }
                                    }

                                    // break if user is following current
                                    // account
                                    break;
                                }

                                // 3. revert back to initial
                                // account
                                if (user == null || user.following == 0) {
                                    // Runs when the lookup found no user or one with following 0.
                                    // After a match the matching account stays current, so
                                    // onPostExecute stores the follower under it.
                                    apiPlus.setAccountById(initialAccount.getAccountId());
                                }

                                return new FollowUserResponse(user);
                            } catch (TwitterException te) {
                                // Any API failure restores the starting account, whichever account
                                // the loop had reached.
                                apiPlus.setAccountById(initialAccount.getAccountId());
                                te.printStackTrace();
                                return new FollowUserResponse(te);
                            }

                        }

                        @Override
                        protected void onPostExecute(FollowUserResponse response) {
                            // Four outcomes: no user and no error shows nothing; no user with an
                            // error sets a not-found error on the field for reasons 3 or 5 and
                            // otherwise shows a connection-failure toast; a user with following 1
                            // is stored and added; any other user gets a not-following error.
                            if (response.user == null) {
                                if (response.e != null) {
                                    int resCode = response.e.getReason();
                                    if (resCode == 3 || resCode == 5) {
                                        usernameText.setError(usernameText.getText().toString() + " " + getString(R.string.info_user_not_found_2));
                                    } else {
                                        Toast.makeText(InnerCircleManagementActivity.this, InnerCircleManagementActivity.this.getText(R.string.alert_connection_failed), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                if (response.user != null && response.user.following == 1) {
                                    // getAccount now returns the account the lookup left current,
                                    // so the follower row is tied to the account this user
                                    // follows.
                                    apiPlus.insertFollower(response.user, apiPlus.getAccount().getAccountId());
                                    addUserToInnerCircle(response.user, view);
                                } else {
                                    usernameText.setError(getString(R.string.user_not_following) + " " + usernameText.getText().toString());
                                }
                            }
                        }
                    };

                    task.execute();

                } else if (selectedItemPosition >= 0 && selectedItemPosition < adapter.getCount()) {

                    // user is selected from the dropdown
                    User friend = (User) adapter.getItem(selectedItemPosition);
                    // Uses the entry picked from the dropdown, once the index is known to be
                    // within the adapter's current item count.
                    addUserToInnerCircle(friend, view);
                } else if (selectedItemPosition == -1 && adapter.getCount() == 1) { // use 1st
                    // result
                    User friend = (User) adapter.getItem(0);
                    addUserToInnerCircle(friend, view);
                }
            }

        });

        usernameText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Records the picked entry for the add button and the Done action; a later edit of
                // the text clears it again.
                selectedItemPosition = position;
            }

        });

        usernameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Action id 6 is EditorInfo.IME_ACTION_DONE. Only a dropdown pick is added here;
                // for a typed name the method returns false and the editor action gets its default
                // handling.
                if (actionId == 6) { // simulate the press on "Add to list"
                    if (selectedItemPosition >= 0) { // add the selected user
                        AutoCompleteFriendsAdapter adapter = (AutoCompleteFriendsAdapter) usernameText.getAdapter();
                        SimpleUserAdapter listAdapter = (SimpleUserAdapter) getListAdapter();
                        User user = (User) adapter.getItem(selectedItemPosition);
                        // A user already in the list is rejected with an error on the field,
                        // formatted with the user object.
                        if (listAdapter.isContain(user)) {
                            usernameText.setError(String.format(getString(R.string.error_user_in_list), user));
                        } else {
                            // Saves the change to storage before updating the in-memory user and
                            // the visible list.
                            apiPlus.toggleUserInCircle(user, -1);
                            user.setInCircle(true);
                            listAdapter.add(user);
                            // Clearing the field also fires afterTextChanged, which disables the
                            // add button and resets selectedItemPosition to -1.
                            usernameText.setText("");
                            addToListBtn.setEnabled(false);
                            InputMethodManager mgr = (InputMethodManager) usernameText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        // Consumes the action both when the user is added and when a duplicate is
                        // rejected.
                        return true;
                    }

                }
                return false;
            }

        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a member asks for confirmation before it is removed.
                buildAlertDialogDeleteUser((User) parent.getItemAtPosition(position));
            }

        });

        usernameText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // The add button is enabled only while the field has text.
                if (TextUtils.isEmpty(s.toString())) {
                    addToListBtn.setEnabled(false);
                } else {
                    addToListBtn.setEnabled(true);
                }
                // Every edit clears the dropdown pick so a stale index is not reused once the
                // filtered entries change.
                selectedItemPosition = -1;
            }

        });
    }

    /**
     * Add user to the inner circle and update circle list.
     *
     * @param user User to be added to the inner circle.
     */
    private void addUserToInnerCircle(User user, View view) {
        SimpleUserAdapter listAdapter = (SimpleUserAdapter) getListAdapter();

        // The list adapter exists only after the circle load task finishes; before that the add is
        // dropped without feedback.
        if (listAdapter == null) return;

        // A user already shown in the list gets an error on the field instead of being added
        // twice.
        if (listAdapter.isContain(user)) {
            usernameText.setError(String.format(getString(R.string.error_user_in_list), user));
        } else {
            // Persists membership, then marks the object as in the circle and appends it to the
            // visible list.
            apiPlus.toggleUserInCircle(user, -1);
            user.setInCircle(true);
            listAdapter.add(user);
            usernameText.setText("");
            selectedItemPosition = -1;
            InputMethodManager mgr = (InputMethodManager) usernameText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // view is the add button that was clicked; its window token is what
            // hideSoftInputFromWindow needs.
            mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Asks before removing a member; the message places the user's name between two string
     * resources.
     */
    private void buildAlertDialogDeleteUser(final User user) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the back key or an outside tap leaves the dialog up until OK or
        // Cancel is chosen.
        builder.setMessage(getString(R.string.inner_circle_dialog_remove1) + " " + user.getName() + " " + getString(R.string.inner_circle_dialog_remove2))
                .setIcon(R.drawable.appicon_ut)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Removal uses the same toggleUserInCircle call as adding, then clears the
                        // flag and drops the row from the adapter.
                        apiPlus.toggleUserInCircle(user, -1);
                        SimpleUserAdapter adapter = (SimpleUserAdapter) getListAdapter();
                        user.setInCircle(false);
                        adapter.remove(user);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds a fresh autocomplete adapter each time a follower load finishes, showing real names
     * when the preference is on and with account filtering turned off.
     */
    private void setAutoCompleteAdapter(List<User> userList) {
        AutoCompleteFriendsAdapter autoCompleteAdapter = new AutoCompleteFriendsAdapter(this);
        autoCompleteAdapter.setShowRealName(app.getPrefs().isEnableRealNames());
        autoCompleteAdapter.setAccountFilterEnabled(false);
        usernameText.setAdapter(autoCompleteAdapter);
    }

    private void setUsersListAdapter(List<User> userList) {
        // 2. Now we have the info, populate the UI
        SimpleUserAdapter adapter = new SimpleUserAdapter(this, userList);
        // Replaces any earlier list adapter with one over the circle members read from the
        // database.
        setListAdapter(adapter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the tasks registered through manageAsynkTask once the screen is no longer
        // visible.
        taskManager.release();
    }

    protected void tintAddToListButton() {
        // Colors the add icon with the theme's iconTintColor attribute so it follows the current
        // theme.
        DrawableCompat.setTint(addToListBtn.getDrawable(), ThemeHelper.getColorFromTheme(getTheme(), R.attr.iconTintColor));
    }

    @Override
    public CharSequence getTxt(int resid) {
        return null;
    }

    /**
     * Of the base-class callbacks, only the loading-bar ones act on this screen: they show or hide
     * the progress frame and set its progress, while the rest are left empty.
     */
    @Override
    public void hideLoadingBar() {
        progressIndicator.setVisibility(View.GONE);
    }

    @Override
    public void hideModalLoadingDialog() {

    }

    @Override
    public void redrawTimeline() {

    }

    @Override
    public void showErrorDialog(int messageId, int type, String actualError) {

    }

    @Override
    public void showLoadingBar(int loadingMode, String loadingMessage) {
        progressIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void showMessage(int id, String message) {

    }

    @Override
    public void showModalLoadingDialog(int showAt, String moreText) {

    }

    @Override
    public void updateLoadingBarProgress(int currentProgress) {
        progressbar.setProgress(currentProgress);
    }

    @Override
    public void updateTimeline() {
        //no-op.
    }

    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameText.getWindowToken(), 0);
    }

    @Override
    public void finish() {
        // Hides the keyboard while the window still exists, before the activity is torn down.
        hideKeyBoard();
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The string resource id doubles as the menu item id, which onOptionsItemSelected matches
        // to start a refresh.
        MenuItem refreshFollowerByWebServiceMenuItem = menu.add(-1, R.string.general_reload, 0, R.string.general_reload);
        MenuItemCompat.setShowAsAction(refreshFollowerByWebServiceMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        ThemeHelper.setThemeUberIcon(refreshFollowerByWebServiceMenuItem, "ic_menu_navigation_refresh", app, this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.string.general_reload:
                refreshFriends();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the progress frame, clears the field and asks AutoCompleteHelper to update the
     * followers. On success the followers are read again from the database; the bar is hidden on
     * both success and failure.
     */
    private void refreshFriends() {
        showLoadingBar(0, null);
        usernameText.setText("");// clear selection
        AutoCompleteHelper.updateFriends(this, null, new AutoCompleteHelper.OnUpdateCompletedListener() {
            @Override
            public void onSuccess() {
                AsyncTask<Boolean, Void, List<User>> taskLoadUsers = new LoadUsersTask(InnerCircleManagementActivity.this);
                taskManager.manageAsynkTask(taskLoadUsers);
                // false selects the follower query, so the refreshed data reaches the autocomplete
                // adapter.
                taskLoadUsers.execute(false);
                hideLoadingBar();
            }

            @Override
            public void onFailed(Exception e) {
                hideLoadingBar();
            }
        });

    }

    /**
     * GCs cache. Called by system if it thinks it's necessary.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Passes the low-memory signal on to the image loader as well.
        GlideTools.getGlide().onLowMemory();
    }
}
