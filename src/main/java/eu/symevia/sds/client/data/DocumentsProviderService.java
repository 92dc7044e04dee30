/*
 * Receives upload requests by Intent, runs each one as a DocumentUploadTask on its own thread, and
 * serves as that task's callback. When a task starts, finishes or fails, the service broadcasts an
 * EVENT_* intent carrying the document id; a failure also carries the error code number. On
 * success it first copies the uploaded file from the uploads directory into the downloads
 * directory under the new node id. It then writes a finished download row, marks the node as
 * downloaded, starts FileKeyCreatorService for the node and shows a notification. A cancel is only
 * logged.
 */
package eu.symevia.sds.client.data;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.service.upload.FileKeyCreatorService;
import eu.symevia.sds.rest.SdsResponseCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This service is used to handle all actions related with the documents used for the document provider.
 */
public class DocumentsProviderService extends Service implements DocumentUploadTask.Callback {

    /**
     * The tag used for logging.
     */
    private static final String LOG_TAG = "DocumentsService";

    /**
     * The actions which can be performed by this service.
     */
    public static final String
            ACTION_UPLOAD = "de.m.net.action.UPLOAD_DOC";

    /**
     * The events that can be thrown by this service to inform other components about facts.
     */
    public static final String
            EVENT_STARTED = "de.m.net.event.UPLOAD_DOC_STARTED",
            EVENT_FINISHED = "de.m.net.event.UPLOAD_DOC_FINISHED",
            EVENT_FAILED = "de.m.net.event.UPLOAD_DOC_FAILED";

    /**
     * The keys used at the bundle which is given to this service via Intent.
     */
    public static final String
            EXTRA_DOCUMENT_ID = "DOCUMENT_ID",
            EXTRA_UPLOAD_ID = "UPLOAD_ID",
            EXTRA_FILE_NAME = "FILE_NAME",
            EXTRA_PARENT_NODE_ID = "PARENT_NODE_ID";

    /**
     * The keys used in the information bundles which were sent for the events.
     */
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    /**
     * The application context.
     */
    private SdsApplication mApplication;

    /**
     * The documents notifier.
     */
    private DocumentsProviderNotifier mNotifier;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, so clients reach it only through
        // started intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The application object must be an SdsApplication, or this cast throws and the service
        // fails to start.
        mApplication = (SdsApplication) getApplication();
        // One notifier per service instance, used by both the finished and the failed callbacks.
        mNotifier = new DocumentsProviderNotifier(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates this sticky service after killing it; in
        // that case nothing is started.
        if (intent != null) {
            String action = intent.getAction();

            // A missing action crashes the service instead of being skipped silently.
            if (action == null) {
                throw new IllegalStateException("Action missing!");
            }

            // Missing extras fall back to null or -1; upload() checks these defaults before doing
            // anything.
            String documentId = intent.getStringExtra(EXTRA_DOCUMENT_ID);
            int uploadId = intent.getIntExtra(EXTRA_UPLOAD_ID, -1);
            long parentNodeId = intent.getLongExtra(EXTRA_PARENT_NODE_ID, -1);
            String fileName = intent.getStringExtra(EXTRA_FILE_NAME);

            switch (intent.getAction()) {
                case ACTION_UPLOAD:
                    upload(uploadId, documentId, parentNodeId, fileName);
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is where
        // the null intent handled above comes from.
        return START_STICKY;
    }

    /**
     * Starts the document upload.
     *
     * @param uploadId the upload id
     * @param documentId the id of the document to upload
     * @param parentNodeId the id of the parent node to upload into
     * @param fileName the name of the document to be uploaded
     */
    private void upload(int uploadId, String documentId, long parentNodeId, String fileName) {
        // -1 is the default returned for a missing extra, so this rejects intents without an
        // upload id or parent node; documentId is not checked and may be null.
        if (uploadId != -1 && parentNodeId != -1 && fileName != null) {
            Log.d(LOG_TAG, "Creating document upload.");

            // The batch id comes from the application's shared state and is passed through to the
            // task and back into every callback.
            int uploadBatchId = mApplication.getStates().getUploadBatchId();
            // This service is passed as the task's callback, so all the on* methods below are
            // invoked by the task.
            final DocumentUploadTask task = new DocumentUploadTask(DocumentsProviderService.this,
                    mApplication, uploadId, uploadBatchId, documentId, parentNodeId, fileName, 1);

            Log.d(LOG_TAG, "Starting document upload.");

            // The upload runs on a new thread, so onStartCommand returns at once and several
            // uploads can run at the same time.
            new Thread(task).start();
        } else {
            Log.e(LOG_TAG, "Invalid upload!");
        }
    }

    @Override
    public void onTaskCreated(int uploadId, int uploadBatchId, String documentId, String fileName) {

    }

    @Override
    public void onTaskStarted(int uploadId, int uploadBatchId, String documentId, String fileName, long bytesTotal) {
        Log.d(LOG_TAG, String.format("Document upload '%s' started.", fileName));

        // Only the document id is broadcast; the node id and sizes stay inside the service.
        Intent intent = new Intent(EVENT_STARTED);
        intent.putExtra(EXTRA_DOCUMENT_ID, documentId);

        sendBroadcast(intent);
    }

    @Override
    public void onTaskRunning(int uploadId, int uploadBatchId, String documentId, String fileName, long bytesSend,
                              long bytesTotal) {

    }

    @Override
    public void onTaskFinished(int uploadId, int uploadBatchId, String documentId, String fileName, long nodeId,
                               long bytesTotal) {
        Log.d(LOG_TAG, String.format("Document upload '%s' finished.", fileName));

        // The file copy and the database writes run synchronously before the broadcast, so
        // listeners of EVENT_FINISHED find the download row already present; key creation only
        // starts another service and may still be running.
        insertIntoFileCache(uploadId, nodeId);
        createFileKeys(nodeId);

        mNotifier.showUploadSuccess(fileName);

        Intent intent = new Intent(EVENT_FINISHED);
        intent.putExtra(EXTRA_DOCUMENT_ID, documentId);

        sendBroadcast(intent);
    }

    @Override
    public void onTaskCanceled(int uploadId, int uploadBatchId, String documentId, String fileName) {
        // A cancel produces no notification and no broadcast, so listeners hear nothing after
        // EVENT_STARTED.
        Log.d(LOG_TAG, String.format("Document upload '%s' canceled.", fileName));
    }

    @Override
    public void onTaskFailed(int uploadId, int uploadBatchId, String documentId, String fileName,
                             SdsResponseCode code) {
        Log.d(LOG_TAG, String.format("Document upload '%s' failed.", fileName));

        mNotifier.showUploadError(fileName, code);

        Intent intent = new Intent(EVENT_FAILED);
        intent.putExtra(EXTRA_DOCUMENT_ID, documentId);
        // code is dereferenced here, so the task must never report a failure with a null code.
        intent.putExtra(EXTRA_ERROR_CODE, code.getNumber());

        sendBroadcast(intent);
    }

    /**
     * Copies <filesDir>/uploads/<uploadId> to <filesDir>/downloads/<nodeId> (e.g. upload 7
     * finishing as node 4711 gives downloads/4711), then records it as a finished download. If the
     * source is missing or the copy throws, the method returns before any database row is written.
     */
    private void insertIntoFileCache(int uploadId, long nodeId) {
        File uploadsDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/uploads");
        File downloadsDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/downloads");
        File uploadFile = new File(uploadsDir, Integer.toString(uploadId));
        File downloadFile = new File(downloadsDir, Long.toString(nodeId));

        if (!uploadFile.exists()) {
            Log.e(LOG_TAG, String.format("File IO error at opening file '%d'!", uploadId));
            return;
        }

        // The size is read once before the copy and used as both bytes_read and bytes_total, so
        // the row shows the download as complete.
        long size = uploadFile.length();

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(uploadFile.getAbsolutePath());
            outputStream = new FileOutputStream(downloadFile.getAbsolutePath());

            // The file is copied in 8192-byte chunks; only the count actually read is written, so
            // the last, shorter chunk adds no padding.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error at reading image from uri '%d'! " +
                    "(Exception message: %s)", uploadId, e.getMessage()));
            // The finally block still closes both streams before this return takes effect; no
            // database rows are written.
            return;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                // Ignore
            }
        }

        ContentValues downloadValues = new ContentValues();
        downloadValues.put("_id", nodeId);
        downloadValues.put("status", SdsConstants.DownloadStatus.FINISHED);
        // The timestamp is the current milliseconds divided by SdsConstants.SECOND.
        downloadValues.put("created_at", System.currentTimeMillis() / SdsConstants.SECOND);
        downloadValues.put("bytes_read", size);
        downloadValues.put("bytes_total", size);
        // error_code is stored as an explicit NULL to mark a download without error.
        downloadValues.putNull("error_code");

        mApplication.getContentResolver().insert(SdsProviderContract.Downloads.CONTENT_URI, downloadValues);

        ContentValues nodeValues = new ContentValues();
        nodeValues.put("download_status", SdsConstants.DownloadStatus.FINISHED);

        // The node row is addressed by its own URI, so no selection is needed; the update makes
        // the node appear as already downloaded.
        mApplication.getContentResolver().update(SdsProviderContract.Nodes.buildUri(nodeId), nodeValues, null, null);
    }

    private void createFileKeys(long nodeId) {
        // Starting FileKeyCreatorService returns at once; the keys are created asynchronously and
        // this method does not wait for them.
        Intent createFileKeysIntent = new Intent(DocumentsProviderService.this, FileKeyCreatorService.class);
        createFileKeysIntent.setAction("de.m.net.action.CREATE");
        createFileKeysIntent.putExtra("NODE_ID", nodeId);
        startService(createFileKeysIntent);
    }
}
