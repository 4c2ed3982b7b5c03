/*
 * Abstract form of the UI callbacks, without a run-on-UI hook, that UIBackgroundTask holds to read
 * text, drive loading bars and dialogs, and show messages or error dialogs.
 */
package com.galvibex.tasks.base;

public abstract class UIInteractionListener {
	public abstract CharSequence getText(int id);
	public abstract void showLoadingBar(int string,String text);
	public abstract void updateLoadingBarProgress(int progress);
	public abstract void hideLoadingBar();
	public abstract void showModalLoadingDialog(int id, String description);
	public abstract void hideModalLoadingDialog();
	
	public abstract void showMessage(int id, String message);
	public abstract void showErrorDialog(int messageDialogAction, int actionButton, String description);

}
