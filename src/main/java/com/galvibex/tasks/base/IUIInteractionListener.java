/*
 * Declares callbacks a background task can use to read UI text, drive loading bars and modal
 * dialogs, post messages or error dialogs, and run code on the UI thread.
 */
package com.galvibex.tasks.base;

public interface IUIInteractionListener {
    CharSequence getText(int i);
    void showLoadingBar(int msg, String progressText);
	void updateLoadingBarProgress(int progress);
	void hideLoadingBar();
	void showModalLoadingDialog(int loadingMessageRes, String description);
	void hideModalLoadingDialog();
	
	void showMessage(int messageId, String message);
	void showErrorDialog(int errorMessageId, int layoutId, String description);
	void runOnUI(Runnable runnable);
	
	

}
