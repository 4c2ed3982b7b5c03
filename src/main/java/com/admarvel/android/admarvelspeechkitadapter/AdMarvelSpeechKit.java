/*
 * Holds one shared instance that stores SpeechKit credentials and passes them to a
 * NuanceSpeechKit. Callers first call authorize to store the app id, key, server and port, then
 * initializeSpeechKit, which hands those values and a listener to the speech kit and records the
 * banner and site ids that logEvent later sends with the network id.
 */
package com.admarvel.android.admarvelspeechkitadapter;

import android.content.Context;

public class AdMarvelSpeechKit {
	public final static int SDK_VERSION = 1;
	public final static int INVALID_AD_ID = -1;
	
	private static final String adNetworkId = "admarvel";
	private String bannerId;
	private String siteId;

	private byte[] appKey = null;
	private String server = null;
	private int port = -1;
	private String speechKitAppId = null;
	private NuanceSpeechKit speechKit = new NuanceSpeechKit();
	

	public void logEvent() {
		if(adNetworkId != null && speechKit != null) {
			speechKit.logEvent(adNetworkId, siteId, bannerId);
		}	
	}

   /**
    * Package-private; getInstance returns the instance built lazily by SingletonHolder.
    */
   AdMarvelSpeechKit() {
   }

    /**
     * SingletonHolder is loaded on the first execution of getInstance() 
     * or the first access to SingletonHolder.INSTANCE, not before.
     */
    private static class SingletonHolder { 
		private static final AdMarvelSpeechKit INSTANCE = new AdMarvelSpeechKit();
    }
    
    public static AdMarvelSpeechKit getInstance() {
		return SingletonHolder.INSTANCE;
    }
    
	public NuanceSpeechKit getSpeechKit() {
		return speechKit;
	}
    
	public void authorize(String speechKitAppID, String appKey, String server, int port) {
		this.speechKitAppId = speechKitAppID;
		// The key arrives as hex text, two characters per byte.
		this.appKey = hexStringToBytes(appKey);
		this.server = server;
		this.port = port;
	}
	
	public void authorize(String speechKitAppID, byte[] appKey, String server, int port) {
		this.speechKitAppId = speechKitAppID;
		this.appKey = appKey;
		this.server = server;
		this.port = port;
	}
	
	public void initializeSpeechKit(Speech callingActivity, Context context, String bannerId, String siteId) {
		if(speechKit != null) {
			speechKit.setSpeechKitListener(callingActivity);
			// Uses the values stored by authorize; if authorize was never called, nulls and port
			// -1 are passed.
			speechKit.initialize(speechKitAppId, server, port, appKey, context);
			this.bannerId = bannerId;
			this.siteId = siteId;
		}
	}

	private byte[] hexStringToBytes(String s) {
		byte[] ret = new byte[s.length() / 2];
		for(int i=0; i< s.length(); i+=2){
			// For "0aff" this gives 10, then 255, which is stored as byte -1; an odd-length string
			// makes the last substring throw.
			int r = Integer.parseInt(s.substring(i,i+2),16);
			ret[i/2] = (byte) r;
		}
		return ret;
    }
}
