/*
 * Gives typed access to the app's settings on top of PreferenceStore. Units are read as raw
 * strings, and the launch view mode is stored as an integer string.
 */
package com.melnerex.islandsar;

import android.content.Context;
import android.content.SharedPreferences;

class SettingsRepository {
    private PreferenceStore preferences;

    SettingsRepository(Context context) {
        setPreferences(new PreferenceStore());
    }

    private void setPreferences(PreferenceStore store) {
        this.preferences = store;
    }

    String getAltitudeUnit() {
        // Both units come back as raw strings, with "1" when nothing is stored.
        return preferences.getPrefs().getString("altitudeUnit", "1");
    }

    String getDistanceUnit() {
        return preferences.getPrefs().getString("distanceUnit", "1");
    }

    MenuActions.MenuInfo getViewMode() {
        // The stored value is the text of an integer; the default is LIST_VIEW's ordinal. The
        // integer is passed to MenuInfo.fromValue to get the mode.
        return MenuActions.MenuInfo.fromValue(preferences.getIntPref(R.string.launch_view_key,
                MenuActions.MenuInfo.LIST_VIEW.ordinal()));
    }

    void initPreferences() {
        preferences.initDefaults();
    }

    void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerListener(listener);
    }
}
