/*
 * Carries out the choice made in the attachments dialog for one tapped media view, taking the
 * fragment and media model from the MediaClickListener that created it.
 */
package com.galvibex.fragments;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class AttachmentActionCallback implements Handler.Callback {

    final MediaClickListener listener;
    final View view;

    @Override
    public boolean handleMessage(Message msg) {
        // arg2 is checked first, so a message with both arg1 and arg2 equal to 1 only deletes the
        // attachment; returning true marks every message as handled.
        if (msg.arg2 == 1) {
            SingleDirectMessageFragment.deleteAttachment2(listener.fragment, view);
        } else if (msg.arg1 == 1) {
            // The upload is cancelled before the media is removed, and the UploadedMediaCallback
            // then re-uploads the image.
            SingleDirectMessageFragment.cancelMediaUpload2(listener.fragment);
            SingleDirectMessageFragment.removeMediaIfAlreadyUploadedStatic(listener.fragment, listener.model,
                    new UploadedMediaCallback(this));
        }
        return true;
    }

    AttachmentActionCallback(MediaClickListener mediaclicklistener, View view1) {
        listener = mediaclicklistener;
        view = view1;
    }
}
