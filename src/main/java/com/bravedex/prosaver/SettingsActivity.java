/*
 * Loads the preference screen from XML into the shared preferences file. It keeps the save-folder
 * entry tied to the static Utils.folder_path, which other code reads directly.
 */
package com.bravedex.prosaver;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Save folder, captured items as notifications or as a screen, and push notifications, stored in
 * the file that Utils.getPrefs and GCMListener read.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource, or the screen would bind to the default
        // preferences file instead of the shared one.
        getPreferenceManager().setSharedPreferencesName("com.bravedex.prosaver");
        addPreferencesFromResource(R.xml.settings);
        EditTextPreference folder = (EditTextPreference) findPreference("folderSave");
        // The editor starts from the static path in use, not only from the stored value.
        folder.getEditText().setText(Utils.folder_path);
        folder.setSummary(Utils.folder_path);
        folder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Utils.folder_path = (String) newValue;
                preference.setSummary(Utils.folder_path);
                // Returning true lets the preference also store the new value.
                return true;
            }
        });
    }
}
