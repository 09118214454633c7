/*
 * Menu action that shows one fixed fragment. It records the selected entry with the navigator,
 * replaces the contents of main_content_frame with the fragment and titles the activity from the
 * item. It then refreshes navigation, which sees the new selection.
 */
package com.melnerex.islandsar;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

class FragmentMenuHandler implements MenuActions.MenuAction {
    private final Fragment fragment;

    FragmentMenuHandler(Fragment fragment) {
        this.fragment = fragment;
    }

    private void showFragment(IslandsAR activity) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment)
                .commit();
    }

    @Override
    public void execute(IslandsAR activity, MenuItem item, MenuActions.MenuInfo info) {
        activity.getNavigator().setSelectedItem(info);
        showFragment(activity);
        activity.setTitle(item.getTitle());
        activity.refreshNavigation();
    }
}
