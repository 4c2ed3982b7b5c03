/*
 * Uploads a local or content-URI media file to the Twitter media endpoint in chunks and returns
 * the resulting media id as a string, or null when a step fails. uploadPhoto resolves the file and
 * its length, and shrinks or re-encodes it when the category is IMAGE. It then calls initUpload
 * for a media id and sends the file as consecutive CHUNK_SIZE segments through uploadChunk, all
 * read in order from one shared stream. It then calls finalizeUpload and, for GIF and video
 * categories, polls processing through statusUpload and getStatus. Progress goes to the listener
 * that uploadPhoto stores in mListener, which the chunk callbacks read back through getListener.
 */
package com.galvibex.net.api.video;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.galvibex.UberSocialApplication;
import com.galvibex.helper.DMMediaCategory;
import com.galvibex.helper.PictureUtils;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.api.image.NativeImage;
import com.galvibex.image.PhotoProvider;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;
import com.solronex.net.ProgressListener;
import com.solronex.net.api.twitter.TwitterException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeVideo extends NativeImage
{

	private static final String TAG = "NativeVideo";
	/**
	 * Null when built with the two-argument constructor; it picks the INIT media_type and
	 * media_category, decides whether images are shrunk (IMAGE only), and decides whether
	 * processing is polled after FINALIZE.
	 */
	private DMMediaCategory dmMediaCategory;
	/**
	 * Replaced on every uploadPhoto call and read by the anonymous progress listener inside
	 * uploadChunk, so progress goes to the most recent caller's listener.
	 */
	private PhotoProvider.OnPhotoUploadListener mListener;

    /**
     * Bytes per APPEND segment; a file of 9,000,000 bytes goes as two full segments plus one of
     * 1,000,000.
     */
    public static final int CHUNK_SIZE = 4000000;

    long sequenceNumber = 1;
	/**
	 * Size in bytes above which an IMAGE-category upload is passed to PictureUtils.reducePicture
	 * before sending.
	 */
	private long limit = 1572864; //1.5 Mbyte ;

	/**
	 * Without a category the upload is sent as video/mp4 and returns right after FINALIZE, without
	 * polling STATUS.
	 */
	public NativeVideo(TwitterAccount acct, int id)
	{
		super(acct, id);
	}

	public NativeVideo(TwitterAccount acct, int id, DMMediaCategory dmMediaCategory)
	{
		super(acct,id);
		this.dmMediaCategory = dmMediaCategory;
	}

	@Override public String getServiceDomainName()
	{
		return "upload.twitter.com";
	}

	private void deleteFile(File file) {
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	/**
	 * Sends the FINALIZE command for the media id; an unparseable response gives null, which
	 * uploadPhoto only logs and does not treat as failure.
	 */
	private JSONObject finalizeUpload(long mediaId) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		Map<String, String> respHeaders = new HashMap<String, String>();

		params.put("command", "FINALIZE");
		params.put("media_id", String.valueOf(mediaId));

		HttpTransport.HttpReturnCode code = new HttpTransport.HttpReturnCode();
		String getString = UberSocialApplication.getApp().getCachedApi().getTwitterApi().signedHttpPost("https://upload.twitter" +
				".com/1.1/media/upload.json", params, respHeaders, code);

		JSONObject json = null;
		try
		{
			json = new JSONObject(getString);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Issues a STATUS GET and returns processing_info.state, or null when the body or
	 * processing_info cannot be parsed, since org.json getters throw JSONException for missing
	 * keys.
	 */
	private String getStatus(String mediaId)
	{
		Map<String, String> params = new HashMap<String, String>();

		params.put("command", "STATUS");
		params.put("media_id", mediaId);

		String getString = UberSocialApplication.getApp().getCachedApi().getTwitterApi()
				.apiGetNoRetry("https://upload.twitter.com/1.1/media/upload.json", params, true);

		JSONObject json = null;
		try
		{
			json = new JSONObject(getString);

			JSONObject processingInfo = json.getJSONObject("processing_info");

			if(processingInfo != null)
			{
				String state = processingInfo.getString("state");

				if(state.equals("failed"))
				{
					JSONObject error = processingInfo.getJSONObject("error");

					if(error != null)
					{
						String errorMessage = error.getString("name");
						// TwitterException escapes this method without a throws clause, so a
						// failed state with an error object propagates out through statusUpload
						// and uploadPhoto instead of returning "failed".
						throw new TwitterException(errorMessage, 21);
					}
				}

				return state;
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return null;
	}

    /**
     * Sends INIT with the total byte count and returns the server's media_id, or -1 when the
     * response has no media_id or is not JSON; uploadPhoto stops with null on -1.
     */
    private long initUpload(long binLength) throws IOException
    {
		Map<String, String> params = new HashMap<String, String>();
		Map<String, String> respHeaders = new HashMap<String, String>();

		params.put("command", "INIT");

		// With a category set, GIF categories are sent as image/gif, video as video/mp4 and any
		// other category as image/jpeg. Without a category the upload is sent as video/mp4 and no
		// media_category is given.
		if(this.dmMediaCategory != null)
		{
			params.put("media_category", this.dmMediaCategory.getName());
			switch (this.dmMediaCategory)
			{
				case GIF:
				case SIMPLE_GIF:
					params.put("media_type", "image/gif");
					break;
				case VIDEO:
					params.put("media_type", "video/mp4");
					break;
				default:
					params.put("media_type", "image/jpeg");
					break;
			}
		}
		else
		{
			params.put("media_type", "video/mp4");
		}


		params.put("total_bytes", String.valueOf(binLength));

        HttpTransport.HttpReturnCode code = new HttpTransport.HttpReturnCode();
		String getString = UberSocialApplication.getApp().getCachedApi().getTwitterApi().signedHttpPost("https://upload.twitter" +
				".com/1.1/media/upload.json", params, respHeaders, code);

        try
        {
            return new JSONObject(getString).optLong("media_id", -1);
        } catch (JSONException e)
        {
            e.printStackTrace();
            return -1;
        }
    }

	/**
	 * Polls STATUS once a second for as long as the state is pending or in_progress, by recursing.
	 * Failed, unknown or unreadable states and an interrupted sleep all give false.
	 */
	private boolean statusUpload(String mediaId)
	{
		String status = getStatus(mediaId);

		UCLogger.d(NativeVideo.class.getSimpleName(), "statusUpload status = " + status);

		if(status == null || status.equals(DMMediaState.FAILED.name))
		{
			return false;
		}
		else if(status.equals(DMMediaState.SUCCEEDED.name))
		{
			return true;
		}

		else if(status.equals(DMMediaState.IN_PROGRESS.name) || status.equals(DMMediaState.PENDING.name))
		{
			try
			{
				Thread.sleep(1000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
				return false;
			}
			return statusUpload(mediaId);
		}

		return false;
	}

	/**
	 * Reads the next binLength bytes from the shared stream and posts them as one APPEND segment,
	 * so calls must run in segment order. Returns false on any non-2xx code.
	 */
	private boolean uploadChunk(final long mediaId, int segmentId, InputStream imagefileIStream, final long statLength, long binLength, int totalSegments) throws IOException {

		// Full segments all precede this one, so segmentId times CHUNK_SIZE is the count of bytes
		// already sent, used only for progress.
		final long offset = segmentId * CHUNK_SIZE;
		byte[] bytes = new byte[(int) binLength];

		Map<String, String> params = new HashMap<String, String>();
		Map<String, String> respHeaders = new HashMap<String, String>();

		params.put("command", "APPEND");
		params.put("media_id", String.valueOf(mediaId));
		params.put("segment_index", String.valueOf(segmentId));

		UberSocialApplication.getApp().getCachedApi().getTwitterApi();

		HttpTransport.HttpReturnCode code = new HttpTransport.HttpReturnCode();

        int read = 0;
        // read may return fewer bytes than asked, so it loops until the segment is full; on early
        // end of stream the rest of the buffer stays zero.
        while (read < binLength)
        {
            int n = imagefileIStream.read(bytes, read, (int) binLength - read);
            if (n < 0) break;
            read += n;
        }

		UberSocialApplication.getApp().getCachedApi().getTwitterApi().signedHttpPostBytesMultipart("https://upload.twitter" +
				".com/1.1/media/upload.json", params, null, bytes, "media", code, new ProgressListener()
		{
			@Override public void transferred(long number)
			{
				if (NativeVideo.this.getListener() != null)
				{
						/*
						**	Progress over the whole file, offset by the bytes of the earlier chunks
						 */
					int progress = (int) ((float) (offset + number) / statLength * 100.0F);
					UCLogger.d(TAG, "transferred: " + number + " (" + (number + offset) + " of "+ statLength + ")");
					UCLogger.d(TAG, "Progress: " + progress + "%");

					NativeVideo.this.getListener().onProgress(progress);

				}
			}
		});

		if(code.getReturncode() >= 200 && code.getReturncode() < 300)
		{
			UCLogger.d(TAG, "part uploaded successfuly");
		}
		else
		{
			UCLogger.e(TAG,"part upload failed");
			UCLogger.e(TAG, "code: " + code.getReturncode());
			UCLogger.e(TAG, code.getResponse());

			return false;
		}

		return true;
	}

	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	@Override
	public String uploadPhoto(TwitterAccount acct, String photoUri, Activity activity, UberSocialPreferences prefs, Handler han, String msg,
							  Map<String, String> params, PhotoProvider.OnPhotoUploadListener listener, boolean postToTwitter, double latDouble, double lonDouble, String address, long status_id) throws TwitterException, IOException
	{
		// Reports 0 before any work so the listener starts from a known value.
		mListener = listener;
		if(mListener != null) listener.onProgress(0);

		String imagePath;
		FileInputStream imagefileIStream = null;

		UCLogger.i("NativeVideo","FileUrl: "+photoUri);

		// A content URI is opened through PhotoProvider only to log the descriptor; this stream is
		// closed before the upload streams are opened.
		if(photoUri.startsWith("content:"))
		{
            ParcelFileDescriptor parcelFileDescriptor = PhotoProvider.getFileDescriptorWithHeroWorkaround(activity, photoUri);

            UCLogger.i("NativeVideo", "Decode URI " + parcelFileDescriptor.describeContents());
            imagefileIStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
        }

		// Paths starting with "file" are used as they are; any other URI is resolved to a
		// filesystem path through the MediaStore DATA column of its first row.
		if(photoUri.startsWith("file")){
			imagePath = photoUri;	
		} else {
			Cursor cursor = activity.managedQuery(Uri.parse(photoUri), null, null, null, null);
			cursor.moveToFirst();
			imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		}
		File imagefile = new File(imagePath);
        File reducedFile  = null;
        File tmpPicForPost = null;

        if (imagefileIStream != null) imagefileIStream.close();
        long statLength = imagefile.length();
        // A zero length from File means the path gave no size, so the size is taken from the
        // descriptor's stat size and data is read through the descriptor instead.
        if(statLength == 0)
        {
            ParcelFileDescriptor parcelFileDescriptor = PhotoProvider.getFileDescriptorWithHeroWorkaround(activity, imagePath);
            statLength = parcelFileDescriptor.getStatSize();

			if(isDMImage())
			{
				if (statLength > limit)
				{
					UCLogger.d(TAG, "detected picture over limit");

					UCLogger.d(TAG, "creating temp file...");
					// reducePicture takes a File, so the descriptor's whole content is first
					// copied into a cache file named by the current time.
					FileInputStream fis = new FileInputStream(parcelFileDescriptor.getFileDescriptor());

					tmpPicForPost = new File(activity.getCacheDir(), System.currentTimeMillis() + ".jpg");
					UCLogger.d(TAG, "Created temp file : " + tmpPicForPost.getAbsolutePath());

					FileOutputStream fos = new FileOutputStream(tmpPicForPost);

					FileChannel src = fis.getChannel();
					FileChannel dest = fos.getChannel();
					dest.transferFrom(src, 0, src.size());
					fos.close();

					//resize picture
					UCLogger.d(TAG, "Creating resized file...");
					reducedFile = PictureUtils.reducePicture(tmpPicForPost, limit, "reduced", true);

					if (reducedFile != null && reducedFile.exists())
					{
						UCLogger.d(TAG, "Created resized file! " + reducedFile.getAbsolutePath());

						statLength = reducedFile.length();
						fis.close();
						parcelFileDescriptor.close();
						// The descriptor is swapped for one on the reduced file so the stream
						// opened below reads the smaller data, matching the new statLength.
						parcelFileDescriptor = ParcelFileDescriptor.open(reducedFile, ParcelFileDescriptor.MODE_READ_ONLY);
					}
				}
			}


            imagefileIStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);

        } else {

			if(isDMImage())
			{
				if(statLength > limit)
				{
					UCLogger.d(TAG, "detected picture over limit");

					//resize picture
					UCLogger.d(TAG, "Creating resized file...");
					reducedFile = PictureUtils.reducePicture(imagefile, limit, "reduced", true);


					if (reducedFile != null && reducedFile.exists())
					{
						UCLogger.d(TAG, "Created resized file! " + reducedFile.getAbsolutePath());
						// Pointing imagefile at the reduced copy makes the FileInputStream below
						// read it instead of the original.
						imagefile = reducedFile;

						statLength = reducedFile.length();
					}
				}
			}

            imagefileIStream = new FileInputStream(imagefile);
        }

        if(isDMImage())
        {
            // For IMAGE uploads the picture is decoded from the original path again and saved as a
            // JPG, and that file's length and stream replace whatever was chosen above.
            Bitmap bmp = PhotoProvider.getBitmapToPost(activity, imagePath, sampleMode);

            if(bmp != null)
            {
                File f = PhotoProvider.saveBitmapToTemporaryJPGFile(activity, bmp);

                statLength = f.length();
                imagefileIStream.close();
                imagefileIStream = new FileInputStream(f);
                // The open stream keeps reading the data after the file is removed.
                deleteFile(f);
            }
        }

        //Determine number of segments
        final long binLength = statLength;
        // Integer division and remainder give the number of full segments and the size of the
        // last, shorter one; 8,000,000 bytes gives 2 and 0, so no extra segment.
        long partCount = binLength / CHUNK_SIZE;
        long partDelta = binLength % CHUNK_SIZE;

        UCLogger.i(TAG,"Real length = " + binLength + ", calculated = "+(partCount * CHUNK_SIZE + partDelta));

        long chunkSize = CHUNK_SIZE;

        // INIT must come before any APPEND because the segments are sent under the returned media
        // id.
        long mediaId = initUpload(binLength);

        try
        {
            if (mediaId == -1)
            {
                return null;
            }

            for (int segmentId = 0; segmentId < partCount; segmentId++)
            {
                // The last argument is the total segment count, including the partial one when
                // there is a remainder.
                if (!uploadChunk(mediaId, segmentId, imagefileIStream, statLength, chunkSize, partDelta > 0 ? (int) partCount + 1 : (int) partCount))
                {
                    return null;
                }
            }

            if(partDelta > 0)
            {
                // The remainder goes last with index partCount, continuing the segment numbering
                // after the full segments.
                if (!uploadChunk(mediaId, (int) partCount, imagefileIStream, statLength, partDelta, partDelta > 0 ? (int) partCount + 1 : (int) partCount))
                {
                    return null;
                }
            }
        }
        finally
        {
            // Closing in finally covers the early null returns after INIT as well as normal
            // completion.
            imagefileIStream.close();
        }

		JSONObject json = finalizeUpload(mediaId);

		if(json != null)
		{
			UCLogger.d(TAG, json.toString());
		}

		String _mediaId = String.valueOf(mediaId);

		// GIF and video media are processed by the server after FINALIZE, so their id is returned
		// only once STATUS reports succeeded; IMAGE and other categories return at once.
		if(this.dmMediaCategory != null)
		{
			switch (this.dmMediaCategory)
			{
				case GIF:
				case SIMPLE_GIF:
				case VIDEO:
					return statusUpload(_mediaId) ? _mediaId : null;
				case IMAGE:
				default:
					break;
			}
		}

		// Temporary copies made while shrinking an image are removed only on this path; the GIF
		// and video branch returns before reaching it.
		deleteFile(tmpPicForPost);
		deleteFile(reducedFile);

		return _mediaId;
	}

	PhotoProvider.OnPhotoUploadListener getListener()
	{
		return mListener;
	}

	/**
	 * True only for the IMAGE category; every shrinking and re-encoding step in uploadPhoto
	 * depends on it.
	 */
	private boolean isDMImage()
	{
		return (this.dmMediaCategory != null && this.dmMediaCategory == DMMediaCategory.IMAGE);
	}

	/**
	 * Processing states as reported in STATUS responses; statusUpload compares the response text
	 * against each name.
	 */
	public enum DMMediaState
	{
		PENDING("pending"),
		IN_PROGRESS("in_progress"),
		FAILED("failed"),
		SUCCEEDED("succeeded");

		/**
		 * Lowercase text of the state exactly as the server sends it, distinct from the enum
		 * constant's own name().
		 */
		String name;

		DMMediaState(String name)
		{
			this.name = name;
		}
	}
}
