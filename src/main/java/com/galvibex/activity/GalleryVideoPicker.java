/*
 * Opens the system chooser for any video content as soon as it is created and hands the pick back
 * to its caller. It uses the get_picture title and request code 1. onActivityResult returns an OK
 * result's intent as this activity's result, or reports cancellation, and finishes either way.
 * onStart and onStop open and close an analytics session.
 */
package com.galvibex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvibex.R;
import com.galvibex.GalvibexCustomization;
import com.galvibex.net.api.AnalyticsHelper;

public class GalleryVideoPicker extends Activity
{
    Context baseContext;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {        
        if (resultCode == RESULT_OK) {
            // return data back to activity
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
  
        baseContext = getBaseContext();
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent, getText(R.string.get_picture)),1); 
        //then wait for result...
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHelper.startSession(this, GalvibexCustomization.FLURRY_APP_KEY);
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsHelper.endSession(this);
    }
}
