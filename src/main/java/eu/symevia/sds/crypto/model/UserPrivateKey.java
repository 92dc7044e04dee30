/*
 * Holds a private key string beside its version string; both stay null until set and are stored
 * without any check.
 */
package eu.symevia.sds.crypto.model;

public class UserPrivateKey {

    private String mVersion;
    private String mPrivateKey;

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public void setPrivateKey(String privateKey) {
        mPrivateKey = privateKey;
    }

}
