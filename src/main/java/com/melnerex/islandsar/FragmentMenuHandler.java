package com.melnerex.islandsar;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

class FragmentMenuHandler implements MenuAction {
    private final Fragment fragment;

    FragmentMenuHandler(Fragment fragment) {
        this.fragment = fragment;
    }

    private void showFragment(IslandsAR activity) {
        // Replaces whatever is in the main content frame with this menu's fragment.
        activity.Q().o()
                .o(R.id.main_content_frame, fragment)
                .g();
    }

    @Override
    public void onMenuItemSelected(IslandsAR activity, MenuItem item, MenuInfo info) {
        // The selection is recorded before the fragment is shown, and navigation is refreshed
        // after the title is set.
        activity.getNavigator().setSelectedItem(info);
        showFragment(activity);
        activity.setTitle(item.getTitle());
        activity.refreshNavigation();
    }
}
