/*
 * Keeps at most one DownloadTask per node id and turns task callbacks into broadcasts. A download
 * request is dropped when the node already has a task in mDownloadTasks; otherwise the Downloads
 * row decides whether a finished event is sent at once or a new task is started. Each task stays
 * in the map until its finished, canceled or failed callback removes it, and onCreate first marks
 * rows left in progress by an earlier process as canceled. Start and progress events carry byte
 * counts, and failure events carry the response code number.
 */
package eu.symevia.sds.client.service.download;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * This service runs a {@link DownloadTask} on a separate thread and notifies clients about changes regarding the download (created, started, progress, canceled, finished, failed) via intents.
 */
public class DownloadService extends Service implements DownloadTask.Callback {

    // Actions
    public static final String ACTION_DOWNLOAD = "de.m.net.action.DOWNLOAD";

    public static final String ACTION_CANCEL = "de.m.net.action.CANCEL";

    // Events
    public static final String EVENT_CREATED = "de.m.net.event.DOWNLOAD_CREATED";

    public static final String EVENT_STARTED = "de.m.net.event.DOWNLOAD_STARTED";

    /**
     * Sent on every onTaskRunning call with the bytes read so far and the total.
     */
    public static final String EVENT_PROGRESS = "de.m.net.event.DOWNLOAD_PROGRESS";

    public static final String EVENT_CANCELED = "de.m.net.event.DOWNLOAD_CANCELED";

    /**
     * Carries EXTRA_ERROR_CODE, the number from SdsResponseCode.getNumber.
     */
    public static final String EVENT_FAILED = "de.m.net.event.DOWNLOAD_FAILED";

    /**
     * Also sent by notifyNodeIsInCache with no task behind it, and it carries only the node id,
     * never a byte total.
     */
    public static final String EVENT_FINISHED = "de.m.net.event.DOWNLOAD_FINISHED";

    // Extras
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    public static final String EXTRA_BYTES_READ = "BYTES_READ";

    public static final String EXTRA_BYTES_TOTAL = "BYTES_TOTAL";

    public static final String EXTRA_NODE_ID = "NODE_ID";

    private static final String LOG_TAG = DownloadService.class.getSimpleName();

    private SdsApplication mApplication;

    /**
     * Only the most recently started task is held. Starting another download replaces this
     * reference; every running task is also held in mDownloadTasks by its node id.
     */
    private DownloadTask mDownloadTask;

    /**
     * Running tasks keyed by node id; an entry blocks further download requests for that node
     * until one of the three end callbacks removes it.
     */
    private final Map<Long, DownloadTask> mDownloadTasks = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Casts without a check, so the app's Application class must be SdsApplication.
        mApplication = (SdsApplication) getApplication();

        // Rows left at 1 to 3 by a process that died belong to no running download: mark them
        // canceled, so they are downloaded again and the cache can delete their files.
        final ContentValues values = new ContentValues();
        values.put("status", SdsConstants.DownloadStatus.CANCELED);
        // Runs in onCreate, before this instance starts any task, so it cannot cancel a row
        // belonging to one of its own tasks.
        getContentResolver().update(SdsProviderContract.Downloads.CONTENT_URI, values,
                "status BETWEEN ? AND ?", new String[]{"1", "3"});
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }
        final long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);

        switch (action) {
            case ACTION_DOWNLOAD:
                // Example: two download requests for node 42 in a row start one task; the second
                // breaks out here, with no broadcast, until the task's end callback removes 42.
                if (mDownloadTasks.containsKey(nodeId)) {
                    break;
                }
                // checkIsFileInCache returns true for a finished row and for a CREATED, STARTED or
                // RUNNING row; in either case no task is started and a finished event is sent.
                if (checkIsFileInCache(nodeId)) {
                    notifyNodeIsInCache(nodeId);
                } else {
                    startDownload(nodeId);
                }
                break;
            case ACTION_CANCEL:
                cancelDownload(nodeId);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        // START_NOT_STICKY: after the process is killed, Android does not restart the service
        // until a new start intent arrives.
        return START_NOT_STICKY;
    }

    private void startDownload(long nodeId) {
        mDownloadTask = new DownloadTask(mApplication, this, nodeId);
        // The task is put in the map before its thread starts, so its end callback's remove always
        // finds the entry; the reverse order could leave a stale entry that blocks the node.
        mDownloadTasks.put(nodeId, mDownloadTask);
        new Thread(mDownloadTask).start();
    }

    /**
     * Cancels the running task for nodeId, if there is one. A request without a node id, as sent
     * at logout, cancels the task held in mDownloadTask.
     */
    private void cancelDownload(long nodeId) {
        final DownloadTask task = nodeId == 0 ? mDownloadTask : mDownloadTasks.get(nodeId);
        if (task != null) {
            task.cancelTask();
        }
    }

    // *****************************************************
    // CALLBACKS
    // *****************************************************

    @Override
    public void onTaskCreated(long nodeId) {
        // The created, started and running callbacks only broadcast and leave mDownloadTasks
        // unchanged.
        final Intent i = new Intent(EVENT_CREATED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(i);
    }

    @Override
    public void onTaskStarted(long nodeId, long bytesTotal) {
        final Intent i = new Intent(EVENT_STARTED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        i.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
        sendBroadcast(i);
    }

    @Override
    public void onTaskRunning(long nodeId, long bytesRead, long bytesTotal) {
        final Intent i = new Intent(EVENT_PROGRESS);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        i.putExtra(EXTRA_BYTES_READ, bytesRead);
        i.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
        sendBroadcast(i);
    }

    @Override
    public void onTaskFinished(long nodeId, long bytesTotal) {
        // Removed before broadcasting, so a download request sent in response to this event is not
        // dropped by the duplicate check.
        mDownloadTasks.remove(nodeId);
        final Intent i = new Intent(EVENT_FINISHED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(i);
    }

    @Override
    public void onTaskCanceled(long nodeId) {
        mDownloadTasks.remove(nodeId);
        final Intent i = new Intent(EVENT_CANCELED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(i);
    }

    @Override
    public void onTaskFailed(long nodeId, SdsResponseCode code) {
        mDownloadTasks.remove(nodeId);
        final Intent i = new Intent(EVENT_FAILED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        i.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        sendBroadcast(i);
    }

    // *****************************************************
    // CACHE METHODS
    // *****************************************************

    private boolean checkIsFileInCache(long nodeId) {
        final Cursor cursor = getContentResolver().query(
                SdsProviderContract.Downloads.buildUri(nodeId),
                SdsProviderContract.Downloads.PROJECTION_ALL, null, null, null);

        // Without a row or a cursor, the status stays NONE and the node is downloaded.
        int downloadStatus = SdsConstants.DownloadStatus.NONE;
        if ((cursor != null) && cursor.moveToNext()) {
            downloadStatus = cursor.getInt(2);
        }
        if (cursor != null) {
            cursor.close();
        }

        switch (downloadStatus) {
            case SdsConstants.DownloadStatus.NONE:
                Log.d(LOG_TAG, String.format("Node '%d' not in download cache.", nodeId));
                return false;
            case SdsConstants.DownloadStatus.CREATED:
            case SdsConstants.DownloadStatus.STARTED:
            case SdsConstants.DownloadStatus.RUNNING:
                Log.d(LOG_TAG, String.format("Download for node '%d' already running.", nodeId));
                return true;
            case SdsConstants.DownloadStatus.FINISHED:
                Log.d(LOG_TAG, String.format("Node '%d' found in download cache.", nodeId));
                return true;
            // Any status not listed above returns false, so the node is downloaded again.
            default:
                Log.d(LOG_TAG, String.format("Download cache for node '%d' is invalid.", nodeId));
                return false;
        }
    }

    private void notifyNodeIsInCache(long nodeId) {
        final Intent i = new Intent(EVENT_FINISHED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(i);

        final ContentValues values = new ContentValues();
        // The current time from System.currentTimeMillis divided by SdsConstants.SECOND with long
        // division, so any remainder is dropped.
        values.put("created_at", System.currentTimeMillis() / SdsConstants.SECOND);
        getContentResolver().update(
                SdsProviderContract.Downloads.buildUri(nodeId),
                values, "_id", new String[]{String.valueOf(nodeId)});
    }
}
