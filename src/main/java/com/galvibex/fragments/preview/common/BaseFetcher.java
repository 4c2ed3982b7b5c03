package com.galvibex.fragments.preview.common;

import android.net.Uri;
import android.widget.ImageView;

import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.async.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Base of the fetchers that read a link's page to find the preview behind it. The listener gets
 * a map with the keys "image", "video", "html" (a page to embed) and "cookies" (name to value,
 * needed to play the video). Successful results stay in the cache, keyed by the caller's URL.
 */
public abstract class BaseFetcher {

    protected final HashMap<String, HashMap<String, Object>> cache = new HashMap<>();

    /**
     * Reads the page's Open Graph and Twitter card tags in the background. A cached or a failed
     * result goes to the listener, on the UI thread.
     */
    public void fetch(final ViewHolder holder, final String url, final OnHtmlFetchedListener listener) {
        HashMap<String, Object> values = cache.get(url);
        if (values != null) {
            if (listener != null) {
                listener.onSuccess(holder, values);
            }
            return;
        }
        new AsyncTask<Void, Void, HashMap<String, Object>>() {
            @Override
            protected HashMap<String, Object> doInBackground(Void... params) {
                try {
                    HashMap<String, String> cookies = new HashMap<>();
                    String html = Downloader.getInstance().download(Uri.parse(url), cookies);
                    if (html == null) {
                        return null;
                    }
                    Document doc = Jsoup.parse(html, url);
                    HashMap<String, Object> map = new HashMap<>();
                    putMeta(map, "image", doc, "og:image", "twitter:image");
                    putMeta(map, "video", doc, "og:video:secure_url", "og:video:url", "og:video", "twitter:player:stream");
                    putMeta(map, "html", doc, "twitter:player");
                    if (map.isEmpty()) {
                        return null;
                    }
                    if (!cookies.isEmpty()) {
                        map.put("cookies", cookies);
                    }
                    return map;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(HashMap<String, Object> map) {
                if (map != null) {
                    cache.put(url, map);
                }
                if (listener != null) {
                    if (map != null) {
                        listener.onSuccess(holder, map);
                    } else {
                        listener.onFail();
                    }
                }
            }
        }.execute();
    }

    private static void putMeta(HashMap<String, Object> map, String key, Document doc, String... names) {
        for (String name : names) {
            Element meta = doc.select("meta[property=" + name + "], meta[name=" + name + "]").first();
            if (meta != null && meta.hasAttr("content")) {
                String value = meta.absUrl("content");
                map.put(key, value.isEmpty() ? meta.attr("content") : value);
                return;
            }
        }
    }

    public interface OnHtmlFetchedListener {
        void onSuccess(ViewHolder holder, HashMap<String, Object> values);

        void onFail();
    }

    /**
     * The preview view of the tweet row that asked, handed back with the result.
     */
    public static class ViewHolder {

        private final ImageView imagePreview;

        private ViewHolder(ImageView imagePreview) {
            this.imagePreview = imagePreview;
        }

        public static ViewHolder fromHolder(TweetAdapter.ViewHolder holder) {
            return new ViewHolder(holder.imgPreview);
        }

        public ImageView getImagePreview() {
            return imagePreview;
        }
    }
}
