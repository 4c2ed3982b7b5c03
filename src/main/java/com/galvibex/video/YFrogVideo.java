/*
 * Base video uploader built on the YFrog photo uploader; it posts 3GPP video to yfrog by default
 * and acts as a factory for the other video services. Subclasses reuse its content-URI check, the
 * inputstream field and the form-building pattern, and override uploadPhoto, the response parser
 * and the service name. The compose-screen overload adapts an EditText and a progress dialog into
 * an upload listener and delegates to the full uploadPhoto.
 */
package com.galvibex.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.EditText;

import com.galvibex.GalvibexPreferences;
import com.galvibex.UberSocialApplication;
import com.galvibex.misc.TwitterAccount;
import com.galvibex.misc.TwitterException;
import com.galvibex.image.PhotoProvider;
import com.galvibex.image.YFrog;
import com.galvibex.helper.UberSocialPreferences;

import java.io.IOException;
import java.util.Map;

import org.apache.http.Header;

public class YFrogVideo extends YFrog {

	private final String TAG = "YFrogVideoApi";

	private final String apikey = "YOUR_YFROG_API_KEY";

	/**
	 * Assigned by uploadPhoto here and in the subclasses that do not declare their own field of
	 * this name.
	 */
	ParcelFileDescriptor.AutoCloseInputStream inputstream;
	int increment;

	public YFrogVideo(TwitterAccount twitteraccount) {
		super(twitteraccount, 0);
	}

	@Override
	public boolean requireFrontendTask() {
		return true;
	}

	@Override
	public boolean needXMLSignature() {
		return true;
	}

	public static boolean isVideo(String photoFilename) {
		if (photoFilename.contains("/video/media"))
			return true;
		else
			return false;
	}

	@Override
	public String uploadPhoto(TwitterAccount account, String filename, Activity galvibexActivity, UberSocialPreferences prefs, Handler m, String caption,
			Header[] header, PhotoProvider.OnPhotoUploadListener listener) throws TwitterException, IOException {

		ParcelFileDescriptor is = null;
		Map<String, String> vars;

		Log.i("YFrogVideoApi", "FileUrl: " + filename);

		if (!filename.startsWith("content:"))
			throw new TwitterException("RAW Files not support for video");

		is = getFileDescriptorWithHeroWorkaround(galvibexActivity, filename);

		Log.i("YFrogVideoApi", "Decode URI " + is.describeContents());

		inputstream = new ParcelFileDescriptor.AutoCloseInputStream(is);

		// Without headers, name and password go in the form to /api/upload; with headers, the form
		// omits them and the xauth_upload endpoint is chosen.
		if (header == null) {
			vars = asMap("username", name, "password", password, "source", "galvibex", "key", apikey, "message", caption);
		} else {
			vars = asMap("source", "galvibex", "key", apikey, "message", caption);
		}

		String url = (header == null ? "https://yfrog.com/api/upload" : "https://yfrog.com/api/xauth_upload");

		doUpload(url, vars, "media", inputstream, "video/3gpp", "video.3gp", header, listener);

		return null;
	}

	/**
	 * The compose screens' form: the video goes up in the background, its link is added to the
	 * message and the progress dialog follows the upload.
	 */
	@Override
	public String uploadPhoto(String filename, Activity galvibexActivity, GalvibexPreferences prefs, Handler m, final EditText textMessage,
			final ProgressDialog progressDialog, String caption, Header[] header) throws TwitterException, IOException {
		// Uses the application's preferences instead of the prefs argument. On completion the link
		// is appended to the message after a space; on error the dialog is closed and the failure
		// is only logged.
		return uploadPhoto(account, filename, galvibexActivity, UberSocialApplication.getApp(galvibexActivity).getPrefs(), m, caption, header,
				new PhotoProvider.OnPhotoUploadListener(galvibexActivity) {
					public void onProgress(int progress) {
						progressDialog.setProgress(progress);
					}

					public void onPhotoUploadComplete(String photoUrl) {
						textMessage.setText(textMessage.getText() + " " + photoUrl);
						progressDialog.dismiss();
					}

					public void onError(String errorMessage, Exception e) {
						Log.i(TAG, errorMessage + ": " + e);
						progressDialog.dismiss();
					}
				});
	}

	/**
	 * Names are matched exactly and case-sensitively; any unknown name falls back to plain
	 * YFrogVideo, and a null name throws NullPointerException.
	 */
	public static YFrogVideo getInstance(TwitterAccount twitteraccount, String servicename) {
		if (servicename.equals("twitvidio"))
			return new TwitVidio(twitteraccount);
		if (servicename.equals("twitvidcom"))
			return new TwitVidcom(twitteraccount);
		if (servicename.equals("posterous"))
			return new PosterousVideo(twitteraccount);
		if (servicename.equals("tweetphoto"))
			return new TweetPhotoVideo(twitteraccount);

		return new YFrogVideo(twitteraccount);
	}

	@Override
	public String getServiceName() {
		return "YFrog Video";
	}

}
