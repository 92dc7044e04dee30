/*
 * Immutable record of a user's id, names, e-mail and four account flags, all set once in the
 * constructor and returned unchanged by the getters.
 */
package eu.symevia.sds.client.model;

public class UserData {

    private final long mId;

    private final String mFirstName;

    private final String mLastName;

    private final String mEMail;

    private final boolean mNeedsToAcceptEula;

    private final boolean mNeedsChangeUserName;

    private final boolean mNeedsChangePassword;

    private final boolean mHasEncryptionEnabled;

    /**
     * The four trailing booleans are positional and share a type, so swapping two compiles
     * silently; pass them in the order accept EULA, change user name, change password, encryption
     * enabled.
     */
    public UserData(long id, String firstName, String lastName, String eMail, boolean needsToAcceptEula, boolean needsToChangeUserName, boolean needsToChangePassword, boolean hasEncryptionEnabled) {
        this.mId = id;
        this.mFirstName = firstName;
        this.mLastName = lastName;
        this.mEMail = eMail;
        this.mNeedsToAcceptEula = needsToAcceptEula;
        this.mNeedsChangeUserName = needsToChangeUserName;
        this.mNeedsChangePassword = needsToChangePassword;
        this.mHasEncryptionEnabled = hasEncryptionEnabled;
    }

    /**
     * Fixed at construction; no check rejects 0 or negative ids.
     */
    public long getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getEMail() {
        return mEMail;
    }

    public boolean needsToAcceptEula() {
        return mNeedsToAcceptEula;
    }

    public boolean needsToChangeUserName() {
        return mNeedsChangeUserName;
    }

    public boolean needsToChangePassword() {
        return mNeedsChangePassword;
    }

    public boolean hasEncryptionEnabled() {
        return mHasEncryptionEnabled;
    }
}
