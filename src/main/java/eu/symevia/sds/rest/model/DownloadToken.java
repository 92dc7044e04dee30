/*
 * Result of getDownloadToken, holding a single token string.
 */
package eu.symevia.sds.rest.model;

public class DownloadToken {

    public String token;

}
