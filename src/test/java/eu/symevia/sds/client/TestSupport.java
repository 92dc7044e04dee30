package eu.symevia.sds.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.model.AuthData;
import eu.symevia.sds.client.model.ServerData;
import eu.symevia.sds.client.model.TokenData;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.service.node.NodeSyncService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StubServer;
import stub.server.StubUser;

/**
 * Shared test helpers: the stand-in server with the app's server setting pointed at it, a login
 * without the login screens, waiting on the main looper, and running IntentServices as the
 * system would.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static SdsApplication app() {
        return (SdsApplication) RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server on a free port; pref_server_name then points at it. */
    public static StubServer startServer() throws IOException {
        StubServer server = StubServer.start(0);
        app().getSettings().setServerName(server.getUrl());
        return server;
    }

    /** Stores what a password login stores (auth data, token, user, server data), without HTTP. */
    public static void login(StubServer server, String login) {
        StubUser user = server.getUser(login);
        SdsApplication app = app();
        app.storeServerData(new ServerData("4.0.0", new String[]{"sql"}, true, false));
        app.storeAuthData(new AuthData(login, user.password, "sql", "en"));
        app.storeTokenData(new TokenData(server.createToken(login)));
        app.storeUserData(new UserData(user.id, user.firstName, user.lastName, user.email,
                false, false, false, false));
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates the IntentService and handles one intent on the calling thread. */
    public static <T extends IntentService> T handle(Class<T> serviceClass, Intent intent) {
        return Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().get();
    }

    /** Sends a forced SYNC as the directory screen does and waits for the sync thread to end. */
    public static void syncNodes() throws Exception {
        Intent intent = new Intent(app(), NodeSyncService.class)
                .setAction(NodeSyncService.ACTION_SYNC).putExtra(NodeSyncService.EXTRA_FORCE, true);
        NodeSyncService service = Robolectric.buildService(NodeSyncService.class, intent)
                .create().startCommand(0, 1).get();
        ((Thread) ReflectionHelpers.getField(service, "mSyncThread")).join(20000);
    }

    /** Stored nodes (root row left out) as parent_path + name[.extension], in id order. */
    public static List<String> storedNodes() {
        List<String> nodes = new ArrayList<>();
        Cursor c = app().getContentResolver().query(SdsProviderContract.Nodes.CONTENT_URI,
                SdsProviderContract.Nodes.PROJECTION_BASIC, "_id != 0", null, "_id");
        while (c.moveToNext()) {
            nodes.add(c.getString(8) + c.getString(2) + (c.isNull(3) ? "" : "." + c.getString(3)));
        }
        c.close();
        return nodes;
    }

    /** Handles every service intent the app has started meanwhile that goes to this service. */
    public static void handleStarted(Class<? extends IntentService> serviceClass) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                handle(serviceClass, intent);
            }
        }
    }
}
