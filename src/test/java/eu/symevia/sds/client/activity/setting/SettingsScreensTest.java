/*
 * Tests the settings screen, the AppLockActivity PIN screens it starts, the unlock screen a
 * secured activity starts after the lock timeout, fingerprint unlock, logout on a forgotten PIN,
 * and the remaining entries. Preferences are read through the "settings_fragment" of the activity
 * held in mController, so open must run before pref, click, toggle or keys. lockScreen records the
 * started intent in mRequest and the controller in mLock, and keys uses them to pass a finished
 * PIN screen's result back to the settings activity. services empties the queue of started
 * services, so each call returns only the services started since the previous one.
 */
package eu.symevia.sds.client.activity.setting;

import static eu.symevia.sds.client.TestSupport.app;
import static eu.symevia.sds.client.activity.login.LoginScreensTest.ok;
import static eu.symevia.sds.client.activity.login.LoginScreensTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsConstants;
import eu.symevia.sds.client.SdsSettings;
import eu.symevia.sds.client.TestSupport;
import eu.symevia.sds.client.activity.applock.AppLockActivity;
import eu.symevia.sds.client.activity.directory.PickerActivity;
import eu.symevia.sds.client.activity.login.StartActivity;
import eu.symevia.sds.client.service.download.CacheService;
import eu.symevia.sds.client.util.FormatUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import stub.server.StubServer;

/** The settings screen, the PIN screens it opens and the lock of the secured screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private StubServer mServer;
    /**
     * The app's settings, read to check what the screens stored.
     */
    private SdsSettings mSettings;
    /**
     * Set by open; pref and the result hand-back in keys go through it.
     */
    private ActivityController<SettingsActivity> mController;
    /**
     * The intent that started the last PIN screen, used as the request when its result is passed
     * back.
     */
    private Intent mRequest;
    /**
     * The controller of the last PIN screen, kept so the test can recreate it.
     */
    private ActivityController<AppLockActivity> mLock;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mSettings = app().getSettings();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private SettingsActivity open() {
        mController = Robolectric.buildActivity(SettingsActivity.class).setup();
        return mController.get();
    }

    private Preference pref(String key) {
        return ((SettingsFragment) mController.get().getFragmentManager().findFragmentByTag("settings_fragment"))
                .findPreference(key);
    }

    private void click(String key) {
        // Calls the preference's click listener directly, so the test reaches the same listener a
        // tap would.
        pref(key).getOnPreferenceClickListener().onPreferenceClick(pref(key));
    }

    /** What a tap on a switch asks; the switch itself changes only as the settings do. */
    private void toggle(String key, boolean on) {
        // The listener must return false, so the tap alone never flips the switch; checked only
        // changes once the settings themselves change.
        assertFalse(pref(key).getOnPreferenceChangeListener().onPreferenceChange(pref(key), on));
    }

    private boolean checked(String key) {
        return ((TwoStatePreference) pref(key)).isChecked();
    }

    private static void cancel() {
        // Presses the negative button once the latest dialog is showing.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Service intents started so far, as "Service action". */
    private static List<String> services() {
        List<String> list = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // The regex drops everything up to the last dot, so ".service.download.CacheService"
            // becomes "CacheService", followed by the action.
            list.add(intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + intent.getAction());
        }
        return list;
    }

    private AppLockActivity lockScreen(Activity opener) {
        // Takes the intent the opener started and builds the PIN screen from it.
        mRequest = started(opener);
        mLock = Robolectric.buildActivity(AppLockActivity.class, mRequest).setup();
        return mLock.get();
    }

    /** Types on the PIN pad; once the PIN screen closes, its result goes back to the settings. */
    private void keys(AppLockActivity lock, String digits) {
        for (char digit : digits.toCharArray()) {
            shadowOf(Looper.getMainLooper()).idle();
            lock.findViewById(R.id.view_keyboard).findViewWithTag(String.valueOf(digit)).performClick();
        }
        // Only PIN screens opened for a result pass their result back; the screen with action
        // "unlock" was started by a secured activity.
        if (lock.isFinishing() && !"unlock".equals(lock.getIntent().getAction())) {
            shadowOf(mController.get()).receiveResult(mRequest, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
            // Pausing and resuming the settings activity lets it take in the result and refresh
            // the preference titles and states.
            mController.pause().resume();
        }
    }

    private static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pinActivateChangeDeactivateAndLockAfterTimeout() {
        SettingsActivity settings = open();
        assertFalse(pref("pref_pin_code_change").isEnabled());
        click("pref_pin_code");
        AppLockActivity lock = lockScreen(settings);
        // The pad takes four digits per step, so 1234 is followed by a non-matching confirmation
        // of 1235.
        keys(lock, "12341235");
        assertEquals(settings.getString(R.string.app_lock_error_pin_not_matching), dialogMessage());
        ok(lock);
        keys(lock, "12341234");
        assertEquals("1234", mSettings.getPinCode());
        assertEquals(settings.getString(R.string.pref_title_pin_code_deactivate), pref("pref_pin_code").getTitle());
        assertTrue(pref("pref_pin_code_change").isEnabled() && pref("pref_pin_code_lock_timeout").isEnabled());

        // The lock timeout (seconds) chosen here decides when a secured screen shows the unlock screen.
        ((ListPreference) pref("pref_pin_code_lock_timeout")).setValue("60");
        assertEquals(60, mSettings.getPinCodeLockTimeout());
        app().getStates().setLockTime(System.currentTimeMillis() - 30000);
        // A lock time 30 s ago is within the 60 s timeout, so the secured screen starts nothing.
        assertNull(shadowOf(Robolectric.setupActivity(LicenseActivity.class)).peekNextStartedActivity());
        app().getStates().setLockTime(System.currentTimeMillis() - 61000);
        // At 61 s, the timeout has passed and the secured screen starts the unlock screen.
        lock = lockScreen(Robolectric.setupActivity(LicenseActivity.class));
        assertEquals("unlock", lock.getIntent().getAction());
        keys(lock, "9999");
        assertEquals(settings.getString(R.string.app_lock_error_pin_incorrect), dialogMessage());
        ok(lock);
        assertFalse(lock.isFinishing());
        keys(lock, "1234");
        assertTrue(lock.isFinishing());
        // A successful unlock sets the lock time to the current time.
        assertTrue(System.currentTimeMillis() - app().getStates().getLockTime() < 5000);

        click("pref_pin_code_change");
        lock = lockScreen(settings);
        keys(lock, "9999");
        assertEquals(settings.getString(R.string.app_lock_error_pin_incorrect), dialogMessage());
        ok(lock);
        // Once the old PIN is confirmed, the screen moves on to choosing a new PIN.
        keys(lock, "1234");
        // turned while choosing the new PIN, the screen keeps asking for it
        lock = mLock.recreate().get();
        assertEquals(settings.getString(R.string.app_lock_pin_text_choose_new),
                ((TextView) lock.findViewById(R.id.view_title)).getText().toString());
        assertEquals(View.GONE, lock.findViewById(R.id.container_reset_pin_code).getVisibility());
        keys(lock, "56785678");
        assertEquals("5678", mSettings.getPinCode());

        // Turning the PIN off must also turn fingerprint unlock off, as the checks below show.
        mSettings.setFingerprintUnlockEnabled(true);
        click("pref_pin_code");
        keys(lockScreen(settings), "5678");
        assertNull(mSettings.getPinCode());
        assertFalse(mSettings.isFingerprintUnlockEnabled());
        assertEquals(settings.getString(R.string.pref_title_pin_code_activate), pref("pref_pin_code").getTitle());
    }

    @Test
    public void fingerprintUnlocksAndForgottenPinLogsOut() {
        // The device reports fingerprint hardware with one enrolled fingerprint, which enables the
        // fingerprint preference.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        TestSupport.login(mServer, "alice");
        mSettings.setPinCode("1234");
        open();
        assertTrue(pref("pref_fingerprint_unlock").isEnabled());
        ((TwoStatePreference) pref("pref_fingerprint_unlock")).setChecked(true);

        // The unlock intent carries the PIN; a successful fingerprint finishes the screen without
        // any typing.
        Intent unlock = new Intent(app(), AppLockActivity.class).setAction("unlock").putExtra("pin", "1234");
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, unlock).setup().get();
        fingerprints.authenticationSucceeds();
        assertTrue(lock.isFinishing());

        lock = Robolectric.buildActivity(AppLockActivity.class, unlock).setup().get();
        // Confirming the forgotten-PIN reset logs out, clears the PIN and fingerprint unlock, and
        // returns to the start screen.
        lock.findViewById(R.id.button_reset_pin_code).performClick();
        ok(lock);
        assertEquals(StartActivity.class.getName(), started(lock).getComponent().getClassName());
        assertNull(mSettings.getPinCode());
        assertFalse(mSettings.isFingerprintUnlockEnabled());
        assertNull(app().getTokenData());
    }

    @Test
    public void settingsEntries() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A 2048-byte file under downloads is what the cache size summary is expected to report.
        Files.write(new File(app().getFilesDir(), "downloads/17").toPath(), new byte[2048]);
        SettingsActivity settings = open();
        assertEquals(mServer.getUrl(), pref("pref_server_info").getSummary());
        assertEquals("4.3.0", pref("pref_version").getSummary());
        assertEquals(FormatUtils.createReadableByteCountString(2048), pref("pref_download_cache_current_size").getSummary());
        // With no PIN set, the lock timeout entry is disabled.
        assertFalse(pref("pref_pin_code_lock_timeout").isEnabled());

        ((TwoStatePreference) pref("pref_save_user_name")).setChecked(false);
        assertFalse(mSettings.isSaveUserName());
        ((ListPreference) pref("pref_camera_upload_items")).setValue("photos");
        assertEquals(SdsConstants.CameraUploadItems.PHOTOS, mSettings.getCameraUploadItems());

        // Camera upload: folder picker (the service learns the folder), then "upload existing photos?" restarts the upload from the start.
        services();
        toggle("pref_camera_upload", true);
        Intent picker = started(settings);
        assertEquals(PickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker's result with folder id 7 completes enabling camera upload.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("target_node_id", 7L));
        assertTrue(mSettings.isCameraUploadEnabled() && checked("pref_camera_upload"));
        assertEquals(7, mSettings.getCameraUploadFolderId());
        // Confirming the upload of existing photos resets the last uploaded id to 0.
        ok(settings);
        assertEquals(0, app().getStates().getLastCameraUploadId());
        assertTrue(services().containsAll(Arrays.asList("CameraUploadService de.m.net.action.CONFIG_CHANGE_UPLOAD_FOLDER",
                "CameraUploadService de.m.net.action.CONFIG_CHANGE_UPLOAD_ID")));
        toggle("pref_camera_upload", false);
        assertFalse(mSettings.isCameraUploadEnabled() || checked("pref_camera_upload"));

        // Mobile data switches take effect only once confirmed.
        toggle("pref_camera_upload_mobile", true);
        // Cancelling leaves mobile upload off, so both the setting and the switch stay false.
        cancel();
        assertFalse(mSettings.isCameraUploadMobile() || checked("pref_camera_upload_mobile"));
        toggle("pref_camera_upload_mobile", true);
        ok(settings);
        assertTrue(mSettings.isCameraUploadMobile() && checked("pref_camera_upload_mobile"));

        // Clearing the cache, then the thumbnails too; the size shown follows.
        services();
        click("pref_download_cache_clear");
        // Two confirmations: the first clears the cache, the second also clears the thumbnails,
        // which cancels the thumbnail service first.
        ok(settings);
        ok(settings);
        assertEquals(Arrays.asList("CacheService de.m.net.action.DELETE_CACHE",
                "ThumbnailService de.m.net.action.CANCEL", "CacheService de.m.net.action.DELETE_THUMBNAILS"), services());
        // Robolectric only records started services, so the cache deletion is run here, and idling
        // the looper lets the summary update.
        TestSupport.handle(CacheService.class, new Intent(CacheService.ACTION_DELETE_CACHE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0 B", pref("pref_download_cache_current_size").getSummary());

        click("pref_software_licenses");
        Activity licenses = Robolectric.buildActivity(LicenseActivity.class, started(settings)).setup().get();
        // The license text is the first child of the scroll view at the root of the content.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) licenses.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains("Apache License"));
    }
}
