/*
 * Reads and writes the app's default SharedPreferences through the context held by AppState.
 * Integer settings are stored as strings and parsed, and any read or parse failure falls back to
 * the given default.
 */
package com.melnerex.islandsar;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class PreferenceStore {
    /**
     * The key comes from a string resource. If reading fails, for example because a non-string
     * value is stored under the key, the default is written back and returned.
     */
    private String getStringPref(int keyId, String defaultValue) {
        String key = AppState.INSTANCE.getAppContext().getString(keyId);
        try {
            return getPrefs().getString(key, defaultValue);
        } catch (Exception e) {
            putStringPref(key, defaultValue);
            return defaultValue;
        }
    }

    private void putStringPref(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppState.INSTANCE.getAppContext());
    }

    int getIntPref(int keyId, int defaultValue) {
        try {
            // The default passes through the string layer as text. A stored "12" gives 12; a value
            // that does not parse gives defaultValue.
            return Integer.parseInt(getStringPref(keyId, defaultValue + ""));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    void initDefaults() {
        // With false, the defaults from R.xml.preferences are applied only if they have not been
        // applied before.
        PreferenceManager.setDefaultValues(AppState.INSTANCE.getAppContext(), R.xml.preferences, false);
    }

    void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs().registerOnSharedPreferenceChangeListener(listener);
    }
}
