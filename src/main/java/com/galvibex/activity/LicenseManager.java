/*
 * Decides whether the user holds a premium license and shows the outcome in two status rows with
 * icons, plus an explanation text and optional buy and enter-key buttons. onCreate binds the
 * layout and button handlers. onStart may take a key from the launching intent's data, closes the
 * screen when no telephony device id is available, and otherwise chooses between app-store
 * detection, verifying a stored key, or offering the buy and enter-key buttons.
 * LicenseVerifierTask posts the key and device id to a server off the UI thread and maps the text
 * reply to UI state, enabling premium on success. The enter-key dialog saves a new key and starts
 * the same task.
 */
package com.galvibex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvibex.misc.TwitterApiPlus;
import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.R;
import com.galvibex.UberSocialActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class LicenseManager extends UberSocialActivity{
		
	TextView textLine1;
	TextView textLine2;
	ImageView imageLine1;
	ImageView imageLine2;
	Button  verifyButton;
	Button  buyButton;
	Button  dismissButton;
	TextView explainText;
	/**
	 * Filled by isAppStoreInstalled from the first column of the app store's user row; stays null
	 * until such a row is read.
	 */
	String and_appstore_username = null;
	/**
	 * Set in onStart from TelephonyManager and sent with every verification, so onStart must have
	 * run before the dialog's OK handler builds a License.
	 */
	String deviceId;
	final String     TAG = "LicenseManager";
	final String AND_APP_STORE_APPID="YOUR_APP_ID";
	final String AND_APP_STORE_API_KEY = "YOUR_API_KEY";
	/**
	 * Dialog id passed to myShowDialog and matched in onCreateDialog to build the key-entry
	 * dialog.
	 */
	final int DIALOG_ENTER_LICENSEKEY = 1001;
		
		@Override
		public void onCreate(Bundle icicle) {
			super.onCreate(icicle);
			setContentView(R.layout.dialog_license_check);
			setTitle(R.string.app_title);

			/* init layout items */
			textLine1 = (TextView)  findViewById(R.id.text1);
			textLine2 = (TextView)  findViewById(R.id.text2);
			imageLine1 = (ImageView) findViewById(R.id.image1);
			imageLine2 = (ImageView) findViewById(R.id.image2);
			explainText = (TextView) findViewById(R.id.explaination);
			dismissButton = (Button) findViewById(R.id.cancel);
			buyButton      = (Button) findViewById(R.id.buy_pro);
			verifyButton   = (Button) findViewById(R.id.check_license);
			activityText = (TextView) findViewById(R.id.progresstext);
			
			// Both buttons start hidden; onStart and onPostExecute reveal them only on the paths
			// where no usable license was found.
			buyButton.setVisibility(View.GONE);
			verifyButton.setVisibility(View.GONE);
			
			verifyButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					myShowDialog(DIALOG_ENTER_LICENSEKEY);
				}
			});
			
			dismissButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					finish();
				}
			});
			
			buyButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
			          Context context = getBaseContext();

			          String url = "http://vendor.example/buy/";

			          Intent intent = new Intent(Intent.ACTION_VIEW,
			                  Uri.parse(url));
			          // The intent is started from the base context rather than the activity,
			          // which requires FLAG_ACTIVITY_NEW_TASK.
			          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			          // The browser application id extra lets the browser reuse one window for
			          // links from this package.
			          intent.putExtra("com.android.browser.application_id", context.getPackageName());
			          context.startActivity(intent);
				}
			});
		}
		
		@Override
		public void onStart(){	
			super.onStart();
		
			try{
				// When opened through a URI, its URL-decoded query becomes the stored key; a
				// launch without data throws here and the empty catch keeps whatever key was
				// stored before.
				Uri data = getIntent().getData();
				application.getPrefs().setLicenseKey(URLDecoder.decode(data.getQuery()));
				Toast.makeText(this,  "License: " + application.getPrefs().getLicenseKey(), Toast.LENGTH_LONG).show();
			}catch(Exception e){
			}
			
			/* verify device installed (not emulator) */
			TelephonyManager tm = null;
			try{
				tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			}catch(Exception e){
				tm=null;
			}
			
			/* if no IMEI or phone non-phone */
			if (tm == null || tm.getDeviceId() == null)
			{
				/* Application  Installed On An Emulator */
				Toast.makeText(this, "This application will not run on the Emulator", Toast.LENGTH_LONG).show();
				finish();
			}else{
				deviceId = tm.getDeviceId();

				// Row one defaults to "not found" before the branches choose its final state.
				imageLine1.setImageResource(R.drawable.license_fail);
				textLine1.setText(R.string.app_andappstore_not_found);
				// No stored key with the app store present only marks row one as found and starts
				// no verification; a stored key is verified asynchronously; otherwise the buy and
				// enter-key buttons appear.
				if (application.getPrefs().getLicenseKey() == null && isAppStoreInstalled()){
					/* App Store Found  AND There is no license key */
					textLine1.setText(R.string.app_andappstore_found);
					imageLine1.setImageResource(R.drawable.license_ok);
				}else if(application.getPrefs().getLicenseKey() != null){
					textLine1.setText(R.string.app_license_key_found);
					imageLine1.setImageResource(R.drawable.license_ok);
					
					License myLicense = new License();
					myLicense.license = application.getPrefs().getLicenseKey();
					myLicense.deviceid = deviceId;
					
					/* verify the current key */
					(new LicenseVerifierTask()).execute(myLicense);
					
				}else{
					/* App Store Not Found (all chances are failed, show buy button ) */
					textLine1.setText(R.string.app_license_key_not_found);
					imageLine1.setImageResource(R.drawable.license_fail);
					explainText.setText(R.string.app_explain_no_key_no_appstore);
					buyButton.setVisibility(View.VISIBLE);
					verifyButton.setVisibility(View.VISIBLE);	
				}
			}		
		}

		/**
		 * Takes a License, reports Integer progress and yields the server's reply string, or null,
		 * for onPostExecute.
		 */
		private class LicenseVerifierTask extends AsyncTask<License, Integer, String> 
		{
			@Override
			
			/* runs on a background thread; retries the request up to 5 times while the answer is empty */
			protected String doInBackground(License... myLicense) 
			{	
				String outcome;
				// Progress values are published but onProgressUpdate ignores them.
				publishProgress(5);
				Map<String, String> vars = TwitterApiWrapper.asMap(	"key",myLicense[0].license,"deviceid",myLicense[0].deviceid);
				int count = 0;
				do{
					// A zero-length reply counts as a failed attempt, for at most five calls; e.g.
					// three empty replies followed by LICENSE_OK return after the fourth call.
					outcome = TwitterApiPlus.getInstance().getTwitterApi().apiPost("https://api.vendor.example/l/", false,vars,null);
					count++;
				}while( outcome.length() == 0 && count < 5);
				publishProgress(100);
				return outcome;
			}

			
			/* runs on the UI thread */
			@Override
			protected void onProgressUpdate(Integer... progress) 
			{
				
			}

			@Override
			protected void onPreExecute() 
			{
				// Shown before doInBackground starts and hidden again in onPostExecute whatever
				// the outcome.
				activityText.setText(R.string.app_verifiying);

			}

			@Override
			protected void onPostExecute(String result) 
			{
				activityText.setVisibility(View.GONE);
				
				// A null reply is shown as a connection failure on row one rather than as a
				// license result.
				if(result == null)
				{
					textLine1.setText(R.string.app_connection_failed); 
					imageLine1.setImageResource(R.drawable.license_fail);
					explainText.setText(R.string.app_explain_no_connection);
				}else if(result.equals("INVALID_LICENSE")){
					textLine2.setText(R.string.app_license_invalid); 
					imageLine2.setImageResource(R.drawable.license_fail);
					explainText.setText(R.string.app_explain_no_key_no_appstore);
					buyButton.setVisibility(View.VISIBLE);
					verifyButton.setVisibility(View.VISIBLE);
				}else if(result.equals("TOO_MANY_ACTIVATIONS")){
					textLine2.setText(R.string.app_license_too_many); 
					imageLine2.setImageResource(R.drawable.license_fail);
					explainText.setText(R.string.app_explain_too_many);
					buyButton.setVisibility(View.VISIBLE);	
					verifyButton.setVisibility(View.VISIBLE);
				}else if(result.equals("LICENSE_OK")){
					// Only the buy button is hidden here; the enter-key button keeps its current
					// visibility.
					buyButton.setVisibility(View.GONE);
					textLine2.setText(R.string.app_license_valid); 
					imageLine2.setImageResource(R.drawable.license_ok);
					explainText.setText(R.string.app_license_explain_valid);
					// Persists the premium flag in prefs so it is kept beyond this screen.
					application.getPrefs().setEnablePremium(true);
				}else{
					// Any reply other than null and the three known codes, including an empty
					// string left after five empty attempts, throws an unchecked exception on the
					// UI thread.
					throw new RuntimeException("Unhandled License Manager Response: " + result);
				}				
			}		
	}
		
	/**
	 * Pairs the key with the device id as the single argument handed to LicenseVerifierTask.
	 */
	static class License
	{
		String license;
		String deviceid;
	}
		
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i( TAG, "TwidroydClient.onCreateDialog: "+id);
		// The superclass builds its own dialogs first; only a null from it falls through to the
		// license dialog, and any other id returns null.
		Dialog d = super.onCreateDialog(id);
		if (d != null){
			return d;
		}
		switch (id) {
			case DIALOG_ENTER_LICENSEKEY:{
				/* dialog with a text field for entering the license key */
				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(R.layout.simple_text_entry, null);
				EditText e = (EditText)textEntryView.findViewById(R.id.text_edit);
				// Pre-fills the current key; a null key leaves the field empty.
				e.setText(application.getPrefs().getLicenseKey());
				return new AlertDialog.Builder(LicenseManager.this)
					.setIcon(R.drawable.appicon_ut)
					.setTitle(R.string.dialog_label_license_key_enter)
					.setView(textEntryView)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Re-reads the field from the inflated view captured as final, so the
							// typed text is what gets saved.
							EditText e = (EditText)textEntryView.findViewById(R.id.text_edit);
							// The key is saved before verification, so a key the server later
							// rejects stays stored.
							application.getPrefs().setLicenseKey(e.getText().toString());
							
							License myLicense = new License();
							myLicense.license = application.getPrefs().getLicenseKey();
							myLicense.deviceid = deviceId;
							
							// Clears row two and the explanation so an earlier result is not shown
							// while the new verification runs.
							textLine1.setText(R.string.app_license_key_found);
							imageLine1.setImageResource(R.drawable.license_ok);
							textLine2.setText(null);
							imageLine2.setImageBitmap(null);
							explainText.setText("");

							(new LicenseVerifierTask()).execute(myLicense);
						}
					})
					.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();
			}
		}
		return null;
	}	
		

	
	/**
	 * Returns true only when the app store's user provider returns at least one row, caching its
	 * first column; a null cursor or an empty result gives false.
	 */
	public boolean isAppStoreInstalled(){		
		ContentResolver cr = getContentResolver();
		Cursor curs = cr.query(Uri.parse("content://com.andappstore.client/user"), null, null, null, null);
			if (curs == null) 
			{
			    Log.i(TAG, "AppStore cursor is null");
			    return false;
			}
			try
			{
				Log.i(TAG, "AppStore cursor is NOT null");
			    if(curs.moveToFirst()){
			    	and_appstore_username = curs.getString(0);
			    	return true;
			    }
					    
			    Log.i(TAG, "AndAppStore username: "+ and_appstore_username);

			    // With no row read the name keeps its previous value; null or the literal text
			    // "null" marks the app store as not set up on row one.
			    if(and_appstore_username == null || and_appstore_username.equals("null")){
		    		textLine1.setText(R.string.app_and_appstore_not_setup);
			    }
			    return false;
			 }
			finally
			{
			    // Runs on every exit from the try, including the early true return, so the cursor
			    // is always closed once obtained.
			    curs.close();
			}
	}
	
	public boolean isValidPurchase(String result) throws NoSuchAlgorithmException, UnsupportedEncodingException{
		// Null or empty replies are rejected before any hashing.
		if (result == null || result.length() == 0)
			return false;
		
		Log.i(TAG, "Server: " + result);
		
		/* calc sha1 based on secret api key */
		MessageDigest md = MessageDigest.getInstance("SHA1");
		// SHA-1 digest of the UTF-8 API key bytes, turned into a String with the platform default
		// charset, which the reply must equal exactly.
		String localhash =new String(md.digest(AND_APP_STORE_API_KEY.getBytes("UTF-8")));
									   
		if(result.equals(localhash))
			return true;
		
		return false;
	}

	@Override
	public void populateTitleBarDescription() {
		
	}
}
