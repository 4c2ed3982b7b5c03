/*
 * Base for video previews that starts loading media once the view exists, provided that a video
 * entity or a URL was set beforehand. Subclasses implement loadMedia.
 */
package com.galvibex.fragments.preview;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.solronex.model.twitter.VideoEntity;

public abstract class BaseVideoPreviewFragment extends BasePreviewFragment {


    VideoEntity mediaEntity;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Either value is enough, but setting them after onViewCreated does not trigger loading
        // here.
        if (mediaEntity != null||url!=null) {
            loadMedia();
        }
    }

    protected abstract void loadMedia();

    public void setMediaEntity(VideoEntity videoEntity) {
        mediaEntity = videoEntity;
    }
}
