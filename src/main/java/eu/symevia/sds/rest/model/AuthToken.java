/*
 * Result of login, holding the single token string the server returns.
 */
package eu.symevia.sds.rest.model;

public class AuthToken {

    public String token;

}
