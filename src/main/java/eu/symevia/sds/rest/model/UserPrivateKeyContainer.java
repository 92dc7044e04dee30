/*
 * A private key string together with its version string.
 */
package eu.symevia.sds.rest.model;

public class UserPrivateKeyContainer {

    public String privateKey;
    public String version;

}
