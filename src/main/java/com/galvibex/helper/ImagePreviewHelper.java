/*
 * Turns a link found in a post into preview and full-size image addresses by testing it against a
 * fixed chain of host patterns, and answers yes/no questions about what kind of media a link
 * points to. getPreviewImage is the core: the first matching branch derives an id (via
 * extractImageId, extractFlickrPhotoID or inline parsing) and builds addresses, which are wrapped
 * in a RemoteImage, or the shared EMPTY_REMOTE_IMAGE is returned when nothing fits or parsing
 * throws. isVideo reuses getPreviewImage, so the order of its branches matters to both.
 * RemoteImage results compare and hash by their source link.
 */
package com.galvibex.helper;

import android.net.Uri;
import android.text.TextUtils;

import com.galvibex.SendTweet;
import com.galvibex.net.api.image.FlickrAPI;

import java.io.File;

public class ImagePreviewHelper {
    /**
     * Shared sentinel for every unmatched or failed lookup; isVideo compares against it by
     * identity, so an equal-looking new instance would not be recognised as empty. Its source link
     * is not set here.
     */
    public final static RemoteImage EMPTY_REMOTE_IMAGE = new RemoteImage("", "", "");
    /**
     * Characters that end an id in extractImageId; they are applied one after the other, so the id
     * is cut at whichever appears first.
     */
    private static String[] mSplitters = {"/", ":"};
    public static final String TWIT_DM_PIC_SIG = "https://ton.twitter.com/1.1/ton/data/dm/";
    private static String extractImageId(String url, String pattern) throws Exception {
        String imgName;

        if (TextUtils.isEmpty(pattern) || TextUtils.isEmpty(url) || !url.contains(pattern)) {
            return "";
        }
        imgName = url.substring(url.indexOf(pattern) + pattern.length() + 1);

        for (int i = 0; i < mSplitters.length; i++) {
            int ind = imgName.indexOf(mSplitters[i]);
            if (ind == -1) continue;
            imgName = imgName.substring(0, ind);
        }

        // A cut that leaves nothing, as when a slash follows the pattern directly, falls back to
        // the last path segment.
        if (TextUtils.isEmpty(imgName)) {
            Uri uri = Uri.parse(url);
            imgName = uri.getLastPathSegment();
        }

        return imgName;

    }

    /**
     * Removes the filtered copies of a media item, named by path plus name with "_f.jpg" or
     * "_f.png" appended. The path is joined to the name without a separator, so it must already
     * end with one for the files to be found. Missing files are skipped and delete results are
     * ignored.
     */
    public static void deleteFilteredPreviewFromStorage(SendTweet.MediaModel model) {
        String fPath = model.getPath() + model.getName();

        String fPathJpg = fPath + "_f.jpg";
        File fFailJpg = new File(fPathJpg);

        if (fFailJpg.exists()) {
            fFailJpg.delete();
        }

        String fPathPng = fPath + "_f.png";
        File fFailPng = new File(fPathPng);
        if (fFailPng.exists()) {
            fFailPng.delete();
        }
    }

    /**
     * Long-form links with a "short" query parameter pass it to the decoder; otherwise the path
     * after "/photos/" loses its first segment and is cut at the next slash, so
     * "/photos/someone/12345/in/x" gives "12345". Any other link is treated as a short link whose
     * last path segment is decoded. A null argument throws.
     */
    public static String extractFlickrPhotoID(String shortUrl) {
        if (shortUrl.contains("/flickr.com/")) {

            Uri uri = Uri.parse(shortUrl);
            if (uri.getQueryParameter("short") != null) {
                return String.valueOf(FlickrAPI.FLickrBase58Decoder.decode(uri.getQueryParameter("short")));
            } else {
                String imgName = uri.getPath().replace("/photos/", "");
                if (imgName.contains("/")) {
                    imgName = imgName.substring(imgName.indexOf("/") + 1);
                }
                if (imgName.contains("/")) {
                    imgName = imgName.substring(0, imgName.indexOf("/"));
                }
                return imgName;
            }
        } else {
            return String.valueOf(FlickrAPI.FLickrBase58Decoder.decode(shortUrl.substring(shortUrl.lastIndexOf("/") + 1)));
        }
    }

    /**
     * Branch order matters because tests overlap: exact http or https prefixes are tried before
     * looser host tests, so a www-prefixed instagram link skips the first instagram branch and
     * gets its id from extractImageId instead. The generic image-extension test also precedes the
     * Flickr test. maxTextLenght only gates: zero or less gives the empty result. Any exception in
     * the chain, or a branch leaving either address null, also yields EMPTY_REMOTE_IMAGE.
     */
    public static RemoteImage getPreviewImage(String url, int maxTextLenght) {
        if (url == null) return EMPTY_REMOTE_IMAGE;
        if (maxTextLenght <= 0) return EMPTY_REMOTE_IMAGE;
        Uri uri = Uri.parse(url);
        String imgName = uri.getLastPathSegment();
        String previewUrl;
        String fullImageUrl;
        String alternativePreviewUrl = null;
        String alternativeFullImageUrl = null;
        // The last path segment is the default id for branches that do not derive their own; a
        // link without any path segment stops here.
        if (imgName == null || imgName.length() == 0) return EMPTY_REMOTE_IMAGE;
        try {
            if (url.contains("http://mypict.me/")) {
                uri = Uri.parse(url);
                // A non-empty "id" query parameter overrides the path segment as the id.
                String myPictImgName = uri.getQueryParameter("id");
                if (myPictImgName != null && !"".equals(myPictImgName)) {
                    imgName = myPictImgName;
                }
                previewUrl = "http://mypict.me/getthumb.php?id=" + imgName + "&size=100";
                fullImageUrl = "http://mypict.me/getthumb.php?id=" + imgName + "&size=450";
            } else if (url.contains("http://lockerz.com")) {
                previewUrl = "http://api.plixi.com/api/tpapi.svc/imagefromurl?url=http://plixi.com/p/" + imgName + "&size=thumbnail";
                fullImageUrl = "http://api.plixi.com/api/tpapi.svc/imagefromurl?url=http://plixi.com/p/" + imgName + "&size=mobile";
            } else if (url.contains("http://plixi")) {
                previewUrl = "http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=mobil&url=" + url;
                fullImageUrl = "http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=mobile&url=" + url;
            } else if (url.contains("http://instagr.am/p/") || url.contains("http://instagram.com/p/") || url.contains("https://instagram.com/p/")) {
                previewUrl = "http://instagr.am/p/" + imgName + "/media/?size=t";
                fullImageUrl = "http://instagr.am/p/" + imgName + "/media/?size=l";
            } else if (url.contains("http://twitpic.com")) {
                previewUrl = "http://twitpic.com/show/thumb/" + imgName;
                fullImageUrl = "http://twitpic.com/show/large/" + imgName;
            } else if (url.contains("instagram.com/p/")) {
                // Reached only by instagram links that none of the earlier exact prefixes matched,
                // so the id is taken from the text after the pattern instead of the last segment.
                imgName = extractImageId(url, "instagram.com/p");
                previewUrl = "http://instagr.am/p/" + imgName + "/media/?size=t";
                fullImageUrl = "http://instagr.am/p/" + imgName + "/media/?size=l";
            } else if (url.contains("periscope.tv/w")) {
                // For these hosts the link itself serves as both preview and full address; only
                // the id is derived.
                imgName = extractImageId(url, "periscope.tv/w");
                previewUrl = url;
                fullImageUrl = url;
            } else if (url.contains("pscp.tv/w")) {
                imgName = extractImageId(url, "pscp.tv/w");
                previewUrl = url;
                fullImageUrl = url;
            } else if (url.contains("moby.to")) {
                imgName = extractImageId(url, "moby.to");
                previewUrl = url;
                fullImageUrl = url;
            } else if (url.contains("vine.co")) {
                imgName = extractImageId(url, "vine.co");
                previewUrl = url;
                fullImageUrl = url;
            } else if (url.contains("http://twitgoo.com")) {
                previewUrl = url + "/thumb";
                fullImageUrl = url + "/img";
            } else if (url.contains("http://yfrog.com")) {
                previewUrl = "http://yfrog.com/" + imgName + ":small";
                //can't determine that it's a video, suppose little images are not videos
                fullImageUrl = "http://yfrog.com/" + imgName + (imgName.length() > 12 ? ":frame" : ":iphone");
            } else if (url.contains("telly.com")) {
                // Builds a sharded thumbnail path from the id's first three characters; an id
                // shorter than three characters throws and the catch returns the empty result.
                previewUrl = "http://llphotos.twitvid.com/twitvidthumbnails/" + imgName.charAt(0) + "/" + imgName.charAt(1) + "/" + imgName.charAt(2) + "/" + imgName + "_med.jpg";
                fullImageUrl = previewUrl;
            } else if (url.contains("p.twimg.com")) {
                // Both host forms are produced, one as primary and the other as alternative.
                previewUrl = url + ":thumb";
                fullImageUrl = url + ":medium";
                // Reassigning url here also changes the source link set after the chain, so the
                // stored source uses the rewritten host.
                url = url.replace("p.twimg.com", "pbs.twimg.com");
                alternativePreviewUrl = url + ":thumb";
                alternativeFullImageUrl = url + ":medium";
            } else if (url.contains("pbs.twimg.com")) {
                previewUrl = url + ":thumb";
                fullImageUrl = url;
                // Mirror of the branch above: the full image is the link as given, and the
                // rewritten host becomes the alternative and the stored source link.
                url = url.replace("pbs.twimg.com", "p.twimg.com");
                alternativeFullImageUrl = url;
                alternativePreviewUrl = alternativeFullImageUrl + ":thumb";
            } else if (url.contains("ton.twitter.com/1.1/ton/data/dm")) {
                previewUrl = url + ":small";
                fullImageUrl = url;
                alternativePreviewUrl = url + ":thumb";
                alternativeFullImageUrl = url;
            } else if (url.contains("youtube.com/watch")) {
                // Takes the text after "v=" and cuts at "&" or "#", so "watch?v=abc&t=5" gives
                // "abc".
                imgName = url.substring(url.indexOf("v=") + 2);
                if (imgName.contains("&")) {
                    imgName = imgName.substring(0, imgName.indexOf("&"));
                }
                if (imgName.contains("#")) {
                    imgName = imgName.substring(0, imgName.indexOf("#"));
                }
                previewUrl = "http://img.youtube.com/vi/" + imgName + "/default.jpg";
                fullImageUrl = "http://img.youtube.com/vi/" + imgName + "/0.jpg";
            } else if (url.contains("youtu.be/") || url.contains("y2u.be/")) {
                // Takes the text after ".be/" and cuts at "&", "?" or "#", so ".be/abc?t=5" gives
                // "abc".
                imgName = url.substring(url.indexOf(".be/") + 4);
                if (imgName.contains("&")) {
                    imgName = imgName.substring(0, imgName.indexOf("&"));
                }
                if (imgName.contains("?")) {
                    imgName = imgName.substring(0, imgName.indexOf("?"));
                }
                if (imgName.contains("#")) {
                    imgName = imgName.substring(0, imgName.indexOf("#"));
                }
                previewUrl = "http://img.youtube.com/vi/" + imgName + "/default.jpg";
                fullImageUrl = "http://img.youtube.com/vi/" + imgName + "/0.jpg";
            } else if (url.contains("https://www.dropbox.com")) {
                // Everything from the last '0' onward is replaced by '1', so a link ending in
                // "dl=0" ends in "dl=1". A link with no '0' yields no addresses and so the empty
                // result.
                int indexOfLastChar = url.lastIndexOf("0");
                if (indexOfLastChar != -1) {
                    url = url.substring(0, indexOfLastChar).concat("1");
                    previewUrl = url;
                    fullImageUrl = url;
                    alternativePreviewUrl = url;
                    alternativeFullImageUrl = url;
                } else {
                    previewUrl = null;
                    fullImageUrl = null;
                    alternativePreviewUrl = null;
                    alternativeFullImageUrl = null;
                }
            } else if (url.contains(".jpg") || url.contains(".png") || url.contains(".jpeg")) {
                previewUrl = url;
                fullImageUrl = url;
                alternativePreviewUrl = url;
                alternativeFullImageUrl = url;
            } else if (isFlickr(url)) {
                try {
                    // An id that cannot be extracted leaves an empty name, yet the link is still
                    // returned as its own preview and full address.
                    imgName = extractFlickrPhotoID(url);
                } catch (Exception ignore) {
                    imgName = "";
                }
                previewUrl = url;
                fullImageUrl = url;
            } else {
                previewUrl = null;
                fullImageUrl = null;
            }
        } catch (Exception e) {
            return EMPTY_REMOTE_IMAGE;
        }
        // Only the earlier catch and this check produce the empty result for a matched link.
        if (previewUrl != null && fullImageUrl != null) {
            RemoteImage remoteImage = new RemoteImage(previewUrl, fullImageUrl, alternativePreviewUrl, alternativeFullImageUrl, imgName);
            remoteImage.setSourceUrl(url);
            return remoteImage;
        }
        return EMPTY_REMOTE_IMAGE;
    }


    /**
     * Case-sensitive prefix tests, mostly on http forms, so an https link fails unless its prefix
     * is listed, as TWIT_DM_PIC_SIG is. A null url throws.
     */
    public static boolean isPicture(String url) {
        if (url.startsWith("http://twitpic.com/")) {
            return true;
        } else if (url.startsWith("http://pbs.twimg.com/")) {
            return true;
        } else if (url.startsWith("http://mypict.me/")) {
            return true;
        } else if (url.startsWith("http://yfrog.com/")) {
            return true;
        } else if (url.startsWith("http://api.mobypicture.com")) {
            return true;
        } else if (url.startsWith("http://twitvid.com/")) {
            return true;
        } else if (url.startsWith("http://pic.gd/")) {
            return true;
        } else if (url.startsWith("http://www.pic.gd/")) {
            return true;
        } else if (url.startsWith("http://tweetphoto.com/")) {
            return true;
        } else if (url.startsWith("http://tweetpho.to/")) {
            return true;
        } else if (url.startsWith("http://dev.tweetphoto.com/")) {
            return true;
        } else if (url.startsWith("http://plixi.com/p/")) {
            return true;
        } else if (url.startsWith("http://lockerz.com/")) {
            return true;
        } else if (url.startsWith("http://uat.nonprodlockerz.com/s/")) {
            return true;
        } else if (url.startsWith("http://p.twimg.com/media/")) {
            return true;
        } else if (url.startsWith("http://twitsnap.com/")) {
            return true;
        } else if (url.startsWith("http://flic.kr/p/")) {
            return true;
        } else if (url.startsWith("http://twitgoo.com/")) {
            return true;
        } else if (url.startsWith("http://i.imgur.com/")) {
            return true;
        } else if (url.startsWith("http://instagr.am/p/")) {
            return true;
        } else if (url.startsWith("http://instagram.com/p/")) {
            return true;
        } else if (url.startsWith(TWIT_DM_PIC_SIG)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every prefix here is also accepted by isPicture, so a true result here implies a true result
     * there.
     */
    public static boolean isTwitterPicture(String url) {
        if (url.startsWith("http://twitpic.com/")) {
            return true;
        } else if (url.startsWith("http://pbs.twimg.com/")) {
            return true;
        } else if (url.startsWith("http://pic.gd/")) {
            return true;
        } else if (url.startsWith("http://www.pic.gd/")) {
            return true;
        } else if (url.startsWith("http://tweetphoto.com/")) {
            return true;
        } else if (url.startsWith("http://tweetpho.to/")) {
            return true;
        } else if (url.startsWith("http://dev.tweetphoto.com/")) {
            return true;
        } else if (url.startsWith("http://plixi.com/p/")) {
            return true;
        } else if (url.startsWith("http://lockerz.com/")) {
            return true;
        } else if (url.startsWith("http://uat.nonprodlockerz.com/s/")) {
            return true;
        } else if (url.startsWith("http://p.twimg.com/media/")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The length 999 only passes getPreviewImage's positive-length gate.
     */
    public static boolean isVideo(String url) {
        if (isYoutubeVideo(url)) {
            return true;
        }
        RemoteImage remoteImage = getPreviewImage(url, 999);
        if (remoteImage != EMPTY_REMOTE_IMAGE) {
            // Uses the same id length threshold of 12 as the branch that picks the ":frame" full
            // image for that host.
            if (remoteImage.getPreviewUrl().contains("http://yfrog.com/") && remoteImage.getImgName().length() > 12) {    //only yfrog video prview links will return this! - 'z/22nnosjo'
                return true;
            } else if (remoteImage.getPreviewUrl().contains("twitvid.com")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Substring tests anywhere in the link, matching the two video branches of getPreviewImage.
     */
    public static boolean isYoutubeVideo(String url) {
        if (url.contains("youtube.com/watch")) {
            return true;
        } else if (url.contains("youtu.be/")) {
            return true;
        } else if (url.contains("y2u.be/")) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * Short links in either scheme, or "/flickr.com/" anywhere, which is the same test
     * extractFlickrPhotoID uses to choose its long-form parsing.
     */
    public static boolean isFlickr(String url) {
        if (url.startsWith("http://flic.kr/p/")) {
            return true;
        } else if (url.startsWith("https://flic.kr/p/")) {
            return true;
        } else if (url.contains("/flickr.com/")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * These "possible" checks are bare substring tests anywhere in the link, so they also match
     * the text inside paths or query strings.
     */
    public static boolean isPosibleInstagramVideo(String url) {
        return url.contains("instagram") || url.contains("instag.am");
    }

    public static boolean isPosibleVineVideo(String url) {
        if (url.contains("vine.co")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isPosibleMobyVideo(String url) {
        if (url.contains("moby.to")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isPosiblePeriscopeVideo(String url) {
        return url.contains("periscope.tv") || url.contains("pscp.tv");
    }

    /**
     * Constructors set only the addresses and id; isVideo, mediaCounter and the source link are
     * set afterwards through setters. fileName has no assignment in this class, so getFileNamel
     * returns null.
     */
    public static class RemoteImage {
        private String previewUrl;
        private String fullImageUrl;
        private String imgName;
        private String mSourceUrl;
        private boolean isVideo;
        private String altPreviewUrl;
        private String altFullImageUrl;
        /**
         * Starts at zero; only setMediaCounter changes it.
         */
        private int mediaCounter = 0;
        private String fileName;


        private RemoteImage() {
            this.isVideo = false;
        }

        private RemoteImage(String previewUrl, String fullImageUrl, String altPreviewUrl, String altFullImageUrl, String imgName) {
            this.isVideo = false;

            this.previewUrl = previewUrl;
            this.fullImageUrl = fullImageUrl;
            this.altPreviewUrl = altPreviewUrl;
            this.altFullImageUrl = altFullImageUrl;
            this.imgName = imgName;
        }

        private RemoteImage(String previewUrl, String fullImageUrl, String imgName) {
            this.isVideo = false;

            this.previewUrl = previewUrl;
            this.fullImageUrl = fullImageUrl;
            this.imgName = imgName;
        }

        // the last argument is ignored
        private RemoteImage(String previewUrl, String fullImageUrl, String imgName, String ignored) {
            this.isVideo = false;

            this.previewUrl = previewUrl;
            this.fullImageUrl = fullImageUrl;
            this.imgName = imgName;
        }

        public boolean isVideo() {
            return isVideo;
        }

        public void setVideo(boolean video) {
            isVideo = video;
        }

        public String getAlternatePreviewUrl() {
            return altPreviewUrl;
        }

        public String getAlternateFullImageUrl() {
            return altFullImageUrl;
        }

        public String getPreviewUrl() {
            return previewUrl;
        }

        public String getFullImageUrl() {
            return fullImageUrl;
        }

        public String getImgName() {
            return imgName;
        }

        public int getMediaCounter() {
            return mediaCounter;
        }

        public void setMediaCounter(int counter) {
            mediaCounter = counter;
        }

        public String getFileNamel() {
            return fileName;
        }

        public void setSourceUrl(String sourceUrl) {
            mSourceUrl = sourceUrl;
        }

        public String getSourceUrl() {
            return mSourceUrl;
        }

        /**
         * Agrees with equals: both depend only on the source link, so two results for the same
         * link count as equal whatever their other fields hold.
         */
        @Override
        public int hashCode() {
            return mSourceUrl.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RemoteImage that = (RemoteImage) o;

            return mSourceUrl.equals(that.mSourceUrl);

        }
    }

}
