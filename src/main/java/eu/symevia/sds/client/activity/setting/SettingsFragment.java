/*
 * Builds the settings screen from the preference XML, first dropping items the arguments rule out:
 * the PIN items without app lock, fingerprint unlock without the hardware, and the camera upload
 * category when that feature is off. Clicks and switch toggles are forwarded to the hosting
 * SettingsActivity, and the toggles are refused so the switches do not store them. While the
 * fragment is resumed it listens to the shared preferences and copies each stored boolean back
 * into its switch, which is how a value written elsewhere appears on screen. The public update and
 * enable methods change an item by key and do nothing when that key was removed.
 */
package eu.symevia.sds.client.activity.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;

import eu.symevia.sds.client.BuildConfig;
import eu.symevia.sds.client.R;

/**
 * The settings screen over R.xml.preferences. Clicks and the three switches that need dialogs go
 * to SettingsActivity; those switches are not stored here (their listener returns false) but
 * follow the stored values, which SettingsActivity writes.
 */
public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Items whose click is forwarded to SettingsActivity; any that were removed above are skipped
     * by the null check in the loop.
     */
    private static final String[] CLICK_KEYS = {"pref_pin_code", "pref_pin_code_change",
            "pref_camera_upload_folder_id", "pref_download_cache_clear", "pref_software_licenses"};
    /**
     * Switches whose change is refused here and routed to SettingsActivity.
     */
    private static final String[] SWITCH_KEYS = {"pref_camera_upload", "pref_camera_upload_mobile",
            "pref_thumbnail_download_mobile"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The arguments must be non-null; a flag that is missing reads as false, so missing flags
        // remove the matching items.
        Bundle args = getArguments();
        if (!args.getBoolean("app_lock_enabled")) {
            removePreference("pref_category_account", "pref_pin_code");
            removePreference("pref_category_account", "pref_pin_code_change");
            removePreference("pref_category_account", "pref_pin_code_lock_timeout");
            removePreference("pref_category_account", "pref_fingerprint_unlock");
        } else if (!args.getBoolean("fingerprint_hardware_available")) {
            removePreference("pref_category_account", "pref_fingerprint_unlock");
        }
        if (!args.getBoolean("camera_upload_enabled")) {
            getPreferenceScreen().removePreference(findPreference("pref_category_camera_upload"));
        }

        // Runs after the removals, so a removed item is looked up as null and gets no listener.
        for (String key : CLICK_KEYS) {
            Preference preference = findPreference(key);
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
        }
        for (String key : SWITCH_KEYS) {
            Preference preference = findPreference(key);
            if (preference != null) {
                preference.setOnPreferenceChangeListener(this);
            }
        }

        // The version item only shows the build's version name as its summary.
        updatePreferenceSummary("pref_version", BuildConfig.VERSION_NAME);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so changes written while the fragment is
        // paused produce no callback.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Re-reads the stored values once on resume, to catch changes made while the listener was
        // off.
        for (String key : SWITCH_KEYS) {
            onSharedPreferenceChanged(getPreferenceManager().getSharedPreferences(), key);
        }
        // SettingsActivity.onStart may have turned fingerprint unlock off after the switch read it.
        onSharedPreferenceChanged(getPreferenceManager().getSharedPreferences(), "pref_fingerprint_unlock");
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Does nothing when the item is absent; categoryKey must name a PreferenceGroup, or the cast
     * fails.
     */
    private void removePreference(String categoryKey, String key) {
        Preference preference = findPreference(key);
        if (preference != null) {
            ((PreferenceGroup) findPreference(categoryKey)).removePreference(preference);
        }
    }

    public void updatePreferenceTitle(String key, String title) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setTitle(title);
        }
    }

    public void enablePreference(String key, boolean enabled) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setEnabled(enabled);
        }
    }

    /**
     * Only two-state items can be checked; any other key is ignored.
     */
    public void updatePreference(String key, boolean checked) {
        Preference preference = findPreference(key);
        if (preference instanceof TwoStatePreference) {
            ((TwoStatePreference) preference).setChecked(checked);
        }
    }

    public void updatePreferenceSummary(String key, String summary) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setSummary(summary);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        SettingsActivity activity = (SettingsActivity) getActivity();
        // Keys not listed fall through with no action; returning true marks every click as
        // handled.
        switch (preference.getKey()) {
            case "pref_pin_code":
                activity.onPinCodeActivateDeactivate();
                break;
            case "pref_pin_code_change":
                activity.onPinCodeChange();
                break;
            case "pref_camera_upload_folder_id":
                activity.onSelectCameraUploadFolder();
                break;
            case "pref_download_cache_clear":
                activity.onClearDownloadCache();
                break;
            case "pref_software_licenses":
                activity.onShowSoftwareLicenses();
                break;
        }
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SettingsActivity activity = (SettingsActivity) getActivity();
        // All three forwarded items are switches, so the new value is a Boolean.
        boolean enabled = (Boolean) newValue;
        switch (preference.getKey()) {
            case "pref_camera_upload":
                activity.onCameraUploadEnabled(enabled);
                break;
            case "pref_camera_upload_mobile":
                activity.onCameraUploadMobileEnabled(enabled);
                break;
            case "pref_thumbnail_download_mobile":
                activity.onThumbnailDownloadMobileEnabled(enabled);
                break;
        }
        // SettingsActivity stores the value once its dialogs are answered.
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        // The contains() check keeps a key that was never stored from overwriting the switch's
        // shown state with getBoolean's default false. Keys that are not switches, such as the
        // version item, are ignored.
        if (preference instanceof TwoStatePreference && sharedPreferences.contains(key)) {
            ((TwoStatePreference) preference).setChecked(sharedPreferences.getBoolean(key, false));
        }
    }
}
