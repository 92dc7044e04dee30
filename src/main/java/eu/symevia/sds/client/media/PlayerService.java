/*
 * Runs audio playback for the audio files under one parent node as both a started and a bound
 * Android service. Action intents come in through onStartCommand, and a bound client uses
 * PlayerBinder. A play request builds a playlist from the content provider. playNode then plays
 * each track in one of three ways: a finished download from the local downloads folder, an
 * encrypted file that is downloaded whole first, or a stream from a URL built from a download
 * token. Player states, errors, download progress and metadata reach the one registered
 * AudioPlayerListener and go out as broadcast intents, and the latest event is kept in a static
 * field. mCurrentNodeId, mDownloading and the preparing flag are shared by all three paths, so
 * choosing a new node cancels or discards work started for the previous one.
 */
package eu.symevia.sds.client.media;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.HttpDataSource;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.service.download.DownloadTask;
import eu.symevia.sds.client.util.FileUtils;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.rest.HttpStatus;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.DownloadToken;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Response;

public class PlayerService extends Service implements MyPlayer.Listener {

    private static final String LOG_TAG = PlayerService.class.getSimpleName();

    public static final String EXTRA_PARENT_NODE_ID = "PARENT_NODE_ID";
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_TITLE = "TITLE";
    public static final String EXTRA_ARTIST = "ARTIST";
    public static final String EXTRA_ALBUM = "ALBUM";
    public static final String EXTRA_PICTURE = "PICTURE";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    public static final String ACTION_PLAY = "de.m.net.action.PLAY";
    public static final String ACTION_RESUME = "de.m.net.action.RESUME";
    public static final String ACTION_PAUSE = "de.m.net.action.PAUSE";
    public static final String ACTION_STOP = "de.m.net.action.STOP";
    public static final String ACTION_PREVIOUS = "de.m.net.action.PREVIOUS";
    public static final String ACTION_NEXT = "de.m.net.action.NEXT";

    public static final String EVENT_START = "de.m.net.event.START";
    public static final String EVENT_PAUSE = "de.m.net.event.PAUSE";
    public static final String EVENT_STOP = "de.m.net.event.STOP";
    public static final String EVENT_DOWNLOADING = "de.m.net.event.DOWNLOAD";
    public static final String EVENT_META_DATA = "de.m.net.event.META_DATA";
    public static final String EVENT_FAILED = "de.m.net.event.FAILED";

    public static final String EXTRA_CONTINUE_PLAYBACK = "CONTINUE_PLAYBACK";

    /**
     * Latest start, pause, stop or download event, read through getLastEvent; it is static and
     * stays null until the first such event in the process.
     */
    private static Intent sLastEvent;

    private SdsApplication mApplication;
    private SdsService mSdsService;

    private PlayerNotifier mNotifier;

    private MyPlayer mPlayer;

    private long mParentNodeId;
    private long mCurrentNodeId;

    /**
     * Audio items of mParentNodeId sorted by name; play and getPlaylist rebuild it from the
     * provider, and getNextNodeId removes entries whose node no longer exists.
     */
    private ArrayList<PlayListItem> mPlaylist;

    private AudioPlayerListener mListener;

    /**
     * Affects only which item next and previous pick; the list order itself is never shuffled.
     */
    private boolean mShuffle = false;
    /**
     * Set from the start of an encrypted-file download until it ends or is canceled; while set,
     * pause and stop cancel the download, resume does nothing, and cancelIfDownloading uses
     * mDownloadTask.
     */
    private boolean mDownloading = false;
    /**
     * Set by stop(); the next READY state of the player turns into a STOP broadcast and clears it
     * again.
     */
    private boolean mStopped = false;
    /**
     * Task of the latest encrypted-file download, used by cancelIfDownloading to end it.
     */
    private DownloadTask mDownloadTask;
    /**
     * While this is set, next() and previous() are ignored. It is cleared once a player is built,
     * once a download reports its start or its failure, or when playNextNode finds the end or an
     * empty list.
     */
    private boolean preparing = false;

    /**
     * Tags of the current track; playNode clears them, so the title falls back to the file name
     * until createNewPlayer or a metadata intent fills them.
     */
    private MetaTags metaTags;

    private final IBinder mBinder = new PlayerBinder();

    /**
     * Gets the application's REST service and creates the empty playlist and the notifier; the
     * other methods use these without null checks.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(LOG_TAG, "onCreate");
        mApplication = (SdsApplication) getApplication();
        mSdsService = mApplication.getSdsService();
        mPlaylist = new ArrayList<>();
        mNotifier = new PlayerNotifier(this);
    }

    /**
     * Removing the app's task hides the notification and stops the service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        Log.v(LOG_TAG, "onTaskRemoved");
        mNotifier.hideNotification();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Dispatches on the intent action; a missing or unknown action throws. EVENT_META_DATA also
     * arrives here as a started intent and updates the tags of the current track. Returning
     * START_STICKY asks the system to restart the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the system killed the process brings no intent, and nothing is left to
        // play.
        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        Log.d(LOG_TAG, "onStartCommand action " + action);
        switch (action) {
            case ACTION_PLAY:
                // A missing parent id keeps the current parent. A missing node id becomes 0, which
                // playNextNode treats as the end, so playback stops.
                long parentNodeId = intent.getLongExtra(EXTRA_PARENT_NODE_ID, mParentNodeId);
                long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
                boolean continuePlayback = intent.getBooleanExtra(EXTRA_CONTINUE_PLAYBACK, false);
                // The request is dropped only when a download is running, the caller asked to
                // continue, and the node is the one being downloaded; a repeated request for that
                // node leaves its download running.
                if (!isDownloading() || !continuePlayback || nodeId != mCurrentNodeId) {
                    play(parentNodeId, nodeId, continuePlayback);
                }
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_RESUME:
                resume();
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_PREVIOUS:
                previous(true);
                break;
            case ACTION_NEXT:
                next(true);
                break;
            case EVENT_META_DATA:
                handleMetaData(intent);
                break;

            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        return Service.START_STICKY;
    }

    /**
     * Holds a single listener; a new registration replaces the previous one.
     */
    public void registerListener(AudioPlayerListener listener) {
        mListener = listener;
    }

    public void unregisterListener(AudioPlayerListener listener) {
        mListener = null;
    }

    public PlayerControl getPlayerControl() {
        return mPlayer != null ? mPlayer.getPlayerControl() : null;
    }

    public void shufflePlayList(boolean shuffle) {
        mShuffle = shuffle;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.getPlayerControl() != null && mPlayer.getPlayerControl().isPlaying();
    }

    public boolean isPaused() {
        // Judges by position alone: any position past 0 counts, so a player that stop() has
        // rewound to 0 is not reported as paused.
        return mPlayer != null && mPlayer.getPlayerControl() != null && mPlayer.getPlayerControl().getCurrentPosition() > 0;
    }

    public long getCurrentNodeId() {
        return mCurrentNodeId;
    }

    /**
     * Rebuilds the list from the provider on every call and replaces mPlaylist, so entries that
     * getNextNodeId removed come back if their nodes exist again.
     */
    public ArrayList<PlayListItem> getPlaylist() {
        mPlaylist = createPlaylist(mParentNodeId);
        return mPlaylist;
    }

    public boolean isPlaylistShuffled() {
        return mShuffle;
    }

    /**
     * When there is no title tag, the fallback is "" for node ids of 0 or less and null when the
     * node has no row.
     */
    public String getTitle() {
        // show the file name if no title was retrieved
        if (metaTags != null && metaTags.title != null && !metaTags.title.isEmpty()) {
            return metaTags.title;
        } else {
            return getFileName(mCurrentNodeId);
        }
    }

    /**
     * With artist "A" and album "B" this gives A, a newline, then B. Artist alone gives "A",
     * neither tag gives "", and no tags at all give null.
     */
    public String getArtistAlbum() {
        if (metaTags == null) {
            return null;
        }

        if (metaTags.artist != null && metaTags.album != null) {
            return metaTags.artist + "\n" + metaTags.album;
        } else if (metaTags.artist != null) {
            return metaTags.artist;
        } else if (metaTags.album != null) {
            return metaTags.album;
        } else {
            return "";
        }
    }

    /**
     * Decodes the picture bytes again on every call; bytes that cannot be decoded also give null.
     */
    public Bitmap getBitmap() {
        if (metaTags != null && metaTags.picture != null) {
            return decodeBitmap(metaTags.picture);
        } else {
            return null;
        }
    }

    public static Intent getLastEvent() {
        return sLastEvent;
    }

    private void play(long parentNodeId, long nodeId, boolean continuePlayback) {
        if (isPlaying() && mCurrentNodeId == nodeId && continuePlayback) {
            if (!isPlaying() && mCurrentNodeId == nodeId) {
                resume();
            }
        } else {
            // Any running download is canceled before the ids change. Then the playlist is rebuilt
            // for the new parent and the chosen node is played with autoplay on.
            cancelIfDownloading();

            mParentNodeId = parentNodeId;
            mCurrentNodeId = nodeId;

            mPlaylist = createPlaylist(parentNodeId);
            playNextNode(nodeId, true);
        }
    }

    /**
     * During a download, pause cancels the download, hides the notification and records a STOP
     * event instead of pausing a player.
     */
    private void pause() {
        if (!mDownloading) {
            if (mPlayer != null) {
                mPlayer.getPlayerControl().pause();
                if (mListener != null) {
                    mListener.onUpdateController();
                }
            }
        } else {
            mNotifier.hideNotification();
            cancelIfDownloading();
            sLastEvent = new Intent(EVENT_STOP);
        }
    }

    /**
     * Does nothing during a download or before any player exists; otherwise it starts output and
     * refreshes the listener's controls.
     */
    private void resume() {
        Log.d(LOG_TAG, "resume");
        if (mPlayer != null && !mDownloading) {
            mPlayer.getPlayerControl().start();
            if (mListener != null) {
                mListener.onUpdateController();
            }
        }
    }

    /**
     * Outside a download, stop keeps the player: it pauses and rewinds to 0, and mStopped makes
     * the next READY state broadcast STOP. During a download it cancels the download instead.
     */
    private void stop() {
        Log.d(LOG_TAG, "stop: " + mDownloading);

        mStopped = true;
        if (mDownloading) {
            sLastEvent = new Intent(EVENT_STOP);
            cancelIfDownloading();
        } else if (mPlayer != null) {
            // reset position of the player to start
            mPlayer.getPlayerControl().pause();
            mPlayer.getPlayerControl().seekTo(0);
        }
    }

    /**
     * The preparing flag turns further calls into no-ops until the new track is set up, so quick
     * repeated calls move only one track. startOver becomes the new player's play-when-ready flag.
     */
    private void previous(boolean startOver) {
        if (!preparing) {
            preparing = true;
            cancelIfDownloading();

            long nodeId = getNextNodeId(mCurrentNodeId, true);
            playNextNode(nodeId, startOver);
        }
    }

    /**
     * Same as previous but forward; the player's ENDED state and a failed token fetch also come
     * here.
     */
    private void next(boolean startOver) {
        if (!preparing) {
            preparing = true;
            cancelIfDownloading();

            long nodeId = getNextNodeId(mCurrentNodeId, false);
            playNextNode(nodeId, startOver);
        }
    }

    /**
     * mCurrentNodeId is set before any asynchronous work, so the token task can tell whether its
     * node is still current. Only a finished download counts as cached; an encrypted node that is
     * not cached is downloaded whole before it plays.
     */
    private void playNode(long nodeId, boolean startOver) {
        Log.d(LOG_TAG, "playNode " + nodeId);

        cancelIfDownloading();

        mCurrentNodeId = nodeId;
        metaTags = null;
        if (checkIsNodeInCache(nodeId)) {
            mDownloading = false;
            // play from cache
            playNodeFromCache(nodeId, startOver);
        } else if (checkIsNodeEncrypted(nodeId)) {
            // encrypted files have to be downloaded first
            playNodeFromDownload(nodeId, startOver);
        } else {
            mDownloading = false;
            // play remote
            playNodeFromUrl(nodeId, startOver);
        }
    }

    /**
     * There are three cases. A positive id plays that node after releasing the old player. 0 stops
     * the current player but keeps it. A negative id, which getNextNodeId returns for an empty
     * playlist, releases the player. preparing is cleared here only in the last two cases; in the
     * first it is cleared once setup or the download start ends it.
     */
    private void playNextNode(long nodeId, boolean startOver) {
        Log.d(LOG_TAG, "Play next " + nodeId);

        // a valid node
        if (nodeId > 0) {
            finishPlayer();
            playNode(nodeId, startOver);

            // end reached
        } else if (nodeId == 0) {
            stop();
            preparing = false;

            // playlist is empty
        } else {
            finishPlayer();
            preparing = false;
        }
    }

    /**
     * Cached files live under getFilesDir()/downloads and are named by node id; node 42 is read
     * from .../downloads/42.
     */
    private void playNodeFromCache(long nodeId, boolean startOver) {
        String filesDir = getFilesDir().getAbsolutePath();
        File downloadsDir = new File(filesDir + "/downloads");
        File file = new File(downloadsDir, Long.toString(nodeId));

        String filePath = file.getAbsolutePath();
        Log.d(LOG_TAG, String.format("Playing node '%d' from cache. (%s)", nodeId, filePath));

        // build player and related renderers,
        ExtractorRendererBuilder renderBuilder = new ExtractorRendererBuilder(PlayerService.this, getUserAgent(), Uri.parse(filePath), null, ExtractorRendererBuilder.IS_CACHED, SdsConstants.FileType.AUDIO);
        createNewPlayer(renderBuilder, nodeId, startOver);
    }

    /**
     * The token request is a blocking network call, so it runs in doInBackground, and its result
     * is handled on the main thread. mNodeId keeps the requested id so that the staleness check
     * compares the right node.
     */
    private void playNodeFromUrl(final long nodeId, final boolean startOver) {
        new AsyncTask<Long, Void, String>() {
            private long mNodeId;

            @Override
            protected String doInBackground(Long... params) {
                mNodeId = params[0];
                return getDownloadToken(mNodeId);
            }

            @Override
            protected void onPostExecute(String downloadToken) {
                // A token that arrives after another node was picked is dropped; that node has its
                // own request.
                if (mNodeId != mCurrentNodeId) {
                    return;
                }
                // getDownloadToken returns null when the request was interrupted or the server
                // rejected it; in those cases nothing more happens here. It returns "" after a
                // network failure. A failed fetch that next() or previous() started frees them
                // again, and (as the next() below would be ignored) skips no further.
                if (downloadToken == null || (downloadToken.equals("") && preparing)) {
                    preparing = false;
                    return;
                }
                if (downloadToken != null) {
                    // an error occurred
                    if (downloadToken.equals("")) {
                        // A network failure while nothing is preparing skips to the next track
                        // without autoplay. That track is prepared but waits for a start.
                        next(false);
                    } else {

                        // The stream URL is the API's downloads path plus the token, built by the
                        // application.
                        String url = mApplication.buildApiUrl("downloads", downloadToken);
                        Log.d(LOG_TAG, String.format("Playing node '%d' from URL. (%s)", mNodeId, url));

                        // build player and related renderers,
                        ExtractorRendererBuilder renderBuilder = new ExtractorRendererBuilder(PlayerService.this, getUserAgent(), Uri.parse(url), null, mNodeId, SdsConstants.FileType.AUDIO);
                        createNewPlayer(renderBuilder, nodeId, startOver);
                    }
                }
            }
        }.execute(nodeId);
    }

    /**
     * onPreExecute runs on the main thread, and doInBackground blocks until the download ends.
     * Callback progress goes through publishProgress, so onProgressUpdate reports it on the main
     * thread. On success the downloaded file is played through the cache path.
     */
    private void playNodeFromDownload(final long nodeId, final boolean startOver) {
        new AsyncTask<Long, Long, SdsResponseCode>() {
            private DownloadTask mTask;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // send a download broadcast and update the notification
                mDownloading = true;
                String fileName = getFileName(nodeId);
                sendDownloadBroadcast(fileName);
                mNotifier.showDownloadNotification(fileName);

                DownloadTask.Callback callback = new DownloadTask.Callback() {
                    @Override
                    public void onTaskCreated(long nodeId) {
                        mDownloading = true;

                        Log.d(LOG_TAG, "onTaskCreated " + nodeId);

                        if (mListener != null) {
                            String title = getFileName(nodeId);
                            mListener.onMediaChanged(title, "", null);
                            mListener.onDownloadProgress(0);
                        }
                    }

                    @Override
                    public void onTaskStarted(long nodeId, long bytesTotal) {
                        Log.d(LOG_TAG, "onTaskStarted");
                        // Reports 0 percent as soon as the size is known, and ends the preparing
                        // phase so next and previous work during the download.
                        publishProgress(0L, bytesTotal);
                        preparing = false;
                    }

                    @Override
                    public void onTaskRunning(long nodeId, long bytesRead, long bytesTotal) {
                        publishProgress(bytesRead, bytesTotal);
                    }

                    @Override
                    public void onTaskFinished(long nodeId, long bytesTotal) {
                        publishProgress(bytesTotal, bytesTotal);
                    }

                    @Override
                    public void onTaskCanceled(long nodeId) {
                        Log.d(LOG_TAG, "onTaskCanceled");
                        // A canceled run still returns SUCCESS; this runs onCancelled instead of
                        // onPostExecute, so the canceled node is not played.
                        cancel(false);
                    }

                    @Override
                    public void onTaskFailed(long nodeId, SdsResponseCode errorCode) {
                        Log.d(LOG_TAG, "onTaskFailed " + errorCode.name());
                        // A failed download records a STOP event and frees next and previous
                        // again.
                        sLastEvent = new Intent(EVENT_STOP);
                        preparing = false;
                    }
                };

                // The task is built here, on the main thread, so a pause, stop or play that comes
                // before the download thread runs cancels this download.
                mDownloadTask = mTask = new DownloadTask(mApplication, callback, nodeId);
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                long bytesRead = values[0];
                long bytesTotal = values[1];

                // Multiplying before dividing keeps whole percents: 512 of 2048 bytes gives 51200
                // / 2048 = 25. Doing the product in long keeps it from overflowing an int for
                // large files.
                int progress = (int) (bytesRead * 100 / bytesTotal);
                if (mListener != null) {
                    mListener.onDownloadProgress(progress);
                }
            }

            @Override
            protected SdsResponseCode doInBackground(Long... params) {
                // Blocks this background thread until the download ends or is canceled.
                return mTask.runWithResult();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                Log.e(LOG_TAG, "playFromDownload onCancelled");
                // Clearing the flag lets pause, stop and resume act on a player again.
                mDownloading = false;
            }

            @Override
            protected void onPostExecute(SdsResponseCode responseCode) {
                // Cleared before playing, so the player built from the downloaded file responds to
                // pause and resume.
                mDownloading = false;
                // download was successful
                if (responseCode.isSuccess()) {
                    Log.d(LOG_TAG, "onPostExecute: " + responseCode.name());

                    playNodeFromCache(nodeId, startOver);

                    // check if a listener exists
                } else if (mListener != null) {
                    mListener.onError(responseCode);
                    sendErrorBroadcast(nodeId, responseCode);
                }
            }
        }.execute(nodeId);
    }

    /**
     * mPlayer is overwritten here; playNextNode released the previous player beforehand. startOver
     * decides whether output starts once preparation ends, and the service receives the player's
     * state and error events.
     */
    private void createNewPlayer(ExtractorRendererBuilder renderBuilder, long newNodeId, boolean startOver) {
        Log.d(LOG_TAG, "create new player " + newNodeId);

        mPlayer = new MyPlayer(renderBuilder);
        mPlayer.setPlayWhenReady(startOver);
        mPlayer.addListener(this);
        mPlayer.prepare();

        final CacheWriter cacheWriter = new CacheWriter(this);
        // The tags are read before the listener is told, so onMediaChanged carries the title,
        // artist and picture that fetchTags returns for this node.
        metaTags = cacheWriter.fetchTags(newNodeId);

        Bitmap bitmap = null;
        if (metaTags != null && metaTags.picture != null) {
            bitmap = decodeBitmap(metaTags.picture);
        }

        if (mListener != null) {
            mListener.onMediaChanged(getTitle(), getArtistAlbum(), bitmap);
        }
        // Clearing preparing here lets next and previous act again once the new player exists.
        preparing = false;
    }

    /**
     * Pauses and rewinds before releasing, so a player left in a playing state does not continue
     * output.
     */
    private void finishPlayer() {
        if (mPlayer != null) {
            mPlayer.getPlayerControl().pause();
            mPlayer.getPlayerControl().seekTo(0);
            mPlayer.release();
        }
    }

    // Player.Listener implementation

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {

        // Only READY and ENDED act. READY after stop() hides the notification and broadcasts STOP.
        // Any other READY shows a playing or paused notification and broadcasts START or PAUSE
        // with the title; PAUSE needs a position past 0. ENDED moves to the next track with
        // autoplay, and since getNextNodeId wraps, playback loops over the playlist.
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                Log.d(LOG_TAG, "Player state changed: Idle.");
                break;
            case ExoPlayer.STATE_BUFFERING:
                Log.d(LOG_TAG, "Player state changed: Buffering.");
                break;
            case ExoPlayer.STATE_PREPARING:
                Log.d(LOG_TAG, "Player state changed: Preparing.");
                break;
            case ExoPlayer.STATE_READY:
                Log.d(LOG_TAG, "Player state changed: Ready.");
                if (mStopped) {
                    mNotifier.hideNotification();
                    Intent intent = new Intent(EVENT_STOP);
                    sendBroadcast(intent);
                    sLastEvent = intent;
                    mStopped = false;
                } else {
                    String title = getTitle();
                    if (mPlayer.getPlayerControl().isPlaying()) {
                        mNotifier.showNotification(true, title);
                        Intent intent = new Intent(EVENT_START);
                        intent.putExtra(EXTRA_TITLE, title);
                        sendBroadcast(intent);
                        sLastEvent = intent;

                    } else if (mPlayer.getCurrentPosition() > 0) {
                        mNotifier.showNotification(false, title);
                        Intent intent = new Intent(EVENT_PAUSE);
                        intent.putExtra(EXTRA_TITLE, title);
                        sendBroadcast(intent);
                        sLastEvent = intent;
                    }
                }
                break;
            case ExoPlayer.STATE_ENDED:
                Log.d(LOG_TAG, "Player state changed: Ended.");
                next(true);
                break;
        }
    }

    /**
     * Maps the exception to a response code, with MEDIA_PLAYBACK_ERROR as the fallback. Example:
     * an ExoPlaybackException caused by an HTTP 404 gives MEDIA_FILE_DELETED, while any other HTTP
     * status keeps the fallback. The code goes only to the listener; no broadcast is sent.
     */
    @Override
    public void onError(Exception e) {
        Log.e(LOG_TAG, "onError");

        SdsResponseCode errorCode = SdsResponseCode.MEDIA_PLAYBACK_ERROR;
        if (e instanceof UnsupportedDrmException) {
            errorCode = SdsResponseCode.MEDIA_UNSUPPORTED_DRM;
        } else if (e instanceof ExoPlaybackException) {
            if (e.getCause() instanceof MediaCodecTrackRenderer.DecoderInitializationException) {
                MediaCodecTrackRenderer.DecoderInitializationException decoderInitError = (MediaCodecTrackRenderer.DecoderInitializationException) e.getCause();
                // Without a decoder name, the cause and the secure flag choose between a failed
                // query, a missing secure decoder and a missing decoder. With a name, the decoder
                // was found but could not be created.
                if (decoderInitError.decoderName == null) {
                    if (decoderInitError.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorCode = SdsResponseCode.MEDIA_DECODER_QUERY_FAILED;
                    } else if (decoderInitError.secureDecoderRequired) {
                        errorCode = SdsResponseCode.MEDIA_NO_SECURE_DECODER;
                    } else {
                        errorCode = SdsResponseCode.MEDIA_NO_DECODER;
                    }
                } else {
                    errorCode = SdsResponseCode.MEDIA_DECODER_INSTANTIATING_FAILURE;
                }
            } else if (e.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException httpError = (HttpDataSource.InvalidResponseCodeException) e.getCause();
                if (httpError.responseCode == HttpStatus.NOT_FOUND.value()) {
                    errorCode = SdsResponseCode.MEDIA_FILE_DELETED;
                }
            } else if (e.getCause() instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
                errorCode = SdsResponseCode.MEDIA_NOT_SUPPORTED;
            }
        }

        if (mListener != null) {
            mListener.onError(errorCode);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // not needed
    }

    //private methods

    private ArrayList<PlayListItem> createPlaylist(long parentNodeId) {
        // Selects the nodes of type file under the parent, sorted by name, then keeps only those
        // whose extension maps to AUDIO. A null cursor gives an empty list.
        Cursor cursor = getContentResolver().query(SdsProviderContract.Nodes.CONTENT_URI, SdsProviderContract.Nodes.PROJECTION_BASIC, "parent_id = ? AND type = ?", new String[]{Long.toString(parentNodeId), "file"}, "name ASC");
        ArrayList<PlayListItem> playlist = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            long nodeId = cursor.getLong(0);
            String fileName = cursor.getString(2);
            String extension = cursor.getString(3);

            if (FileUtils.getFileTypeFromExtension(extension) == SdsConstants.FileType.AUDIO) {
                playlist.add(new PlayListItem(nodeId, fileName));
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return playlist;
    }

    /**
     * Each loop pass either settles on an item or removes one whose node is gone from the
     * provider, so the loop ends. Past either end it wraps: with items A, B, C and current C,
     * forward gives A; with current A, reverse gives C. A current node missing from the list also
     * falls back to the first item (forward) or the last (reverse). An emptied list returns -1.
     */
    private long getNextNodeId(long nodeId, boolean isReverse) {
        Log.d(LOG_TAG, "getNextNodeId " + mPlaylist.size());

        PlayListItem nextPlaylistItem = null;
        while (nextPlaylistItem == null && !mPlaylist.isEmpty()) {
            nextPlaylistItem = findCurrentPlaylistItem(nodeId);

            if (mShuffle) {
                nextPlaylistItem = findRandomPlaylistItem(nextPlaylistItem);
            } else {
                nextPlaylistItem = findNextPlaylistItem(nextPlaylistItem, isReverse);
            }

            // check if the end is reached
            if (nextPlaylistItem == null) {
                if (!isReverse) {
                    nextPlaylistItem = mPlaylist.get(0);
                } else {
                    nextPlaylistItem = mPlaylist.get(mPlaylist.size() - 1);
                }
            }

            // check if next node exists
            if (nextPlaylistItem != null && !checkExistsNode(mParentNodeId, nextPlaylistItem.getNodeId())) {
                mPlaylist.remove(nextPlaylistItem);
                Log.d(LOG_TAG, "remove item");
                nextPlaylistItem = null;
            }
        }

        // keinen Eintrag in der Playlist mehr
        if (mPlaylist.isEmpty()) {
            return -1;
        } else {
            return nextPlaylistItem == null ? 0 : nextPlaylistItem.getNodeId();
        }
    }

    private PlayListItem findCurrentPlaylistItem(long nodeId) {
        for (PlayListItem item : mPlaylist) {
            if (item.getNodeId() == nodeId) {
                return item;
            }
        }

        return null;
    }

    /**
     * With no current item it returns null, which the caller turns into a wrap. With one item it
     * returns that item. Otherwise it draws random indices until one differs from the current
     * item's index.
     */
    private PlayListItem findRandomPlaylistItem(PlayListItem currentItem) {
        // no node exists
        if (currentItem == null) {
            return null;
        }

        // only node exists
        if (mPlaylist.size() == 1) {
            return mPlaylist.get(0);
        }

        int indexOldTrack = mPlaylist.indexOf(currentItem);

        int index;
        do {
            index = new Random().nextInt(mPlaylist.size());
        } while (index == indexOldTrack);

        return mPlaylist.get(index);
    }

    /**
     * Returns the neighbour in the given direction. It returns null at either end, and when
     * currentItem is null or not in the list, since an index of -1 falls outside both ranges.
     */
    private PlayListItem findNextPlaylistItem(PlayListItem currentItem, boolean isReverse) {
        if (currentItem != null) {
            int index = mPlaylist.indexOf(currentItem);

            if (isReverse) {
                // is valid item and not the first one?
                if (index > 0 && index < mPlaylist.size()) {
                    return mPlaylist.get(index - 1);
                }
            } else {
                if (index >= 0 && index < mPlaylist.size() - 1) {
                    return mPlaylist.get(index + 1);
                }
            }
        }

        return null;
    }

    /**
     * A node counts as existing only while it is still a child of the given parent.
     */
    private boolean checkExistsNode(long parentNodeId, long nodeId) {
        Cursor cursor = getContentResolver().query(SdsProviderContract.Nodes.CONTENT_URI, SdsProviderContract.Nodes.PROJECTION_BASIC, "parent_id = ? AND _id = ?", new String[]{Long.toString(parentNodeId), Long.toString(nodeId)}, null);

        boolean exists = cursor != null && cursor.moveToNext();
        if (cursor != null) {
            cursor.close();
        }

        return exists;
    }

    /**
     * Only FINISHED counts as cached. A missing row leaves NONE, and partial or unknown statuses
     * make playNode download or stream the node instead.
     */
    private boolean checkIsNodeInCache(long nodeId) {
        Cursor cursor = getContentResolver().query(SdsProviderContract.Downloads.buildUri(nodeId), SdsProviderContract.Downloads.PROJECTION_ALL, null, null, null);
        int status = SdsConstants.DownloadStatus.NONE;
        if (cursor != null && cursor.moveToNext()) {
            status = cursor.getInt(2);
        }
        if (cursor != null) {
            cursor.close();
        }

        // download status values
        switch (status) {
            case SdsConstants.DownloadStatus.NONE:
            case SdsConstants.DownloadStatus.CREATED:
            case SdsConstants.DownloadStatus.STARTED:
            case SdsConstants.DownloadStatus.RUNNING:
                Log.d(LOG_TAG, String.format("Node '%d' not in download cache.", nodeId));
                return false;

            case SdsConstants.DownloadStatus.FINISHED:
                Log.d(LOG_TAG, String.format("Node '%d' found in download cache.", nodeId));
                return true;

            default:
                Log.d(LOG_TAG, String.format("Download cache for node '%d' is invalid.", nodeId));
                return false;
        }
    }

    private boolean checkIsNodeEncrypted(long nodeId) {
        // The node is treated as encrypted when column 9 is positive; a missing row means not
        // encrypted.
        Cursor cursor = mApplication.getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId), SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        boolean isEncrypted = false;
        if (cursor != null && cursor.moveToNext()) {
            isEncrypted = cursor.getInt(9) > 0;
        }

        if (cursor != null) {
            cursor.close();
        }

        return isEncrypted;
    }

    /**
     * Acts only while mDownloading is set; it ends the task and tells the listener the download
     * was canceled.
     */
    private void cancelIfDownloading() {
        if (mDownloading) {
            mDownloadTask.cancelTask();
            if (mListener != null) {
                mListener.onDownloadCanceled();
            }
        }
    }

    /**
     * Node ids of 0 or less give "" without a query; a positive id with no row gives null.
     */
    private String getFileName(long nodeId) {
        if (nodeId <= 0) {
            return "";
        } else {
            String sortOrder = null;
            String selection = null;
            String[] selectionArgs = null;
            String[] projection = new String[]{"name"};
            Cursor cursor = getContentResolver().query(SdsProviderContract.Nodes.buildUri(nodeId), projection, selection, selectionArgs, sortOrder);

            String fileName = null;
            if (cursor != null && cursor.moveToNext()) {
                fileName = cursor.getString(0);
            }
            if (cursor != null) {
                cursor.close();
            }

            return fileName;
        }
    }

    /**
     * Runs on the token task's background thread and has three outcomes. Success gives the token.
     * Null comes back when the call is interrupted (no broadcast) or when the server rejects it
     * (broadcast with the parsed code). "" comes back after an IOException (broadcast with
     * NETWORK_COMMUNICATION_ERROR). playNodeFromUrl depends on this split between null and "".
     */
    private String getDownloadToken(long nodeId) {
        String token = null;

        String authToken = mApplication.getAuthToken();
        Call<DownloadToken> call = mSdsService.getDownloadToken(authToken, nodeId);
        Response<DownloadToken> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, String.format("Creation of download token for file '%d' was canceled!", nodeId));
            return token;

        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at creation of download token for file '%d'!", nodeId));
            sendErrorBroadcast(nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            return "";
        }

        if (!response.isSuccessful()) {
            SdsResponseCode errorCode = SdsErrorParser.parseFileDownloadError(response);
            Log.e(LOG_TAG, String.format("Creation of download token for file '%d' failed with '%d'!", nodeId, errorCode.getNumber()));
            sendErrorBroadcast(nodeId, errorCode);
        } else {
            DownloadToken downloadToken = response.body();
            token = downloadToken.token;
        }

        return token;
    }

    private void handleMetaData(Intent intent) {
        // Tags of an earlier track whose cache write ended late are dropped.
        if (intent.getLongExtra(EXTRA_NODE_ID, 0) != mCurrentNodeId) {
            return;
        }
        // Missing extras stay null, so getTitle and getArtistAlbum fall back as for a track
        // without tags.
        MetaTags metaData = new MetaTags();
        metaData.title = intent.getStringExtra(EXTRA_TITLE);
        metaData.artist = intent.getStringExtra(EXTRA_ARTIST);
        metaData.album = intent.getStringExtra(EXTRA_ALBUM);
        metaData.picture = intent.getByteArrayExtra(EXTRA_PICTURE);

        metaTags = metaData;

        // Reported through onReceivedInfo, which is separate from the onMediaChanged call sent
        // when a player is built.
        Bitmap bm = decodeBitmap(metaData.picture);
        Log.d(LOG_TAG, "handle meta data " + metaData.title);

        if (mListener != null) {
            mListener.onReceivedInfo(getTitle(), getArtistAlbum(), bm);
        }
    }

    private Bitmap decodeBitmap(byte[] picture) {
        if (picture == null) {
            return null;
        }

        Bitmap picBitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        if (picBitmap == null) {
            Log.e(LOG_TAG, "Bitmap is null");
        }

        return picBitmap;
    }

    /**
     * Error events carry the node id and the numeric code, and they leave sLastEvent unchanged.
     */
    private void sendErrorBroadcast(long nodeId, SdsResponseCode errorCode) {
        Intent intent = new Intent(PlayerService.EVENT_FAILED);
        intent.putExtra(PlayerService.EXTRA_NODE_ID, nodeId);
        intent.putExtra(PlayerService.EXTRA_ERROR_CODE, errorCode.getNumber());
        sendBroadcast(intent);
    }

    /**
     * Unlike error events, the download event is also kept as sLastEvent.
     */
    private void sendDownloadBroadcast(String title) {
        Log.d(LOG_TAG, "send download broadcast");

        Intent intent = new Intent(PlayerService.EVENT_DOWNLOADING);
        intent.putExtra(PlayerService.EXTRA_TITLE, title);
        sendBroadcast(intent);

        sLastEvent = intent;
    }

    /**
     * Joins the package name, the version name, the Android release and the player library tag;
     * the version stays "?" when the package lookup fails.
     */
    private String getUserAgent() {
        String packageName = this.getPackageName();
        String versionName = "?";
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the placeholder version
        }

        return packageName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/1.5.8";
    }

    /**
     * Gives a client bound in the same process direct access to the service's public methods.
     */
    public class PlayerBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

}
