/*
 * Downloads remote images to local files, shrinks or re-encodes them in place, and shows them in
 * image views, widget views or through a listener. The getImage overloads show a non-empty cached
 * file at once and return true while it is younger than CACHE_EXPIRE; otherwise they add the local
 * path and URL to pendingDownloads and start a background worker only when thread_count is below
 * 1. That worker takes entries one by one, fetches each with getSimpleImage, shrinks it with
 * resizeImage, then refreshes the caller's adapter or view and calls serveWaitingListeners. The
 * assignRemoteImageToIcon overloads instead use HttpTransport's download task on a path under the
 * preference cache directory and resize after it completes. thread_count, pendingDownloads and
 * pendingListeners are static state shared by every caller.
 */
package com.galvibex.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.galvibex.R;
import com.galvibex.activity.GalvibexClearCache;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.ui.widgets.gesture.GestureImageView;
import com.solronex.helper.ThumbnailUtilsHelper;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {

	/**
	 * Count of running queue workers: raised before a worker starts, lowered when it ends, and
	 * zeroed by reset; no worker starts while it is 1 or more.
	 */
	public static int thread_count = 0;
	/**
	 * A cached file whose lastModified falls within this many milliseconds of now counts as fresh;
	 * older files are still shown but fetched again.
	 */
	public static final int CACHE_EXPIRE = 10200000;//2 hours 50 minutes
	/**
	 * Overwritten by every getImage call, so it only holds the file of the latest call.
	 */
	static File cachedFile;
	/**
	 * Local path to URL for files still to be fetched. A key being present is what turns away a
	 * repeated request for the same path, and the worker removes each entry before it downloads
	 * it.
	 */
	static ConcurrentHashMap<String,String> pendingDownloads = new ConcurrentHashMap<String, String>();
	/**
	 * Maps each waiting listener to the local file path it asked for. Whichever worker drains the
	 * queue calls each of them once the queue is empty.
	 */
	static ConcurrentHashMap<OnImageLoadedListener,String> pendingListeners = new ConcurrentHashMap<OnImageLoadedListener, String>();

	/**
	 * Returns a Uri parsed from the path when that file exists, otherwise null; url is not used.
	 */
	public static Uri getImage(String filename,String url){
		
		if(filename == null){return null;}
		File file = new File(filename);

		if(file.exists()){

			
			Uri out = Uri.parse(filename);
			Log.i("ImageCache","Filename exists: "+filename+"readable: "+file.canRead());
			
			return out;
		}
		Log.i("ImageCache","Filename DOES NOT exists: "+filename);
		return null;
	}
	/**
	 * Exceptions from HttpTransport.downloadFile reach the caller, which the worker relies on to
	 * try a second download.
	 */
	public static void getSimpleImage(String urlString, String file) throws MalformedURLException, IOException
	{		
		Log.i("ImageCache", "Url = "+urlString+", Filename Output: "+file);
			HttpTransport.downloadFile(urlString, file);
	}
	/**
	 * pendingListeners is left as it is, so listeners already registered are still served by the
	 * next worker that drains the queue.
	 */
	public static void reset() {
		thread_count = 0;
		pendingDownloads.clear();
	}

	/**
	 * Called by a worker once it has drained the queue: every listener waiting for a file gets its
	 * own file.
	 */
	static void serveWaitingListeners()
	{
		// Iterating a ConcurrentHashMap key set while removing from it is allowed, since its
		// iterator is weakly consistent.
		for(OnImageLoadedListener listener : pendingListeners.keySet())
		{
			// remove returns null if another worker already took this listener, so each
			// registration is answered at most once.
			String served = pendingListeners.remove(listener);
			// decodeFile may give null, and getRoundedCornerBitmap2 passes null on, so a listener
			// can receive null; the call runs on the worker thread.
			if(served != null) listener.onLoaded(getRoundedCornerBitmap2(BitmapFactory.decodeFile(served)));
		}
	}

	/**
	 * Reads the bounds from fd when it is given, otherwise from the file at dbuff; an image larger
	 * than the box in either dimension is decoded smaller and written back to dbuff as PNG, while
	 * a smaller one is rewritten only when makeRounded is set. The output always goes to dbuff,
	 * even when the source is fd.
	 */
	public static void resizeImage(final ParcelFileDescriptor fd, String dbuff, final int desired_height, final int desired_width, 
								   boolean makeRounded)throws IOException
	{		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		if(fd != null)
		{BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);}else
		{BitmapFactory.decodeFile(dbuff, options);}



		if (options.outHeight > desired_height || options.outWidth > desired_width) {
			Bitmap bitm;
			BitmapFactory.Options tmpOptions = new BitmapFactory.Options();
			tmpOptions.inTempStorage = new byte[16 * 1024];
			double heightRatio = (double)options.outHeight / (double) desired_height;
			double widthRatio = (double)options.outWidth / (double) desired_width;
			// The ratio comes from whichever dimension is farther from its target. Example:
			// 400x300 into 48x48 gives a height gap of 252 and a width gap of 352, so widthRatio
			// 8.33 is used; its log2 is 3.06, floored to 3, so inSampleSize is 8 and the decode is
			// 50x37.
			options.inSampleSize = (int) Math.pow(2d, Math.floor(Math.log( (Math.abs(options.outHeight - desired_height) >= Math.abs(options.outWidth - desired_width)) ? heightRatio : widthRatio)/Math.log(2d)));
			// When the chosen side is already under its target, the ratio is below 1 and the power
			// rounds down to 0; for example 0.5 gives log2 -1, then 0.5, cast to 0, reset here to
			// 1.
			if(options.inSampleSize<=0){options.inSampleSize = 1;}
			options.inDither = true;
			options.inJustDecodeBounds = false;
			// Only the path branch goes on to ThumbnailUtilsHelper.createTumbnail with the desired
			// width and height; a null decode or thumbnail returns early and leaves the file as it
			// was.
			if(fd != null )
				bitm  = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
			else{
				Bitmap b = BitmapFactory.decodeFile(dbuff, options);
				if (b==null){return;}
				bitm = ThumbnailUtilsHelper.createTumbnail(b, desired_width, desired_height);
				if (bitm ==null){return;}
				b.recycle();
			}
			// Opening the stream truncates dbuff, so it must come after decoding has finished
			// reading the same file.
			FileOutputStream fos1 = new FileOutputStream(dbuff);
			try{
				if(makeRounded){


					// getRoundedCornerBitmap returns its argument, so this writes the same pixels
					// as the plain branch.
					Bitmap rouindedBitmap = getRoundedCornerBitmap(bitm);
					rouindedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos1);

					rouindedBitmap.recycle();
				}else{
					// PNG is lossless, so the quality value of 100 is ignored.
					bitm.compress(Bitmap.CompressFormat.PNG, 100, fos1);
				}
				fos1.close();

			}catch (NullPointerException e) {
				e.printStackTrace();
				return;
			} finally {
				fos1.close();
				if (bitm != null)
					bitm.recycle();
			}

			bitm.recycle();
			return;

		}else{//image doesn't need resizing
			// With makeRounded false an image that already fits is left on disk untouched.
			if(makeRounded){
				Bitmap bitm;
				if(fd != null ) {
					Log.w("ImageCache", "fd != null" );
					bitm  = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
				}
				else{
					Log.w("ImageCache", "dg == null" );
					bitm = BitmapFactory.decodeFile(dbuff);
				}
				Log.w("ImageCache", "bitm == null ? " + (bitm == null) );
				
				// Again the stream is opened only after the full decode, because it truncates the
				// file being read.
				FileOutputStream fos = new FileOutputStream(dbuff);

				try{
					Bitmap rouindedBitmap = getRoundedCornerBitmap(bitm);
					if(rouindedBitmap != null)
						rouindedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					else if (bitm!=null)
						bitm.compress(Bitmap.CompressFormat.PNG, 100, fos);
	
				}catch (NullPointerException e) {
					e.printStackTrace();
					thread_count--;
					return;
	
				}finally{
					
					fos.close();
				
					if (bitm != null)
						bitm.recycle();
				}
				
			}
			return;
		}
	}

	/**
	 * Shrinks by a power of two, crops a centred window no larger than the box, optionally rotates
	 * it and writes a PNG back to dbuff. Returns true only when the image exceeded the box and
	 * compression succeeded; an image that already fits is left alone and gives false.
	 */
	public static boolean resizeImageJPG(final ParcelFileDescriptor fd, String dbuff, final int desired_height, final int desired_width, final int rotation)throws IOException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if(fd != null)
		{			
			BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
		}else
		{			
			BitmapFactory.decodeFile(dbuff, options);
		}
		if (options.outHeight > desired_height || options.outWidth > desired_width) {
			Bitmap bitm, tmpbitm;
			BitmapFactory.Options tmpOptions = new BitmapFactory.Options();
			tmpOptions.inTempStorage = new byte[16 * 1024];
			boolean w_big = false;

			// w_big is true when the width is farther from its target than the height, which picks
			// the ratio below.
			w_big = (Math.abs(options.outHeight - desired_height) >= Math.abs(options.outWidth - desired_width)) ? false : true;
			// integer ratios, as the sample size only needs the power of two
			double heightRatio = options.outHeight / desired_height;
			double widthRatio = options.outWidth / desired_width;

			// Example: 1600x1200 into 400x400 has gaps of 800 and 1200, so w_big is true and
			// widthRatio 1600/400 = 4 gives inSampleSize 4.
			options.inSampleSize = (int) Math.pow(2d, Math.floor(Math.log( (w_big == false) ? heightRatio : widthRatio)/Math.log(2d)));

			options.inDither = true;
			options.inJustDecodeBounds = false;
			if(fd != null )
				bitm  = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
			else
				bitm = BitmapFactory.decodeFile(dbuff, options);

			int w,h,wO,hO;

			// After the real decode outWidth and outHeight hold the decoded size, so the 1600x1200
			// example now reads 400x300, giving wO 400 and hO 300.
			hO = (options.outHeight > desired_height ? desired_height : options.outHeight);
			wO = (options.outWidth > desired_width ? desired_width : options.outWidth);

			// Offsets centre the window; a decode of 600x500 into 400x400 gives w 100 and h 50. In
			// the 400x300 example both are 0.
			h = (options.outHeight > desired_height ? ((options.outHeight-desired_height)/2) : 0);
			w = (options.outWidth > desired_width ? ((options.outWidth-desired_width)/2) : 0);
			if(rotation != 0)
			{
				Matrix matrix = new Matrix();			
				matrix.postRotate(rotation);			
				// The matrix rotates the cropped window, and filter true smooths the rotated
				// pixels.
				tmpbitm = Bitmap.createBitmap(bitm, w, h, wO, hO, matrix, true);
			}
			else
				tmpbitm = Bitmap.createBitmap(bitm, w, h, wO, hO);
			FileOutputStream fos1 = new FileOutputStream(dbuff);
			try{				
				// The quality of 60 has no effect on PNG; a false result from compress is logged
				// and reported as false.
				if(tmpbitm.compress(Bitmap.CompressFormat.PNG, 60, fos1) == false)
				{
					Log.i("ImageCache", "Compression failed");
					fos1.close();
					return false;
				}
				fos1.close();
			}catch (NullPointerException e) {
				e.printStackTrace();
				return false;
			} finally {
				bitm.recycle();
				tmpbitm.recycle();
			}
			tmpbitm.recycle();
			bitm.recycle();
			return true;		
		}	
		// Reached when the image already fits the box; the file is not rewritten.
		return false;
	}

	/**
	 * Draws an opaque white rectangle with 6 px corners on a transparent ARGB_8888 bitmap, then
	 * draws the source with SRC_IN so its pixels survive only inside that shape. The corners
	 * become transparent. The source is not recycled, and null gives null.
	 */
	public static Bitmap getRoundedCornerBitmap2(Bitmap bitmap) {
		if(bitmap == null) return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
				.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xffffffff;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 6;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	/**
	 * Returns the argument unchanged, so every makeRounded or useRoundedConers flag that reaches
	 * resizeImage produces no rounding.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		
		return bitmap;
	}
	/**
	 * Same as the full form with makeRound false.
	 */
	public static boolean getImage(final BaseAdapter adapter,final ImageView view, final String local_filename, final String url,final int size, final boolean use_bigger, final boolean enableNetwork)
	{		
		return getImage(adapter, view, local_filename, url, size, use_bigger, false, enableNetwork);		
	}
	/**
	 * The form the list adapters call: a 48 px avatar, fetched when missing or stale.
	 */
	public static boolean getImage(final BaseAdapter adapter,final ImageView view, final String local_filename, final String url, final Handler handler)
	{
		// The handler argument is not used.
		return getImage(adapter, view, local_filename, url, 48, false, true);
	}
	/**
	 * Returns true only when a non-empty cached file is younger than CACHE_EXPIRE. Every other
	 * path returns false, including one that has just queued a download; the view is updated later
	 * by the worker.
	 */
	public static boolean getImage(final BaseAdapter adapter,final ImageView view, final String local_filename, final String url,final int size, final boolean use_bigger,final boolean makeRound, final boolean enableNetwork)
	{		
		try{
			Uri photoToBeDisplayed;

			cachedFile = new File(local_filename);

			if(cachedFile.exists() && cachedFile.length()>0)
			{			
					try
					{
						if(view != null)
						{			
							// Clearing to null first makes the view decode the file again instead
							// of treating the same URI as unchanged.
							view.setImageURI(null);
							photoToBeDisplayed = Uri.parse(local_filename);
							view.setImageURI(photoToBeDisplayed);
						}

					} catch (Exception exception) {
						exception.printStackTrace();
						Log.i("ImageCache",exception.toString()+" image "+url);
						System.gc();

					} 
					catch (java.lang.OutOfMemoryError exception) {
						exception.printStackTrace();
						Log.i("ImageCache", "java.lang.OutOfMemoryError for (catch2) image "+url);
						System.gc();

					}

				/* Cache image expiration */	

				if(cachedFile.lastModified() > System.currentTimeMillis() - CACHE_EXPIRE) return true;				
			}

			// With the network off, a missing or stale file returns false and nothing is queued.
			if(!enableNetwork){
				UCLogger.i("ImageCache","Connection failed not loading image right now");
				return false;
			}
			// A later request for a path already queued returns false without keeping its adapter
			// or view, so only the worker's own caller is refreshed.
			if(pendingDownloads.containsKey(local_filename)){return false;}	
			pendingDownloads.put(local_filename, url);

			
			// Only the caller that starts a worker supplies its settings: the worker drains every
			// queued entry with this call's size, use_bigger and makeRound, and refreshes only
			// this call's adapter or view.
			if(thread_count < 1)
			{
				thread_count++;
				new Thread() {

					@Override
					public void run() {

						try {
							while(pendingDownloads.isEmpty() == false)
							{	
								// Takes whichever key the map's enumeration yields first; this is
								// not insertion order.
								Object key = pendingDownloads.keys().nextElement();
								
								String actualKey = (String) key;
								String url = pendingDownloads.get(actualKey);

								// A null URL means another thread removed the entry after the
								// emptiness check, and the loop checks the map again.
								if(url == null){continue;}

								// Removing before downloading means a new request for this path
								// during the download is queued again rather than turned away.
								pendingDownloads.remove(actualKey);

                                // Requests for the secure gravatar host are sent to the plain http
                                // host instead.
                                if(url.startsWith("https://secure.gravatar.com"))
                                     url = url.replace("https://secure.gravatar.com", "http://gravatar.com");

								try {

									// The larger variant is tried only for boxes above 48, by
									// changing "_normal." to "_bigger." in the URL.
									if(use_bigger && size > 48)
									{		
										getSimpleImage(url.replace("_normal.", "_bigger."), actualKey);
									}
									else
									{		
										getSimpleImage(url, actualKey);
									}
									Log.e("ImageCache","resizing "+url);
									// Shrinks the downloaded file in place to fit a size by size
									// box.
									ImageCache.resizeImage(null, actualKey, size, size, makeRound);
									Log.e("ImageCache","success");

								} catch (Exception exception) {
									// If the retry also fails, this entry is skipped and the worker
									// goes on with the rest of the queue.
									try {
										// The retry uses the unchanged URL, so a failing
										// "_bigger." variant falls back to the normal image.
										getSimpleImage(url, actualKey);
										ImageCache.resizeImage(null, actualKey , size, size, makeRound);
									} catch (Exception exception1) {
										exception1.printStackTrace();
										continue;
									}
								}
							}
							// view is used here without a check, so a caller that passes an
							// adapter must also pass a view; otherwise the outer catch ends the
							// run before serveWaitingListeners.
							if(adapter != null)
							{								
								// view.post runs the refresh on the thread that owns the view,
								// where the adapter must be notified.
								view.post(new Runnable() {
									public void run() {
										try {
											adapter.notifyDataSetChanged();
										}
										catch (Exception exception) {
											exception.printStackTrace();
											// url here is the method parameter, since the loop's
											// own url is out of scope, so the message names the
											// caller's image.
											Log.i("ImageCache", "java.lang.OutOfMemoryError for image "+url);
											System.gc();

										}
										catch (java.lang.OutOfMemoryError exception) {
											exception.printStackTrace();
											Log.i("ImageCache", "java.lang.OutOfMemoryError for (catch2) image "+url);
											System.gc();
										}
									}
								});	
							}
							
							else{
								if(view != null)
								{								
									try {
										view.post(new Runnable() {
											public void run() {
												
												try {
													
													view.setImageURI(null);
													// Only this caller's local_filename is reloaded,
													// even if the worker also fetched other paths.
													view.setImageURI(Uri.parse(local_filename));
												}
												
												catch (Exception exception) {
													exception.printStackTrace();
													Log.i("ImageCache", "java.lang.OutOfMemoryError for image "+url);
													System.gc();
												} 
											
												
											}
										});	
									} 
									catch (Exception exception) {
										exception.printStackTrace();
										Log.i("ImageCache", exception.toString()+" image "+url);
										System.gc();
									}
									catch (java.lang.OutOfMemoryError exception) {
										exception.printStackTrace();
										Log.i("ImageCache", "java.lang.OutOfMemoryError for (catch2) image "+url);
										System.gc();
									}
								}
							}
							// Listeners whose files this worker drained get them too.
							serveWaitingListeners();
						} catch (Exception exception) {
							exception.printStackTrace();
						} 

						// Lowering the count lets the next request whose queue entry is new start
						// another worker.
						if(thread_count>0){
							thread_count--;

						}
					}
				}.start();


				return false;
			}
			else
			{
			
				return false;
			}

		} catch (Exception e) {
			Log.i("ImageCache",e.toString());
			return false;
		} 



	}
	
	/**
	 * Same queue and worker as the view form, but the result goes to the listener as a
	 * corner-rounded bitmap. A cached file is delivered at once on the caller's thread; if it is
	 * stale the listener is also registered and called again after the download, so it can be
	 * called twice.
	 */
	public static boolean getImage(
			final OnImageLoadedListener imageListener, 
			final String local_filename, final String url,
			final int size, final boolean use_bigger,
			final boolean makeRound, final boolean enableNetwork)
	{		
		try{
			cachedFile = new File(local_filename);

			if(cachedFile.exists() && cachedFile.length()>0)
			{			
					try
					{
						if(imageListener != null)
						{			
							// decodeFile may return null, which reaches onLoaded unchanged.
							imageListener.onLoaded( getRoundedCornerBitmap2(BitmapFactory.decodeFile(local_filename)) );
						}

					} catch (Exception exception) {
						exception.printStackTrace();
						Log.i("ImageCache",exception.toString()+" image "+url);
						System.gc();

					} 
					catch (java.lang.OutOfMemoryError exception) {
						exception.printStackTrace();
						Log.i("ImageCache", "java.lang.OutOfMemoryError for (catch2) image "+url);
						System.gc();

					}

				/* Cache image expiration */	

				if(cachedFile.lastModified() > System.currentTimeMillis() - CACHE_EXPIRE) return true;				
			}

			if(!enableNetwork){
				UCLogger.i("ImageCache","Connection failed not loading image right now");
				return false;
			}
			// Registering before the duplicate check lets a caller whose path is already queued
			// still be answered by whichever worker drains it. Keys are listeners, so one listener
			// asking for two paths keeps only the last one.
			if(imageListener != null){pendingListeners.put(imageListener, local_filename);}
			if(pendingDownloads.containsKey(local_filename)){return false;}	
			pendingDownloads.put(local_filename, url);

			
			if(thread_count < 1)
			{
				thread_count++;
				new Thread() {
					
					@Override
					public void run() {

						try {
							while(pendingDownloads.isEmpty() == false)
							{	
								Object key = pendingDownloads.keys().nextElement();
								
								String actualKey = (String) key;
								String url = pendingDownloads.get(actualKey);

								if(url == null){continue;}

								pendingDownloads.remove(actualKey);

                                if(url.startsWith("https://secure.gravatar.com"))
                                     url = url.replace("https://secure.gravatar.com", "http://gravatar.com");

								try {

									if(use_bigger && size > 48)
									{		
										getSimpleImage(url.replace("_normal.", "_bigger."), actualKey);
									}
									else
									{		
										getSimpleImage(url, actualKey);
									}
									Log.e("ImageCache","resizing "+url);
									ImageCache.resizeImage(null, actualKey, size, size, makeRound);
									Log.e("ImageCache","success");

								} catch (Exception exception) {
									try {
										getSimpleImage(url, actualKey);
										ImageCache.resizeImage(null, actualKey , size, size, makeRound);
									} catch (Exception exception1) {
										exception1.printStackTrace();
										continue;
									}
								}
							}
							// Unlike the view form there is no UI refresh, and listeners are
							// called on this worker thread.
							serveWaitingListeners();
						} catch (Exception exception) {
							exception.printStackTrace();
						} 

						if(thread_count>0){
							thread_count--;

						}
					}
				}.start();


				return false;
			}
			else
			{
			
				return false;
			}

		} catch (Exception e) {
			Log.i("ImageCache",e.toString());
			// onFail is reached only when the synchronous part throws, for example a null
			// local_filename failing in the File constructor.
			imageListener.onFail();
			return false;
		} 



	}

	/**
	 * Opens the content URI read-only and writes a PNG bounded by 73x73 to fullImagePath; the
	 * finally block closes the descriptor even when resizing throws.
	 */
	public static void fakeProfileImage(Context context, Uri uri,
			String fullImagePath) throws FileNotFoundException, IOException 
	{
		ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri,"r");
		try {
			resizeImage(fd, fullImagePath, 73, 73, true);
		} finally {
			if (fd != null)
				fd.close();
		}

	}

	
	public static void assignRemoteImageToIcon(final String remoteImageFileName, final String urlString, 
			final ImageView view, 
			final Handler handler, final boolean useRoundedConers){
		// A size of -1 skips resizing after the download.
		assignRemoteImageToIcon(remoteImageFileName, urlString, view, handler, -1, useRoundedConers);
	}
	
	
	/**
	 * An existing cached file is decoded and shown at once whatever its age, and the method
	 * returns. Otherwise the view is cleared and a download task is started, whose completion
	 * resizes the file when size is positive and then shows it.
	 */
	public static void assignRemoteImageToIcon(final String remoteImageFileName, final String urlString, 
			final ImageView view, 
			final Handler handler, final int size, final boolean useRoundedConers){

		Log.i("ImageCache", urlString);
		
		File file = new File(UberSocialPreferences.getImageCachePath() + remoteImageFileName);

		if(file.exists()){
			if(view != null) 
				view.setImageBitmap(BitmapFactory.decodeFile(UberSocialPreferences.getImageCachePath() + remoteImageFileName));
			return;
		}
		else{
			// Clears the view so it shows nothing while the download runs.
			if(view != null) view.setImageBitmap(null);
		}

		// Only a missing file reaches this check; its lastModified is 0, so both clauses hold.
		if(file.lastModified() < (System.currentTimeMillis() - CACHE_EXPIRE) || !file.exists()){
			HttpTransport.SaveResourceToLocalStorageTask imageGetTask = new HttpTransport.SaveResourceToLocalStorageTask(
					urlString, 
					UberSocialPreferences.getImageCachePath() + remoteImageFileName, 
					HttpTransport.asMap( "Accept", "application/json" ))
			{
				@Override
				public void onDownloadComplete( String logHint )
				{			
					if(view != null){
						// handler must be non-null whenever view is, because resizing and decoding
						// run through it.
						handler.post( new Runnable() {

							@Override
							public void run() {
								
								if(size > 0){
									try {
										
										// The width is bounded by size and the height follows
										// in proportion, at most 1000.
										resizeImage(null, UberSocialPreferences.getImageCachePath() + remoteImageFileName, heightForWidth(UberSocialPreferences.getImageCachePath() + remoteImageFileName, size), size, useRoundedConers);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								// Decoding after the resize shows the shrunk file rather than the
								// raw download.
								Bitmap bitmap = BitmapFactory.decodeFile(UberSocialPreferences.getImageCachePath() + remoteImageFileName);
								view.setImageBitmap(bitmap);
							}
						});

					}

				}
			};
			imageGetTask.start();
		}

		return;

	}
  
	/**
	 * Same flow as the ImageView form, with the height bound fixed at 1000 and the width bound set
	 * to size.
	 */
	public static void assignRemoteImageToIcon(final String remoteImageFileName, final String urlString, 
			final GestureImageView view, 
			final Handler handler, final int size, final boolean useRoundedConers){

		Log.i("ImageCache", urlString);
		
		File file = new File(UberSocialPreferences.getImageCachePath() + remoteImageFileName);

		if(file.exists()){
			if(view != null) view.setImageBitmap(BitmapFactory.decodeFile(UberSocialPreferences.getImageCachePath() + remoteImageFileName));
			return;
		}
		else{
			if(view != null) view.setImageBitmap(null);
		}

		if(file.lastModified() < (System.currentTimeMillis() - CACHE_EXPIRE) || !file.exists()){
			HttpTransport.SaveResourceToLocalStorageTask imageGetTask = new HttpTransport.SaveResourceToLocalStorageTask(
					urlString, 
					UberSocialPreferences.getImageCachePath() + remoteImageFileName, 
					HttpTransport.asMap( "Accept", "application/json" ))
			{
				@Override
				public void onDownloadComplete( String logHint )
				{			
					if(view != null)
						handler.post( new Runnable() {

							@Override
							public void run() {
								
								if(size > 0){									
									try {
										// Example: size 480 and a 960x1200 download have gaps of
										// 200 in height and 480 in width, so widthRatio 2 gives
										// inSampleSize 2 and a 480x600 decode before the thumbnail
										// step.
										resizeImage(null, UberSocialPreferences.getImageCachePath() + remoteImageFileName, 1000, size, useRoundedConers);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								Bitmap bitmap = BitmapFactory.decodeFile(UberSocialPreferences.getImageCachePath() + remoteImageFileName);
								view.setImageBitmap(bitmap);
							}
						});
				}
			};
			imageGetTask.start();
		}
		
		return;
	};
  
	
	/**
	 * Shows a transparent placeholder, then either an existing decodable file or nothing. A
	 * finished download is only resized on disk, not set on remoteViews, so it appears on a later
	 * call that finds the file.
	 */
	public static void assignRemoteImageToIcon(
			final String remoteImageFileName, final String urlString, 
			final RemoteViews remoteViews, final int viewId,
			final int size, final boolean useRoundedConers)
	{
		Log.i("ImageCache", urlString);
		
		File file = new File(UberSocialPreferences.getImageCachePath() + remoteImageFileName);
		if(remoteViews != null) remoteViews.setImageViewResource(viewId, R.drawable.transparent_background);
		


		if(file.exists()){
			if(remoteViews != null) {
				Bitmap bitmap = BitmapFactory.decodeFile(UberSocialPreferences.getImageCachePath() + remoteImageFileName);
				// An undecodable file leaves the transparent placeholder in place.
				if(bitmap != null){
					remoteViews.setImageViewBitmap(viewId, bitmap);
				}
			}
			return;
		}
		

		if(file.lastModified() < (System.currentTimeMillis() - CACHE_EXPIRE) || !file.exists()){
			HttpTransport.SaveResourceToLocalStorageTask imageGetTask = new HttpTransport.SaveResourceToLocalStorageTask(
					urlString, 
					UberSocialPreferences.getImageCachePath() + remoteImageFileName, 
					HttpTransport.asMap( "Accept", "application/json" ))
			{
				@Override
				public void onDownloadComplete( String logHint )
				{			
					if(remoteViews != null && size > 0){						
						try {
								resizeImage(null, UberSocialPreferences.getImageCachePath() + remoteImageFileName, 1000, size, useRoundedConers);
							} 
						catch (IOException e) 
							{
								e.printStackTrace();
							}
					}
							
				}
			};
			imageGetTask.start();
		}
		
		
		return;
	}

	/**
	 * Reads only the bounds and scales the height so the aspect ratio holds at the given width,
	 * clamped to 1..1000. An image no wider than width, or one that can't be decoded (outWidth
	 * then at or below zero), returns 1000, so the division never sees zero. Example: 800x600 at
	 * width 200 gives 600*200/800 = 150; the long cast keeps the product from overflowing.
	 */
	private static int heightForWidth(String path, int width) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		if (bounds.outWidth <= width) return 1000;
		return Math.max(1, Math.min(1000, (int) ((long) bounds.outHeight * width / bounds.outWidth)));
	}

	/**
	 * Callback for the listener form of getImage: onLoaded gets the decoded, corner-rounded bitmap
	 * or null, and onFail is called when the synchronous part throws.
	 */
	public interface OnImageLoadedListener{
		void onLoaded(Bitmap image);
		void onFail();
	}
	
	/**
	 * Deletes the file under GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION and then its
	 * "bigger_" companion; only the first result is logged.
	 */
	public static void deleteCacheFor(String remoteImageFileName){
		try
		{
            File file = new File(GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + remoteImageFileName);
			if(file.delete()){
				Log.i("ImageCache", "delete profile image for: "+remoteImageFileName);
			}else{
				Log.i("ImageCache", "delete FAILED profile image for: "+remoteImageFileName);
			}
			file = new File(GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + "bigger_" + remoteImageFileName);
			file.delete();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.i( "ImageCache", "ImageCache.invalidateCache Exception " + e.toString());
		}
	}

	/**
	 * Returns the MD5 digest of input as lowercase hex. BigInteger with signum 1 keeps it
	 * positive, but toString drops leading zeros, so the result can be shorter than 32 characters.
	 * Null input, or a missing MD5 provider, gives the fallback name.
	 */
	public static String getStringHash( String input ) 
	{  
		String hash = "FALLBACK_FILE";  
		if(input == null)
			return hash;

		try 
		{  
			MessageDigest md = MessageDigest.getInstance("MD5");  
			md.reset();  
			// getBytes uses the platform default charset, so the hash depends on it for non-ASCII
			// input.
			byte[] buffer = input.getBytes();  
			md.update( buffer );  
			byte[] digest = md.digest(); 

			hash = new BigInteger( 1, digest ).toString( 16 );
		} 
		catch (NoSuchAlgorithmException e) 
		{  
			e.printStackTrace();
		}
		return hash;
	}
}
