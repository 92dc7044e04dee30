/*
 * Starts a stub server and the authentication stub, builds whichever activity the manifest's
 * launch intent names, and prints the server URL, the activity name and the visible text of its
 * view tree to standard output.
 */
package eu.symevia.sds.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.symevia.sds.client.activity.login.LoginScreensTest;
import eu.symevia.sds.client.service.user.AuthService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;

/**
 * The app's start command (not part of the test suite): starts stubs/server, points the server
 * setting at it, opens the manifest's launcher activity under Robolectric and prints what the first
 * screen shows. Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = TestSupport.startServer();
        // Registers AuthService through the login screen tests' helper before the launcher
        // activity is built.
        LoginScreensTest.serve(AuthService.class);
        try {
            SdsApplication app = TestSupport.app();
            // The launch intent is resolved from the manifest, so the activity that gets built
            // follows the manifest's launcher entry.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup takes the activity through create, start and resume, so its views exist before
            // they are printed.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            System.out.println("Server " + server.getUrl() + ", screen " + activity.getClass().getSimpleName() + ":");
            print(activity.getWindow().getDecorView());
        } finally {
            // The server is stopped even if building or printing throws.
            server.stop();
        }
    }

    /**
     * Walks the tree depth first and skips any view that isn't VISIBLE, together with all of its
     * children; buttons print in brackets, other text views print indented, and empty text is left
     * out.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button is a TextView, so this one check covers buttons as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            System.out.println(view instanceof Button ? "  [" + text + "]" : "  " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
