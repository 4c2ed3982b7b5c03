/*
 * Launches the platform speech recognizer and finishes after it returns. If no activity handles
 * ACTION_RECOGNIZE_SPEECH, it shows a toast and finishes straight away. Each recognized phrase is
 * logged; no result is set for the caller.
 */
package com.torviren;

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
	
	Context context;
	public GalvibexPreferences prefs ;
	public final String TAG = "PluginSpeech";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getBaseContext();
		prefs = new GalvibexPreferences(this);
		
		  PackageManager pm = getPackageManager();
		  List<ResolveInfo> activities = pm.queryIntentActivities(
		    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		  // Checking for a matching activity first avoids startActivityForResult failing when no
		  // recognizer is installed.
		  if (activities.size() != 0) {
			  
			    Intent recognizer = new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

				startActivityForResult(recognizer, 0);				
			  
		  } else {
		    Toast.makeText(this, "Recognizer not present",
		      Toast.LENGTH_LONG).show();
		    finish();
		  }
	
	}

	protected void onActivityResult(int requestCode,
			int resultCode, Intent intent) {
		// a cancelled recognition returns no data
		if(intent != null && intent.getExtras() != null) {
			ArrayList<String> thingsYouSaid = intent.getExtras().getStringArrayList(RecognizerIntent.EXTRA_RESULTS);
			if(thingsYouSaid != null)
				for(String said : thingsYouSaid)
					 Log.i(TAG, "Result: "+said);
		}
		
		// finish runs even when the data was null or empty, so a cancelled recognition still
		// closes the activity.
		finish();
	}

	public void myShowDialog(int id) {
		// Any failure in showDialog is logged and swallowed instead of being thrown to the caller.
		try {
			showDialog(id);
		} catch(Exception ex) {
			Log.i(TAG, "Show dialog failed "+id);
		}
	}
	

	
}
