/*
 * Runs user-account operations against the SDS REST API on background threads and reports each
 * outcome through one client callback. Each public operation starts an AsyncTask: doInBackground
 * takes the REST service and auth token from the application object, performs the request through
 * HttpUtils and turns the outcome into an SdsResponse, and onPostExecute, on the main thread,
 * updates locally stored user or auth data and passes a response code to the matching notify
 * method. Each notify method either hands the code to the registered callback or parks it in a
 * per-operation field, and setCallback replays parked codes. A client therefore gets results that
 * finished while no callback was attached, once it registers one. Clients reach the instance
 * through the binder's getService.
 */
package eu.symevia.sds.client.service.user;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.model.AuthData;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.crypto.CryptoException;
import eu.symevia.sds.crypto.CryptoWrapper;
import eu.symevia.sds.crypto.model.UserKeyPair;
import eu.symevia.sds.crypto.model.UserPrivateKey;
import eu.symevia.sds.crypto.model.UserPublicKey;
import eu.symevia.sds.rest.SdsResponse;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.ChangePasswordRequest;
import eu.symevia.sds.rest.model.ResetPasswordRequest;
import eu.symevia.sds.rest.model.UpdateUserAccountRequest;
import eu.symevia.sds.rest.model.UserAccount;
import eu.symevia.sds.rest.model.UserKeyPairContainer;
import eu.symevia.sds.rest.model.UserPrivateKeyContainer;
import eu.symevia.sds.rest.model.UserPublicKeyContainer;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Operations depend on mApplication, which is only set in onCreate, so they must be called on a
 * created service, normally one obtained by binding.
 */
public class UserAccountService extends Service {
    /**
     * Used both as the log tag and as the tag HttpUtils receives with every request made here.
     */
    private static final String LOG_TAG = UserAccountService.class.getSimpleName();

    /**
     * The one binder returned for every bind, so all bound clients reach the same service instance
     * and share its callback slot.
     */
    private final IBinder mBinder = new UserAccountServiceBinder();

    /**
     * Supplies the REST service, the current auth token and the stored user data, auth data and
     * encryption password that the tasks read and replace.
     */
    private SdsApplication mApplication;

    /**
     * At most one listener at a time; null until setCallback is called, and while it is null every
     * result is parked in the fields below.
     */
    private Callback mCallback;
    /**
     * Each of these six fields holds the code of the last finished operation of its kind that
     * could not be delivered, and null means nothing is pending. Only the latest code is kept: if
     * two EULA results finish with no callback attached, the second overwrites the first.
     */
    private SdsResponseCode mLastEulaAcceptResult;
    private SdsResponseCode mLastUserNameChangeResult;
    private SdsResponseCode mLastPasswordChangeResult;
    private SdsResponseCode mLastPasswordResetResult;
    private SdsResponseCode mLastKeyPairGenerateResult;
    private SdsResponseCode mLastKeyPairCheckResult;

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast fails with a ClassCastException unless the application class is SdsApplication.
        mApplication = (SdsApplication)getApplication();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The intent is ignored, so every client gets the same binder.
        return mBinder;
    }

    /**
     * Passing null detaches the client, and later results are parked. Parked codes are replayed in
     * a fixed order: EULA, user name, password change, password reset, key pair generation, key
     * pair check. Each notify call with a non-null callback clears its field, so each parked code
     * is delivered exactly once. With a null callback the notify call stores the same code again,
     * so nothing is lost.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
        if (mLastEulaAcceptResult != null) {
            notifyEulaAccepted(mLastEulaAcceptResult);
        }
        if (mLastUserNameChangeResult != null) {
            notifyUserNameChanged(mLastUserNameChangeResult);
        }
        if (mLastPasswordChangeResult != null) {
            notifyPasswordChanged(mLastPasswordChangeResult);
        }
        if (mLastPasswordResetResult != null) {
            notifyPasswordResetSend(mLastPasswordResetResult);
        }
        if (mLastKeyPairGenerateResult != null) {
            notifyKeyPairGenerated(mLastKeyPairGenerateResult);
        }
        if (mLastKeyPairCheckResult != null) {
            notifyKeyPairChecked(mLastKeyPairCheckResult);
        }
    }

    /**
     * The account update carries only the acceptEULA flag. On success the local user data is
     * rebuilt from the account the server returns, so it reflects the server's current flags and
     * not just the accepted EULA.
     */
    public void acceptEula() {
        new AsyncTask<Void, Void, SdsResponse>() {
            @Override
            protected SdsResponse doInBackground(Void... params) {
                // The service and token are read on the worker thread when the task runs, not when
                // acceptEula is called.
                SdsService sdsService = mApplication.getSdsService();
                String currentAuthToken = mApplication.getCurrentAuthToken();

                // Prepare REST call "updateUserAccount".
                UpdateUserAccountRequest updateRequest = new UpdateUserAccountRequest();
                // No other field of the request is assigned here.
                updateRequest.acceptEULA = true;

                // Start REST call "updateUserAccount".
                Call<UserAccount> updateCall = sdsService.updateUserAccount(currentAuthToken, updateRequest);
                try {
                    // Failed HTTP statuses come back as unsuccessful responses and are handled by
                    // the branch below. The two catch clauses cover interruption and transport
                    // failures.
                    Response<UserAccount> updateResponse = HttpUtils.executeHttpRequest(LOG_TAG, updateCall);
                    if (updateResponse.isSuccessful()) {
                        UserAccount userAccount = updateResponse.body();
                        return new SdsResponse(SdsResponseCode.SUCCESS, userAccount);
                    } else {
                        // The error body is mapped to a code by the same user-account parser that
                        // the user name and password changes use.
                        SdsResponseCode responseCode = SdsErrorParser.parseUserAccountError(updateResponse);
                        return new SdsResponse(responseCode);
                    }
                }
                catch (InterruptedException intEx) {
                    // A CANCELLATION response is treated as canceled in onPostExecute, which sends
                    // no notification, so the callback never hears of an interrupted request.
                    return new SdsResponse(SdsResponseCode.CANCELLATION);
                }
                catch (IOException ioEx) {
                    // Transport failures are reported to the callback as
                    // NETWORK_COMMUNICATION_ERROR, unlike cancellation.
                    return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                }
            }

            @Override
            protected void onPostExecute(SdsResponse response) {
                // Runs on the main thread, so the stores and the callback below happen there.
                if (response.wasSuccessful()) {
                    Log.d(LOG_TAG, "EULA approval was successful.");
                    UserAccount userAccount = (UserAccount)response.getData();

                    // Update user data and store it.
                    UserData userData = new UserData(userAccount.id,
                            userAccount.firstName,
                            userAccount.lastName,
                            userAccount.email,
                            userAccount.needsToAcceptEULA != null ? userAccount.needsToAcceptEULA : false,
                            userAccount.needsToChangeUserName != null ? userAccount.needsToChangeUserName : false,
                            userAccount.needsToChangePassword != null ? userAccount.needsToChangePassword : false,
                            userAccount.isEncryptionEnabled != null ? userAccount.isEncryptionEnabled : false);
                    // Any of the four Boolean flags the server leaves null is stored as false. For
                    // example, needsToAcceptEULA = null with isEncryptionEnabled = true gives
                    // false and true.
                    mApplication.storeUserData(userData);

                    // The callback fires only after the user data is stored, so a listener reading
                    // it sees the updated flags.
                    notifyEulaAccepted(SdsResponseCode.SUCCESS);
                } else if (response.wasCanceled()) {
                    Log.d(LOG_TAG, "Eula approval was canceled.");
                } else {
                    Log.d(LOG_TAG, "Eula approval failed: Error " + response.getCode().name() + ".");
                    // Failures pass the parsed error code straight through to the callback.
                    notifyEulaAccepted(response.getCode());
                }
            }
        }.execute();
    }

    /**
     * The new name is handed over through execute and read back as newUserNames[0], not captured
     * from the parameter.
     */
    public void changeUserName(final String newUserName) {
        new AsyncTask<String, Void, SdsResponse>() {
            @Override
            protected SdsResponse doInBackground(String... newUserNames) {
                SdsService sdsService = mApplication.getSdsService();
                String currentAuthToken = mApplication.getCurrentAuthToken();

                // Prepare REST call "updateUserAccount".
                UpdateUserAccountRequest updateRequest = new UpdateUserAccountRequest();
                // Only the login field is set, so this request changes the user name and nothing
                // else.
                updateRequest.login = newUserNames[0];

                // Start REST call "updateUserAccount".
                Call<UserAccount> updateCall = sdsService.updateUserAccount(currentAuthToken, updateRequest);
                try {
                    Response<UserAccount> updateResponse = HttpUtils.executeHttpRequest(LOG_TAG, updateCall);
                    if (updateResponse.isSuccessful()) {
                        UserAccount userAccount = updateResponse.body();
                        return new SdsResponse(SdsResponseCode.SUCCESS, userAccount);
                    } else {
                        // A refused name comes back as whatever code parseUserAccountError derives
                        // from the error response.
                        SdsResponseCode responseCode = SdsErrorParser.parseUserAccountError(updateResponse);
                        return new SdsResponse(responseCode);
                    }
                }
                catch (InterruptedException intEx) {
                    return new SdsResponse(SdsResponseCode.CANCELLATION);
                }
                catch (IOException ioEx) {
                    return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                }
            }

            @Override
            protected void onPostExecute(SdsResponse response) {
                if (response.wasSuccessful()) {
                    Log.d(LOG_TAG, "User name change was successful.");
                    UserAccount userAccount = (UserAccount)response.getData();

                    // Update user data and store it.
                    UserData userData = new UserData(userAccount.id,
                            userAccount.firstName,
                            userAccount.lastName,
                            userAccount.email,
                            (userAccount.needsToAcceptEULA != null) && userAccount.needsToAcceptEULA,
                            (userAccount.needsToChangeUserName != null) && userAccount.needsToChangeUserName,
                            (userAccount.needsToChangePassword != null) && userAccount.needsToChangePassword,
                            (userAccount.isEncryptionEnabled != null) && userAccount.isEncryptionEnabled);
                    // The null-safe && form gives the same result as the ternaries in acceptEula:
                    // null or false become false, and only true stays true.
                    mApplication.storeUserData(userData);

                    // Update auth data and store it.
                    AuthData oldAuthData = mApplication.getAuthData();
                    // The user name comes from the server's returned account, not from the
                    // requested newUserName. The password and language are kept. The third
                    // argument is the same fixed literal that the password change also passes.
                    AuthData newAuthData = new AuthData(userAccount.login,
                            oldAuthData.getPassword(),
                            "sql",
                            oldAuthData.getLanguage());
                    // User data is stored before auth data, and both are stored before the
                    // callback fires.
                    mApplication.storeAuthData(newAuthData);

                    notifyUserNameChanged(SdsResponseCode.SUCCESS);
                } else if (response.wasCanceled()) {
                    Log.d(LOG_TAG, "User name change was canceled.");
                } else {
                    Log.d(LOG_TAG, "User name change failed: Error " + response.getCode().name() + ".");
                    notifyUserNameChanged(response.getCode());
                }
            }
        }.execute(newUserName);
    }

    /**
     * The old password is not passed in. It is taken from the stored auth data when the background
     * task runs.
     */
    public void changePassword(String newPassword) {
        new AsyncTask<String, Void, SdsResponse>() {
            @Override
            protected SdsResponse doInBackground(String... newPasswords) {
                SdsService sdsService = mApplication.getSdsService();
                String currentAuthToken = mApplication.getCurrentAuthToken();
                // This needs stored auth data to exist, otherwise getPassword is called on
                // nothing.
                String currentPassword = mApplication.getAuthData().getPassword();
                String newPassword = newPasswords[0];

                // Prepare REST call "changePassword".
                ChangePasswordRequest changeRequest = new ChangePasswordRequest();
                changeRequest.oldPassword = currentPassword;
                changeRequest.newPassword = newPassword;

                // Start REST call "changePassword".
                Call<Void> changeCall = sdsService.changePassword(currentAuthToken, changeRequest);
                try {
                    Response<Void> changeResponse = HttpUtils.executeHttpRequest(LOG_TAG, changeCall);
                    if (changeResponse.isSuccessful()) {
                        // The new password travels back as the response data, so onPostExecute can
                        // store it without capturing the method parameter.
                        return new SdsResponse(SdsResponseCode.SUCCESS, newPassword);
                    } else {
                        // Errors, including a rejected old or new password, are mapped by the same
                        // parser as the account updates.
                        SdsResponseCode responseCode = SdsErrorParser.parseUserAccountError(changeResponse);
                        return new SdsResponse(responseCode);
                    }
                }
                catch (InterruptedException intEx) {
                    return new SdsResponse(SdsResponseCode.CANCELLATION);
                }
                catch (IOException ioEx) {
                    return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                }
            }

            @Override
            protected void onPostExecute(SdsResponse response) {
                if (response.wasSuccessful()) {
                    Log.d(LOG_TAG, "Password change was successful.");
                    String newPassword = (String)response.getData();

                    // Update user data and store it.
                    UserData oldUserData = mApplication.getUserData();
                    // Every field is copied from the stored user data except
                    // needsToChangePassword, which is forced to false now that the server accepted
                    // the change.
                    UserData newUserData = new UserData(oldUserData.getId(),
                            oldUserData.getFirstName(),
                            oldUserData.getLastName(),
                            oldUserData.getEMail(),
                            oldUserData.needsToAcceptEula(),
                            oldUserData.needsToChangeUserName(),
                            false,
                            oldUserData.hasEncryptionEnabled());
                    mApplication.storeUserData(newUserData);

                    // Update auth data and store it.
                    AuthData oldAuthData = mApplication.getAuthData();
                    // Only the password is replaced. The user name and language are kept, and the
                    // third argument is the same literal as in the user name change.
                    AuthData newAuthData = new AuthData(oldAuthData.getUserName(),
                            newPassword,
                            "sql",
                            oldAuthData.getLanguage());
                    mApplication.storeAuthData(newAuthData);

                    // The callback fires after both stores, so a listener that re-authenticates
                    // finds the new password.
                    notifyPasswordChanged(SdsResponseCode.SUCCESS);
                } else if (response.wasCanceled()) {
                    Log.d(LOG_TAG, "Password change was canceled.");
                } else {
                    Log.d(LOG_TAG, "Password change failed: Error " + response.getCode().name() + ".");
                    notifyPasswordChanged(response.getCode());
                }
            }
        }.execute(newPassword);
    }

    /**
     * No auth token is sent; the request carries only the login, so this can run before anyone is
     * signed in.
     */
    public void resetPassword(String userName) {
        new AsyncTask<String, Void, SdsResponse>() {
            @Override
            protected SdsResponse doInBackground(String... userNames) {
                SdsService sdsService = mApplication.getSdsService();

                // Prepare REST call "resetPassword".
                ResetPasswordRequest resetRequest = new ResetPasswordRequest();
                resetRequest.login = userNames[0];

                // Start REST call "resetPassword".
                Call<Void> resetCall = sdsService.resetPassword(resetRequest);
                try {
                    Response<Void> resetResponse = HttpUtils.executeHttpRequest(LOG_TAG, resetCall);
                    if (resetResponse.isSuccessful()) {
                        return new SdsResponse(SdsResponseCode.SUCCESS);
                    } else {
                        // Reset errors go through their own parser, so their codes can differ from
                        // those of the account-update calls.
                        SdsResponseCode responseCode = SdsErrorParser.parseResetPasswordError(resetResponse);
                        return new SdsResponse(responseCode);
                    }
                }
                catch (InterruptedException intEx) {
                    return new SdsResponse(SdsResponseCode.CANCELLATION);
                }
                catch (IOException ioEx) {
                    return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                }
            }

            @Override
            protected void onPostExecute(SdsResponse response) {
                if (response.wasSuccessful()) {
                    Log.d(LOG_TAG, "Password reset was successful.");
                    // Success means the server accepted the reset request. Nothing is stored
                    // locally.
                    notifyPasswordResetSend(SdsResponseCode.SUCCESS);
                } else if (response.wasCanceled()) {
                    Log.d(LOG_TAG, "Password reset was canceled.");
                } else {
                    Log.d(LOG_TAG, "Password reset failed: Error " + response.getCode().name() + ".");
                    notifyPasswordResetSend(response.getCode());
                }
            }
        }.execute(userName);
    }

    /**
     * Unlike the other operations, all local updates here happen inside doInBackground.
     * onPostExecute only logs and notifies.
     */
    public void generateKeyPair(String cryptoPassword) {
        new AsyncTask<String, Void, SdsResponse>() {
            @Override
            protected SdsResponse doInBackground(String... cryptoPasswords) {
                String cryptoPassword = cryptoPasswords[0];
                // The key pair is generated locally before anything is sent. The crypto password
                // is used to protect the private key and never leaves the device in this request.
                CryptoWrapper crypto = CryptoWrapper.getInstance();
                UserKeyPair userKeyPair;

                // Generate the user key pair.
                try {
                    // If generation throws, the task returns before any network call, and the
                    // callback gets CRYPTO_KEY_PAIR_GENERATION_FAILED.
                    userKeyPair = crypto.generateUserKeyPair(cryptoPassword, "A");
                }
                catch (CryptoException ex) {
                    Log.e(LOG_TAG, String.format("The key pair generation failed! (%s)", ex.getMessage()));
                    return new SdsResponse(SdsResponseCode.CRYPTO_KEY_PAIR_GENERATION_FAILED);
                }

                // Prepare REST call "setUserKeyPair".
                UserKeyPairContainer userKeyPairContainer = new UserKeyPairContainer();
                // Each half of the generated pair is copied field by field, version and key, into
                // the REST container types the upload expects.
                userKeyPairContainer.privateKeyContainer = new UserPrivateKeyContainer();
                userKeyPairContainer.privateKeyContainer.version = userKeyPair.getUserPrivateKey().getVersion();
                userKeyPairContainer.privateKeyContainer.privateKey = userKeyPair.getUserPrivateKey().getPrivateKey();
                userKeyPairContainer.publicKeyContainer = new UserPublicKeyContainer();
                userKeyPairContainer.publicKeyContainer.version = userKeyPair.getUserPublicKey().getVersion();
                userKeyPairContainer.publicKeyContainer.publicKey = userKeyPair.getUserPublicKey().getPublicKey();

                SdsService sdsService = mApplication.getSdsService();
                String currentAuthToken = mApplication.getCurrentAuthToken();

                // Start REST call "setUserKeyPair".
                Call<Void> createCall = sdsService.setUserKeyPair(currentAuthToken, userKeyPairContainer);
                try {
                    Response<Void> createResponse = HttpUtils.executeHttpRequest(LOG_TAG, createCall);
                    // The password and the encryption flag are stored only after the server
                    // accepted the pair. On an error or an interruption nothing changes locally.
                    if (createResponse.isSuccessful()) {
                        // Store the encryption password.
                        mApplication.storeEncryptionPassword(cryptoPassword);

                        // Update user data and store it.
                        UserData oldUserData = mApplication.getUserData();
                        // All stored fields are copied except the last flag, which is set to true
                        // to mark encryption as enabled.
                        UserData newUserData = new UserData(oldUserData.getId(),
                                oldUserData.getFirstName(),
                                oldUserData.getLastName(),
                                oldUserData.getEMail(),
                                oldUserData.needsToAcceptEula(),
                                oldUserData.needsToChangeUserName(),
                                oldUserData.needsToChangePassword(),
                                true);
                        mApplication.storeUserData(newUserData);

                        return new SdsResponse(SdsResponseCode.SUCCESS);
                    } else {
                        // Upload errors have their own parser, separate from the user-account one.
                        SdsResponseCode responseCode = SdsErrorParser.parseCreateUserKeyPairError(createResponse);
                        return new SdsResponse(responseCode);
                    }
                }
                catch (InterruptedException intEx) {
                    return new SdsResponse(SdsResponseCode.CANCELLATION);
                }
                catch (IOException ioEx) {
                    return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                }
            }

            @Override
            protected void onPostExecute(SdsResponse response) {
                if (response.wasSuccessful()) {
                    Log.d(LOG_TAG, "Key pair generation was successful.");
                    notifyKeyPairGenerated(SdsResponseCode.SUCCESS);
                } else if (response.wasCanceled()) {
                    Log.d(LOG_TAG, "Key pair generation was canceled.");
                } else {
                    Log.d(LOG_TAG, "Key pair generation failed: Error " + response.getCode().name() + ".");
                    notifyKeyPairGenerated(response.getCode());
                }
            }
        }.execute(cryptoPassword);
    }

    /**
     * Downloads the key pair stored on the server and checks the given crypto password against it.
     * The password is kept locally only if the check passes.
     */
    public void checkKeyPair(String cryptoPassword) {
        new AsyncTask<String, Void, SdsResponse>() {
            @Override
            protected SdsResponse doInBackground(String... cryptoPasswords) {
                String cryptoPassword = cryptoPasswords[0];
                SdsService sdsService = mApplication.getSdsService();
                String currentAuthToken = mApplication.getCurrentAuthToken();

                // Start REST call "getUserKeyPair".
                Call<UserKeyPairContainer> keyPairCall = sdsService.getUserKeyPair(currentAuthToken);
                try {
                    Response<UserKeyPairContainer> keyPairResponse = HttpUtils.executeHttpRequest(LOG_TAG, keyPairCall);
                    if (keyPairResponse.isSuccessful()) {
                        // The body is used as is, with both containers read, so a successful
                        // response must carry both the private and the public key container.
                        UserKeyPairContainer userKeyPairContainer = keyPairResponse.body();
                        UserPrivateKey userPrivateKey = new UserPrivateKey();
                        // The REST containers are rebuilt into the crypto model types, version and
                        // key for each half, because checkUserKeyPair takes a UserKeyPair.
                        userPrivateKey.setVersion(userKeyPairContainer.privateKeyContainer.version);
                        userPrivateKey.setPrivateKey(userKeyPairContainer.privateKeyContainer.privateKey);
                        UserPublicKey userPublicKey = new UserPublicKey();
                        userPublicKey.setVersion(userKeyPairContainer.publicKeyContainer.version);
                        userPublicKey.setPublicKey(userKeyPairContainer.publicKeyContainer.publicKey);
                        UserKeyPair userKeyPair = new UserKeyPair();
                        userKeyPair.setUserPrivateKey(userPrivateKey);
                        userKeyPair.setUserPublicKey(userPublicKey);

                        // Validate the user key pair.
                        CryptoWrapper crypto = CryptoWrapper.getInstance();

                        // A false result is not a transport error. It becomes
                        // CRYPTO_PASSWORD_INVALID and reaches the callback like any other failure.
                        if (crypto.checkUserKeyPair(userKeyPair, cryptoPassword)) {
                            // Store the encryption password.
                            mApplication.storeEncryptionPassword(cryptoPassword);

                            return new SdsResponse(SdsResponseCode.SUCCESS);
                        } else {
                            return new SdsResponse(SdsResponseCode.CRYPTO_PASSWORD_INVALID);
                        }
                    } else {
                        // Query errors, including a missing key pair, are mapped by the key-pair
                        // query parser.
                        SdsResponseCode responseCode = SdsErrorParser.parseUserKeyPairQueryError(keyPairResponse);
                        return new SdsResponse(responseCode);
                    }
                }
                catch (InterruptedException intEx) {
                    return new SdsResponse(SdsResponseCode.CANCELLATION);
                }
                catch (IOException ioEx) {
                    return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                }
            }

            @Override
            protected void onPostExecute(SdsResponse response) {
                if (response.wasSuccessful()) {
                    Log.d(LOG_TAG, "Key pair check was successful.");
                    notifyKeyPairChecked(SdsResponseCode.SUCCESS);
                } else if (response.wasCanceled()) {
                    Log.d(LOG_TAG, "Key pair check was canceled.");
                } else {
                    Log.d(LOG_TAG, "Key pair check failed: Error " + response.getCode().name() + ".");
                    notifyKeyPairChecked(response.getCode());
                }
            }
        }.execute(cryptoPassword);
    }

    /**
     * Delivers to the callback when one is attached and clears any older parked EULA result.
     * Otherwise it parks this code for setCallback to replay. Called from onPostExecute and from
     * setCallback.
     */
    private void notifyEulaAccepted(SdsResponseCode responseCode) {
        if (mCallback != null) {
            mCallback.onEulaAccepted(responseCode);
            mLastEulaAcceptResult = null;
        }
        else {
            mLastEulaAcceptResult = responseCode;
        }
    }

    /**
     * Same deliver-or-park rule as notifyEulaAccepted, for user name results.
     */
    private void notifyUserNameChanged(SdsResponseCode responseCode) {
        if (mCallback != null) {
            mCallback.onUserNameChanged(responseCode);
            mLastUserNameChangeResult = null;
        }
        else {
            mLastUserNameChangeResult = responseCode;
        }
    }

    /**
     * Same deliver-or-park rule, for password change results.
     */
    private void notifyPasswordChanged(SdsResponseCode responseCode) {
        if (mCallback != null) {
            mCallback.onPasswordChanged(responseCode);
            mLastPasswordChangeResult = null;
        }
        else {
            mLastPasswordChangeResult = responseCode;
        }
    }

    /**
     * Same deliver-or-park rule, for password reset results.
     */
    private void notifyPasswordResetSend(SdsResponseCode responseCode) {
        if (mCallback != null) {
            mCallback.onPasswordResetSend(responseCode);
            mLastPasswordResetResult = null;
        }
        else {
            mLastPasswordResetResult = responseCode;
        }
    }

    /**
     * Same deliver-or-park rule, for key pair generation results.
     */
    private void notifyKeyPairGenerated(SdsResponseCode responseCode) {
        if (mCallback != null) {
            mCallback.onKeyPairGenerated(responseCode);
            mLastKeyPairGenerateResult = null;
        }
        else {
            mLastKeyPairGenerateResult = responseCode;
        }
    }

    /**
     * Same deliver-or-park rule, for key pair check results.
     */
    private void notifyKeyPairChecked(SdsResponseCode responseCode) {
        if (mCallback != null) {
            mCallback.onKeyPairChecked(responseCode);
            mLastKeyPairCheckResult = null;
        }
        else {
            mLastKeyPairCheckResult = responseCode;
        }
    }


    /**
     * Gives bound clients a direct reference to this service instance, so they can call
     * setCallback and the operations as plain methods.
     */
    public class UserAccountServiceBinder extends Binder {
        public UserAccountService getService() {
            return UserAccountService.this;
        }
    }

    /**
     * Interface for callbacks by this class.
     */
    public interface Callback {

        /**
         * Each method gets SUCCESS or a failure code for one operation. Canceled requests are
         * never reported. Calls come from onPostExecute on the main thread, or from setCallback on
         * the thread that calls it.
         */
        void onEulaAccepted(SdsResponseCode responseCode);

        /**
         * On SUCCESS both the stored user data and the stored auth data already hold the new name.
         */
        void onUserNameChanged(SdsResponseCode responseCode);

        /**
         * On SUCCESS the stored password is already the new one, and the password-change flag is
         * already cleared.
         */
        void onPasswordChanged(SdsResponseCode responseCode);

        /**
         * Reports whether the server accepted the reset request for the given login.
         */
        void onPasswordResetSend(SdsResponseCode responseCode);

        /**
         * On SUCCESS the encryption password is already stored and encryption is marked enabled.
         */
        void onKeyPairGenerated(SdsResponseCode responseCode);

        /**
         * CRYPTO_PASSWORD_INVALID here means the server's key pair was fetched but the password
         * did not pass the check.
         */
        void onKeyPairChecked(SdsResponseCode responseCode);
    }

}
