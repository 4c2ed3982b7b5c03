/*
 * Starts the system video recorder with a duration cap and a size cap, and returns the recorded
 * video's content Uri as its result. If the recorder hands back no Uri, the newest row of the
 * external video table is taken instead; cancelling sets RESULT_CANCELED. A failure to start shows
 * an SD-card error dialog whose button closes the activity.
 */
package com.galvibex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.galvibex.R;
import com.galvibex.GalvibexCustomization;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.ui.widgets.AlertDialog;
import com.solronex.helper.UCLogger;

public class PluginVideoRecorder extends Activity {
	
	/**
	 * Request code for the recorder launch; onActivityResult does not check it.
	 */
	private final int ACTIVITY_GET_PICTURE = 100;
	Context baseContext;
	
	/**
	 * The media store Uri of the recorded video, removed again when recording is cancelled.
	 */
	private Uri mPhotoVideoUri;
	

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {			
			Intent intent = new Intent();
			
			/*
			 * Use the returned data if the recorder provides it.
			 */
			if (data != null && data.getData() != null) {
				intent.setData(data.getData());				
				setResult(RESULT_OK, intent);
			} else {
		
				// Need to query for the video we just created through intents
		        String[] PROJECTION = new String[] {
		            MediaStore.Video.Media._ID,
		        };
		        
		        // Sorting by _ID descending puts the most recently inserted video first, which is
		        // taken as the one just recorded.
		        String SORT_ORDER = MediaStore.Video.Media._ID + " DESC";
		        Cursor cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null, SORT_ORDER);	        
		        try {
		        	// With no video rows no result is set, so the caller gets the default
		        	// RESULT_CANCELED when finish runs.
		        	if (cursor.moveToFirst()) {
		        	
		        	// Get the video id
		        	Long videoId = new Long(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)));        	
		        	intent.setData(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(videoId)) );
		        	setResult(RESULT_OK, intent);
		        	}
		        } finally {
		        	// The cursor is closed in finally, even if reading the id throws.
		        	cursor.close();
		        }
		        
			}
		} else {
            UCLogger.i(TAG, "Cancelled video recorder - removing " + mPhotoVideoUri);
            try {
            	getContentResolver().delete(mPhotoVideoUri, null, null);
            }catch (Exception e){
            }
            setResult(RESULT_CANCELED);
		}
		
		finish();
		UCLogger.i(TAG, "onActivity Result called");
	}
	
	/**
	 * Dialog ids served by onCreateDialog; both dialogs finish the activity from their OK button,
	 * and unknown ids return null.
	 */
	private static final int DIALOG_SDCARD_FILE_ERROR = 200;
	private static final int DIALOG_SDCARD_ERROR = 199;
	private static final String TAG = "PluginVideoRecorder";	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_SDCARD_ERROR:
			return new AlertDialog.Builder(this)
					.setIcon(R.drawable.appicon_ut)
					.setMessage(getText(R.string.alert_sdcard_access_failed))
					.setTitle(
							getText(R.string.dialogtitle_error))
					.setPositiveButton(
							R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).create();
		case DIALOG_SDCARD_FILE_ERROR:
			return new AlertDialog.Builder(this)
			.setIcon(R.drawable.appicon_ut)
			.setMessage(getText(R.string.alert_sdcard_video_file_exists))
			.setTitle(getText(R.string.dialogtitle_error))
			.setPositiveButton(
					R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					}).create();
		default:
			return null;
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseContext = getBaseContext();
		// When recreated, the recorder already runs and its result comes to onActivityResult.
		if (savedInstanceState != null) {
			return;
		}
						
		Uri path;
		path = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
		
		//Add to Media store with our application
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/3gpp");
		values.put(MediaStore.Video.Media.TITLE, "Image capture by Galvibex");
		
		try {
			//Calling Video recorder by using camera intent
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);					
			// Quality 0 asks the recorder for its low-quality setting.
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 29); //29 seconds limit
			// 15*1024*1024 is 15,728,640 bytes; EXTRA_SIZE_LIMIT takes its value in bytes.
			intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 15*1024*1024); //don't go over 15Mb
			startActivityForResult(intent, ACTIVITY_GET_PICTURE);
		}catch (Exception e) {
			e.printStackTrace();
			CrashAvoidanceHelper.showDialog(this, DIALOG_SDCARD_ERROR);			
			return;			
		}
	}
	
	public void onStart() {
		super.onStart();			
		AnalyticsHelper.startSession(this, GalvibexCustomization.FLURRY_APP_KEY);
	};
	
	public void onStop() {
		super.onStop();
		AnalyticsHelper.endSession(this);	
	};

}
