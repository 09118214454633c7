package com.melnerex.islandsar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void mainScreenShowsListViewAndDrawerItems() {
        ActivityController<IslandsAR> controller = Robolectric.buildActivity(IslandsAR.class).setup();
        ShadowLooper.idleMainLooper();
        IslandsAR activity = controller.get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals(MenuActions.MenuInfo.values().length, menu.size());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)
                instanceof IslandListFragment);
    }
}
