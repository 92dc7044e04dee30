/*
 * Holds a public key string beside its version string; both stay null until set and are stored
 * without any check.
 */
package eu.symevia.sds.crypto.model;

public class UserPublicKey {

    private String mVersion;
    private String mPublicKey;

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public void setPublicKey(String publicKey) {
        mPublicKey = publicKey;
    }

}
