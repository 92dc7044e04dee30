/*
 * Holds an encrypted file key as four mutable string fields; each is null until its setter runs,
 * and the class stores and returns the values with no check or conversion of any kind.
 */
package eu.symevia.sds.crypto.model;

/**
 * Key, IV and tag are Base64 strings; the version is copied through unchanged.
 */
public class EncryptedFileKey {

    private String mKey;
    private String mIv;
    private String mTag;
    private String mVersion;

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getIv() {
        return mIv;
    }

    public void setIv(String iv) {
        mIv = iv;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

}
