/*
 * Hosts the preferences screen and turns the user's choices into writes on the shared settings
 * object. The settings fragment calls the public on… handlers, which either write a setting at
 * once, show a confirmation dialog, or start an activity or permission request. Answers come back
 * through onActivityResult, onRequestPermissionsResult and the two decision-dialog callbacks, told
 * apart by the request codes and fragment tags declared below. onStart switches off settings that
 * no longer hold, onResume refreshes titles, enabled states and summaries in the fragment, and
 * while resumed a broadcast receiver refreshes the cache-size summary after deletions.
 */
package eu.symevia.sds.client.activity.setting;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.SdsSettings;
import eu.symevia.sds.client.SdsStates;
import eu.symevia.sds.client.activity.applock.AppLockActivity;
import eu.symevia.sds.client.activity.applock.AppLockSecuredActivity;
import eu.symevia.sds.client.activity.directory.PickerActivity;
import eu.symevia.sds.client.data.SdsProviderContract;
import eu.symevia.sds.client.service.download.CacheService;
import eu.symevia.sds.client.service.download.ThumbnailService;
import eu.symevia.sds.client.service.upload.CameraUploadService;
import eu.symevia.sds.client.util.FormatUtils;
import eu.symevia.sds.client.view.DecisionDialogFragment;

import java.io.File;

public class SettingsActivity extends AppLockSecuredActivity implements DecisionDialogFragment.DecisionDialogListener {

    private static final String LOG_TAG = SettingsActivity.class.getSimpleName();

    /**
     * Each decision dialog is shown under one of these tags, and onDecisionDialogOk and
     * onDecisionDialogCancel pick the action by comparing the tag, so two dialogs sharing a tag
     * would get the same handling.
     */
    private static final String FRAGMENT_TAG_SETTINGS = "settings_fragment";
    private static final String FRAGMENT_TAG_CAMERA_UPLOAD_EXISTING = "camera_upload_existing_fragment";
    private static final String FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE = "camera_upload_mobile_fragment";
    private static final String FRAGMENT_TAG_CLEAR_DOWNLOAD_CACHE = "clear_download_cache_fragment";
    private static final String FRAGMENT_TAG_CLEAR_THUMBNAILS = "clear_thumbnails_fragment";
    private static final String FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE = "thumbnail_download_mobile_fragment";

    /**
     * These codes tell apart which started activity a result belongs to in onActivityResult; the
     * last one is matched only in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PIN_CODE_ACTIVATE = 0;
    private static final int REQUEST_CODE_PIN_CODE_CHANGE = 1;
    private static final int REQUEST_CODE_PIN_CODE_DEACTIVATE = 2;
    private static final int REQUEST_CODE_PICK_CAMERA_UPLOAD_FOLDER = 3;
    private static final int REQUEST_CODE_GRANT_CAMERA_UPLOAD_PERMISSIONS = 4;

    private SdsSettings mSettings;
    private SdsStates mStates;
    private SdsApplication mApplication;
    private SettingsFragment mSettingsFragment;
    /**
     * Both deletion events lead to the same refresh, so the displayed cache size reflects what the
     * cache service removed. It is registered in onResume and unregistered in onPause, so events
     * arriving while paused are not seen.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case "de.m.net.event.THUMBNAILS_DELETED":
                case "de.m.net.event.CACHE_DELETED":
                    updateCacheSizeSummary();
                    break;
            }
        }
    };
    /**
     * Checked before unregistering, because Android throws IllegalArgumentException when
     * unregistering a receiver that was never registered.
     */
    private boolean mIsReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(LOG_TAG, "STATE: onCreate");

        mApplication = (SdsApplication) getApplication();
        mSettings = mApplication.getSettings();
        mStates = mApplication.getStates();

        // add settings fragment
        mSettingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG_SETTINGS);
        // After a configuration change the fragment manager restores the fragment under its tag,
        // so a new one is created only when none is found; otherwise a second fragment would
        // replace the restored one.
        if (mSettingsFragment == null) {
            final Bundle args = new Bundle();
            // The fragment receives feature flags from resources and from the app-lock helper as
            // arguments instead of querying them itself.
            args.putBoolean("app_lock_enabled", getResources().getBoolean(R.bool.app_lock_enabled));
            args.putBoolean("fingerprint_hardware_available", mApplication.getAppLockHelper().isFingerprintHardwareAvailable());
            args.putBoolean("camera_upload_enabled", getResources().getBoolean(R.bool.camera_upload_enabled));

            mSettingsFragment = new SettingsFragment();
            mSettingsFragment.setArguments(args);

            getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, mSettingsFragment, FRAGMENT_TAG_SETTINGS)
                    .commit();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v(LOG_TAG, "STATE: onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "STATE: onStart");

        // remove fingerprint unlock if there is no enrolled fingerprint
        if (!mApplication.getAppLockHelper().isFingerprintEnrolled()) {
            mSettings.setFingerprintUnlockEnabled(false);
        }

        // remove camera upload if there is no permission to access the external storage
        if (!mApplication.hasReadExternalStoragePermission()) {
            // The fragment's toggle is updated right away so it does not stay on after the setting
            // was switched off.
            mSettings.setCameraUploadEnabled(false);
            updateCameraUploadPref();
        }

        // remove camera upload if the upload folder has not been found
        if (!existsNode(mSettings.getCameraUploadFolderId())) {
            // A folder id of 0 marks the folder as unset, which makes a later enable go through
            // the folder picker (both onCameraUploadEnabled and onRequestPermissionsResult test
            // for 0).
            mSettings.setCameraUploadEnabled(false);
            mSettings.setCameraUploadFolderId(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(LOG_TAG, "STATE: onResume");

        registerReceiver();

        // These refreshes run on every resume because the PIN or the upload folder may have
        // changed in an activity started for a result; for example after deactivation getPinCode
        // returns null and the change, fingerprint and timeout preferences become disabled.
        updateAppLockActivateTitle();
        enablePinCodeChangePref();
        enableFingerprintUnlockPref();
        enablePinCodeLockTimeoutPref();
        updateCameraUploadFolderSummary();
        updateCacheSizeSummary();
        updateServerSummary();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(LOG_TAG, "STATE: onPause");

        unregisterReceiver();
    }

    private void registerReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("de.m.net.event.CACHE_DELETED");
        filter.addAction("de.m.net.event.THUMBNAILS_DELETED");

        registerReceiver(mReceiver, filter);

        mIsReceiverRegistered = true;
    }

    private void unregisterReceiver() {
        if (mIsReceiverRegistered) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * A null PIN means app lock is off, so the preference offers activation; any stored PIN makes
     * it offer deactivation. Nothing happens when the app_lock_enabled resource is false.
     */
    private void updateAppLockActivateTitle() {
        if (getResources().getBoolean(R.bool.app_lock_enabled)) {
            final boolean isPinCodeActivated = mSettings.getPinCode() != null;
            final String title = isPinCodeActivated
                    ? getString(R.string.pref_title_pin_code_deactivate)
                    : getString(R.string.pref_title_pin_code_activate);
            mSettingsFragment.updatePreferenceTitle("pref_pin_code", title);
        }
    }

    private void enablePinCodeChangePref() {
        if (getResources().getBoolean(R.bool.app_lock_enabled)) {
            final boolean enabled = mSettings.getPinCode() != null;
            mSettingsFragment.enablePreference("pref_pin_code_change", enabled);
        }
    }

    private void enableFingerprintUnlockPref() {
        if (getResources().getBoolean(R.bool.app_lock_enabled)) {
            // Fingerprint unlock is offered only when a PIN exists and the helper reports an
            // enrolled fingerprint.
            final boolean enabled = mSettings.getPinCode() != null && mApplication.getAppLockHelper().isFingerprintEnrolled();
            mSettingsFragment.enablePreference("pref_fingerprint_unlock", enabled);
        }
    }

    private void enablePinCodeLockTimeoutPref() {
        if (getResources().getBoolean(R.bool.app_lock_enabled)) {
            final boolean enabled = mSettings.getPinCode() != null;
            mSettingsFragment.enablePreference("pref_pin_code_lock_timeout", enabled);
        }
    }

    private void updateCameraUploadPref() {
        if (getResources().getBoolean(R.bool.camera_upload_enabled)) {
            final boolean isCameraUploadEnabled = mSettings.isCameraUploadEnabled();
            mSettingsFragment.updatePreference("pref_camera_upload", isCameraUploadEnabled);
        }
    }

    private void updateCameraUploadFolderSummary() {
        if (getResources().getBoolean(R.bool.camera_upload_enabled)) {
            final long nodeId = mSettings.getCameraUploadFolderId();
            // Only a positive id is looked up; with 0 the summary is left as it was. If the node
            // is not found, getNodePath returns null and that null is passed as the summary.
            if (nodeId > 0) {
                final String summary = getNodePath(nodeId);
                mSettingsFragment.updatePreferenceSummary("pref_camera_upload_folder_id", summary);
            }
        }
    }

    /**
     * Called from onResume and from the receiver, so the size is recomputed from disk each time.
     */
    private void updateCacheSizeSummary() {
        final String summary = getCacheSize();
        mSettingsFragment.updatePreferenceSummary("pref_download_cache_current_size", summary);
    }

    private void updateServerSummary() {
        String address = mApplication.getSettings().getServerName();
        mSettingsFragment.updatePreferenceSummary("pref_server_info", address);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_GRANT_CAMERA_UPLOAD_PERMISSIONS:
                // Only a single granted result counts; a denial or an empty result array turns
                // camera upload off. When granted without a folder, the picker opens and enabling
                // happens only once a folder is picked.
                if (grantResults.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mSettings.getCameraUploadFolderId() == 0) {
                        startCameraUploadFolderPickerActivity();
                    } else {
                        mSettings.setCameraUploadEnabled(true);
                    }
                } else {
                    mSettings.setCameraUploadEnabled(false);
                }
                break;
                default:
                    break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_PIN_CODE_ACTIVATE:
                // The lock activity returns the new PIN in the "pin" extra; activation and change
                // store it the same way.
                if (resultCode == Activity.RESULT_OK) {
                    final String pin = data.getStringExtra("pin");
                    mSettings.setPinCode(pin);
                }
                break;

            case REQUEST_CODE_PIN_CODE_CHANGE:
                if (resultCode == Activity.RESULT_OK) {
                    final String pin = data.getStringExtra("pin");
                    mSettings.setPinCode(pin);
                }
                break;

            case REQUEST_CODE_PIN_CODE_DEACTIVATE:
                if (resultCode == Activity.RESULT_OK) {
                    // Fingerprint unlock is cleared together with the PIN because it is only
                    // offered while a PIN exists.
                    mSettings.setPinCode(null);
                    mSettings.setFingerprintUnlockEnabled(false);
                }
                break;

            case REQUEST_CODE_PICK_CAMERA_UPLOAD_FOLDER:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra yields 0. The folder is stored first so the summary refresh
                    // can read it, then upload is enabled and the user is asked about already
                    // existing photos.
                    final long nodeId = data.getLongExtra("target_node_id", 0);
                    mSettings.setCameraUploadFolderId(nodeId);
                    updateCameraUploadFolderSummary();
                    mSettings.setCameraUploadEnabled(true);
                    showCameraUploadExistingDialog();

                } else if (mSettings.getCameraUploadFolderId() == 0) {
                    // A cancelled picker turns upload off only when no folder was stored; if one
                    // was stored before, cancelling a re-pick keeps the old folder and upload
                    // state.
                    mSettings.setCameraUploadEnabled(false);
                }
                break;
        }
    }

    /**
     * Whether a PIN is stored decides between the activate and the deactivate flow; the deactivate
     * flow passes the current PIN along as an extra.
     */
    public void onPinCodeActivateDeactivate() {
        final String pinCode = mSettings.getPinCode();
        if (pinCode == null) {
            startPinCodeActivateActivity();
        } else {
            startPinCodeDeactivateActivity(pinCode);
        }
    }

    public void onPinCodeChange() {
        startPinCodeChangeActivity(mSettings.getPinCode());
    }

    /**
     * Without storage permission the request is made and onRequestPermissionsResult continues the
     * flow; with permission, a missing folder opens the picker and an existing one enables upload
     * directly. Switching off is written at once.
     */
    public void onCameraUploadEnabled(boolean isEnabled) {
        if (isEnabled) {

            // check if app has the permission to access the external storage
            if (!mApplication.hasReadExternalStoragePermission()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // for Marshmallow and above request permission
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The grant result arrives in onRequestPermissionsResult under
                            // REQUEST_CODE_GRANT_CAMERA_UPLOAD_PERMISSIONS. Below Marshmallow
                            // nothing is requested and the setting is not written here.
                            requestPermissions(
                                    new String[] {
                                            Manifest.permission.READ_EXTERNAL_STORAGE
                                    },
                                    REQUEST_CODE_GRANT_CAMERA_UPLOAD_PERMISSIONS);

                        }
                    }
                }).start();

            } else {
                if (mSettings.getCameraUploadFolderId() == 0) {
                    startCameraUploadFolderPickerActivity();
                } else {
                    mSettings.setCameraUploadEnabled(true);
                }
            }

        } else {
            mSettings.setCameraUploadEnabled(false);
        }
    }

    /**
     * Enabling needs confirmation: OK in the dialog writes true and Cancel writes false through
     * the decision callbacks, while disabling is written immediately.
     */
    public void onCameraUploadMobileEnabled(boolean isEnabled) {
        if (isEnabled) {
            DialogFragment fragment = DecisionDialogFragment.newInstance(
                    R.string.pref_title_camera_upload_mobile,
                    R.string.pref_message_camera_upload_mobile
            );
            fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE);
        } else {
            mSettings.setCameraUploadMobile(false);
        }
    }

    public void onSelectCameraUploadFolder() {
        startCameraUploadFolderPickerActivity();
    }

    /**
     * The cache is only deleted after OK in this dialog, via onDecisionDialogOk.
     */
    public void onClearDownloadCache() {
        DialogFragment fragment = DecisionDialogFragment.newInstance(
                R.string.pref_title_download_cache_clear,
                R.string.pref_message_download_cache_clear
        );
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CLEAR_DOWNLOAD_CACHE);
    }

    public void onClearThumbnails() {
        DialogFragment fragment = DecisionDialogFragment.newInstance(
                R.string.pref_title_thumbnails_clear,
                R.string.pref_message_thumbnails_clear
        );
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CLEAR_THUMBNAILS);
    }

    /**
     * Same confirmation pattern as mobile camera upload: the dialog answer decides the value,
     * disabling needs no dialog.
     */
    public void onThumbnailDownloadMobileEnabled(final boolean enabled) {
        if (enabled) {
            DialogFragment fragment = DecisionDialogFragment.newInstance(
                    R.string.pref_title_thumbnail_download_mobile,
                    R.string.pref_message_thumbnail_download_mobile
            );
            fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE);
        } else {
            mSettings.setThumbnailDownloadMobile(false);
        }
    }

    public void onShowSoftwareLicenses() {
        final Intent intent = new Intent(this, LicenseActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDecisionDialogOk(final String fragmentTag) {
        switch (fragmentTag) {
            case FRAGMENT_TAG_CAMERA_UPLOAD_EXISTING:
                // Accepting the existing-photos dialog resets the stored last upload id to 0
                // before the service is told that this id changed.
                mStates.setLastCameraUploadId(0);
                // Restarts a running camera upload from the reset id.
                final Intent intent = new Intent(this, CameraUploadService.class);
                intent.setAction(CameraUploadService.ACTION_CONFIG_CHANGE_UPLOAD_ID);
                startService(intent);
                break;
            case FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE:
                mSettings.setCameraUploadMobile(true);
                break;
            case FRAGMENT_TAG_CLEAR_DOWNLOAD_CACHE:
                // After the download cache deletion is started, the thumbnail confirmation dialog
                // is shown, so thumbnails are removed only on a second OK.
                executeClearDownloadCache();
                onClearThumbnails();
                break;
            case FRAGMENT_TAG_CLEAR_THUMBNAILS:
                executeClearThumbnails();
                break;
            case FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE:
                mSettings.setThumbnailDownloadMobile(true);
                break;
            // Tags without a case fall through and change nothing.
            default:
                // do nothing
        }
    }

    @Override
    public void onDecisionDialogCancel(final String fragmentTag) {
        // Only the two mobile dialogs write on cancel; cancelling the clear dialogs or the
        // existing-photos dialog leaves all settings and states unchanged.
        switch (fragmentTag) {
            case FRAGMENT_TAG_CAMERA_UPLOAD_MOBILE:
                mSettings.setCameraUploadMobile(false);
                break;
            case FRAGMENT_TAG_THUMBNAIL_DOWNLOAD_MOBILE:
                mSettings.setThumbnailDownloadMobile(false);
                break;
            default:
                // do nothing
        }
    }

    public void executeClearDownloadCache() {
        final Intent intent = new Intent(this, CacheService.class);
        intent.setAction("de.m.net.action.DELETE_CACHE");
        startService(intent);
    }

    public void executeClearThumbnails() {
        // Running thumbnail work is cancelled first, then deletion is requested; the two intents
        // are sent in this order. The receiver above reacts to the deleted events.
        final Intent cancelIntent = new Intent(this, ThumbnailService.class);
        cancelIntent.setAction("de.m.net.action.CANCEL");
        startService(cancelIntent);

        final Intent intent = new Intent(this, CacheService.class);
        intent.setAction("de.m.net.action.DELETE_THUMBNAILS");
        startService(intent);
    }

    private void startPinCodeActivateActivity() {
        // The lock activity takes its mode from the intent action; each mode has its own request
        // code so onActivityResult knows how to treat the returned data.
        final Intent intent = new Intent(this, AppLockActivity.class);
        intent.setAction("activate_pin");
        startActivityForResult(intent, REQUEST_CODE_PIN_CODE_ACTIVATE);
    }

    private void startPinCodeChangeActivity(String pinCode) {
        final Intent intent = new Intent(this, AppLockActivity.class);
        intent.setAction("change_pin");
        intent.putExtra("pin", pinCode);
        startActivityForResult(intent, REQUEST_CODE_PIN_CODE_CHANGE);
    }

    private void startPinCodeDeactivateActivity(String pinCode) {
        final Intent intent = new Intent(this, AppLockActivity.class);
        intent.setAction("deactivate_pin");
        intent.putExtra("pin", pinCode);
        startActivityForResult(intent, REQUEST_CODE_PIN_CODE_DEACTIVATE);
    }

    private void startCameraUploadFolderPickerActivity() {
        Intent intent = new Intent(this, PickerActivity.class);
        // The picker gets title and action-icon resource ids; the chosen node id comes back as the
        // "target_node_id" extra handled under REQUEST_CODE_PICK_CAMERA_UPLOAD_FOLDER.
        intent.putExtra("title_text_id", R.string.activity_title_camera_upload_folder);
        intent.putExtra("action_drawable_id", R.drawable.ic_done_white_24dp);
        startActivityForResult(intent, REQUEST_CODE_PICK_CAMERA_UPLOAD_FOLDER);
    }

    private void showCameraUploadExistingDialog() {
        DialogFragment fragment = DecisionDialogFragment.newInstance(
                R.string.pref_title_camera_upload_existing,
                R.string.pref_message_camera_upload_existing
        );
        fragment.show(getSupportFragmentManager(), FRAGMENT_TAG_CAMERA_UPLOAD_EXISTING);
    }

    /**
     * A node counts as existing when the provider query for its URI returns at least one row; a
     * null cursor counts as not existing. The requested columns are not read, and the cursor is
     * closed in both cases.
     */
    private boolean existsNode(long id) {
        final String[] columns = new String[]{
                "parent_path",
                "name"
        };
        final Uri uri = SdsProviderContract.Nodes.buildUri(id);
        Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
        boolean exists = false;

        if (cursor != null && cursor.moveToNext()) {
            exists = true;
        }

        if (cursor != null) {
            cursor.close();
        }

        return exists;
    }

    private String getNodePath(long id) {
        final String[] columns = new String[]{
                "parent_path",
                "name"
        };
        final Uri uri = SdsProviderContract.Nodes.buildUri(id);
        Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
        String path = null;

        if (cursor != null && cursor.moveToNext()) {
            // The path is parent_path followed by name, for example "/Photos/" and "Camera" give
            // "/Photos/Camera"; null is returned when no row is found.
            path = cursor.getString(0) + cursor.getString(1);
        }

        if (cursor != null) {
            cursor.close();
        }

        return path;
    }

    private String getCacheSize() {
        // The size is the sum of three subdirectories of the app's internal files directory; a
        // missing directory is not a directory and its File.length is 0, so it adds nothing.
        final File dDir = new File(getFilesDir().getAbsolutePath() + "/downloads");
        final File iDir = new File(getFilesDir().getAbsolutePath() + "/images");
        final File tDir = new File(getFilesDir().getAbsolutePath() + "/thumbnails");

        long size = 0;
        size += getFolderSize(dDir);
        size += getFolderSize(iDir);
        size += getFolderSize(tDir);

        return FormatUtils.createReadableByteCountString(size);
    }

    /**
     * Directories add up their children recursively, files add their length; for example a
     * directory with files of 100 and 250 bytes and a subdirectory holding a 50-byte file gives
     * 400.
     */
    private long getFolderSize(File file) {
        long size = 0;
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                size += getFolderSize(child);
            }
        } else {
            size = file.length();
        }

        return size;
    }
}
