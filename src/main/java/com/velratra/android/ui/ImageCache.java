/*
 * Keeps downloaded images as files on disk and shows them in views, downloading in the background
 * when a file is missing or older than CACHE_EXPIRE. The adapter-oriented getImage shows a present
 * file at once and queues filename-to-URL pairs in queueList. A single worker thread drains that
 * queue, calling getSimpleImage to write the bytes and resizeImage to shrink them in place, then
 * notifies the adapter or view through the caller's Handler. The assign methods instead hand each
 * fetch to HttpTransport's download task and decode the file on the Handler once it completes.
 * makeRoundCorners is a static switch read by resizeImage, so it applies to every later resize.
 */
package com.velratra.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galvibex.activity.GalvibexClearCache;
import com.velratra.android.transport.HttpTransport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {
	final static String TAG = "ImageCache";
	/**
	 * Age limit in milliseconds, compared against a file's lastModified time: 10,200,000 ms is 170
	 * minutes.
	 */
	public final static int CACHE_EXPIRE = 10200000;
	/**
	 * Shared static that getImage overwrites on every call, so it only holds the most recently
	 * checked filename.
	 */
	static File file;
	/**
	 * Size of the decode scratch buffer allocated in the resize methods: 16,384 bytes.
	 */
	static final int IMG_BUFFER_LEN = 1024 * 16;
	/**
	 * Pending downloads keyed by target filename, with the URL as value; the key makes repeat
	 * requests for the same file collapse into one entry until the worker takes it.
	 */
	static ConcurrentHashMap<String, String> queueList = new ConcurrentHashMap<String, String>();
	/**
	 * Shared by the worker threads; reset() sets it back to zero.
	 */
	public static int thread_count = 0; // limit max threads

	/**
	 * When true, resizeImage clips its output to 6-pixel rounded corners; being static, it affects
	 * all callers.
	 */
	public static boolean makeRoundCorners = false;

	/**
	 * Drops every queued download and zeroes the worker count, which lets the next getImage call
	 * start a new worker.
	 */
	public static void reset() {
		thread_count = 0;
		queueList.clear();
	}

	/**
	 * Returns a Uri for the path when that file exists, otherwise null; nothing is downloaded.
	 */
	public static Uri getImage(String filename, String imageUrl){
		if (filename != null) {
			File file = new File(filename);
			if (file.exists())
				return Uri.parse(filename);
		}
		return null;
	}
	
	/**
	 * Cap checked against thread_count before getImage starts a worker; with 1, later requests are
	 * only queued for the running worker.
	 */
	static final int maxthreads = 1;
	
	/**
	 * Shows the cached image if present and queues a download when it is missing or stale.
	 * @return true if the cached image exists and is still fresh
	 */
	public static boolean getImage(
			final BaseAdapter adapter,
			final ImageView imageView, 
			final String filename, 
			final String imageUrl,
			final Handler mHandler, 
			final int imageSize,
			final boolean use_high_res_avatars
			){

		try {
			file = new File(filename);
			// An empty file counts as missing, so the view is left untouched and a download is
			// queued.
			if (file.exists() && file.length() > 0) {
				if(imageView != null) {
					try {
						imageView.setImageURI(Uri.parse(filename));
					} catch (Exception e) {
						e.printStackTrace();
						Log.i(TAG, e.toString() + " image " + imageUrl);
						System.gc();
					}catch (OutOfMemoryError error) {
						error.printStackTrace();
						Log.i(TAG, "java.lang.OutOfMemoryError for (catch2) image " + imageUrl);
						System.gc();
					}
				}
				// A stale file has already been shown above; falling through queues a refresh and
				// the call returns false.
				if (file.lastModified() > System.currentTimeMillis() - CACHE_EXPIRE) {
					return true; // exists and still fresh
				}
			}

			// A filename already in the queue is neither queued again nor given another worker.
			if (queueList.containsKey(filename)) {
				// do nothing
			} else {
				queueList.put(filename, imageUrl);
				// When a worker is already running it still reaches this new entry, because its
				// loop runs until the queue is empty.
				if (thread_count < maxthreads) {
					thread_count += 1;
					Thread t = new Thread() {
						public void run() {
							try {
								while(!queueList.isEmpty()) {
									Enumeration<String> voEnum = queueList.keys();
									String tfilename = null;
									String url = null;
									// Takes whichever key the enumeration yields first, so
									// downloads run in no fixed order.
									tfilename = voEnum.nextElement();
									url = queueList.get(tfilename);
									if(url == null) {
										continue;
									}else {
										// Removed before downloading, so a new getImage call for
										// the same file during the download queues it again.
										queueList.remove(tfilename);
									}
									
									// Rewrites the secure gravatar host to its plain http form
									// before downloading.
									if (url.startsWith("https://secure.gravatar.com")) {
										url = url.replace("https://secure.gravatar.com", "http://gravatar.com");
									}
									try {
										// try high-rez avatars approximate
										if(use_high_res_avatars && imageSize > 48) {
											// For sizes above 48 with high resolution enabled,
											// swaps a '_normal.' part of the URL for '_bigger.';
											// if that download or resize throws, the catch below
											// retries with the unchanged URL.
											getSimpleImage(url.replace("_normal.", "_bigger."), tfilename);
										}else {
											getSimpleImage(url, tfilename);
										}
										// Shrinks the downloaded file in place, using imageSize
										// for both bounds.
										resizeImage(null, tfilename, imageSize, imageSize);
									}catch(Exception ex) {
										// download original
										try {
											getSimpleImage(url, tfilename);
											resizeImage(null, tfilename, imageSize, imageSize);
										}catch(Exception mex) {
											// A second failure skips this entry, and the worker
											// goes on with the rest of the queue.
											mex.printStackTrace();
											continue;
										}
									}
								}
								// Runs once the queue is empty, not once per image; the adapter
								// refresh redraws every row, while the single-view branch sets the
								// filename of the call that started this worker.
								if(adapter != null)mHandler.post(new Runnable() {
									@Override
									public void run() {
										try {
											adapter.notifyDataSetChanged();
										} catch (Exception e) {
											e.printStackTrace();
											Log.i(TAG, "java.lang.OutOfMemoryError for image "
													+ imageUrl);
											System.gc();
										} catch (OutOfMemoryError error) {
											error.printStackTrace();
											Log.i(TAG, "java.lang.OutOfMemoryError for (catch2) image "
													+ imageUrl);
											System.gc();
										}
									}
								});
								else if(imageView != null && mHandler != null) {
									try {
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												try {
													imageView.setImageURI(Uri.parse(filename));
												} catch (Exception e) {
													e.printStackTrace();
													Log.i(TAG, "java.lang.OutOfMemoryError for image "
															+ imageUrl);
													System.gc();
												}
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
										Log.i(TAG, e.toString() + " image " + imageUrl);
										System.gc();
									} catch (OutOfMemoryError error) {
										error.printStackTrace();
										Log.i(TAG, "java.lang.OutOfMemoryError for (catch2) image "
												+ imageUrl);
										System.gc();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Frees the worker slot so a later getImage call may start a new
							// worker.
							if(thread_count > 0) thread_count--;
						}
					};
					t.start();
				}
			}

		} catch (Exception e) {
			Log.i(TAG, e.toString());
		}
		// Reached when the file was missing, empty or stale, or after an exception; the caller
		// gets false even though a stale image may already be shown.
		return false;
	}

	/**
	 * Streams the URL body into tfilename in 4 KB chunks; complete is set only after the flush, so
	 * any failure on the way deletes the partial file in the finally block while the exception
	 * still propagates.
	 */
	public static void getSimpleImage(String url, String tfilename)
			throws MalformedURLException, IOException {
		InputStream is = HttpTransport.getInputStreamFromUrl(url, null);
		FileOutputStream fileout = null;
		boolean complete = false;
		try {
			fileout = new FileOutputStream(tfilename);
			int len;
			int size = 4096;
			byte[] buf;
			buf = new byte[size];
			while ((len = is.read(buf)) != -1) {
				fileout.write(buf, 0, len);
			}
			fileout.flush();
			complete = true;
		} finally {
			try {
				if (is != null) is.close();
			} finally {
				if (fileout != null) fileout.close();
				if (!complete) new File(tfilename).delete();
			}
		}
	}

	/**
	 * Reads the image bounds first without decoding pixels, from fd when given or else from
	 * outFilename, and rewrites outFilename as PNG only if a bound is exceeded; subsampling is by
	 * a power of two, so the result can stay larger than the target.
	 */
	public static void resizeImage(ParcelFileDescriptor fd, String outFilename, int targetHeight, int targetWidth) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap tmp;
		if (fd != null) {
			tmp = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
		}else {
			tmp = BitmapFactory.decodeFile(outFilename, options);
		}

		// Example: bounds 400 high by 300 wide with a 73 by 73 target give a height gap of 327 and
		// a width gap of 227, so height is chosen; power is 400 / 73 = 5, floor(log2 5) = 2 and
		// inSampleSize is 4, decoding 100 by 75. A power of 0 or 1 yields a sample size of 0 or 1,
		// which decodes at full size.
		if( options.outHeight > targetHeight || options.outWidth > targetWidth ){
			BitmapFactory.Options decode_opts = new BitmapFactory.Options();
			decode_opts.inTempStorage = new byte[ImageCache.IMG_BUFFER_LEN];

			// Figure out which way needs to be reduced less
			Boolean less = Math.abs(options.outHeight - targetHeight) >= Math.abs(options.outWidth - targetWidth);

			// Calculate scale ratio
			int power = less ? options.outHeight / targetHeight : options.outWidth / targetWidth;

			// Turn on subsampling
			options.inSampleSize = (int) Math.pow(2, Math.floor(Math.log(power) / Math.log(2)));
			options.inDither = true;
			options.inJustDecodeBounds = false;
			if (fd != null) {
				tmp = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
			}else {
				tmp = BitmapFactory.decodeFile(outFilename, options);
			}
			FileOutputStream fileout = new FileOutputStream(outFilename);
			try {
				if(makeRoundCorners) {
					Bitmap tmp2 = getRoundedCornerBitmap(tmp);
					// PNG is lossless, so the quality argument of 100 has no effect.
					tmp2.compress(Bitmap.CompressFormat.PNG, 100, fileout);
					tmp2.recycle();
				}else {
					tmp.compress(Bitmap.CompressFormat.PNG, 100, fileout);
				}
				fileout.close();
			} catch (NullPointerException npe) {
				npe.printStackTrace();
				return;
			} finally {
				fileout.close();
				if(tmp != null) {
					tmp.recycle();
				}
			}
			tmp.recycle();
		}
		
		// Runs whether or not the downscale above ran, so images already within bounds are still
		// rewritten with rounded corners.
		if(makeRoundCorners) {
			options.inJustDecodeBounds = false;
			if (fd != null) {
				tmp = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
			}else {
				tmp = BitmapFactory.decodeFile(outFilename);
			}
			FileOutputStream fileout = new FileOutputStream(outFilename);
			try {
				Bitmap tmp2 = getRoundedCornerBitmap(tmp);
				tmp2.compress(Bitmap.CompressFormat.PNG, 100, fileout);
				fileout.close();
				tmp2.recycle();
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			} finally {
				fileout.close();
				if(tmp != null) {
					tmp.recycle();
				}
			}
		}
	}

	/**
	 * Draws a white rounded rectangle on a transparent ARGB_8888 canvas of the same size, then
	 * draws the source with SRC_IN so only pixels inside that shape keep the source colours;
	 * returns a new bitmap and leaves the input as is, or null for null input.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		if(bitmap == null) return null;
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
				.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 6;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
	
	/**
	 * Uses the same bounds probe and power-of-two subsampling as resizeImage, then crops a centred
	 * box no larger than the target, optionally rotates it by rotate degrees, and writes
	 * outFilename as JPEG at quality 60. Returns true only when that rewrite succeeds; an image
	 * already within both bounds is left untouched and gives false.
	 */
	public static boolean resizeImageJPG(ParcelFileDescriptor fd, String outFilename, int targetHeight, int targetWidth, int rotate) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap tmp;
		if (fd != null) {
			tmp = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
		}else {
			tmp = BitmapFactory.decodeFile(outFilename, options);
		}

		if( options.outHeight > targetHeight || options.outWidth > targetWidth ){
			BitmapFactory.Options decode_opts = new BitmapFactory.Options();
			decode_opts.inTempStorage = new byte[ImageCache.IMG_BUFFER_LEN];

			// Figure out which way needs to be reduced less
			Boolean less = Math.abs(options.outHeight - targetHeight) >= Math.abs(options.outWidth - targetWidth);

			// Calculate scale ratio
			int power = less ? options.outHeight / targetHeight : options.outWidth / targetWidth;

			// Turn on subsampling
			options.inSampleSize = (int) Math.pow(2, Math.floor(Math.log(power) / Math.log(2)));
			options.inDither = true;
			options.inJustDecodeBounds = false;
			if (fd != null) {
				tmp = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
			}else {
				tmp = BitmapFactory.decodeFile(outFilename, options);
			}

			// After the sampled decode, options.outHeight and outWidth hold the decoded size, so
			// the crop is measured on the subsampled bitmap; continuing the 400 by 300 example
			// with sample 4 and target 73, the decoded 100 by 75 is cropped to 73 by 73 starting
			// at y 13 and x 1.
			int cropedHeight = ((options.outHeight > targetHeight) ? targetHeight : options.outHeight);
			int cropedWidth = ((options.outWidth > targetWidth) ? targetWidth : options.outWidth);
			// The crop offset centers the box. Example: height 150 with target 100 gives
			// (150 - 100) / 2 = 25.
			int start_y = options.outHeight > cropedHeight ? (options.outHeight - cropedHeight) / 2 : 0, start_x = options.outWidth > cropedWidth ? (options.outWidth - cropedWidth) / 2 : 0;
			Bitmap cropedBitmap;
			if (rotate != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotate);
				// With the filter flag true the rotated crop is resampled smoothly; a rotation of
				// 90 or 270 swaps the output width and height.
				cropedBitmap = Bitmap.createBitmap(tmp, start_x, start_y, cropedWidth, cropedHeight, matrix, true);
			}else {
				cropedBitmap = Bitmap.createBitmap(tmp, start_x, start_y, cropedWidth, cropedHeight );
			}
			FileOutputStream fileout = new FileOutputStream(outFilename);
			try {
				boolean compressed_ok = cropedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileout);
				if (compressed_ok == false) {
					Log.i(TAG, "Compression failed");
					fileout.close();
					return false;
				}
				fileout.close();
			} catch(NullPointerException npe) {
				npe.printStackTrace();
				return false;
			} finally {
				tmp.recycle();
				cropedBitmap.recycle();
			}
			cropedBitmap.recycle();
			tmp.recycle();
			return true;
		}
		return false;
	}
	
	/**
	 * Deletes the cached file for filename under the storage location and also its 'bigger_'
	 * prefixed twin; failures are only logged.
	 */
	public static void deleteCacheFor(String filename) {
		try {
			File file = new File(GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + filename);
			if(file.delete()) {
				Log.i(TAG, "delete profile image for: " + filename);
			}else {
				Log.i(TAG, "delete FAILED profile image for: " + filename);
			}
			File bigger_file = new File(GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + "bigger_" + filename);
			bigger_file.delete();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.i(TAG, "ImageCache.invalidateCache Exception " + ex.toString());
		}
	}
	
	/**
	 * Copies an image from a content Uri into toFilename, shrunk through resizeImage to fit 73 by
	 * 73; if the source already fits and corners are not rounded, nothing is written to
	 * toFilename. The descriptor is closed even when resizing throws.
	 */
	public static void fakeProfileImage(Context ctx, String fromFile, String toFilename) throws FileNotFoundException, IOException {
		Uri u = Uri.parse(fromFile);
		ParcelFileDescriptor fd = ctx.getContentResolver().openFileDescriptor(u, "r");
		try {
			resizeImage(fd, toFilename, 73, 73);
		} finally {
			if (fd != null) fd.close();
		}
	}
	

	public static void assignRemoteImageToIcon(String imageHash, final String imageUrl, final ImageView mIcon, final Handler mHandler){
		// Passes -1, which the download callback treats as no resize.
		assignRemoteImageToIcon(imageHash, imageUrl, mIcon, mHandler, -1);
	}

	
	/*
	 * Simple ImageCache management
	 */
	public static void assignRemoteImageToIcon(String imageHash, final String imageUrl, final ImageView mIcon, final Handler mHandler, final int resizeWidth){
		Log.i(TAG, imageUrl);
		File this_file = new File(GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + imageHash);
		// An existing cached file is shown regardless of its age; the expiry test below is only
		// reached when the file is absent.
		if (this_file.exists()) {
			if(mIcon != null) {
				Bitmap b = BitmapFactory.decodeFile(GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + imageHash);
				mIcon.setImageBitmap(b);
			}
		}else {
			if(mIcon != null) {
				mIcon.setImageBitmap(null);
			}
			// In this branch the file does not exist, so lastModified is 0 and both tests hold: a
			// download always starts.
			if (this_file.lastModified() < (System.currentTimeMillis() - CACHE_EXPIRE)
					|| this_file.exists() == false) {
				// asynchronously fetch the image
				new HttpTransport.SaveResourceToLocalStorageTask(imageUrl,
						GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + imageHash,
						HttpTransport.asMap("Accept","application/json")) {
					@Override
					public void onDownloadComplete(String fileName) {
						if(mIcon != null) {
							// Decoding and resizing happen on the Handler's thread after the task
							// writes the file, so mHandler must be non-null whenever mIcon is.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if(resizeWidth > 0) {
										try {
											// Uses 1000 as the height bound, so width mostly
											// decides the downscale.
											resizeImage(null, GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + imageHash, 1000, resizeWidth);
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
									Bitmap b = BitmapFactory.decodeFile(GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + imageHash);
									mIcon.setImageBitmap(b);
								}
							});
						}
					}
				}.start();
			}
		}
	}

	
	/*
	 * Simple ImageCache management
	 */
	public static void assignRemotBackgroundImage(String imageHash, final String imageUrl, final View mIcon, final Handler mHandler){
		// Same flow as assignRemoteImageToIcon, except the bitmap becomes the view's background
		// and no resize is done.
		File this_file = new File(GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + imageHash);
		if (this_file.exists()) {
			if(mIcon != null) {
				Bitmap b = BitmapFactory.decodeFile(GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + imageHash);
				mIcon.setBackgroundDrawable(new BitmapDrawable(b));
			}
		}else {
			if(mIcon != null) {
				mIcon.setBackgroundDrawable(null);
			}
			if (this_file.lastModified() < (System.currentTimeMillis() - CACHE_EXPIRE)
					|| this_file.exists() == false) {
				// asynchronously fetch the image
				new HttpTransport.SaveResourceToLocalStorageTask(imageUrl,
						GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + imageHash,
						HttpTransport.asMap("Accept","application/json")) {
					@Override
					public void onDownloadComplete(String fileName) {
						if(mIcon != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Bitmap b = BitmapFactory.decodeFile(GalvibexClearCache.POSTUP_CONFIGURATION_STORAGE_LOCATION + imageHash);
									mIcon.setBackgroundDrawable( new BitmapDrawable(b));
								}
							});
						}
					}
				}.start();
			}
		}
	}

}
