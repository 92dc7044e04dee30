package eu.symevia.sds.client.service.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.util.ImageUtils;
import eu.symevia.sds.rest.SdsResponseCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Task for creating thumbnails for files. After the retrieval the file's thumbnail is stored in a dedicated
 * file in the file system and the thumbnail status is updated in the database. Implementations of this class define
 * how the file is retrieved. Encrypted nodes cannot be processed to create a thumbnail.
 */
public abstract class ThumbnailTask extends Thread {

    private static final String LOG_TAG = ThumbnailTask.class.getSimpleName();

    /** The requested quality of the thumbnail. */
    private static final int THUMBNAIL_QUALITY = 60;

    /** The requested thumbnail size. */
    protected static final int THUMBNAIL_SIZE = 240;

    /** The call back interface. */
    private final Callback mCallback;

    /** The application context. */
    protected SdsApplication mApplication;

    /** True if task is finished. */
    private volatile boolean mIsFinished;

    /**
     * Initializes the task.
     * 
     * @param application
     *            the application context
     * @param callback
     *            the call back
     */
    public ThumbnailTask(SdsApplication application, Callback callback) {
        this.mApplication = application;
        this.mCallback = callback;
        this.mIsFinished = false;
    }

    /**
     * Indicates if task is finished or not.
     * 
     * @return true if task is finished.
     */
    public boolean isFinished() {
        return mIsFinished;
    }

    @Override
    public void run() {
        try {
            Log.d(LOG_TAG, "Started thumbnail creation.");
            createThumbnails();
            Log.d(LOG_TAG, "Finished thumbnail creation.");

        } catch (InterruptedException e) {
            Log.d(LOG_TAG, "Canceled thumbnail creation.");

        } catch (ThumbnailException e) {
            Log.d(LOG_TAG, String.format("Thumbnail creation failed with '%d'.", e.getCode().getNumber()));
            // Runs on this task's thread. Cancellation never reaches the callback.
            mCallback.onTaskFailed(e.getNodeId(), e.getCode());
        }
        // Set after success, cancellation and reported failure alike, so isFinished() cannot tell
        // these outcomes apart.
        mIsFinished = true;
    }

    @Override
    public void interrupt() {
        Log.d(LOG_TAG, "Canceling thumbnail creation.");
        // This only sets the thread's interrupt flag and does not stop a blocking read. Work ends
        // only where createThumbnails checks the flag and throws.
        super.interrupt();
    }

    /**
     * Implementations cancel by throwing InterruptedException after checking isInterrupted(). A
     * thrown ThumbnailException is passed to the callback, while a cancellation is only logged.
     */
    protected abstract void createThumbnails() throws InterruptedException, ThumbnailException;

    /**
     * Checks whether a node is encrypted.
     * 
     * @param nodeId
     *            the node identifier to be checked
     * @return true if node is encrypted, false otherwise
     */
    protected boolean isNodeEncrypted(long nodeId) {

        boolean isEncrypted = false;
        ContentResolver contentResolver = mApplication.getContentResolver();

        // The query may return null or an empty cursor. Both leave the node treated as not
        // encrypted.
        Cursor cursor = contentResolver.query(SdsProviderContract.Nodes.buildUri(nodeId), SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            // column 9 of the basic projection holds the encryption flag
            isEncrypted = cursor.getInt(9) > 0 ? true : false;
        }

        if (cursor != null) {
            cursor.close();
        }
        return isEncrypted;
    }

    /**
     * Checks whether there is enough available free space in the mobile device's internal memory.
     * 
     * @return true if space is available
     */
    protected boolean checkIsSpaceAvailable() {
        // The threshold is in bytes: at least 100000 bytes must be free in the app's files
        // directory.
        return mApplication.getFilesDir().getFreeSpace() > 100000L;
    }

    /**
     * Scales an image data of a node to thumbnail size.
     * 
     * @param nodeId
     *            the identifier of the node
     * @param data
     *            the data of the image
     * @return the thumbnail
     * @throws ThumbnailException
     *             if image can not be interpreted by the decoder of the mobile device
     */
    protected Bitmap scaleImage(long nodeId, byte[] data) throws ThumbnailException {
        // A null result is treated as image data the device cannot decode. It is reported as
        // FS_FILE_CORRUPT, which callers can tell apart from read and write errors.
        Bitmap image = ImageUtils.getScaledDownBitmap(data, THUMBNAIL_SIZE);
        if (image == null) {
            Log.e(LOG_TAG, String.format("Image of node '%d' is corrupt!", nodeId));
            throw new ThumbnailException("Image corrupt!", nodeId, SdsResponseCode.FS_FILE_CORRUPT);
        }
        return image;
    }

    /**
     * Stores a thumbnail as new file in a dedicated thumbnail folder in the app's file system. In case of an existing thumbnail of the same node the
     * file is overwritten.
     * 
     * @param nodeId
     *            the node, belongs to the thumbnail
     * @param image
     *            the thumbnail
     * @throws ThumbnailException
     *             if an file IO error occurs
     */
    protected void storeFile(long nodeId, Bitmap image) throws ThumbnailException {

        // The folder is not created here. If it is missing, opening the stream throws
        // FileNotFoundException, which is reported as FS_FILE_WRITE_FAILED.
        File thumbnailFolder = new File(mApplication.getFilesDir().getAbsolutePath() + "/thumbnails");
        File thumbnailFile = new File(thumbnailFolder, Long.toString(nodeId));

        boolean success = false;
        OutputStream fos = null;
        try {
            // Append is false, so an existing thumbnail file for the same node is truncated and
            // replaced.
            fos = new FileOutputStream(thumbnailFile.getAbsolutePath(), false);
            // JPEG cannot store transparency, so bitmaps with alpha are written as PNG. PNG is
            // lossless and ignores the quality value of 60.
            success = image.compress(image.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, fos);

        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error at writing thumbnail for node '%d'!", nodeId), e);
            throw new ThumbnailException("File IO error!", nodeId, SdsResponseCode.FS_FILE_WRITE_FAILED);

        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                // nothing to be done
            }
        }
        // compress can report failure by returning false without throwing. That case is mapped to
        // the same write-failed code as an IOException.
        if (!success) {
            Log.e(LOG_TAG, String.format("File IO error at writing thumbnail for node '%d'!", nodeId));
            throw new ThumbnailException("File IO error!", nodeId, SdsResponseCode.FS_FILE_WRITE_FAILED);
        }
    }

    /**
     * Updates the thumbnail status of the node in the database.
     * 
     * @param nodeId
     *            the node which thumbnail has been processed
     * @param hasThumbnail
     *            the thumbnail status
     * @throws ThumbnailException
     *             if a database error occurs
     */
    protected void updateDatabase(long nodeId, int hasThumbnail) throws ThumbnailException {

        ContentValues values = new ContentValues();
        // Subclass callers pass 1 for a stored thumbnail and -1 for a node whose thumbnail could
        // not be made.
        values.put("has_thumbnail", hasThumbnail);
        int updateCount = mApplication.getContentResolver().update(SdsProviderContract.Nodes.buildUri(nodeId), values, null, null);

        // A count of zero, for example when no row matches the node's uri, is reported as a
        // database error rather than ignored.
        if (updateCount <= 0) {
            Log.e(LOG_TAG, String.format("Database update failed at thumbnail creation of node '%d'!", nodeId));
            throw new ThumbnailException("Database error!", nodeId, SdsResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }

    /**
     * Exception class which is thrown when creating thumbnails fails.
     */
    protected static class ThumbnailException extends Exception {

        /** The error code. */
        private final SdsResponseCode mCode;

        /** The document node identifier. */
        private final long mNodeId;

        /**
         * Initializes the exception.
         * 
         * @param message
         *            the detailed message
         * @param nodeId
         *            the document node identifier
         * @param code
         *            the error code
         */
        public ThumbnailException(String message, long nodeId, SdsResponseCode code) {
            super(message);
            this.mNodeId = nodeId;
            this.mCode = code;
        }

        /**
         * Returns the document node identifier.
         * 
         * @return the document node identifier
         */
        public long getNodeId() {
            return mNodeId;
        }

        /**
         * Returns the error code.
         * 
         * @return the error code
         */
        public SdsResponseCode getCode() {
            return mCode;
        }
    }

    /**
     * Call back which informs about a failed task. This call back is called in the task's thread. The call back
     * interface should be implemented in a thread safe manner.
     */
    public static interface Callback {

        /**
         * The method is called when the thumbnail creation fails.
         * 
         * @param nodeId
         *            the document node identifier
         * @param error
         *            the error code
         */
        public void onTaskFailed(long nodeId, SdsResponseCode error);
    }
}
