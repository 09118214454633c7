/*
 * Fills the navigation drawer's menu from the MenuActions groups and tracks the selected MenuInfo,
 * keeping only that item checked; taps go to the activity as listener.
 */
package com.melnerex.islandsar;

import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

class NavigationMenuHolder
{
    private final NavigationView navigationView;
    private MenuActions.MenuInfo selectedItem;


    NavigationMenuHolder(IslandsAR activity, MenuActions.MenuInfo selectedMenuItem)
    {
        this.navigationView = activity.findViewById(R.id.nav_view);
        // populateMenu must run before setSelectedItem, which walks the menu's items.
        this.populateMenu();
        this.setSelectedItem(selectedMenuItem);
        this.navigationView.setNavigationItemSelectedListener(activity);
    }


    private void populateMenu()
    {
        Menu menu = this.navigationView.getMenu();

        for (MenuActions.MenuGroup menuGroup : MenuActions.MenuGroup.values()) {
            for (MenuActions.MenuInfo menuItemInfo : menuGroup.getItems()) {
                // Group id is the group's ordinal; item id and order both use the item's ordinal,
                // which findItem in NavigationSwipeHandler relies on.
                menu.add(menuGroup.ordinal(), menuItemInfo.ordinal(), menuItemInfo.ordinal(), menuItemInfo.getTitle())
                    .setIcon(menuItemInfo.getIcon());
            }
        }
    }


    MenuItem getSelectedMenuItem()
    {
        // getItem takes a position, so this returns the selected item only while each item's
        // position equals its ordinal.
        return this.navigationView.getMenu().getItem(this.getSelectedItem().ordinal());
    }


    MenuActions.MenuInfo getSelectedItem()
    {
        return this.selectedItem;
    }


    NavigationView getNavigationView()
    {
        return this.navigationView;
    }


    void setSelectedItem(MenuActions.MenuInfo selectedItem)
    {
        this.selectedItem = selectedItem;
        Menu menu = this.navigationView.getMenu();

        for (int i = 0; i < menu.size(); ++i) {
            MenuItem menuItem = menu.getItem(i);
            // Only the item at the selected ordinal's position is checkable and checked; every
            // other item is made uncheckable; selectedItem must not be null.
            menuItem.setCheckable(selectedItem.ordinal() == i);
            menuItem.setChecked(selectedItem.ordinal() == i);
        }
    }
}
