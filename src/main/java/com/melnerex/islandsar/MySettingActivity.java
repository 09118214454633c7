/*
 * Shows a full-screen settings screen. The activity uses a toolbar as its action bar, with an up
 * button, and places a preference fragment built from the preferences XML into its container. The
 * fragment applies the app's list selector and, for three list preferences, recolors the title
 * divider of their choice dialogs when they are clicked. Choosing up in the action bar returns to
 * the parent activity within the same task.
 */
package com.melnerex.islandsar;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

public class MySettingActivity extends AppCompatActivity {

    /**
     * Keeps the three list preferences in fields so that the anonymous click listeners can reach
     * their dialogs.
     */
    public static class SettingsFragment extends PreferenceFragment {
        private ListPreference initialViewPref;
        private ListPreference altitudePref;
        private ListPreference distanceUnitPref;

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            // The fragment's view exists by now, so the list with the android.R.id.list id can
            // take the app's selector; if the layout has no such list, nothing changes.
            View listViewI = getView();
            AbsListView listView = (ListView) listViewI.findViewById(android.R.id.list);
            if (listView != null) listView.setSelector(R.drawable.list_selector);
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Preferences must be inflated before the lookups below, which return null for any key
            // missing from the XML.
            addPreferencesFromResource(R.xml.preferences);

            initialViewPref = (ListPreference) getPreferenceManager().findPreference("initial_view");
            // Each of the three listeners does the same thing: it fetches the preference's current
            // dialog, finds the platform title divider by its resource name and, when both exist,
            // paints it in the app's divider color; returning true marks the click as handled.
            if (initialViewPref != null) { initialViewPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    android.app.AlertDialog dialog = (android.app.AlertDialog)initialViewPref.getDialog();
                    if (dialog != null ) {
                        // getIdentifier resolves the id by name at run time, so the lookup can
                        // fail on platforms without such a view, which the null check covers.
                        View divider = dialog.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
                        if (divider != null) divider.setBackgroundColor(getResources().getColor(R.color.dialog_divider));
                    }
                    return true;
                }
            });
            }

            distanceUnitPref = (ListPreference) getPreferenceManager().findPreference("distanceUnit");
            if (distanceUnitPref != null) { distanceUnitPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    android.app.AlertDialog dialog = (android.app.AlertDialog)distanceUnitPref.getDialog();
                    if (dialog != null ) {
                        View divider = dialog.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
                        if (divider != null) divider.setBackgroundColor(getResources().getColor(R.color.dialog_divider));
                    }
                    return true;
                }
            });
            }

            altitudePref = (ListPreference) getPreferenceManager().findPreference("altitudeUnit");
            if (altitudePref != null) { altitudePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    android.app.AlertDialog dialog = (android.app.AlertDialog)altitudePref.getDialog();
                    if (dialog != null ) {
                        View divider = dialog.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
                        if (divider != null) divider.setBackgroundColor(getResources().getColor(R.color.dialog_divider));
                    }
                    return true;
                }
            });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings);

        Toolbar toolBar = findViewById(R.id.toolbar);
        // The layout's toolbar takes the action bar role, which getSupportActionBar below relies
        // on.
        setSupportActionBar(toolBar);

        FragmentManager mFragmentManager = getFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        PreferenceFragment mPrefsFragment = new SettingsFragment();
        // replace swaps any fragment already in the prefs_fragment container for a new
        // SettingsFragment.
        mFragmentTransaction.replace(R.id.prefs_fragment, mPrefsFragment);
        mFragmentTransaction.commit();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow, whose taps arrive as android.R.id.home in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up navigation goes to the parent activity declared for this one rather than
                // simply finishing.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
