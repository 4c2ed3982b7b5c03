/*
 * Provides a shared base for list fragments that show timelines. It ties each fragment to its host
 * activity, to application services and to a local broadcast receiver, and it manages the progress
 * and empty-state views. On attach it requires the activity to be a UIInteractionListener and
 * caches the theme, preferences and cached API from the application, and onActivityCreated then
 * calls the onViewReady hook. Between onStart and onStop it listens for local refresh, jump-to-top
 * and account-spinner broadcasts, and onStop also releases the fragment's AsyncTaskManager.
 * Subclasses supply updateContent and showContent, which are called by manualUpdateContent,
 * showTimeline and the refresh broadcast.
 */
package com.galvibex.fragments.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.squareup.picasso.GlideTools;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.async.AsyncTaskManager;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.dialog.TweetUserDialog;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.net.legacytasks.base.UIInteractionListener;
import com.galvibex.ui.themes.UberSocialTheme;
import com.solronex.helper.UCLogger;

@SuppressWarnings({"deprecation"})
public abstract class   BaseUberSocialFragment extends ListFragment {
	
	// Action names matched by receiver: refresh and jump-to-top act only on a visible fragment,
	// while init-spinner is matched against the intent's "tag" extra instead.
	public static final String BROADCAST_REFRESH = "timelines.refresh";
    public static final String BROADCAST_JUMP_TO_TOP= "timelines.jumptotop";
    public static final String BROADCAST_INIT_SPINNER= "broadcast.init.spinner";

	    private final String TAG = "BaseUberSocialFragment";

	    protected TwitterApiPlus twitterApi;
	    protected UberSocialTheme uberSocialTheme;
	    // Evaluated at construction, before onAttach, so the database comes from the
	    // TwitterApiPlus singleton and not from the application's cached API.
	    protected SQLiteDatabase db = TwitterApiPlus.getInstance().getDB();
	    protected UberSocialPreferences prefs;
	    private int mAvatarSize;

	    protected boolean enabled = true;

	    // Returned by getCaption until setCaption replaces it.
	    private String caption = "UnknownColumn";
	    private int position;
	    private String uniqueTag; //unique identifier of this timeline

	    protected RelativeLayout emptyView;
	    protected TextView emptyTextView;
	    protected Button retryButton;
	    protected ProgressBar progressBar;
	    // Assigned in onAttach from the host activity or through setUiInteractionListener, and
	    // cleared in onDetach, so it is null while detached; showTweetUserDialog hands it to the
	    // dialog.
	    protected UIInteractionListener uiInteractionListener;

	    // Created once per fragment instance and released in onStop; subclasses reach it through
	    // getAsyncTaskManager.
	    private final AsyncTaskManager asyncTaskManager = new AsyncTaskManager();

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        UberSocialApplication app = (UberSocialApplication) getActivity().getApplication();

	        // The dimension is read in pixels, so the stored size already reflects the device
	        // density.
	        mAvatarSize = getResources().getDimensionPixelSize(R.dimen.tweet_avatar_size);
	    }

	    @Override
	    public void onViewCreated(View view, Bundle savedInstanceState) {
	        super.onViewCreated(view, savedInstanceState);
	        // A layout without a view with the progress id leaves progressBar null, and the show
	        // and hide helpers check for that.
	        progressBar = view.findViewById(R.id.progress);
	    }

	    @Override
	    public void onDetach() {
	        super.onDetach();
	        // Dropping the reference keeps the fragment from holding the detached activity; the
	        // next onAttach assigns it again.
	        uiInteractionListener = null;
	    }

	    @Override
	    public void onLowMemory() {
	        super.onLowMemory();
	        // Passes the system low-memory signal on to the shared image loader so it can release
	        // memory.
	        GlideTools.getGlide().onLowMemory();
	    }

	    @Override
	    public void onPause() {
	        super.onPause();
	        UCLogger.d("BaseUberSocialFragment", "unregisret broadcast receiver");
	    }

	    @Override
	    public void onResume() {
	        super.onResume();
	    }

	    @Override
	    public void onStart() {
	        super.onStart();

	        // This registration is paired with the unregistration in onStop, so broadcasts reach
	        // the fragment only while it is started.
	        IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(BROADCAST_REFRESH);
	        intentFilter.addAction(BROADCAST_JUMP_TO_TOP);

	        intentFilter.addAction(BROADCAST_INIT_SPINNER);

		    //Caution - it's a local broadcast
	        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
	    }

	    @Override
	    public void onStop() {
	        super.onStop();

		    //Caution - it's a local broadcast
	        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);

	        // A failing release is printed and swallowed so that it does not propagate out of
	        // onStop.
	        try {
	            asyncTaskManager.release();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }


	    public void showProgressBar() {
	        // Hiding the empty text and retry button first keeps them from showing alongside the
	        // spinner.
	        hideEmptyViews();
	        if (progressBar != null) {
	            progressBar.setVisibility(View.VISIBLE);
	        }
	    }

	    public void hideProgressBar() {
	        UCLogger.i(getUniqueTag(), "::hideprogressbar");
	        if (progressBar != null) {
	            progressBar.setVisibility(View.GONE);
	        }
	    }

	    // Only the text and the retry button are toggled; the emptyView container is left to the
	    // list view's empty-view handling.
	    public void showEmptyViews() {
	        if (emptyTextView != null) {
	            emptyTextView.setVisibility(View.VISIBLE);
	        }
	        if (retryButton != null) {
	            retryButton.setVisibility(View.VISIBLE);
	        }
	    }

	    public void hideEmptyViews() {
	        if (emptyTextView != null) {
	            emptyTextView.setVisibility(View.GONE);
	        }
	        if (retryButton != null) {
	            retryButton.setVisibility(View.GONE);
	        }
	    }

	    // Registers emptyView as the list's empty view, so the list shows it while the adapter has
	    // no items, and shows the progress bar; when emptyView is null the call does nothing
	    // beyond hiding the empty views.
	    public void setEmptyView() {
	        hideEmptyViews();
	        if (emptyView != null) {
	            getListView().setEmptyView(emptyView);
	            progressBar.setVisibility(View.VISIBLE);
	        }
	    }

	    @Override
	    public void setEmptyText(CharSequence text) {
	        if (emptyTextView != null) {
	            emptyTextView.setText(text);
	        }
	    }

	    // Resource-id variant: TextView.setText resolves the id to a string.
	    public void setEmptyText(int id) {
	        if (emptyTextView != null) {
	            emptyTextView.setText(id);
	        }
	    }

	    public void hideRetryButton() {
	        if (retryButton != null) {
	            retryButton.setVisibility(View.GONE);
	        }
	    }

	    // Subclasses return true to make the host activity's account spinner visible when they are
	    // the spinner's target.
	    protected boolean shouldShowAccountSpinner() {
	        return false;
	    }

	    // Does nothing unless the host activity is an AccountSwitcher; otherwise the spinner is
	    // set to VISIBLE, or to INVISIBLE so that it keeps its layout space while hidden.
	    protected void updateAccountSpinnerVisibility() {
	        if (getActivity() instanceof BaseTweetTimelineWithAccountSelection.AccountSwitcher) {
	            BaseTweetTimelineWithAccountSelection.AccountSwitcher switcherActivity = (BaseTweetTimelineWithAccountSelection.AccountSwitcher) getActivity();
	            if (shouldShowAccountSpinner()) {
	                switcherActivity.getAccountSpinner().setVisibility(View.VISIBLE);
	            } else {
	                switcherActivity.getAccountSpinner().setVisibility(View.INVISIBLE);
	            }
	        }
	    }

	    /**
	     * A convenience method that allows to run Runnable on UI-thread.
	     *
	     * @param runnable
	     */
	    final protected void runOnUiThreadSafely(Runnable runnable) {
	        // While the fragment is detached, getActivity returns null, and the runnable is logged
	        // and dropped, not queued.
	        if (getActivity() != null) {
	            getActivity().runOnUiThread(runnable);
	        } else {
	            UCLogger.i(TAG, "getActivity()==null -- failed to run action on UI thread");
	        }
	    }

	    /**
	     * Runs something on UI thread and logs when there is no activity
	     *
	     * @param runnable runnable that will be run on UI thread
	     */
	    final protected void runOnUiThreadOrLog(Runnable runnable) {
	        // Uses the same null check and fallback as runOnUiThreadSafely.
	        if (getActivity() != null) {
	            getActivity().runOnUiThread(((runnable)));
	        } else {
	            UCLogger.i(TAG, "getActivity()==null -- failed to run action on UI thread");
	        }
	    }

	    // run reads message and fragment from the fields when it executes and dereferences
	    // fragment, so both must be assigned before the runnable is posted.
	    final protected class LogOnFailurerunnable implements Runnable {
	        String message;
	        BaseUberSocialFragment fragment;

	        @Override
	        public void run() {
	            CrashAvoidanceHelper.showToast(fragment.getActivity(), message, Toast.LENGTH_LONG);
	        }

	    }

	    @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);

	        try {
	            // A host that does not implement UIInteractionListener fails at once with a
	            // ClassCastException that names the activity.
	            uiInteractionListener = (UIInteractionListener) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString() + " must implement UIInteractionListener");
	        }

	        // The theme, preferences and API are fetched again from the application on every
	        // attach.
	        UberSocialApplication app = (UberSocialApplication) getActivity().getApplication();

	        uberSocialTheme = app.getUberSocialTheme();
	        prefs = app.getPrefs();
	        twitterApi = app.getCachedApi();
	    }

	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        // Subclasses do their view setup in onViewReady, which therefore runs only after
	        // super.onActivityCreated has finished.
	        onViewReady();
	    }

	    public AsyncTaskManager getAsyncTaskManager() {
	        return asyncTaskManager;
	    }

	    public String getCaption() {
	        return caption;
	    }

	    public int getPosition() {
	        return position;
	    }

	    protected void hideKeyboard(EditText editText) {
	    	// Skips hiding while a hardware keyboard is exposed; when it is hidden or its state is
	    	// undefined, the soft input for the field's window is closed.
	    	if (getResources().getConfiguration().hardKeyboardHidden !=
					Configuration.HARDKEYBOARDHIDDEN_NO) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}
	    }

		// Same check as hideKeyboard, using the search view's window token.
		protected void hideSearchKeyboard(FloatingSearchView editText) {
			if (getResources().getConfiguration().hardKeyboardHidden !=
					Configuration.HARDKEYBOARDHIDDEN_NO) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			}
	    }

	    /**
	     * unique identifier of this timeline
	     *
	     * @return
	     */
	    public String getUniqueTag() {
	        // The fallback appends the hash code in decimal, e.g.
	        // "com.galvibex.fragments.uberbarfragments.HomeTimelineFragment@123456789".
	        return uniqueTag == null ? this.getClass().getName() + "@" + this.hashCode() : uniqueTag;
	    }

	    // Does nothing here; subclasses override it to supply the behavior.
	    public void markAllTweetsRead() {
	    }

	    public void setUiInteractionListener(UIInteractionListener uiInteractionListener) {
	        this.uiInteractionListener = uiInteractionListener;
	    }

	    /* Called once the activity has been created */
	    protected void onViewReady() {
	    }

	    // Returns this so the caption can be set in a chain, for example right after the fragment
	    // is constructed.
	    public BaseUberSocialFragment setCaption(String caption) {
	        this.caption = caption;
	        return this;
	    }

	    public void setPosition(int position) {
	        this.position = position;
	    }

	    public void setUniqueTag(String uniqueTag) {
	        this.uniqueTag = uniqueTag;
	    }

	    protected void showTweetUserDialog(String screenName) {
	    	// No dialog is shown while detached, because the dialog is built with the activity as
	    	// its context.
	    	if (getActivity()==null)
	    		return;
	    	TweetUserDialog dialog = new TweetUserDialog(getActivity(), screenName, uiInteractionListener);
	        dialog.show();
	    }

	    public abstract void updateContent();

	    // Unlike the refresh broadcast, which calls updateContent directly, this path first shows
	    // the progress bar, which also hides the empty views.
	    public void manualUpdateContent() {
	        showProgressBar();
	        updateContent();
	    }

	    protected abstract void showContent();

	    public void showTimeline() {
	        showContent();
	    }


	    // Reads the preferences from the application again; requires an attached activity, because
	    // getActivity is dereferenced.
	    public void ensurePrefs() {
	        prefs = ((UberSocialApplication)getActivity().getApplication()).getPrefs();
	    }

	    // Refreshes prefs on every call, so callers get the application's current preferences
	    // object instead of the one cached at attach.
	    public UberSocialPreferences getPrefs() {
	        ensurePrefs();
	        return prefs;
	    }

	    private BroadcastReceiver receiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            // Init-spinner requests are handled even while the fragment is hidden, but only by
	            // the fragment whose getUniqueTag equals the intent's tag extra; a missing tag is
	            // ignored.
	            if (BROADCAST_INIT_SPINNER.equals(intent.getAction())) {
	                UCLogger.d(TAG, "Init spinner requested");
	                String tag = intent.getStringExtra("tag");

	                if (tag != null) {
	                    if (tag.equals(getUniqueTag())) {
	                        updateAccountSpinnerVisibility();
	                    }
	                }
	                return;
	            }

	            // Refresh and jump-to-top apply only to a fragment that is both user-visible and
	            // added with its view shown, so hidden timelines in the same activity ignore them.
	            if (!getUserVisibleHint() || !isVisible()) {
	                UCLogger.d(TAG, "got broadcast, BUT was invisible.");
	                return;
	            }

	            UCLogger.d(TAG, "handling action: " + intent.getAction());

	            if (BROADCAST_JUMP_TO_TOP.equals(intent.getAction())) {
	                UCLogger.d(TAG, "jumping to top");
	                // Selecting position 0 moves the list to its first row.
	                getListView().setSelection(0);
	            } else if (BROADCAST_REFRESH.equals(intent.getAction())) {
	            	updateContent();
	                UCLogger.d(TAG, "Update content requested");
	            }

	        }
	    };
	}
