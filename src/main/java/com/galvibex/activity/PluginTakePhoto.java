/*
 * Captures a photo with the camera into a MediaStore row created beforehand, optionally tagged
 * with the last known location. On success the file's EXIF orientation is copied into the row and
 * the row Uri is returned as the result; on cancel, or with no camera app, the row is deleted. The
 * Uri is kept in the saved state, so a recreated activity still handles the camera result.
 */
package com.galvibex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;

import com.galvibex.R;
import com.galvibex.GalvibexCustomization;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.net.api.AnalyticsHelper;
import com.galvibex.ui.widgets.AlertDialog;
import com.solronex.helper.UCLogger;

import java.io.IOException;

public class PluginTakePhoto extends Activity {
	/**
	 * Request code for the camera launch; onActivityResult does not check it, because this
	 * activity starts only this one request.
	 */
	public static final int ACTIVITY_GET_PICTURE = 7;
	
	public final String TAG = "PluginTakePhoto";
	Context baseContext;
	
	/**
	 * The media store Uri the camera writes the captured image to.
	 */
	private Uri mPhotoVideoUri;
	
		
	public UberSocialPreferences prefs;
	
	/**
	 * Resolves a content Uri to a file path by reading the DATA column of the first row of a
	 * managed query; ExifInterface needs that path.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = {Media.DATA};
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Handeling a cancel by the user.
	 *
	 */
	private void onCancel() {
		UCLogger.i(TAG, "Cancelled camera - removing " + mPhotoVideoUri);
		try {
			// Removing the row keeps a cancelled capture from leaving an empty image entry; any
			// failure here is ignored, so the cancel still completes.
			getContentResolver().delete(mPhotoVideoUri, null, null);
		}catch (Exception e){
		}
		setResult(RESULT_CANCELED);
	}
	
	/**
	 * Sets the ORIENTATION column in the MediaStore entry
	 * 
	 * @param imageUri
	 *            Image whose orientation will be stored
	 * @param orientation
	 *            ExifInterface constant representing the stored orientation
	 */
	private void setOrientation(Uri imageUri, int orientation) {
		Cursor cursor = managedQuery(imageUri, new String[] { Media.DATA },
				null, null, null);
		cursor.getColumnIndexOrThrow(Media.DATA);
		cursor.moveToFirst();

		// The orientation is stored as whole degrees in text form: EXIF value 6 becomes 90.0 and
		// then the string "90".
		float degrees = exifOrientationToDegrees(orientation);

		String degreesString = Integer.toString((int)degrees);

		    ContentValues values = new ContentValues();
		    values.put(Images.ImageColumns.ORIENTATION, degreesString);
		    
		    try {
		    	getContentResolver().update(imageUri, values, null,
		    				null);
		    }catch (Exception e){
		    }
	}

	/**
	 * On OK the orientation step runs first, and an IOException while reading EXIF only skips it;
	 * the Uri is still returned.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			
			ExifInterface ei;
			try {
				ei = new ExifInterface(getRealPathFromURI(mPhotoVideoUri));
				setOrientation(mPhotoVideoUri,  ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
			} catch (IOException e) {				
				e.printStackTrace();
			}
    		
			Intent intent = new Intent();
			intent.setData(mPhotoVideoUri);			
			setResult(RESULT_OK, intent);
		} else {
            // Cancelled or failed captures go through onCancel, which deletes the row and sets
            // RESULT_CANCELED; finish runs in both branches.
            onCancel();
		}
		finish();
	}

	/**
	 * Maps EXIF orientation codes to clockwise degrees: 6 gives 90, 3 gives 180 and 8 gives 270;
	 * every other code, including normal and the mirrored ones, gives 0.
	 */
	public static float exifOrientationToDegrees(int exifOrientation){
	    float mediaOrientation = 0;

		if (exifOrientation == 6) {
			mediaOrientation = 90;
		}else if (exifOrientation == 3) {
			mediaOrientation = 180;
		}else if (exifOrientation == 8){
			mediaOrientation = 270;
		}
	    
	    return mediaOrientation;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When recreated with a saved Uri the capture was already started, so returning here
		// avoids a second row and a second launch; prefs and baseContext then stay unset.
		if (savedInstanceState != null) { //Don't create twice
			mPhotoVideoUri = (Uri)savedInstanceState.getParcelable("path");
			if (mPhotoVideoUri != null) return; 
		}
		baseContext = getBaseContext();
		prefs = new UberSocialPreferences(this);
		
		//Add to Media store with our application
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, "Image");
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		// The location lookup is best effort: a missing provider or no last known fix throws
		// inside the try, is logged, and the photo is created without coordinates.
		if (prefs.isEnableGPS()){
			try {
				LocationManager locationManager = (LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
	
				String provider = locationManager.getBestProvider(criteria, true);
	
				Location location = locationManager.getLastKnownLocation(provider);
	
				values.put(Images.Media.LATITUDE, new Double(location.getLatitude())
						.toString());
				values.put(Images.Media.LONGITUDE, new Double(location
						.getLongitude()).toString());
			} catch (Exception ex) {
				UCLogger.i(TAG, "Can not determine location: " + ex.toString());
				// handle gracefully
			}
		}
		values.put(Images.Media.DESCRIPTION, "Image capture by Galvibex");
		try {
			// The row must exist before the camera starts, because its Uri is passed as
			// EXTRA_OUTPUT; if the insert fails, the SD-card dialog is shown and no camera is
			// launched.
			mPhotoVideoUri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
			
		}catch (Exception e) {
			e.printStackTrace();
			CrashAvoidanceHelper.showDialog(this, DIALOG_SDCARD_ERROR);
			return;
		}
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoVideoUri);
		
		try {
			// If no app handles the capture intent, the new row is deleted and the activity
			// finishes with RESULT_CANCELED.
			startActivityForResult(intent, ACTIVITY_GET_PICTURE);
		}catch (ActivityNotFoundException anf) {
			UCLogger.e(TAG, "Maybe device has no camera", anf);
			onCancel();
			finish();
		}
		
	}
	
	/**
	 * Dialog id answered by onCreateDialog, where the OK button finishes the activity.
	 */
	private final int DIALOG_SDCARD_ERROR = 199;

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
		}
		return null;
	}
	
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the Uri under "path" is what lets onCreate detect recreation and lets
		// onActivityResult find the row.
		outState.putParcelable("path", mPhotoVideoUri);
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
