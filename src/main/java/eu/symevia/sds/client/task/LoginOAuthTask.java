/*
 * Exchanges an OAuth authorization code for a token, uses that token to load the user account and
 * the system configuration, and then on the UI thread stores token, user and updated server data
 * before notifying the callback. doInBackground chains three requests, and each one runs only if
 * the previous one returned a 2xx status. The three results travel to onPostExecute in an Object
 * array in the fixed order token, account, configuration, and are read back by index. An
 * interruption in the later requests yields CANCELLATION, which onPostExecute only logs without
 * calling the callback. onPostExecute reads the ServerData stored earlier, such as by
 * FetchServerDataTask, and keeps its version and auth methods.
 */
package eu.symevia.sds.client.task;

import android.os.AsyncTask;
import android.util.Log;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.model.ServerData;
import eu.symevia.sds.client.model.TokenData;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.client.util.ObjectUtils;
import eu.symevia.sds.client.util.StringUtils;
import eu.symevia.sds.rest.SdsResponse;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.SdsService;
import eu.symevia.sds.rest.model.KeyValueEntry;
import eu.symevia.sds.rest.model.OAuthToken;
import eu.symevia.sds.rest.model.SystemConfigList;
import eu.symevia.sds.rest.model.UserAccount;
import eu.symevia.sds.rest.parser.OAuthErrorParser;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.IOException;

import okhttp3.Credentials;

import retrofit2.Call;
import retrofit2.Response;

public class LoginOAuthTask extends AsyncTask<String, Void, SdsResponse> {

    private static final String LOG_TAG = LoginTask.class.getSimpleName();

    /**
     * Taken once in the constructor from the application's default service, so the server must be
     * configured before the task is created.
     */
    private final SdsService mService;
    private final SdsApplication mApplication;

    private Callback mCallback;

    public interface Callback {
        void onSuccess();
        void onFailure(SdsResponseCode errorCode);
    }

    public LoginOAuthTask(SdsApplication application) {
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
    protected SdsResponse doInBackground(String... params) {
        SdsResponse response;

        // The single parameter is the authorization code returned by the OAuth authorization step.
        String oauthCode = params[0];

        // Grant type, client id and client secret come from string resources. Any grant type other
        // than "authorization_code" makes the task return at once, with no network call.
        String oauthGrantType = mApplication.getResources().getString(R.string.oauth_grant_type);
        String oauthClientId = mApplication.getResources().getString(R.string.oauth_client_id);
        String oauthClientSecret = mApplication.getResources().getString(R.string.oauth_client_secret);

        // Check if grant type is supported
        if (!ObjectUtils.equals(oauthGrantType, "authorization_code"))
            return new SdsResponse(SdsResponseCode.OAUTH_GRANT_TYPE_NOT_SUPPORTED);

        // Get the OAuth token

        String credential = Credentials.basic(oauthClientId, oauthClientSecret);

        // Credentials.basic encodes the client id and secret as an HTTP Basic header value ("Basic
        // " plus Base64 of "id:secret"), and the grant type is sent as a literal.
        Call<OAuthToken> tokenCall = mService.getOAuthToken(
                credential, // Authorization
                "authorization_code", // Grant type
                oauthCode // Code
        );

        Response<OAuthToken> tokenResponse;

        try {
            tokenResponse = tokenCall.execute();
        } catch (IOException e) {
            // This request uses Call.execute directly, so it has no cancellation path; every
            // IOException becomes a network error.
            return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        if (!tokenResponse.isSuccessful()) {
            // A token failure is decoded by the OAuth error parser, while the two later requests
            // use the standard parser.
            response = new SdsResponse(OAuthErrorParser.parseOAuthCompleteError(tokenResponse));
        } else {
            OAuthToken oAuthToken = tokenResponse.body();
            // The same "Bearer " header value authorizes both following requests.
            String authToken = "Bearer " + oAuthToken.accessToken;

            // Get the user account data

            Call<UserAccount> userAccountCall = mService.getUserAccount(authToken);

            Response<UserAccount> userAccountResponse;

            try {
                // Unlike the token request, these go through HttpUtils.executeHttpRequest, whose
                // InterruptedException is mapped to CANCELLATION.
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

                Call<SystemConfigList> systemConfigCall = mService.getSystemConfig(authToken);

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

                    // Order matters: onPostExecute casts data[0], data[1] and data[2] back to
                    // these three types.
                    Object[] data = {oAuthToken, userAccount, systemConfigList};

                    response = new SdsResponse(SdsResponseCode.AUTH_TOKEN_CREATED, data);
                }
            }
        }

        return response;
    }

    @Override
    protected void onPostExecute(SdsResponse response) {
        // Runs on the UI thread, so storing into the application here happens after doInBackground
        // has fully returned.
        if (response.wasSuccessful()) {
            Log.d(LOG_TAG, "Authentication was successful.");

            Object[] data = (Object[]) response.getData();

            OAuthToken oAuthToken = (OAuthToken) data[0];
            UserAccount userAccount = (UserAccount) data[1];
            SystemConfigList systemConfigList = (SystemConfigList) data[2];

            // Both flags default to false when their key is missing from the configuration. If a
            // key appears twice, the later entry wins.
            boolean isWeakPasswordAllowed = false;
            boolean isEulaActive = false;

            for (KeyValueEntry item : systemConfigList.items) {
                if (ObjectUtils.equals(item.key, "allow_system_global_weak_password")) {
                    isWeakPasswordAllowed = StringUtils.isTrue(item.value);
                } else if (ObjectUtils.equals(item.key, "eula_active")) {
                    isEulaActive = StringUtils.isTrue(item.value);
                }
            }

            // Create and store the necessary data

            TokenData tokenData = new TokenData(oAuthToken.accessToken, oAuthToken.refreshToken);
            // TokenData keeps both the access and the refresh token from the OAuth response.
            mApplication.storeTokenData(tokenData);

            // The account's flags are boxed Booleans that may be null, and null counts as false;
            // for example, needsToAcceptEULA == null gives false.
            UserData userData = new UserData(userAccount.id, userAccount.firstName, userAccount.lastName, userAccount.email,
                    (userAccount.needsToAcceptEULA != null) && userAccount.needsToAcceptEULA,
                    (userAccount.needsToChangeUserName != null) && userAccount.needsToChangeUserName,
                    (userAccount.needsToChangePassword != null) && userAccount.needsToChangePassword,
                    (userAccount.isEncryptionEnabled != null) && userAccount.isEncryptionEnabled);
            mApplication.storeUserData(userData);

            // This must be non-null: getVersion() on a missing ServerData would throw.
            ServerData oldServerData = mApplication.getServerData();

            // Keeps the version and auth methods from the stored data and replaces only the two
            // configuration flags.
            ServerData updatedServerData = new ServerData(oldServerData.getVersion(), oldServerData.getAuthMethods(),
                    isWeakPasswordAllowed, isEulaActive);
            mApplication.storeServerData(updatedServerData);

            if (mCallback != null) {
                mCallback.onSuccess();
            }
        } else if (response.wasCanceled()) {
            // On cancellation the callback is not called, so a listener gets neither onSuccess nor
            // onFailure.
            Log.d(LOG_TAG, "Authentication was canceled.");
        } else {
            Log.d(LOG_TAG, "Authentication failed: Error " + response.getCode().name() + ".");

            if (mCallback != null) {
                mCallback.onFailure(response.getCode());
            }
        }
    }

}
