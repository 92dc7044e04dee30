package eu.symevia.sds.rest.model;

/**
 * The logged-in user's account; the flags are nullable Booleans.
 */
public class UserAccount {

    public Long id;
    public String login;
    public String firstName;
    public String lastName;
    public String email;
    public Boolean needsToAcceptEULA;
    public Boolean needsToChangeUserName;
    public Boolean needsToChangePassword;
    public Boolean isEncryptionEnabled;

}
