package eu.symevia.sds.client;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persisted app states. They live in their own preference file: SdsSettings listens to every key
 * of the default file, and AppMigrator reads the old app's keys there.
 */
public class SdsStates {

    private static final String PREFERENCES_NAME = "states";

    private static final String KEY_SETTINGS_MIGRATED = "settings_migrated";
    private static final String KEY_DATA_MIGRATED = "data_migrated";
    private static final String KEY_FILE_SYSTEM_INITIALIZED = "file_system_initialized";
    private static final String KEY_FIRST_USAGE = "first_usage";
    private static final String KEY_LOCK_TIME = "lock_time";
    private static final String KEY_NODE_SYNC_TIME = "node_sync_time";
    private static final String KEY_UPLOAD_ID = "upload_id";
    private static final String KEY_UPLOAD_BATCH_ID = "upload_batch_id";
    private static final String KEY_LAST_CAMERA_UPLOAD_ID = "last_camera_upload_id";

    private SharedPreferences mPreferences;

    public SdsStates(SdsApplication application) {
        mPreferences = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isSettingMigrated() {
        return mPreferences.getBoolean(KEY_SETTINGS_MIGRATED, false);
    }

    public void setSettingsMigrated(boolean migrated) {
        mPreferences.edit().putBoolean(KEY_SETTINGS_MIGRATED, migrated).apply();
    }

    public boolean isDataMigrated() {
        return mPreferences.getBoolean(KEY_DATA_MIGRATED, false);
    }

    public void setDataMigrated(boolean migrated) {
        mPreferences.edit().putBoolean(KEY_DATA_MIGRATED, migrated).apply();
    }

    public boolean isFileSystemInitialized() {
        return mPreferences.getBoolean(KEY_FILE_SYSTEM_INITIALIZED, false);
    }

    public void setFileSystemInitialized(boolean initialized) {
        mPreferences.edit().putBoolean(KEY_FILE_SYSTEM_INITIALIZED, initialized).apply();
    }

    public boolean isFirstUsage() {
        return mPreferences.getBoolean(KEY_FIRST_USAGE, true);
    }

    public void setFirstUsage(boolean firstUsage) {
        mPreferences.edit().putBoolean(KEY_FIRST_USAGE, firstUsage).apply();
    }

    /**
     * Time in ms when the app was last left or unlocked; 0 before the first login.
     */
    public long getLockTime() {
        return mPreferences.getLong(KEY_LOCK_TIME, 0L);
    }

    public void setLockTime(long lockTime) {
        mPreferences.edit().putLong(KEY_LOCK_TIME, lockTime).apply();
    }

    public long getNodeSyncTime() {
        return mPreferences.getLong(KEY_NODE_SYNC_TIME, 0L);
    }

    public void setNodeSyncTime(long nodeSyncTime) {
        mPreferences.edit().putLong(KEY_NODE_SYNC_TIME, nodeSyncTime).apply();
    }

    public void resetNodeSyncTime() {
        setNodeSyncTime(0L);
    }

    /**
     * A new upload id on every call (1, 2, ...), unique across restarts: it names the upload's row
     * and its temp file.
     */
    public synchronized int getUploadId() {
        return nextId(KEY_UPLOAD_ID);
    }

    /**
     * A new batch id on every call, starting at 1 (0 means "no batch").
     */
    public synchronized int getUploadBatchId() {
        return nextId(KEY_UPLOAD_BATCH_ID);
    }

    /**
     * -1 until the first camera upload; 0 means all existing media are to be uploaded.
     */
    public int getLastCameraUploadId() {
        return mPreferences.getInt(KEY_LAST_CAMERA_UPLOAD_ID, -1);
    }

    public void setLastCameraUploadId(int id) {
        mPreferences.edit().putInt(KEY_LAST_CAMERA_UPLOAD_ID, id).apply();
    }

    private int nextId(String key) {
        int id = mPreferences.getInt(key, 0) + 1;
        mPreferences.edit().putInt(key, id).commit();
        return id;
    }
}
