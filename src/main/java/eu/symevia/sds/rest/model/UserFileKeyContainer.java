/*
 * Pairs a user id with a file key container.
 */
package eu.symevia.sds.rest.model;

public class UserFileKeyContainer {

    public Long userId;
    public FileKeyContainer fileKey;

}
