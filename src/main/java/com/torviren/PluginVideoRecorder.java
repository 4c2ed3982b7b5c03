/*
 * Records a video through the platform recorder into a MediaStore row reserved beforehand. It uses
 * the external video store when the external storage directory exists, and the internal store
 * otherwise. If /sdcard/video exists as a regular file, it shows a file-conflict dialog and
 * inserts nothing. Otherwise it inserts the row and starts VIDEO_CAPTURE with that URI as output.
 * The URI is kept across recreation, and the result is handled the same way as a photo: the URI is
 * returned on success, and the row is deleted on cancel.
 */
package com.torviren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;

/**
 * A plugin which can be used in the twidroidclient to 
 * record a new video 
 * @see GalvibexClient
 *
 */

public class PluginVideoRecorder extends Activity {

	Context context;

	private Uri mPhotoVideoUri;
	
	// STatic vars
	private final int ACTIVITY_GET_PICTURE=100;
	private final int DIALOG_SDCARD_ERROR = 199;
	private final int DIALOG_SDCARD_FILE_ERROR = 200;
	private final String TAG = "PluginVideoRecorder";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getBaseContext();
		// Any non-null saved state skips the setup, whether or not it held a URI, so recreation
		// never starts a second recording.
		if(savedInstanceState != null) {
			mPhotoVideoUri = savedInstanceState.getParcelable("mPhotoVideoUri");
			return;
		}
		
		Uri base = MediaStore.Video.Media.INTERNAL_CONTENT_URI;

		ContentValues values = new ContentValues();
	    values.put(MediaStore.Video.Media.TITLE, "Image");
	    values.put(MediaStore.Video.Media.BUCKET_ID, "galvibex");

	    values.put(MediaStore.Video.Media.MIME_TYPE, "video/3gpp");
	    // This second TITLE put overwrites the first, so the stored title is "Image capture by
	    // Galvibex".
	    values.put(MediaStore.Video.Media.TITLE, "Image capture by Galvibex");
	    
	    // decide where to place it
	    if(Environment.getExternalStorageDirectory().exists())
	    	base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

	    try {
		    File testfile = new File("/sdcard/video");
		    // A plain file named video at this path counts as a conflict: the dialog is shown and
		    // the recorder is not started.
		    if(testfile.isFile()) {
		    	myShowDialog(DIALOG_SDCARD_FILE_ERROR);
		    } else {
	    	    mPhotoVideoUri = getContentResolver().insert(base, values);
	    		Intent i = new Intent("android.media.action.VIDEO_CAPTURE");
	    		i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoVideoUri);
	    		// Quality 1 asks the recorder for its high-quality setting; 0 would request low
	    		// quality.
	    		i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
	    		startActivityForResult(i, ACTIVITY_GET_PICTURE);
		    	
		    }
	    } catch(Exception ex) {
	    	ex.printStackTrace();
	    	myShowDialog(DIALOG_SDCARD_ERROR);
	    	return;
	    }
	    

	}

	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mPhotoVideoUri", mPhotoVideoUri);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any result other than RESULT_OK deletes the reserved row, so a cancelled recording
		// leaves no empty entry.
		if(resultCode==RESULT_OK) {
			Intent myintent = new Intent();
			myintent.setData(mPhotoVideoUri);
			setResult(RESULT_OK,myintent);
		} else {
			Log.i(TAG, "Cancelled video recorder - removing "+mPhotoVideoUri);
			try {
				getContentResolver().delete(mPhotoVideoUri, null, null);
			} catch(Exception ex){
								
			}
			setResult(RESULT_CANCELED);
		}

		finish();
		// The log line still runs, because finish only schedules the activity to close.
		Log.i(TAG, "onActivity Result called");

	}

	/**
	 * Create Dialog
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Both dialogs finish the activity from their OK button; unknown ids give null.
		switch(id) {
		case DIALOG_SDCARD_ERROR:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setMessage(getText(R.string.alert_sdcard_access_failed))
            .setTitle(getText(R.string.dialogtitle_error))
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	finish();
                	
                }
            })
            .create();
            break;
        case DIALOG_SDCARD_FILE_ERROR:
            dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setMessage(getText(R.string.alert_sdcard_video_file_exists))
            .setTitle(getText(R.string.dialogtitle_error))
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	finish();
                	
                }
            })
            .create();
            break;
           
            
        default:
            dialog = null;
	}

return dialog;
}
	
	public void myShowDialog(int id) {
		try {
			showDialog(id);
		} catch(Exception ex) {
			Log.i(TAG, "Show dialog failed "+id);
		}
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Paired with onEndSession in onStop, so each visible period of this screen is one Flurry
	  // session.
	  FlurryAgent.onStartSession(this, GalvibexCustomization.FLURRY_APP_KEY);
	}

	@Override
	public void onStop() {
	  super.onStop();
	  FlurryAgent.onEndSession(this);
	}

	
}
