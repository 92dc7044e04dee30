/*
 * Runs image downloads, one per node id, each on its own thread, and reports their progress to the
 * rest of the app as broadcasts. Start intents carry an action and a node id; download requests
 * create a task that calls back into this service as it moves from created to started and then to
 * finished, canceled or failed. The service keeps a map of live tasks, so repeated requests for a
 * node in flight are ignored and a cancel can reach a running task. A task leaves the map in each
 * of its three end callbacks, so the same node can be downloaded again later.
 */
package eu.symevia.sds.client.service.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.rest.SdsResponseCode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageDownloadService extends Service implements DownloadTask.Callback {


    public static final String ACTION_DOWNLOAD = "de.m.net.action.DOWNLOAD";
    public static final String ACTION_CANCEL = "de.m.net.action.CANCEL";
    public static final String EVENT_CREATED = "de.m.net.event.IMAGE_DOWNLOAD_CREATED";
    public static final String EVENT_STARTED = "de.m.net.event.IMAGE_DOWNLOAD_STARTED";
    public static final String EVENT_FINISHED = "de.m.net.event.IMAGE_DOWNLOAD_FINISHED";
    public static final String EVENT_CANCELED = "de.m.net.event.IMAGE_DOWNLOAD_CANCELED";
    public static final String EVENT_FAILED = "de.m.net.event.IMAGE_DOWNLOAD_FAILED";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
    public static final String EXTRA_NODE_ID = "NODE_ID";


    /**
     * Passed to every task it creates.
     */
    private SdsApplication mApplication;
    /**
     * Live tasks by node id; written by start commands and by task callbacks that may run on a
     * download thread, hence the concurrent map.
     */
    private Map<Long, ImageDownloadTask> mImageDownloadTasks;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (SdsApplication) getApplication();
        mImageDownloadTasks = new ConcurrentHashMap<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }
        // A missing node id extra falls back to 0 and is handled like any other id.
        final long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        switch (action) {
            case ACTION_DOWNLOAD:
                startDownload(nodeId);
                break;
            case ACTION_CANCEL:
                cancelDownload(nodeId);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
        // Not restarted if killed; tasks in flight are not resumed.
        return START_NOT_STICKY;
    }

    private void startDownload(long nodeId) {
        // A request for a node already in the map is dropped rather than starting a second
        // download.
        if (!mImageDownloadTasks.containsKey(nodeId)) {
            ImageDownloadTask task = new ImageDownloadTask(mApplication, this, nodeId);
            mImageDownloadTasks.put(nodeId, task);
            new Thread(task).start();
        }
    }

    /**
     * Only signals the task; the map entry is removed later in onTaskCanceled, and an unknown id
     * does nothing.
     */
    private void cancelDownload(long nodeId) {
        ImageDownloadTask task = mImageDownloadTasks.get(nodeId);
        if (task != null) {
            task.cancelTask();
        }
    }

    @Override
    public void onTaskCreated(long nodeId) {
        Intent intent = new Intent(EVENT_CREATED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskStarted(long nodeId, long bytesTotal) {
        Intent intent = new Intent(EVENT_STARTED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskRunning(long nodeId, long bytesRead, long bytesTotal) {
    }

    @Override
    public void onTaskFinished(long nodeId, long bytesTotal) {
        mImageDownloadTasks.remove(nodeId);
        Intent intent = new Intent(EVENT_FINISHED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskCanceled(long nodeId) {
        mImageDownloadTasks.remove(nodeId);
        Intent intent = new Intent(EVENT_CANCELED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }

    @Override
    public void onTaskFailed(long nodeId, SdsResponseCode code) {
        mImageDownloadTasks.remove(nodeId);
        Intent intent = new Intent(EVENT_FAILED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        // The error code travels as its number, since the enum itself is not put in the intent.
        intent.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        sendBroadcast(intent);
    }


}
