/*
 * Sorts a tweet's attached media and linked URLs into picture, video and web-page lists, then
 * condenses them into a parcelable preview summary. parse stores the activity and tweet, fills the
 * lists from the tweet's media entities, then classifies links from the display-text spans or,
 * when there are none, the first URL found in the raw text. For a bare-text URL with a preview
 * image, the picture is added only from a Glide load callback, so it can appear after parse has
 * returned. getPreviewMetadada reads the three lists and the stored tweet, so it must run after
 * parse.
 */
package com.galvibex.helper;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.Window;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.GlideTools;
import com.galvibex.UberSocialApplication;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.ui.StringUrlSpan;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.ui.MyLinkify;
import com.solronex.ui.StringSpanInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class TweetMetadata {
  private static final String TAG = TweetMetadata.class.getSimpleName();

  /**
   * Filled by parse and read by getPreviewMetadada; the lists start empty and are never cleared
   * here, so calling parse twice on one instance appends to them.
   */
  List<Item> pictures = new ArrayList<>();
  List<Item> videos = new ArrayList<>();
  List<Item> webPages = new ArrayList<>();
  private Tweet currentTweet;
  private Activity activity;


  /**
   * Returns an empty string when avatars are enabled or the tweet has no media entities. Otherwise
   * it builds a space-prefixed run of media display URLs, each with a normal-style span. Example:
   * display URLs a, a, b yield " a b", because repeats are skipped.
   */
  private CharSequence getPosibleMediaUrls(Tweet t, StringUrlSpan spanInfo){
    boolean showAvatars = UberSocialApplication.getApp().getPrefs().isAvatarsEnabled();
    CharSequence ret= "";
    if (!showAvatars){
      MediaEntity[] mediaEntities = t.getMediaEntities();
      List<String> previousUrls = new ArrayList<>();
      if (mediaEntities!=null && mediaEntities.length>0){
        for (MediaEntity e:mediaEntities){
          if (!previousUrls.contains(e.getDisplayUrl())) {
            Spannable foo = new SpannableString(" " + e.getDisplayUrl());
            int len = foo.length();
            StyleSpan se = new StyleSpan(Typeface.NORMAL);
            foo.setSpan(se, 0, len,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ret = TextUtils.concat(ret,foo);
          }
          // Recorded after the check, so every later entity with the same display URL is skipped.
          previousUrls.add(e.getDisplayUrl());
        }
      }
    }
    return ret;
  }
  /**
   * With a span info it classifies that one URL; with null, as parse passes, it walks the
   * display-text spans or falls back to the raw text. A URL becomes a picture when getPreviewImage
   * returns something other than EMPTY_REMOTE_IMAGE and none of the video-host checks match; every
   * other URL becomes a web page.
   */
  private void loadLinks(StringSpanInfo info) {
    if (currentTweet == null) return;

    Window w = getActivity().getWindow();
    Display d = w.getWindowManager().getDefaultDisplay();
    // The screen width in pixels is passed to getPreviewImage for each candidate URL.
    int displayWidth = d.getWidth();
    if (info != null) {

      ImagePreviewHelper.RemoteImage imageInfo = ImagePreviewHelper.getPreviewImage(info.getURL(), displayWidth);
      if (imageInfo != ImagePreviewHelper.EMPTY_REMOTE_IMAGE && !ImagePreviewHelper.isYoutubeVideo(info.getURL())
          && !ImagePreviewHelper.isPosiblePeriscopeVideo(info.getURL()) && !ImagePreviewHelper.isPosiblePeriscopeVideo(info.getURL())
          && !ImagePreviewHelper.isPosibleInstagramVideo(info.getURL()) && !ImagePreviewHelper.isPosibleMobyVideo(info.getURL()) && !ImagePreviewHelper.isPosibleVineVideo(info.getURL())) {
        Item item = new Item(info.getURL(), 3, Item.SOURCE.OTHER);
        // Only pictures are checked for duplicates; the same web page can be added more than once.
        if (!containsUrl(item.getUrl()))
          pictures.add(item);
      } else
        webPages.add(new Item(info.getURL(), 2, Item.SOURCE.OTHER));
    } else {
      StringUrlSpan displayText = currentTweet.getDisplayText();
      if (displayText.getSpans() != null && displayText.getSpans().length > 0) {
        for (URLSpan span : displayText.getSpans()) {
          // Only StringSpanInfo spans are considered; other URLSpan instances are ignored.
          if (span instanceof StringSpanInfo) {
            ImagePreviewHelper.RemoteImage imageInfo = ImagePreviewHelper.getPreviewImage(((StringSpanInfo) span).getURL(), displayWidth);
            if (imageInfo != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
              if (!ImagePreviewHelper.isYoutubeVideo(span.getURL())
                  && !ImagePreviewHelper.isPosiblePeriscopeVideo(span.getURL()) && !ImagePreviewHelper.isPosibleInstagramVideo(span.getURL()) && !ImagePreviewHelper.isPosibleMobyVideo(span.getURL()) && !ImagePreviewHelper.isPosibleVineVideo(span.getURL())) {

                String previewImageUrl = span.getURL();
                // For links containing the dropbox.com prefix, the stored picture URL is the
                // preview's source URL rather than the link itself.
                if (previewImageUrl.contains("https://www.dropbox.com")) {
                  previewImageUrl = imageInfo.getSourceUrl();
                }
                Item item = new Item(previewImageUrl, 3, Item.SOURCE.OTHER);
                if (!containsUrl(item.getUrl()))
                  pictures.add(item);
              } else
                webPages.add(new Item(span.getURL(), 2, Item.SOURCE.OTHER));
            } else
              webPages.add(new Item(span.getURL(), 2, Item.SOURCE.OTHER));
          }
        }
      } else {
        // Only the first URL match in the text is used; any later URLs are ignored.
        Matcher matcher = MyLinkify.WEB_URL_PATTERN.matcher(currentTweet.getText());
        if (matcher.find()) {
          ImagePreviewHelper.RemoteImage imageInfo = ImagePreviewHelper.getPreviewImage(matcher.group(), displayWidth);
          if (imageInfo != ImagePreviewHelper.EMPTY_REMOTE_IMAGE && !ImagePreviewHelper.isVideo(matcher.group())) {

            GlideTools.getGlide();
            // The picture is added only in a Glide callback, after a successful load. The list may
            // therefore still lack it when parse returns and getPreviewMetadada runs.
            Glide.with(getActivity())
                    .load(imageInfo.getFullImageUrl())
                    .into(new SimpleTarget<Drawable>() {
                      @Override
                      public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        final ImagePreviewHelper.RemoteImage fimageInfo = imageInfo;
                        // fall back to the alternate image when the full image cannot be loaded
                        if (fimageInfo.getAlternateFullImageUrl() != null){
                          GlideTools.getGlide();
                          Glide.with(getActivity())
                                  .load(fimageInfo.getAlternateFullImageUrl())
                                  .into(new SimpleTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                      // Adds the alternate preview URL, not the alternate full
                                      // image URL that was loaded.
                                      if (!containsUrl(fimageInfo.getAlternatePreviewUrl()))
                                        pictures.add(new Item(fimageInfo.getAlternatePreviewUrl(), 3, Item.SOURCE.OTHER));
                                    }
                                  });
                        }
                      }
                      @Override
                      public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        if (!containsUrl(imageInfo.getFullImageUrl()))
                          pictures.add(new Item(imageInfo.getFullImageUrl(), 3, Item.SOURCE.OTHER));
                      }
                    });
          } else
            webPages.add(new Item(matcher.group(), 2, Item.SOURCE.OTHER));
        }
      }
    }
  }

  /**
   * Entity type 3 goes to pictures and types 4 and 5 go to videos, all tagged TWITTER; other types
   * are dropped. These pictures are not checked for duplicates, but they are added before
   * loadLinks runs, so link pictures are compared against them.
   */
  private void parseMediaEntities() {
    MediaEntity[] entities = currentTweet.getMediaEntities();
    for (MediaEntity entity : entities) {
      switch (entity.getType()) {
        case 3:
          pictures.add(new Item(entity.getMediaUrl(), entity.getType(), Item.SOURCE.TWITTER));
          break;
        case 4:
        case 5:
          videos.add(new Item(entity.getMediaUrl(), entity.getType(), Item.SOURCE.TWITTER));
          break;
      }
    }
  }

  /**
   * Does a linear scan of pictures only, looking for an exact string match; videos and web pages
   * are not checked. url must be non-null because equals is called on it.
   */
  boolean containsUrl (String url){
    boolean ret = false;
    for (Item i:pictures){
      if (url.equals(i.getUrl())){
        ret = true;
        break;
      }
    }
    return ret;
  }

  /**
   * Uses the first video, else the first picture with count set to the number of pictures, else
   * the first web page. When all three lists are empty, type stays -1, url stays null and count
   * stays 0. Example: two pictures and one web page give type 3, count 2 and the first picture's
   * URL. Videos and web pages both report type 4 with count 0.
   */
  public PreviewMetaData getPreviewMetadada() {
    int count = 0, type = -1;
    String url = null;
    if (!getVideos().isEmpty()) {
      url = getVideos().get(0).getUrl();
      type = 4;
    } else if (!getPictures().isEmpty()) {
      if (getPictures().size() > 1) {
        count = getPictures().size();
        type = 3;
        url = getPictures().get(0).getUrl();
      } else {
        count = 1;
        url = getPictures().get(0).getUrl();
        type = 3;
      }
    } else if (!getWebPages().isEmpty()) {
      url = getWebPages().get(0).getUrl();
      type = 4;
    }
    // The additional URLs come from the tweet's media entities and are empty when avatars are
    // enabled.
    String posibleUrls = getPosibleMediaUrls(currentTweet, currentTweet.getDisplayText()).toString();
    return new PreviewMetaData(currentTweet, url, type, count, posibleUrls);
  }


  /**
   * Stores the activity and tweet before filling the lists, because loadLinks reads both. It
   * returns this so getPreviewMetadada can be chained.
   */
  public TweetMetadata parse(Activity activity, Tweet t) {
    this.activity = activity;
    currentTweet = t;
    parseMediaEntities();
    loadLinks(null);
    return this;
  }



  private Activity getActivity() {
    return activity;
  }


  /**
   * Parcelable snapshot of the chosen preview: the primary URL, its type, the picture count, extra
   * media URLs and the tweet.
   */
  public static class PreviewMetaData implements Parcelable {
    String url, additionalUrls = "";
    int type;
    int count;
    Tweet tweet;

    public PreviewMetaData(Tweet tweet, String url, int type, int count, String additionalUrls) {
      this.tweet = tweet;
      this.url = url;
      this.type = type;
      this.count = count;
      // A null argument is stored as an empty string, so the constructor never leaves
      // additionalUrls null.
      this.additionalUrls = (additionalUrls == null ? "" : additionalUrls);
    }

    public String getUrl() {
      return url;
    }

    public int getType() {
      return type;
    }

    public int getCount() {
      return count;
    }

    public String getAdditionalUrls() {
      return additionalUrls;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(url);
      dest.writeInt(type);
      dest.writeInt(count);
      dest.writeString(additionalUrls);
      dest.writeParcelable(tweet, 0);
    }

    protected PreviewMetaData(Parcel in) {
      this.url = in.readString();
      this.type = in.readInt();
      this.count = in.readInt();
      this.additionalUrls = in.readString();
      // The tweet is read with Tweet's class loader so the nested parcelable can be instantiated.
      this.tweet = in.readParcelable(Tweet.class.getClassLoader());
    }

    public static final Parcelable.Creator<PreviewMetaData> CREATOR = new Parcelable.Creator<PreviewMetaData>() {
      @Override
      public PreviewMetaData createFromParcel(Parcel source) {
        return new PreviewMetaData(source);
      }

      @Override
      public PreviewMetaData[] newArray(int size) {
        return new PreviewMetaData[size];
      }
    };
  }


  public List<Item> getPictures() {
    return pictures;
  }

  public List<Item> getVideos() {
    return videos;
  }

  public List<Item> getWebPages() {
    return webPages;
  }

  /**
   * Holds one URL with its numeric type and whether it came from media entities (TWITTER) or from
   * links (OTHER).
   */
  public static class Item {
    public enum SOURCE {TWITTER, OTHER}

    String url;
    int type;
    SOURCE source;

    public Item(String url, int type, SOURCE source) {
      this.url = url;
      this.type = type;
      this.source = source;
    }

    public int getType() {
      return type;
    }

    public String getUrl() {
      return url;
    }

    /**
     * The hash depends only on url, so url must be non-null.
     */
    @Override
    public int hashCode(){
      return url.hashCode();
    }

  }
}
