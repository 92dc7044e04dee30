/*
 * Runs the account service through each account operation against a stub server, then checks both
 * the server's user record and what the app has stored. Each result arrives through the service
 * callback, possibly later on, so every callback method appends a line to a list and next() waits
 * for the list to grow before returning the new entry. Each call is waited on before the next one
 * is made, so the entries line up with the calls in order.
 */
package eu.symevia.sds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import eu.symevia.sds.client.service.user.UserAccountService;
import eu.symevia.sds.rest.SdsResponseCode;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;
import stub.server.StubUser;

@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

    /**
     * Started inside the test itself; tearDown stops it.
     */
    private StubServer mServer;
    /**
     * Filled by the callback and read by index in next().
     */
    private final List<String> mResults = new ArrayList<>();

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Takes the index before waiting: with two results so far, it waits for a third entry and
     * returns the one at index 2.
     */
    private String next() {
        // Captured as a local variable so the lambda compares against the size from before the
        // call.
        int n = mResults.size();
        TestSupport.waitFor(() -> mResults.size() > n);
        return mResults.get(n);
    }

    @Test
    public void accountUpdatesPasswordAndKeyPair() throws Exception {
        mServer = TestSupport.startServer();
        StubUser alice = mServer.getUser("alice");
        // Sets the stub user's flags before the login is stored; the test later expects accepting
        // the EULA to clear needsToAcceptEULA.
        mServer.setPreconditions("alice", true, false, false);
        TestSupport.login(mServer, "alice");
        SdsApplication app = TestSupport.app();

        // Built without an intent and driven by direct method calls instead of start commands.
        UserAccountService service = Robolectric.buildService(UserAccountService.class).create().get();
        // Each result is recorded as the operation's label followed by the response code, for
        // example "name SUCCESS".
        service.setCallback(new UserAccountService.Callback() {
            public void onEulaAccepted(SdsResponseCode c) { mResults.add("eula " + c); }
            public void onUserNameChanged(SdsResponseCode c) { mResults.add("name " + c); }
            public void onPasswordChanged(SdsResponseCode c) { mResults.add("password " + c); }
            public void onPasswordResetSend(SdsResponseCode c) { mResults.add("reset " + c); }
            public void onKeyPairGenerated(SdsResponseCode c) { mResults.add("generated " + c); }
            public void onKeyPairChecked(SdsResponseCode c) { mResults.add("checked " + c); }
        });

        service.acceptEula();
        assertEquals("eula SUCCESS", next());
        assertFalse(alice.needsToAcceptEULA);

        // A name change has to reach both the server record and the stored auth data.
        service.changeUserName("alice2");
        assertEquals("name SUCCESS", next());
        assertEquals("alice2", alice.login);
        assertEquals("alice2", app.getAuthData().getUserName());

        service.changePassword("New-Pass-9");
        assertEquals("password SUCCESS", next());
        assertEquals("New-Pass-9", alice.password);
        assertEquals("New-Pass-9", app.getAuthData().getPassword());

        // Generating a key pair stores it on the server and turns on encryption in the stored user
        // data.
        service.generateKeyPair("Crypto-Pass-1");
        assertEquals("generated SUCCESS", next());
        assertNotNull(alice.keyPair);
        assertTrue(app.getUserData().hasEncryptionEnabled());

        // A wrong password is reported through the callback as CRYPTO_PASSWORD_INVALID.
        service.checkKeyPair("wrong");
        assertEquals("checked CRYPTO_PASSWORD_INVALID", next());
        // After the correct password is checked, the app holds it as its encryption password.
        service.checkKeyPair("Crypto-Pass-1");
        assertEquals("checked SUCCESS", next());
        assertEquals("Crypto-Pass-1", app.getEncryptionPassword());
    }
}
