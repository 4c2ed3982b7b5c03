/*
 * Posted after an attachment's uploaded media is cleared, to upload the model's image again.
 */
package com.galvibex.fragments;

import com.galvibex.dialog.AttachedMediaDialog;

class UploadImageRunnable implements Runnable {

    final UploadedMediaCallback callback;

    @Override
    public void run() {
        String s = AttachedMediaDialog.extractImagePath(callback.parent.listener.model);
        SingleDirectMessageFragment singledirectmessagefragment = callback.parent.listener.fragment;
        // Uses the fragment's selected account and the current text of its sent panel, passing
        // true as the last argument.
        singledirectmessagefragment.uploadImage(SingleDirectMessageFragment.getSelectedAccountFrom(singledirectmessagefragment), s, SingleDirectMessageFragment.getSentPanel(callback.parent.listener.fragment).getMessageText(), true);
    }

    UploadImageRunnable(UploadedMediaCallback uploadedmediacallback) {
        callback = uploadedmediacallback;
    }
}
