/*
 * Downloads one node's image, scales it to a size class chosen from the display, and stores it
 * compressed as images/<nodeId> in the app's internal files directory. download() first fetches
 * the node metadata. An unencrypted node with a media token gets a server-rendered image through a
 * retry loop; any other node has its whole file read into memory, decrypted block by block when a
 * file key is given, and then scaled locally. The notifyState overrides mirror each state into the
 * image downloads table and forward it to the callback; the nodes table is updated only on finish.
 * Cancellation is polled through mIsCanceled and surfaces as InterruptedException.
 */
package eu.symevia.sds.client.service.download;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.client.util.ImageUtils;
import eu.symevia.sds.crypto.CryptoException;
import eu.symevia.sds.crypto.CryptoUtils;
import eu.symevia.sds.crypto.model.PlainFileKey;
import eu.symevia.sds.rest.HttpStatus;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.model.Node;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import org.spongycastle.crypto.modes.GCMBlockCipher;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Images are downloaded in rendered form if the node is unencrypted and a media token is available. If the
 * rendered image is not ready, the task sleeps until a maximum number of attempts is reached. The maximum image
 * size depends on the display resolution. Images are scaled so that the longer side fits on the screen. Scaled
 * images are compressed and stored in the internal file system of the device.
 * <p>
 * This class keeps some more state in the database.
 */
@SuppressLint("DefaultLocale")
public class ImageDownloadTask extends DownloadTask {
    private static final String LOG_TAG = ImageDownloadTask.class.getSimpleName();

    /**
     * Size classes for the longer display side, in pixels. The chosen class is sent as both width
     * and height bound for rendered images and is used as the limit for local scaling.
     */
    private static final int IMAGE_SIZE_S = 1280;
    private static final int IMAGE_SIZE_M = 1920;
    private static final int IMAGE_SIZE_L = 2880;

    /**
     * Applies to JPEG output only; Android ignores the quality setting for lossless PNG.
     */
    private static final int IMAGE_QUALITY = 60;

    private int mImageSize;

    public ImageDownloadTask(SdsApplication application, Callback callback, long nodeId) {
        super(application, callback, nodeId);

        WindowManager manager = (WindowManager) mApplication.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        int max = height > width ? height : width;

        // Picks the smallest class not below the longer side. For example, a 1080x1920 display
        // gives max 1920, which is M; 1600x2560 gives 2560, which is above M, so L.
        if (max <= IMAGE_SIZE_S) {
            mImageSize = IMAGE_SIZE_S;
        } else if (max <= IMAGE_SIZE_M) {
            mImageSize = IMAGE_SIZE_M;
        } else {
            mImageSize = IMAGE_SIZE_L;
        }
    }

    /**
     * The node ID is ignored: the scaled size is not known in advance, so only the internal files
     * directory that writeBitmap targets is checked.
     */
    @Override
    protected boolean checkIsSpaceAvailable(long nodeId) {
        // At least 1,000,000 bytes must be free.
        return mApplication.getFilesDir().getFreeSpace() > SdsConstants.MB;
    }

    @Override
    protected void download(long nodeId, PlainFileKey plainFileKey) throws DownloadException, InterruptedException {
        // Total bytes are reported as 0 because the size is not known beforehand, and no running
        // progress is reported for this task.
        notifyStateStarted(nodeId, 0);
        Node node = getNode(nodeId);
        Bitmap scaledImage = null;
        // An unencrypted node without a media token also takes the else branch, where a null
        // plainFileKey makes downloadOriginalImage keep the bytes as they are.
        if (!node.isEncrypted && node.mediaToken != null) {
            scaledImage = tryScaledImageDownload(nodeId, node.mediaToken);
        } else {
            byte[] originalImage = downloadOriginalImage(nodeId, plainFileKey);
            scaledImage = scaleImage(nodeId, originalImage);
        }
        // Both paths converge on one bitmap, so the stored file always holds a scaled,
        // recompressed image and never the original bytes.
        writeBitmap(nodeId, scaledImage);
        notifyStateFinished(nodeId, 0);
    }

    /**
     * The node is fetched fresh so that isEncrypted and mediaToken reflect the server state. IO
     * failures map to a network error code, while HTTP failures keep the code parsed from the
     * response.
     */
    private Node getNode(long nodeId) throws DownloadException, InterruptedException {
        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.getNode(authToken, nodeId);
        Response<Node> response = null;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException ex) {
            Log.e(LOG_TAG, String.format("Network IO error occurred at retrieval of node '%d'!", nodeId));
            throw new DownloadException("Network error!", nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }
        if (!response.isSuccessful()) {
            SdsResponseCode code = SdsErrorParser.parseNodesQueryError(response);
            Log.e(LOG_TAG, String.format("Retrieval of node '%d' failed with '%d'!", nodeId, code.getNumber()));
            throw new DownloadException(String.format("API error '%d'!", response.code()), nodeId, code);
        }
        return response.body();
    }

    /**
     * Two separate budgets apply: tries counts "not ready" answers (null results) and count counts
     * network failures. The loop only ends by returning an image, rethrowing, or cancellation.
     */
    private Bitmap tryScaledImageDownload(long nodeId, String mediaToken) throws DownloadException, InterruptedException {
        int count = 0;
        int tries = 0;
        do {
            try {
                // A rendered image can be downloaded due to a media token.
                Bitmap image = downloadScaledImage(nodeId, mediaToken);
                if (image != null) {
                    return image;
                }

                // Rendered image is not available yet. Wait.
                if (tries < 6) {
                    Log.d(LOG_TAG, String.format("Scaled image for node '%d' is not ready. Waiting ...", nodeId));
                    // Waits grow linearly: 0, 500, 1000, 1500, 2000 and 2500 ms for tries 0 to 5,
                    // which is 7.5 s in total before the seventh null result throws.
                    Thread.sleep(tries * 500);
                    tries++;
                } else {
                    // This exception is caught by the catch below, so if its code counts as a
                    // network error it uses up the network retry budget before it finally
                    // propagates.
                    throw new DownloadException("Network error!", nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                }
            } catch (DownloadException ex) {
                // Network retries wait 0, 1000 and 2000 ms for count 0 to 2; the fourth network
                // failure, or any other error code, is rethrown to the caller.
                if (ex.getCode().isNetworkError() && count < 3) {
                    // Retry after a network error.
                    Log.d(LOG_TAG, String.format(
                            "Download of scaled image for node '%d' failed. Next retry in %d seconds.", nodeId, count));
                    Thread.sleep(count * 1000);
                    count++;
                } else {
                    throw ex;
                }
            }
        } while (!mIsCanceled);
        // Reached only when mIsCanceled is set at the end of an iteration.
        throw new InterruptedException();
    }

    private Bitmap downloadScaledImage(long nodeId, String mediaToken) throws DownloadException, InterruptedException {
        BufferedInputStream stream = null;
        ByteArrayOutputStream baos = null;
        try {
            // The media token authorizes the request, so no auth token is passed here, unlike the
            // other calls.
            Call<ResponseBody> call = mService.downloadImage(mediaToken, mImageSize, mImageSize);
            Response<ResponseBody> response = call.execute();
            if (!response.isSuccessful()) {
                SdsResponseCode code = SdsErrorParser.parseFileDownloadError(response);
                Log.e(LOG_TAG, String.format("Download of image for node '%d' failed with '%d'!",
                        nodeId, code.getNumber()));
                throw new DownloadException(String.format("API error '%d'!", response.code()), nodeId, code);
            } else if (response.code() != HttpStatus.OK.value()) {
                if (response.body() != null) {
                    response.body().close();
                }
                return null;
            }

            // The whole image is buffered in memory because BitmapFactory decodes from the
            // complete byte array.
            stream = new BufferedInputStream(response.body().byteStream());
            baos = new ByteArrayOutputStream();
            byte[] data = new byte[BLOCK_SIZE];
            int count;
            while ((count = stream.read(data)) != -1) {
                baos.write(data, 0, count);

                // Stop if task is canceled.
                if (mIsCanceled) {
                    throw new InterruptedException();
                }
            }
            data = baos.toByteArray();
            // Returns null when the bytes are not a decodable image, which is mapped to a
            // corrupt-file error.
            Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (image == null) {
                Log.e(LOG_TAG, String.format("Decoding of image for node '%d' failed!", nodeId));
                throw new DownloadException("File error!", nodeId, SdsResponseCode.FS_FILE_CORRUPT);
            }
            return image;
        } catch (InterruptedIOException ex) {
            throw new InterruptedException();
        } catch (IOException ex) {
            Log.e(LOG_TAG, String.format("Network IO error at download of image for node '%d'!", nodeId));
            throw new DownloadException("Network error!", nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Reads the complete file into memory. When fileKey is non-null, each read chunk goes through
     * the GCM cipher, and the chunk that completes the announced length is passed as the last one.
     * Cancellation is checked after every chunk.
     */
    private byte[] downloadOriginalImage(long nodeId, PlainFileKey fileKey) throws DownloadException, InterruptedException {
        InputStream stream = null;
        ByteArrayOutputStream baos = null;
        try {
            String authToken = mApplication.getAuthToken();
            Call<ResponseBody> call = mService.downloadFile(authToken, null, nodeId);
            Response<ResponseBody> response = call.execute();
            if (!response.isSuccessful()) {
                SdsResponseCode code = SdsErrorParser.parseFileDownloadError(response);
                Log.e(LOG_TAG, String.format("Download of node '%d' failed with '%d'!", nodeId, code.getNumber()));
                throw new DownloadException(String.format("API error '%d'!", response.code()), nodeId, code);
            }

            // This is -1 when the server gives no length, in which case readTotal never equals it
            // and no chunk in the loop is flagged last.
            long length = response.body().contentLength();
            GCMBlockCipher cipher = null;
            byte[] tag = null;
            if (fileKey != null) {
                cipher = createDecryptionCipher(fileKey);
                tag = CryptoUtils.stringToByteArray(fileKey.getTag());
            }
            long readTotal = 0;
            stream = new BufferedInputStream(response.body().byteStream());
            baos = new ByteArrayOutputStream();
            byte[] data = new byte[BLOCK_SIZE];
            int count;
            while ((count = stream.read(data)) != -1) {
                // readTotal must be updated before decryptBlock so that the chunk reaching exactly
                // the announced length is recognised as the last one.
                readTotal += count;

                if (fileKey != null) {
                    // Decrypt block.
                    byte[] block = decryptBlock(cipher, tag, data, count, readTotal == length);
                    baos.write(block, 0, block.length);
                } else {
                    // Write unencrypted block.
                    baos.write(data, 0, count);
                }

                // Stop if task is canceled.
                if (mIsCanceled) {
                    throw new InterruptedException();
                }
            }
            // Without a known length no block was flagged last: the cipher is finished here.
            if (fileKey != null && readTotal != length) {
                // For example, with length -1 and a 5000-byte body, the loop decrypts every chunk
                // as non-last, then this zero-length call with the last flag completes the cipher.
                // A body shorter than its announced length also takes this path.
                byte[] block = decryptBlock(cipher, tag, data, 0, true);
                baos.write(block, 0, block.length);
            }
            return baos.toByteArray();
        } catch (InterruptedIOException ex) {
            throw new InterruptedException();
        } catch (IOException ex) {
            Log.e(LOG_TAG, String.format("Network IO error at download of node '%d'!", nodeId), ex);
            throw new DownloadException("Network error!", nodeId, SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        } catch (CryptoException ex) {
            Log.e(LOG_TAG, String.format("Decryption error occurred at download of node '%d'!", nodeId), ex);
            throw new DownloadException("Crypto error!", nodeId, SdsResponseCode.CRYPTO_DECRYPTION_FAILED);
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    private Bitmap scaleImage(long nodeId, byte[] file) throws DownloadException {
        // The decoded image is bounded by mImageSize; a null result means the bytes could not be
        // decoded.
        Bitmap scaledImage = ImageUtils.getScaledDownBitmap(file, mImageSize);
        if (scaledImage == null) {
            Log.e(LOG_TAG, String.format("Image for node '%d' is corrupt! ", nodeId));
            throw new DownloadException("Image is corrupt!", nodeId, SdsResponseCode.FS_FILE_CORRUPT);
        }
        return scaledImage;
    }

    private void writeBitmap(long nodeId, Bitmap bitmap) throws DownloadException {
        OutputStream stream = null;
        try {
            // The images directory is not created here. If it is missing, FileOutputStream throws
            // FileNotFoundException, which is reported as a write failure.
            File path = new File(mApplication.getFilesDir().getAbsolutePath() + "/images");
            // The node ID is the file name, so a new download replaces an earlier image of the
            // same node.
            File file = new File(path, Long.toString(nodeId));
            stream = new FileOutputStream(file.getAbsolutePath());
            // PNG keeps transparency for bitmaps with alpha; all others are stored as JPEG at
            // IMAGE_QUALITY.
            boolean success = bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    IMAGE_QUALITY, stream);
            if (!success) {
                Log.e(LOG_TAG, String.format("Error at compression of image for node '%d'!", nodeId));
                throw new DownloadException("Compression failed!", nodeId, SdsResponseCode.FS_UNKNOWN_ERROR);
            }
        } catch (IOException ex) {
            Log.e(LOG_TAG, String.format("File IO error at writing image for node '%d'!", nodeId), ex);
            throw new DownloadException("File error!", nodeId, SdsResponseCode.FS_FILE_WRITE_FAILED);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Inserts the table row before the callback runs, so later status updates by node ID have a
     * row to change.
     */
    @Override
    protected void notifyStateCreated(long nodeId) {
        initImageDownloadsTable(nodeId);
        mCallback.onTaskCreated(nodeId);
    }

    @Override
    protected void notifyStateStarted(long nodeId, long totalBytes) {
        updateImageDownloadsTable(nodeId, SdsConstants.DownloadStatus.STARTED);
        mCallback.onTaskStarted(nodeId, totalBytes);
    }

    @Override
    protected void notifyStateRunning(long nodeId, long bytesRead, long totalBytes) {
        // This is not used in this type of download task.
    }

    /**
     * Only the finished state reaches the nodes table; the other states touch the image downloads
     * table alone.
     */
    @Override
    protected void notifyStateFinished(long nodeId, long totalBytes) {
        updateImageDownloadsTable(nodeId, SdsConstants.DownloadStatus.FINISHED);
        updateNodesTable(nodeId, SdsConstants.DownloadStatus.FINISHED);
        mCallback.onTaskFinished(nodeId, totalBytes);
    }

    @Override
    protected void notifyStateCanceled(long nodeId) {
        updateImageDownloadsTable(nodeId, SdsConstants.DownloadStatus.CANCELED);
        mCallback.onTaskCanceled(nodeId);
    }

    @Override
    protected void notifyStateFailed(long nodeId, SdsResponseCode code) {
        // Stored in mResultCode as well as in the table and the callback, so the failure code
        // stays readable from the task.
        mResultCode = code;
        updateImageDownloadsTable(nodeId, SdsConstants.DownloadStatus.FAILED, code);
        mCallback.onTaskFailed(nodeId, code);
    }

    private void initImageDownloadsTable(long nodeId) {
        ContentValues cv = new ContentValues();
        cv.put("_id", nodeId);
        // The timestamp is milliseconds converted by SdsConstants.SECOND.
        cv.put("created_at", System.currentTimeMillis() / SdsConstants.SECOND);
        cv.put("status", SdsConstants.DownloadStatus.CREATED);
        // The byte columns stay null because this task reports no byte progress.
        cv.putNull("bytes_read");
        cv.putNull("bytes_total");
        cv.putNull("error_code");
        mApplication.getContentResolver().insert(SdsProviderContract.ImageDownloads.CONTENT_URI, cv);
    }

    /**
     * This overload leaves error_code unchanged, so a code written by a previous failure is not
     * cleared.
     */
    private void updateImageDownloadsTable(long nodeId, int downloadStatus) {
        ContentValues cv = new ContentValues();
        cv.put("status", downloadStatus);
        Uri uri = SdsProviderContract.ImageDownloads.buildUri(nodeId);
        mApplication.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Used only for failures, writing the status and the response code's number in one update.
     */
    private void updateImageDownloadsTable(long nodeId, int downloadStatus, SdsResponseCode code) {
        ContentValues cv = new ContentValues();
        cv.put("status", downloadStatus);
        cv.put("error_code", code.getNumber());
        Uri uri = SdsProviderContract.ImageDownloads.buildUri(nodeId);
        mApplication.getContentResolver().update(uri, cv, null, null);
    }

    private void updateNodesTable(long nodeId, int downloadStatus) {
        ContentValues cv = new ContentValues();
        cv.put("download_status", downloadStatus);
        Uri uri = SdsProviderContract.Nodes.buildUri(nodeId);
        mApplication.getContentResolver().update(uri, cv, null, null);
    }
}
