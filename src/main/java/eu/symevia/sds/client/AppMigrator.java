/*
 * Copies values that older app versions kept in the default SharedPreferences under old key names
 * into the current storage. migrateData moves a saved user name into AuthData through the
 * application. migrateSettings maps the old remember, PIN and camera-upload keys onto the
 * application's settings object. Both methods only read the old preferences and never remove those
 * keys, so calling them again writes the same values again.
 */
package eu.symevia.sds.client;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import eu.symevia.sds.client.model.AuthData;

public class AppMigrator {
    private static final String LOG_TAG = AppMigrator.class.getSimpleName();

    private static final String KEY_USER_NAME = "username";
    private static final String KEY_REMEMBER_USER_NAME = "remember_username";
    private static final String KEY_REMEMBER_PASSWORD = "remember_username_password";

    private static final String KEY_ENABLE_PIN = "enable_pin_protection";
    private static final String KEY_PIN = "app_pin";
    private static final String KEY_PIN_TIMEOUT = "pin_expiration_timer";

    private static final String KEY_ENABLE_UPLOAD = "enable_upload_sync";
    private static final String KEY_UPLOAD_ONLY_WLAN = "sync_only_wlan";
    private static final String KEY_UPLOAD_NODE_ID = "upload_sync_node_id";

    public static void migrateData(SdsApplication application) {
        SharedPreferences oldPreferences = PreferenceManager.getDefaultSharedPreferences(application);

        Log.i(LOG_TAG, "Looking for data to migrate.");

        String userName = oldPreferences.getString(KEY_USER_NAME, "");
        // The empty-string default means a missing key and an empty stored name are handled the
        // same way, and nothing is stored for either. Only the user name is carried over, and the
        // other three AuthData arguments are passed as null.
        if (!userName.isEmpty()) {
            AuthData authData = new AuthData(userName, null, null, null);
            application.storeAuthData(authData);

            Log.i(LOG_TAG, "Migrated authentication data. (User name: '" + userName + "')");
        }
    }

    public static void migrateSettings(SdsApplication application) {
        SharedPreferences oldPreferences = PreferenceManager.getDefaultSharedPreferences(application);

        Log.i(LOG_TAG, "Looking for settings to migrate.");

        // The two old remember flags both map to the one new save-user-name setting. The setting
        // is written only when at least one old key exists, so otherwise its current value is left
        // alone. Example: remember_username=false and remember_username_password=true gives true.
        if (oldPreferences.contains(KEY_REMEMBER_USER_NAME)
                || oldPreferences.contains(KEY_REMEMBER_PASSWORD)) {
            boolean saveUserName = oldPreferences.getBoolean(KEY_REMEMBER_USER_NAME, false)
                    || oldPreferences.getBoolean(KEY_REMEMBER_PASSWORD, false);

            application.getSettings().setSaveUserName(saveUserName);

            Log.i(LOG_TAG, "Migrated 'pref_save_user_name'. (Value: '" + saveUserName + "')");
        }

        if (oldPreferences.contains(KEY_ENABLE_PIN)) {
            boolean pinCodeEnabled = oldPreferences.getBoolean(KEY_ENABLE_PIN, false);
            String pinCode = oldPreferences.getString(KEY_PIN, "");

            // The PIN is copied only when protection was on and a non-empty PIN was stored. The
            // timeout below is still migrated whenever the enable key exists, even if no PIN was
            // copied.
            if (pinCodeEnabled && !pinCode.isEmpty()) {
                application.getSettings().setPinCode(pinCode);

                Log.i(LOG_TAG, "Migrated 'pref_pin_code'.");
            }

            // A value of -1 marks an absent key. Any stored value of 0 or more is converted, so
            // for example an old 2 becomes 300.
            int oldPinCodeLockTimeout = oldPreferences.getInt(KEY_PIN_TIMEOUT, -1);
            if (oldPinCodeLockTimeout >= 0) {
                int newPinCodeLockTimeout = convertPinCodeLockTimeout(oldPinCodeLockTimeout);
                application.getSettings().setPinCodeLockTimeout(newPinCodeLockTimeout);

                Log.i(LOG_TAG, "Migrated 'pref_pin_code_lock_timeout'. (Value: '" + newPinCodeLockTimeout + "')");
            }
        }

        if (oldPreferences.contains(KEY_ENABLE_UPLOAD)) {
            boolean uploadEnabled = oldPreferences.getBoolean(KEY_ENABLE_UPLOAD, false);
            application.getSettings().setCameraUploadEnabled(uploadEnabled);

            Log.i(LOG_TAG, "Migrated 'pref_camera_upload'. (Value: '" + uploadEnabled + "')");

            // The old key held the opposite meaning, so it is negated. If the key is absent, the
            // default true gives uploadMobile=false.
            boolean uploadMobile = !oldPreferences.getBoolean(KEY_UPLOAD_ONLY_WLAN, true);
            application.getSettings().setCameraUploadMobile(uploadMobile);

            Log.i(LOG_TAG, "Migrated 'pref_camera_upload_mobile'. (Value: '" + uploadMobile + "')");

            // The old folder id was stored as an int and is widened to long. A missing key gives
            // 0.
            long uploadFolderId = oldPreferences.getInt(KEY_UPLOAD_NODE_ID, 0);
            application.getSettings().setCameraUploadFolderId(uploadFolderId);

            Log.i(LOG_TAG, "Migrated 'pref_camera_upload_folder_id'. (Value: '" + uploadFolderId + "')");
        }
    }

    /**
     * Maps old indexes 0 to 4 onto 30, 60, 300, 600 and 1800. Any other value, such as 7, falls
     * back to 300, the same result as index 2.
     */
    private static int convertPinCodeLockTimeout(int timeout) {
        switch (timeout) {
            case 0:
                return 30;
            case 1:
                return 60;
            case 2:
                return 300;
            case 3:
                return 600;
            case 4:
                return 1800;
            default:
                return 300;
        }
    }

}
