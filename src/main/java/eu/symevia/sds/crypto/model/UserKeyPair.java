/*
 * Pairs a user's private and public key objects in two mutable fields; either may be null until
 * set, and nothing checks that both belong together.
 */
package eu.symevia.sds.crypto.model;

public class UserKeyPair {

    private UserPrivateKey mUserPrivateKey;
    private UserPublicKey mUserPublicKey;

    public UserPrivateKey getUserPrivateKey() {
        return mUserPrivateKey;
    }

    public void setUserPrivateKey(UserPrivateKey userPrivateKey) {
        mUserPrivateKey = userPrivateKey;
    }

    public UserPublicKey getUserPublicKey() {
        return mUserPublicKey;
    }

    public void setUserPublicKey(UserPublicKey userPublicKey) {
        mUserPublicKey = userPublicKey;
    }

}
