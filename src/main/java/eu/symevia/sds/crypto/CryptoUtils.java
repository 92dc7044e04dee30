package eu.symevia.sds.crypto;

import org.spongycastle.util.encoders.Base64;

/**
 * The one byte/string encoding of keys, IVs and tags: Base64 without line breaks.
 */
public class CryptoUtils {

    private CryptoUtils() {
    }

    public static String byteArrayToString(byte[] bytes) {
        return Base64.toBase64String(bytes);
    }

    /** A null string (e.g. a missing tag) gives null. */
    public static byte[] stringToByteArray(String string) throws CryptoException {
        if (string == null) {
            return null;
        }
        try {
            return Base64.decode(string);
        } catch (RuntimeException e) {
            throw new CryptoException("Invalid Base64 string!", e);
        }
    }

}
