/*
 * Turns left and right swipes into moving to the previous or next MenuInfo within the current
 * item's group, then selects it through the activity as if tapped; other directions do nothing.
 */
package com.melnerex.islandsar;

import android.view.MenuItem;

class NavigationSwipeHandler implements ActivityActions.DirectionAction
{
    private final IslandsAR activity;


    NavigationSwipeHandler(IslandsAR activity)
    {
        this.activity = activity;
    }


    private void selectMenuItem(MenuActions.MenuInfo nextMenuInfo)
    {
        NavigationMenuHolder navigator = this.activity.getNavigator();
        // The target is looked up by id, which populateMenu set to its ordinal, while the current
        // item is looked up by position.
        MenuItem nextMenuItem = navigator.getNavigationView().getMenu().findItem(nextMenuInfo.ordinal());
        MenuItem currentItem = navigator.getSelectedMenuItem();

        // When the target is already selected, no selection is dispatched.
        if (!currentItem.equals(nextMenuItem)) {
            this.activity.onNavigationItemSelected(nextMenuItem);
        }
    }


    private MenuActions.MenuInfo previousTab()
    {
        NavigationMenuHolder navigator = this.activity.getNavigator();
        MenuActions.MenuInfo currentItemInfo = navigator.getSelectedItem();
        MenuActions.MenuGroup currentMenu = MenuActions.MenuGroup.groupOf(currentItemInfo);

        // What happens at a group's first or last item is decided by MenuGroup.previous and next.
        return currentMenu.previous(currentItemInfo);
    }


    private MenuActions.MenuInfo nextTab()
    {
        NavigationMenuHolder navigator = this.activity.getNavigator();
        MenuActions.MenuInfo currentItem = navigator.getSelectedItem();
        MenuActions.MenuGroup currentMenu = MenuActions.MenuGroup.groupOf(currentItem);

        return currentMenu.next(currentItem);
    }


    @Override
    public void perform(ActivityActions.Direction direction)
    {
        if (ActivityActions.Direction.LEFT.equals(direction)) {
            this.selectMenuItem(this.previousTab());
        } else if (ActivityActions.Direction.RIGHT.equals(direction)) {
            this.selectMenuItem(this.nextTab());
        }
    }
}
