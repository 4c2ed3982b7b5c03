package com.galvibex.service;

import android.content.ContentResolver;

/**
 * This is a wrapper class to safely check MasterEnabled Status.
 * Kept separate so a VerifyError on platforms lacking the call can be caught by the caller.
 */
public class SyncStatusDetector {

	
	/**
	 * Holds only the platform call, so a failed verification affects nothing else.
	 */
	public static boolean getMasterSyncAutomatically(){
		return ContentResolver.getMasterSyncAutomatically();
		
	}
}
