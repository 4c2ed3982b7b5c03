/*
 * Recognizes links to photo-hosting pages and turns them into direct thumbnail and full-size image
 * URLs. isPicture tests a string against fixed http prefixes. getPreviewImage takes the last path
 * segment of a link and, for the first host it matches, builds both URLs around it. Results come
 * back as RemoteImage values, with one shared empty instance standing for anything unrecognized.
 */
package com.galvibex.util;

import android.net.Uri;

public class ImagePreviewHelper {
	/**
	 * Shared result for a null link, a non-positive size or an unmatched host; its preview URL,
	 * full URL and image name are empty strings, not null.
	 */
	public static final RemoteImage EMPTY_REMOTE_IMAGE = new RemoteImage("", "", "");

	/**
	 * Value holder built only through this class's private constructors; it has getters and no
	 * setters.
	 */
	public static class RemoteImage {
		private RemoteImage() {

		}

		private String previewUrl;
		private String fullImageUrl;
		private String fileName;
		private String imgName;

		private RemoteImage(String pictUrl, String bigPictUrl, String imagename) {
			previewUrl = pictUrl;
			fullImageUrl = bigPictUrl;
			imgName = imagename;
		}

		private RemoteImage(String pictUrl, String bigPictUrl, String filename, String imagename) {
			previewUrl = pictUrl;
			fullImageUrl = bigPictUrl;
			imgName = imagename;
		}

		public String getPreviewUrl() {
			return previewUrl;
		}

		public String getFullImageUrl() {
			return fullImageUrl;
		}

		public String getFileNamel() {
			return fileName;
		}

		public String getImgName() {
			return imgName;
		}

	}

	static final String TWIT_PIC_SIG = "http://twitpic.com/";
	static final String TWIT_PIC_SIG2 = "http://www.twitpic.com/";
	
	static final String MYPICT_SIG = "http://mypict.me/";
	static final String YFROG_SIG = "http://yfrog.com/";
	static final String TWITGOO_SIG = "http://twitgoo.com/";
	static final String FLICKR_PHOTO_SIG = "http://flic.kr/p/";

	static final String MOBYPICTURE_SIG = "http://mobypicture.com/";
	static final String MOBYPICTURE_SIG2 = "http://moby.to/";
	static final String MOBYPICTURE_SIG3 = "http://api.mobypicture.com";
	static final String TWIT_VID_SIG = "http://twitvid.com/";

	static final String TWEET_PHOTO_SIG1 = "http://pic.gd/";
	static final String TWEET_PHOTO_SIG2 = "http://www.pic.gd/";
	static final String TWEET_PHOTO_SIG3 = "http://tweetphoto.com/";
	static final String TWEET_PHOTO_SIG4 = "http://tweetpho.to/";
	static final String TWEET_PHOTO_SIG5 = "http://dev.tweetphoto.com/";
	//TweetPhotoAPI PLIXI SIGS
	static final String TWEET_PHOTO_SIG6 = "http://plixi.com/p/";
	static final String TWEET_PHOTO_SIG7 = "http://lockerz.com/";
	static final String TWEET_PHOTO_SIG8 = "http://uat.nonprodlockerz.com/s/";
	
	
	static final String TWITSNAP_SIG = "http://twitsnap.com/";

	static final String INSTAGRAM_SIG = "http://instagr.am/p/";
	static final String IMGUR_SIG = "http://i.imgur.com/";

	public static boolean isPicture(String string) {
		boolean isPic = false;

		if (string.startsWith(MYPICT_SIG))
			isPic = true;

		else if (string.startsWith(TWIT_PIC_SIG))
			isPic = true;
		else if (string.startsWith(YFROG_SIG))
			isPic = true;
		else if (string.startsWith(MOBYPICTURE_SIG3))
			isPic = true;
		else if (string.startsWith(TWIT_VID_SIG))
			isPic = true;
		else if ((string.startsWith(TWEET_PHOTO_SIG1)) || (string.startsWith(TWEET_PHOTO_SIG2)) ||
				 (string.startsWith(TWEET_PHOTO_SIG3)) || (string.startsWith(TWEET_PHOTO_SIG4)) ||
				 (string.startsWith(TWEET_PHOTO_SIG5)) || (string.startsWith(TWEET_PHOTO_SIG6)) ||
				 (string.startsWith(TWEET_PHOTO_SIG7)) || (string.startsWith(TWEET_PHOTO_SIG8)))
			isPic = true;
		else if (string.startsWith(TWITSNAP_SIG))
			isPic = true;
		else if (string.startsWith(FLICKR_PHOTO_SIG))
			isPic = true;
		else if (string.startsWith(TWITGOO_SIG))
			isPic = true;
		else if (string.startsWith(IMGUR_SIG))
			isPic = true;
		else if (string.startsWith(INSTAGRAM_SIG))
			isPic = true;
		else
			isPic = false;

		return isPic;

	}

	public static RemoteImage getPreviewImage(String embeddedURL, int preferedImageSize) {

		// Null links and sizes of zero or less short-circuit to the shared empty result.
		if (embeddedURL == null)
			return EMPTY_REMOTE_IMAGE;
		else if (preferedImageSize <= 0)
			return EMPTY_REMOTE_IMAGE;
		else {

			String pictUrl = null, bigPictURL = null;

			String imgName;

			imgName = Uri.parse(embeddedURL).getLastPathSegment();

			// Branches use contains and are tested in order, so the first matching host wins.
			if (embeddedURL.contains(MYPICT_SIG)) {
				pictUrl = ("http://mypict.me/getthumb.php?id=" + imgName + "&size=100");
				bigPictURL = ("http://mypict.me/getthumb.php?id=" + imgName + "&size=450");

			}

			else if (embeddedURL.contains("http://lockerz.com")) {
				// Lockerz links are rewritten into a plixi API request keyed by the image name,
				// asking for thumbnail and mobile sizes.
				pictUrl = ("http://api.plixi.com/api/tpapi.svc/imagefromurl?url=http://plixi.com/p/" + imgName + "&size=thumbnail");
				bigPictURL = ("http://api.plixi.com/api/tpapi.svc/imagefromurl?url=http://plixi.com/p/"+ imgName + "&size=mobile");
			}
			
			else if (embeddedURL.contains("http://plixi")) {
				// Plixi links are passed whole as the url parameter rather than reduced to the
				// image name.
				pictUrl = ("http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=mobil&url=" + embeddedURL);
				bigPictURL = ("http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=mobile&url=" + embeddedURL);
			}

			else if (embeddedURL.contains(INSTAGRAM_SIG)) {
				pictUrl = (INSTAGRAM_SIG + imgName + "/media/?size=t");
				bigPictURL = (INSTAGRAM_SIG + imgName + "/media/?size=l");
			}

			else if (embeddedURL.contains("http://twitpic.com")) {
				pictUrl = ("http://twitpic.com/show/thumb/" + imgName);
				bigPictURL = ("http://twitpic.com/show/large/" + imgName);
			}

			else if (embeddedURL.contains("http://twitgoo.com")) {
				// Twitgoo appends a suffix to the full original link instead of using the image
				// name.
				pictUrl = (embeddedURL + "/thumb");
				bigPictURL = (embeddedURL + "/img");
			}

			else if (embeddedURL.contains("http://yfrog.com")) {
				pictUrl = ("http://yfrog.com/" + imgName + ":small");
				bigPictURL = ("http://yfrog.com/" + imgName + ":iphone");
			}

			else if (embeddedURL.contains("http://p.twimg.com/")) {
				pictUrl = ("http://p.twimg.com/" + imgName + ":thumb");
				bigPictURL = ("http://p.twimg.com/" + imgName + ":medium");
			}

			// If no branch set both URLs, the shared EMPTY_REMOTE_IMAGE is returned, so callers
			// can recognize failure by that instance.
			return pictUrl != null && bigPictURL != null ? new RemoteImage(pictUrl, bigPictURL, imgName) : EMPTY_REMOTE_IMAGE;

		}
	}
}
