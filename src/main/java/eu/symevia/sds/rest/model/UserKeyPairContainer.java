/*
 * Body of setUserKeyPair and result of getUserKeyPair: a private key container and a public key
 * container.
 */
package eu.symevia.sds.rest.model;

public class UserKeyPairContainer {

    public UserPrivateKeyContainer privateKeyContainer;
    public UserPublicKeyContainer publicKeyContainer;

}
