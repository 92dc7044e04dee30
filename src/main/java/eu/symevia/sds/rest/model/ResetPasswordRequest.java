/*
 * Body of resetPassword, carrying only the login name.
 */
package eu.symevia.sds.rest.model;

public class ResetPasswordRequest {

    public String login;

}
