/*
 * Shows a YouTube video through a child YouTube player fragment, cueing it for a tap or playing it
 * at once when auto-play is set. onCreateView adds the child fragment and loadMedia initializes it
 * with the application's API key, so onCreateView must run first. The video id is the name of the
 * preview image found for url at the display width, and the listener hears loading finished before
 * initialization starts.
 */
package com.galvibex.fragments.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ImagePreviewHelper;
import com.solronex.helper.UCLogger;

public class YoutubePreviewFragment extends BaseVideoPreviewFragment {


    private static final String TAG = "YoutubePreviewFragment";


    /**
     * Added as a child in onCreateView and initialized in loadMedia.
     */
    YouTubePlayerSupportFragment playerFragment;


    /**
     * When true, the player uses the minimal style and loads the video so it plays at once,
     * instead of cueing it.
     */
    boolean autoPlay = false;


    /**
     * The context and URL arguments are not used; only the listener is set.
     */
    public static BasePreviewFragment instantiate(Context context, String previewUrl,
                                                  OnStateChangedListener stateChangedListener) {
        YoutubePreviewFragment fragment = new YoutubePreviewFragment();
        fragment.setOnStateChangedListener(stateChangedListener);
        return fragment;
    }


    @Override
    protected void loadMedia() {
        Display metrics = getActivity().getWindow().getWindowManager().getDefaultDisplay();
        int width = metrics.getWidth();
        final ImagePreviewHelper.RemoteImage img = ImagePreviewHelper.getPreviewImage(url, width);
        if (getOnStateChangedListener() != null) {
            getOnStateChangedListener().onPreviewLoadFinished(this, url);
        }


        playerFragment.initialize(UberSocialApplication.getApp().getYoutubeApiKey(), new YouTubePlayer.OnInitializedListener() {


            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {


                player.setFullscreenControlFlags(2);

                // A restored player keeps its earlier video and state, so nothing is cued or
                // loaded again.
                if (!wasRestored) {

                    if (autoPlay) {
                        player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
                    }


                    if (!autoPlay) {
                        player.cueVideo(img.getImgName());
                    } else {
                        player.loadVideo(img.getImgName());
                    }


                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                // Failure is only logged, and the fragment stays without a player.
                UCLogger.e(TAG, "YouTube player init fail");
            }
        });


    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.preview_youtube_video, null);


        playerFragment = YouTubePlayerSupportFragment.newInstance();

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.preview_fragment, playerFragment);
        // Allowing state loss lets the child be added even after state was saved, though the
        // transaction may then be lost on restore.
        transaction.commitAllowingStateLoss();

        // Any touch on the root view is reported to the listener as a click; returning false
        // leaves the touch to other handlers.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (stateListener != null) {
                    stateListener.onClicked();
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void loadPreview(String url) {
    }


    @Override
    public void onResume() {

        super.onResume();


    }


    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }


}
