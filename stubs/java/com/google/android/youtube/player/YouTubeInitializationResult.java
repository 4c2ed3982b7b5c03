/*
 * Plain stand-in for the YouTube Android Player API's YouTubeInitializationResult
 * (com.google.android.youtube.player), written from the app's callers. The stand-in player fails
 * to initialise only without a developer key.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    INVALID_API_KEY
}
