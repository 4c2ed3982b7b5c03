/*
 * Serves as the base of the video uploaders and as the factory that chooses among them.
 * getInstance maps a service name to one of the subclasses and falls back to this class. Each
 * uploader reads a content URI through getFileDescriptorWithHeroWorkaround into an inputstream
 * field and sends it with doUpload as a 3GPP video named video.3gp. Subclasses replace the
 * endpoint, the form fields, the reply parsing and the service name.
 */
package com.torviren.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.EditText;

import com.torviren.GalvibexPreferences;
import com.torviren.image.YFrog;
import com.torviren.misc.TwitterAccount;
import com.torviren.misc.TwitterException;

import java.io.IOException;
import java.util.Map;

import org.apache.http.Header;

public class YFrogVideo extends YFrog 
{
	private final String TAG = "YFrogVideoApi";	
	int increment;
	/**
	 * Filled by uploadPhoto in this class and in any subclass that does not declare its own field
	 * of this name, then handed to doUpload.
	 */
	ParcelFileDescriptor.AutoCloseInputStream inputstream;
	
    protected static final int timeOutMilliSecs = 40 * 1000;
    protected static final int connectTimeOutMilliSecs = 40 * 1000;
    private final String apikey = "YOUR_YFROG_API_KEY";
		
	public YFrogVideo(TwitterAccount account)	
	{		
		super(account, 0);
	}
	
	@Override
	public boolean requireFrontendTask() {
		return true;
	}
	
	@Override
	public boolean needXMLSignature() {
		return true;
	}

	/**
	 * Returns true when the path contains "/video/media". For example, "x/video/media/7" gives
	 * true and "x/images/media/7" gives false.
	 */
	public static boolean isVideo(String photoFilename )
	{
		return photoFilename.contains("/video/media");
	}

	@Override
	public String uploadPhoto(String filename, Activity galvibexActivity,
			GalvibexPreferences prefs, Handler handler,
			EditText textMessage, ProgressDialog progressDialog, String caption,
			Header[] header) throws TwitterException, IOException
	{
		Log.i(TAG,"FileUrl: " +filename);
		if ( filename.startsWith("content:"))	{	 			 	//File from sdcard

			ParcelFileDescriptor is = getFileDescriptorWithHeroWorkaround(galvibexActivity, filename);
			Log.i(TAG,"Decode URI " + is.describeContents());

			inputstream = new ParcelFileDescriptor.AutoCloseInputStream(is);
		} else {
			throw new TwitterException("RAW Files not support for video");
		}
		
		Map<String, String> vars;
		// Without a header array, the credentials and the API key go in the form and the first URL
		// is used. With one, only source, key and message are sent, and the header goes with the
		// upload to the second URL.
		if ( header == null )
			vars = asMap("username", name, "password", password, "source", "galvibex","key",apikey,"message",caption);
		else 
			vars = asMap("source", "galvibex","key",apikey,"message",caption);
		
		doUpload((header==null)?"https://yfrog.com/api/upload":"https://yfrog.com/api/xauth_upload", vars,"media",inputstream,"video/3gpp","video.3gp", textMessage,progressDialog,header);
		// Returns null, because the media URL is read later from the reply.
		return null;
	}
	

	public static YFrogVideo getInstance(TwitterAccount account, String servicename)
	{	
		// servicename must not be null, because equals is called on it. "posterous" yields
		// PosterousVideo, and any unmatched name such as "yfrog" yields this class. Matching is
		// case-sensitive, so "Posterous" also falls through to this class.
		return (servicename.equals("twitvidio"))? new TwitVidio(account):	
			(servicename.equals("twitvidcom"))?new TwitVidcom(account):	
			(servicename.equals("posterous"))?new PosterousVideo(account):
			(servicename.equals("tweetphoto"))?new TweetPhotoVideo(account):	
				new YFrogVideo(account);
	}	
	
	@Override
	public String getServiceName()
	{
		return "YFrog Video";
	}
	
}
