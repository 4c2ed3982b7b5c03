/*
 * Callbacks that let a background task reach the UI: fetch resource text, show messages and error
 * dialogs, drive a loading bar or modal loading dialog, and pass a Runnable to runOnUI.
 */
package com.galvibex.net.legacytasks.base;

/**
 * interface for communication between tasks and UI
 */
public interface IUIInteractionListener {
	public CharSequence getText(int resourceID);
	public void showMessage(int index, String message);
	public void showErrorDialog(int title, int message, String submessage);
	public void showLoadingBar(int resourceId, String message );
	public void hideLoadingBar();
	public void showModalLoadingDialog(int resourceId, String message);
	public void hideModalLoadingDialog();
	public void updateLoadingBarProgress(int progress);

	public void runOnUI(Runnable action);
}
