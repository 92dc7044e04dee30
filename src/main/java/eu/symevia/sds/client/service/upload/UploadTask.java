package eu.symevia.sds.client.service.upload;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.data.SdsProviderContract.Files;
import eu.symevia.sds.client.data.SdsProviderContract.Nodes;
import eu.symevia.sds.client.data.SdsProviderContract.Uploads;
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

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.spongycastle.crypto.modes.GCMBlockCipher;

import retrofit2.Call;
import retrofit2.Response;

public class UploadTask implements Runnable {

    private static final String LOG_TAG = UploadTask.class.getSimpleName();
    /**
     * Milliseconds between two progress notifications.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 100;
    /**
     * Bytes read from the file per block; also the size of a full plaintext block passed to the
     * cipher.
     */
    private static final int BLOCK_SIZE = 2048;

    private final SdsApplication mApplication;
    private final SdsService mService;
    private final Callback mCallback;
    private final int mUploadId;
    private final int mUploadBatchId;
    private final int mUploadNumber;
    private final int mUploadTotal;
    private final long mParentNodeId;
    private final Uri mUri;
    private final int mClassification;
    private final String mResolutionStrategy;

    private final boolean mIsTakePhotoUpload;

    private volatile Thread mThread;
    private volatile boolean mIsCanceled = false;
    private int mRetry = 0;

    /**
     * This stays SUCCESS unless notifyStateFailed replaces it.
     */
    private SdsResponseCode mResultCode = SdsResponseCode.SUCCESS;
    private long mProgressUpdateTime = System.currentTimeMillis();

    /**
     * Create a new file upload task.
     * 
     * @param callback the callback
     * @param application the application
     * @param uploadId the upload id
     * @param uploadBatchId the upload batch id
     * @param uploadNumber the number of the upload
     * @param uploadTotal the total amount of the uploads
     * @param parentNodeId the parent node id
     * @param uri the uri of the file to upload
     * @param classification the classification of the uploaded file
     * @param resolutionStrategy the resolution strategy
     * @param isTakePhotoUpload true if the file was taken by the camera and uploaded directly
     */
    public UploadTask(Callback callback,
                      SdsApplication application,
                      int uploadId,
                      int uploadBatchId,
                      int uploadNumber,
                      int uploadTotal,
                      long parentNodeId,
                      Uri uri,
                      int classification,
                      String resolutionStrategy,
                      boolean isTakePhotoUpload) {
        super();

        mCallback = callback;
        mApplication = application;
        mService = mApplication.getSdsService();
        mUploadId = uploadId;
        mUploadBatchId = uploadBatchId;
        mUploadNumber = uploadNumber;
        mUploadTotal = uploadTotal;
        mParentNodeId = parentNodeId;
        mUri = uri;
        mClassification = classification;
        mResolutionStrategy = resolutionStrategy;
        mIsTakePhotoUpload = isTakePhotoUpload;

        // Constructing the task already inserts the Uploads row (status 1) and calls
        // onTaskCreated, even if run() is never called.
        notifyStateCreated();
    }

    /**
     * Get the thread of the current task.
     * 
     * @return the thread of the current task
     */
    public Thread getThread() {
        return mThread;
    }

    @Override
    public void run() {
        // The thread is stored so cancelTask can interrupt it and the progress callback can check
        // its interrupt flag.
        mThread = Thread.currentThread();

        // Query file information.
        Cursor cursor;
        try {
            cursor = mApplication.getContentResolver().query(mUri,
                                                             new String[] {
                                                                           OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
                                                             },
                                                             null,
                                                             null,
                                                             null);
        } catch (SecurityException ex) {
            Log.e(LOG_TAG, String.format("Reading URI '%s' failed!", mUri), ex);
            // Reading the URI without permission fails here, before any server call.
            notifyStateFailed(SdsResponseCode.FS_FILE_READ_FAILED);
            return;
        }

        String fileName = null;
        long fileSize = 0;
        // With no cursor or no row, fileName stays null and the task fails below as not found.
        if (cursor != null && cursor.moveToNext()) {
            fileName = cursor.getString(0);
            fileSize = cursor.getLong(1);

            // Append an extension derived from the MIME type if the display name has none.
            if (FileUtils.getExtensionFromName(fileName) == null) {
                String mimeType = mApplication.getContentResolver().getType(mUri);
                String extension = FileUtils.getExtensionFromMimeType(mimeType);
                if (extension != null) {
                    fileName = fileName + "." + extension;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Check if file information were found.
        if (fileName == null) {
            Log.e(LOG_TAG, String.format("The file '%s' could not be found!", mUri));
            notifyStateFailed(SdsResponseCode.FS_FILE_NOT_FOUND);
            return;
        }

        PlainFileKey fileKey = null;
        EncryptedFileKey encryptedFileKey = null;

        // Check if encryption is needed.
        boolean isEncrypted = checkIsParentEncrypted(mParentNodeId);
        // The encryption decision is read from the local Nodes table. A parent missing there is
        // treated as unencrypted.
        if (isEncrypted) {
            // Check if encryption is enabled.
            if (!mApplication.getUserData().hasEncryptionEnabled()) {
                Log.e(LOG_TAG, "The user has not generated an encryption key pair yet!");
                notifyStateFailed(SdsResponseCode.CRYPTO_KEY_PAIR_NOT_SET);
                return;
            }

            // Create plain file key.
            try {
                // The key is generated before the upload is created on the server, so a key
                // failure returns before any server call is made.
                fileKey = createPlainFileKey();
            } catch (UploadException ex) {
                notifyStateFailed(ex.getCode());
                return;
            }
        }

        // Create the upload at the server.
        String uploadId;
        try {
            uploadId = createUpload(mParentNodeId, fileName, fileSize, mClassification);
        } catch (InterruptedException ex) {
            notifyStateCanceled();
            return;
        } catch (UploadException ex) {
            notifyStateFailed(ex.getCode());
            return;
        }

        // Notify start for upload.
        notifyStateStarted(fileSize);

        // Upload the file.
        try {
            // There are at most three attempts. uploadFile returns false only after a plain
            // network IOException. With mRetry at 0 or 1 the loop retries; on the third failure
            // (mRetry == 2) uploadFile throws NETWORK_COMMUNICATION_ERROR instead of returning.
            // Each attempt reopens the descriptor and sends from byte 0.
            while (!uploadFile(uploadId, mUri, fileKey) && mRetry < 3) {
                Log.d(LOG_TAG, String.format("Retrying upload for file '%s'. (Retry: %d)", mUri, mRetry));
                mRetry++;
            }
        } catch (InterruptedException ex) {
            notifyStateCanceled();
            return;
        } catch (UploadException ex) {
            notifyStateFailed(ex.getCode());
            return;
        }

        // Create encrypted file key.
        if (isEncrypted) {
            try {
                // This must come after uploadFile, because the tag is only set on the plain file
                // key when the last block is encrypted inside FileRequestBody.writeTo.
                encryptedFileKey = createEncryptedFileKey(fileKey);
            } catch (InterruptedException ex) {
                notifyStateCanceled();
                return;
            } catch (UploadException ex) {
                notifyStateFailed(ex.getCode());
                return;
            }
        }

        // Complete the upload at the server.
        Node node;
        try {
            // For an unencrypted parent, encryptedFileKey is null and no file key container is
            // sent.
            node = completeUpload(uploadId, fileName, encryptedFileKey);
        } catch (InterruptedException ex) {
            notifyStateCanceled();
            return;
        } catch (UploadException ex) {
            notifyStateFailed(ex.getCode());
            return;
        }

        // Notify end for upload.
        notifyStateFinished(node, fileSize, mIsTakePhotoUpload);

        mThread = null;
    }

    /**
     * Run the upload task and return the result code of the upload.
     * 
     * @return the result code of the upload
     */
    public SdsResponseCode runWithResult() {
        // This runs on the caller's thread. mResultCode changes only in notifyStateFailed, so a
        // canceled run still returns SUCCESS.
        run();
        return mResultCode;
    }

    /**
     * Cancel the current upload.
     */
    public void cancelTask() {
        // The flag is set before the interrupt, so the IOException that a blocked call throws is
        // already seen as a cancel by the catch blocks.
        mIsCanceled = true;
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * Check if files in the given parent node should be encrypted.
     * 
     * @param id the id of the parent node to check for encryption
     * @return true if files shall be encrypted in the given parent node
     */
    private boolean checkIsParentEncrypted(long id) {
        boolean isEncrypted = false;

        Cursor parentCursor = mApplication.getContentResolver().query(Nodes.buildUri(id),
                                                                      Nodes.PROJECTION_BASIC,
                                                                      null,
                                                                      null,
                                                                      null);
        if (parentCursor != null && parentCursor.moveToNext()) {
            // Column 9 of the basic projection holds the encryption flag.
            isEncrypted = parentCursor.getInt(9) > 0;
        }
        if (parentCursor != null) {
            parentCursor.close();
        }

        return isEncrypted;
    }

    /**
     * Generate a new plain file key.
     * 
     * @return the plain file key
     * @throws UploadException in case the file key could not be generated
     */
    private PlainFileKey createPlainFileKey() throws UploadException {
        PlainFileKey fileKey = null;

        try {
            fileKey = CryptoWrapper.getInstance().generateFileKey("A");
        } catch (CryptoException ex) {
            Log.e(LOG_TAG, String.format("Generation of file key for file upload of '%s' failed!", mUri), ex);
            SdsResponseCode code = SdsResponseCode.CRYPTO_UNKNOWN_ERROR;
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        return fileKey;
    }

    /**
     * Create a new encrypted file key.
     * 
     * @param fileKey the plain file key used to encrypt the file
     * @return the encrypted file key
     * @throws UploadException in case the encrypted file key could not be created
     * @throws InterruptedException thrown in case the upload was aborted
     */
    private EncryptedFileKey createEncryptedFileKey(PlainFileKey fileKey) throws UploadException, InterruptedException {
        EncryptedFileKey encryptedFileKey = null;
        String authToken = mApplication.getCurrentAuthToken();

        // Query the user key pair.
        Call<UserKeyPairContainer> userKeyPairCall = mService.getUserKeyPair(authToken);
        Response<UserKeyPairContainer> userKeyPairResponse;
        try {
            userKeyPairResponse = userKeyPairCall.execute();
        } catch (IOException ex) {
            // Check if the operation was canceled.
            if (mIsCanceled) {
                throw new InterruptedException();
            }

            // Failed to communicate with the server.
            SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
            Log.e(LOG_TAG,
                  String.format("Server communication failed at query of user key pair for upload of '%s'!", mUri),
                  ex);
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        if (!userKeyPairResponse.isSuccessful()) {
            SdsResponseCode code = SdsErrorParser.parseUserKeyPairQueryError(userKeyPairResponse);
            Log.e(LOG_TAG, String.format("Query of user key pair for upload of '%s' failed with '%d'!",
                                         mUri,
                                         code.getNumber()));
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        // Parse the user key pair response.
        UserKeyPairContainer userKeyPairContainer = userKeyPairResponse.body();
        UserPrivateKey userPrivateKey = new UserPrivateKey();
        userPrivateKey.setVersion(userKeyPairContainer.privateKeyContainer.version);
        userPrivateKey.setPrivateKey(userKeyPairContainer.privateKeyContainer.privateKey);
        UserPublicKey userPublicKey = new UserPublicKey();
        userPublicKey.setVersion(userKeyPairContainer.publicKeyContainer.version);
        userPublicKey.setPublicKey(userKeyPairContainer.publicKeyContainer.publicKey);
        UserKeyPair userKeyPair = new UserKeyPair();
        userKeyPair.setUserPrivateKey(userPrivateKey);
        userKeyPair.setUserPublicKey(userPublicKey);

        // Create encrypted file key.
        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
        try {
            // The file key is encrypted with the user's own public key returned by the server.
            encryptedFileKey = cryptoWrapper.encryptFileKey(fileKey, userPublicKey);
        } catch (CryptoException ex) {
            Log.e(LOG_TAG, String.format("Encryption of key pair for file upload of '%s' failed.", mUri), ex);
            SdsResponseCode code = SdsResponseCode.CRYPTO_UNKNOWN_ERROR;
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        return encryptedFileKey;
    }

    /**
     * Create an upload at the server. The <code>UploadTask</code> gets an <code>UploadException</code> when an error
     * occured.
     * 
     * @param parentNodeId the parent node id
     * @param fileName the name of the file to upload
     * @param fileSize the file size
     * @param classification the classification of the uploaded file
     * @throws UploadException in case the upload could not be created
     * @throws InterruptedException thrown in case the upload was aborted
     * @return the upload id
     */
    private String createUpload(long parentNodeId, String fileName, long fileSize, int classification) throws UploadException, InterruptedException {
        String uploadId = null;

        // Create the request object.
        CreateFileUploadRequest request = new CreateFileUploadRequest();
        request.parentId = parentNodeId;
        request.name = fileName;
        request.size = fileSize;
        request.classification = classification;

        Call<FileUpload> createFileUploadCall = mService.createFileUpload(mApplication.getAuthToken(), request);
        try {
            Response<FileUpload> createFileUploadResponse = createFileUploadCall.execute();
            if (!createFileUploadResponse.isSuccessful()) {
                SdsResponseCode code = SdsErrorParser.parseCreateFileUploadError(createFileUploadResponse);
                Log.e(LOG_TAG, String.format("Creation of file upload for '%s' failed with '%d'!",
                                             mUri,
                                             code.getNumber()));
                throw new UploadException(mApplication.getString(code.getTextResId()), code);
            }
            // body() is read only after a successful response. Error responses throw above.
            uploadId = createFileUploadResponse.body().uploadId;
        } catch (IOException ex) {
            // Check if the operation was canceled.
            if (mIsCanceled) {
                throw new InterruptedException();
            }

            // Failed to communicate with server.
            SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
            Log.e(LOG_TAG,
                  String.format("Server communication failed at creation of file upload for '%s'!", mUri),
                  ex);
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        return uploadId;
    }

    /**
     * Upload the file to the server. If the communication fails on the third attempt an
     * <code>UploadException</code> gets thrown.
     * 
     * @param uploadId the upload id to upload the file to
     * @param uri the uri to the file to upload
     * @param fileKey the optional file key if the file shall be encrypted. the file key gets modified by this method
     * @return true if the file upload at the server was successful
     * @throws UploadException in case the file was not uploaded successfully
     * @throws InterruptedException thrown in case the upload was aborted
     */
    private boolean uploadFile(String uploadId, final Uri uri, PlainFileKey fileKey) throws UploadException, InterruptedException {
        String authToken = mApplication.getAuthToken();
        ParcelFileDescriptor pfd = null;
        try {
            // Get the file descriptor.
            pfd = mApplication.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) {
                // A provider that returns no descriptor is handled like a missing file:
                // FS_FILE_READ_FAILED.
                throw new FileNotFoundException();
            }

            // Upload file to server.
            String mimeType = mApplication.getContentResolver().getType(uri);
            FileRequestBody frb = new FileRequestBody(mimeType, pfd, fileKey);
            frb.setCallback(new FileRequestBody.Callback() {
                @Override
                public void onProgress(long bytesSend, long bytesTotal) {
                    // Progress is written at most once per PROGRESS_UPDATE_INTERVAL (100 ms). For
                    // example, after an update at t = 1000 ms the next one is allowed only after t
                    // = 1100 ms. No running state is written once the thread has been interrupted.
                    if (mProgressUpdateTime + PROGRESS_UPDATE_INTERVAL < System.currentTimeMillis() &&
                        !mThread.isInterrupted()) {
                        notifyStateRunning(uri, bytesSend, bytesTotal);
                        mProgressUpdateTime = System.currentTimeMillis();
                    }
                }
            });

            Call<Void> fileUploadCall = mService.uploadFile(authToken, uploadId, frb);
            try {
                Response<Void> fileUploadResponse = fileUploadCall.execute();
                if (!fileUploadResponse.isSuccessful()) {
                    SdsResponseCode code = SdsErrorParser.parseFileUploadError(fileUploadResponse);
                    Log.e(LOG_TAG, String.format("Upload of file '%s' failed with '%d'!", uri, code.getNumber()));
                    throw new UploadException(mApplication.getString(code.getTextResId()), code);
                }
            } catch (IOException ex) {
                // Check if the operation was canceled.
                if (mIsCanceled) {
                    throw new InterruptedException();
                }
                Throwable cause = ex.getCause();
                // writeTo wraps a CryptoException in an IOException, so execute() reports
                // encryption errors the same way as network errors. Only an exact CryptoException
                // cause is matched here, not a subclass. This case is reported as a crypto error
                // and is not retried.
                if (cause != null && cause.getClass().equals(CryptoException.class)) {
                    Log.e(LOG_TAG,
                          String.format("Encryption failed at file upload of '%s'! (Exception message: %s)",
                                        uri,
                                        ex.getMessage()));
                    SdsResponseCode code = SdsResponseCode.CRYPTO_ENCRYPTION_FAILED;
                    throw new UploadException(mApplication.getString(code.getTextResId()), code);
                }

                // Failed to store file at the server.
                Log.e(LOG_TAG, String.format("Server communication failed at file upload of '%s'!", uri), ex);
                // mRetry is 2 only on the third attempt, so this failure ends the retry loop in
                // run() with an exception.
                if (mRetry == 2) {
                    SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
                    throw new UploadException(mApplication.getString(code.getTextResId()), code);
                }
                // Returning false tells the loop in run() to count a retry and call this method
                // again.
                return false;
            }
        } catch (FileNotFoundException ex) {
            SdsResponseCode code = SdsResponseCode.FS_FILE_READ_FAILED;
            Log.e(LOG_TAG, String.format("File read failed at file upload of '%s'!", uri));
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException ex) {
                    Log.d(LOG_TAG, "Error while closing streams!", ex);
                }
            }
        }

        return true;
    }

    /**
     * Complete the file upload at the server.
     * 
     * @param uploadId the upload id to complete
     * @param fileName the name of the file to upload
     * @param encryptedFileKey the optional encrypted file key if the file is encrypted
     * @return the completed node
     * @throws UploadException in case the upload could not be completed
     * @throws InterruptedException thrown in case the upload was aborted
     */
    private Node completeUpload(String uploadId, String fileName, EncryptedFileKey encryptedFileKey) throws UploadException, InterruptedException {
        Node node = null;

        // Create request object.
        CompleteFileUploadRequest request = new CompleteFileUploadRequest();
        request.fileName = fileName;

        // Without a strategy, the request keeps its default resolutionStrategy.
        if (mResolutionStrategy != null) {
            request.resolutionStrategy = mResolutionStrategy;
        }

        if (encryptedFileKey != null) {
            FileKeyContainer fkc = new FileKeyContainer();
            fkc.key = encryptedFileKey.getKey();
            fkc.iv = encryptedFileKey.getIv();
            // The tag here is the one written into the plain file key while the last block was
            // encrypted.
            fkc.tag = encryptedFileKey.getTag();
            fkc.version = encryptedFileKey.getVersion();
            request.fileKey = fkc;
        }

        Call<Node> completeFileUploadCall = mService.completeFileUpload(mApplication.getAuthToken(),
                                                                        uploadId,
                                                                        request);
        try {
            Response<Node> completeFileUploadResponse = completeFileUploadCall.execute();
            if (!completeFileUploadResponse.isSuccessful()) {
                SdsResponseCode code = SdsErrorParser.parseCompleteFileUploadError(completeFileUploadResponse);
                Log.e(LOG_TAG, String.format("Upload of file '%s' failed with '%d'!", mUri, code.getNumber()));
                throw new UploadException(mApplication.getString(code.getTextResId()), code);
            }
            node = completeFileUploadResponse.body();
        } catch (IOException ex) {
            // Check if the operation was canceled.
            if (mIsCanceled) {
                throw new InterruptedException();
            }

            // Failed to communicate with the server.
            Log.e(LOG_TAG,
                  String.format("Server communication failed at completion of file upload for '%s'!", mUri),
                  ex);
            SdsResponseCode code = SdsResponseCode.NETWORK_COMMUNICATION_ERROR;
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        return node;
    }

    /**
     * Notify that the task was created and inform the caller.
     */
    private void notifyStateCreated() {
        // Update database table.
        initUploadsTable(mUploadId, mUploadBatchId, mParentNodeId, mUri, mClassification);

        // Notify the caller.
        mCallback.onTaskCreated(mUploadId, mUploadBatchId, mUploadNumber, mUploadTotal, mUri);
    }

    /**
     * Notify that the upload has started and inform the caller.
     * 
     * @param bytesTotal the total amount of bytes to upload for the current upload
     */
    private void notifyStateStarted(long bytesTotal) {
        // Update database table (status 2: started).
        updateUploadsTable(mUploadId, SdsConstants.UploadStatus.STARTED, 0, bytesTotal);

        // Notify the caller.
        mCallback.onTaskStarted(mUploadId, mUploadBatchId, mUploadNumber, mUploadTotal, mUri, bytesTotal);
    }

    /**
     * Notify that the upload is running and inform the caller.
     * 
     * @param uri the file upload uri of the current upload
     * @param bytesSend the amount of bytes uploaded for the current upload
     * @param bytesTotal the total amount of bytes to upload for the current upload
     */
    private void notifyStateRunning(Uri uri, long bytesSend, long bytesTotal) {
        // Update database table (status 3: running).
        updateUploadsTable(mUploadId, SdsConstants.UploadStatus.RUNNING, bytesSend, bytesTotal);

        // Notify the caller.
        mCallback.onTaskRunning(mUploadId, mUploadBatchId, mUploadNumber, mUploadTotal, uri, bytesSend, bytesTotal);
    }

    /**
     * Notify that the upload has finished and inform the caller.
     * 
     * @param node the node representing the uploaded file
     * @param bytesTotal the total amount of bytes uploaded for the current upload
     */
    private void notifyStateFinished(Node node, long bytesTotal, boolean isTakePhotoUpload) {
        // The same timestamp becomes the node's client_version.
        long time = System.currentTimeMillis();

        // Update database tables (status 5: finished).
        updateUploadsTable(mUploadId, SdsConstants.UploadStatus.FINISHED, bytesTotal, bytesTotal);
        updateNodesTable(node, time);
        updateFilesTable(node);

        // Notify the caller.
        mCallback.onTaskFinished(mUploadId,
                                 mUploadBatchId,
                                 mUploadNumber,
                                 mUploadTotal,
                                 mUri,
                                 node.id,
                                 bytesTotal,
                                 isTakePhotoUpload);
    }

    /**
     * Notify that the upload was canceled and inform the caller.
     */
    private void notifyStateCanceled() {
        // Update database table (status 4: canceled).
        updateUploadsTable(mUploadId, SdsConstants.UploadStatus.CANCELED);

        // Notify the caller.
        mCallback.onTaskCanceled(mUploadId, mUploadBatchId, mUploadNumber, mUploadTotal, mUri);
    }

    /**
     * Notify that the upload has failed and inform the caller.
     * 
     * @param code the error code of the occurred error
     */
    private void notifyStateFailed(SdsResponseCode code) {
        // Store status code.
        mResultCode = code;

        // Update database table (status 6: failed).
        updateUploadsTable(mUploadId, SdsConstants.UploadStatus.FAILED, code);

        // Notify the caller.
        mCallback.onTaskFailed(mUploadId, mUploadBatchId, mUploadNumber, mUploadTotal, mUri, code);
    }

    /**
     * Init an upload status entry in the table 'Uploads'.
     * 
     * @param uploadId the upload id to use as _id for the database status entry
     * @param uploadBatchId the upload batch id
     * @param parentId the id of the parent node of the upload
     * @param fileUri the uri of the file to upload
     * @param classification the classification of the uploaded file
     */
    private void initUploadsTable(int uploadId, int uploadBatchId, long parentId, Uri fileUri, int classification) {
        // The Uploads row uses the provider display name as-is, without the MIME-derived extension
        // that run() may append.
        String fileName = queryFileName(fileUri);

        ContentValues v = new ContentValues();
        v.put("_id", uploadId);
        v.put("batch_id", uploadBatchId);
        v.put("parent_id", parentId);
        v.put("file_uri", fileUri.toString());
        v.put("file_name", fileName);
        v.put("classification", classification);
        v.put("status", SdsConstants.UploadStatus.CREATED);
        v.putNull("bytes_send");
        v.putNull("bytes_total");
        v.putNull("error_code");
        mApplication.getContentResolver().insert(Uploads.CONTENT_URI, v);
    }

    /**
     * Update the status of an upload status entry in the table 'Uploads'.
     * 
     * @param uploadId the upload id used as _id for the database status entry to update
     * @param status the new upload status information
     */
    private void updateUploadsTable(int uploadId, int status) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        mApplication.getContentResolver().update(Uploads.buildUri(uploadId), v, null, null);
    }

    /**
     * Update the status of an upload status entry in the table 'Uploads'.
     * 
     * @param uploadId the upload id used as _id for the database status entry to update
     * @param status the new upload status information
     * @param bytesSend the amount of already uploaded bytes
     * @param bytesTotal the total amount of bytes to upload
     */
    private void updateUploadsTable(int uploadId, int status, long bytesSend, long bytesTotal) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        v.put("bytes_send", bytesSend);
        v.put("bytes_total", bytesTotal);
        mApplication.getContentResolver().update(Uploads.buildUri(uploadId), v, null, null);
    }

    /**
     * Update the status of an upload status entry in the table 'Uploads'.
     * 
     * @param uploadId the upload id used as _id for the database status entry to update
     * @param status the new upload status information
     * @param code the error code which occurred during the upload
     */
    private void updateUploadsTable(int uploadId, int status, SdsResponseCode code) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        v.put("error_code", code.getNumber());
        mApplication.getContentResolver().update(Uploads.buildUri(uploadId), v, null, null);
    }

    /**
     * Update a node entry in the table 'Nodes'.
     * 
     * @param node the node to update
     * @param version the version which was determined on system
     */
    private void updateNodesTable(final Node node, final long version) {
        String[] nameExtension = FileUtils.getNameAndExtension(node.type, node.name);

        // First, delete the node from the database.
        mApplication.getContentResolver().delete(Nodes.CONTENT_URI,
                                                 "parent_id = ? AND name = ? AND extension = ?",
                                                 new String[] {
                                                               String.valueOf(node.parentId), nameExtension[0], nameExtension[1]
                                                 });

        // Insert the node into the database.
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
        // Share counts may be null in the server response; they are stored as 0 then.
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
        mApplication.getContentResolver().insert(Nodes.CONTENT_URI, v);
    }

    /**
     * Update a file entry in the table 'Files'.
     * 
     * @param node the node used to update the file
     */
    private void updateFilesTable(final Node node) {
        String[] nameExtension = FileUtils.getNameAndExtension(node.type, node.name);

        ContentValues v = new ContentValues();
        v.put("_id", node.id);
        v.put("path", node.parentPath);
        v.put("name", nameExtension[0]);
        v.put("extension", nameExtension[1]);
        v.put("server_version", node.branchVersion);
        v.put("hash", node.hash);

        // Delete an existing entry for the same file before inserting the new file details.
        mApplication.getContentResolver().delete(Files.CONTENT_URI,
                                               "path = ? AND name = ? AND extension = ?",
                                               new String[] {
                                                             node.parentPath, nameExtension[0], nameExtension[1]
                                               });

        // Insert the new file entry.
        mApplication.getContentResolver().insert(Files.CONTENT_URI, v);
    }

    /**
     * Get the display name of a content uri. But use the file name if no display name is available for the given uri.
     * 
     * @param fileUri the content uri to query
     * @return the display name of the content provider or the file name
     */
    private String queryFileName(final Uri fileUri) {
        Cursor cursor = null;
        try {
            cursor = mApplication.getContentResolver().query(fileUri,
                                                             new String[] {
                                                                           OpenableColumns.DISPLAY_NAME
                                                             },
                                                             null,
                                                             null,
                                                             null);
        } catch (SecurityException e) {
            // A missing read permission is only logged. The name then falls back to the last path
            // segment of the URI.
            e.printStackTrace();
        }

        String fileName = null;
        if (cursor != null && cursor.moveToNext()) {
            fileName = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        // This covers a null cursor, an empty cursor and a null display name.
        if (fileName == null) {
            fileName = FileUtils.getFileNameFromPath(fileUri.getLastPathSegment());
        }

        return fileName;
    }

    /**
     * This carries the SdsResponseCode that run() passes to notifyStateFailed.
     */
    private static class UploadException extends Exception {

        private final SdsResponseCode mCode;

        public UploadException(String detailMessage, SdsResponseCode code) {
            super(detailMessage);
            mCode = code;
        }

        public SdsResponseCode getCode() {
            return mCode;
        }
    }

    /**
     * Streams the file from the descriptor in BLOCK_SIZE (2048 byte) reads. When a file key is
     * set, each read is encrypted with one GCM cipher before it is written.
     */
    private static class FileRequestBody extends RequestBody {

        interface Callback {
            public void onProgress(long position, long total);
        }

        private final String mMimeType;
        private final ParcelFileDescriptor mFd;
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
            // The reported length is the plain file size taken from the descriptor.
            return mFd.getStatSize();
        }

        @SuppressWarnings("resource")
        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long bytesSend = 0;
            long bytesTotal = 0;
            int readBytes = -1;
            byte[] bytes = new byte[BLOCK_SIZE];

            FileInputStream fis = null;
            byte[] encryptedContent = null;
            GCMBlockCipher encryptionCipher = null;

            try {
                if (mFileKey != null) {
                    // One cipher instance is used for the whole file, so blocks must be encrypted
                    // in read order.
                    encryptionCipher = createEncryptionCipher(mFileKey);
                }

                fis = new FileInputStream(mFd.getFileDescriptor());
                bytesTotal = mFd.getStatSize();

                // A read may return fewer than BLOCK_SIZE bytes before the end of the file.
                // encryptBlock then encrypts only those bytes.
                while ((readBytes = fis.read(bytes)) != -1) {
                    bytesSend += readBytes;

                    // Encrypt block if needed.
                    if (mFileKey != null) {
                        // The last block is the one where the running byte count reaches the
                        // descriptor's stat size, and only that call finalises the cipher. For
                        // example, 5000 bytes are read as 2048, 2048 and 904, so bytesSend is
                        // 2048, 4096 and 5000, and only the third block is last. A 4096-byte file
                        // ends on its second read; the next read returns -1.
                        encryptedContent = encryptBlock(encryptionCipher, bytes, readBytes, bytesSend == bytesTotal);
                        sink.write(encryptedContent, 0, encryptedContent.length);
                    } else {
                        sink.write(bytes, 0, readBytes);
                    }

                    if (mCallback != null) {
                        mCallback.onProgress(bytesSend, bytesTotal);
                    }
                }

                // An empty file has no block, so the cipher is finalised here to set the tag.
                if (mFileKey != null && bytesSend == 0) {
                    encryptedContent = encryptBlock(encryptionCipher, bytes, 0, true);
                    sink.write(encryptedContent, 0, encryptedContent.length);
                }
            } catch (FileNotFoundException ex) {
                throw new IOException(ex);
            } catch (CryptoException ex) {
                // Crypto errors are wrapped in an IOException because writeTo may only throw
                // IOException. uploadFile recognises them by their cause.
                throw new IOException(ex);
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        }

        private GCMBlockCipher createEncryptionCipher(PlainFileKey plainFileKey) throws CryptoException {
            return CryptoWrapper.getInstance().startEncryption(plainFileKey);
        }

        private byte[] encryptBlock(GCMBlockCipher cipher, byte[] bytes, int readBytes, boolean isLast) throws CryptoException {
            PlainDataContainer plainDataContainer = null;

            if (readBytes < BLOCK_SIZE) {
                // Create a new byte array with the exact size of the read bytes because the cipher does not take the
                // number of bytes to encrypt as argument but it encrypts an complete byte array.
                byte[] encryptBytes = new byte[readBytes];
                System.arraycopy(bytes, 0, encryptBytes, 0, readBytes);
                plainDataContainer = new PlainDataContainer(encryptBytes);
            } else {
                // A full block passes the shared buffer itself without a copy. The next fis.read
                // overwrites it after processEncryption has returned.
                plainDataContainer = new PlainDataContainer(bytes);
            }

            EncryptedDataContainer encDataContainer = CryptoWrapper.getInstance().processEncryption(cipher,
                                                                                                 plainDataContainer,
                                                                                                 isLast);

            // Add encryption information to the file key.
            if (isLast) {
                // The tag is stored as the string form that CryptoUtils produces, and only once,
                // from the last block.
                String encTag = CryptoUtils.byteArrayToString(encDataContainer.getTag());
                // This writes the GCM tag into the same PlainFileKey object that run() passed in.
                // run() later reads it through createEncryptedFileKey and completeUpload, so the
                // key may only be encrypted after the whole file has been written.
                mFileKey.setTag(encTag);
            }

            return encDataContainer.getContent();
        }
    }

    /**
     * onTaskCreated runs on the thread that constructs the task. All other methods run on the
     * thread that executes run(); progress calls come from inside writeTo.
     */
    public interface Callback {

        public void onTaskCreated(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri);

        public void onTaskStarted(int uploadId,
                                  int uploadBatchId,
                                  int uploadNumber,
                                  int uploadTotal,
                                  Uri uri,
                                  long bytesTotal);

        public void onTaskRunning(int uploadId,
                                  int uploadBatchId,
                                  int uploadNumber,
                                  int uploadTotal,
                                  Uri uri,
                                  long bytesSend,
                                  long bytesTotal);

        public void onTaskFinished(int uploadId,
                                   int uploadBatchId,
                                   int uploadNumber,
                                   int uploadTotal,
                                   Uri uri,
                                   long nodeId,
                                   long bytesTotal,
                                   boolean isTakePhotoUpload);

        public void onTaskCanceled(int uploadId, int uploadBatchId, int uploadNumber, int uploadTotal, Uri uri);

        public void onTaskFailed(int uploadId,
                                 int uploadBatchId,
                                 int uploadNumber,
                                 int uploadTotal,
                                 Uri uri,
                                 SdsResponseCode code);
    }
}
