/*
 * Returns the master auto-sync flag from SyncStatusDetector, or true if loading that class throws
 * VerifyError.
 */
package com.galvibex.service;

public class SyncStatusCompatibilityWrapper {

	public static boolean getMasterSyncAutomaticallyCompatible() {
		boolean result = true;
		try {
			result = SyncStatusDetector.getMasterSyncAutomatically();
		} catch (VerifyError e) {
			e.printStackTrace();
		}

		return result;
	}

}
