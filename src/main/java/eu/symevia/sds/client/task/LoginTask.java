/*
 * Logs in with a user name, password, auth method and language, uses the returned token to load
 * the user account and the system configuration, and then on the UI thread persists credentials,
 * token, user and refreshed server flags before notifying the callback. doInBackground chains
 * three requests, each made only after the previous one succeeded. The results, preceded by the
 * input AuthData, travel to onPostExecute in a four-element Object array read back by index. Every
 * request goes through HttpUtils.executeHttpRequest, so an interruption at any step yields
 * CANCELLATION, which onPostExecute only logs.
 */
package eu.symevia.sds.client.task;

import android.os.AsyncTask;
import android.util.Log;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.model.AuthData;
import eu.symevia.sds.client.model.ServerData;
import eu.symevia.sds.client.model.TokenData;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.client.util.ObjectUtils;
import eu.symevia.sds.client.util.StringUtils;
import eu.symevia.sds.rest.SdsResponse;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.AuthToken;
import eu.symevia.sds.rest.model.KeyValueEntry;
import eu.symevia.sds.rest.model.LoginRequest;
import eu.symevia.sds.rest.model.SystemConfigList;
import eu.symevia.sds.rest.model.UserAccount;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class LoginTask extends AsyncTask<AuthData, Void, SdsResponse> {

    private static final String LOG_TAG = LoginTask.class.getSimpleName();

    /**
     * Fixed at construction from the application's default service, so the target server is
     * whatever is configured at that time.
     */
    private final SdsService mService;
    private final SdsApplication mApplication;

    private Callback mCallback;

    /**
     * onFailure receives the error code; nothing is called for a cancellation.
     */
    public interface Callback {
        void onSuccess();
        void onFailure(SdsResponseCode errorCode);
    }

    public LoginTask(SdsApplication application) {
        mApplication = application;
        mService = mApplication.getSdsService();
    }

    /**
     * Registers the given callback instance to receive the task status.
     *
     * @param callback The listener
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected SdsResponse doInBackground(AuthData... params) {
        SdsResponse response;

        // Only the first AuthData is used; executing with none throws
        // ArrayIndexOutOfBoundsException.
        AuthData authData = params[0];

        // The request body carries the four credential fields copied from AuthData.
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.login = authData.getUserName();
        loginRequest.password = authData.getPassword();
        loginRequest.authType = authData.getAuthMethod();
        loginRequest.language = authData.getLanguage();

        // Create the login call
        Call<AuthToken> loginCall = mService.login(loginRequest);

        Response<AuthToken> loginResponse;

        try {
            loginResponse = HttpUtils.executeHttpRequest(LOG_TAG, loginCall);
        } catch (InterruptedException e) {
            return new SdsResponse(SdsResponseCode.CANCELLATION);
        } catch (IOException e) {
            return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        if (!loginResponse.isSuccessful()) {
            // Login failures use the login-specific error parser; the two later steps use the
            // standard one.
            response = new SdsResponse(SdsErrorParser.parseLoginError(loginResponse));
        } else {
            AuthToken authToken = loginResponse.body();
            // The raw token is sent as is, with no "Bearer " prefix as the OAuth task adds, to
            // both later requests.
            String token = authToken.token;

            // Get the user account data

            Call<UserAccount> userAccountCall = mService.getUserAccount(token);

            Response<UserAccount> userAccountResponse;

            try {
                userAccountResponse = HttpUtils.executeHttpRequest(LOG_TAG, userAccountCall);
            } catch (InterruptedException e) {
                return new SdsResponse(SdsResponseCode.CANCELLATION);
            } catch (IOException e) {
                return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            }

            if (!userAccountResponse.isSuccessful()) {
                response = new SdsResponse(SdsErrorParser.parseStandardError(userAccountResponse));
            } else {
                UserAccount userAccount = userAccountResponse.body();

                // Get the system configuration

                Call<SystemConfigList> systemConfigCall = mService.getSystemConfig(token);

                Response<SystemConfigList> systemConfigResponse;

                try {
                    systemConfigResponse = HttpUtils.executeHttpRequest(LOG_TAG, systemConfigCall);
                } catch (InterruptedException e) {
                    return new SdsResponse(SdsResponseCode.CANCELLATION);
                } catch (IOException e) {
                    return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
                }

                if (!systemConfigResponse.isSuccessful()) {
                    response = new SdsResponse(SdsErrorParser.parseStandardError(systemConfigResponse));
                } else {
                    SystemConfigList systemConfigList = systemConfigResponse.body();

                    // authData goes first so that onPostExecute can store it; indices 0 to 3 must
                    // match the casts there.
                    Object[] data = {authData, authToken, userAccount, systemConfigList};

                    response = new SdsResponse(SdsResponseCode.AUTH_TOKEN_CREATED, data);
                }
            }
        }

        return response;
    }

    @Override
    protected void onPostExecute(SdsResponse response) {
        if (response.wasSuccessful()) {
            Log.d(LOG_TAG, "Authentication was successful.");

            Object[] data = (Object[]) response.getData();

            AuthData authData = (AuthData) data[0];
            AuthToken authToken = (AuthToken) data[1];
            UserAccount userAccount = (UserAccount) data[2];
            // A wrong order in the array would throw ClassCastException here.
            SystemConfigList systemConfigList = (SystemConfigList) data[3];

            boolean isWeakPasswordAllowed = false;
            boolean isEulaActive = false;

            // For example, entries eula_active=x followed by eula_active=y leave only
            // StringUtils.isTrue(y) in isEulaActive; absent keys keep false.
            for (KeyValueEntry item : systemConfigList.items) {
                if (ObjectUtils.equals(item.key, "allow_system_global_weak_password")) {
                    isWeakPasswordAllowed = StringUtils.isTrue(item.value);
                } else if (ObjectUtils.equals(item.key, "eula_active")) {
                    isEulaActive = StringUtils.isTrue(item.value);
                }
            }

            // Create and store the necessary data

            mApplication.storeAuthData(authData);

            // This TokenData is built from the single login token, without a refresh token.
            TokenData tokenData = new TokenData(authToken.token);
            mApplication.storeTokenData(tokenData);

            // Null boxed flags on the account are stored as false.
            UserData userData = new UserData(userAccount.id, userAccount.firstName, userAccount.lastName, userAccount.email,
                    (userAccount.needsToAcceptEULA != null) && userAccount.needsToAcceptEULA,
                    (userAccount.needsToChangeUserName != null) && userAccount.needsToChangeUserName,
                    (userAccount.needsToChangePassword != null) && userAccount.needsToChangePassword,
                    (userAccount.isEncryptionEnabled != null) && userAccount.isEncryptionEnabled);
            mApplication.storeUserData(userData);

            ServerData oldServerData = mApplication.getServerData();

            // Reuses the stored version and auth methods, so getServerData() must already return
            // data for this server.
            ServerData updatedServerData = new ServerData(oldServerData.getVersion(), oldServerData.getAuthMethods(),
                    isWeakPasswordAllowed, isEulaActive);
            mApplication.storeServerData(updatedServerData);

            if (mCallback != null) {
                mCallback.onSuccess();
            }
        } else if (response.wasCanceled()) {
            Log.d(LOG_TAG, "Authentication was canceled.");
        } else {
            // Unlike the OAuth task, failures here are logged at error level.
            Log.e(LOG_TAG, "Authentication failed: Error " + response.getCode().name() + ".");

            if (mCallback != null) {
                mCallback.onFailure(response.getCode());
            }
        }
    }

}
