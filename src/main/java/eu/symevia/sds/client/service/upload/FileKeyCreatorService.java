package eu.symevia.sds.client.service.upload;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.crypto.CryptoException;
import eu.symevia.sds.crypto.CryptoWrapper;
import eu.symevia.sds.crypto.model.EncryptedFileKey;
import eu.symevia.sds.crypto.model.PlainFileKey;
import eu.symevia.sds.crypto.model.UserKeyPair;
import eu.symevia.sds.crypto.model.UserPrivateKey;
import eu.symevia.sds.crypto.model.UserPublicKey;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.FileFileKeyContainer;
import eu.symevia.sds.rest.model.FileKeyContainer;
import eu.symevia.sds.rest.model.MissingFileKeys;
import eu.symevia.sds.rest.model.SetFileKeysRequest;
import eu.symevia.sds.rest.model.SetFileKeysRequestItem;
import eu.symevia.sds.rest.model.UserFileKeyContainer;
import eu.symevia.sds.rest.model.UserKeyPairContainer;
import eu.symevia.sds.rest.model.UserPublicKeyContainer;
import eu.symevia.sds.rest.model.UserUserPublicKeyContainer;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * FileKeyCreatorService is responsible for the file key creation of a file identified by its node ID. For it a new
 * FileKeyCreatorThread is started which will query the needed keys and then create the missing ones.
 */
public class FileKeyCreatorService extends Service {
    // log tag, limited to 23 characters, therefore no full class name is used
    private static final String LOG_TAG = FileKeyCreatorService.class.getSimpleName();

    /**
     * This is the only action onStartCommand accepts; any other action, or none at all, throws.
     */
    public static final String ACTION_CREATE = "de.m.net.action.CREATE";
    /**
     * The node ID is read as a long extra and defaults to 0 when the extra is absent.
     */
    public static final String EXTRA_NODE_ID = "NODE_ID";
    private SdsApplication mApplication;


    public FileKeyCreatorService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (SdsApplication) getApplication();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // no binding
        return null;
    }

    /**
     * Every start spawns its own thread, so repeated starts for the same node run in parallel and
     * never wait for each other. START_NOT_STICKY means the system does not recreate the service
     * to redeliver this work after the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);

        switch (action) {
            case ACTION_CREATE:
                startCreation(nodeId);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
        return START_NOT_STICKY;
    }


    /**
     * The work runs off the main thread because each HttpUtils.executeHttpRequest call blocks
     * until the response arrives.
     */
    private void startCreation(long nodeId) {
        Thread creatorThread = new FileKeyCreatorThread(nodeId);
        creatorThread.start();
    }

    /**
     * Convert UserKeyPairContainer to UserKeyPair.
     *
     * @param userKeyPairContainer user key pair container
     * @return user key pair
     */
    private static UserKeyPair convert(UserKeyPairContainer userKeyPairContainer) {
        // This only copies fields. Both privateKeyContainer and publicKeyContainer must be
        // non-null, or a NullPointerException is thrown.
        UserPrivateKey userPrivateKey = new UserPrivateKey();
        userPrivateKey.setVersion(userKeyPairContainer.privateKeyContainer.version);
        userPrivateKey.setPrivateKey(userKeyPairContainer.privateKeyContainer.privateKey);

        UserPublicKey userPublicKey = new UserPublicKey();
        userPublicKey.setVersion(userKeyPairContainer.publicKeyContainer.version);
        userPublicKey.setPublicKey(userKeyPairContainer.publicKeyContainer.publicKey);

        UserKeyPair userKeyPair = new UserKeyPair();
        userKeyPair.setUserPrivateKey(userPrivateKey);
        userKeyPair.setUserPublicKey(userPublicKey);
        return userKeyPair;
    }

    /**
     * Convert UserPublicKeyContainer to UserPublicKey.
     * @param userPublicKeyContainer user public key container
     * @return user public key
     */
    private static UserPublicKey convert(UserPublicKeyContainer userPublicKeyContainer) {
        UserPublicKey userPublicKey = new UserPublicKey();
        userPublicKey.setVersion(userPublicKeyContainer.version);
        userPublicKey.setPublicKey(userPublicKeyContainer.publicKey);
        return userPublicKey;
    }

    /**
     * Convert FileKeyContainer to EncryptedFileKey.
     *
     * @param fileKeyContainer file key container
     * @return file key
     */
    private static EncryptedFileKey convert(FileKeyContainer fileKeyContainer) {
        EncryptedFileKey encryptedFileKey = new EncryptedFileKey();
        encryptedFileKey.setKey(fileKeyContainer.key);
        encryptedFileKey.setIv(fileKeyContainer.iv);
        encryptedFileKey.setTag(fileKeyContainer.tag);
        encryptedFileKey.setVersion(fileKeyContainer.version);
        return encryptedFileKey;
    }

    /**
     * Convert EncryptedFileKey to FileKeyContainer.
     * @param encryptedFileKey encrypted file key
     * @return file key container
     */
    private static FileKeyContainer convert(EncryptedFileKey encryptedFileKey) {
        // This is the inverse of convert(FileKeyContainer) and copies the same four fields, so a
        // key survives the round trip unchanged.
        FileKeyContainer fileKeyContainer = new FileKeyContainer();
        fileKeyContainer.key = encryptedFileKey.getKey();
        fileKeyContainer.iv = encryptedFileKey.getIv();
        fileKeyContainer.tag = encryptedFileKey.getTag();
        fileKeyContainer.version = encryptedFileKey.getVersion();
        return fileKeyContainer;
    }

    /**
     * Thread which creates and upload file keys for a file.
     */
    private class FileKeyCreatorThread extends Thread {

        private long mNodeId;
        private SdsService mService;

        /**
         * The SdsService is fetched once, on the thread that creates this object, and reused for
         * all three requests.
         */
        public FileKeyCreatorThread(long nodeId) {
            mNodeId = nodeId;
            mService = mApplication.getSdsService();
        }

        /**
         * The steps run from cheapest to most expensive: local database, then session state, then
         * network, then crypto. Every failure returns silently after logging, and nothing is
         * retried.
         */
        @Override
        public void run() {
            // check if node is actually a file with encryption enabled
            if (!isNodeEncrypted(mNodeId)) {
                return;
            }

            Log.d(LOG_TAG, String.format("Started creation of file keys for file '%d'", mNodeId));

            // check if encryption is set up properly
            if (!isEncryptionSetUp()) {
                return;
            }

            // get own encryption keys
            UserKeyPair userKeyPair = getUserKeyPair();
            if (userKeyPair == null) {
                return;
            }

            // get missing file keys
            MissingFileKeys missingFileKeys = getMissingFileKeys(mNodeId);
            // A null body, no files or no users all mean there is nothing to distribute, so the
            // run ends without a request.
            if (missingFileKeys == null || missingFileKeys.files == null || missingFileKeys.files.length == 0
                    || missingFileKeys.users == null || missingFileKeys.users.length == 0) {
                return;
            }

            // Only files[0] is used; any further file entries in the response are ignored.
            FileFileKeyContainer fileKey = missingFileKeys.files[0];
            UserUserPublicKeyContainer[] userPublicKeys = missingFileKeys.users;

            // decrypt file key
            EncryptedFileKey encryptedFileKey;
            PlainFileKey plainFileKey;
            // The existing file key can only be decrypted with the own private key and the
            // session's encryption password. It is then re-encrypted below for every user that
            // lacks it.
            try {
                encryptedFileKey = convert(fileKey.fileKeyContainer);
                plainFileKey = decryptEncryptedFileKey(encryptedFileKey, userKeyPair.getUserPrivateKey());
            } catch (CryptoException e) {
                Log.e(LOG_TAG, String.format("Decryption of file key for file '%d' failed.", mNodeId), e);
                return;
            }

            // encrypt file key for each missing user public key
            ArrayList<UserFileKeyContainer> userFileKeys = new ArrayList<>();
            // A crypto failure for any single user aborts the whole loop, so no keys are uploaded
            // for any user, including those already encrypted.
            try {
                for (UserUserPublicKeyContainer userPublicKey : userPublicKeys) {
                    UserPublicKey publicKey = convert(userPublicKey.publicKeyContainer);
                    Log.d(LOG_TAG, String.format("Started encryption of file key for file '%d' and user '%d'",
                            mNodeId, userPublicKey.id));
                    // encryptedFileKey is reused here and now holds the copy for this user, not
                    // the one decrypted above.
                    encryptedFileKey = createEncryptedFileKey(plainFileKey, publicKey);
                    Log.d(LOG_TAG, String.format("Finished encryption of file key for file '%d' and user '%d'",
                            mNodeId, userPublicKey.id));
                    FileKeyContainer newFileKey = convert(encryptedFileKey);

                    UserFileKeyContainer userFileKey = new UserFileKeyContainer();
                    userFileKey.userId = userPublicKey.id;
                    userFileKey.fileKey = newFileKey;
                    userFileKeys.add(userFileKey);
                }
            } catch (CryptoException e) {
                Log.e(LOG_TAG, String.format("Encryption of file key for file '%d' failed.", mNodeId), e);
                return;
            }

            // store encrypted file key
            boolean wasSetFileKeysSuccessful = setFileKeys(mNodeId, userFileKeys);
            // Failures are already logged inside setFileKeys, so only success is logged here.
            if (wasSetFileKeysSuccessful) {
                Log.d(LOG_TAG, String.format("Creation of file keys for file '%d' was successful.", mNodeId));
            } // no further action needed
        }

        /**
         * Check database if node is a file with encrypted content version.
         *
         * @param nodeId node ID
         */
        private boolean isNodeEncrypted(long nodeId) {
            // The check uses the local content provider only; a node unknown to the database is
            // treated as not encrypted.
            Cursor cursor = mApplication.getContentResolver().query(
                    SdsProviderContract.Nodes.buildUri(nodeId), SdsProviderContract.Nodes.PROJECTION_BASIC, null,
                    null, null);

            boolean isEncrypted = false;
            // Only the first row is considered.
            if (cursor != null && cursor.moveToNext()) {
                // Column index 9 of PROJECTION_BASIC is read as the encrypted version. Any value
                // above 0 counts as encrypted, while 0 or a missing row does not.
                int encryptedVersion = cursor.getInt(9);
                if (encryptedVersion > 0) {
                    isEncrypted = true;
                } // else not encrypted or unknown
            } // else cursor empty or null

            // The cursor is closed on every path, including an empty result.
            if (cursor != null) {
                cursor.close();
            }

            return isEncrypted;
        }

        /**
         * Checks if encryption is set up properly, that the user has encryption enabled and that the user provided the
         * password to encrypt data.
         */
        private boolean isEncryptionSetUp() {
            // check if encryption is enabled
            // and if current session has entered the password
            return mApplication.getUserData().hasEncryptionEnabled()
                    && mApplication.getEncryptionPassword() != null;
        }

        /**
         * Get the user key pair.
         *
         * @return user key pair
         */
        private UserKeyPair getUserKeyPair() {
            // A null return tells run() to stop; it covers cancellation, I/O errors and error
            // responses alike.
            UserKeyPair userKeyPair = null;

            // query user key pair
            String authToken = mApplication.getCurrentAuthToken();

            Call<UserKeyPairContainer> call = mService.getUserKeyPair(authToken);

            Response<UserKeyPairContainer> response;
            try {
                response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            } catch (InterruptedException e) {
                // request canceled
                Log.d(LOG_TAG, "Query of user key pair was canceled.", e);
                return userKeyPair;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Server communication failed at query of user key pair!", e);
                return userKeyPair;
            }

            // The error body is parsed into an SdsResponseCode for logging only.
            if (!response.isSuccessful()) {
                SdsResponseCode responseCode = SdsErrorParser.parseUserKeyPairQueryError(response);
                Log.e(LOG_TAG, String.format("Query of user key pair failed with '%d'!", responseCode.getNumber()));
            } else {
                UserKeyPairContainer userKeyPairContainer = response.body();
                userKeyPair = FileKeyCreatorService.convert(userKeyPairContainer);
            }
            return userKeyPair;
        }

        /**
         * Get the missing file keys for a certain file ID.
         *
         * @param nodeId node ID
         * @return missing file keys
         */
        private MissingFileKeys getMissingFileKeys(long nodeId) {
            // A null return means either a failed request or a null body; run() treats both as
            // nothing to do.
            MissingFileKeys missingFileKeys = null;

            // query missing file keys
            String authToken = mApplication.getAuthToken();

            Call<MissingFileKeys> call = mService.getMissingFileKeys(authToken, nodeId);

            Response<MissingFileKeys> response;
            try {
                response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            } catch (InterruptedException e) {
                // request canceled
                Log.d(LOG_TAG, "Query of missing file keys was canceled.", e);
                return missingFileKeys;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Server communication failed at query of missing file keys!", e);
                return missingFileKeys;
            }

            if (!response.isSuccessful()) {
                SdsResponseCode responseCode = SdsErrorParser.parseMissingFileKeysQueryError(response);
                Log.e(LOG_TAG, String.format("Query of missing file keys failed with '%d'!", responseCode.getNumber()));
            } else {
                missingFileKeys = response.body();
            }
            return missingFileKeys;
        }

        /**
         * Store file keys for a file ID.
         *
         * @param nodeId       node ID
         * @param userFileKeys file keys for certain users
         * @return flag if action was successful
         */
        private boolean setFileKeys(long nodeId, List<UserFileKeyContainer> userFileKeys) {
            String authToken = mApplication.getAuthToken();

            // One request item is built per user, all for the same file, and sent as one request.
            // For example, 3 users give 3 items, each with fileId = nodeId.
            SetFileKeysRequestItem[] fileKeys = new SetFileKeysRequestItem[userFileKeys.size()];
            for (int i = 0; i < userFileKeys.size(); i++) {
                SetFileKeysRequestItem item = new SetFileKeysRequestItem();
                item.fileId = nodeId;
                item.userId = userFileKeys.get(i).userId;
                item.fileKey = userFileKeys.get(i).fileKey;
                fileKeys[i] = item;
            }

            SetFileKeysRequest setFileKeysRequest = new SetFileKeysRequest();
            setFileKeysRequest.items = fileKeys;

            Call<Void> call = mService.setFileKeys(authToken, setFileKeysRequest);

            Response<Void> response;
            try {
                response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            } catch (InterruptedException e) {
                // request canceled
                Log.d(LOG_TAG, "Upload of file keys was canceled.", e);
                return false;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Server communication failed at upload file keys!", e);
                return false;
            }

            if (!response.isSuccessful()) {
                SdsResponseCode responseCode = SdsErrorParser.parseSetFileKeysError(response);
                Log.e(LOG_TAG, String.format("Upload of file keys failed with '%d'!", responseCode.getNumber()));
                return false;
            }
            return true;
        }

        /**
         * Decrypts the encrypted file key.
         *
         * @param encryptedFileKey The encrypted file key
         * @param userPrivateKey   The private key of the user
         * @return the decrypted file key
         * @throws CryptoException
         */
        private PlainFileKey decryptEncryptedFileKey(EncryptedFileKey encryptedFileKey, UserPrivateKey userPrivateKey) throws CryptoException {
            // The password is read again here rather than passed in; isEncryptionSetUp only
            // checked earlier that it is non-null.
            String password = mApplication.getEncryptionPassword();
            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();

            return cryptoWrapper.decryptFileKey(encryptedFileKey, userPrivateKey, password);
        }

        /**
         * Encrypts the file key.
         *
         * @param plainFileKey  The plain file key
         * @param userPublicKey The public key of the user
         * @return the encrypted file key
         * @throws CryptoException
         */
        private EncryptedFileKey createEncryptedFileKey(PlainFileKey plainFileKey, UserPublicKey userPublicKey)
                throws CryptoException {
            // Each returned EncryptedFileKey is a separate object, so one per user can be stored.
            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            return cryptoWrapper.encryptFileKey(plainFileKey, userPublicKey);
        }

    } // end FileKeyCreatorThread

}
