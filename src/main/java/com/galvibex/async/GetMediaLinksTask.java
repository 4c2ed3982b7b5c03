/*
 * Collects media previews from a list of tweets in the background and reports them to a weakly
 * held listener. Tweets are sorted and retweets are skipped. Each media entity with a preview
 * image becomes one adapter entry, flagged as video for video entities. Both an empty input and an
 * outcome with no entries reach onLinksFailed.
 */
package com.galvibex.async;

import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.ui.adapter.MediaAdapter;
import com.solronex.async.AsyncTask;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.VideoEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetMediaLinksTask extends AsyncTask<List<Tweet>, Void, List<MediaAdapter.Entry>> {

    private WeakReference<MediaLinksListener> listenerWeakReference;

    public GetMediaLinksTask(MediaLinksListener listener) {
        super();
        listenerWeakReference = new WeakReference<>(listener);
    }

    private void getMediaFromMediaEntities(ArrayList<MediaAdapter.Entry> entries, Tweet tweet) {
        // A negative retweeted_status_id marks an original tweet; retweets contribute no entries.
        if (tweet.retweeted_status_id < 0) {
            MediaEntity[] mediaEntities = tweet.getMediaEntities();
            if (mediaEntities != null) {
                ImagePreviewHelper.RemoteImage remoteImage;
                for (MediaEntity mediaEntity : mediaEntities) {
                    remoteImage = ImagePreviewHelper.getPreviewImage(mediaEntity.getMediaUrl(), 200);
                    // Compared by identity with the EMPTY_REMOTE_IMAGE constant, which marks that
                    // no preview was found.
                    if (remoteImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                        remoteImage.setVideo(mediaEntity instanceof VideoEntity);
                        entries.add(new MediaAdapter.Entry(remoteImage, tweet));
                    }
                }
            }
        }
    }

    @Override
    protected List<MediaAdapter.Entry> doInBackground(List<Tweet>... params) {
        List<Tweet> tweets = params[0];
        // Sorts the caller's list in place by Tweet's natural ordering, so entries follow that
        // order.
        Collections.sort(tweets);
        ArrayList<MediaAdapter.Entry> entries;
        if (!tweets.isEmpty()) {
            entries = new ArrayList<>();
            for (Tweet tweet : tweets) {
                getMediaFromMediaEntities(entries, tweet);
            }
            return entries;
        }
        // Returned for empty input; onPostExecute treats it like an empty result.
        return null;
    }

    @Override
    protected void onPostExecute(List<MediaAdapter.Entry> entries) {
        super.onPostExecute(entries);
        MediaLinksListener listener = listenerWeakReference.get();
        if (listener != null) {
            if (entries == null || entries.isEmpty()) {
                listener.onLinksFailed();
            } else {
                listener.onLinksReady(entries);
            }
        }
    }

    public interface MediaLinksListener {
        void onLinksFailed();

        void onLinksReady(List<MediaAdapter.Entry> mediaEntries);
    }
}
