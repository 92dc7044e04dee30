/*
 * Result of getAuthResources, listing the authentication types as key-value pairs.
 */
package eu.symevia.sds.rest.model;

public class AuthResources {

    public AuthType[] authTypes;

}
