/*
 * Turns OAuth failures into SdsResponseCode values. The init variant checks an error description
 * passed in directly. The complete and refresh variants read the Retrofit error body through
 * getErrorResponse, then choose a code from the HTTP status and, for 400 responses, from how the
 * error description begins. Anything unmatched falls back to OAUTH_UNKNOWN_ERROR.
 */
package eu.symevia.sds.rest.parser;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import eu.symevia.sds.rest.HttpStatus;
import eu.symevia.sds.rest.SdsResponseCode;
import eu.symevia.sds.rest.model.OAuthErrorResponse;

import java.io.IOException;

public class OAuthErrorParser {

    private static final String LOG_TAG = OAuthErrorParser.class.getSimpleName();
    /**
     * A single shared builder; each body parse creates a fresh Gson from it.
     */
    private static final GsonBuilder gsonBuilder = new GsonBuilder();

    /**
     * The error argument is never read; only the description prefix decides, so "User denied
     * access to scope" gives OAUTH_AUTHORIZATION_FAILED.
     */
    public static SdsResponseCode parseOAuthInitError(String error, String errorDescription) {
        if (errorDescription == null) return SdsResponseCode.OAUTH_UNKNOWN_ERROR;
        if (errorDescription.startsWith("User denied access"))
            return SdsResponseCode.OAUTH_AUTHORIZATION_FAILED;
        return SdsResponseCode.OAUTH_UNKNOWN_ERROR;
    }

    public static SdsResponseCode parseOAuthCompleteError(retrofit2.Response response) {
        final OAuthErrorResponse errorResponse = getErrorResponse(response);
        final String errorDescription = errorResponse != null ? errorResponse.errorDescription : null;
        // A 400 is resolved by the description prefix, while a 401 always yields
        // OAUTH_CLIENT_UNAUTHORIZED whatever the body says.
        switch (HttpStatus.valueOf(response.code())) {
            case BAD_REQUEST:
                // A 400 whose body was missing, not JSON or unparsable has no description and
                // counts as unknown.
                if (errorDescription == null) return SdsResponseCode.OAUTH_UNKNOWN_ERROR;
                if (errorDescription.startsWith("Unsupported grant type"))
                    return SdsResponseCode.OAUTH_GRANT_TYPE_NOT_SUPPORTED;
                if (errorDescription.startsWith("Invalid authorization code"))
                    return SdsResponseCode.OAUTH_AUTHORIZATION_CODE_INVALID;
                return SdsResponseCode.OAUTH_UNKNOWN_ERROR;
            case UNAUTHORIZED:
                return SdsResponseCode.OAUTH_CLIENT_UNAUTHORIZED;
            default:
                return SdsResponseCode.OAUTH_UNKNOWN_ERROR;
        }
    }

    /**
     * Mirrors parseOAuthCompleteError, but the second prefix checked is for an invalid refresh
     * token.
     */
    public static SdsResponseCode parseOAuthRefreshError(retrofit2.Response response) {
        final OAuthErrorResponse errorResponse = getErrorResponse(response);
        final String errorDescription = errorResponse != null ? errorResponse.errorDescription : null;
        switch (HttpStatus.valueOf(response.code())) {
            case BAD_REQUEST:
                if (errorDescription == null) return SdsResponseCode.OAUTH_UNKNOWN_ERROR;
                if (errorDescription.startsWith("Unsupported grant type"))
                    return SdsResponseCode.OAUTH_GRANT_TYPE_NOT_SUPPORTED;
                if (errorDescription.startsWith("Invalid refresh token"))
                    return SdsResponseCode.OAUTH_REFRESH_TOKEN_INVALID;
                return SdsResponseCode.OAUTH_UNKNOWN_ERROR;
            case UNAUTHORIZED:
                return SdsResponseCode.OAUTH_CLIENT_UNAUTHORIZED;
            default:
                return SdsResponseCode.OAUTH_UNKNOWN_ERROR;
        }
    }

    private static OAuthErrorResponse getErrorResponse(retrofit2.Response response) {
        if (response.errorBody() != null) {
            final Gson gson = gsonBuilder.create();
            OAuthErrorResponse result = null;
            try {
                // Only a media subtype of exactly "json" is parsed, as in application/json;
                // text/plain or a missing content type leaves result null.
                switch (response.errorBody().contentType() != null ? response.errorBody().contentType().subtype() : "") {
                    case "json":
                        result = gson.fromJson(response.errorBody().string(), OAuthErrorResponse.class);
                        break;
                }
                if (result != null) Log.e(LOG_TAG, result.toString());
                return result;
            } catch (final IOException | JsonParseException e) {
                // An unreadable or malformed error body yields no error response.
            }
        }
        // Reached when there is no error body or reading or parsing it threw.
        return null;
    }

}
