package eu.symevia.sds.crypto.model;

/**
 * The tag is only set on the last block of a file.
 */
public class EncryptedDataContainer implements DataContainer {

    private final byte[] mContent;
    private final byte[] mTag;

    public EncryptedDataContainer(byte[] content, byte[] tag) {
        mContent = content;
        mTag = tag;
    }

    public byte[] getContent() {
        return mContent;
    }

    public byte[] getTag() {
        return mTag;
    }

}
