/*
 * Tests AuthService login against a StubServer under Robolectric. setUp points the service at the
 * stub and waits for the server data fetch, so every test begins with one SUCCESS in mResults, and
 * login then waits for a second entry. One test follows a session from login through a server-side
 * token loss, where getAuthToken logs in again with the stored credentials, to logout; the other
 * checks that a wrong password gives AUTH_UNAUTHORIZED and stores no token.
 */
package eu.symevia.sds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import eu.symevia.sds.client.model.AuthData;
import eu.symevia.sds.client.service.user.AuthService;
import eu.symevia.sds.client.task.LogoutTask;
import eu.symevia.sds.rest.SdsResponseCode;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StubServer mServer;
    /**
     * Each callback appends its code here, so the list length is the count of finished steps that
     * the waits poll on.
     */
    private final List<SdsResponseCode> mResults = new ArrayList<>();
    private AuthService mAuthService;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mAuthService = Robolectric.buildService(AuthService.class).create().get();
        // All three callbacks feed one list, so the tests go by order of completion, not by which
        // callback fired.
        mAuthService.setCallback(new AuthService.Callback() {
            public void onServerDataFetched(SdsResponseCode code) { mResults.add(code); }
            public void onLoggedIn(SdsResponseCode code) { mResults.add(code); }
            public void onOAuthAuthorizationCompleted(SdsResponseCode code) { mResults.add(code); }
        });
        mAuthService.fetchServerData(mServer.getUrl());
        // waitFor polls until the fetch result arrives; a failed fetch stops every test here.
        TestSupport.waitFor(() -> mResults.size() == 1);
        assertEquals(SdsResponseCode.SUCCESS, mResults.get(0));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private SdsResponseCode login(String password) {
        // The user alice with the sql auth method and en locale; only the password differs between
        // tests.
        mAuthService.login(new AuthData("alice", password, "sql", "en"));
        // Index 1 is the login result because setUp's fetch took index 0; precondition: one call
        // per test, as a second would find the list already past size 2.
        TestSupport.waitFor(() -> mResults.size() == 2);
        return mResults.get(1);
    }

    @Test
    public void loginStoresSessionReloginsOnRefusedTokenAndLogoutClears() throws Exception {
        SdsApplication app = TestSupport.app();
        assertEquals(SdsResponseCode.SUCCESS, login("Alice-Pass-1"));
        String token = app.getTokenData().getAccessToken();
        assertEquals("alice@example.test", app.getUserData().getEMail());
        assertEquals("alice", app.getAuthData().getUserName());
        assertTrue(app.getServerData().isAllowWeakPasswords());
        // A 200 from checkLogin shows the stored access token is live on the stub.
        assertEquals(200, app.getSdsService().checkLogin(token).execute().code());

        // The server forgets the token: the auth check logs in again with the stored credentials.
        mServer.dropTokens();
        String newToken = app.getAuthToken();
        assertNotEquals(token, newToken);
        assertEquals(newToken, app.getTokenData().getAccessToken());
        assertEquals(200, app.getSdsService().checkLogin(newToken).execute().code());
        // The repeated login is also announced through an EVENT_AUTH_SUCCESS broadcast, searched
        // among all intents Robolectric recorded.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> AuthCheckHelper.EVENT_AUTH_SUCCESS.equals(i.getAction())));

        new LogoutTask(app).execute();
        // Token and user data are gone, while AuthData itself stays and only its password is
        // cleared.
        assertNull(app.getTokenData());
        assertNull(app.getUserData());
        assertNull(app.getAuthData().getPassword());
        // The server-side logout may finish after execute returns, so the test polls until the old
        // token gets 401; an IOException fails the test at once.
        TestSupport.waitFor(() -> {
            try {
                return app.getSdsService().checkLogin(newToken).execute().code() == 401;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void refusedLoginIsUnauthorizedAndStoresNothing() {
        assertEquals(SdsResponseCode.AUTH_UNAUTHORIZED, login("wrong"));
        // A refused login leaves no token data in the application.
        assertNull(TestSupport.app().getTokenData());
    }
}
