/*
 * Counts app launches in the "PREFS_RUN" preferences, advancing the stored "nbRun" value by one
 * per construction and wrapping past 5, and keeps an in-memory flag for whether a prompt was
 * shown. The constructor casts its context to Activity, so it must be built from an activity.
 */
package com.melnerex.islandsar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

class LaunchCounter {

    private final Activity activity;
    private int runCount;
    /**
     * Held only in memory, so a new LaunchCounter starts with it false again.
     */
    private boolean promptShown = false;

    LaunchCounter(final Context context) {
        activity = (Activity) context;
        final SharedPreferences sharedPref = context.getSharedPreferences("PREFS_RUN", 0);
        // For example, no stored value gives 1, then 2 is saved; a stored 5 becomes 6, which wraps
        // to 1, so successive launches run 2, 3, 4, 5, 1.
        runCount = sharedPref.getInt("nbRun", 1);
        runCount++;
        if (runCount > 5) {
            // the run count cycles from 1 to 5
            runCount = 1;
        }

        final SharedPreferences.Editor ed = sharedPref.edit();
        ed.putInt("nbRun", runCount);
        ed.apply();
    }

    void onStart() {
    }

    void onStop() {
    }

    boolean isPromptShown() {
        return promptShown;
    }

    void markPromptShown() {
        promptShown = true;
        onPromptShown();
    }

    void onPromptShown() {
    }

    void onDestroy() {
    }

    void onPause() {
    }

    void onPortrait() {
    }

    void onLandscape() {
    }

    void onResume() {
    }

}
