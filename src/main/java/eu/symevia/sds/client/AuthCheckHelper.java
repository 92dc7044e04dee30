/*
 * Checks the stored login again from time to time and keeps the application's cached token, auth,
 * user and encryption-password state in step with the server. refreshAuthentication is the entry
 * point: it asks the subclass for a verdict through refreshAuthToken, then stores or clears
 * tokens, then broadcasts EVENT_AUTH_SUCCESS or EVENT_AUTH_FAILED, and on success reloads the user
 * account and key pair. mService is fetched from the application at the start of each check.
 * checkAuthToken and updateData rely on it, so they only work once refreshAuthentication has set
 * it.
 */
package eu.symevia.sds.client;

import android.content.Intent;
import android.util.Log;

import eu.symevia.sds.client.model.TokenData;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.crypto.CryptoWrapper;
import eu.symevia.sds.crypto.model.UserKeyPair;
import eu.symevia.sds.crypto.model.UserPrivateKey;
import eu.symevia.sds.crypto.model.UserPublicKey;
import eu.symevia.sds.rest.HttpStatus;
import eu.symevia.sds.rest.SdsResponse;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.UserAccount;
import eu.symevia.sds.rest.model.UserKeyPairContainer;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import retrofit2.Call;
import retrofit2.Response;

public abstract class AuthCheckHelper {
    private static final String LOG_TAG = AuthCheckHelper.class.getSimpleName();

    private static final long AUTH_CHECK_INTERVAL = SdsConstants.MINUTE;
    public static final String EVENT_AUTH_SUCCESS = "de.m.net.event.AUTH_SUCCESS";
    public static final String EVENT_AUTH_FAILED = "de.m.net.event.AUTH_FAILED";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    protected final SdsApplication mApplication;
    protected SdsService mService;
    /**
     * Time in milliseconds of the last successful check. Because it starts at 0, the first call
     * always runs a check. It is advanced only on success, so after a failure the next call checks
     * again right away.
     */
    private long mAuthTokenRefreshTime = 0;


    public AuthCheckHelper(SdsApplication application) {
        mApplication = application;
    }


    public void refreshAuthentication(TokenData tokenData) {
        // Skips the whole check, including the broadcast, while less than one AUTH_CHECK_INTERVAL
        // has passed since the last success.
        if (mAuthTokenRefreshTime + AUTH_CHECK_INTERVAL <= System.currentTimeMillis()) {
            mService = mApplication.getSdsService();

            Log.d(LOG_TAG, "Trying to refresh auth token.");

            // A null tokenData does nothing: there is no broadcast and the refresh time stays
            // unchanged.
            if (tokenData != null) {
                SdsResponse response = refreshAuthToken(tokenData);

                SdsResponseCode code = response.getCode();

                if (code == SdsResponseCode.AUTH_TOKEN_STILL_VALID) {
                    Log.d(LOG_TAG, "Auth token was still valid.");
                } else if (code == SdsResponseCode.AUTH_TOKEN_CREATED) {
                    Log.d(LOG_TAG, "A new auth token was created.");
                } else if (code.isError()) {
                    Log.e(LOG_TAG, String.format("Authentication check failed! (Error %s)", code.name()));
                }

                // updateData reads the auth token back from the application, and it runs only
                // after updateAuthToken has stored any newly created token.
                updateAuthToken(response);
                notifyAuthToken(response);

                if (response.wasSuccessful()) {
                    updateRefreshTime();
                }

                if (response.wasSuccessful()) {
                    updateData();
                }
            }
        }
    }

    private void updateRefreshTime() {
        mAuthTokenRefreshTime = System.currentTimeMillis();
    }

    /**
     * Subclasses return the verdict for the given tokens. A result of AUTH_TOKEN_CREATED must
     * carry TokenData as its data, because updateAuthToken casts it.
     */
    protected abstract SdsResponse refreshAuthToken(TokenData tokenData);

    /**
     * Maps the check-login call onto response codes. Any 2xx status gives AUTH_TOKEN_STILL_VALID.
     * A 412 is parsed into a specific error. Every other HTTP status becomes AUTH_UNAUTHORIZED.
     * Transport failures become their own codes.
     */
    protected SdsResponse checkAuthToken(String authToken) {
        Call<Void> call = mService.checkLogin(authToken);

        final SdsResponse response;

        try {
            Response<Void> networkResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);

            if (networkResponse.isSuccessful()) {
                response = new SdsResponse(SdsResponseCode.AUTH_TOKEN_STILL_VALID);
            } else if (networkResponse.code() == HttpStatus.PRECONDITION_FAILED.value()) {
                response = new SdsResponse(SdsErrorParser.parseStandardError(networkResponse));
            } else {
                response = new SdsResponse(SdsResponseCode.AUTH_UNAUTHORIZED);
            }
        } catch (InterruptedException e) {
            return new SdsResponse(SdsResponseCode.CANCELLATION);
        } catch (SSLHandshakeException e) {
            return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_INSECURE);
        } catch (IOException e) {
            return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        return response;
    }

    private void updateAuthToken(SdsResponse response) {
        SdsResponseCode code = response.getCode();

        // Only errors that reject the credentials themselves wipe the stored auth and token data.
        // Network, insecure-connection and cancellation errors keep them, so a later check can try
        // again with the same tokens.
        if (code == SdsResponseCode.AUTH_TOKEN_CREATED) {
            TokenData tokenData = (TokenData) response.getData();
            mApplication.storeTokenData(tokenData);
        } else if (code.isError() && code != SdsResponseCode.NETWORK_COMMUNICATION_ERROR
                && code != SdsResponseCode.NETWORK_COMMUNICATION_INSECURE
                && code != SdsResponseCode.CANCELLATION) {
            mApplication.removeAuthData();
            mApplication.removeTokenData();
        }
    }

    private void notifyAuthToken(SdsResponse response) {
        SdsResponseCode code = response.getCode();

        Intent intent;
        // A code for which isSuccess is false is broadcast as a failure, with the code's number
        // under EXTRA_ERROR_CODE.
        if (code.isSuccess()) {
            intent = new Intent(EVENT_AUTH_SUCCESS);
        } else {
            intent = new Intent(EVENT_AUTH_FAILED).putExtra(EXTRA_ERROR_CODE, code.getNumber());
        }

        mApplication.sendBroadcast(intent);
    }

    /**
     * Reloads the user account first and the key pair second. A network failure or interruption on
     * the first request returns before the key pair is fetched. A non-2xx account response only
     * skips the user-data update, and the method goes on to the key pair.
     */
    private void updateData() {
        String authToken = mApplication.getAuthToken();

        Call<UserAccount> userCall = mService.getUserAccount(authToken);
        Response<UserAccount> userResponse;
        try {
            userResponse = HttpUtils.executeHttpRequest(LOG_TAG, userCall);

            if (userResponse.isSuccessful()) {
                UserAccount userAccount = userResponse.body();
                updateUserData(userAccount);
            }
        } catch (InterruptedException | IOException e) {
            return;
        }

        Call<UserKeyPairContainer> keyPairCall = mService.getUserKeyPair(authToken);
        Response<UserKeyPairContainer> keyPairResponse;
        try {
            keyPairResponse = HttpUtils.executeHttpRequest(LOG_TAG, keyPairCall);

            // For a 404, Retrofit's body() is null, so updateEncryptionPassword sees no key pair
            // and drops the stored password.
            if (keyPairResponse.isSuccessful() || keyPairResponse.code() == HttpStatus.NOT_FOUND.value()) {
                UserKeyPairContainer userKeyPairContainer = keyPairResponse.body();
                updateEncryptionPassword(userKeyPairContainer);
            }
        } catch (InterruptedException | IOException e) {
            return;
        }
    }

    private void updateUserData(UserAccount userAccount) {
        // The server's flags may be null, and each null flag is stored as false.
        UserData userData = new UserData(
                userAccount.id,
                userAccount.firstName,
                userAccount.lastName,
                userAccount.email,
                userAccount.needsToAcceptEULA != null && userAccount.needsToAcceptEULA,
                userAccount.needsToChangeUserName != null && userAccount.needsToChangeUserName,
                userAccount.needsToChangePassword != null && userAccount.needsToChangePassword,
                userAccount.isEncryptionEnabled != null && userAccount.isEncryptionEnabled
        );
        mApplication.storeUserData(userData);
    }

    private void updateEncryptionPassword(UserKeyPairContainer userKeyPairContainer) {
        String password = mApplication.getEncryptionPassword();

        // Nothing is checked when no password is stored. The password is kept only if
        // CryptoWrapper confirms it against the server's key pair, and a missing key pair counts
        // as invalid.
        if (password != null) {
            boolean isValid = false;

            if (userKeyPairContainer != null) {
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
                isValid = cryptoWrapper.checkUserKeyPair(userKeyPair, password);
            }

            if (!isValid) {
                Log.i(LOG_TAG, "Encryption password is invalid. Password is removed.");
                mApplication.removeEncryptionPassword();
            }
        }
    }

}
