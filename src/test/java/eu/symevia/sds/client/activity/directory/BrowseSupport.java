package eu.symevia.sds.client.activity.directory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.TestSupport;
import stub.server.StubServer;

/**
 * Base of the browsing screen tests: alice is logged in at the stub server; the services that the
 * screens start are run as the system would (IntentServices on the test thread, the others start
 * their own threads) while the loaders and broadcasts catch up.
 */
public abstract class BrowseSupport {

    protected StubServer mServer;
    protected SdsApplication mApp;

    @Before
    public void logIn() throws Exception {
        mServer = TestSupport.startServer();
        TestSupport.login(mServer, "alice");
        mApp = TestSupport.app();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Runs every service started so far (and those they start) until the condition holds. */
    protected void runServicesUntil(BooleanSupplier condition) {
        TestSupport.waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
                runService(intent);
            }
            return condition.getAsBoolean();
        });
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) {
        Class<?> type = ReflectionHelpers.loadClass(BrowseSupport.class.getClassLoader(),
                intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
        } else {
            Robolectric.buildService((Class<android.app.Service>) type, intent).create().startCommand(0, 1);
        }
    }

    /** The visible list or grid of a browsing screen. */
    protected static AbsListView list(Activity activity) {
        View list = activity.findViewById(R.id.list);
        return (AbsListView) (list.getVisibility() == View.VISIBLE ? list : activity.findViewById(R.id.grid));
    }

    protected static void open(Activity activity, String name) {
        AbsListView list = list(activity);
        int position = Arrays.asList(names(list).split(" ")).indexOf(name);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    /** Lets an app handle ACTION_VIEW of the uri. */
    protected void addViewer(Uri uri, String type) {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type), viewer);
    }

    /** Names shown by a list or grid (the list has a footer). */
    protected static String names(AbsListView view) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < view.getCount(); i++) {
            Object item = view.getItemAtPosition(i);
            if (item instanceof Cursor) {
                Cursor c = (Cursor) item;
                names.append(c.getString(2)).append(c.isNull(3) ? "" : "." + c.getString(3)).append(' ');
            }
        }
        return names.toString().trim();
    }
}
