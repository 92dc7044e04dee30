/*
 * Body of changePassword, carrying the new and the old password.
 */
package eu.symevia.sds.rest.model;

public class ChangePasswordRequest {

    public String newPassword;
    public String oldPassword;

}
