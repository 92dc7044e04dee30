/*
 * Uploads one staged file to the server as a Runnable, reporting each state to the uploads table
 * through the content resolver and to a Callback. run() finds the staged file, generates a file
 * key when the parent node is flagged encrypted, and opens an upload session. It then streams the
 * file, encrypting it block by block when a key exists, and makes up to three attempts. It then
 * encrypts the file key with the user's public key and completes the upload; the node returned on
 * success replaces matching rows in the nodes and files tables. The constructor already records
 * the created state, so building a task writes to the provider before run() starts. cancelTask()
 * only reaches an upload in progress through the thread recorded by run(). The GCM tag produced on
 * the final block is written into the same PlainFileKey object, which is why the key is encrypted
 * only after the upload succeeds.
 */
package eu.symevia.sds.client.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.util.FileUtils;
import eu.symevia.sds.crypto.CryptoException;
import eu.symevia.sds.crypto.CryptoUtils;
import eu.symevia.sds.crypto.CryptoWrapper;
import eu.symevia.sds.crypto.model.EncryptedDataContainer;
import eu.symevia.sds.crypto.model.EncryptedFileKey;
import eu.symevia.sds.crypto.model.PlainDataContainer;
import eu.symevia.sds.crypto.model.PlainFileKey;
import eu.symevia.sds.crypto.model.UserKeyPair;
import eu.symevia.sds.crypto.model.UserPrivateKey;
import eu.symevia.sds.crypto.model.UserPublicKey;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.CompleteFileUploadRequest;
import eu.symevia.sds.rest.model.CreateFileUploadRequest;
import eu.symevia.sds.rest.model.FileKeyContainer;
import eu.symevia.sds.rest.model.FileUpload;
import eu.symevia.sds.rest.model.Node;
import eu.symevia.sds.rest.model.UserKeyPairContainer;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.spongycastle.crypto.modes.GCMBlockCipher;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs synchronously on whatever thread calls run() or runWithResult(); all callbacks and provider
 * writes happen on that thread.
 */
public class DocumentUploadTask implements Runnable {

    private static final String LOG_TAG = DocumentUploadTask.class.getSimpleName();

    /**
     * Receives every lifecycle event with the same identifying ids. Created fires from the
     * constructor, and started only after the server session exists. Running fires repeatedly
     * while bytes are written. A run ends with at most one of finished, canceled or failed.
     */
    public interface Callback {
        void onTaskCreated(int uploadId, int batchId, String documentId, String fileName);
        void onTaskStarted(int uploadId, int batchId, String documentId, String fileName, long bytesTotal);
        void onTaskRunning(int uploadId, int batchId, String documentId, String fileName, long bytesSend, long bytesTotal);
        void onTaskFinished(int uploadId, int batchId, String documentId, String fileName, long nodeId, long bytesTotal);
        void onTaskCanceled(int uploadId, int batchId, String documentId, String fileName);
        void onTaskFailed(int uploadId, int batchId, String documentId, String fileName, SdsResponseCode resultCode);
    }

    private final Callback mCallback;
    private final SdsApplication mApplication;
    private final SdsService mService;

    private final String mDocumentId;
    private final int mUploadId;
    private final int mUploadBatchId;
    private final long mParentNodeId;
    private final String mFileName;
    private final int mClassification;

    /**
     * Set when run() begins so cancelTask() can interrupt the blocking upload call. It is cleared
     * only after a successful finish, so after a failure or cancel it still refers to the thread
     * that ran the task.
     */
    private Thread mThread;

    /**
     * Read only in the IOException handler of uploadFile, where it turns a failed network call
     * into a cancel instead of a failure or retry.
     */
    private boolean mIsCanceled = false;
    /**
     * Counts failed attempts. uploadFile compares it to 2 to decide whether a network failure is
     * final, so the loop in run() depends on this shared counter.
     */
    private int mRetry = 0;
    /**
     * Stays SUCCESS unless notifyStateFailed overwrites it. A canceled run therefore also reports
     * SUCCESS from runWithResult().
     */
    private SdsResponseCode mResultCode = SdsResponseCode.SUCCESS;

    /**
     * Size in bytes of each read from the file and therefore of each plaintext chunk handed to the
     * cipher.
     */
    private static final int BLOCK_SIZE = 2048;
    /**
     * Minimum milliseconds between progress updates, so the table and callback are not written on
     * every 2048-byte block.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 250;

    /**
     * Starts at construction time, so the first progress report comes at least 250 ms after the
     * task was built.
     */
    private long mProgressUpdateTime = System.currentTimeMillis();

    public DocumentUploadTask(Callback callback, SdsApplication application, int uploadId, int uploadBatchId,
            String documentId, long parentNodeId, String fileName, int classification) {
        mCallback = callback;
        mApplication = application;
        mService = application.getSdsService();
        mDocumentId = documentId;
        mUploadId = uploadId;
        mUploadBatchId = uploadBatchId;
        mParentNodeId = parentNodeId;
        mFileName = fileName;
        mClassification = classification;

        // Inserts the uploads row with status CREATED. Every later update targets this row by
        // mUploadId, so it must exist before run().
        notifyStateCreated();
    }

    public Thread getThread() {
        return mThread;
    }

    @Override
    public void run() {
        mThread = Thread.currentThread();

        // The staged copy is expected at files/uploads/<uploadId>, named only by the numeric
        // upload id and not by the user-visible file name.
        final File dir = new File(mApplication.getFilesDir().getAbsolutePath() + "/uploads");
        final File file = new File(dir, Integer.toString(mUploadId));
        // File.length() returns 0 for a missing file, so reading it before the existence check
        // does no harm. The size is only used once the file is known to exist.
        final long fileSize = file.length();

        if (!file.exists()) {
            Log.e(LOG_TAG, String.format("The file '%s' could not be found!", mUploadId));
            notifyStateFailed(SdsResponseCode.FS_FILE_NOT_FOUND);
            return;
        }

        PlainFileKey plainFileKey = null;
        // This only reads the local node cache. If the parent row is missing, the upload goes
        // ahead unencrypted.
        final boolean isParentEncrypted = checkIsParentEncrypted(mParentNodeId);
        if (isParentEncrypted) {
            // Encrypted parents require the user to already have a key pair, because completion
            // later encrypts the file key with the user's public key fetched from the server.
            if (!mApplication.getUserData().hasEncryptionEnabled()) {
                Log.e(LOG_TAG, "The user has not generated an encryption key pair yet!");
                notifyStateFailed(SdsResponseCode.CRYPTO_KEY_PAIR_NOT_SET);
                return;
            }

            try {
                plainFileKey = createPlainFileKey();
            } catch (UploadException e) {
                notifyStateFailed(e.getCode());
                return;
            }
        }

        // The server-side upload id, not the local integer mUploadId used for the staged file and
        // table row.
        String uploadId = null;
        try {
            uploadId = createUpload(mParentNodeId, mFileName, fileSize, mClassification);
        } catch (UploadException e) {
            notifyStateFailed(e.getCode());
            return;
        }

        // Reported only after the session exists, so the total byte count is the local file size
        // sent in the create request.
        notifyStateStarted(fileSize);

        try {
            // Trace: attempt 1 fails with mRetry 0 and returns false, then mRetry becomes 1.
            // Attempt 2 fails and mRetry becomes 2. On attempt 3 uploadFile sees mRetry == 2 and
            // throws NETWORK_COMMUNICATION_ERROR. At most three attempts run, and only network
            // IOExceptions are retried.
            while (!uploadFile(uploadId, mFileName, file, plainFileKey) && mRetry < 3) {
                Log.d(LOG_TAG, String.format("Retrying upload for file '%s'. (Retry: %d)", mFileName, mRetry));
                mRetry++;
            }
        } catch (InterruptedException e) {
            notifyStateCanceled();
            return;
        } catch (UploadException e) {
            notifyStateFailed(e.getCode());
            return;
        }

        // The key is encrypted after the upload because writeTo stores the GCM authentication tag
        // into plainFileKey on the final block; encrypting earlier would omit the tag.
        EncryptedFileKey encryptedFileKey = null;
        if (isParentEncrypted) {
            try {
                encryptedFileKey = createEncryptedFileKey(plainFileKey);
            } catch (UploadException e) {
                notifyStateFailed(e.getCode());
                return;
            }
        }

        Node node = null;
        try {
            node = completeUpload(uploadId, mFileName, encryptedFileKey);
        } catch (UploadException e) {
            notifyStateFailed(e.getCode());
            return;
        }

        notifyStateFinished(node, fileSize);

        // Cleared only on this success path; the early returns above leave mThread set.
        mThread = null;
    }

    /**
     * Runs the whole upload on the calling thread and returns the last failure code, or SUCCESS if
     * none was recorded.
     */
    public SdsResponseCode runWithResult() {
        run();
        return mResultCode;
    }

    /**
     * Before run() has stored mThread, this only sets the flag, and that flag is consulted only
     * after a network IOException in uploadFile.
     */
    public void cancelTask() {
        mIsCanceled = true;

        if (mThread != null) {
            // Interrupting the thread is expected to abort the blocking call with an IOException,
            // which uploadFile turns into InterruptedException because mIsCanceled is already
            // true.
            mThread.interrupt();
        }
    }

    /**
     * Returns true only when the cached parent row exists and its flag column is positive. A null
     * cursor, an empty result or a value of 0 all give false.
     */
    private boolean checkIsParentEncrypted(long parentNodeId) {
        boolean isEncrypted = false;
        Cursor cursor = mApplication.getContentResolver().query(SdsProviderContract.Nodes.buildUri(parentNodeId),
                SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            // column 9 of the basic projection holds the encryption flag
            if (cursor.getInt(9) > 0) {
                isEncrypted = true;
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return isEncrypted;
    }

    /**
     * Wraps a CryptoException from key generation into an UploadException carrying
     * CRYPTO_UNKNOWN_ERROR, so run() can fail the task with that code.
     */
    private PlainFileKey createPlainFileKey() throws UploadException {
        PlainFileKey plainFileKey = null;
        try {
            plainFileKey = CryptoWrapper.getInstance().generateFileKey("A");
        } catch (CryptoException e) {
            Log.e(LOG_TAG, String.format("Generation of file key for file upload of '%s' failed! (%s)", mFileName, e));
            SdsResponseCode code = SdsResponseCode.CRYPTO_UNKNOWN_ERROR;
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        return plainFileKey;
    }

    /**
     * Fetches the user's key pair from the server and encrypts the plain file key, including its
     * tag by now, with the public key. Network errors map to NETWORK_COMMUNICATION_ERROR, HTTP
     * errors to the parsed code, and crypto errors to CRYPTO_UNKNOWN_ERROR.
     */
    private EncryptedFileKey createEncryptedFileKey(PlainFileKey plainFileKey) throws UploadException {
        String authToken = mApplication.getCurrentAuthToken();
        Call<UserKeyPairContainer> call = mService.getUserKeyPair(authToken);
        Response<UserKeyPairContainer> response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
            Log.e(LOG_TAG, String.format("Server communication failed at query of user key pair for upload of '%s'! (%s)", mFileName, e));
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        if (!response.isSuccessful()) {
            SdsResponseCode code = SdsErrorParser.parseUserKeyPairQueryError(response);
            Log.e(LOG_TAG, String.format("Query of user key pair for upload of '%s' failed with '%d'!", mFileName, code.getNumber()));
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        UserKeyPairContainer userKeyPairContainer = response.body();

        // Both key objects are copied from the response, but only userPublicKey is passed to
        // encryptFileKey below.
        UserPrivateKey userPrivateKey = new UserPrivateKey();
        userPrivateKey.setVersion(userKeyPairContainer.privateKeyContainer.version);
        userPrivateKey.setPrivateKey(userKeyPairContainer.privateKeyContainer.privateKey);
        UserPublicKey userPublicKey = new UserPublicKey();
        userPublicKey.setVersion(userKeyPairContainer.publicKeyContainer.version);
        userPublicKey.setPublicKey(userKeyPairContainer.publicKeyContainer.publicKey);

        UserKeyPair userKeyPair = new UserKeyPair();
        userKeyPair.setUserPrivateKey(userPrivateKey);
        userKeyPair.setUserPublicKey(userPublicKey);

        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
        EncryptedFileKey encryptedFileKey = null;
        try {
            encryptedFileKey = cryptoWrapper.encryptFileKey(plainFileKey, userPublicKey);
        } catch (CryptoException e) {
            Log.e(LOG_TAG, String.format("Encryption of key pair for file upload of '%s' failed. (%s)", mFileName, e));
            SdsResponseCode code = SdsResponseCode.CRYPTO_UNKNOWN_ERROR;
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        return encryptedFileKey;
    }

    /**
     * Opens the upload session with the plaintext size and classification and returns the server's
     * upload id. HTTP errors throw the parsed code, and IOExceptions throw
     * NETWORK_COMMUNICATION_ERROR.
     */
    private String createUpload(long parentId, String fileName, long size, int classification) throws UploadException {
        String authToken = mApplication.getAuthToken();
        CreateFileUploadRequest createRequest = new CreateFileUploadRequest();
        createRequest.parentId = parentId;
        createRequest.name = fileName;
        createRequest.size = size;
        createRequest.classification = classification;
        Call<FileUpload> createCall = mService.createFileUpload(authToken, createRequest);
        try {
            Response<FileUpload> createResponse = createCall.execute();
            if (!createResponse.isSuccessful()) {
                SdsResponseCode code = SdsErrorParser.parseCreateFileUploadError(createResponse);
                Log.e(LOG_TAG, String.format("Creation of file upload for '%s' failed with '%d'!", fileName, code.getNumber()));
                // Thrown inside the try, but it is not an IOException, so it passes through the
                // catch below unchanged.
                throw new UploadException(mApplication.getString(code.getTextResId()), code);
            }

            String uploadId = createResponse.body().uploadId;

            return uploadId;
        } catch (IOException e) {
            SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
            Log.e(LOG_TAG, String.format("Server communication failed at creation of file upload for '%s'! (%s)", fileName, e));
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }
    }

    /**
     * Returns true when the server accepted the body, or false when a retryable network failure
     * occurred before the third attempt. Every other outcome throws. A fresh descriptor is opened
     * on each attempt, so a retry streams the file from the start.
     */
    private boolean uploadFile(String uploadId, String fileName, File file, PlainFileKey fileKey)
            throws UploadException, InterruptedException {
        String authToken = mApplication.getAuthToken();
        ParcelFileDescriptor pfd = null;
        try {
            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            if (pfd == null) {
                throw new FileNotFoundException();
            }

            final String extension = FileUtils.getExtensionFromName(fileName);
            // Unknown or missing extensions give a null MIME type, which falls back to
            // application/octet-stream.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
            FileRequestBody requestBody = new FileRequestBody(mimeType, pfd, fileKey);
            requestBody.setCallback(new FileRequestBody.Callback() {
                @Override
                public void onProgress(long bytesSend, long bytesTotal) {
                    // Example: blocks written at 100 ms intervals produce a report only when more
                    // than 250 ms have passed since the last report, about every third block.
                    if ((mProgressUpdateTime + PROGRESS_UPDATE_INTERVAL) < System.currentTimeMillis()) {
                        // Once cancel has interrupted the thread, no further running state is
                        // written, so a RUNNING row does not overwrite the cancel that follows.
                        if (!mThread.isInterrupted()) {
                            notifyStateRunning(bytesSend, bytesTotal);
                            mProgressUpdateTime = System.currentTimeMillis();
                        }
                    }
                }
            });

            Call<Void> uploadCall = mService.uploadFile(authToken, uploadId, requestBody);
            try {
                Response<Void> uploadResponse = uploadCall.execute();
                if (!uploadResponse.isSuccessful()) {
                    SdsResponseCode code = SdsErrorParser.parseFileUploadError(uploadResponse);
                    Log.e(LOG_TAG, String.format("Upload of file '%s' failed with '%d'!", fileName, code.getNumber()));
                    throw new UploadException(mApplication.getString(code.getTextResId()), code);
                }
            } catch (IOException e) {
                // Cancellation is checked first so that an interrupted transfer is reported as
                // canceled and not counted as a network failure.
                if (mIsCanceled) {
                    throw new InterruptedException();
                }

                final Throwable throwable = e.getCause();
                // writeTo wraps CryptoException in an IOException, so an exact cause class of
                // CryptoException marks an encryption failure, which is never retried.
                if (throwable != null && throwable.getClass().equals(CryptoException.class)) {
                    Log.e(LOG_TAG, String.format("Encryption failed at file upload of '%s'! (Exception message: %s)", mFileName, e.getMessage()));
                    SdsResponseCode code = SdsResponseCode.CRYPTO_ENCRYPTION_FAILED;
                    throw new UploadException(mApplication.getString(code.getTextResId()), code);
                } else {
                    Log.e(LOG_TAG, String.format("Server communication failed at file upload of '%s'! (Exception message: %s)", mFileName, e));
                    // The retry decision uses the shared mRetry counter from run(): values 0 and 1
                    // return false to request another attempt, and 2 makes this failure final.
                    if (mRetry == 2) {
                        SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
                        throw new UploadException(mApplication.getString(code.getTextResId()), code);
                    } else {
                        return false;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            SdsResponseCode code = SdsResponseCode.FS_FILE_READ_FAILED;
            Log.e(LOG_TAG, String.format("File read failed at file upload of '%s'!", mFileName));
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        } finally {
            // Closed after every attempt, so each retry opens its own descriptor.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Finalizes the server upload under the given name and returns the created node. The file key
     * container is attached only for encrypted uploads, with its key, iv, tag and version copied
     * from the encrypted key.
     */
    private Node completeUpload(String uploadId, String fileName, EncryptedFileKey encryptedFileKey) throws UploadException {
        String authToken = mApplication.getAuthToken();
        CompleteFileUploadRequest completeRequest = new CompleteFileUploadRequest();
        completeRequest.fileName = fileName;
        // With this strategy an existing file of the same name is overwritten, which matches the
        // deletion of same-named rows in updateNodesTable and updateFilesTable.
        completeRequest.resolutionStrategy = "overwrite";
        if (encryptedFileKey != null) {
            FileKeyContainer fkc = new FileKeyContainer();
            fkc.key = encryptedFileKey.getKey();
            fkc.iv = encryptedFileKey.getIv();
            fkc.tag = encryptedFileKey.getTag();
            fkc.version = encryptedFileKey.getVersion();
            completeRequest.fileKey = fkc;
        }

        Call<Node> completeCall = mService.completeFileUpload(authToken, uploadId, completeRequest);
        try {
            Response<Node> completeResponse = completeCall.execute();
            if (!completeResponse.isSuccessful()) {
                SdsResponseCode code = SdsErrorParser.parseCompleteFileUploadError(completeResponse);
                Log.e(LOG_TAG, String.format("Upload of file '%s' failed with '%d'!", mFileName, code.getNumber()));
                throw new UploadException(mApplication.getString(code.getTextResId()), code);
            }

            Node node = completeResponse.body();

            return node;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at completion of file upload for '%s'! (%s)", mFileName, e));
            SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }
    }

    /**
     * Writes the table row before notifying the callback, so a listener reacting to onTaskCreated
     * can already find the row.
     */
    private void notifyStateCreated() {
        initUploadsTable(mUploadId, mUploadBatchId, mParentNodeId, mFileName, mClassification);
        mCallback.onTaskCreated(mUploadId, mUploadBatchId, mDocumentId, mFileName);
    }

    private void notifyStateStarted(long bytesTotal) {
        updateUploadsTable(mUploadId, SdsConstants.UploadStatus.STARTED, 0, bytesTotal);
        mCallback.onTaskStarted(mUploadId, mUploadBatchId, mDocumentId, mFileName, bytesTotal);
    }

    private void notifyStateRunning(long bytesSend, long bytesTotal) {
        updateUploadsTable(mUploadId, SdsConstants.UploadStatus.RUNNING, bytesSend, bytesTotal);
        mCallback.onTaskRunning(mUploadId, mUploadBatchId, mDocumentId, mFileName, bytesSend, bytesTotal);
    }

    private void notifyStateFinished(Node node, long bytesTotal) {
        // Wall-clock time recorded as the node's client_version, next to the server's branch
        // version.
        long version = System.currentTimeMillis();
        // bytes_send is set to the full size, because throttled progress reports may have stopped
        // short of the total.
        updateUploadsTable(mUploadId, SdsConstants.UploadStatus.FINISHED, bytesTotal, bytesTotal);
        updateNodesTable(node, version);
        updateFilesTable(node);

        mCallback.onTaskFinished(mUploadId, mUploadBatchId, mDocumentId, mFileName, node.id, bytesTotal);
    }

    private void notifyStateCanceled() {
        updateUploadsTable(mUploadId, SdsConstants.UploadStatus.CANCELED);
        mCallback.onTaskCanceled(mUploadId, mUploadBatchId, mDocumentId, mFileName);
    }

    /**
     * Records the code for runWithResult() and writes it as error_code on the uploads row.
     */
    private void notifyStateFailed(SdsResponseCode code) {
        mResultCode = code;
        updateUploadsTable(mUploadId, SdsConstants.UploadStatus.FAILED, code);
        mCallback.onTaskFailed(mUploadId, mUploadBatchId, mDocumentId, mFileName, code);
    }

    /**
     * Progress and error columns start as NULL and are filled by the matching updateUploadsTable
     * overloads.
     */
    private void initUploadsTable(int uploadId, int uploadBatchId, long parentId, String fileName, int classification) {
        ContentValues v = new ContentValues();
        v.put("_id", uploadId);
        v.put("batch_id", uploadBatchId);
        v.put("parent_id", parentId);
        v.put("file_name", fileName);
        v.put("classification", classification);
        v.put("status", SdsConstants.UploadStatus.CREATED);
        v.putNull("bytes_send");
        v.putNull("bytes_total");
        v.putNull("error_code");
        mApplication.getContentResolver().insert(SdsProviderContract.Uploads.CONTENT_URI, v);
    }

    /**
     * Status-only update, used for cancel, so the last reported byte counts stay in the row.
     */
    private void updateUploadsTable(int uploadId, int status) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        mApplication.getContentResolver().update(SdsProviderContract.Uploads.buildUri(uploadId), v, null, null);
    }

    private void updateUploadsTable(int uploadId, int status, long bytesSend, long bytesTotal) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        v.put("bytes_send", bytesSend);
        v.put("bytes_total", bytesTotal);
        mApplication.getContentResolver().update(SdsProviderContract.Uploads.buildUri(uploadId), v, null, null);
    }

    private void updateUploadsTable(int uploadId, int status, SdsResponseCode code) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        v.put("error_code", code.getNumber());
        mApplication.getContentResolver().update(SdsProviderContract.Uploads.buildUri(uploadId), v, null, null);
    }

    /**
     * Deletes any cached node with the same parent, name and extension before inserting, so an
     * overwritten file leaves one row under the new id. Null share counts are stored as 0, and
     * booleans are stored as 1 or 0.
     */
    private void updateNodesTable(Node node, long version) {
        // The returned array holds the base name at index 0 and the extension at index 1; both
        // indexes are used for the delete and the insert.
        String[] nameExtension = FileUtils.getNameAndExtension(node.type, node.name);
        mApplication.getContentResolver().delete(SdsProviderContract.Nodes.CONTENT_URI,
                "parent_id = ? AND name = ? AND extension = ?",
                new String[]{String.valueOf(node.parentId), nameExtension[0], nameExtension[1]});

        ContentValues v = new ContentValues();
        v.put("_id", node.id);
        v.put("type", node.type);
        v.put("name", nameExtension[0]);
        v.put("extension", nameExtension[1]);
        v.put("size", node.size);
        v.put("client_version", version);
        v.put("server_version", node.branchVersion);
        v.put("count_children", node.cntChildren);
        v.put("parent_id", node.parentId);
        v.put("parent_path", node.parentPath);
        v.put("hash", node.hash);
        v.put("created_at", node.createdAt);
        v.put("created_by", node.createdBy.displayName);
        v.put("changed_at", node.updatedAt);
        v.put("changed_by", node.updatedBy.displayName);
        v.put("classification", node.classification);
        v.put("notes", node.notes);
        v.put("count_upload_shares", node.cntUploadShares != null ? node.cntUploadShares : 0);
        v.put("count_download_shares", node.cntDownloadShares != null ? node.cntDownloadShares : 0);
        v.put("is_encrypted", node.isEncrypted ? 1 : 0);
        v.put("is_favorite", node.isFavorite ? 1 : 0);
        v.put("manage", node.permissions.manage);
        v.put("read_node", node.permissions.read);
        v.put("create_node", node.permissions.create);
        v.put("change_node", node.permissions.change);
        v.put("delete_node", node.permissions.delete);
        v.put("manage_dl_share", node.permissions.manageDownloadShare);
        v.put("manage_ul_share", node.permissions.manageUploadShare);
        v.put("read_recycle_bin", node.permissions.readRecycleBin);
        v.put("restore_recycle_bin", node.permissions.restoreRecycleBin);
        v.put("delete_recycle_bin", node.permissions.deleteRecycleBin);
        mApplication.getContentResolver().insert(SdsProviderContract.Nodes.CONTENT_URI, v);
    }

    /**
     * Replaces the files-table entry keyed by parent path, name and extension with the new node
     * id, server version and hash. Deleting first prevents a duplicate row for an overwritten
     * file.
     */
    private void updateFilesTable(Node node) {
        String[] nameExtension = FileUtils.getNameAndExtension(node.type, node.name);
        ContentValues v = new ContentValues();
        v.put("_id", node.id);
        v.put("path", node.parentPath);
        v.put("name", nameExtension[0]);
        v.put("extension", nameExtension[1]);
        v.put("server_version", node.branchVersion);
        v.put("hash", node.hash);
        mApplication.getContentResolver().delete(SdsProviderContract.Files.CONTENT_URI,
                "path = ? AND name = ? AND extension = ?",
                new String[]{node.parentPath, nameExtension[0], nameExtension[1]});
        mApplication.getContentResolver().insert(SdsProviderContract.Files.CONTENT_URI, v);
    }

    /**
     * Carries the SdsResponseCode chosen at the point of failure, so run() can pass it unchanged
     * to notifyStateFailed. The message is the localized text for that code.
     */
    private static class UploadException extends Exception {
        private final SdsResponseCode mCode;

        public UploadException(String message, SdsResponseCode code) {
            super(message);
            mCode = code;
        }

        public SdsResponseCode getCode() {
            return mCode;
        }
    }

    /**
     * A streamed request body that reads the descriptor block by block and either writes the bytes
     * as they are or encrypts each block with one GCM cipher that runs across the whole file.
     */
    private static class FileRequestBody extends RequestBody {

        interface Callback {
            void onProgress(long bytesSend, long bytesTotal);
        }

        private final String mMimeType;
        private final ParcelFileDescriptor mFd;
        /**
         * Null means plaintext upload. When set, writeTo stores the final authentication tag into
         * this object, the same instance that run() encrypts afterwards.
         */
        private final PlainFileKey mFileKey;
        private Callback mCallback;

        public FileRequestBody(String mimeType, ParcelFileDescriptor fd, PlainFileKey fileKey) {
            mMimeType = mimeType;
            mFd = fd;
            mFileKey = fileKey;
        }

        public void setCallback(Callback callback) {
            mCallback = callback;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse(mMimeType);
        }

        @Override
        public long contentLength() throws IOException {
            // Reports the on-disk size of the descriptor, the plaintext size.
            return mFd.getStatSize();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long bytesTotal = 0;
            long bytesSend = 0;
            int bytesRead;
            byte[] buffer = new byte[BLOCK_SIZE];
            FileInputStream is = null;
            GCMBlockCipher gcmCipher = null;
            try {
                if (mFileKey != null) {
                    // One cipher for the whole stream; a retry calls writeTo again on a new body,
                    // which starts a new cipher.
                    gcmCipher = createEncryptionCipher(mFileKey);
                }

                is = new FileInputStream(mFd.getFileDescriptor());
                bytesTotal = mFd.getStatSize();
                while ((bytesRead = is.read(buffer)) != -1) {
                    bytesSend += bytesRead;

                    if (mFileKey != null) {
                        // last block flag for encryption
                        boolean isFinal = bytesSend == bytesTotal;
                        byte[] encryptedBlock = encryptBlock(gcmCipher, buffer, bytesRead, isFinal);
                        sink.write(encryptedBlock, 0, encryptedBlock.length);
                    } else {
                        sink.write(buffer, 0, bytesRead);
                    }

                    if (mCallback != null) {
                        mCallback.onProgress(bytesSend, bytesTotal);
                    }
                }

                // An empty file never enters the loop, so the cipher is finalized here.
                if (mFileKey != null && bytesSend == 0) {
                    byte[] encryptedBlock = encryptBlock(gcmCipher, buffer, 0, true);
                    sink.write(encryptedBlock, 0, encryptedBlock.length);
                }
            } catch (FileNotFoundException | CryptoException e) {
                // Wrapping keeps the cause, which uploadFile inspects to tell encryption failures
                // from network failures.
                throw new IOException(e);
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }

        /**
         * Starts a GCM encryption context from the file key; its state carries across every later
         * encryptBlock call for this stream.
         */
        private GCMBlockCipher createEncryptionCipher(PlainFileKey fileKey) throws CryptoException {
            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            GCMBlockCipher cipher = cryptoWrapper.startEncryption(fileKey);

            return cipher;
        }

        /**
         * Feeds one chunk to the running cipher and returns its ciphertext. When
         * finalizeEncryption is true, it also writes the tag, converted to a string, into
         * mFileKey, so that block must be the last one written.
         */
        private byte[] encryptBlock(GCMBlockCipher cipher, byte[] block, int bytesRead, boolean finalizeEncryption)
                throws CryptoException {
            byte[] plainContent = block;
            // if only a part of the block has been read into block we have to create a proper sized plain content array
            if (bytesRead < block.length) {
                // Example: a final read of 904 bytes copies only those 904 bytes, so stale data
                // from the previous 2048-byte read is never encrypted. The empty-file call with 0
                // bytes encrypts an empty array.
                plainContent = new byte[bytesRead];
                System.arraycopy(block, 0, plainContent, 0, bytesRead);
            }

            PlainDataContainer plainDataContainer = new PlainDataContainer(plainContent);
            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            EncryptedDataContainer encDataContainer = cryptoWrapper.processEncryption(cipher, plainDataContainer,
                    finalizeEncryption);

            // store authentication tag
            if (finalizeEncryption) {
                String encTag = CryptoUtils.byteArrayToString(encDataContainer.getTag());
                mFileKey.setTag(encTag);
            }

            // return encrypted content for block
            return encDataContainer.getContent();
        }
    }
}
