/*
 * Plain stand-in for the YouTube Android Player API's YouTubePlayer
 * (com.google.android.youtube.player), written from the app's callers: a player, its provider,
 * the initialisation callbacks and the player styles. The stand-in plays nothing (see
 * YouTubePlayerSupportFragment).
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    enum PlayerStyle {
        DEFAULT,
        MINIMAL
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    void setFullscreenControlFlags(int controlFlags);

    void setPlayerStyle(PlayerStyle style);

    void cueVideo(String videoId);

    void loadVideo(String videoId);
}
