/*
 * Task-to-UI callbacks like IUIInteractionListener, with getTxt instead of getText, no runOnUI,
 * and two timeline callbacks; UIBackgroundTask keeps the instance passed to its execute overload
 * for subclasses.
 */
package com.galvibex.net.legacytasks.base;

/**
 *
 * interface for communication between tasks and UI
 *
 */
public interface UIInteractionListener {
	CharSequence getTxt(int resourceID);
	void showMessage(int index, String message);
	void showErrorDialog(int title, int message, String submessage);
	void showLoadingBar(int resourceId, String message );
	void hideLoadingBar();
	void showModalLoadingDialog(int resourceId, String message);
	void hideModalLoadingDialog();
	void updateLoadingBarProgress(int progress);
	void redrawTimeline();
	void updateTimeline();
}
