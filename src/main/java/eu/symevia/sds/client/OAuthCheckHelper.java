/*
 * Supplies the OAuth token check for AuthCheckHelper. It checks the access token as a Bearer
 * value, and only when the server answers AUTH_UNAUTHORIZED does it exchange the refresh token and
 * then check the new access token. The returned response decides what the base class stores and
 * broadcasts: a confirmed refresh yields AUTH_TOKEN_CREATED carrying the new TokenData.
 */
package eu.symevia.sds.client;

import eu.symevia.sds.client.model.TokenData;
import eu.symevia.sds.client.util.HttpUtils;
import eu.symevia.sds.rest.SdsResponse;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.model.OAuthToken;
import eu.symevia.sds.rest.parser.OAuthErrorParser;

import java.io.IOException;

import okhttp3.Credentials;

import retrofit2.Call;
import retrofit2.Response;

public class OAuthCheckHelper extends AuthCheckHelper {
    private static final String LOG_TAG = OAuthCheckHelper.class.getSimpleName();


    public OAuthCheckHelper(SdsApplication application) {
        super(application);
    }


    @Override
    protected SdsResponse refreshAuthToken(TokenData tokenData) {
        // Try current auth token
        String accessToken = "Bearer " + tokenData.getAccessToken();

        SdsResponse response = checkAuthToken(accessToken);

        // Only an unauthorized answer starts a refresh. Network errors, cancellation and a parsed
        // 412 error are returned as they are, without using the refresh token.
        if (response.getCode() == SdsResponseCode.AUTH_UNAUTHORIZED) {
            // Current auth token is invalid
            // Try refresh token
            String refreshToken = tokenData.getRefreshToken();
            // Try refresh auth token
            SdsResponse refreshResponse = tryRefreshAuthToken(refreshToken);
            if (refreshResponse.wasSuccessful()) {
                // New tokens were obtained from refresh
                TokenData newTokenData = (TokenData) refreshResponse.getData();
                // Check new auth token
                String newAccessToken = "Bearer " + newTokenData.getAccessToken();

                SdsResponse checkResponse = checkAuthToken(newAccessToken);

                // Returning the failed check means the base class never stores new tokens that the
                // server rejected right after issuing them.
                if (!checkResponse.wasSuccessful()) {
                    // If check failed return check response
                    return checkResponse;
                }
            }
            // Refresh response carries the new token data on success
            return refreshResponse;
        }

        return response;
    }

    /**
     * Sends a refresh_token grant, with the client id and secret from the resources encoded by
     * Credentials.basic as a Basic authorization value. A non-2xx answer is parsed into an OAuth
     * error code, and a 2xx body becomes new TokenData wrapped in AUTH_TOKEN_CREATED.
     */
    private SdsResponse tryRefreshAuthToken(String refreshToken) {
        final SdsResponse response;

        String clientId = mApplication.getResources().getString(R.string.oauth_client_id);
        String clientSecret = mApplication.getResources().getString(R.string.oauth_client_secret);

        String clientIdSecretBase64 = Credentials.basic(clientId, clientSecret);

        Call<OAuthToken> call = mService.refreshOAuthToken(clientIdSecretBase64, "refresh_token", refreshToken);

        try {
            Response<OAuthToken> networkResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);

            if (!networkResponse.isSuccessful()) {
                response = new SdsResponse(OAuthErrorParser.parseOAuthRefreshError(networkResponse));
            } else {
                OAuthToken oauthToken = networkResponse.body();
                TokenData tokenData = new TokenData(oauthToken.accessToken, oauthToken.refreshToken);
                response = new SdsResponse(SdsResponseCode.AUTH_TOKEN_CREATED, tokenData);
            }
        } catch (InterruptedException e) {
            return new SdsResponse(SdsResponseCode.CANCELLATION);
        } catch (IOException e) {
            // An SSLHandshakeException also lands here as an IOException, so a handshake failure
            // during refresh is reported as NETWORK_COMMUNICATION_ERROR. The base class treats
            // that code as temporary and keeps the stored tokens.
            return new SdsResponse(SdsResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        return response;
    }

}
