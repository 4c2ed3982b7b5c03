package com.admarvel.android.admarvelspeechkitadapter;

import android.content.Context;
import android.util.Log;

/**
 * Connection settings of the speech recognition service used by speech ads, and their event log.
 * The recognition service itself is outside code that is not rebuilt here.
 */
public class NuanceSpeechKit {
	private static final String TAG = "AdMarvelSpeechKit";

	private Speech listener;
	private String appId;
	private String server;
	private int port;

	public void setSpeechKitListener(Speech listener) {
		this.listener = listener;
	}

	public void initialize(String appId, String server, int port, byte[] appKey, Context context) {
		this.appId = appId;
		this.server = server;
		this.port = port;
		Log.d(TAG, "speech kit " + appId + " at " + server + ":" + port + (appKey == null ? " without app key" : ""));
	}

	public void logEvent(String adNetworkId, String siteId, String bannerId) {
		Log.d(TAG, "event: network " + adNetworkId + ", site " + siteId + ", banner " + bannerId + ", speech kit " + appId);
	}
}
