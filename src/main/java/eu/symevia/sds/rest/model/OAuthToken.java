package eu.symevia.sds.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the OAuth token endpoint (snake_case names, as OAuth 2.0 writes them).
 */
public class OAuthToken {

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("refresh_token")
    public String refreshToken;

}
