/*
 * Checks what application start-up leaves behind under Robolectric: a provider database whose node
 * 0 row reads root, a downloads folder in app storage, and a REST service whose base URL follows
 * the server-name setting. It then calls onCreate by hand to show that legacy default preferences
 * are copied only when the private states preferences are empty, and that a later start leaves the
 * migrated PIN alone.
 */
package eu.symevia.sds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import eu.symevia.sds.client.data.SdsProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startCreatesDatabaseMigratesOnceAndFollowsServerSetting() {
        // No onCreate call precedes the first checks, so they rest on the start that produced this
        // application instance.
        SdsApplication app = TestSupport.app();

        // Database with its root node row, working folders, the default server from resources.
        Cursor c = app.getContentResolver().query(SdsProviderContract.Nodes.buildUri(0),
                SdsProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        assertTrue(c.moveToFirst());
        // Column 1 of the basic projection must read root for the row with id 0.
        assertEquals("root", c.getString(1));
        c.close();
        assertTrue(app.getFileStreamPath("downloads").isDirectory());
        assertEquals("http://127.0.0.1:8080/api/v4/public/software/version",
                app.getSdsService().getVersion().request().url().toString());

        // Retrofit follows the server setting as soon as it changes.
        app.getSettings().setServerName("http://127.0.0.1:9");
        assertEquals("http://127.0.0.1:9/api/v4/public/software/version",
                app.getSdsService().getVersion().request().url().toString());

        // Settings of the old app are migrated only on the first start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("enable_pin_protection", true).putString("app_pin", "1234")
                .putInt("pin_expiration_timer", 3).putBoolean("remember_username", false).commit();
        // States still record the earlier start, so this onCreate skips migration and the legacy
        // PIN is not read.
        app.onCreate();
        assertNull(app.getSettings().getPinCode());

        // Emptying the states preferences makes the next onCreate count as a first start.
        app.getSharedPreferences("states", Context.MODE_PRIVATE).edit().clear().commit();
        app.onCreate();
        assertEquals("1234", app.getSettings().getPinCode());
        // The legacy timer value 3 arrives as a lock timeout of 600, so the migration maps that
        // value instead of copying it.
        assertEquals(600, app.getSettings().getPinCodeLockTimeout());
        assertFalse(app.getSettings().isSaveUserName());

        // States were written again by the migrating start, so a new legacy PIN of 9999 is ignored
        // and 1234 stays.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_pin", "9999").commit();
        app.onCreate();
        assertEquals("1234", app.getSettings().getPinCode());
    }
}
