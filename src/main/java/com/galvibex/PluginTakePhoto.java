/*
 * Captures one photo for the caller: it first inserts an empty JPEG row into the external image
 * store, optionally tagged with the last known location, then asks the camera app to write into
 * that row's Uri. onActivityResult returns the Uri as result data on success and deletes the row
 * on cancel, then finishes. The Uri is kept across activity recreation through
 * onSaveInstanceState, and a recreated instance only restores it instead of starting a second
 * capture. A failure to create the row shows an error dialog whose OK finishes the activity.
 */
package com.galvibex;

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
import android.provider.MediaStore.Images;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;

public class PluginTakePhoto extends Activity {
  /**
   * Request code for the camera launch; onActivityResult does not check it.
   */
  public static final int ACTIVITY_GET_PICTURE = 7; 
  public final String TAG = "PluginTakePhoto";
  
  Context context;
  public GalvibexPreferences prefs;
  
  private Uri mPhotoVideoUri;
  private final int DIALOG_SDCARD_ERROR=199;
  
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
      context = this.getBaseContext();
      prefs =  new GalvibexPreferences(this);
      // A saved state means a capture is already under way, so no new row is inserted and the
      // camera is not launched again.
      if (savedInstanceState != null) {
          mPhotoVideoUri = savedInstanceState.getParcelable("photoVideoUri");
          return;
      }
      
      
      ContentValues values = new ContentValues();
      values.put(Images.Media.TITLE, "Image");
      values.put(Images.Media.MIME_TYPE, "image/jpeg");
      
      // Location tagging is optional; a missing provider or no last fix throws inside this block,
      // which is logged, and the photo goes ahead without coordinates.
      if (prefs.isEnableGPS()) try {
         LocationManager lm = (LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE);
         Criteria criteria = new Criteria();
         String provider = lm.getBestProvider(criteria, true);
         Location currentLocation = lm.getLastKnownLocation(provider);
         // Coordinates are stored as decimal strings, so a latitude of 52.52 becomes the text
         // 52.52.
         values.put(Images.Media.LATITUDE, (new Double(currentLocation.getLatitude())).toString());
         values.put(Images.Media.LONGITUDE, (new Double(currentLocation.getLongitude())).toString());
	} catch (Exception e) {
		Log.i(TAG,"Can not determine location: "+e.toString());
	}
	 values.put(Images.Media.DESCRIPTION, "Image capture by Galvibex");
      
      try {
    	  // insert returns null when no row could be created; the camera is not started in that
    	  // case.
    	  mPhotoVideoUri =  getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
    	  if (mPhotoVideoUri == null) {
    		  myShowDialog(DIALOG_SDCARD_ERROR);
    		  return;
    	  }
      } catch(Exception e) {
    	  // Each failure path here shows the SD card error dialog and returns before the camera
    	  // intent is built.
    	  try {
    			e.printStackTrace();
    			myShowDialog(DIALOG_SDCARD_ERROR);
    			return;    		  
    	  } catch(Exception e2) {
    			e2.printStackTrace();
    			myShowDialog(DIALOG_SDCARD_ERROR);
    			return;
    		  
    	  }
      }
      Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);	

      // EXTRA_OUTPUT makes the camera write the full image into the pre-created row instead of
      // returning a small bitmap.
      i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoVideoUri);
      startActivityForResult(i,ACTIVITY_GET_PICTURE);
      
  }
  
  
	/**
	 * Deletes zero-byte files in a fixed camera folder; list returns null when the path is not a
	 * readable directory, and that case is only logged.
	 */
	protected void cleanUpEmtpyFilesOnAcerK1() {
		File dir = new File("/sdcard/DCIM/Camera");
		if (dir.exists()) {
			String[] children  = dir.list();
			
			if (children == null) {
			    // Either dir does not exist or is not a directory
				Log.i(TAG," "+dir.getAbsolutePath()+"  has no children  exist: "+dir.exists());
			} else {
			    for (int i=0; i<children.length; i++) {
			    	File thefile = new File(dir.getAbsolutePath()+"/"+children[i]);
			    	// Only zero-length files are removed; all other files in the folder stay.
			    	if (thefile.length() == 0) {
			    		try {
			    			 thefile.delete();
			 			} catch (Exception e) {}
			    	}
			    }
			}				
		}
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // Only resultCode is checked; on success the caller receives the row's Uri as the result
      // intent's data, since the camera wrote the image there.
      if (resultCode == RESULT_OK) {
    	  Intent myintent=new Intent();
    	  myintent.setData(mPhotoVideoUri);
    	  setResult(RESULT_OK, myintent);
      } else {
    	  Log.i(TAG,"Cancelled camera - removing "+mPhotoVideoUri);
    	  try {
    		  // Removes the empty row created in onCreate so a cancelled capture leaves no blank
    		  // entry; any error, including one from a null Uri, is ignored.
    		  getContentResolver().delete(mPhotoVideoUri, null, null);
    	  } catch (Exception e) {	}

    	  setResult(RESULT_CANCELED);
      }
      finish(); 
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
	            // Finishing without setResult leaves the caller with RESULT_CANCELED.
	            public void onClick(DialogInterface dialog, int whichButton) {
	                finish();
	            }
	        })
	        .create();
	    	break;	    	
	    default:
	    	// Unknown ids produce no dialog.
	    	dialog = null;
	    	break;
	    }
	    return dialog;
	}
	
	
	
    /**
     * Wraps showDialog so a failure is logged instead of thrown; onCreate's error paths go through
     * it.
     */
    public void myShowDialog(int id) {
        try{ 
          showDialog(id); 
        } catch (Exception e) {
          Log.i(TAG,"Show dialog failed "+id);
        }
      }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// Stores the Uri so onActivityResult still knows the row after the activity is recreated
    	// while the camera is in front.
    	outState.putParcelable("photoVideoUri", mPhotoVideoUri);
    }

    @Override
    public void onStart()
    {
    	super.onStart();
    	// The Flurry session opened here and closed in onStop spans the time the activity is
    	// visible.
    	FlurryAgent.onStartSession(this, GalvibexCustomization.FLURRY_APP_KEY);

    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }
    
}
