/*
 * Starts a background streaming service, binds to it, and then starts or stops a stream for each
 * cached account according to a preference. run() starts the service and binds through a
 * connector; connecting triggers the account check, and disconnecting rechecks and then unbinds.
 * The shared connector field guards every start or stop call, which is locked on while the bound
 * service is used. stop() unbinds only if run() created a connector.
 */
package com.galvibex.service;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galvibex.UberSocialApplication;
import com.galvibex.helper.UberSocialPreferences;
import com.galvibex.model.twitter.TwitterAccount;
import com.solronex.helper.UCLogger;

import java.util.List;

public class StreamingServiceRunner {
	
	
	final String logTag = "StremingServiceRunner";
	
	private StreamingService.StreamingServiceConnector connector;

	/**
	 * Returns early when streaming is retired or no accounts are cached. Otherwise the
	 * useStreamingOnWifi preference alone picks start or stop for each account. A RemoteException
	 * for one account is printed and the loop moves on to the next.
	 */
	private void checkStreamingAccounts() {
		UberSocialApplication application = UberSocialApplication.getApp();
		UberSocialPreferences prefs = application.getPrefs();
		if(prefs.isStreamingRetired()) return;

		List<TwitterAccount> streamingAccounts = application.getCachedApi().getAccounts();
		if(streamingAccounts == null || streamingAccounts.isEmpty()) return;
		for (TwitterAccount account : streamingAccounts) {
			if (prefs.useStreamingOnWifi()) {
				try {
					startAccountStream(account);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				try {
					stopAccountStream(account);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected void startAccountStream(TwitterAccount account) throws RemoteException {
		UCLogger.d(logTag, "Starting straming for " + account.getUsername());

		// Before onServiceConnected fires, or if run() never built a connector, the call only logs
		// and returns.
		if (connector == null || !connector.isServiceCreated()) {
			UCLogger.d(logTag, "Service not bound yet!" + connector);
			return;
		}

		synchronized (connector){
			// Checking first keeps an already active stream from being started twice; the check
			// and the start share the connector lock.
			if (!connector.getBoundService().isStreamingActive(account)) {
				connector.getBoundService().startStreaming(account);
				UCLogger.d(logTag,"Refreshing timeline since streaming was down");
			} else {
				UCLogger.d(logTag,"no need to refresh or start a stream as it is already started");
			}
		}
	}

	protected void stopAccountStream(TwitterAccount account) throws RemoteException{
		UCLogger.d(logTag, "Closing stream for "+account.getUsername());
		if(connector == null || !connector.isServiceCreated()){
			UCLogger.d(logTag, "Service not bound yet!");
			return;
		}
		synchronized (connector) {
			connector.getBoundService().stopStreaming(account);
		}
	}

	/**
	 * Runs on disconnect. The recheck does nothing while the connector reports the service not
	 * created. connector is not null-checked because, within this class, only the listener
	 * installed in run() calls this.
	 */
	protected void resetStreaming() {
		checkStreamingAccounts();
		connector.doUnbindService();
	}

	public void run() {
		UberSocialApplication application = UberSocialApplication.getApp();
		//currently active
		if (!application.getPrefs().isStreamingRetired()) {
			Log.i(logTag, "::onReceive ++++++++++++++ Launching Galvibex Service - start bg Streaming +++++++++++++");
			// The service is started before binding, so it keeps running after this binding is
			// dropped.
			application.startService(new Intent(application, StreamingService.class));

			connector = new StreamingService.StreamingServiceConnector(new StreamingService.StreamingServiceConnector.OnConnectionChangedListener() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					checkStreamingAccounts();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					resetStreaming();
				}
			});
			connector.doBindService();
		}
	}

	/**
	 * Does nothing when run() skipped creating a connector, for example because streaming was
	 * retired.
	 */
	public void stop() {
		if (connector!=null){
			connector.doUnbindService();
		}
	}
}
