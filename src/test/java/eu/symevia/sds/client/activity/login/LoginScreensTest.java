/*
 * Runs the start, login, password reset, EULA, user name, password, encryption password, server
 * change, update dialog and logout screens with Robolectric. Each test has its own StubServer,
 * started in setUp and stopped in tearDown. setUp registers real AuthService and
 * UserAccountService instances, so the activities' bindService calls reach them. The static
 * helpers wait on TestSupport.waitFor or idle the main looper before they act, and
 * SettingsScreensTest uses ok and started as well. The current screen is the fragment in
 * R.id.container_content.
 */
package eu.symevia.sds.client.activity.login;

import static eu.symevia.sds.client.TestSupport.app;
import static eu.symevia.sds.client.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.TestSupport;
import eu.symevia.sds.client.activity.crypto.EncryptSetupActivity;
import eu.symevia.sds.client.activity.directory.DirectoryActivity;
import eu.symevia.sds.client.service.user.AuthService;
import eu.symevia.sds.client.service.user.UserAccountService;
import eu.symevia.sds.rest.SdsResponseCode;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;
import stub.server.StubUser;

/** The start, login, account-setup and encryption-setup screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {

    /**
     * Set in setUp and stopped in tearDown, so tests never share server state.
     */
    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        // Registered before any activity is built, because the activities bind these services as
        // soon as they start.
        serve(AuthService.class);
        serve(UserAccountService.class);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Binding the service hands over this instance, as the system would. */
    public static void serve(Class<? extends Service> serviceClass) {
        Service service = Robolectric.buildService(serviceClass).create().get();
        // Maps the service intent to the binder from onBind(null), so the shadow hands this
        // instance's binder to whoever binds it.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), serviceClass),
                new ComponentName(app(), serviceClass), service.onBind(null));
    }

    public static Intent started(Activity activity) {
        // Peeks while waiting so the intent is not consumed, then takes it off the queue, so each
        // started activity is returned only once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    public static EditText type(View root, int id, String text) {
        EditText view = (EditText) root.findViewById(id);
        view.setText(text);
        return view;
    }

    public static void click(View root, int id) {
        // Idling first runs pending main-thread work, such as a fragment transaction, so the view
        // with this id is in place before the click.
        shadowOf(Looper.getMainLooper()).idle();
        root.findViewById(id).performClick();
    }

    /** Waits for the next dialog and presses its OK button. */
    public static void ok(Activity activity) {
        // Waits until the latest dialog is a showing AlertDialog, so a dialog that was already
        // dismissed is never clicked.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, such as the dismissal and any follow-up screen change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(FragmentActivity activity) {
        // Commits pending fragment transactions before the lookup; otherwise the previous screen
        // could still be found.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_content);
    }

    private static View screen(FragmentActivity activity, Class<? extends Fragment> fragmentClass) {
        // Returns only once the container holds a fragment of the wanted class, which can take a
        // server round trip.
        waitFor(() -> fragmentClass.isInstance(shown(activity)));
        return shown(activity).getView();
    }

    private static boolean showsDialog(FragmentActivity activity, String tag) {
        // Progress and error dialogs are child fragments of the current screen, found here by tag.
        return shown(activity).getChildFragmentManager().findFragmentByTag(tag) instanceof DialogFragment;
    }

    /** The login form, reached from the start screen once the server address is known. */
    private LoginActivity loginScreen() {
        // Without first usage, the start button leads straight to the login form, whereas the
        // first-start test passes the server address screen first.
        app().getStates().setFirstUsage(false);
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        click(start.getWindow().getDecorView(), R.id.button);
        return Robolectric.buildActivity(LoginActivity.class, started(start)).setup().get();
    }

    private void logIn(LoginActivity login, String user, String password) {
        View form = screen(login, LoginFragment.class);
        type(form, R.id.view_user_name, user);
        type(form, R.id.view_password, password);
        click(form, R.id.button_login);
    }

    @Test
    public void firstStartGoesThroughServerAddressAndLoginToFolderScreen() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        click(start.getWindow().getDecorView(), R.id.button);
        Intent intent = started(start);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        View server = screen(login, ChangeServerFragment.class);
        // The address field starts with the URL of the server this test started.
        assertEquals(mServer.getUrl(), ((EditText) server.findViewById(R.id.view_server_name)).getText().toString());
        click(server, R.id.button_change_server_name);
        logIn(login, "alice", "Alice-Pass-1");
        assertEquals(DirectoryActivity.class.getName(), started(login).getComponent().getClassName());
        // A successful login stores a token and clears the first-usage flag.
        assertNotNull(app().getTokenData());
        assertFalse(app().getStates().isFirstUsage());

        // A returning user with a token goes straight to the folder screen.
        StartActivity again = Robolectric.buildActivity(StartActivity.class).create().get();
        assertTrue(again.isFinishing());
        assertEquals(DirectoryActivity.class.getName(), started(again).getComponent().getClassName());
    }

    @Test
    public void loginRefusedOnWrongPasswordAndEmptyFieldsBeforeAnyCall() {
        LoginActivity login = loginScreen();
        View form = screen(login, LoginFragment.class);
        EditText user = (EditText) form.findViewById(R.id.view_user_name);
        EditText password = (EditText) form.findViewById(R.id.view_password);
        // With both fields empty, only the user-name error is shown, and further down no progress
        // dialog has appeared, so no server call was made.
        click(form, R.id.button_login);
        assertEquals(login.getString(R.string.login_error_empty_user_name), user.getError().toString());
        type(form, R.id.view_user_name, "alice");
        click(form, R.id.button_login);
        assertEquals(login.getString(R.string.login_error_empty_password), password.getError().toString());
        assertFalse(showsDialog(login, "progress_fragment"));

        type(form, R.id.view_password, "wrong");
        click(form, R.id.button_login);
        // The server's refusal arrives asynchronously, so the test waits for the error, whose text
        // comes from the response code's string resource.
        waitFor(() -> password.getError() != null);
        assertEquals(login.getString(SdsResponseCode.AUTH_UNAUTHORIZED.getTextResId()), password.getError().toString());
        assertNull(app().getTokenData());
    }

    @Test
    public void passwordResetErrorLeavesNoProgressAndRetrySucceeds() {
        LoginActivity login = loginScreen();
        // The name typed here is expected to appear again in the reset form.
        type(screen(login, LoginFragment.class), R.id.view_user_name, "nobody");
        click(screen(login, LoginFragment.class), R.id.button_reset_password);
        View reset = screen(login, ResetPasswordFragment.class);
        assertEquals("nobody", ((EditText) reset.findViewById(R.id.view_user_name)).getText().toString());
        click(reset, R.id.button_reset_password);
        // An unknown user yields an error dialog, and by then the progress dialog must be gone.
        waitFor(() -> showsDialog(login, "error_fragment"));
        assertFalse(showsDialog(login, "progress_fragment"));
        ok(login);

        // After the error is confirmed, the same reset form is used again for a known user, and
        // success returns to the login form with a toast.
        type(reset, R.id.view_user_name, "bob");
        click(reset, R.id.button_reset_password);
        View form = screen(login, LoginFragment.class);
        assertEquals(login.getString(R.string.pw_reset_message), ShadowToast.getTextOfLatestToast());
        assertEquals("bob", ((EditText) form.findViewById(R.id.view_user_name)).getText().toString());
        // The server counted exactly one reset request for this user.
        assertEquals(1, mServer.getUser("bob").resetRequests);
    }

    @Test
    public void eulaUserNameAndPasswordStepsWhenTheServerAsks() {
        // Turns on the EULA and flags the user for all three steps, so login leads through the
        // EULA, user name and password screens in that order.
        mServer.setConfig("eula_active", "true");
        mServer.setPreconditions("alice", true, true, true);
        LoginActivity login = loginScreen();
        logIn(login, "alice", "Alice-Pass-1");
        click(screen(login, EulaFragment.class), R.id.button_accept_eula);

        View userName = screen(login, ChangeUserNameFragment.class);
        type(userName, R.id.view_user_name_1, "alice@example.test");
        // The repeated name differs by one character; the mismatch is reported on the second field
        // before anything is sent.
        type(userName, R.id.view_user_name_2, "alice@example.tes");
        click(userName, R.id.button_change_user_name);
        assertEquals(login.getString(R.string.login_error_compare_user_names),
                ((EditText) userName.findViewById(R.id.view_user_name_2)).getError().toString());
        type(userName, R.id.view_user_name_2, "alice@example.test");
        click(userName, R.id.button_change_user_name);
        ok(login);

        View password = screen(login, ChangePasswordFragment.class);
        type(password, R.id.view_password_1, "New-Pass-3!");
        type(password, R.id.view_password_2, "New-Pass-3!");
        click(password, R.id.button_change_password);
        ok(login);
        assertEquals(DirectoryActivity.class.getName(), started(login).getComponent().getClassName());
        // The user is looked up under the new name, which shows that the rename reached the
        // server.
        StubUser alice = mServer.getUser("alice@example.test");
        assertEquals("New-Pass-3!", alice.password);
        assertFalse(alice.needsToAcceptEULA || alice.needsToChangeUserName || alice.needsToChangePassword);
    }

    @Test
    public void encryptionPasswordSetUpThenEnteredAgain() {
        // Puts the app in a logged-in state for this user without going through the login screens.
        TestSupport.login(mServer, "alice");
        EncryptSetupActivity setup = Robolectric.setupActivity(EncryptSetupActivity.class);
        View view = setup.findViewById(R.id.container_content);
        type(view, R.id.view_password_1, "Crypto-Pass-1");
        type(view, R.id.view_password_2, "Crypto-Pass-1");
        click(view, R.id.button);
        ok(setup);
        assertTrue(setup.isFinishing());
        // The first setup creates a key pair on the server and keeps the password in the app.
        assertNotNull(mServer.getUser("alice").keyPair);
        assertEquals("Crypto-Pass-1", app().getEncryptionPassword());
        assertTrue(app().getUserData().hasEncryptionEnabled());

        // With the stored password removed, the same activity asks for the existing password in a
        // single field instead of setting one up.
        app().removeEncryptionPassword();
        EncryptSetupActivity enter = Robolectric.setupActivity(EncryptSetupActivity.class);
        view = enter.findViewById(R.id.container_content);
        EditText password = type(view, R.id.view_password, "Wrong-Pass-1");
        click(view, R.id.button);
        waitFor(() -> password.getError() != null);
        assertEquals(enter.getString(SdsResponseCode.CRYPTO_PASSWORD_INVALID.getTextResId()), password.getError().toString());
        // A wrong password is never stored.
        assertNull(app().getEncryptionPassword());
        type(view, R.id.view_password, "Crypto-Pass-1");
        click(view, R.id.button);
        waitFor(enter::isFinishing);
        assertEquals("Crypto-Pass-1", app().getEncryptionPassword());
    }

    @Test
    public void changeServerFromTheStartScreen() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        // The menu item opens a dialog whose field is filled with the current server URL.
        shadowOf(start).clickMenuItem(R.id.action_change_server);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.view_server_name);
        assertEquals(mServer.getUrl(), name.getText().toString());
        name.setText("http://127.0.0.1:8443/");
        // The address with a trailing slash disables OK; without the slash it is accepted.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("http://127.0.0.1:8443");
        ok(start);
        assertEquals("http://127.0.0.1:8443", app().getSettings().getServerName());
        // The API client now uses the new address: the version request URL is the server name
        // followed by the API path.
        assertEquals("http://127.0.0.1:8443/api/v4/public/software/version",
                app().getSdsService().getVersion().request().url().toString());
    }

    @Test
    public void updateDialogOfAGoneServerStaysOpenOnBackAndOpensTheAppsStorePage() throws Exception {
        // Port 0 lets the system choose a free port, and every path answers 410 with a small JSON
        // body.
        HttpServer gone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gone.createContext("/", exchange -> {
            byte[] body = "{\"code\":410,\"message\":\"Gone\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(410, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gone.start();
        try {
            // Points the app at this server, so the start button's request receives the 410
            // answer.
            app().getSettings().setServerName("http://127.0.0.1:" + gone.getAddress().getPort());
            StartActivity start = Robolectric.setupActivity(StartActivity.class);
            click(start.getWindow().getDecorView(), R.id.button);
            waitFor(() -> start.getSupportFragmentManager().findFragmentByTag("update_fragment") != null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Back must not dismiss the update dialog, as the next check shows.
            dialog.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(dialog.isShowing());
            ok(start);
            // OK starts an intent whose data is the store page URI.
            assertEquals("market://details?id=de.m.net", started(start).getDataString());
        } finally {
            // Runs even when an assertion fails, so the port is released; stop(0) does not wait
            // for open exchanges.
            gone.stop(0);
        }
    }

    @Test
    public void logOutFromTheFolderScreenBackToTheStartScreen() {
        TestSupport.login(mServer, "alice");
        DirectoryActivity folders = Robolectric.setupActivity(DirectoryActivity.class);
        ((NavigationView) folders.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        ok(folders);
        assertEquals(StartActivity.class.getName(), started(folders).getComponent().getClassName());
        assertNull(app().getTokenData());
        // Logout drops the token but keeps the stored user name.
        assertEquals("alice", app().getAuthData().getUserName());
        // Without a token, the start screen stays open instead of finishing.
        assertFalse(Robolectric.buildActivity(StartActivity.class).create().get().isFinishing());
    }
}
