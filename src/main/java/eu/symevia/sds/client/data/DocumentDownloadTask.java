/*
 * Streams one server file node into a file descriptor supplied by the caller, decrypting it block
 * by block when the node is marked encrypted, and keeps a local copy under the app's files
 * directory. The constructor does all the preparatory work: it records a CREATED row, resolves the
 * plain file key through the user key pair and the encryption password, and opens the download
 * response. run() then pumps the body through downloadFile. Progress and outcome are written to
 * the downloads table through the content resolver, and a finished download also updates the nodes
 * and files tables. Errors before run surface as a DownloadException carrying a response code.
 * Errors during streaming are recorded as FAILED rows and reported to whoever reads the
 * descriptor.
 */
package eu.symevia.sds.client.data;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.modes.GCMBlockCipher;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The annotation only tells lint that the class is meant for KitKat and later, where
 * ParcelFileDescriptor.closeWithError (used by deliverError) exists; it adds no runtime check.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class DocumentDownloadTask implements Runnable {

    private static final String LOG_TAG = DocumentDownloadTask.class.getSimpleName();

    /**
     * Size of each read and decryption step, 2048 bytes. decryptBlock compares against it to tell
     * a full buffer from a short read that must be trimmed before decryption.
     */
    private static final int BLOCK_SIZE = 0x800; // 2 KiByte

    private final SdsApplication mApplication;

    private final SdsService mService;

    private final long mNodeId;

    /**
     * Write end handed in by the caller. downloadFile wraps it in an AutoCloseOutputStream, so
     * closing that stream closes it. deliverError closes it with a message on failure, and run
     * closes it directly when construction was canceled.
     */
    private final ParcelFileDescriptor mTargetFd;

    /**
     * May be null, in which case downloadFile never checks for cancellation.
     */
    private final CancellationSignal mCancellationSignal;

    /**
     * Null when the node is not encrypted; downloadFile takes null as the signal to write the
     * bytes unchanged.
     */
    private PlainFileKey mFileKey;

    /**
     * Opened by the constructor, but its body is read only in run. It stays null if construction
     * was canceled, and run uses that to skip the download.
     */
    private Response<ResponseBody> mDownloadResponse;

    DocumentDownloadTask(
            SdsApplication application,
            long nodeId,
            ParcelFileDescriptor targetFd,
            CancellationSignal cancellationSignal) throws DownloadException {

        mApplication = application;
        mService = application.getSdsService();
        mNodeId = nodeId;
        mTargetFd = targetFd;
        mCancellationSignal = cancellationSignal;

        // The downloads row must exist before anything else happens, because every later
        // notifyState method updates the row by node id rather than inserting it.
        notifyStateCreated(nodeId);

        // The key is resolved before the download request, so a failing key lookup never opens a
        // response body.
        try {
            // Initialize values
            mFileKey = getFileKey(nodeId);
            mDownloadResponse = createDownload(nodeId);

        } catch (InterruptedException e) {
            // The task was canceled.
            Log.d(LOG_TAG, String.format("Download of node '%d' was canceled.", nodeId));
            // The exception is swallowed, so the caller still gets a task object;
            // mDownloadResponse stays null and run only closes the descriptor.
            notifyStateCanceled(nodeId);

        } catch (DownloadException e) {
            SdsResponseCode code = e.getCode();
            // For an unsuccessful download response, createDownload has already recorded the same
            // code, so the row ends up with identical values.
            notifyStateFailed(nodeId, code);

            // Rethrown so the caller can present e.getCode(); no task object is produced on this
            // path.
            throw e;
        }
    }

    @Override
    public void run() {
        if (mDownloadResponse == null) {
            // Canceled while the task was being built; the state is already recorded.
            try {
                // Nothing else closes the descriptor on this path, so it is closed here before
                // returning.
                mTargetFd.close();
            } catch (IOException e) {
                // Do nothing
            }
            return;
        }

        // Download the file.
        downloadFile(
                mNodeId,
                mDownloadResponse,
                mFileKey,
                mTargetFd,
                mCancellationSignal
        );
    }

    // Encryption STUFF START ---------------------------------------------------------------------

    /**
     * Get needed values for download.
     *
     * @param nodeId The node id of the file to download.
     *
     * @return Possibly <code>null</code> file key for cryptographic operations.
     *
     * @throws InterruptedException Thrown if the task was canceled.
     * @throws DownloadException    Thrown if an error occurs at fetching of encrypted file key or
     *                              decryption of these, or if crypto preparation fails.
     */
    private PlainFileKey getFileKey(long nodeId) throws InterruptedException, DownloadException {

        // Stays null for an unencrypted node; callers treat null as plain data.
        PlainFileKey fileKey = null;
        boolean fileIsEncrypted = checkIsFileEncrypted(nodeId);

        // Both preconditions are checked before any server call, key pair first, so a user missing
        // both gets CRYPTO_KEY_PAIR_NOT_SET.
        if (fileIsEncrypted) {
            // Abort download of this file if crypto preparation failed.

            if (!mApplication.getUserData().hasEncryptionEnabled()) {
                // This is the case if a user tries to download an encrypted file but he/she has no
                // encryption key pair generated/downloaded yet.
                Log.e(LOG_TAG, "The user has not generated an encryption key pair yet!");

                SdsResponseCode code = SdsResponseCode.CRYPTO_KEY_PAIR_NOT_SET;
                throw new DownloadException(mApplication.getString(code.getTextResId()), code);

            } else if (mApplication.getEncryptionPassword() == null) {
                Log.e(LOG_TAG, "The user has not set the encryption password!");

                SdsResponseCode code = SdsResponseCode.CRYPTO_PASSWORD_NOT_SET;
                throw new DownloadException(mApplication.getString(code.getTextResId()), code);
            }

            // Get the file key (it's used for decryption of the file, too).
            fileKey = getPlainFileKey(nodeId);
        }

        return fileKey;
    }

    /**
     * Reads column 9 of the basic node projection and treats any positive value as encrypted. A
     * missing row or a null cursor yields false, so such a node is downloaded without decryption.
     */
    private boolean checkIsFileEncrypted(long nodeId) {
        Cursor cursor = mApplication.getContentResolver()
                .query(SdsProviderContract.Nodes.buildUri(nodeId), SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);

        boolean encrypted;
        if (cursor != null && cursor.moveToNext()) {
            encrypted = cursor.getInt(9) > 0;

        } else {
            encrypted = false;
        }

        if (cursor != null) {
            // The cursor is closed on both branches, including when it had no row.
            cursor.close();
        }
        return encrypted;
    }

    /**
     * Checks the password against the fetched key pair before fetching the file key. A wrong
     * password therefore fails with CRYPTO_PASSWORD_INVALID instead of a later, vaguer decryption
     * error.
     */
    private PlainFileKey getPlainFileKey(long nodeId) throws InterruptedException, DownloadException {

        UserKeyPair userKeyPair = getUserKeyPair();
        if (!checkUserKeyPair(userKeyPair)) {
            // The encryption password doesn't match the user key pair.
            Log.e(LOG_TAG, String.format("Encryption of key pair failed for download of '%d'!", nodeId));

            SdsResponseCode code = SdsResponseCode.CRYPTO_PASSWORD_INVALID;
            throw new DownloadException(mApplication.getString(code.getTextResId()), code);
        }

        EncryptedFileKey encryptedFileKey = getEncryptedFileKey(nodeId);

        return decryptEncryptedFileKey(encryptedFileKey, userKeyPair.getUserPrivateKey());
    }

    /**
     * Fetches the user's key pair from the server and copies the version and key string of both
     * halves into crypto model objects. A transport IOException maps to
     * NETWORK_COMMUNICATION_ERROR; an unsuccessful HTTP response is translated into a specific
     * code by SdsErrorParser.
     */
    private UserKeyPair getUserKeyPair() throws InterruptedException, DownloadException {

        String authToken = mApplication.getCurrentAuthToken();
        Call<UserKeyPairContainer> call = mService.getUserKeyPair(authToken);

        // Execute the call...
        Response<UserKeyPairContainer> keyPairResponse;
        try {
            keyPairResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);

        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at query of user key pair! (%s)", e));
            SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
            throw new DownloadException(mApplication.getString(code.getTextResId()), code);
        }

        // ...and check the result.
        if (!keyPairResponse.isSuccessful()) {
            SdsResponseCode code = SdsErrorParser.parseUserKeyPairQueryError(keyPairResponse);

            Log.e(LOG_TAG, String.format("Query of user key pair failed with '%d'!", code.getNumber()));
            throw new DownloadException(mApplication.getString(code.getTextResId()), code);
        }

        // Fill plain user key pair object.
        UserKeyPairContainer keyPairContainer = keyPairResponse.body();

        UserPrivateKey privateKey = new UserPrivateKey();
        privateKey.setVersion(keyPairContainer.privateKeyContainer.version);
        privateKey.setPrivateKey(keyPairContainer.privateKeyContainer.privateKey);

        UserPublicKey publicKey = new UserPublicKey();
        publicKey.setVersion(keyPairContainer.publicKeyContainer.version);
        publicKey.setPublicKey(keyPairContainer.publicKeyContainer.publicKey);

        UserKeyPair keyPair = new UserKeyPair();
        keyPair.setUserPrivateKey(privateKey);
        keyPair.setUserPublicKey(publicKey);

        return keyPair;
    }

    /**
     * Passes the key pair and the password held by the application to CryptoWrapper; the caller
     * reports a false result as CRYPTO_PASSWORD_INVALID.
     */
    private boolean checkUserKeyPair(UserKeyPair keyPair) {
        String password = mApplication.getEncryptionPassword();
        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();

        return cryptoWrapper.checkUserKeyPair(keyPair, password);
    }

    /**
     * Uses the same request-and-check pattern as getUserKeyPair, but for this node's file key. The
     * key, iv, tag and version are copied from the response into an EncryptedFileKey.
     */
    private EncryptedFileKey getEncryptedFileKey(long nodeId) throws InterruptedException, DownloadException {

        String authToken = mApplication.getCurrentAuthToken();
        Call<FileKeyContainer> call = mService.getFileKey(authToken, nodeId);

        // Execute the call...
        Response<FileKeyContainer> keyResponse;
        try {
            keyResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);

        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at retrieval of file key for download of '%d'! (%s)", nodeId, e));
            SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
            throw new DownloadException(mApplication.getString(code.getTextResId()), code);
        }

        // ...and check the result.
        if (!keyResponse.isSuccessful()) {
            SdsResponseCode code = SdsErrorParser.parseFileKeyQueryError(keyResponse);

            Log.e(LOG_TAG, String.format("Download of file key for node '%d' failed with '%d'!", nodeId, code.getNumber()));
            throw new DownloadException(mApplication.getString(code.getTextResId()), code);
        }

        // Get encrypted file key object.
        FileKeyContainer fileKeyContainer = keyResponse.body();

        EncryptedFileKey encryptedFileKey = new EncryptedFileKey();
        encryptedFileKey.setKey(fileKeyContainer.key);
        encryptedFileKey.setIv(fileKeyContainer.iv);
        encryptedFileKey.setTag(fileKeyContainer.tag);
        encryptedFileKey.setVersion(fileKeyContainer.version);

        return encryptedFileKey;
    }

    /**
     * Unwraps the file key with the private key and the encryption password. Any CryptoException
     * becomes CRYPTO_UNKNOWN_ERROR, so its specific cause appears only in the log.
     */
    private PlainFileKey decryptEncryptedFileKey(EncryptedFileKey encryptedFileKey, UserPrivateKey userPrivateKey) throws DownloadException {

        String password = mApplication.getEncryptionPassword();
        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();

        PlainFileKey plainFileKey;
        try {
            plainFileKey = cryptoWrapper.decryptFileKey(encryptedFileKey, userPrivateKey, password);

        } catch (CryptoException e) {
            Log.e(LOG_TAG, String.format("Decryption of file key failed! (%s)", e));
            SdsResponseCode code = SdsResponseCode.CRYPTO_UNKNOWN_ERROR;
            throw new DownloadException(mApplication.getString(code.getTextResId()), code);
        }

        return plainFileKey;
    }

    // Encryption STUFF END -----------------------------------------------------------------------

    private Response<ResponseBody> createDownload(long nodeId) throws DownloadException {

        String authToken = mApplication.getAuthToken();
        Call<ResponseBody> call = mService.downloadFile(authToken, null, nodeId);

        Response<ResponseBody> response;
        try {
            // The call runs synchronously. Only the status code is checked here; the body is left
            // unread in the returned response for downloadFile to stream.
            response = call.execute();

        } catch (IOException e) {
            // Unlike the failure branch below, no FAILED row is written here; the constructor's
            // catch records it.
            SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
            throw new DownloadException(mApplication.getString(code.getTextResId()), code);
        }

        if (!response.isSuccessful()) {
            SdsResponseCode code = SdsErrorParser.parseFileDownloadError(response);

            Log.e(LOG_TAG, String.format("Download of node '%d' failed with '%d'!", nodeId, code.getNumber()));
            notifyStateFailed(nodeId, code);
            throw new DownloadException(mApplication.getString(code.getTextResId()), code);
        }

        return response;
    }

    /**
     * Reads the response body in BLOCK_SIZE steps and writes each block, decrypted when needed, to
     * both a part file and the target descriptor. It then moves the part file to
     * downloads/<nodeId> and marks the node finished. Checked failures are caught here: they are
     * logged, reported through deliverError and recorded as a FAILED row, while a cancellation
     * only records CANCELED.
     */
    public void downloadFile(long nodeId, Response<ResponseBody> response, PlainFileKey fileKey, ParcelFileDescriptor targetFd, CancellationSignal cancellationSignal) {

        // Every block goes both to a part file and to the target descriptor. The part file lies
        // outside downloads/, whose entries are node ids, and becomes downloads/<nodeId> when done.
        File downloadDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/downloads");
        File downloadFile = new File(downloadDir, Long.toString(nodeId));
        File partFile = new File(mApplication.getCacheDir(), Long.toString(nodeId) + ".part");

        InputStream is = null;
        OutputStream tmp = null;
        OutputStream out = null;
        try {
            long bytesRead = 0;
            long bytesTotal;

            // Both stay null for plain data and are only used when fileKey is non-null.
            GCMBlockCipher cipher = null;
            byte[] tag = null;

            // Get the file size.
            bytesTotal = response.body().contentLength();

            // Notify observer of new download.
            Log.d(LOG_TAG, String.format("Started download of node '%d'.", nodeId));
            // bytesTotal is the body's Content-Length, or -1 when the server sends none, and is
            // stored as the row's total.
            notifyStateStarted(nodeId, bytesTotal);

            // Prepare crypto stuff for streaming decryption (if the file is encrypted).
            if (fileKey != null) {
                cipher = createDecryptionCipher(fileKey);
                // The tag is converted once and passed along with every block.
                tag = CryptoUtils.stringToByteArray(fileKey.getTag());
            }

            // Prepare download streams.
            is = new BufferedInputStream(response.body().byteStream());
            tmp = new FileOutputStream(partFile.getAbsolutePath());
            // AutoCloseOutputStream closes targetFd when out is closed in the finally block.
            out = new ParcelFileDescriptor.AutoCloseOutputStream(targetFd);

            byte[] buffer = new byte[BLOCK_SIZE];
            while (true) {
                int bytesReadInt;
                // Read bytes from server output stream.
                try {
                    // A read may return fewer than BLOCK_SIZE bytes before the end, so the running
                    // byte count, not the number of blocks, decides which block is last.
                    bytesReadInt = is.read(buffer);

                } catch (IOException e) {
                    // Wraps read failures so the catches below can tell them from write failures;
                    // only the cause is carried over.
                    throw new NetworkIOException(e.getCause());
                }
                // For a 5000-byte body read as 2048, 2048 and 904 bytes, bytesRead reaches
                // bytesTotal on the third block, which is decrypted as the last one, and the
                // following -1 skips finalization. If the total is -1 or never matched, the stream
                // ends with the cipher unfinished, so an empty block is sent with the last flag.
                if (bytesReadInt == -1) {
                    if (fileKey != null && bytesRead != bytesTotal) {
                        // The final block was not flagged: finish the cipher and verify the tag.
                        byte[] decryptedBuffer = decryptBlock(cipher, tag, buffer, 0, true);
                        tmp.write(decryptedBuffer, 0, decryptedBuffer.length);
                        out.write(decryptedBuffer, 0, decryptedBuffer.length);
                    }
                    break;
                }
                // Counts raw body bytes, the same unit as Content-Length, not decrypted bytes.
                bytesRead += bytesReadInt;

                // Write to file (decrypt if needed).
                try {
                    if (fileKey != null) {
                        // Decrypt data.
                        boolean isLastBlock = bytesRead == bytesTotal;
                        // The real length is passed so decryptBlock can trim a short read. The
                        // decrypted output may differ in length from the input, so the returned
                        // array's own length is used for both writes.
                        byte[] decryptedBuffer = decryptBlock(cipher, tag, buffer, bytesReadInt, isLastBlock);

                        // Write result to file and content provider.
                        tmp.write(decryptedBuffer, 0, decryptedBuffer.length);
                        out.write(decryptedBuffer, 0, decryptedBuffer.length);

                    } else {
                        // Write result to file.
                        tmp.write(buffer, 0, bytesReadInt);
                        out.write(buffer, 0, bytesReadInt);
                    }

                } catch (IOException e) {
                    // Write failures have no catch of their own and are reported as
                    // FS_FILE_WRITE_FAILED by the generic IOException catch.
                    throw new FileIOException(e.getCause());
                }

                // Check for cancellation.
                if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                    // Checked only after a block has been written, so cancellation takes effect at
                    // a block boundary; the exception is caught below and records CANCELED.
                    throw new InterruptedException();
                }
            }

            // Replace the local copy only once the download is complete.
            tmp.close();
            // tmp is closed first so every byte is in the part file before the rename. A failed
            // rename becomes an IOException and is reported as a write failure.
            if (!partFile.renameTo(downloadFile)) {
                throw new IOException("Could not move downloaded file into place.");
            }

            // Notify observers of successful download.
            Log.d(LOG_TAG, String.format("Download of node '%d' was successful.", nodeId));
            // When the length was unknown, -1 is stored as both bytes_read and bytes_total.
            notifyStateFinished(nodeId, bytesTotal);

        } catch (InterruptedException e) {
            Log.d(LOG_TAG, String.format("Download of node '%d' was canceled", nodeId));
            // Cancellation does not call deliverError, so the descriptor is closed without an
            // error message in the finally block.
            notifyStateCanceled(nodeId);

        } catch (NetworkIOException e) {
            // This catch must stay above the IOException catch: NetworkIOException is a subclass,
            // and placed later it would be unreachable and rejected by the compiler.
            Log.e(LOG_TAG, String.format("Network IO error occurred at download of node '%d'! (Exception message: %s)", nodeId, e.getMessage()));
            SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
            deliverError(mApplication.getString(code.getTextResId()));
            notifyStateFailed(nodeId, code);

        } catch (CryptoException e) {
            Log.e(LOG_TAG, String.format("Decryption error occurred at download of node '%d'! (Exception message: %s)", nodeId, e.getMessage()));
            SdsResponseCode code;
            // InvalidCipherTextException is what the GCM cipher raises when the tag check fails,
            // so it maps to CRYPTO_BAD_MAC; any other cause counts as a general decryption
            // failure.
            if (e.getCause() instanceof InvalidCipherTextException) {
                code = SdsResponseCode.CRYPTO_BAD_MAC;
            } else {
                code = SdsResponseCode.CRYPTO_DECRYPTION_FAILED;
            }
            deliverError(mApplication.getString(code.getTextResId()));
            notifyStateFailed(nodeId, code);

        } catch (IOException e) {
            // Covers FileIOException, a failed rename, failure to create the part file and any
            // other stream error.
            Log.e(LOG_TAG, String.format("File system IO error occurred at download of node '%d'! (Exception message: %s)", nodeId, e.getMessage()));
            SdsResponseCode code = SdsResponseCode.FS_FILE_WRITE_FAILED;
            deliverError(mApplication.getString(code.getTextResId()));
            notifyStateFailed(nodeId, code);

        } finally {
            // Streams are closed in reverse order of opening, and closing out also closes
            // targetFd. On success tmp is already closed, and closing a FileOutputStream again has
            // no effect.
            try {
                if (out != null) {
                    out.close();
                }
                if (tmp != null) {
                    tmp.close();
                }
                if (is != null) {
                    is.close();
                }

            } catch (IOException e) {
                // Do nothing
            }
            // After a successful rename the part file no longer exists and delete just returns
            // false; on every other path it removes the partial data.
            partFile.delete();
        }
    }

    /**
     * Starts a GCM decryption from the plain file key. The same cipher instance must then be fed
     * every block in order through decryptBlock.
     */
    private GCMBlockCipher createDecryptionCipher(PlainFileKey fileKey) throws CryptoException {
        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
        return cryptoWrapper.startDecryption(fileKey);
    }

    /**
     * Decrypts one block with the running cipher; passing isLastBlock lets the wrapper finish the
     * cipher and check the tag.
     */
    private byte[] decryptBlock(GCMBlockCipher cipher, byte[] tag, byte[] buffer, int buffLength, boolean isLastBlock) throws CryptoException {

        // 1) Prepare data for decryption operation by creating a container object.
        // Create a correctly sized copy of the buffer in case the data has been shortened. This
        // is the case if the buffer has not been completely overwritten by the previous data
        // reading and is used for decryption.
        if (buffLength < BLOCK_SIZE) {
            // A final 904-byte read yields a 904-byte copy. During end-of-stream finalization
            // buffLength is 0, which gives an empty array, so only the cipher's finishing work
            // runs.
            byte[] temporaryBuffer = new byte[buffLength];
            System.arraycopy(buffer, 0, temporaryBuffer, 0, buffLength);
            buffer = temporaryBuffer;
        }

        // Use the prepared temporary buffer for creation of the container. This ensures the data
        // has the correct length for decryption operation.
        EncryptedDataContainer dataContainer = new EncryptedDataContainer(buffer, tag);

        // 2) Decrypt data and return the decrypted content.
        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
        // The container's content is the plaintext produced by this step, which can be shorter or
        // longer than the input block.
        return cryptoWrapper.processDecryption(cipher, dataContainer, isLastBlock).getContent();
    }

    /**
     * closeWithError closes the descriptor and passes the message to the side reading it; if that
     * fails, the failure is only logged.
     */
    private void deliverError(String message) {
        try {
            mTargetFd.closeWithError(message);

        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Failed to close target file descriptor for download of '%d'!", mNodeId), e);
        }
    }

    /**
     * Each notifyState method maps one lifecycle step onto table writes; only FINISHED touches the
     * nodes and files tables.
     */
    private void notifyStateCreated(long nodeId) {
        initDownloadsTable(nodeId);
    }

    private void notifyStateStarted(long nodeId, long bytesTotal) {
        // bytes_read is set to 0 here and next written only on finish, because no per-block
        // progress is recorded.
        updateDownloadsTable(nodeId, SdsConstants.DownloadStatus.STARTED, 0, bytesTotal);
    }

    private void notifyStateFinished(long nodeId, long bytesTotal) {
        updateDownloadsTable(nodeId, SdsConstants.DownloadStatus.FINISHED, bytesTotal, bytesTotal);
        updateNodesTable(nodeId, SdsConstants.DownloadStatus.FINISHED);
        updateFilesTable(nodeId);
    }

    private void notifyStateCanceled(long nodeId) {
        // Only the status changes, so the byte columns keep whatever was last written.
        updateDownloadsTable(nodeId, SdsConstants.DownloadStatus.CANCELED);
    }

    private void notifyStateFailed(long nodeId, SdsResponseCode code) {
        updateDownloadsTable(nodeId, code);
    }

    /**
     * Inserts the row keyed by node id. created_at is milliseconds divided by SdsConstants.SECOND,
     * and the progress and error columns stay null until the download starts or fails.
     */
    private void initDownloadsTable(long nodeId) {
        ContentValues values = new ContentValues();
        values.put("_id", nodeId);
        values.put("created_at", System.currentTimeMillis() / SdsConstants.SECOND);
        values.put("status", SdsConstants.DownloadStatus.CREATED);
        values.putNull("bytes_read");
        values.putNull("bytes_total");
        values.putNull("error_code");

        mApplication.getContentResolver()
                .insert(SdsProviderContract.Downloads.CONTENT_URI, values);
    }

    /**
     * Three overloads update the same row by node id: status only, status with byte counts, and
     * FAILED with an error code.
     */
    private void updateDownloadsTable(long nodeId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);

        mApplication.getContentResolver()
                .update(SdsProviderContract.Downloads.buildUri(nodeId), values, null, null);
    }

    private void updateDownloadsTable(long nodeId, int status, long bytesRead, long bytesTotal) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("bytes_read", bytesRead);
        values.put("bytes_total", bytesTotal);

        mApplication.getContentResolver()
                .update(SdsProviderContract.Downloads.buildUri(nodeId), values, null, null);
    }

    private void updateDownloadsTable(long nodeId, SdsResponseCode code) {
        ContentValues values = new ContentValues();
        // The status here is always FAILED, and code.getNumber() is stored so the reason stays in
        // the table.
        values.put("status", SdsConstants.DownloadStatus.FAILED);
        values.put("error_code", code.getNumber());

        mApplication.getContentResolver()
                .update(SdsProviderContract.Downloads.buildUri(nodeId), values, null, null);
    }


    /**
     * Writes the status into the node's own download_status column.
     */
    private void updateNodesTable(long nodeId, int status) {

        ContentValues values = new ContentValues();
        values.put("download_status", status);

        mApplication.getContentResolver()
                .update(SdsProviderContract.Nodes.buildUri(nodeId), values, null, null);

    }

    /**
     * Copies the node's path, name, extension, server version and hash into the files table as the
     * record of the local copy. Columns are read by fixed index from PROJECTION_ALL, so reordering
     * that projection breaks this mapping. Without a node row, the entry is still written with
     * empty strings and version 0.
     */
    private void updateFilesTable(long nodeId) {

        // Query the nodes table.
        Cursor cursor = mApplication.getContentResolver()
                .query(SdsProviderContract.Nodes.buildUri(nodeId), SdsProviderContract.Nodes.PROJECTION_ALL, null, null, null);

        String path = "";
        String name = "";
        String extension = "";
        long serverVersion = 0;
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

        // Build the new entry for the files table.
        ContentValues values = new ContentValues();
        values.put("_id", nodeId);
        values.put("path", path);
        values.put("name", name);
        values.put("extension", extension);
        values.put("server_version", serverVersion);
        values.put("hash", hash);

        // Delete existing entries for this node and for this path, then insert the new entry.
        mApplication.getContentResolver()
                .delete(SdsProviderContract.Files.buildUri(nodeId), null, null);

        // Removes any entry for another node with the same path, name and extension, so each
        // location has a single record before the insert.
        mApplication.getContentResolver()
                .delete(SdsProviderContract.Files.CONTENT_URI,
                        "path = ? AND name = ? AND extension = ?",
                        new String[] {path, name, extension}
                );

        mApplication.getContentResolver()
                .insert(SdsProviderContract.Files.CONTENT_URI, values);

    }


    // Exception classes START --------------------------------------------------------------------

    private static class NetworkIOException extends IOException {

        /**
         * Marks a failure while reading the response body.
         */
        public NetworkIOException(Throwable throwable) {
            super(throwable);
        }
    }

    private static class FileIOException extends IOException {

        /**
         * Marks a failure while writing a block; it is handled by the generic IOException catch.
         */
        public FileIOException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Thrown by the constructor. Its message is the localized text of the code, and getCode
     * returns the code itself for callers to act on.
     */
    public static class DownloadException extends Exception {

        private final SdsResponseCode mCode;

        public DownloadException(String message, SdsResponseCode code) {
            super(message);

            mCode = code;
        }

        public SdsResponseCode getCode() {
            return mCode;
        }
    }
}
