// Stand-in for the real storage server (tests and local runs only): one user account of it.
package stub.server;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * A user of the stand-in server. Tests may read and set the fields directly (e.g. the precondition
 * flags, or keyPair to an opaque UserKeyPairContainer JSON).
 */
public class StubUser {
    public final long id;
    public String login;
    public String password;
    public String firstName;
    public String lastName;
    public String email;
    public boolean needsToAcceptEULA;
    public boolean needsToChangeUserName;
    public boolean needsToChangePassword;
    /** The UserKeyPairContainer as sent, or null when the user has none. */
    public JsonObject keyPair;
    public final Set<Long> favorites = new HashSet<>();
    /** Password resets asked for (the stand-in sends no mail). */
    public int resetRequests;

    StubUser(long id) {
        this.id = id;
    }

    public String displayName() {
        return firstName + " " + lastName;
    }
}
