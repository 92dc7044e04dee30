/*
 * Plays one video node, picked by the long id in the launching intent, from one of three sources:
 * a finished download on disk, a download started on demand for encrypted nodes and then played
 * from disk, or a network URL built from a download token fetched over REST. Each source path ends
 * by setting url and calling onShown, and preparePlayer builds a MyPlayer only once url is
 * non-null. The player, its saved position and the paused flag are shared across lifecycle
 * methods: onStop pauses and remembers whether playback was running, onStart resumes it, and
 * releasePlayer keeps the position so a rebuilt player seeks back to it. Player state, errors and
 * video size come back through the listener callbacks and drive the spinner, error panel, controls
 * and frame aspect ratio.
 */
package eu.symevia.sds.client.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.upstream.HttpDataSource;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.activity.applock.AppLockSecuredActivity;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.service.download.DownloadTask;
import eu.symevia.sds.rest.HttpStatus;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.DownloadToken;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.File;
import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The activity is its own surface, player, caption and audio-capability listener, so every
 * callback works on the fields of this one instance.
 */
public class VideoPlayerActivity extends AppLockSecuredActivity implements SurfaceHolder.Callback, MyPlayer.Listener,
        MyPlayer.CaptionListener, AudioCapabilitiesReceiver.Listener {

    /**
     * Intent extra key for the node id as a long; when the extra is missing the id becomes -1,
     * which is then passed to the same lookups as any other id.
     */
    public static final String VIDEO_NODE = "VideoNode";

    private static final String LOG_TAG = VideoPlayerActivity.class.getSimpleName();

    private SdsApplication mApplication;
    private View root;
    private SurfaceView surfaceView;
    private MediaController mediaController;
    private AspectRatioFrameLayout videoFrame;
    /**
     * Cancelled only from onBackPressed; cancelling it reaches onCancelled, which stops the
     * running DownloadTask.
     */
    private AsyncTask<Long, Long, SdsResponseCode> downloadTask;
    /**
     * Cancelled with interruption in onDestroy while the token request may still be running.
     */
    private AsyncTask<Void, Void, String> tokenTask;
    private LinearLayout controlView;

    private LinearLayout errorContainer;
    private TextView errorView;

    private MyPlayer player;
    /**
     * Set for each new player and by showError, so the next preparePlayer call runs prepare again.
     */
    private boolean playerNeedsPrepare;
    /**
     * Written by releasePlayer and used as the seek target of the next player; onNewIntent resets
     * it to 0 so a new node starts from the beginning.
     */
    private long playerPosition;
    /**
     * True only when onStop caught the player playing; onShown clears it and restarts playback, so
     * a video the user had paused stays paused.
     */
    private boolean paused = false;
    private ProgressBar bufferBar;
    /**
     * Either an absolute local file path or an API URL; while it is null, preparePlayer does
     * nothing.
     */
    private String url;
    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;

    // Activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = (SdsApplication) getApplication();

        long nodeId = getIntent().getLongExtra(VIDEO_NODE, -1);
        Log.d(LOG_TAG, "nodeId " + nodeId);

        setContentView(R.layout.activity_video_player);
        // Keeps the display awake while this window is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Touch and key events on the content view show the playback controls and are
        // routed to the MediaController.
        root = findViewById(android.R.id.content);
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A press toggles the controls, and the release is reported as a click;
                    // returning true consumes every touch event.
                    toggleControlsVisibility();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back, Escape and Menu return false so the activity handles them itself; other
                // keys go to the controller, and its result tells whether the key was consumed.
                return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE
                        && keyCode != KeyEvent.KEYCODE_MENU && mediaController != null
                        && mediaController.dispatchKeyEvent(event);
            }
        });

        controlView = (LinearLayout) findViewById(R.id.container_controls);
        videoFrame = (AspectRatioFrameLayout) findViewById(R.id.container_video);
        errorContainer = (LinearLayout) findViewById(R.id.container_error);
        errorView = (TextView) findViewById(R.id.view_error_message);
        bufferBar = (ProgressBar) findViewById(R.id.view_progress_bar);
        // Must run after root and controlView are set, because the controller is anchored to root
        // and added into controlView.
        initMediaController();

        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(this, this);
        // Unregistered in onDestroy.
        audioCapabilitiesReceiver.register();

        // The indeterminate spinner stays until the player reports READY or an error hides it.
        bufferBar.setIndeterminate(true);
        bufferBar.setVisibility(View.VISIBLE);

        // retrieve the file by using one of following methods:
        //   - play the file from cache if already downloaded
        //   - download and play
        //   - stream the file from network
        if (checkIsNodeInCache(nodeId)) {
            // The cache is checked first, so an encrypted node that has already been downloaded
            // plays from disk without a new download.
            playNodeFromCache(nodeId);
        } else if (checkIsNodeEncrypted(nodeId)) {
            playNodeFromDownload(nodeId);
        } else {
            playNodeFromUrl(nodeId);
        }
    }

    private void initMediaController() {
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        // surfaceCreated and surfaceDestroyed attach the surface to the player and detach it
        // again.
        surfaceView.getHolder().addCallback(this);
        mediaController = new MediaController(this, MediaController.ControllerType.VideoControl);
        mediaController.setAnchorView(root);
        controlView.addView(mediaController);
    }

    @Override
    public void onNewIntent(Intent intent) {
        releasePlayer();
        // releasePlayer has just stored the old video's position, so it must be zeroed after that
        // call or the new node would seek to it.
        playerPosition = 0;
        setIntent(intent);
        // Cleared so lifecycle calls to onShown before the new source is resolved do not rebuild a
        // player for the old node.
        url = null;
        long nodeId = intent.getLongExtra(VIDEO_NODE, -1);
        if (checkIsNodeInCache(nodeId)) {
            playNodeFromCache(nodeId);
        } else if (checkIsNodeEncrypted(nodeId)) {
            playNodeFromDownload(nodeId);
        } else {
            playNodeFromUrl(nodeId);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
        // For a cached node the player already exists here, because playNodeFromCache called
        // onShown during onCreate; then this call only clears the backgrounded flag and resumes
        // playback if needed.
        onShown();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the player exists, onStart has already resumed it, so onShown is skipped here to
        // avoid a second start.
        if (player == null) {
            onShown();
        } else {
            Log.e(LOG_TAG, "onResume player is null");
        }
    }

    private void onShown() {
        if (player == null) {
            // With url still null, this call returns without creating anything and is repeated
            // once a source is set.
            preparePlayer(true);
        } else {
            player.setBackgrounded(false);
            if (paused) {
                paused = false;
                player.getPlayerControl().start();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // see logic in onStop()
    }

    @Override
    public void onStop() {
        Log.d(LOG_TAG, "stop");

        if (player != null) {
            // Recorded before pausing; otherwise isPlaying would already be false and playback
            // would never resume.
            paused = player.getPlayerControl().isPlaying();
            player.getPlayerControl().pause();
            Log.d(LOG_TAG, "player paused");
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        audioCapabilitiesReceiver.unregister();
        if (tokenTask != null) {
            // Cancelling with interruption lets the token request stop while the activity goes
            // away.
            tokenTask.cancel(true);
        }
        // The player is released last, after the receiver is unregistered and the token task
        // cancelled.
        releasePlayer();
    }

    @Override
    public void onBackPressed() {
        if (downloadTask != null) {
            // Cancelling the AsyncTask makes its onCancelled stop the DownloadTask.
            downloadTask.cancel(true);
        }
        super.onBackPressed();
    }

    // AudioCapabilitiesReceiver.Listener methods

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        Log.d(LOG_TAG, "onAudioCapabilities changed");
        if (player != null) {
            // The flags are read before release, because the player cannot be queried after it is
            // released.
            boolean backgrounded = player.getBackgrounded();
            boolean playWhenReady = player.getPlayWhenReady();
            // releasePlayer saves the position, so the new player built by preparePlayer seeks
            // back to the same point.
            releasePlayer();

            preparePlayer(playWhenReady);
            // Applied after preparePlayer because the new player exists only from then on.
            player.setBackgrounded(backgrounded);
        }
    }

    // Internal methods

    private String getUserAgent(Context context, String applicationName) {
        String applicationVersion;
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            applicationVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives "?" as the version, so a user agent string is still built.
            applicationVersion = "?";
        }
        // The result has the form package name, slash, version name, then the Android release in
        // parentheses and a library tag.
        return applicationName + "/" + applicationVersion + " (Linux;Android " + Build.VERSION.RELEASE
                + ") " + "ExoPlayerLib/1.5.8";
    }

    private void preparePlayer(boolean playWhenReady) {
        Log.d(LOG_TAG, "prepare player");
        if (url != null) {
            if (player == null) {
                // The same builder takes either the local file path or the API URL, both parsed as
                // a Uri.
                player = new MyPlayer(new ExtractorRendererBuilder(this, getUserAgent(this, getPackageName()),
                        Uri.parse(url), null, ExtractorRendererBuilder.DO_NOT_CACHE, SdsConstants.FileType.VIDEO));
                player.addListener(this);
                player.setCaptionListener(this);
                Log.d(LOG_TAG, "playerPosition " + playerPosition);
                // Seeking before prepare makes the position saved by releasePlayer the starting
                // point; a fresh node starts at 0.
                player.seekTo(playerPosition);
                playerNeedsPrepare = true;
                // The controller is pointed at each new player's control, since the previous
                // player was released.
                mediaController.setMediaPlayer(player.getPlayerControl());
                mediaController.setEnabled(true);
            }
            // prepare runs once per player, or again after showError marked the player as broken.
            if (playerNeedsPrepare) {
                player.prepare();
                playerNeedsPrepare = false;
            }
            // The surface is set on every call because the player can be created before or after
            // surfaceCreated fires.
            player.setSurface(surfaceView.getHolder().getSurface());
            player.setPlayWhenReady(playWhenReady);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // The position must be read before release, since the player is dropped right after.
            playerPosition = player.getCurrentPosition();
            Log.d(LOG_TAG, "playerPosition " + playerPosition);
            player.release();
            player = null;
        }
    }

    // MyPlayer.Listener implementation

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // PREPARING and BUFFERING hide the error panel and show the spinner, READY hides the
        // spinner, ENDED shows the controls, and IDLE only logs.
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                Log.i(LOG_TAG, "idle");
                break;
            case ExoPlayer.STATE_PREPARING:
                Log.i(LOG_TAG, "preparing");
                // show buffer spinner
                errorContainer.setVisibility(View.GONE);
                bufferBar.setIndeterminate(true);
                bufferBar.setVisibility(View.VISIBLE);
                break;
            case ExoPlayer.STATE_BUFFERING:
                Log.i(LOG_TAG, "buffering");
                // show buffer spinner
                errorContainer.setVisibility(View.GONE);
                bufferBar.setIndeterminate(true);
                bufferBar.setVisibility(View.VISIBLE);
                break;
            case ExoPlayer.STATE_READY:
                Log.i(LOG_TAG, "ready");
                // hide buffer spinner
                bufferBar.setVisibility(View.INVISIBLE);
                bufferBar.setIndeterminate(false);
                break;
            case ExoPlayer.STATE_ENDED:
                Log.i(LOG_TAG, "ended");
                showControls();
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(Exception e) {
        // Stays the generic playback error when no case below matches, including HTTP failures
        // with codes other than 404.
        SdsResponseCode errorCode = SdsResponseCode.MEDIA_PLAYBACK_ERROR;

        if (e instanceof UnsupportedDrmException) {
            // Special case DRM failures.
            errorCode = SdsResponseCode.MEDIA_UNSUPPORTED_DRM;

        } else if (e instanceof ExoPlaybackException
                && e.getCause() instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
            // Special case for decoder initialization failures.
            MediaCodecTrackRenderer.DecoderInitializationException decoderInitializationException =
                    (MediaCodecTrackRenderer.DecoderInitializationException) e.getCause();
            // A null decoder name means no decoder was chosen, which is split into a query
            // failure, a missing secure decoder or no decoder at all; a named decoder means one
            // was found but could not be created.
            if (decoderInitializationException.decoderName == null) {
                if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                    errorCode = SdsResponseCode.MEDIA_DECODER_QUERY_FAILED;
                } else if (decoderInitializationException.secureDecoderRequired) {
                    errorCode = SdsResponseCode.MEDIA_NO_SECURE_DECODER;
                } else {
                    errorCode = SdsResponseCode.MEDIA_NO_DECODER;
                }
            } else {
                errorCode = SdsResponseCode.MEDIA_DECODER_INSTANTIATING_FAILURE;
            }

        } else if (e instanceof ExoPlaybackException
                && e.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
            // Only 404 becomes the deleted-file message; any other response code keeps the generic
            // error.
            if (((HttpDataSource.InvalidResponseCodeException) e.getCause()).responseCode == HttpStatus.NOT_FOUND.value()) {
                errorCode = SdsResponseCode.MEDIA_FILE_DELETED;
            }
        } else if (e instanceof ExoPlaybackException
                && e.getCause() instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
            errorCode = SdsResponseCode.MEDIA_NOT_SUPPORTED;
        }
        showError(errorCode);
    }

    private void showError(final SdsResponseCode code) {
        // Posted to the UI thread because the token task calls this method from its worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorView.setText(getText(code.getTextResId()));
                errorContainer.setVisibility(View.VISIBLE);
                if (bufferBar != null) bufferBar.setVisibility(View.INVISIBLE);

                // treat player as broken and need re-prepare
                playerNeedsPrepare = true;
                // Controls are shown so the user can act after the error.
                showControls();
            }
        });
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthAspectRatio) {
        // For example, 1920 by 1080 with a pixel ratio of 1 gives 1920 / 1080 = 1.78; a height of
        // 0 falls back to 1 instead of dividing by zero.
        videoFrame.setAspectRatio(height == 0 ? 1 : (width * pixelWidthAspectRatio) / height);
    }

    // Captions implementation

    @Override
    public void onCues(List<Cue> cues) { }

    // SurfaceHolder.Callback implementation

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If the surface appears before the player exists, preparePlayer attaches it later
        // instead.
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // do nothing
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            // Detaches the surface from the player before the view destroys it.
            player.blockingClearSurface();
        }
    }

    // UI events handling

    private void toggleControlsVisibility()  {
        // Hiding also collapses the container to GONE, and showControls makes it visible again.
        if (mediaController.isShowing()) {
            mediaController.hide();
            controlView.setVisibility(View.GONE);
        } else {
            showControls();
        }
    }

    private void showControls() {
        // An anonymous LayoutParams subclass sets centered gravity inside the controls container
        // before each show.
        mediaController.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) {{ gravity = Gravity.CENTER_HORIZONTAL; }});
        mediaController.show(0);
        controlView.setVisibility(View.VISIBLE);
    }

    // checks if the file has been downloaded and logs the status
    // returns true if the file is already downloaded, false otherwise
    private boolean checkIsNodeInCache(long nodeId) {
        Cursor cursor = getContentResolver().query(SdsProviderContract.Downloads.buildUri(nodeId),
                SdsProviderContract.Downloads.PROJECTION_ALL, null, null, null);

        int downloadStatus = SdsConstants.DownloadStatus.NONE;
        // Only the first row is read; a missing row leaves the status at NONE.
        if (cursor != null && cursor.moveToNext()) {
            // column 2 holds the download status
            downloadStatus = cursor.getInt(2);
        }
        if (cursor != null) {
            cursor.close();
        }

        // Statuses 1, 2 and 3 count as a running download, whose file is not complete yet, and 5
        // as a finished one; only 5 returns true. 0 also covers a missing row or a null cursor.
        // Any other value is logged and treated as not cached.
        switch (downloadStatus) {
            case SdsConstants.DownloadStatus.CREATED:
            case SdsConstants.DownloadStatus.STARTED:
            case SdsConstants.DownloadStatus.RUNNING:
                Log.d(LOG_TAG, String.format("Download for node '%d' already running.", nodeId));
                return false;
            case SdsConstants.DownloadStatus.FINISHED:
                // node file is available in cache
                Log.d(LOG_TAG, String.format("Node '%d' found in download cache.", nodeId));
                return true;
            case SdsConstants.DownloadStatus.NONE:
                // node has not been downloaded yet
                Log.d(LOG_TAG, String.format("Node '%d' not in download cache.", nodeId));
                return false;

            default:
                Log.d(LOG_TAG, String.format("Download cache for node '%d' is invalid.", nodeId));
                break;
        }

        // Reached only by the default case, so an unknown status counts as not cached.
        return false;
    }

    private boolean checkIsNodeEncrypted(long nodeId) {
        // The encryption flag comes from the nodes table, not from the downloads table used above.
        Cursor cursor = mApplication.getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);

        boolean isEncrypted = false;
        if (cursor != null && cursor.moveToNext()) {
            // column 9 holds the encryption flag
            isEncrypted = cursor.getInt(9) > 0;
        }
        if (cursor != null) {
            cursor.close();
        }
        // False for a missing row or null cursor, so such nodes take the streaming path.
        return isEncrypted;
    }

    private void playNodeFromCache(long nodeId) {
        Log.d(LOG_TAG, "playNodeFromCache " + nodeId);
        // The path is built from the node id alone, so node 42 maps to the downloads directory's
        // file named 42; only the download status decided that this path is used, not whether the
        // file exists.
        File dir = new File(getFilesDir().getAbsolutePath() + "/downloads");
        File file = new File(dir, Long.toString(nodeId));
        url = file.getAbsolutePath();
        // With url now set, onShown can build the player.
        onShown();
    }

    private void playNodeFromDownload(final long nodeId) {
        // Runs a DownloadTask on a worker thread and relays its byte counts to the progress bar on
        // the UI thread.
        downloadTask = new AsyncTask<Long, Long, SdsResponseCode>() {
            private DownloadTask mDownloadTask;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                bufferBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                long bytesRead = values[0];
                long totalBytes = values[1];
                // For example, 5,000,000 of 20,000,000 bytes gives 5,000,000 * 100 / 20,000,000 =
                // 25; the spinner stays indeterminate until the first nonzero percentage.
                int progress = (int) (bytesRead * 100 / totalBytes);
                if (progress > 0) {
                    bufferBar.setIndeterminate(false);
                }
                bufferBar.setProgress(progress);
            }

            @Override
            protected SdsResponseCode doInBackground(Long... params) {
                final long nodeId = params[0];
                DownloadTask.Callback callback = new DownloadTask.Callback() {
                    @Override
                    public void onTaskCreated(long nodeId) {}

                    @Override
                    public void onTaskStarted(long nodeId, long totalBytes) {
                        // The start reports 0 bytes read, which keeps the bar indeterminate.
                        publishProgress(new Long[]{ 0l, totalBytes });
                    }

                    @Override
                    public void onTaskRunning(long nodeId, long bytesRead, long totalBytes) {
                        publishProgress(new Long[]{ bytesRead, totalBytes });
                    }

                    @Override
                    public void onTaskFinished(long nodeId, long totalBytes) {
                        // Finishing reports total of total, which is 100 percent.
                        publishProgress(new Long[]{ totalBytes, totalBytes });
                    }

                    @Override
                    public void onTaskCanceled(long nodeId) {}

                    @Override
                    public void onTaskFailed(long nodeId, SdsResponseCode error) {}
                };

                mDownloadTask = new DownloadTask(mApplication, callback, nodeId);
                // runWithResult blocks this worker thread until the download ends and returns its
                // result code.
                return mDownloadTask.runWithResult();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Null when the task was cancelled before doInBackground created the DownloadTask.
                if (mDownloadTask != null) {
                    mDownloadTask.cancelTask();
                }
            }

            @Override
            protected void onPostExecute(SdsResponseCode code) {
                // On success the file is played through the same path as a cached node; otherwise
                // the returned code is shown as an error.
                if (code.isSuccess()) {
                    // display the downloaded file
                    playNodeFromCache(nodeId);
                } else {
                    showError(code);
                }
            }
        }.execute(nodeId);
    }

    private void playNodeFromUrl(final long nodeId) {
        // Fetches a download token with a blocking Retrofit call on a worker thread, then builds
        // the stream URL on the UI thread.
        tokenTask = (new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // Stays null when the request throws or the server rejects it; in either case an
                // error is shown first.
                String downloadToken = null;
                SdsService sdsService = mApplication.getSdsService();
                String authToken = mApplication.getAuthToken();
                // The request carries the app's auth token and the node id.
                Call<DownloadToken> callDownloadToken = sdsService.getDownloadToken(authToken, nodeId);
                Response<DownloadToken> response;
                try {
                    response = callDownloadToken.execute();
                } catch (IOException e) {
                    e.printStackTrace();
                    // showError posts to the UI thread, so it can be called from this worker
                    // thread.
                    showError(SdsResponseCode.MEDIA_PLAYBACK_ERROR);
                    return downloadToken;
                }
                if (!response.isSuccessful()) {
                    // A failed response is turned into a response code, so the message shown
                    // matches the server's reason.
                    SdsResponseCode code = SdsErrorParser.parseFileDownloadError(response);
                    showError(code);
                } else {
                    DownloadToken data = response.body();
                    downloadToken = data.token;
                }
                return downloadToken;
            }

            @Override
            protected void onPostExecute(String downloadToken) {
                // Null means an error has already been shown, so no player is prepared.
                if (downloadToken == null) {
                    return;
                }
                // The URL is built from the "downloads" segment and the token; onShown then
                // creates and prepares the player.
                url = mApplication.buildApiUrl("downloads", downloadToken);
                onShown();
            }
        }).execute();
    }
}
