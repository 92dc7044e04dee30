/*
 * Runs uploads as a started Android service: each requested URI becomes an UploadTask, and the
 * tasks run one at a time on a single-thread executor. The task callbacks are turned into
 * broadcast intents. Batches are tracked in mUploadBatchesMap, keyed first by batch id and then by
 * upload id. Both cancellation and failure remove a batch from that map and pull its waiting tasks
 * out of mUploadTasksQueue, the executor's own work queue. When an upload finishes, the content is
 * copied into the downloads cache and recorded as a finished download, and images get a scaled
 * copy. Thumbnail and file-key work is then handed to other services.
 */
package eu.symevia.sds.client.service.upload;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.data.FilesProviderContract;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.service.download.ThumbnailService;
import eu.symevia.sds.client.util.FileUtils;
import eu.symevia.sds.client.util.ImageUtils;
import eu.symevia.sds.client.util.TypeUtils;
import eu.symevia.sds.rest.SdsResponseCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Receives UploadTask.Callback events for every task it creates and relays them as broadcasts
 * built from the EVENT_ and EXTRA_ constants below.
 */
public class UploadService extends Service implements UploadTask.Callback {

    private static final String LOG_TAG = UploadService.class.getSimpleName();

    /**
     * Every event carries upload id, batch id, position, total and file name. CREATED, STARTED,
     * PROGRESS and FINISHED also carry sent and total bytes, FAILED adds an error code, and
     * CANCELED adds neither.
     */
    public static final String EVENT_CREATED = "de.m.net.event.UPLOAD_CREATED";
    public static final String EVENT_STARTED = "de.m.net.event.UPLOAD_STARTED";
    public static final String EVENT_CANCELED = "de.m.net.event.UPLOAD_CANCELED";
    public static final String EVENT_FAILED = "de.m.net.event.UPLOAD_FAILED";
    public static final String EVENT_PROGRESS = "de.m.net.event.UPLOAD_PROGRESS";
    public static final String EVENT_FINISHED = "de.m.net.event.UPLOAD_FINISHED";

    /**
     * onStartCommand accepts only these two actions and throws for any other.
     */
    public static final String ACTION_UPLOAD = "de.m.net.action.UPLOAD";
    public static final String ACTION_CANCEL = "de.m.net.action.CANCEL";

    /**
     * These keys serve both as input extras read in onStartCommand and as output extras on
     * broadcasts; EXTRA_UPLOAD_NUMBER holds a 1-based position within the batch.
     */
    public static final String EXTRA_UPLOAD_BATCH_ID = "UPLOAD_BATCH_ID";
    public static final String EXTRA_UPLOAD_NUMBER = "UPLOAD_POS";
    public static final String EXTRA_UPLOAD_ID = "UPLOAD_ID";
    public static final String EXTRA_UPLOAD_TOTAL = "UPLOAD_TOTAL";
    public static final String EXTRA_BYTES_TOTAL = "BYTES_TOTAL";
    public static final String EXTRA_BYTES_SEND = "BYTES_SEND";
    public static final String EXTRA_FILE_NAME = "FILE_NAME";
    public static final String EXTRA_URIS = "URIS";
    public static final String EXTRA_PARENT_NODE_ID = "PARENT_NODE_ID";
    public static final String EXTRA_RESOLUTION_STRATEGY = "RESOLUTION_STRATEGY";
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
    public static final String EXTRA_IS_TAKE_PHOTO_UPLOAD = "IS_PHOTO_UPLOAD";
    public static final String EXTRA_CLASSIFICATION = "FILE_CLASSIFICATION";

    private SdsApplication mApplication;
    /**
     * Maps batch id to a map from upload id to task. An entry leaves when its batch is canceled or
     * fails, or when the batch's last task finishes; onTaskCanceled does not touch it.
     */
    private Map<Integer, Map<Integer, UploadTask>> mUploadBatchesMap;
    /**
     * Kept as a field so cancellation can remove tasks that are still waiting before the executor
     * picks them up.
     */
    private BlockingDeque<Runnable> mUploadTasksQueue;
    private ThreadPoolExecutor mExecutor;

    /**
     * JPEG quality on the 0 to 100 scale, used when writing the scaled image copy.
     */
    private static final int IMAGE_QUALITY = 50;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (SdsApplication) getApplication();
        mUploadBatchesMap = new ConcurrentHashMap<>();
        mUploadTasksQueue = new LinkedBlockingDeque<>();
        // Core and maximum size are both 1, so one upload runs at a time and the rest wait in the
        // unbounded deque in submission order; the one-second keep-alive has no effect while core
        // equals maximum.
        mExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, mUploadTasksQueue);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only use this service through startService intents,
        // never by binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        // Batch id defaults to 0 when the extra is absent, and for ACTION_CANCEL the value 0
        // selects cancel-all instead of a single batch.
        final int uploadBatchId = intent.getIntExtra(EXTRA_UPLOAD_BATCH_ID, 0);
        final long parentNodeId = intent.getLongExtra(EXTRA_PARENT_NODE_ID, 0);
        final List<Uri> uris = TypeUtils.toUriArrayList(intent.getStringArrayListExtra(EXTRA_URIS));
        // A missing classification extra falls back to PUBLIC.
        final int classification = intent.getIntExtra(EXTRA_CLASSIFICATION,
                SdsConstants.NodeClassification.PUBLIC);
        final boolean isPicture = intent.getBooleanExtra(EXTRA_IS_TAKE_PHOTO_UPLOAD, false);
        final String resolutionStrategy = intent.getStringExtra(EXTRA_RESOLUTION_STRATEGY);

        switch (action) {
            case ACTION_UPLOAD:
                startUpload(uploadBatchId, parentNodeId, uris, classification, resolutionStrategy, isPicture);
                break;
            case ACTION_CANCEL:
                if (uploadBatchId != 0) {
                    cancelBatchUpload(uploadBatchId);
                } else {
                    cancelAllUploads();
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        // START_NOT_STICKY means the system does not recreate the service after it is killed, so
        // tasks still queued at that point are lost.
        return START_NOT_STICKY;
    }

    private void startUpload(final int uploadBatchId,
                             final long parentNodeId,
                             final List<Uri> uris,
                             final int classification,
                             final String resolutionStrategy,
                             final boolean isTakePhotoUpload) {

        // The list preserves URI order for submission, while the map allows lookup and removal by
        // upload id.
        final List<UploadTask> uploadTasks = new ArrayList<>();
        final Map<Integer, UploadTask> uploadTasksMap = new ConcurrentHashMap<>();

        for (int i = 0; i < uris.size(); i++) {
            final int uploadId = mApplication.getStates().getUploadId();
            // Position and total are derived from the loop index, so three URIs yield tasks
            // numbered 1 of 3, 2 of 3 and 3 of 3.
            final UploadTask task = new UploadTask(this, mApplication, uploadId,
                    uploadBatchId, i + 1, uris.size(), parentNodeId, uris.get(i),
                    classification, resolutionStrategy, isTakePhotoUpload);

            uploadTasks.add(task);
            uploadTasksMap.put(uploadId, task);
        }

        // The batch is registered before any task is submitted so that callbacks from the first
        // task already find it. A repeated batch id replaces the earlier map.
        mUploadBatchesMap.put(uploadBatchId, uploadTasksMap);
        for (UploadTask task : uploadTasks) {
            mExecutor.execute(task);
        }
    }

    private void cancelBatchUpload(int uploadBatchId) {
        // Removing the batch first hides it from onTaskFinished and onTaskFailed while its tasks
        // are being canceled.
        final Map<Integer, UploadTask> uploadTasksMap = mUploadBatchesMap.remove(uploadBatchId);
        if (uploadTasksMap != null) {
            for (Map.Entry<Integer, UploadTask> entry : uploadTasksMap.entrySet()) {
                cancelUpload(entry.getValue());
            }
        }
    }

    private void cancelUpload(UploadTask task) {
        // A task still in the queue is simply dropped and never runs. A task that is no longer
        // queued, normally the one already running, is asked to cancel itself instead.
        boolean removed = mUploadTasksQueue.remove(task);
        if (!removed) {
            task.cancelTask();
        }
    }

    private void cancelAllUploads() {
        // Iterating the key set of a ConcurrentHashMap while removing from it does not throw, and
        // the null check covers a batch removed elsewhere in the meantime.
        for (int uploadBatchId : mUploadBatchesMap.keySet()) {
            final Map<Integer, UploadTask> uploadTasksMap = mUploadBatchesMap.remove(uploadBatchId);
            if (uploadTasksMap != null) {
                for (Map.Entry<Integer, UploadTask> entry : uploadTasksMap.entrySet()) {
                    cancelUpload(entry.getValue());
                }
            }
        }
    }

    @Override
    public void onTaskCreated(int uploadId,
                              int uploadBatchId,
                              int uploadNumber,
                              int uploadTotal,
                              Uri uri) {

        // The display name is resolved anew for each callback through queryFileName.
        final String fileName = queryFileName(uri);

        Log.d(
                LOG_TAG,
                String.format(
                        "Created upload %d/%d (%d of %d) (Filename: %s).",
                        uploadBatchId, uploadId,
                        uploadNumber, uploadTotal,
                        fileName
                )
        );

        // Nothing is known about sizes yet, so both byte counts are sent as 0.
        sendBroadcast(EVENT_CREATED, uploadId, uploadBatchId, uploadNumber, uploadTotal, fileName, 0, 0);
    }

    @Override
    public void onTaskStarted(int uploadId,
                              int uploadBatchId,
                              int uploadNumber,
                              int uploadTotal,
                              Uri uri,
                              long bytesTotal) {

        final String fileName = queryFileName(uri);

        Log.d(
                LOG_TAG,
                String.format(
                        "Started upload %d/%d (%d of %d) (Filename: %s).",
                        uploadBatchId, uploadId,
                        uploadNumber, uploadTotal,
                        fileName
                )
        );

        // Sent bytes start at 0 while the total is already known from the task.
        sendBroadcast(EVENT_STARTED, uploadId, uploadBatchId, uploadNumber, uploadTotal, fileName, 0, bytesTotal);
    }

    @Override
    public void onTaskRunning(int uploadId,
                              int uploadBatchId,
                              int uploadNumber,
                              int uploadTotal,
                              Uri uri,
                              long bytesSend,
                              long bytesTotal) {

        final String fileName = queryFileName(uri);
        sendBroadcast(EVENT_PROGRESS, uploadId, uploadBatchId, uploadNumber, uploadTotal, fileName, bytesSend, bytesTotal);
    }

    @Override
    public void onTaskFinished(int uploadId,
                               int uploadBatchId,
                               int uploadNumber,
                               int uploadTotal,
                               Uri uri,
                               long nodeId,
                               long bytesTotal,
                               boolean wasTakePhotoUpload) {

        final String fileName = queryFileName(uri);
        final String extension = FileUtils.getExtensionFromName(fileName);

        Log.d(
                LOG_TAG,
                String.format(
                        "Finished upload %d/%d (%d of %d) (Filename: %s).",
                        uploadBatchId, uploadId,
                        uploadNumber, uploadTotal,
                        fileName
                )
        );

        // A final 100 percent progress event goes out before the slower post-processing, for
        // example 5000 of 5000 bytes, ahead of the FINISHED event.
        sendBroadcast(EVENT_PROGRESS, uploadId, uploadBatchId, uploadNumber, uploadTotal, fileName, bytesTotal, bytesTotal);

        // Drops the finished task from its batch, and drops the batch itself once empty: in a
        // batch of two, the first finish leaves one entry and the second removes the batch.
        final Map<Integer, UploadTask> uploadTasksMap = mUploadBatchesMap.get(uploadBatchId);
        if (uploadTasksMap != null) {
            uploadTasksMap.remove(uploadId);
        }

        if (uploadTasksMap != null && uploadTasksMap.isEmpty()) {
            mUploadBatchesMap.remove(uploadBatchId);
        }

        // Must run before createScaledImage, which reads the downloads file written here.
        insertIntoFileCache(nodeId, uri);

        // Images get a scaled copy plus a thumbnail, videos only a thumbnail, and other types
        // neither.
        if (FileUtils.getFileTypeFromExtension(extension) == eu.symevia.sds.client.SdsConstants.FileType.IMAGE) {
            createScaledImage(nodeId);
            createThumbnail(nodeId);
        } else if (FileUtils.getFileTypeFromExtension(extension) == eu.symevia.sds.client.SdsConstants.FileType.VIDEO) {
            createThumbnail(nodeId);
        }

        // Runs after insertIntoFileCache has already read the content from this uri.
        if (wasTakePhotoUpload) {
            deleteTakePhotoFile(uri);
        }

        createFileKeys(nodeId);
        // FINISHED is broadcast last, after the cache copy and the follow-up service requests have
        // been issued.
        sendBroadcast(EVENT_FINISHED, uploadId, uploadBatchId, uploadNumber, uploadTotal, fileName, bytesTotal, bytesTotal);
    }

    @Override
    public void onTaskCanceled(int uploadId,
                               int uploadBatchId,
                               int uploadNumber,
                               int uploadTotal,
                               Uri uri) {

        final String fileName = queryFileName(uri);

        Log.d(
                LOG_TAG,
                String.format(
                        "Canceled upload %d/%d (%d of %d) (Filename: %s).",
                        uploadBatchId, uploadId,
                        uploadNumber, uploadTotal,
                        fileName
                )
        );

        // Uses the overload without byte counts; batch bookkeeping is left to the cancel methods.
        sendBroadcast(EVENT_CANCELED, uploadId, uploadBatchId, uploadNumber, uploadTotal, fileName);
    }

    @Override
    public void onTaskFailed(int uploadId,
                             int uploadBatchId,
                             int uploadNumber,
                             int uploadTotal,
                             Uri uri,
                             SdsResponseCode errorCode) {

        final String fileName = queryFileName(uri);

        Log.d(
                LOG_TAG,
                String.format(
                        "Failed upload %d/%d (%d of %d) (Filename: %s).",
                        uploadBatchId, uploadId,
                        uploadNumber, uploadTotal,
                        fileName
                )
        );

        // One failure aborts the rest of its batch: queued siblings are removed so they never
        // start and receive no callbacks of their own.
        final Map<Integer, UploadTask> uploadTasksMap = mUploadBatchesMap.remove(uploadBatchId);
        if (uploadTasksMap != null) {
            for (Map.Entry<Integer, UploadTask> uploadTaskEntry : uploadTasksMap.entrySet()) {
                mUploadTasksQueue.remove(uploadTaskEntry.getValue());
            }
        }

        sendBroadcast(EVENT_FAILED, uploadId, uploadBatchId, uploadNumber, uploadTotal, fileName, errorCode);
    }

    private String queryFileName(Uri uri) {

        // Query name of file from content resolver. Is null if not found.
        Cursor cursor = null;
        // A SecurityException from a URI without read permission is logged, and the method then
        // uses the path-based fallback below.
        try {
            cursor = mApplication.getContentResolver()
                    .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        String fileName = null;
        // Only the first row's display name is used.
        if (cursor != null && cursor.moveToNext()) {
            fileName = cursor.getString(0);
        }

        if (cursor != null) {
            cursor.close();
        }

        // Falls back to a name derived from the URI's last path segment when the resolver returns
        // nothing.
        if (fileName == null) {
            fileName = FileUtils.getFileNameFromPath(uri.getLastPathSegment());
        }

        return fileName;
    }

    /**
     * Three overloads build the same base intent: this one without bytes for cancellation, the
     * next with byte counts, and the last with an error code.
     */
    private void sendBroadcast(final String event,
                               final int uploadId,
                               final int uploadBatchId,
                               final int uploadPosition,
                               final int uploadTotal,
                               final String fileName) {

        Intent intent = new Intent(event);
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        intent.putExtra(EXTRA_UPLOAD_BATCH_ID, uploadBatchId);
        intent.putExtra(EXTRA_UPLOAD_NUMBER, uploadPosition);
        intent.putExtra(EXTRA_UPLOAD_TOTAL, uploadTotal);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        sendBroadcast(intent);
    }

    private void sendBroadcast(final String event,
                               final int uploadId,
                               final int uploadBatchId,
                               final int uploadPosition,
                               final int uploadTotal,
                               final String fileName,
                               final long bytesSend,
                               final long bytesTotal) {

        Intent intent = new Intent(event);
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        intent.putExtra(EXTRA_UPLOAD_BATCH_ID, uploadBatchId);
        intent.putExtra(EXTRA_UPLOAD_NUMBER, uploadPosition);
        intent.putExtra(EXTRA_UPLOAD_TOTAL, uploadTotal);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_BYTES_SEND, bytesSend);
        intent.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
        sendBroadcast(intent);
    }

    private void sendBroadcast(final String event,
                               final int uploadId,
                               final int uploadBatchId,
                               final int uploadPosition,
                               final int uploadTotal,
                               final String fileName,
                               final SdsResponseCode errorCode) {

        Intent intent = new Intent(event);
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        intent.putExtra(EXTRA_UPLOAD_BATCH_ID, uploadBatchId);
        intent.putExtra(EXTRA_UPLOAD_NUMBER, uploadPosition);
        intent.putExtra(EXTRA_UPLOAD_TOTAL, uploadTotal);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        // The response code is sent as its number, so errorCode must not be null here.
        intent.putExtra(EXTRA_ERROR_CODE, errorCode.getNumber());
        sendBroadcast(intent);
    }

    private void insertIntoFileCache(long nodeId, Uri uri) {

        // The cache file is named by node id under files/downloads. The directory is not created
        // here, so if it is missing, opening the output throws an IOException and no database rows
        // are written.
        final File dir = new File(mApplication.getFilesDir().getAbsolutePath()
                + "/downloads");
        final File file = new File(dir, Long.toString(nodeId));

        InputStream input = null;
        OutputStream output = null;
        ParcelFileDescriptor fileDescriptor = null;

        try {
            fileDescriptor = mApplication.getContentResolver().openFileDescriptor(uri, "r");

            if (fileDescriptor == null) {
                Log.e(LOG_TAG, String.format("File IO error at opening file from uri '%s'!", uri));
                return;
            }

            // ParcelFileDescriptor reports -1 when the size cannot be determined, and that value
            // is then stored as both read and total bytes.
            long fileSize = fileDescriptor.getStatSize();
            input = new FileInputStream(fileDescriptor.getFileDescriptor());
            output = new FileOutputStream(file.getAbsolutePath());
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }

            // The streams are closed before the database is updated so the data is written out
            // before the download is marked finished; nulling them stops the finally block from
            // closing them again.
            try {
                output.close();
                output = null;
                input.close();
                input = null;
            } catch (IOException ignore) {
            }

            ContentValues downloadValues = new ContentValues();
            downloadValues.put("_id", nodeId);
            downloadValues.put("status", SdsConstants.DownloadStatus.FINISHED);
            // The timestamp is the current milliseconds divided by SdsConstants.SECOND.
            downloadValues.put("created_at", System.currentTimeMillis() / SdsConstants.SECOND);
            downloadValues.put("bytes_read", fileSize);
            downloadValues.put("bytes_total", fileSize);
            downloadValues.putNull("error_code");

            // The download row reuses the node id as _id, matching the cache file name.
            mApplication.getContentResolver().insert(SdsProviderContract.Downloads.CONTENT_URI, downloadValues);

            // update node's downloadStatus to "finished"
            ContentValues nodeValues = new ContentValues();
            nodeValues.put("download_status", SdsConstants.DownloadStatus.FINISHED);
            mApplication.getContentResolver().update(
                    SdsProviderContract.Nodes.buildUri(nodeId), nodeValues, null, null);

        } catch (IOException e) {
            Log.e(
                    LOG_TAG,
                    String.format(
                            "File IO error at reading image from uri '%s'! (Exception message: %s)",
                            uri,
                            e.getMessage()
                    )
            );
        } finally {
            try {
                if (output != null) {
                    output.close();
                }

                if (input != null) {
                    input.close();
                }

                if (fileDescriptor != null) {
                    fileDescriptor.close();
                }

            } catch (IOException ignore) {
            }
        }
    }

    private void createScaledImage(long nodeId) {
        ByteArrayOutputStream output = null;
        FileInputStream input = null;

        // The target bound is the longer display side, so a 1080 by 1920 display gives maxSize
        // 1920.
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        final int maxSize = (metrics.heightPixels > metrics.widthPixels)
                ? metrics.heightPixels
                : metrics.widthPixels;

        final File iDir = new File(
                mApplication.getFilesDir().getAbsolutePath() + "/downloads");
        final File iFile = new File(iDir, Long.toString(nodeId));

        byte[] image;

        // The entire cached file is read into memory before decoding.
        try {
            input = new FileInputStream(iFile.getAbsolutePath());
            output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }

            image = output.toByteArray();
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error while reading image '%d'!", nodeId), e);
            return;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }

                if (input != null) {
                    input.close();
                }

            } catch (IOException ignore) {
            }
        }

        // A null result means the bytes could not be decoded as an image.
        Bitmap scaledImage = ImageUtils.getScaledDownBitmap(image, maxSize);
        if (scaledImage == null) {
            Log.e(LOG_TAG, String.format("Image '%d' is corrupt! ", nodeId));
            return;
        }

        // The output goes to files/images under the node id and is always JPEG, whatever the
        // source format.
        final File oDir = new File(
                mApplication.getFilesDir().getAbsolutePath() + "/images");
        final File oFile = new File(oDir, Long.toString(nodeId));

        OutputStream imageOutput = null;
        try {
            imageOutput = new FileOutputStream(oFile.getAbsolutePath());

            // A false result from compress is only logged, and the written file stays in place.
            if (!scaledImage.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, imageOutput)) {
                Log.e(LOG_TAG, String.format("Error while compressing image '%d'!"
                        , nodeId));
            }

        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error at writing image '%d'!", nodeId), e);
        } finally {
            try {
                if (imageOutput != null) {
                    imageOutput.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    private void createThumbnail(long nodeId) {
        // Passes both the node id and a downloads content URI for that node to ThumbnailService.
        final Intent thumbnailIntent = new Intent(this, ThumbnailService.class);
        thumbnailIntent.setAction("de.m.net.action.CREATE_FROM_URI");
        thumbnailIntent.putExtra(EXTRA_NODE_ID, nodeId);
        thumbnailIntent.setData(FilesProviderContract.Downloads.buildUri(nodeId));
        startService(thumbnailIntent);
    }

    private void createFileKeys(long nodeId) {
        // FileKeyCreatorService receives only the node id for its CREATE action.
        final Intent fileKeyIntent = new Intent(this, FileKeyCreatorService.class);
        fileKeyIntent.setAction("de.m.net.action.CREATE");
        fileKeyIntent.putExtra(EXTRA_NODE_ID, nodeId);
        startService(fileKeyIntent);
    }

    /**
     * Deletes the file for the give uri identified by its lastPathSegment from the file directory.
     *
     * @param uri The uri, of which the created file is meant to be deleted.
     */
    private void deleteTakePhotoFile(Uri uri) {
        // Targets the file in files/uploads named after the URI's last path segment; a failed
        // delete is silent.
        String fileName = uri.getLastPathSegment();
        File uploadDir = new File(getFilesDir().getAbsolutePath()
                + "/uploads");
        File uploadFile = new File(uploadDir, fileName);


        if (uploadFile.delete()) {
            Log.d(LOG_TAG, String.format("Successfully deleted temporary '%s'", uri));
        }
    }
}
