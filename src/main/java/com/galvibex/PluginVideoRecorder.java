/*
 * Records one video for the caller: it inserts a 3GPP video row, in external storage when the
 * external storage directory exists and internal storage otherwise, and passes that row's Uri to
 * the video capture app. On return the Uri goes back as result data on success, or the row is
 * deleted on cancel, and the activity finishes. If /sdcard/video already exists as a plain file,
 * or the row cannot be created, or the capture app cannot be started, an error dialog is shown
 * whose OK finishes the activity.
 */
package com.galvibex;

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
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;

public class PluginVideoRecorder extends Activity {
	/**
	 * Request code for the recorder launch; onActivityResult does not check it.
	 */
	private final int ACTIVITY_GET_PICTURE=100;
	private final int DIALOG_SDCARD_ERROR=199;
    private final int DIALOG_SDCARD_FILE_ERROR=200;
    private final String TAG = "PluginVideoRecorder";
    private Uri mPhotoVideoUri;
	
    Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	
		context = getBaseContext();

		// When recreated, the row and the capture already exist; only the Uri is restored.
		if (savedInstanceState != null) {
			mPhotoVideoUri = savedInstanceState.getParcelable("mPhotoVideoUri");
			return;
		}

		// Defaults to internal storage and switches to external below when its directory exists.
		Uri base = Video.Media.INTERNAL_CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, "Image");
		values.put(Images.Media.BUCKET_ID, "galvibex");
		values.put(Images.Media.MIME_TYPE, "video/3gpp");
		// ContentValues keeps the last value per key, so TITLE ends up as this second string.
		values.put(Images.Media.TITLE, "Image capture by Galvibex");

		     
		if (Environment.getExternalStorageDirectory().exists()) base = Video.Media.EXTERNAL_CONTENT_URI;
		try {
			File f = new File("/sdcard/video");
			// A plain file at that path gets its own error dialog; nothing is inserted, so
			// mPhotoVideoUri stays null.
			if (f.isFile()) {
				myShowDialog(DIALOG_SDCARD_FILE_ERROR);
				
			} else {
				mPhotoVideoUri =  getContentResolver().insert(base, values);
				if (mPhotoVideoUri == null) {
					myShowDialog(DIALOG_SDCARD_ERROR);
					return;
				}
	
	
				Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoVideoUri);
				// Quality 1 asks the recorder for its high-quality setting, where 0 would mean low
				// quality.
				i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
	
				startActivityForResult(i, ACTIVITY_GET_PICTURE);
			}
		} catch(Exception e) {
   			// Covers insert and launch failures alike, such as no app handling the capture intent.
   			e.printStackTrace();
   			myShowDialog(DIALOG_SDCARD_ERROR);
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same key that onCreate reads back when the activity is recreated.
		outState.putParcelable("mPhotoVideoUri", mPhotoVideoUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // On success the caller receives the recorded row's Uri; on cancel the empty row is
		 // deleted and any error from that is ignored.
		 if (resultCode == RESULT_OK) {
		    	  Intent myintent=new Intent();
		    	  myintent.setData(mPhotoVideoUri);
		    	  setResult(RESULT_OK, myintent);
		      } else {
		    	  Log.i(TAG,"Cancelled video recorder - removing "+mPhotoVideoUri);
		    	  try {
		    		  getContentResolver().delete(mPhotoVideoUri, null, null);
		    	  } catch (Exception e) {	}

		    	  setResult(RESULT_CANCELED);
		      }
		 	finish(); 
			
		 	// finish only schedules closing, so this log line still runs.
		 	Log.i(TAG,"onActivity Result called");
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;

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
	
    // Both error dialogs finish the activity on OK, leaving the caller with RESULT_CANCELED.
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
	    	break;
	    }
	    return dialog;
	}



    /**
     * Logs instead of throwing when a dialog cannot be shown.
     */
    public void myShowDialog(int id) {
        try{ 
          showDialog(id); 
        } catch (Exception e) {
          Log.i(TAG,"Show dialog failed "+id);
        }
      }
    @Override
    public void onStart()
    {
    	super.onStart();
    	// The Flurry session is opened here and closed in onStop.
    	FlurryAgent.onStartSession(this, GalvibexCustomization.FLURRY_APP_KEY);

    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }
    
}
