/*
 * Downloads one node's file from the server into the app's private downloads directory, and
 * decrypts it on the fly when the node is flagged as encrypted. run() first compares the free
 * space against the node's stored size. For an encrypted node it then fetches the user key pair,
 * checks it against the stored encryption password, and fetches and decrypts the file key. Finally
 * it streams the response body to disk in 2 KiB blocks. State changes are written to the downloads
 * table through the content resolver and mirrored to the Callback, and a successful run also
 * updates the nodes and files tables. Failures become a DownloadException carrying a response
 * code, while cancellation travels as an InterruptedException triggered by cancelTask's flag or
 * thread interrupt.
 */
package eu.symevia.sds.client.service.download;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.crypto.CryptoException;
import eu.symevia.sds.crypto.CryptoUtils;
import eu.symevia.sds.crypto.CryptoWrapper;
import eu.symevia.sds.crypto.model.EncryptedDataContainer;
import eu.symevia.sds.crypto.model.EncryptedFileKey;
import eu.symevia.sds.crypto.model.PlainFileKey;
import eu.symevia.sds.crypto.model.UserKeyPair;
import eu.symevia.sds.crypto.model.UserPrivateKey;
import eu.symevia.sds.crypto.model.UserPublicKey;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.FileKeyContainer;
import eu.symevia.sds.rest.model.UserKeyPairContainer;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.modes.GCMBlockCipher;

import retrofit2.Call;
import retrofit2.Response;

import static eu.symevia.sds.rest.SdsResponseCode.CRYPTO_BAD_MAC;
import static eu.symevia.sds.rest.SdsResponseCode.CRYPTO_DECRYPTION_FAILED;
import static eu.symevia.sds.rest.SdsResponseCode.CRYPTO_KEY_PAIR_NOT_SET;
import static eu.symevia.sds.rest.SdsResponseCode.CRYPTO_PASSWORD_INVALID;
import static eu.symevia.sds.rest.SdsResponseCode.CRYPTO_PASSWORD_NOT_SET;
import static eu.symevia.sds.rest.SdsResponseCode.CRYPTO_UNKNOWN_ERROR;
import static eu.symevia.sds.rest.SdsResponseCode.FS_FILE_WRITE_FAILED;
import static eu.symevia.sds.rest.SdsResponseCode.FS_NOT_ENOUGH_FREE_SPACE;
import static eu.symevia.sds.rest.SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
import static eu.symevia.sds.rest.SdsResponseCode.PROVIDER_FILE_NOT_FOUND;
import static eu.symevia.sds.rest.SdsResponseCode.SUCCESS;

/**
 * Downloads a file from the SDS server.
 */
@SuppressLint("DefaultLocale")
public class DownloadTask implements Runnable {

    private static final String LOG_TAG = DownloadTask.class.getSimpleName();

    // interval for progress updates
    protected static final int PROGRESS_UPDATE_INTERVAL = 250;  // milliseconds
    /**
     * Size of the read buffer. decryptBlock copies any shorter read into an exact-length array, so
     * this is also the largest chunk handed to the cipher in one call.
     */
    protected static final int BLOCK_SIZE = 2 * 1024;   // bytes

    /**
     * Source of the content resolver, files directory, auth tokens, user data and encryption
     * password that the task reads throughout.
     */
    protected final SdsApplication mApplication;
    protected final SdsService mService;
    protected final Callback mCallback;

    /**
     * Used as the row id for the downloads, nodes and files tables, and as the node id in the
     * server calls.
     */
    protected long mNodeId;
    /**
     * Set when run() starts and cleared when it returns, so cancelTask can interrupt blocking I/O
     * on the worker. It is volatile so the worker's write is visible to the thread that calls
     * cancelTask.
     */
    protected volatile Thread mThread;
    /**
     * Checked after every block and inside the I/O catch blocks, so an IOException caused by a
     * cancel interrupt is reported as a cancellation rather than as a network or file error.
     */
    protected volatile boolean mIsCanceled = false;
    /**
     * Only notifyStateFailed overwrites this. A canceled or successful run leaves it at SUCCESS,
     * and that is the value runWithResult returns.
     */
    protected SdsResponseCode mResultCode = SUCCESS;

    /**
     * Time of the last progress notification. It starts at construction time, so the first RUNNING
     * update can come no sooner than 250 ms after the task was created.
     */
    private long mProgressUpdateTime = System.currentTimeMillis();

    /**
     * The CREATED row is inserted here, on the constructing thread, so the download appears in the
     * downloads table before run() is ever scheduled.
     */
    public DownloadTask(SdsApplication application, Callback callback, long nodeId) {
        mApplication = application;
        mService = mApplication.getSdsService();
        mCallback = callback;
        mNodeId = nodeId;

        notifyStateCreated(mNodeId);
    }

    /**
     * Receives the same transitions that are written to the downloads table. onTaskCreated is
     * called from the constructor; the other methods are called from whichever thread executes
     * run().
     */
    public interface Callback {
        void onTaskCreated(long nodeId);

        void onTaskStarted(long nodeId, long bytesTotal);

        void onTaskRunning(long nodeId, long bytesCurrent, long bytesTotal);

        void onTaskFinished(long nodeId, long bytesTotal);

        void onTaskFailed(long nodeId, SdsResponseCode errorCode);

        void onTaskCanceled(long nodeId);
    }

    /**
     * Marks an IOException from the HTTP request or from reading the body, so download's catch can
     * map it to NETWORK_COMMUNICATION_ERROR instead of a file-system code.
     */
    protected static class NetworkIOException extends IOException {
        public NetworkIOException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Marks a failure while writing the output file; download maps it to FS_FILE_WRITE_FAILED.
     */
    protected static class FileIOException extends IOException {
        public FileIOException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Carries the response code that run() passes to notifyStateFailed. run() logs and reports
     * only the code and node id, not the message.
     */
    protected static class DownloadException extends Exception {
        private final long mNodeId;
        private final SdsResponseCode mCode;

        public DownloadException(String message, long nodeId, SdsResponseCode code) {
            super(message);
            mNodeId = nodeId;
            mCode = code;
        }

        public long getNodeId() {
            return mNodeId;
        }

        public SdsResponseCode getCode() {
            return mCode;
        }
    }

    /**
     * Returns null before run() starts and after it has returned.
     */
    public Thread getThread() {
        return mThread;
    }

    @Override
    public void run() {
        // Recorded before any blocking work, so a cancel issued during the space check or the key
        // requests can already interrupt the thread.
        mThread = Thread.currentThread();

        try {
            Log.d(LOG_TAG, String.format("Started download of node '%d'.", mNodeId));

            // is there enough disk space to store the decrypted file?
            if (!checkIsSpaceAvailable(mNodeId)) {
                // Runs before any network request, so a full disk fails fast. A missing node row
                // also surfaces here, as PROVIDER_FILE_NOT_FOUND.
                throw new DownloadException("Not enough free space!",
                        mNodeId,
                        FS_NOT_ENOUGH_FREE_SPACE);
            }

            // Stays null for unencrypted nodes; download then writes the received bytes unchanged.
            PlainFileKey plainFileKey = null;
            // checkIsFileEncrypted would return false for a missing row, but that case has already
            // thrown in checkIsSpaceAvailable.
            if (checkIsFileEncrypted(mNodeId)) {

                // only start the download, if the user has an encryption key pair
                if (!mApplication.getUserData().hasEncryptionEnabled()) {
                    Log.e(LOG_TAG, "The user has not generated an encryption key pair yet!");

                    throw new DownloadException("Encryption key pair not set.",
                            mNodeId,
                            CRYPTO_KEY_PAIR_NOT_SET);
                }

                // the user must enter a password to decrypt his key pair
                if (mApplication.getEncryptionPassword() == null) {
                    Log.e(LOG_TAG, "The user has not set the encryption password!");

                    throw new DownloadException("Encryption password not set!",
                            mNodeId,
                            CRYPTO_PASSWORD_NOT_SET);
                }

                // fetch the plain file key
                plainFileKey = getPlainFileKey(mNodeId);
            }

            // download the file and write it to disk
            download(mNodeId, plainFileKey);

            Log.d(LOG_TAG, String.format("Download of node '%d' was successful.", mNodeId));

        } catch (InterruptedException e) {
            Log.d(LOG_TAG, String.format("Canceled download of node '%d'.", mNodeId));
            notifyStateCanceled(mNodeId);

        } catch (DownloadException e) {
            Log.d(LOG_TAG, String.format("Download of node '%d' failed with '%d'.",
                    mNodeId, e.getCode().getNumber()));
            notifyStateFailed(mNodeId, e.getCode());
        }

        // Cleared so that a later cancelTask does not interrupt whatever that same thread runs
        // next.
        mThread = null;
    }

    /**
     * Runs the whole download synchronously on the caller's thread. It returns the code of the
     * DownloadException that ended the run, or SUCCESS otherwise.
     */
    public SdsResponseCode runWithResult() {
        this.run();
        return mResultCode;
    }

    /**
     * The flag is set before the interrupt. When the interrupted read or request throws, the catch
     * blocks already see mIsCanceled as true and convert the IOException into an
     * InterruptedException.
     */
    public void cancelTask() {
        Log.d(LOG_TAG, String.format("Canceling download of file '%s'.", mNodeId));

        mIsCanceled = true;
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * Reads column 4 of PROJECTION_BASIC as the node's byte length, and keeps -1 when the cursor
     * is null or empty. The comparison is strict: a length of 1000 with exactly 1000 bytes free
     * returns false.
     */
    protected boolean checkIsSpaceAvailable(long nodeId) throws DownloadException {
        Cursor cursor = mApplication.getContentResolver().query(
                SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC,
                null, null, null);

        long length = -1;
        // On a fresh cursor, moveToNext positions at the first row; only that row is read.
        if (cursor != null && cursor.moveToNext()) {
            length = cursor.getLong(4);
        }
        if (cursor != null) {
            cursor.close();
        }

        // A length of -1 is read as a missing row.
        if (length == -1) {
            Log.e(LOG_TAG, String.format("Node '%d' could not be found!", nodeId));
            throw new DownloadException("Database error!", nodeId, PROVIDER_FILE_NOT_FOUND);
        }


        // Free space is measured on the app's files directory, which contains the downloads folder
        // the file is written to.
        long availableSpace = mApplication.getFilesDir().getFreeSpace();
        return availableSpace > length;
    }

    /**
     * Column 9 here belongs to PROJECTION_BASIC. A null cursor or an empty result counts as
     * unencrypted.
     */
    private boolean checkIsFileEncrypted(long nodeId) {
        Cursor cursor = mApplication.getContentResolver().query(
                SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC,
                null, null, null);

        boolean isEncrypted = false;
        if (cursor != null && cursor.moveToNext()) {
            isEncrypted = cursor.getInt(9) > 0;    // column 9 holds the encryption flag
        }
        if (cursor != null) {
            cursor.close();
        }

        return isEncrypted;
    }

    /**
     * The key pair is fetched and checked against the password before the file key is requested. A
     * wrong password therefore fails with CRYPTO_PASSWORD_INVALID without a second server call.
     */
    private PlainFileKey getPlainFileKey(long nodeId) throws DownloadException, InterruptedException {
        UserKeyPair userKeyPair = getUserKeyPair();

        if (!checkUserKeyPair(userKeyPair)) {
            Log.e(LOG_TAG, String.format(
                    "Decryption of key pair failed at download of node '%d'!", mNodeId));

            throw new DownloadException("Crypto error!", mNodeId, CRYPTO_PASSWORD_INVALID);
        }

        EncryptedFileKey encFileKey = getEncryptedFileKey(nodeId);

        return encFileKey != null
                ? decryptEncryptedFileKey(encFileKey, userKeyPair.getUserPrivateKey())
                : null;
    }

    /**
     * Both the network error and the non-success response are turned into a DownloadException. The
     * error code for a non-success response comes from SdsErrorParser rather than from the raw
     * HTTP status, which appears only in the message.
     */
    private UserKeyPair getUserKeyPair() throws DownloadException, InterruptedException {
        final String authToken = mApplication.getCurrentAuthToken();
        Call<UserKeyPairContainer> call = mService.getUserKeyPair(authToken);
        Response<UserKeyPairContainer> response;

        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format(
                    "Server communication failed at query of user key pair "
                            + "for download of '%d'!", mNodeId), e);

            throw new DownloadException("Network error!",
                    mNodeId,
                    NETWORK_COMMUNICATION_ERROR);
        }

        if (!response.isSuccessful()) {
            SdsResponseCode errorCode = SdsErrorParser.parseUserKeyPairQueryError(response);

            Log.e(LOG_TAG, String.format(
                    "Query of user key pair for download of '%d' failed with '%d'!",
                    mNodeId, errorCode.getNumber()));

            throw new DownloadException(
                    String.format("API error '%d'!", response.code()), mNodeId, errorCode);
        }

        UserKeyPairContainer container = response.body();

        // Copies version and key strings from the REST containers into the crypto library's model
        // types, which CryptoWrapper consumes.
        UserPrivateKey privateKey = new UserPrivateKey();
        privateKey.setVersion(container.privateKeyContainer.version);
        privateKey.setPrivateKey(container.privateKeyContainer.privateKey);

        UserPublicKey publicKey = new UserPublicKey();
        publicKey.setVersion(container.publicKeyContainer.version);
        publicKey.setPublicKey(container.publicKeyContainer.publicKey);

        UserKeyPair userKeyPair = new UserKeyPair();
        userKeyPair.setUserPrivateKey(privateKey);
        userKeyPair.setUserPublicKey(publicKey);

        return userKeyPair;
    }

    /**
     * Uses the password currently held by the application. The caller treats false as
     * CRYPTO_PASSWORD_INVALID.
     */
    private boolean checkUserKeyPair(UserKeyPair userKeyPair) {
        String password = mApplication.getEncryptionPassword();
        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
        return cryptoWrapper.checkUserKeyPair(userKeyPair, password);
    }

    /**
     * Same request, error mapping and DownloadException flow as getUserKeyPair, but for the node's
     * file key.
     */
    private EncryptedFileKey getEncryptedFileKey(long nodeId) throws DownloadException, InterruptedException {
        String authToken = mApplication.getCurrentAuthToken();
        Call<FileKeyContainer> call = mService.getFileKey(authToken, nodeId);
        Response<FileKeyContainer> response;

        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format(
                    "Server communication failed at download of file key for node '%d'!",
                    mNodeId), e);

            throw new DownloadException("Network error!",
                    mNodeId,
                    NETWORK_COMMUNICATION_ERROR);
        }

        if (!response.isSuccessful()) {
            SdsResponseCode errorCode = SdsErrorParser.parseFileKeyQueryError(response);

            Log.e(LOG_TAG, String.format(
                    "Download of file key for node '%d' failed with '%d'!",
                    mNodeId, errorCode.getNumber()));

            throw new DownloadException(
                    String.format("API error '%d'!", response.code()), mNodeId, errorCode);
        }

        FileKeyContainer container = response.body();

        // The tag set here is also read back by download, decoded once, and passed with every
        // encrypted block.
        EncryptedFileKey fileKey = new EncryptedFileKey();
        fileKey.setKey(container.key);
        fileKey.setIv(container.iv);
        fileKey.setTag(container.tag);
        fileKey.setVersion(container.version);

        return fileKey;
    }

    /**
     * Any CryptoException while unwrapping the file key becomes CRYPTO_UNKNOWN_ERROR. Stream
     * decryption errors in download, by contrast, are split into bad-MAC and decryption-failed
     * codes.
     */
    private PlainFileKey decryptEncryptedFileKey(EncryptedFileKey encFileKey, UserPrivateKey privateKey) throws DownloadException {
        String password = mApplication.getEncryptionPassword();
        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();

        try {
            return cryptoWrapper.decryptFileKey(encFileKey, privateKey, password);

        } catch (CryptoException e) {
            Log.e(LOG_TAG, String.format(
                    "Decryption of file key for node '%d' failed.", mNodeId), e);

            throw new DownloadException("Crypto error!", mNodeId, CRYPTO_UNKNOWN_ERROR);
        }
    }

    /**
     * Writes to filesDir/downloads/<nodeId>, truncating any earlier file. The finally block
     * deletes the file unless the loop and the final cipher step both completed.
     */
    protected void download(long nodeId, PlainFileKey fileKey) throws DownloadException, InterruptedException {
        File path = new File(mApplication.getFilesDir().getAbsolutePath() + "/downloads");
        File file = new File(path, Long.toString(nodeId));

        String authToken = mApplication.getAuthToken();
        Call<ResponseBody> call = mService.downloadFile(authToken, null, nodeId);

        long bytesTotal = 0, bytesCurrent = 0;
        int bytesRead = 0;
        InputStream is = null;
        OutputStream os = null;
        byte[] data;
        boolean finished = false;

        try {
            // do the API request
            Response<ResponseBody> response;
            try {
                // The call is executed directly rather than through HttpUtils, so an interrupt
                // from cancelTask shows up as an IOException. mIsCanceled then decides whether it
                // counts as a cancel or a network error.
                response = call.execute();
            } catch (IOException e) {
                if (mIsCanceled) {
                    throw new InterruptedException();
                }
                throw new NetworkIOException(e.getCause());
            }
            if (!response.isSuccessful()) {
                SdsResponseCode errorCode = SdsErrorParser.parseFileDownloadError(response);

                Log.e(LOG_TAG, String.format(
                        "Download of node '%d' failed with '%d'!", nodeId, errorCode.getNumber()));

                throw new DownloadException(String.format(
                        "API error '%d'!", response.code()), nodeId, errorCode);
            }

            // get the size of the file
            bytesTotal = response.body().contentLength();
            // contentLength() may be -1 when the length is unknown. The STARTED row, the progress
            // values and the isLastBlock test then all use -1.
            notifyStateStarted(nodeId, bytesTotal);

            is = new BufferedInputStream(response.body().byteStream());

            // cipher used for the decryption process
            GCMBlockCipher cipher = null;
            byte[] tag = null;
            // The cipher and the tag are prepared once per download; every block is fed through
            // the same cipher in stream order.
            if (fileKey != null) {
                cipher = createDecryptionCipher(fileKey);
                tag = CryptoUtils.stringToByteArray(fileKey.getTag());
            }

            // os is assigned only after the open succeeds. If the downloads folder is missing, the
            // resulting FileNotFoundException leaves os null, and the finally block deletes
            // nothing.
            os = new FileOutputStream(file.getAbsolutePath(), false);
            data = new byte[BLOCK_SIZE];

            // loop through all blocks in the input stream
            while (true) {
                try {
                    bytesRead = is.read(data);
                } catch(IOException e) {
                    if (mIsCanceled) {
                        throw new InterruptedException();
                    } else {
                        throw new NetworkIOException(e.getCause());
                    }
                }

                // read() returns -1 only at the end of the stream. A read of 0 bytes still passes
                // through the write and progress steps.
                if (bytesRead == -1) break;
                bytesCurrent += bytesRead;

                // decrypt and write the data
                try {
                    if (fileKey != null) {
                        // A block is flagged as last when the count reaches the reported length.
                        // With contentLength() of -1 (unknown), the cipher is finished after the
                        // loop instead.
                        boolean isLastBlock = (bytesCurrent == bytesTotal);
                        // Example: with bytesTotal 5000 and reads of 2048, 2048 and 904 bytes,
                        // bytesCurrent reaches 5000 on the third read. That block is decrypted
                        // with isLastBlock true, which finalises the cipher.
                        byte[] decrypted = decryptBlock(cipher, tag, data, bytesRead, isLastBlock);
                        os.write(decrypted, 0, decrypted.length);
                    } else {
                        os.write(data, 0, bytesRead);
                    }
                } catch (IOException e) {
                    if (mIsCanceled) {
                        throw new InterruptedException();
                    } else {
                        throw new FileIOException(e.getCause());
                    }
                }

                // notify the callback of the current progress
                notifyStateRunning(nodeId, bytesCurrent, bytesTotal);

                // check if the user has canceled the task
                if (mIsCanceled) {
                    throw new InterruptedException();
                }
            }

            // Finalises the cipher with an empty block whenever no block was flagged last. This
            // happens when the length is unknown (-1) or when the byte count differs from the
            // reported length. With bytesRead 0, decryptBlock passes an empty array.
            if (fileKey != null && bytesCurrent != bytesTotal) {
                try {
                    byte[] decrypted = decryptBlock(cipher, tag, data, 0, true);
                    os.write(decrypted, 0, decrypted.length);
                } catch (IOException e) {
                    throw new FileIOException(e.getCause());
                }
            }

            // job done
            finished = true;
            notifyStateFinished(nodeId, bytesTotal);

        } catch (NetworkIOException e) {
            Log.e(LOG_TAG, String.format(
                    "Network IO error occurred at download of node '%d'!", nodeId), e);

            throw new DownloadException("Network error!",
                    nodeId,
                    NETWORK_COMMUNICATION_ERROR);

        } catch (CryptoException e) {
            Log.e(LOG_TAG, String.format(
                    "Decryption error occurred at download of node '%d'!", nodeId), e);

            SdsResponseCode code;
            // An InvalidCipherTextException cause is how the spongycastle GCM cipher reports a
            // failed tag check. It is reported as CRYPTO_BAD_MAC; every other crypto failure
            // becomes CRYPTO_DECRYPTION_FAILED.
            if (e.getCause() instanceof InvalidCipherTextException) {
                code = CRYPTO_BAD_MAC;
            } else {
                code = CRYPTO_DECRYPTION_FAILED;
            }

            throw new DownloadException("Crypto error!", nodeId, code);

        } catch (FileNotFoundException | FileIOException e) {
            Log.e(LOG_TAG, String.format(
                    "File system IO error occurred at download of node '%d'!", nodeId), e);

            throw new DownloadException("File error!",
                    nodeId,
                    FS_FILE_WRITE_FAILED);

        } finally {
            // Runs on every exit, including cancellation. A close failure is only logged and does
            // not replace the exception already in flight.
            try {
                if (os != null) os.close();
                if (is != null) is.close();

            } catch (IOException e) {
                Log.d(LOG_TAG, "Error while closing streams!", e);
            }
            // Deletes the partial output after any failure or cancel that happened once the file
            // was opened.
            if (os != null && !finished) {
                file.delete();
            }
        }
    }

    /**
     * Starts a GCM decryption keyed by the plain file key. The returned cipher keeps state across
     * all blocks of one download.
     */
    protected GCMBlockCipher createDecryptionCipher(PlainFileKey fileKey) throws CryptoException {
        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
        return cryptoWrapper.startDecryption(fileKey);
    }

    /**
     * A short read is copied into an exact-length array, because the shared buffer still holds
     * stale bytes from the previous read beyond bytesRead. A full read is passed without copying.
     * The caller writes the whole returned array, whatever its length.
     */
    protected byte[] decryptBlock(GCMBlockCipher cipher, byte[] tag,
                                  byte[] data, int bytesRead, boolean isLastBlock)
            throws CryptoException {

        byte[] encryptedData;
        if (bytesRead < BLOCK_SIZE) {
            encryptedData = new byte[bytesRead];
            System.arraycopy(data, 0, encryptedData, 0, bytesRead);
        } else {
            encryptedData = data;
        }

        // encapsulate the data in a container
        EncryptedDataContainer encryptedDataContainer =
                new EncryptedDataContainer(encryptedData, tag);

        // decrypt the data using the cipher
        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
        return cryptoWrapper.processDecryption(cipher, encryptedDataContainer, isLastBlock).getContent();
    }

    /**
     * The table row is written before the callback, so a listener can query it immediately.
     */
    protected void notifyStateCreated(long nodeId) {
        initDownloadsTable(nodeId);
        mCallback.onTaskCreated(nodeId);
    }

    /**
     * Resets bytes_read to 0 and records the total, which may be -1 when the length is unknown.
     */
    protected void notifyStateStarted(long nodeId, long bytesTotal) {
        updateDownloadsTable(nodeId, SdsConstants.DownloadStatus.STARTED, 0, bytesTotal);
        mCallback.onTaskStarted(nodeId, bytesTotal);
    }

    /**
     * Example: if the last update was at t=1000 ms, a block at 1200 ms is skipped and the next one
     * at or after 1250 ms is written. Skipped progress is never replayed, but FINISHED records
     * bytesTotal as bytes_read.
     */
    protected void notifyStateRunning(long nodeId, long bytesCurrent, long bytesTotal) {
        if ((mProgressUpdateTime + PROGRESS_UPDATE_INTERVAL) <= System.currentTimeMillis()) {
            updateDownloadsTable(nodeId, SdsConstants.DownloadStatus.RUNNING, bytesCurrent,
                    bytesTotal);
            mCallback.onTaskRunning(nodeId, bytesCurrent, bytesTotal);
            mProgressUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * Order: the downloads row, then the node's download_status, then the files entry, and only
     * then the callback, so the listener sees every table already updated.
     */
    protected void notifyStateFinished(long nodeId, long bytesTotal) {
        updateDownloadsTable(nodeId, SdsConstants.DownloadStatus.FINISHED, bytesTotal, bytesTotal);
        updateNodesTable(nodeId, SdsConstants.DownloadStatus.FINISHED);
        updateFilesTable(nodeId);
        mCallback.onTaskFinished(nodeId, bytesTotal);
    }

    /**
     * Changes only the status; bytes_read and bytes_total keep their last throttled values.
     */
    protected void notifyStateCanceled(long nodeId) {
        updateDownloadsTable(nodeId, SdsConstants.DownloadStatus.CANCELED);
        mCallback.onTaskCanceled(nodeId);
    }

    /**
     * Stores the code for runWithResult before persisting it as error_code with status FAILED.
     */
    protected void notifyStateFailed(long nodeId, SdsResponseCode resultCode) {
        mResultCode = resultCode;
        updateDownloadsTable(nodeId, resultCode);
        mCallback.onTaskFailed(nodeId, resultCode);
    }

    /**
     * Inserts the row keyed by node id, with created_at set to currentTimeMillis divided by
     * SdsConstants.SECOND. The byte counts and error code stay null until a later state fills
     * them.
     */
    private void initDownloadsTable(long nodeId) {

        ContentValues values = new ContentValues();
        values.put("_id", nodeId);
        values.put("created_at", System.currentTimeMillis() / SdsConstants.SECOND);
        values.put("status", SdsConstants.DownloadStatus.CREATED);
        values.putNull("bytes_read");
        values.putNull("bytes_total");
        values.putNull("error_code");

        mApplication.getContentResolver().insert(SdsProviderContract.Downloads.CONTENT_URI, values);
    }

    /**
     * Status-only update, used for cancellation.
     */
    private void updateDownloadsTable(long nodeId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);

        mApplication.getContentResolver().update(
                SdsProviderContract.Downloads.buildUri(nodeId), values, null, null);
    }

    /**
     * Update used for STARTED, RUNNING and FINISHED, which also carry byte counts.
     */
    private void updateDownloadsTable(long nodeId, int status, long bytesRead, long bytesTotal) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("bytes_read", bytesRead);
        values.put("bytes_total", bytesTotal);

        mApplication.getContentResolver().update(
                SdsProviderContract.Downloads.buildUri(nodeId), values, null, null);
    }

    /**
     * Failure update: sets status FAILED and the numeric error code, and leaves the byte counts
     * untouched.
     */
    private void updateDownloadsTable(long nodeId, SdsResponseCode errorCode) {
        ContentValues values = new ContentValues();
        values.put("status", SdsConstants.DownloadStatus.FAILED);
        values.put("error_code", errorCode.getNumber());

        mApplication.getContentResolver().update(
                SdsProviderContract.Downloads.buildUri(nodeId), values, null, null);
    }

    /**
     * Called only on success, to mark the node row itself as downloaded.
     */
    private void updateNodesTable(long nodeId, int status) {
        ContentValues values = new ContentValues();
        values.put("download_status", status);

        mApplication.getContentResolver().update(
                SdsProviderContract.Nodes.buildUri(nodeId), values, null, null);
    }

    /**
     * Column indexes here refer to PROJECTION_ALL, not PROJECTION_BASIC, so index 9 means
     * something different than in checkIsFileEncrypted. If the row is missing, empty strings and
     * version 0 are stored.
     */
    private void updateFilesTable(long nodeId) {
        Cursor cursor = mApplication.getContentResolver().query(
                SdsProviderContract.Nodes.buildUri(nodeId),
                SdsProviderContract.Nodes.PROJECTION_ALL,
                null, null, null);

        String path = "";
        String name = "";
        String extension = "";
        long serverVersion = 0L;
        String hash = "";

        if (cursor != null && cursor.moveToNext()) {
            path = cursor.getString(9);
            name = cursor.getString(2);
            extension = cursor.getString(3);
            serverVersion = cursor.getLong(6);
            hash = cursor.getString(10);
        }

        if (cursor != null) {
            cursor.close();
        }

        // create/update files table entry
        ContentValues values = new ContentValues();
        values.put("_id", nodeId);
        values.put("path", path);
        values.put("name", name);
        values.put("extension", extension);
        values.put("server_version", serverVersion);
        values.put("hash", hash);

        // Both deletes run before the insert. The new row therefore replaces the one with this id
        // and any row for another node stored under the same path, name and extension.
        mApplication.getContentResolver().delete(SdsProviderContract.Files.buildUri(nodeId), null, null);
        mApplication.getContentResolver().delete(
                SdsProviderContract.Files.CONTENT_URI,
                "path = ? AND name = ? AND extension = ?",
                new String[]{path, name, extension});
        mApplication.getContentResolver().insert(SdsProviderContract.Files.CONTENT_URI, values);
    }
}
