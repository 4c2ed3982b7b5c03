/*
 * Utilities for copying a cached image into a public pictures folder and announcing it to the
 * media scanner, for byte-wise file copies, and for recursive deletion of directories or of stale
 * files. They also queue downloads through the system DownloadManager. downloadFile only enqueues
 * a request. handleDownloadFile separately registers a one-shot receiver that reports the outcome
 * of the next download-complete broadcast it gets and then runs a callback. Errors are caught and
 * shown as toasts or dialogs, or passed to the listener, rather than thrown; copyFile is the one
 * method that throws.
 */
package com.galvibex.helper.util;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.net.ImageCache2;
import com.galvibex.net.api.image.FlickrAPI;
import com.galvibex.ui.widgets.AlertDialog;
import com.solronex.helper.UCLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;

public class FileUtils {
	private static final String TAG = "FileUtils";

	public static void copyDownloaded(File dst, String name, Application app) {
		try {
			// When the external storage directory is null, the base becomes the bare Downloads
			// directory name, so the folder is resolved relative to the process working directory.
			String path = Environment.getExternalStorageDirectory() != null ? Environment.getExternalStorageDirectory() + "" : Environment.DIRECTORY_DOWNLOADS;
			path += "/Pictures/Echofon/";
			final File folder = new File(path);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File src = new File(name);
			// The target name is a hash of the source path, so copying the same source twice maps
			// to the same destination file.
			File destination = new File(path + ImageCache2.getStringHash(name) + ".jpg");
			// Only a non-empty existing copy counts as already copied; a zero-length leftover is
			// overwritten.
			if (destination.exists() && destination.length() > 0) {
				Toast.makeText(app, CrashAvoidanceHelper.getString(app, R.string.dialog_error_already_copied), Toast.LENGTH_SHORT).show();
				return;
			}
			copyFile(src, destination);
			// The client connects in its constructor, and scan() records the file, so the scan
			// runs once the connection callback arrives.
			MediaScannerClient client = new MediaScannerClient(app);
			client.scan(destination, app);
			Toast.makeText(app, CrashAvoidanceHelper.getString(app, R.string.dialog_copy_ok), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "error copying file", e);
			Toast.makeText(app, CrashAvoidanceHelper.getString(app, R.string.dialog_error_copy), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Bridges a MediaScannerConnection to one file: the path set by scan() is scanned when the
	 * connection reports ready, and the connection is closed when that scan completes.
	 */
	private static class MediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection mScanner;
		private File mDst;
		private Application application;

		public MediaScannerClient(Application application) {
			mScanner = new MediaScannerConnection(application, this);
			mScanner.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			if (mScanner != null) {
				// Relies on mDst having been set by scan() before this callback fires.
				mScanner.scanFile(mDst.getAbsolutePath(), null);
			}
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			// One file per connection, so the scanner is released as soon as its single scan
			// completes.
			mScanner.disconnect();
		}

		public void scan(File dst, Application application) {
			mDst = dst;
			this.application = application;
			mScanner.connect();
		}
	}

	public static void copyFile(File src, File dst) throws IOException {
		if (!dst.exists()) {
			// FileOutputStream would create the file anyway and truncates an existing one, so any
			// previous content of dst is replaced.
			dst.createNewFile();
		}
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop; data moves in chunks of
				// at most 1024 bytes.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				// The nested finally blocks close out before in, and close in even when opening
				// out fails.
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Deletes depth-first and stops at the first child that cannot be deleted, returning false and
	 * leaving the remaining entries and the directory in place.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Recurses into subdirectories but only deletes plain files; the directories themselves are
	 * kept.
	 */
	public static void deleteFilesInDirectory(File dir, long opMinus8Hours) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteFilesInDirectory(file, opMinus8Hours);
				} else {
					// Keeps .nomedia files and anything under the theme cache path. A file is
					// deleted when lastModified plus 8 hours (28,800,000 ms) is before the given
					// time. For a given time T, a file modified at T minus 9 hours gives T minus 1
					// hour and is deleted. A file modified at T minus 7 hours gives T plus 1 hour
					// and is kept.
					if (!file.getName().equals(".nomedia") && !file.getAbsoluteFile().toString().contains(UberSocialPreferences.getThemeCachePath()) && file.lastModified() + (1000L * 60L * 60L * 8L) < opMinus8Hours) {
						file.delete();
					}
				}
			}
		}
	}

	public static interface DownloadFileListener {
		static final int REASON_NOT_ENOUGH_SPACE = 0;
		static final int REASON_UNKNOWN = 1;

		void downloadFinished();

		/**
		 * reason is one of the REASON_ constants; downloadFile reports REASON_UNKNOWN when
		 * building or enqueuing the request throws.
		 */
		void onError(int reason);
	}

	public static void downloadFile(final String url, final String fileName, final Context context,
			final DownloadFileListener listener) {
		if (!TextUtils.isEmpty(url) && context != null) {
			// Resolving a Flickr page to a photo URL goes through FlickrAPI off the calling
			// thread. The method then calls itself with the resolved URL, so the enqueue happens
			// on that new thread. A JSONException is only logged and the listener is not told.
			if (ImagePreviewHelper.isFlickr(url)) {
				new Thread(new Runnable() {
					@Override public void run() {
						try {
							FileUtils.downloadFile(FlickrAPI.getPhotoUrl(ImagePreviewHelper.extractFlickrPhotoID(url), true), fileName, context, listener);
						} catch (JSONException e) {
							UCLogger.e(TAG, "Can't process Flickr image", e);
						}
					}
				}).start();
			} else {
				try {
					UCLogger.d(TAG, "Trying to download file");
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
					request.setTitle(context.getString(R.string.info_downloading_media));
					UCLogger.d(TAG, "Set notification title");

					// allowScanningByMediaScanner and setNotificationVisibility may be missing at
					// runtime; the NoSuchMethodError branch falls back to the older visibility
					// calls.
					try {
						request.allowScanningByMediaScanner();
						request.setNotificationVisibility(
								DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						UCLogger.d(TAG, "Set notification visibility");
					} catch (NoSuchMethodError e) {
						UCLogger.e(TAG, "NoSuchMethod", e);
						request.setVisibleInDownloadsUi(true);
						request.setShowRunningNotification(true);
					}

					request.setVisibleInDownloadsUi(true);
					UCLogger.d(TAG, "set visible downloadsUI");
					// The file lands in the public Downloads directory under fileName.
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
					UCLogger.d(TAG, "setDestinationInExternalPublicDir " +
							Environment.DIRECTORY_DOWNLOADS +
							" w/ filename: " + fileName);
					// The returned download id is only logged. handleDownloadFile learns the id
					// from the completion broadcast instead.
					long enqueue = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
					UCLogger.d(TAG, "enqueued request " + enqueue);
				} catch (Exception e) {
					UCLogger.e(TAG, "Can't download file", e);
					if (listener != null) {
						listener.onError(DownloadFileListener.REASON_UNKNOWN);
					}
				}
			}
		} else {
			// An empty URL or a null context is only logged, and the listener is not called.
			UCLogger.d(TAG, "media url = " + url + " ctx " + context);
		}
	}

	public static void handleDownloadFile(final Activity activity, final Runnable onFinished) {
		Application app = UberSocialApplication.getApp(activity);
		CrashAvoidanceHelper.showToast(activity, CrashAvoidanceHelper.getText(activity, R.string.info_downloading_media));
		app.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context ctx, Intent i) {
				UCLogger.d(TAG, "received downloads intent " + i);
				// Unregistering first makes the receiver handle a single broadcast, whatever the
				// outcome below.
				unregisterReceiver();

				// -1 marks a broadcast without an id, which skips the status lookup.
				long downloadId = i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				UCLogger.d(TAG, "downloadId " + downloadId);

				if (downloadId != -1) {
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadId);
					DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
					Cursor c = dm != null ? dm.query(query) : null;
					if (c != null && c.moveToFirst()) {
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						int status = c.getInt(columnIndex);
						// Only success and failure produce feedback. Any other status reported by
						// the cursor is ignored silently.
						switch (status) {
							case DownloadManager.STATUS_SUCCESSFUL:
								CrashAvoidanceHelper.showToast(ctx, CrashAvoidanceHelper.getText(ctx, R.string.info_download_finished));
								UCLogger.d(TAG, "Success downloading dm message file");
								break;
							case DownloadManager.STATUS_FAILED:
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setTitle(R.string.dialog_title_error);
								int columnIndex1 = c.getColumnIndex(DownloadManager.COLUMN_REASON);
								int reason = c.getInt(columnIndex1);
								// Insufficient space gets its own message; every other failure
								// reason shares the generic one.
								if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {//not enough space
									builder.setMessage(R.string.dialog_not_enough_space_for_download);
								} else {
									builder.setMessage(R.string.dialog_download_unknown_error);
								}
								builder.setPositiveButton(R.string.ok, null);
								CrashAvoidanceHelper.showDialog(builder.create());
								break;
						}
					}
					if (c != null) {
						c.close();
					}
				}
				// Runs after every received broadcast, including ones with no id or no matching
				// row.
				if (onFinished != null) {
					onFinished.run();
				}
			}

			private void unregisterReceiver() {
				UberSocialApplication.getApp(activity).unregisterReceiver(this);
			}
		}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

}
