/*
 * Pairs a user id with a public key container, as listed in MissingFileKeys.users.
 */
package eu.symevia.sds.rest.model;

public class UserUserPublicKeyContainer {

    public Long id;
    public UserPublicKeyContainer publicKeyContainer;

}
