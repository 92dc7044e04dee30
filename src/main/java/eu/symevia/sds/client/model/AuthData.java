/*
 * Holds one user's login input as four strings fixed at construction; the getters return them
 * unchanged, and nothing checks them for null or empty values.
 */
package eu.symevia.sds.client.model;

public class AuthData
{

    private final String mUserName;

    private final String mPassword;

    private final String mAuthMethod;

    private final String mLanguage;

    /**
     * All four parameters are Strings, so swapped arguments compile without error.
     */
    public AuthData(String userName, String password, String authMethod, String language)
    {
        mUserName = userName;
        mPassword = password;
        mAuthMethod = authMethod;
        mLanguage = language;
    }

    public String getUserName()
    {
        return mUserName;
    }

    public String getPassword()
    {
        return mPassword;
    }

    public String getAuthMethod()
    {
        return mAuthMethod;
    }

    public String getLanguage()
    {
        return mLanguage;
    }
}
