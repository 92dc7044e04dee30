package eu.symevia.sds.client.model;

/**
 * Immutable holder of the stored login token. The refresh token is null unless an OAuth login
 * issued one.
 */
public class TokenData
{

    private final String mAccessToken;

    private final String mRefreshToken;

    public TokenData(String accessToken)
    {
        this(accessToken, null);
    }

    public TokenData(String accessToken, String refreshToken)
    {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }

    public String getAccessToken()
    {
        return mAccessToken;
    }

    public String getRefreshToken()
    {
        return mRefreshToken;
    }
}
