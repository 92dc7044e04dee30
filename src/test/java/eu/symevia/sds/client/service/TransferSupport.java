package eu.symevia.sds.client.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.TestSupport;
import eu.symevia.sds.client.data.FilesProviderContract;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.service.node.FetchChildNodesTask;
import eu.symevia.sds.crypto.CryptoWrapper;
import eu.symevia.sds.crypto.model.UserKeyPair;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import stub.server.StubServer;
import stub.server.StubUser;

/**
 * Base of the transfer tests: alice is logged in at the stand-in server, the rooms and folders
 * named are fetched into the provider, and the services the app starts run as the system would
 * (one instance per service class, each start on it; IntentServices on the test thread).
 */
public abstract class TransferSupport {

    protected static final String PASSWORD = "Crypt-Pass-1";
    private static final Map<String, UserKeyPair> KEY_PAIRS = new HashMap<>();

    protected final SdsApplication mApp = TestSupport.app();
    protected StubServer mServer;
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();

    @Before
    public void logIn() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.login(mServer, "alice");
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    protected long id(String name) {
        return mServer.findNode(name).id;
    }

    /** Fetches the rooms, then the children of each named node, as the browsing screens do. */
    protected void fetch(String... names) throws Exception {
        new FetchChildNodesTask(mApp).fetch(0);
        for (String name : names) {
            new FetchChildNodesTask(mApp).fetch(id(name));
        }
    }

    protected Intent intent(Class<?> service, String action) {
        return new Intent(mApp, service).setAction(action);
    }

    /** Delivers a start to the service's running instance (created on first use). */
    @SuppressWarnings("unchecked")
    protected <T extends Service> T start(Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
            return (T) Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().get();
        }
        ServiceController<? extends Service> controller = mServices.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            mServices.put(type.getName(), controller);
        }
        return (T) controller.withIntent(intent).startCommand(0, 1).get();
    }

    /** Runs the services the app started meanwhile, and the broadcasts, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 45000;
        while (!condition.getAsBoolean()) {
            Intent intent;
            while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
                start(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met in time");
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // A copy: transfer threads keep adding broadcasts while this runs.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents().toArray(new Intent[0])) {
            if (intent != null && action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The first row of a provider query, as strings. */
    protected List<String> row(Uri uri, String... columns) {
        List<String> values = new ArrayList<>();
        try (Cursor c = mApp.getContentResolver().query(uri, columns, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                for (int i = 0; i < columns.length; i++) {
                    values.add(c.getString(i));
                }
            }
        }
        return values;
    }

    protected File file(String dir, long nodeId) {
        return new File(mApp.getFilesDir(), dir + "/" + nodeId);
    }

    protected static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** A file in files/uploads, as the app's own provider serves it (as for a taken photo). */
    protected Uri uploadUri(String name, byte[] content) throws Exception {
        Files.write(new File(mApp.getFilesDir(), "uploads/" + name).toPath(), content);
        return FilesProviderContract.Uploads.buildUri(name);
    }

    protected UserKeyPair keyPair(String login) throws Exception {
        UserKeyPair keyPair = KEY_PAIRS.get(login);
        if (keyPair == null) {
            keyPair = CryptoWrapper.getInstance().generateUserKeyPair(PASSWORD, "A");
            KEY_PAIRS.put(login, keyPair);
        }
        return keyPair;
    }

    /** Gives the users key pairs at the server; alice's app has encryption set up and unlocked. */
    protected void setUpEncryption(String... logins) throws Exception {
        for (String login : logins) {
            UserKeyPair keyPair = keyPair(login);
            JsonObject container = new JsonObject();
            container.add("privateKeyContainer", json("version", "A", "privateKey",
                    keyPair.getUserPrivateKey().getPrivateKey()));
            container.add("publicKeyContainer", json("version", "A", "publicKey",
                    keyPair.getUserPublicKey().getPublicKey()));
            mServer.getUser(login).keyPair = container;
        }
        StubUser alice = mServer.getUser("alice");
        mApp.storeUserData(new UserData(alice.id, alice.firstName, alice.lastName, alice.email,
                false, false, false, true));
        mApp.storeEncryptionPassword(PASSWORD);
    }

    private static JsonObject json(String... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    protected static <T> T fromJson(JsonObject o, Class<T> type) {
        return new Gson().fromJson(o, type);
    }
}
