/*
 * Uploads photos and, unless only photos are configured, videos from the device's external media
 * store, one item at a time on a background worker thread. A persisted "last camera upload id" in
 * the application states marks progress. Each run takes the smallest media id above it, uploads
 * that item, stores its id and queries again until nothing newer remains. Intent actions start or
 * stop the worker or react to settings changes. Progress and results go out as broadcasts limited
 * to this package, which CameraUploadNotifier turns into notifications.
 */
package eu.symevia.sds.client.service.upload;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.service.download.ThumbnailService;
import eu.symevia.sds.client.util.DbUtils;
import eu.symevia.sds.client.util.FileUtils;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * Service to upload photos and videos taken with the camera.
 */
public class CameraUploadService extends Service {

    /**
     * Action to start the camera upload.
     */
    public static final String ACTION_START =
            "de.m.net.action.START";

    /**
     * Action to cancel the camera upload.
     */
    public static final String ACTION_CANCEL =
            "de.m.net.action.CANCEL";

    /**
     * Action signaling that the 'upload with mobile data' setting has been changed.
     */
    public static final String ACTION_CONFIG_CHANGE_UPLOAD_MOBILE =
            "de.m.net.action.CONFIG_CHANGE_UPLOAD_MOBILE";

    /**
     * Action signaling that the upload folder has been changed.
     */
    public static final String ACTION_CONFIG_CHANGE_UPLOAD_FOLDER =
            "de.m.net.action.CONFIG_CHANGE_UPLOAD_FOLDER";

    /**
     * Action signaling that the upload ID configuration has been changed.
     */
    public static final String ACTION_CONFIG_CHANGE_UPLOAD_ID =
            "de.m.net.action.CONFIG_CHANGE_UPLOAD_ID";

    /**
     * Broadcast action send when the camera upload is started.
     */
    public static final String EVENT_STARTED =
            "de.m.net.event.CAMERA_UPLOAD_STARTED";

    /**
     * Broadcast action send when the camera upload proceeds.
     */
    public static final String EVENT_PROGRESS =
            "de.m.net.event.CAMERA_UPLOAD_PROGRESS";

    /**
     * Broadcast action send when the camera upload is finished.
     */
    public static final String EVENT_FINISHED =
            "de.m.net.event.CAMERA_UPLOAD_FINISHED";

    /**
     * Broadcast action send when the camera upload is failed.
     */
    public static final String EVENT_FAILED =
            "de.m.net.event.CAMERA_UPLOAD_FAILED";

    /**
     * Broadcast action send when the camera upload was canceled.
     */
    public static final String EVENT_CANCELED =
            "de.m.net.event.CAMERA_UPLOAD_CANCELED";

    /**
     * Extra containing the configuration setting value of a configuration change action.
     */
    public static final String EXTRA_CONFIG_NEW_VALUE =
            "CONFIG_NEW_VALUE";

    /**
     * Extra containing the file name of an event.
     */
    public static final String EXTRA_FILE_NAME =
            "FILE_NAME";

    /**
     * Extra containing the bytes send or read of an event.
     */
    public static final String EXTRA_BYTES_SEND =
            "BYTES_SEND";

    /**
     * Extra containing the bytes total of an event.
     */
    public static final String EXTRA_BYTES_TOTAL =
            "BYTES_TOTAL";

    /**
     * Extra containing the error code of an event.
     */
    public static final String EXTRA_ERROR_CODE =
            "ERROR_CODE";

    /**
     * Delay (30 seconds) before the upload of new items starts.
     */
    private static final long START_DELAY = 30*1000;

    private static final String LOG_TAG = CameraUploadService.class.getSimpleName();

    /**
     * Set in onCreate and used for settings, persisted states, connection type and the content
     * resolver.
     */
    private SdsApplication mApplication;
    /**
     * At most one upload run is tracked; null or a finished thread means no run is active.
     */
    private WorkerThread mWorkerThread;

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
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every caller must set one of the ACTION_ constants; a missing or unknown action throws
        // instead of being ignored.
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        switch (action) {
            case ACTION_START:
                startUpload();
                break;
            case ACTION_CANCEL:
                stopUpload();
                break;
            case ACTION_CONFIG_CHANGE_UPLOAD_MOBILE:
                boolean value = intent.getBooleanExtra(EXTRA_CONFIG_NEW_VALUE, false);
                onConfigChangeUploadMobile(value);
                break;
            case ACTION_CONFIG_CHANGE_UPLOAD_FOLDER:
                onConfigChangeUploadFolder();
                break;
            case ACTION_CONFIG_CHANGE_UPLOAD_ID:
                onConfigChangeUploadId();
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        // START_NOT_STICKY: if the process is killed, the service is not restarted, and the next
        // trigger starts it again.
        return START_NOT_STICKY;
    }

    private void startUpload() {
        // The checks run in this order: setting enabled, network allowed, then storage permission.
        // Only a missing permission is reported to the user.
        if (!mApplication.getSettings().isCameraUploadEnabled()) {
            // camera upload not enabled -> do nothing
            return;
        }
        // A connection type of 0 together with the mobile-upload setting switched off blocks the
        // upload without any broadcast.
        if (mApplication.getConnectionType() == 0 &&
                !mApplication.getSettings().isCameraUploadMobile()) {
            // mobile data usage not allowed -> do nothing
            return;
        }
        if (!mApplication.hasReadExternalStoragePermission()) {
            // no permissions -> do nothing
            sendBroadcast(EVENT_FAILED, null, SdsResponseCode.PERMISSION_NO_READ_EXTERNAL);
            return;
        }

        // -1 marks that no run has ever happened. The id is seeded with the newest existing item,
        // so only media added afterwards counts as new. For example, if the newest id is 812, only
        // ids 813 and up will ever be uploaded.
        if (mApplication.getStates().getLastCameraUploadId() == -1) {
            // no camera upload was so far performed
            // => do not upload photos which have been dated into the past

            // get last photo/video id and set the state accordingly
            SdsConstants.CameraUploadItems items =
                    mApplication.getSettings().getCameraUploadItems();
            // Returns 0 when the store has no matching item, and then every item added later
            // qualifies.
            int id = getLastPhotoVideoId(items);
            mApplication.getStates().setLastCameraUploadId(id);
        }

        // A second start while a run is active does nothing; the active loop still sees new items
        // because it queries again after each upload.
        if (mWorkerThread != null && mWorkerThread.isAlive()) {
            // worker thread still running
            // => do nothing
            return;
        }

        Log.d(LOG_TAG, "Starting camera upload.");
        mWorkerThread = new WorkerThread();
        mWorkerThread.start();
    }

    private void stopUpload() {
        // Interrupting the worker ends it quietly during the start delay, or cancels the current
        // task and broadcasts EVENT_CANCELED while waiting on an upload.
        if (mWorkerThread != null && mWorkerThread.isAlive()) {
            Log.d(LOG_TAG, "Stopping camera upload.");
            mWorkerThread.interrupt();
            // Clearing the reference lets an immediately following startUpload create a new worker
            // without waiting for the interrupted one to end.
            mWorkerThread = null;
        }
    }

    private void onConfigChangeUploadMobile(boolean isCameraUploadMobileEnabled) {
        // Only enabling mobile upload acts here; switching it off is picked up by the worker's
        // check after each item.
        if (isCameraUploadMobileEnabled) {
            // the user enabled mobile upload
            // => start upload
            startUpload();
        }
    }

    private void onConfigChangeUploadFolder() {
        // stop a running upload and then restart it
        stopUpload();
        // The restart builds a new WorkerThread, which reads the configured upload folder once at
        // its start.
        startUpload();
    }

    private void onConfigChangeUploadId() {
        // stop a running upload and then restart it
        stopUpload();
        startUpload();
    }

    /**
     * Queries matching media ids newest first and keeps only the first row, which is the highest
     * id. It returns 0 when the cursor is null or empty.
     */
    private int getLastPhotoVideoId(SdsConstants.CameraUploadItems items) {
        Uri externalContentUri = MediaStore.Files.getContentUri("external");
        String[] projection = new String[] {
                MediaStore.Files.FileColumns._ID
        };
        String mediaTypeSelection;
        // Any setting other than PHOTOS selects both images and videos.
        if (items == SdsConstants.CameraUploadItems.PHOTOS) {
            mediaTypeSelection = DbUtils.toSelectionString(new int[] {
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            });
        } else {
            mediaTypeSelection = DbUtils.toSelectionString(new int[] {
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            });
        }
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN " +
                "(" + mediaTypeSelection + ")";
        String sortOrder = MediaStore.Files.FileColumns._ID + " DESC";

        Cursor c = getContentResolver().query(
                externalContentUri, projection, selection, null, sortOrder);
        int id = 0;
        if (c != null && c.moveToNext()) {
            id = c.getInt(0);
        }

        if (c != null) {
            c.close();
        }

        return id;
    }

    /**
     * Limiting broadcasts to this package means only receivers in this app get upload events.
     */
    public void sendBroadcast(String action) {
        Intent i = new Intent(action);
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    public void sendBroadcast(String action, String fileName, long bytesSend, long bytesTotal) {
        Intent i = new Intent(action);
        i.putExtra(EXTRA_FILE_NAME, fileName);
        i.putExtra(EXTRA_BYTES_SEND, bytesSend);
        i.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    /**
     * The error is sent as its number, and the notifier maps it back with
     * SdsResponseCode.getErrorCode.
     */
    public void sendBroadcast(String action, String fileName, SdsResponseCode error) {
        Intent i = new Intent(EVENT_FAILED);
        i.putExtra(EXTRA_FILE_NAME, fileName);
        i.putExtra(EXTRA_ERROR_CODE, error.getNumber());
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    /**
     * Runs one upload session and acts as the callback for each UploadTask it creates. The
     * callbacks report progress and record failures for the loop to check.
     */
    private class WorkerThread extends Thread implements UploadTask.Callback {

        /**
         * Written by onTaskFailed on the upload task's thread and read after join(), which makes
         * the write visible here. Once it is set, the loop returns, so it never needs resetting.
         */
        private SdsResponseCode mErrorCode;

        public WorkerThread() {
        }

        @Override
        public void run() {
            // get upload folder only once
            long uploadFolderId = mApplication.getSettings().getCameraUploadFolderId();

            // Checked before the delay, so an empty result ends the run without broadcasting
            // anything.
            UploadItem uploadItem = getNextUploadItem();
            if (uploadItem == null) {
                Log.d(LOG_TAG, "No photos/videos have been taken. Nothing to upload.");
                return;
            }

            try {
                // Waits START_DELAY before uploading; an interrupt during the wait returns with no
                // broadcast and no state change.
                sleep(START_DELAY);
            } catch (InterruptedException e) {
                return;
            }

            // inform the user about the started upload
            sendBroadcast(EVENT_STARTED);

            while (uploadItem != null) {
                // Each item gets its own UploadTask into the folder read once above, with this
                // worker receiving its callbacks.
                UploadTask uploadTask = new UploadTask(this, mApplication, 0,
                        0, 1, 1, uploadFolderId, uploadItem.uri,
                        SdsConstants.NodeClassification.PUBLIC, "autorename", false);

                // The task runs on its own thread while this thread blocks in join(), so an
                // interrupt from stopUpload lands in the catch below and cancels the task.
                Thread uploadTaskThread = new Thread(uploadTask);
                uploadTaskThread.start();

                try {
                    uploadTaskThread.join();
                } catch (InterruptedException e) {
                    Log.d(LOG_TAG, "Upload of \'" + uploadItem.name + "\' was canceled!");
                    uploadTask.cancelTask();
                    sendBroadcast(EVENT_CANCELED);
                    return;
                }

                // The run stops at the first failure without storing the item's id, so the next
                // start retries the same item first.
                if (mErrorCode != null) {
                    sendBroadcast(EVENT_FAILED, uploadItem.name, mErrorCode);
                    return;
                }

                // The id is stored only after a successful upload, so a later run continues with
                // the next newer item.
                updateCameraUploadState(uploadItem);

                // check if the upload is still allowed
                if (mApplication.getConnectionType() == 0 &&
                        !mApplication.getSettings().isCameraUploadMobile()) {
                    // upload not allowed -> stop
                    sendBroadcast(EVENT_CANCELED);
                    return;
                }

                // get the next item to upload
                uploadItem = getNextUploadItem();
            }

            // inform the user about the completed upload
            sendBroadcast(EVENT_FINISHED);
        }

        /**
         * Finds the oldest not-yet-uploaded item. For example, with a stored id of 42 the query
         * asks for _id > 42, sorted ascending, so id 43 is returned if it exists. It returns null
         * when nothing newer matches or the cursor is null.
         */
        private UploadItem getNextUploadItem() {
            SdsConstants.CameraUploadItems items =
                    mApplication.getSettings().getCameraUploadItems();
            int lastItem = mApplication.getStates().getLastCameraUploadId();
            
            String[] projection = new String[] {
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.SIZE,
            };
            String mediaTypeSelection;
            if (items == SdsConstants.CameraUploadItems.PHOTOS) {
                mediaTypeSelection = DbUtils.toSelectionString(new int[] {
                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                });
            } else {
                mediaTypeSelection = DbUtils.toSelectionString(new int[] {
                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                });
            }
            String selection = MediaStore.Files.FileColumns._ID + " > " + lastItem + " AND " +
                    MediaStore.Files.FileColumns.MEDIA_TYPE + " IN " +
                    "(" + mediaTypeSelection + ")";
            String sortOrder = MediaStore.Files.FileColumns._ID + " ASC";

            Uri externalContentUri = MediaStore.Files.getContentUri("external");
            Cursor c = getContentResolver().query(
                    externalContentUri, projection, selection, null, sortOrder);
            UploadItem uploadItem = null;
            if (c != null && c.moveToNext()) {
                // The content URI is rebuilt from the row's id on the external files URI, and
                // UploadTask reads the file through it.
                uploadItem = new UploadItem(
                        c.getInt(0), ContentUris.withAppendedId(externalContentUri, c.getInt(0)),
                        c.getString(1), c.getString(2), c.getString(3), c.getInt(4));
            }

            if (c != null) {
                c.close();
            }

            return uploadItem;
        }

        private void updateCameraUploadState(UploadItem uploadItem) {
            // Persists progress so that a stop, a failure or a process restart resumes after this
            // item.
            mApplication.getStates().setLastCameraUploadId(uploadItem.id);
        }

        @Override
        public void onTaskCreated(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal,
                                  Uri uploadUri) {
        }

        @Override
        public void onTaskStarted(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal,
                                  Uri uploadUri, long totalBytes) {
            Log.d(LOG_TAG, "Camera upload for \'" + uploadUri + "\' started.");
        }

        @Override
        public void onTaskRunning(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal,
                                  Uri uploadUri, long bytesCompleted, long totalBytes) {
            Log.d(LOG_TAG, "Camera upload for \'" + uploadUri + "\' running. " +
                    "(" + bytesCompleted + "/" + totalBytes +")");

            // The display name is queried again on every progress callback, before each
            // EVENT_PROGRESS broadcast.
            String filename = queryFileName(uploadUri);

            sendBroadcast(EVENT_PROGRESS, filename, bytesCompleted, totalBytes);
        }

        @Override
        public void onTaskFinished(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal,
                                   Uri uploadUri, long fileId, long totalBytes,
                                   boolean isTakePhotoUpload) {
            Log.d(LOG_TAG, "Camera upload for \'" + uploadUri + "\' completed.");

            // The server-side fileId is passed as NODE_ID to both follow-up services, together
            // with the local URI for the thumbnail.
            createThumbnailForImage(fileId, uploadUri);
            createFileKeysForImage(fileId);
        }

        @Override
        public void onTaskCanceled(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal,
                                   Uri uploadUri) {
            Log.d(LOG_TAG, "Camera upload for \'" + uploadUri + "\' canceled.");
        }

        @Override
        public void onTaskFailed(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal,
                                 Uri uploadUri, SdsResponseCode responseCode) {
            Log.d(LOG_TAG, "Camera upload for \'" + uploadUri + "\' failed. (" +
                    responseCode.getNumber() + ")");

            // Only the code is stored here; the loop sends EVENT_FAILED with it once join()
            // returns.
            mErrorCode = responseCode;
        }

        /**
         * Returns the media store display name, or the file name taken from the URI's last path
         * segment when the query is refused or yields no name.
         */
        private String queryFileName(Uri uri) {
            Cursor c;
            try {
                c = mApplication.getContentResolver().query(
                        uri, new String[] {MediaStore.Files.FileColumns.DISPLAY_NAME},
                        null, null, null);
            } catch (SecurityException e) {
                Log.e(LOG_TAG, String.format(
                        "Reading URI '%s' failed! (%s)", uri, e));
                // just return the filename from the URI itself
                return FileUtils.getFileNameFromPath(uri.getLastPathSegment());
            }

            String filename = null;
            if (c != null && c.moveToNext()) {
                filename = c.getString(0);
            }

            if (c != null) {
                c.close();
            }

            if (filename == null) {
                // use the last path segment of the URI as filename
                filename = FileUtils.getFileNameFromPath(uri.getLastPathSegment());
            }

            return filename;
        }

        private void createThumbnailForImage(long nodeId, Uri uri) {
            Intent intent = new Intent(CameraUploadService.this,
                    ThumbnailService.class);
            intent.setAction("de.m.net.action.CREATE_FROM_URI");
            intent.putExtra("NODE_ID", nodeId);
            intent.setData(uri);
            startService(intent);
        }

        private void createFileKeysForImage(long nodeId) {
            Intent intent = new Intent(CameraUploadService.this, FileKeyCreatorService.class);
            intent.setAction("de.m.net.action.CREATE");
            intent.putExtra("NODE_ID", nodeId);
            startService(intent);
        }
    }

    /**
     * One media store row selected for upload. The id is what gets persisted after success, and
     * the name is used in log and failure messages.
     */
    private static class UploadItem {
        public Integer id;
        public Uri uri;
        public String path;
        public String name;
        public String type;
        public int size;

        public UploadItem(Integer id, Uri uri, String path, String name, String type, int size) {
            this.id = id;
            this.uri = uri;
            this.path = path;
            this.name = name;
            this.type = type;
            this.size = size;
        }
    }
}
