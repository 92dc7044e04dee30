/*
 * Body of login: the login name, password, auth type and language.
 */
package eu.symevia.sds.rest.model;

public class LoginRequest {

    public String login;
    public String password;
    public String authType;
    public String language;

}
