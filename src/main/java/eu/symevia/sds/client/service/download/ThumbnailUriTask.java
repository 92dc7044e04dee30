package eu.symevia.sds.client.service.download;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.util.FileUtils;
import eu.symevia.sds.client.util.ObjectUtils;
import eu.symevia.sds.rest.SdsResponseCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Task for creating a thumbnail for a node whose file is read from a content uri. Images are read directly, for videos a single
 * frame is used. The thumbnail is stored in a dedicated file in the file system and the thumbnail status is updated in the database.
 */
public class ThumbnailUriTask extends ThumbnailTask {

    /** The log tag. */
    private static final String LOG_TAG = ThumbnailUriTask.class.getSimpleName();

    /** The size of a single file chunk. */
    private static final int BLOCK_SIZE = 8 * 1024;

    /** The node identifier. */
    private long mNodeId;

    /** The source uri. */
    private Uri mUri;

    /**
     * Initializes the task.
     * 
     * @param application
     *            the application context
     * @param callback
     *            the call back
     * @param nodeId
     *            the node identifier
     * @param uri
     *            the source uri
     */
    public ThumbnailUriTask(SdsApplication application, Callback callback, long nodeId, Uri uri) {
        super(application, callback);
        mNodeId = nodeId;
        mUri = uri;
    }

    @Override
    public void createThumbnails() throws InterruptedException, ThumbnailException {

        // Checked before free space, so an encrypted node returns silently and never fails for
        // lack of space or touches the database.
        if (isNodeEncrypted(mNodeId)) {
            // Thumbnails are not created for encrypted nodes.
            return;
        }

        if (!checkIsSpaceAvailable()) {
            throw new ThumbnailException("Not enough free space!", mNodeId, SdsResponseCode.FS_NOT_ENOUGH_FREE_SPACE);
        }

        String mimeType = mApplication.getContentResolver().getType(mUri);
        SdsConstants.FileType fileType = FileUtils.getFileTypeFromMimeType(mimeType);

        byte[] data;
        if (fileType == SdsConstants.FileType.IMAGE) {
            data = readImage(mNodeId, mUri);

        } else if (fileType == SdsConstants.FileType.VIDEO) {
            data = readVideoFrame(mNodeId, mUri);

        } else {
            // Types other than image and video return without a database update, so has_thumbnail
            // keeps its previous value.
            return;
        }

        Bitmap image;
        try {
            image = scaleImage(mNodeId, data);
        } catch (ThumbnailException e) {
            // Only undecodable data is recorded as -1 and swallowed. Every other code propagates
            // to the callback.
            if (e.getCode() == SdsResponseCode.FS_FILE_CORRUPT) {
                // the image cannot be decoded, store the failure state in the database
                updateDatabase(mNodeId, SdsConstants.ThumbnailStatus.CORRUPTED_IMAGE);
                return;
            }
            throw e;
        }

        storeFile(mNodeId, image);

        updateDatabase(mNodeId, SdsConstants.ThumbnailStatus.HAS_THUMBNAIL);
    }

    /**
     * Reads the image as byte stream.
     * 
     * @param nodeId
     *            the identifier of the node to be retrieved
     * @param uri
     *            the uri from which the file is read
     * @return the data of the image
     * @throws ThumbnailException
     *             if a read error occurs
     */
    private byte[] readImage(long nodeId, Uri uri) throws InterruptedException, ThumbnailException {

        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;

        try {
            Log.d(LOG_TAG, String.format("Started reading image '%d'.", nodeId));

            // The inputStream is closed at the end of the method.
            inputStream = mApplication.getContentResolver().openInputStream(uri);

            outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[BLOCK_SIZE];

            int count;
            // A null stream skips the loop and yields an empty array, which still goes on to
            // scaling.
            while (inputStream != null) {
                count = inputStream.read(buffer);

                if (count == -1) {
                    break;
                }
                outputStream.write(buffer, 0, count);

                // Stop if the task was interrupted.
                if (isInterrupted()) {
                    throw new InterruptedException();
                }
            }

            Log.d(LOG_TAG, String.format("Successfully read image '%d'.", nodeId));
            // The whole file is held in memory before it is scaled.
            return outputStream.toByteArray();

        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("File IO error while reading image '%d'! (Exception message: %s)", nodeId, e.getMessage()));
            throw new ThumbnailException("File IO error!", nodeId, SdsResponseCode.FS_FILE_READ_FAILED);

        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Tries to get a single image frame from a video and returns it as PNG data.
     * 
     * @param nodeId
     *            the identifier of the video node to be retrieved
     * @param uri
     *            the uri from which the file is read
     * @return the data of the image
     * @throws ThumbnailException
     *             if an read error occurs
     */
    private byte[] readVideoFrame(long nodeId, Uri uri) throws ThumbnailException {

        Log.d(LOG_TAG, String.format("Started reading frame from video '%d'.", nodeId));
        MediaMetadataRetriever retriever = null;
        Bitmap thumbnailBitmap = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mApplication, uri);

            // Only sources reporting a video track are asked for a frame. Audio-only files leave
            // the bitmap null and take the -1 path below.
            String hasFrame = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            if (ObjectUtils.equals(hasFrame, "yes")) {
                thumbnailBitmap = retriever.getFrameAtTime();
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("Unknown error while retrieving frame from video '%d'! (Exception message: %s)", nodeId, e.getMessage()));
            throw new ThumbnailException("Unknown error!", nodeId, SdsResponseCode.UNKNOWN);

        } finally {
            if (retriever != null) {
                // Frees the retriever's native resources on both the success and the failure path.
                try { retriever.release(); } catch (IOException ignore) { }
            }
        }

        if (thumbnailBitmap == null) {
            Log.e(LOG_TAG, String.format("File IO error while retrieving frame of video '%d'!", nodeId));
            // The node is marked -1 before throwing, so the failure is both stored and reported
            // through the callback.
            updateDatabase(nodeId, SdsConstants.ThumbnailStatus.CORRUPTED_IMAGE);
            throw new ThumbnailException("File IO error!", nodeId, SdsResponseCode.FS_FILE_READ_FAILED);
        }

        Log.d(LOG_TAG, String.format("Successfully read frame from video '%d'.", nodeId));
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The frame is re-encoded losslessly so that video frames go through the same scaleImage
        // decoding and downscaling as images.
        thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return outputStream.toByteArray();
    }
}
