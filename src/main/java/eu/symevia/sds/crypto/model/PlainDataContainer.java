/*
 * Wraps plain bytes as a DataContainer; the getter returns the very array passed in, uncopied.
 */
package eu.symevia.sds.crypto.model;

public class PlainDataContainer implements DataContainer {

    private final byte[] mContent;

    public PlainDataContainer(byte[] content) {
        mContent = content;
    }

    public byte[] getContent() {
        return mContent;
    }

}
