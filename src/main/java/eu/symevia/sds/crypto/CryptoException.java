package eu.symevia.sds.crypto;

/**
 * Checked, and deliberately no IOException. A failed GCM tag check keeps the
 * InvalidCipherTextException as its direct cause.
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

}
