/*
 * Wraps the default SharedPreferences with typed getters and setters for app settings, falling
 * back to constants or resource values when a key has never been written. The constructor
 * registers the instance as a change listener, so every write, whether from these setters or from
 * a preference screen, passes through onSharedPreferenceChanged. There a new server name
 * reinitialises Retrofit. Camera-upload changes become intents for CameraUploadService and, on API
 * 24 and above, also schedule or cancel CameraObserver.
 */
package eu.symevia.sds.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import eu.symevia.sds.client.service.upload.CameraObserver;
import eu.symevia.sds.client.service.upload.CameraUploadService;
import eu.symevia.sds.client.util.ObjectUtils;

public class SdsSettings implements SharedPreferences.OnSharedPreferenceChangeListener {

    /* -------------------------------------------------------------------------------------------
     * KEYS
     * -------------------------------------------------------------------------------------------
     */
    public static final String PREF_CAT_KEY_ACCOUNT = "pref_category_account";

    public static final String PREF_CAT_KEY_ADVANCED = "pref_category_advanced";
    public static final String PREF_CAT_KEY_CAMERA_UPLOAD = "pref_category_camera_upload";
    public static final String PREF_CAT_KEY_INFO = "pref_category_info";
    public static final String PREF_KEY_CAMERA_UPLOAD = "pref_camera_upload";
    public static final String PREF_KEY_CAMERA_UPLOAD_ITEMS = "pref_camera_upload_items";
    public static final String PREF_KEY_CAMERA_UPLOAD_FOLDER_ID = "pref_camera_upload_folder_id";

    public static final String PREF_KEY_CAMERA_UPLOAD_MOBILE = "pref_camera_upload_mobile";
    public static final String PREF_KEY_DOWNLOAD_CACHE_CLEAR = "pref_download_cache_clear";
    public static final String PREF_KEY_DOWNLOAD_CACHE_CURRENT_SIZE = "pref_download_cache_current_size";
    public static final String PREF_KEY_FINGERPRINT_UNLOCK = "pref_fingerprint_unlock";
    public static final String PREF_KEY_LAYOUT_TYPE = "pref_layout_type";
    public static final String PREF_KEY_PIN_CODE = "pref_pin_code";
    public static final String PREF_KEY_PIN_CODE_CHANGE = "pref_pin_code_change";
    public static final String PREF_KEY_PIN_CODE_LOCK_TIMEOUT = "pref_pin_code_lock_timeout";
    public static final String PREF_KEY_SAVE_USER_NAME = "pref_save_user_name";
    public static final String PREF_KEY_SERVER_INFO = "pref_server_info";
    public static final String PREF_KEY_SERVER_NAME = "pref_server_name";
    public static final String PREF_KEY_SHOW_SOFTWARE_LICENSES = "pref_software_licenses";
    public static final String PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE = "pref_thumbnail_download_mobile";
    public static final String PREF_KEY_VERSION = "pref_version";
    /* -------------------------------------------------------------------------------------------
     * DEFAULTS
     * -------------------------------------------------------------------------------------------
     */
    private static final int PREF_DEFAULT_LAYOUT_TYPE = 0;
    private static final boolean PREF_DEFAULT_SAVE_USER_NAME = true;
    private static final String PREF_DEFAULT_PIN_CODE = null;
    private static final boolean PREF_DEFAULT_FINGERPRINT_UNLOCK = false;
    /**
     * Stored as a string and parsed on read by getPinCodeLockTimeout; 300 is used when the key is
     * absent.
     */
    private static final String PREF_DEFAULT_PIN_CODE_LOCK_TIMEOUT = "300";
    private static final boolean PREF_DEFAULT_CAMERA_UPLOAD = false;
    private static final long PREF_DEFAULT_CAMERA_UPLOAD_FOLDER_ID = 0;
    private SdsApplication mApplication;
    private SharedPreferences mPreferences;

    public SdsSettings(SdsApplication application) {

        mApplication = application;

        mPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        // SharedPreferences holds listeners by weak reference, so this instance must stay
        // referenced for change callbacks to keep arriving.
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    public String getServerName() {

        // A null default tells a missing key apart from a stored value, and only when the key is
        // absent is the R.string.pref_server_url resource used.
        String url = mPreferences.getString(PREF_KEY_SERVER_NAME, null);

        if (url == null) {
            url = mApplication.getString(R.string.pref_server_url);
        }

        return url;
    }

    public void setServerName(String serverName) {

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREF_KEY_SERVER_NAME, serverName);
        // apply writes to disk asynchronously, but the in-memory value updates at once and the
        // change listener fires, which reinitialises Retrofit.
        editor.apply();
    }

    public SdsConstants.LayoutType getLayoutType() {

        int layoutType = mPreferences.getInt(PREF_KEY_LAYOUT_TYPE, PREF_DEFAULT_LAYOUT_TYPE);

        // 0 maps to LIST and every other stored int to GRID, matching setLayoutType, which writes
        // the enum ordinal (LIST 0, GRID 1).
        return layoutType == 0 ? SdsConstants.LayoutType.LIST : SdsConstants.LayoutType.GRID;
    }

    public void setLayoutType(SdsConstants.LayoutType layoutType) {

        int ordinal = layoutType.ordinal();

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_KEY_LAYOUT_TYPE, ordinal);
        editor.apply();
    }

    public boolean isSaveUserName() {

        return mPreferences.getBoolean(PREF_KEY_SAVE_USER_NAME, PREF_DEFAULT_SAVE_USER_NAME);
    }

    public void setSaveUserName(boolean saveUserName) {

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_KEY_SAVE_USER_NAME, saveUserName);
        editor.apply();
    }

    public String getPinCode() {

        return mPreferences.getString(PREF_KEY_PIN_CODE, PREF_DEFAULT_PIN_CODE);
    }

    public void setPinCode(String pinCode) {

        SharedPreferences.Editor editor = mPreferences.edit();
        // Passing null removes the key rather than storing null, so getPinCode then returns its
        // null default.
        if (pinCode != null) {
            editor.putString(PREF_KEY_PIN_CODE, pinCode);
        } else {
            editor.remove(PREF_KEY_PIN_CODE);
        }
        editor.apply();
    }

    public boolean isFingerprintUnlockEnabled() {

        return mPreferences.getBoolean(PREF_KEY_FINGERPRINT_UNLOCK, PREF_DEFAULT_FINGERPRINT_UNLOCK);
    }

    public void setFingerprintUnlockEnabled(boolean enableFingerprintUnlock) {

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_KEY_FINGERPRINT_UNLOCK, enableFingerprintUnlock);
        editor.apply();
    }

    public int getPinCodeLockTimeout() {

        String timeout = mPreferences.getString(PREF_KEY_PIN_CODE_LOCK_TIMEOUT, PREF_DEFAULT_PIN_CODE_LOCK_TIMEOUT);

        // The stored value is a string, and one that isn't a base-10 integer makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(timeout);
    }

    public void setPinCodeLockTimeout(int lockTimeout) {

        SharedPreferences.Editor editor = mPreferences.edit();
        // Saved as a string to match how getPinCodeLockTimeout reads it; an int stored under this
        // key would make getString throw ClassCastException.
        editor.putString(PREF_KEY_PIN_CODE_LOCK_TIMEOUT, String.valueOf(lockTimeout));
        editor.apply();
    }

    public boolean isCameraUploadEnabled() {

        return mPreferences.getBoolean(PREF_KEY_CAMERA_UPLOAD, PREF_DEFAULT_CAMERA_UPLOAD);
    }

    public void setCameraUploadEnabled(boolean enableUpload) {

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_KEY_CAMERA_UPLOAD, enableUpload);
        // Writing this key triggers onSharedPreferenceChanged, which starts or cancels camera
        // upload, so no further call is needed here.
        editor.apply();
    }

    public SdsConstants.CameraUploadItems getCameraUploadItems() {

        String uploadItems = mPreferences.getString(PREF_KEY_CAMERA_UPLOAD_ITEMS, null);

        if (uploadItems == null) {
            uploadItems = mApplication.getResources().getString(R.string.pref_camera_upload_items);
        }

        // Upper-casing lets a stored or resource value such as photos match PHOTOS. Any string
        // matching neither ALL nor PHOTOS falls through to ALL.
        uploadItems = uploadItems.toUpperCase();

        for (SdsConstants.CameraUploadItems currentItems : SdsConstants.CameraUploadItems.values()) {
            if (ObjectUtils.equals(currentItems.name(), uploadItems)) {
                return currentItems;
            }
        }
        return SdsConstants.CameraUploadItems.ALL;
    }

    public boolean isCameraUploadMobile() {

        // contains is checked first so the resource default applies only while the key has never
        // been set; the false passed to getBoolean then never takes effect.
        if (mPreferences.contains(PREF_KEY_CAMERA_UPLOAD_MOBILE)) {
            return mPreferences.getBoolean(PREF_KEY_CAMERA_UPLOAD_MOBILE, false);
        } else {
            return mApplication.getResources().getBoolean(R.bool.pref_camera_upload_mobile);
        }
    }

    public void setCameraUploadMobile(boolean mobileUpload) {

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_KEY_CAMERA_UPLOAD_MOBILE, mobileUpload);
        editor.apply();
    }

    public long getCameraUploadFolderId() {

        // Returns 0 when never set, the same value as NodeIds.ROOT.
        return mPreferences.getLong(PREF_KEY_CAMERA_UPLOAD_FOLDER_ID, PREF_DEFAULT_CAMERA_UPLOAD_FOLDER_ID);
    }

    public void setCameraUploadFolderId(long nodeId) {

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(PREF_KEY_CAMERA_UPLOAD_FOLDER_ID, nodeId);
        editor.apply();
    }

    public boolean isThumbnailDownloadMobile() {

        // Same fallback rule as isCameraUploadMobile, using its own resource default.
        if (mPreferences.contains(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE)) {
            return mPreferences.getBoolean(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE, false);
        } else {
            return mApplication.getResources().getBoolean(R.bool.pref_thumbnail_download_mobile);
        }
    }

    public void setThumbnailDownloadMobile(boolean loadThumbnailsMobile) {

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_KEY_THUMBNAIL_DOWNLOAD_MOBILE, loadThumbnailsMobile);
        editor.apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Runs for every key written to the default preferences, not only those set through this
        // class; keys not listed here are ignored.
        switch (key) {
            case PREF_KEY_SERVER_NAME:
                mApplication.initRetrofit();
                break;
            case PREF_KEY_CAMERA_UPLOAD:
                // Reads the enabled state back through the getter, which applies the false
                // default.
                handleChangeCameraUpload(isCameraUploadEnabled());
                break;
            case PREF_KEY_CAMERA_UPLOAD_MOBILE:
                // The new value is read raw with a false default rather than through
                // isCameraUploadMobile, so the resource default is not consulted here.
                handleChangeCameraUploadMobile(sharedPreferences.getBoolean(key, false));
                break;
            case PREF_KEY_CAMERA_UPLOAD_FOLDER_ID:
                handleChangeCameraFolderId(sharedPreferences.getLong(key, PREF_DEFAULT_CAMERA_UPLOAD_FOLDER_ID));
                break;
        }
    }

    private void handleChangeCameraUpload(boolean enabled) {

        // CameraObserver is scheduled or cancelled only on API 24 and higher; the service intent
        // below is sent on every version.
        if (Build.VERSION.SDK_INT >= 24) {
            if (enabled) {
                CameraObserver.schedule(mApplication);
            } else {
                CameraObserver.cancel(mApplication);
            }
        }

        Intent cameraUploadIntent = new Intent(mApplication, CameraUploadService.class);

        if (enabled) {
            // Both states go to the same service class and differ only in the action string.
            cameraUploadIntent.setAction("de.m.net.action.START");
        } else {
            cameraUploadIntent.setAction("de.m.net.action.CANCEL");
        }
        // startService delivers the intent whether or not the service is already running, so it
        // serves for cancelling as well as starting.
        mApplication.startService(cameraUploadIntent);
    }

    private void handleChangeCameraUploadMobile(boolean enabled) {

        Intent cameraUploadMobileIntent = new Intent(mApplication, CameraUploadService.class);
        cameraUploadMobileIntent.setAction("de.m.net.action.CONFIG_CHANGE_UPLOAD_MOBILE");
        // CONFIG_NEW_VALUE carries a boolean here but a long in handleChangeCameraFolderId, so the
        // receiver must read it according to the action.
        cameraUploadMobileIntent.putExtra("CONFIG_NEW_VALUE", enabled);
        mApplication.startService(cameraUploadMobileIntent);
    }

    private void handleChangeCameraFolderId(long nodeId) {

        Intent cameraFolderIntent = new Intent(mApplication, CameraUploadService.class);
        cameraFolderIntent.setAction("de.m.net.action.CONFIG_CHANGE_UPLOAD_FOLDER");
        // nodeId is put as a long extra, so reading it back as an int would miss it and return the
        // default.
        cameraFolderIntent.putExtra("CONFIG_NEW_VALUE", nodeId);
        mApplication.startService(cameraFolderIntent);
    }
}
