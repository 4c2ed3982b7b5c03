/*
 * Launches the platform speech recognizer when one is installed, logs each recognized result, and
 * then finishes without returning anything to its caller.
 */
package com.galvibex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PluginSpeech extends Activity {
	public final String TAG = "PluginSpeech";
	Context context;
	public GalvibexPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getBaseContext();
		prefs = new GalvibexPreferences(this);
		
		PackageManager pm = getPackageManager();
		
		// Lists activities that can handle the recognize-speech intent; starting it with none
		// installed would throw, so an empty list ends in a toast and finish instead.
		List<ResolveInfo> activities = pm.queryIntentActivities(
	           new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		  	
		if (activities.size() != 0) {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			
			// Request code 0 is not checked on return; onActivityResult handles every result the
			// same way.
			startActivityForResult(intent, 0);
		} else {
			Toast.makeText(this, "Recognizer not present", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	protected void onActivityResult(
			int requestCode, int resultCode, 
			Intent data) {
		// a cancelled recognizer returns no data
		if (data != null && data.getExtras() != null) {
			ArrayList<String> words =
					data.getExtras().
					getStringArrayList(RecognizerIntent.EXTRA_RESULTS);
			// The extras may lack the results list, so null is checked before iterating.
			if (words != null) {
				for (String word : words) {
					Log.i(TAG, "Result: " + word);
				}
			}
		}
		/* The array "words" now contains the recognized words */
		
		finish();
	}
	
    /**
     * Wraps showDialog so a failure is logged with the dialog id instead of thrown.
     */
    public void myShowDialog(int id) {
        try{ 
          showDialog(id); 
        } catch (Exception e) {
          Log.i(TAG,"Show dialog failed "+id);
        }
      }
}
