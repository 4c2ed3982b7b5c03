/*
 * Decides whether a tweet or direct message row shows an image preview, what badge it carries, and
 * loads that preview with Glide. extractMediaUrl picks one RemoteImage from the item's media
 * entities, its link spans or the URLs in its plain text, and the public process methods use it to
 * hide the preview holder or to set its badge through a HolderResolver. For URLs that pass the
 * Instagram, Periscope, Moby or Vine checks, a fetcher runs asynchronously and its callback
 * chooses the image and the video flag; any other URL loads at once. Each load is skipped once the
 * activity is null or finishing, and all loading reads the activity, preview switch and log tag
 * given to the constructor.
 */
package com.galvibex.ui.thumbnails;

import android.app.Activity;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.GlideTools;
import com.galvibex.fragments.preview.common.BaseFetcher;
import com.galvibex.fragments.preview.instagram.HTMLUrlFetcher;
import com.galvibex.fragments.preview.periscope.UrlFetcher;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.model.twitter.CommunicationEntity;
import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.ui.adapter.TweetAdapter;
import com.solronex.helper.UCLogger;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.ui.MyLinkify;
import com.solronex.ui.StringSpanInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Holds per-screen settings only; each call builds its own HolderResolver, so one instance can
 * serve many rows.
 */
public class ThumbnailHelper {

    /**
     * Tag passed to UCLogger for the debug lines written before each load.
     */
    protected String logTag;
    /**
     * When false, every process method hides the preview holder, whatever the item contains.
     */
    protected boolean previewsEnabled;
    /**
     * Context for Glide; loads stop once it is null or finishing, and most also stop once it is
     * destroyed.
     */
    protected Activity activity;

    public ThumbnailHelper(boolean previewsEnabled, Activity activity, String logTag) {
        this.previewsEnabled = previewsEnabled;
        this.activity = activity;
        this.logTag = logTag;
    }

    /**
     * Picks the first previewable image from the item's media entities, its link spans
     * or the URLs in its plain text, and stores the number of previewable link spans on it.
     */
    public static ImagePreviewHelper.RemoteImage extractMediaUrl(CommunicationEntity item) {
        // Link spans of the rendered text; only StringSpanInfo spans are considered below.
        URLSpan[] urls = item.getDisplayText().getSpans();
        // Media URLs recorded here are skipped in the span scan, so a link that duplicates an
        // attached photo is not counted twice.
        List<String> alreadyUsedUrls = new ArrayList<String>();
        ImagePreviewHelper.RemoteImage previewImage = null;
        ImagePreviewHelper.RemoteImage currentImage = null;
        String imgName = null;
        int urlSpanCounter = 0;
        // Only the first entity whose preview is not EMPTY_REMOTE_IMAGE sets imgName and
        // previewImage; later entities are still added to alreadyUsedUrls.
        if (item instanceof Tweet) {
            MediaEntity[] entities = ((Tweet) item).getMediaEntities();
            if (entities != null) {
                for (MediaEntity entity : entities) {
                    currentImage = ImagePreviewHelper.getPreviewImage(entity.getMediaUrl(), 200);
                    // currentImage keeps the last entity's result even when it is
                    // EMPTY_REMOTE_IMAGE, which changes how the span scan below behaves.
                    if (currentImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE && imgName == null) {
                        imgName = currentImage.getImgName();
                        if (previewImage == null) {
                            previewImage = currentImage;
                        }
                    }
                    String mediaUrl = entity.getMediaUrl();
                    alreadyUsedUrls.add(mediaUrl);
                }
            }
        } else if (item instanceof DirectMessage) {
            MediaEntity[] mediaEntities = ((DirectMessage) item).getMediaEntities();
            if (mediaEntities != null) {
                for (MediaEntity entity : mediaEntities) {
                    currentImage = ImagePreviewHelper.getPreviewImage(entity.getMediaUrl(), 200);
                    if (currentImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE && imgName == null) {
                        imgName = currentImage.getImgName();
                        if (previewImage == null) {
                            previewImage = currentImage;
                        }
                    }
                    alreadyUsedUrls.add(entity.getMediaUrl());
                }
            }
        }

        // Runs only when no media entity gave a preview. Example: no entities and two previewable
        // image links give previewImage from the first link and urlSpanCounter 2, because the loop
        // keeps going after the first hit.
        if (imgName == null) {
            for (URLSpan span : urls) {
                if (!(span instanceof StringSpanInfo))
                    continue;
                if (!alreadyUsedUrls.contains(span.getURL())) {
                    ImagePreviewHelper.RemoteImage spanImage = ImagePreviewHelper.getPreviewImage(span.getURL(), 200);
                    if (spanImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                        // currentImage is null only when no entity was scanned. If every entity
                        // returned EMPTY_REMOTE_IMAGE, imgName stays null here, so the plain-text
                        // scan below also runs, although previewImage is already the first span
                        // image.
                        if (currentImage == null) {
                            if (imgName == null) {
                                imgName = spanImage.getSourceUrl();
                            }
                            currentImage = spanImage;
                        }
                        if (previewImage == null) {
                            previewImage = spanImage;
                        }
                        urlSpanCounter++;
                    }
                }
            }
        }

        if (imgName == null) {
            Matcher matcher = MyLinkify.WEB_URL_PATTERN2.matcher(item.getText());

            while (matcher.find()) {
                ImagePreviewHelper.RemoteImage textImage = ImagePreviewHelper.getPreviewImage("http://" + matcher.group(), 200);
                if (textImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                    imgName = textImage.getImgName();
                    if (previewImage == null) {
                        previewImage = textImage;
                    }
                    break;
                }
            }
        }
        // The counter is 0 whenever the preview came from an entity or from the plain text, so
        // callers read it as the number of extra previewable links.
        if(previewImage!= null)
            previewImage.setMediaCounter(urlSpanCounter);
        return previewImage;
    }

    /**
     * Direct-message shortcut for the standard tweet preview type on a phone layout.
     */
    public void processDMMediaUrl(CommunicationEntity item, TweetAdapter.ViewHolder holder){
        this.processDMMediaUrl(HolderResolver.TYPE.TWEET_IMG_PREVIEW, item, holder, false);
    }

    public void processDMMediaUrl(HolderResolver.TYPE type, CommunicationEntity item, TweetAdapter.ViewHolder holder, boolean isTablet) {
        ImagePreviewHelper.RemoteImage preview = extractMediaUrl(item);
        HolderResolver holderResolver = new HolderResolver(type,holder,preview);
        // The holder is hidden when nothing previewable was found, the preview is the empty
        // marker, or previews are switched off.
        if (preview == null || preview == ImagePreviewHelper.EMPTY_REMOTE_IMAGE || !previewsEnabled)
        {
            View imagePreviewHolder = holder.image_preview_holder;
            if (imagePreviewHolder != null)
                imagePreviewHolder.setVisibility(View.GONE);
            return;
        }else{
            // Without media entities the holder is hidden, even if a preview was found in a link
            // or in the text.
            MediaEntity[] mediaEntities = item.mediaEntities;
            if(mediaEntities != null && mediaEntities.length >0 ) {
                // Only the first entity decides between the video badge and no badge.
                MediaEntity mediaEntity = mediaEntities[0];
                if(mediaEntity != null && mediaEntity instanceof VideoEntity){
                    holderResolver.showVideoShortcut();
                } else
                    holderResolver.hideShortcut();
                holderResolver.showPreview();
                // Loads synchronously; the false caption flag leaves the badge set just above
                // untouched.
                fetchImage(isTablet,preview,holder,false,holderResolver);
            }else{
                View imagePreviewHolder = holder.image_preview_holder;
                if (imagePreviewHolder != null)
                    imagePreviewHolder.setVisibility(View.GONE);
                return;
            }
        }

    }

    /**
     * Standard tweet preview type, forwarding both flags.
     */
    public void processMediaUrl(CommunicationEntity item, TweetAdapter.ViewHolder holder, boolean isInRetweet, boolean isTablet) {
        processMediaUrl(HolderResolver.TYPE.TWEET_IMG_PREVIEW, item, holder, isInRetweet,isTablet);
    }

    /**
     * Works from an already resolved image instead of an item. Its last flag reaches the private
     * dispatcher as forceShortcut, so when it is true a single plain image still gets the video
     * badge.
     */
    public void processQMediaUrl(HolderResolver.TYPE type, ImagePreviewHelper.RemoteImage item, TweetAdapter.ViewHolder holder, int mediaCount, boolean isQuoted,boolean isTablet,boolean isInRetweet) {
        HolderResolver holderResolver = new HolderResolver(type,holder,item);
        if (item == null || item == ImagePreviewHelper.EMPTY_REMOTE_IMAGE || !previewsEnabled) {
            View imagePreviewHolder = holder.image_preview_holder;
            if (imagePreviewHolder != null)
                imagePreviewHolder.setVisibility(View.GONE);
            return;
        }
        // The source URL becomes the resolver's tag before any fetch starts.
        holderResolver.setTAG(item.getSourceUrl());
        Log.e("URL: ", item.getSourceUrl() == null ? "null" : item.getSourceUrl());
        processMediaUrl(type,item,holder,mediaCount,isQuoted,isTablet,holderResolver,isInRetweet);
    }



    /**
     * Resolves the quoted URL at size 200 and renders it with the quoted preview type.
     */
    public void processQuotedMediaUrl(String url,TweetAdapter.ViewHolder holder,int mediaConunt,boolean isInRetweet,boolean isTablet) {
        ImagePreviewHelper.RemoteImage previewImage = ImagePreviewHelper.getPreviewImage(url, 200);
        processQMediaUrl(HolderResolver.TYPE.QUOTED_TWEET_IMG_PREVIEW,previewImage,holder,mediaConunt,isInRetweet,false,isTablet);
    }

    /**
     * Resolves the item's preview and chooses a badge from the attached media count plus the
     * number of previewable link spans.
     */
    public void processMediaUrl(HolderResolver.TYPE type, CommunicationEntity item, TweetAdapter.ViewHolder holder, boolean isInRetweet, boolean isTablet) {
        ImagePreviewHelper.RemoteImage preview = extractMediaUrl(item);
        HolderResolver holderResolver = new HolderResolver(type,holder,preview);
        // Number of previewable link spans found by extractMediaUrl; stays 0 when there is no
        // preview.
        int counter =0;
        if(preview != null)
            counter = preview.getMediaCounter();
        if (preview == null || preview == ImagePreviewHelper.EMPTY_REMOTE_IMAGE || !previewsEnabled) {
            View imagePreviewHolder = holder.image_preview_holder;
            if (imagePreviewHolder != null)
                imagePreviewHolder.setVisibility(View.GONE);
        } else {
            holderResolver.setTAG(preview.getSourceUrl());
            MediaEntity[] mediaEntities = item.mediaEntities;
            // Example: two attached media and one counted link give the badge "3" for a tweet; a
            // direct message instead gets the video badge or none, based on its first entity.
            if(mediaEntities != null && mediaEntities.length >0 && mediaEntities.length + counter >1){
                if(item instanceof DirectMessage){
                    MediaEntity mediaEntity = mediaEntities[0];
                    if(mediaEntity != null && mediaEntity instanceof VideoEntity){
                        holderResolver.showVideoShortcut();
                    } else{
                        holderResolver.hideShortcut();
                    }
                }else {
                    holderResolver.showCounterShortcut(String.valueOf(mediaEntities.length + counter));
                }
                holderResolver.showPreview();
                fetchImage(isTablet,preview,holder,false,holderResolver);
            }else if(mediaEntities != null && mediaEntities.length >0 && mediaEntities.length + counter ==1){
                MediaEntity mediaEntity = mediaEntities[0];
                if(mediaEntity != null && mediaEntity instanceof VideoEntity){
                    holderResolver.showVideoShortcut();
                } else{
                    holderResolver.hideShortcut();
                }
                holderResolver.showPreview();
                fetchImage(isTablet,preview,holder,false,holderResolver);
            }else{
                // No attached media, so the preview came from a link or the text and its URL kind
                // decides; forceShortcut is false.
                processMediaUrl(type,preview,holder,counter,isInRetweet,isTablet,holderResolver,false);
            }
        }
    }

    /**
     * Routes a resolved image by the kind of its source URL: the fetcher branches load from their
     * callbacks, the others load at once.
     */
    private void processMediaUrl(HolderResolver.TYPE type, final ImagePreviewHelper.RemoteImage imageUrl, TweetAdapter.ViewHolder holder, final int mediaCount, boolean isInRetweet, final boolean isTablet, HolderResolver holderResolver, boolean forceShortcut) {

        final HolderResolver holderResolverFinal;
        final TweetAdapter.ViewHolder finalHolder = holder;
        // Both shown callers pass a resolver, so a new one is built only for a null argument.
        if(holderResolver == null)
            holderResolverFinal =new HolderResolver(type,holder,imageUrl);
        else
            holderResolverFinal = holderResolver;

        // Stays false in the three fetcher branches; their callbacks start the load.
        boolean initPreview = false;

        // Instagram-style URLs keep the original image; the fetch result only decides the video
        // flag, and the source URL is passed as the tag the load is checked against.
        if(imageUrl.getSourceUrl() != null && ImagePreviewHelper.isPosibleInstagramVideo(imageUrl.getSourceUrl())){
            HTMLUrlFetcher.getInstance().fetch(BaseFetcher.ViewHolder.fromHolder(finalHolder), imageUrl.getSourceUrl(), new BaseFetcher.OnHtmlFetchedListener() {
                @Override
                public void onSuccess(BaseFetcher.ViewHolder finalHolder, HashMap<String, Object> values) {
                    // A "video" key makes the load show the video badge, or the count badge when
                    // mediaCount is above 1.
                    if (values != null && values.containsKey("video")) {
                        fetchPreviewImage(ThumbnailHelper.this, isTablet, imageUrl, finalHolder, true, imageUrl.getSourceUrl(), holderResolverFinal, mediaCount);
                    } else {
                        fetchPreviewImage(ThumbnailHelper.this, isTablet, imageUrl, finalHolder, false, imageUrl.getSourceUrl(), holderResolverFinal, mediaCount);
                    }
                }


                @Override
                public void onFail() {
                    // On failure the count text is hidden and the plain image is loaded without a
                    // badge.
                    TextView mediaCounter = finalHolder.mediaCount;
                    if(mediaCounter!=null) mediaCounter.setVisibility(View.GONE);
                    fetchPreviewImageBasic(ThumbnailHelper.this, isTablet, imageUrl, finalHolder, false, holderResolverFinal);
                }
            });
        } else if (imageUrl.getSourceUrl() != null && ImagePreviewHelper.isPosiblePeriscopeVideo(imageUrl.getSourceUrl())) {
            // The badge is hidden before the network call, so nothing old shows while the fetch
            // runs.
            holderResolverFinal.hideShortcut();
            UrlFetcher.getInstance().fetch(BaseFetcher.ViewHolder.fromHolder(finalHolder),imageUrl.getSourceUrl(), new BaseFetcher.OnHtmlFetchedListener() {
                @Override
                public void onSuccess(BaseFetcher.ViewHolder finalHolder, HashMap<String, Object> values) {
                    if(values != null && values.containsKey("video")) {
                        // Periscope-style results replace the preview with the image named under
                        // "image", resolved at size 200.
                        ImagePreviewHelper.RemoteImage imRem = ImagePreviewHelper.getPreviewImage(((String) values.get("image")), 200);
                        fetchPreviewImage(ThumbnailHelper.this, isTablet, imRem, finalHolder, true, imageUrl.getSourceUrl(), holderResolverFinal, mediaCount);
                    }else{
                        ImagePreviewHelper.RemoteImage imRem = ImagePreviewHelper.getPreviewImage(((String) values.get("image")), 200);
                        fetchPreviewImage(ThumbnailHelper.this, isTablet, imRem, finalHolder, false, imageUrl.getSourceUrl(), holderResolverFinal, mediaCount);
                    }
                }

                @Override
                public void onFail() {
                    fetchPreviewImageBasic(ThumbnailHelper.this, isTablet, imageUrl, finalHolder, false, holderResolverFinal);
                }
            });
        } else if((imageUrl.getSourceUrl() != null && ImagePreviewHelper.isPosibleMobyVideo(imageUrl.getSourceUrl())) || ImagePreviewHelper.isPosibleVineVideo(imageUrl.getSourceUrl())){
            // Moby and Vine share one callback; only the fetcher instance differs, chosen by the
            // Moby check.
            TextView mediaCounter = finalHolder.mediaCount;
            if(mediaCounter!=null) mediaCounter.setVisibility(View.GONE);
            BaseFetcher urlFetcher = ImagePreviewHelper.isPosibleMobyVideo(imageUrl.getSourceUrl())
                    ? com.galvibex.fragments.preview.moby.UrlFetcher.getInstance()
                    : com.galvibex.fragments.preview.vine.UrlFetcher.getInstance();
            final BaseFetcher finalUrlFetcher = urlFetcher;
            finalUrlFetcher.fetch(BaseFetcher.ViewHolder.fromHolder(finalHolder),imageUrl.getSourceUrl(), new BaseFetcher.OnHtmlFetchedListener() {
                @Override
                public void onSuccess(BaseFetcher.ViewHolder finalHolder, HashMap<String, Object> values) {
                    // An "html" key is treated as a video as well, so the badge is shown for
                    // embeddable pages.
                    if((values != null && values.containsKey("video")) || values.containsKey("html")){
                        ImagePreviewHelper.RemoteImage im = ImagePreviewHelper.getPreviewImage(((String) values.get("image")), 200);
                        fetchPreviewImage(ThumbnailHelper.this,isTablet,im,finalHolder,true,imageUrl.getSourceUrl(),holderResolverFinal,mediaCount);
                    }else{
                        ImagePreviewHelper.RemoteImage im = ImagePreviewHelper.getPreviewImage((String) values.get("image"), 200);
                        fetchPreviewImage(ThumbnailHelper.this,isTablet,im,finalHolder,false,imageUrl.getSourceUrl(),holderResolverFinal,mediaCount);
                    }
                }

                @Override
                public void onFail( ) {
                    fetchPreviewImageBasic(ThumbnailHelper.this, isTablet, imageUrl, finalHolder, false, holderResolverFinal);
                }
            });
        } else if (imageUrl.getSourceUrl() != null && ImagePreviewHelper.isYoutubeVideo(imageUrl.getSourceUrl())) {
            // Video URLs show the count badge when more than one media is counted, otherwise the
            // video badge, and load immediately.
            if (mediaCount > 1)
                holderResolverFinal.showCounterShortcut(Integer.toString(mediaCount));
            else
                holderResolverFinal.showVideoShortcut();
            initPreview = true;
        } else if (imageUrl.getSourceUrl() != null && ImagePreviewHelper.isVideo(imageUrl.getSourceUrl())) {
            if (mediaCount > 1)
                holderResolverFinal.showCounterShortcut(Integer.toString(mediaCount));
            else
                holderResolverFinal.showVideoShortcut();
            initPreview = true;
        } else {
            // A plain image gets the count badge above one, the video badge when forced, otherwise
            // none.
            if (mediaCount > 1)
                holderResolverFinal.showCounterShortcut(Integer.toString(mediaCount));
            else if(forceShortcut)
                holderResolverFinal.showVideoShortcut();
            else
                holderResolverFinal.hideShortcut();
            initPreview = true;
        }
        // The holder is shown before any callback fires, so its area is laid out while a fetch is
        // pending.
        holderResolverFinal.showPreview();
        // Fetched previews load their image from the fetch callbacks instead
        if(initPreview){
            fetchImage(isTablet, imageUrl, holder, false, holderResolverFinal);
        }
    }

    public void processMediaUrl(CommunicationEntity item, TweetAdapter.ViewHolder holder, boolean isInRetweet) {
        processMediaUrl(HolderResolver.TYPE.TWEET_IMG_PREVIEW, item, holder, isInRetweet,false);
    }

    // Lets the fetch callbacks reach the private fetchImage overloads
    static void fetchPreviewImage(ThumbnailHelper instance,boolean isTablet,ImagePreviewHelper.RemoteImage imageUrl, BaseFetcher.ViewHolder h, boolean isVideo,String videoTag,HolderResolver holderResolver,int counter){
        instance.fetchImage(isTablet,imageUrl,h,isVideo,videoTag,holderResolver,counter);
    }

    /**
     * Every shown call passes false, so the basic load never changes the badge.
     */
    static void fetchPreviewImageBasic(ThumbnailHelper instance,boolean isTablet,ImagePreviewHelper.RemoteImage imageUrl,TweetAdapter.ViewHolder holder,boolean captionCounter,HolderResolver holderResolver){
        instance.fetchImage(isTablet,imageUrl,holder,captionCounter,holderResolver);
    }

    /**
     * Callback-side load: sets the badge from the video flag and counter, then loads into the
     * preview image if the holder still matches.
     */
    private void fetchImage(final boolean isTablet,final ImagePreviewHelper.RemoteImage imageUrl,BaseFetcher.ViewHolder h,final boolean show_video_caption,String tag,HolderResolver holderResolver,int couter) {

        // Loads only when the count image has no tag or holds the tag passed in, which is the
        // source URL the fetch started for, so a holder rebound to another row keeps its new
        // content.
        if(holderResolver.getCountImage().getTag()==null || holderResolver.getCountImage().getTag().equals(tag)) {
            // Clears the previous drawable so a recycled view does not show another row's picture
            // while Glide loads.
            holderResolver.getPreviewImage().setImageDrawable(null);
            UCLogger.d(logTag, "Using ImageFetcher for preview.");

            if (show_video_caption) {
                if (holderResolver.getCountImage() != null){
                    // A counter above 1 shows the count badge; the 6-argument overload passes -1,
                    // which always gives the video badge.
                    if(couter > 1)
                        holderResolver.showCounterShortcut(String.valueOf(couter));
                    else
                        holderResolver.showVideoShortcut();
                }
            } else {
                if (holderResolver.getCountImage() != null)
                    holderResolver.hideShortcut();
            }

            // Glide refuses to start a load for a destroyed activity, so finishing and destroyed
            // states are checked before Glide.with.
            if (this.activity == null || this.activity.isFinishing()) {
                return;
            }

            if (!this.activity.isDestroyed()) {
                    GlideTools.getGlide();
                    // Tablets load the full image URL, phones the smaller preview URL;
                    // DiskCacheStrategy.ALL caches both the source and the transformed result.
                    Glide.with(this.activity)
                            .load(isTablet ? imageUrl.getFullImageUrl() : imageUrl.getPreviewUrl())
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().centerCrop())
                            .transition(new DrawableTransitionOptions().crossFade())
                            .into(holderResolver.getPreviewImage());
                }
        }else {
            // Same activity check as the matching branch.
            if (this.activity == null || this.activity.isFinishing()) {
                return;
            }
                GlideTools.getGlide();
                Glide.with(this.activity).load(isTablet ? imageUrl.getFullImageUrl() : imageUrl.getPreviewUrl())
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .fitCenter()
                                .centerCrop()
                        );
        }
    }

    /**
     * Passes -1 as the counter, so a shown video flag always becomes the video badge.
     */
    private void fetchImage(final boolean isTablet, final ImagePreviewHelper.RemoteImage imageUrl, BaseFetcher.ViewHolder h, final boolean show_video_caption, String tag, HolderResolver holderResolver) {
        fetchImage(isTablet, imageUrl, h, show_video_caption,tag, holderResolver,-1);
    }

    /**
     * Synchronous load without a tag check; it never hides the badge, and every shown call passes
     * false, so the badge set by the caller is kept.
     */
    private void fetchImage(final boolean isTablet, final ImagePreviewHelper.RemoteImage imageUrl, TweetAdapter.ViewHolder holder,final boolean show_video_caption,HolderResolver holderResolver) {
        // Same debug line as the callback path, so both paths log alike.
        UCLogger.d(logTag, "Using ImageFetcher for preview.");
        if (show_video_caption) {
            if(holder.mediaCount!=null ) {
                holderResolver.showVideoShortcut();
            }
        }

        if (this.activity == null || this.activity.isFinishing()) {
            return;
        }

        // Skips the load once the activity is destroyed, since Glide.with would reject it.
        if (!this.activity.isDestroyed()) {
            GlideTools.getGlide();
            // Uses the same URL choice and caching as the callback path, with a crossfade when the
            // image arrives.
            Glide.with(this.activity)
                    .applyDefaultRequestOptions(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .fitCenter()
                            .centerCrop())
                    .load(isTablet ? imageUrl.getFullImageUrl() : imageUrl.getPreviewUrl())
                    .transition(new DrawableTransitionOptions().crossFade())
                    .into(holderResolver.getPreviewImage());
        }
    }

}
