/*
 * Wraps a four-slot ExoPlayer and fans its events out to the registered listeners. prepare()
 * reports the preparing state and asks the renderer builder for renderers; the builder hands them
 * back through onRenderers, which prepares the engine. State changes go through reportState, which
 * filters out repeats. Errors clear play-when-ready before they are passed on, and video size and
 * caption events are passed straight through. release() cancels any pending build before releasing
 * the engine.
 */
package eu.symevia.sds.client.media;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player PlayerService and VideoPlayerActivity drive: an ExoPlayer whose renderers the
 * ExtractorRendererBuilder makes (slots 0 video, 1 audio, 2 text, 3 unused). Changes of the
 * playback state or of playWhenReady reach the listeners on the main thread; an error also stops
 * playing, so getPlayerControl().isPlaying() is false after it.
 */
public class MyPlayer implements ExoPlayer.Listener, ExtractorSampleSource.EventListener,
        MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener, TextRenderer {

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    /**
     * Must match the slot layout the builder fills; ExoPlayer takes the count when it is created.
     */
    private static final int RENDERER_COUNT = 4;

    private final ExtractorRendererBuilder mRendererBuilder;
    private final ExoPlayer mPlayer;
    private final PlayerControl mPlayerControl;
    private final Handler mMainHandler;
    /**
     * Copy-on-write, so adding a listener while an event loop is iterating does not disturb that
     * loop.
     */
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    private CaptionListener mCaptionListener;
    private Surface mSurface;
    private boolean mBackgrounded;
    /**
     * Starts at idle with false, so the first real change is reported.
     */
    private int mLastReportedState = ExoPlayer.STATE_IDLE;
    private boolean mLastReportedPlayWhenReady;

    public MyPlayer(ExtractorRendererBuilder rendererBuilder) {
        mRendererBuilder = rendererBuilder;
        mMainHandler = new Handler(Looper.getMainLooper());
        // Needs 1000 ms buffered before playback starts and 5000 ms after a rebuffer.
        mPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT, 1000, 5000);
        mPlayer.addListener(this);
        // One control object for the player's whole life; getPlayerControl always returns this
        // instance.
        mPlayerControl = new PlayerControl(mPlayer);
    }

    public PlayerControl getPlayerControl() {
        return mPlayerControl;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void setCaptionListener(CaptionListener listener) {
        mCaptionListener = listener;
    }

    public void prepare() {
        // Listeners see the preparing state before any renderer exists.
        reportState(mPlayer.getPlayWhenReady(), ExoPlayer.STATE_PREPARING);
        mRendererBuilder.buildRenderers(this);
    }

    /* package */ void onRenderers(TrackRenderer[] renderers, TrafficControl meter) {
        // Hands the built renderers to ExoPlayer; playback begins once the player is ready, if
        // playWhenReady is set.
        mPlayer.prepare(renderers);
    }

    public void release() {
        // Cancelled first, so a build still in progress cannot reach onRenderers on a released
        // player.
        mRendererBuilder.cancel();
        mSurface = null;
        mPlayer.release();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayer.setPlayWhenReady(playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return mPlayer.getPlayWhenReady();
    }

    public void seekTo(long positionMs) {
        mPlayer.seekTo(positionMs);
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    /**
     * The stand-in engine draws nothing, so the surface is only kept for the video renderer.
     */
    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public void blockingClearSurface() {
        mSurface = null;
    }

    public boolean getBackgrounded() {
        return mBackgrounded;
    }

    public void setBackgrounded(boolean backgrounded) {
        mBackgrounded = backgrounded;
    }

    /* package */ Handler getMainHandler() {
        return mMainHandler;
    }

    // ExoPlayer.Listener

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        reportState(playWhenReady, playbackState);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Cleared before listeners are told, so a listener that reads getPlayWhenReady sees false.
        mPlayer.setPlayWhenReady(false);
        for (Listener listener : mListeners) {
            listener.onError(error);
        }
    }

    // ExtractorSampleSource.EventListener: load errors reach the listeners through onPlayerError.

    @Override
    public void onLoadError(int sourceId, IOException e) {
    }

    // MediaCodecVideoTrackRenderer.EventListener

    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (Listener listener : mListeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    // TextRenderer

    @Override
    public void onCues(List<Cue> cues) {
        // Cues are dropped while no caption listener is set.
        if (mCaptionListener != null) {
            mCaptionListener.onCues(cues);
        }
    }

    /**
     * Tells the listeners of a new state or playWhenReady; a repeat of the last report is dropped.
     */
    private void reportState(boolean playWhenReady, int playbackState) {
        // Example: two READY reports with playWhenReady true notify only once; a pause then
        // notifies again with the same state.
        if (playWhenReady != mLastReportedPlayWhenReady || playbackState != mLastReportedState) {
            mLastReportedPlayWhenReady = playWhenReady;
            mLastReportedState = playbackState;
            for (Listener listener : mListeners) {
                listener.onStateChanged(playWhenReady, playbackState);
            }
        }
    }
}
