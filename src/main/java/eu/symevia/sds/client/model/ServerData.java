/*
 * Immutable snapshot of server-reported settings: a version string, the accepted auth methods and
 * two flags, all set once in the constructor.
 */
package eu.symevia.sds.client.model;

public class ServerData {

    private final String mVersion;

    private final String[] mAuthMethods;

    private final boolean mAllowWeakPasswords;

    private final boolean mEulaActive;

    public ServerData(String version, String[] authMethods, boolean allowWeakPasswords, boolean eulaActive) {
        this.mVersion = version;
        // The array is stored as passed, and getAuthMethods returns that same reference, so
        // element changes made by any holder show through this object.
        this.mAuthMethods = authMethods;
        this.mAllowWeakPasswords = allowWeakPasswords;
        this.mEulaActive = eulaActive;
    }

    public String getVersion() {
        return mVersion;
    }

    public String[] getAuthMethods() {
        return mAuthMethods;
    }

    public boolean isAllowWeakPasswords() {
        return mAllowWeakPasswords;
    }

    public boolean isEulaActive() {
        return mEulaActive;
    }
}
