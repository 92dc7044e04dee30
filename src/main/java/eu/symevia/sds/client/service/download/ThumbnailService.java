package eu.symevia.sds.client.service.download;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * This service is responsible for downloading and scaling thumbnail objects from the back-end and also creating
 * local thumbnail objects from media referenced by a URI.
 * <p>
 * The downloading is done by the {@link ThumbnailDownloadTask}. Local media is scaled by the
 * {@link ThumbnailUriTask}. Both implementations are started inside this service.
 */
public class ThumbnailService extends Service implements ThumbnailTask.Callback {
    private final static String LOG_TAG = ThumbnailService.class.getSimpleName();

    private SdsApplication mApplication;
    private ThumbnailDownloadTask mDownloadTask;

    /**
     * Intent actions handled by onStartCommand; any other action throws.
     */
    public static final String ACTION_CREATE_FROM_DOWNLOAD = "de.m.net.action.CREATE_FROM_DOWNLOAD";
    public static final String ACTION_CREATE_FROM_URI = "de.m.net.action.CREATE_FROM_URI";
    public static final String ACTION_CANCEL = "de.m.net.action.CANCEL";

    public static final String EXTRA_NODE_ID = "NODE_ID";

    /**
     * Broadcast with EXTRA_NODE_ID and EXTRA_ERROR_CODE whenever a thumbnail task reports failure.
     */
    public static final String EVENT_CREATION_FAILED = "de.m.net.event.THUMBNAIL_CREATION_FAILED";

    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (SdsApplication) getApplication();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        // A missing extra yields 0. For ACTION_CANCEL, 0 means stop the whole download task.
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        Uri uri = intent.getData();

        switch (action) {
            case ACTION_CREATE_FROM_DOWNLOAD:
                startDownload(nodeId);
                break;
            case ACTION_CREATE_FROM_URI:
                createFromLocalFile(nodeId, uri);
                break;
            case ACTION_CANCEL:
                cancelDownload(nodeId);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        // Not restarted after the process is killed, so queued thumbnail requests are lost then.
        return START_NOT_STICKY;
    }

    /**
     * Synchronized so concurrent start commands cannot create two download tasks. A new task is
     * created only when none exists or the previous one has finished.
     */
    private synchronized void startDownload(long nodeId) {
        // Connection type 0 only allows downloads if enabled in the settings.
        if (mApplication.getConnectionType() != 0 || mApplication.getSettings().isThumbnailDownloadMobile()) {
            Log.d(LOG_TAG, String.format("Starting thumbnails download for node '%d'.", nodeId));
            if (mDownloadTask == null || mDownloadTask.isFinished()) {
                // Create task. Pass all requests to the same instance while it is running.
                mDownloadTask = new ThumbnailDownloadTask(mApplication, this);
                mDownloadTask.enqueueNodeId(nodeId);
                mDownloadTask.start();
            } else {
                mDownloadTask.enqueueNodeId(nodeId);
            }
        }
    }

    private void cancelDownload(long nodeId) {
        Log.d(LOG_TAG, String.format("Stopping thumbnails download for node '%d'.", nodeId));
        if (mDownloadTask != null && !mDownloadTask.isFinished()) {
            if (nodeId != 0) {
                // Remove request from working queue.
                mDownloadTask.dequeueNodeId(nodeId);
            } else {
                // Stop thread.
                mDownloadTask.interrupt();
                // Dropping the reference makes the next start request create a fresh task.
                mDownloadTask = null;
            }
        }
    }

    /**
     * Each URI request gets its own untracked task, so ACTION_CANCEL never reaches it.
     */
    private void createFromLocalFile(long nodeId, Uri uri) {
        // Create task and start.
        ThumbnailUriTask task = new ThumbnailUriTask(mApplication, this, nodeId, uri);
        task.start();
    }

    /**
     * Called on failure to create a thumbnail. Broadcasts the failure with the node ID and error code.
     */
    @Override
    public void onTaskFailed(long nodeId, SdsResponseCode code) {
        Intent intent = new Intent(EVENT_CREATION_FAILED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        intent.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        sendBroadcast(intent);
    }
}
