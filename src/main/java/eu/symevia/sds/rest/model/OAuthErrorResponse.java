/*
 * Carries the error fields of a failed token request as Gson fills them.
 */
package eu.symevia.sds.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Error body of the OAuth token endpoint.
 */
public class OAuthErrorResponse {

    public String error;

    /**
     * Maps the JSON key error_description onto this camelCase field; error is matched by its plain
     * field name.
     */
    @SerializedName("error_description")
    public String errorDescription;

    @Override
    public String toString() {
        // A field missing from the body prints as the word null, since string concatenation
        // renders null that way.
        return "OAuthErrorResponse{" +
                "error='" + error + '\'' +
                ", errorDescription='" + errorDescription + '\'' +
                '}';
    }

}
