/*
 * Runs after uploaded media is removed: it resets the model's upload state and queues a fresh
 * upload.
 */
package com.galvibex.fragments;

import android.os.Handler;
import android.os.Message;

class UploadedMediaCallback implements Handler.Callback {

    final AttachmentActionCallback parent;

    @Override
    public boolean handleMessage(Message message) {
        // A sent model's URL is dropped from the fragment's uploaded list, so the stale upload is
        // not reused.
        if (parent.listener.model.isSent()) {
            if (SingleDirectMessageFragment.getUploadedUrls(parent.listener.fragment).contains(parent.listener.model.getUploadedUrl())) {
                SingleDirectMessageFragment.getUploadedUrls(parent.listener.fragment).remove(parent.listener.model.getUploadedUrl());
            }
            parent.listener.model.setIsSent(false);
        }
        // With no handler the re-upload is skipped, but the message is still reported as handled.
        if (parent.listener.fragment.handler != null)
            parent.listener.fragment.handler.post(new UploadImageRunnable(this));
        return true;
    }

    UploadedMediaCallback(AttachmentActionCallback attachmentactioncallback) {
        parent = attachmentactioncallback;
    }
}
