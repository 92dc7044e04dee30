// Stand-in for ExoPlayer 1.x (r1.5.8), written for this app: it plays no sound and draws no video.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * prepare() reads every source of the renderers on a background thread, then reports READY (or an
 * ExoPlaybackException with the IOException as its cause, and IDLE). The medium then lasts
 * DURATION_MS of clock time: the position advances while READY and playWhenReady, and ENDED is
 * reported at its end. Every change of state or playWhenReady is reported on the handler.
 */
final class StandInPlayer implements ExoPlayer {

    /**
     * The medium lasts ten seconds here, whatever the sources contain. In ExoPlayer the duration
     * comes from the media.
     */
    static final long DURATION_MS = 10000;

    private final Handler mHandler;
    private final List<Listener> mListeners = new ArrayList<>();
    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            freeze();
            mPositionMs = DURATION_MS;
            setState(STATE_ENDED);
        }
    };
    private boolean mPlayWhenReady;
    private int mState = STATE_IDLE;
    private long mPositionMs;
    private long mClockStart;
    private Thread mLoader;
    private boolean mReleased;

    StandInPlayer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        final List<SampleSource> sources = new ArrayList<>();
        for (TrackRenderer renderer : renderers) {
            if (renderer != null && renderer.mSource != null && !sources.contains(renderer.mSource)) {
                sources.add(renderer.mSource);
            }
        }
        if (mLoader != null) {
            mLoader.interrupt();
        }
        mLoader = new Thread("StandInPlayer:Loader") {
            @Override
            public void run() {
                IOException error = null;
                try {
                    for (SampleSource source : sources) {
                        source.load();
                    }
                } catch (IOException e) {
                    error = e;
                }
                final Thread loader = this;
                final IOException loadError = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoader == loader) {
                            onLoaded(loadError);
                        }
                    }
                });
            }
        };
        freeze();
        setState(STATE_PREPARING);
        mLoader.start();
    }

    private void onLoaded(IOException error) {
        mLoader = null;
        freeze();
        if (error != null) {
            final ExoPlaybackException playbackError = new ExoPlaybackException(error);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : new ArrayList<>(mListeners)) {
                        listener.onPlayerError(playbackError);
                    }
                }
            });
            setState(STATE_IDLE);
        } else {
            setState(STATE_READY);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (mPlayWhenReady != playWhenReady) {
            freeze();
            mPlayWhenReady = playWhenReady;
            setState(mState);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        freeze();
        mPositionMs = Math.max(0, Math.min(positionMs, DURATION_MS));
        if (mState == STATE_READY || mState == STATE_ENDED) {
            setState(STATE_BUFFERING);
            setState(STATE_READY);
        }
    }

    @Override
    public void release() {
        freeze();
        if (mLoader != null) {
            mLoader.interrupt();
            mLoader = null;
        }
        mReleased = true;
        mState = STATE_IDLE;
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public long getCurrentPosition() {
        if (mPlayWhenReady && mState == STATE_READY) {
            return Math.min(DURATION_MS, mPositionMs + SystemClock.elapsedRealtime() - mClockStart);
        }
        return mPositionMs;
    }

    @Override
    public long getDuration() {
        // From buffering on, this is the fixed ten seconds, not the duration that ExoPlayer reads
        // from the media.
        return mState >= STATE_BUFFERING ? DURATION_MS : UNKNOWN_TIME;
    }

    @Override
    public int getBufferedPercentage() {
        // This is 100 as soon as buffering starts, unlike ExoPlayer, which reports how much is
        // really buffered.
        return mState >= STATE_BUFFERING ? 100 : 0;
    }

    /** Fixes the position before a change; setState restarts the clock. */
    private void freeze() {
        mPositionMs = getCurrentPosition();
        mHandler.removeCallbacks(mEnd);
    }

    private void setState(final int state) {
        if (mReleased) {
            return;
        }
        mState = state;
        mClockStart = SystemClock.elapsedRealtime();
        final boolean playWhenReady = mPlayWhenReady;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : new ArrayList<>(mListeners)) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
        if (mPlayWhenReady && state == STATE_READY) {
            mHandler.postDelayed(mEnd, DURATION_MS - mPositionMs);
        }
    }
}
