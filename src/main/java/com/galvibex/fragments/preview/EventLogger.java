package com.galvibex.fragments.preview;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.solronex.helper.UCLogger;

import java.io.IOException;

/**
 * Logs what the video preview's player and media sources report: state changes, errors, the
 * tracks chosen per renderer and failed loads. VideoPreviewFragment adds it to the player and to
 * each media source it builds.
 */
public class EventLogger implements Player.EventListener, MediaSourceEventListener {

    private static final String TAG = "EventLogger";

    private final MappingTrackSelector trackSelector;

    public EventLogger(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        UCLogger.d(TAG, "state [" + playWhenReady + ", " + getStateString(playbackState) + "]");
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        UCLogger.d(TAG, "positionDiscontinuity [" + reason + "]");
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        UCLogger.e(TAG, "playerFailed [" + error + ", cause " + error.getCause() + "]");
    }

    /**
     * One line per renderer: its name, how many track groups it was offered and the format it
     * plays, if any.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            UCLogger.d(TAG, "tracks []");
            return;
        }
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            TrackSelection selection = i < trackSelections.length ? trackSelections.get(i) : null;
            String format = selection != null && selection.length() > 0
                    ? Format.toLogString(selection.getFormat(0)) : "none";
            UCLogger.d(TAG, "renderer " + mappedTrackInfo.getRendererName(i) + ": "
                    + mappedTrackInfo.getTrackGroups(i).length + " groups, playing " + format);
        }
    }

    @Override
    public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                            IOException error, boolean wasCanceled) {
        UCLogger.e(TAG, "loadError [" + loadEventInfo.uri + ", " + error + "]");
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                          MediaLoadData mediaLoadData) {
        UCLogger.d(TAG, "downstreamFormat [" + Format.toLogString(mediaLoadData.trackFormat) + "]");
    }

    private static String getStateString(int state) {
        switch (state) {
            case Player.STATE_BUFFERING:
                return "B";
            case Player.STATE_ENDED:
                return "E";
            case Player.STATE_IDLE:
                return "I";
            case Player.STATE_READY:
                return "R";
            default:
                return "?";
        }
    }
}
