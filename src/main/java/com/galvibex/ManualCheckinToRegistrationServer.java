/*
 * Runs a single check-in as soon as this screen opens, then shows a toast with the outcome and
 * closes itself. A background thread calls the check-in service with the cached API and settings;
 * the result listener stores the success flag in settings. The thread then saves settings and
 * posts the toast and finish to the main thread through a Handler. The Cancel button only finishes
 * the activity.
 */
package com.galvibex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.galvibex.tasks.TwidroydCheckInService;

public class ManualCheckinToRegistrationServer extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created in onCreate, so it is tied to the main thread's looper; posted runnables run on
		// the UI thread, where Toast and finish must be called.
		final Handler handler = new Handler();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_clearcache);

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final UberSocialApplication app = UberSocialApplication.getInstance(this);

		new Thread(new Runnable() {
			public void run() {

				try {
					// The network call runs here, on the worker thread, so the UI thread is not
					// blocked while it waits.
					TwidroydCheckInService.checkIn(getBaseContext(), app.getCachedApi(), app.getSettings(),
							new GalvibexClient.ResultListener() {
								@Override
								public void onResult(boolean success) {
									app.getSettings().setCheckedIn(success);
								}
							});

					// Saves the check-in state only after checkIn returns without throwing; on an
					// exception nothing is saved.
					app.getSettings().saveCheckin();

					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(ManualCheckinToRegistrationServer.this, "Checkin complete", Toast.LENGTH_LONG).show();
							finish();
						}
					});

				} catch (VerifyError e) {
					// VerifyError is an Error, not an Exception, so the catch below would not see
					// it; it gets its own message but still closes the screen.
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(ManualCheckinToRegistrationServer.this, "VerifyError: Checkin failed.", Toast.LENGTH_LONG).show();
							finish();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(ManualCheckinToRegistrationServer.this, "Checkin failed.", Toast.LENGTH_LONG).show();
							finish();
						}
					});
				}
			}
		}).start();

	}
}
