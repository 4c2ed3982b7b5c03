/*
 * Defines the base type for services that turn an over-long tweet into a postable one, plus the
 * background task that runs them. getInstance picks a concrete service by name and copies the
 * editor's current text, reply data and account into it. TweetShortenTask calls post off the UI
 * thread, then writes the resulting messageText back to the EditText and notifies the listener. A
 * null messageText after post is the shared failure signal. A listener must be set before the task
 * finishes, since onPostExecute calls it unchecked.
 */
package com.galvibex.net.legacytasks;

import android.app.Activity;
import android.widget.EditText;

import com.galvibex.model.twitter.TwitterAccount;
import com.solronex.async.AsyncTask;

public abstract class TweetShortenerAPI {
    public String message_id;
    String messageText;
    EditText editText;
    long replyToId = -1;
    String replyToUser = null;
    Activity activity;
    TwitterAccount account;
    TweetShortenListener shortenListener;

    /**
     * Any name other than the two recognized ones yields TMIApi. A null api name throws
     * NullPointerException.
     */
    public static TweetShortenerAPI getInstance(Activity context, EditText editText, TwitterAccount account, long replyToId, String replyToUser, String api) {
        TweetShortenerAPI tla = null;
        if (api.equals("TweetShrinkAPI")) {
            tla = new TweetShrinkAPI();
        } else if (api.equals("Twitlonger")) {
            tla = new TwitlongerApi();
        } else {
            tla = new TMIApi();
        }
        tla.activity = context;
        tla.editText = editText;
        // messageText starts as the full editor text, and post later replaces it with the
        // service's result.
        tla.messageText = editText.getText().toString();
        tla.replyToId = replyToId;
        tla.replyToUser = replyToUser;
        tla.account = account;
        return tla;
    }

    public void setTweetShortenListener(TweetShortenListener shortenListener) {
        this.shortenListener = shortenListener;
    }

    public static class TweetShortenTask extends AsyncTask<TweetShortenerAPI, Integer, TweetShortenerAPI> {
        TweetShortenerAPI pendingApi;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected TweetShortenerAPI doInBackground(TweetShortenerAPI... tlApi) {
            // Kept so handleToLongMsg can choose the continuation marker by service type.
            pendingApi = tlApi[0];
            try {
                tlApi[0].post(tlApi[0]);
            } catch (Exception ex) {
                pendingApi.messageText = null;
                ex.printStackTrace();
            }
            return pendingApi;
        }

        @Override
        protected void onPostExecute(TweetShortenerAPI result) {
            if (result.messageText != null) {
                // Results longer than 280 characters are cut before they reach the editor, which
                // is re-enabled in both cases.
                if (result.messageText.length() > 280) {

                    handleToLongMsg(result);

                }

                result.editText.setEnabled(true);
                result.editText.setText(result.messageText);
                result.shortenListener.onTwitLongerTaskFinished(result);
            } else {
                result.shortenListener.onTwitLongerTaskError(result);
            }
        }

        // Cuts the text before the service's continuation marker so it fits into 280 characters
        private void handleToLongMsg(TweetShortenerAPI result) {

            StringBuilder sb = new StringBuilder(result.messageText);

            // Example: a 300-character TMIApi result whose last "..." starts at 290 gives
            // startIndex 290 - 20 = 270, so characters 270 to 289 just before the marker are
            // removed, leaving 280. Other services cut just before the last character.
            int lastClosePos = 280;
            if (pendingApi instanceof TMIApi) lastClosePos = sb.lastIndexOf("...");
            else if (pendingApi instanceof TwitlongerApi) lastClosePos = sb.lastIndexOf("(cont)");
            else lastClosePos = sb.length() - 1;

            // With no marker, or one at index 0, the cut ends at 280. If the window would start
            // below 0 or past its end, everything from 280 onward is dropped instead.
            if (lastClosePos <= 0) lastClosePos = 280;
            int startIndex = lastClosePos - (sb.length() - 280);
            int endIndex = lastClosePos;

            if (startIndex < 0 || startIndex > endIndex) {
                startIndex = 280;
                endIndex = sb.length();
            }
            sb.delete(startIndex, endIndex);
            result.messageText = sb.toString();

        }
    }

    public abstract void set(String content, long statusId, TwitterAccount accountId);

    public abstract String getServiceName();

    public abstract String get(String url);

    public abstract String post(TweetShortenerAPI api);

    /**
     * Exactly one of the two callbacks runs per task, on the UI thread after post.
     */
    public abstract static class TweetShortenListener {
        public abstract void onTwitLongerTaskFinished(TweetShortenerAPI twitLongerApi);

        public abstract void onTwitLongerTaskError(TweetShortenerAPI twitLongerApi);
    }
}
