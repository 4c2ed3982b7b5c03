/*
 * Finds the word around a cursor position for autocompletion and refreshes the friend, follower
 * and hashtag data that suggestions are drawn from. extractWord splits text at separator
 * characters and returns a Word with its bounds. The update methods run background tasks that swap
 * a list item's content for a progress view through hideItemContent before the work and restore it
 * through showItemContent afterwards, then notify an OnUpdateCompletedListener. Data access goes
 * through the application's cached TwitterApiPlus, which is null when no application instance
 * exists.
 */
package com.galvibex.helper;

import android.view.View;
import android.view.ViewGroup;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.legacytasks.SyncFriendsTask;
import com.galvibex.net.legacytasks.base.TaskParams;
import com.galvibex.net.legacytasks.base.UIInteractionListener;
import com.solronex.async.AsyncTask;

public class AutoCompleteHelper {

    private static final String TAG = AutoCompleteHelper.class.getSimpleName();

    private static char[] mSeparators = new char[]{' ', '@', '#', '%'};

    /**
     * Returns null when no application instance is available; the hashtag task checks for that
     * before using the result.
     */
    private static TwitterApiPlus getApiPlus() {
        TwitterApiPlus apiPlus = null;
        UberSocialApplication app = getApplication();
        if (app != null) {
            apiPlus = app.getCachedApi();
        }
        return apiPlus;
    }

    /**
     * Shows the progress indicator in place of the item content. Only a ViewGroup is searched for
     * the two child ids; null and other views are ignored, and a missing child is skipped.
     */
    public static void hideItemContent(View view) {
        if (view != null) {
            if (view instanceof ViewGroup) {
                View inner = ((ViewGroup) view).findViewById(R.id.item);
                if (inner != null) {
                    inner.setVisibility(View.GONE);
                }
                inner = ((ViewGroup) view).findViewById(R.id.refreshProgress);
                if (inner != null) {
                    inner.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Package-visible access to the same cached API instance, which may be null.
     */
    static TwitterApiPlus getCachedApiPlus() {
        return getApiPlus();
    }

    private static UberSocialApplication getApplication() {
        return UberSocialApplication.getApp();
    }

    private static TwitterAccount getSelectedAccount() {
        return getApiPlus().getAccount();
    }

    public static Word extractWord(CharSequence text, int position) {

        // Null or empty text yields a Word that carries only the text, with null indices and
        // separators.
        if (text == null || text.length() == 0)
            return new Word(text, null, null, null, null);

        Character startSeparator = null;
        Character endSeparator = null;

        int startIndex;
        int endIndex;

        CharSequence left = text.subSequence(0, position);
        CharSequence right = text.subSequence(position, text.length());

        //Looking for start index
        Integer startIDX = null;
        // Walks backwards so the separator closest to the cursor wins; with none found, the word
        // starts at 0.
        for (int i = left.length() - 1; i > -1; i--) {

            char ch = left.charAt(i);
            if (isSeparator(ch)) {
                startIDX = i;
                startSeparator = ch;
                break;
            }
        }

        startIndex = startIDX == null ? 0 : startIDX;

        //Looking for end index
        Integer endIDX = null;
        for (int i = 0; i < right.length(); i++) {

            char ch = right.charAt(i);
            if (isSeparator(ch)) {
                // i counts from the start of right, so position is added to turn it into an index
                // into text; this index is exclusive, which keeps the end separator out of the
                // word.
                endIDX = position + i;
                endSeparator = ch;
                break;
            }
        }

        endIndex = endIDX == null ? text.length() : endIDX;

        CharSequence result = text.subSequence(startIndex, endIndex);

        // Trimming removes a leading space separator from the text but not from startIndex: for
        // "say hello" at position 6 the text is "hello" while startIndex stays 3, the index of the
        // space.
        return new Word(trimCharSequence(result), startIndex, endIndex, startSeparator, endSeparator);
    }

    private static boolean isSeparator(char c) {

        for (int i = 0; i < mSeparators.length; i++) {
            char di = mSeparators[i];
            if (c == di)
                return true;
        }

        return false;
    }

    public static void showItemContent(View view) {
        if (view != null) {
            if (view instanceof ViewGroup) {
                View inner = ((ViewGroup) view).findViewById(R.id.item);
                if (inner != null) {
                    inner.setVisibility(View.VISIBLE);
                }
                inner = ((ViewGroup) view).findViewById(R.id.refreshProgress);
                if (inner != null) {
                    inner.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Strips only ' ' characters from both ends, not tabs or line breaks; a run of spaces alone
     * ends up as an empty sequence, not null.
     */
    private static CharSequence trimCharSequence(CharSequence cs) {

        if (cs == null || cs.length() == 0)
            return cs;

        while (cs.length() > 0 && cs.charAt(0) == ' ') {

            cs = cs.subSequence(1, cs.length());
        }

        while (cs.length() > 0 && cs.charAt(cs.length() - 1) == ' ') {

            cs = cs.subSequence(0, cs.length() - 1);
        }

        return cs;
    }

    /**
     * Runs a SyncFriendsTask with TaskParams(application, true, false) and shows progress on view
     * while it runs. onSuccess fires from onPostExecute whatever string the task delivers;
     * onFailed fires only when creating or starting the task throws, and then null is returned
     * instead of the task.
     */
    public static SyncFriendsTask updateFollowers(final View view, final OnUpdateCompletedListener completionListener) {
        try {
            SyncFriendsTask task = new SyncFriendsTask() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    hideItemContent(view);
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    showItemContent(view);
                    if (completionListener != null)
                        completionListener.onSuccess();
                }
            };

            task.execute(new TaskParams(getApplication(), true, false));
            return task;
        } catch (Exception e) {
            if (completionListener != null) completionListener.onFailed(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Delegates to the full overload with no account and closeDbAfterUpdate true.
     */
    public static SyncFriendsTask updateFriends(UIInteractionListener uiInteractionListener, final View view, final OnUpdateCompletedListener completionListener) {
        return updateFriends(uiInteractionListener, view, completionListener, null, true);
    }

    /**
     * Rebuilds the stored hashtag list: in the background it clears all saved hashtags, then
     * inserts each one extracted from DBgetTimeline(-1, 0). There is no failure path here, so the
     * listener only ever receives onSuccess.
     */
    public static void updateHashtags(final View view, final OnUpdateCompletedListener completionListener) {

        AsyncTask<View, Void, View> task = new AsyncTask<View, Void, View>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                hideItemContent(view);
            }

            @Override
            protected View doInBackground(View... params) {

                // The view comes back through params so onPostExecute can restore it; it is the
                // same view passed to execute below.
                View view = null;

                if (params != null && params.length > 0)
                    view = params[0];

                TwitterApiPlus api = getCachedApiPlus();

                // Without an API the stored hashtags are left as they are, but onPostExecute still
                // restores the view and reports success.
                if (api == null)
                    return view;

                api.clearHashTags();

                for (String hashtag : HashtagHelper.extractHashtagsFromTimeline(api.DBgetTimeline(-1, 0))) {
                    api.insertHashTag(hashtag);
                }

                return view;
            }

            @Override
            protected void onPostExecute(View view) {
                super.onPostExecute(view);
                showItemContent(view);

                if (completionListener != null)
                    completionListener.onSuccess();

            }
        };

        task.execute(view);
    }

    /**
     * Delegates to the full overload with closeDbAfterUpdate true.
     */
    public static SyncFriendsTask updateFriends(UIInteractionListener uiInteractionListener, final View view, final OnUpdateCompletedListener completionListener, TwitterAccount account) {
        return updateFriends(uiInteractionListener, view, completionListener, account, true);
    }

    /**
     * Delegates to the full overload with a null account.
     */
    public static SyncFriendsTask updateFriends(UIInteractionListener uiInteractionListener, final View view, final OnUpdateCompletedListener completionListener, boolean closeDbAfterUpdate) {
        return updateFriends(uiInteractionListener, view, completionListener, null, closeDbAfterUpdate);
    }

    /**
     * Unlike updateFollowers, this passes uiInteractionListener to execute along with TaskParams
     * built from the account and closeDbAfterUpdate. Progress and listener handling match
     * updateFollowers: the view is hidden before and shown after, onSuccess follows any result,
     * and onFailed with a null return happens only when setup throws.
     */
    public static SyncFriendsTask updateFriends(UIInteractionListener uiInteractionListener, final View view, final OnUpdateCompletedListener completionListener, TwitterAccount account, boolean closeDbAfterUpdate) {
        try {

            SyncFriendsTask task = new SyncFriendsTask() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    hideItemContent(view);
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    showItemContent(view);
                    if (completionListener != null)
                        completionListener.onSuccess();
                }
            };

            task.execute(uiInteractionListener, new TaskParams(getApplication(), account, closeDbAfterUpdate, true));

            return task;
        } catch (Exception e) {
            if (completionListener != null) completionListener.onFailed(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Result of extractWord. startIndex is inclusive and points at the start separator, or is 0
     * when none precedes; endIndex is exclusive and points at the end separator, or equals the
     * text length. Every field except text is null when the input was null or empty.
     */
    public static class Word {

        public final CharSequence text;

        public final Integer startIndex;
        public final Integer endIndex;

        public final Character startSeparator;
        public final Character endSeparator;

        public Word(CharSequence text, Integer startIndex, Integer endIndex, Character startSeparator, Character endSeparator) {

            this.text = text;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.startSeparator = startSeparator;
            this.endSeparator = endSeparator;
        }
    }

    /**
     * Completion callback for the update methods; onFailed is reported only for exceptions thrown
     * while starting a SyncFriendsTask.
     */
    public interface OnUpdateCompletedListener {
        void onSuccess();

        void onFailed(Exception ex);
    }
}
