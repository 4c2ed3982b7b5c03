/*
 * Builds preview data for a Vine link and hands it to a listener, either from the cache inherited
 * from BaseFetcher or by downloading a page. On a cache hit, fetch calls the listener straight
 * away. Otherwise it rewrites the link to the video's simple embed page and downloads it in
 * DownloadFilesTask. VideoUrlFetcher2 parses that page into a map, which is cached under the
 * original link before being passed on. The class is used through one shared instance returned by
 * getInstance.
 */
package com.galvibex.fragments.preview.vine;

import android.net.Uri;

import com.galvibex.fragments.preview.common.BaseFetcher;
import com.galvibex.fragments.preview.common.Downloader;
import com.solronex.async.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class UrlFetcher extends BaseFetcher {

    private static UrlFetcher ourInstance = new UrlFetcher();

    public static UrlFetcher getInstance() {
        return ourInstance;
    }

    @Override
    public void fetch(final ViewHolder holder, final String url, final OnHtmlFetchedListener originalListener) {
        // The cache is keyed by the caller's original link, not the rewritten embed URL, so a
        // second fetch of the same link is answered without a download.
        HashMap<String, Object> map = cache.get(url);
        if (map != null) {
            if (originalListener != null) {
                originalListener.onSuccess(holder, map);
            }
        } else {
            String vineCode = Uri.parse(url).getLastPathSegment();
            String newUrl = "https://vine.co/v/" + vineCode + "/embed/simple";
            // This wrapping listener stores only successful results, so a failed download is
            // retried on the next fetch of the same link.
            new DownloadFilesTask(holder).setOnHtmlFetchedListener(new OnHtmlFetchedListener() {
                @Override
                public void onSuccess(final ViewHolder holder, HashMap<String, Object> params) {
                    cache.put(url, params);
                    if (originalListener != null) {
                        originalListener.onSuccess(holder, params);
                    }
                }

                @Override
                public void onFail() {
                    if (originalListener != null) {
                        originalListener.onFail();
                    }
                }

            }).execute(Uri.parse(newUrl));
        }
    }


    /**
     * The background step downloads and parses the page; onPostExecute then reports the map as
     * success, or null as failure.
     */
    private class DownloadFilesTask extends AsyncTask<Uri, Integer, HashMap<String, Object>> {


        Downloader downloader = Downloader.getInstance();
        OnHtmlFetchedListener listener = null;
        private final ViewHolder viewHolder;

        public DownloadFilesTask(ViewHolder holder) {
            viewHolder = holder;
        }


        @Override
        protected HashMap<String, Object> doInBackground(Uri... params) {

            // Every failure path, whether no body, a parser exception or an IOException, ends in
            // null, which onPostExecute reports through onFail.
            try {
                String xml = Downloader.getInstance().download(params[0]);
                if (xml != null) {
                    VideoUrlFetcher2 vuFetcher = new VideoUrlFetcher2();
                    HashMap<String, Object> map = null;
                    try {
                        // The embed Uri is passed along because VideoUrlFetcher2 stores it as the
                        // map's "html" value.
                        map = vuFetcher.fetch(xml, params[0]);
                        return map;
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                        return null;
                    }

                } else {
                    return null;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> map) {
            // Without a listener the result is dropped, including the cache write done by the
            // wrapping listener in fetch.
            if (getOnHtmlFetchedListener() != null) {
                if (map != null) {
                    getOnHtmlFetchedListener().onSuccess(viewHolder, map);
                } else {
                    getOnHtmlFetchedListener().onFail();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // DO NOTHING
        }


        public OnHtmlFetchedListener getOnHtmlFetchedListener() {
            return listener;
        }

        public DownloadFilesTask setOnHtmlFetchedListener(OnHtmlFetchedListener listener) {
            this.listener = listener;
            return this;
        }
    }


}
