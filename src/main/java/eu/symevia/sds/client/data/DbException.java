package eu.symevia.sds.client.data;

/**
 * Checked wrapper for provider and batch failures of the repositories.
 */
public class DbException extends Exception {

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }
}
