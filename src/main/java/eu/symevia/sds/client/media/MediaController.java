/*
 * A playback bar that takes the platform's MediaPlayerControl and offers the platform
 * MediaController's calls (setAnchorView, setMediaPlayer, setPrevNextListeners, show, hide), but
 * sits in the layout like any child view. show() makes it visible and starts a self-repeating
 * refresh that redraws the position, duration, buffer and play icon every half second; hide() or a
 * drag on the seek bar stops it. An optional timeout posts hide(). The seek bar works on a 0 to
 * 1000 scale mapped onto the player's duration, and media keys are handled in dispatchKeyEvent.
 */
package eu.symevia.sds.client.media;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.symevia.sds.client.R;

import java.util.Locale;

/**
 * The player's control bar, laid out inline where it is added. The audio type has previous,
 * play/pause, next and stop buttons, the video type play/pause only; both have a seek bar with the
 * position and the duration, refreshed while the bar is shown. It starts hidden.
 */
public class MediaController extends FrameLayout {

    public enum ControllerType {
        AudioControl, VideoControl
    }

    /**
     * Seek bar resolution: with progress running from 0 to 1000, each step of a 10-minute track is
     * 600 ms.
     */
    private static final int PROGRESS_MAX = 1000;
    private static final long REFRESH_INTERVAL_MS = 500;

    private final ImageButton mPreviousButton;
    private final ImageButton mPlayButton;
    private final ImageButton mNextButton;
    private final ImageButton mStopButton;
    private final SeekBar mSeekBar;
    private final TextView mPositionView;
    private final TextView mDurationView;

    private android.widget.MediaController.MediaPlayerControl mPlayer;
    /**
     * True from show() until hide(); the refresh loop stops rescheduling once it is false.
     */
    private boolean mShowing;
    /**
     * True while the user drags the thumb; refreshes then leave the seek bar alone so the player's
     * position does not pull against the finger.
     */
    private boolean mDragging;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // The runnable reschedules itself, so a single post keeps one loop alive.
            if (mShowing && !mDragging) {
                postDelayed(this, REFRESH_INTERVAL_MS);
            }
        }
    };

    public MediaController(Context context, ControllerType type) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.media_controller, this, true);
        mPreviousButton = (ImageButton) findViewById(R.id.button_media_previous);
        mPlayButton = (ImageButton) findViewById(R.id.button_media_play);
        mNextButton = (ImageButton) findViewById(R.id.button_media_next);
        mStopButton = (ImageButton) findViewById(R.id.button_media_stop);
        mSeekBar = (SeekBar) findViewById(R.id.bar_media_progress);
        mPositionView = (TextView) findViewById(R.id.view_media_position);
        mDurationView = (TextView) findViewById(R.id.view_media_duration);

        // One visibility value shared by the three audio-only buttons.
        int audioOnly = type == ControllerType.AudioControl ? View.VISIBLE : View.GONE;
        mPreviousButton.setVisibility(audioOnly);
        mNextButton.setVisibility(audioOnly);
        mStopButton.setVisibility(audioOnly);

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
        mSeekBar.setMax(PROGRESS_MAX);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mPlayer != null) {
                    // Widened to long before multiplying, because a 2,400,000 ms duration times
                    // 1000 would overflow int. Example: progress 250 on that track seeks to
                    // 600,000 ms.
                    int position = (int) ((long) mPlayer.getDuration() * progress / PROGRESS_MAX);
                    mPlayer.seekTo(position);
                    mPositionView.setText(formatTime(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDragging = true;
                // Stops the loop for the whole drag; the position text is updated by
                // onProgressChanged instead.
                removeCallbacks(mRefreshRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                // Restarts the loop; it keeps rescheduling only if the bar is still showing.
                post(mRefreshRunnable);
            }
        });
        // Stays hidden until the first show().
        setVisibility(View.GONE);
    }

    /**
     * The bar is laid out where it was added, so the anchor is not needed to place it.
     */
    public void setAnchorView(View view) {
    }

    /**
     * @param player may be null; the bar then controls nothing
     */
    public void setMediaPlayer(android.widget.MediaController.MediaPlayerControl player) {
        // With null, updateProgress only sets the play icon.
        mPlayer = player;
        updateProgress();
    }

    public void setPrevNextListeners(View.OnClickListener next, View.OnClickListener previous) {
        mNextButton.setOnClickListener(next);
        mPreviousButton.setOnClickListener(previous);
    }

    public void useStopButton(View.OnClickListener listener) {
        mStopButton.setOnClickListener(listener);
    }

    /**
     * @param timeoutMs hides the bar after this time; 0 keeps it shown
     */
    public void show(int timeoutMs) {
        mShowing = true;
        setVisibility(View.VISIBLE);
        // Drops any pending refresh first, so repeated show() calls never run two loops.
        removeCallbacks(mRefreshRunnable);
        post(mRefreshRunnable);
        removeCallbacks(mHideRunnable);
        // A negative timeout acts like 0 and keeps the bar shown until hide().
        if (timeoutMs > 0) {
            postDelayed(mHideRunnable, timeoutMs);
        }
    }

    public void hide() {
        mShowing = false;
        removeCallbacks(mRefreshRunnable);
        removeCallbacks(mHideRunnable);
        setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return mShowing;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mPreviousButton.setEnabled(enabled);
        mPlayButton.setEnabled(enabled);
        mNextButton.setEnabled(enabled);
        mStopButton.setEnabled(enabled);
        mSeekBar.setEnabled(enabled);
    }

    /**
     * Play/pause, headset hook and space toggle playing; play, pause and stop keys start or pause.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only the first down press acts; up events and auto-repeats of the handled keys are still
        // consumed, so they do not reach other views.
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_SPACE:
                if (down) {
                    togglePlayPause();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (down && mPlayer != null) {
                    mPlayer.start();
                    updateProgress();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (down && mPlayer != null) {
                    mPlayer.pause();
                    updateProgress();
                }
                return true;
            default:
                // Keys the bar does not handle go on to the normal dispatch.
                return super.dispatchKeyEvent(event);
        }
    }

    private void togglePlayPause() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.start();
            }
            updateProgress();
        }
    }

    /**
     * Shows the player's position, duration and play state.
     */
    private void updateProgress() {
        boolean playing = mPlayer != null && mPlayer.isPlaying();
        mPlayButton.setImageResource(playing ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp);
        // The icon is set even without a player or during a drag; only the numbers wait.
        if (mPlayer == null || mDragging) {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // A duration of 0 or less (unknown) shows 0 instead of dividing by zero. Example: position
        // 90,000 ms of 360,000 ms gives progress 250.
        mSeekBar.setProgress(duration > 0 ? (int) ((long) PROGRESS_MAX * position / duration) : 0);
        // Scales the 0 to 100 buffer percentage onto the 0 to 1000 range; 37 percent gives 370.
        mSeekBar.setSecondaryProgress(mPlayer.getBufferPercentage() * PROGRESS_MAX / 100);
        mPositionView.setText(formatTime(position));
        mDurationView.setText(formatTime(duration));
    }

    /**
     * Truncates to whole seconds and writes m:ss below one hour, h:mm:ss from one hour on: 65,000
     * ms gives 1:05 and 3,725,000 ms gives 1:02:05.
     */
    private static String formatTime(int timeMs) {
        int seconds = timeMs / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
