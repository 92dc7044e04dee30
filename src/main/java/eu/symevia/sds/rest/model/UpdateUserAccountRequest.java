/*
 * Body of updateUserAccount: the login, first and last name, email, gender, title and a flag for
 * EULA acceptance.
 */
package eu.symevia.sds.rest.model;

public class UpdateUserAccountRequest {

    public String login;
    public String firstName;
    public String lastName;
    public String email;
    public String gender;
    public String title;
    public Boolean acceptEULA;

}
