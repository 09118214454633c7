/*
 * Menu action that opens the activity class given at construction with an explicit intent from the
 * current IslandsAR activity.
 */
package com.melnerex.islandsar;

import android.content.Intent;
import android.view.MenuItem;

class StartActivityAction implements MenuActions.MenuAction {

    private final Class activityClass;

    StartActivityAction(final Class activityClass) {
        this.activityClass = activityClass;
    }

    private Intent createIntent(final IslandsAR activity) {
        return new Intent(activity, activityClass);
    }

    @Override
    public void execute(final IslandsAR activity, final MenuItem item, final MenuActions.MenuInfo info) {
        // The menu item and menu info are not used; every call starts a new instance of the same
        // class.
        activity.startActivity(createIntent(activity));
    }
}
