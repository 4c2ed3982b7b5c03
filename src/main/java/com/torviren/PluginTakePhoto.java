/*
 * Reserves an image row in the external MediaStore and starts the camera with EXTRA_OUTPUT set to
 * that row's URI, so the photo is written there. The URI is saved in onSaveInstanceState. When the
 * activity is recreated with it, onCreate restores it and returns, so no second row or camera
 * launch happens. On RESULT_OK the URI is handed back as the result data. Otherwise the reserved
 * row is deleted and RESULT_CANCELED is set. If the insert fails, the SD card error dialog is
 * shown, and its OK button finishes the activity.
 */
package com.torviren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;

/**
 * A plugin which can be used in the twidroidclient to 
 * capture a new photo 
 * @see GalvibexClient
 *
 */

public class PluginTakePhoto extends Activity {

	Context context;
	public GalvibexPreferences prefs ;
	
	public final String TAG = "PluginTakePhoto";
	// STatic vars
	public static final int ACTIVITY_GET_PICTURE=7;
	/**
	 * This is the only link between the camera launch and onActivityResult, so it must survive
	 * recreation.
	 */
	private Uri mPhotoVideoUri;
	private final int DIALOG_SDCARD_ERROR = 199;
	private static final String KEY_PHOTO_URI = "photoUri";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_PHOTO_URI, mPhotoVideoUri);
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getBaseContext();
		prefs = new GalvibexPreferences(this);
		// After recreation the camera is already running for the row reserved earlier.
		if(savedInstanceState!=null && savedInstanceState.containsKey(KEY_PHOTO_URI)) {
			mPhotoVideoUri = savedInstanceState.getParcelable(KEY_PHOTO_URI);
			return;
		}
		
		ContentValues values = new ContentValues();
	    values.put(MediaStore.Images.Media.TITLE, "Image");

	    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	    if(prefs.isEnableGPS()) {
	    	try {
	    		LocationManager lm = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);
	    		// getBestProvider with true considers only enabled providers; a null provider or a
	    		// missing last fix throws inside this try, and the photo is then saved without
	    		// coordinates.
	    		Location currentLocation = lm.getLastKnownLocation(lm.getBestProvider(new Criteria(), true));
			    // Coordinates are stored in string form, for example 48.1 becomes "48.1".
			    values.put(MediaStore.Images.Media.LATITUDE, new Double(currentLocation.getLatitude()).toString());
			    values.put(MediaStore.Images.Media.LONGITUDE, new Double(currentLocation.getLongitude()).toString());
	    	} catch(Exception ex) {
	    		Log.i(TAG, "Can not determine location: "+ex.toString());
	    	}
	    }

	    values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by Galvibex");
	    try {
	    	mPhotoVideoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    } catch(Exception ex) {
	    	try {
				ex.printStackTrace();
				// In both branches the error dialog is requested and onCreate returns before the
				// camera intent is built.
				myShowDialog(DIALOG_SDCARD_ERROR);
	    	} catch(Exception ex2) {
				ex2.printStackTrace();
				myShowDialog(DIALOG_SDCARD_ERROR);    		
	    	}
	    	return;
	    }
		Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
		i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoVideoUri);
		startActivityForResult(i, ACTIVITY_GET_PICTURE);
	}
	
	/**
	 * Deletes every zero-length file directly under the fixed /sdcard/DCIM/Camera folder. It does
	 * nothing if the folder is missing, and it only logs if list() returns null.
	 */
	protected void cleanUpEmtpyFilesOnAcerK1() {
		File file = new File("/sdcard/DCIM/Camera");
		if(file.exists()) {
			String childs[] = file.list();
			if(childs==null) {
				Log.i(TAG, " "+file.getAbsolutePath()+ "  has no children  exist: "+file.exists());
			} else {
				for(int j=0;j<childs.length;j++) {
					
					File thefile = new File(file.getAbsolutePath() + "/" + childs[j]);
					if(thefile.length()==0) {
						try {
							thefile.delete();
						}catch(Exception ex) {}
					}
				}
			}
		}
	}
	

	protected void onActivityResult(int requestCode,
			int resultCode, Intent intent) {
		
		// Any code other than RESULT_OK, including a plain back press, counts as cancelled.
		if(resultCode==RESULT_OK) {
			Intent myintent = new Intent();
			myintent.setData(mPhotoVideoUri);
			setResult(RESULT_OK,myintent);
		} else {
			Log.i(TAG, "Cancelled camera - removing "+mPhotoVideoUri);
			try {
				// Removing the reserved row stops an empty image entry from staying in the
				// MediaStore; errors are ignored so finish still runs.
				getContentResolver().delete(mPhotoVideoUri, null, null);
			} catch(Exception ex){
								
			}
			setResult(RESULT_CANCELED);
		}

		finish();

	}
	
	/**
	 * Create Dialog
	 */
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
                            
			default:
				// Only DIALOG_SDCARD_ERROR is built here; every other id gives null.
				dialog=null;
			
		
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
	  // The Flurry session opened here is closed in onStop, so each visible period is one session.
	  FlurryAgent.onStartSession(this, GalvibexCustomization.FLURRY_APP_KEY);
	}

	@Override
	public void onStop() {
	  super.onStop();
	  FlurryAgent.onEndSession(this);
	}

}
