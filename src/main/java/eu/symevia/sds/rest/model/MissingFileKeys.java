/*
 * Result of getMissingFileKeys: users with their public keys, and files with their file keys.
 */
package eu.symevia.sds.rest.model;

public class MissingFileKeys {

    public UserUserPublicKeyContainer[] users;
    public FileFileKeyContainer[] files;

}
