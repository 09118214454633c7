/*
 * Ties each drawer entry to its resources and two behaviours: open runs the entry's MenuAction,
 * passing the entry itself, and refresh runs its ActivityAction on the activity. fromValue maps a
 * stored int back to an entry by ordinal, and MenuGroup splits the entries into two ordered
 * groups; previous and next step within a group and stop at its ends. Each constant builds its
 * handler once, so every FragmentMenuHandler holds one fragment instance shared by all opens of
 * that entry.
 */
package com.melnerex.islandsar;

import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's items, in menu order (item id and menu index are the ordinal), and their groups.
 */
abstract class MenuActions {

    interface MenuAction {
        void execute(IslandsAR activity, MenuItem item, MenuInfo info);
    }

    enum MenuInfo {
        /**
         * Title and label use the same string resource in every entry; reordering the constants
         * changes the ordinals that fromValue and the menu ids depend on.
         */
        LIST_VIEW(R.string.menu_list_view, R.drawable.ic_menu_list_view, R.string.menu_list_view,
                new FragmentMenuHandler(new IslandListFragment()), ActivityActions.primaryAction),
        AR_VIEW(R.string.menu_ar_view, R.drawable.ic_menu_ar_view, R.string.menu_ar_view,
                new FragmentMenuHandler(new ArFragment()), ActivityActions.primaryAction),
        /**
         * The only entry with the secondary activity action.
         */
        MAP_VIEW(R.string.menu_map_view, R.drawable.ic_menu_map_view, R.string.menu_map_view,
                new FragmentMenuHandler(new MapFragment()), ActivityActions.secondaryAction),
        SETTINGS(R.string.menu_settings, R.drawable.ic_menu_settings, R.string.menu_settings,
                new StartActivityAction(MySettingActivity.class), ActivityActions.primaryAction),
        PURCHASE(R.string.menu_purchase, R.drawable.ic_menu_purchase, R.string.menu_purchase,
                new StartActivityAction(MyIAPActivity.class), ActivityActions.primaryAction),
        PRIVACY(R.string.menu_privacy, R.drawable.ic_menu_privacy, R.string.menu_privacy,
                new StartActivityAction(MyPolicyActivity.class), ActivityActions.primaryAction),
        ABOUT(R.string.menu_about, R.drawable.ic_menu_about, R.string.menu_about,
                new StartActivityAction(MyAboutActivity.class), ActivityActions.primaryAction);

        private final int title;
        private final int icon;
        private final int labelResId;
        private final MenuAction action;
        private final ActivityActions.ActivityAction activityAction;

        MenuInfo(int title, int icon, int labelResId, MenuAction action, ActivityActions.ActivityAction activityAction) {
            this.title = title;
            this.icon = icon;
            this.labelResId = labelResId;
            this.action = action;
            this.activityAction = activityAction;
        }

        /**
         * A stored or menu value; one out of range gives LIST_VIEW.
         */
        static MenuInfo fromValue(int value) {
            // With seven entries, 2 gives MAP_VIEW, while -1 and 7 both fall back to LIST_VIEW.
            return value >= 0 && value < values().length ? values()[value] : LIST_VIEW;
        }

        void open(IslandsAR activity, MenuItem item) {
            action.execute(activity, item, this);
        }

        void refresh(IslandsAR activity) {
            activityAction.perform(activity);
        }

        int getTitle() {
            return title;
        }

        int getIcon() {
            return icon;
        }

        int getLabelResId() {
            return labelResId;
        }
    }

    enum MenuGroup {
        GROUP_FEATURE(MenuInfo.LIST_VIEW, MenuInfo.AR_VIEW, MenuInfo.MAP_VIEW),
        GROUP_APP(MenuInfo.SETTINGS, MenuInfo.PURCHASE, MenuInfo.PRIVACY, MenuInfo.ABOUT);

        private final List<MenuInfo> items = new ArrayList<>();

        MenuGroup(MenuInfo... items) {
            // Keeps the argument order, which previous and next walk.
            for (MenuInfo item : items) this.items.add(item);
        }

        List<MenuInfo> getItems() {
            return items;
        }

        static MenuGroup groupOf(MenuInfo info) {
            for (MenuGroup group : values()) {
                if (group.items.contains(info)) return group;
            }
            // Reached only for an entry in neither group; each current entry sits in exactly one.
            return GROUP_FEATURE;
        }

        /**
         * The item before info in this group; at the group's start, info itself.
         */
        MenuInfo previous(MenuInfo info) {
            // An entry not in this group has index -1, so max(-2, 0) gives the group's first item.
            return items.get(Math.max(items.indexOf(info) - 1, 0));
        }

        /**
         * The item after info in this group; at the group's end, info itself.
         */
        MenuInfo next(MenuInfo info) {
            // An entry not in this group gives -1 + 1 = 0, the group's first item.
            return items.get(Math.min(items.indexOf(info) + 1, items.size() - 1));
        }
    }
}
