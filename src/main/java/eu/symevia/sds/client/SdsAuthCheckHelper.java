/*
 * Refreshes authentication for the non-OAuth setup. It checks the current access token and, when
 * the server rejects it as unauthorized, logs in again with the stored credentials. The caller
 * gets the original check result if the token was not rejected. Otherwise it gets the login
 * outcome, which is replaced by the second check's failure when the new token does not verify.
 */
package eu.symevia.sds.client;

import eu.symevia.sds.client.model.AuthData;
import eu.symevia.sds.client.model.TokenData;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.rest.SdsResponse;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.model.AuthToken;
import eu.symevia.sds.rest.model.LoginRequest;
import eu.symevia.sds.rest.parser.SdsErrorParser;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements the auth token refresh of {@link AuthCheckHelper}.
 */
public class SdsAuthCheckHelper extends AuthCheckHelper {

    private static final String LOG_TAG = SdsAuthCheckHelper.class.getSimpleName();

    public SdsAuthCheckHelper(SdsApplication application) {
        super(application);
    }

    @Override
    protected SdsResponse refreshAuthToken(final TokenData tokenData) {
        final String accessToken = tokenData.getAccessToken();
        SdsResponse response = checkAuthToken(accessToken);

        // If the auth token is unauthorized, try to log in again with stored credentials.
        SdsResponse loginResponse;
        // Any other code, success or a different error, is passed back as is with no login
        // attempt.
        if (response.getCode() != SdsResponseCode.AUTH_UNAUTHORIZED) {
            loginResponse = response;
        } else {
            loginResponse = tryAutoLogin();
            if (loginResponse.wasSuccessful()) {
                // Make sure the logged in auth token is valid.
                TokenData gotTokenData = (TokenData) loginResponse.getData();
                final String gotAuthToken = gotTokenData.getAccessToken();
                // The new token is checked once more; a failed check replaces the login result,
                // otherwise the login response carrying the new TokenData is returned.
                response = checkAuthToken(gotAuthToken);
                if (!response.wasSuccessful()) {
                    loginResponse = response;
                }
            }
        }

        return loginResponse;
    }

    private SdsResponse tryAutoLogin() {
        AuthData authData = mApplication.getAuthData();

        SdsResponse response;
        // Without stored credentials no request is sent, and an unknown auth error is returned.
        if (authData == null) {
            response = new SdsResponse(SdsResponseCode.AUTH_UNKNOWN_ERROR);
        } else {
            LoginRequest loginRequest = new LoginRequest();
            loginRequest.login = authData.getUserName();
            loginRequest.password = authData.getPassword();
            loginRequest.authType = authData.getAuthMethod();
            loginRequest.language = authData.getLanguage();

            Call<AuthToken> call = mService.login(loginRequest);

            Response<AuthToken> httpResponse;
            try {
                httpResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);
            } catch (InterruptedException e) {
                return new SdsResponse(SdsResponseCode.CANCELLATION);
            } catch (IOException e) {
                return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
            }

            if (!httpResponse.isSuccessful()) {
                response = new SdsResponse(
                        SdsErrorParser.parseLoginError(httpResponse));
            } else {
                // The TokenData is built from the token in the login body alone.
                TokenData tokenData = new TokenData(httpResponse.body().token);
                response = new SdsResponse(SdsResponseCode.AUTH_TOKEN_CREATED, tokenData);
            }
        }

        return response;
    }
}
