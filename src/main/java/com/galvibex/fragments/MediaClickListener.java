/*
 * Handles taps on an attached media view whose tag holds a SendTweet.MediaModel by choosing
 * between a simple remove dialog and the full attachments dialog.
 */
package com.galvibex.fragments;

import android.view.View;

import com.galvibex.SendTweet;
import com.galvibex.net.api.image.NativeImage;
import com.galvibex.image.PhotoProvider;

class MediaClickListener implements View.OnClickListener {

    final SingleDirectMessageFragment fragment;
    final SendTweet.MediaModel model;

    @Override
    public void onClick(View view) {
        Object obj = view.getTag();
        if (obj != null && obj instanceof SendTweet.MediaModel) {
            SendTweet.MediaModel mediamodel = (SendTweet.MediaModel) obj;
            PhotoProvider provider = fragment.photoProvider;
            // Because && binds tighter than ||, an origin model always gets the remove dialog, and
            // otherwise only filters disabled together with a NativeImage provider does.
            if (mediamodel.isOrigin() || !fragment.filterSettings.isFiltersEnabled()
                    && provider != null && (provider instanceof NativeImage)) {
                SingleDirectMessageFragment.showRemoveMediaDialogStatic(fragment, view);
            } else {
                // The callback gets this listener's constructor model, not the tag's model, so
                // later steps act on that model.
                SingleDirectMessageFragment.showAttachmentsDialogStatic(fragment, mediamodel, new AttachmentActionCallback(this, view));
            }
        }
    }

    MediaClickListener(SingleDirectMessageFragment fragment, SendTweet.MediaModel mediamodel) {
        this.fragment = fragment;
        model = mediamodel;
    }
}
