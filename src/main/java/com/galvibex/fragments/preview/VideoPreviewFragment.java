/*
 * Plays one video preview with ExoPlayer inside a fragment. Unless auto-play is set, a play button
 * and a thumbnail stay on screen until playback starts. loadMedia rebuilds the data source factory
 * and handler and releases any old player; initializePlayer then creates a player and prepares a
 * source that buildMediaSource picks from the URI's extension. The playback position is carried in
 * position across onPause, onResume, saved state and a static field on SingleTweetActivity. Player
 * callbacks rewind and show the controls again at the end or on error, tell the state listener
 * when playback is ready, and toast decoder or track support problems, while the activity window
 * stays awake from attach to detach.
 */
package com.galvibex.fragments.preview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.GlideTools;
import com.galvibex.R;
import com.galvibex.SingleTweetActivity;
import com.galvibex.UberSocialApplication;
import com.galvibex.helper.ImagePreviewHelper;
import com.solronex.model.twitter.MediaEntity;

import java.util.HashMap;
import java.util.List;

/**
 * Implements Player.EventListener so the player reports state, timeline, track and error changes
 * here, and View.OnClickListener for the play button.
 */
public class VideoPreviewFragment extends BaseVideoPreviewFragment implements Player.EventListener, View.OnClickListener {


    /**
     * Built in loadMedia with the shared bandwidth meter and passed to every source type, so
     * loadMedia must run before initializePlayer builds a source.
     */
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * Null when no player exists; releasePlayer clears it and initializePlayer creates a new one
     * only in that case.
     */
    private SimpleExoPlayer player;
    /**
     * Created with the player and read in onTracksChanged to check whether video and audio tracks
     * have a renderer.
     */
    private DefaultTrackSelector trackSelector;
    private EventLogger eventLogger;

    private boolean ignorePause = false;
    private boolean transparentBG = false;
    /**
     * When true, the thumbnail and play button stay hidden and playback starts at once; a touch on
     * the video then stops the player and reports a click instead of showing the controls.
     */
    private boolean mAutoPlay = false;

    /**
     * Holds the single URI built in initializePlayer; onPlayerStateChanged reports its first entry
     * once playback is ready.
     */
    private Uri[] uris;

    /**
     * Set whenever a new player is made and after a playback error, so the next initializePlayer
     * call builds and prepares the media source again.
     */
    private boolean playerNeedsSource;
    /**
     * True when the last window of the current timeline is not dynamic; it decides whether a new
     * player seeks to the saved window and whether prepare keeps the position and state.
     */
    private boolean isTimelineStatic;
    /**
     * Window index and position captured by releasePlayer; the position stays C.TIME_UNSET when
     * that window could not be sought, and the default position is used then.
     */
    private int playerWindow;
    private long playerPosition;

    private Window appWindow;

    /**
     * One meter shared by all instances, handed to the data source factory only when
     * buildDataSourceFactory is asked to measure bandwidth.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    private Button videoBtn;

    private ImageView videoPreview;
    private PlayerView videoView;

    ProgressBar progressBar;

    /**
     * Playback position in milliseconds, kept through pause, resume and recreation; zero means
     * start from the beginning and, without auto-play, makes loadMedia show the thumbnail and play
     * button.
     */
    private long position = 0;

    private boolean readyToPlay = false;

    /**
     * Reusable holder filled by Timeline.getWindow in releasePlayer and onTimelineChanged;
     * loadMedia creates it before it calls releasePlayer.
     */
    private Timeline.Window window;
    /**
     * Handler on the thread that ran loadMedia; media source events reach the event logger through
     * it.
     */
    private Handler mainHandler;


    /**
     * Given to the application's data source factory, so setCookies must be called before
     * loadMedia for the cookies to apply.
     */
    private HashMap<String, String> cookies;

    /**
     * The context and preview URL arguments are not used; only the listener is set, leaving
     * auto-play off and the background opaque.
     */
    public static BasePreviewFragment instantiate(Context context, String previewUrl,
                                                  OnStateChangedListener stateChangedListener) {
        VideoPreviewFragment fragment = new VideoPreviewFragment();
        fragment.setOnStateChangedListener(stateChangedListener);
        return fragment;
    }

    /**
     * Builds a fragment that starts playing as soon as it loads and reports a touch to the
     * listener as a click.
     */
    public static BasePreviewFragment instantiateTransparent(Context context, String previewUrl,
                                                             OnStateChangedListener stateChangedListener) {
        VideoPreviewFragment fragment = new VideoPreviewFragment();
        fragment.setTransparentBG(true);
        fragment.setAutoPlay(true);
        fragment.setOnStateChangedListener(stateChangedListener);
        return fragment;
    }

    /**
     * The application builds the factory from the optional bandwidth meter and the cookie map; the
     * fragment must be attached, since the application comes from getActivity().
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return ((UberSocialApplication) getActivity().getApplication())
                .buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null, cookies);
    }

    /**
     * The type comes from the override extension when one is given, else from the URI's last path
     * segment; for example, a path ending in index.m3u8 selects HLS. DASH and SmoothStreaming use
     * the measuring factory for chunks and a non-measuring one for the manifest. Each source sends
     * events to the event logger on mainHandler, and an unknown type throws IllegalStateException.
     */
    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        int type = Util.inferContentType(!TextUtils.isEmpty(overrideExtension) ? "." + overrideExtension
                : uri.getLastPathSegment());
        switch (type) {
            case C.TYPE_DASH:
                DashMediaSource dashMediaSource = new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(uri);
                dashMediaSource.addEventListener(mainHandler, eventLogger);
                return dashMediaSource;
            case C.TYPE_SS:
                SsMediaSource ssMediaSource = new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)).createMediaSource(uri);
                ssMediaSource.addEventListener(mainHandler, eventLogger);
                return ssMediaSource;
            case C.TYPE_HLS:

                HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(uri);
                hlsMediaSource.addEventListener(mainHandler, eventLogger);
                return hlsMediaSource;
            case C.TYPE_OTHER:
                ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(
                        mediaDataSourceFactory)
                        .createMediaSource(uri);
                source.addEventListener(mainHandler, eventLogger);


                if (mediaEntity != null) {// media of type 5 is played in a loop
                    if (mediaEntity.getType() == 5) {
                        return new LoopingMediaSource(source);
                    }
                }

                return source;
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Creates a player only when none exists, registers this fragment and the event logger as
     * listeners and attaches the player to the view. A media source is then prepared whenever
     * playerNeedsSource is set, from mediaEntity when present, otherwise from url.
     */
    private void initializePlayer() {

        if (player == null) {

            @SuppressWarnings("unchecked")
            // a factory to create an AdaptiveTrackSelection
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();

            trackSelector = new DefaultTrackSelector(trackSelectionFactory);


            player = new SimpleExoPlayer.Builder(getContext())
                    .setTrackSelector(trackSelector)
                    .setLoadControl(new DefaultLoadControl())

                    .build();

            player.addListener(this);


            eventLogger = new EventLogger(trackSelector);
            player.addListener(eventLogger);
            videoView.setPlayer(player);

            // Returning false still lets the PlayerView handle the touch. Without auto-play, any
            // touch shows the play button and pauses through setControlsVisible(false).
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (mAutoPlay) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && stateListener != null) {
                            if (player != null) {
                                player.stop();
                            }
                            stateListener.onClicked();
                        }

                    } else {
                        setControlsVisible(false);
                    }

                    return false;
                }
            });
            // Only a static timeline has a stable window to return to; an unset position falls
            // back to that window's default start.
            if (isTimelineStatic) {
                if (playerPosition == C.TIME_UNSET) {
                    player.seekToDefaultPosition(playerWindow);
                } else {
                    player.seekTo(playerWindow, playerPosition);
                }
            }
            playerNeedsSource = true;
        }
        if (playerNeedsSource) {
            uris = new Uri[]{mediaEntity != null ? Uri.parse(mediaEntity.getSutableVideoUrl()) : Uri.parse(url)};

            // When reading the URI needs the storage permission, the permission is requested and
            // preparation stops with playerNeedsSource still true, so a later call retries.
            if (Util.maybeRequestReadExternalStoragePermission(getActivity(), uris)) {
                return;
            }


            MediaSource[] mediaSources = new MediaSource[uris.length];
            for (int i = 0; i < mediaSources.length; i++) {
                mediaSources[i] = buildMediaSource(uris[i], null);
            }
            // A single source is used directly; several would be played one after another.
            MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0]
                    : new ConcatenatingMediaSource(mediaSources);
            // With a static timeline the position and state are kept, so the seek above survives;
            // otherwise both are reset.
            player.prepare(mediaSource, !isTimelineStatic, !isTimelineStatic);
            playerNeedsSource = false;
        }
    }

    /**
     * Saves the current window index and, if that window is seekable, the position before
     * releasing, so a new player can start at the same spot. An empty timeline leaves the position
     * unset.
     */
    private void releasePlayer() {
        if (player != null) {
            playerWindow = player.getCurrentWindowIndex();
            playerPosition = C.TIME_UNSET;
            Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty() && timeline.getWindow(playerWindow, window).isSeekable) {
                playerPosition = player.getCurrentPosition();
            }

            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    /**
     * Shows the play button and pauses. When the position has reached a known duration it seeks to
     * zero so the next play starts over; for example, position 15000 with duration 15000 rewinds.
     */
    private void showControls() {
        setControlsVisible(false);
        videoView.getPlayer().setPlayWhenReady(false);
        // rewind once playback has reached the end
        if (player.getDuration() != C.TIME_UNSET && player.getCurrentPosition() >= player.getDuration()) {
            player.seekTo(0);
        }
    }

    /**
     * Must run after onCreateView, since it uses the button, thumbnail, progress bar and video
     * view. It clears the timeline flag, rebuilds the factory and handler, releases any old
     * player, then starts a new one at position that plays at once only with auto-play.
     */
    @Override
    protected void loadMedia() {


        window = new Timeline.Window();

        isTimelineStatic = false;

        mediaDataSourceFactory = buildDataSourceFactory(true);

        mainHandler = new Handler();

        releasePlayer();

        hideProgressBar();

        // Without auto-play, the button and thumbnail show only when nothing has played yet; a
        // saved position above zero hides them so playback carries on in place.
        if (!mAutoPlay) {
            if (position <= 0) {
                videoBtn.setVisibility(View.VISIBLE);
                videoPreview.setVisibility(View.VISIBLE);
            } else {
                videoBtn.setVisibility(View.GONE);
                videoPreview.setVisibility(View.GONE);
            }
        } else {
            videoBtn.setVisibility(View.GONE);
            videoPreview.setVisibility(View.GONE);
        }

        if (!mAutoPlay) {

            // The thumbnail is fetched only when it can be shown.
            loadVieoPreview(mediaEntity);

        }


        initializePlayer();
        if (mAutoPlay) {


            player.seekTo(position);
            player.setPlayWhenReady(true);

        } else {

            player.seekTo(position);
            player.setPlayWhenReady(false);
        }


        videoBtn.setOnClickListener(this);

        videoView.requestFocus();

    }

    /**
     * True hides the play button and the thumbnail and starts playback; false shows the button and
     * pauses. The thumbnail is never shown again from here.
     */
    void setControlsVisible(boolean flag) {
        videoBtn.setVisibility(flag ? View.GONE : View.VISIBLE);

        if (flag) {
            videoPreview.setVisibility(flag ? View.GONE : (position > 0 ? View.GONE : View.VISIBLE));
        }

        if (player != null) {
            player.setPlayWhenReady(flag);
        }
    }

    /**
     * Keeps the screen on while the fragment is attached; onDetach clears the flag.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            appWindow = ((Activity) context).getWindow();
            appWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping play hides the button and thumbnail and starts playback.
        if (v == videoBtn) {
            ignorePause = true;
            setControlsVisible(true);
        }
    }

    /**
     * Restores position from saved state. If it is still zero, it takes the static position on
     * SingleTweetActivity when that is above -1. The layout is inflated with no parent.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            position = savedInstanceState.getLong("position", 0);
        }

        if (position == 0 && SingleTweetActivity.videoPosition > -1) {
            position = SingleTweetActivity.videoPosition;
        }


        View view = inflater.inflate(R.layout.preview_video, null);


        videoBtn = (Button) view.findViewById(R.id.video_button);
        videoBtn.setOnClickListener(this);

        videoPreview = (ImageView) view.findViewById(R.id.videoPreview);

        videoView = view.findViewById(R.id.videoView);

        progressBar = view.findViewById(R.id.progress);


        return view;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Frees the player with the view, recording its window and position.
        releasePlayer();

    }

    @Override
    public void onDetach() {
        if (appWindow != null) {
            appWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        super.onDetach();
    }


    /**
     * Records the position and pauses, so onResume and onSaveInstanceState see where playback
     * stopped.
     */
    @Override
    public void onPause() {
        if (player != null) {
            position = player.getCurrentPosition();

            player.setPlayWhenReady(false);
        }
        super.onPause();
    }

    /**
     * A message is built only for decoder initialization failures: a failed decoder query, a
     * missing secure decoder, no decoder for the MIME type, or a named decoder that could not
     * start. Every error marks the source for rebuilding and pauses with the play button shown.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {


        String errorString = null;
        if (error instanceof ExoPlaybackException) {
            Throwable cause = error.getCause();
            if (cause instanceof DecoderInitializationException) {
                // Special case for decoder initialization failures.
                DecoderInitializationException decoderInitializationException =
                        (DecoderInitializationException) cause;
                if (decoderInitializationException.codecInfo == null
                        || decoderInitializationException.codecInfo.name == null) {
                    if (decoderInitializationException.getCause() instanceof DecoderQueryException) {
                        errorString = getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString =
                                getString(
                                        R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                    } else {
                        errorString =
                                getString(
                                        R.string.error_no_decoder, decoderInitializationException.mimeType);
                    }
                } else {
                    errorString =
                            getString(
                                    R.string.error_instantiating_decoder,
                                    decoderInitializationException.codecInfo.name);
                }
            }
        }
        if (errorString != null) {
            showToast(errorString);
        }
        playerNeedsSource = true;
        updateButtonVisibilities();
        showControls();
    }


    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    /**
     * Needs the fragment to be attached, since the context comes from getActivity().
     */
    private void showToast(String message) {
        Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void updateButtonVisibilities() {
    }

    /**
     * At the end of playback the controls come back and the position rewinds. Each time the player
     * becomes ready, the listener gets the URI that was prepared.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == Player.STATE_ENDED) {
            showControls();
        }

        if (playbackState == Player.STATE_READY && getOnStateChangedListener() != null) {
            getOnStateChangedListener().onPreviewLoadFinished(VideoPreviewFragment.this, uris[0].toString());
        }
        updateButtonVisibilities();
    }

    /**
     * Playback resumes by itself only when a non-zero position was recorded, for example 4200 ms
     * stored by onPause; at zero the player seeks to the start and waits.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {


            if (position != 0) {
                player.setPlayWhenReady(true);
            }
            player.seekTo(position);
        }
    }


    /**
     * The static field gets the position recorded at the last pause, while the bundle gets the
     * live player position; onCreateView reads the bundle first.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (player != null) {
            SingleTweetActivity.videoPosition = position;
            outState.putLong("position", player.getCurrentPosition());
        }
    }


    /**
     * Only the last window is checked: an empty timeline, or one whose last window is dynamic as
     * with a live stream, is not treated as static.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        isTimelineStatic = !timeline.isEmpty()
                && !timeline.getWindow(timeline.getWindowCount() - 1, window).isDynamic;


    }

    /**
     * Toasts when the mapped tracks hold video or audio that no renderer supports; no mapping
     * exists before tracks are first selected.
     */
    @Override
    @SuppressWarnings("ReferenceEquality")
    public void onTracksChanged(TrackGroupArray ignored, TrackSelectionArray trackSelections) {
        updateButtonVisibilities();
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                    == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                showToast(R.string.error_unsupported_video);
            }
            if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                    == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                showToast(R.string.error_unsupported_audio);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.mAutoPlay = autoPlay;
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    private void setTransparentBG(boolean transparentBG) {
        this.transparentBG = transparentBG;
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up a preview image for the entity's media URL, or else the plain URL, with size
     * argument 200, and loads it into the thumbnail with Glide. The listener hears loading
     * finished, with no URL, whenever a non-empty preview is found, even one with no image URL.
     */
    private void loadVieoPreview(MediaEntity mediaEntity) {
        if (mediaEntity != null || url != null) {
            String videoForwardUrl = mediaEntity != null ? mediaEntity.getMediaUrl() : url;
            final ImagePreviewHelper.RemoteImage img = ImagePreviewHelper.getPreviewImage(videoForwardUrl, 200);
            if (img != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                final String imgUrl = img.getPreviewUrl();
                if (imgUrl != null) {

                    GlideTools.getGlide();
                    Glide.with(this).load(imgUrl).into(videoPreview);


                }
                {
                    if (getOnStateChangedListener() != null) {
                        getOnStateChangedListener().onPreviewLoadFinished(this, null);
                    }
                }
            }
        }
    }


    /**
     * The remaining listener callbacks need no handling here.
     */
    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {


    }

    @Override
    public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlaybackStateChanged(int state) {
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onStaticMetadataChanged(List<Metadata> metadataList) {
    }

    /**
     * Must be called before loadMedia for the cookies to reach the data source factory.
     */
    public void setCookies(HashMap<String, String> cookies) {
        this.cookies = cookies;
    }
}
